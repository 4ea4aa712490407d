/*
 * Full-screen canvas that forwards every key, repeat and show/hide event to the midlet held in
 * game. It paints either that midlet's prepared screenImage at the top-left or a live frame from
 * paintScreen, then soft keys on top when softKeyMode is nonzero.
 */
package com.nokia.mid.appl.vime;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;


public class GameCanvas extends FullCanvas {
    public static NGameMidlet game;

    public GameCanvas(NGameMidlet x) {
        game = x;
    }

    protected void keyPressed(int keyCode) {
        game.onKeyPressed(keyCode);
    }

    protected void keyReleased(int keyCode) {
        game.onKeyReleased(keyCode);
    }

    protected void keyRepeated(int keyCode) {
        game.onKeyRepeated(keyCode);
    }

    protected void paint(Graphics g) {
        if (game.screenImage != null) {
            g.drawImage(game.screenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        } else {
            // Moves the origin to the screen centre, so paintScreen draws in centre-relative
            // coordinates.
            g.translate(NGameMidlet.screenWidth / 2, NGameMidlet.screenHeight / 2);
            game.paintScreen(g);
        }
        if (NGameMidlet.softKeyMode != 0) {
            game.paintSoftKeys(g);
        }
    }

    protected void hideNotify() {
        game.onHide();
    }

    protected void showNotify() {
        game.onShow();
    }
}
