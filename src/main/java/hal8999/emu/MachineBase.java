package hal8999.emu;

import hal8999.c80.Core;
import hal8999.c80.peripheral.OptionBoard;
import hal8999.c80.peripheral.PrinterBoard;
import hal8999.c80.peripheral.TapeBoard;
import hal8999.c80.tape.Computer;
import hal8999.c80.tape.Decoder;
import hal8999.emu.cpu.scmp.Monitor;
import hal8999.emu.video.Device;

/**
 * Runs a machine on its own thread: a reset, then execute(), whose frames end in syncFrame.
 * syncFrame keeps x1 at wall-clock speed (the sound engine ends a frame after 10 quanta of 1/600
 * s, so 60 frames a second), and serves pause and reset requests between frames.
 */
public abstract class MachineBase implements Computer {

	private static final long FRAME_NANOS = 1000000000L / 60;

	protected final Core core;
	protected final SoundEngine sound;
	protected Monitor monitor;
	/** Cleared to end the current frame's loop. */
	protected volatile boolean keepRunning = true;
	protected volatile boolean running;
	/** The keyboard is active from the start. */
	protected boolean autoStart = true;
	/** Paused: the thread waits between frames. */
	protected volatile boolean halted;
	/** Speed: -1 is x1/2, 0 x1, 1 x2 ... 6 x64. */
	protected volatile int speedShift;
	protected Device screen;
	protected Decoder inputDecoder;
	protected TapeDevice[] tapeDevices;
	protected Display displayDevice;

	private volatile int resetRequest = -1;
	private long nextFrame;

	protected MachineBase(Core core, SoundEngine sound) {
		this.core = core;
		this.sound = sound;
		sound.machine = this;
	}

	protected abstract void onReset(boolean coldStart);

	protected abstract void execute();

	/** Starts the machine thread with a cold reset; frames go to screen. */
	public final void start(Device screen) {
		this.screen = screen;
		Thread t = new Thread(() -> {
			onReset(true);
			nextFrame = System.nanoTime();
			execute();
		}, "machine");
		t.setDaemon(true);
		t.start();
	}

	/** Ends the machine thread after the current frame. */
	public final void stop() {
		running = false;
		keepRunning = false;
		synchronized (this) {
			notifyAll();
		}
	}

	/** Resets the machine between frames. */
	public final synchronized void reset(boolean cold) {
		resetRequest = cold ? 1 : 0;
		keepRunning = false;
		notifyAll();
	}

	protected final Core timerBase() {
		return core;
	}

	/** Puts the board the option value names (OPT, PRN or BUS) into a slot. */
	public void setSlotOption(int slot, Object value) {
		hal8999.emu.Device board;
		if ("PRN".equals(value)) board = new PrinterBoard((byte) 0);
		else if ("BUS".equals(value)) board = new TapeBoard((byte) 0);
		else board = new OptionBoard((byte) 0);
		core.deviceSlots[slot] = board;
	}

	/** Ends a frame: serves pause and reset, then waits for the frame's wall-clock end. */
	protected final void syncFrame() throws InterruptedException {
		synchronized (this) {
			while (halted && resetRequest < 0 && running) wait();
		}
		int r = resetRequest;
		if (r >= 0) {
			resetRequest = -1;
			onReset(r == 1);
			// then execute's start: onReset switched the decoder off
			inputDecoder.setActive(autoStart);
		}
		long now = System.nanoTime();
		nextFrame += FRAME_NANOS;
		long wait = nextFrame - now;
		if (wait > 0) {
			Thread.sleep(wait / 1000000, (int) (wait % 1000000));
		} else if (wait < -10 * FRAME_NANOS) {
			// Too far behind (a pause, a slow host): start counting again from now.
			nextFrame = now;
		}
		keepRunning = true;
	}

	public void pause() {
		halted = true;
		keepRunning = false;
	}

	/** Resumes after pause; with reset, a warm reset comes first. */
	public synchronized void resume(boolean reset) {
		if (reset) resetRequest = 0;
		halted = false;
		nextFrame = System.nanoTime();
		notifyAll();
	}

	/** Option id on or off: its bit in core.optionFlags. Returns the value set. */
	protected boolean handleOption(int id, boolean value) {
		core.optionFlags = value ? core.optionFlags | 1 << id : core.optionFlags & ~(1 << id);
		return value;
	}

	/** Speed list index (Machine.configFor(8)): 0 is x1/2, 1 is x1 ... 7 is x64. */
	public final void setSpeed(int index) {
		speedShift = index - 1;
	}
}
