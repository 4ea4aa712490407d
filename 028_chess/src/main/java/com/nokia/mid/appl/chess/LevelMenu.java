/*
 * A two-item menu whose choice opens a ModeForm built with (7, 7) or (6, 6), and whose back key
 * opens OptionsMenu. The highlighted row is kept in a static field, so a new instance reopens on
 * the row last chosen.
 */
package com.nokia.mid.appl.chess;

import com.nokia.mid.appl.chess.gui.MenuListCanvas;

public class LevelMenu extends MenuListCanvas {

    /**
     * Shared by all instances and starts at 0, the first item.
     */
    public static int lastSelection = 0;

    public LevelMenu() {
        super();

        // list of items
        String[] items = {
        	Strings.get(22),
        	Strings.get(89),
        };

        setItems(items);
        setTitle(Strings.get(122));
        showLeftAction = true;
        showBackAction = true;

        setSelectedIndex(LevelMenu.lastSelection);
    }

    protected void keyPressed(int c) {
        if (c == -1) { // up
            moveUp();
            LevelMenu.lastSelection = getSelectedIndex();
        }
        else if (c == -2) { // down
            moveDown();
            LevelMenu.lastSelection = getSelectedIndex();
        }
        else if (c == -5) { // select
            // The choice is decided by comparing the item text with the same localized strings
            // used to build the list, not by index.
            if (getSelectedItem().compareTo(Strings.get(22)) == 0) {
                GameStorage.midlet.switchTo(new ModeForm(7, 7));
            } else if(getSelectedItem().compareTo(Strings.get(89)) == 0){
                GameStorage.midlet.switchTo(new ModeForm(6, 6));
            }
		}
        else if (c == -7) { // back
            GameStorage.midlet.switchTo(new OptionsMenu());
		}

        repaint();
	}
}
