package hal8999.emu.loader;

import java.io.File;

/** PLACEHOLDER: the debugger helper replaces this. */
public interface Loader {
	int transferFile(String nm, int[] dt, int fm, File fz);
	int transferData(int[] dt, String nm);
}
