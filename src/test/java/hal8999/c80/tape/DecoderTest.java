/*
 * Checks the keyboard decoder three ways: typed characters leaving as serial frames through the
 * keyboard-cassette interface's port, held keys answering a row-select byte like a key matrix, and
 * tape input on a Machine driving the sense B bit that a one-instruction ROM reads. Time moves
 * only through tick() and pollBit(), so each result follows from the number of calls made. The
 * decoder must be switched on with setActive(true) before key events count.
 */
package hal8999.c80.tape;

import static org.junit.jupiter.api.Assertions.*;

import hal8999.c80.Core;
import hal8999.c80.Settings;
import hal8999.c80.display.BitListener;
import hal8999.device.io.signal.SignalPort;
import hal8999.emu.SoundEngine;
import hal8999.emu.cpu.scmp.Ins8060;

import java.awt.event.KeyEvent;
import java.io.File;
import javax.swing.JPanel;
import org.junit.jupiter.api.Test;

class DecoderTest {

	static KeyEvent key(int id, int code, char c) {
		return new KeyEvent(new JPanel(), id, 0, 0, code, c);
	}

	@Test
	void typedKeyGoesOutAsASerialFrameAndAKeyWhileBusyIsDropped() throws Exception {
		Core core = Settings.core(Settings.dir());
		core.baudRate = 110;
		boolean[] line = {false};
		SignalPort port = new SignalPort() {
			public void setLevel(boolean level) { line[0] = level; }
		};
		// With bitPeriod 100, each pollBit(50, 0) covers half a bit, which is why the expected
		// string has two characters for most bits.
		KeyboardCassetteInterface kci = new KeyboardCassetteInterface(core, port, new BitListener(core));
		kci.bitPeriod = 100;
		Decoder d = new Decoder(core, kci);
		d.setActive(true);
		// Switching the decoder on puts the line high, the level it rests at between frames.
		assertTrue(line[0]);
		d.keyTyped(key(KeyEvent.KEY_TYPED, KeyEvent.VK_UNDEFINED, 'A'));
		d.keyTyped(key(KeyEvent.KEY_TYPED, KeyEvent.VK_UNDEFINED, 'B'));
		// Two ticks hand 'A' to the interface; 'B' is typed while 'A' is still pending and never
		// shows up on the line.
		d.tick();
		d.tick();
		StringBuilder s = new StringBuilder();
		// The 19 samples read 'A' as the expected string lays it out: one low sample of the start
		// bit, then two per data bit and two for the high stop bit.
		for (int i = 0; i < 19; i++) {
			kci.pollBit(50, 0);
			s.append(line[0] ? 1 : 0);
		}
		// A key sent once the stop bit is on the line waits until the stop bit is complete.
		d.keyTyped(key(KeyEvent.KEY_TYPED, KeyEvent.VK_UNDEFINED, 'C'));
		d.tick();
		// Three more samples: one more high stop-level sample, then the low start of 'C'.
		for (int i = 0; i < 3; i++) {
			kci.pollBit(50, 0);
			s.append(line[0] ? 1 : 0);
		}
		// start bit, 0x41 LSB first, stop bit, two polls a bit; 'B' came while 'A' was going out
		assertEquals("0110000000000110011" + "100", s.toString());
	}

	@Test
	void matrixKeysAnswerTheSelectedRowsAndStayDownLongEnough() throws Exception {
		Core core = Settings.core(Settings.dir());
		Decoder d = new Decoder(core, run -> {});
		d.setActive(true);
		d.keyPressed(key(KeyEvent.KEY_PRESSED, KeyEvent.VK_A, 'a'));
		d.keyPressed(key(KeyEvent.KEY_PRESSED, KeyEvent.VK_ENTER, '\n'));
		// A shifted key may be released as another character: the key code decides.
		d.keyPressed(key(KeyEvent.KEY_PRESSED, KeyEvent.VK_COMMA, '<'));
		d.keyReleased(key(KeyEvent.KEY_RELEASED, KeyEvent.VK_COMMA, ','));
		d.keyReleased(key(KeyEvent.KEY_RELEASED, KeyEvent.VK_ENTER, '\n'));
		// Row selects are active low: 0xFE selects row 0, where A answers with bit 1 low. Enter
		// and comma were released just before and still answer. With 0x00 every row is selected,
		// and the answer 0x6D has bits 1, 4 and 7 low.
		assertEquals(0xFD, d.decode(0xFE));
		assertEquals(0xFF, d.decode(0xFD));
		assertEquals(0x7F, d.decode(0xF7));
		assertEquals(0x6D, d.decode(0x00));
		d.keyReleased(key(KeyEvent.KEY_RELEASED, KeyEvent.VK_A, 'a'));
		// One tick after A's release it still answers; after 200 more ticks no key does.
		d.tick();
		assertEquals(0xFD, d.decode(0xFE));
		for (int i = 0; i < 200; i++) d.tick();
		assertEquals(0xFF, d.decode(0x00));
		// An inactive decoder answers 0xFF whatever is held.
		d.setActive(false);
		assertEquals(0xFF, d.decode(0x00));
	}

	@Test
	void tapeInputDrivesTheSenseLineInsteadOfTheKeyboard() throws Exception {
		File dir = Settings.dir();
		// Reset starts execution at 0x0001, so the single run() in senseB executes the 0x06 there,
		// CSA, which copies the status into AC (register 4).
		Settings.rom(dir, "csa.rom", 4096, 0x08, 0x06);
		Core core = Settings.core(dir, "rom.0=csa.rom");
		Machine m = new Machine(core, new SoundEngine(core));
		KeyboardCassetteInterface kci = (KeyboardCassetteInterface) MachineTest.field(m, "keyboardCassette");
		Ins8060 cpu = (Ins8060) MachineTest.field(m, "cpu");
		// While the tape is switched in, the level passed to pollBit shows up as sense B. Once it
		// is switched out, a level of 0 no longer reaches sense B, which stays at 0x20.
		m.setTapeIn(true);
		kci.pollBit(64, 0);
		assertEquals(0, senseB(cpu));
		kci.pollBit(64, 1);
		assertEquals(0x20, senseB(cpu));
		m.setTapeIn(false);
		kci.pollBit(64, 0);
		assertEquals(0x20, senseB(cpu));
	}

	/** Runs the ROM's CSA and returns sense B as read. */
	static int senseB(Ins8060 cpu) {
		cpu.reset();
		cpu.run();
		return cpu.getRegister(4) & 0x20;
	}
}
