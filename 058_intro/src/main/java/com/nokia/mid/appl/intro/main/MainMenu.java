/*
 * Drives the scrolling menu of tab images: each tab is a sprite in a LayerManager placed on a 2x2
 * grid, and two tweens supply the view offset used when painting. draw steps a phase machine: 6
 * waits stepTime, 5 plays the wipe, 0 and 1 settle the view, 2 moves the current layer along its
 * path and then pushes a ContentScreen, and 3 idles under it. The content screen calls backToMenu
 * to advance to the next tab, or startExit to scroll away and, through phase 4, open the
 * IntroScreen.
 */
package com.nokia.mid.appl.intro.main;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Layer;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;

import com.nokia.mid.appl.intro.util.ElapsedTimer;
import com.nokia.mid.appl.intro.util.IntroConfig;
import com.nokia.mid.appl.intro.util.ImageLoader;
import com.nokia.mid.appl.intro.util.Tween;

public class MainMenu implements Screen {
  private int itemSize = 180;
  public int itemCount = 4;
  private int moveTime = 4000;
  private int stepTime = 1000;
  /**
   * Per-tab nudges added to the grid corner computed in positionsFor.
   */
  private int[][] offsets = {
      { 32, 0}, {82, -69}, {36, -128}, {0, 36}
  };
  private MainCanvas game;
  private int spare = 0;
  private Tween tweenX;
  private Tween tweenY;
  private PathAnimator path;
  public int current = -1;
  private boolean spare2 = true;
  private LayerManager layers;
  private ElapsedTimer timer;
  private ContentScreen content;
  private boolean exiting = false;
  private int phase = 0;
  private WipeTransition wipe;
  private int offsetX;
  private int offsetY;

  public MainMenu(MainCanvas game) {
    this.game = game;
    timer = new ElapsedTimer();
    layers = new LayerManager();
    addLayer(0, false);
    tweenX = new Tween();
    tweenY = new Tween();
    path = new PathAnimator(this);
    // advance moves current from -1 to 0 and sets phase 0; the moveTo calls after it replace its
    // tween targets, so the view starts at +itemSize horizontally and eases toward -itemSize.
    advance();
    tweenX.moveTo(itemSize, -itemSize, 0);
    tweenY.moveTo( -itemSize, -itemSize, 0);
    tweenX.setEase(true, 15);
    tweenY.setEase(true, 15);
    this.game.hud.selectTab(current);
    this.game.midlet.music.queueTrack(0, -1);
  }

  private int[] positionsFor(int index) {
    int x = 0;
    int y = 0;
    // Tabs sit on a 2x2 grid: 0 top-left, 1 bottom-left, 2 bottom-right, 3 top-right, one screen
    // plus itemSize apart; tab 2 lands at (360 + W + 36, 360 + H - 128) for default width W and
    // height H.
    switch (index) {
      case 0:
        x = itemSize;
        y = itemSize;
        break;
      case 1:
        x = itemSize;
        y = itemSize * 2 + IntroConfig.defaultHeight;
        break;
      case 2:
        x = itemSize * 2 + IntroConfig.defaultWidth;
        y = itemSize * 2 + IntroConfig.defaultHeight;
        break;
      case 3:
        x = itemSize * 2 + IntroConfig.defaultWidth;
        y = itemSize;
        break;
    }
    int px = x + offsets[index][0];
    int py = y + offsets[index][1];
    return new int[] {
        px, py};
  }

  private void placeLayer(int index) {
    int[] positions = positionsFor(index);
    Layer layer = layers.getLayerAt(index);
    layer.setPosition(positions[0], positions[1]);
  }

  private void openContent() {
    content = new ContentScreen(current, game, this);
    game.pushScreen(content, 0);
  }

  public void draw(Graphics gx) {
    gx.setColor(0, 0, 0);
    gx.fillRect(0, 0, IntroConfig.defaultWidth, IntroConfig.defaultHeight);
    offsetX = tweenX.getValue();
    offsetY = tweenY.getValue();
    switch (phase) {
      case 0:
        offsetX = tweenX.getTarget();
        offsetY = tweenY.getTarget();

        // Phase 0 paints at the tween targets and moves on to the 1000 wait only once both tweens
        // report not done.
        if (!tweenX.isDone() && !tweenY.isDone()) {
          phase = 1;
          timer.start(1000);
        }
        layers.paint(gx, offsetX, offsetY);
        if (!(wipe == null)) {
          if (current > 0) {
            wipe.draw(gx, offsetX, offsetY);
          }
        }
        break;
      case 1:
        if (timer.isExpired()) {
          phase = 2;
        }
        layers.paint(gx, offsetX, offsetY);
        break;
      case 2:
        // path.nextOffset gives the current layer's next world position; when the path finishes,
        // the content screen is pushed and its advance preloads the next layer and wipe.
        int[] newPosition = path.nextOffset();
        int px = newPosition[0];
        int py = newPosition[1];
        layers.getLayerAt(current).setPosition(px, py);
        if (path.isFinished()) {
          openContent();
          content.advance();
          phase = 3;
        }
        layers.paint(gx, offsetX, offsetY);
        break;
      case 3:
        layers.paint(gx, offsetX, offsetY);
        break;
      case 4:

        // Exit scroll: once tweenX reports not done, openLeave pops this screen and pushes an
        // IntroScreen.
        offsetX = tweenX.getTarget();
        offsetY = tweenY.getTarget();
        if (!tweenX.isDone()) {
          openLeave();
        }
        layers.paint(gx, offsetX, offsetY);
        break;
      case 5:
        layers.paint(gx, offsetX, offsetY);
        wipe.draw(gx, offsetX, offsetY);
        if (wipe.isDone()) {
          if (exiting) {
            phase = 4;
          } else {
            phase = 0;
            game.hud.selectTab(current);
          }
        }
        break;
      case 6:
        if (timer.isExpired()) {
          phase = 5;
        }
        layers.paint(gx, offsetX, offsetY);
        break;
    }
  }

