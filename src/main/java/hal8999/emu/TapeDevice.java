package hal8999.emu;

import hal8999.c80.Core;
import hal8999.c80.peripheral.TapeBoard;
import hal8999.c80.tape.ImageFormats;
import hal8999.c80.tape.KeyboardCassetteInterface;
import hal8999.c80.tape.TapeInput;
import hal8999.device.tape.TapeWriter;
import hal8999.util.HexUtil;
import hal8999.util.TapeException;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.filechooser.FileFilter;

/**
 * A tape deck: loads a tape file through the converter its extension names and plays it, as
 * samples where the device has waveTables and as bytes where it makes its own tones; and names
 * the file the device appends the bytes it decodes to.
 */
public abstract class TapeDevice implements TapeInput {

	/** The loaded tape as it plays. */
	public interface Source {
		int read();
		/** Percent played. */
		int progress();
		/** True once read past the end. */
		boolean ended();
	}

	// set on the window's thread, played on the machine's
	protected volatile Source input;
	protected boolean inputHeld = true;
	protected int counter;
	protected String[] readMarks = {"R|", "R/", "R-", "R\\"};
	protected int markIndex;
	protected String[] writeMarks = {"W|", "W/", "W-", "W\\"};
	protected File outputFile;
	protected RandomAccessFile output;
	protected String writeErrorTitle = "TAPE";
	protected int[][] waveTables;
	protected final int format;
	private final int rate;
	private File dir;

	protected TapeDevice(Core core, int format) {
		this.format = format;
		rate = core.audioConfig[1];
	}

	/** Fills the slot's pair of tape menu entries. */
	public void register(Core core, int slot) {
		JMenuItem load = new JMenuItem("Load tape..."), save = new JMenuItem("Save tape output...");
		load.addActionListener(e -> { File f = choose(core.tapeFilter, false); if (f != null) attachFile(f, 0, 0); });
		save.addActionListener(e -> { File f = choose(null, true); if (f != null) createFile(f, 0); });
		core.tapeMenuItems[2 * slot] = load;
		core.tapeMenuItems[2 * slot + 1] = save;
	}

	private File choose(FileFilter filter, boolean save) {
		JFileChooser c = new JFileChooser(dir);
		if (filter != null) c.setFileFilter(filter);
		int r = save ? c.showSaveDialog(HexUtil.frame) : c.showOpenDialog(HexUtil.frame);
		dir = c.getCurrentDirectory();
		return r == JFileChooser.APPROVE_OPTION ? c.getSelectedFile() : null;
	}

	/** Clears the state and closes the output; the tape stays loaded. */
	public void reset() {
		resetState();
		close();
	}

	protected void resetState() {
		counter = 0;
		markIndex = 0;
	}

	/** Sample tapes carry their own leaders; byte devices add one here. */
	protected void startLeader() {}

	/** Called after each read: drops the tape once it has played out. */
	protected void updateProgress() {
		Source s = input;
		if (s != null && s.ended()) {
			input = null;
			HexUtil.showStatus(0, describe() + ": end of tape", true);
		}
	}

	/** Closes the output; the next decoded byte reopens it and appends. */
	protected void close() {
		if (output == null) return;
		try {
			output.close();
		} catch (IOException e) {
			HexUtil.logError(writeErrorTitle, e);
		}
		output = null;
	}

	protected void onOutputOpened() { HexUtil.log(writeErrorTitle, "writing " + outputFile); }

	public void setMotor(boolean on) {
		if (on && inputHeld) startLeader();
		inputHeld = !on;
	}

