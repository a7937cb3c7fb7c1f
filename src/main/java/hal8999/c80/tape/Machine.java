/*
 * Builds and runs one of three single-board machines around an INS8060 CPU, choosing the model
 * from which ROM files are set. Models 0 and 1 use a keyboard-cassette interface with a tape
 * codec, and model 2 uses a serial board, a cassette reader and a CRT display. The constructor
 * wires memory, CPU, display, input decoder and tape devices into the base-class fields. execute
 * then runs the frame loop: it steps the CPU or the monitor, passes cycle counts through display
 * and sound, and ticks sound and decoder every cycleQuantum cycles, keeping the leftover in
 * cycleCarry. Reset, option, key and file-transfer calls act on these same shared components.
 */
package hal8999.c80.tape;

import hal8999.c80.Core;
import hal8999.c80.display.BitListener;
import hal8999.c80.display.CrtDisplay;
import hal8999.c80.display.DisplayBase;
import hal8999.c80.display.TileLayerRenderer;
import hal8999.c80.peripheral.ReaderBoard;
import hal8999.c80.peripheral.SerialBoard;
import hal8999.c80.memory.BiosMemory;
import hal8999.c80.memory.Model8061Memory;
import hal8999.c80.memory.Model8062Memory;
import hal8999.c80.port.ControlPort;
import hal8999.c80.port.FloatingPort;
import hal8999.c80.port.NullPort;
import hal8999.emu.MachineBase;
import hal8999.emu.PortHandler;
import hal8999.emu.SoundEngine;
import hal8999.emu.TapeDevice;
import hal8999.emu.Timer;
import hal8999.emu.cpu.scmp.Ins8060;
import hal8999.emu.cpu.scmp.Monitor;
import hal8999.device.tape.TapeWriter;
import hal8999.util.HexUtil;
import hal8999.util.OptionList;

import java.io.File;

public final class Machine extends MachineBase {

	/**
	 * Created only for models 0 and 1 and null on model 2; onReset and execute test it to tell the
	 * models apart.
	 */
	private KeyboardCassetteInterface keyboardCassette;

	private int model;

	/**
	 * Cycles gathered toward the next quantum, kept between frames so a partial quantum is not
	 * lost.
	 */
	private int cycleCarry;
	/**
	 * Cycles between two sound and decoder ticks, fixed at construction.
	 */
	private final int cycleQuantum;

	private Ins8060 cpu;
	private Decoder decoder;
	private DisplayBase display;
	private Timer timer;
	private BiosMemory memory;
	private ImageFormats imageFormats;

	/**
	 * Option and trace bits; the CPU reads them through isFlagSet.
	 */
	private int flags;
	/**
	 * Whether sound reported activity on the latest frame; execute picks the active or idle path
	 * from it.
	 */
	private boolean tapeActivated;

	/**
	 * Returns the option list for a config type: 0 to 2 get seven unnamed entries, 8 a speed list
	 * from x1/2 to x64, 9 to 11 debug and trace lists, and any other type null.
	 */
	public static final OptionList configFor(int type) {
		OptionList config;
		switch (type) {
			case 9:
				config = new OptionList(
					new String[]{"Debug : Main CPU [#1]", null}, null, 255);
				break;
			case 10:
				config = new OptionList(
					new String[]{"Trace : GUI Thread - Keycode", "Trace : DEBUGGER - Register", null,
						"Trace : INT-03", null, null}, null, 255);
				break;
			case 11:
				config = new OptionList();
				break;
			case 8:
				config = new OptionList(new String[]{"x1/2", "x1", "x2", "x4", "x8", "x16", "x32", "x64"},
					(byte) 0);
				break;
			case 2:
			case 1:
			case 0:
				config = new OptionList(new String[]{null, null, null, null, null, null, null}, null, 1048575);
				break;
			default:
				config = null;
		}
		return config;
	}

	public static final int clockHz(Core core) {
		// Model 2, chosen by romFiles[5], runs at 3579333 Hz, and the other models at 4000000 Hz.
		return (core.romFiles[5] == null) ? 4000000 : 3579333;
	}

