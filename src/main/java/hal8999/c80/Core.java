package hal8999.c80;

import hal8999.emu.Device;
import hal8999.util.OptionList;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import javax.swing.JMenuItem;
import javax.swing.filechooser.FileFilter;

/**
 * The machine's settings and the values its parts share. Filled from a plain key=value settings
 * file; paths in it are relative to the file's folder.
 */
public final class Core {

	/** ROM slots: 0 COMKIT8060 BIOS, 1 ORANGE user ROM, 2 64k image, 3 font, 4 COMKIT8061 BIOS, 5 ORANGE BIOS. */
	public String[] romFiles = new String[6];
	public long[] romOffsets = new long[6];
	/** 1k image slots: slot n loads at n * 0x400. */
	public String[] imageFiles;
	public long[] imageOffsets;

	public int model;
	public boolean is8060, is8061;
	public int inputMode;
	public Object inputMap;
	public String title;
	public int screenWidth, screenHeight;
	public OptionList modelOptions;
	/** Bit 0: sound output on. */
	public int optionFlags = 1;
	public Object auxDevice;
	public FileFilter tapeFilter, auxFilter;
	public int baudRate;
	/** 1 shows the TVD tile display on models 0 and 1. */
	public int displayMode;
	/** TVD bank, 0-15. */
	public int videoMode;
	public Device[] deviceSlots = new Device[4];
	/** Window scale x1 to x4. */
	public OptionList displayOptions = new OptionList(new String[]{"x1", "x2", "x3", "x4"}, null, 0xFF);
	public int cpuClock;
	public OptionList slot1Option = slotOption(), slot2Option = slotOption(), slot3Option = slotOption();
	/** Load and save entries of each tape device, a pair per device. */
	public JMenuItem[] tapeMenuItems = new JMenuItem[2];
	/** [0] sound output wanted (0 or 1), [1] sample rate. */
	public int[] audioConfig = {1, 44100};
	/** [0][0][0]: tape volume 0-5. */
	public int[][][] tableSets = {{{3}}};
	/** Colour files: 0 the screen, 1 the TVD palette. */
	public File[] files = new File[2];
	/** The printer's output file; null prints nowhere. */
	public String printFile;

	public Core(File settings) throws IOException {
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(settings)) {
			p.load(in);
		}
		File dir = settings.getAbsoluteFile().getParentFile();
		for (int i = 0; i < romFiles.length; i++) {
			romFiles[i] = path(dir, p.getProperty("rom." + i));
			romOffsets[i] = Long.decode(p.getProperty("rom." + i + ".offset", "0"));
		}
		imageFiles = new String[64];
		imageOffsets = new long[64];
		for (int i = 0; i < imageFiles.length; i++) {
			imageFiles[i] = path(dir, p.getProperty("image." + i));
			imageOffsets[i] = Long.decode(p.getProperty("image." + i + ".offset", "0"));
		}
		title = p.getProperty("title");
		displayMode = Integer.decode(p.getProperty("displayMode", "0"));
		videoMode = Integer.decode(p.getProperty("tileBank", "0"));
		for (int i = 0; i < files.length; i++) {
			String f = path(dir, p.getProperty("color." + i));
			files[i] = f == null ? null : new File(f);
		}
		tableSets[0][0][0] = Integer.decode(p.getProperty("volume", "3"));
		audioConfig[0] = "off".equals(p.getProperty("sound")) ? 0 : 1;
		audioConfig[1] = Integer.decode(p.getProperty("sampleRate", "44100"));
		displayOptions.defaultIndex = 1;
		displayOptions.select(Integer.decode(p.getProperty("scale", "2")) - 1);
		OptionList[] slots = {slot1Option, slot2Option, slot3Option};
		for (int i = 0; i < slots.length; i++) {
			String v = p.getProperty("slot" + (i + 1), "OPT");
			for (int j = 0; j < slots[i].value.length; j++) {
				if (slots[i].value[j].equals(v)) slots[i].select(j);
			}
		}
		printFile = path(dir, p.getProperty("printFile"));
	}

	private static OptionList slotOption() {
		return new OptionList(new String[]{"Option board", "Printer board", "Tape board"},
			new Object[]{"OPT", "PRN", "BUS"}, 0xFF);
	}

	private static String path(File dir, String name) {
		if (name == null || name.isEmpty()) return null;
		File f = new File(name);
		return (f.isAbsolute() ? f : new File(dir, name)).getPath();
	}
}
