package com.nokia.mid.appl.chess;

import com.nokia.mid.appl.chess.gui.SplashCanvas;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Text box for entering a name or number. origin decides where OK leads: 0 shows SplashCanvas type
 * 4, any other value shows NameEntryBox2. Back leads to NameEntryBox2 from 0, else to MainMenu3.
 */
public class NameTextBox extends TextBox implements CommandListener {
    private int origin;
    private Command okCommand;
    private Command backCommand;

    public NameTextBox(int origin) {
        // Prefilled with GameData.lastText and limited to 20 characters.
        super(Localizer.getString(40),
                new StringBuffer().append("").append(GameData.lastText)
                        .toString(), 20, TextField.ANY);
        this.setConstraints(TextField.PHONENUMBER);
        this.okCommand = new Command(Localizer.getString(141), Command.OK, 0);
        this.backCommand = new Command(Localizer.getString(139), Command.BACK, 0);
        this.origin = origin;
        this.addCommand(this.okCommand);
        this.addCommand(this.backCommand);
        this.setCommandListener(this);
    }

    public void commandAction(Command command, Displayable displayable) {
        if (command == this.okCommand) {
            // Stored before the screen changes, because SplashCanvas type 4 reads lastText as its
            // send address.
            GameData.lastText = this.getString();
            if (this.origin == 0) {
                GameData.midlet.setScreen(new SplashCanvas(4));
            } else {
                GameData.midlet.setScreen(new NameEntryBox2(this.origin));
            }
        } else if (command == this.backCommand) {
            // Back does not store the text, so lastText keeps its earlier value.
            if (this.origin == 0) {
                GameData.midlet.setScreen(new NameEntryBox2(this.origin));
            } else {
                GameData.midlet.setScreen(new MainMenu3());
            }
        }

    }
}
