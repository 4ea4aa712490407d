/*
 * Three-row options list reached from SettingsMenu. One row opens OptionsInfoForm and the other
 * two open LevelMenu2 and LevelMenu, and the right soft key returns to SettingsMenu.
 */
package com.nokia.mid.appl.chess;

import com.nokia.mid.appl.chess.gui.MenuListCanvas;

public class OptionsMenu extends MenuListCanvas{
    /**
     * Static, so the highlighted row survives leaving the menu and building a new one.
     */
    public static int lastSelected = 0;
    public OptionsMenu()
    {
        super();
        setItems(new String[]{Strings.get(84), Strings.get(76), Strings.get(122)});
        setTitle(Strings.get(136));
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
            // Rows are matched by text against the same Strings entries used to build the list.
            // Only the repaint below happens if none matches.
            if (getSelectedItem().compareTo(Strings.get(84)) == 0)
                Globals.midlet.show(new OptionsInfoForm());
            else if (getSelectedItem().compareTo(Strings.get(76)) == 0)
                Globals.midlet.show(new LevelMenu2());
            else if (getSelectedItem().compareTo(Strings.get(122)) == 0)
                Globals.midlet.show(new LevelMenu());
        }else if (keyCode == -7){ // right soft key
            Globals.midlet.show(new SettingsMenu());
        }
        repaint();
    }
}
