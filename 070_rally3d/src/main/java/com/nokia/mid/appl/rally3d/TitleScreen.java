/*
 * Shows a splash screen on a full-screen canvas for up to three seconds, on its own thread.
 * initScreen starts that thread once; run loads the images, repaints every 50 ms, stops early on
 * any new key, then clears the midlet's loadingScreen flag. It quits when key bit 512 is set and
 * otherwise drops the images. showNotify and hideNotify keep loaded in step with visibility, so
 * the screen reloads or redraws when it is shown again.
 */
package com.nokia.mid.appl.rally3d;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class TitleScreen extends BaseCanvas implements Runnable {
   Thread renderThread;
   Image titleImage = null;
   Image titleUpImage = null;
   Image titleTextImage = null;
   int titleX;
   int titleY;
   boolean loaded = false;

   protected final void hideNotify() {
      // Clearing loaded makes the next showNotify reload the images instead of drawing from stale
      // references.
      this.loaded = false;
   }

   protected final void showNotify() {
      this.setFullScreenMode(true);
      this.getGraphics();
      if(!this.loaded) {
         this.loadImages();
      } else {
         this.drawTitle();
      }

   }

   public TitleScreen(TheMidlet midlet) {
      super(midlet);
      this.getGraphics();
   }

   final void initScreen() {
      // The null check keeps repeated calls from starting a second render thread.
      if(this.renderThread == null) {
         super.initScreen();
         this.display.setCurrent(this);
         this.renderThread = new Thread(this);
         this.renderThread.start();
      }

   }

   private void drawTitle() {
      // Nothing is drawn until all images have loaded, which avoids null image references.
      if(true == this.loaded) {
         Graphics graphics = this.getGraphics();
         graphics.setColor(0);
         graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
         graphics.drawImage(this.titleImage, this.titleX, this.titleY, 0);
         graphics.drawImage(this.titleUpImage, this.titleX, this.titleY, 0);
         // The text is centred across the screen and within the height of title_up; a
         // 100-pixel-wide text on a 176-pixel screen starts at x = 38.
         graphics.drawImage(this.titleTextImage, (this.screenWidth - this.titleTextImage.getWidth()) / 2, this.titleY + (this.titleUpImage.getHeight() - this.titleTextImage.getHeight()) / 2, 0);

         this.flushGraphics();
      }

   }

   private void loadImages() {
      try {
         this.titleImage = this.loadImage("/title/title.png");
         this.titleUpImage = this.loadImage("/title/title_up.png");
         this.loadImage("/title/title_down.png");
         this.titleTextImage = this.loadImage("/title/title_text.png");
         // Centres the title; a 160x200 image on a 176x208 screen lands at (8, 4).
         this.titleX = (this.screenWidth - this.titleImage.getWidth()) / 2;
         this.titleY = (this.screenHeight - this.titleImage.getHeight()) / 2;
         this.loaded = true;
      } catch (Exception e) {
         // Any failure leaves loaded false, so run retries loading on each frame until its
         // deadline.
         this.loaded = false;
      }

      this.drawTitle();
   }

   public final void run() {
      int keys = 0;
      this.loadImages();

      long endTime = this.now() + 3000L;
      while(this.now() < endTime) {
         if(!this.loaded) {
            this.loadImages();
         }

         this.repaint();
         this.sleep(50);
         // Any key pressed since the last check ends the splash early, and its bits are kept for
         // the test below.
         if(0 != (keys = this.getNewKeys())) {
            break;
         }
      }

      this.midlet.loadingScreen = false;
      // Key bit 512 quits the midlet; otherwise the keys are cleared so the press does not carry
      // over to the next screen.
      if(0 != (keys & 512)) {
         this.midlet.quit();
      } else {
         this.clearKeys();
         this.loaded = false;
         this.titleImage = null;
         this.titleUpImage = null;
         this.titleTextImage = null;
      }
   }
}
