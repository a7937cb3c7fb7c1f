/*
 * Checks the sound engine's timing against a stub handler whose methods add up the time spans they
 * are given: sync() reads the board latched once per sample, syncIdle() through readWord, and a
 * frame ends after ten quanta, clearing the machine's keepRunning flag.
 */
package hal8999.emu;

import static org.junit.jupiter.api.Assertions.*;

import hal8999.c80.Core;
import hal8999.c80.Settings;
import hal8999.c80.tape.Machine;

import org.junit.jupiter.api.Test;

class SoundEngineTest {

	@Test
	void boardIsSampledOncePerSampleAndTenQuantaEndAFrame() throws Exception {
		Core core = Settings.core(Settings.dir(), "sound=off", "sampleRate=48000");
		SoundEngine sound = new SoundEngine(core);
		Machine machine = new Machine(core, sound);
		int[] calls = new int[2];
		sound.attach(new PortHandler() {
			public int readWord(int p) { calls[0] += p; return 0; }
			public int readWordLatched(int p) { calls[1] += p; return 0x1200; }
			public int getLastValue() { return 0; }
			public void setParam(int p, int value) {}
			public String getParamName(int p) { return null; }
		});
		// One sample at 48000 Hz is p = 256000000 / 48000 = 5333 units, so sync(3p + 5) covers
		// three samples and leaves 5 units over.
		int p = (4000000 << 6) / 48000;
		assertEquals(p * 3 + 5, sound.sync(p * 3 + 5));
		assertEquals(p * 3, calls[1]);
		// The 5 units left over count toward the next sample, idle or not.
		sound.syncIdle(p - 5);
		assertEquals(p, calls[0]);
		assertFalse(sound.isActive());
		// Nine idle quanta keep the machine running, and execute() supplies the tenth.
		for (int i = 0; i < 9; i++) sound.idleTick(false);
		assertTrue(machine.keepRunning);
		sound.execute();
		assertFalse(machine.keepRunning);
	}
}