	/**
	 * Records the model on core and sets the is8060 and is8061 flags, so at most one of them is
	 * true and both are false for model 2.
	 */
	static private final int selectModel(Core core, int model) {
		core.model = model;
		core.is8060 = model == 0;
		core.is8061 = model == 1;
		return model;
	}

	/**
	 * The three branches repeat the same steps but differ in memory class, port device, display
	 * choice, baud rate and file filters; the shared tail then sets timing, sound, slot options,
	 * the monitor and the tape menu. ram is one 64K array handed to memory and to any display
	 * built on it.
	 */
	public Machine(Core core, SoundEngine owner) {
		super(core, owner);
		core.inputMode = 1;
		core.inputMap = null;
		int[] ram = new int[0x10000];
		imageFormats = new ImageFormats();
		PortHandler reader;
		TapeDevice[] tapes;
		// romFiles[5] selects model 2. Otherwise romFiles[4] selects model 1, and with neither set
		// the model is 0.
		if (core.romFiles[5] == null) {
			if (core.romFiles[4] == null) {
				this.model = selectModel(core, 0);
				if (core.title == null) {
					core.title = "COMKIT8060";
				}
				core.screenWidth = 256;
				core.screenHeight = 192;
				core.modelOptions = configFor(this.model);
				// Bits 1 to 15 of the incoming option flags are forced on before applyMask, and
				// the result is kept both on core and in flags.
				core.optionFlags = flags = core.modelOptions.applyMask(core.optionFlags | 0xfffe);
				core.auxDevice = null;

				core.tapeFilter = Decoder.fileFilter(1);
				core.baudRate = 110;
				TapeCodec cassette = new TapeCodec(core, TapeWriter.formatForBaud(core.baudRate));

				timer = new Timer(timerBase());
				memory = new BiosMemory(core, ram);
				cpu = new Ins8060(memory, new NullPort());
				// With displayMode 1 the tile renderer draws from the same ram as memory;
				// otherwise a BitListener is used and device slot 1 is emptied.
				if (core.displayMode == 1) {
					display = new TileLayerRenderer(core, ram);
				} else {
					core.deviceSlots[1] = null;
					display = new BitListener(core);
				}
				keyboardCassette = new KeyboardCassetteInterface(core, cpu, (BitListener) display);
				decoder = new Decoder(core, keyboardCassette);
				reader = new ReaderBoard(core, imageFormats, timer, cassette, keyboardCassette);

				tapes = new TapeDevice[]{cassette};
			} else {
				this.model = selectModel(core, 1);
				if (core.title == null) {
					core.title = "COMKIT8061";
				}
				core.screenWidth = 256;
				core.screenHeight = 192;
				core.modelOptions = configFor(this.model);
				core.optionFlags = flags = core.modelOptions.applyMask(core.optionFlags | 0xfffe);
				core.auxDevice = null;

				core.tapeFilter = Decoder.fileFilter(2);
				core.baudRate = 300;
				TapeCodec cassette = new TapeCodec(core, TapeWriter.formatForBaud(core.baudRate));

				timer = new Timer(timerBase());
				memory = new Model8061Memory(core, ram);
				cpu = new Ins8060(memory, new FloatingPort());
				if (core.displayMode == 1) {
					display = new TileLayerRenderer(core, ram);
				} else {
					core.deviceSlots[1] = null;
					display = new BitListener(core);
				}
				keyboardCassette = new KeyboardCassetteInterface(core, cpu, (BitListener) display);
				decoder = new Decoder(core, keyboardCassette);
				reader = new ReaderBoard(core, imageFormats, timer, cassette, keyboardCassette);

				tapes = new TapeDevice[]{cassette};
			}
		} else {
			this.model = selectModel(core, 2);
			if (core.title == null) {
				core.title = "ORANGE";
			}
			core.screenWidth = 256;
			core.screenHeight = 216;
			core.modelOptions = configFor(this.model);
			core.optionFlags = flags = core.modelOptions.applyMask(core.optionFlags | 0xfffe);

			// entry 3 of the display options is not available on this model
			OptionList displayOptions = core.displayOptions;
			// Entry 3 is hidden unless it is the default, and length drops only when the entry was
			// still enabled, so the count is lowered once.
			if (3 < displayOptions.labels.length && 3 != displayOptions.defaultIndex) {
				if (displayOptions.enabled[3]) {
					displayOptions.enabled[3] = false;
					displayOptions.length--;
				}
				// A selection left on the hidden entry falls back to the default unless
				// keepSelection is set.
				if (!displayOptions.keepSelection && 3 == displayOptions.selectedIndex) {
					displayOptions.selectedIndex = displayOptions.defaultIndex;
					displayOptions.selectedValue = displayOptions.value[displayOptions.selectedIndex];
				}
			}

			core.deviceSlots[1] = null;

			core.tapeFilter = Decoder.fileFilter(3);
			core.auxFilter = Decoder.fileFilter(4);
			CassetteReader cassette = new CassetteReader(core);
			timer = new Timer(timerBase());
			// On model 2 the decoder is given the machine itself instead of a keyboard-cassette
			// interface, and memory is built with this decoder and the timer.
			decoder = new Decoder(core, this);

			memory = new Model8062Memory(core, ram, decoder, timer);
			SerialBoard serialBoard;
			// The serial board serves as the tape reader and is also handed to the CPU twice,
			// beside the control port.
			reader = serialBoard = new SerialBoard(core, imageFormats, timer, cassette);

			cpu = new Ins8060(memory, new ControlPort(this,
					serialBoard,
					timer), serialBoard, serialBoard);
			display = new CrtDisplay(core, ram, cpu);

			tapes = new TapeDevice[]{cassette};
		}

		// The clock is scaled by 64 before dividing by 600; a cpuClock of 4000000 gives 256000000
		// / 600 = 426666.
		cycleQuantum = (core.cpuClock << 6) / 600;
		// Starts from whether sound is enabled; execute replaces it with sound.isActive on each
		// frame.
		tapeActivated = sound.isEnabled();

		sound.attach(reader);
		setSlotOption(1, core.slot1Option.selectedValue);
		setSlotOption(2, core.slot2Option.selectedValue);
		setSlotOption(3, core.slot3Option.selectedValue);

		monitor = new Monitor(cpu, memory, "c80", "INS8060 ");
		cpu.traced = this::isFlagSet;

		// each tape device owns a pair of menu entries; unused pairs are cleared
		int deviceCount = tapes.length;
		// deviceCount ends as the number of non-null tape devices.
		for (int i = 0; i < tapes.length; i++) {
			if (tapes[i] == null) {
				deviceCount--;
			}
		}
		// With no devices the menu is removed; otherwise core.tapeMenuItems must be non-null,
		// since its length is read.
		if (deviceCount == 0) {
			core.tapeMenuItems = null;
		} else {
			int slot = 0;
			// Pair i, i + 1 belongs to slot i / 2; with one cassette and four menu items, slot 0
			// is registered and items 2 and 3 are cleared.
			for (int i = 0; i < core.tapeMenuItems.length; i += 2) {
				if (slot < tapes.length && tapes[slot] != null) {
					tapes[slot].register(core, slot);
				} else {
					core.tapeMenuItems[i] = null;
					core.tapeMenuItems[i + 1] = null;
				}
				slot++;
			}
		}
		// The finished parts are published to the base-class fields only after all wiring is done.
		inputDecoder = decoder;
		tapeDevices = tapes;
		displayDevice = display;
	}

