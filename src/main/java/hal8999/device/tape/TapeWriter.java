package hal8999.device.tape;

/** PLACEHOLDER: the tape helper replaces this. */
public final class TapeWriter {
	public static final class Entry {}
	public static int formatForBaud(int baud) { return baud == 110 ? 0 : 1; }
	public static int[][] buildTables(int full, int half, int quarter) { int[][] t = new int[6][]; for (int i = 0; i < 6; i++) t[i] = new int[full]; return t; }
	public static int bitCycles(int format) { return 4; }
	public static Entry createEntry(String kind, int format, String detail) { return new Entry(); }
	public static String ofText(String text) { return text; }
	public static String ofSize(int size) { return "" + size; }
	public void write(int b) {}
	public void close() {}
	public void setSpeed(int s) {}
	public void setLeaderLength(int n) {}
	public void setFormat(int f) {}
	public void setOption(int o) {}
	public void addLabel(String label, String dir, long start) {}
	public void addEntry(Entry e) {}
	public int position() { return 0; }
	public void writeSpace(int n) {}
	public void writeMark(int n) {}
	public void writeGap(int n) {}
}
