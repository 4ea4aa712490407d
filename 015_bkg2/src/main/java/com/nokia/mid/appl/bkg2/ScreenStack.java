/*
 * Keeps one shared stack of UIComponent screens, with a parallel Vector of their names, and drives
 * the Display so that the top screen is the one shown. The push and pop variants either show the
 * change or only adjust the stack. An optional pending Alert, set through
 * setStalledAwknowledgement, is shown in front of the next screen that push(UIComponent) or pop()
 * brings up, and is then cleared. Every public method is synchronized on the single instance. The
 * stack and the name list are always changed together, so name index i belongs to the screen at
 * the same depth.
 */
package com.nokia.mid.appl.bkg2;

import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

class ScreenStack {
    /**
     * The single instance. Only the Display passed to the first getInstance call is kept; later
     * arguments are ignored.
     */
    private static ScreenStack instance;
    private Stack stack;
    private Vector screenNames;
    private Display display;
    
    /**
     * Pending alert, shown once in front of the next screen made current by push(UIComponent) or
     * pop(). It is null when nothing is pending.
     */
    private Alert stalledAwknowledgement;
    
    /**
     * Timeout of the pending alert, in milliseconds (1.5 s).
     */
    private static final int TIMEOUT__ALERT = 1500;
    
    private ScreenStack(Display display) {
        stack = new Stack();
        screenNames = new Vector();
        this.display = display;
    }
    
    public static synchronized ScreenStack getInstance(Display display) {
        if(instance == null) {
            instance = new ScreenStack(display);
        }
        return instance;
    }
    
    public synchronized int size() {
        return stack.size();
    }
    
    //get display object
    public synchronized Display getDisplay(){
        return display;
    }
    
    //add a screen to the stack and display it
    public synchronized void push(UIComponent screen) {
        // When an alert is pending, the two-argument push shows the alert first and then the
        // screen. The field is cleared afterwards so the alert appears only once.
        if(stalledAwknowledgement == null) {
            stack.push(screen);
            screenNames.addElement(screen.getName());
            display.setCurrent(screen.getDisplayable());
        } else {
            push(stalledAwknowledgement, screen);
            stalledAwknowledgement = null;
        }

    }
    
    /**
     * Pushes Alert on display
     */
    public synchronized void push(Alert alert) {
        // Shows the alert over the current top screen without changing the stack. A null alert
        // does nothing.
        Displayable currentScreen = null;
        if(alert == null) {
            return;
        }
        
        if(stack.empty() == false) {
            currentScreen = ((UIComponent) stack.peek()).getDisplayable();
        }
        // With an empty stack there is no screen to return to, so the one-argument setCurrent is
        // used and the Display goes back to whatever was current before.
        if(currentScreen == null) {
            display.setCurrent(alert);
        } else {
            display.setCurrent(alert, currentScreen);
        }
    }
    
    /**
     * Just returns current screen's name
     */
    public synchronized String getCurrentName() {
        // The top screen's name is the last element of screenNames. The result is null when the
        // stack is empty.
        String name = null;
        
        if(screenNames.size() > 0) {
            name = (String) screenNames.elementAt(screenNames.size() - 1);
        }
        return name;
    }
    
    //add a screen to the stack and display it
    public synchronized void push(Alert alert, UIComponent screen) {
        // The screen goes on the stack, but the alert is shown first; the Display switches to the
        // screen when the alert times out.
        stack.push(screen);
        display.setCurrent(alert, screen.getDisplayable());
        screenNames.addElement(screen.getName());
    }
    
    //add a screen to the stack without displaying it
    public synchronized void pushInvisible(UIComponent screen) {
        stack.push(screen);
        screenNames.addElement(screen.getName());
    }
    
    //remove (count) screens from the stack without displaying anything
    public synchronized void popInvisible(int count) {
        // popInvisible ignores an empty stack, so a count larger than the stack size simply
        // empties it.
        for(int i=0; i < count; i++) {
            popInvisible();
        }
    }
    
