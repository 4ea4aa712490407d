/*
 * Asks for a name of up to 8 characters and routes on the mode given at construction. Mode 0 comes
 * from HostAddressBox and goes on to NameInputBox, and any other mode builds a game Board with
 * mode 4 straight away.
 */
package com.nokia.mid.appl.chess;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public class LoginBox extends TextBox implements CommandListener{
	private int mode;
    private Command okCommand, backCommand;
    public LoginBox(int mode){
    	super(Strings.get(54),Strings.get(39),8,TextField.ANY);
    	this.mode = mode;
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
            if (mode == 0){
                // Mode 0 fills two fields. Globals.tag is the name field of the sendLogin message,
                // and Globals.savedTitle is the name used by sendInvite, sendMessage and
                // sendRelay.
                Globals.tag=getString();
                Globals.savedTitle=getString();
                Globals.midlet.show(new NameInputBox(mode));
            }else {
                Globals.savedTitle=getString();
                Board f = new Board(new MenuSlot("", 0), new MenuSlot("", 1), 4, true, true, false);
            }
        }
        else if (c == backCommand){
            // Back retraces the route: mode 0 goes to the address box, and other modes go to
            // NameInputBox.
            if (mode == 0)
                Globals.midlet.show(new HostAddressBox());
            else
                Globals.midlet.show(new NameInputBox(mode));
        }
    }
}
