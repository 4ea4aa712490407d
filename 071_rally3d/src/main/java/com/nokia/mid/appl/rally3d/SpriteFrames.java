/*
 * Loads a sprite sheet and six frame rectangles, then draws one frame by clipping to its rectangle
 * and shifting the whole sheet under the clip. Each point passed to drawFrame is the frame's
 * bottom centre.
 */
package com.nokia.mid.appl.rally3d;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * スプライトの一覧である
 */
final class SpriteFrames {

	private short[] frameX, frameY, frameWidth, frameHeight;

	private Image image;

	/**
	 * 画像と 6 フレーム分の枠データ (16 ビットのリトルエンディアン) を読み込む
	 */
	SpriteFrames(String imagePath, String framePath) {
		frameX = new short[6];
		frameY = new short[6];
		frameWidth = new short[6];
		frameHeight = new short[6];
		image = RallyCanvas.loadImage(imagePath);
		try {
			InputStream is = getClass().getResourceAsStream(framePath);
			for (int i = 0; i < 6; i++) {
				// The file holds all six X values, then all Y values, widths and heights, each as
				// two bytes, low byte first.
				frameX[i] = (short) (is.read() + (is.read() << 8));
			}
			for (int i = 0; i < 6; i++) {
				frameY[i] = (short) (is.read() + (is.read() << 8));
			}
			for (int i = 0; i < 6; i++) {
				frameWidth[i] = (short) (is.read() + (is.read() << 8));
			}
			for (int i = 0; i < 6; i++) {
				frameHeight[i] = (short) (is.read() + (is.read() << 8));
			}
			is.close();
		} catch (IOException e) {
		}
	}

	/**
	 * 指定フレームを (x, y) を下端中央として描画する
	 */
	final void drawFrame(Graphics g, int x, int y, int frn) {
		// clipRect narrows the current clip and is not restored here, so the caller must reset the
		// clip before drawing anything else.
		g.clipRect(x - frameWidth[frn] / 2, y - frameHeight[frn],
				frameWidth[frn], frameHeight[frn]);
		// Shifts the sheet so the frame's top-left corner lands at the clip's top-left.
		int ix = x - (frameX[frn] + frameWidth[frn] / 2);
		int iy = y - (frameY[frn] + frameHeight[frn]);
		g.drawImage(image, ix, iy, 0);
	}
}
