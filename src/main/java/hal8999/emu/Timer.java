package hal8999.emu;

import hal8999.c80.Core;

/**
 * The machine's bus timer, which also holds the printer latch. A print file in the settings
 * selects the print file device.
 */
public final class Timer extends OutputLatch implements Bus {

	/** A timer request not yet served; reset clears it. */
	public boolean pending;

	public Timer(Core core) {
		if (core.printFile != null) {
			mode = 2;
			device = new PrintFile(core.printFile);
		}
	}
}
