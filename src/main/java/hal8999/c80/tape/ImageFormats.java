package hal8999.c80.tape;

import hal8999.device.tape.CmtAnalyzer;
import hal8999.device.tape.TapeWriter;
import hal8999.util.HexUtil;
import hal8999.util.TapeException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Converts BIN, CMT and TK-8 image files into tape data.
 *
 * <h3>BIN tape layout</h3>
 * <pre>
 * $$$ name(6)          optional name block
 * : hi lo sum          load address
 * : len data... sum    up to 255 bytes per block
 * : 00 00              end mark
 * </pre>
 */
public final class ImageFormats {

	protected ImageFormats() {}

	private static void fail(String msg) throws TapeException {
		throw new TapeException("BinUtil", msg);
	}

	// ================================================================
	//  .bin file converter
	// ================================================================

	/**
	 * Writes a .bin file as tape data.
	 *
	 * @param t open tape writer
	 * @param binFile input .bin source file
	 * @param start offset to start from (-1 = beginning)
	 * @param end offset to end before (exclusive; -1 = end of file)
	 * @param loadAddr load address (-1 = read from the file's header)
	 * @param projectName name for a name block (null or empty for none)
	 * @return the loaded address range in brackets
	 * @throws TapeException on read errors or a bad file
	 */
	public static String writeBinFile(
		TapeWriter t,
		File binFile,
		long start, long end,
		int loadAddr, String projectName)
		throws TapeException {

		long len = binFile.length();
		// File.length() is 0 for a missing file as well as an empty one.
		if (len == 0) throw new TapeException("BinUtil", "No Data / File Not Found", binFile);
		boolean noProjectName = (projectName == null || projectName.equals(""));

		int[] nameData = null;
		if (!noProjectName) {
			try { nameData = HexUtil.toCodes(projectName, 6, 32); }
			catch (NumberFormatException e) { throw new TapeException("BinUtil", e); }
		}

		if (start == -1) start = 0;
		// -1 selects the whole file; end is then clamped to the file length.
		if (end == -1) end = len;
		if (end > len) end = len;
		String bpath = binFile.getParent();

		// Offsets appear only when the range is not the whole file. The end is shown inclusive
		// (end - 1).
		String label = "*BIN\t" + binFile.getName()
			+ (start == 0 && end == len ? "" : "\t0x" + Long.toHexString(start).toUpperCase())
			+ (end == len ? "" : "\t0x" + Long.toHexString(end - 1).toUpperCase())
			+ (loadAddr == -1 ? "" : "\taddress=0x" + HexUtil.toHex(loadAddr, 2))
			+ (noProjectName ? "" : "\tname=" + projectName);

		BufferedInputStream bufferedInputStream = null;
		try {
			bufferedInputStream = new BufferedInputStream(new FileInputStream(binFile));
			return writeBinBody(t, bufferedInputStream, start, end, loadAddr, nameData, label, bpath);
		}
		catch (IOException e) { throw new TapeException("BinUtil", e, binFile); }
		catch (TapeException e) { throw new TapeException(e, binFile); }
		finally {
			// The writer is closed here on every path, including failures.
			t.close();
			if (bufferedInputStream != null) try { bufferedInputStream.close(); }
			catch (IOException e) { HexUtil.logError("BinUtil", e); }
		}
	}