	/**
	 * mode 0 loads file as the tape (offset: the start offset of a .t88) and plays it; mode 1 makes
	 * it the output file. Returns null when the file could not be loaded.
	 */
	protected File attachFile(File file, int offset, int mode) {
		if (mode != 0) {
			close();
			outputFile = file;
			HexUtil.showStatus(0, "Output: " + file.getName(), true);
			return file;
		}
		TapeWriter t = new TapeWriter();
		String n = file.getName().toLowerCase();
		try {
			if (n.endsWith(".bin")) ImageFormats.writeBinFile(t, file, -1, -1, -1, null);
			else if (n.endsWith(".tk8")) ImageFormats.writeTk8File(t, file);
			else if (n.endsWith(".cmu")) KeyboardCassetteInterface.writeCmuFile(t, file, -1, -1, null);
			else if (n.endsWith(".t88")) TapeBoard.readTapeData(t, file, offset, -1);
			else ImageFormats.writeDatFile(t, file, -1, -1);
		} catch (TapeException e) {
			input = null;
			HexUtil.showMessage(describe(), e.getMessage());
			return null;
		}
		input = waveTables != null ? new Samples(t) : new Player(t);
		resetState();
		setMotor(true);
		for (String s : t.index()) HexUtil.log(describe(), s);
		String s = t.summary();
		// its own field: the progress marks take field 0
		HexUtil.showStatus(1, s.isEmpty() ? file.getName() : s, false);
		return file;
	}

	public File createFile(File file, int offset) { return attachFile(file, offset, 1); }

	/** Devices that record otherwise make no sound here. */
	public int encodeSample(int bit) { return 0; }

	public String describe() { return waveTables != null ? "Tape 1200/2400 Hz" : "Cassette 500/1000 Hz"; }

	/** Plays the data bytes only; the device frames them and makes the tones. */
	private static class Player implements Source {
		final TapeWriter t;
		int i;
		boolean ended;

		Player(TapeWriter t) { this.t = t; }

		public int read() {
			while (i < t.size()) {
				int k = t.kind(i), v = t.value(i++);
				if (k == TapeWriter.BYTE) return v;
			}
			// read once the last byte has played out: the tape ends here, its idle byte unplayed
			ended = true;
			return 0xFF;
		}

		public int progress() { return t.size() == 0 ? 100 : i * 100 / t.size(); }
		public boolean ended() { return ended; }
	}

	/**
	 * Plays samples: bit 0 the line level (1 = mark), bits 8-15 the tone of waveTables[level]. A byte
	 * is a start bit, eight data bits LSB first and two stop bits, each bitCycles table lengths.
	 */
	private final class Samples extends Player {
		private final int len = waveTables[0].length, own = TapeWriter.bitCycles(format);
		private int cycles = own, speed = 100, stops = 2, frame, bits, tone, left, phase;

		Samples(TapeWriter t) { super(t); }

		public int read() {
			while (left == 0) {
				if (!next()) {
					ended = true;
					return 1;
				}
			}
			left--;
			int p = phase;
			phase = (p + 1) % len;
			// tone -1 is a gap: no sound, the line idles at mark
			return tone < 0 ? 1 : waveTables[tone][p] & 0xff00 | tone;
		}

		private boolean next() {
			if (bits > 0) {
				tone = frame & 1;
				frame >>= 1;
				bits--;
				left = cycles * len * 100 / speed;
				return true;
			}
			if (i >= t.size()) return false;
			int k = t.kind(i), v = t.value(i++);
			switch (k) {
				case TapeWriter.BYTE: frame = v << 1 | ((1 << stops) - 1) << 9; bits = 9 + stops; break;
				case TapeWriter.LEADER: tone = 1; left = v * len; break;
				case TapeWriter.FORMAT: int c = TapeWriter.bitCycles(v); cycles = c > 0 ? c : own; break;
				case TapeWriter.SPEED: speed = v > 0 ? v : 100; break;
				case TapeWriter.OPTION: stops = v > 0 ? v : 2; break;
				default:
					tone = k == TapeWriter.MARK ? 1 : k == TapeWriter.SPACE ? 0 : -1;
					left = (int) ((long) v * rate / TapeWriter.T88_RATE);
			}
			return true;
		}
	}
}
