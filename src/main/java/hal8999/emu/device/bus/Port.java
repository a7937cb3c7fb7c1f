package hal8999.emu.device.bus;

/**
 * The board on the CPU's status register: it adds its inputs to the sense bits that CSA reads
 * and receives the flag outputs that CAS writes.
 */
public abstract class Port {

	/** The status bits that read receives from the CPU; the others pass to CSA unchanged. */
	protected abstract int getMask();

	/** Takes the masked status bits and returns them with the board's inputs added. */
	protected abstract int read(int v);

	/** Receives the flag outputs (bit 0 = F0) after CAS. */
	protected abstract void write(int v);

	/** The status register as CSA reads it. */
	public final int readStatus(int status) {
		int mask = getMask();
		return (status & ~mask) | read(status & mask);
	}

	public final void writeFlags(int flags) {
		write(flags);
	}
}
