/*
 * Text box of at most 8 characters whose result depends on mode. In mode 0 the text becomes both
 * GameData.selectedDevice and GameData.smsKey, and the flow moves to NameTextBox. In any other
 * mode it sets only smsKey and constructs a ChessGame with mode 4. Back leads to PlayerNameBox in
 * mode 0 and to NameTextBox otherwise.
 */
package com.nokia.mid.appl.chess;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public class NameEntryBox2 extends TextBox implements CommandListener
{    
    private Command okCommand;
    private Command backCommand;
    private int mode;
    
    public NameEntryBox2(int mod)
    {
        super(Localizer.getString(52), Localizer.getString(37), 8, TextField.ANY);
        okCommand = new Command(Localizer.getString(141), Command.OK, 0);
        backCommand = new Command(Localizer.getString(139), Command.BACK, 0);
        mode = mod;
        addCommand(okCommand);
        addCommand(backCommand);
        setCommandListener(this);
    }
    
    public void commandAction(Command command, Displayable displayable)
    {
        if(command==okCommand)
        {
            if(mode == 0)
            {
                // selectedDevice is the first string of the type 0 SMS built by
                // NetworkThread.sendNames. smsKey is the first string of the type 1, 3, 6 and 7
                // messages.
                GameData.selectedDevice = getString();
                GameData.smsKey = getString();
                GameData.midlet.setScreen(new NameTextBox(mode));
            }
            else
            {
                GameData.smsKey = getString();
                new ChessGame(new MenuItem("",0), new MenuItem("",1), 4, true, true, false);
            }
        }
        else if(command==backCommand)
        {
            if(mode == 0)
                GameData.midlet.setScreen(new PlayerNameBox());
            else
                GameData.midlet.setScreen(new NameTextBox(mode));
        }
    }
}
