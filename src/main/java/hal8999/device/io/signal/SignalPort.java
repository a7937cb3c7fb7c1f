package hal8999.device.io.signal;

/**
 * The CPU's signal lines as devices see them: the flag outputs and the sense input.
 */
public abstract class SignalPort {

	/** Flag outputs, bit 0 = F0, bit 1 = F1, bit 2 = F2. */
	public int value;

	/** Drives the serial sense input (sense B): true is the high (idle) level. */
	public abstract void setLevel(boolean level);
}
