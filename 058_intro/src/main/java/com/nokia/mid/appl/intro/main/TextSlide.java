/*
 * Shows a tab's text as timed pages of outlined lines. The constructor picks the string ids for
 * the tab and splits each string into lines. updateAndDraw then waits, shows each page for
 * holdTime with a pauseTime gap between pages, and sets finished after the last page's hold while
 * keeping that page on screen. draw renders the current page without touching the timer.
 */
package com.nokia.mid.appl.intro.main;

import javax.microedition.lcdui.Graphics;

import com.nokia.mid.appl.intro.Strings;
import com.nokia.mid.appl.intro.util.ElapsedTimer;
import com.nokia.mid.appl.intro.util.IntroConfig;

public class TextSlide {
  private int holdTime = 2500;
  private int pauseTime = 800;

  private String[][] lines;
  private int x;
  private int y;
  
  private MainCanvas game;
  private int page = 0;
  private int lineHeight;
  private boolean active = true;
  private boolean finished;
  private boolean started = false;
  private ElapsedTimer timer;
  private int spare = 0;
  
  private int state = 0;

  public TextSlide(int x, int y, MainCanvas game, int index) {
    this.x = x;
    
    // For right-to-left locales x is mirrored and lines are anchored at their right edge, so an x
    // of 8 on a width-W screen puts the text's right edge at W - 8.
    if(Main.direction == -1) {
      this.x = IntroConfig.defaultWidth - this.x;
    }
    this.y = y;
    this.game = game;
    lineHeight = game.font.getHeight(0) + 3;
    // Only indexes 0 to 3 fill lines, using string ids 0-3, 4-6, 7-8 and 9-11 for four, three, two
    // and three pages.
    switch (index) {
      case 0:
        lines = new String[][] {
            TextUtil.splitLines(Strings.getString(0)), TextUtil.splitLines(Strings.getString(1)),
            TextUtil.splitLines(Strings.getString(2)), TextUtil.splitLines(Strings.getString(3)) };
        break;
      case 1:
        lines = new String[][] {
            TextUtil.splitLines(Strings.getString(4)), TextUtil.splitLines(Strings.getString(5)),
            TextUtil.splitLines(Strings.getString(6)) };
        break;
      case 2:
        lines = new String[][] {
            TextUtil.splitLines(Strings.getString(7)), TextUtil.splitLines(Strings.getString(8)) };
        break;
      case 3:
        lines = new String[][] {
            TextUtil.splitLines(Strings.getString(9)), TextUtil.splitLines(Strings.getString(10)),
            TextUtil.splitLines(Strings.getString(11)) };
        break;
    }
    timer = new ElapsedTimer();    
  }

  public void updateAndDraw(Graphics g) {
    
    // For four pages: an 800 initial wait, four holds of 2500 and three pauses of 800, so finished
    // is set after 13200 timer units.
    switch (state) {
      case 0:
        timer.start(800);
        state = 1;
        break;
      case 1:
        if (timer.isExpired()) {
          state = 2;
          timer.start(holdTime);
        }
        break;
      case 2:
        if (true) {
          int tmpY = y;
          for (int i=0; i<lines[page].length; i++) {
            int anchor = Graphics.LEFT | Graphics.TOP;
            if(Main.direction == -1) {
              anchor = Graphics.RIGHT | Graphics.TOP;
            }
            game.font.drawOutlined(lines[page][i], 0, x, tmpY, g, anchor);
            tmpY += lineHeight;
          }
        }
        
        if (timer.isExpired()) {
          // state stays 2 after the last page, so that page keeps drawing once finished is set.
          if (page == lines.length - 1) {
            finished = true;
          } else {
            state = 3;
            timer.start(pauseTime);
          }
          
        }
        
        break;
      case 3:
        // Nothing is drawn during the pause, so the text disappears between pages.
        if (timer.isExpired()) {
          page++;
          state = 2;
          timer.start(holdTime);
        }
        break;
    }
  }

  public boolean isFinished() {
    return finished;
  }

  public void draw(Graphics g) {
    int tmpY = y;
    for (int i=0; i<lines[page].length; i++) {
      int anchor = Graphics.LEFT | Graphics.TOP;
      if(Main.direction == -1) {
        anchor = Graphics.RIGHT | Graphics.TOP;
      }
      game.font.drawOutlined(lines[page][i], 0, x, tmpY, g, anchor);
      tmpY += lineHeight;
    }
  }

}
