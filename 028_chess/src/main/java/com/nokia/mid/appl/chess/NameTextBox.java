/*
 * Asks for a name of up to 8 characters and stores it in Globals.deviceName before opening
 * SplashCanvas(3). Back returns to MainMenu3 and leaves the name unchanged.
 */
package com.nokia.mid.appl.chess;

import com.nokia.mid.appl.chess.gui.SplashCanvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public class NameTextBox extends TextBox implements CommandListener{
    private Command okCommand, backCommand;
    public NameTextBox(){
        super(Strings.get(54),Strings.get(39),8,TextField.ANY);
        okCommand = new Command(Strings.get(145),Command.OK,0);
        backCommand = new Command(Strings.get(143),Command.BACK,0);
        addCommand(okCommand);
        addCommand(backCommand);
        setCommandListener(this);
    }

    public void commandAction(Command c,Displayable d)
    {
        if (c == okCommand)
        {
            // An empty entry falls back to Strings.get(39), the same text the box starts with.
            // NetworkThread puts Globals.deviceName in join and game-data messages and passes it
            // to ClientConnection.
            if ("".equals(getString()))
                Globals.deviceName = Strings.get(39);
            else
                Globals.deviceName=getString();
            Globals.midlet.show(new SplashCanvas(3));
        }
        else if (c == backCommand){
            Globals.midlet.show(new MainMenu3());
        }
    }
}
