package hal8999.device.tape;

import hal8999.util.HexUtil;

import java.util.Arrays;

/** Describes raw tape data for the index from the bytes at its head. */
public final class CmtAnalyzer {

	private CmtAnalyzer() {}

	/** [0] holds the head of a block: enough for a name block and an address block. */
	public static int[][] createBuffers() { return new int[1][16]; }

	/**
	 * An entry named name: the load address (and name) when the head is the BIN layout
	 * ['$$$' name(6)] ':' hi lo sum, and the size. tag is the caller's mark (tape position or T88
	 * block type), shown in hex.
	 */
	public static TapeWriter.Entry analyze(int[][] buffers, int count, int length, int tag, String name) {
		int[] h = buffers[0];
		int a = count >= 9 && h[0] == '$' && h[1] == '$' && h[2] == '$' ? 9 : 0;
		String d = TapeWriter.ofSize(length);
		// hi + lo + sum is 0 modulo 256 in an address block
		if (count >= a + 4 && h[a] == ':' && (h[a + 1] + h[a + 2] + h[a + 3] & 0xFF) == 0)
			d = "BIN " + (a > 0 ? HexUtil.fromCodes(Arrays.copyOfRange(h, 3, 9)).trim() + " " : "")
				+ HexUtil.toHex(h[a + 1] << 8 | h[a + 2], 2) + ", " + d;
		return TapeWriter.createEntry(name, -1, "[" + HexUtil.toHex(tag, 2) + "] " + d);
	}
}
