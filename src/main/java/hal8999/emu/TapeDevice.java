package hal8999.emu;

import hal8999.c80.Core;
import hal8999.c80.tape.TapeInput;

import java.io.File;
import java.io.RandomAccessFile;

/** PLACEHOLDER: the tape helper replaces this. */
public abstract class TapeDevice implements TapeInput {

	public interface Source { int read(); int progress(); }

	protected Source input;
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

	protected TapeDevice(Core core, int format) { this.format = format; }

	public void register(Core core, int slot) {}
	public void reset() {}
	protected void resetState() {}
	protected void startLeader() {}
	protected void updateProgress() {}
	protected void close() {}
	protected void onOutputOpened() {}
	public void setMotor(boolean on) { inputHeld = !on; }
	protected File attachFile(File file, int offset, int mode) { return file; }
	public File createFile(File file, int offset) { return attachFile(file, offset, 1); }
	public int encodeSample(int bit) { return 0; }
	public String describe() { return "TAPE"; }
}
