package hal8999.emu.cpu.scmp;

import hal8999.device.io.signal.SignalPort;
import hal8999.emu.BoardBase;
import hal8999.emu.device.bus.Memory;
import hal8999.emu.device.bus.Port;
import hal8999.util.HexUtil;

import java.util.function.IntPredicate;

/**
 * INS8060 (SC/MP II) CPU. run() executes one instruction and returns its time in 1/64 clock
 * periods; one microcycle is 4 clock periods, i.e. 256 units. A DLY longer than SLICE runs over
 * several calls, so that no call outlasts the machine's quantum.
 */
public final class Ins8060 extends SignalPort {

	public static final String[] REGISTER_NAMES = {"PC", "P1", "P2", "P3", "AC", "E", "SR"};

	private static final int CY = 0x80, OV = 0x40, SB = 0x20, SA = 0x10, IE = 0x08;
	// Microcycles per memory reference function (LD ST AND OR XOR DAD ADD CAD): indexed, immediate, extension.
	private static final int[] MEM = {18, 18, 18, 18, 18, 23, 19, 20};
	private static final int[] IMM = {10, 10, 10, 10, 10, 15, 11, 12};
	private static final int[] EXT = {6, 7, 6, 6, 6, 11, 7, 8};
	/** Microcycles a run() takes at most: a longer DLY goes on in the next calls. */
	private static final int SLICE = 256;

	private final Memory memory;
	private final Port port;
	private final BoardBase serialIn, serialOut;

	/** P0 (the PC) to P3. */
	private final int[] p = new int[4];
	private int ac, e;
	/** Status register without the sense pins (bits 4 and 5 are always 0 here). */
	private int sr;
	private boolean senseB, ready = true;
	/** Elapsed time in 1/64 clock periods. */
	public long cycles;
	/** Microcycles of the current instruction still to run; PC and AC are already as it leaves them. */
	int delay;
	/** Whether a trace switch (a bit of the machine's flags) is on; bit 3 logs interrupts. */
	public IntPredicate traced = bit -> false;

	public Ins8060(Memory memory, Port port) {
		this(memory, port, null, null);
	}

	public Ins8060(Memory memory, Port port, BoardBase serialIn, BoardBase serialOut) {
		this.memory = memory;
		this.port = port;
		this.serialIn = serialIn;
		this.serialOut = serialOut;
		reset();
	}

	public void reset() {
		p[0] = p[1] = p[2] = p[3] = 0;
		ac = e = sr = delay = 0;
		ready = true;
		value = 0;
		port.writeFlags(0);
	}

	public void setReady(boolean ready) {
		this.ready = ready;
	}

	public void adjustCycles(int diff) {
		cycles += diff;
	}

	@Override
	public void setLevel(boolean level) {
		senseB = level;
	}

	/** The status register with the sense pin levels (sense A is not driven on the CPU side). */
	private int status() {
		return senseB ? sr | SB : sr;
	}

	public int getRegister(int r) {
		return r < 4 ? p[r] : r == 4 ? ac : r == 5 ? e : status();
	}

	public void setRegister(int r, int v) {
		if (r < 4) p[r] = v & 0xFFFF;
		else if (r == 4) ac = v & 0xFF;
		else if (r == 5) e = v & 0xFF;
		else setStatus(v);
	}

	/** Sets the writable status bits and hands the flag outputs to the board. */
	private void setStatus(int v) {
		sr = v & ~(SA | SB) & 0xFF;
		value = sr & 7;
		port.writeFlags(value);
	}

	/** Address arithmetic carries no further than bit 11: the 4k page is kept. */
	private static int add12(int a, int d) {
		return (a & 0xF000) | ((a + d) & 0x0FFF);
	}

	private int fetch() {
		p[0] = add12(p[0], 1);
		return memory.readByte(p[0]);
	}

	/** Binary add with carry in; sets CY/L and OV. */
	private int add(int a, int b) {
		int r = a + b + (sr >> 7);
		sr = (sr & ~(CY | OV)) | (r > 0xFF ? CY : 0) | (((a ^ r) & (b ^ r) & 0x80) != 0 ? OV : 0);
		return r & 0xFF;
	}

	/** Decimal add with carry in; sets CY/L only. */
	private int dad(int a, int b) {
		int lo = (a & 0x0F) + (b & 0x0F) + (sr >> 7);
		if (lo > 9) lo += 6;
		int hi = (a >> 4) + (b >> 4) + (lo > 0x0F ? 1 : 0);
		if (hi > 9) hi += 6;
		sr = (sr & ~CY) | (hi > 0x0F ? CY : 0);
		return ((hi << 4) | (lo & 0x0F)) & 0xFF;
	}

	/** The memory reference functions on AC; f 1 (ST) is handled by the caller. */
	private void alu(int f, int m) {
		switch (f) {
			case 0 -> ac = m;
			case 2 -> ac &= m;
			case 3 -> ac |= m;
			case 4 -> ac ^= m;
			case 5 -> ac = dad(ac, m);
			case 6 -> ac = add(ac, m);
			case 7 -> ac = add(ac, ~m & 0xFF);
			default -> { }
		}
	}

