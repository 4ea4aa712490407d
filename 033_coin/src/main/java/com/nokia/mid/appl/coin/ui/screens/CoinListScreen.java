/*
 * An implicit list that shows each side of a GameStats with a 1-based number and the side's label,
 * through template 32. Only Back is handled.
 */
package com.nokia.mid.appl.coin.ui.screens;

import com.nokia.mid.appl.coin.Resources;
import com.nokia.mid.appl.coin.manager.DisplayManager;
import com.nokia.mid.appl.coin.misc.CoinSide;
import com.nokia.mid.appl.coin.misc.GameStats;
import com.nokia.mid.appl.coin.util.CommandRegistry;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public class CoinListScreen extends List implements CommandListener {
    
    public CoinListScreen(String title, GameStats state) {
        super(title, List.IMPLICIT);
        CoinSide[] sides = state.getSides();
        // Runs i from 1 to getSideCount and reads sides[i - 1], so the array must hold at least
        // that many entries.
        for (int i = 1; i <= state.getSideCount(); i++) {
            append(Resources.getString(32, new String[] { 
                String.valueOf(i),
                sides[i - 1].getLabel()
            }), null);
        }
        addCommand(CommandRegistry.backCommand);
        // Removing the implicit select command means choosing an element sends no command, leaving
        // Back as the only action.
        setSelectCommand(null);
        setCommandListener(this);
    }
        
    public void commandAction(Command cmd, Displayable displayable) {
        if (cmd == CommandRegistry.backCommand) {
            DisplayManager.getInstance().goBack();
        }
    }
    
}
