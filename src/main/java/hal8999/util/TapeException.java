package hal8999.util;

import java.io.File;

/**
 * A tape converter could not read its file. The message names the converter and the file.
 */
public final class TapeException extends Exception {

	public TapeException(String converter, String message) {
		super(converter + ": " + message);
	}

	public TapeException(String converter, String message, File file) {
		super(converter + ": " + message + " (" + file + ")");
	}

	public TapeException(String converter, String message, String detail, File file) {
		super(converter + ": " + message + " (" + file + ")\n" + detail);
	}

	public TapeException(String converter, Throwable cause) {
		super(converter + ": " + cause.getMessage(), cause);
	}

	public TapeException(String converter, Throwable cause, File file) {
		super(converter + ": " + cause.getMessage() + " (" + file + ")", cause);
	}

	/** Adds the file to a message that does not name it yet. */
	public TapeException(TapeException e, File file) {
		super(e.getMessage().contains("(" + file + ")") ? e.getMessage() : e.getMessage() + " (" + file + ")", e.getCause());
	}
}
