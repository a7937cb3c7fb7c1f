package hal8999.c80.tape;

import hal8999.c80.Core;
import hal8999.c80.display.BitListener;
import hal8999.device.io.signal.SignalPort;
import hal8999.device.tape.TapeWriter;
import hal8999.util.HexUtil;
import hal8999.util.TapeException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Feeds key codes to the KB-02S keyboard input as serial frames and
 * converts COMPU-MUSIC (.cmu) files into tape data.
 *
 * <p>A frame is 10 bits, sent LSB first: a start bit (0), eight data
 * bits and a stop bit (1).
 */
public final class KeyboardCassetteInterface {

	SignalPort port;

	// Serial interface timing
	int clockRate;
	int shiftRegister, bitTimer, bitPeriod;
	private BitListener listener;

	// When set, pollBit passes the given level straight to the port
	boolean manualMode;

	/**
	 * Creates the interface and sets the port to its idle (high) level.
	 */
	public KeyboardCassetteInterface(Core core, SignalPort port, BitListener listener) {
		clockRate = core.baudRate;
		this.port = port;
		// A high line is the stop level, so an idle line never looks like a start bit.
		port.setLevel(true); // idle state
		this.listener = listener;
	}

	/**
	 * Queues a key code for sending. Ignored in manual mode; logged and
	 * dropped while a frame is still being sent.
	 *
	 * @param valueData key code (0x00-0xFF)
	 */
	public final void setKeyCode(int valueData) {
		if (manualMode) return;
		// The stop bit is the top set bit, so shiftRegister stays above 0 until the stop bit is on
		// the line; bitTimer then still holds the stop bit's length.
		if (shiftRegister > 0) {
			HexUtil.log("KB-02S", "BUSY (code=0x" + HexUtil.toHex(valueData, 1) + ")");
			return;
		}
		// The start bit goes out once the timer left from the last stop bit has run out, so that
		// stop bit keeps its full length. Before the first frame the timer is 0.
		// valueData must fit in 8 bits. Example: 0x41 gives 0x282, with bit 0 the start bit, bits
		// 1-8 the data and bit 9 the stop bit.
		shiftRegister = (1 << 8 | valueData) << 1;
	}

	/**
	 * Reports the port's current bit to the listener, then either sets the
	 * port to {@code level} (manual mode) or shifts out the next frame bit once
	 * {@code t} cycles have used up the bit timer.
	 *
	 * @return the port's bit 0 as it was before this call
	 */
	public final int pollBit(int t, int level) {
		// The bit is read before any level change, so the caller sees the previous bit.
		int bit = port.value & 1;
		listener.onSample(t, bit);
		if (manualMode) {
			port.setLevel(level == 1);
			return bit;
		}

		if (shiftRegister == 0) return bit; // nothing to send
		if ((bitTimer -= t) > 0) return bit; // more time to wait

		port.setLevel((shiftRegister & 1) == 1);
		// After ten shifts the register is 0 and the port stays at the stop level.
		shiftRegister >>>= 1;
		// Adding rather than assigning keeps the overshoot from the last poll, so bit edges do not
		// drift.
		bitTimer += bitPeriod;
		return bit;
	}

	private static void fail(String message) throws TapeException{throw new TapeException("CmuUtil", message);}

	/**
	 * Writes a .cmu file as tape data.
	 *
	 * @param t open tape writer
	 * @param cmuFile input .cmu source file
	 * @param start offset to start from (-1 = beginning)
	 * @param end offset to end before (exclusive; -1 = end of file)
	 * @param name tape name (null or empty for the default name); cut to 15 characters
	 * @return the tape name in brackets
	 * @throws TapeException on read errors or a bad file
	 */
	public static String writeCmuFile(
		TapeWriter t,
		File cmuFile,
		long start, long end,
		String name)
		throws TapeException {

		long byteLength = cmuFile.length();
		if (byteLength == 0) throw new TapeException("CmuUtil", "No Data / File Not Found", cmuFile);
		// Without a name the tape gets "j80", and the label shows no name.
		boolean named = true; if(name == null || name.equals("")) { named = false; name = "j80"; }
		int[] nameData;
		// A name of 16 or more characters is cut to 15, so with the trailing CR it fills the
		// 16-byte name field.
		try { if (name.length() >= 16) name=name.substring(0, 15); name=name.toUpperCase(); nameData = HexUtil.toCodes(name + '\r', 16, 0); } catch (NumberFormatException e) { throw new TapeException("CmuUtil", e); }

		if (start == -1) start = 0;
		if (end == -1) end = byteLength;
		if (end > byteLength) end = byteLength;
		String bpath = cmuFile.getParent();

		String label = "*CMU\t" + cmuFile.getName()
			+ (start == 0 && end == byteLength ? "" : "\t0x" + Long.toHexString(start).toUpperCase())
			+ (end == byteLength ? "" : "\t0x" + Long.toHexString(end - 1).toUpperCase())
			+ (named ? "\tname="+name : "");

		BufferedInputStream bufferedInputStream = null;
		try {
			bufferedInputStream = new BufferedInputStream(new FileInputStream(cmuFile));
			return writeCmuBody(t, bufferedInputStream, start, end, nameData, label, bpath);
		}
		catch (IOException e) { throw new TapeException("CmuUtil", e, cmuFile); }
		catch (TapeException e) { throw new TapeException(e, cmuFile); }
		finally {
			t.close();
			if(bufferedInputStream != null) try { bufferedInputStream.close(); }
			catch (IOException e) { HexUtil.logError("CmuUtil", e); }
		}
	}

