package hal8999.c80;

import hal8999.c80.tape.Machine;
import hal8999.emu.MachineWindow;
import hal8999.emu.SoundEngine;

import java.io.File;
import javax.swing.SwingUtilities;

/**
 * Start: reads the settings file named on the command line, builds the machine and its window,
 * and starts the machine thread.
 */
public final class Main {

	public static void main(String[] args) throws Exception {
		if (args.length != 1) {
			System.err.println("usage: java -jar c80.jar <settings file>");
			System.exit(2);
		}
		Core core = new Core(new File(args[0]));
		core.cpuClock = Machine.clockHz(core);
		SoundEngine sound = new SoundEngine(core);
		Machine machine = new Machine(core, sound);
		MachineWindow[] window = new MachineWindow[1];
		SwingUtilities.invokeAndWait(() -> window[0] = new MachineWindow(core, machine));
		machine.start(window[0].screen);
	}
}
