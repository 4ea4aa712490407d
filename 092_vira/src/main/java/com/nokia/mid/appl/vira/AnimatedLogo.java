/*
 * Draws a 128-pixel square panel. The panel has a white fill, a centred background image, an
 * optional two-tone message from the string table, and a waiting-bar frame that a timer steps back
 * and forth. setActive(true) loads the frames and background, and setActive(false) stops the timer
 * and drops them. setVisible starts or stops the timer when the value changes. The timer thread
 * moves frameIndex through the static accessors and then asks the Repaintable view to repaint, so
 * the timer task and paint share frameIndex, direction and frames.
 */
package com.nokia.mid.appl.vira;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimatedLogo
  implements Renderable
{
  private Timer timer;
  private TimerTask frameTask;
  /**
   * -1 means no frame is drawn. paint checks for it, startAnimation sets it to 0, and
   * setActive(false) sets it back to -1.
   */
  private int frameIndex = -1;

  private Image[] frames = null;
  private Image background = null;
  /**
   * Holds +1 or -1. The timer task sets it at either end of the frame array before stepping.
   */
  private int direction = 1;
  private int messageIndex;
  private Repaintable repaintTarget;
  private boolean visible;

  public AnimatedLogo(Repaintable view)
  {
    this.repaintTarget = view;
  }

  public final void setMessageIndex(int messageIndex) {
    this.messageIndex = messageIndex;
  }

  /**
   * Does nothing while a timer exists, so repeated calls never schedule a second task.
   */
  private void startAnimation() {
    if (this.timer == null) {
      this.timer = new Timer();
      this.frameTask = new TimerTask()
      {
        public final void run() {
          Image[] currentFrames = AnimatedLogo.getFrames(AnimatedLogo.this);
          if (currentFrames == null) {
            return;
          }
          // bounce between the first and the last frame
          if (AnimatedLogo.getFrameIndex(AnimatedLogo.this) == currentFrames.length - 1)
          {
            AnimatedLogo.setDirection(AnimatedLogo.this, -1);
          }
          else if (AnimatedLogo.getFrameIndex(AnimatedLogo.this) == 0)
          {
            AnimatedLogo.setDirection(AnimatedLogo.this, 1);
          }
          // With four frames the index runs 0, 1, 2, 3, 2, 1, 0, 1 and so on.
          AnimatedLogo.advanceFrame(AnimatedLogo.this, AnimatedLogo.getDirection(AnimatedLogo.this));

          // Only the 128 by 128 rectangle at (0, 14) is redrawn, not the whole view.
          AnimatedLogo.getRepaintTarget(AnimatedLogo.this).repaint(0, 14, 128, 128);
        }
      };
      // The task first runs after 200 ms and then every 200 ms on the timer's own thread.
      this.timer.scheduleAtFixedRate(this.frameTask, 200L, 200L);
      // The task's first run comes 200 ms later, so setting the index after scheduling still takes
      // effect before the first step.
      this.frameIndex = 0;
    }
  }

  /**
   * Both fields are cleared, so a later startAnimation builds a new Timer, since a cancelled Timer
   * cannot take new tasks.
   */
  private void stopAnimation() {
    if (this.frameTask != null) {
      this.frameTask.cancel();
    }
    this.frameTask = null;

    if (this.timer != null) {
      this.timer.cancel();
    }
    this.timer = null;
  }

  public final void paint(int originX, int originY, int width, int height, Graphics graphics) {
    int origColor = graphics.getColor();
    graphics.setColor(16777215);
    graphics.fillRect(originX, originY, width, height);
    graphics.setColor(origColor);

    if (this.background != null) {
      int x = width / 2 + originX - this.background.getWidth() / 2;
      int y = width / 2 + originY - this.background.getHeight() / 2;

      graphics.drawImage(this.background, x, y, Graphics.TOP | Graphics.LEFT);
    }
    drawMessage(graphics);

    if ((this.visible) && (this.frameIndex != -1))
    {
      // The frame is centred on (64, 118).
      graphics.drawImage(this.frames[this.frameIndex], 64, 118, Graphics.HCENTER | Graphics.VCENTER);
    }
  }

  public final void setActive(boolean isActive)
  {
    if (isActive) {
      String[] frameNames = WaitingBarResources.waitingBarFrames;
      this.frames = new Image[frameNames.length];
      for (int i = 0; i < frameNames.length; i++) {
        this.frames[i] = ResourceLoader.loadImage(frameNames[i]);
      }
      this.background = ResourceLoader.loadImage("/background.png");

      // Starts the timer here only if the panel is already visible; otherwise setVisible(true)
      // starts it later.
      if (this.visible)
        startAnimation();
    }
    else {
      // The timer is stopped before the arrays are dropped, and frameIndex -1 stops paint from
      // indexing into frames.
      stopAnimation();
      this.background = null;
      this.frames = null;
      this.frameIndex = -1;
    }
  }

  public final void setHandler(Rect handler)
  {
  }

  private void drawMessage(Graphics graphics) {
    if (this.messageIndex != -1) {
      String m = StringTable.getString(this.messageIndex);
      graphics.setFont(WaitingBarResources.largeBoldFont);
      graphics.setColor(13620712);
      graphics.setClip(0, 0, 128, 128);
      graphics.drawString(m, 63, 7, Graphics.TOP | Graphics.HCENTER);

      // A second pass one pixel right and down, in another colour, is drawn over the first.
      graphics.setColor(10331062);
      graphics.drawString(m, 64, 8, Graphics.TOP | Graphics.HCENTER);
    }
  }

  public final void setVisible(boolean isVisible)
  {
    // Acts only on a change: becoming visible starts the timer and becoming hidden stops it. The
    // field is set after the call, so startAnimation never sees the new value.
    if (this.visible != isVisible) {
      if (!this.visible)
        startAnimation();
      else {
        stopAnimation();
      }
    }
    this.visible = isVisible;
  }

  public final int getWidth() {
    return 128;
  }

  public final int getHeight() {
    return 128;
  }

  /**
   * These static accessors are how the anonymous timer task reads and changes the logo's private
   * state.
   */
  static int getFrameIndex(AnimatedLogo logo) {
    return logo.frameIndex;
  }

  static Image[] getFrames(AnimatedLogo logo) {
    return logo.frames;
  }

  static int setDirection(AnimatedLogo logo, int direction) {
    logo.direction = direction;
    return direction;
  }

  static int advanceFrame(AnimatedLogo logo, int step) {
    return logo.frameIndex += step;
  }

  static int getDirection(AnimatedLogo logo) {
    return logo.direction;
  }

  static Repaintable getRepaintTarget(AnimatedLogo logo) {
    return logo.repaintTarget;
  }
}
