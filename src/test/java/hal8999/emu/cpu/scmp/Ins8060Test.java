package hal8999.emu.cpu.scmp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import hal8999.emu.BoardBase;
import hal8999.emu.device.bus.Memory;
import hal8999.emu.device.bus.Port;
import org.junit.jupiter.api.Test;

class Ins8060Test {

	static final int PC = 0, P1 = 1, P2 = 2, P3 = 3, AC = 4, E = 5, SR = 6;

	static class Mem extends Memory {
		final int[] m = new int[0x10000];
		protected int peek(int ad) { return m[ad]; }
		protected int read(int ad) { return m[ad]; }
		protected void store(int ad, int dt) { m[ad] = dt; }
	}

	/** Receives sense B and adds sense A (0x10) when sa is set. */
	static class TPort extends Port {
		int sa, flags = -1;
		protected int getMask() { return 0x20; }
		protected int read(int v) { return v | sa; }
		protected void write(int v) { flags = v; }
	}

	static class Hook extends BoardBase {
		int in, pulses;
		Hook() { super(null, null, null); }
		@Override public int startTransfer() { return in; }
		@Override public void flushBit() { pulses++; }
		public int readWord(int p) { return 0; }
		public int readWordLatched(int p) { return 0; }
		public int getLastValue() { return 0; }
		public void setParam(int p, int value) {}
		public String getParamName(int p) { return ""; }
	}

	final Mem mem = new Mem();
	final TPort port = new TPort();
	final Hook hook = new Hook();
	Ins8060 cpu = new Ins8060(mem, port);

	/** Loads code at 0x0001, where execution starts after reset. */
	Ins8060 code(int... b) {
		for (int i = 0; i < b.length; i++) mem.m[1 + i] = b[i];
		cpu.reset();
		return cpu;
	}

	int reg(int r) { return cpu.getRegister(r); }

	/** Runs n instructions and returns their total microcycles. */
	int run(int n) {
		int t = 0;
		while (n-- > 0) t += cpu.run();
		return t >> 8;
	}

	@Test
	void resetStartsAt0001() {
		mem.m[0] = 0xC4; mem.m[1] = 0xC4; mem.m[2] = 0x12;
		cpu.setRegister(PC, 0x1234); cpu.setRegister(AC, 9); cpu.setRegister(SR, 7);
		cpu.reset();
		assertEquals(0, reg(PC) | reg(AC) | reg(SR) | cpu.value);
		assertEquals(0, port.flags);
		assertEquals(10, run(1));
		assertEquals(0x12, reg(AC));
		assertEquals(2, reg(PC));
		assertEquals(10 << 8, cpu.cycles);
	}

	@Test
	void addressingModes() {
		// LD 5(P1) wraps in P1's page; LD @1(P2) post-increments; ST @-1(P3) pre-decrements;
		// LD E(P1) takes E as displacement; LD 2(PC) is relative to the displacement byte
		code(0xC1, 0x05, 0xC6, 0x01, 0xCF, 0xFF, 0xC1, 0x80, 0xC0, 0x02, 0x00, 0x77);
		cpu.setRegister(P1, 0x1FFE); cpu.setRegister(P2, 0x2FFF); cpu.setRegister(P3, 0x3000); cpu.setRegister(E, 0xFE);
		mem.m[0x1003] = 0x11; mem.m[0x2FFF] = 0x22; mem.m[0x1FFC] = 0x44;
		assertEquals(18, run(1));
		assertEquals(0x11, reg(AC));
		run(1);
		assertEquals(0x22, reg(AC));
		assertEquals(0x2000, reg(P2));
		run(1);
		assertEquals(0x3FFF, reg(P3));
		assertEquals(0x22, mem.m[0x3FFF]);
		run(1);
		assertEquals(0x44, reg(AC));
		run(1);
		assertEquals(0x77, reg(AC));
		// PC increments wrap in the page too: the opcode at 0x1FFF takes its operand from 0x1000
		mem.m[0x1FFF] = 0xC4; mem.m[0x1000] = 0x5A;
		cpu.setRegister(PC, 0x1FFE);
		run(1);
		assertEquals(0x5A, reg(AC));
		assertEquals(0x1000, reg(PC));
	}

