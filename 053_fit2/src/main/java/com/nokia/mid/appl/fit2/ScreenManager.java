package com.nokia.mid.appl.fit2;

import java.util.Stack;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * Item screen manager.
 *
 * A gerencia de tela é responsável por gerenciar as telas e definir seu ciclo de vida nos cenários necessários.
 */
 public class ScreenManager {
    //////////////////////////////////////////////////////////////////
    // ATTRIBUTE SECTION /////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////
    /**
     * Instance control.
     */
    private static ScreenManager instance ;

    /**
     * Associated display.
     */
    private Display display;

    /**
     * Transition stack.
     */
    private Stack screenStack = new Stack();

    /**
     * Alert ready to display.
     */
    private Alert pendingAlert;


    //////////////////////////////////////////////////////////////////
    // CONSTRUCTOR SECTION ///////////////////////////////////////////
    //////////////////////////////////////////////////////////////////
    /**
     * Initializes the internal structures.
     *
     * @param disp Display to associate to this service
     */
    private ScreenManager(Display disp) {
        // Only the first getInstance call reaches this constructor.
        this.display = disp;
    }


    //////////////////////////////////////////////////////////////////
    // PUBLIC SECTION ////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////
    /**
     * Obtains the screen manager instance.
     *
     * @param disp Display to associate to this service
     * @return Transition manager
     */
    public static synchronized ScreenManager getInstance(Display disp) {
        // Check if instance already created
        if (instance == null) {
            // The first caller fixes the display. Later calls ignore their argument, which is why
            // controllers pass null.
            instance = new ScreenManager(disp);
        }

        // Return instance
        return instance;
    }

    /**
     * Retrieves the display manager.
     *
     * @return Display manager
     */
    public synchronized Display getDisplay() {
        return this.display;
    }

    /**
     * Displays a new object on the transition stack.
     *
     * @param screen Object to display
     * @param tag Screen name identifier tag
     */
    public synchronized void show(Displayable screen, String tag) {
        // Check if an alert is waiting
        if (pendingAlert == null) {
            // Store new object
            screenStack.push(screen);

            // Notify visual manager
            display.setCurrent(screen);
        } else {
            // Display waiting alert
            showAlertOver(pendingAlert, screen, tag);

            // Clear pending alert
            pendingAlert = null;
        }
    }

    /**
     * Shows an alert over the current screen.
     *
     * @param alert Alert to display
     */
    public synchronized void showAlert(Alert alert) {
        // Check if valid alert
        if (alert == null) {
            // A null alert is ignored and the display is left unchanged.
            return;
        }

        // Retrieve current
        Displayable current = null;
        // With an empty stack the alert is shown with a null next displayable. The stack itself is
        // not touched here.
        if (!screenStack.empty()) {
            current = (Displayable) screenStack.peek();
        }

        // Show alert
        display.setCurrent(alert, current);
    }

    /**
     * Displays the provided alert over the specified screen.
     *
     * @param top Display on top
     * @param bottom Display on bottom
     * @param tag Screen name identifier tag
     */
    public synchronized void showAlertOver(Alert top, Displayable bottom, String tag) {
        // Store new object
        screenStack.push(bottom);

        // Notify visual manager
        display.setCurrent(top, bottom);
    }

    /**
     * Removes the current displayable from stack.
     */
    public synchronized void pop() {
        // Empty stack?
        if (screenStack.empty()) {
            // Popping an empty stack is a no-op, so goBack with a depth larger than the stack
            // simply empties it.
            return;
        }

        // Remove displayable
        screenStack.pop();
    }

    /**
     * Removes all displayables from stack.
     */
    public synchronized void clear() {
        // Only the stack is emptied. The display and any pending alert stay as they are.
        screenStack.removeAllElements();
    }

    /**
     * Navigates back a certain number of times.
     *
     * @param depth Number of transitions to undo
     */
    public synchronized void goBack(int depth) {
        // This loop pops depth-1 entries and showPrevious pops one more. goBack(2) therefore
        // removes two screens and shows the third from the top. A depth of 0 or less still removes
        // one screen.
        for (int i = 0; i < (depth - 1); i ++) {
            pop();
        }

        showPrevious();
    }

    /**
     * Displays the previous topmost displayable.
     */
    public synchronized void showPrevious() {
        // Remove active
        pop();

        // Nothing to show?
        if (screenStack.empty()) {
            // If that pop emptied the stack, nothing is shown and the pending alert stays queued.
            return;
        }

        // Retrieve top previous item
        Displayable displayable = (Displayable) screenStack.peek();

        // Check if has associated alert
        if (pendingAlert == null) {
            // No alert. Just display object
            display.setCurrent(displayable);
        } else {
            // Present with alert
            display.setCurrent(pendingAlert, displayable);

            // Clear pending alert
            pendingAlert = null;
        }
    }

    /**
     * Retrieves the transition stack size.
     *
     * @return Stack length
     */
    public int size() {
        return screenStack.size();
    }

    /**
     * Retrieves the position of the specified displayable from the top of the stack.
     *
     * @param target Displayable reference
     * @return Stack level containing displayable
     */
    public synchronized int indexOf(Displayable target) {
        // Returns the 1-based distance from the top, or -1 if absent. Matching uses equals.
        return screenStack.search(target);
    }

    /**
     * Sets the pending alert.
     *
     * @param alert Alert to display
     */
    public synchronized void setPendingAlert(Alert alert) {
        // Replaces any earlier pending alert. show and showPrevious consume it; showAlert and
        // showAlertOver do not.
        this.pendingAlert = alert;
    }
}
