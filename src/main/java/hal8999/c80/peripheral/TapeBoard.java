/*
 * Logs itself as an unconnected bus device and, through readTapeData, turns a T88 tape image into
 * calls on a TapeWriter. readTapeData checks the byte range and opens the file. parseTapeStream
 * checks the signature, skips to the start offset and walks tags made of a 2-byte type and a
 * 2-byte body size. Length tags become gaps, spaces and marks, and data tag bytes are copied to
 * the writer. Consecutive data tags join into one block, which goes to CmtAnalyzer when a tag of
 * another type follows.
 */
package hal8999.c80.peripheral;

import hal8999.emu.Device;
import hal8999.device.tape.CmtAnalyzer;
import hal8999.device.tape.TapeWriter;
import hal8999.util.HexUtil;
import hal8999.util.TapeException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * バス用の未接続ボード。T88形式テープイメージの読み込み処理も持つ。
 */
public final class TapeBoard implements Device {

	TapeBoard() {}


	/**
	 * 未接続状態。
	 * @param dummy 未使用
	 */
	public TapeBoard(byte dummy) { HexUtil.log("BUS", "== Null Board =="); }


	/** ベースクラスからのオーバーライド */
	public String describe() { return "BUS : == NC =="; }


	/**
	 * T88形式のテープイメージを読み込み、データをwriterへ渡す。
	 * @param writer 出力先
	 * @param file テープイメージ
	 * @param start 読み込み開始位置
	 * @param end 読み込み終了位置（-1でファイル末尾）
	 * @return 空文字列
	 * @throws TapeException 読み込みに失敗した場合
	 */
	public static String readTapeData(
							TapeWriter writer, File file, long start, long end)
													throws TapeException {
		long length = file.length();
		if (length < 24L)
			throw new TapeException("T88Util", "No Data / File Not Found", file);
		// The first 24 bytes are never parsed as tags; the error message shows the last byte of
		// the range.
		if (start < 24L) start = 24L;
		if (end == -1L) end = length;
		if (end > length) end = length;
		if (end <= start)
			throw new TapeException("T88Util", "Illegal Parameter",
							"Start : " + start
							+ "\nEnd : " + (end - 1L),
							file);

		String dir = file.getParent();
		String name = file.getName();
		BufferedInputStream in = null;
		try {
			in = new BufferedInputStream(new FileInputStream(file));
			return parseTapeStream(writer, in, start, end, name, dir);
		} catch (IOException x) {
			throw new TapeException("T88Util", x, file);
		} catch (TapeException x) {
			throw new TapeException(x, file);
		} finally {
			// The writer is closed on success and on failure; an error closing the input is only
			// logged.
			writer.close();
			if (in != null) {
				try {
					in.close();
				} catch (IOException x) {
					HexUtil.logError("T88Util", x);
				}
			}
		}
	}

	private static void fail(String msg) throws TapeException {
		throw new TapeException("T88Util", msg);
	}