	public int run() {
		if (!ready) {
			cycles += 256;
			return 256;
		}
		if (delay == 0) {
			int mc = 0;
			// Interrupt: taken before the fetch, as XPPC 3 with IE cleared.
			if ((sr & IE) != 0 && (port.readStatus(status()) & SA) != 0) {
				sr &= ~IE;
				int t = p[0];
				p[0] = p[3];
				p[3] = t;
				mc = 7;
				if (traced.test(3)) HexUtil.log("INT-03", "PC=" + HexUtil.toHex(t, 2));
			}
			delay = mc + execute(fetch());
		}
		// An instruction longer than a slice (a DLY) goes on in the next calls.
		int mc = Math.min(delay, SLICE);
		delay -= mc;
		int t = mc << 8;
		cycles += t;
		return t;
	}

	/** Executes the instruction with opcode op and returns its microcycles. */
	private int execute(int op) {
		int ptr = op & 3;
		if (op >= 0x80) {
			int d = fetch();
			if (op >= 0xC0) return memoryReference(op, ptr, d);
			if (op == 0x8F) { // DLY: the displacement counts unsigned
				int n = 13 + 2 * ac + 2 * d + 512 * d;
				ac = 0xFF;
				return n;
			}
			if (op >= 0x90 && op <= 0x9F) {
				int a = ac;
				boolean take = switch ((op >> 2) & 3) {
					case 0 -> true;
					case 1 -> (a & 0x80) == 0;
					case 2 -> a == 0;
					default -> a != 0;
				};
				// The next fetch pre-increments, so execution continues at target + 1.
				if (take) p[0] = add12(p[ptr], (byte) d);
				return take ? 11 : 9;
			}
			if ((op & 0xEC) == 0xA8) { // ILD 0xA8-0xAB, DLD 0xB8-0xBB
				int ea = add12(p[ptr], disp(d));
				ac = (memory.readByte(ea) + (op < 0xB0 ? 1 : -1)) & 0xFF;
				memory.writeByte(ea, ac);
				return 22;
			}
			return 10; // undefined two-byte opcode
		}
		switch (op) {
			case 0x00 -> { // HALT: CONT is held high, so only the output pulse remains
				if (serialOut != null) serialOut.flushBit();
				return 8;
			}
			case 0x01 -> {
				int t = ac;
				ac = e;
				e = t;
				return 7;
			}
			case 0x02 -> sr &= ~CY;
			case 0x03 -> sr |= CY;
			case 0x04 -> { sr &= ~IE; return 6; }
			case 0x05 -> { sr |= IE; return 6; }
			case 0x06 -> ac = port.readStatus(status()) & 0xFF;
			case 0x07 -> { setStatus(ac); return 6; }
			case 0x19 -> e = (e >> 1) | (serialIn != null ? serialIn.startTransfer() & 0x80 : senseB ? 0x80 : 0);
			case 0x1C -> ac >>= 1;
			case 0x1D -> ac = (ac >> 1) | (sr & CY);
			case 0x1E -> ac = (ac >> 1) | ((ac & 1) << 7);
			case 0x1F -> {
				int c = sr & CY;
				sr = (sr & ~CY) | ((ac & 1) << 7);
				ac = (ac >> 1) | c;
			}
			default -> {
				if (op >= 0x30 && op <= 0x37) { // XPAL, XPAH
					int sh = op < 0x34 ? 0 : 8;
					int t = ac;
					ac = (p[ptr] >> sh) & 0xFF;
					p[ptr] = (p[ptr] & ~(0xFF << sh)) | (t << sh);
					return 8;
				}
				if (op >= 0x3C && op <= 0x3F) { // XPPC
					int t = p[0];
					p[0] = p[ptr];
					p[ptr] = t;
					return 7;
				}
				if (op >= 0x40 && (op & 7) == 0 && op != 0x48) { // extension: E as operand
					int f = (op >> 3) & 7;
					alu(f, e);
					return EXT[f];
				}
			}
		}
		return 5; // the 5-microcycle one-byte group, and undefined opcodes
	}

	/** Displacement of memory references: 0x80 stands for E. */
	private int disp(int d) {
		return (byte) (d == 0x80 ? e : d);
	}

	private int memoryReference(int op, int ptr, int d) {
		int f = (op >> 3) & 7;
		if ((op & 4) != 0 && ptr == 0) { // immediate: the displacement byte is the operand
			if (f == 1) return 10; // no immediate store
			alu(f, d);
			return IMM[f];
		}
		int ea, dv = disp(d);
		if ((op & 4) != 0) { // auto-indexed: negative pre-decrements, otherwise post-increments
			if (dv < 0) ea = p[ptr] = add12(p[ptr], dv);
			else {
				ea = p[ptr];
				p[ptr] = add12(ea, dv);
			}
		} else ea = add12(p[ptr], dv);
		if (f == 1) memory.writeByte(ea, ac);
		else alu(f, memory.readByte(ea));
		return MEM[f];
	}
}