	/**
	 * Resets input and tape devices first, then display, CPU, timer, sound and memory; coldStart
	 * selects the log line and is passed on to display.reset and memory.restore.
	 */
	protected final void onReset(boolean coldStart) {
		HexUtil.println(coldStart ? "RESET.clear" : "RESET");

		decoder.setActive(false);
		// setRunning(false) clears the ready line, so it is set again here on models 0 and 1.
		if (keyboardCassette != null) {
			cpu.setReady(true);
		}
		if (tapeDevices != null) {
			for (int i = 0; i < tapeDevices.length; i++) {
				if (tapeDevices[i] != null) {
					tapeDevices[i].reset();
				}
			}
		}
		display.reset(coldStart);

		cpu.reset();
		timer.pending = false;
		sound.clear();
		memory.restore(coldStart);
	}

	/**
	 * Runs frames until running is cleared: each pass reads halted and speedShift, renders, takes
	 * one of four paths chosen by tracing and sound activity, then ends the sound frame and calls
	 * syncFrame. An InterruptedException ends the loop with a log entry, and the finally block
	 * shuts sound, display and decoder down on any exit.
	 */
	protected final void execute() {
		boolean halt;
		int division;
		running = true;

		// Input decoding starts only when autoStart is set.
		decoder.setActive(this.autoStart);

		try {
			while (running) {
				int carry;

				halt = this.halted;
				division = this.speedShift;
				display.setSpeed(division);
				if (keyboardCassette != null) {
					// Precedence makes this a shift by 6 - division: with division 0 the base
					// period is scaled by 64, with division 2 by 16.
					keyboardCassette.bitPeriod = (4000000
						/ keyboardCassette.clockRate)
						<< 6 - division;
				}
				{
					boolean tracing = monitor.isTracing();
					display.render(screen);
					// Sound activity chooses between the active calls (sync, execute) and the idle
					// ones (syncIdle, idleTick); the idle ones are also used whenever the machine
					// is halted.
					tapeActivated = sound.isActive();

					if (tracing) {
						// debugger stepping: stop as soon as the monitor reports the step done
						if (tapeActivated && halt == false) {

							carry = cycleCarry;
							int shift = division;
							// A quantum already owed from the previous frame is paid before any
							// new step.
							if (carry >= cycleQuantum) {
								carry -= cycleQuantum;
								sound.execute();
								decoder.tick();
							}

							// Cycles are scaled by speedShift: a negative shift multiplies the
							// requested count and a positive one divides it, so shift 1 turns 10
							// cycles into 5.
							if (shift == 0) {
								while (true) {
									int requested = monitor.nextStep();
									// sync may return a different count than requested; the
									// difference goes back to the CPU so its cycle total matches
									// the cycles used.
									int used = sound.sync(display.draw(requested));
									carry += used;
									cpu.adjustCycles(used - requested);

									// The step ends when the monitor reports it done or
									// keepRunning is cleared.
									if (monitor.isStepDone() || !keepRunning) {
										break;
									}

									if (carry >= cycleQuantum) {
										carry -= cycleQuantum;
										sound.execute();
										decoder.tick();
									}
								}
							} else if (shift < 0) {
								shift = -shift;
								while (true) {
									int requested = monitor.nextStep() << shift;
									int used = sound.sync(display.draw(requested));
									carry += used;
									cpu.adjustCycles(used - requested);

									if (monitor.isStepDone() || !keepRunning) {
										break;
									}

									if (carry >= cycleQuantum) {
										carry -= cycleQuantum;
										sound.execute();
										decoder.tick();
									}
								}
							} else {
								while (true) {
									int requested = monitor.nextStep() >>> shift;
									int used = sound.sync(display.draw(requested));
									carry += used;
									cpu.adjustCycles(used - requested);

									if (monitor.isStepDone() || !keepRunning) {
										break;
									}

									if (carry >= cycleQuantum) {
										carry -= cycleQuantum;
										sound.execute();
										decoder.tick();
									}
								}
							}
							// The leftover below one quantum carries into the next frame.
							cycleCarry = carry;
						} else {
							// The idle path tells sound whether the machine is halted, and the
							// decoder still ticks once per quantum.
							sound.beginIdle(halt);
							carry = cycleCarry;
							int shift = division;
							if (carry >= cycleQuantum) {
								carry -= cycleQuantum;
								sound.idleTick(halt);
								decoder.tick();
							}
							if (division == 0) {
								while (true) {
									int requested = monitor.nextStep();
									int used = sound.syncIdle(display.draw(requested));
									carry += used;
									cpu.adjustCycles(used - requested);

									if (monitor.isStepDone() || !keepRunning) {
										break;
									}

									if (carry >= cycleQuantum) {
										carry -= cycleQuantum;
										sound.idleTick(halt);
										decoder.tick();
									}
								}
							} else if (division < 0) {
								shift = -shift;
								while (true) {
									int requested = monitor.nextStep() << shift;
									int used = sound.syncIdle(display.draw(requested));
									carry += used;
									cpu.adjustCycles(used - requested);

									if (monitor.isStepDone() || !keepRunning) {
										break;
									}

									if (carry >= cycleQuantum) {
										carry -= cycleQuantum;
										sound.idleTick(halt);
										decoder.tick();
									}
								}
							} else {
								while (true) {
									int requested = monitor.nextStep() >>> shift;
									int used = sound.syncIdle(display.draw(requested));
									carry += used;
									cpu.adjustCycles(used - requested);

									if (monitor.isStepDone() || !keepRunning) {
										break;
									}

									if (carry >= cycleQuantum) {
										carry -= cycleQuantum;
										sound.idleTick(halt);
										decoder.tick();
									}
								}
							}
							cycleCarry = carry;
						}
						// With keepRunning cleared after a step, the non-tracing loops do no work
						// until it is set again.
						keepRunning = false;
					} else {
						if (tapeActivated && halt == false) {
							carry = cycleCarry;
							int shift = division;
							if (carry >= cycleQuantum) {
								carry -= cycleQuantum;
								sound.execute();
								decoder.tick();
							}

							if (shift == 0) {
								while (keepRunning) {
									int used;
									// The do-while runs at least one instruction and keeps going
									// until the carry reaches a quantum, then pays one quantum
									// with a sound and decoder tick; keepRunning is checked once
									// per quantum.
									do {
										int requested = cpu.run();
										used = sound.sync(display.draw(requested));
										cpu.adjustCycles(used - requested);
									} while ((carry += used) < cycleQuantum);

									carry -= cycleQuantum;
									sound.execute();
									decoder.tick();
								}
							} else {
								if (shift < 0) {
									shift = -shift;
									while (keepRunning) {
										int used;
										do {
											int requested = cpu.run() << shift;
											used = sound.sync(display.draw(requested));
											cpu.adjustCycles(used - requested);
										} while ((carry += used) < cycleQuantum);
										carry -= cycleQuantum;
										sound.execute();
										decoder.tick();
									}
								} else {
									while (keepRunning) {
										int used;
										do {
											int requested = cpu.run() >>> shift;
											used = sound.sync(display.draw(requested));
											cpu.adjustCycles(used - requested);
										} while ((carry += used) < cycleQuantum);
										carry -= cycleQuantum;
										sound.execute();
										decoder.tick();
									}
								}
							}
							cycleCarry = carry;
						} else {
							sound.beginIdle(halt);
							carry = cycleCarry;
							int shift = division;
							if (carry >= cycleQuantum) {
								carry -= cycleQuantum;
								sound.idleTick(halt);
								decoder.tick();
							}

							// Same layout as the active path, with the idle sound calls taking the
							// halt state.
							if (division == 0) {
								while (keepRunning) {
									int used;
									do {
										int requested = cpu.run();
										used = sound.syncIdle(display.draw(requested));
										cpu.adjustCycles(used - requested);
									} while ((carry += used) < cycleQuantum);

									carry -= cycleQuantum;
									sound.idleTick(halt);
									decoder.tick();
								}
							} else {
								if (division < 0) {
									shift = -shift;
									while (keepRunning) {
										int used;
										do {
											int requested = cpu.run() << shift;
											used = sound.syncIdle(display.draw(requested));
											cpu.adjustCycles(used - requested);
										} while ((carry += used) < cycleQuantum);

										carry -= cycleQuantum;
										sound.idleTick(halt);
										decoder.tick();
									}
								} else {
									while (keepRunning) {
										int used;
										do {
											int requested = cpu.run() >>> shift;
											used = sound.syncIdle(display.draw(requested));
											cpu.adjustCycles(used - requested);
										} while ((carry += used) < cycleQuantum);

										carry -= cycleQuantum;
										sound.idleTick(halt);
										decoder.tick();
									}
								}
							}
							cycleCarry = carry;
						}
					}
				}
				sound.endFrame();

				syncFrame();
			}
		} catch (InterruptedException e) {
			HexUtil.logError(null, e);
			return;
		} finally {
			sound.exit();
			display.exit();
			decoder.exit();
		}
	}

