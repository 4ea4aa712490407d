/*
 * Keeps one shared stack of screens with a parallel list of titles, and drives the MIDP Display
 * from it. show pushes a screen and makes it current, and dismissCurrent pops and shows the screen
 * below. An alert built by prepareAlert is held as pending and is shown over the next screen that
 * show or dismissCurrent puts up, then cleared. showAlert shows an alert at once and leaves any
 * pending one alone. Every push and pop touches the stack and the title list together, which is
 * what lets getTitle report the top screen's title.
 */
package com.nokia.mid.appl.backgammon;

import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

class DisplayManager {
    private static DisplayManager instance;
    private Display display;
    private Stack displayStack = new Stack();
    private Vector titles = new Vector();
    private Alert pendingAlert = null;

    private DisplayManager(Display display) {
        this.display = display;
    }

    /**
     * The Display argument is used only on the first call; later calls return the existing
     * instance whatever display they pass.
     */
    public synchronized static DisplayManager getInstance(Display display) {
        if (instance == null) {
            instance = new DisplayManager(display);
        }

        return instance;
    }

    public synchronized int getDepth() {
        return displayStack.size();
    }

    public synchronized Display getDisplay() {
        return display;
    }

    public synchronized void show(Displayable d, String title) {
        if (pendingAlert == null) {
            displayStack.push(d);
            titles.addElement(title);

            display.setCurrent(d);
        } else {
            // With an alert pending, the screen and its title are still pushed, but through
            // showAlertOver so the alert appears first over it.
            showAlertOver(pendingAlert, d, title);

            pendingAlert = null;
        }
    }

    /**
     * The alert is not pushed. It appears over the top screen, or over the current display content
     * when the stack is empty.
     */
    public synchronized void showAlert(Alert a) {
        if (a == null) {
            return;
        }
        
        Displayable over = null;

        if (!displayStack.empty()) {
            over = (Displayable) displayStack.peek();
        }

        if (over == null) {
            display.setCurrent(a);
        } else {
            display.setCurrent(a, over);
        }
    }

    public synchronized String getTitle() {
        return ((titles.size() > 0) ? (String) titles.elementAt(titles.size() - 1) : null);
    }

    /**
     * Unlike show, this neither uses nor clears a pending alert.
     */
    public synchronized void showAlertOver(Alert a, Displayable d, String title) {
        displayStack.push(d);
        display.setCurrent(a, d);
        titles.addElement(title);
    }

    /**
     * Popping an empty stack does nothing; the display itself is not changed here, so a caller
     * that wants the next screen shown uses dismissCurrent.
     */
    public synchronized void pop() {
        if (displayStack.empty()) {
            return;
        }

        displayStack.pop();
        titles.removeElementAt(titles.size() - 1);
    }

    public synchronized void clear() {
        displayStack.removeAllElements();
        titles.removeAllElements();
    }

    // Will take the next displayable from the displaystack and set that as current.
    // This will effectively remove the topmost item from the stack.
    public synchronized void dismissCurrent() {
        pop();

        // If the pop emptied the stack, nothing new is shown and a pending alert stays pending.
        if (!displayStack.empty()) {
            Displayable next = (Displayable) displayStack.peek();

            if (pendingAlert == null) {
                display.setCurrent(next);
            } else {
                display.setCurrent(pendingAlert, next);

                pendingAlert = null;
            }
        }
    }

    public synchronized void prepareAlert(String text, AlertType type) {
        Alert a = new Alert("", text, null, type);
        // 1500 ms timeout, after which MIDP returns to the screen the alert was shown over.
        a.setTimeout(1500);
        pendingAlert = a;
    }

    public synchronized void prepareAlertWithText(int alertText, String paramText, AlertType type) {
        // With paramText, the localized string is formatted with it as the only argument; with
        // null, the plain localized string is used.
        String msg = (paramText != null) ? Localizer.getFormattedString(alertText, new String[] { paramText }) : Localizer.getString(alertText);

        prepareAlert(msg, type);
    }

    public synchronized void prepareAlertById(int alertText, int paramsText, AlertType type) {
        // The parameter id is resolved to a localized string first and then handled as in
        // prepareAlertWithText.
        prepareAlertWithText(alertText, Localizer.getString(paramsText), type);
    }
}
