package hal8999.c80.tape;

import hal8999.c80.Core;
import hal8999.emu.TapeDevice;
import hal8999.util.HexUtil;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Cassette interface that plays tape bytes as tone samples and decodes
 * written tone samples back into bytes.
 */
public final class CassetteReader extends TapeDevice {

	/** Two tone buffers for bit-0 and bit-1 samples. */
	private int[][] tones;
	/** The currently playing tone buffer. */
	private int[] currentTone;

	private int leaderCount;
	private int bitBuffer, bufferIndex, edgeFlag;
	private int lastPortE, lastSign, level;
	private int highCount, pulseThreshold;

	/** Sample value above which a written sample counts as high. */
	private int edgeThreshold;

	/** Phase at the start of each tone buffer. */
	private static final double startPhase = Math.PI;
	/** Phase covered by one tone buffer (four periods). */
	private static final double bufferPhase = 8 * Math.PI;

	/**
	 * Fills {@code b} with a square wave: {@code v1 | v2} while the sine is high,
	 * {@code v2} while it is low.
	 */
	private static void fillTone(int[] b, int v1, int v2, boolean mute) {
		int v = v1 | v2;
		// Each buffer spans four sine periods starting at pi, so it opens with a low half-period
		// and ends with a high one.
		double delta = bufferPhase / b.length;
		for (int i = 0; i < b.length; i++) {
			double phi = delta * i + startPhase;
			double phase = Math.sin(phi);
			if (phase < -0.01) b[i] = v2;
			else if (phase > 0.01) b[i] = v;
			// Near a zero crossing the slope decides
			else if (Math.cos(phi) > 0.0)
				b[i] = v;
			else b[i] = v2;
		}
	}

	public CassetteReader(Core core) {
		super(core, 0);
		highCount = 0;
		bitIndex = -1;
		dataBits = 0;

		int rate = core.audioConfig[1];
		tones = new int[2][];
		// The bit-0 tone buffer is twice as long as the bit-1 buffer.
		tones[0] = new int[(int) Math.round(rate / 500.0) << 2];
		tones[1] = new int[(int) Math.round(rate / 1000.0) << 2];

		// With those lengths the threshold is 576 * 55 / 800 = 39.
		edgeThreshold = (tones[0].length + tones[1].length) * 55 / 800;

		pulseThreshold = 8;
		filterThreshold = 8;
	}

	/** Number of low samples in a row that make a data bit. */
	private int filterThreshold;

	/**
	 * Returns the next tape input sample; silence when no tape is playing.
	 */
	public final int read() {
		// Silence still goes through processLevel, so the drop from the last high sample is
		// reported as an edge.
		if (input == null || inputHeld) return processLevel(0);

		// Both are zero only after all twelve bits are shifted out and the last tone has played to
		// its end. Bit 11 is always set, so a zero byte still plays in full.
		if ((bitBuffer | bufferIndex) == 0) { // load next byte to play
			if (leaderCount > 0) {
				// A leader byte is twelve bit-1 tones.
				leaderCount--; bitBuffer = 0xFFF;
			} else {
				// start bit 0, eight data bits, three stop bits
				bitBuffer = 0xE00 | (input.read() << 1);
				// Status is shown on every eighth byte, and markIndex steps through the four
				// status texts.
				if (counter == 0) {
					HexUtil.showStatus(0,
						readMarks[markIndex] + HexUtil.padNumber(input.progress(), 3) + "%",
						false);
					markIndex = (markIndex + 1) & 3;
				}
				counter = (counter + 1) & 7;
				updateProgress();
				// A read past the end drops the tape: its idle byte is not started, so nothing of it
				// is left to play before the next tape.
				if (input == null) {
					bitBuffer = 0;
					return processLevel(0);
				}
			}
			bufferIndex = 0;
		}
		if (bufferIndex == 0) {
			currentTone = tones[bitBuffer & 1]; // load bit to output
			bitBuffer >>>= 1;
		}
		int sample = currentTone[bufferIndex];
		// Wrapping to 0 makes the next call load the next bit.
		bufferIndex = (bufferIndex + 1) % currentTone.length;
		return processLevel(sample);
	}

	/**
	 * Keeps the high byte of {@code value} and adds the level that was
	 * latched at the previous edge of bit 7.
	 */
	private int processLevel(int value) {
		int result = value & 0xff00;
		int sign = value & 0x80;
		// Every change of bit 7 is an edge.
		if (sign != lastSign) {
			edgeFlag = 0x80;
			// Bit 4 of the result switches to the level latched at the previous edge, so it lags
			// one edge behind. Bits 8-15 pass through unchanged.
			lastPortE = level;
			level = value & 0x10;
			lastSign = sign;
		}
		return result | lastPortE;
	}

	/** Returns and clears the edge flag. */
	public final int consumeEdgeFlag() {
		int ef = edgeFlag; edgeFlag = 0; return ef;
	}

	private int mark = 0, bitIndex;
	private int dataBits;

	/**
	 * Decodes written samples into bytes by counting runs of high and low
	 * samples, and appends each complete byte to the save file.
	 */
	public final void write(int data) {
		// A run of pulseThreshold high samples counts a 0 bit; the first such run is the start bit
		// and moves bitIndex from -1 to 0. A run of filterThreshold low samples sets the bit at
		// bitIndex. The first sample of the opposite level only ends the current run.
		if (data > edgeThreshold) {
			if (mark > 0) { mark = 0; return; }
			if (++highCount == pulseThreshold) { bitIndex++; highCount = 0; }
		} else {
			if (highCount > 0) { highCount = 0; return; }
			if (bitIndex == -1) return; // waiting for a start bit
			if (++mark == filterThreshold) { dataBits |= 1 << bitIndex; bitIndex++; mark = 0; }
		}

		// A byte is complete once nine bits are in and bit 8, the stop bit, is set.
		if (bitIndex < 9) return;
		if ((dataBits & 0x100) == 0) return;

		int b = dataBits & 0xFF; dataBits = 0; bitIndex = -1; mark = 0; highCount = 0;
		// Without a save file the byte is still decoded, then dropped.
		if (outputFile == null) return;
		try {
			if (output == null) {
				output = new RandomAccessFile(outputFile, "rw");
				// Seeking to the end appends to an existing file.
				output.seek(output.length());
				onOutputOpened();
			}
			output.write(b);
			if (counter == 0) { HexUtil.showStatus(0, writeMarks[markIndex], false); markIndex = (markIndex + 1) & 3; }
			counter = (counter + 1) & 7;
		} catch (IOException e) {
			// On a write error the byte is lost and decoding goes on.
			HexUtil.logError(writeErrorTitle, e);
		}
	}

	public final int setVolume(int level) {
		// level 1 gives 0x400 and 5 gives 0x4000; 0 leaves only 0x80.
		if (level > 0) level = 0x4000 >>> 5 - level;
		level |= 0x80;
		fillTone(tones[0], level,  0, false);  // bit 0
		fillTone(tones[1], level, 16, false);  // bit 1 also sets 0x10
		return level;
	}

	public final void reset() {
		super.reset();
		bitBuffer = 0;
		setMotor(false);
	}

	/** Plays 32 bytes of leader before the next tape byte. */
	protected final void startLeader() {
		leaderCount = 32;
		// Clearing bitBuffer drops the rest of the current byte. The leader starts once the
		// current tone buffer ends.
		bitBuffer = 0;
	}

	protected final void resetState() {
		mark = 0;
		highCount = 0;
		bitIndex = -1;
		dataBits = 0;
		super.resetState();
	}
}
