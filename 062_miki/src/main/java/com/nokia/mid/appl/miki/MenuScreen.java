/*
 * Title and menu canvas built on GameScreen. Each start draws the title image once and counts idle
 * time in onFrame so that the command menu pops up after about five seconds. It handles its own
 * commands, which come back through the base class's forwarded selections. Choosing an entry in
 * the options list sets selectedOption and startRequested and calls the midlet's setPendingReturn,
 * and the midlet's run loop polls isStartRequested. One Form serves both help and high scores, and
 * returnScreen records where its back command leads.
 */
package com.nokia.mid.appl.miki;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

public class MenuScreen extends GameScreen {

	
	private HighScores highScores;
	private Image titleImage;
	
	private Displayable returnScreen;
	private List optionsList;
	private Form helpForm;
	
	/**
	 * Set to 1 by the options command and 2 by the sound command before openOptions; onFrame skips
	 * its sleep while either value is set.
	 */
	private int menuState;
	private int idleTime = 0;
	private int selectedOption = 0; // option chosen in the options list
	private Game game;
	private boolean firstFrame = true;
	private boolean startRequested;
	private boolean needRepaint = true;
	
	public void setGame(Game game){
		this.game = game;
	}
	
	public int getSelectedOption(){
		
		return selectedOption;
	}
		
	private void openOptions() {
		
		if (menuState == 1) {
			menuState = 0;
			optionsList = new List( Strings.get(7), List.IMPLICIT );
			optionsList.append( Strings.get(15), null); // always available
	        
			if (GameScreen.saveData[0] == 1) {
			    optionsList.append( Strings.get(2), null); // only when the saved flag is set
		    }

			optionsList.addCommand( GameScreen.backCommand );
			optionsList.setCommandListener( this );

			Display disp = Display.getDisplay(super.midlet);
			returnScreen = disp.getCurrent();
			disp.setCurrent( optionsList );
	    } else {	    
	        // menuState is not 1 in this branch, so the sound path always passes false, and the
	        // midlet then resumes the current game unless it is over.
	        super.midlet.setPendingReturn( menuState == 1 );
	        startRequested = true;
	        menuState = 0;
	    }
	}
	
	
	public void onBackToGame() {
		
		// Pushes idleTime far past the 5000 window in onFrame; nothing in this class lowers it
		// again, so the timed menu does not come back.
		idleTime = 100000;
	}

	
	/** 
     * Respond to commands
     * @param cmd : the command to be executed
     * @param disp : where to execute it
	 */
	public synchronized void commandAction( Command cmd, Displayable disp ) {

		// A list selection makes the base class call the listener, which is this object, again
		// with the real Command; the lock is reentrant, so the nested call runs here.
		super.commandAction(cmd, disp);
		
		if (disp == optionsList ) {

			Display d = Display.getDisplay(super.midlet);
			if (cmd == GameScreen.backCommand) 
			{
			    if(returnScreen != null){ 
			        d.setCurrent(returnScreen);
			    } else { 
			        d.setCurrent(this);
			    } 
			    returnScreen = null;
	
				selectedOption = 0;
				
		    } else {
				// Index 1 exists only when the saved flag adds the second entry; any other choice
				// maps to option 0.
				if(GameScreen.saveData[0] != 0 && optionsList.getSelectedIndex() != 0){
				    selectedOption = 1;

				} else{
				    selectedOption = 0;
				}
		    }

			optionsList.removeCommand( GameScreen.backCommand );
			optionsList.setCommandListener( null );
			optionsList = null;
			// Any selection other than back starts a game with returnToGame true.
			if (cmd != GameScreen.backCommand) {
			    startRequested = true;  
				super.midlet.setPendingReturn( true );
			}
		}
		else if (cmd == GameScreen.exitCommand) {
			super.midlet.requestExit();
		}
		else if (disp == helpForm && cmd == GameScreen.backCommand) {
			Display d = Display.getDisplay(super.midlet);
			
			if (returnScreen == this) {
				idleTime = 100000;
			}
			d.setCurrent(returnScreen);
			returnScreen = null;
	        // The form is shared and appended to on each open, so it is emptied on the way back.
	        while(helpForm.size() > 0)  {
	        	helpForm.delete(0);	        	
	        }
		}
		else if (cmd == GameScreen.optionsCommand) {
			menuState = 1;
			openOptions();

		} else if (cmd == GameScreen.soundCommand) {

			menuState = 2;
			openOptions();
		} else if(cmd == GameScreen.helpCommand){
			helpForm.setTitle(Strings.get(11));
			helpForm.append(Strings.get(0));
			Display d = Display.getDisplay(super.midlet);
			returnScreen = d.getCurrent();
			d.setCurrent(helpForm);
		
		} else if (cmd == GameScreen.highScoresCommand) {
			
			showHighScores( Display.getDisplay( super.midlet).getCurrent() );
		}
	}

	

