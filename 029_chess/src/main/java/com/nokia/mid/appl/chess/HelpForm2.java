/*
 * Shows a single localized text in a Form titled with string 81. Its one Back command replaces the
 * screen with a new GameMenu, whose static lastIndex restores the previously highlighted row.
 */
package com.nokia.mid.appl.chess;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public class HelpForm2 extends Form implements CommandListener
{    
    private Command backCommand;
    
    public HelpForm2()
    {
        super(Localizer.getString(81));
        append(Localizer.getString(131));
        backCommand = new Command(Localizer.getString(139), Command.BACK, 0);
        addCommand(backCommand);
        setCommandListener(this);        
    }
    
    public void commandAction(Command command, Displayable displayable)
    {
        // backCommand is the only command added, so the reference comparison covers every action
        // this form receives.
        if(command==backCommand)
        {
            GameData.midlet.setScreen(new GameMenu());
        }
    }
}
