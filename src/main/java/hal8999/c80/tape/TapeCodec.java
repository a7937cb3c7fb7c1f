/*
 * Acts as a cassette device on a 1200 Hz tone, or 1210 Hz for format 5. read passes input samples
 * through and shows progress. encodeSample turns each output phase bit into a waveform sample,
 * while a state machine decodes the same bits back into bytes appended to outputFile, timing bits
 * in samples.
 */
package hal8999.c80.tape;

import hal8999.c80.Core;
import hal8999.emu.TapeDevice;
import hal8999.device.tape.TapeWriter;
import hal8999.util.HexUtil;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public final class TapeCodec extends TapeDevice {

	/**
	 * Fills buf with a square wave of div cycles taken from the sign of a sine started at pi, so
	 * each cycle begins low; with length 8 and div 2 the levels are low, low, high, high, low,
	 * low, high, high.
	 */
	static private final void fillSine(int[] buf, int base, int mask, boolean inverse, int div) {
		int high = base | mask;
		int low = mask;
		double step = 2 * Math.PI * div / buf.length;
		for (int i = 0; i < buf.length; i++) {
			int level;
			double angle = step * i + Math.PI;
			double sin = Math.sin(angle);
			if (sin < -0.01) {
				level = low;
			} else if (sin > 0.01) {
				level = high;
			} else {
				// at a zero crossing the slope decides the level
				level = ((Math.cos(angle) > 0) ? high : low);
			}
			buf[i] = level;
		}
	}


	private int pulseCount = 0;
	private int runCount = 0;
	private int state = -2;

	private int tableLength;

	private int bitLength;
	private int halfBitLength;

	private int gapLength;

	private int byteBuffer = 0;
	private int bitIndex;
	private int phase;
	private int byteCount;

	public TapeCodec(Core core, int format) {
		super(core, format);
		int rate = core.audioConfig[1];
		double tone = (format == 5) ? 1210 : 1200;

		// Periods are rate / tone, half and a quarter of it; at rate 44100 and 1200 Hz they round
		// to 37, 18 and 9 samples.
		waveTables = TapeWriter.buildTables((int) Math.round(rate / tone),
			(int) Math.round(rate / (tone * 2)),
			(int) Math.round(rate / (tone * 4))
		);

		tableLength = waveTables[0].length;
		bitLength = TapeWriter.bitCycles(format) * tableLength;
		halfBitLength = bitLength / 2;
		// Four times rate consecutive high samples after a byte end the recording.
		gapLength = rate << 2;
	}

	/**
	 * Every 16384 reads the status shows one of four rotating marks and the progress; with no
	 * input, or held input, it returns 1.
	 */
	public final int read() {
		if (input != null && inputHeld == false) {
			int ret = input.read();
			if (counter == 0) {
				HexUtil.showStatus(0, readMarks[markIndex] + HexUtil.padNumber(input.progress(),
					3) + "%", false);
				markIndex = (markIndex + 1) & 0x3;
			}
			counter = (counter + 1) & 0x3fff;
			updateProgress();
			return ret;
		} else {
			return 1;
		}
	}

	public final int encodeSample(int phaseBit) {
		int sample;
		phaseBit ^= 1;
		// Only tables 0 and 1 are used here, and the sample is 0 while no file is attached.
		sample = outputFile == null ? 0 : (waveTables[phaseBit][phase] & 0xff00);
		phase = (phase + 1) % tableLength;

		// decode the recorded pulses back into bytes: -2 waits for a tone, -1 is the lead-in, 0/1 are bit levels
		switch (state) {
			case -2:
				if (phaseBit == 0) {
					runCount++;
				} else {
					state = -1;
					runCount = 0;
					pulseCount = 1;
				}
				break;

			case -1:
				if (phaseBit != 0) {
					pulseCount++;
					if (byteCount > 0 && pulseCount >= gapLength) {
						state = -2;
						runCount = 0;
						pulseCount = 0;
						byteCount = 0;
						close();
					}
				} else {
					state = 0;
					runCount = 1;
					pulseCount = 0;
					bitIndex = -1;
				}
				break;

			// Each full bitLength of low samples emits a 0, and on the switch to high a rest of at
			// least half a bit emits one more; with bitLength 8, 13 lows give two zeros.
			case 0:
				if (phaseBit == 0) {
					if (++runCount >= bitLength) {
						writeBit(0);
						runCount -= bitLength;
					}
				} else {
					if (runCount >= halfBitLength) {
						writeBit(0);
					}
					state = 1;
					runCount = 0;
					pulseCount = 1;
				}
				break;

			case 1:
				if (phaseBit != 0) {
					pulseCount++;
					if (pulseCount >= bitLength) {
						writeBit(1);
						pulseCount -= bitLength;

						if (bitIndex < 0) {
							state = -1;
							runCount = 0;
						}
					}
				} else {
					if (pulseCount >= halfBitLength) {
						writeBit(1);

						if (bitIndex < 0) {
							state = -1;
							runCount = 1;
							pulseCount = 0;
							break;
						}
					}
					state = 0;
					runCount = 1;
					pulseCount = 0;
				}
				break;

			default:
				break;
		}
		return sample;
	}

	/**
	 * The first call is the start bit and clears the buffer, the next eight fill bits 0 to 7, and
	 * the tenth ends the byte, counts it and appends it, opening the file at its end on first use.
	 */
	private void writeBit(int data) {
		if (bitIndex < 0) {
			byteBuffer = 0;
			bitIndex = 0;
			return;
		}
		if (bitIndex < 8) {
			byteBuffer |= (data << bitIndex);
			bitIndex++;
			return;
		}

		bitIndex = -1;
		byteCount++;

		if (outputFile == null) {
			return;
		}

		try {
			if (output == null) {
				output = new RandomAccessFile(outputFile, "rw");
				output.seek(output.length());

				onOutputOpened();
			}

			// All eight data bits are written.
			output.write(byteBuffer);

			if (counter == 0) {
				HexUtil.showStatus(0, writeMarks[markIndex], false);
				markIndex = (markIndex + 1) & 0x3;
			}
			counter = (counter + 1) & 0xf;
		} catch (IOException e) {
			HexUtil.logError(writeErrorTitle, e);
		}
	}

	/**
	 * Levels 1 to 5 become 16384 >>> (5 - level), so 1 gives 1024 and 5 gives 16384; zero or less
	 * is used unchanged.
	 */
	public final int setVolume(int level) {
		if (level > 0) {
			level = 16384 >>> 5 - level;
		}
		fillSine(waveTables[0], level, 0, false, 1);
		fillSine(waveTables[1], level, 1, false, 2);
		fillSine(waveTables[2], level, 1, false, 1);
		fillSine(waveTables[3], level, 0, false, 1);
		fillSine(waveTables[4], level, 1, false, 2);
		fillSine(waveTables[5], level, 1, false, 1);
		return level;
	}

	public final void reset() {
		super.reset();
		setMotor(false);
	}

	public final File createFile(File file, int offset) {
		return attachFile(file, offset, 1);
	}

}
