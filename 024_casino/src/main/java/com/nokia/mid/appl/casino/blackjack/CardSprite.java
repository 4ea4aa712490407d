/*
 * A Card that slides from its start point to a target point and draws itself through
 * BlackjackPainter. Once active, after waiting delay frames, each animate call steps both axes 2
 * pixels toward the target and draws a shadow, the card, and in phase 1 the rank and suit. Hand
 * creates, places and steps these sprites.
 */
package com.nokia.mid.appl.casino.blackjack;

import com.nokia.mid.appl.casino.common.Card;
import com.nokia.mid.appl.casino.common.GameUtil;

public class CardSprite extends Card {
   int curX;
   int curY;
   int targetX;
   int targetY;
   int delay;
   /**
    * Marks a card dealt to a split hand that is held back until Hand.hit releases it; while set,
    * isAnimating reports true.
    */
   boolean pending;
   
   public CardSprite(int x, int y)
   {
      delay = 0;
      pending = false;
      reset(x, y);
   }
   
   public void reset(int x, int y)
   {
      curX = x;
      curY = y;
      targetX = x;
      targetY = y;
      delay = 0;
   }
   
   public void setDelay(int value)
   {
      delay = value;
   }
   
   public void animate()
   {
      if( active == false )
         return;
      // Post-decrement: a delay of 2 skips two calls and moves on the third.
      if( delay-- > 0 )
         return;
      curY = offsetPosition(curY);
      curX = GameUtil.stepToward(curX, targetX, 2);
      curY = GameUtil.stepToward(curY, targetY, 2);
      // shadow
      BlackjackPainter.drawRotatedImage(curX + 1, curY + 1, 34, phase, 0);
      // card
      BlackjackPainter.drawRotatedImage(curX, curY, 5, phase, 0);
      // in phase 1 also draw the rank and suit images
      if(phase == 1)
      {
         // Rank images come from strip 3 when suitOffset is 0 or 13, and from strip 2 otherwise.
         int cardToDraw = (suitOffset == 13 || suitOffset == 0) ? 3 : 2;
         BlackjackPainter.drawRotatedImage(curX + 1, curY + 2, cardToDraw, rankIndex, 0);
         BlackjackPainter.drawRotatedImage(curX + 8, curY + 20, 4, suit, 0);
      }           
   }
   
   public boolean isAnimating()
   {
      if( pending == true )
         return true;
      else
         return super.isAnimating();
   }
   
   public int getRank() {
      // rankIndex 0 gives 1 for an ace, 1 to 8 give 2 to 9, and 9 or above give 10, e.g. rankIndex
      // 11 gives 10.
      return (rankIndex >= 9) ? 10 : (rankIndex + 1);
   }
   
   public boolean atTarget() {
      return (targetX == curX && targetY == curY);
   }
   
   public void setTarget(int newTargetX, int newTargetY) {
      targetX = newTargetX;
      targetY = newTargetY;
   }

};
