package hal8999.emu.device.bus;

import hal8999.util.HexUtil;

/**
 * INS8060 disassembler: one listing line per instruction.
 */
public final class Disassembler {

	private static final String[] MEM = {"LD", "ST", "AND", "OR", "XOR", "DAD", "ADD", "CAD"};
	private static final String[] IMM = {"LDI", null, "ANI", "ORI", "XRI", "DAI", "ADI", "CAI"};
	private static final String[] EXT = {"LDE", null, "ANE", "ORE", "XRE", "DAE", "ADE", "CAE"};
	private static final String[] JMP = {"JMP", "JP", "JZ", "JNZ"};
	private static final String[] ONE = {"HALT", "XAE", "CCL", "SCL", "DINT", "IEN", "CSA", "CAS", "NOP"};
	private static final String[] SHIFT = {"SR", "SRL", "RR", "RRL"};
	private static final String[] PTR = {"PC", "P1", "P2", "P3"};

	private Disassembler() {}

	/**
	 * Appends the line for the instruction at address, whose bytes are data[(address - base) &amp; 0xFFFF]
	 * on (0xFF past the end), without a line end; returns the address of the next instruction.
	 */
	public static int disassembleLine(StringBuffer sb, int[] data, int address, int base, boolean hex) {
		int op = byteAt(data, address, base), d = byteAt(data, address + 1, base), ptr = op & 3;
		String name = null, arg = null;
		if (op >= 0x80) {
			if (op >= 0xC0) {
				int f = (op >> 3) & 7;
				if ((op & 4) != 0 && ptr == 0) {
					name = IMM[f];
					arg = "0x" + HexUtil.toHex(d, 1);
				} else {
					name = MEM[f];
					arg = ((op & 4) != 0 ? "@" : "") + (d == 0x80 ? "E" : disp(d)) + "(" + PTR[ptr] + ")";
				}
			} else if (op == 0x8F) {
				name = "DLY";
				arg = "0x" + HexUtil.toHex(d, 1);
			} else if (op >= 0x90 && op <= 0x9F) {
				// Jumps take the displacement as it is: no E substitution.
				name = JMP[(op >> 2) & 3];
				arg = disp(d) + "(" + PTR[ptr] + ")";
			} else if ((op & 0xEC) == 0xA8) {
				name = op < 0xB0 ? "ILD" : "DLD";
				arg = (d == 0x80 ? "E" : disp(d)) + "(" + PTR[ptr] + ")";
			}
		} else if (op <= 0x08) name = ONE[op];
		else if (op == 0x19) name = "SIO";
		else if (op >= 0x1C && op <= 0x1F) name = SHIFT[op - 0x1C];
		else if (op >= 0x30 && op <= 0x3F && (op & 0x0C) != 0x08) {
			name = op < 0x34 ? "XPAL" : op < 0x38 ? "XPAH" : "XPPC";
			arg = PTR[ptr];
		} else if (op >= 0x40 && (op & 7) == 0) name = EXT[(op >> 3) & 7];
		if (name == null) { // unknown: shown as one data byte
			name = "DB";
			arg = "0x" + HexUtil.toHex(op, 1);
		}
		int len = name.equals("DB") || op < 0x80 ? 1 : 2;
		sb.append(HexUtil.toHex(address & 0xFFFF, 2)).append(" : ");
		int col = sb.length() + 12;
		for (int i = 0; hex && i < len; i++) sb.append(HexUtil.toHex(byteAt(data, address + i, base), 1)).append(' ');
		while (sb.length() < col) sb.append(' ');
		sb.append(": ").append(name);
		if (arg != null) {
			for (int i = name.length(); i < 5; i++) sb.append(' ');
			sb.append(arg);
		}
		return (address + len) & 0xFFFF;
	}

	private static int byteAt(int[] data, int address, int base) {
		int i = (address - base) & 0xFFFF;
		return i < data.length ? data[i] & 0xFF : 0xFF;
	}

	/** Signed displacement, e.g. 0x05 or -0x03. */
	private static String disp(int d) {
		int v = (byte) d;
		return (v < 0 ? "-0x" : "0x") + HexUtil.toHex(Math.abs(v), 1);
	}
}
