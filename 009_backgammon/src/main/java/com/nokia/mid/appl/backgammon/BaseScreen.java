package com.nokia.mid.appl.backgammon;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * Base class for all screen use cases.
 *
 */
abstract class BaseScreen implements CommandListener
{
    /**
     * The actual displayable
     */
    private Displayable displayable;
    
    /**
     * Title of the screen.
     */
    private String title;
    
    /**
     * Initialization method.
     */
    public BaseScreen(String title)
    {
        this.title = title;
    }
    
    /**
     * Allow subclasses to define their own Displayable instance.
     */
    public void setDisplayable(final Displayable displayable)
    {
        this.displayable = displayable;
        // The listener is attached as soon as the displayable is set; getDisplayable,
        // commandAction and attachListener all need this call made first.
        this.displayable.setCommandListener(this);
    }
    
    /**
     * Returns the actual displayable.
     */
    public Displayable getDisplayable()
    {
        return displayable;
    }
    
    /**
     * Returns the title of the screen.
     */
    public String getTitle()
    {
        return title;
    }
    
    /**
     * Detaches the command listener.
     */
    public void commandAction(Command c, Displayable d)
    {
        // Any command detaches the listener, so further commands are ignored until attachListener
        // runs, as ScreenNavigator.popScreen and refreshTop do.
        displayable.setCommandListener(null);
    }
    
    /**
     * Enables the listener.
     */
    public void attachListener()
    {
        displayable.setCommandListener(this);
    }
}
