package hal8999.emu.cpu.scmp;

import hal8999.emu.MemoryMap;
import hal8999.emu.device.bus.Disassembler;
import hal8999.emu.device.bus.Memory;
import hal8999.emu.loader.Loader;
import hal8999.util.HexUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Debugger: a console window driven by typed commands (see HELP). The machine thread asks it every
 * frame whether to trace and runs instructions through nextStep(); commands come from the Swing
 * thread, so the shared state is a few volatile fields.
 */
public final class Monitor {

	static final String HELP = String.join("\n",
		"numbers are hex, except the counts n (decimal)",
		"h|help                    this help",
		"r|reg [REG=v ...]         show / set registers PC P1 P2 P3 AC E SR (next instruction at PC+1)",
		"s|step [n]                step n instructions (default 1)",
		"t|trace [n]               trace n instructions, printing each with the registers",
		"g|go [addr]               go (from addr); stops at breakpoints, runs freely when none is set",
		"x|stop                    stop",
		"b|break [addr]            toggle a breakpoint at addr / list them",
		"m|maps                    maps: id, size, count, name",
		"dm id [len]               dump map id (a map that does not exist reads 0xA5)",
		"d|dump [MAIN=]addr [len]  dump from addr, in its page or in the named map",
		"u|dis addr [len]          disassemble len bytes",
		"e|edit addr bytes         edit: the typed hex bytes are written from addr",
		"l|load addr file          read a file into memory from addr",
		"w|save start end file     write memory start-end (end included) to a file");

	private static final int RUN = 0, STOP = 1, STEP = 2, TRACE = 3, GO = 4;

	private final Ins8060 cpu;
	private final Memory mem;
	private final MemoryMap map;
	private final String name, label;
	private volatile int mode = RUN, count;
	private final boolean[] bp = new boolean[0x10000];
	private int breaks;
	/** Output not yet shown; the command that follows (or the window) takes it. */
	private final StringBuilder text = new StringBuilder();
	private JFrame frame;
	private JTextArea state;
	private volatile JTextArea out;

	public <M extends Memory & MemoryMap> Monitor(Ins8060 cpu, M memory, String name, String cpuLabel) {
		this.cpu = cpu;
		mem = memory;
		map = memory;
		this.name = name;
		label = cpuLabel;
	}

	/** True unless the machine runs freely. */
	public boolean isTracing() { return mode != RUN; }

	/** Runs one instruction and returns its time; runs nothing while stopped. */
	public int nextStep() {
		int m = mode;
		if (m == STOP) return 0;
		if (m == TRACE && cpu.delay == 0) print(pad(at(next())) + regs());
		int t = cpu.run();
		// The rest of a DLY runs in the next calls: the instruction ends with its last slice.
		if (cpu.delay > 0) return t;
		if (cpu.traced.test(1)) HexUtil.log("DEBUGGER", regs());
		// A breakpoint is checked after the instruction, so go and step leave one they start on.
		if (m != RUN && ((m != GO && --count <= 0) || bp[next()])) {
			mode = STOP;
			print((bp[next()] ? "break " : "") + regs() + "\n" + at(next()));
		}
		return t;
	}

	/** True when the requested run ended (or there is none). */
	public boolean isStepDone() { return mode <= STOP; }

	public void refresh() {
		if (out != null) SwingUtilities.invokeLater(this::flush);
	}

	public void show() {
		SwingUtilities.invokeLater(() -> {
			if (frame == null) build();
			frame.setVisible(true);
			frame.toFront();
		});
	}

	private void build() {
		frame = new JFrame(name + " monitor");
		Font f = new Font(Font.MONOSPACED, Font.PLAIN, 12);
		state = new JTextArea(5, 90);
		JTextArea o = new JTextArea(25, 90);
		JTextField in = new JTextField();
		for (Component c : new Component[]{state, o, in}) c.setFont(f);
		state.setEditable(false);
		o.setEditable(false);
		in.addActionListener(e -> {
			String l = in.getText();
			in.setText("");
			o.append("> " + l + "\n" + command(l));
			flush();
		});
		frame.add(state, BorderLayout.NORTH);
		frame.add(new JScrollPane(o));
		frame.add(in, BorderLayout.SOUTH);
		frame.pack();
		out = o;
		print("h for help");
		flush();
	}

