/*
 * A device for an option slot with nothing connected: it logs a null board when built and
 * describes itself as not connected.
 */
package hal8999.c80.peripheral;

import hal8999.emu.Device;
import hal8999.util.HexUtil;

/**
 * オプション用の未接続ボード。
 */
public final class OptionBoard implements Device {

	OptionBoard() {}


	/**
	 * 未接続状態。
	 * @param dummy 未使用
	 */
	public OptionBoard(byte dummy) { HexUtil.log("OPT", "== Null Board =="); }


	/** ベースクラスからのオーバーライド */
	public String describe() { return "OPT : == NC =="; }


}