    //remove a screen from the stack without displaying anything
    public synchronized void popInvisible() {
        // Returning early on an empty stack keeps removeElementAt from being called with index -1.
        if(stack.empty() == true) {
            return;
        }
        stack.pop();
        screenNames.removeElementAt(screenNames.size() - 1);
    }

    //erase all items from stack
    public synchronized void removeAllElements() {
        stack.removeAllElements();
        screenNames.removeAllElements();
    }
    
    //remove (count) screens from the stack and display the top (visible) screen
    public synchronized void pop(int count) {
        // Removes count-1 screens quietly, then the last one through pop(), so only the screen
        // left on top is shown and re-enabled. For example, count 3 on a stack of 5 leaves 2
        // screens, and the one at index 1 is shown. A count of 0 or 1 still pops one screen.
        for(int i = 0; i < count - 1; i++) {
            popInvisible();
        }
        pop();
    }
    
    //remove the top screen from the stack and display the next (visible) screen
    public synchronized void pop() {
        UIComponent screen;
        
        popInvisible(); //remove the current screen
        // If the stack is now empty, the display is left unchanged and any pending alert stays
        // pending.
        if(stack.empty() == false) {
            screen = (UIComponent) stack.peek();
            
            if(stalledAwknowledgement == null) {
                display.setCurrent(screen.getDisplayable());
            } else {
                display.setCurrent(stalledAwknowledgement, screen.getDisplayable());
                stalledAwknowledgement = null;
            }
            
            // UIComponent.commandAction clears the command listener, so the revealed screen needs
            // its listener restored before it can react to commands again.
            screen.enableEvents();
        }
    }
    
    //re-enable command events of the top screen
    public synchronized void reenableCurrentUIComponent() {
        // peek throws EmptyStackException when the stack is empty.
        UIComponent screen = (UIComponent) stack.peek();
        screen.enableEvents();
    }
    
    public synchronized void setStalledAwknowledgement(String message, AlertType alertType) {
        // The local variable shadows the field. The title comes from Local text 86. This replaces
        // any alert that was already pending.
        Alert stalledAwknowledgement = new Alert(Local.getText(86), message, null, alertType);
        stalledAwknowledgement.setTimeout(TIMEOUT__ALERT);
        this.stalledAwknowledgement = stalledAwknowledgement;
    }
    
    public synchronized void setStalledAwknowledgement(int messageId, String parameter, AlertType alertType) {
        String message;

        // A non-null parameter is passed to Local.getText as a one-element array for substitution
        // into the message.
        if(parameter != null) {
            message = Local.getText(messageId, new String[] {parameter});
        } else {
            message = Local.getText(messageId);
        }
        
        setStalledAwknowledgement(message, alertType);
    }
    
    public synchronized void setStalledAwknowledgement(int messageId, int parameterId, AlertType alertType) {
        // parameterId is resolved to text first, and that text becomes the substitution parameter
        // for messageId.
        String message = Local.getText(parameterId);
        setStalledAwknowledgement(messageId, message, alertType);
    }
    
    public synchronized String getScreenList() {
        StringBuffer listing = new StringBuffer();
        
        // The sizes differ only if the pairing of stack and names was broken. In that case only a
        // warning line is returned.
        if(stack.size() != screenNames.size()) {
            listing.append("ScreenStack: stack not same size as screen names!!!");
            return listing.toString();
        } 
        
        listing.append("Screen stack - ");        
        listing.append(stack.size()).append(" item(s):\n");
        listing.append("----------------------------\n");
        // Lists the screens from the top (highest index) down to the bottom (0), one "index: name"
        // line each.
        for(int i=screenNames.size()-1; i >= 0; i--) {
            listing.append(i).append(": ").append(screenNames.elementAt(i)).append('\n');
        }
        listing.append("----------------------------\n");
        
        return listing.toString();
    }
}
