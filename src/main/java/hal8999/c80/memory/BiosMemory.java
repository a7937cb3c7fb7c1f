/*
 * Emulates a 16 KB address space kept in a shared 64K-entry int array, with a write-protected 4 KB
 * ROM at the bottom. The Core-taking constructor builds the initial image in this order: a base
 * file across the whole array, a bit-pattern overlay, optional 1 KB image slots, and then the
 * BIOS. It then snapshots the result so restore can return to it. CPU accesses mirror every
 * address into 0x0000-0x3FFF. The map methods copy the array by map id, and the tape methods hand
 * requests to a lazily created loader or to the disassembler.
 */
package hal8999.c80.memory;

import hal8999.emu.MemoryMap;
import hal8999.emu.device.bus.Disassembler;
import hal8999.emu.device.bus.Memory;
import hal8999.emu.device.bus.MemoryBlock;
import hal8999.emu.loader.Loader;
import hal8999.emu.loader.StandardLoader;
import hal8999.util.HexUtil;
import hal8999.c80.Core;

import java.io.File;

public class BiosMemory extends Memory implements MemoryMap {

	/**
	 * One int per byte address; the caller's ram array is assigned directly, and subclasses index
	 * it themselves.
	 */
	int[] data;
	private int[] backup;
	private Loader loader;

//##################################################
//## コンストラクタ
//##################################################

	/** コンストラクタ */
	public BiosMemory( Core sys, int[] ram ){
		this( ram );
		loadImages( sys );

		// BIOS ROM 読み込み
		loadImage( "BIOS[R_80]", data, 0x0000, 0x1000, sys.romFiles[0], sys.romOffsets[0] );

		// 初期状態を保存
		saveBackup( );

		// リストア
		restore( true );
	}

	BiosMemory( int[] ram ){
		data = ram;
	}

	final void loadImages( Core sys ){

		// BIOSロード
		loadImage( null, data, 0x0000, 0x10000, sys.romFiles[2], sys.romOffsets[2] );

		// 初期パターンを重ねる
		int hi = 0x69, lo = 0x96;
		// Each 128-entry run takes its mask from bits 8-9 of its start address, so the four masks
		// cycle every 1 KB; for example, ix=0x100 gives mm=0x5A and mr=0xA5. Even entries keep the
		// mm bits of the old value and OR in hi, and odd entries keep the mr bits and OR in lo.
		int[] mi = {0x55, 0x5A, 0xA5, 0xAA};
		for( int ix = 0x00, mm = 0; ix < 0x10000; ){
			int mr = 0xFF ^ (mm = mi[(ix & 0x300) >>> 8]);

			for( int fi = ix + 0x80; ix < fi; ix += 2 ){
				data[ix + 0] = hi | (data[ix + 0] & mm);
				data[ix + 1] = lo | (data[ix + 1] & mr);
			}
			// hi and lo switch between 0x69/0x96 and their complements after every 128-entry run.
			hi ^= 0xFF;
			lo ^= 0xFF;
		}

		// イメージロード (1kb 単位)
		String[] fl = sys.imageFiles;
		long[] fo = sys.imageOffsets;
		String nm = "INIT";
		if( fl != null ){
			for( int px = 0; px < fl.length; px++ ){
				if( fl[px] == null ) continue;
				// Size is counted from the slot's offset. A missing file has length 0, so an
				// offset past the end gives a negative size and the slot is skipped.
				int sz = (int)(new File( fl[px] ).length() - fo[px]);
				if( sz < 0 ) continue;

				// Rounds up to whole 1 KB blocks and clips to the slots that remain: 0xA01 bytes
				// gives ct=3, which is cut to 2 at px=62 of 64 slots.
				int ct = sz >>> 10;
				if( (sz % 0x400) > 0 ) ct++;
				if( px + ct > fl.length ) ct = fl.length - px;

				if( ct <= 1 ){
					HexUtil.log( nm +"[   "+ HexUtil.format( px, 2 ) +"]", fl[px] );
					if( ct == 0 ) continue;
				} else {
					HexUtil.log( nm +"["+ HexUtil.format( px, 2 ) +"-"+ HexUtil.format( px + ct - 1, 2 ) +"]", fl[px] );
				}
				// Slot px maps to address px*0x400, so a multi-block file spans the following
				// slots; a later non-null slot in that span is loaded after it.
				loadImage( nm, data, px << 10, ct << 10, fl[px], fo[px] );
			}
		}
	}

	final void saveBackup( ){
		if( backup == null ) backup = new int[0x10000];
		System.arraycopy( data, 0, backup, 0, 0x10000 );
	}


//##################################################
//## データの復元
//##################################################

	/** メモリ状態を復元 */
	public void restore( boolean init ){
		if( init ) System.arraycopy( backup, 0, data, 0, 0x10000 );
	}

	/** メモリ読み込み : デバッガ用 */
	protected int peek( int ad ){
		// Masks to 14 bits, so addresses mirror every 16 KB; for example, 0x5123 reads entry
		// 0x1123. Both branches read the same array.
		int ix = ad & 0x3FFF;

		// BIOSを参照(ROM)
		if( ix < 0x1000 ) return data[ix];

		// RAMを参照
		return data[ix];
	}

