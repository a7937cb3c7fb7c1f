/*
 * Draws a screen 256 pixels wide from the bytes at 0x4000, one band of four scan lines at a time,
 * paced by the cycles passed to draw. Each byte becomes an 8x4 cell: values below 128 are two
 * colour blocks, higher values are a font character. A cell is redrawn only when its byte,
 * combined with the palette choice, differs from the key kept in dirty, and each redrawn cell is
 * reported to the output device. The DisplayBase constructor calls setup and then loadTable, so
 * glyphRows, dirty and pattern exist before the first draw.
 */
package hal8999.c80.display;

import hal8999.c80.Core;
import hal8999.device.io.signal.SignalPort;

import java.util.Arrays;

/**
 * 文字と色ブロックを4ラインずつ描画するCRT表示。
 */
public final class CrtDisplay extends DisplayBase {

	/**
	 * The cycle time at which each scan line starts, rounded to the nearest whole number; entry 4
	 * is 58178. draw reads entries 4 to 216 as band deadlines, and reads entry 262 as the length
	 * of a frame.
	 */
	private static final int[] WAIT_TABLE;
	private static final int[] MASK_TABLE;	// 画面位置ごとの表示マスク
	static {
		WAIT_TABLE = new int[263];
		for (int i = 0; i < 262; i++)
			WAIT_TABLE[i] = (int)(14544.591f * i + 0.5);
		WAIT_TABLE[262] = 3810683;

		MASK_TABLE = new int[6912];
		Arrays.fill(MASK_TABLE, 0xff);
		for (int i = 0; i < 128; i++) {
			MASK_TABLE[i] = 0x00;
			MASK_TABLE[i + 6784] = 0x00;
		}
		for (int i = 128; i < 6784; i += 32) {
			MASK_TABLE[i] = 0x0f;
			MASK_TABLE[i + 31] = 0xf0;
		}
		MASK_TABLE[127] = 0xf0;
		MASK_TABLE[6783] = 0x00;
	}

	/**
	 * The palette used when bit 0 of the signal port is clear. Index 0 is the background and
	 * indices 1-7 are all the foreground, so colour blocks draw in two colours.
	 */
	private int[] pattern;

	/**
	 * Cycles since the frame began; reduced by the frame length at frame end, so any overshoot
	 * carries into the next frame.
	 */
	private int cycle;
	/**
	 * Zero at the start of each frame, so the first band draws as soon as cycle is not negative.
	 */
	private int nextStep;
	/**
	 * First line of the next band: 0, 4, ... 212, then 216 marks the frame as finished.
	 */
	private int row;

	private SignalPort signals;


	public CrtDisplay(Core core, int[] memory, SignalPort signals) {
		super(core, memory);
		this.signals = signals;
	}

	/**
	 * Runs from the superclass constructor. Each of the 128 glyphs gets 12 slots: 8 font rows and
	 * 4 zero entries, which draw as background. The shift left by one means the leftmost pixel
	 * tests font bit 6.
	 */
	void setup(Core core) {
		dirty = new int[1728];
		glyphRows = new int[1536];
		int[] font = new int[256 * 4];
		loadFont("FONT", font, core.romFiles[3], core.romOffsets[3]);
		for (int i = 0, p = 0, q = 0; i < 128; i++, p += 8, q += 12) {
			for (int j = 0; j < 8; j++)
				glyphRows[q + j] = font[p + j] << 1;
		}
	}




