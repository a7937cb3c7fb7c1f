/*
 * Links a cassette to port reads and bit writes through a state machine: -1 idle, 0 reading, 1
 * writing. startTransfer enters reading and starts the motor. flushBit enters writing and sends
 * the number of reads since the previous flush as a pulse length. Reads return the cassette's bits
 * 8-15 or the toggling latch. Each read outside the idle state counts, and after more than
 * cycleLimit reads without a startTransfer or flushBit, the board goes idle and stops the motor.
 */
package hal8999.c80.peripheral;

import hal8999.c80.Core;
import hal8999.c80.tape.CassetteReader;
import hal8999.c80.tape.ImageFormats;
import hal8999.emu.BoardBase;
import hal8999.emu.Bus;
import hal8999.emu.Device;

/**
 * カセットの読み書きをポートアクセスに中継する。
 */
public final class SerialBoard extends BoardBase implements Device {

	private CassetteReader cassette;
	private int cycleLimit;
	private int count;
	private int state;
	/**
	 * Read result while writing; each flushBit toggles it between value and 0.
	 */
	private int latch;
	/**
	 * Level returned by the cassette's setVolume, used as the high latch level.
	 */
	private int value;
	/**
	 * Bit 4 of the last sample read while reading.
	 */
	public int flag;
	private int lastValue;


	public SerialBoard(Core core, ImageFormats formats,
					Bus bus, CassetteReader cassette) {
		super(core, formats, bus);
		int[] table = core.tableSets[0][0];
		// Number of reads allowed after the last startTransfer or flushBit before the motor stops.
		// A cpuClock of 4000000 gives 40000.
		cycleLimit = core.cpuClock / 100;
		state = -1;
		this.cassette = cassette;
		// cassette must be assigned before this call, since setParam calls setVolume on it.
		setParam(0, table[0]);	// パラメータ0の初期値
	}


	/**
	 * Returns to idle without switching the motor off.
	 */
	public void reset() { count = 0; state = -1; flag = 0; latch = 0x0000; }


	public int readWord(int p) {
		int result;
		if (state == -1) {
			result = 0;
		} else {
			if (state == 0) {
				int sample = cassette.read();
				flag = sample & 0x10;
				result = (sample & 0x0000ff00);
			} else {
				result = latch;
			}
			++count;

			if (count > cycleLimit) {
				state = -1;
				cassette.setMotor(false);
			}
		}
		return result;
	}

	/** @see BoardBase#readWordLatched(int) */
	public int readWordLatched(int p) {
		int result;
		if (state == -1) {
			result = 0;
		} else {
			if (state == 0) {
				int sample = cassette.read();
				flag = sample & 0x10;
				result = (sample & 0x0000ff00);
			} else {
				result = latch;
			}
			++count;

			if (count > cycleLimit) {
				state = -1;
				cassette.setMotor(false);
			}
		}
		lastValue = result;
		return result;
	}

	/** @see BoardBase#getLastValue() */
	public int getLastValue() { return lastValue; }


	/** @param p 0のみ有効 */
	public void setParam(int p, int value) {
		switch (p) {
		case 0:
			this.value = cassette.setVolume(value);
		}
	}


	/** ベースクラスからのオーバーライド */
	public String getParamName(int p) {
		switch (p) {
		case 0: return cassette.describe();
		}
		return null;
	}


	/**
	 * 読み出し状態に切り替え（必要ならモーターを起動し）、カウンタを
	 * クリアしてエッジフラグを返す。
	 */
	public int startTransfer() {
		if (state != 0x00) {
			state = 0x00;
			// The motor starts only on entry to reading; repeated calls just restart the count.
			cassette.setMotor(true);
		}
		count = 0;
		return cassette.consumeEdgeFlag();
	}


	/**
	 * 読み出し中でなければ書き込み状態にして直前からのカウントを出力し、
	 * 出力レベルを反転する。
	 */
	public void flushBit() {
		if (state == 0x00)		// 読み出し中は何もしない
			return;
		if (state == -1) {		// 初回は書き込み状態に切り替える
			state = 0x01;
			cassette.setMotor(true);
		}
		cassette.write(count);
		count = 0;
		latch = (latch == 0x00) ? value : 0x0000;
	}


}
