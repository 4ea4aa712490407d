package com.nokia.mid.appl.rally3d;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprite class for 2D sprite graphics.
 * Each sprite contains 6 frames, with position and size data loaded from a data file.
 */
final class Sprite {

    short[] x = new short[6];
    short[] y = new short[6];
    short[] width = new short[6];
    short[] height = new short[6];

    Image img = null;

    /** Constructor loads sprite image and position data */
    Sprite(String spriteName, String dataFile) {
        img = RallyCanvas.loadImage(spriteName);
        try {
            InputStream dataStream = getClass().getResourceAsStream(dataFile);
            for (int i = 0; i < 6; i++) {
                // Data is 16-bit little-endian: 6 x, 6 y, 6 width, then 6 height (48 bytes). Bytes
                // 52, 18 give 52 + 18*256 = 4660. Values of 32768 and up become negative after the
                // short cast.
                x[i] = (short) (dataStream.read() + dataStream.read() * 256);
            }
            for (int i = 0; i < 6; i++) {
                y[i] = (short) (dataStream.read() + dataStream.read() * 256);
            }
            for (int i = 0; i < 6; i++) {
                width[i] = (short) (dataStream.read() + dataStream.read() * 256);
            }
            for (int i = 0; i < 6; i++) {
                height[i] = (short) (dataStream.read() + dataStream.read() * 256);
            }
            dataStream.close();
        } catch (IOException ioe) {
        }
    }

    /** Draws the sprite frame at the specified position */
    final void draw(Graphics g, int drawX, int drawY, int frame) {
        // Anchor is bottom-centre. clipRect intersects with the current clip, so callers must
        // reset the clip between draws.
        g.clipRect(drawX - width[frame] / 2, drawY - height[frame], width[frame], height[frame]);
        // Moves the whole sheet so this frame's area falls inside the clip. Anchor 0 means
        // top-left.
        drawX -= (x[frame] + width[frame] / 2);
        drawY -= (y[frame] + height[frame]);
        g.drawImage(img, drawX, drawY, 0);
    }
}
