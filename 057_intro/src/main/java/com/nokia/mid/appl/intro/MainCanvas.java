package com.nokia.mid.appl.intro;

import com.nokia.mid.ui.DeviceControl;

import java.util.Stack;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

import com.nokia.mid.appl.intro.movie.MovieSequencer;
import com.nokia.mid.appl.intro.topic.TopicMenu;

/**
 * Full-screen canvas that runs the loop thread and keeps its own stack of Screens. It draws the
 * top screen with the navigation bar over it.
 */
public class MainCanvas extends GameCanvas implements Suspendable, CanvasHost
{
    /**
     * The current midlet, used for notification
     */

    private final MIDlet midlet;

    /**
     * The HUD to be displayed on top of the screen
     */

    private final NavigationBar hud;

    /**
     * The execution thread executing everything on the application
     */

    private Thread loop;

    /**
     * The idle pause between executing the single steps
     */

    private int delay;

    /**
     * Flag to indicate whether the intro movie still has to be started
     */

    private boolean introPending = true;

    /**
     * Flag to indicate whether the main loop should continue execution
     */

    private boolean running = true;

    /**
     * Flag to indicate whether the loop has been paused
     */

    private volatile boolean paused = false;

    private final Stack screens = new Stack();

    /**
     * Starting at -1 makes the first tick run both the GC and the backlight step immediately.
     */
    private long lastLightTime = -1;
    private long lastGcTime = -1;

    /**
     * Constructor
     * 
     * @param m the parent midlet for notification purposes
     */

    public MainCanvas( final MIDlet m )
    {
        // key events are not suppressed //

        super(false);
        midlet = m;

        // go to full screen //

        setFullScreenMode(true);

        // output the screen dimension //

        System.out.println("MainCanvas: width=" + getWidth() + ", height="
                + getHeight());

        // set the default page delay //

        setDelay(1000);

        // create the hud //

        hud = new NavigationBar(getWidth(), getHeight());
    }

    /**
     * starts the loop of execution on the canvas. If the intro has not been
     * played it starts that up
     */

    public void startLoop()
    {
        // create a new loop thread and start it //

        loop = new Thread()
        {
            /**
             * The parent main canvas
             */

            private final MainCanvas canvas = MainCanvas.this;

            /**
             * This is the run function of the new thread
             * 
             * @see java.lang.Runnable#run()
             */

            public void run()
            {
                while(canvas.running)
                {
                    // Standard pattern for pausing a thread //

                    if(canvas.paused)
                    {
                        // The loop waits on its own Thread object, which is the same object
                        // setPaused notifies.
                        synchronized(this)
                        {
                            try
                            {
                                // Checked again under the monitor so a resume in between is not missed.
                                if(canvas.paused)
                                {
                                    wait();
                                }
                            }
                            catch( InterruptedException ie )
                            {
                            }
                        }
                        // After waking, running is checked again, so quit can end a paused loop.
                        continue;
                    }

                    // execute the loop, sleep for the given timespan //

                    try
                    {
                        // Perform the real tick
                        canvas.tick();

                        // sleep for the given idle time //
                        Thread.sleep(canvas.delay);
                    }
                    catch( Exception ex )
                    {
                        // An exception from a tick is logged and the loop goes on, skipping that
                        // round's sleep.
                        System.out.println("Exception during main loop: " + ex);
                    }
                }

                // The music is stopped before notifyDestroyed, so the player is closed as the
                // MIDlet ends.
                MusicPlayer.getInstance().stop();

                // notify the midlet that we finished the execution //

                canvas.midlet.notifyDestroyed();
            }
        };

        // start the loop //

        loop.start();
    }
    
    /** Sets the pause state of the canvas. */
    
    private void setPaused( final boolean newPaused )
    {
        // Pausing only sets the flag. The thread stops at the start of its next round, after any
        // tick in progress and its sleep.
        paused = newPaused;
        if(!paused)
        {
            // notifyAll needs the loop's monitor, so this must not run before startLoop.
            synchronized(loop)
            {
                loop.notifyAll();
            }
        }
    }

