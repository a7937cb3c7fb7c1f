package hal8999.emu.device.bus;

import hal8999.util.HexUtil;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The address space as the CPU and the debugger reach it.
 */
public abstract class Memory {

	/** Read for the debugger. */
	protected abstract int peek(int ad);

	/** Read by the CPU. */
	protected abstract int read(int ad);

	/** Write by the CPU. */
	protected abstract void store(int ad, int dt);

	public final int readByte(int ad) { return read(ad & 0xFFFF); }

	public final void writeByte(int ad, int dt) { store(ad & 0xFFFF, dt & 0xFF); }

	public final int peekByte(int ad) { return peek(ad & 0xFFFF); }

	/** Copies the 64k address space, as the debugger sees it, into buf from off. */
	public void copyTo(int[] buf, int off) {
		for (int ad = 0; ad < 0x10000; ad++) buf[off + ad] = peek(ad);
	}

	/** Writes buf[off + ad] to each address ad from start, len bytes, as the CPU would. */
	public void copyFrom(int off, int[] buf, int start, int len) {
		for (int ad = start; ad < start + len; ad++) store(ad & 0xFFFF, buf[off + ad] & 0xFF);
	}

	/**
	 * Loads up to len bytes of file, from fileOffset on, into data at off. A null file loads
	 * nothing; a missing or short file is logged, and what could be read stays loaded.
	 */
	public static void loadImage(String name, int[] data, int off, int len, String file, long fileOffset) {
		if (file == null) return;
		String tag = name == null ? "IMAGE" : name;
		try (InputStream in = new FileInputStream(file)) {
			in.skipNBytes(fileOffset);
			byte[] b = in.readNBytes(len);
			for (int i = 0; i < b.length; i++) data[off + i] = b[i] & 0xFF;
			if (b.length < len) HexUtil.log(tag, file + ": " + b.length + " of " + len + " bytes");
			else HexUtil.log(tag, file);
		} catch (IOException e) {
			HexUtil.log(tag, "not loaded: " + e.getMessage());
		}
	}
}
