package com.nokia.mid.appl.chess;

import com.nokia.mid.appl.chess.gui.SplashCanvas;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

/**
 * Text box for entering a name or number. origin decides where OK leads: 0 shows SplashCanvas type
 * 4, any other value shows NameEntryBox2.
 */
public class NameTextBox extends TextBox implements CommandListener {
    private int origin;
    private Command okCommand;
    private Command backCommand;

    public NameTextBox(int origin) {
        // Prefilled with GameData.lastText and limited to 20 characters. Constraint 3 is
        // TextField.PHONENUMBER, command type 4 is OK and type 2 is BACK.
        super(Localizer.getString(40),
                new StringBuffer().append("").append(GameData.lastText)
                        .toString(), 20, 0);
        this.setConstraints(3);
        this.okCommand = new Command(Localizer.getString(141), 4, 0);
        this.backCommand = new Command(Localizer.getString(139), 2, 0);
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
            GameData.midlet.setScreen(new NameEntryBox2(this.origin));
        }

    }
}
