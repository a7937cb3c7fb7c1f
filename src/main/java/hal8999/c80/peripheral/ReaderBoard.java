package hal8999.c80.peripheral;

import hal8999.c80.Core;
import hal8999.c80.tape.ImageFormats;
import hal8999.c80.tape.KeyboardCassetteInterface;
import hal8999.c80.tape.TapeInput;
import hal8999.emu.BoardBase;
import hal8999.emu.Bus;

/**
 * テープ入力を読み出しポートに中継する。
 */
public final class ReaderBoard extends BoardBase {

	private TapeInput source;
	private KeyboardCassetteInterface keyboard;
	private int lastValue;


	public ReaderBoard(Core core, ImageFormats formats,
					Bus bus, TapeInput source, KeyboardCassetteInterface keyboard) {
		super(core, formats, bus);
		int[] table = core.tableSets[0][0];
		this.source = source;
		this.keyboard = keyboard;
		// source must be assigned before this call, since setParam calls source.setVolume.
		setParam(0, table[0]);	// 音量の初期値
	}


	/**
	 * 読み出した値の上位バイトに、ビット0から求めた信号値を加えて返す。
	 */
	public int readWord(int p) {
		// Bits 8-15 of the source value pass through unchanged. Bit 0 goes through keyboard.pollBit
		// and encodeSample to form the low part.
		int value = source.read();
		return (value & 0x0000ff00)
			 + source.encodeSample(keyboard.pollBit(p, value & 1));
	}

	/** @see BoardBase#readWordLatched(int) */
	public int readWordLatched(int p) {
		// Same value as readWord, also kept for getLastValue.
		int value = source.read();
		lastValue = (value & 0x0000ff00)
				  + source.encodeSample(keyboard.pollBit(p, value & 1));
		return lastValue;
	}

	/** @see BoardBase#getLastValue() */
	public int getLastValue() { return lastValue; }


	/** @param p 0:音量 */
	public void setParam(int p, int value) {
		switch (p) {
		case 0:
			source.setVolume(value);
		}
	}


	/** ベースクラスからのオーバーライド */
	public String getParamName(int p) {
		switch (p) {
		case 0: return source.describe();
		}
		return null;
	}


}
