/*
 * Lists the entries of the "bt" store, where NetworkThread saves received game data, and opens
 * SplashCanvas(5) for the chosen entry.
 */
package com.nokia.mid.appl.chess;

import com.nokia.mid.appl.chess.gui.MenuListCanvas;
import com.nokia.mid.appl.chess.gui.SplashCanvas;

public class SavedGamesMenu extends MenuListCanvas{
    public SavedGamesMenu()
    {
        super();
    	String [] entries = {};
    	Globals.currentStore="bt";
    	entries = Globals.loadEntries("bt");
        setItems(entries);
        setTitle(Strings.get(32));
        // With no entries the left action stays hidden, and select checks that flag, so select
        // does nothing on an empty list.
        if (entries.length != 0)
        	showLeftAction = true;
        showBackAction = true;
    }
    protected void keyPressed(int keyCode){
        if (keyCode == -1) // up
        {
            moveUp();
        }
        else if (keyCode == -2) // down
        {
            moveDown();
        }
        else if (keyCode == -5) // select
        {
        	if (showLeftAction) {
        		// Stored one-based, so the first row gives 1.
        		Globals.selectedIndex=getSelectedIndex()+1;
        		Globals.midlet.show(new SplashCanvas(5));
        	}
        }
        else if (keyCode == -7) // right soft key
        {
            Globals.midlet.show(new MainMenu3());
        }
        repaint();
    }
}
