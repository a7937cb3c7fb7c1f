/*
 * Checks that disassembleLine writes one listing line per SC/MP instruction and returns the next
 * address, with the hex byte column shown only when asked.
 */
package hal8999.emu.device.bus;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class DisassemblerTest {

	/**
	 * The data array starts at address 0x0120, so that address reads index 0.
	 */
	static String line(int[] data, int address, boolean hex, int next) {
		StringBuffer sb = new StringBuffer();
		assertEquals(next, Disassembler.disassembleLine(sb, data, address, 0x0120, hex));
		return sb.toString();
	}

	@Test
	void linesAndOperands() {
		// CA 80 shows displacement 0x80 as E, 9C FE shows as -0x02, the unknown 20 shows as DB,
		// and the last byte 8F takes 0xFF for its missing operand.
		int[] d = {0xC4, 0x12, 0xC5, 0x01, 0xCA, 0x80, 0x9C, 0xFE, 0x3F, 0x20, 0x8F};
		assertEquals("0120 : C4 12       : LDI  0x12", line(d, 0x0120, true, 0x0122));
		assertEquals("0122 :             : LD   @0x01(P1)", line(d, 0x0122, false, 0x0124));
		assertEquals("0124 : CA 80       : ST   E(P2)", line(d, 0x0124, true, 0x0126));
		assertEquals("0126 : 9C FE       : JNZ  -0x02(PC)", line(d, 0x0126, true, 0x0128));
		assertEquals("0128 : 3F          : XPPC P3", line(d, 0x0128, true, 0x0129));
		assertEquals("0129 : 20          : DB   0x20", line(d, 0x0129, true, 0x012A));
		assertEquals("012A : 8F FF       : DLY  0xFF", line(d, 0x012A, true, 0x012C)); // past the end: 0xFF
	}
}
