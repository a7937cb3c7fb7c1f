package hal8999.device.tape;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Collects a tape from the converters: data bytes and the leaders, formats and T88 tones between
 * them, kept as (kind, value) events for a player, and the index shown after loading.
 *
 * <p>Formats: 0 110 baud, 1 300 baud, 2 COMPU-MUSIC, 5 TK-80 (1210 Hz tone); -1 is the playing
 * device's own. Any other number (the T88 block types) also plays at the device's own rate.
 */
public final class TapeWriter {

	/** Event kinds. LEADER counts tone periods; MARK, SPACE and GAP count samples at T88_RATE. */
	public static final int BYTE = 0, LEADER = 1, MARK = 2, SPACE = 3, GAP = 4, FORMAT = 5, SPEED = 6, OPTION = 7;
	/** Tone periods of the leader that -1 asks for: one second of 1200 Hz. */
	public static final int DEFAULT_LEADER = 1200;
	/** Sample rate of the T88 mark, space and gap counts. */
	public static final int T88_RATE = 4800;

	/** One line of the tape's index. */
	public static final class Entry {
		final String text;
		Entry(String text) { this.text = text; }
		public String toString() { return text; }
	}

	private int[] events = new int[512];
	private int count, bytes, leader = DEFAULT_LEADER;
	private boolean closed;
	private final List<String> index = new ArrayList<>(), details = new ArrayList<>();

	public static int formatForBaud(int baud) { return baud < 200 ? 0 : 1; }

	/** Rows 0/1 space/mark of a full period, 2/3 of a half, 4/5 of a quarter; setVolume fills them. */
	public static int[][] buildTables(int full, int half, int quarter) {
		return new int[][]{new int[full], new int[full], new int[half], new int[half], new int[quarter], new int[quarter]};
	}

	/** Periods of the space tone per bit; 0 for formats with no rate of their own. */
	public static int bitCycles(int format) {
		switch (format) {
			case 0: return 11;	// 1200 / 11 = 109 baud
			case 1: case 2: case 5: return 4;	// 300 baud
			default: return 0;
		}
	}

	/** The block's format is already on the tape (setFormat), so the index shows kind and detail. */
	public static Entry createEntry(String kind, int format, String detail) { return new Entry(kind + "\t" + detail); }
	public static String ofText(String text) { return text; }
	public static String ofSize(int size) { return size + " bytes"; }

	public void write(int b) {
		if (closed) return;
		// a pending leader goes before the byte it announces
		if (leader > 0) add(LEADER, leader);
		leader = 0;
		add(BYTE, b & 0xFF);
		bytes++;
	}

	/** Ends the tape; later writes are dropped. */
	public void close() { closed = true; }
	/** Speed s > 0 plays the bits at s percent of the format's rate. */
	public void setSpeed(int s) { add(SPEED, s); }
	public void setLeaderLength(int n) { leader = n < 0 ? DEFAULT_LEADER : n; }
	public void setFormat(int f) { add(FORMAT, f); }
	/** Option n > 0 plays n stop bits instead of 2. */
	public void setOption(int o) { add(OPTION, o); }

	/** dir (the file's folder) is not shown; start >= 0 is the file offset. */
	public void addLabel(String label, String dir, long start) { index.add(start < 0 ? label : label + "\t@" + start); }

	public void addEntry(Entry e) {
		if (e == null) return;
		index.add("  " + e);
		details.add(e.text.replace('\t', ' '));
	}

	/** Data bytes so far. */
	public int position() { return bytes; }
	public void writeSpace(int n) { add(SPACE, n); }
	public void writeMark(int n) { add(MARK, n); }
	public void writeGap(int n) { add(GAP, n); }

	public int size() { return count; }
	public int kind(int i) { return events[2 * i]; }
	public int value(int i) { return events[2 * i + 1]; }
	public List<String> index() { return index; }
	/** The entries on one line, for the status bar. */
	public String summary() { return String.join(", ", details); }

	private void add(int kind, int value) {
		if (closed) return;
		if (2 * count + 2 > events.length) events = Arrays.copyOf(events, events.length * 2);
		events[2 * count] = kind;
		events[2 * count++ + 1] = value;
	}
}
