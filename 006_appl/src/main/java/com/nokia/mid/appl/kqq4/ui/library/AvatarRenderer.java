/*
 * Draws 16-pixel cells from the /im16.png strip, and every public method ends in icon(). The index
 * variants pass their index straight through; the face and status variants pass faceIcon's mapping
 * of a state to cell 1 or 0. The face argument is never used.
 */
package com.nokia.mid.appl.kqq4.ui.library;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Draws the 16x16 icons of /im16.png (a row: 0 away, 1 online, 2 group, further icons by
 * index): a contact's face by its online state (10 and 30 online), or an icon by index.
 */
public class AvatarRenderer {
    private static void icon(int index, int x, int y, int anchor, Graphics g) {
        Image strip = ResourceLoader.loadImage("/im16.png");
        // The cell count is the strip width divided by 16, at least 1, and the index wraps around
        // it. With a 64-pixel strip, index 5 gives cell 1, and a negative index gives cell 0.
        int count = Math.max(1, strip.getWidth() / 16);
        int cell = (index < 0 ? 0 : index) % count;
        // The drawn height shrinks to the image height when the strip is shorter than 16 pixels.
        g.drawRegion(strip, cell * 16, 0, 16, Math.min(16, strip.getHeight()), Sprite.TRANS_NONE, x, y, anchor);
    }

    private static int faceIcon(int state) {
        return state == 10 || state == 30 ? 1 : 0;
    }

    public static void drawFace(short face, int state, int x, int y, int anchor, Graphics g) {
        icon(faceIcon(state), x, y, anchor, g);
    }

    public static void drawAvatar(short face, int state, int x, int y, int anchor, Graphics g) {
        icon(faceIcon(state), x, y, anchor, g);
    }

    public static void draw(short face, int state, int x, int y, int anchor, Graphics g) {
        icon(faceIcon(state), x, y, anchor, g);
    }

    public static void drawIcon(int index, int x, int y, int anchor, Graphics g) {
        icon(index, x, y, anchor, g);
    }

    public static void drawAvatar(int index, int x, int y, int anchor, Graphics g) {
        icon(index, x, y, anchor, g);
    }

    public static void drawStatus(short status, int x, int y, int anchor, Graphics g) {
        icon(faceIcon(status), x, y, anchor, g);
    }
}
