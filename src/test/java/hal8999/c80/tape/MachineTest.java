/*
 * Runs whole Machines built from Settings and tiny ROM images to check model choice by ROM slot,
 * real-time pacing and speed-up, warm and cold reset, pause and resume, per-quantum accounting of
 * long delays, trace switches and printer output. Private parts of Machine such as cpu, memory,
 * decoder and display are reached by reflection through field(). Every test that starts the
 * machine stops it in a finally block, so a failed assertion does not leave it running.
 */
package hal8999.c80.tape;

import static org.junit.jupiter.api.Assertions.*;

import hal8999.c80.Core;
import hal8999.c80.Settings;
import hal8999.c80.display.TileLayerRenderer;
import hal8999.c80.memory.BiosMemory;
import hal8999.c80.peripheral.PrinterBoard;
import hal8999.c80.peripheral.TapeBoard;
import hal8999.emu.ScreenPanel;
import hal8999.emu.SoundEngine;
import hal8999.emu.cpu.scmp.Ins8060;

import java.awt.event.KeyEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import org.junit.jupiter.api.Test;

class MachineTest {

	/** P1 = 0x1000; ILD 0(P1) once; then JMP to itself. */
	static final int[] COUNT_ONCE = {0x08, 0xC4, 0x10, 0x35, 0xC4, 0x00, 0x31, 0xA9, 0x00, 0x90, 0xFE};

	/**
	 * COUNT_ONCE goes into a 4096-byte ROM in slot 0.
	 */
	static Core countOnce() throws Exception {
		File dir = Settings.dir();
		Settings.rom(dir, "t.rom", 4096, COUNT_ONCE);
		return Settings.core(dir, "rom.0=t.rom");
	}

	/**
	 * start() builds the machine with its own SoundEngine and starts it on a panel sized from the
	 * core, so it begins running before the test continues.
	 */
	static Machine start(Core core) {
		Machine m = new Machine(core, new SoundEngine(core));
		m.start(new ScreenPanel(core.screenWidth, core.screenHeight, 1));
		return m;
	}

	/**
	 * getDeclaredField finds only fields declared on Machine itself, not inherited ones.
	 */
	static Object field(Machine m, String name) throws Exception {
		Field f = Machine.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(m);
	}

	@Test
	void romSlotsPickTheModel() throws Exception {
		File dir = Settings.dir();
		Core c0 = Settings.core(dir, "displayMode=1");
		new Machine(c0, new SoundEngine(c0));
		assertEquals(0, c0.model);
		assertEquals("COMKIT8060", c0.title);
		assertEquals(110, c0.baudRate);
		// Filling slot 4 alone changes the title, baud rate and clock, and the display is then not
		// a TileLayerRenderer.
		Core c1 = Settings.core(dir, "rom.4=a.rom");
		Machine m1 = new Machine(c1, new SoundEngine(c1));
		assertEquals("COMKIT8061 300 4000000", c1.title + " " + c1.baudRate + " " + c1.cpuClock);
		assertFalse(field(m1, "display") instanceof TileLayerRenderer);
		assertTrue(field(new Machine(c0, new SoundEngine(c0)), "display") instanceof TileLayerRenderer);
		Core c2 = Settings.core(dir, "rom.5=b.rom", "scale=4");
		new Machine(c2, new SoundEngine(c2));
		assertEquals("ORANGE 256x216 3579333", c2.title + " " + c2.screenWidth + "x" + c2.screenHeight + " " + c2.cpuClock);
		// x4 is not offered on this model: the selection falls back to the default.
		assertFalse(c2.displayOptions.enabled[3]);
		assertEquals(1, c2.displayOptions.selectedIndex);
	}

	@Test
	void runsAtWallClockSpeedAndFaster() throws Exception {
		Core core = countOnce();
		Machine m = start(core);
		Ins8060 cpu = (Ins8060) field(m, "cpu");
		try {
			// The tolerances allow for scheduling jitter: ±0.25 at normal speed, and ±1.0 around
			// the fourfold speed that setSpeed(3) is expected to give.
			assertEquals(1.0, ratio(cpu, core), 0.25);
			m.setSpeed(3);
			assertEquals(4.0, ratio(cpu, core), 1.0);
		} finally {
			m.stop();
		}
	}

	/** Emulated time over wall time, over half a second. */
	static double ratio(Ins8060 cpu, Core core) throws InterruptedException {
		// The first 200 ms sleep lets pacing settle before the measured window. Dividing cycles by
		// 64 and by cpuClock turns the counted cycles into emulated seconds, so the result is 1.0
		// when emulation keeps pace with wall time.
		Thread.sleep(200);
		long c = cpu.cycles, t = System.nanoTime();
		Thread.sleep(500);
		return (cpu.cycles - c) / 64.0 / core.cpuClock / ((System.nanoTime() - t) / 1e9);
	}

