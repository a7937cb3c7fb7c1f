package hal8999.emu;

import java.io.File;

/**
 * The memory views that the debugger works on.
 */
public interface MemoryMap {

	/** The map id a name such as "MAIN=..." stands for, or -1. */
	int mapIdFromName(String name);

	/** The page id that holds an address. */
	int pageOf(int ad);

	int pageIndex(int ad);

	/** len bytes from address off of a map, or null when they lie outside it. */
	int[] getBlock(int map, int off, int len);

	/** Rows of {map id, size, count}. */
	int[][] getMapTable();

	String[] getMapNames();

	/** Fills buff from the map and returns the address of its first byte. */
	int readMap(int[] buff, int map);

	boolean writeMap(int map, int[] dt, int off, int len);

	int transferFile(String nm, int[] dt, int fm, File fz, int md);

	String disassemble(int[] dt, int ad, int bk, int sz, int md);

	int transferData(int[] dt, String nm, int md);
}
