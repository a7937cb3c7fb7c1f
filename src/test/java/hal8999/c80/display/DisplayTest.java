package hal8999.c80.display;

import static org.junit.jupiter.api.Assertions.*;

import hal8999.c80.Core;
import hal8999.c80.Settings;
import hal8999.device.io.signal.SignalPort;
import hal8999.emu.ScreenPanel;

import java.io.File;
import java.nio.file.Files;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.Test;

class DisplayTest {

	static final int WHITE = 0xffffffff, BLACK = 0xff000000;

	/** A font whose 'H' has its top row 0x41 (pixels 0 and 6), and settings using it. */
	static Core core(String... lines) throws Exception {
		File dir = Settings.dir();
		byte[] font = new byte[1024];
		font['H' * 8] = 0x41;
		Files.write(new File(dir, "font.rom").toPath(), font);
		Files.write(new File(dir, "crt.txt").toPath(), "# bg, 1, 2\n102030\nff0000\n00ff00\n".getBytes());
		String[] all = new String[lines.length + 1];
		all[0] = "rom.3=font.rom";
		System.arraycopy(lines, 0, all, 1, lines.length);
		Core core = Settings.core(dir, all);
		core.baudRate = 110;
		core.screenWidth = 256;
		core.screenHeight = 192;
		return core;
	}

	/** Sends one 8N1 frame on F0 as the CPU drives it (inverted), 16 samples a bit. */
	static void send(BitListener t, int c) {
		int frame = (c << 1 | 0x200) ^ 0x3FF, sample = ((4000000 / 110) << 6) / 16;
		for (int bit = 0; bit < 12; bit++) {
			for (int i = 0; i < 16; i++) t.onSample(sample, bit < 10 ? frame >> bit & 1 : 0);
		}
	}

	@Test
	void terminalDecodesTheSerialOutputIntoCharacters() throws Exception {
		BitListener t = new BitListener(core());
		ScreenPanel screen = new ScreenPanel(256, 192, 1);
		t.render(screen);
		send(t, 'H');
		send(t, '\r');
		t.draw(5000000);
		assertArrayEquals(new int[]{WHITE, BLACK, BLACK, BLACK, BLACK, BLACK, WHITE, BLACK}, java.util.Arrays.copyOf(t.pixels, 8));
		// The cursor cell, now at the start of line 2, is drawn inverted.
		assertEquals(WHITE, t.pixels[8 * 256]);
		File png = File.createTempFile("screen", ".png");
		screen.saveImage(png);
		assertEquals(WHITE & 0xffffff, ImageIO.read(png).getRGB(6, 0) & 0xffffff);
		assertEquals(BLACK & 0xffffff, ImageIO.read(png).getRGB(7, 0) & 0xffffff);
	}

	@Test
	void tileLayerShowsTheTvdBytesWhileSwitchedOn() throws Exception {
		int[] ram = new int[0x10000];
		ram[0x2000] = 0x80;
		TileLayerRenderer tvd = new TileLayerRenderer(core(), ram);
		tvd.render(new ScreenPanel(256, 192, 1));
		send(tvd, 'H');
		tvd.setOption(true);
		tvd.draw(5000000);
		tvd.draw(5000000);
		// Bit 7 is the leftmost of 8 runs of 4 pixels: the terminal's 'H' is gone.
		assertEquals(WHITE, tvd.pixels[3]);
		assertEquals(BLACK, tvd.pixels[4 + 5 * 256]);
		assertEquals(BLACK, tvd.pixels[6]);
		tvd.setOption(false);
		tvd.draw(5000000);
		tvd.draw(5000000);
		assertEquals(BLACK, tvd.pixels[3]);
		assertEquals(WHITE, tvd.pixels[6]);
	}

	@Test
	void crtShowsCharactersAndColourBlocksInTheColoursOfItsFileAndFlagSet() throws Exception {
		int[] ram = new int[0x10000];
		SignalPort cpu = new SignalPort() {
			public void setLevel(boolean level) {}
		};
		ram[0x4000 + 97] = 0x80 | 'H';
		ram[0x4000 + 34] = 0x12;
		Core core = core("color.0=crt.txt");
		core.screenHeight = 216;
		CrtDisplay crt = new CrtDisplay(core, ram, cpu);
		crt.render(new ScreenPanel(256, 216, 1));
		for (int i = 0; i < 300; i++) crt.draw(20000);
		// Line 12 starts the character's glyph; line 4 the colour block, two colours with F0 = 0.
		assertEquals(WHITE, crt.pixels[12 * 256 + 8]);
		assertEquals(0xff102030, crt.pixels[12 * 256 + 9]);
		assertEquals(WHITE, crt.pixels[4 * 256 + 16]);
		assertEquals(WHITE, crt.pixels[4 * 256 + 20]);
		cpu.value = 1;
		for (int i = 0; i < 300; i++) crt.draw(20000);
		assertEquals(0xffff0000, crt.pixels[4 * 256 + 16]);
		assertEquals(0xff00ff00, crt.pixels[4 * 256 + 20]);
	}
}
