/*
 * Exercises the tape chain. ImageFormats, KeyboardCassetteInterface and TapeBoard turn bin,
 * cmt/dat, tk8, cmu and t88 files into TapeWriter events, TapeCodec plays them as serial samples
 * or encodes samples back into bytes, and CassetteReader does the same with two-tone audio. Input
 * files go into a JUnit temporary directory, and core() reads a small ini, then sets a 4 MHz clock
 * and 110 baud. Results are compared as text, either from events() or from bytes decoded back out
 * of sample streams.
 */
package hal8999.emu;

import hal8999.c80.Core;
import hal8999.c80.peripheral.TapeBoard;
import hal8999.c80.tape.CassetteReader;
import hal8999.c80.tape.ImageFormats;
import hal8999.c80.tape.KeyboardCassetteInterface;
import hal8999.c80.tape.TapeCodec;
import hal8999.device.tape.TapeWriter;
import hal8999.util.HexUtil;
import hal8999.util.TapeException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class TapeDeviceTest {

	/**
	 * JUnit injects a fresh directory for each test, so files written by one test are not seen by
	 * another.
	 */
	@TempDir File dir;

	Core core() throws Exception {
		Core c = new Core(file("c.ini", "sampleRate=44100".getBytes()));
		c.cpuClock = 4000000;
		c.baudRate = 110;
		return c;
	}

	File file(String name, byte[] b) throws Exception { File f = new File(dir, name); Files.write(f.toPath(), b); return f; }

	/**
	 * Each int is cut to its low byte, so callers can write 0x80 and up without casts.
	 */
	File file(String name, int... b) throws Exception {
		byte[] a = new byte[b.length];
		for (int i = 0; i < b.length; i++) a[i] = (byte) b[i];
		return file(name, a);
	}

	/** Events as text: data bytes in hex, L leader, M/S/G tones, F format, V speed, O option. */
	static String events(TapeWriter t) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < t.size(); i++)
			sb.append(i == 0 ? "" : " ").append(t.kind(i) == 0 ? HexUtil.toHex(t.value(i), 1) : "?LMSGFVO".charAt(t.kind(i)) + "" + t.value(i));
		return sb.toString();
	}

	@Test
	void binWithHeaderAndWithNameBlock() throws Exception {
		TapeWriter t = new TapeWriter();
		// The first four bytes give start 0x8000 and end 0x8003, low byte first, with the end
		// exclusive: three data bytes. Each block ends with a checksum that makes the block's
		// bytes add to zero: 0x03 + 0x01 + 0x02 + 0x03 = 0x09 gives 0xF7, and the address block 80
		// 00 gives 0x80.
		assertEquals("[8000-8002]", ImageFormats.writeBinFile(t, file("a.bin", 0x00, 0x80, 0x03, 0x80, 1, 2, 3), -1, -1, -1, null));
		assertEquals("V-1 F-1 L1200 3A 80 00 80 3A 03 01 02 03 F7 3A 00 00 V-1 O-1", events(t));
		assertEquals(List.of("*BIN\ta.bin", "  MONITOR\t8000-8002"), t.index());
		t = new TapeWriter();
		// With 0x9000 given, both bytes of the file load there as data. The name block is three
		// 0x24 bytes and the name padded with spaces to six, followed by a shorter leader of 480.
		ImageFormats.writeBinFile(t, file("b.bin", 1, 2), -1, -1, 0x9000, "AB");
		assertEquals("V-1 F-1 L1200 24 24 24 41 42 20 20 20 20 L480 3A 90 00 70 3A 02 01 02 FB 3A 00 00 V-1 O-1", events(t));
		assertEquals("MONITOR AB    , MONITOR 9000-9001", t.summary());
		// a header that names more bytes than the file holds: the bytes it holds
		t = new TapeWriter();
		assertEquals("[8000-8001]", ImageFormats.writeBinFile(t, file("s.bin", 0x00, 0x80, 0x10, 0x80, 1, 2), -1, -1, -1, null));
		assertEquals("V-1 F-1 L1200 3A 80 00 80 3A 02 01 02 FB 3A 00 00 V-1 O-1", events(t));
	}

	@Test
	void rawAndCmtAreCopiedAndAnalysed() throws Exception {
		TapeWriter t = new TapeWriter();
		// A cmt/dat file is copied as it is after a 1200 leader, and the index reports what the
		// bytes hold.
		ImageFormats.writeDatFile(t, file("a.cmt", 0x3A, 0x80, 0x00, 0x80, 0x3A, 0, 0), -1, -1);
		assertEquals("L1200 3A 80 00 80 3A 00 00", events(t));
		assertEquals(List.of("a.cmt\t@0", "  a.cmt\t[0000] BIN 8000, 7 bytes"), t.index());
		t = new TapeWriter();
		ImageFormats.writeDatFile(t, file("n.dat", 0x24, 0x24, 0x24, 'H', 'I', 0x20, 0x20, 0x20, 0x20, 0x3A, 0x12, 0x34, 0xBA), -1, -1);
		assertEquals("n.dat [0000] BIN HI 1234, 13 bytes", t.summary());
		t = new TapeWriter();
		// The header checksum 0x81 does not bring 80 00 to zero, so the index gives only a byte
		// count, marked *CMT.
		ImageFormats.writeDatFile(t, file("x.dat", 0x3A, 0x80, 0x00, 0x81), -1, -1);
		assertEquals(List.of("*CMT\tx.dat\t@0", "  x.dat\t[0000] 4 bytes"), t.index());
		assertEquals(4, t.position());
	}

	@Test
	void tk8AndCmu() throws Exception {
		TapeWriter t = new TapeWriter();
		// The 1024 zero bytes follow format 5, a 19200 leader and the range 8000-83FF. The
		// position of 1029 counts four address bytes, 1024 data bytes and a closing FE.
		ImageFormats.writeTk8File(t, file("m.tk8", new byte[1024]));
		String e = events(t);
		assertTrue(e.startsWith("F5 L19200 80 00 83 FF 00 00"), e);
		assertTrue(e.endsWith("00 FE"), e);
		assertEquals(1029, t.position());
		assertEquals("TK-80:MONITOR 8000-83FF", t.summary());
		int[] song = new int[31];
		// A 31-byte song: FE at every third byte up to 27, ending with 7F.
		for (int i = 0; i < 30; i += 3) song[i] = 0xFE;
		song[30] = 0x7F;
		t = new TapeWriter();
		KeyboardCassetteInterface.writeCmuFile(t, file("s.cmu", song), -1, -1, null);
		e = events(t);
		assertTrue(e.startsWith("V-1 F2 L1200 AA AA AA AA AA AA AA AA AA AA 4A 38 30 0D 00"), e);
		// The data block starts with count 0x1F, 31 bytes. Its checksum 0x76 makes 0x1F + ten 0xFE
		// + 0x7F = 0xA8A add to zero in the low byte.
		assertTrue(e.contains(" 00 L1928 3A 1F FE 00 00 FE"), e);
		assertTrue(e.endsWith("FE 00 00 7F 76 3A 00 00 V-1 O-1"), e);
		assertEquals("AMDEK:COMPU-MUSIC J80, COMPU-MUSIC 40 bytes", t.summary());
		// a range that ends inside the song, 300 bytes before its end
		int[] longSong = new int[331];
		System.arraycopy(song, 0, longSong, 300, 31);
		assertThrows(TapeException.class, () -> KeyboardCassetteInterface.writeCmuFile(new TapeWriter(), file("l.cmu", longSong), 0, 3, null));
	}

	@Test
	void t88TonesFormatAndData() throws Exception {
		// A 24-byte header, then three tags (mark, data, mark) taking 12 + 18 + 12 = 42 bytes,
		// then four zero bytes.
		int[] f = new int[24 + 42 + 4];
		f[0] = 'P'; f[1] = 'C'; f[2] = '-'; f[3] = '8';
		int[] tags = {3, 1, 8, 0, 0, 0, 0, 0, 100, 0, 0, 0,	// mark of 100
			1, 1, 14, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 0x34, 1, 0x3A, 0x41,	// data: type 0x121
			3, 1, 8, 0, 0, 0, 0, 0, 200, 0, 0, 0};	// mark of 200
		System.arraycopy(tags, 0, f, 24, tags.length);
		TapeWriter t = new TapeWriter();
		File x = file("x.t88", f);
		TapeBoard.readTapeData(t, x, 0, -1);
		assertEquals("M100 F289 L1200 3A 41 M200", events(t));
		assertEquals(List.of("x.t88\t@52", "  DataTag#001\t[0121] 2 bytes"), t.index());
		// an end before the second mark's tag
		t = new TapeWriter();
		// The second mark's tag starts at 24 + 12 + 18 = 54, so an end of 54 stops just before it.
		TapeBoard.readTapeData(t, x, 0, 54);
		assertEquals("M100 F289 L1200 3A 41", events(t));
	}

	@Test
	void badFilesNameConverterAndFileAndLeaveTapeEmpty() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// For each bad file, attachFile returns null, no input is left attached, and the log names
		// the converter and the file.
		TapeCodec tc = new TapeCodec(core(), 0);
		String[][] cases = {{"e.bin", "", "BinUtil: No Data / File Not Found"}, {"h.bin", "\0\u0080", "BinUtil: Bad BIN File"},
			{"e.cmt", "", "DatUtil: No Data / File Not Found"}, {"e.tk8", "abc", "Tk8Util: Bad TK8 File"},
			{"e.cmu", "\u00FE\0", "CmuUtil: Bad CMU File"}, {"e.t88", "PC-7" + "\0".repeat(24), "T88Util: Bad T88 File"}};
		try {
			System.setOut(new PrintStream(log, true));
			for (String[] c : cases) {
				File f = file(c[0], c[1].getBytes("ISO-8859-1"));
				assertNull(tc.attachFile(f, 0, 0));
				assertNull(tc.input);
				assertTrue(log.toString().contains(c[2] + " (" + f + ")"), log.toString());
			}
		} finally {
			System.setOut(out);
		}
	}

	@Test
	void rulesAndMenu() throws Exception {
		assertEquals(0, TapeWriter.formatForBaud(110));
		assertEquals(1, TapeWriter.formatForBaud(300));
		// Bit lengths per format: 11 for format 0, 4 for formats 1, 2 and 5, and 0 for 0x121.
		assertArrayEquals(new int[]{11, 4, 4, 4, 0}, new int[]{TapeWriter.bitCycles(0), TapeWriter.bitCycles(1), TapeWriter.bitCycles(2), TapeWriter.bitCycles(5), TapeWriter.bitCycles(0x121)});
		int[][] w = TapeWriter.buildTables(37, 18, 9);
		assertArrayEquals(new int[]{37, 37, 18, 18, 9, 9}, new int[]{w[0].length, w[1].length, w[2].length, w[3].length, w[4].length, w[5].length});
		TapeWriter t = new TapeWriter();
		t.setLeaderLength(0);
		// With leader length 0, write(1) emits only the byte. Setting 5 puts L5 before the next
		// byte, and 0x102 shows as 02. After close, write(4) adds nothing, and position counts the
		// three data bytes only.
		t.write(1);
		t.setLeaderLength(5);
		t.write(0x102);
		t.write(3);
		t.setLeaderLength(-1);
		t.close();
		t.write(4);
		assertEquals("01 L5 02 03", events(t));
		assertEquals(3, t.position());
		Core c = core();
		// register() adds the two tape menu items to the core.
		new TapeCodec(c, 0).register(c, 0);
		assertEquals("Load tape...", c.tapeMenuItems[0].getText());
		assertEquals("Save tape output...", c.tapeMenuItems[1].getText());
	}

	@Test
	void tapeCodecPlaysLoadedBinAsSerialSamples() throws Exception {
		List<String> status = new ArrayList<>();
		// Status messages are collected here, and the hook is cleared once the tape has played.
		HexUtil.statusBar = (k, v) -> status.add(v);
		TapeCodec tc = new TapeCodec(core(), TapeWriter.formatForBaud(110));
		tc.setVolume(3);
		File f = file("a.bin", 0x00, 0x80, 0x03, 0x80, 1, 2, 3);
		assertSame(f, tc.attachFile(f, 0, 0));
		assertTrue(status.contains("MONITOR 8000-8002"), status.toString());
		int[] s = new int[200000];
		int n = 0, audio = 0;
		while (tc.input != null) audio |= (s[n++] = tc.read()) & 0xff00;
		HexUtil.statusBar = null;
		assertEquals(0x1000, audio);
		assertEquals(1, tc.read());
		assertTrue(status.contains("Tape 1200/2400 Hz: end of tape"));
		// Each bit lasts 11 × 37 = 407 samples. A 0 sample starts a frame, each data bit is read
		// at its middle, and the index then skips past the frame.
		int bit = TapeWriter.bitCycles(0) * 37;
		StringBuilder got = new StringBuilder();
		for (int i = 0; i < n; i++) {
			if ((s[i] & 1) != 0) continue;
			int b = 0;
			for (int k = 0; k < 8; k++) b |= (s[i + bit * (k + 1) + bit / 2] & 1) << k;
			got.append(HexUtil.toHex(b, 1)).append(' ');
			i += bit * 9 + bit / 2;
		}
		assertEquals("3A 80 00 80 3A 03 01 02 03 F7 3A 00 00 ", got.toString());
	}

	@Test
	void tapeCodecEncodeSampleWritesBytesAndAppendsAfterClose() throws Exception {
		TapeCodec tc = new TapeCodec(core(), 0);
		tc.setVolume(3);
		File out = new File(dir, "out.cmt");
		tc.createFile(out, 0);
		// 1000 low samples form the rest level of the inverted line before the first frame.
		int bit = 11 * 37;
		for (int i = 0; i < 1000; i++) tc.encodeSample(0);
		for (int b : new int[]{0x41, 0x7F, 0xC1, 0x00, -1, 0x55}) {
			// The reset between 0x00 and 0x55 closes the file, and the last byte is still appended
			// to it.
			if (b < 0) { tc.reset(); continue; }
			// F0 is the inverted line: start bit 1, data bits inverted, stop bits 0
			int frame = (b << 1 | 0x600) ^ 0x7FF;
			for (int k = 0; k < 11; k++) for (int i = 0; i < bit; i++) tc.encodeSample(frame >> k & 1);
		}
		// The last reset closes the output, leaving it null.
		tc.reset();
		assertNull(tc.output);
		assertArrayEquals(new byte[]{0x41, 0x7F, (byte) 0xC1, 0x00, 0x55}, Files.readAllBytes(out.toPath()));
	}

	@Test
	void cassetteReaderPlaysBytesAsTonesAndAgainAfterTheEnd() throws Exception {
		CassetteReader cr = new CassetteReader(core());
		cr.setVolume(3);
		File p = file("p.cmt", 0x3A, 0x00, 0xA5);
		cr.attachFile(p, 0, 0);
		assertEquals("3A 00 A5 ", play(cr));
		for (int i = 0; i < 10; i++) cr.read();
		// Ten reads past the end, then the edge flag is cleared; a thousand more reads raise no
		// edge.
		cr.consumeEdgeFlag();
		for (int i = 0; i < 1000; i++) cr.read();
		assertEquals(0, cr.consumeEdgeFlag());
		// the board's motor stops; the same tape loaded again plays the same bytes
		cr.setMotor(false);
		cr.attachFile(p, 0, 0);
		assertEquals("3A 00 A5 ", play(cr));
	}

	/** Plays the loaded tape to its end and returns its bytes; the leader is 32 bytes of ones. */
	static String play(CassetteReader cr) {
		List<Integer> bits = new ArrayList<>();
		int level = 0, run = 0, edges = 0, v = 0;
		for (int n = 0; v < 2 && n < 200000; n++) {
			// bit 4: the tone of the last half period, 1 for the 1000 Hz (one) tone; 2 ends the last run
			v = cr.input == null ? 2 : cr.read() >> 4 & 1;
			if (n == 100) edges = cr.consumeEdgeFlag();
			if (v != level) {
				// A bit is eight half periods at 44100 Hz: 176 samples of the one tone or 352 of
				// the zero tone, so run lengths divide into whole bits.
				for (long k = Math.round(run / (level == 1 ? 176.0 : 352.0)); k > 0; k--) bits.add(level);
				level = v;
				run = 0;
			}
			run++;
		}
		assertNull(cr.input);
		assertEquals(0x80, edges);
		// The leader shows up as 32 × 12 = 384 one bits before the first zero.
		assertEquals(32 * 12, bits.indexOf(0));
		StringBuilder got = new StringBuilder();
		for (int i = 0; i < bits.size(); i++) {
			if (bits.get(i) == 1) continue;
			int b = 0;
			// Data bits come least significant first after the zero start bit; i += 9 plus the
			// loop's step skips all ten bits of the frame.
			for (int k = 0; k < 8; k++) b |= bits.get(i + 1 + k) << k;
			got.append(HexUtil.toHex(b, 1)).append(' ');
			i += 9;
		}
		return got.toString();
	}

	@Test
	void cassetteReaderWriteDecodesHalfPeriods() throws Exception {
		CassetteReader cr = new CassetteReader(core());
		File out = new File(dir, "o.cmt");
		cr.createFile(out, 0);
		// Each write() is a half period in samples; sixteen 22-sample ones make two bits of the
		// one tone before the data.
		for (int i = 0; i < 16; i++) cr.write(22);
		for (int b : new int[]{0x3A, 0xFF, 0x00}) {
			// Ten bits per frame: a zero start bit, eight data bits and a one stop bit from 0x200.
			int frame = b << 1 | 0x200;
			// a bit is eight half periods: 44 samples (500 Hz) for 0, 22 (1000 Hz) for 1
			for (int k = 0; k < 10; k++) for (int i = 0; i < 8; i++) cr.write((frame >> k & 1) == 1 ? 22 : 44);
		}
		// reset() ends the recording, after which the file holds only the decoded bytes.
		cr.reset();
		assertArrayEquals(new byte[]{0x3A, (byte) 0xFF, 0x00}, Files.readAllBytes(out.toPath()));
	}
}
