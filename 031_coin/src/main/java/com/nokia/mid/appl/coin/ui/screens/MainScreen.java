package com.nokia.mid.appl.coin.ui.screens;

import com.nokia.mid.appl.coin.MainLoop;
import com.nokia.mid.appl.coin.TextResources;
import com.nokia.mid.appl.coin.manager.CoinManager;
import com.nokia.mid.appl.coin.manager.EventDispatcher;
import com.nokia.mid.appl.coin.misc.CoinState;
import com.nokia.mid.appl.coin.misc.Event;
import com.nokia.mid.appl.coin.ui.coins.CoinAnimation;
import com.nokia.mid.appl.coin.util.CoinUtils;
import com.nokia.mid.appl.coin.util.Logger;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * The main menu and the coin animation display.
 */
public class MainScreen extends GameCanvas implements CommandListener
{
	/**
	 * Menu commands.
	 */
    private static final Command flipCommand = 
        new Command(
                TextResources.getText(49), 
                Command.OK, 
                0);
    
    private static final Command exitCommand = 
        new Command(
                TextResources.getText(45), 
                Command.EXIT, 
                0);    

    private static final Command collectionCommand = 
        new Command(
                TextResources.getText(13), 
                Command.ITEM, 
                0);

    private static final Command collectionListCommand = 
        new Command(
                TextResources.getText(10),
                Command.ITEM, 
                1);
                
    private static final Command statisticsCommand = 
        new Command(
                TextResources.getText(14), 
                Command.ITEM, 
                2);
    
    private static final Command coinListCommand = 
        new Command(
                TextResources.getText(8), 
                Command.ITEM, 
                3);
    
    private static final Command settingsCommand = 
        new Command(
                TextResources.getText(6), 
                Command.ITEM,
                4);

    /**
     * Stop shares priority 0 with the collection command; the two are never shown together.
     */
    private static final Command stopCommand = 
        new Command(
                TextResources.getText(11), 
                Command.ITEM, 
                0);
    
    private static final Command cancelCommand = 
        new Command(
                TextResources.getText(12), 
                Command.BACK, 
                0);
        
    /**
     * An instance of the coin animation.
     */
	private CoinAnimation coinAnimation;
    
    /**
     * The main loop class object.
     */
    private MainLoop mainLoop;
        
	/**
	 * Constructs the main menu screen.
	 * 
	 * @param loop the main loop class object
	 */
	public MainScreen(MainLoop loop)
	{
		// false keeps key events delivered to the canvas.
		super(false);
		
		setTitle(TextResources.getText(39));
		
        // Save the MainLoop reference
	    mainLoop = loop;
		
		// Create the coin animation object
		coinAnimation = createAnimation();
		
		// Add the main screen commands
		addMainCommands();
		
		// Set the command listener
		setCommandListener(this);
	}
	
	/**
	 * Paints the coin animation.
	 * @param g the graphics context
	 */
    public void paint(Graphics g)
    {
        paintBackground(g);
             
        synchronized(this) {
	        if (coinAnimation != null) {
	            coinAnimation.paint(g);       	
	        }
        }
    }	
	
	/**
	 * Sends commands to the event dispatcher.
	 */
	public void commandAction(Command cmd, Displayable d)
	{
	    Event event = null;
	    
        if (cmd == flipCommand) {
        	// Flip command
            event = new Event(0, "1");
        } else
        if (cmd == exitCommand) {
        	// Exit command
            event = new Event(1);
        } else
        if (cmd == collectionCommand) {
        	// Collection screen command
            event = new Event(2);
        } else
        if (cmd == collectionListCommand) {
        	// Collection list command
            event = new Event(3);
        } else
        if (cmd == statisticsCommand) {
        	// Statistics menu
            event = new Event(4);
        } else
        if (cmd == coinListCommand) {
            // Coin list command
            event = new Event(5);
        } else
        if (cmd == settingsCommand) {
        	// Settings menu
            event = new Event(6);
        } else
        if (cmd == stopCommand) {
            // Stop animation command
            mainLoop.stopAnimation();
        } else
        if (cmd == cancelCommand) {
            // Cancel command
            mainLoop.cancel();
        }
        
        // Stop and Cancel act on the main loop directly instead of being queued, because the loop
        // thread stays inside the animation and reads the queue only after it ends. For them event
        // is still null when posted.
        EventDispatcher.getInstance().postEvent(event);     
    }