	private void showHighScores( Displayable currentScreen ) {

		helpForm.setTitle(Strings.get(9));

		if (highScores == null) {
			return;
		}
		
		for ( int i = 0; i < highScores.getSize(); i++ ) {
			
			// Each row is labelled with rank and score, for example "1. 12/55", with the formatted
			// date as its text.
			StringItem str = new StringItem( (i+1) + ". " + highScores.formatScore(i), highScores.formatDate(i)); 
			helpForm.append(str);
		}
		
		returnScreen = currentScreen;
		Display.getDisplay( super.midlet ).setCurrent( helpForm );
	}
	

	/**
	 * Initializes the screen and the help form
	 */
	public void init() throws Exception {
		super.init();
		
	    helpForm = new Form("");
	    helpForm.addCommand(GameScreen.backCommand);
	    helpForm.setCommandListener(this);
	}


	public void setHighScores( HighScores highScores ) {
		
		this.highScores = highScores;
	}


	public void start() {
		
		try {
		    // The image is reloaded on every start because stop releases it; if loading fails,
		    // drawTitle draws nothing.
		    titleImage = Image.createImage("/title.png");
		} catch (Exception e){
		}
		
		menuState = 0;
		startRequested = false;
		needRepaint = true;
		
		super.start();
	}

	
	/**
	 * Idle time count for title screen if user does not go to menu
	 */
	public void resetIdle(){
	    idleTime = 100000;
	}


	/**
	 * Sleeps if on main menu
	 */
	public void onFrame(int fps, int totalTime) {

		try {			
			idleTime += fps;
			// Fires when idleTime, already advanced by this frame, lies in [5000 - fps, 5000];
			// with 20 ms steps both 4980 and 5000 match, and showCommandMenu ignores the second
			// call.
			if(((idleTime)+fps >= 5000) && (idleTime <= 5000)){
				showCommandMenu();
			}		    
			
			if (firstFrame) {
		        firstFrame = false;
			    SoundManager.playTitle();
	        }
			
			switch (menuState) {
				case 1:  // options
				case 2:  // sound
					break;
				default:
					// Throttles the loop while the plain title is shown.
					Thread.sleep( 10 );
					break;
			}
			
		} catch (Exception e) {
		}
	}

    /**
     * Draws the menu screen
     */
	public void paintContent(Graphics g) {

		// Only the first paint after start clears the screen and draws the title; later paints
		// draw nothing.
		if (needRepaint) {
			if (Display.getDisplay(super.midlet).isColor()) {
				g.setColor(0, 0, 0);
			} else {
				g.setColor(0xFF, 0xFF, 0xFF);
			}
			g.fillRect(0, 0, getWidth(), getHeight());
		}

		if (needRepaint) {
			needRepaint = false;

			drawTitle(g);
		}
	}
	
	 /** Draw main menu title image
     */
	private void drawTitle(Graphics g) {
		
		if (titleImage == null) {
			return;
	    }
		// Centers a 128x160 area on screen and the image within it; for example, on a 176x208
		// screen a 100x80 image lands at (38, 64).
		int areaX = ((getWidth() - 128) / 2);
		int areaY = ((getHeight() - 160) / 2);
		
	    int x = areaX + (128 - titleImage.getWidth()) / 2;
	    int y = areaY + (160 - titleImage.getHeight()) / 2;      
	    g.drawImage( titleImage, x, y, Graphics.LEFT | Graphics.TOP);
	}


	/**
	 * keypressed input
	 * Calls the default options menu 
	 */
	public void onKeyDown(int keyCode, int gameAction){
		
		showCommandMenu();
	}

	public void stop() {
		
		super.stop();
		SoundManager.stopMusic();
		idleTime = 100000;
		titleImage = null;
	}
    
    /**
     * returns whether the game is about to be restarted or started
     */
	public boolean isStartRequested() {

		return startRequested;
	}

}
