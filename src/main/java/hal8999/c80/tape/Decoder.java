package hal8999.c80.tape;

import hal8999.c80.Core;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * The keyboard. On models 0 and 1 a typed key becomes its character code and is sent through the
 * KB-02S interface, one key a quantum. On model 2 keys are held in an 8 x 8 matrix that the
 * program reads at 0x1C00: key index = the upper-case character's code & 0x3F (0x40-0x5F give
 * 0-31, 0x20-0x3F give 32-63), row = index >> 3, column = index & 7; Enter is index 31 ('_').
 */
public final class Decoder extends KeyAdapter {

	/** Quanta a matrix key stays down at least, so that a scan loop sees a short tap. */
	private static final int MIN_HOLD = 120;

	private final KeyboardCassetteInterface keyboard;
	private final ConcurrentLinkedQueue<Integer> typed = new ConcurrentLinkedQueue<>();
	private volatile boolean active;

	/** Held keys of the matrix: bit c of row r; changed on the window's thread and in tick. */
	private final int[] matrix = new int[8];
	private final int[] downAt = new int[64];
	private final List<Integer> released = new ArrayList<>();
	/** The matrix index each held key code was pressed as; a release may carry another character. */
	private final Map<Integer, Integer> held = new HashMap<>();
	private int ticks;

	public Decoder(Core core, KeyboardCassetteInterface keyboard) {
		this.keyboard = keyboard;
	}

	/** The matrix keyboard of the machine whose memory reads it at 0x1C00. */
	public Decoder(Core core, Computer machine) {
		this.keyboard = null;
	}

	public static FileFilter fileFilter(int type) {
		switch (type) {
			case 1: return new FileNameExtensionFilter("COMKIT8060 tape (bin, cmt, tk8, t88)", "bin", "cmt", "tk8", "t88");
			case 2: return new FileNameExtensionFilter("COMKIT8061 tape (bin, cmt, cmu, tk8, t88)", "bin", "cmt", "cmu", "tk8", "t88");
			case 3: return new FileNameExtensionFilter("ORANGE tape (bin, cmt, t88)", "bin", "cmt", "t88");
			case 4: return new FileNameExtensionFilter("ORANGE memory image (bin)", "bin");
			default: return null;
		}
	}

	public void setActive(boolean on) {
		active = on;
		if (!on) clear();
	}

	public void exit() {
		setActive(false);
	}

	private synchronized void clear() {
		typed.clear();
		java.util.Arrays.fill(matrix, 0);
		released.clear();
		held.clear();
	}

	public void keyTyped(KeyEvent e) {
		char c = e.getKeyChar();
		if (keyboard != null && active && c != KeyEvent.CHAR_UNDEFINED) {
			typed.add(c == '\n' ? '\r' : c & 0x7F);
		}
	}

	public synchronized void keyPressed(KeyEvent e) {
		int index = matrixIndex(e);
		if (keyboard != null || !active || index < 0) return;
		matrix[index >> 3] |= 1 << (index & 7);
		held.put(e.getKeyCode(), index);
		downAt[index] = ticks;
		released.remove((Integer) index);
	}

	public synchronized void keyReleased(KeyEvent e) {
		Integer index = held.remove(e.getKeyCode());
		if (index != null && !released.contains(index)) released.add(index);
	}

	private static int matrixIndex(KeyEvent e) {
		if (e.getKeyCode() == KeyEvent.VK_ENTER) return 31;
		char c = Character.toUpperCase(e.getKeyChar());
		return c >= 0x20 && c <= 0x5F ? c & 0x3F : -1;
	}

	/** Once a quantum: sends the next typed key, or lets go of matrix keys held long enough. */
	public synchronized void tick() {
		ticks++;
		if (!active) return;
		if (keyboard != null) {
			Integer c = typed.poll();
			if (c != null) keyboard.setKeyCode(c);
			return;
		}
		for (int i = released.size() - 1; i >= 0; i--) {
			int index = released.get(i);
			if (ticks - downAt[index] >= MIN_HOLD) {
				matrix[index >> 3] &= ~(1 << (index & 7));
				released.remove(i);
			}
		}
	}

	/** A read of 0x1C00: v, the value last written there, selects rows by its 0 bits. */
	public synchronized int decode(int v) {
		int keys = 0;
		for (int r = 0; r < 8; r++) {
			if ((v & 1 << r) == 0) keys |= matrix[r];
		}
		return ~keys & 0xFF;
	}
}
