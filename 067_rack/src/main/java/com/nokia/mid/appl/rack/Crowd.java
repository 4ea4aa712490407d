/*
 * Crowd sprite placed at the top left for a positive side, or against the right edge otherwise.
 * configure calls switch it between idle, a running animation and a celebration, and finishing
 * calls the game's tryFinish.
 */
package com.nokia.mid.appl.rack;

public class Crowd extends Sprite {
   public static final int CROWD_WIDTH = 22;
   public static final int CROWD_HEIGHT = 8;
   private static final int CROWD_FRAMES = 6;
   private static final int CROWD_ROW = 3;
   private static final int CROWD_COL = 3;
   private static final int CROWD_SPEED = 6;
   private GameScreen game;
   private int side;

   public Crowd(GameScreen game, Court court, int side) {
      super("crowd", 0, -1, 0, 0, 22, 8, 6);
      this.game = game;
      this.side = side;
      this.position.posY = 1;
      this.position.posX = 1;
      this.position.dirY = 1;
      this.position.dirX = side > 0 ? 1 : court.width - 22 - 1;
   }

   protected void idle() {
      this.configure(0, 0, 0, 0, 0, false);
   }

   protected void updateCrowd(boolean excited) {
      int rate;
      // game must be a RacketCanvas here; a negative score keeps rate 3 even when excited.
      if (((RacketCanvas)this.game).score < 0) {
         rate = 3;
      } else {
         rate = excited ? 6 : 3;
      }

      this.configure(3, 0, 1, rate, 0, true);
   }

   protected void onFinished() {
      this.game.tryFinish();
   }

   protected void celebrate() {
      this.configure(3, 2, 5, 2, this.side * 3, false);
   }
}
