/*
 * Shows a yes/no form and blocks the caller until the user answers. show() makes the form current
 * and waits on this object. commandAction stores whether the chosen command is of OK type and
 * wakes the waiter, while cancel() wakes it without changing the answer. Because show() blocks,
 * its caller must not be the thread that delivers commands.
 */
package com.nokia.mid.appl.bckg;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

class Requester implements CommandListener {

    private Form requester; // used as the form requesting information from the player
    private Display display;
    /**
     * Starts false and is never reset, so a cancel() returns the answer from the last command.
     */
    private boolean result;

    public Requester(Display display, String title, String text, String accept, String reject) {
        this.display = display;
        requester = new Form(title);
        requester.append(text);
        requester.addCommand(new Command(accept, Command.OK, 1));
        requester.addCommand(new Command(reject, Command.CANCEL, 1));
        requester.setCommandListener(this);
    }
    
    /* ************************* */
    /* Methods of CommandListener  */
    /* ************************* */

    public void commandAction(Command cmd, Displayable displayable) {

        synchronized (this) {
            // Any command that is not of OK type counts as a rejection.
            result = cmd.getCommandType() == Command.OK;
            notify();
        }
    }
    
    public synchronized void cancel() {
    	notify();
    }
    
    public synchronized boolean show() {
    	display.setCurrent(requester);
    	try {
    		wait();
    	} catch (InterruptedException e) {
    		
    	}
    	// An interrupt is ignored, and the current answer is returned.
    	return result;
    }
}
