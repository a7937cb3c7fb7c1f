/*
 * Models a 64 KB map with ROM at the bottom and an I/O block at 0x1C00-0x1FFF. The constructor
 * loads two BIOS images, sets 0x2000-0x3FFF and the I/O block to 0xFF, and snapshots the result.
 * CPU writes to the I/O block go to a separate shadow array instead of data, and a write to 0x1C00
 * also sets the output latch. Reads of 0x1C00 pass the shadow value through the decoder and keep
 * the result in data. Map ids 0x06 and 0x07 show the read side and the written side of the I/O
 * block.
 */
package hal8999.c80.memory;

import hal8999.emu.OutputLatch;
import hal8999.emu.device.bus.MemoryBlock;
import hal8999.c80.Core;
import hal8999.c80.tape.Decoder;

/** COMKIT8062 のメモリ構成 */
public final class Model8062Memory extends BiosMemory {

	private Decoder decoder;
	private OutputLatch latch;
	/**
	 * Values written to the I/O block, indexed by full address; only 0x1C00-0x1FFF is ever written
	 * or read.
	 */
	private int[] shadow;

//##################################################
//## コンストラクタ
//##################################################

	/** コンストラクタ */
	public Model8062Memory( Core sys, int[] ram, Decoder dec, OutputLatch lch ){
		// The order matters: shadow must exist before restore, which this class overrides to clear
		// it. The 0xFF fills must also come before saveBackup, so that restore brings them back.
		super( ram );
		loadImages( sys );

		// BIOS ROM 読み込み
		loadImage( "BIOS[R_82]", data, 0x0000, 0x1800, sys.romFiles[5], sys.romOffsets[5] );
		loadImage( "BIOS[USR0]", data, 0x1800, 0x800, sys.romFiles[1], sys.romOffsets[1] );

		// 0x2000-0x3FFF は 0xFF
		for( int ix = 0x2000; ix < 0x4000; ix++ ) data[ix] = 0xFF;

		// I/O 書き込み値の保持領域
		shadow = new int[0x10000];
		for( int ix = 0x1C00; ix < 0x2000; ix++ ) data[ix] = 0xFF; // 1k

		// 初期状態を保存
		saveBackup( );

		// デバイス参照
		decoder = dec;
		latch = lch;

		// リストア
		restore( true );
	}

	/** 状態を復帰 */
	public final void restore( boolean init ){
		// Runs after the array copy so the reset below is not overwritten; data[0x1C00] is set to
		// 0xFF even when init is false.
		super.restore( init );

		// シャドウ初期化
		if( init ){
			for( int m1 = 0x1C00, me = 0x2000; m1 < me; m1++ ){
				shadow[m1] = 0;
			}
		}

		// I/O 1C00h を初期化
		data[0x1C00] = 0xFF;
	}

	/** アドレス指定でメモリのバイトデータを読み込む (デバッガ用) */
	protected final int peek( int ad ){
		// Reading 0x1C00 changes data: the decoded value is kept there, so map id 0x06 shows the
		// last value read. peek does this as well.
		if( ad != 0x1C00 ) return data[ad];

		// I/O 1C00h はデコーダ経由
		return data[ad] = decoder.decode( shadow[ad] );
	}

	/** アドレス指定でメモリのバイトデータを読み込む */
	protected final int read( int ad ){
		if( ad != 0x1C00 ) return data[ad];

		// I/O 1C00h はデコーダ経由
		return data[ad] = decoder.decode( shadow[ad] );
	}

