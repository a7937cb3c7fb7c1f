package hal8999.emu;

import hal8999.c80.Core;
import hal8999.util.HexUtil;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

/**
 * Samples the attached board once per audio sample of the elapsed CPU time, and plays the
 * samples' high byte when an audio line opens. It also ends the machine's frames: one frame is
 * ten quanta.
 */
public final class SoundEngine {

	private static final int QUANTA_PER_FRAME = 10;

	MachineBase machine;
	private final Core core;
	/** 1/64 clock periods per sample. */
	private final int unitsPerSample;
	private PortHandler handler;
	private int elapsed;
	private final byte[] buffer;
	private int fill;
	private int quanta;
	private SourceDataLine line;

	public SoundEngine(Core core) {
		this.core = core;
		int rate = core.audioConfig[1];
		unitsPerSample = (int) (((long) core.cpuClock << 6) / rate);
		buffer = new byte[rate / 50];
		if (isEnabled()) {
			try {
				AudioFormat format = new AudioFormat(rate, 8, 1, true, false);
				line = AudioSystem.getSourceDataLine(format);
				line.open(format, rate / 10);
				line.start();
			} catch (Exception | LinkageError e) {
				HexUtil.log("SOUND", "no audio line: " + e.getMessage());
				line = null;
			}
		}
	}

	public boolean isEnabled() {
		return core.audioConfig[0] != 0;
	}

	/** True while an audio line plays. */
	public boolean isActive() {
		return line != null;
	}

	public void attach(PortHandler handler) {
		this.handler = handler;
	}

	PortHandler handler() {
		return handler;
	}

	/** Samples the board for n elapsed units and keeps the samples to play; returns n. */
	public int sync(int n) {
		elapsed += n;
		while (elapsed >= unitsPerSample) {
			elapsed -= unitsPerSample;
			int v = handler.readWordLatched(unitsPerSample);
			if (fill < buffer.length) buffer[fill++] = (byte) (v >> 8);
		}
		return n;
	}

	/** Samples the board for n elapsed units without playing; returns n. */
	public int syncIdle(int n) {
		elapsed += n;
		while (elapsed >= unitsPerSample) {
			elapsed -= unitsPerSample;
			handler.readWord(unitsPerSample);
		}
		return n;
	}

	/** Plays the quantum's samples (sound option on), never blocking. */
	public void execute() {
		if (line != null && (core.optionFlags & 1) != 0) {
			line.write(buffer, 0, Math.min(fill, line.available()));
		}
		fill = 0;
		endQuantum();
	}

	public void beginIdle(boolean halt) {
		fill = 0;
	}

	public void idleTick(boolean halt) {
		fill = 0;
		endQuantum();
	}

	private void endQuantum() {
		if (++quanta >= QUANTA_PER_FRAME) {
			quanta = 0;
			machine.keepRunning = false;
		}
	}

	/** A frame ended early (debugger) or on time: the next frame starts its count afresh. */
	public void endFrame() {
		quanta = 0;
	}

	/** A machine reset: the board too starts afresh. */
	public void clear() {
		elapsed = 0;
		fill = 0;
		if (handler != null) handler.reset();
		if (line != null) line.flush();
	}

	public void exit() {
		if (line != null) {
			line.close();
			line = null;
		}
	}
}
