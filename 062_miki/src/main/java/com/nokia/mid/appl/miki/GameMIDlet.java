package com.nokia.mid.appl.miki;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * One worker thread drives either the menu or the game each pass, picked by state: -1 before the
 * first startApp, 0 on the menu, 1 in the game.
 */
public class GameMIDlet extends MIDlet implements Runnable {

	private Game game;
	private boolean firstRun = true;
	private Display display;
	private MenuScreen menu;
	private int state = -1;
	private boolean destroyRequested = false;
	private boolean stopped = false;
	private boolean returnToGame;
	private Thread worker;
	private HighScores scores;
	/**
	 * pendingAction is -1 when nothing is queued. RETURN_TO_MENU runs finishGame and
	 * RETURN_FROM_PAUSE runs showGame, both on the worker thread.
	 */
	private final static int RETURN_TO_MENU = 0, RETURN_FROM_PAUSE = 1;
	private int pendingAction = -1;
	private boolean destroying = false;
	
	/**
	 * Constructor that sets up everything
	 */
	public GameMIDlet() {
		
		try{
			// Create the game
			game = new Game();
			game.setMidlet(this);
			game.init();	    
			
			// Load values to the menu
			scores = new HighScores(55);
			display = Display.getDisplay(this);
			
			menu = new MenuScreen();			
			menu.setHighScores(scores);
			menu.setMidlet(this);
			menu.init();			
			menu.setCommandListener(menu);
			game.setCommandListener(menu);	
						
			SoundManager.loadSounds(this);				
			
			menu.setGame(game);
	
			GameScreen.setSoundOn(game.isSoundOn());
		}
		catch (Exception e) {
			e.printStackTrace();
			notifyDestroyed();
		}
	}
	
	/**
	 * Starts the thread that processes the menu and game loops
	 * Displays title screen
	 */
	public void startApp() {
		
		try{		
			// Only showGame clears firstRun, so until a game has been shown every startApp
			// restarts the menu from scratch.
			if(firstRun){
				menu.start();
				display.setCurrent(menu);
				pendingAction = -1;
				state = 0;
				
			}else if(state == 0 ){
				menu.resume();	
			
			}else{
				// We didn't come from the menu, so we're at the game screen
				game.resume();							
			}
			
			if (worker == null || !worker.isAlive()) {
				worker = new Thread(this);
				worker.start();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			notifyDestroyed();
		}
	}

	public void pauseApp() {
		if (state == 0) {
			menu.pause();
		}
		else {
			game.pause();
		}
	}
	
	public void destroyApp(boolean unconditional) {
		destroyRequested = true;
		try{
			if (worker != null) {
				// We're going to join
				destroying = true;
				worker.join();
			}
		}catch(Exception e){
			
		}
	}

	public void setPendingReturn(boolean value) {
		returnToGame = value;
		pendingAction = RETURN_FROM_PAUSE;
	}
	
	/**
	 * Goes back to the menu
	 */
	private void finishGame() {

		// Returning early makes a repeated call harmless once the menu is already active.
		if (state == 0) {
			return;
		}
		state = 0;
		
		// Check if game is over and if he scored high enough to get a place on the scoreboard
		boolean newHighScore = false;
		if (game.isOver()) {
			
			// Stop the finished game and check the score
			game.stop();
			GameScreen.setSoundOn(game.isSoundOn());
			if (scores != null) {
				if (scores.qualifies(game.getScore())) {
					newHighScore = true;
				}
			}
		}
		else {
			if(!game.isPaused()){
				game.pause();
				GameScreen.setSoundOn(game.isSoundOn());
			}
			else{
				GameScreen.setSoundOn(game.isSoundOn());
			}
		}		
		
		// Restart the menu
		menu.start();
		menu.resetIdle();
		
		// Check to see if he scored a new high score
		if (newHighScore) {
			scores.addScore(game.getScore());
		}
		
		// The table is rewritten on every return to the menu, even without a new entry. Storage
		// errors are ignored here.
		try{
			scores.flush();
		}
		catch (Exception e) {
			
		}
		
		((GameScreen)menu).showCommandMenu();
	}
	
	
	/**
	 * An action has been put to queue, which means something has happened in the back ground
	 */
	private void runPendingAction() {

		switch (pendingAction) {			
			case RETURN_TO_MENU:{
				finishGame();
				break;
			}
			case RETURN_FROM_PAUSE:{
				showGame();
				break;
			}
		}
		
		pendingAction = -1;
	}
	
	
	public void requestExit() {
		
		destroyRequested = true;
	}

	
	/**
	 * Displays the actual game
	 */
	private void showGame() {
		
		GameScreen.setSoundOn(true);
		menu.stop();
		state = 1;
		
		if(returnToGame){
		
			if (!game.isOver() && firstRun == false) {			
				game.stop();			
			}
			game.repaint();
			
			game.setSelectedOption(menu.getSelectedOption());
			game.start();
			display.setCurrent(game);
		}else{
			if (game.isOver()) {
				game.setSelectedOption(menu.getSelectedOption());
				game.start();				
			}
			else {
				game.resume();				
			}
			
			display.setCurrent(game);
		}
		firstRun = false;

	}
	
	
	/**
	 * Program loop that calls various game methods
	 */
	public void run() {
		boolean gameSound = game.isSoundOn();

		while (!stopped) {
			
			boolean present = false;
			if (state == 0) {
				menu.updateFrame();
				present = menu.isStartRequested();
				// A start is queued only when the slot is empty, so an action already set through
				// setPendingReturn is kept.
				if (present && pendingAction == -1) {
					pendingAction = RETURN_FROM_PAUSE;
				}
			}
			else {
				if (state == 1) {
					game.updateFrame();
					present = game.isOver();
					if (present && pendingAction == -1) {
						pendingAction = RETURN_TO_MENU;
					}
				}
			}
			
			// See if the game has put any action to the queue
			if (present || pendingAction != -1) {
				runPendingAction();
			}
			else{
				// Sound changes are forwarded to GameScreen only on passes with no pending action.
				if (gameSound != game.isSoundOn()) {
					gameSound = game.isSoundOn();
					GameScreen.setSoundOn(gameSound);
				}
			}
			
			// The active screen is stopped before leaving the loop, so the next state no longer
			// matters.
			if (destroyRequested) {
				if (state == 0) {
					menu.stop();
				}
				else {
					game.stop();
				}
				
				stopped = true;
			}
		}
		
		// notifyDestroyed runs only when the exit came from requestExit, not from destroyApp.
		if (!destroying) {
			notifyDestroyed();
		}
	}
}
