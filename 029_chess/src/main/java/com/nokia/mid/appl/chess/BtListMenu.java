/*
 * Lists the entries of the "bt" store for the user to move through. Key -5 or -6 loads the
 * selected entry, sets boardSize to 8 and both isOnline and hintsEnabled to true, and shows a
 * SplashCanvas. Key -7 returns to MainMenu5.
 */
package com.nokia.mid.appl.chess;

import com.nokia.mid.appl.chess.gui.OptionListCanvas;
import com.nokia.mid.appl.chess.gui.SplashCanvas;

public class BtListMenu extends OptionListCanvas {

    public BtListMenu() {
        String[] choices = new String[0];
        this.setItems(GameData.loadEntries("bt"));
        this.setTitle(Localizer.getString(67));
        this.showLeftHint = true;
        this.showRightAltHint = true;
    }

    protected void keyPressed(int keyCode) {
        if (keyCode == -1) {
            moveUp();
        } else if (keyCode == -2) {
            moveDown();
        } else if (keyCode == -5 || keyCode == -6) {
            GameData.boardSize= 8;
            GameData.isOnline=true;
            // The entry is loaded by its position in the list, so the list must be in the store's
            // order.
            GameData.loadEntry("bt",this.getSelectedIndex());
            GameData.hintsEnabled=true;
            GameData.midlet.setScreen(new SplashCanvas(3));
        } else if (keyCode == -7) {
            GameData.midlet.setScreen(new MainMenu5());
        }
        // Repaints after every key, including unhandled ones, so the highlight follows moveUp and
        // moveDown.
        this.repaint();
    }
}