	@Test
	void resetWarmKeepsRamColdRestoresItAndPauseStops() throws Exception {
		Core core = countOnce();
		Machine m = start(core);
		BiosMemory mem = (BiosMemory) field(m, "memory");
		Ins8060 cpu = (Ins8060) field(m, "cpu");
		try {
			Thread.sleep(150);
			// The byte at 0x1000 has been incremented once. A warm reset keeps RAM, so the rerun
			// program raises it to first + 1, masked for wrap past 0xFF. A cold reset restores
			// RAM, so one increment gives first again.
			int first = mem.peekByte(0x1000);
			m.reset(false);
			Thread.sleep(150);
			assertEquals(first + 1 & 0xFF, mem.peekByte(0x1000));
			m.reset(true);
			Thread.sleep(150);
			assertEquals(first, mem.peekByte(0x1000));
			m.pause();
			// The 100 ms wait lets the run loop notice the pause before cycles are sampled.
			Thread.sleep(100);
			long c = cpu.cycles;
			Thread.sleep(200);
			assertEquals(c, cpu.cycles);
			m.resume(false);
			Thread.sleep(100);
			assertTrue(cpu.cycles > c);
			// a key typed after a reset is sent to the CPU
			KeyboardCassetteInterface kb = (KeyboardCassetteInterface) field(m, "keyboardCassette");
			((Decoder) field(m, "decoder")).keyTyped(new KeyEvent(new ScreenPanel(1, 1, 1), KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, 'A'));
			long end = System.currentTimeMillis() + 1000;
			while (kb.shiftRegister == 0 && System.currentTimeMillis() < end) Thread.sleep(2);
			assertNotEquals(0, kb.shiftRegister);
		} finally {
			m.stop();
		}
	}

	@Test
	void longDelaysPayEveryQuantumTheyTake() throws Exception {
		File dir = Settings.dir();
		// loop: LDI 0; DLY FF (131083 microcycles, about 78 quanta); JMP loop
		Settings.rom(dir, "d.rom", 4096, 0x08, 0xC4, 0x00, 0x8F, 0xFF, 0x90, 0xFA);
		Machine m = start(Settings.core(dir, "rom.0=d.rom"));
		Ins8060 cpu = (Ins8060) field(m, "cpu");
		try {
			Thread.sleep(300);
			m.pause();
			Thread.sleep(100);
			Field ticks = Decoder.class.getDeclaredField("ticks");
			ticks.setAccessible(true);
			// Decoder ticks must match elapsed quanta within one, even when a single DLY
			// instruction spans many quanta.
			assertEquals(cpu.cycles / (int) field(m, "cycleQuantum"), (int) ticks.get(field(m, "decoder")), 1);
		} finally {
			m.stop();
		}
	}

	@Test
	void traceSwitchesReadTheMachinesFlags() throws Exception {
		Core core = countOnce();
		Machine m = new Machine(core, new SoundEngine(core));
		Ins8060 cpu = (Ins8060) field(m, "cpu");
		// Bits 1 to 15 start set: the INT-03 switch is on, and its box starts ticked.
		assertTrue(m.isFlagSet(3) && cpu.traced.test(3));
		// One toggle turns the flag off both in the machine and in the CPU's traced set.
		assertTrue(m.toggleFlag(3));
		assertFalse(m.isFlagSet(3) || cpu.traced.test(3));
	}

	@Test
	void printedBytesGoToThePrintFileAndTheCpuGoesOn() throws Exception {
		File dir = Settings.dir();
		// P1 = 0x1C00; loop: LDI 'A'; ST 0(P1); LDI 4; CAS (strobe F2); LDI 0; CAS; JMP loop
		Settings.rom(dir, "p.rom", 0x1800, 0x08, 0xC4, 0x1C, 0x35, 0xC4, 0x00, 0x31,
			0xC4, 0x41, 0xC9, 0x00, 0xC4, 0x04, 0x07, 0xC4, 0x00, 0x07, 0x90, 0xF4);
		// Slot 1 set to PRN installs a PrinterBoard and slot 2 set to BUS installs a TapeBoard, as
		// the last asserts check.
		Core core = Settings.core(dir, "rom.5=p.rom", "printFile=print.txt", "slot1=PRN", "slot2=BUS");
		Machine m = start(core);
		try {
			Thread.sleep(300);
		} finally {
			m.stop();
		}
		String printed = new String(Files.readAllBytes(new File(dir, "print.txt").toPath()));
		// Two or more A's and nothing else show that the program looped and kept printing after
		// the first byte.
		assertTrue(printed.matches("A{2,}"), printed.length() + " bytes");
		assertTrue(core.deviceSlots[1] instanceof PrinterBoard);
		assertTrue(core.deviceSlots[2] instanceof TapeBoard);
	}
}
