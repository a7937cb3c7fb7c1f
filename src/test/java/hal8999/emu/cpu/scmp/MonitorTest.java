/*
 * Drives a monitor attached to an INS8060 core over a tiny ROM and checks its text commands for
 * images, memory edits, stepping, tracing, breakpoints, the memory map and file transfer. Each
 * test gets a fresh temp directory, ROM, BIOS memory and reset CPU from setUp. frame() plays one
 * machine frame by calling nextStep until the monitor says the step is done. Tests assert on the
 * text that command() returns and on registers and memory read back.
 */
package hal8999.emu.cpu.scmp;

import static org.junit.jupiter.api.Assertions.*;

import hal8999.c80.Core;
import hal8999.c80.memory.BiosMemory;
import hal8999.c80.port.NullPort;
import hal8999.emu.loader.StandardLoader;
import java.io.File;
import java.nio.file.Files;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MonitorTest {

	@TempDir File dir;
	BiosMemory mem;
	Ins8060 cpu;
	Monitor m;

	/** ROM: from 0001 LDI 01, LDI 02, LDI 03, JMP back to 0001. */
	@BeforeEach
	void setUp() throws Exception {
		byte[] rom = new byte[0x1000];
		// Byte 0 is padding, because the first fetch after reset is at 0001; after that first LDI,
		// register 0 reads 2.
		int[] code = {0, 0xC4, 1, 0xC4, 2, 0xC4, 3, 0x90, 0xF8};
		for (int i = 0; i < code.length; i++) rom[i] = (byte) code[i];
		Files.write(new File(dir, "rom.bin").toPath(), rom);
		File ini = new File(dir, "c80.ini");
		Files.writeString(ini.toPath(), "rom.0=rom.bin\n");
		Core core = new Core(ini);
		core.cpuClock = 4000000;
		mem = new BiosMemory(core, new int[0x10000]);
		cpu = new Ins8060(mem, new NullPort());
		cpu.reset();
		m = new Monitor(cpu, mem, "c80", "INS8060 ");
	}

	/** One machine frame: steps until the monitor reports the step done; returns the instructions run. */
	int frame() {
		int n = 0;
		// Only positive nextStep results count as instructions, and the 1000 cap stops a step that
		// never finishes, so the assert below fails instead of hanging.
		do if (m.nextStep() > 0) n++; while (!m.isStepDone() && n < 1000);
		assertTrue(m.isStepDone(), "never done");
		return n;
	}

	@Test
	void imageSavedAndLoadedBack() throws Exception {
		int[] buf = new int[0x10000];
		buf[0x1000] = 0xC4;
		buf[0x1001] = 0x12;
		for (int i = 2; i < 0x80; i++) buf[0x1000 + i] = i * 7 & 0xFF;
		File f = new File(dir, "img.bin");
		// The result packs the start in the low 16 bits and the byte count above them; the end is
		// exclusive, so 0x1000 to 0x1080 gives 0x80 bytes.
		assertEquals(0x1000 | 0x80 << 16, Monitor.writeImage(buf, 0, 0x1000, 0x1080, f));
		byte[] b = Files.readAllBytes(f.toPath());
		// Four header bytes, start then end, each little-endian (00 10 80 10), come before the
		// 0x80 data bytes.
		assertEquals(0x84, b.length);
		assertArrayEquals(new byte[]{0x00, 0x10, (byte) 0x80, 0x10, (byte) 0xC4, 0x12}, java.util.Arrays.copyOf(b, 6));
		int[] back = new int[0x10000];
		assertEquals(0x1000 | 0x80 << 16, Monitor.loadImage(null, back, 0, f));
		assertArrayEquals(buf, back);
		mem.copyFrom(0, back, 0x1000, 0x80);
		m.refresh();
		// Bytes 2 and 3 were filled with i*7, which gives 0E and 15.
		assertTrue(m.command("d 1000 4").contains("1000 : C4 12 0E 15"));
		assertTrue(m.command("u 1000 2").contains("1000 : C4 12       : LDI  0x12"));
		// Rules: a short file or a bad range loads nothing.
		Files.write(f.toPath(), java.util.Arrays.copyOf(b, 0x40));
		// Cut to 0x40 bytes, the file holds fewer bytes than the 0x80 its header gives.
		assertEquals(0, Monitor.loadImage(null, back, 0, f));
		assertEquals(0, Monitor.writeImage(buf, 0, 0x1080, 0x1000, f));
	}

	@Test
	void editChangesWhatTheCpuReads() {
		m.command("e 1000 AB,cd");
		assertEquals(0xAB, mem.readByte(0x1000));
		assertEquals(0xCD, mem.readByte(0x1001));
		m.command("e 0001 C4 77");
		m.command("s");
		frame();
		assertEquals(0x77, cpu.getRegister(4));
		// Rules: bad bytes change nothing and only answer a message.
		assertTrue(m.command("e 1000 AB 1FF").contains("bad bytes"));
		assertTrue(m.command("e zz 00").contains("bad number"));
		assertTrue(m.command("e 5000 11").contains("not written: 5000"), "outside model 0's 16k");
		assertEquals(0xAB, mem.readByte(0x1000));
	}

	@Test
	void stepRunsOneInstruction() {
		assertFalse(m.isTracing());
		m.command("s");
		assertTrue(m.isTracing());
		// From reset, one step runs LDI 01 at 0001, leaving AC at 1 and register 0 at 2.
		assertEquals(1, frame());
		assertEquals(2, cpu.getRegister(0));
		assertEquals(1, cpu.getRegister(4));
		// Rule: stopped, nothing runs.
		assertEquals(0, m.nextStep());
		assertTrue(m.isStepDone());
		m.command("s 3");
		// These are LDI 02, LDI 03 and the JMP.
		assertEquals(3, frame());
		assertEquals(0, cpu.getRegister(0)); // the JMP went back
		// The trace text joins what the command returns with what an empty command returns once
		// the frame has run.
		String t = m.command("t 2") + (frame() > 0 ? m.command("") : "");
		assertTrue(t.contains("0001 : C4 01       : LDI  0x01") && t.contains("PC=0002"), t);
		assertTrue(m.command("r PC=0200 AC=5A").contains("PC=0200 P1=0000 P2=0000 P3=0000 AC=5A"));
		assertTrue(m.command("r XX=1").startsWith("error"));
		assertTrue(m.command("s zz").startsWith("bad number"));
	}

	@Test
	void breakpointStopsThere() {
		assertTrue(m.command("b 0005").contains("breaks: 0005"));
		m.command("g");
		assertTrue(m.isTracing());
		// LDI 01 and LDI 02 run, then the breakpoint halts before the instruction at 0005.
		assertEquals(2, frame());
		assertEquals(4, cpu.getRegister(0)); // the instruction at 0005 is next
		assertEquals(2, cpu.getRegister(4));
		m.command("g");
		assertEquals(4, frame()); // once round the loop
		assertEquals(4, cpu.getRegister(0));
		// Giving b the same address a second time removes it and leaves the list empty.
		assertTrue(m.command("b 0005").endsWith("breaks:\n"));
		m.command("g");
		assertFalse(m.isTracing());
	}

	@Test
	void missingMapAnswersItsFill() {
		// Page 7F has no map entry, so its reads give the fill A5.
		assertTrue(m.command("dm 7F 4").contains("0000 : A5 A5 A5 A5"));
		assertTrue(m.command("dm 10 4").contains("0000 : 00 C4 01 C4"));
		// Rules: page 0x10 has a block (its end is 0FFF) and a block can't cross a page.
		assertTrue(m.command("d 0000 4").contains("0000 : 00 C4 01 C4"));
		assertTrue(m.command("d MAIN=0001 2").contains("0001 : C4 01"));
		assertTrue(m.command("d 0FFF 2").startsWith("error"));
		assertTrue(m.command("m").contains("10 01000 x4 COMKIT8060 : PAGE"));
	}

	@Test
	void fileAndDataTransfer() throws Exception {
		File f = new File(dir, "raw bin");
		m.command("e 1000 01 02 03");
		// The end address is inclusive, so 1000 to 1002 is three bytes.
		assertTrue(m.command("w 1000 1002 " + f).contains("3 bytes written"));
		assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(f.toPath()));
		assertTrue(m.command("l 2FFE " + f).contains("3 bytes read"));
		assertEquals(3, mem.readByte(0x3000)); // across a page
		assertEquals(1, mem.readByte(0x2FFE));
		int[] dt = new int[4];
		StandardLoader ld = new StandardLoader();
		// Hex values are split by spaces or commas, and the count parsed is returned.
		assertEquals(3, ld.transferData(dt, " 1, ff 7F "));
		assertArrayEquals(new int[]{1, 0xFF, 0x7F, 0}, dt);
		// Five values overflow the four-slot array, so the result is -1.
		assertEquals(-1, ld.transferData(dt, "1 2 3 4 5"));
		assertEquals(-1, ld.transferFile("read", dt, 0, new File(dir, "none")));
		assertTrue(m.command("l 2000 " + new File(dir, "none")).contains("read failed"));
	}
}
