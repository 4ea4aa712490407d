/*
 * Asks for up to 40 characters. OK opens SplashCanvas(5), and Back returns to SmsLoadMenu.
 */
package com.nokia.mid.appl.chess;

import com.nokia.mid.appl.chess.gui.SplashCanvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public class InputBox extends TextBox implements CommandListener{
    private Command okCommand, backCommand;
    public InputBox(){
        super(Strings.get(33),Strings.get(37),40,TextField.ANY);
        okCommand = new Command(Strings.get(145),Command.OK,0);
        backCommand = new Command(Strings.get(143),Command.BACK,0);
        addCommand(okCommand);
        addCommand(backCommand);
        setCommandListener(this);
    }
    public void commandAction(Command c,Displayable d)
    {
        // Saved before the command is checked, so Back also keeps the edited text.
        // NetworkThread.sendInvite sends Globals.label as the trailing field of its message.
        Globals.label=getString();
        if (c == okCommand)
            Globals.midlet.show(new SplashCanvas(5));
        else if (c == backCommand)
            Globals.midlet.show(new SmsLoadMenu());
    }
}
