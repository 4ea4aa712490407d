/*
 * Builds a statistics screen. It loads the stored counters through GameStorage and formats each
 * one as a localized label, a space and the value on its own line. All lines are appended as one
 * text block, and a single back command returns to MainMenuScreen.
 */
package com.nokia.mid.appl.chess;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public class GameInfoForm extends Form implements CommandListener {
    // show some statistics
    private Command backCommand;

    public GameInfoForm() {
        super(Strings.get(125));

        // Called before any counter is read, so the text shows the values loadStatistics leaves in
        // GameStorage.
        GameStorage.loadStatistics();

        String numGames = Strings.get(142) + " " + GameStorage.gamesPlayed + "\n";
        String wins = Strings.get(66) + " " + GameStorage.wins + "\n";
        String draws = Strings.get(133) + " " + (GameStorage.checkmates + GameStorage.stalemates) + "\n";
        String losses = Strings.get(132) + " " + GameStorage.losses + "\n\n";
        String checkmates = Strings.get(131) + " " + GameStorage.checkmates + "\n";
        String stalemates = Strings.get(130) + " " + GameStorage.stalemates + "\n";
        String surrenders = Strings.get(80) + " " + GameStorage.resignations + "\n";
        String undos = Strings.get(79) + " " + GameStorage.undoCount + "\n";
        // The appended order differs from the declaration order: losses, with its extra blank
        // line, comes before draws.
        append(numGames+wins+losses+draws+checkmates+stalemates+surrenders+undos);

        backCommand = new Command(Strings.get(143), Command.BACK, 0);
        addCommand(backCommand);

        setCommandListener(this);
    }

    public void commandAction(Command c, Displayable d) {
        // Any other command is ignored.
        if (c == backCommand)
            GameStorage.midlet.switchTo(new MainMenuScreen());
    }
}
