/*
 * Lists entries stored under the "sms" key. Selecting one restores that game, turns sound on and
 * constructs a Board with two MenuSlot objects and fixed arguments. Back opens MainMenu.
 */
package com.nokia.mid.appl.chess;

import com.nokia.mid.appl.chess.gui.MenuListCanvas;

public class SmsSettingsMenu extends MenuListCanvas {

    public SmsSettingsMenu() {
        super();

        String[] items = {
        };

        setItems(GameStorage.loadEntries("sms"));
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
            // load game
            GameStorage.loadGame("sms", getSelectedIndex());
            GameStorage.soundOn = true;

            // The new Board is neither stored nor passed to switchTo, so any effect comes from its
            // constructor.
            new Board(
                    new MenuSlot("", 0),
                    new MenuSlot("", 1),
                    4,
                    false, true, false);
        }
        else if (c == -7) { // back
            GameStorage.midlet.switchTo(new MainMenu());
		}

        repaint();
    }
}
