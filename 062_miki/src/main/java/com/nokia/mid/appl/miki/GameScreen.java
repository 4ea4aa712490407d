/*
 * Full-screen canvas base class for the title menu and the game screen. It keeps a smoothed frame
 * timer, a soft-key options menu built from a priority-ordered command vector shown in an implicit
 * List, and a one-byte flag stored in the "AppData" record store. The midlet's worker thread calls
 * updateFrame over and over. While not paused, that call measures the elapsed time, smooths it in
 * advanceTime, passes it to the onFrame hook and repaints if this canvas is on screen. init must
 * run before start, addCommand or showCommandMenu, because it creates menuList and menuCommands.
 * Menu selections are forwarded to the listener given to setCommandListener.
 */
package com.nokia.mid.appl.miki;

import com.nokia.mid.ui.DeviceControl;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

public class GameScreen extends Canvas implements CommandListener {

	/**
	 * keyPressed opens the command menu on the two soft-key codes, and keyReleased and keyRepeated
	 * drop all three codes, so subclasses only see other keys.
	 */
	public final int leftSoftKey = -6, rightSoftKey = -7, fireKey = -5;
	private boolean paused = true;
	protected GameMIDlet midlet;
	boolean gameActive = false;
	/**
	 * Five staggered running sums of frame steps; advanceTime reads one slot per call, and each
	 * slot was cleared five calls earlier.
	 */
	private int[] frameTimes;
	/**
	 * Holds the averaged frame step in milliseconds that advanceTime computes, not a count of
	 * frames per second.
	 */
	int fps;
	private int frameIndex;
	private int defaultFrameTime;
	private int maxStep;
	int totalTime;

	static Command optionsCommand, soundCommand, helpCommand, exitCommand, backCommand, highScoresCommand;
	/**
	 * Single shared byte read from record 1 of "AppData" in init and written back by saveScores;
	 * MenuScreen offers its second option only when byte 0 is 1.
	 */
	static byte[] saveData = {0};
	static boolean soundOn = false;

	private List menuList;	
	private Vector menuCommands; 

	private Command resumeCommand;
	private CommandListener commandListener;


	public GameScreen() {
		
		super();
		setFullScreenMode(true);
		frameTimes = new int[5];
		fps = 20;
		maxStep = 500;
		defaultFrameTime = 20;
	}

	public void setMidlet(GameMIDlet midlet) {

		this.midlet = midlet;
	}


