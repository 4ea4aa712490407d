/*
 * Shows one fixed text under a title with a single Back command, which replaces the form with a
 * new MainMenu.
 */
package com.nokia.mid.appl.chess;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public class InfoForm extends Form implements CommandListener{
    private Command backCommand;
    public InfoForm(){
        super(Strings.get(53));
        append(Strings.get(119));
        backCommand = new Command(Strings.get(143),Command.BACK,0);
        addCommand(backCommand);
        setCommandListener(this);
    }
    public void commandAction(Command c,Displayable d)
    {
        if (c == backCommand){
            Globals.midlet.show(new MainMenu());
        }
    }
}
