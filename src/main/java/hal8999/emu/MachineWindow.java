/*
 * Builds the emulator's Swing window around the machine: a ScreenPanel sized from the Core's
 * screen size and scale, a status bar of labels and a menu bar. Keys pressed on the screen go to
 * two listeners: one turns F5 and Pause into special codes for the machine, and the other is the
 * machine's input decoder. HexUtil's status-bar callback is routed to labels that are created on
 * first use. Menu actions read and write the shared Core (option lists, slot boards, flags,
 * volume) and call into the machine. Picked files are handed to callbacks through choose.
 */
package hal8999.emu;

import hal8999.c80.Core;
import hal8999.c80.display.DisplayBase;
import hal8999.c80.display.TileLayerRenderer;
import hal8999.c80.tape.Machine;
import hal8999.util.HexUtil;
import hal8999.util.OptionList;
import hal8999.util.TileSourceNames;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

/**
 * The window: the machine's screen, its keys going to the machine's input decoder, a status bar
 * and the menus.
 */
public final class MachineWindow extends JFrame {

	public final ScreenPanel screen;
	private final Core core;
	private final Machine machine;
	private final JPanel status = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 1));
	private final Map<String, JLabel> fields = new LinkedHashMap<>();

	public MachineWindow(Core core, Machine machine) {
		super(core.title);
		this.core = core;
		this.machine = machine;
		// The scale is the selected index plus one: the default setting "2" selects index 1, which
		// gives x2.
		screen = new ScreenPanel(core.screenWidth, core.screenHeight, core.displayOptions.selectedIndex + 1);
		screen.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) { special(e, true); }
			public void keyReleased(KeyEvent e) { special(e, false); }
			public void keyTyped(KeyEvent e) {
				// Only logs the character while trace flag 0 is set; the machine still gets the
				// key through the decoder added below.
				if (machine.isFlagSet(0)) HexUtil.log("KEY", "0x" + HexUtil.toHex(e.getKeyChar(), 1));
			}
		});
		// The decoder only hears keys while the screen panel has focus, so the focus requests
		// below keep giving focus back to it.
		screen.addKeyListener(machine.inputDecoder);
		HexUtil.frame = this;
		// The machine thread may call this callback, so invokeLater moves each label update onto
		// the event thread, where field and its map are used.
		HexUtil.statusBar = (key, text) -> SwingUtilities.invokeLater(() -> field(key).setText(text));
		status.setBorder(BorderFactory.createEtchedBorder());
		add(screen, BorderLayout.CENTER);
		add(status, BorderLayout.SOUTH);
		setJMenuBar(menus());
		field("0").setText(core.title);
		// Every second the audio label shows whether the machine reports tape activity.
		new javax.swing.Timer(1000, e -> field("audio").setText(machine.isTapeActive() ? "audio" : "no audio")).start();
		// With DO_NOTHING_ON_CLOSE, closing goes only through exit, which stops the machine thread
		// before the JVM ends.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) { exit(); }
			// back from a dialog (a tape file, a message): the keys go to the screen again
			public void windowActivated(WindowEvent e) { screen.requestFocusInWindow(); }
		});
		screen.addMouseListener(new java.awt.event.MouseAdapter() {
			public void mousePressed(java.awt.event.MouseEvent e) { screen.requestFocusInWindow(); }
		});
		setResizable(false);
		pack();
		setLocationByPlatform(true);
		setVisible(true);
		screen.requestFocusInWindow();
	}

	private JLabel field(String key) {
		// Labels are added to the bar when a key is first asked for, so the bar shows them in
		// first-use order: the title key "0" comes first.
		return fields.computeIfAbsent(key, k -> {
			JLabel l = new JLabel(" ");
			status.add(l);
			status.revalidate();
			return l;
		});
	}

	/** F5 refreshes the screen; Pause pauses the machine while it is held. */
	private void special(KeyEvent e, boolean press) {
		// F5 maps to -2 and Pause to -3, and other keys give 0 and are skipped; the event is
		// consumed only when the machine says it handled the code.
		int code = e.getKeyCode() == KeyEvent.VK_F5 ? -2 : e.getKeyCode() == KeyEvent.VK_PAUSE ? -3 : 0;
		if (code != 0 && machine.handleSpecialKey(code, press)) e.consume();
	}

	private void exit() {
		machine.stop();
		dispose();
		System.exit(0);
	}

	private JMenuBar menus() {
		JMenuBar bar = new JMenuBar();
		// The menus need the machine's display to be a DisplayBase, because the cast throws
		// otherwise.
		DisplayBase display = (DisplayBase) machine.displayDevice;
		MachineBase base = machine;

		JMenu file = new JMenu("File");
		FileFilter images = core.auxFilter;
		file.add(item("Load memory image...", () -> choose(images, false, machine::loadFile)));
		file.add(item("Save memory image...", () -> choose(images, true, machine::saveFile)));
		file.addSeparator();
		file.add(item("Save screen image...", () -> choose(null, true, display::saveImage)));
		file.add(item("Save screen dump...", () -> choose(null, true, f -> display.saveDump(f, 0, core.screenHeight))));
		file.addSeparator();
		file.add(item("Exit", this::exit));
		bar.add(file);

		JMenu tape = new JMenu("Tape");
		if (core.tapeMenuItems != null) {
			for (JMenuItem i : core.tapeMenuItems) if (i != null) tape.add(i);
		}
		// Models 0 and 1 send keys through the keyboard interface, so only they get the switch to
		// tape input; model 2 reads a key matrix.
		if (core.model != 2) {
			JCheckBoxMenuItem in = new JCheckBoxMenuItem("Tape input (instead of keyboard)");
			in.addActionListener(e -> machine.setTapeIn(in.isSelected()));
			tape.add(in);
		}
		PortHandler board = machine.sound.handler();
		JMenu volume = new JMenu("Volume: " + board.getParamName(0));
		// Starts on the volume from the settings file (default 3); a choice sets parameter 0 of
		// the sound engine's handler.
		radio(volume, new String[]{"0", "1", "2", "3", "4", "5"}, core.tableSets[0][0][0], i -> board.setParam(0, i));
		tape.add(volume);
		bar.add(tape);

		JMenu run = new JMenu("Machine");
		run.add(item("Reset", () -> machine.reset(false)));
		run.add(item("Cold reset", () -> machine.reset(true)));
		JCheckBoxMenuItem pause = new JCheckBoxMenuItem("Pause");
		pause.addActionListener(e -> {
			if (pause.isSelected()) machine.pause();
			else machine.resume(false);
		});
		run.add(pause);
		// Loading, saving and the notices pause the machine too: the box shows the state.
		run.addMenuListener(new javax.swing.event.MenuListener() {
			// Pausing can also come from loading, saving and notices, so the box reads halted each
			// time the menu opens.
			public void menuSelected(javax.swing.event.MenuEvent e) { pause.setSelected(machine.halted); }
			public void menuDeselected(javax.swing.event.MenuEvent e) {}
			public void menuCanceled(javax.swing.event.MenuEvent e) {}
		});
		JMenu speed = new JMenu("Speed");
		// Index 1 starts selected: setSpeed makes speedShift 1 - 1 = 0, which is x1.
		radio(speed, Machine.configFor(8).labels, 1, machine::setSpeed);
		run.add(speed);
		JMenu options = new JMenu("Options");
		// Sound is bit 0 of core.optionFlags, and the TVD layer is bit 3.
		options.add(check("Sound", (core.optionFlags & 1) != 0, on -> base.handleOption(0, on)));
		if (display instanceof TileLayerRenderer) {
			options.add(check("TVD layer", false, on -> base.handleOption(3, on)));
		}
		run.add(options);
		JMenu slots = new JMenu("Slots");
		OptionList[] slotOptions = {core.slot1Option, core.slot2Option, core.slot3Option};
		// Menu slots 1-3 use deviceSlots[1..3] and slotOptions[0..2]; each of those slots must
		// already hold a board, because describe is called on it here.
		for (int s = 1; s <= 3; s++) {
			int slot = s;
			JMenu m = new JMenu("Slot " + slot + ": " + core.deviceSlots[slot].describe());
			radio(m, slotOptions[slot - 1].labels, slotOptions[slot - 1].selectedIndex, i -> {
				slotOptions[slot - 1].select(i);
				// select runs first so selectedValue (OPT, PRN or BUS) names the new board; the
				// label then shows the board that setSlotOption just put in.
				machine.setSlotOption(slot, slotOptions[slot - 1].selectedValue);
				m.setText("Slot " + slot + ": " + core.deviceSlots[slot].describe());
			});
			slots.add(m);
		}
		run.add(slots);
		run.add(item("Refresh screen", machine::flush));
		bar.add(run);

		JMenu view = new JMenu("Display");
		OptionList scales = core.displayOptions;
		JMenu scale = new JMenu("Scale");
		// Item i means scale i + 1. The window cannot be resized by the user, so pack refits it to
		// the new screen size.
		radio(scale, scales.labels, scales.selectedIndex, i -> {
			scales.select(i);
			screen.setScale(i + 1);
			pack();
		});
		// Scales the option list marks as disabled stay in the menu but greyed out.
		for (int i = 0; i < scales.enabled.length; i++) scale.getItem(i).setEnabled(scales.enabled[i]);
		view.add(scale);
		for (int id = 0; id < 2; id++) {
			int table = id;
			view.add(item("Colour table " + (id + 1), () -> display.selectTable(table)));
			view.add(item("Load colour file " + (id + 1) + "...", () -> choose(null, false, f -> display.setupFile(table, f))));
		}
		if (display instanceof TileLayerRenderer) {
			TileSourceNames banks = TileLayerRenderer.tileSourceNames();
			JMenu bank = new JMenu("TVD bank");
			radio(bank, banks.names, core.videoMode, i -> {
				((TileLayerRenderer) display).selectBank(i);
				// the cells hold raw bytes without their layout: redraw them all
				machine.flush();
			});
			view.add(bank);
		}
		bar.add(view);

		JMenu debug = new JMenu("Debug");
		OptionList debugs = Machine.configFor(9);
		debug.add(item(debugs.labels[0], () -> machine.monitor.show()));
		debug.add(item("Memory editor...", machine::showDebugNotice));
		JMenu trace = new JMenu("Trace");
		OptionList traces = Machine.configFor(10);
		for (int i = 0; i < traces.labels.length; i++) {
			if (traces.labels[i] == null) continue;
			int bit = i;
			// The box's own state is not passed on: the flag is toggled, and the logged word
			// follows toggleFlag's result.
			trace.add(check(traces.labels[i], machine.isFlagSet(bit), on -> {
				boolean clear = machine.toggleFlag(bit);
				HexUtil.log("TRACE", traces.labels[bit] + (clear ? " off" : " on"));
			}));
		}
		debug.add(trace);
		bar.add(debug);

		JMenu help = new JMenu("Help");
		help.add(item("Manual", machine::showStub));
		bar.add(help);
		return bar;
	}

	private static JMenuItem item(String label, Runnable action) {
		JMenuItem i = new JMenuItem(label);
		i.addActionListener(e -> action.run());
		return i;
	}

	private static JCheckBoxMenuItem check(String label, boolean on, java.util.function.Consumer<Boolean> action) {
		JCheckBoxMenuItem i = new JCheckBoxMenuItem(label, on);
		i.addActionListener(e -> action.accept(i.isSelected()));
		return i;
	}

	private static void radio(JMenu menu, String[] labels, int selected, java.util.function.IntConsumer action) {
		ButtonGroup group = new ButtonGroup();
		for (int i = 0; i < labels.length; i++) {
			int index = i;
			AbstractButton b = new JRadioButtonMenuItem(labels[i], i == selected);
			b.addActionListener(e -> action.accept(index));
			group.add(b);
			menu.add(b);
		}
	}

	/** Asks for a file and hands it to action. */
	private void choose(FileFilter filter, boolean save, java.util.function.Consumer<File> action) {
		// The dialog opens in the working directory, not in the settings file's folder.
		JFileChooser chooser = new JFileChooser(new File("."));
		if (filter != null) chooser.setFileFilter(filter);
		int r = save ? chooser.showSaveDialog(this) : chooser.showOpenDialog(this);
		if (r == JFileChooser.APPROVE_OPTION) action.accept(chooser.getSelectedFile());
		// Focus goes back to the screen whether the dialog was approved or cancelled, so keys
		// reach the decoder again.
		screen.requestFocusInWindow();
	}
}
