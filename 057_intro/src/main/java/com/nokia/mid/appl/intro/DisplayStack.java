/*
 * Keeps one shared stack of displayables over the MIDP Display: a push shows the new top, and a
 * pop shows the one beneath. setDisplay must run before pushScreen, as Main does at startup.
 */
package com.nokia.mid.appl.intro;

import java.util.Stack;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public final class DisplayStack
{
    private static final DisplayStack instance = new DisplayStack();

    private Display display;
    private Stack screens = new Stack();

    private DisplayStack()
    {
    }

    public static DisplayStack getInstance()
    {
        return instance;
    }

    public synchronized void setDisplay( final Display display )
    {
        this.display = display;
    }

    public synchronized void pushScreen( final Displayable screen )
    {
        screens.push(screen);
        display.setCurrent(screen);
    }

    public synchronized void popScreen()
    {
        if(!screens.empty())
        {
            // The popped displayable is dropped, and the one now on top becomes current again.
            screens.pop();
            final Displayable peek = (Displayable)screens.peek();
            display.setCurrent(peek);
        }
    }
}
