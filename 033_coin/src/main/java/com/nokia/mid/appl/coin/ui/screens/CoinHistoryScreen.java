/*
 * A form listing every stored GameStats as a CoinListItem row. Rows run from the last stored index
 * down to index 0, numbered from 1. The clear command empties the history in GameState and shows
 * an info alert.
 */
package com.nokia.mid.appl.coin.ui.screens;

import com.nokia.mid.appl.coin.Resources;
import com.nokia.mid.appl.coin.manager.DisplayManager;
import com.nokia.mid.appl.coin.manager.GameState;
import com.nokia.mid.appl.coin.misc.GameStats;
import com.nokia.mid.appl.coin.util.CommandRegistry;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public class CoinHistoryScreen extends Form implements CommandListener {
    
    /**
     * Static, so one command instance serves every history screen and can be matched by identity.
     */
    private static final Command clearCommand = new Command(Resources.getString(7),
        Command.ITEM, 0);
    /**
     * The running row number, raised before each item is added.
     */
    private int count;
    
    public CoinHistoryScreen() {
        super(Resources.getString(38));
        // With three stats, index 2 gets row number 1 and index 0 gets row number 3.
        for (int i = GameState.getInstance().getStatsCount() - 1; i >= 0; i--) {
            count = count + 1;
            GameStats coinSet = GameState.getInstance().getStats(i);
            // The item label is null, and the form's width at construction time sets each row's
            // width.
            append(new CoinListItem(null, count, coinSet, getWidth()));
        }
        addCommand(CommandRegistry.backCommand);
        addCommand(clearCommand);
        setCommandListener(this);
    }
    
    public void commandAction(Command cmd, Displayable displayable) {
        if (cmd == CommandRegistry.backCommand) {
            DisplayManager.getInstance().goBack();
        } else if (cmd == clearCommand) {
            GameState.getInstance().clearHistory();
            Alert alert = new Alert(Resources.getString(38),
               Resources.getString(1),
                null, AlertType.INFO);
            DisplayManager.getInstance().show(alert);
        }
    }
}
