package hal8999.emu;

import hal8999.c80.peripheral.PrinterBoard;
import hal8999.util.HexUtil;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The printer latch: the data byte and strobe, and where a strobed byte goes. Mode 0 is no
 * printer, 1 a printer board, 2 the print file device.
 */
public class OutputLatch {

	public boolean strobe;
	public int mode;
	public PrinterBoard printer;
	public int data;
	public PrintFile device;

	/** Appends each byte sent to a file. */
	public static final class PrintFile {

		private final String file;

		public PrintFile(String file) {
			this.file = file;
		}

		/** Returns true when the byte was written. */
		public boolean send(int data) {
			try (OutputStream out = new FileOutputStream(file, true)) {
				out.write(data);
				return true;
			} catch (IOException e) {
				HexUtil.logError("PRN", e);
				return false;
			}
		}
	}
}