	/** Swing thread: shows pending output, the registers and the next instructions. */
	private void flush() {
		out.append(drain());
		out.setCaretPosition(out.getDocument().getLength());
		StringBuilder sb = new StringBuilder(regs());
		for (int i = 0, ad = next(); i < 4; i++) {
			StringBuffer l = new StringBuffer();
			ad = Disassembler.disassembleLine(l, bytes(ad, 2), ad, ad, true);
			sb.append('\n').append(l);
		}
		state.setText(sb.toString());
	}

	private void print(String s) {
		synchronized (text) { text.append(s).append('\n'); }
		if (out != null) SwingUtilities.invokeLater(this::flush);
	}

	private String drain() {
		synchronized (text) {
			String s = text.toString();
			text.setLength(0);
			return s;
		}
	}

	/** Runs one command line and returns the output since the last call. */
	String command(String line) {
		String[] a = line.trim().split("\\s+");
		String c = a[0].toLowerCase();
		try {
			switch (c) {
				case "" -> { }
				case "h", "help", "?" -> print(HELP);
				case "r", "reg" -> registers(a);
				case "s", "step", "t", "trace" -> {
					count = a.length > 1 ? Math.max(1, Integer.parseInt(a[1])) : 1;
					mode = c.startsWith("s") ? STEP : TRACE;
				}
				case "g", "go" -> {
					if (a.length > 1) { int ad = hex(a[1]); cpu.setRegister(0, ad & 0xF000 | ad - 1 & 0xFFF); }
					mode = breaks > 0 ? GO : RUN;
				}
				case "x", "stop" -> { mode = STOP; print(regs() + "\n" + at(next())); }
				case "b", "break" -> {
					if (a.length > 1) { int ad = hex(a[1]); breaks += (bp[ad] = !bp[ad]) ? 1 : -1; }
					if (breaks == 0 && mode == GO) mode = RUN;
					StringBuilder sb = new StringBuilder("breaks:");
					for (int i = 0; i < bp.length; i++) if (bp[i]) sb.append(' ').append(HexUtil.toHex(i, 2));
					print(sb.toString());
				}
				case "m", "maps" -> {
					int[][] t = map.getMapTable();
					String[] n = map.getMapNames();
					for (int i = 0; i < Math.min(t.length, n.length); i++)
						print(HexUtil.toHex(t[i][0], 1) + " " + HexUtil.format(t[i][1], 5) + " x" + t[i][2] + " " + n[i]);
				}
				case "dm" -> {
					int id = hex(arg(a, 1)), len = 0x100;
					for (int[] r : map.getMapTable()) if (id >= r[0] && id < r[0] + r[2]) len = Math.min(r[1], len);
					int[] b = new int[a.length > 2 ? hex(a[2]) : len];
					dump(map.readMap(b, id), b);
				}
				case "d", "dump" -> {
					String s = arg(a, 1);
					int eq = s.indexOf('='), ad = hex(s.substring(eq + 1));
					int id = eq < 0 ? map.pageOf(ad) : map.mapIdFromName(s.toUpperCase());
					if (id < 0) throw new IllegalArgumentException("no map " + s);
					int[] b = map.getBlock(id, ad, a.length > 2 ? hex(a[2]) : Math.min(0x80, 0x1000 - (ad & 0xFFF)));
					if (b == null) throw new IllegalArgumentException("no block there in map " + HexUtil.toHex(id, 1));
					dump(ad, b);
				}
				case "u", "dis" -> {
					int ad = hex(arg(a, 1)), len = Math.min(a.length > 2 ? hex(a[2]) : 0x20, 0x10000 - ad);
					// The disassembler's addresses wrap at 0xFFFF, so len stops at the top of memory.
					String s = map.disassemble(bytes(ad, len + 1), ad, ad, len, 6);
					print(s == null ? "no disassembler" : s);
				}
				case "e", "edit" -> {
					int ad = hex(arg(a, 1));
					int[] b = new int[0x10000 - ad];
					int n = map.transferData(b, rest(line, 2), 6);
					if (n < 0) throw new IllegalArgumentException("bad bytes");
					put(b, ad, n);
					print(n + " bytes at " + HexUtil.toHex(ad, 2));
				}
				case "l", "load" -> {
					int ad = hex(arg(a, 1));
					int[] b = new int[0x10000 - ad];
					int n = map.transferFile(Loader.READ, b, 0, new File(rest(line, 2)), 6);
					if (n < 0) throw new IllegalArgumentException("read failed");
					put(b, ad, n);
					print(n + " bytes read at " + HexUtil.toHex(ad, 2));
				}
				case "w", "save" -> {
					int s = hex(arg(a, 1)), e = hex(arg(a, 2));
					if (e < s) throw new IllegalArgumentException("end before start");
					int n = map.transferFile(Loader.WRITE, bytes(s, e - s + 1), 0, new File(rest(line, 3)), 7);
					print(n < 0 ? "write failed" : n + " bytes written");
				}
				default -> print("unknown command: " + a[0] + " (h for help)");
			}
		} catch (NumberFormatException e) {
			print("bad number: " + e.getMessage());
		} catch (RuntimeException e) {
			print("error: " + (e.getMessage() == null ? e : e.getMessage()));
		}
		return drain();
	}