	@Test
	void binaryAddCarryOverflow() {
		code(0xC4, 0x7F, 0x02, 0xF4, 0x01, 0xF4, 0x80, 0x03, 0xFC, 0x01, 0x03, 0xFC, 0xFF, 0x02, 0x70);
		cpu.setRegister(E, 0x80);
		assertEquals(10 + 5 + 11, run(3));
		assertEquals(0x80, reg(AC));
		assertEquals(0x40, reg(SR)); // OV, no carry
		run(1); // 0x80 + 0x80
		assertEquals(0x00, reg(AC));
		assertEquals(0xC0, reg(SR));
		assertEquals(17, run(2)); // 0 - 1 with no borrow in
		assertEquals(0xFF, reg(AC));
		assertEquals(0x00, reg(SR)); // borrow: CY clear
		run(2); // 0xFF - 0xFF
		assertEquals(0x00, reg(AC));
		assertEquals(0x80, reg(SR));
		run(2); // ADE: 0 + 0x80 + 0
		assertEquals(0x80, reg(AC));
		assertEquals(0x00, reg(SR));
	}

	@Test
	void decimalAdd() {
		code(0xC4, 0x38, 0xEC, 0x45, 0x03, 0xEC, 0x16, 0x68);
		cpu.setRegister(E, 0x99);
		assertEquals(15, run(2) - 10);
		assertEquals(0x83, reg(AC));
		assertEquals(0, reg(SR));
		run(2); // 0x83 + 0x16 + 1
		assertEquals(0x00, reg(AC));
		assertEquals(0x80, reg(SR));
		run(1); // DAE: 0 + 0x99 + 1
		assertEquals(0x00, reg(AC));
		assertEquals(0x80, reg(SR));
	}

	@Test
	void incrementDecrementMemory() {
		code(0xA9, 0x00, 0xB9, 0x01, 0xB9, 0x80);
		cpu.setRegister(P1, 0x4000); cpu.setRegister(E, 2);
		mem.m[0x4000] = 0xFF; mem.m[0x4002] = 0x10;
		assertEquals(22, run(1));
		assertEquals(0, mem.m[0x4000] | reg(AC));
		run(1);
		assertEquals(0xFF, mem.m[0x4001]);
		assertEquals(0xFF, reg(AC));
		assertEquals(0, reg(SR)); // no flags
		run(1);
		assertEquals(0x0F, mem.m[0x4002]);
	}

	@Test
	void jumpsAndPointerExchange() {
		// JMP 0x10(PC): from the displacement byte at 0x0002, execution goes on at 0x0013
		code(0x90, 0x10);
		mem.m[0x13] = 0x98; mem.m[0x14] = 0x20; // JZ not taken (AC 0x80)
		mem.m[0x15] = 0x94; mem.m[0x16] = 0x20; // JP not taken
		mem.m[0x17] = 0x9C; mem.m[0x18] = 0xF0; // JNZ -0x10 taken -> 0x0008, fetch 0x0009
		mem.m[0x09] = 0x3D; // XPPC 1
		cpu.setRegister(AC, 0x80);
		assertEquals(11, run(1));
		assertEquals(0x12, reg(PC));
		assertEquals(9 + 9 + 11, run(3));
		assertEquals(0x08, reg(PC));
		cpu.setRegister(P1, 0x5000);
		assertEquals(7, run(1));
		assertEquals(0x09, reg(P1));
		assertEquals(0x5000, reg(PC));
		mem.m[0x5001] = 0x33; mem.m[0x5002] = 0x37; mem.m[0x5003] = 0x95; mem.m[0x5004] = 0x01;
		cpu.setRegister(AC, 0x34); cpu.setRegister(P3, 0x1256);
		assertEquals(16, run(2)); // XPAL 3, XPAH 3
		assertEquals(0x5634, reg(P3));
		assertEquals(0x12, reg(AC));
		run(1); // JP 1(P1)
		assertEquals(0x0A, reg(PC));
	}

