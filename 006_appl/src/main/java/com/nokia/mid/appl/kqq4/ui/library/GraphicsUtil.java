/*
 * Static MIDP drawing helpers: wrapping and drawing text inside a box, drawing a sub-rectangle of
 * an image through the clip, nearest-neighbour scaling, reading a stream into a byte array, and
 * turning the palette of PNG bytes gray while keeping the file decodable. drawWrappedText takes
 * its rows from wrapText. fixPngChunks uses scrambleChunk and a CRC-32 table built once when the
 * class loads. saveClip and restoreClip store a Graphics clip in a ClipState and put it back.
 */
package com.nokia.mid.appl.kqq4.ui.library;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * UI工具类
 */
public final class GraphicsUtil {

	private GraphicsUtil() {
	}

	/**
	 * 在指定边界画多行文本
	 */
	public static void drawWrappedText(Graphics g, String str, Font font, int color, int x, int y, int width, int height, int lineheight) {

		if (str == null) {
			return;
		}
		Font oldF = g.getFont();
		Font f;
		if (font == null) {
			f = oldF;
		} else {
			f = font;
			g.setFont(f);
		}

		g.setColor(color);
		int rowHeight = f.getHeight() + lineheight;
		Vector rowStrs = wrapText(str, f, width);

		// 设置行数
		int lines = rowStrs.size() <= height / rowHeight ? rowStrs.size() : height / rowHeight;

		// Only as many rows as fit are drawn. For example, height 50 with rowHeight 14 allows 50 /
		// 14 = 3 rows, and any later rows are dropped.
		for (int i = 0; i < lines; i++) {
			String drawTxtErr = new String((char[]) rowStrs.elementAt(i));
			TextRenderer.drawString(drawTxtErr, x, y + (i - 0) * rowHeight, Graphics.TOP | Graphics.LEFT, g);
		}

		g.setFont(oldF);
	}

