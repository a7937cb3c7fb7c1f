package hal8999.util;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.util.function.BiConsumer;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Console log, messages and status bar, and the number and code helpers.
 */
public final class HexUtil {

	/** Window that messages are shown over; null logs them instead. */
	public static Component frame;
	/** Receives status bar texts by key ("0", "1", ... for slots, or a name such as "VRAM"). */
	public static BiConsumer<String, String> statusBar;

	private HexUtil() {}

	public static void println(String text) {
		System.out.println(text);
	}

	public static void log(String tag, String text) {
		System.out.println("[" + tag + "] " + text);
	}

	public static void logError(String title, Throwable e) {
		System.err.println("[" + (title == null ? "ERROR" : title) + "] " + e);
	}

	/** Shows a message over the window; without a window it is logged. */
	public static void showMessage(String title, String text) {
		if (title == null) title = "c80";
		if (frame == null || GraphicsEnvironment.isHeadless()) {
			log(title, text);
			return;
		}
		String t = title;
		SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(frame, text, t, JOptionPane.INFORMATION_MESSAGE));
	}

	/** Writes text into status slot {@code slot}; {@code log} also prints it to the console. */
	public static void showStatus(int slot, String text, boolean log) {
		if (log) log("STATUS", text);
		setStatus(Integer.toString(slot), text);
	}

	public static void setStatus(String key, String text) {
		BiConsumer<String, String> bar = statusBar;
		if (bar != null) bar.accept(key, text);
	}

	/** Upper-case hex of {@code bytes} bytes: toHex(0x41, 1) is "41", toHex(0x8000, 2) is "8000". */
	public static String toHex(int value, int bytes) {
		return hex(value, bytes * 2);
	}

	/** Upper-case hex of {@code width} digits: format(16, 2) is "10". */
	public static String format(int value, int width) {
		return hex(value, width);
	}

	/** Decimal with leading zeros: pad(7, 3) is "007". */
	public static String pad(int value, int width) {
		return digits(Integer.toString(value), width, '0');
	}

	/** Decimal with leading spaces: padNumber(7, 3) is "  7". */
	public static String padNumber(int value, int width) {
		return digits(Integer.toString(value), width, ' ');
	}

	/** Values wider than the width keep all their digits; a negative one keeps its low digits. */
	private static String hex(int value, int width) {
		String s = Integer.toHexString(value).toUpperCase();
		return digits(value < 0 && width < 8 ? s.substring(8 - width) : s, width, '0');
	}

	private static String digits(String s, int width, char fill) {
		StringBuilder sb = new StringBuilder();
		for (int i = s.length(); i < width; i++) sb.append(fill);
		return sb.append(s).toString();
	}

	/**
	 * Character codes of {@code text}, filled up to {@code length} with {@code fill}.
	 * @throws NumberFormatException when the text is longer than length or holds a code above 0x7F
	 */
	public static int[] toCodes(String text, int length, int fill) {
		if (text.length() > length)
			throw new NumberFormatException("Too long (max " + length + "): " + text);
		int[] codes = new int[length];
		for (int i = 0; i < length; i++) {
			int c = i < text.length() ? text.charAt(i) : fill;
			if (c > 0x7F) throw new NumberFormatException("Bad character: " + text);
			codes[i] = c;
		}
		return codes;
	}

	public static String fromCodes(int[] codes) {
		StringBuilder sb = new StringBuilder();
		for (int c : codes) sb.append((char) (c & 0xFF));
		return sb.toString();
	}
}
