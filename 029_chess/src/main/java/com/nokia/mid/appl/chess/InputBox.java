/*
 * Text box of at most 40 characters, prefilled with a localized default. Whatever the user leaves
 * in it becomes GameData.pendingName, which NetworkThread.sendInvite appends after the key. OK
 * continues to SplashCanvas(5); Back returns to a new SavedSmsList.
 */
package com.nokia.mid.appl.chess;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import com.nokia.mid.appl.chess.gui.SplashCanvas;

public class InputBox extends TextBox implements CommandListener
{    
    private Command okCommand;
    private Command backCommand;
    
    public InputBox()
    {
        super(Localizer.getString(31), Localizer.getString(35), 40, TextField.ANY);
        okCommand = new Command(Localizer.getString(141), Command.OK, 0);
        backCommand = new Command(Localizer.getString(139), Command.BACK, 0);
        addCommand(okCommand);
        addCommand(backCommand);
        setCommandListener(this);        
    }
    
    public void commandAction(Command command, Displayable displayable)
    {
        // This runs before the command is checked, so the text is kept in pendingName even when
        // the user goes back.
        GameData.pendingName = getString();
        if(command==okCommand)
        {
            GameData.midlet.setScreen(new SplashCanvas(5));
        }
        else if(command==backCommand)
        {
            GameData.midlet.setScreen(new SavedSmsList());
        }
    }
}
