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

	static final int BIT110 = (4000000 / 110) << 6;

	/**
	 * Sends text as 8N1 frames on F0 as the CPU drives it (inverted), one every 12 1/3 bits of
	 * bitTime units, in samples of length units.
	 */
	static void send(BitListener t, int bitTime, int length, String text) {
		long charTime = 12L * bitTime + bitTime / 3;
		for (long time = 0; time < text.length() * charTime; time += length) {
			int c = text.charAt((int) (time / charTime)), bit = (int) (time % charTime / bitTime);
			t.onSample(length, ((c << 1 | 0x200) ^ 0x3FF) >> bit & 1);
		}
	}

	@Test
	void terminalDecodesTheSerialOutputIntoCharacters() throws Exception {
		BitListener t = new BitListener(core());
		ScreenPanel screen = new ScreenPanel(256, 192, 1);
		t.render(screen);
		send(t, BIT110, BIT110 / 16, "H\r");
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
	void terminalReadsTheLineFromItsEdgesAtX64() throws Exception {
		Core core = core();
		core.baudRate = 300;
		BitListener t = new BitListener(core);
		t.render(new ScreenPanel(256, 192, 1));
		t.setSpeed(6);
		// the sound engine samples 44100 times a second: at x64 about 2.3 samples a 300-baud bit
		send(t, 4000000 / 300, (4000000 << 6) / 44100, "HxH");
		t.draw(5000000);
		assertEquals(WHITE, t.pixels[16 + 6]);
		// the cursor after three characters
		assertEquals(WHITE, t.pixels[24 + 1]);
	}

	@Test
	void tileLayerShowsTheTvdBytesWhileSwitchedOn() throws Exception {
		int[] ram = new int[0x10000];
		ram[0x2000] = 0x80;
		TileLayerRenderer tvd = new TileLayerRenderer(core(), ram);
		tvd.render(new ScreenPanel(256, 192, 1));
		send(tvd, BIT110, BIT110 / 16, "H");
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
	void tileBankFromTheSettingsDrawsAsTheMenusBank() throws Exception {
		int[] ram = new int[0x10000];
		ram[0x2000] = ram[0x2100] = 0xA0;
		TileLayerRenderer[] tvd = {new TileLayerRenderer(core("color.1=crt.txt", "tileBank=10"), ram), new TileLayerRenderer(core("color.1=crt.txt"), ram)};
		tvd[1].selectBank(10);
		for (TileLayerRenderer t : tvd) {
			t.render(new ScreenPanel(256, 192, 1));
			t.setOption(true);
			t.draw(5000000);
			t.draw(5000000);
		}
		assertArrayEquals(tvd[1].pixels, tvd[0].pixels);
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