	/**
	 * Returns true when the key is consumed: keys are ignored while stopped, code -2 refreshes the
	 * display on press, and any other key pauses on press and resumes on release, the only case
	 * that returns false.
	 */
	public final boolean handleSpecialKey(int code, boolean press) {
		if (running == false) {
			return true;
		}
		if (code == -2) {
			if (press) {
				display.refresh();
			}
			return true;
		}
		if (press) {
			pause();
			return true;
		} else {
			resume(false);
			return false;
		}
	}

	public final void setRunning(boolean run) {
		if (running == false) {
			return;
		}
		// false holds the CPU by clearing its ready line. The call is ignored when the machine is
		// not running.
		cpu.setReady(run);
	}

	/**
	 * Option 3 goes to the display and value comes back unchanged; other ids return the base-class
	 * result.
	 */
	protected final boolean handleOption(int id, boolean value) {
		switch (id) {
			case 3:
				display.setOption(value);
				break;
			default:
				value = super.handleOption(id, value);
		}
		return value;
	}

	public final boolean isTapeActive() {
		return tapeActivated;
	}

	/**
	 * Flips bit bn and returns true when it is now clear; with flags 0 and bn 2, flags becomes 4
	 * and false is returned.
	 */
	public final boolean toggleFlag(int bn) {
		flags ^= 1 << bn;
		return (flags & (1 << bn)) == 0;
	}

