/*
 * Paddle logic for one side of the court. The position is stored as an unsigned distance from the
 * centre (position2) plus a side sign in position.posY, and moveTo is the one place that commits
 * it, sets the sprite frame and moves any excess past the lane edge into position.dirX. onHit
 * packs the ball's direction relative to the bat into bit flags. It then lets applyAction,
 * handleSwing and chooseShot move the bat and pick a SHOT_TABLE row, which animate and drawPose
 * later turn into the ball's new motion.
 */
package com.nokia.mid.appl.rack;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class Bat extends Sprite {
   private static final int BAT_WIDTH = 8;
   private static final int BAT_STEP_LIMIT = 4;
   private static final int PADDLE_MIN = 4;
   protected static final int STATE_HOLD = 5;
   private static final int BAT_HEIGHT = 13;
   private static final int FRAME_WIDTH = 8;
   protected static final int FRAME_COUNT = 7;
   private static final int TIMER_UNIT = 1;
   protected static final int MAX_SWING = 3;
   private static final int MIN_SWING = 1;
   private static final int LEVEL_STEP = 2;
   protected static final int SWING_DELTA = 2;
   protected static final int TAG_NONE = 1;
   /**
    * Rows of three ints indexed by shot plus frameY (0 or 2): columns 0 and 1 feed drawPose and
    * the landing estimate in chooseShot, and column 2 enters the reach threshold in onHit.
    */
   protected static final int[][] SHOT_TABLE = new int[][]{{0, 4, 0}, {-1, 4, 2}, {0, 4, 2}, {1, 4, 2}, {1, 3, -2}, {2, 3, 0}, {3, 3, 0}, {4, 3, 0}};
   protected static final int FLAG_LEFT = 1;
   protected static final int FLAG_RIGHT = 2;
   protected static final int FLAG_SAME_DIR = 4;
   protected static final int FLAG_OTHER_DIR = 8;
   protected static final int FLAG_AIRBORNE = 16;
   protected static final int ACTION_SMASH = 6;
   protected static final int ACTION_AIM = 5;
   protected static final int ACTION_SWING = 4;
   protected GameScreen game;
   protected Court court;
   protected int limit;
   protected int edge;
   protected int backStep;
   protected int skill;
   protected int stepSize;
   /**
    * Unsigned distance from the centre, including any overshoot held in position.dirX, so the
    * signed lane is posX * posY.
    */
   protected int position2;
   /**
    * Nonzero only between two onHit calls: the shift made by applyAction, which the next call
    * undoes.
    */
   protected int pendingShift;
   protected int tableRow;
   protected int dirX;
   protected int dirY;
   /**
    * While set, moveTo refuses to change side and animate resets the bat before drawing.
    */
   protected boolean waiting;

   public Bat(GameScreen game, Court court, int direction, int skill) {
      super("bat", 0, -1, 0, 0, 13, 8, 5);
      this.game = game;
      this.court = court;
      this.skill = skill;
      this.originY = court.midLine - 4;
      if (direction > 0) {
         this.originX = court.leftX - 8;
      } else {
         this.originX = court.rightX - 4;
      }

      this.position.posY = -1;
      this.backStep = 1;
      this.position.dirY = direction;
      // edge is the farthest lane the bat can occupy, and limit adds court.gap of further reach
      // that moveTo stores as overshoot.
      this.edge = court.halfLanes;
      this.limit = this.edge + court.gap;
      this.stepSize = this.skill <= 1 ? 1 : 2;
      // With position2 still 0 this lands on side -1 with backStep 1 and sets the first frame.
      this.moveTo(0);
   }

   // Shifts the bat by delta along its side; turning around is only allowed while idle
   protected final void moveTo(int delta) {
      int side = this.position.posY;
      // delta is signed in lane terms, since side * (position2 + delta * side) is the old signed
      // lane plus delta. Example: side 1, position2 2, delta -3 gives offset -1, so side flips to
      // -1 and offset becomes 1.
      int offset = this.position2 + delta * side;
      // Zero always maps to side -1, so the centre has a single representation.
      if (offset == 0) {
         side = -1;
      } else if (offset < 0) {
         side = -side;
         offset = -offset;
      }

      // A change of side is committed only when the bat is not waiting and isStopped is true;
      // otherwise the whole move is dropped.
      if (side == this.position.posY || !this.waiting && this.isStopped()) {
         this.position.posY = side;
         // Side -1 has one lane less of range, so both clamps below subtract backStep.
         this.backStep = side == -1 ? 1 : 0;
         if (offset > this.limit - this.backStep) {
            offset = this.limit - this.backStep;
         }

         // Past the edge the bat stays on the edge lane, the excess goes to position.dirX and
         // frameY 2 shifts the table rows used. Example: edge 10, side 1, offset 13 gives posX 10
         // and dirX 3.
         if (offset > this.edge - this.backStep) {
            this.position.posX = this.edge - this.backStep;
            this.position.dirX = offset - this.position.posX;
            this.frameY = 2;
         } else {
            this.position.posX = offset;
            this.position.dirX = 0;
            this.frameY = 0;
         }

         this.position2 = offset;
         // Seven frames per pose: dirY 1 with backStep 0 gives frameX 14, and dirY -1 with
         // backStep 1 gives 7.
         this.frameX = (this.position.dirY + 1 + this.backStep) * 7;
      }

   }

   /**
    * Steps toward a signed target lane by at most stepSize and returns true when no step was
    * needed. Example: lane -3 (posX 3, posY -1), target 2 and stepSize 2 give a difference of 5,
    * clamped to 2, so the bat moves to lane -1 and false is returned.
    */
   protected final boolean moveBy(int target) {
      target -= this.position.posX * this.position.posY;
      if (target < -this.stepSize) {
         target = -this.stepSize;
      } else if (target > this.stepSize) {
         target = this.stepSize;
      }

      this.moveTo(target);
      return target == 0;
   }

   protected void onHit(Pursuer ball, int input) {
      // flags gets 1 or 2 for ball velocity against or along the bat's dirY, 4 when
      // ball.position.dirY is opposite the bat's, 8 for the other nonzero side and 16 while the
      // bat is still moving.
      int vertical = ball.velocity.dirY * this.position.dirY;
      int flags = 0;
      if (vertical < 0) {
         flags = 1;
      } else if (vertical > 0) {
         flags = 2;
      }

      if (ball.position.dirY == -this.position.dirY) {
         flags |= 4;
      } else if (ball.position.dirY != 0) {
         flags |= 8;
      }

      if (!this.isStopped()) {
         flags |= 16;
      }

      // A shift from applyAction lasts exactly one call, because the next call reverses it before
      // anything else runs.
      if (this.pendingShift != 0) {
         this.moveTo(-this.pendingShift);
         this.pendingShift = 0;
      } else {
         this.applyAction(ball, flags, input);
         // Returning here keeps the fresh shift from being overridden by the movement below.
         if (this.pendingShift != 0) {
            return;
         }
      }

      // Skill 0 follows key input: each call with a direction moves stepSize lanes and raises
      // stepSize up to 3, while no input drops it back to 1.
      if (this.skill == 0) {
         if (input == 0) {
            this.stepSize = 1;
         } else {
            this.moveTo(input * this.stepSize);
            ++this.stepSize;
            if (this.stepSize > 3) {
               this.stepSize = 3;
            }
         }

      } else {
         this.handleSwing(flags);
         int shot = this.chooseShot(ball, flags);
         if (shot == 0) {
            this.waiting = false;
         } else {
            // Threshold on ball.position.dirX for committing the shot, built from the half length,
            // the overshoot, SHOT_TABLE column 2, ball.getAxis and the shot row times the ball's
            // speed.
            int reach = this.court.offsetFor(this.position.dirY) - this.position.dirX + SHOT_TABLE[shot + this.frameY][2] - 1 - ball.getAxis() - shot * ball.velocity.dirX + 1;
            if (ball.position.dirX >= reach) {
               // Only row 1 from the base frame may be held for later; any other ready shot resets
               // the bat at once.
               if (this.waiting || shot == 1 && this.frameY == 0) {
                  this.waiting = true;
               } else {
                  this.reset();
               }
            }
         }

      }
   }

   /**
    * flags 6 means velocity along the bat, ball opposite and bat stopped. It acts on key input, or
    * unprompted from skill 3. The turn is scaled into a stepSize shift whose sign is -posY, so
    * turn 1 moves toward the centre, and it is kept in pendingShift for onHit to undo.
    */
   protected void applyAction(Pursuer ball, int flags, int input) {
      if (flags == 6 && (input != 0 || this.skill >= 3)) {
         int turn = ball.chooseTurn(input, -this.position.posY, 0, this.tableRow, 7);
         if (this.skill > 0 && turn != 0) {
            this.pendingShift = -this.position.posY * this.stepSize * turn;
            this.moveTo(this.pendingShift);
         }
      }

   }

   /**
    * With flags exactly 4, a bat holding overshoot is pulled stepSize lanes back toward the
    * centre, and one without overshoot is reset.
    */
   protected void handleSwing(int flags) {
      if (flags == 4) {
         if (this.position.dirX != 0) {
            this.moveTo(-this.position.posY * this.stepSize);
         } else {
            this.reset();
         }
      }

   }

   /**
    * Skill 4 tracks the predicted crossing when bit 1 is set and otherwise heads for lane 0. Lower
    * skills, or skill 3 with bit 1 or 8, follow the ball's current lane. The result is 0 unless
    * flags is exactly 5.
    */
   protected int chooseShot(Pursuer ball, int flags) {
      if (this.skill == 4) {
         this.moveBy((flags & 1) != 0 ? this.predictX(ball) : 0);
      } else if (this.skill < 3 || (flags & 9) != 0) {
         this.moveBy(ball.position.posX * ball.position.posY);
      }

      int shot = 0;
      int target;
      int best;
      if (flags != 5) {
         shot = 0;
      } else {
         // Skill 1 aims at the opponent's lane relative to the predicted crossing, mirrored for
         // side 1; other skills aim at 0.
         if (this.skill == 1) {
            Sprite opponent = this.game.getPlayer(-this.position.dirY);
            target = opponent.position.posX * opponent.position.posY - this.predictX(ball);
            if (this.position.posY > 0) {
               target = -target;
            }
         } else {
            target = 0;
         }

         best = 1000000;

         // pick the shot whose landing point is closest to the target
         for(int row = 1; row < 5; ++row) {
            int dx = SHOT_TABLE[row + this.frameY][0];
            int dy = SHOT_TABLE[row + this.frameY][1];
            // court.height / dy is integer division. Example: height 72, frameY 0, target 0: row 1
            // gives 18 and row 2 gives 0, so shot is 2; the strict test keeps the earlier row on
            // ties.
            int distance = Math.abs(dx * (this.court.height / dy) - target);
            if (distance < best) {
               best = distance;
               shot = row;
            }
         }
      }

      return shot;
   }

   // Estimates where the ball will cross the bat's line
   private final int predictX(Pursuer ball) {
      int x = ball.position.posX * ball.position.posY;
      int y = ball.position.dirX * ball.position.dirY;
      // Ticks until the ball's signed depth y reaches the bat's baseline. Example: dirY 1,
      // offsetFor 36, y -6, velocity.dirX 3 gives 10 ticks, so a sideways speed of 1 from lane 2
      // predicts lane 12.
      int steps = Math.abs((-this.position.dirY * this.court.offsetFor(this.position.dirY) - y) / ball.velocity.dirX);
      int target = x + ball.velocity.posX * ball.velocity.posY * steps;
      // For skill 4 with overshoot, a crossing beyond the edge is replaced by a value from where
      // the ball meets the side lane at halfLanes, signed by the bat's side.
      if (this.skill == 4 && this.position.dirX != 0 && ball.velocity.posX != 0 && Math.abs(target) > this.edge) {
         int sideSteps = Math.abs((this.position.posY * this.court.halfLanes - x) / ball.velocity.posX);
         y += ball.velocity.dirX * ball.velocity.dirY * sideSteps;
         target = (this.edge + this.court.offsetFor(this.position.dirY) - y) * this.position.posY;
      }

      return target;
   }

   /**
    * The bat keeps its place only with overshoot and no ball velocity.dirY; any other bounce
    * resets it.
    */
   protected final void onBounce(Pursuer ball) {
      if (this.position.dirX == 0 || ball.velocity.dirY != 0) {
         this.reset();
      }

   }

   protected boolean animate(Motion motion) {
      if (this.waiting) {
         this.waiting = false;
         this.reset();
      }

      // The row and the side-derived signs are kept in fields so drawPose can reuse them with an
      // extra row offset.
      this.tableRow = this.currentValue + this.frameY;
      this.dirX = -this.position.posY;
      this.dirY = this.position.dirY;
      this.drawPose(motion, 0);
      if (this.currentValue == 0) {
         motion.dirX >>= 1;
         return true;
      } else {
         return false;
      }
   }

   /**
    * Hands columns 0 and 1 of row tableRow + row to the motion with signs dirX and dirY, so the
    * sum must stay within the eight rows.
    */
   protected final void drawPose(Motion motion, int row) {
      row += this.tableRow;
      motion.setPosition(SHOT_TABLE[row][0], this.dirX);
      motion.setDirection(SHOT_TABLE[row][1], this.dirY);
   }

   /**
    * The write order must match load. edge and limit come from the court in the constructor and
    * are not stored.
    */
   public final void save(DataOutputStream out) throws IOException {
      super.save(out);
      out.writeInt(this.skill);
      out.writeInt(this.stepSize);
      out.writeInt(this.position2);
      out.writeInt(this.pendingShift);
      out.writeInt(this.tableRow);
      out.writeInt(this.dirX);
      out.writeInt(this.dirY);
      out.writeBoolean(this.waiting);
   }

   public final void load(DataInputStream in) throws IOException {
      super.load(in);
      this.skill = in.readInt();
      this.stepSize = in.readInt();
      this.position2 = in.readInt();
      this.pendingShift = in.readInt();
      this.tableRow = in.readInt();
      this.dirX = in.readInt();
      this.dirY = in.readInt();
      this.waiting = in.readBoolean();
      // backStep is rebuilt from the restored side, exactly as moveTo sets it.
      this.backStep = this.position.posY < 0 ? 1 : 0;
   }
}
