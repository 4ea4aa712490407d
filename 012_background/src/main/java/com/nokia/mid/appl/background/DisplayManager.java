/*
 * Keeps one shared stack of screens, with a parallel list of their titles, and shows the top
 * screen on the Display. An alert made by one of the prepare methods is held until the next push
 * or goBack. That call shows the alert before the new top screen and then clears it. Every method
 * locks the singleton, so pushes, pops and alert preparation from different threads do not
 * interleave.
 */
package com.nokia.mid.appl.background;

import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

final class DisplayManager
{
    private static DisplayManager instance;
    private Display display;
    private Stack screens;
    private Vector titles;
    private Alert pendingAlert;

    private DisplayManager(Display disp)
    {
        screens = new Stack();
        titles = new Vector();
        display = disp;
    }

    /**
     * The first call fixes the Display; later calls return the same instance and ignore their
     * argument.
     */
    public static synchronized DisplayManager getInstance(Display disp)
    {
         if(instance == null)
             instance = new DisplayManager(disp);
         return instance;
    }

    public final synchronized int getDepth()
    {
        return screens.size();
    }

    public final synchronized Display getDisplay()
    {
        return display;
    }

    public final synchronized void push(BaseScreen screen)
    {
        if(pendingAlert == null)
        {
            screens.push(screen);
            titles.addElement(screen.getTitle());
            display.setCurrent(screen.getDisplayable());
        } else
        {
            pushWithAlert(pendingAlert, screen);
            pendingAlert = null;
        }
    }

    /**
     * Shows the alert at once, returning to the top screen afterwards; a pending prepared alert is
     * left as it is.
     */
    public final synchronized void showAlert(Alert screen)
    {
        if(screen == null)
            return;
        Displayable nextScreen = null;
        if(!screens.empty())
            nextScreen = ((BaseScreen)screens.peek()).getDisplayable();
        display.setCurrent(screen, nextScreen);
    }

    public final synchronized String peekTitle()
    {
        return titles.size() <= 0 ? null : (String)titles.elementAt(titles.size() - 1);
    }

    public final synchronized void pushWithAlert(Alert alert, BaseScreen screen)
    {
        screens.push(screen);
        display.setCurrent(alert, screen.getDisplayable());
        titles.addElement(screen.getTitle());
    }

    /**
     * Removes the top screen and its title without changing what is displayed; goBack adds that
     * step.
     */
    public final synchronized void pop()
    {
        if(screens.empty())
            return;
        screens.pop();
        titles.removeElementAt(titles.size() - 1);
    }

    /**
     * Empties both stacks without changing the display or a pending alert.
     */
    public final synchronized void clear()
    {
        screens.removeAllElements();
        titles.removeAllElements();
    }

    public final synchronized void goBack()
    {
        pop();
        if(!screens.empty())
        {
            BaseScreen nextScreen = (BaseScreen)screens.peek();
            if(pendingAlert == null)
                display.setCurrent(nextScreen.getDisplayable());
            else
            {
                display.setCurrent(pendingAlert, nextScreen.getDisplayable());
                pendingAlert = null;
            }
            // Reattaches the command listener that BaseScreen.commandAction removes.
            nextScreen.restoreListener();
        }
    }

    public final synchronized void reattachTop()
    {
        // The stack must not be empty here, because Stack.peek throws EmptyStackException.
        BaseScreen screen = (BaseScreen)screens.peek();
        screen.restoreListener();
    }

    public final synchronized void prepareAlert(String text, AlertType type)
    {
        Alert alert = new Alert(Messages.get(86), text, null, type);
        // The alert times out after 1500 ms. A second prepare call before the next push or goBack
        // replaces it.
        alert.setTimeout(1500);
        pendingAlert = alert;
    }

    public final synchronized void prepareAlertText(int titleId, String text, AlertType type)
    {
        String title;
        // With text present, the titleId message is formatted with text as its single argument;
        // with null, the plain message is used. The result becomes the alert's body, while its
        // title is always message 86.
        if(text != null)
            title = Messages.format(titleId, new String[] {
                text
            });
        else
            title = Messages.get(titleId);
        prepareAlert(title, type);
    }

    public final synchronized void prepareAlertId(int titleId, int bodyId, AlertType type)
    {
        String text = Messages.get(bodyId);
        prepareAlertText(titleId, text, type);
    }
};
