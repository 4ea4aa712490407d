/*
 * Volume overlay shown above the previous screen: the constructor captures that screen into an
 * offscreen image once, and each draw repaints the capture, the panel and the level indicator and
 * pushes the level to the music player. Left and right change the level. After the timeout passes
 * with no key activity, the overlay restores the HUD and goes back.
 */
package com.nokia.mid.appl.intro.main;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

import com.nokia.mid.appl.intro.util.ElapsedTimer;
import com.nokia.mid.appl.intro.util.IntroConfig;
import com.nokia.mid.appl.intro.util.ImageLoader;

public class SoundMenu implements Screen {
  private int timeout = 3000;
  private int levels = 4;
  private MainCanvas game;
  private ElapsedTimer timer;
  private int level = 0;
  private Image buffer;
  private Image background;
  private Sprite indicator;

  public SoundMenu(MainCanvas game) {
    this.game = game;
    level = this.game.midlet.music.getVolume();
    timer = new ElapsedTimer();
    resetTimer();
    Image img = ImageLoader.loadImage( "vol/indicator.png");
    indicator = new Sprite(img, 23, 38);
    // Indicator frames 0 to 2 stand for levels 1 to 3; at level 0 draw hides the indicator.
    if (level > 0) {
      indicator.setFrame(level - 1);
    } else {
      indicator.setFrame(0);
    }
    indicator.setPosition(63, 45);
    background = ImageLoader.loadImage("vol/bkg.png");
    buffer = Image.createImage(IntroConfig.defaultWidth, IntroConfig.defaultHeight);
    Graphics gg = buffer.getGraphics();
    this.game.previousScreen(this).draw(gg);
  }

  public void draw(Graphics gx) {
    gx.drawImage(buffer, 0, 0, 0);
    gx.drawImage(background,
                 33, 32,
                 0);
    if (level > 0) {
      indicator.paint(gx);
    }
    game.midlet.music.setVolume(level);
    if (timer.isExpired()) {
      onTimeout();
    }
    // Keys that are held down, read through getKeyStates, also keep the overlay open, not only key
    // presses.
    if (game.getKeyStates() != 0) {
      resetTimer();
    }
  }

  private void onTimeout() {
    game.hud.showHud();
    game.goBack();
    
  }

  private void resetTimer() {
    timer.start(timeout);
  }

  /**
   * Clamps to 0..levels-1; for example level 3 plus 1 stays 3 with frame 2, and level 0 keeps the
   * old frame because the indicator is not drawn then.
   */
  private void changeLevel(int n) {
    level += n;
    if (level < 0) {
      level = 0;
    } else if (level > levels - 1) {
      level = levels - 1;
    }
    if (level > 0) {
      indicator.setFrame(level - 1);
    }
  }

  public void onEnter(int fromDirection, MainCanvas gm) {
  }

  /**
   * Every key restarts the timeout. Key -6 is swallowed here, and keys other than LEFT_PRESSED,
   * RIGHT_PRESSED and -6 go to the screen below.
   */
  public void keyPressed(int keyCode) {
    resetTimer();
    if (keyCode == GameCanvas.LEFT_PRESSED) {
      changeLevel( -1);
    } else if (keyCode == GameCanvas.RIGHT_PRESSED) {
      changeLevel(1);
    } else if (keyCode != -6) {
      game.previousScreen(this).keyPressed(keyCode);
    }
  }

  public String getName() {
    return "soundMenu";
  }

  public void drawOverlay(Graphics gx) {
  }
}
