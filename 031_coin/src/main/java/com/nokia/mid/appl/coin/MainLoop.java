package com.nokia.mid.appl.coin;

import com.nokia.mid.appl.coin.manager.CoinManager;
import com.nokia.mid.appl.coin.manager.DisplayManager;
import com.nokia.mid.appl.coin.manager.EventDispatcher;
import com.nokia.mid.appl.coin.manager.ThreadController;
import com.nokia.mid.appl.coin.misc.CoinFace;
import com.nokia.mid.appl.coin.misc.CoinRecord;
import com.nokia.mid.appl.coin.misc.Event;
import com.nokia.mid.appl.coin.misc.Signal;
import com.nokia.mid.appl.coin.ui.coins.CoinAnimation;
import com.nokia.mid.appl.coin.ui.screens.CoinDetailScreen;
import com.nokia.mid.appl.coin.ui.screens.CoinListScreen;
import com.nokia.mid.appl.coin.ui.screens.CollectionListScreen;
import com.nokia.mid.appl.coin.ui.screens.CollectionScreen;
import com.nokia.mid.appl.coin.ui.screens.MainScreen;
import com.nokia.mid.appl.coin.ui.screens.SettingsScreen;
import com.nokia.mid.appl.coin.ui.screens.StatisticsScreen;
import com.nokia.mid.appl.coin.util.CoinUtils;
import com.nokia.mid.appl.coin.util.Logger;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;

/**
 * Implements the application's main loop.
 */
public class MainLoop extends Thread 
{
    /**
     * Indicates whether the main loop should be closed. 
     */
    private boolean finished = false;
    
    /**
     * Indicates whether the main screen should be shown for the first time.
     */
    private boolean firstRun = true;
    
    /**
     * Indicates whether coin animation is running.
     */
    private boolean animating = false;
    
    /**
     * Indicates whether coin animation is currently paused.
     */
    private boolean paused = false;

    /**
     * Indicates whether coin animation is currently stopped.
     */
    private boolean stopRequested = false;

    /**
     * Indicates whether coin animation is currently cancelled.
     */
    private boolean cancelled = false;

    /**
     * An array of randomly generated coin flips.
     */
    private CoinFace coins[];

    /**
     * Saves the time the flipping phase of the coin animation started.
     */
    private long startTime;
    
    /**
     * The coin animation object.
     */
    private CoinAnimation coinView;
    
    /**
     * Reference to the main screen object.
     */
    private MainScreen screen;

    /**
     * Reference to the application start-up class object.
     */
    private Main app;
    
    /**
     * Class constructor.
     * @param mainObject the application start-up class object
     */
    public MainLoop(Main mainObject) 
    {
        app = mainObject;
        screen = new MainScreen(this);
    }
    
    /**
     * Runs the main loop. It processes events and shows the main GUI screen.
     */
    public void run() 
    {	        
        // Register the main loop object and its thread
        ThreadController.getInstance().register(this);
        ThreadController.getInstance().setSignal(Signal.IDLE);
        
        // Start the main loop
	    while (!finished) {
	        // Show the main screen after a delay when the main loop runs for the first time
	        if (firstRun) {
                // Shows the screen once, after up to 3 s. A wakeUp() during this wait shortens it.
                this.pause(3000);
	            DisplayManager.getInstance().showPrevious();	            
	            DisplayManager.getInstance().show(screen);
	            firstRun = false;
	        }
	        
	        // Sleep while event queue is empty and then read it
	        dispatch2(EventDispatcher.getInstance().waitForEvent());
	    }
	    
	    // Reset the signal flag
	    ThreadController.getInstance().unregister();
	    
	    // Main loop closed, ask the app object to stop the application
		Logger.getInstance().log(
			getClass().getName(), "run()", "Main loop closed");
	    app.quit();	    
	}