    protected synchronized void pushScreen( final Screen screen )
    {
        // enter is called before the push, so the new screen still sees the previous top as
        // currentScreen.
        screen.enter(this);
        screens.push(screen);
        repaint();
    }

    protected synchronized Screen peekScreen()
    {
        if(screens.empty())
        {
            return null;
        }
        else
        {
            return (Screen)screens.peek();
        }
    }

    protected synchronized void popScreen2()
    {

        // Popping an empty stack is ignored; a repaint is requested either way.
        if(!screens.isEmpty())
        {
            screens.pop();
        }
        repaint();
    }

    /**
     * Advances the current screen by one step and repaints the canvas. The
     * intro movie is started on the first call.
     */

    public synchronized void tick()
    {
        final long time = System.currentTimeMillis();

        // The intro movie is pushed on the first tick rather than in the constructor.
        if(introPending)
        {
            introPending = false;

            pushScreen(new MovieSequencer(this));
        }

        // Inform the GC every 5 seconds.
        if(time - lastGcTime > 5000L)
        {
            System.gc();
            Thread.yield();
            lastGcTime = time;
        }
        // Issue a light command every 7 seconds.
        if(time - lastLightTime > 7000L)
        {
            // Keep the backlight switched on.
            DeviceControl.setLights(0, 100);
            lastLightTime = time;
        }

        // Only the top screen is updated; screens below it stay frozen.
        final Screen currentPressed = peekScreen();
        if(currentPressed != null)
        {
            currentPressed.update();
        }

        repaint();
    }
    
    public void paint( final Graphics g )
    {
        // repaint the current screen and the hud //

        final Screen current = peekScreen();
        if(current != null)
        {
            current.paint(g);
        }
        // The bar is painted last so it stays above every screen.
        hud.paint(g);
    }

    protected void showNotify()
    {
        System.out.println("MainCanvas.showNotify");
    }

    protected void hideNotify()
    {
        System.out.println("MainCanvas.hideNotify");

        // Losing visibility pushes one pause overlay unless one is already on top. It does not set
        // paused, so the loop keeps ticking.
        if(!paused)
        {
            if(!(currentScreen() instanceof PauseScreen))
            {
                pushScreen(new PauseScreen());
            }
        }
    }

    protected void keyPressed( final int keyCode )
    {
        boolean eaten = false;

        final Screen current = peekScreen();
        if(current != null)
        {
            eaten = current.onKey(keyCode);
        }

        if(!eaten)
        {
            // Keys reach here only when the top screen did not consume them, and PauseScreen
            // consumes every key.
            if(keyCode == -6) // left soft key
            {
                pushScreen(new VolumeScreen());
            }
            else if(keyCode == -5) // select key
            {
                // The loop stays paused while the topic menu is shown, until resume is called.
                pause();

                // push the menu to the canvas
                final TopicMenu topicMenu = new TopicMenu(this);
                DisplayStack.getInstance().pushScreen(topicMenu);
            }
            else if(keyCode == -7) // right soft key
            {
                quit();
            }
        }
    }

    public void setDelay( final int delay )
    {
        this.delay = delay;
    }

    public void pause()
    {
        setPaused(true);
    }

    public void resume()
    {
        setPaused(false);
    }

    public void quit()
    {
        // Wake up a paused loop so that it can finish
        if(paused)
        {
            setPaused(false);
        }
        // The thread leaves its loop after the current sleep, then stops the music and calls
        // notifyDestroyed.
        this.running = false;
    }

    public Screen currentScreen()
    {
        return peekScreen();
    }

    public void popScreen()
    {
        popScreen2();
    }

    public void requestRepaint()
    {
        repaint();
    }

    public int screenWidth()
    {
        return getWidth();
    }

    public int screenHeight()
    {
        return getHeight();
    }
}
