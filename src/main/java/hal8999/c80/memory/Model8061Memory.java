/*
 * Gives the BIOS memory a 32 KB layout without address mirroring. The constructor reuses the
 * shared image loading, loads its own BIOS into 0x0000-0x0FFF, fills 0x8000-0xFFFF with 0xFF and
 * snapshots the result. CPU reads index data directly, writes reach only 0x1000-0x7FFF, and the
 * map methods expose the space as eight 4 KB pages.
 */
package hal8999.c80.memory;

import hal8999.emu.device.bus.MemoryBlock;
import hal8999.c80.Core;

import java.util.Arrays;

/** COMKIT8061 のメモリ構成 */
public final class Model8061Memory extends BiosMemory {

//##################################################
//## コンストラクタ
//##################################################

	/** コンストラクタ */
	public Model8061Memory( Core sys, int[] ram ){
		// The ram-only superclass constructor does no loading, so the load, fill and backup steps
		// here set this model's initial state.
		super( ram );
		loadImages( sys );

		// BIOS ROM 読み込み
		loadImage( "BIOS[R_81]", data, 0x0000, 0x1000, sys.romFiles[4], sys.romOffsets[4] );

		// 32k以上は 0xFF で埋める
		Arrays.fill( data, 0x8000, 0x10000, 0xFF );

		// 初期状態を保存
		saveBackup( );

		// リストア
		restore( true );
	}

	/** アドレス指定でメモリのバイトデータを読み込む (デバッガ用) */
	protected final int peek( int ad ){
		// No masking is applied, so ad must be within 0x0000-0xFFFF; reads above 0x7FFF see the
		// 0xFF fill.
		return data[ad];
	}

	/** アドレス指定でメモリのバイトデータを読み込む */
	protected final int read( int ad ){
		return data[ad];
	}

	/** アドレス指定でメモリにデータを書き込む */
	protected final void store( int ad, int dt ){

		// ROM領域
		if( ad < 0x1000 ) return;

		// 32k未満は書き込み可能
		if( ad < 0x8000 ) data[ad] = dt;
	}

//##################################################
//## マップ操作
//##################################################

	/** 指定したアドレスに対応するページ番号を取得 */
	public final int pageIndex( int ad ){
		return 0x10 + (ad >>> 12);
	}

	/** 指定したアドレスから始まるデータ配列を生成 */
	public final int[] getBlock( int map, int off, int len ){
		switch( map ){

		// メインメモリを参照
		case 0x20: {
			// Main memory here spans 0x0000-0x7FFF instead of the superclass's 16 KB.
			int[] blk = MemoryBlock.create( 0x0000, 0x7FFF, off, len );
			System.arraycopy( data, off, blk, 0, len );
			return blk;
		}

		// ページ
		default: {
			int wd = (map - 0x10) << 12, ed = wd | 0xFFF;
			int[] blk = MemoryBlock.create( wd, ed, off, len );
			if( blk == null ) return null;

			int px = 0;
			for( int mx = off, mi = mx + blk.length; mx < mi; mx++ ){
				blk[px++] = data[mx];
			}
			return blk;
		}}
	}

	/** マップ表を返す */
	public final int[][] getMapTable( ){
		// Eight 4 KB pages cover the 0x8000 entries of the first row.
		return new int[][]{
			{0x00, 0x8000, 0x01}, // 全領域
			{0x02, 0x1000, 0x01}, // ROM
			{0x10, 0x1000, 0x08}, // ページ
		};
	}

	/** マップの名称を取得する */
	public final String[] getMapNames( ){
		return new String[]{
			"COMKIT8061 : Current Map",
			"COMKIT8061 : ROM  (0x0000-0x0FFF)",
			"COMKIT8061 : PAGE",
		};
	}

	/** ページ読み込み */
	public final int readMap( int[] buff, int map ){
		switch( map ){

		// 全領域
		case 0x00: return copyAll( buff, map == 0x01 );

		// ROM
		case 0x02: {
			System.arraycopy( data, 0x0000, buff, 0, buff.length );
			return 0x0000;
		}

		// ページ
		default: {
			// Ids 0x10-0x17 map to base (id-0x10)*0x1000, so 0x17 reads from 0x7000. Any other id
			// fills the buffer with 0xA5.
			if( (map < 0x10) || (map >= 0x18) ){
				Arrays.fill( buff, 0xA5 );
				return 0x0000;
			}

			int ad = ((map - 0x10) << 12);
			System.arraycopy( data, ad, buff, 0, buff.length );
			return ad;
		}}
	}

	/** ページ書き込み */
	public final boolean writeMap( int map, int[] dt, int off, int len ){
		switch( map ){

		// 全領域
		case 0x00: return writeRange( dt, off, len );

		// ROM
		case 0x02: {
			// A direct array copy, so unlike store this can change the ROM area.
			System.arraycopy( dt, off, data, off, len );
			return false;
		}

		// ページ
		default: {
			if( (map < 0x10) || (map >= 0x18) ) return false;
			System.arraycopy( dt, off, data, ((map - 0x10) << 12) + off, len );
			return false;
		}}
	}
}
