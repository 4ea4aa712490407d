/*
 * Routes queued alerts, a busy info alert, item focus and return screens onto one MIDP Display,
 * and derives a contrast colour for highlighted text. Each public show method calls dispatchAlert
 * with a mode code: 1 queues, 2 marks the info alert pending, 3 sets a return screen, 4 sets a
 * return screen and queues, and 5 queues a priority alert. dispatchAlert updates that shared state
 * and calls showNotify whenever no queued alert is recorded as shown. showNotify shows the next
 * queued alert, with this controller as the screen that follows it, and once the queue is empty
 * restores the item, the pending info alert or the return screen. Both methods are synchronized on
 * this object.
 */
package com.nokia.mid.appl.emcl4;

import com.hellomoto.fullscreen.FullCn;
import com.nokia.mid.appl.emcl4.data.SettingsStore;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;

public final class AlertController extends FullCn implements CommandListener {

    public Display display;
    private Displayable returnScreen;
    private Alert shownAlert = null;
    private Alert pendingAlert;
    private Alert priorityAlert = null;
    /**
     * Holds flat pairs, an Alert followed by its Integer mode, so entries are added and removed
     * two at a time.
     */
    private Vector alertQueue;
    /**
     * True while a queued non-priority alert is on screen; it blocks showItem and the stale
     * shownAlert reset in dispatchAlert.
     */
    private boolean alertShowing = false;

    /**
     * Set false only when showNotify puts up the pending info alert; while false, showItem may act
     * at once and showNotify won't show that alert again.
     */
    private boolean canRestore = true;
    private Item currentItem;
    private Alert infoAlert;
    private int lastBackgroundColor;
    private int foregroundColor;
    private int contrastColor;

    public AlertController(Display display) {
        setTitle("\n");
        this.display = display;
        alertQueue = new Vector();
        // -1 marks a colour not read yet; getColor returns 0x00RRGGBB values, so no real colour
        // equals -1.
        foregroundColor = -1;
        contrastColor = -1;
    }

    public final int getContrastColor() {
        int bgColor = display.getColor(Display.COLOR_HIGHLIGHTED_BACKGROUND);
        if (foregroundColor == -1) {
            foregroundColor = display.getColor(Display.COLOR_HIGHLIGHTED_FOREGROUND);
        }
        if (lastBackgroundColor != bgColor) {
            lastBackgroundColor = bgColor;
            int r1 = 0;
            int g1 = 0;
            int b1 = 0;
            int r2 = (foregroundColor & 0x00ff0000) >> 16 & 0xff;
            int g2 = (foregroundColor & 0x0000ff00) >> 8 & 0xff;
            int b2 = foregroundColor & 0x000000ff;
            int r3 = (bgColor & 0x00ff0000) >> 16 & 0xff;
            int g3 = (bgColor & 0x0000ff00) >> 8 & 0xff;
            int b3 = bgColor & 0x000000ff;
            r1 += Math.abs(r2 - r3);
            g1 += Math.abs(g2 - g3);
            b1 += Math.abs(b2 - b3);
            // Colours too close together: use the inverted foreground instead
            if (((r1 + g1) + b1) <= ((765 * SettingsStore.getColorMaxDifference()) / 100)) {
                r2 = (255 - ((foregroundColor & 0x00ff0000) >> 16 & 0xff)) << 16 & 0x00ff0000;
                g2 = (255 - ((foregroundColor & 0x0000ff00) >> 8 & 0xff)) << 8 & 0x0000ff00;
                b2 = (255 - (foregroundColor & 0x000000ff)) & 0x000000ff;
                contrastColor = r2 | g2 | b2;
            } else {
                contrastColor = lastBackgroundColor;
            }
        }
        return contrastColor;
    }

    public final int getForegroundColor() {
        int fgColor = display.getColor(Display.COLOR_HIGHLIGHTED_FOREGROUND);
        if (foregroundColor != fgColor) {
            foregroundColor = fgColor;
            // Forces getContrastColor to recompute against the new foreground, since no background
            // read can equal -1.
            lastBackgroundColor = -1;
            contrastColor = getContrastColor();
        }
        return foregroundColor;
    }

    public final int getBackgroundColor() {
        // Reads the display's COLOR_FOREGROUND entry on every call, with no caching.
        return display.getColor(Display.COLOR_FOREGROUND);
    }

    public final int getSystemForeground() {
        return display.getColor(Display.COLOR_HIGHLIGHTED_FOREGROUND);
    }

    public final synchronized void showItem(Item item) {
        if (currentItem == null) {
            currentItem = item;
            shownAlert = null;
            Displayable current = display.getCurrent();
            // Takes focus at once only when a normal screen is current or an info or priority
            // alert or a lowered canRestore is in play, and no queued alert is up; otherwise the
            // item waits for a later showNotify.
            boolean show = ((current != null && !(current instanceof Alert)) ||
                           pendingAlert != null || priorityAlert != null || !canRestore) && !alertShowing;
            if (show) {
                showNotify();
            }
        }
    }

