package hal8999.emu.video;

import java.io.File;

/**
 * Where a display draws: the window's screen. Pixels are ARGB, one int each, row after row.
 */
public interface Device {

	/** Shows pixels from now on, with bg as the colour around them. */
	void attachPixels(int[] pixels, int bg);

	/** Takes over pixels that another device showed; repaint says whether to show them at once. */
	void detachPixels(int[] pixels, int bg, boolean repaint);

	void setBackground(int bg);

	/** The display no longer draws here. */
	void detach();

	/** A frame begins; drawRow marks blocks of w x h pixels. */
	void startFrame(int w, int h);

	/** The block at pixel x, y changed. */
	void drawRow(int x, int y);

	/** The frame is complete: the changed blocks are shown. */
	void endFrame(int bg);

	/** Writes the screen as a PNG image. */
	void saveImage(File file);

	/** Writes rows from..from+count-1 of the screen as text, one hex word a pixel. */
	void saveDump(File file, int from, int count);
}
