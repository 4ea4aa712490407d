/*
 * Two-player menu built like GameMenu but backed by the "twoplayer" store. A resume row is put
 * first only when that store has records. Both a new game and a resumed game are started by
 * building a Board with mode 1.
 */
package com.nokia.mid.appl.chess;

import com.nokia.mid.appl.chess.gui.MenuListCanvas;

public class TwoPlayerMenu extends MenuListCanvas{
    public static int lastSelected = 0;
    public TwoPlayerMenu()
    {
        super();
        setItems(Globals.hasSavedRecords("twoplayer") ? new String[]{Strings.get(36), Strings.get(77), Strings.get(52)} : new String[]{Strings.get(77), Strings.get(52)});
        setTitle(Strings.get(45));
        showLeftAction = true;
        showBackAction = true;
        setSelectedIndex(lastSelected);
    }
    protected void keyPressed(int keyCode){
        if (keyCode == -1){ // up
            moveUp();
            lastSelected = getSelectedIndex();
        }else if (keyCode == -2){ // down
            moveDown();
            lastSelected = getSelectedIndex();
        }else if (keyCode == -5){ // select
            // Matching by text keeps each action on the right row whether the list has two rows or
            // three.
            if (getSelectedItem().compareTo(Strings.get(77)) == 0) {
                    Board f = new Board(new MenuSlot("", 0), new MenuSlot("", 1), 1);
            }else if (getSelectedItem().compareTo(Strings.get(36)) == 0) {
                // Resumes from record 1 of the "twoplayer" store; the new-game branch above builds
                // the Board without saved settings.
                Board f = new Board(new MenuSlot("", 0), new MenuSlot("", 1), 1, Globals.loadSettingsRecord("twoplayer", 1));
            }else if (getSelectedItem().compareTo(Strings.get(52)) == 0) {
                Globals.midlet.show(new InfoForm2());
            }
        }else if (keyCode == -7){ // right soft key
            Globals.midlet.show(new MainMenuScreen2());
        }
        repaint();
    }
}
