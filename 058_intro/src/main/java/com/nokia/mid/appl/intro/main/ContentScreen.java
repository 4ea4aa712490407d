/*
 * Runs one tab's content page over the main menu: each frame draws the menu underneath, dims it
 * with a translucent full-screen image, then steps a phase machine. After a start delay it shows
 * the heading panel and text slide. Once the slide finishes and advance has been called, it holds
 * briefly and then either returns to the menu or, on the last tab, starts the exit.
 */
package com.nokia.mid.appl.intro.main;

import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import com.nokia.mid.appl.intro.util.ElapsedTimer;
import com.nokia.mid.appl.intro.util.IntroConfig;

public class ContentScreen implements Screen {

  private int shortHold = 100;
  private int longHold = 1000;
  private int startDelay = 1500;
  private int spacing = 8;
  private int margin = 10;
  private MainCanvas game;
  private MainMenu manager;
  private HeadingPanel menu;
  private TextSlide slide;
  private int index;
  private boolean skipped = false;
  
  private int[] steps = {
      6, 10, 2
  };
  private ElapsedTimer timer;

  private int frame = 0;
  private boolean soundOn = false;
  private Image background;
  private int phase = 0;
  private boolean entered = false;
  private int spare;

  public ContentScreen(int index, MainCanvas game, MainMenu manager) {
    this.game = game;
    this.manager = manager;
    this.index = index;
    spare = 0;
    // The ARGB fill gives a partly transparent black image, so the menu drawn first stays visible
    // but darker.
    background = DirectUtils.createImage(IntroConfig.defaultWidth, IntroConfig.defaultHeight, 0x55000000);
    menu = new HeadingPanel(game, index, spacing, margin);
    // The slide starts below the heading: margin plus panel height plus a 6-pixel gap.
    int panelHeight = (margin + menu.getHeight() + 6);
    slide = new TextSlide(spacing, panelHeight, game, index);
    this.timer = new ElapsedTimer();
  }

  public void draw(Graphics gx) {
    manager.draw(gx);

    gx.drawImage(background, 0, 0, 0);

    // Frame 0 only starts the delay timer; there is no phase 1, so phase 0 goes straight to 2 when
    // the delay ends.
    if (frame == 0) {
      timer.start(startDelay);
    } else {
      switch (phase) {
        case 0:
          if (timer.isExpired()) {
            phase = 2;
          }
          break;
        case 2:
          menu.draw(gx);
          slide.updateAndDraw(gx);
          
          // entered is set by advance, which MainMenu calls right after pushing this screen.
          if (slide.isFinished() && entered) {
            timer.start(shortHold);
            phase = 3;
          }
          break;
        case 3:
          if (timer.isExpired()) {
            phase = 4;
            timer.start(longHold);
          }
          break;
        case 4:
          if (timer.isExpired()) {
            // When index + 1 equals tabCount this is the last tab, so the exit starts; any earlier
            // tab goes back to the menu for the next one.
            if (index + 1 == game.tabCount) {
              manager.startExit();
            } else {
              manager.backToMenu();
            }
          }
          break;
      }
    }
    frame++;
  }

  /**
   * Runs once. It preloads the next tab's layer, which also blanks the layer two behind it, and
   * builds this tab's wipe; for index 0 that is addLayer(1, true) and loadWipe(1).
   */
  public void advance() {
    if (!entered) {
      if (index + 1 != game.tabCount) {
        manager.addLayer(index + 1, true);
      }
      if (index + 1 > 0) {
        manager.loadWipe(index + 1);
      }
      entered = true;
    }

  }

  public void onEnter(int fromDirection, MainCanvas gm) {
  }

  /**
   * RIGHT_PRESSED is ignored. Keys other than FIRE_PRESSED, LEFT_PRESSED and RIGHT_PRESSED go to
   * the screen below.
   */
  public void keyPressed(int keyCode) {
    if (keyCode == GameCanvas.FIRE_PRESSED) {
      soundOn = !soundOn;
      // Resetting frame makes the next draw restart the timer with startDelay instead of stepping
      // the phase, which also lengthens a hold in phase 3 or 4.
      frame = 0;

    } else if (keyCode == GameCanvas.LEFT_PRESSED) {
      manager.backToMenu();
    } else if (keyCode != GameCanvas.RIGHT_PRESSED) {
      game.previousScreen(this).keyPressed(keyCode);
    }
  }

  public String getName() {
    return "content";
  }

  /**
   * Redraws the heading and the slide's current page without advancing any timer or phase.
   */
  public void drawOverlay(Graphics gx) {
    manager.drawOverlay(gx);

    gx.drawImage(background, 0, 0, 0);
    if (menu != null) {
      menu.draw(gx);
    }
    if (slide != null) {
      slide.draw(gx);
    }
  }
}
