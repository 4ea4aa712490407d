package com.nokia.mid.appl.backgammon;

import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;

/**
 * Provides a way to store and control the navigation.
 *
 */
class ScreenNavigator
{
        
    /**
     * Singleton instance
     */
    private static ScreenNavigator instance;

    /**
     * Actual display instance.
     */
    private Display display;

    /**
     * Navigation stack.
     */
    private Stack screens;
    
    /**
     * Titles of the screens on the stack.
     */
    private Vector titles;
    
    /**
     * Alert screens should be displayed only for the 
     * next receiving screen.
     */
    private Alert pendingAlert;
    
    /**
     * Private constructor accessed only from getInstance() method.
     * 
     * @param display Actual javax.microedition.lcdui.Display instance
     *                to be wrapped inside the navigator 
     */
    private ScreenNavigator(Display display)
    {
        this.screens = new Stack();
        this.titles = new Vector();
        this.display = display;
    }
    
    /**
     * Returns a singleton instane of the navigator.
     * 
     * @param display Actual javax.microedition.lcdui.Display instance
     *                to be wrapped inside the navigator 
     */
    public static synchronized ScreenNavigator getInstance(Display display)
    {
        if (instance == null) {
            // The display argument is used only on the first call; later calls return the existing
            // navigator and ignore it.
            instance = new ScreenNavigator(display);
        }
        return instance;
    }
    
    /**
     * Returns the number of screens on the stack.
     */
    public synchronized int getScreenCount()
    {
        return screens.size();
    }
    
    /**
     * Get access to the Display instance.
     * @return
     */
    public synchronized Display getDisplay()
    {
        return display;
    }
    
    /**
     * Pushes the given screen to the top of the stack and updates the
     * Display instance.
     * 
     * @param screen
     */
    public synchronized void pushScreen(BaseScreen screen)
    {
        if (pendingAlert == null) {
        	// screens and titles are kept in step: every push adds to both and removeTop removes
        	// from both.
        	screens.push(screen);
        	// Update navigation
            titles.addElement(screen.getTitle());
            // Update current display
            display.setCurrent(screen.getDisplayable());
        } else {
        	// A pending alert is shown once, in front of the pushed screen, then cleared.
        	pushAlertScreen(pendingAlert, screen);
        	pendingAlert = null;
        }
    }
    
    public synchronized void showAlert(Alert alert)
    {
        if (alert == null) {
            return;
        }
        // The alert is shown without touching the stack; with an empty stack it returns to the
        // current display content.
        if (screens.empty()) {
            display.setCurrent(alert);
        } else {
            BaseScreen screen = (BaseScreen)screens.peek();
            display.setCurrent(alert, screen.getDisplayable());
        }
    }
    
    /**
     * Returns the title of the top most screen.
     * 
     * @return Title of the current screen, or <code>null</code> 
     *            if no title has been designated.
     */
    public synchronized String getCurrentTitle()
    {
        String title = null;
        if (titles.size() > 0) {
            title = (String)titles.elementAt(titles.size() - 1);
        }
        
        return title;
    }
    
    /**
     * Show alert screen and after that display the given screen.
     * 
     * @param alert
     *            Alert screen to be shown.
     *            
     * @param screen
     *            Screen that is shown after the
     *            alert is dismissed.
     */
    public synchronized void pushAlertScreen(Alert alert, BaseScreen screen)
    {
    	// Unlike pushScreen, this neither uses nor clears a pending alert.
    	screens.push(screen);
        display.setCurrent(alert, screen.getDisplayable());
        titles.addElement(screen.getTitle());
    }
    
    /**
     * Removes the top screen from the stack.
     */
    public synchronized void removeTop()
    {
        if (screens.empty()) {
            return;
        }
        // Only the stacks change; the display still shows the removed screen until something else
        // is set.
        screens.pop();
        titles.removeElementAt(titles.size() - 1);
    }

    /** Removes all screens from the stack. */
    public synchronized void clear()
    {
        // The display is left unchanged.
        screens.removeAllElements();
        titles.removeAllElements();
    }
    
    /**
     * Removes the current display from the stack and
     * sets the next previous display in its place.
     */
    public synchronized void popScreen()
    {
        removeTop(); // Remove current from arrays
        // If the stack is now empty, the display is left as it is.
        if (!screens.empty()) {
            BaseScreen c = (BaseScreen)screens.peek();
            if (pendingAlert == null) {
                display.setCurrent(c.getDisplayable());
            } else {
            	display.setCurrent(pendingAlert, c.getDisplayable());
            	pendingAlert = null;
            }
            // Re-attaches the listener that BaseScreen.commandAction may have detached.
            c.attachListener();
        }
    }
    
    /**
     * Re-attaches the command listener of the top screen.
     */
    public synchronized void refreshTop()
    {
        // Stack.peek throws EmptyStackException when no screen is pushed.
        BaseScreen c = (BaseScreen)screens.peek();
        c.attachListener();
    }
    
    /**
     * Sets an alert to be shown with the next screen.
     * @param message
     * @param type
     */
    public synchronized void setPendingAlert(String message, AlertType type)
    {
    	Alert a = new Alert("", message, null, type);
    	// 1500 ms display time; a newer pending alert replaces one not yet shown.
    	a.setTimeout(1500);
    	pendingAlert = a;
    }
    
    public synchronized void setPendingAlertMessage(int key, String text, AlertType type)
    {
        // With text, the key's string is formatted with text as its only argument; with null, the
        // key's string is used as is.
        String msg = (text != null) ? Localizer.getFormattedString(key, new String[] { text }) : Localizer.getString(key);
        setPendingAlert(msg, type);
    }
    
    public synchronized void setPendingAlertById(int key,
            int msgId, AlertType type)
    {
        // The msgId string becomes the formatting argument for the key's string.
        setPendingAlertMessage(key, Localizer.getString(msgId), type);
    }
}
