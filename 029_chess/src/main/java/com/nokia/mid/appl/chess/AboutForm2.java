/*
 * Shows a form titled with string 51 and holding string 12 as its text. The form is its own
 * command listener, and its single back command replaces the screen with a new MainMenu5.
 */
package com.nokia.mid.appl.chess;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public class AboutForm2 extends Form implements CommandListener {
    private Command backCommand;

    public AboutForm2() {
        super(Localizer.getString(51));
        append(Localizer.getString(12));
        backCommand = new Command(Localizer.getString(139), Command.BACK, 0);
        addCommand(backCommand);
        setCommandListener(this);
    }

    public void commandAction(Command cmd, Displayable disp) {
        if (cmd == backCommand) {
            GameData.midlet.setScreen(new MainMenu5());
        }
    }
}
