/*
 * Form summarising one GameStats session: its side count and its side-A and side-B counts. The
 * back command returns to the previous screen. A details command, added only when the session has
 * more than one side, opens a CoinListScreen over the same session object.
 */
package com.nokia.mid.appl.coin.ui.screens;

import com.nokia.mid.appl.coin.Resources;
import com.nokia.mid.appl.coin.manager.DisplayManager;
import com.nokia.mid.appl.coin.misc.GameStats;
import com.nokia.mid.appl.coin.util.CommandRegistry;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

public class SessionScreen extends BaseFormScreen {

    private GameStats session;

    public SessionScreen(GameStats session) {
        super(Resources.getString(40));
        // Kept so the details command can hand the same object to CoinListScreen.
        this.session = session;
        appendSummary(session.getSideCount(), session.countSideA(), session.countSideB());
        addCommand(CommandRegistry.backCommand);
        // A session with zero or one side gets only the back command.
        if (session.getSideCount() > 1) {
            addCommand(CommandRegistry.detailsCommand);
        }
        setCommandListener(this);
    }

    public void commandAction(Command c, Displayable d) {
        if (c == CommandRegistry.backCommand) {
            DisplayManager.getInstance().goBack();

        } else if (c == CommandRegistry.detailsCommand) {
            DisplayManager.getInstance().show(new CoinListScreen(Resources.getString(40), session));

        }
    }
}