	public void init() throws Exception {

        resumeCommand = new Command(Strings.get(1), Command.BACK, 2 );
        menuList = new List(Strings.get(16), List.IMPLICIT );
        menuList.addCommand( resumeCommand );
        menuList.setCommandListener(this);
		menuCommands = new Vector();
		
		// The commands are static, so only the first instance to run init creates them and loads
		// saveData; later instances reuse the same objects.
		if (optionsCommand == null) {
			RecordStore saveStore = null;
	   		try {

		        saveStore = RecordStore.openRecordStore("AppData", true);
	            // On a new store the first addRecord gets record ID 1, which is the ID that
	            // getRecord here and setRecord in saveScores expect.
	            if ( saveStore.getNumRecords() == 0 ) {
	                saveStore.addRecord( saveData, 0, saveData.length );
	            }
	            else {
	                saveData = saveStore.getRecord( 1 );
	            }
	            saveStore.closeRecordStore(); 
	            saveStore = null;
			} catch ( Exception e ) {
				e.printStackTrace();
			} finally {
				if (saveStore != null) {
					try {
						saveStore.closeRecordStore();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			
	        backCommand = new Command( Strings.get(1), Command.BACK, 2 );
    	    soundCommand = new Command( Strings.get(4), Command.OK, 1 );
    	    optionsCommand = new Command( Strings.get(17), Command.OK, 2 );
	        highScoresCommand = new Command( Strings.get(8), Command.OK, 3 );
	        helpCommand = new Command( Strings.get(10), Command.OK, 5 );
   	    	exitCommand = new Command( Strings.get(22), Command.EXIT, 8 );
		}

	    // System commands
   	    addCommand( optionsCommand );

        addCommand( helpCommand );
        addCommand(highScoresCommand);
        addCommand( exitCommand );
	    
	    resetTimer();
	}
	
	
	/** PAINT
	 *  Paint common for all game canvas classes
	 *  Paint
	 */
	public void paintContent( Graphics g ) {
	}
	
    
	/**
	 *  Keypressed input
	 */
	public void onKeyDown(int keyCode, int gameAction){
		
	}
	
	public void onKeyUp(int keyCode, int gameAction){
		
	}
	
	public void onKeyRepeat(int keyCode, int gameAction){
		
	}

	
	/** 
	 * Useful methods for all game screen containers 
	 * Start
	 */
	public void start() {
		
		updateSoundCommand();
		gameActive = true;
		paused = false;
		resetTimer();		
		lastTime = System.currentTimeMillis();
	}

	private void resetTimer() {
		
		totalTime = 0;
		frameIndex = 0;
		for ( int i = 0; i < frameTimes.length; i++ ) {
			frameTimes[i] = 0;
		}
		// Slot k receives defaultFrameTime once for each i >= k, so with five slots and 20 ms the
		// slots become 100, 80, 60, 40 and 20.
		for ( int i = frameTimes.length-1; i >= 0; i-- ) {
			for (int k = i; k >= 0; k--) {
				frameTimes[k] += defaultFrameTime;
			}
		}
		fps = defaultFrameTime;
	}

	void advanceTime(int time ) {
		
		// Clamping keeps a long stall from making one huge step; for example, a 2000 ms gap counts
		// as 500.
		if ( time > maxStep ) {
			time = maxStep;
		}

		totalTime += time;

		// Average frame step
		for (int i = 0; i < frameTimes.length; i++) {
			frameTimes[i] += time;
		}
		// In steady state the slot read here has summed exactly the last five steps; for example,
		// five steps of 30 give 150 / 5 = 30.
		int step = frameTimes[frameIndex] / frameTimes.length;
		frameTimes[frameIndex] = 0;
		frameIndex = ++frameIndex % frameTimes.length;

		fps = step;
	}

	/**
     * Pause 
     */
	public void pause() {
		
		// Only sets the flag; lastTime is refreshed by resume so the paused span is not counted as
		// a frame.
		if (!paused) {
			paused = true;
		}
	}

    /** 
     * Resume  
     */
	public void resume() {
		
		updateSoundCommand();
		if (paused) {
			paused  = false;			
			gameActive = true;
			updateSoundCommand();
			lastTime = System.currentTimeMillis();			
		}
	}

	 /**
	   * STOP	  
	   */
	public void stop() {
		
		// Clearing paused as well means a later resume does nothing, because resume acts only when
		// paused, so start is the way back after stop.
		gameActive = false;
		paused = false;
	} 


	 /**
	  * Saves the app data to the record store
	  */
	public void saveScores() {
	
		RecordStore saveStore = null;
		try {	
			// Opens with create set to false, so this relies on init having already created the
			// store and record 1.
			saveStore = RecordStore.openRecordStore("AppData", false);
            saveStore.setRecord( 1, saveData, 0, saveData.length);
            saveStore.closeRecordStore(); 
            saveStore = null;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (saveStore != null) {
				try {
					saveStore.closeRecordStore();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}


	public void onFrame(int fps, int totalTime) {
		
	}

	
	/**
	 * Game status
	 */
	public boolean isPaused() {
			
		return paused;
	}

    /**
     *  What is on the screen
     */
	public void paint( Graphics g ) {

		// An inactive screen shows a blank fill, black on colour displays and white otherwise.
		if (gameActive) {
			paintContent(g);
		} else {
			if (Display.getDisplay(midlet).isColor()) {
				g.setColor(0, 0, 0);
			}
			else {
				g.setColor(0xFF, 0xFF, 0xFF);
			}
			g.fillRect(0, 0, getWidth(), getHeight());
		}
	}


	/**
	 *  Visits the menu on key and calls an appropriate function
	 *  for keyPressed/released message in child classes 
	 */
	protected void keyPressed( int keyCode ) {

		if (keyCode == leftSoftKey || keyCode == rightSoftKey) {
			showCommandMenu();

		} else {
	    	onKeyDown( keyCode, this.getGameAction( keyCode ) );
	    }
	}

	
	/** 
	 * Key Event handler for menu
	 * @param keyCode The pressed key code 
	 */
	protected void keyReleased( int keyCode ) {

		if (keyCode != leftSoftKey && keyCode != rightSoftKey && keyCode != fireKey) {
			onKeyUp( keyCode, this.getGameAction( keyCode ) );
		}
	}


	protected void keyRepeated( int keyCode ) {

		// Only allow repeat for key codes, not soft keys or fire key
		if (keyCode != leftSoftKey && keyCode != rightSoftKey && keyCode != fireKey) {
			onKeyRepeat( keyCode, this.getGameAction( keyCode ) );
		}
    }


    /**
     *  Pause
     */
	public void hideNotify() {

		// Pauses and resumes automatically when the system hides or shows the canvas, but only
		// while the screen is active.
		if (gameActive && !isPaused()) {
			pause();
		}
	}

 	/** 
     * Resume
	 */
	public void showNotify() {
        // Sets display light 0 to level 100 with the Nokia UI API each time the canvas is shown.
        DeviceControl.setLights(0,100);

		if (gameActive && isPaused()) {
			resume();
		}
	}

	long lastTime;

	/**
	 * During game thread time and events are called to add changes on the screen
	 * called from midlet RUN method
	 */
	public void updateFrame() {

		try {
			if (!isPaused()) {
				long current = System.currentTimeMillis();
				
					advanceTime((int) (current - lastTime));
					lastTime = current;
					onFrame(fps, totalTime);
					
					// Drawing is skipped while the options list or another screen is current, but
					// time still advances.
					if(Display.getDisplay(midlet).getCurrent() == this){
						repaint();
						serviceRepaints();
					}
			}
			// Yields even when paused, so the UI thread gets a turn in the tight loop.
			Thread.yield();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Command SOUND gets available on the options menu
	 */
	void updateSoundCommand() {
		
		// Removing first prevents duplicates; the sound entry appears only while the static
		// soundOn is true.
		removeCommand(soundCommand);
		if (soundOn) {
			addCommand(soundCommand);
		}
	}
	
 
	/**
	 * Sets whether the sound command is shown in the options menu
	 */
	public static void setSoundOn(boolean soundOn) {
		
		GameScreen.soundOn = soundOn;
	}

	
	/** 
     * Create a new menu item for add commands
     * and dynamically create the list for the menu
	 */
	public void addCommand( Command cmd ) {

		// The exit command becomes a softkey command on the list instead of a list entry.
		if (cmd == exitCommand) {
			menuList.addCommand( exitCommand );
			return;
		}
		
		if (menuCommands.contains( cmd ) == false) {

			int pos = -1;
			// Inserts before the first entry with a strictly higher priority, so equal priorities
			// keep their call order; for example, options(2), help(5), highScores(3) end up as
			// options, highScores, help.
			for ( int i = 0; i < menuCommands.size(); i++ ) {
				if (((Command)menuCommands.elementAt(i)).getPriority() > cmd.getPriority()) {
					pos = i;
					break;
				}
			}
			if (pos == -1) {
				menuCommands.addElement( cmd );
			}
			else {
				menuCommands.insertElementAt( cmd, pos );
			}
		}
	}                                                     
                                                        

	public void removeCommand( Command cmd ) {

		if (cmd == exitCommand) {
			menuList.removeCommand( exitCommand );
		}
		else {
			menuCommands.removeElement( cmd );
		}
	}


	public void setCommandListener( CommandListener listener ) {

		this.commandListener = listener;
	}


	/**
	 * Shows the options menu
	 * Make up the list for the menu items before displaying 
	 */
	public void showCommandMenu() {
		
		Display disp = Display.getDisplay(midlet);
		// Returns early so a list already on screen is not rebuilt while the user is scrolling.
		if (disp.getCurrent() == menuList) {
			return;
		}
		
		updateSoundCommand();

		if(menuList.size() > 0) {
		    while(menuList.size() > 0) {
		        menuList.delete(0);	        	
		    }
		}
		
		// Rebuilds the entries in vector order so that a list index maps directly to menuCommands
		// in commandAction.
		for (int i = 0; i < menuCommands.size(); i++) {
			menuList.append(((Command)menuCommands.elementAt(i)).getLabel(), null);
		}
		
		disp.setCurrent( menuList );
	}

	
	int selectedIndex;
	public void onBackToGame(){}

	/**
	 * Respond to commands from the options menu and move to the corresponding screens
	 * 
	 *  @param Command to execute
	 *  @param The target displayable
	 */
	public void commandAction( Command cmd, Displayable disp) {

		// Ignores everything except a list selection, resume and exit.
		if (!((disp == menuList && cmd == List.SELECT_COMMAND) || cmd == resumeCommand || cmd == exitCommand)) {
			return;
		}
		
		if (cmd == resumeCommand) {
			onBackToGame();
			
			Display.getDisplay(midlet).setCurrent(this);
			
	        // Empties the list once the canvas is shown again; showCommandMenu refills it next
	        // time.
	        while(menuList.size() > 0)  {
	        	menuList.delete(0);	        	
	        }
		}
		else if (cmd == exitCommand) {
			midlet.requestExit();
		}
		else {
			selectedIndex = menuList.getSelectedIndex();
			// Hands the matching Command to the listener with this canvas as the source, so
			// setCommandListener must have been called before any selection.
			commandListener.commandAction( (Command)menuCommands.elementAt( menuList.getSelectedIndex() ), this );
		}       		
	}
}
