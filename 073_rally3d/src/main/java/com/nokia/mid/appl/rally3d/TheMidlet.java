/*
 * MIDlet entry point that builds the screen and then the engine in its constructor and passes
 * lifecycle events to them. On its first call, startApp initializes the screen, calls
 * engine.start() and keeps the caller's thread sleeping in 50 ms steps while running stays true.
 * With running false it only calls engine.start(). pauseApp marks the engine paused, and both
 * pauseApp and destroyApp switch the engine's link to server mode.
 */
package com.nokia.mid.appl.rally3d;

import javax.microedition.midlet.MIDlet;

public class TheMidlet extends MIDlet
{
    private GameEngine engine = null;
    public boolean running = false;
    private GameScreen screen = null;

    public TheMidlet()
    {
        running = true;
        screen = new GameScreen( this );
        engine = new GameEngine( this );
    }

    public void startApp()
    {
        if( !running )
        {
            engine.start();
        }
        else
        {
            screen.initialize();
            engine.start();
            while( running )
            {
                // sleep on the midlet's thread until the running flag is cleared
                try
                {
                    Thread.sleep( 50 );
                }
                catch( InterruptedException ie )
                {
                }
            }
        }
    }

    public void pauseApp()
    {
        engine.paused = true;
        if( engine != null && engine.link != null )
        {
            engine.link.startServerMode();
        }
    }

    public void destroyApp( boolean unconditional )
    {
        if( engine != null && engine.link != null )
        {
            engine.link.startServerMode();
        }
        engine = null;
        return;
    }

    public final void exit()
    {
        // destroyApp runs first, so the link is switched before the platform is told the MIDlet is
        // gone.
        destroyApp( false );
        notifyDestroyed();
    }
}