    /**
     * Pauses the main loop.
     * @param timeout the timeout value in milliseconds
     */    
    public synchronized void pause(int timeout) 
    {
		// -1 and 0 both wait until notify(); any other negative value returns at once. An
		// interrupt is only logged, so the wait just ends early.
		try {
			if (timeout == -1) {					      
			    wait();
			} else if (timeout >= 0) {
				wait(timeout);
			}
		} catch (InterruptedException e) {
			Logger.getInstance().log(
				getClass().getName(), "pauseMainLoop()", 
				"wait() failed (" + e + ")");
	    }
    }
    
    /**
     * Wakes up the main loop from sleep.
     */        
    public synchronized void wakeUp() 
    {
        // Wakes one thread blocked in pause(), ending a frame delay, the 2 s gap or a pause(-1).
        this.notify();
    }

    /**
     * Pauses the coin animation.
     */        
    public synchronized void pauseAnimation()
    {
        // The flag changes only during an animation. The loop sees it at its next frame check and
        // blocks in pause(-1).
        if (animating) {
            paused = true;
            Logger.getInstance().log(
                   getClass().getName(), 
                   "pauseAnimation()", 
                   "Animation paused");
        }
    }

    /**
     * Resumes the coin animation.
     */        
    public synchronized void resumeAnimation2()
    {
        if (animating) {
            paused = false;
            // Without this notify the animation stays blocked in pause(-1).
            this.wakeUp();
            Logger.getInstance().log(
                    getClass().getName(), 
                    "resumeAnimation()", 
                    "Animation resumed");
        }
    }
    
    /**
     * Stops the coin animation.
     */        
    public synchronized void stopAnimation()
    {
        // No notify, so the stop takes effect after the current frame delay.
        stopRequested = true;
    }
    
    /**
     * Cancels the coin animation (only available for multiple coin flips).
     */
    public synchronized void cancel()
    {
        cancelled = true;
        // Wakes the loop so that a long wait, such as the 2 s gap between flips, is cut short.
        this.wakeUp();
    }
    
    /**
     * Checks whether the coin animation is cancelled.
     * @return <code>true</code> if cancelled, <code>false</code> otherwise
     */
    public synchronized boolean isCancelled()
    {
        return cancelled;
    }    
    
    /**
     * Checks whether the coin animation is paused.
     * @return <code>true</code> if paused, <code>false</code> otherwise
     */
    public synchronized boolean isPaused()
    {
        return paused;
    }
            
	/**
     * Sets the current coin animation object.
     * @param coinView the coin animation object
     */   
	public synchronized void setCoinView(CoinAnimation coinView)
	{
	    this.coinView = coinView;
	}	
	
    /**
     * Starts the coin animation.
     * @param flippingsNo the number of flips (1 or between 2 and 99)
     */    
	private synchronized void startAnimation2(int flippingsNo)
	{
    	// coinView is null between MainScreen.clearAnimation and createAnimation, and the flip is
    	// then ignored.
    	if (coinView == null) {
    		return;
    	}
    	
        // Hide the main screen commands
        screen.removeMainCommands();

        // Reset flags
        stopRequested = false;
        // Both flags stay set after the previous run, so they are cleared here before a new one.
        cancelled = false;
        
		// 1 plays a single flip and 2 to 99 play a series; any other count is logged and nothing
		// is played.
		if (flippingsNo == 1) {
			// Start single-flip animation		
			screen.addAnimationCommands2(true);
			
    		// coins has one element here, so coins[0] is the only flip.
    		coins = CoinUtils.getInstance().generateCoinFlips(1);
			coinView.setCoin(CoinManager.getInstance().getCoinState(), coins[0]);
			
			animating = true;

            Logger.getInstance().log(
                   getClass().getName(), "startAnimation()", "Animation started");
			// -1 marks a flip that is not part of a series.
			playFlip(true, -1);
		} else if ((flippingsNo >= 2) && (flippingsNo <= 99)) {
			// Start multiple-flip animation
			screen.addAnimationCommands2(false);
			
			animating = true;

            Logger.getInstance().log(
                   getClass().getName(), "startAnimation()", "Animation started");
			playFlips(flippingsNo);
		} else {
            Logger.getInstance().log(
                   getClass().getName(), "startAnimation()", 
                   "Number of flippings not between 1 and 99");
		    screen.addMainCommands();
			return;
		}		

		// Animation finished or stopped or cancelled
        animating = false;

        Logger.getInstance().log(
               getClass().getName(), "startAnimation()", "Animation stopped");
        
        // Reset signal flag
        ThreadController.getInstance().setSignal(Signal.IDLE);
        
        // Show the main screen commands
		screen.removeAnimationCommands();
	    screen.addMainCommands();
	}

