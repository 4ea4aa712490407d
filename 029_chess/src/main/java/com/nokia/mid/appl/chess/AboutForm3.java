/*
 * Shows a form titled with localized string 51 that holds string 92 and one Back command. The form
 * listens to its own commands. Back replaces the current screen with a new PuzzleMenu, and no
 * other command is handled.
 */
package com.nokia.mid.appl.chess;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public class AboutForm3 extends Form implements CommandListener {
    private Command backCommand;

    public AboutForm3() {
        super(Localizer.getString(51));
        this.append(Localizer.getString(92));
        this.backCommand = new Command(Localizer.getString(139), Command.BACK, 0);
        this.addCommand(this.backCommand);
        this.setCommandListener(this);
    }

    public void commandAction(Command command, Displayable displayable) {
        if (command == this.backCommand) {
            GameData.midlet.setScreen(new PuzzleMenu());
        }

    }
}
