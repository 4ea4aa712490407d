/*
 * Shows one help text in a form titled from the string table, with a single back command that
 * leads to the game menu.
 */
package com.nokia.mid.appl.chess;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public class HelpForm3 extends Form implements CommandListener {

    private Command backCommand;

    public HelpForm3() {
        super(Strings.get(53));
        this.append(Strings.get(95));
        backCommand = new Command(Strings.get(143), Command.BACK, 0);
        this.addCommand(backCommand);
        this.setCommandListener(this);
    }

    public void commandAction(Command c, Displayable d) {
        if (c == backCommand) {
            // A new GameMenu is built on each back press instead of reusing an earlier screen.
            GameStorage.midlet.showScreen(new GameMenu());
        }
    }
}