	/** アドレス指定でメモリにデータを書き込む */
	protected final void store( int ad, int dt ){

		// 出力先に応じて書き込む
		switch( ad >>> 10 ){

		// BIOSを参照(ROM)
		case 0x0:
		// Cases are 1 KB blocks of the address; for example, 0x1C00>>>10 is 7 and 0x4800>>>10 is
		// 0x12. Blocks 0x0-0x6 are 0x0000-0x1BFF and ignore writes.
		case 0x1:
		case 0x2:
		case 0x3:
		case 0x4:
		case 0x5:
		case 0x6: return;

		// 出力デバイスへ転送
		case 0x7: {
			// (0x1C00 - 0x1FFF) : 1kb
			shadow[ad] = dt;

			// 1C00h --> printer
			if( ad == 0x1C00 ){
				// Only 0x1C00 reaches the latch. data is never written for this block, so reads of
				// 0x1C01-0x1FFF keep returning the startup 0xFF.
				latch.data = dt;
			}
			break;
		}

		// 書き込み不可
		case 0x8:
		case 0x9:
		case 0xA:
		case 0xB:
		case 0xC:
		case 0xD:
		case 0xE:
		case 0xF:
			// Blocks 0x8-0xF are 0x2000-0x3FFF, which stay at the 0xFF fill.
			return;

		// 0x4000-0x47FF
		case 0x10:
		case 0x11: data[ad] = dt; return;

		// 0x4800-0x4FFF
		case 0x12:
		case 0x13: data[ad] = dt; return;

		// その他はメインメモリ
		default: data[ad] = dt; break;
		}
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
			int[] blk = MemoryBlock.create( 0x0000, 0xFFFF, off, len );
			System.arraycopy( data, off, blk, 0, len );
			return blk;
		}

