package hal8999.emu;

import hal8999.c80.Core;
import hal8999.c80.tape.ImageFormats;

/**
 * A board on the bus that the sound engine samples, and whose serial lines the CPU may drive.
 */
public abstract class BoardBase implements PortHandler {

	protected final Core core;
	protected final ImageFormats formats;
	protected final Bus bus;

	protected BoardBase(Core core, ImageFormats formats, Bus bus) {
		this.core = core;
		this.formats = formats;
		this.bus = bus;
	}

	public void reset() {}

	public String describe() { return getParamName(0); }

	/** SIO: the CPU's serial input; bit 7 of the result is shifted into E. */
	public int startTransfer() { return 0; }

	/** HALT: the CPU's output pulse. */
	public void flushBit() {}
}
