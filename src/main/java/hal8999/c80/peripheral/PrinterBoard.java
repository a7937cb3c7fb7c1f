/*
 * A printer device that only logs when built with a byte argument and describes itself as not
 * connected.
 */
package hal8999.c80.peripheral;

import hal8999.emu.Device;
import hal8999.util.HexUtil;

/**
 * プリンタ用のボード。
 */
public final class PrinterBoard implements Device {

	PrinterBoard() {}


	/**
	 * @param dummy 未使用
	 */
	public PrinterBoard(byte dummy) { HexUtil.log("PRN", "== PRINTER =="); }


	/** ベースクラスからのオーバーライド */
	public String describe() { return "PRN : == NC =="; }


}
