/*
 * A detail form for one GameStats entry. It shows three lines of formatted values, then appends
 * the side summary from the base class. A Details command is added only when there is more than
 * one side, and it opens a CoinListScreen of those sides.
 */
package com.nokia.mid.appl.coin.ui.screens;

import com.nokia.mid.appl.coin.Resources;
import com.nokia.mid.appl.coin.manager.DisplayManager;
import com.nokia.mid.appl.coin.misc.GameStats;
import com.nokia.mid.appl.coin.util.AppUtils;
import com.nokia.mid.appl.coin.util.CommandRegistry;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

public class CoinDetailScreen extends BaseFormScreen {
    
    private GameStats coinSet;
    
    public CoinDetailScreen(GameStats coinSet) {
		super(Resources.getString(38));
        this.coinSet = coinSet;
        // The text is built before the commands are added, so the form already has content when
        // shown.
        buildInfo();
        // The base constructor already added Back. Adding the same command again has no effect in
        // LCDUI.
        addCommand(CommandRegistry.backCommand);
        if (coinSet.getSideCount() > 1) {
            addCommand(CommandRegistry.detailsCommand);
        }
        setCommandListener(this);
    }
    
    /**
     * Replaces the base handler, so Back must be handled here as well as Details.
     */
    public void commandAction(Command cmd, Displayable displayable) {
        if (cmd == CommandRegistry.backCommand) {
            DisplayManager.getInstance().goBack();
        } else if (cmd == CommandRegistry.detailsCommand) {
            DisplayManager.getInstance().show(new CoinListScreen (Resources.getString(38),coinSet));
        }
    }
    
    private void buildInfo() {
        // formatDate receives the rounds, bonus and score values, and formatTime receives the
        // streak and lives values.
        String date = AppUtils.getInstance().formatDate(coinSet.getRounds(),coinSet.getBonus(), coinSet.getScore());
        String time = AppUtils.getInstance().formatTime(coinSet.getStreak(),
            coinSet.getLives());
        String statistic = Resources.getString(16, new String[] { date });
        String streak = Resources.getString(24, new String[] { time });
        String type = Resources.getString(15, new String[] {
            coinSet.getType().getImageName()
        });
        StringBuffer text = new StringBuffer();
        text.append(statistic);
        text.append("\n");
        text.append(streak);
        text.append("\n");
        text.append(type);
        // The trailing newline separates this text from the summary item appended next.
        text.append("\n");
        append(text.toString());
        appendSummary(coinSet.getSideCount(), coinSet.countSideA(), coinSet.countSideB());
    }
}