	/** True while bit bn of the flags (a trace switch) is set. */
	public final boolean isFlagSet(int bn) {
		return (flags & (1 << bn)) != 0;
	}

	public final int readPort(int pr) {
		return display.readPort(pr);
	}

	public final void flush() {
		display.refresh();
	}

	/**
	 * Switches the keyboard-cassette interface between tape and keyboard input, zeroing the bit
	 * timer and shift register so a partly shifted character is dropped, and sets the CPU ready
	 * line. keyboardCassette exists only on models 0 and 1.
	 */
	public final void setTapeIn(boolean tapeIn) {
		HexUtil.log("TTY", tapeIn ? "TAPE IN" : "KEYBOARD");
		keyboardCassette.manualMode = tapeIn;
		keyboardCassette.bitTimer = 0;
		keyboardCassette.shiftRegister = 0;
		cpu.setReady(true);
	}

	/**
	 * Pauses and shows a fixed notice under the key Util:1.
	 */
	public final void showDebugNotice() {
		pause();
		HexUtil.showMessage("Util:1",
			"\u30c7\u30d0\u30c3\u30ac(\u30e1\u30e2\u30ea\u30a8\u30c7\u30a3\u30bf)\u3092\u3054\u5229\u7528\u304f\u3060\u3055\u3044");
	}

	public final void showStub() {
		pause();
		HexUtil.showMessage(null, "\u672a\u5b9f\u88c5");
	}

	/**
	 * Works on a full 64K copy of memory so loadImage may write anywhere, then writes back only
	 * the reported range; a result of 0x01000200 gives start 0x0200 and length 0x0100.
	 */
	public final File loadFile(File inPath) {
		pause();
		int[] buf = new int[0x10000];
		memory.copyTo(buf, 0);
		// low 16 bits: start address, high bits: length
		int len = Monitor.loadImage(null, buf, 0x00, inPath);
		memory.copyFrom(0, buf, len & 0xffff, len >>> 16);
		monitor.refresh();
		return inPath;
	}

	/**
	 * Mirrors loadFile: saveImage works on a full memory copy, and the range it returns is decoded
	 * the same way and written back.
	 */
	public final File saveFile(File outPath) {
		pause();
		int[] buf = new int[0x10000];
		memory.copyTo(buf, 0);
		int len = Monitor.saveImage(null, buf, 0x00, outPath);
		memory.copyFrom(0, buf, len & 0xffff, len >>> 16);
		monitor.refresh();
		return outPath;
	}
}
