/*
 * Runs the application lifecycle and one worker thread that drives a two-state loop. In state 0
 * the loop pumps the splash and menu screen until it reports PLAY or BACK. In state 1 it advances
 * the race one frame per pass until the race asks to quit. The volatile flags are written by
 * lifecycle callbacks and requestExit on other threads, and the loop reads them at the top and end
 * of each pass. When the loop is stopped it tears down the singletons, and it calls
 * notifyDestroyed unless destroyApp is already running.
 */
package com.nokia.mid.appl.stra;

import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet implements Runnable {
    private volatile boolean destroying = false;
    private volatile boolean paused = false;
    private boolean stopped = false;
    private boolean firstStart = true;
    /**
     * -1 before the first start, 0 while the splash or menu is being pumped, and 1 while a race is
     * running.
     */
    private int gameState = -1;
    private volatile boolean exitRequested = false;
    
    private Thread gameThread;
    
    public HighScoreTable highScores;
    
    public GameMIDlet() {
        try {
            // The canvas and menu singletons are linked to this MIDlet before sound is set up. A
            // failure loading the high-score table only leaves highScores null, which showScores
            // handles by showing an empty form. Any other exception ends the MIDlet.
            RaceCanvas.getInstance().setMidlet(this);
            try {
                highScores = new HighScoreTable(
                        "HallOfFame", RaceCanvas.getInstance().getDateTitle(), 300000, 2, 1,
                        false);
            } catch (Throwable th) {
                highScores = null;
            }
            GameScreen.getInstance().setMidlet(this);
            GameScreen.getInstance().setHighScores(highScores);
            SoundManager.init(this);
        } catch (Exception e) {
            notifyDestroyed();
        }
    }
    
    public void startApp() {
        destroying = false;
        paused = false;
        stopped = false;
        try {
            // firstStart stays true until the player picks PLAY or BACK, so a resume before that
            // shows the splash again. A later resume with a race running calls resumeFromPause,
            // and in state 0 the loop simply continues pumping the menu.
            if (firstStart) {
                GameScreen.getInstance().showSplash();
                gameState = 0;
            }else {
                if(gameState != 0)
                    RaceCanvas.getInstance().resumeFromPause();
            }
            
            // A thread is started only when the field is null, which holds at first start and
            // after pauseApp has cleared and joined the old one.
            if (gameThread == null) {
                gameThread = new Thread(this);
                gameThread.start();
            }
        } catch (Exception e) {
            notifyDestroyed();
        }
    }
    
    protected void pauseApp() {
        paused = true;
        // The field is cleared before the join so the next startApp builds a fresh thread; the
        // join returns once the loop has seen paused and left run.
        Thread oldThread = gameThread;
        gameThread = null;
        if (oldThread != null) {
            try {
                oldThread.join();
            } catch (InterruptedException e) {
            }
        }
    }
    
    protected void destroyApp(boolean unconditional) {
        // destroying keeps run from calling notifyDestroyed a second time.
        destroying = true;
        exitRequested = true;
        RaceCanvas.saveGame();
        try {
            if (gameThread != null) {
                // The join waits for the loop to finish its shutdown.
                gameThread.join();
            }
        } catch (Exception e) {
        }
    }
    
    public void requestExit() {
        exitRequested = true;
    }
    
    public void run() {
        RaceCanvas game = RaceCanvas.getInstance();
        GameScreen gameScreen = GameScreen.getInstance();
        try {
            while (!stopped && !paused) {
                int x = 0;
                if (gameState == 0) {
                    gameScreen.updateSplash();
                    // PLAY starts a fresh race and BACK continues the current one; both move the
                    // loop to state 1 and mark the first start as done.
                    if (GameScreen.getInstance().getState() == GameScreen.PLAY) {
                        GameScreen.getInstance().resumeMusic();
                        gameState = 1;
                        RaceCanvas.getInstance().startNewGame();
                        firstStart = false;
                    } else if (GameScreen.getInstance().getState() == GameScreen.BACK) {
                        GameScreen.getInstance().resumeMusic();
                        gameState = 1;
                        RaceCanvas.getInstance().resumeFromPause();
                        firstStart = false;
                    }
                    Thread.yield();
                } else if (gameState == 1) {
                    game.tickFrame();
                    
                    // A quit ends the race and brings back the menu, returning the loop to state 0
                    // on its next pass.
                    if (game.isQuitRequested()) {
                        gameState = 0;
                        RaceCanvas.getInstance().onExit();
                        GameScreen.getInstance().showSplash();
                    }
                }
                
                // An exit request is checked only after the current splash pump or frame. Only a
                // running race gets onExit, and setting stopped ends the loop.
                if (exitRequested) {
                    if (gameState == 0) {
                        gameScreen.resumeMusic();
                    } else {
                        game.onExit();
                    }
                    stopped = true;
                }
            }
            
            if (stopped) {
                RaceCanvas.shutdown();
                GameScreen.clearInstance();
                if (!destroying) {
                    notifyDestroyed();
                }
            }
            if (paused) {
                if (gameState != 0) {
                    game.resumeGame();
                }
            }
        } catch (Throwable th) {
        }
    }
}
