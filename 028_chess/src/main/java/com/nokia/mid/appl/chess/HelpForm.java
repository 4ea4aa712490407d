/*
 * Shows a form titled Strings.a(59) with Strings.a(58) as its body, and one back command that sets
 * a new SettingsMenu as the screen through the shared midlet reference.
 */
package com.nokia.mid.appl.chess;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public class HelpForm extends Form implements CommandListener {
    private Command backCommand;

    public HelpForm() {
            super(Strings.a(59));
            append(Strings.a(58));
            backCommand = new Command(Strings.a(143), Command.BACK, 0);
            addCommand(backCommand);
            setCommandListener(this);
    }

    public void commandAction(Command c, Displayable s) {
        if (c == backCommand) {
            GameStorage.midlet.setScreen(new SettingsMenu());
        }
    }
}
