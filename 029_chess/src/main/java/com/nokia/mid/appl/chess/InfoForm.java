/*
 * Displays one localized text in a Form and, on its Back command, replaces the screen with a new
 * MainMenu3. The form builds its own command and registers itself as the listener, so it handles
 * its own input.
 */
package com.nokia.mid.appl.chess;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public class InfoForm extends Form implements CommandListener
{    
    private Command backCommand;
    
    public InfoForm()
    {
        super(Localizer.getString(51));
        append(Localizer.getString(115));
        backCommand = new Command(Localizer.getString(139), Command.BACK, 0);
        addCommand(backCommand);
        setCommandListener(this);        
    }
    
    public void commandAction(Command command, Displayable displayable)
    {
        // A reference comparison is enough because backCommand is the exact object added in the
        // constructor.
        if(command==backCommand)
        {
            GameData.midlet.setScreen(new MainMenu3());
        }
    }
}
