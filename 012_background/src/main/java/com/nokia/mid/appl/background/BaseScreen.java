/*
 * Base for screens that pair a title with one Displayable and listen to its commands.
 * setDisplayable must run before commandAction or restoreListener, which dereference the
 * displayable. commandAction detaches the listener, and restoreListener reattaches it when
 * DisplayManager brings a screen back to the top.
 */
package com.nokia.mid.appl.background;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

abstract class BaseScreen
    implements CommandListener
{
    private Displayable displayable;
    private String title;

    public BaseScreen(String t)
    {
        displayable = null;
        title = t;
    }

    public final void setDisplayable(Displayable disp)
    {
        displayable = disp;
        disp.setCommandListener(this);
    }

    public Displayable getDisplayable()
    {
        return displayable;
    }

    public final String getTitle()
    {
        return title;
    }

    public void commandAction(Command command, Displayable displayable)
    {
        this.displayable.setCommandListener(null);
    }

    public final void restoreListener()
    {
        displayable.setCommandListener(this);
    }
}
