/*
 * Lists the entries of the "sms" store. Key -5 loads the selected entry, turns hints on and starts
 * a ChessGame, while key -7 returns to MainMenu3.
 */
package com.nokia.mid.appl.chess;

import com.nokia.mid.appl.chess.gui.OptionListCanvas;

public class SmsListMenu extends OptionListCanvas {

    public SmsListMenu() {
        String[] choices = new String[0];
        this.setItems(GameData.loadEntries("sms"));
        this.setTitle(Localizer.getString(67));
        this.showLeftHint = true;
        this.showRightAltHint = true;
    }

    protected void keyPressed(int keyCode) {
        // Key -6 moves up just as -1 does, so -5 is the only confirm key.
        if (keyCode == -1 || keyCode == -6) {
            moveUp();
        } else if (keyCode == -2) {
            moveDown();
        } else if (keyCode == -5) {
            // The entry is loaded by its list position.
            GameData.loadEntry("sms", this.getSelectedIndex());
            GameData.hintsEnabled = true;
            new ChessGame(new MenuItem("", 0), new MenuItem("", 1), 4, false, true, false);
        } else if (keyCode == -7) {
            GameData.midlet.setScreen(new MainMenu3());
        }
        this.repaint();
    }
}
