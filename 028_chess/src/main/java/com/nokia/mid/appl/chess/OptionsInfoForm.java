/*
 * Shows one fixed text under a title with a single Back command, which replaces the form with a
 * new OptionsMenu.
 */
package com.nokia.mid.appl.chess;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public class OptionsInfoForm extends Form implements CommandListener{
    private Command backCommand;
    public OptionsInfoForm(){
        super(Strings.get(84));
        append(Strings.get(135));
        backCommand = new Command(Strings.get(143),Command.BACK,0);
        addCommand(backCommand);
        setCommandListener(this);
    }
    public void commandAction(Command c,Displayable d)
    {
        if (c == backCommand){
            Globals.midlet.show(new OptionsMenu());
        }
    }
}
