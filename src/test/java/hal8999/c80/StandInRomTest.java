package hal8999.c80;

import static org.junit.jupiter.api.Assertions.*;

import hal8999.c80.tape.Decoder;
import hal8999.c80.tape.Machine;
import hal8999.emu.ScreenPanel;
import hal8999.emu.SoundEngine;
import hal8999.emu.TapeDevice;
import hal8999.emu.device.bus.Memory;

import java.awt.event.KeyEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * Runs the stand-in ROMs of stubs/ as Main joins the machine (settings file, clock, sound engine,
 * machine thread at x1 with a headless screen) and checks each ROM's job.
 */
class StandInRomTest {

	static final File STUBS = new File("stubs");

	/** A machine from a settings file in stubs/, running on its own thread. */
	static final class Rig implements AutoCloseable {
		final Core core;
		final Machine machine;
		final ScreenPanel screen;
		final Memory memory;

		Rig(String settings, Path printFile) throws Exception {
			core = new Core(new File(STUBS, settings));
			core.audioConfig[0] = 0; // silent while testing
			if (printFile != null) core.printFile = printFile.toString();
			core.cpuClock = Machine.clockHz(core);
			SoundEngine sound = new SoundEngine(core);
			machine = new Machine(core, sound);
			screen = new ScreenPanel(core.screenWidth, core.screenHeight, 1);
			memory = (Memory) field(machine, "memory");
			machine.start(screen);
		}

		int peek(int address) {
			return memory.peekByte(address);
		}

		KeyEvent key(int id, int code, char c) {
			return new KeyEvent(screen, id, System.currentTimeMillis(), 0, code, c);
		}

		public void close() {
			machine.stop();
		}
	}

	static Object field(Object o, String name) throws Exception {
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new NoSuchFieldException(name);
	}

	static void await(String what, long ms, BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
			Thread.sleep(10);
		}
	}

	static byte[] read(Path p) {
		try {
			return Files.exists(p) ? Files.readAllBytes(p) : new byte[0];
		} catch (Exception e) {
			return new byte[0];
		}
	}

	/** Model 0/1: a key sent through the KB-02S comes back on F0 (the terminal) and lands at 0x2000+. */
	@ParameterizedTest
	@ValueSource(strings = {"comkit8060.ini", "comkit8060-tvd.ini", "comkit8061.ini"})
	void serialKeysAreEchoedAndStored(String settings) throws Exception {
		String keys = "SC/MP 8060";
		try (Rig rig = new Rig(settings, null)) {
			Decoder decoder = (Decoder) field(rig.machine, "inputDecoder");
			// the terminal that decodes F0
			int[] text = (int[]) field(field(rig.machine, "display"), "text");
			Thread.sleep(100);
			for (int i = 0; i < keys.length(); i++) {
				char c = keys.charAt(i);
				int at = 0x2000 + i, cell = i;
				decoder.keyTyped(rig.key(KeyEvent.KEY_TYPED, KeyEvent.VK_UNDEFINED, c));
				await("'" + c + "' at " + Integer.toHexString(at), 5000, () -> rig.peek(at) == c);
				// the echo's stop bit ends the terminal's frame half a bit later
				await("'" + c + "' on the terminal", 5000, () -> text[cell] == c);
			}
		}
	}

	/**
	 * Model 2: a key in the matrix shows in VRAM, goes to the print file and to tape; the key '<'
	 * reads the tape back to 0x5000 and shows it too.
	 */
	@Test
	void orangeShowsPrintsAndTapesKeysAndLoadsTheTape(@TempDir Path dir) throws Exception {
		Path print = dir.resolve("print.txt"), out = dir.resolve("out.cmt"), in = dir.resolve("in.cmt");
		// Text starts at line 1, column 1: 0x4000 + 96 + 1; each character fills 3 cell rows.
		int home = 0x4061;
		try (Rig rig = new Rig("orange.ini", print)) {
			Decoder decoder = (Decoder) field(rig.machine, "inputDecoder");
			TapeDevice tape = ((TapeDevice[]) field(rig.machine, "tapeDevices"))[0];
			tape.createFile(out.toFile(), 0);
			Thread.sleep(200);
			String keys = "OK";
			for (int i = 0; i < keys.length(); i++) {
				char c = keys.charAt(i);
				int at = home + i;
				press(rig, decoder, c);
				await("'" + c + "' in VRAM", 5000,
					() -> rig.peek(at) == (0x80 | c) && rig.peek(at + 32) == (0x80 | c) && rig.peek(at + 64) == (0x80 | c));
				await("'" + c + "' on tape", 5000, () -> read(out).length == at - home + 1);
			}
			assertEquals(keys, new String(read(print)));
			assertEquals(keys, new String(read(out)));

			Files.copy(out, in);
			Method attach = TapeDevice.class.getDeclaredMethod("attachFile", File.class, int.class, int.class);
			attach.setAccessible(true);
			assertNotNull(attach.invoke(tape, in.toFile(), 0, 0));
			press(rig, decoder, '<');
			await("the tape read back to 0x5000", 20000, () -> rig.peek(0x5000) == 'O' && rig.peek(0x5001) == 'K');
			await("the tape shown", 5000, () -> rig.peek(home + 2) == (0x80 | 'O') && rig.peek(home + 3) == (0x80 | 'K'));
			assertEquals(keys, new String(read(print)), "'<' is a command, not printed");
		}
	}

	static void press(Rig rig, Decoder decoder, char c) throws InterruptedException {
		decoder.keyPressed(rig.key(KeyEvent.KEY_PRESSED, KeyEvent.VK_UNDEFINED, c));
		Thread.sleep(30);
		decoder.keyReleased(rig.key(KeyEvent.KEY_RELEASED, KeyEvent.VK_UNDEFINED, c));
	}
}
