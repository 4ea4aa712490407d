package com.nokia.mid.appl.backgammon;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Screen that shows the splash image and posts an event after a delay.
 *
 */
class SplashScreen extends BaseScreen implements ScreenListener
{
	/**
	 * Injected event queue.
	 */
	private EventQueue eventQueue;
	
	/**
	 * Splash screen image instance. 
	 */
	private Image splashImage;
	
	/**
	 * Delayed action timer.
	 */
	private DelayedAction timer;
	
	/**
	 * Creates new SplashScreen instance.
	 * @param title
	 */
	public SplashScreen(String title, EventQueue queue, int eventId) throws IOException
	{
		super(title);
		GameScreen view = new GameScreen(this);
		setDisplayable(view);
		Graphics g = view.getGraphics();
		this.eventQueue = queue;
		this.splashImage = Image.createImage("/splash.png");
		// Drawn once at construction into the view's graphics; nothing here redraws it.
		g.drawImage(splashImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		
		// Create timer
		timer = new DelayedAction(queue, 10000L, new Event(eventId), false);
		// The timer starts here, so the delay runs from construction, not from when the screen is
		// shown.
		timer.resume();
	}

	/**
	 * Plays the splash sound.
	 */
    public void onShow()
    {
        try {
            Resources res = Resources.getInstance();
            res.playSound(System.currentTimeMillis(), (byte) 6);
        } catch (GameException e) {
            // A sound failure is passed on as a fatal-error event carrying the exception, not
            // thrown.
            eventQueue.postWithData(84, e, false); // FATAL_ERROR
        }
    }

    /**
     * Stops the sound playback.
     */
    public void onHide()
    {
        SoundPlayer.getInstance().stopPlayback();
    }

    /**
     * Skips the delay.
     */
    public void onKeyPressed(int keyCode)
    {
        // Any key ends the delay early.
        timer.skipDelay();
    }

    public void onKeyReleased(int keyCode)
    {
        
    }
    
    
}
