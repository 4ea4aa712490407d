/*
 * A full-screen canvas that hands key presses, releases, repeats and show and hide events to the
 * midlet. paint() copies the midlet's offscreenImage when there is one; otherwise it moves the
 * origin to the screen centre and lets paintGame draw directly. The freeze overlay is drawn on top
 * whenever freezeState is not zero.
 */
package com.nokia.mid.appl.golf;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

public class GolfCanvas extends FullCanvas {

    /**
     * Static, so the canvas constructed last sets the midlet that every instance forwards to.
     */
    public static NGameMidlet midlet;

    public GolfCanvas(NGameMidlet midlet) {
      GolfCanvas.midlet = midlet;
    }

    protected void keyPressed(int keyCode) {
        midlet.onKeyPressed(keyCode);
    }
    protected void keyReleased(int keyCode) {
        midlet.onKeyReleased(keyCode);
    }
    protected void keyRepeated(int keyCode) {
        midlet.onKeyRepeated(keyCode);
    }

    protected void paint(Graphics g) {
        if (midlet.offscreenImage != null) {
            g.drawImage(midlet.offscreenImage, 0, 0, Graphics.TOP|Graphics.LEFT);
        } else {
            g.translate(NGameMidlet.screenWidth/2, NGameMidlet.screenHeight/2);
            midlet.paintGame(g);
        }

        if (NGameMidlet.freezeState != 0) {
            midlet.drawFreezeInfo(g);
        }
    }

    protected void hideNotify() {
        midlet.onHideNotify();
    }

    protected void showNotify() {
        midlet.onShowNotify();
    }
}
