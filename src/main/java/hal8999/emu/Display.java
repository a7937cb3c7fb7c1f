package hal8999.emu;

import hal8999.emu.device.bus.Memory;
import hal8999.emu.video.Device;
import hal8999.util.HexUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * A display as the machine drives it: frames, speed, options, colour files and the font.
 */
public abstract class Display {

	private Device shown;

	/** Takes elapsed cycles (1/64 clock) and returns the count to charge, display time included. */
	public abstract int draw(int count);

	public abstract void attach(Device d);

	public abstract void onRefresh(boolean manual);

	public abstract void onFrame();

	protected abstract void setTableEntry(int id, int index, int value);

	/** A machine reset; a cold one clears what the display holds. */
	public void reset(boolean cold) {
		onRefresh(false);
	}

	/** The machine's speed shift, as Machine.execute applies it to cycles. */
	public void setSpeed(int division) {}

	/** Called once a frame: shows the display on screen, attaching it on the first call. */
	public void render(Device screen) {
		if (screen != null && screen != shown) {
			shown = screen;
			attach(screen);
		}
		onFrame();
	}

	/** Redraws the whole screen. */
	public void refresh() {
		onRefresh(true);
	}

	public void setOption(boolean on) {}

	/** A display port as the debugger reads it; 0xFF when the display has none. */
	public int readPort(int port) {
		return 0xFF;
	}

	/**
	 * Fills colour table id with defaults, then with the colours in file: one per line, in hex
	 * (RRGGBB or AARRGGBB), in index order; blank lines and lines from '#' are skipped. Returns the
	 * file when it was read, null otherwise.
	 */
	protected File openFile(String label, int id, File file, int[] defaults) {
		for (int i = 0; i < defaults.length; i++) setTableEntry(id, i, defaults[i]);
		if (file == null) return null;
		try (BufferedReader in = new BufferedReader(new FileReader(file))) {
			int index = 0;
			for (String line; (line = in.readLine()) != null && index < defaults.length; ) {
				int hash = line.indexOf('#');
				line = (hash < 0 ? line : line.substring(0, hash)).trim();
				if (line.isEmpty()) continue;
				String hex = line.startsWith("0x") ? line.substring(2) : line;
				int c = (int) Long.parseLong(hex, 16);
				// RRGGBB is opaque; AARRGGBB keeps its alpha.
				setTableEntry(id, index++, hex.length() <= 6 ? c | 0xff000000 : c);
			}
			HexUtil.log(label, file.getPath());
			return file;
		} catch (IOException | NumberFormatException e) {
			HexUtil.logError(label, e);
			return null;
		}
	}

	/** Loads the font ROM: one byte per entry of dest, from offset of file. */
	protected void loadFont(String name, int[] dest, String file, long offset) {
		Memory.loadImage(name, dest, 0, dest.length, file, offset);
	}
}