	/** メモリ読み込み */
	protected int read( int ad ){
		int ix = ad & 0x3FFF;

		// BIOSを参照(ROM)
		if( ix < 0x1000 ) return data[ix];

		// RAMを参照
		return data[ix];
	}

	/** メモリ書き込み */
	protected void store( int ad, int dt ){
		// Writes are masked like reads, so a store to 0x4800 lands on 0x0800 and is dropped as
		// ROM.
		int ix = ad & 0x3FFF;

		// BIOSを参照(ROM)
		if( ix < 0x1000 ) return;

		// 書き込み
		data[ix] = dt;
	}

//##################################################
//## マップ操作
//##################################################

	/** 指定された名称に対応する bank/map id を返す */
	public final int mapIdFromName( String name ){
		if( name.startsWith( "MAIN=" ) ) return 0x20;
		return -1;
	}

	/** 指定されたアドレスが含まれる page id を返す */
	public final int pageOf( int ad ){
		return 0x10 + (ad >>> 12);
	}

	/** 指定したアドレスに対応するページ番号 */
	public int pageIndex( int ad ){
		return 0x10 + (ad >>> 12);
	}

	/** ページ読み込み */
	public int[] getBlock( int map, int off, int len ){
		switch( map ){

		// メインメモリを参照
		case 0x20: {
			int[] blk = MemoryBlock.create( 0x0000, 0x3FFF, off, len );
			if( blk == null ) return null;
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
	public int[][] getMapTable( ){
		// Each row pairs a map id with a size and a count; the page row's 4 x 0x1000 covers the
		// same 16 KB as the first row.
		return new int[][]{
			{0x00, 0x4000, 0x01}, // 全領域
			{0x02, 0x1000, 0x01}, // ROM
			{0x10, 0x1000, 0x04}, // ページ
		};
	}

	/** マップの名称を取得する */
	public String[] getMapNames( ){
		return new String[]{
			"COMKIT8060 : Current Map",
			"COMKIT8060 : ROM  (0x0000-0x0FFF)",
			"COMKIT8060 : PAGE",
		};
	}

	/** ページ読み込み */
	public int readMap( int[] buff, int map ){
		// Returns the address the copied data starts at. copyAll gets false here because map is
		// 0x00 in that case.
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
			if( (map < 0x10) || (map >= 0x14) ){
				java.util.Arrays.fill( buff, 0xA5 );
				return 0x0000;
			}

			int ad = ((map - 0x10) << 12);
			System.arraycopy( data, ad, buff, 0, buff.length );
			return ad;
		}}
	}

	/** 全領域を取得 */
	protected int copyAll( int[] buff, boolean shadow ){
		System.arraycopy( data, 0x0000, buff, 0, buff.length );
		return 0x0000;
	}

	/** ページ書き込み */
	public boolean writeMap( int map, int[] dt, int off, int len ){
		// Every path returns false. ROM and page writes go straight into data, so unlike store
		// they can change 0x0000-0x0FFF.
		switch( map ){

		// 全領域
		case 0x00: return writeRange( dt, off, len );

		// ROM
		case 0x02: {
			System.arraycopy( dt, off, data, off, len );
			return false;
		}

		// ページ
		default: {
			if( (map < 0x10) || (map >= 0x14) ) return false;
			System.arraycopy( dt, off, data, ((map - 0x10) << 12) + off, len );
			return false;
		}}
	}

	/** 範囲指定で書き込み */
	protected boolean writeRange( int[] dt, int off, int len ){
		System.arraycopy( dt, off, data, off, len );
		return false;
	}

//##################################################
//## テープ操作
//##################################################

	/** ファイル転送 */
	public final int transferFile( String nm, int[] dt, int fm, File fz, int md ){
		switch( md ){

		// 任意ファイルを読み書き。
		case 0x06:
		case 0x07: {
			// The loader is created on first use and then shared with transferData.
			if( loader == null ) loader = new StandardLoader();
			return loader.transferFile( nm, dt, fm, fz );
		}}

		// 対応モードなし
		return 0;
	}

	/** 逆アセンブル */
	public final String disassemble( int[] dt, int ad, int bk, int sz, int md ){
		switch( md ){

		// ダンプ表示
		case 0x06: {
			int st = ad, ed = st + sz;
			StringBuffer sb = new StringBuffer( "addr : +0 +1 +2 +3 : - - - - - - - - - -;" ).append( "\n" );

			// 逆アセンブルモード
			while( st < ed ){
				// disassembleLine returns the next address, so the loop advances by each line's
				// length until it reaches ad+sz.
				st = Disassembler.disassembleLine( sb, dt, st, bk, true );
				sb.append( "\n" );
			}
			return sb.toString( );
		}}

		// 対応モードなし
		return null;
	}

	/** データ転送 */
	public final int transferData( int[] dt, String nm, int md ){
		switch( md ){

		// 任意ファイルを読み書き。
		case 0x06: {
			if( loader == null ) loader = new StandardLoader();
			return loader.transferData( dt, nm );
		}}

		// 対応モードなし
		return 0;
	}
}
