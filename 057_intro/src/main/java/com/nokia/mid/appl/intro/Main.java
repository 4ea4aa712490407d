package com.nokia.mid.appl.intro;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import com.nokia.mid.appl.intro.util.FeatureSetup;

/**
 * Main class of the intro application. It sets up the display, the music
 * player and the main canvas and starts the main loop. In fact this class is
 * a MIDlet.
 */

public class Main extends MIDlet
{
    
    /** variable for one time intialization */
    
    private boolean  started = false;
    
    /** The main loop running the application */
    
    private MainCanvas mainCanvas;
    
    /**
     * Constructor
     */

    public Main() 
    {	
    }
    
    /**
     * MIDlet entry function. This runs whenever the scheduler schedules the
     * application to be running.
     */

    protected void startApp() 
    {
	// startApp runs again after every resume. Only the first call does the setup; later calls just
	// advance the canvas by one tick.
	if(!started)
	{
	    started = true;
            
            // parse the midlet parameters //

            FeatureSetup.getInstance().parseParameter(
                    getAppProperty("FeatureSetup"));

            // create the main display //
            
            DisplayStack.getInstance().setDisplay(Display.getDisplay(this));
	    // The Display must be set before anything is pushed, because pushScreen calls setCurrent
	    // on it.
	    mainCanvas = new MainCanvas(this);
            
            // prepare the music player //

            MusicPlayer.getInstance().load();
            
            // push the canvas to the display and start the loop //

	    DisplayStack.getInstance().pushScreen(mainCanvas);
	    // The music is loaded before the loop starts, and playback begins only after the canvas is
	    // on the display and ticking.
	    mainCanvas.startLoop();
            MusicPlayer.getInstance().play();
	}
        else
        {
	    // On a later resume the loop thread is not restarted. One tick refreshes the current
	    // screen.
	    mainCanvas.tick();
        }
    }
    /**
     * Implementation of the pauseApp() method. Nothing needs to be done here.
     */

    protected void pauseApp() 
    {
    }
    
    /**
     * Result of the call from the Scheduler to destroy this running
     * instance. Currently no special processing is needed.
     * @param unconditional indicates whether the destroy can be refused by the
     * application
     */

    protected void destroyApp( boolean unconditional ) 
    {
    }
}
