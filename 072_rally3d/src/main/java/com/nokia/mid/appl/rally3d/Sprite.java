/*
 * Loads a sprite sheet image plus a metrics resource holding 24 little-endian 16-bit values: six X
 * origins, six Y origins, six widths and six heights, one per frame. draw shows one frame by
 * clipping to its rectangle and shifting the whole sheet so that frame lands in the clip.
 */
package com.nokia.mid.appl.rally3d;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class Sprite {
	short originX[];

	short originY[];

	short clipWidth[];
	short clipHeight[];
	Image image;

	Sprite(String s, String s1) {
		originX = new short[6];
		originY = new short[6];
		clipWidth = new short[6];
		clipHeight = new short[6];
		image = RallyCanvas.loadImage(s);
		try {
			InputStream inputstream = this.getClass().getResourceAsStream(s1);
			for (int i = 0; i < 6; i++)
				originX[i] = (short) (inputstream.read() + inputstream.read() * 256);

			for (int j = 0; j < 6; j++)
				originY[j] = (short) (inputstream.read() + inputstream.read() * 256);

			for (int k = 0; k < 6; k++)
				clipWidth[k] = (short) (inputstream.read() + inputstream.read() * 256);

			for (int l = 0; l < 6; l++)
				clipHeight[l] = (short) (inputstream.read() + inputstream.read() * 256);

			inputstream.close();
		} catch (IOException ioexception) {
		}
	}

	/**
	 * The frame is anchored at its bottom centre on (x, z). With x = 100, width 20 and origin X
	 * 40, the clip starts at 90 and the sheet is drawn at 50, so sheet column 40 lands at 90.
	 * clipRect intersects the current clip, so the caller must reset the clip between draws.
	 */
	void draw(Graphics g, int x, int z, int state) {
		g.clipRect(x - clipWidth[state] / 2, z - clipHeight[state],
				clipWidth[state], clipHeight[state]);
		int l = x - (originX[state] + clipWidth[state] / 2);
		int i1 = z - (originY[state] + clipHeight[state]);
		g.drawImage(image, l, i1, 0);
	}
}
