/*
 * Fits a court into the given area at a 10:18 proportion and derives the line, centre and
 * half-length coordinates that the bats read. It then paints the lines, a net whose style depends
 * on currentValue, and a top bar.
 */
package com.nokia.mid.appl.rack;

import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Graphics;

public class Court extends Animation {
   private static final int TOP_PAD = 17;
   private static final int NET_WIDTH = 3;
   private static final int NET_Y = 9;
   protected int midLine;
   protected int centerX;
   protected int halfLanes;
   protected int halfHeight;
   protected int gap;
   protected int topLine;
   protected int bottomLine;
   protected int leftX;
   protected int rightX;
   protected int height;
   protected int width;
   protected int step;
   private int leftOffset;
   private int rightOffset;

   public Court(int areaHeight, int areaWidth) {
      int maxLanes = areaHeight - 20;
      int span = areaWidth - 18;
      int left = 9;
      this.width = areaWidth;
      // keep the court at a 10:18 proportion inside the available area
      int lanes = span * 10 / 18;
      // When the height limit is reached, lanes is capped and the span shrunk to match, and half
      // the spare width moves the left margin so the court stays centred. Example: area 60 by 96
      // gives maxLanes 40, span 78 and lanes 43, so lanes becomes 40, span 72 and left 12.
      if (lanes > maxLanes) {
         lanes = maxLanes;
         int fitted = lanes * 18 / 10;
         int spare = span - fitted;
         span = fitted + (spare & 1);
         left += spare / 2;
      }

      // With those numbers, half is 19, the lines are at 17, 36 and 55, centerX is 48, rightX is
      // 83, gap is 18, and the offsets are 36 and 35.
      int half = (lanes - 1) / 2;
      this.halfLanes = half;
      this.topLine = 17;
      this.midLine = 17 + half;
      this.bottomLine = this.midLine + half;
      this.height = span;
      this.halfHeight = (span - 1) / 2;
      this.leftX = left;
      this.centerX = left + this.halfHeight + 1;
      this.rightX = this.width - left - 1;
      this.gap = span / 4;
      this.leftOffset = this.centerX - left;
      this.rightOffset = this.rightX - this.centerX;
      this.step = 2;
   }

   /**
    * Negative sides get the right half length; zero and positive get the left.
    */
   protected final int offsetFor(int side) {
      return side < 0 ? this.rightOffset : this.leftOffset;
   }

   /**
    * Near the net (within a third of halfHeight) gives 2. An 8-wide band starting half of
    * halfHeight short of the opposite half length gives 0, and anything else gives 1. Example with
    * the numbers above and side 1: the band is 17 to 25, so 10 gives 2, 20 gives 0 and 30 gives 1.
    */
   protected final int zoneOf(int distance, int side) {
      int near = this.offsetFor(-side) - this.halfHeight / 2 - 1;
      int far = near + 8;
      if (distance <= this.halfHeight / 3) {
         return 2;
      } else {
         return near <= distance && distance <= far ? 0 : 1;
      }
   }

   protected void onStart() {
      this.configure(3, 1, 1, 1, 0, false);
   }

   public final void paint(Graphics graphics, DirectGraphics directGraphics) {
      int top = this.topLine;
      int bottom = this.bottomLine;
      int x = this.leftX;
      int length = this.centerX - x - 2;
      graphics.drawRect(x, top, length, 0);
      graphics.drawRect(x, this.midLine, length, 0);
      graphics.drawRect(x, bottom, length, 0);
      length = this.rightX - this.centerX - 4;
      x = this.centerX + 3;
      graphics.drawRect(x, top, length, 0);
      graphics.drawRect(x, this.midLine, length, 0);
      graphics.drawRect(x, bottom, length, 0);
      length = bottom - top;
      graphics.drawRect(this.leftX, top, 0, length);
      graphics.drawRect(this.rightX, top, 0, length);
      int netY = top - 1;
      length += 2;
      int netX = x - 4;
      int netEnd;
      int y;
      // currentValue 1 draws a solid three-pixel net; other values draw two posts, the right one
      // two pixels taller, and lengthen the second dotted column.
      if (this.currentValue == 1) {
         graphics.drawRect(netX, netY, 3, length);
         netEnd = bottom + 2;
      } else {
         graphics.drawRect(netX, netY, 0, length);
         graphics.drawRect(netX + 3, netY - 1, 0, length + 2);
         netEnd = bottom + 2;
         y = top - 2;
         bottom += 4;
         top = y;
      }

      netX++;

      // Dotted net column, one pixel on every second row.
      for(y = netY; y < netEnd; y += 2) {
         graphics.drawLine(netX, y, netX, y);
      }

      netX++;

      for(y = top; y < bottom; y += 2) {
         graphics.drawLine(netX, y, netX, y);
      }

      // Top bar outline with a divider two pixels above its bottom edge.
      graphics.drawRect(0, 0, this.width - 1, 11);
      graphics.drawLine(0, 9, this.width - 1, 9);
   }
}
