package hal8999.emu.loader;

import java.io.File;

/** The file and typed data transfers behind the map calls transferFile and transferData. */
public interface Loader {

	/** nm values for transferFile: the memory classes do not pass the mode on, so nm carries the direction. */
	String READ = "read", WRITE = "write";

	/**
	 * nm WRITE writes dt[fm..] to fz; any other nm (READ) reads fz into dt from fm on, as much as
	 * fits. Returns the byte count, or -1 after logging an error.
	 */
	int transferFile(String nm, int[] dt, int fm, File fz);

	/** Parses nm as hex bytes (separated by blanks or commas) into dt from 0; returns the count, or -1 when bad. */
	int transferData(int[] dt, String nm);
}