  /**
   * insert puts the sprite at position index in the LayerManager, so exactly index layers must
   * already exist. With replace, the layer two below is swapped for white.png; for example, adding
   * tab 2 blanks tab 0.
   */
  public void addLayer(int index, boolean replace) {
    Image img = ImageLoader.loadImage( "c_" + index + ".jpg");
    Sprite sprite = new Sprite(img);
    layers.insert(sprite, index);
    placeLayer(index);
    if (replace) {
      replaceLayer(index - 2);
    }
  }

  public void loadWipe(int index) {
    wipe = new WipeTransition(index - 1, layers, this);
  }

  public void openLeave() {
    game.popScreen();
    game.hud.resumeInput();
    game.hud.clearTab();
    IntroScreen screen = new IntroScreen(game, false);
    game.pushScreen(screen, 0);
  }

  public void startExit() {
    // Scrolls the view 200 further left from where it is, pops the content screen, and enters
    // phase 6 so the last wipe plays before phase 4.
    tweenX.moveTo(tweenX.getValue(), tweenX.getValue() - 200, 0);
    game.popScreen();
    tweenX.setEase(true, 15);
    exiting = true;
    timer.start(stepTime);
    phase = 6;
  }

  public void replaceLayer(int index) {
    if (index >= 0) {
      Layer old = layers.getLayerAt(index);
      layers.remove(old);
      Image img = ImageLoader.loadImage( "white.png");
      Sprite l = new Sprite(img);
      layers.insert(l, index);
    }
  }

  public void advance() {
    current++;
    if (current > game.tabCount - 1) {
      current = 0;
    }
    // The target view offset brings the new tab's grid corner to the screen origin; for current 2
    // it is (-360 - W, -360 - H), so tab 2's layer at world x 360 + W + 36 is painted at screen x
    // 36.
    int nextX = -itemSize;
    if (current == 2 || current == 3) {
      nextX -= (itemSize + IntroConfig.defaultWidth);
    }
    int nextY = -itemSize;
    if (current == 1 || current == 2) {
      nextY -= (itemSize + IntroConfig.defaultHeight);
    }
    int startX = tweenX.getValue();
    int startY = tweenY.getValue();
    tweenX.moveTo(startX, nextX, 0);
    tweenX.setEase(true, 20);
    tweenY.moveTo(startY, nextY, 0);
    tweenY.setEase(true, 20);

    int[] nextLayer = positionsFor(current);
    int px = nextLayer[0];
    int py = nextLayer[1];
    path.start(current, px, py);
    // Only the first tab skips the wait and wipe; every other tab goes through phase 6 and the
    // wipe built by the previous content screen.
    if (current == 0) {
      phase = 0;
    } else {
      timer.start(stepTime);
      phase = 6;
    }
  }

  public void backToMenu() {
    game.popScreen();
    content = null;
    advance();
  }

  public void keyPressed(int keyCode) {
    System.out.println("MAINMENU: key=" + keyCode);
    // Key -6 opens the sound menu only when the music player has not failed and has played; -7
    // ends the MIDlet.
    if (keyCode == -6) {
      System.out.println("openSound=" + game.midlet.music.hasFailed());
      if (!game.midlet.music.hasFailed()) {
        if (game.midlet.music.hasPlayed()) {
          game.openSoundMenu();
        }

      }
    } else if (keyCode == -7) {
      game.midlet.destroyApp(true);
    }
  }

  public String getName() {
    return "mainMenu";
  }

  public void onEnter(int fromDirection, MainCanvas gm) {
  }

  /**
   * Paints at the offsets from the last draw without stepping any phase.
   */
  public void drawOverlay(Graphics gx) {
    gx.setColor(0, 0, 0);
    gx.fillRect(0, 0, IntroConfig.defaultWidth, IntroConfig.defaultHeight);
    layers.paint(gx, offsetX, offsetY);
  }
}
