/*
 * Volume chooser that paints a title and nine rising bars, filling those up to level. The
 * directional keys move level within 0 to 8, and each change repaints before the key handler
 * returns.
 */
package com.nokia.mid.appl.snake;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// -------------------------------- [ VOLUME CHOOSER CANVAS ] ----------------------------------

  class VolumeCanvas extends Canvas implements GlobalDefs {
    public int level;

    public VolumeCanvas(Snake snake, int level) {
      this.level = level;
      refresh();
    }

    protected void paint(Graphics g) {
      // Print the title
      g.setColor(-1);
      g.fillRect(0, 0, 128, 128);
      g.setColor(0);
      g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
      g.drawString(TextResources.get(79), 1, 1, Graphics.TOP | Graphics.LEFT);
      // Draw progress bar
      for (int x = 5, bar = 0; bar <= 8; x += 13, bar++) {
        g.drawLine(x + 1, 85, x + 9, 85);
        g.drawLine(x + 9, 85, x + 9, 85 - 7 * (bar + 1));
        if (bar <= level)
          g.fillRect(x, 85 - 7 * (bar + 1) - 1, 8, 7 * (bar + 1));
      }
    }

    protected void keyPressed(int key) {
      switch (getGameAction(key)) {
        case DOWN:
        case LEFT:
          level--;
          break;
        case UP:
        case RIGHT:
          level++;
      }
      // Clamping after the switch keeps level within the nine drawn bars.
      if (level < 0)
        level = 0;
      if (level > 8)
        level = 8;
      refresh();
    }

    /**
     * Holding a key keeps stepping the level.
     */
    protected void keyRepeated(int key) {
      keyPressed(key);
    }

    public void refresh() {
      repaint();
      // Blocks until the pending paint has finished.
      serviceRepaints();
    }
  }
