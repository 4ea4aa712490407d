/*
 * Drives the application lifecycle and a single background loop that switches the display between
 * the title menu and the game field. The constructor builds both screens, the shared command
 * listener and the high score table. startApp shows the menu and starts the loop thread, which
 * ticks the active screen every 100 ms. A switch is requested through pendingScreen, either by
 * setGameOver or when the active screen reports custom drawing, and is carried out only inside
 * run. An exit request from requestExit or destroyApp lets the loop pause the active screen, clean
 * up both screens and end.
 */
package com.nokia.mid.appl.staq;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameScreen;
import unnamed.GameScreen2;
import unnamed.HighScores;
import unnamed.MusicPlayer;
import unnamed.ShotLayout;
import unnamed.StringTable;
import unnamed.TitleScreen;

/**
 * MIDlet's main class, that manages switching between Menu and Game canvases.
 */
public class GameMIDlet extends MIDlet implements Runnable {
    private Display display;
    private GameScreen2 gameField;
    private TitleScreen menuScreen;
    private boolean firstStart = true;
    /**
     * Holds -1 until startApp first shows the menu; run only ticks a screen when the value is 0 or
     * 1.
     */
    private int activeScreen = -1; // 0: MENU_SCREEN, 1: GAME_SCREEN
    private boolean exitRequested = false;
    private boolean finished = false;
    private boolean gameOver;
    private Thread gameThread;
    private HighScores highScores;
    /**
     * A value of -1 means no switch is pending; run reads and clears it on each pass, so a value
     * written here takes effect within one loop pass.
     */
    private int pendingScreen = -1;
    /**
     * Set while destroyApp waits on the loop thread, so that run skips notifyDestroyed at the end.
     */
    private boolean destroying = false;

    /**
     * 'true' if the 'more_games_status' application property is 'on'.
     */
    public final boolean moreGamesEnabled;

    /**
     * URL address to redirect after selecting 'More Games' from Menu screen,
     * taken from the 'more_games_url' application property.
     */
    public final String moreGamesUrl;

    public GameMIDlet() {
        // equalsIgnoreCase returns false for a null argument, so a missing property leaves the
        // feature off.
        this.moreGamesEnabled = "on".equalsIgnoreCase(this
                .getAppProperty("more_games_status"));
        this.moreGamesUrl = this.getAppProperty("more_games_url");
        try {
            // The ShotLayout flag is true only when the property is exactly "1"; a missing
            // property or any other value gives false.
            ShotLayout sl = new ShotLayout("1".equals(this
                    .getAppProperty("BIG_STEP_MOVEMENT")));
            gameField = new GameScreen2();
            gameField.initialize(this);
            gameField.initialize(sl);
            // The localized date mask becomes the default entry text for the score table. The
            // first DD, the first MM and the first YYYY are each replaced by a single dash.
            String mask = StringTable.get(9,
                    new String[] { GameScreen2.zeroString() });
            int pos;
            if ((pos = mask.indexOf("DD")) != -1) {
                mask = mask.substring(0, pos) + "-" + mask.substring(pos + 2);
            }
            if ((pos = mask.indexOf("MM")) != -1) {
                mask = mask.substring(0, pos) + "-" + mask.substring(pos + 2);
            }
            if ((pos = mask.indexOf("YYYY")) != -1) {
                mask = mask.substring(0, pos) + "-" + mask.substring(pos + 4);
            }
            // A failing score table does not stop startup; highScores stays null, and run then
            // falls back to a score of 0.
            try {
                highScores = new HighScores("HallOfFame", mask);
            } catch (Throwable t) {
                highScores = null;
            }
            
            display = Display.getDisplay(this);

            menuScreen = new TitleScreen();
            menuScreen.setCallback(highScores);
            menuScreen.initialize(this);
            menuScreen.initialize((Object) null);
            menuScreen.setCommandListener(menuScreen);
            // Both screens send their commands to the menu screen, which acts as the single
            // listener.
            gameField.setCommandListener(menuScreen);
            new MusicPlayer();
            TitleScreen.reset();
            boolean toggle = gameField.resetCommands();
            GameScreen.setConfirmEnabled(toggle);
        } catch (Exception e) {
            e.printStackTrace();
            this.notifyDestroyed();
        }
    }

    public void destroyApp(boolean arg0) {
        // The flag lets run finish its current pass, and join blocks until the loop has paused the
        // active screen and cleaned up.
        this.exitRequested = true;
        try {
            if (gameThread != null) {
                this.destroying = true;
                gameThread.join();
            }
        } catch (Exception e) {

        }
    }

    /**
     * Returns a reference to HighScores object.
     */
    public final HighScores getHighScores() {
        return highScores;
    }

    public void pauseApp() {
        // Any value other than 0 pauses the game field, including -1 before the first startApp.
        if (activeScreen == 0) {
            menuScreen.pause();
        } else {
            gameField.pause();
        }
    }

