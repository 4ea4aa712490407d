/*
 * Draws one tab's wipe picture over the menu, placed relative to the previous tab's layer and the
 * current view offset. MainMenu builds it through loadWipe and calls draw each frame of its wipe
 * phase. After the tweens report not done, a pause timer of 1000 runs and then isDone turns true,
 * which lets MainMenu leave that phase. done is never reset, so each instance plays once.
 */
package com.nokia.mid.appl.intro.main;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.LayerManager;

import com.nokia.mid.appl.intro.util.ElapsedTimer;
import com.nokia.mid.appl.intro.util.IntroConfig;
import com.nokia.mid.appl.intro.util.ImageLoader;
import com.nokia.mid.appl.intro.util.Tween;

public class WipeTransition {
  private Image picture;
  private Tween horizontalTween;
  private Tween verticalTween;
  private ElapsedTimer pauseTimer;
  private LayerManager layers;
  private MainMenu target;
  private boolean done = false;
  /**
   * Picture offsets from the layer's top-left corner, indexed by the tab number passed to the
   * constructor.
   */
  private int[][] offsets = {
      { -13, 153}, {107, -17}, { -16, 24}, { -17, -320}
  };
  private int variant;

  public WipeTransition(int x, LayerManager layers, MainMenu target) {
    System.out.println("wipePic: init=" + x);
    variant = x;

    picture = ImageLoader.loadImage( "w_" + x + ".png");
    this.layers = layers;
    this.target = target;
    horizontalTween = new Tween();
    verticalTween = new Tween();
    pauseTimer = new ElapsedTimer();

    // In each case the tween targets are the default width and height, so the clip in draw spans
    // the default screen; a variant outside 0-3 leaves the tweens as created.
    switch (x) {
      case 0:
        horizontalTween.moveTo(0, IntroConfig.defaultWidth, 0);
        verticalTween.moveTo(IntroConfig.defaultHeight, IntroConfig.defaultHeight, 0);
        horizontalTween.setEase(true, 30);
        verticalTween.setEase(true, 200);
        break;
      case 1:
        horizontalTween.moveTo(IntroConfig.defaultWidth, IntroConfig.defaultWidth, 0);
        verticalTween.moveTo(0, IntroConfig.defaultHeight, 0);
        horizontalTween.setEase(true, 200);
        verticalTween.setEase(true, 30);
        break;
      case 2:
        horizontalTween.moveTo(0, IntroConfig.defaultWidth, 0);
        verticalTween.moveTo(IntroConfig.defaultHeight, IntroConfig.defaultHeight, 0);
        horizontalTween.setEase(true, 30);
        verticalTween.setEase(true, 200);
        break;
      case 3:
        horizontalTween.moveTo(IntroConfig.defaultWidth, IntroConfig.defaultWidth, 0);
        verticalTween.moveTo(0, IntroConfig.defaultHeight, 0);
        horizontalTween.setEase(true, 200);
        verticalTween.setEase(true, 30);
        break;
    }
  }

  public void draw(Graphics gx, int xOffset, int yOffset) {
    // MainMenu has advanced current by the time this draws, so current - 1 is the tab that built
    // this wipe; for example, variant 1 draws at layer 1's position plus (107, -17) plus the view
    // offset.
    int x = xOffset +
            (layers.getLayerAt(target.current - 1).getX() + offsets[variant][0]);

    int y = yOffset +
            (layers.getLayerAt(target.current - 1).getY() + offsets[variant][1]);
    gx.setClip(0, 0, horizontalTween.getTarget(), verticalTween.getTarget());
    gx.drawImage(picture,
                 x, y,
                 0);

    if (!horizontalTween.isDone() && !verticalTween.isDone()) {
      if (!pauseTimer.isRunning()) {
        pauseTimer = new ElapsedTimer();
        pauseTimer.start(1000);
      } else {
        if (pauseTimer.isExpired()) {
          done = true;
        }
      }
    }
    // Restores the full-screen clip so later drawing in the same frame is not cut off.
    gx.setClip(0, 0, IntroConfig.defaultWidth, IntroConfig.defaultHeight);
  }

  public boolean isDone() {
    return done;
  }
}
