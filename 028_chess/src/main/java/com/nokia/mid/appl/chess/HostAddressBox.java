/*
 * Asks for up to 50 characters, with starting text from the strings table. OK keeps the text and
 * moves on to LoginBox in mode 0, and Back returns to MainMenu.
 */
package com.nokia.mid.appl.chess;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public class HostAddressBox extends TextBox implements CommandListener{
    private Command okCommand, backCommand;
    public HostAddressBox(){
        super(Strings.get(55),Strings.get(38),50,TextField.ANY);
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
            // NetworkThread.sendLogin later sends Globals.lastSave as the last field of its
            // message, after the tag.
            Globals.lastSave = getString();
            Globals.midlet.show(new LoginBox(0));
        }
        else if (c == backCommand){
            Globals.midlet.show(new MainMenu());
        }
    }
}