	/**
	 * A single coin flip animation.
	 * 
	 * @param first <code>true</code> if it is the first flip
	 * @param flippingNo the flip's serial number for multiple-flip animation
	 */
	private void playFlip(boolean first, int flippingNo)
	{
        // Set the signal from the sound notification setting
        ThreadController.getInstance().setSignal(
        	CoinManager.getInstance().getSoundSignal());

		// Show the opening frames of the coin
        while (coinView.getFrame() < 4) 
        {
        	if (isPaused()) {
        		pause(-1);        		
        	}
        	
        	if (stopRequested || cancelled) {
        		break;
        	}
			coinView.nextStartFrame(first, flippingNo);
			screen.repaint();
			pause(75);
		}

        // Runs at most once because of the trailing break; the loop form lets Stop or Cancel skip
        // the flipping phase entirely.
        while ( !stopRequested && !cancelled) 
        {
            // The 2.5 s is wall time from here, so time spent paused counts toward it. At 75 ms
            // per frame that is at most about 34 frames.
            startTime = System.currentTimeMillis();
            
            do
            {
                if (isPaused()) {
                    pause(-1);              
                }
                
                if (stopRequested || cancelled) {
                    break;
                }
                
                // Show the flipping coin
                coinView.nextFlipFrame(first, flippingNo);
                screen.repaint();
                pause(75);
            }
            while ((System.currentTimeMillis() - startTime) <= 2500); // 2.5 sec
            
            break;
		}

		if ( !stopRequested && !cancelled)
		{
			// Show the result
			while (!coinView.nextResultFrame(first, flippingNo)) {
				if (isPaused()) {
            		pause(-1);        		
            	}
				
            	if (stopRequested || cancelled) {
            		break;
            	}
            	
				screen.repaint();
				pause(75);
			}
		}
		
        while ( !stopRequested && !cancelled) 
		{            
            // Show sheen
            while (coinView.getFrame() < 15) 
            {
            	if (isPaused()) {
            		pause(-1);        		
            	}
            	
            	if (stopRequested || cancelled) {
            		break;
            	}
        		coinView.nextSheenFrame();
            	screen.repaint();
        		pause(75);
        	}
            break;
		}
        
        // Remove the "Stop" command
        screen.removeStopCommand();
        
		// Send the signal on natural animation end
        if (!stopRequested && !cancelled) {
        	// DONE is sent only on a natural end. Stop silences the signal and jumps to the final
        	// face; Cancel does neither.
        	ThreadController.getInstance().notifySignal(Signal.DONE);
        }
        else if (stopRequested && !cancelled) {
    		// Stop the sound notification
    		ThreadController.getInstance().stopSignal();
    		coinView.showResult();
    		screen.repaint();
        }
	}
	
