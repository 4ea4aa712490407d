package com.nokia.mid.appl.intro;

/**
 * Stores the host on enter. Subclasses must call super.enter before using host.
 */
public abstract class BaseScreen implements Screen
{
    protected CanvasHost host;

    public void enter( final CanvasHost host )
    {
        this.host = host;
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