	/**
	 * Writes the name block and the song data blocks of a .cmu file.
	 */
	private static String writeCmuBody(
		TapeWriter t,
		BufferedInputStream bufferedInputStream,
		long start, long end,
		int[] nameData,
		String label, String bpath)
		throws TapeException, IOException{

		//----- Skip to the start offset
		for (long i = 0; i < start; i++) bufferedInputStream.read();

		t.setSpeed(-1);
		t.setLeaderLength(-1);
		t.setFormat(2);
		t.addLabel(label, bpath, -1);
		String nameText = HexUtil.fromCodes(nameData);
		String name = nameText.substring(0, nameText.indexOf('\r')); // without the trailing CR

		// ---- name block: ten 0xAA bytes, then the 16-byte name ----
		for (int i = 0; i < 10; i++) t.write(0xAA);
		for (int i = 0; i < 16; i++) t.write(nameData[i]);
		t.addEntry(TapeWriter.createEntry("AMDEK:COMPU-MUSIC", 2, TapeWriter.ofText(name)));
		t.setLeaderLength(1928);
		t.addLabel("//\t" + label, bpath, -1);

		// remaining drops by each written block. blockLen is the size of the block being filled, at
		// most 255.
		int remaining = (int)(end - start); // bytes left for the following blocks
		int[] block = new int[255];
		int[] hdrBuf = new int[3];
		int blockLen = remaining > 255 ? 255 : remaining;
		int checksum = 0;
		int bufPos = 0, markerCount = 0, totalBytes = 3;

		// Song data ends after the tenth 3-byte group that starts with 0xFE.
		do {
			for (int i = 0; i < 3; i++) {
				int c;
				if ((c = bufferedInputStream.read()) == -1) fail("Bad CMU File");
				hdrBuf[i] = c;
				block[bufPos++] = c;
				// checksum holds the negated sum of the current block's data.
				checksum -= c;
				if (bufPos == blockLen) {
					totalBytes += writeBlock(t, block, blockLen, checksum);
					// After a full block, the next one takes 255 or the bytes left, whichever is
					// smaller.
					blockLen = (remaining -= blockLen) > 255 ? 255 : remaining;
					checksum = bufPos = 0;
					// The range ends before the song does.
					if (blockLen == 0) fail("Bad CMU File");
				}
			}
		} while (hdrBuf[0] != 0xFE || ++markerCount < 10);

		int c;
		// One more byte after the tenth marker group ends the song and goes into the last,
		// possibly short, block. Later bytes in the range are not written.
		if ((c = bufferedInputStream.read()) == -1) fail("Bad CMU File");
		block[bufPos++] = c;
		int total = totalBytes + writeBlock(t, block, bufPos, checksum - c);
		t.write(':');
		t.write(0);
		t.write(0);
		total += 3;
		t.addEntry(TapeWriter.createEntry("COMPU-MUSIC", 2, TapeWriter.ofSize(total)));
		t.setLeaderLength(-1);
		t.setSpeed(-1);
		t.setOption(-1);

		return "[" + name + "]";
	}

	/**
	 * Writes one block: ':', length, data and checksum.
	 *
	 * @return the number of bytes written
	 */
	private static int writeBlock(TapeWriter t, int[] data, int length, int sum) {
		t.write(':');
		t.write(length);
		// length + data + checksum is 0 modulo 256. Length 2 with data 01 02 gives 0xFB.
		int checksum = sum - length;
		for (int i = 0; i < length; i++) t.write(data[i]);
		t.write(checksum & 0xFF);
		// The count includes ':', the length byte and the checksum along with the data.
		return length + 3;
	}
}
