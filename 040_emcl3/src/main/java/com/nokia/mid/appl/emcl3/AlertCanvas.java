/*
 * Queues LCDUI alerts and shows them one at a time through a blank canvas that is each alert's
 * next screen. Dismissing an alert brings this canvas back, and its showNotify then shows the next
 * queued alert, a pending item, the long-running message alert or the saved return screen. The
 * public show methods set the error flag and funnel into showAlertInternal, which records where to
 * return, appends to the queue and either starts display or waits for the current alert. All of
 * them and showNotify synchronize on the canvas and share the queue, current alert and timer
 * state.
 */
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

public class AlertCanvas extends Canvas implements CommandListener {
    private Display display;
    private Alert currentAlert;
    private Item pendingItem;
    /**
     * Holds entries in pairs, an Alert then its Boolean flag; showNotify removes two elements per
     * call, so every queued alert must be followed by its flag.
     */
    private Vector pendingAlerts;
    private boolean active;

    /**
     * Reused by showMessage; timerActive is true while it is meant to stay on screen.
     */
    private Alert timeoutAlert;

    private boolean errorAlert = false;
    private Displayable returnTo;
    private boolean timerActive;

    public AlertCanvas(final Display display) {
        this.setTitle("\n");
        this.setDisplay(display);
        this.pendingAlerts = new Vector();
        this.setActive(true);
        this.timerActive = false;
    }

    public void commandAction(final Command c, final Displayable d) {
        Thread.yield();
    }

    public Display getDisplay() {
        return this.display;
    }

    public void setDisplay(final Display display) {
        this.display = display;
    }

    public boolean isActive() {
        return this.active;
    }

    public void setActive(final boolean active) {
        this.active = active;
    }

    public synchronized void showItem(final Item item) {
        this.errorAlert = false;
        if (this.pendingItem == null) {
            this.pendingItem = item;
            this.currentAlert = null;
            // A message alert still showing is made to expire after 1 ms so the item takes its
            // place.
            if (this.timerActive) {
                this.timeoutAlert.setTimeout(1);
            }
            this.active = true;
            this.timerActive = false;
            this.showNotify();
        }
    }

    public synchronized void showAlert(final Alert alert) {
        this.errorAlert = false;
        this.showAlertInternal(alert, null, null);
    }

    public synchronized void showErrorAlert(final Alert alert) {
        this.errorAlert = true;
        this.showAlertInternal(alert, null, null);
    }

    public synchronized void showMessage(final String message) {
        this.errorAlert = false;
        if (this.timeoutAlert == null) {
            // A 100000 ms timeout keeps the message up about 100 seconds unless a later call
            // expires it.
            this.timeoutAlert = MimeUtil.createProgressAlert(message, 100000);
        } else {
            this.timeoutAlert.setString(message);
            this.timeoutAlert.setTimeout(100000);
        }
        this.timeoutAlert = MimeUtil.attachListener(this.timeoutAlert, this);
        this.showAlertInternal(null, null, this.timeoutAlert);
    }

    public synchronized void showAlertFrom(final Alert alert, final Displayable retTo) {
        this.errorAlert = false;
        this.showAlertInternal(alert, retTo, null);
    }

    private synchronized void showAlertInternal(Alert alert, final Displayable reto, final Alert toalert) {
        // timerActive is cleared in this branch, so the expiry step further down is skipped.
        if (reto != null && toalert == null) {
            this.returnTo = reto;
            if (reto instanceof Alert) {
                // The target alert is queued as a flagged pair after the given alert. This canvas
                // becomes the return screen.
                if (alert != null) {
                    this.pendingAlerts.addElement(alert);
                    // errorAlert is false here because showAlertFrom resets it. Example:
                    // showAlertFrom(a, b) with b an Alert queues [a, false, b, true], so a shows
                    // before b.
                    this.pendingAlerts.addElement(this.errorAlert);
                    alert = null;
                }
                this.pendingAlerts.addElement(reto);
                this.pendingAlerts.addElement(true);
                this.returnTo = this;
            }
            this.timerActive = false;
        } else if (reto == null && toalert != null) {
            this.timeoutAlert = toalert;
            this.timerActive = true;
        } else if (reto == null && toalert == null) {
            // With no target, return to whatever is showing now, unless that is nothing or an
            // alert, in which case return to this canvas.
            this.returnTo = this.display.getCurrent();
            if (this.returnTo == null || this.returnTo instanceof Alert) {
                this.returnTo = this;
            }
        }
        if (alert != null) {
            this.pendingAlerts.addElement(alert);
            this.pendingAlerts.addElement(this.errorAlert);
        }
        // A plain alert arriving during a message expires the message after 1 ms. Removing the
        // listener restores default dismissal to the next screen, this canvas, whose showNotify
        // then shows the queued alert.
        if (toalert == null && this.timerActive) {
            this.timerActive = false;
            this.timeoutAlert.setCommandListener(null);
            this.timeoutAlert.setTimeout(1);
            this.currentAlert = null;
        } else if (this.currentAlert == null) {
            this.showNotify();
        } else {
            System.gc();
        }
    }

    protected void paint(final Graphics g) {
    }

    protected synchronized void showNotify() {
        if (this.pendingAlerts.size() > 0) {
            this.active = true;
            Object obj = this.pendingAlerts.elementAt(0);
            if (obj instanceof Alert) {
                this.currentAlert = (Alert) obj;
            }
            this.pendingAlerts.removeElementAt(0);
            obj = this.pendingAlerts.elementAt(0);
            boolean isError = false;
            if (obj instanceof Boolean) {
                isError = (boolean) obj;
            }
            this.pendingAlerts.removeElementAt(0);
            // Naming this canvas as the next screen makes each dismissal call showNotify again,
            // draining one pair per visit.
            this.display.setCurrent(this.currentAlert, this);
            // Flagged entries clear currentAlert at once, so a later show call runs showNotify
            // immediately instead of waiting.
            if (isError) {
                this.currentAlert = null;
                this.errorAlert = false;
            }
        } else if (this.pendingItem != null) {
            this.active = true;
            this.display.setCurrentItem(this.pendingItem);
            this.pendingItem = null;
            this.currentAlert = null;
        } else if (this.timerActive) {
            this.display.setCurrent(this.timeoutAlert, this);
            this.active = false;
            this.currentAlert = null;
        } else {
            this.active = true;
            this.currentAlert = null;
            final Displayable d = this.display.getCurrent();
            // Setting the screen only when it differs avoids re-showing the return screen when it
            // is already current.
            if (d == null || d != this.returnTo) {
                this.display.setCurrent(this.returnTo);
            }
        }
        System.gc();
    }
}
