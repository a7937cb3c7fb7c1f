package hal8999.emu.device.bus;

/**
 * Blocks of memory handed to the debugger.
 */
public final class MemoryBlock {

	private MemoryBlock() {}

	/** A block for addresses off..off+len-1, or null when they are not all within start..end. */
	public static int[] create(int start, int end, int off, int len) {
		if (len <= 0 || off < start || off + len - 1 > end) return null;
		return new int[len];
	}
}
