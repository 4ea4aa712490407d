/*
 * Shows the game menu as a key-driven list and opens the screen for the chosen row. A row that
 * resumes a saved game is put first only when the "puzzle" store has records, so the list has
 * either three rows or two.
 */
package com.nokia.mid.appl.chess;

import com.nokia.mid.appl.chess.gui.MenuListCanvas;

public class GameMenu extends MenuListCanvas{
    /**
     * Static, so every new instance reopens on the row the user last moved to.
     */
    public static int lastSelected = 0;
    public GameMenu() {
        super();
        setItems(Globals.hasSavedRecords("puzzle") ? new String[]{Strings.get(36), Strings.get(77), Strings.get(52)} : new String[]{Strings.get(77), Strings.get(52)});
        setTitle(Strings.get(96));
        showLeftAction = true;
        showBackAction = true;
        setSelectedIndex(lastSelected);
    }

    protected void keyPressed(int keyCode) {
        if (keyCode == -1) { // up
            moveUp();
            lastSelected = getSelectedIndex();
        } else if (keyCode == -2) { // down
            moveDown();
            lastSelected = getSelectedIndex();
        } else if (keyCode == -5) { // select
            // Rows are matched by text, not index, because the optional first row shifts the
            // positions of the others.
            if (getSelectedItem().compareTo(Strings.get(77)) == 0) {
                Globals.midlet.show(new MainMenu2());
            }else if (getSelectedItem().compareTo(Strings.get(36)) == 0) {
                // Resumes from record 1 of the "puzzle" store.
                Board f = new Board(new MenuSlot("", 0), new MenuSlot("", 1, getSelectedIndex()), 3, Globals.loadSettingsRecord("puzzle", 1));
            }else if (getSelectedItem().compareTo(Strings.get(52)) == 0) {
					Globals.midlet.show(new HelpForm3());
			}
        } else if (keyCode == -7) { // right soft key
            Globals.midlet.show(new MainMenuScreen2());
        }
        repaint();
    }
}