	/**
	 * Splits str into char[] rows no wider than width. A newline ends a row and is dropped. A
	 * visible ASCII character that would overflow moves the break to just after the nearest space
	 * or non-ASCII character in the row, if there is one. Any other overflow breaks right at that
	 * character. An empty string gives an empty Vector, and a trailing newline adds no empty row.
	 */
	public static Vector wrapText(String str, Font f, int width) {

		Vector result = new Vector(5);

		int lineWidth = 0;
		int characterWidth = 0;
		int index = 0;
		int startOfLine = 0;

		char[] y = str.toCharArray();
		char[] aline = null;

		for (; index < y.length; index++) {
			if (y[index] == 10) {
				aline = new char[index - startOfLine];
				lineWidth = 0;
				System.arraycopy(y, startOfLine, aline, 0, aline.length);
				result.addElement(aline);
				startOfLine = index + 1;
				continue;
			} else {
				characterWidth = f.charWidth(y[index]);
				if (lineWidth + characterWidth > width && y[index] > ' ' && y[index] < 127) {
					// 超出宽度且当前字符是可见的ASCII字符时，才回退到上一个分隔字符
					for (int x = index - 1; x > startOfLine; x--) {
						if (y[x] <= ' ' || y[x] >= 127) {
							// The last character in a line must be a
							// whitespace.
							index = x + 1;
							break;
						}
					}
				}
				lineWidth += characterWidth;
				// After a backtrack, lineWidth still holds the overflowing width, so this branch
				// cuts the row at the new index. For "ab cd" where d overflows, index moves to 3
				// and the row is "ab ".
				if (lineWidth > width) {
					// line breaking
					aline = new char[index - startOfLine];
					System.arraycopy(y, startOfLine, aline, 0, aline.length);

					result.addElement(aline);

					lineWidth = 0;
					startOfLine = index;
					// Steps back so the loop increment lands on startOfLine and measures that
					// character again as the start of a new row with width 0.
					index--;
					continue;
				} else if (index == y.length - 1) {
					// end of the string value
					aline = new char[index + 1 - startOfLine];
					System.arraycopy(y, startOfLine, aline, 0, aline.length);
					result.addElement(aline);
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Doubles the buffer from 128 bytes whenever it is full and reads until read returns 0 or -1,
	 * then trims to the bytes read.
	 */
	public static byte[] readAll(InputStream is) throws IOException {
		byte[] data = null;
		int len = 0;
		int bytesRead;
		do {
			if (data == null || len == data.length) {
				byte[] newData = (data == null) ? new byte[128] : new byte[data.length * 2];
				if (data != null) {
					System.arraycopy(data, 0, newData, 0, data.length);
				}
				data = newData;
			}
			// Reads into the free tail of the buffer. A 300-byte stream grows it from 128 to 256
			// to 512, and the result is trimmed to 300.
			bytesRead = is.read(data, len, data.length - len);
			if (bytesRead > 0) {
				len += bytesRead;
			}
		} while (bytesRead > 0);
		byte[] shrunkenData = new byte[len];
		System.arraycopy(data, 0, shrunkenData, 0, len);
		return shrunkenData;
	}

	public static void fixPngChunks(byte[] rawData) {
		// Offset 8 skips the PNG signature. Each chunk is then a 4-byte big-endian length, a
		// 4-byte type, the data and a 4-byte CRC, so a chunk that is not PLTE is skipped by len +
		// 8 bytes after its type. Only the first PLTE chunk is changed, and the loop stops after
		// it.
		int ptr = 8;

		while (ptr + 12 < rawData.length) {
			// Get chunk size.
			int len = ((rawData[ptr] & 0xff) << 24) | ((rawData[ptr + 1] & 0xff) << 16) | ((rawData[ptr + 2] & 0xff) << 8) | (rawData[ptr + 3] & 0xff);
			ptr += 4;

			if (rawData[ptr] == 'P' && rawData[ptr + 1] == 'L' && rawData[ptr + 2] == 'T' && rawData[ptr + 3] == 'E') {
				ptr += 4;

				scrambleChunk(rawData, ptr, ptr + len);

				// Fix checksum.
				int crc = crc32(rawData, ptr - 4, len + 4);
				// The CRC covers the type and the data (len + 4 bytes from ptr - 4) and is written
				// big-endian right after the data, as PNG requires.
				rawData[ptr + len] = (byte) (crc >> 24);
				rawData[ptr + len + 1] = (byte) (crc >> 16);
				rawData[ptr + len + 2] = (byte) (crc >> 8);
				rawData[ptr + len + 3] = (byte) crc;

				break;
			} else {
				// Skip chunk.
				ptr += len + 8;
			}
		}
	}

	/** Turns the RGB triplets of a range of bytes into gray. */
	private static void scrambleChunk(byte[] rawData, int start, int end) {
		// Each step takes one RGB triplet and writes (r + 2g + b) / 4 to all three bytes. For
		// example, 200, 100, 0 gives 400 >>> 2 = 100.
		for (int i = start; i < end; i += 3) {
			int v = (rawData[i] & 0xff) + 2 * (rawData[i + 1] & 0xff) + (rawData[i + 2] & 0xff);
			v = v >>> 2;
			rawData[i + 2] = rawData[i + 1] = rawData[i] = (byte) v;
		}
	}

	static int[] crcTable;
	static {
		crcTable = new int[256];

		for (int i = 0; i < 256; i++) {
			int c = i;
			for (int j = 0; j < 8; j++) {
				if ((c & 1) != 0) {
					c = 0xedb88320 ^ (c >>> 1);
				} else {
					c = c >>> 1;
				}
			}
			crcTable[i] = c;
		}
	}

	/** Computes a CRC32 checksum of a range of bytes. */
	private static int crc32(byte[] data, int offset, int len) {
		// Table-driven CRC-32 with the reflected polynomial 0xEDB88320: start from all ones, fold
		// in one byte per lookup, and invert at the end.
		int crc = 0xffffffff;
		for (int i = offset; i < offset + len; i++) {
			crc = crcTable[(crc ^ data[i]) & 0xff] ^ (crc >>> 8);
		}
		return ~crc;
	}

	/**
	 * 在指定的 左上角,长,宽的剪切范围中,绘制图像
	 * 
	 * @param image
	 *            图片
	 * @param x
	 *            剪切的左上角x坐标
	 * @param y
	 *            剪切的左上角y坐标
	 * @param imageX
	 *            image要被剪切的点x坐标
	 * @param imageY
	 *            image要被剪切的点y坐标
	 * @param width
	 *            剪切宽度
	 * @param height
	 *            剪切高度
	 * @param anchor
	 *            绘制锚点
	 * @param gr
	 *            画布
	 */
	public static void drawImageAligned(Image image, int x, int y, int imageX, int imageY, int width, int height, int anchor,
			Graphics gr) {
		// The old clip is restored after drawing. clipRect intersects with it, so the drawn area
		// never goes past the old clip.
		int oldClipX = gr.getClipX();
		int oldClipY = gr.getClipY();
		int oldClipWidth = gr.getClipWidth();
		int oldClipHeight = gr.getClipHeight();

		switch (anchor) {
		case Graphics.HCENTER | Graphics.VCENTER:
			gr.clipRect(x - width / 2, y - height / 2, width, height);
			x -= imageX + width / 2;
			y -= imageY + height / 2;
			break;
		case Graphics.HCENTER | Graphics.TOP:
			gr.clipRect(x - width / 2, y, width, height);
			x -= imageX + width / 2;
			y -= imageY;
			break;
		// Anchors other than the two centred ones are treated as TOP | LEFT. Shifting by imageX,
		// imageY puts that image point at the clip corner. For example, x = 10 and imageX = 32
		// draw the image at -22, so its column 32 shows at 10.
		default:
			gr.clipRect(x, y, width, height);
			x -= imageX;
			y -= imageY;
			break;
		}

		gr.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);

		gr.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
	}

	/**
	 * Scales an image using nearest neighbor.
	 * 缩放图像, 原位图不会变
	 */
	public static Image scaleImage(Image image, int newWidth, int newHeight) {
		// Returns the same Image when the size already matches. Otherwise it scales in two passes:
		// columns into an intermediate image of newWidth x height, then rows into the result.
		int width = image.getWidth();
		int height = image.getHeight();

		if (width == newWidth && height == newHeight) {
			return image;
		}

		Image intermediate = Image.createImage(newWidth, height);
		Graphics g = intermediate.getGraphics();

		// 将图像水平拉伸到目标宽度
		int offset = (width << 16) / newWidth;
		// The source step per destination pixel is in 16.16 fixed point, starting half a step in.
		// For example, width 4 to newWidth 8 gives offset 32768 and source columns 0, 0, 1, 1, 2,
		// 2, 3, 3.
		int xpos = offset / 2;
		for (int i = 0; i < newWidth; i++) {
			g.setClip(i, 0, 1, height);
			g.drawImage(image, i - (xpos >> 16), 0, Graphics.TOP | Graphics.LEFT);
			xpos += offset;
		}

		Image result = Image.createImage(newWidth, newHeight);
		g = result.getGraphics();

		// 将图像垂直拉伸到目标高度
		offset = (height << 16) / newHeight;
		int ypos = offset / 2;
		for (int i = 0; i < newHeight; i++) {
			g.setClip(0, i, newWidth, 1);
			g.drawImage(intermediate, 0, i - (ypos >> 16), Graphics.TOP | Graphics.LEFT);
			ypos += offset;
		}

		return result;
	}

	/** 解析id */
	public static int parseId(String input) {
		// Returns the value only for 10001 through Integer.MAX_VALUE. Other numbers such as
		// "10000" give -1, and text that is not a number gives -2, so callers can test result > 0.
		try {
			long value = Long.parseLong(input);
			if (value > 10000 && value <= Integer.MAX_VALUE) {
				return (int) value;
			} else {
				return -1;
			}
		} catch (NumberFormatException e) {
		}
		return -2;
	}

	/** 保存画布的剪切区域 */
	public static ClipState saveClip(Graphics g) {
		return new ClipState(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
	}

	/** 恢复画布的剪切区域 */
	public static void restoreClip(ClipState cs, Graphics g) {
		g.setClip(cs.x, cs.y, cs.width, cs.height);
	}
}
