/*
 * Canvas for picking a level from 0 to 8, shown as nine bars that grow in height. Each key press
 * or repeat changes the level by one, clamps it to that range and repaints at once.
 */
package com.nokia.mid.appl.snake;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class LevelSelectCanvas extends Canvas {

  public int level;

  public LevelSelectCanvas(Snake snake, int level) {
    this.level = level;
    refresh();
  }

  protected final void paint(Graphics graphics) {
    graphics.setColor(0xffffff);
    graphics.fillRect(0, 0, 128, 160);
    graphics.setColor(0x000000);
    graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
    graphics.drawString(TextResources.getText(71), 1, 1, Graphics.TOP | Graphics.LEFT);
    // Bar b sits at x = 5 + 13*b and is 7*(b+1) px tall; bars up to level are filled, so level 0
    // fills one bar and level 8 fills all nine.
    for (int x = 5, bar = 0; bar <= 8; bar++) {
      graphics.drawLine(x + 1, 85, x + 9, 85);
      graphics.drawLine(x + 9, 85, x + 9, 85 - 7 * (bar + 1));
      if (bar <= level) {
        graphics.fillRect(x, 85 - 7 * (bar + 1) - 1, 8, 7 * (bar + 1));
      }
      x += 13;
    }
  }

  protected final void keyPressed(int key) {
    switch (getGameAction(key)) {
    case UP:
    case RIGHT:
      level++;
      break;

    case LEFT:
    case DOWN:
      level--;
      break;
    }
    if (level < 0) {
      level = 0;
    }
    if (level > 8) {
      level = 8;
    }
    refresh();
  }

  protected final void keyRepeated(int key) {
    keyPressed(key);
  }

  private void refresh() {
    // serviceRepaints forces the repaint to finish before the call returns.
    repaint();
    serviceRepaints();
  }
}
