package hal8999.emu.loader;

import java.io.File;

/** PLACEHOLDER: the debugger helper replaces this. */
public final class StandardLoader implements Loader {
	public int transferFile(String nm, int[] dt, int fm, File fz) { return 0; }
	public int transferData(int[] dt, String nm) { return 0; }
}