    /**
     * Notifies MIDlet that MIDlet user has requested to exit. In response,
     * MIDlet should cleanup and terminate.
     */
    public final void requestExit() {
        exitRequested = true;
    }

    /**
     * Switch to display GameScreen with Game Over screen.
     */
    public final void setGameOver(boolean gameOver) {
        this.gameOver = gameOver;
        this.pendingScreen = 1; // GAME_SCREEN
    }

    public void startApp() {
        try {
            // firstStart is cleared only after the game screen has been shown, so until then each
            // startApp call restarts and reshows the menu.
            if (firstStart) {
                menuScreen.start();
                display.setCurrent(menuScreen);

                pendingScreen = -1;
                activeScreen = 0; // MENU_SCREEN

            } else {
                if (activeScreen == 0) {
                    menuScreen.resume();
                } else {
                    gameField.resume();
                }
            }

            // A new loop thread starts only when none exists or the previous one has ended, so
            // resuming never runs two loops.
            if (gameThread == null || !gameThread.isAlive()) {
                gameThread = new Thread(this);
                gameThread.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
            this.notifyDestroyed();
        }
    }

    public void run() {
        // toggle caches the last command state passed to GameScreen.setConfirmEnabled, so the idle
        // branch below calls it only on a change.
        boolean toggle = gameField.resetCommands();
        boolean waiting = false;
        while (!finished) {
            waiting = false;
            if (activeScreen == 0) {
                menuScreen.tick();
                // A screen that reports custom drawing asks to leave, unless a switch is already
                // pending. The menu hands over to the game, and the game hands over to the menu.
                if ((waiting = menuScreen.isCustomDrawing()) && pendingScreen == -1) {
                    pendingScreen = 1; // GAME_SCREEN
                }
            } else if (activeScreen == 1) { // GAME_SCREEN
                gameField.tick();
                if ((waiting = gameField.isCustomDrawing()) && pendingScreen == -1) {
                    pendingScreen = 0; //MENU_SCREEN
                }
            }
            if (waiting || pendingScreen != -1) {
                if (pendingScreen == 0) { // MENU_SCREEN
                    if (activeScreen != 0) {
                        activeScreen = 0;

                        // A game field that is custom drawing and whose resetCommands is false is
                        // stopped with onPause, and confirmation is turned off. Otherwise the
                        // field is paused if needed, and confirmation follows resetCommands.
                        if (gameField.isCustomDrawing() && !gameField.resetCommands()) {
                            gameField.onPause();
                            GameScreen.setConfirmEnabled(false);
                        } else {
                            if (!gameField.isPaused()) {
                                gameField.pause();
                            }
                            GameScreen.setConfirmEnabled(gameField
                                    .resetCommands());
                        }
                        menuScreen.start();
                        menuScreen.resetCommands();
                        menuScreen.showMenu();
                    }
                } else if (pendingScreen == 1) { // GAME_SCREEN
                    GameScreen.setConfirmEnabled(true);
                    menuScreen.onPause();
                    activeScreen = 1;
                    // After a game ends, the field is restarted and given the top entry of the
                    // table, or 0 when there is no table. onPause runs first unless the field is
                    // already custom drawing or this is the first switch.
                    if (gameOver) {
                        if (!gameField.isCustomDrawing() && !firstStart) {
                            gameField.onPause();
                        }
                        gameField.repaint();
                        if (highScores != null) {
                            gameField.onIndexChanged(highScores.getScore(0));
                        } else {
                            gameField.onIndexChanged(0);
                        }
                        gameField.start();
                    } else {
                        if (gameField.isCustomDrawing()) {
                            gameField.start();
                        } else {
                            gameField.resume();
                        }
                    }

                    display.setCurrent(gameField);
                    firstStart = false;
                }
                // The request is cleared after any switch attempt, including a request for the
                // screen that is already active.
                pendingScreen = -1;
            } else {
                // When no switch happens on this pass, only a change in resetCommands is
                // forwarded.
                if (toggle != gameField.resetCommands()) {
                    toggle = gameField.resetCommands();
                    GameScreen.setConfirmEnabled(toggle);
                }
            }
            // On exit, the active screen is paused before the loop ends, so the cleanup below runs
            // on a stopped screen.
            if (exitRequested) {
                if (activeScreen == 0) {
                    menuScreen.onPause();
                } else {
                    gameField.onPause();
                }
                finished = true;
            }
            
            // The 100 ms sleep sets the tick rate and limits how long a switch or exit request
            // waits. An interruption only prints a trace, and the loop goes on.
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            
        }

        gameField.onCleanup();
        menuScreen.onCleanup();

        // notifyDestroyed is skipped when destroyApp is already waiting for this thread.
        if (!destroying) {
            this.notifyDestroyed();
        }
    }
}
