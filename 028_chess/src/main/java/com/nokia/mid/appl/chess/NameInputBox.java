/*
 * Takes a text entry, stores it in GameStorage.language and moves on, with mode choosing the next
 * screen. In mode 0, OK leads to SplashCanvas(4), which uses the stored value as the connection
 * address, and back leads to LoginBox; in other modes OK leads to LoginBox and back to MainMenu.
 */
package com.nokia.mid.appl.chess;

import com.nokia.mid.appl.chess.gui.SplashCanvas;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public class NameInputBox extends TextBox implements CommandListener {

    private Command okCommand, backCommand;
    private int mode;

    public NameInputBox(int mode) {
        super(Strings.get(42), "" + GameStorage.language, 20, TextField.ANY);
        // Replaces the ANY constraint given to super, so only phone-number input is accepted; the
        // box opens prefilled with the current stored value.
        this.setConstraints(TextField.PHONENUMBER);
        okCommand = new Command(Strings.get(145), Command.OK, 0);
        backCommand = new Command(Strings.get(143), Command.BACK, 0);
        this.mode = mode;
        this.addCommand(okCommand);
        this.addCommand(backCommand);
        this.setCommandListener(this);
    }

    public void commandAction(Command c, Displayable d) {
        if (c == okCommand) {
            // A blank or all-space entry is ignored and the box stays open; an accepted entry is
            // stored untrimmed.
            if (this.getString().trim().compareTo("") == 0) {
                return;
            }
            GameStorage.language = this.getString();
            if (mode == 0) {
                GameStorage.midlet.showScreen(new SplashCanvas(4));
            } else {
                GameStorage.midlet.showScreen(new LoginBox(mode));
            }
        } else if (c == backCommand) {
            if (mode == 0) {
                GameStorage.midlet.showScreen(new LoginBox(mode));
            } else {
                GameStorage.midlet.showScreen(new MainMenu());
            }
        }
    }
}
