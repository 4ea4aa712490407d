/*
 * Text box of up to 50 characters. On OK its text becomes GameData.currentStore and the flow moves
 * on to NameEntryBox2 in mode 0. Back returns to MainMenu3 without storing anything.
 */
package com.nokia.mid.appl.chess;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public class PlayerNameBox extends TextBox implements CommandListener
{    
    private Command okCommand;
    private Command backCommand;
    
    public PlayerNameBox()
    {
        super(Localizer.getString(53), Localizer.getString(36), 50, TextField.ANY);
        okCommand = new Command(Localizer.getString(141), Command.OK, 0);
        backCommand = new Command(Localizer.getString(139), Command.BACK, 0);
        
        addCommand(okCommand);
        addCommand(backCommand);
        setCommandListener(this);
    }
    
    public void commandAction(Command command, Displayable displayable)
    {
        if(command==okCommand)
        {
            // currentStore is the trailing string of the type 0 SMS built by
            // NetworkThread.sendNames, after the selectedDevice entered on the next screen.
            GameData.currentStore = getString();
            GameData.midlet.setScreen(new NameEntryBox2(0));
        }
        else if(command==backCommand)
        {
            GameData.midlet.setScreen(new MainMenu3());
        }
    }
}