    public final synchronized void showAlertWithItem(Alert alert, Item item) {
        currentItem = item;
        // Drops the pending info alert so that, after this alert, showNotify with an empty queue
        // restores the item.
        pendingAlert = null;
        shownAlert = null;
        enqueueAlert(alert);
    }

    public final void paint(Graphics g) {
    }

    public final void commandAction(Command c, Displayable d) {
        // Commands on the info alert arrive here and only yield, so they never change the screen.
        Thread.yield();
    }

    public final void showInfo(String message) {
        if (infoAlert == null) {
            infoAlert = new Alert("\n", message, Image.createImage(1, 1), AlertType.INFO);
            // 600000 ms keeps the alert up for ten minutes, and the indefinite running gauge shows
            // ongoing activity.
            infoAlert.setTimeout(600000);
            infoAlert.setIndicator(new Gauge(null, false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING));
        } else if (display.getCurrent() == infoAlert) {
            infoAlert.setString(message);
            infoAlert.setTimeout(600000);
            return;
        } else {
            infoAlert.setString(message);
            infoAlert.setTimeout(600000);
        }
        infoAlert.setCommandListener(this);
        infoAlert.removeCommand(Alert.DISMISS_COMMAND);
        dispatchAlert(infoAlert, null, 2);
    }

    public final void showPriorityAlert(Alert alert) {
        dispatchAlert(alert, null, 5);
    }

    public final void enqueueAlert(Alert alert) {
        dispatchAlert(alert, null, 1);
    }

    public final void showScreen(Displayable screen) {
        dispatchAlert(null, screen, 3);
    }

    public final void showAlertThen(Alert alert, Displayable screen) {
        dispatchAlert(alert, screen, 4);
    }

    private synchronized void dispatchAlert(Alert alert, Displayable screen, int mode) {
        Displayable current = display.getCurrent();
        switch (mode) {
            case 5:
                alertQueue.addElement(alert);
                alertQueue.addElement(new Integer(mode));
                // A priority alert preempts the info alert: the 1 ms timeout lets it close at
                // once, and clearing shownAlert makes showNotify run below.
                if (pendingAlert != null) {
                    canRestore = true;
                    pendingAlert.setTimeout(1);
                    pendingAlert.setCommandListener(null);
                    pendingAlert = null;
                    shownAlert = null;
                    break;
                }
                break;
            case 3:
                // The controller is the fallback, so with a null screen the display returns here.
                returnScreen = this;
                if (screen != null) {
                    returnScreen = screen;
                }
                pendingAlert = null;
                break;
            case 2:
                pendingAlert = alert;
                break;
            case 4:
                returnScreen = this;
                if (screen != null) {
                    returnScreen = screen;
                }
                if (alert != null) {
                    alertQueue.addElement(alert);
                    alertQueue.addElement(new Integer(mode));
                    break;
                }
                break;

            case 1:
                alertQueue.addElement(alert);
                alertQueue.addElement(new Integer(mode));
                break;
        }
        // Nothing is queued and the alert recorded as shown is no longer current, so it is treated
        // as gone and showNotify runs.
        if (alertQueue.size() == 0 && shownAlert != null && pendingAlert == null && current != shownAlert && !alertShowing) {
            shownAlert = null;
        }
        if (shownAlert == null) {
            showNotify();
        }
    }

    public final synchronized void showNotify() {
        priorityAlert = null;
        if (alertQueue.size() > 0) {
            canRestore = true;
            Alert alertToShow = (Alert) alertQueue.elementAt(0);
            alertQueue.removeElementAt(0);
            // After the Alert is removed, its mode Integer sits at index 0.
            int mode = ((Integer) alertQueue.elementAt(0)).intValue();
            alertQueue.removeElementAt(0);

            if (mode == 5) {
                // Priority alerts leave shownAlert null, so the next dispatch calls showNotify at
                // once instead of waiting.
                priorityAlert = alertToShow;
                display.setCurrent(alertToShow, this);
                shownAlert = null;
                return;
            } else {
                alertShowing = true;
                // Passing this as the next displayable brings the controller back once the alert
                // closes.
                display.setCurrent(alertToShow, this);
                shownAlert = alertToShow;
                return;
            }
        }
        alertShowing = false;
        if (currentItem != null) {
            canRestore = true;
            display.setCurrentItem(currentItem);
        } else {
            if (pendingAlert != null) {
                // The info alert is already on screen from an earlier call, so it is left alone.
                if (display.getCurrent() == pendingAlert && !canRestore) {
                } else {
                    canRestore = false;
                    display.setCurrent(pendingAlert, this);
                }
            } else if (returnScreen != null) {
                canRestore = true;
                display.setCurrent(returnScreen);
                returnScreen = null;
            }
        }
        // Clears per-cycle state; returnScreen was already cleared when it was shown.
        pendingAlert = null;
        shownAlert = null;
        currentItem = null;
    }
}