	protected void hideNotify() 
	{
		Logger.getInstance().log(
				getClass().getName(), "hideNotify()", "hideNotify() called");
    	// Pauses a running flip whenever another screen or alert covers this one; outside an
    	// animation it does nothing.
    	mainLoop.pauseAnimation();	    	
	}

	protected void showNotify() 
	{
		Logger.getInstance().log(
				getClass().getName(), "showNotify()", "showNotify() called");
	    // Resumes a paused flip and wakes the loop; outside an animation it does nothing.
	    mainLoop.resumeAnimation2();	
	}

	/**
	 * Creates the animation.
	 */
	public synchronized CoinAnimation createAnimation()
	{
		// Create the coin animation object
		coinAnimation = new CoinAnimation(this);
		// Reads the stored state, so calling it after CoinManager.setCoinState gives the new
		// color. It uses mainLoop, which the constructor assigns before calling this.
		coinAnimation.setCoinState(CoinManager.getInstance().getCoinState());
		
		// Store a reference in MainLoop
		mainLoop.setCoinView(coinAnimation);
		
		// Synchronized like the block in paint(), so paint never sees a half-set animation.
		return coinAnimation;
	}

	/**
	 * Destroys the animation.
	 */
	public synchronized void clearAnimation()
	{
		// Until createAnimation runs again, paint draws only the background and MainLoop ignores
		// flip events.
		coinAnimation = null;
		mainLoop.setCoinView(null);
		
		// Run garbage collection
		CoinUtils.getInstance().runGarbageCollection();
	}	
	
    /**
     * Adds main menu commands to the screen.
     */
    public void addMainCommands()
    {
	    // Adding a command that is already present has no effect, so repeated calls leave one copy
	    // of each.
	    addCommand(flipCommand);
	    addCommand(exitCommand);
	    addCommand(collectionCommand);
	    addCommand(collectionListCommand);
	    addCommand(statisticsCommand);
	    addCommand(settingsCommand);
	    addCommand(coinListCommand);
        
        Logger.getInstance().log(
        	getClass().getName(), "addMainCommands()", "Commands added");
    }

    /**
     * Removes main menu commands from the screen.
     */
    public void removeMainCommands()
    {
	    removeCommand(flipCommand);
	    removeCommand(exitCommand);	    
	    removeCommand(collectionCommand);
	    removeCommand(collectionListCommand);
	    removeCommand(statisticsCommand);
	    removeCommand(settingsCommand);
	    removeCommand(coinListCommand);
	    
        Logger.getInstance().log(
        	getClass().getName(), "removeMainCommands()", "Commands removed");
    }

    /**
     * Adds animation commands to the screen.
     * @param singleFlip true if animation ia a single coin flip
     */
    public void addAnimationCommands2(boolean singleFlip)
    {
        if (singleFlip) {
	        addCommand(stopCommand);
        } else {
	        addCommand(stopCommand);
	        addCommand(cancelCommand);
        }
        
        Logger.getInstance().log(
        	getClass().getName(), "addAnimationCommands()", "Commands added");
    }

    /**
     * Removes animation commands from the screen.
     */
    public void removeAnimationCommands()
    {
	    // Removing an absent command has no effect, so Cancel can be removed after a single flip
	    // too.
	    removeCommand(stopCommand);
	    removeCommand(cancelCommand);
	    
        Logger.getInstance().log(
        	getClass().getName(), "removeAnimationCommands()", "Commands removed");
    }    
	
    /**
     * Adds the Stop command to the screen.
     */
    public void addStopCommand()
    {
    	addCommand(stopCommand);
    }
    
    /**
     * Removes the Stop command from the screen.
     */
    public void removeStopCommand()
    {
    	removeCommand(stopCommand);
    }    
    
    /**
     * Paints the background according to the current coin state.
     * @param g the graphics context
     */
    private void paintBackground(Graphics g)
    {
        // Uses the same colors as CoinListScreen for each state; a state outside the four keeps
        // the current color of g.
        if (CoinManager.getInstance().getCoinState() == CoinState.BEIGE) {
        	g.setColor(0x00E8D1C3);
        } else
        if (CoinManager.getInstance().getCoinState() == CoinState.MINT) {
        	g.setColor(0x00CBDAD5);
        } else
        if (CoinManager.getInstance().getCoinState() == CoinState.GREY) {
        	g.setColor(0x00C4C8CB);
        } else
        if (CoinManager.getInstance().getCoinState() == CoinState.CREAM) {
        	g.setColor(0x00EDE0BD);
        }

        g.fillRect(0, 0, this.getWidth(), this.getHeight());
    }	
}