	private void registers(String[] a) {
		for (int i = 1; i < a.length; i++) {
			String[] kv = a[i].toUpperCase().split("=");
			int r = Arrays.asList(Ins8060.REGISTER_NAMES).indexOf(kv[0]);
			if (r < 0 || kv.length != 2) throw new IllegalArgumentException("use REG=value: " + a[i]);
			cpu.setRegister(r, hex(kv[1]));
		}
		print(regs());
	}

	/**
	 * Writes n bytes of b (b[i] for address ad + i) page by page through writeMap, whose result
	 * doesn't say whether it wrote; the bytes that don't read back as written are reported.
	 */
	private void put(int[] b, int ad, int n) {
		int[] pg = new int[0x1000];
		for (int a = ad, e = ad + n, len; a < e; a += len) {
			len = Math.min(e, (a | 0xFFF) + 1) - a;
			System.arraycopy(b, a - ad, pg, a & 0xFFF, len);
			map.writeMap(map.pageIndex(a), pg, a & 0xFFF, len);
		}
		StringBuilder no = new StringBuilder();
		for (int i = 0, s; i < n; i++) {
			if (mem.peekByte(ad + i) == b[i]) continue;
			for (s = i; i + 1 < n && mem.peekByte(ad + i + 1) != b[i + 1]; i++) { }
			no.append(' ').append(HexUtil.toHex(ad + s, 2)).append(s < i ? "-" + HexUtil.toHex(ad + i, 2) : "");
		}
		if (no.length() > 0) throw new IllegalArgumentException("not written:" + no);
	}

	private void dump(int ad, int[] b) {
		for (int i = 0; i < b.length; i += 16) {
			StringBuilder sb = new StringBuilder(HexUtil.toHex(ad + i & 0xFFFF, 2)).append(" :");
			for (int j = i; j < Math.min(i + 16, b.length); j++) sb.append(' ').append(HexUtil.toHex(b[j], 1));
			print(sb.toString());
		}
	}

	private int[] bytes(int ad, int n) {
		int[] b = new int[n];
		for (int i = 0; i < n; i++) b[i] = mem.peekByte(ad + i);
		return b;
	}

	/** Address of the next instruction: PC holds the last byte fetched, and counts within its 4k page. */
	private int next() {
		int pc = cpu.getRegister(0);
		return pc & 0xF000 | pc + 1 & 0xFFF;
	}

