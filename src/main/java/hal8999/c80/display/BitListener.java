package hal8999.c80.display;

import hal8999.c80.Core;

/**
 * Serial terminal: decodes the CPU's serial output bit (F0, which drives the line inverted: 1 is
 * a space) at the machine's baud rate into characters, and draws them in 32 x 24 cells of 8 x 8
 * pixels with the font ROM. CR starts a new line; LF is ignored, BS steps back and FF clears.
 */
public class BitListener extends DisplayBase {

	private static final int COLUMNS = 32, ROWS = 24;

	/** Count-down of the tile layer to its next pass. */
	int redrawCycles;
	/** Count-down to the terminal's next frame; 0 right after a frame was drawn. */
	int remainingCycles;

	private int frameCycles;
	private int clock, baud;
	private int[] font;
	private int[] text;
	private int cursor;

	/** Receiver: -1 waits for a start bit, 1-8 take data bits, 9 the stop bit. */
	private int state;
	private int bitTime, shift;
	/** The line level and how long it has held, in 1/64 cycles. */
	private int level = 1;
	private long run;

	public BitListener(Core core) {
		super(core, null);
	}

	void setup(Core core) {
		// Called from the DisplayBase constructor: allocations happen here, not in initialisers.
		dirty = new int[COLUMNS * ROWS];
		text = new int[COLUMNS * ROWS];
		font = new int[128 * 8];
		loadFont("FONT", font, core.romFiles[3], core.romOffsets[3]);
		reset(core);
	}

	void reset(Core core) {
		clock = core.cpuClock;
		baud = core.baudRate;
		frameCycles = (clock << 6) / 60;
		remainingCycles = 0;
		setSpeed(0);
		clearText();
	}

	private void clearText() {
		java.util.Arrays.fill(text, ' ');
		cursor = 0;
		state = -1;
	}

	/** The tile layer's on/off request; the terminal itself is always on. */
	void setEnabled(int level) {}

	public void setOption(boolean on) {
		setEnabled(on ? 1 : 0);
	}

	public void reset(boolean cold) {
		if (cold) clearText();
		super.reset(cold);
	}

	public void setSpeed(int division) {
		bitTime = (clock / baud) << (6 - division);
	}

	/**
	 * One sample of the serial output: t is its length in 1/64 cycles, bit is F0. Bits are counted
	 * from the lengths of the runs between the line's edges, so that a few samples a bit (x64)
	 * still read right.
	 */
	public void onSample(int t, int bit) {
		int line = bit ^ 1;
		if (line != level) {
			take(level, (int) ((run + bitTime / 2) / bitTime));
			level = line;
			run = 0;
		}
		run += t;
		// The ones that end a frame meet no edge: they are taken once the stop bit's middle is past.
		if (state > 0 && level == 1 && run + bitTime / 2 >= (long) (10 - state) * bitTime) {
			take(1, 10 - state);
		}
	}

	/** Takes n bits of value v. */
	private void take(int v, int n) {
		for (; n > 0; n--) {
			if (state < 0) {
				// A start bit; a space shorter than half a bit was a glitch and counts none.
				if (v == 0) {
					state = 1;
					shift = 0;
				}
			} else if (state <= 8) {
				shift |= v << (state++ - 1);
			} else {
				state = -1;
				if (v == 1) put(shift & 0x7F);
			}
		}
	}

	private void put(int c) {
		switch (c) {
			case '\r': cursor += COLUMNS - cursor % COLUMNS; break;
			case '\n': return;
			case 0x08: if (cursor % COLUMNS > 0) cursor--; return;
			case 0x0C: clearText(); return;
			default:
				if (c < 0x20 || c == 0x7F) return;
				text[cursor++] = c;
		}
		if (cursor == text.length) {
			// Scroll up one line.
			System.arraycopy(text, COLUMNS, text, 0, text.length - COLUMNS);
			java.util.Arrays.fill(text, text.length - COLUMNS, text.length, ' ');
			cursor -= COLUMNS;
		}
	}

	public int draw(int count) {
		if (remainingCycles == 0) remainingCycles = frameCycles;
		if ((remainingCycles -= count) > 0) return count;
		remainingCycles = 0;
		paint();
		return count;
	}

	/** Draws the cells that changed since the last frame; the cursor cell is inverted. */
	private void paint() {
		if (output == null) return;
		output.startFrame(8, 8);
		for (int cell = 0; cell < text.length; cell++) {
			int key = text[cell] | (cell == cursor ? 0x100 : 0);
			if (key == dirty[cell]) continue;
			int on = key > 0xFF ? background : foreground, off = key > 0xFF ? foreground : background;
			int x = (cell % COLUMNS) << 3, y = (cell / COLUMNS) << 3;
			for (int row = 0; row < 8; row++) {
				// Bit 6 of a font byte is the leftmost pixel, as CrtDisplay draws it.
				int bits = font[(text[cell] & 0x7F) * 8 + row] << 1;
				int p = (y + row) * 256 + x;
				for (int i = 0; i < 8; i++) pixels[p + i] = (bits & (0x80 >> i)) != 0 ? on : off;
			}
			output.drawRow(x, y);
			dirty[cell] = key;
		}
		output.endFrame(background);
	}

	public void setInverted(boolean invert) {}
}
