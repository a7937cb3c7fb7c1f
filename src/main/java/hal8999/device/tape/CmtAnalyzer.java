package hal8999.device.tape;

/** PLACEHOLDER: the tape helper replaces this. */
public final class CmtAnalyzer {
	public static int[][] createBuffers() { return new int[1][256]; }
	public static TapeWriter.Entry analyze(int[][] buffers, int count, int length, int tag, String name) { return null; }
}