	private String at(int ad) {
		StringBuffer sb = new StringBuffer();
		Disassembler.disassembleLine(sb, bytes(ad, 2), ad, ad, true);
		return sb.toString();
	}

	private String regs() {
		StringBuilder sb = new StringBuilder(label);
		for (int r = 0; r < Ins8060.REGISTER_NAMES.length; r++)
			sb.append(r > 0 ? " " : "").append(Ins8060.REGISTER_NAMES[r]).append('=').append(HexUtil.toHex(cpu.getRegister(r), r < 4 ? 2 : 1));
		return sb.toString();
	}

	private static String pad(String s) {
		return String.format("%-36s", s);
	}

	private static String rest(String line, int k) {
		return arg(line.trim().split("\\s+", k + 1), k);
	}

	private static String arg(String[] a, int i) {
		if (i >= a.length) throw new IllegalArgumentException("missing argument");
		return a[i];
	}

	private static int hex(String s) {
		int v = Integer.parseInt(s.startsWith("0x") || s.startsWith("0X") ? s.substring(2) : s, 16);
		if (v < 0 || v > 0xFFFF) throw new NumberFormatException(s);
		return v;
	}

	// Memory image: start lo, start hi, end lo, end hi (end excluded), then end - start bytes.

	/** Reads an image into buf[start - base...]; returns start | length << 16, or 0 after a message. */
	public static int loadImage(Object parent, int[] buf, int base, File file) {
		String why;
		try {
			byte[] b = Files.readAllBytes(file.toPath());
			int start = b.length < 4 ? 0 : b[0] & 0xFF | (b[1] & 0xFF) << 8;
			// An end of 0 stands for 0x10000.
			int len = b.length < 4 ? 0 : (b[2] & 0xFF | (b[3] & 0xFF) << 8) - start & 0xFFFF;
			if (b.length < 4) why = "no header";
			else if (len == 0) why = "empty range";
			else if (b.length < 4 + len) why = "short: " + (b.length - 4) + " of " + len + " bytes";
			else if (start < base || start - base + len > buf.length) why = "range outside memory";
			else {
				for (int i = 0; i < len; i++) buf[start - base + i] = b[4 + i] & 0xFF;
				return start | len << 16;
			}
		} catch (IOException | RuntimeException e) {
			why = e.toString();
		}
		HexUtil.showMessage("Load", file + ": " + why);
		return 0;
	}

	/** Asks for the range (hex start-end, end included) and saves it; 0 when cancelled or failed. */
	public static int saveImage(Object parent, int[] buf, int base, File file) {
		if (GraphicsEnvironment.isHeadless()) return 0;
		String r = JOptionPane.showInputDialog(parent instanceof Component c ? c : null,
			"Address range, hex start-end (end included)", "0000-0FFF");
		if (r == null) return 0;
		try {
			String[] p = r.trim().split("\\s*-\\s*");
			int s = hex(p[0]), e = hex(p[1]);
			if (p.length == 2 && e >= s) return writeImage(buf, base, s, e + 1, file);
		} catch (RuntimeException e) { }
		HexUtil.showMessage("Save", "bad range: " + r);
		return 0;
	}

	/** Writes buf[start - base...] as an image of start..end (excluded); returns start | length << 16, or 0. */
	static int writeImage(int[] buf, int base, int start, int end, File file) {
		int len = end - start;
		if (len <= 0 || len > 0xFFFF || start < base || start - base + len > buf.length) {
			HexUtil.showMessage("Save", "bad range");
			return 0;
		}
		byte[] b = new byte[4 + len];
		b[0] = (byte) start;
		b[1] = (byte) (start >> 8);
		b[2] = (byte) end;
		b[3] = (byte) (end >> 8);
		for (int i = 0; i < len; i++) b[4 + i] = (byte) buf[start - base + i];
		try {
			Files.write(file.toPath(), b);
		} catch (IOException e) {
			HexUtil.showMessage("Save", file + ": " + e);
			return 0;
		}
		return start | len << 16;
	}
}
