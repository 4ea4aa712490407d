/*
 * Entry point that owns one running game screen at a time. Each start method cancels the previous
 * Timer, builds the game's canvas and pairs it with a fresh Timer and GameTimerTask, but schedules
 * nothing. scheduleGame then shows the screen and runs the task at the period given by the
 * Period-Speed-ms property. The screen, timer, task and Display are static, so static helpers such
 * as clearGame and pauseCurrentGame act on that same session. On pause or destroy, the active game
 * saves itself through its own static save method, chosen by the screen's type.
 */
package com.nokia.mid.appl.casino.common;

import com.nokia.mid.appl.casino.Messages;
import com.nokia.mid.appl.casino.blackjack.BlackjackTable;
import com.nokia.mid.ui.FullCanvas;

import java.util.Timer;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public class CasinoMIDlet extends MIDlet implements CommandListener {

    public static boolean started = false;
    private static FullCanvas currentScreen;
    private static Timer gameTimer;
    private static GameTimerTask gameTask;
    public static MenuController controller;
    public static String gameName;

    public CasinoMIDlet() {
        System.out.println("There is error inside the code because something was moved.  ");
        new SettingsStore();
        CasinoMIDlet.display = Display.getDisplay(this);
        // The Vertical-Text-Offset application property must hold an integer; it is stored in
        // GameUtil.offset.
        GameUtil.offset = Integer.valueOf(super.getAppProperty("Vertical-Text-Offset")).intValue();
    }

    protected void startApp() throws MIDletStateChangeException {

        // When the record store is full the game does not start: an error alert appears, and
        // dismissing it exits through commandAction.
        if (CasinoMIDlet.isStorageFull()) {
            final Alert alert = new Alert(Messages.get(83), Messages.get(163), null, AlertType.ERROR);
            alert.setCommandListener(this);
            showScreen(alert);
            return;
        }

        // started stops a later startApp call, such as one after a pause, from rebuilding and
        // rescheduling the menu.
        if (!started) {
            startMenu();
            scheduleGame();
            started = true;

        }
    }

    public final void startPoker() {
        gameName = "poker";
        try {
            // A cancelled java.util.Timer cannot be reused, so every start method creates a new
            // Timer after cancelling the old one.
            cancelTimer();
            currentScreen = new com.nokia.mid.appl.casino.poker.PokerCanvas(this);
            gameTimer = new Timer();
            gameTask = new com.nokia.mid.appl.casino.common.GameTimerTask(currentScreen);
        } catch (Exception e) {
        }
    }

    public final void startTournament() {
        gameName = "tournament";
        try {
            cancelTimer();
            currentScreen = new com.nokia.mid.appl.casino.tournament.TournamentCanvas(this);
            gameTimer = new Timer();
            gameTask = new com.nokia.mid.appl.casino.common.GameTimerTask(currentScreen);
        } catch (Exception e) {
        }
    }

    public final void startHoldem() {
        gameName = "holdem";
        try {
            cancelTimer();
            currentScreen = new com.nokia.mid.appl.casino.holdem.HoldemCanvas(this);
            gameTimer = new Timer();
            gameTask = new com.nokia.mid.appl.casino.common.GameTimerTask(currentScreen);
        } catch (Exception e) {
        }
    }

    public final void startBlackjack() {
        gameName = "blackjack";
        try {
            cancelTimer();
            currentScreen = new BlackjackTable(this);
            gameTimer = new Timer();
            gameTask = new GameTimerTask(currentScreen);
        } catch (Exception e) {
        }
    }

    /**
     * Unlike the game start methods, this leaves gameName unchanged.
     */
    public final void startMenu() {
        try {

            cancelTimer();
            currentScreen = new com.nokia.mid.appl.casino.common.CasinoCanvas(this);
            gameTimer = new Timer();
            gameTask = new com.nokia.mid.appl.casino.common.GameTimerTask(currentScreen);
        } catch (Exception e) {
        }
    }

    /**
     * Same as startMenu, but passes 3 to the CasinoCanvas constructor and prints any failure.
     */
    public final void startMenuFallback() {
        try {
            cancelTimer();
            currentScreen = new com.nokia.mid.appl.casino.common.CasinoCanvas(this, 3);
            gameTimer = new Timer();
            gameTask = new com.nokia.mid.appl.casino.common.GameTimerTask(currentScreen);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Not wrapped in try, so a failure while building the canvas reaches the caller.
     */
    public final void startVideoPoker() {
        gameName = "videopoker";
        cancelTimer();
        currentScreen = new com.nokia.mid.appl.casino.videopoker.VideoPokerCanvas(this);
        gameTimer = new Timer();
        gameTask = new com.nokia.mid.appl.casino.common.GameTimerTask(currentScreen);
    }

    /**
     * gameTimer and gameTask come from a prior start method, and nothing happens when there is no
     * current screen. The property is parsed outside the try, so a missing or non-numeric value
     * throws to the caller. Scheduling begins at once, with no initial delay.
     */
    public final void scheduleGame() {
        final String s = super.getAppProperty("Period-Speed-ms");
        System.out.println("This is the current number " + s);
        final int parseInt = Integer.parseInt(s);
        try {
            if (currentScreen != null) {
                display.setCurrent(currentScreen);
                gameTimer.schedule(gameTask, 0L, parseInt);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Drops the current game entirely and hands control to a new MenuController.
     */
    public final void initController() {
        cancelTimer();
        currentScreen = null;
        gameTask = null;
        gameTimer = null;
        controller = new MenuController(this);
    }

    /**
     * controller must already exist, created by initController.
     */
    public static void resetController() {
        controller.reset();
        controller.show();
    }

    public final void resumeGame() {
        System.out.println("I'm called after resuming the game.  " + currentScreen);
        try {
            scheduleGame();
        } catch (Exception ex) {
        }
    }

    /**
     * Stops the running game's timer, clears the session, then shows the menu controller, which
     * initController must have created.
     */
    public static void clearGame() {
        cancelTimer();
        currentScreen = null;
        gameTask = null;
        gameTimer = null;
        controller.show();
    }

    private static void cancelTimer() {
        if (gameTimer != null) {
            gameTimer.cancel();
        }
    }

    public static void showScreen(final Displayable current) {
        display.setCurrent(current);
    }

    /**
     * Called when the app is paused. Saves the state of the running game.
     */
    protected void pauseApp() {
        System.out.println("pauseApp called");
        pauseCurrentGame();

    }

    /**
     * Each game type has its own static save. A screen of any other type, such as the menu canvas,
     * saves nothing.
     */
    public static void pauseCurrentGame() {
        if (currentScreen == null) {            
            return;
        }
        if (currentScreen instanceof com.nokia.mid.appl.casino.videopoker.VideoPokerCanvas) {
            com.nokia.mid.appl.casino.videopoker.VideoPokerCanvas.saveCash();
        } else if (currentScreen instanceof com.nokia.mid.appl.casino.holdem.HoldemCanvas) {
            com.nokia.mid.appl.casino.holdem.HoldemCanvas.saveGame();
        } else if (currentScreen instanceof com.nokia.mid.appl.casino.tournament.TournamentCanvas) {
            com.nokia.mid.appl.casino.tournament.TournamentCanvas.saveTournamentState();
        } else if (currentScreen instanceof com.nokia.mid.appl.casino.poker.PokerCanvas) {
            com.nokia.mid.appl.casino.poker.PokerCanvas.saveGame();
        } else if (currentScreen instanceof com.nokia.mid.appl.casino.blackjack.BlackjackTable) {
            com.nokia.mid.appl.casino.blackjack.BlackjackTable.saveGame();
        }
    }

    protected void destroyApp(boolean b) {
        pauseCurrentGame();        
    }

    public final void exit() {
        destroyApp(true);
        this.notifyDestroyed();
    }

    /**
     * Handles only Alert screens, and only their dismiss command, which exits the application.
     */
    public void commandAction(Command command, Displayable displayable) {
        if (!(displayable instanceof Alert)) {
            return;
        }
        if (command == Alert.DISMISS_COMMAND) {
            exit();
        }
    }

    /**
     * Opens the hrcasino store without creating it. Only a RecordStoreFullException counts as
     * full; a missing store or any other record store error reports false.
     */
    private static boolean isStorageFull() {
        RecordStore openRecordStore = null;
        try {
            openRecordStore = RecordStore.openRecordStore("hrcasino", false);
            openRecordStore.closeRecordStore();
            return false;
        } catch (RecordStoreFullException ex) {
            try {
                if (openRecordStore != null) {
                    openRecordStore.closeRecordStore();
                }
            } catch (RecordStoreNotOpenException ex2) {
            } catch (RecordStoreException ex3) {
            }
            return true;
        } catch (RecordStoreNotFoundException ex4) {
        } catch (RecordStoreException exx) { 
        }
        return false;
    }
    /**
     * Set once in the constructor and used by every screen switch.
     */
    public static Display display;  
}