		// ページ
		default: {
			int wd = (map - 0x10) << 12, ed = wd | 0xFFF;
			int[] blk = MemoryBlock.create( wd, ed, off, len );

			int px = 0;
			for( int mx = off, mi = mx + blk.length; mx < mi; mx++ ){
				blk[px++] = data[mx];
			}
			return blk;
		}}
	}

	/** マップ表を返す */
	public final int[][] getMapTable( ){
		// Sixteen 4 KB pages make up the 0x10000 entries. Rows are not in id order (0x05 comes
		// after 0x07), and getMapNames lists its names in the same row order.
		return new int[][]{
			{0x00, 0x10000, 0x1}, // 全領域 (読み込み)
			{0x01, 0x10000, 0x1}, // 全領域 (書き込み)
			{0x02, 0x01000, 0x1}, // ROM (0x0000-0x0FFF)
			{0x03, 0x00800, 0x1}, // ROM (0x1000-0x17FF)
			{0x04, 0x00400, 0x1}, // USER ROM
			{0x06, 0x00400, 0x1}, // I/O READ
			{0x07, 0x00400, 0x1}, // I/O WRITE
			{0x05, 0x00800, 0x1}, // VRAM
			{0x10, 0x01000, 0x10}, // ページ
		};
	}

	/** マップの名称を取得する */
	public final String[] getMapNames( ){
		return new String[]{

			// 全領域
			"COMKIT8062 : Current Map (Read)",
			"COMKIT8062 : Current Map (Write)",

			// bios
			"COMKIT8062 : ROM         (0x0000-0x0FFF)",
			"COMKIT8062 : ROM         (0x1000-0x17FF)",
			"USER       : ROM         (0x1800-0x1BFF)",

			// I/O
			"COMKIT8062 : I/O (Read)  (0x1C00-0x1FFF)",
			"COMKIT8062 : I/O (Write) (0x1C00-0x1FFF)",

			// VRAM
			"COMKIT8062 : VRAM        (0x4000-0x47FF)",

			// PAGE
			"COMKIT8062 : PAGE",
		};
	}

	/** ページ読み込み */
	public final int readMap( int[] buff, int map ){
		switch( map ){

		// 全領域．shadow指定あり
		case 0x00:
		case 0x01: return copyAll( buff, map == 0x01 );

		// ROM (0x0000-0x0FFF)
		case 0x02: {
			System.arraycopy( data, 0x0000, buff, 0, buff.length );
			return 0x0000;
		}

		// ROM (0x1000-0x17FF)
		case 0x03: {
			System.arraycopy( data, 0x1000, buff, 0, buff.length );
			return 0x1000;
		}

		// USER ROM
		case 0x04: {
			System.arraycopy( data, 0x1800, buff, 0, buff.length );
			return 0x1800;
		}

		// VRAM
		case 0x05: {
			System.arraycopy( data, 0x4000, buff, 0, buff.length );
			return 0x4000;
		}

		// I/O 読み込み値
		case 0x06: {
			// Id 0x06 copies data, which holds the values last returned by reads; id 0x07 copies
			// shadow, which holds the values last written.
			System.arraycopy( data, 0x1C00, buff, 0, buff.length );
			return 0x1C00;
		}

		// I/O 書き込み値 (shadow)
		case 0x07: {
			System.arraycopy( shadow, 0x1C00, buff, 0, buff.length );
			return 0x1C00;
		}

		// ページ
		default: {
			if( (map < 0x10) || (map >= 0x20) ){
				java.util.Arrays.fill( buff, 0xA5 );
				return 0x0000;
			}

			int ad = ((map - 0x10) << 12);
			System.arraycopy( data, ad, buff, 0, buff.length );
			return ad;
		}}
	}

	/** 全領域を取得 */
	protected final int copyAll( int[] buff, boolean adjust ){
		// copy all
		System.arraycopy( data, 0x0000, buff, 0, buff.length );

		// 1kbだけ差し替え
		if( !adjust ) return 0x0000;
		// This copy needs buff to reach 0x2000 entries, so id 0x01 requires a buffer of at least 8
		// KB.
		System.arraycopy( shadow, 0x1C00, buff, 0x1C00, 0x400 );
		return 0x0000;
	}

	/** ページ書き込み */
	public final boolean writeMap( int map, int[] dt, int off, int len ){
		switch( map ){

		// 全領域
		case 0x00:
		case 0x01: return writeRange( dt, off, len );

		// ROM (0x0000-0x0FFF)
		case 0x02: {
			System.arraycopy( dt, off, data, off, len );
			return false;
		}

		// ROM (0x1000-0x17FF)
		case 0x03: {
			System.arraycopy( dt, off, data, 0x1000 + off, len );
			return false;
		}

		// USER ROM
		case 0x04: {
			System.arraycopy( dt, off, data, 0x1800 + off, len );
			return false;
		}

		// VRAM
		case 0x05: {
			System.arraycopy( dt, off, data, 0x4000 + off, len );
			return false;
		}

		// I/O
		case 0x06: return false;
		case 0x07: return false;

		// ページ
		default: {
			if( (map < 0x10) || (map >= 0x20) ) return false;
			switch( map - 0x10 ){

			// 0x1000-0x1BFF のみ書き込む
			case 0x01: {
				// Page 0x11 writes only its first 0xC00 entries, which leaves the I/O block
				// unchanged; off=0xB00 with len=0x200 is cut to len=0x100.
				if( off < 0xC00 ){
					if( (off + len) > 0xC00 ) len = 0xC00 - off;
					System.arraycopy( dt, off, data, 0x1000 + off, len );
				}
				return false;
			}

			// 0x2000-0x2FFF (対象外)
			case 0x02: return false;

			// 0x3000-0x3FFF (対象外)
			case 0x03: return false;

			// 通常メモリ
			default: {
				System.arraycopy( dt, off, data, ((map - 0x10) << 12) + off, len );
				return false;
			}}
		}}
	}

	/** 範囲指定で書き込み */
	protected final boolean writeRange( int[] dt, int off, int len ){

		// 0x0000-0x1BFF はそのまま書き込む
		if( (0x1C00 > off) ){
			// Splits the range at 0x1C00 and 0x4000, copies the first and last bands and skips the
			// middle one. For example, off=0x1B00 with len=0x1000 copies 0x100 entries, skips
			// 0xF00 and returns.
			int nb = copyOverlap( dt, off, 0x1C00, data, off, len );
			if( (len -= nb) == 0 ) return false;
			off += nb;
		}

		// 0x1C00-0x3FFF は書き込まずに読み飛ばす
		if( (0x4000 > off) ){
			// With null arrays, copyOverlap only measures the part below 0x4000: off=0x3F00 with
			// len=0x200 skips 0x100 entries and copies the rest from 0x4000.
			int nb = copyOverlap( null, off, 0x4000, null, off, len );
			if( (len -= nb) == 0 ) return false;
			off += nb;
		}

		// 残りをコピー
		System.arraycopy( dt, off, data, off, len );
		return false;
	}

	/** 重なる部分をコピー */
	private static int copyOverlap( int[] src, int soff, int mlen, int[] dst, int doff, int rlen ){

		// 開始位置が後ろ
		int ca, cb;
		// Counts the entries from soff that lie below the limit mlen. It returns the whole rlen if
		// it fits, otherwise mlen-soff, or 0 when soff is at or past the limit.
		if( (ca = mlen - soff) <= 0 ) return 0;
		cb = ((soff + rlen) <= mlen) ? rlen : ca;

		// コピー
		if( (src != null) && (dst != null) ){
			System.arraycopy( src, soff, dst, doff, cb );
		}
		return cb;
	}
}
