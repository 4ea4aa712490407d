package com.nokia.mid.appl.intro;

/**
 * Stores the host on enter. Subclasses must call super.enter before using host.
 */
public abstract class BaseScreen implements Screen
{
    protected CanvasHost host;

    /** The height of the canvas a screen last entered, for painting without a host at hand. */
    private static int screenHeight;

    public void enter( final CanvasHost host )
    {
        this.host = host;
        screenHeight = host.screenHeight();
    }

    public int screenWidth()
    {
        return host.screenWidth();
    }

    public int screenHeight()
    {
        return host.screenHeight();
    }

    public static int getScreenHeight()
    {
        return screenHeight;
    }

    public boolean onKey( final int keyCode )
    {
        return false; // Let others handle the event
    }

    public boolean isModal()
    {
        return false;
    }
}
