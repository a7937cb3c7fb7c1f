/*
 * Shows the display's pixel array scaled up by an integer factor. attachPixels wraps that array as
 * the image, so anything the display writes into the array shows at the next paint. During a
 * frame, startFrame sets the block size, each drawRow marks one block as changed, and endFrame
 * repaints only the union of those blocks. The shared image and changed area are read and written
 * inside synchronized methods.
 */
package hal8999.emu;

import hal8999.emu.video.Device;
import hal8999.util.HexUtil;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.awt.image.DirectColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import javax.imageio.ImageIO;
import javax.swing.JComponent;

/**
 * The machine's screen in the window: shows the display's pixel array scaled up, repainting the
 * blocks a frame marked.
 */
public final class ScreenPanel extends JComponent implements Device {

	private final int width, height;
	private int scale;
	private BufferedImage image;
	private int[] pixels;
	private int blockWidth = 8, blockHeight = 8;
	/**
	 * Union of the blocks marked since the last endFrame, in unscaled pixels; null when nothing is
	 * marked.
	 */
	private Rectangle changed;

	public ScreenPanel(int width, int height, int scale) {
		this.width = width;
		this.height = height;
		setScale(scale);
		setFocusable(true);
		setOpaque(true);
		setBackground(Color.BLACK);
	}

	public void setScale(int scale) {
		this.scale = scale;
		setPreferredSize(new Dimension(width * scale, height * scale));
		revalidate();
		repaint();
	}

	public synchronized void attachPixels(int[] pixels, int bg) {
		this.pixels = pixels;
		// The 24-bit masks take red, green and blue from the low three bytes of each int and
		// ignore the top byte. The raster's row stride is width, so pixels must hold at least
		// width * height ints.
		DirectColorModel cm = new DirectColorModel(24, 0xff0000, 0xff00, 0xff);
		WritableRaster raster = Raster.createPackedRaster(new DataBufferInt(pixels, pixels.length),
			width, height, width, cm.getMasks(), null);
		image = new BufferedImage(cm, raster, false, null);
		setBackground(bg);
	}

	public void detachPixels(int[] pixels, int bg, boolean repaint) {
		attachPixels(pixels, bg);
		if (repaint) repaint();
	}

	public void setBackground(int bg) {
		setBackground(new Color(bg));
	}

	public synchronized void detach() {
		image = null;
		repaint();
	}

	public synchronized void startFrame(int w, int h) {
		blockWidth = w;
		blockHeight = h;
	}

	public synchronized void drawRow(int x, int y) {
		Rectangle r = new Rectangle(x, y, blockWidth, blockHeight);
		// With 8x8 blocks, marks at (0,0) and (16,8) grow the area to x 0, y 0, width 24, height
		// 16.
		changed = changed == null ? r : changed.union(r);
	}

	public synchronized void endFrame(int bg) {
		if (changed == null) return;
		// The area is scaled into component pixels: with scale 3, a block at (16,8) repaints 48,24
		// over 24 by 24.
		repaint(changed.x * scale, changed.y * scale, changed.width * scale, changed.height * scale);
		changed = null;
	}

	protected synchronized void paintComponent(Graphics g) {
		g.setColor(getBackground());
		g.fillRect(0, 0, getWidth(), getHeight());
		if (image != null) g.drawImage(image, 0, 0, width * scale, height * scale, null);
	}

	public synchronized void saveImage(File file) {
		if (image == null) return;
		try {
			ImageIO.write(image, "png", file);
		} catch (IOException e) {
			HexUtil.logError("IMAGE", e);
		}
	}

	public synchronized void saveDump(File file, int from, int count) {
		if (pixels == null) return;
		try (PrintWriter out = new PrintWriter(file)) {
			// Rows past the bottom of the screen are skipped even when from + count asks for them.
			for (int y = from; y < from + count && y < height; y++) {
				StringBuilder sb = new StringBuilder();
				for (int x = 0; x < width; x++) sb.append(x == 0 ? "" : " ").append(HexUtil.toHex(pixels[y * width + x] & 0xffffff, 3));
				out.println(sb);
			}
		} catch (IOException e) {
			HexUtil.logError("DUMP", e);
		}
	}
}
