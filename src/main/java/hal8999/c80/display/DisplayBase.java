/*
 * Holds the state that display subclasses share: the palette tables, the pixel array given to the
 * output device, and the per-cell dirty keys. The constructor calls setup first because
 * selectTable fills dirty, and then loads palette file 0 and selects it. Colours are read from
 * activeTable by index: 0 is the background, 7 the foreground and 8 the off colour. selectTable,
 * onRefresh and attach all reset dirty, so the next draw repaints every cell.
 */
package hal8999.c80.display;

import hal8999.c80.Core;
import hal8999.emu.video.Device;
import hal8999.emu.Display;

import java.io.File;
import java.util.Arrays;

/**
 * 映像出力の共通部分。配色テーブルと描画先のピクセル配列を管理する。
 */
public abstract class DisplayBase extends Display {

	private static final String[] LABELS = new String[] { "CRT:1", "CRT:2" };

	/**
	 * Nine default ARGB colours with full alpha, given to openFile; the array's length sizes the
	 * tables that setupFile creates.
	 */
	private static final int[] COLORS = new int[] {
				0xff000000, 0xff0000ff, 0xffff0000, 0xff00ff00, 0xffffff00,
				0xff00ffff, 0xffff00ff, 0xffffffff, 0xff404040
	};


	Device output;

	int[] memory;			// 表示データを読み出す配列
	int[] glyphRows;		// フォントの各行（1ビット左シフト済み）

	private int[][] tables;
	int[] activeTable;		// 最後に取り込まれた（＝その時点で有効な）配色設定
	int foreground, background;
	private int colorOff;

	private boolean attached;
	private int width, height;
	int[] pixels;
	int[] dirty;


	DisplayBase(Core core, int[] memory) {
		width = core.screenWidth;
		height = core.screenHeight;

		this.memory = memory;
		// Slot 0 is the fallback in loadTable; slot 1 is allocated only by setupFile.
		tables = new int[2][];
		tables[0] = new int[9];			// 既定のテーブル
		setup(core);
		setupFile(0, core.files[0]);
		onRefresh(true);
	}

	abstract void setup(Core core);


	public void onRefresh(boolean manual) {
		if (attached)
			output.setBackground(background);
		clearDirty();
	}



	/** エミュレーターの終了処理 */
	public final void exit() {
		if (output == null) return;
		output.detach();
		output = null;
	}


	public final void attach(Device d) {
		if (!attached) {
			// Only the first attach allocates pixels; a later, different device receives the
			// existing array through detachPixels and becomes the output.
			pixels = new int[width * height];
			d.attachPixels(pixels, background);
			output = d;
			attached = true;
		} else if (d != output) {
			d.detachPixels(pixels, background, false);
			output = d;
		}
		clearDirty();
	}


	/**
	 * -1 differs from any key built from a non-negative memory byte, so every cell repaints.
	 */
	final void clearDirty() { Arrays.fill(dirty, -1); }



	/**
	 * スキャンライン単位の描画処理。
	 * 経過サイクル数を受け取り、調整後のサイクル数を返す。
	 */
	public abstract int draw(int count);


	/**
	 * 配色設定を読み込み、そのテーブルを選択する。
	 * @param id テーブル番号
	 */
	public File setupFile(int id, File file) {
		// id must be 0 or 1, as LABELS and tables have two slots; the table is selected whatever
		// openFile returns.
		if (tables[id] == null)
			tables[id] = new int[COLORS.length];
		File success = openFile(LABELS[id], id, file, COLORS);
		selectTable(id);
		return success;
	}

	/** 変更はテーブルの再選択時に反映される */
	protected final void setTableEntry(int id, int index, int value) {
		tables[id][index] = value;
	}


	/** @param id テーブル番号 */
	public final void selectTable(int id) {
		loadTable(id);
		clearDirty();
	}

	/** テーブルを取り込み、主要な色を取り出す */
	void loadTable(int id) {
		// A missing table falls back to slot 0; the three main colours are copied out here.
		activeTable = tables[id] == null ? tables[0] : tables[id];
		background = activeTable[0];
		foreground = activeTable[7];
		colorOff = activeTable[8];
	}


	/** @return trueならbackground、falseならcolorOff */
	public final int getColor(boolean index) {
		return index ? background : colorOff;
	}

	/** 既定では値をそのまま返す */
	public int remap(int index) { return index; }


	public void onFrame() {}


	public void onSelect(int index) {}


	/**
	 * @param f イメージファイル
	 */
	public final void saveImage(File f) {
		if (!attached) return;
		output.saveImage(f);
	}

	/**
	 * @param f ダンプファイル
	 */
	public final void saveDump(File f, int index, int param) {
		if (!attached) return;
		output.saveDump(f, index, param);
	}




	public abstract void setInverted(boolean invert);


}