	/**
	 * 経過サイクルを積算し、次の描画時刻に達していれば4ライン分を描画する。
	 * 216ラインを描き終えると出力にフレームの終わりを通知する。
	 */
	public final int draw(int elapsed) {
		cycle += elapsed;
		if (cycle < nextStep) return elapsed;

		if (row < 216) {
			if (row == 0)
				output.startFrame(8, 4);
			// Each scan line is 256 pixels, so row 4 starts at pixel 1024.
			int buf = row << 8;
			// One memory byte and dirty entry per 8x4 cell: row 8 uses cells 64-95, and 54 cell rows
			// of 32 give the 1728 dirty slots.
			int col = (row & 0xfc) << 3;
			int[] pats = ((signals.value & 1) != 0) ?
												 activeTable : pattern;
			// Adding 256 to the key in colour mode makes every stored key differ after the mode
			// flips, so every cell repaints; byte 0x41 keys as 0x41 or 0x141.
			int shift = (pats == activeTable) ? 256 : 0;
			// Mask index of this band's first line and column; +32, +64 and +96 reach the lines
			// below.
			int maskBank = row << 5;
			for (int x = 0; x < 256; x += 8) {
				int refKey;
				if ((refKey = memory[0x4000 | col] | shift) != dirty[col]) {
					if (memory[0x4000 | col] < 128) {	// 色ブロック
						// Bits 4-6 pick the left four pixels' colour and bits 0-2 the right four:
						// byte 0x25 gives pats[2] and pats[5], but the first column's mask 0x0f
						// turns the left half to pats[0].
						int key = memory[0x4000 | col] & 0x77;
						key &= MASK_TABLE[maskBank];
						pixels[buf + 0]
						=  pixels[buf + 1]
						=  pixels[buf + 2]
						=  pixels[buf + 3] = pats[key >>> 4];
						pixels[buf + 4]
						=  pixels[buf + 5]
						=  pixels[buf + 6]
						=  pixels[buf + 7] = pats[key & 7];
						key = memory[0x4000 | col] & 0x77;
						key &= MASK_TABLE[maskBank + 32];
						pixels[buf + 256]
						=  pixels[buf + 257]
						=  pixels[buf + 258]
						=  pixels[buf + 259] = pats[key >>> 4];
						pixels[buf + 260]
						=  pixels[buf + 261]
						=  pixels[buf + 262]
						=  pixels[buf + 263] = pats[key & 7];
						key = memory[0x4000 | col] & 0x77;
						key &= MASK_TABLE[maskBank + 64];
						pixels[buf + 512]
						=  pixels[buf + 513]
						=  pixels[buf + 514]
						=  pixels[buf + 515] = pats[key >>> 4];
						pixels[buf + 516]
						=  pixels[buf + 517]
						=  pixels[buf + 518]
						=  pixels[buf + 519] = pats[key & 7];
						key = memory[0x4000 | col] & 0x77;
						key &= MASK_TABLE[maskBank + 96];
						pixels[buf + 768]
						=  pixels[buf + 769]
						=  pixels[buf + 770]
						=  pixels[buf + 771] = pats[key >>> 4];
						pixels[buf + 772]
						=  pixels[buf + 773]
						=  pixels[buf + 774]
						=  pixels[buf + 775] = pats[key & 7];
					} else {								// 文字
						// Character cells are 12 lines tall and row is a multiple of 4, so row %
						// 12 picks a third of the glyph. Byte 0x81 at row 16 reads slots 16-19,
						// and a row % 12 of 8 reads only zero slots.
						int coff = (memory[0x4000 | col] & 0x7f) * 12
											+ (row % 12);
						int on = foreground;
						int off = background;
						// A pixel is lit only when both the glyph bit and the line's mask bit are
						// set; 0x80 is the leftmost pixel.
						pixels[buf + 0] = (glyphRows[coff]
								& MASK_TABLE[maskBank] & 0x80) == 0 ? off : on;
						pixels[buf + 1] = (glyphRows[coff]
								& MASK_TABLE[maskBank] & 0x40) == 0 ? off : on;
						pixels[buf + 2] = (glyphRows[coff]
								& MASK_TABLE[maskBank] & 0x20) == 0 ? off : on;
						pixels[buf + 3] = (glyphRows[coff]
								& MASK_TABLE[maskBank] & 0x10) == 0 ? off : on;
						pixels[buf + 4] = (glyphRows[coff]
								& MASK_TABLE[maskBank] & 0x08) == 0 ? off : on;
						pixels[buf + 5] = (glyphRows[coff]
								& MASK_TABLE[maskBank] & 0x04) == 0 ? off : on;
						pixels[buf + 6] = (glyphRows[coff]
								& MASK_TABLE[maskBank] & 0x02) == 0 ? off : on;
						pixels[buf + 7] = (glyphRows[coff]
								& MASK_TABLE[maskBank] & 0x01) == 0 ? off : on;
						coff++;
						pixels[buf + 256] = (glyphRows[coff]
							& MASK_TABLE[maskBank + 32] & 0x80) == 0 ? off : on;
						pixels[buf + 257] = (glyphRows[coff]
							& MASK_TABLE[maskBank + 32] & 0x40) == 0 ? off : on;
						pixels[buf + 258] = (glyphRows[coff]
							& MASK_TABLE[maskBank + 32] & 0x20) == 0 ? off : on;
						pixels[buf + 259] = (glyphRows[coff]
							& MASK_TABLE[maskBank + 32] & 0x10) == 0 ? off : on;
						pixels[buf + 260] = (glyphRows[coff]
							& MASK_TABLE[maskBank + 32] & 0x08) == 0 ? off : on;
						pixels[buf + 261] = (glyphRows[coff]
							& MASK_TABLE[maskBank + 32] & 0x04) == 0 ? off : on;
						pixels[buf + 262] = (glyphRows[coff]
							& MASK_TABLE[maskBank + 32] & 0x02) == 0 ? off : on;
						pixels[buf + 263] = (glyphRows[coff]
							& MASK_TABLE[maskBank + 32] & 0x01) == 0 ? off : on;
						coff++;
						pixels[buf + 512] = (glyphRows[coff]
							& MASK_TABLE[maskBank + 64] & 0x80) == 0 ? off : on;
						pixels[buf + 513] = (glyphRows[coff]
							& MASK_TABLE[maskBank + 64] & 0x40) == 0 ? off : on;
						pixels[buf + 514] = (glyphRows[coff]
							& MASK_TABLE[maskBank + 64] & 0x20) == 0 ? off : on;
						pixels[buf + 515] = (glyphRows[coff]
							& MASK_TABLE[maskBank + 64] & 0x10) == 0 ? off : on;
						pixels[buf + 516] = (glyphRows[coff]
							& MASK_TABLE[maskBank + 64] & 0x08) == 0 ? off : on;
						pixels[buf + 517] = (glyphRows[coff]
							& MASK_TABLE[maskBank + 64] & 0x04) == 0 ? off : on;
						pixels[buf + 518] = (glyphRows[coff]
							& MASK_TABLE[maskBank + 64] & 0x02) == 0 ? off : on;
						pixels[buf + 519] = (glyphRows[coff]
							& MASK_TABLE[maskBank + 64] & 0x01) == 0 ? off : on;
						coff++;
						pixels[buf + 768] = (glyphRows[coff]
							& MASK_TABLE[maskBank + 96] & 0x80) == 0 ? off : on;
						pixels[buf + 769] = (glyphRows[coff]
							& MASK_TABLE[maskBank + 96] & 0x40) == 0 ? off : on;
						pixels[buf + 770] = (glyphRows[coff]
							& MASK_TABLE[maskBank + 96] & 0x20) == 0 ? off : on;
						pixels[buf + 771] = (glyphRows[coff]
							& MASK_TABLE[maskBank + 96] & 0x10) == 0 ? off : on;
						pixels[buf + 772] = (glyphRows[coff]
							& MASK_TABLE[maskBank + 96] & 0x08) == 0 ? off : on;
						pixels[buf + 773] = (glyphRows[coff]
							& MASK_TABLE[maskBank + 96] & 0x04) == 0 ? off : on;
						pixels[buf + 774] = (glyphRows[coff]
							& MASK_TABLE[maskBank + 96] & 0x02) == 0 ? off : on;
						pixels[buf + 775] = (glyphRows[coff]
							& MASK_TABLE[maskBank + 96] & 0x01) == 0 ? off : on;
					}
					col++;
					buf += 8;
					maskBank++;
					output.drawRow(x, row);
					// col has already advanced, so col - 1 is the cell just drawn.
					dirty[col - 1] = refKey;
				} else {
					// Skipped cells still advance the column, pixel and mask positions.
					col++;
					buf += 8;
					maskBank++;
				}
			}
			// Each drawn band returns 11820 extra cycles to the caller.
			nextStep = WAIT_TABLE[row += 4];
			return elapsed + 11820;
		} else {
			output.endFrame(background);
			nextStep = 0;
			row = 0;
			// Subtracting the frame length, rather than zeroing cycle, keeps the surplus cycles
			// for the next frame.
			cycle -= WAIT_TABLE[262];
			return elapsed;
		}
	}


	/** ベースクラスからのオーバーライド */
	public void setInverted(boolean invert) {}


	/** @see DisplayBase#loadTable(int) */
	void loadTable(int id) {
		super.loadTable(id);
		if (pattern == null) {
			pattern = new int[8];
		}
		// Rebuilt after the base class picks a table, so the two-colour pattern follows the new
		// background and foreground.
		pattern[0] = activeTable[0];
		pattern[1] = activeTable[7];
		pattern[2] = activeTable[7];
		pattern[3] = activeTable[7];
		pattern[4] = activeTable[7];
		pattern[5] = activeTable[7];
		pattern[6] = activeTable[7];
		pattern[7] = activeTable[7];
	}


}
