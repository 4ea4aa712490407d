/*
 * Timer task that, on each run, advances the game once and then sleeps 25 ms.
 */
package com.nokia.mid.appl.snake;

import java.util.TimerTask;

final class GameTask extends TimerTask {

  private Snake game;

  public GameTask(Snake snake) {
    game = snake;
  }

  public final synchronized void run() {
    try {
      game.updateGame();
      Thread.sleep(25L);
    } catch (Exception e) {
    }
  }
}