	/**
	 * Writes the name block, address block and data blocks of a .bin file.
	 */
	private static String writeBinBody(
		TapeWriter t,
		BufferedInputStream bufferedInputStream,
		long start, long end, int loadAddr,
		int[] nameData,
		String label, String bpath)
		throws TapeException, IOException {

		//----- Skip to the start offset
		for (long i = 0; i < start; i++) bufferedInputStream.read();

		//----- Address range
		int endAddr;
		// The header holds the start address and the exclusive end address, low byte first, and
		// uses 4 bytes of the range.
		if (loadAddr == -1) {
			// Header: start address and end address, little endian
			int lo, hi, endLo, endHi;
			if ((lo = bufferedInputStream.read()) == -1) fail("Bad BIN File");
			if ((hi = bufferedInputStream.read()) == -1) fail("Bad BIN File");
			loadAddr = (lo | (hi << 8));
			if ((endLo = bufferedInputStream.read()) == -1) fail("Bad BIN File");
			if ((endHi = bufferedInputStream.read()) == -1) fail("Bad BIN File");
			int dataEnd = (endLo | (endHi << 8));
			int dataLen = (int)(end - start - 4);
			// endAddr becomes the header's end when the range holds at least that many bytes;
			// extra bytes are not written. Example: start 0x8000, end 0x8100, dataLen 0x120 give
			// span 0x100, reduced 0x20, endAddr 0x8100. An end equal to the start gives a span of
			// 0x10000. A shorter range writes the bytes it holds: dataLen 4 gives endAddr 0x8004.
			int reduced = Math.max(dataLen - (dataEnd - 1 - loadAddr & 0xFFFF) - 1, 0);
			endAddr = loadAddr + dataLen - reduced;
		} else {
			// Without a header the whole range is data.
			endAddr = loadAddr + (int)(end - start);
		}

		t.setSpeed(-1);
		t.setLeaderLength(-1);
		t.setFormat(-1);
		t.addLabel(label, bpath, -1);
		if (nameData != null) {
			// ---- name block ----
			for (int i = 0; i < 3; i++) t.write('$');
			for (int i = 0; i < 6; i++) t.write(nameData[i]);
			t.addEntry(TapeWriter.createEntry("MONITOR", -1, TapeWriter.ofText(HexUtil.fromCodes(nameData))));
			t.setLeaderLength(0x1E0);
			t.addLabel("//\t" + label, bpath, -1);
		}

		// ---- address block: high byte, low byte, checksum ----
		t.write(':');
		// hi + lo + checksum is 0 modulo 256; for 0x8000 the checksum byte is 0x80.
		int addrSum = -(loadAddr >>> 8) - (loadAddr & 0xFF);
		t.write(loadAddr >>> 8);
		t.write(loadAddr & 0xFF);
		t.write(addrSum & 0xFF);

		// ---- data blocks of up to 255 bytes ----
		int chunkLen;
		// The length byte limits a block to 255 bytes, so 600 bytes go out as 255, 255 and 90.
		for (int addr = loadAddr; addr < endAddr; addr += chunkLen) {
			chunkLen = endAddr - addr;
			if (chunkLen > 255) chunkLen = 255;
			int sum = 0;
			t.write(':');
			t.write(chunkLen);
			for (int i = 0; i < chunkLen; i++) {
				int c;
				// A file shorter than the address range fails here.
				if ((c = bufferedInputStream.read()) == -1) fail("Bad BIN File");
				// The length byte is not summed. Data 01 02 gives 254 + 253 = 507, written as
				// 0xFB.
				sum += 255 - c; // sum of inverted bytes
				t.write(c);
			}
			t.write(sum & 0xFF);
		}
		// A zero-length block ends the data.
		t.write(':');
		t.write(0);
		t.write(0);
		String result = HexUtil.toHex(loadAddr, 2)
			+ "-" + HexUtil.toHex(endAddr - 1, 2);
		// An end past 0xFFFF also shows the last address in a wider form.
		if (endAddr > 65535) result += "(" + HexUtil.toHex(endAddr - 1, 3) + ")";
		t.addEntry(TapeWriter.createEntry("MONITOR", -1, TapeWriter.ofText(result)));
		t.setLeaderLength(-1);
		t.setSpeed(-1);
		t.setOption(-1);

		return "[" + result + "]";
	}

	// ================================================================
	//  .cmt / raw data converter
	// ================================================================

	/**
	 * Copies a raw data file unchanged into the tape data.
	 *
	 * @param t open tape writer
	 * @param datFile input source file
	 * @param start offset to start from (-1 = beginning)
	 * @param end offset to end before (exclusive; -1 = end of file)
	 * @return an empty string
	 * @throws TapeException on read errors or an empty range
	 */
	public static String writeDatFile(TapeWriter t, File datFile, long start, long end)
		throws TapeException {

		long len = datFile.length();
		if (len == 0) throw new TapeException("DatUtil", "No Data / File Not Found", datFile);

		if (start == -1) start = 0;
		if (end == -1) end = len;
		if (end > len) end = len;
		// An empty range is rejected, and the message shows end inclusive.
		if (end <= start)
			throw new TapeException("DatUtil", "Illegal Parameter",
				"Start : " + start + "\nEnd : " + (end - 1), datFile);

		String bpath = datFile.getParent();
		String name = datFile.getName();

		BufferedInputStream bufferedInputStream = null;
		try {
			bufferedInputStream = new BufferedInputStream(new FileInputStream(datFile));
			return writeDatBody(t, bufferedInputStream, start, end, name, bpath);
		}
		catch (IOException e) { throw new TapeException("DatUtil", e, datFile); }
		finally {
			t.close();
			if (bufferedInputStream != null) try { bufferedInputStream.close(); }
			catch (IOException e) { HexUtil.logError("DatUtil", e); }
		}
	}

