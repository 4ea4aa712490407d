/*
 * Timer task that advances the game by one updateGame call per tick, then sleeps 25 ms, swallowing
 * any exception.
 */
package com.nokia.mid.appl.snake;

import java.util.TimerTask;

  // Snake timer class
  class SnakeTask extends TimerTask {
    Snake snake;

    public SnakeTask(Snake snake) {
      this.snake = snake;
    }

    public synchronized void run() {
      try {
        snake.updateGame();
        Thread.sleep(25);
      }
      catch (Exception e) {}
    }
  }