	/**
	 * A multiple coin flip animation.
	 * 
	 * @param flippingsNo the number of coin flips
	 */    
	private void playFlips(int flippingsNo)	
	{
	    // All flips are drawn in advance, so coins has exactly flippingsNo elements.
	    coins = CoinUtils.getInstance().generateCoinFlips(flippingsNo); 
	    
	    // Start the coin animation
		for (int i = 0; i < flippingsNo; i++) 
		{
			// Play the flip animation
		    stopRequested = false;		    
			// stopRequested is cleared before every flip, so a Stop during a series ends only the
			// current flip and the series goes on.
			coinView.setCoin(CoinManager.getInstance().getCoinState(), coins[i]);
			
			if (i == 0) {
				
				playFlip(true, i);
			} else {
				playFlip(false, i);
			}
			
			if (isPaused()) {
        		pause(-1);        		
        	}

			// Only Cancel, or Stop on the last flip, leaves the loop early.
			if (cancelled || ((flippingsNo == (i + 1)) && stopRequested)) {
				break;
			}

			// Remove the "Stop" command
			screen.removeStopCommand();

			// Pause for 2 sec
			pause(2000);
			
			// Cancel can arrive during the 2 s gap, so the flag is read again under the lock
			// before Stop is offered for the next flip.
			synchronized(this) {
				// Recheck the cancellation flag
				if (!cancelled && (flippingsNo != (i + 1))) {
				    // Add the "Stop" command again
		            screen.addStopCommand();	
				}
			}
		}

		// Show the latest record and the last flip result
		int coinNo = CoinManager.getInstance().getRecordCount() - 1;
		CoinRecord coin = CoinManager.getInstance().getRecord(coinNo);
		DisplayManager.getInstance().show(new CoinDetailScreen(coin));
	    // Shows the face of coins[flippingsNo - 1], e.g. coins[9] for 10 flips, also after a
	    // Cancel.
	    coinView.setCoin(CoinManager.getInstance().getCoinState(), coins[flippingsNo - 1]);
	    coinView.showResult();
	    screen.repaint();
	}
	
    /**
     * Dispatches events from MainScreen and other screen objects.
     * @param event the event to process
     */
	private void dispatch2(Event event)
	{
		if (event == null) {
			Logger.getInstance().log(
				getClass().getName(), "dispatch()", "Empty event received");
			return;
		}
		
		Logger.getInstance().log(getClass().getName(), "dispatch()", 
				"Processing " + event.getName());
		
		boolean eventProcessed = false;
		
		switch(event.getType()) {
		case 0:
			// Start the animation
			startAnimation2(Integer.parseInt((String)event.getData()));
			eventProcessed = true;
			break;
		case 1:
			// Exit
			finished = true;
			eventProcessed = true;
			break;
 		case 2:
			DisplayManager.getInstance().show(new CollectionScreen());
			eventProcessed = true;
 			break;
		case 3:
		    // An informational alert is shown instead of an empty list.
		    if (CoinManager.getInstance().getRecordCount() > 0) {
		        DisplayManager.getInstance().show(new CollectionListScreen());
		    } else {
    			Alert alert = new Alert(
    			        TextResources.getText(39), 
    					TextResources.getText(4), 
    					null, 
    					AlertType.INFO);
    			DisplayManager.getInstance().showAlert(alert);
		    }
			eventProcessed = true;
			break;
		case 4:
		    if (CoinManager.getInstance().hasStatistics()) {
		        DisplayManager.getInstance().show(new StatisticsScreen());
		    } else {
                Alert alert = new Alert(
                        TextResources.getText(39), 
                        TextResources.getText(4), 
                        null, 
                        AlertType.INFO);
                DisplayManager.getInstance().showAlert(alert);		        
		    }
			eventProcessed = true;
			break;
		case 5:
		    // The animation is dropped while colors are chosen. CoinListScreen rebuilds it on OK
		    // or Back.
		    screen.clearAnimation();
		    DisplayManager.getInstance().show(
			    new CoinListScreen(screen));
			eventProcessed = true;
			break;
		case 6:
			DisplayManager.getInstance().show(new SettingsScreen());
			eventProcessed = true;
			break;
		default:
			break;
		}
			
		if (eventProcessed) {
			Logger.getInstance().log(getClass().getName(), "dispatch()", 
					event.getName() + " processed");
		} else {
			Logger.getInstance().log(getClass().getName(), "dispatch()", 
					event.getName() + " not processed");
		}
		
		// Run garbage collection
		CoinUtils.getInstance().runGarbageCollection();
	}
}
