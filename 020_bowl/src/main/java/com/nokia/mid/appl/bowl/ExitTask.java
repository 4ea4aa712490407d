/*
 * A timer task that saves the scores and the current game through the canvas's scoreBoard, then
 * ends the MIDlet with notifyDestroyed.
 */
package com.nokia.mid.appl.bowl;

import java.util.TimerTask;

import javax.microedition.midlet.MIDlet;

/*
 * Saves the scores and closes the MIDlet.
 */
class ExitTask extends TimerTask {
    private final BowlingCanvas game;
    
    ExitTask(BowlingCanvas game) {
        this.game = game;
    }
    
    public void run() {
        game.scoreBoard.saveScores();
        ((MIDlet) game.midlet).notifyDestroyed();
    }
}
