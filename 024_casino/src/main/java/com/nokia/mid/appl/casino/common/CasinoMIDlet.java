/*
 * Runs the application lifecycle and switches between games. Each start method builds one game's
 * canvas, replaces the static Timer and wraps the canvas in a RepaintTask; scheduleRepaint then
 * shows the canvas and runs the task at the period from the Period-Speed-ms property. Game, timer
 * and task are static and shared, and replacing the timer cancels the previous game's repaints.
 * Ending or stopping a game cancels the timer and hands over to the MenuController, while pausing
 * or destroying asks the current game to save its state.
 */
package com.nokia.mid.appl.casino.common;

import com.nokia.mid.appl.casino.blackjack.BlackjackCanvas;
import com.nokia.mid.appl.casino.holdem.HoldemCanvas;
import com.nokia.mid.appl.casino.poker.PokerCanvas;
import com.nokia.mid.appl.casino.tournament.TournamentCanvas;
import com.nokia.mid.appl.casino.videopoker.VideoPokerCanvas;
import com.nokia.mid.ui.FullCanvas;

import java.util.Timer;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class CasinoMIDlet extends MIDlet {

		public static Display display;		
		private static FullCanvas game;
		private static Timer timer;
		private static RepaintTask repaintTask;	
		public static MenuController gameManager;
		public static boolean started = false;
		public int state;
		public static String gameName;
			
    /**
     * Building SettingsStore clears the cached settings and building SoundPlayer loads the sounds
     * into static fields; the instances are not kept.
     */
    public CasinoMIDlet() {
      System.out.println("There is error inside the code because something was moved.  ");	
			SettingsStore store = new SettingsStore();
			SoundPlayer player = new SoundPlayer();
			
			display = Display.getDisplay(this);
			initGameManager();
			state = 0;
    }
    
    /**
     * startApp runs again after each pause, so started stops a second default canvas and timer
     * from being made.
     */
    protected void startApp() throws MIDletStateChangeException {
    	if(!started) {
    		startDefault();
    		scheduleRepaint();
		    started = true;
    	}  
    }

    /**
     * Leaves the new canvas built but not shown or scheduled; scheduleRepaint must follow. If the
     * constructor throws, game, timer and task keep their old values.
     */
    public void startPoker() {
    	gameName = "poker";
			try { 
				game = new PokerCanvas(this);
				replaceTimer();
				repaintTask = new RepaintTask(game);
			} catch (Exception e) {

			}
    }

    public void startTournament() {       	
    	gameName = "tournament";
			try { 
				game = new TournamentCanvas(this);
				replaceTimer();
				repaintTask = new RepaintTask(game);
			} catch (Exception e) {

			}
    }

    public void startHoldem() {   
    	gameName = "holdem";
			try { 
				game = new HoldemCanvas(this);
				replaceTimer();
				repaintTask = new RepaintTask(game);
			} catch (Exception e) {

			}
    } 

    public void startBlackjack() {  
    	gameName = "blackjack";
			try { 
				game = new BlackjackCanvas(this);
				replaceTimer();
				repaintTask = new RepaintTask(game);
			} catch (Exception e) {

			}
    }

		/**
		 * Builds the plain GameCanvas; gameName is left unchanged.
		 */
		public void startDefault() {
			try {
				game = new GameCanvas(this);
				replaceTimer();
				repaintTask = new RepaintTask(game);
			} catch (Exception e) {

			}
		}

		/**
		 * Like startDefault but passes 3 to GameCanvas and prints any failure.
		 */
		public void startFallback() {
			try {
				game = new GameCanvas(this, 3);
				replaceTimer();
				repaintTask = new RepaintTask(game);
			} catch (Exception e) {
			e.printStackTrace();
			}
		}

		/**
		 * Unlike the other start methods, an exception from the canvas constructor reaches the
		 * caller.
		 */
		public void startVideoPoker() {
			gameName = "videopoker";
      game = new VideoPokerCanvas(this);
			replaceTimer();
			repaintTask = new RepaintTask(game);
		}
    
  	/**
  	 * A missing or non-numeric Period-Speed-ms makes parseInt throw before the try, so the
  	 * exception reaches the caller.
  	 */
  	public void scheduleRepaint() {
			String speed = getAppProperty("Period-Speed-ms");
			System.out.println("This is the current number " + speed);
  		int period = Integer.parseInt(speed);
  		try { 
		      	if(game != null) {
		      		display.setCurrent(game);
		      		// Delay 0 repaints at once, then every period ms. A TimerTask can be scheduled
		      		// only once, which is why each start and resume builds a new task and Timer.
		      		timer.schedule(repaintTask, 0, period);
		      	}      	
 	  	} catch (Exception e){
 	  		e.printStackTrace();
 	  	}  		
  	}
        
    /** A new timer for the new task; the one it replaces is cancelled, so its game stops. */
    private static void replaceTimer() {
    	if(timer != null) timer.cancel();
    	timer = new Timer();
    }

    /**
     * Cancels any running timer, clears game and task, and builds a new MenuController bound to
     * this MIDlet.
     */
    public void initGameManager()  {
			if(timer != null) timer.cancel();
			game = null;
			repaintTask = null;
			timer  = null;
	    gameManager = new MenuController(this);
    }
    
    /**
     * Unlike endGame, keeps the canvas so resumeGame can restart its repaint loop; the controller
     * is told the game finished before the menu shows.
     */
    public void stopGame() {
    	if(timer != null) timer.cancel();
    	repaintTask = null;
    	timer = null;
    	gameManager.finishGame();
    	gameManager.showMenu();
    }
     
    /**
     * Uses the game left by stopGame; if game is null, scheduleRepaint schedules nothing.
     */
    public void resumeGame() {
    	System.out.println("I'm called after resuming the game.  " + game);
			try  {
				replaceTimer();
				repaintTask = new RepaintTask(game);
				scheduleRepaint();
			} catch (Exception e) {}
    }

    /**
     * Drops the canvas as well, so the next game must go through a start method.
     */
    public void endGame() {
    	if(timer != null) timer.cancel();
    	game = null;
    	repaintTask = null;
    	timer  = null;
    	gameManager.showMenu();
    }
    
    /** The right soft key in a game: the quit prompt (Yes leaves to the game list, No resumes). */
    public void showMenu() {
    	gameManager.confirmQuit();
    }

    /**
     * The back key, right soft key and continue all open the same quit prompt.
     */
    public void onBackKey() {
    	gameManager.confirmQuit();
    }

    public void handleRightSoftKey() {
    	gameManager.confirmQuit();
    }

    public void continueGame() {
    	gameManager.confirmQuit();
    }

    /** A game that has ended (player broke, tournament over, blackjack exit): back to the menus. */
    public void resetTable() {
    	endGame();
    }

    /**
     * Both end the game the same way as resetTable.
     */
    public void tournamentFinished() {
    	endGame();
    }

    public void exitGame() {
    	endGame();
    }

    public static void setDisplay(Displayable d) {
    	display.setCurrent(d);
    }
    
    protected void pauseApp() {	
			System.out.println("pauseApp called");
			pauseCurrentGame();
    }

		/**
		 * Saves according to the canvas type; the default GameCanvas and a null game save nothing.
		 */
		public void pauseCurrentGame() {
			if(game == null) return;
			if(game instanceof VideoPokerCanvas) {
				VideoPokerCanvas vc = (VideoPokerCanvas)game;
				vc.saveState();
			} else if(game instanceof HoldemCanvas) {
				HoldemCanvas hc = (HoldemCanvas)game;
				hc.saveHistory();
			} else if(game instanceof TournamentCanvas) {
				TournamentCanvas tc = (TournamentCanvas)game;
				tc.saveRound();
			} else if(game instanceof PokerCanvas) {
				PokerCanvas pc = (PokerCanvas)game;
				pc.saveGame();
      } else if(game instanceof BlackjackCanvas) {
        BlackjackCanvas bc = (BlackjackCanvas)game;
				bc.updateScore();
      }
    }

    /**
     * Saves the game whether the system ends the MIDlet or quit does.
     */
    protected void destroyApp(boolean unconditional) {
			pauseCurrentGame();
    }

    /**
     * notifyDestroyed does not call destroyApp, so quit calls it first to save the game.
     */
    public void quit() {
      destroyApp(true);
	    notifyDestroyed();
    }
}
