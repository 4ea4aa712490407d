package com.nokia.mid.appl.chess;

import com.nokia.mid.appl.chess.gui.SplashCanvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Text box for the player's name. OK stores the entry in GameData.playerName and opens
 * SplashCanvas(3). Back returns to MainMenu5 and leaves the name unchanged.
 */
public class PlayerNameBox2 extends TextBox implements CommandListener {
    private Command okCommand = new Command(Localizer.getString(141), Command.OK, 0);
    private Command backCommand = new Command(Localizer.getString(139), Command.BACK, 0);

    public PlayerNameBox2() {
        // Title is string 52 and the box starts with default name string 37. Input is capped at 8
        // characters.
        super(Localizer.getString(52), Localizer.getString(37), 8, TextField.ANY);
        addCommand(okCommand);
        addCommand(backCommand);
        setCommandListener(this);
    }

    public void commandAction(Command cmd, Displayable disp) {
        if (cmd == okCommand) {
            // an empty entry falls back to the default name
            if (getString().length() == 0) {
                GameData.playerName = Localizer.getString(37);
            } else {
                GameData.playerName = getString();
            }
            GameData.midlet.setScreen(new SplashCanvas(3));
        } else if (cmd == backCommand) {
            GameData.midlet.setScreen(new MainMenu5());
        }
    }
}
