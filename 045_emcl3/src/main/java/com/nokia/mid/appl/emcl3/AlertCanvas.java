package com.nokia.mid.appl.emcl3;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Item;

/**
 * Canvas that queues alerts and shows them one after another before
 * returning to the previous screen.
 */
public class AlertCanvas extends Canvas implements CommandListener {

    /**
     * The screen.
     */
    private Display display;
    /**
     * Any alerts to show.
     */
    private Vector pending;
    /**
     * The screen which was in the background.
     */
    private Displayable previous;
    /**
     * The alert currently shown.
     */
    private Alert currentAlert;
    /**
     * An item from another screen showing this canvas.
     */
    private Item pendingItem;
    /**
     * The alert used for plain messages.
     */
    private Alert timeoutAlert;
    /**
     * True while the message alert is to be shown.
     */
    private boolean alertShowing;
    /**
     * True when must set browser visible again.
     */
    private boolean needsRedraw;
    private boolean dismissOnHide = false;

    /**
     * Creates a new instance of AlertCanvas and sets it for display
     */
    public AlertCanvas(Display display) {
        super();
        setTitle("\n");
        setDisplay(display);
        pending = new Vector();
        setNeedsRedraw(true);
        alertShowing = false;
    }

    public void commandAction(Command c, Displayable d) {
    	Thread.yield();
    }
    
    /**
     * Get the device display.
     * @return the display
     */
    public Display getDisplay() {
        return display;
    }

    /**
     * Set the device display.
     * @param display
     */
    public void setDisplay(Display display) {
        this.display = display;
    }

    /**
     * Does the item need to be drawn?
     * @return true when a redraw is needed
     */
    public boolean isNeedsRedraw() {
        return needsRedraw;
    }

    /**
     * Set whether the item needs to be drawn.
     * @param needsRedraw
     */
    public void setNeedsRedraw(boolean needsRedraw) {
        this.needsRedraw = needsRedraw;
    }

    /**
     * Display an item over the default screen.
     * @param item
     */
    public synchronized void showItem(Item item) {
        // Only one item waits at a time; later calls are ignored until it is shown.
        if (pendingItem == null) {
            pendingItem = item;
            currentAlert = null;
            if (alertShowing) {
                // A 1 ms timeout makes the message alert close almost at once so the item can take
                // over.
                timeoutAlert.setTimeout(1); // let the message alert close at once
            }
            needsRedraw = true;
            alertShowing = false;
            showNotify();
        }
    }

    /**
     * Show an alert over the default screen.
     * @param alert
     */
    public synchronized void showAlert(Alert alert) {
        queueAlert(alert, null, null);
    }

    /**
     * Show an alert without keeping it as the current alert.
     * @param alert the alert to show
     */
    public synchronized void showFinalAlert(Alert alert) {
        // The flag is consumed by the next showNotify that shows an alert.
        dismissOnHide = true;
        queueAlert(alert, null, null);
    }

    /**
     * Show an alert without any command.
     * @param msg the message text
     */
    public synchronized void showMessage(String msg) {
        if (timeoutAlert == null) {
            // The message stays up to 60000 ms, one minute.
            timeoutAlert = MailUtils.createAlert(msg, 60000);
        } else {
            timeoutAlert.setString(msg);
            timeoutAlert.setTimeout(60000);
        }
        // The message alert goes in as the timeout argument, not into the pending queue.
        queueAlert(null, null, MailUtils.withListener(timeoutAlert, this));
    }

    /**
     * Show an alert followed by the given screen.
     * @param alert the new user alert
     * @param next its followup canvas
     */
    public synchronized void showAlertThen(Alert alert, Displayable next) {
        queueAlert(alert, next, null);
    }

    /**
     * Helper method for the various queue alert methods.
     * @param alert
     * @param next
     * @param timeout
     */
    private synchronized void queueAlert(Alert alert, Displayable next, Alert timeout) {
        // A next screen replaces the return target and closes any message alert. A message alert
        // sets it to show. With neither, the current screen is kept as the return target.
        if (next != null && timeout == null) { // next screen given
            if (alertShowing) {
                timeoutAlert.setTimeout(1); // let the message alert close at once
                timeoutAlert.setCommandListener(null);
                needsRedraw = true;
                alertShowing = false;
            }
            previous = next;
        } else if (next == null && timeout != null) { // message alert given
            timeoutAlert = timeout;
            alertShowing = true;
        } else if (next == null && timeout == null) { // return to the current screen
            previous = display.getCurrent();
            // With no screen or an alert current there is nothing to return to, so this canvas
            // becomes the return target.
            if (previous == null || previous instanceof Alert) {
                previous = AlertCanvas.this;
            }
        }
        if (alert != null) {
            pending.addElement(alert);
        }
        // While an alert is on screen, a newly queued one waits for the showNotify that runs after
        // that alert.
        if (currentAlert == null) { // no alert on screen
            showNotify();
        } else {
            System.gc();
        }
    }

    /**
     * Does nothing here.
     * @param graphics
     */
    protected void paint(Graphics graphics) {
    }

    /**
     * Show the next pending alert, or the previous screen.
     */
    protected synchronized void showNotify() {
        if (pending.size() > 0) {
            currentAlert = (Alert) pending.elementAt(0);
            pending.removeElementAt(0);
            // After the alert is dismissed this canvas is shown again, which calls showNotify, and
            // the next queued alert or screen follows.
            display.setCurrent(currentAlert, this);
            if (dismissOnHide){
                // Forgetting the alert at once lets the next queueAlert call showNotify straight
                // away instead of waiting.
                currentAlert = null;
                dismissOnHide = false;
            }
        } else if (pendingItem != null) {
            display.setCurrentItem(pendingItem);
            pendingItem = null;
        } else {
            currentAlert = null;
            // The message alert keeps coming back while alertShowing is set, each time returning
            // to this canvas.
            if (alertShowing) {
                needsRedraw = false;
                display.setCurrent(timeoutAlert, this);
            } else {
                if (alertShowing) {
                    timeoutAlert.setTimeout(1); // let the message alert close at once
                    timeoutAlert.setCommandListener(null);
                    needsRedraw = true;
                    alertShowing = false;
                }
                display.setCurrent(previous);
            }
        }
        System.gc();
    }

    /**
     * When this screen is invisible no alert is current anymore.
     */
    protected synchronized void hideNotify() {
        // With no current alert, the next queued alert is shown at once.
        currentAlert = null; // the alert was taken off screen
    }
}
