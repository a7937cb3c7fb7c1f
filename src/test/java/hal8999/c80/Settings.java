package hal8999.c80;

import hal8999.c80.tape.Machine;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/** Test settings: a Core read from a settings file written in a temporary folder. */
public final class Settings {

	public static File dir() throws IOException {
		File d = Files.createTempDirectory("c80").toFile();
		d.deleteOnExit();
		return d;
	}

	/** Writes the lines as a settings file in dir and reads it, with the clock Main would set. */
	public static Core core(File dir, String... lines) throws IOException {
		File f = new File(dir, "test.ini");
		Files.write(f.toPath(), String.join("\n", lines).getBytes());
		Core core = new Core(f);
		core.cpuClock = Machine.clockHz(core);
		return core;
	}

	/** A ROM image file of size bytes holding program at 0. */
	public static void rom(File dir, String name, int size, int... program) throws IOException {
		byte[] b = new byte[size];
		for (int i = 0; i < program.length; i++) b[i] = (byte) program[i];
		Files.write(new File(dir, name).toPath(), b);
	}
}
