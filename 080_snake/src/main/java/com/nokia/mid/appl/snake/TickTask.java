/*
 * Timer task that drives the game: each run calls updateGame() on the Snake it was built with,
 * then sleeps 25 ms, swallowing any exception.
 */
package com.nokia.mid.appl.snake;

import java.util.TimerTask;

//-------------------------------------------------------------------------------------------------
// The task that periodically wakes up the game
//-------------------------------------------------------------------------------------------------
class TickTask extends TimerTask
{
    //---------------------------------------------------------------------------------------------
    // Attributes.
    //---------------------------------------------------------------------------------------------
    Snake game;

    //---------------------------------------------------------------------------------------------
    // Initializes the task.
    //---------------------------------------------------------------------------------------------
    public TickTask(Snake game) {
        this.game = game;
    }

    //---------------------------------------------------------------------------------------------
    // Called periodically to do the updates.
    //---------------------------------------------------------------------------------------------
    public synchronized void run() {

        try {
            // Catching every exception keeps the timer alive, because an exception escaping a
            // TimerTask ends java.util.Timer's thread and every later tick.
            game.updateGame();

            // The sleep runs on the timer thread inside this synchronized method, adding a 25 ms
            // pause after each update.
            Thread.sleep(25);
        }
        catch (Exception e) {}
    }
}