	@Test
	void shiftsAndSerialInput() {
		code(0xC4, 0x81, 0x1E, 0x1C, 0x03, 0x1D, 0x1F, 0x1F, 0x19, 0x19);
		run(2);
		assertEquals(0xC0, reg(AC)); // RR
		run(1);
		assertEquals(0x60, reg(AC)); // SR
		run(2);
		assertEquals(0xB0, reg(AC)); // SRL: CY/L in, kept
		assertEquals(0x80, reg(SR));
		run(1);
		assertEquals(0xD8, reg(AC)); // RRL: CY/L in, bit 0 out
		assertEquals(0, reg(SR));
		cpu.setRegister(AC, 0x01);
		run(1);
		assertEquals(0x80, reg(SR));
		cpu.setRegister(E, 0x03);
		cpu.setLevel(true);
		assertEquals(5, run(1));
		assertEquals(0x81, reg(E)); // SENSE B high
		cpu.setLevel(false);
		run(1);
		assertEquals(0x40, reg(E));
		cpu = new Ins8060(mem, port, hook, hook);
		code(0x19, 0x19);
		cpu.setLevel(true);
		hook.in = 0x7F;
		run(1);
		assertEquals(0x00, reg(E)); // the hook, not the pin
		hook.in = 0x80;
		run(1);
		assertEquals(0x80, reg(E));
	}

	@Test
	void statusThroughPort() {
		code(0xC4, 0xF7, 0x07, 0x06, 0xC4, 0x02, 0x07, 0x06); // IE stays clear
		assertEquals(10 + 6, run(2));
		assertEquals(0xC7, reg(SR)); // CAS cannot set SA/SB
		assertEquals(7, cpu.value);
		assertEquals(7, port.flags);
		port.sa = 0x10;
		cpu.setLevel(true);
		assertEquals(5, run(1));
		assertEquals(0xF7, reg(AC)); // SB pin, SA from the port
		port.sa = 0;
		cpu.setLevel(false);
		run(3);
		assertEquals(2, cpu.value);
		assertEquals(2, port.flags);
		assertEquals(0x02, reg(AC));
		cpu.setRegister(SR, 0x05);
		assertEquals(5, port.flags);
		assertEquals(5, cpu.value);
	}

	@Test
	void interruptOnSenseA() {
		code(0x05, 0x08, 0x08);
		mem.m[0x3001] = 0x08;
		cpu.setRegister(P3, 0x3000);
		port.sa = 0x10;
		run(1); // IEN
		assertEquals(0x08, reg(SR));
		assertEquals(5 + 7, run(1)); // interrupt, then NOP at 0x3001
		assertEquals(0x3001, reg(PC));
		assertEquals(0, reg(SR));
		assertEquals(0x0001, reg(P3));
		run(1);
		assertEquals(0x3002, reg(PC)); // IE clear: no second interrupt
	}

	@Test
	void haltReadyAndDelay() {
		cpu = new Ins8060(mem, port, hook, hook);
		code(0x00, 0x8F, 0x02);
		assertEquals(8, run(1));
		assertEquals(1, hook.pulses);
		cpu.setReady(false);
		assertEquals(256, cpu.run());
		assertEquals(1, reg(PC));
		cpu.setReady(true);
		cpu.setRegister(AC, 0x10);
		assertEquals(13 + 0x20 + 4 + 1024, run(5));
		assertEquals(0xFF, reg(AC));
		long c = cpu.cycles;
		cpu.adjustCycles(-100);
		assertEquals(c - 100, cpu.cycles);
	}
}
