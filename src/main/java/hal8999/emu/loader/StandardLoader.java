/*
 * Copies bytes between a file and an int array from a given index, and parses hex text into an
 * array; any failure is logged and returned as -1 rather than thrown.
 */
package hal8999.emu.loader;

import hal8999.util.HexUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Raw binary files and hex text, byte for byte. */
public final class StandardLoader implements Loader {

	public int transferFile(String nm, int[] dt, int fm, File fz) {
		try {
			if (WRITE.equals(nm)) {
				byte[] b = new byte[dt.length - fm];
				for (int i = 0; i < b.length; i++) b[i] = (byte) dt[fm + i];
				try (OutputStream out = new FileOutputStream(fz)) { out.write(b); }
				return b.length;
			}
			byte[] b;
			// Reads at most the room left after fm, so a shorter file leaves the rest of dt
			// unchanged.
			try (InputStream in = new FileInputStream(fz)) { b = in.readNBytes(dt.length - fm); }
			for (int i = 0; i < b.length; i++) dt[fm + i] = b[i] & 0xFF;
			return b.length;
		} catch (IOException | RuntimeException e) {
			HexUtil.logError("Loader", e);
			return -1;
		}
	}

	public int transferData(int[] dt, String nm) {
		int n = 0;
		try {
			for (String s : nm.trim().split("[\\s,]+")) {
				// Blank input splits into one empty string, which this skips, so the count is 0.
				if (s.isEmpty()) continue;
				int v = Integer.parseInt(s, 16);
				// Signed text such as "-1", or values like "100" (256), are rejected; too many
				// bytes for dt also end in -1, with dt already partly written.
				if (v < 0 || v > 0xFF) throw new NumberFormatException("not a byte: " + s);
				dt[n++] = v;
			}
			return n;
		} catch (RuntimeException e) {
			HexUtil.logError("Loader", e);
			return -1;
		}
	}
}
