/*
 * Shows the entries stored under the "bt" key as a selectable list. Choosing one sets the search
 * depth, pause and sound flags in GameStorage, restores that game, and switches to a splash
 * canvas. Back returns to MainMenu3.
 */
package com.nokia.mid.appl.chess;

import com.nokia.mid.appl.chess.gui.MenuListCanvas;
import com.nokia.mid.appl.chess.gui.SplashCanvas;

public class BluetoothMenu extends MenuListCanvas {

    public BluetoothMenu() {
        super();

        String[] items = {
        };

        setItems(GameStorage.loadEntries("bt"));
        setTitle(Strings.get(69));
        showLeftAction = true;
        showBackAction = true;
    }

    protected void keyPressed(int c) {
        if (c == -1) { // up
            moveUp();
        }
        else if (c == -2) { // down
            moveDown();
        }
        else if (c == -5) { // select
            GameStorage.searchDepth = 8;
            GameStorage.paused = true;
            // load game
            GameStorage.loadGame("bt", getSelectedIndex());
            GameStorage.soundOn = true;

            GameStorage.midlet.switchTo(new SplashCanvas(3));
        }
        else if (c == -7) { // back
            GameStorage.midlet.switchTo(new MainMenu3());
		}

        // Repaints after every key press, including unhandled ones, so the highlighted row follows
        // moveUp and moveDown.
        repaint();
    }
}
