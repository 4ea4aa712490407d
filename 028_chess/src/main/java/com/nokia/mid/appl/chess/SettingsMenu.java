/*
 * Two-row settings list: one row opens HelpForm, the other OptionsMenu, and the right soft key
 * returns to MainMenuScreen2. The highlighted row is kept in a static field across instances.
 */
package com.nokia.mid.appl.chess;

import com.nokia.mid.appl.chess.gui.MenuListCanvas;

public class SettingsMenu extends MenuListCanvas{
    public static int lastSelected = 0;
    public SettingsMenu()
    {
        super();
        setItems(new String[]{Strings.get(59), Strings.get(29)});
        setTitle(Strings.get(0));
        showLeftAction = true;
        showBackAction = true;
        setSelectedIndex(lastSelected);
    }
    protected void keyPressed(int keyCode){
        if (keyCode == -1){ // up
            moveUp();
            lastSelected = getSelectedIndex();
        }
		else if (keyCode == -2){ // down
            moveDown();
            lastSelected = getSelectedIndex();
        }
		else if (keyCode == -5){ // select
            // Rows are matched by their text. Key codes other than the four handled here change
            // nothing but still trigger the repaint.
            if (getSelectedItem().compareTo(Strings.get(59)) == 0) 
                Globals.midlet.show(new HelpForm());
			else if (getSelectedItem().compareTo(Strings.get(29)) == 0) 
                Globals.midlet.show(new OptionsMenu());
        }
        else if (keyCode == -7) // right soft key
        {
            Globals.midlet.show(new MainMenuScreen2());
        }
        repaint();
    }
}