	private static String writeDatBody(
		TapeWriter t,
		BufferedInputStream bufferedInputStream,
		long start, long end,
		String name, String bpath)
		throws IOException {

		// Taken before the label and the data, so the entry points at the start of this file's
		// data.
		int position = t.position();
		// .cmt files keep their own name as the label; other files get the *CMT prefix.
		t.addLabel(name.toLowerCase().endsWith(".cmt") ? name : "*CMT\t" + name, bpath, start);
		for (long i = 0; i < start; i++) bufferedInputStream.read();

		// The first bytes are kept for the entry analysis.
		int[][] buffers = CmtAnalyzer.createBuffers();
		int[] head = buffers[0];
		int count = 0;
		for (long i = start; i < end; i++) {
			int c = bufferedInputStream.read();
			t.write(c);
			// Only the first head.length bytes are kept. The full length is passed to analyze
			// separately.
			if (count < head.length) head[count++] = c;
		}
		t.addEntry(CmtAnalyzer.analyze(buffers, count, (int)(end - start), position, name));
		return "";
	}

	// ================================================================
	//  TK-80 monitor converter
	// ================================================================

	/**
	 * Writes a 1024-byte TK-80 monitor image as one tape block loaded at 8000-83FF.
	 *
	 * @param t open tape writer
	 * @param binFile source file (must be exactly 1024 bytes)
	 * @return the entry name in brackets
	 * @throws TapeException if the file is not exactly 1024 bytes or cannot be read
	 */
	public static String writeTk8File(TapeWriter t, File binFile)
		throws TapeException {

		if (binFile.length() != 1024)
			throw new TapeException("Tk8Util", "Bad TK8 File", binFile);

		String bpath = binFile.getParent();
		String label = "*TK8\t" + binFile.getName();

		BufferedInputStream bufferedInputStream = null;
		try {
			bufferedInputStream = new BufferedInputStream(new FileInputStream(binFile));
			return writeTk8Body(t, bufferedInputStream, label, bpath);
		}
		catch (IOException e) { throw new TapeException("Tk8Util", e, binFile); }
		finally {
			t.close();
			if (bufferedInputStream != null) try { bufferedInputStream.close(); }
			catch (IOException e) { HexUtil.logError("Tk8Util", e); }
		}
	}

	private static String writeTk8Body(
		TapeWriter t,
		BufferedInputStream bufferedInputStream,
		String label, String bpath)
		throws IOException {

		t.setLeaderLength(19200);
		t.setFormat(5);
		t.addLabel(label, bpath, -1);
		// start address 8000, end address 83FF
		t.write(0x80);
		t.write(0x00);
		t.write(0x83);
		t.write(0xFF);

		// -514 is minus the sum of the four header bytes (0x80 + 0x00 + 0x83 + 0xFF). The final
		// byte therefore holds the negated header sum plus the sum of the inverted data bytes.
		int checksum = -514;
		// i runs over the load addresses 0x8000-0x83FF, one byte each. The size check keeps these
		// 1024 reads inside the file.
		for (int i = 0x8000; i < 0x8400; i++) {
			int c = bufferedInputStream.read();
			// For a byte, c ^ 0xFF equals 255 - c.
			checksum += c ^ 0xFF;
			t.write(c);
		}
		t.write(checksum&0xFF);

		t.addEntry(TapeWriter.createEntry("TK-80:MONITOR", 5, TapeWriter.ofText("8000-83FF")));
		t.setLeaderLength(-1);
		return "[TK-80:MONITOR]";
	}
}
