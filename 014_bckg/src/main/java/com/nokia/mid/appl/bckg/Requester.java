/*
 * Shows a question form with OK and Cancel commands and blocks the caller in show() until
 * commandAction or cancel() notifies it, then returns whether OK was chosen.
 */
package com.nokia.mid.appl.bckg;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * "Are you sure" type of dialog implementation.
 */
class Requester implements CommandListener {

    private Form requester;
    private Display display;
    private boolean result;

    public Requester(Display display, String title, String question, String positiveLabel, String negativeLabel) {
        this.display = display;

        requester = new Form(title);
        requester.append(question);
        requester.addCommand(new Command(positiveLabel, Command.OK, 1)); 
        requester.addCommand(new Command(negativeLabel, Command.CANCEL, 1)); 
        requester.setCommandListener(this);
    }

    public void commandAction(Command c, Displayable d) {
        synchronized (this) {
            // Any command other than an OK-type one yields false.
            result = c.getCommandType() == Command.OK;
            this.notify();
        }
    }

    public synchronized void cancel() {
        // Wakes show() without changing result, so it returns the previous value, false if nothing
        // was chosen yet.
        notify();
    }

    public synchronized boolean show() {
        display.setCurrent(requester);

        try {
            // wait() releases the lock, which lets commandAction enter and notify.
            wait();
        } catch (InterruptedException ie) {}

        return result;
    }
}