	// CMT転送時のデータ取得シーケンスを開始位置までスキップしてから解析開始
	private static String parseTapeStream(TapeWriter writer,
					BufferedInputStream in, long start, long end, String name, String dir)
								throws TapeException, IOException {
		String result = "";	// 戻り値（常に空文字列）
		long rawCount = 0L;
		// Only a block's first data tag is copied into buffers[0], up to that buffer's length.
		// Joined tags only add to d.
		int[][] buffers = CmtAnalyzer.createBuffers();
		int[] head = buffers[0];
		int bodyLength = 0;

		// ヘッダ先頭4バイトを確認してから開始位置まで読み飛ばす
		if (readLittleEndian(in, 4) != 0x382d4350
						 || !skipBytes(in, start - 4L))
			fail("Bad T88 File");

		int t = 0;	// ブロックの属性
		int w = 0;	// データタグの通し番号
		int p = 0;	// 連結したデータタグの数
		int d = 0;	// 連結したデータの合計長

		do {
			// A tag that starts at end or beyond is not read: the parse ends there as at the end tag.
			int type = start < end ? readLittleEndian(in, 2) : 0;
			if (type == -1) fail("Bad T88 File");

			// A pending block is emitted once any non-data tag is read, including the end tag.
			// With w = 3 and p = 2, the header names tags 1 to 3.
			if (type != 0x101 && bodyLength > 0) {
				String header;
				if (p == 0)
					header = "DataTag#" + HexUtil.pad(w, 3);
				else
					header = "DataTag#" + HexUtil.pad(w - p, 3)
						  + "-" + HexUtil.pad(w, 3);
				writer.addEntry(CmtAnalyzer.analyze(
							buffers,
							bodyLength, d, t, header));
				bodyLength = 0;
			}

			int body = start < end ? readLittleEndian(in, 2) : 0;	// 本体サイズ
			if (body == -1) fail("Bad T88 File");
			// start counts the 4 header bytes; each case adds the bytes it consumes.
			start += 4L;

			switch (type) {
			case 0x0000:				// 解析終了コード
				if (rawCount == 0L) fail("No CMT Data");
				return result;

			case 0x0100:				// 長さを持つタグ
			case 0x0102:
			case 0x0103:
				// The first 4 body bytes are skipped and the next 4 hold the length; lengths of 47
				// or less are dropped.
				if (!skipBytes(in, 4L)) fail("Bad T88 File");
				int sample = readLittleEndian(in, 4);
				if (sample == -1) fail("Bad T88 File");
				if (sample > 47) {
					switch (type) {
					case 0x102 : writer.writeSpace(sample); break;
					case 0x103 : writer.writeMark(sample); break;
					default    : writer.writeGap(sample); break;
					}
				}
				start += body;
				break;

			case 0x0101:				// データタグ
				if (!skipBytes(in, 4L)) fail("Bad T88 File");
				if (!skipBytes(in, 4L)) fail("Bad T88 File");
				int size = readLittleEndian(in, 2);	// データ部の長さ
				if (size == -1) fail("Bad T88 File");
				int marker = in.read();
				if (marker == -1) fail("Bad T88 File");

				// Bits 4-5 both set add 0x100, or 0x200 when bit 6 is set. Bits 2-3 of 01, 10 or
				// 00 add 0x20, 0x10 or 0x30. Bit 0 of the next byte adds 1, otherwise 2. So 0x34
				// followed by 0x01 gives 0x121.
				t = 0;
				if ((marker & 0x0030) == 0x0030) {
					t |= ((marker & 0x0040) == 0x0040) ? 0x200 : 0x100;
				}
				switch (marker & 0x000c) {
				case 0x0004 : t |= 0x20 ; break;
				case 0x0008 : t |= 0x10 ; break;
				case 0x0000 : t |= 0x30 ; break;
				}
				marker = in.read();
				if (marker == -1) fail("Bad T88 File");

				if ((marker & 0x01) == 0x01) {
					t |= 1;
				} else {
					t |= 2;
				}

				// 8 skipped bytes, the size and two marker bytes make 12, so start now points at
				// the data, which addLabel records.
				start += 12L;
				if (bodyLength == 0) {	// 新しいブロックの先頭
					writer.setFormat(t);
					writer.addLabel(name, dir, start);
					for (int i = 0; i < size; i++) {
						int b = in.read();
						if (b == -1) fail("Bad T88 File");
						writer.write(b);
						// Only the first head.length bytes are kept.
						if (bodyLength < head.length)
							head[bodyLength++] = b;
						rawCount++;
					}
					d = size;
					p = 0;
				} else {		// 直前のブロックに連結
					// Joined bytes skip head, but t is still replaced, so analyze gets the last
					// joined tag's attribute.
					for (int i = 0; i < size; i++) {
						int b = in.read();
						if (b == -1) fail("Bad T88 File");
						writer.write(b);
						rawCount++;
					}
					d += size;
					p++;
				}
				w++;
				start += size;
				break;
			default:
				// Other tag types are skipped by their body size.
				if (!skipBytes(in, body)) fail("Bad T88 File");
				start += body;
				break;
			}
		} while (true);
	}

	private static boolean skipBytes(BufferedInputStream in, long length)
												throws IOException {
		// A length of zero or less succeeds without reading.
		for (long l = 0L; l < length; l++) {
			if (in.read() == -1) return false;
		}
		return true;
	}

	private static int readLittleEndian(BufferedInputStream in, int length)
												throws IOException {
		int result = 0;
		for (int i = 0; i < length; i++) {
			int b = in.read();
			if (b == -1) return -1;
			// Byte i lands at bits 8i, so bytes 0x01 0x01 give 0x101; the end of the stream gives
			// -1.
			result |= (b << (i << 3));
		}
		return result;
	}

}
