/*
 * Base full-screen canvas for the game screens. A background thread repeatedly updates every
 * registered Animation, calls the subclass tick, paints synchronously and then sleeps delay
 * milliseconds. Hiding the canvas or a soft key pauses that loop and reports to the host through
 * exit. The same element list is drawn in paint and written by saveState. Sounds play on their own
 * threads, and strings come from a locale resource.
 */
package com.nokia.mid.appl.rack;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public abstract class RacketCanvas extends FullCanvas implements Layout {
   public static final int ITEM_PLAY = 0;
   public static final int ITEM_CONTINUE = 1;
   public static final int ITEM_OPTIONS = 2;
   public static final int ITEM_HELP = 3;
   public static final int ITEM_EXIT = 4;
   /**
    * Null when no loop runs; the thread clears it on exit so showNotify can start a new one.
    */
   Thread updater;
   /**
    * Ends the loop after its current pass; cleared by showNotify or a key press.
    */
   boolean paused;
   Vector elements = new Vector();
   Sound[] sounds;
   protected ExitListener host;
   protected boolean saveOnExit;
   /**
    * While true, hiding the canvas or a soft key hands control to the host.
    */
   protected boolean active;
   protected int score;
   protected int delay;
   protected int frame;
   protected int width;
   protected int height;
   private static String localeCode;
   private static int localeIndex = 0;
   private static final byte[] soundHit = new byte[]{2, 74, 58, 69, -92, 4, 0, 8, -39, -11, -107, -128, 0};
   private static final byte[] soundServe = new byte[]{2, 75, 58, 69, -92, 4, 4, 10, -39, -44, 26, -127, 8, 12, 0};
   private static final byte[] soundBounce = new byte[]{2, 75, 58, 69, -92, 4, 0, 12, -39, 68, 17, 97, 10, 24, 32, 0};
   private static final byte[] soundNet = new byte[]{2, 75, 58, 69, -92, 4, 14, 10, -39, -44, 26, -95, 6, 19, 0};
   private static final byte[] soundWin = new byte[]{2, 75, 58, 69, -92, 4, 0, 36, -39, 68, 19, 89, 5, -109, 97, 10, 19, 97, 10, 36, -46, -120, 81, 4, -40, 66, -119, 52, -96, 0};

   protected RacketCanvas(ExitListener host, int delay) {
      this.host = host;
      this.delay = delay;
      DeviceControl.setLights(0, 100);
      this.sounds = new Sound[5];
      this.sounds[0] = new Sound(soundHit, 1);
      this.sounds[1] = new Sound(soundServe, 1);
      this.sounds[2] = new Sound(soundBounce, 1);
      this.sounds[3] = new Sound(soundNet, 1);
      this.sounds[4] = new Sound(soundWin, 1);
      this.width = this.getWidth();
      this.height = this.getHeight();
   }

   protected void showNotify() {
      // An inactive canvas always resumes on showing, while an active one stays paused until a key
      // is pressed.
      if (this.paused && !this.active) {
         this.paused = false;
      }

      if (!this.paused && this.updater == null) {
         this.updater = new Thread() {
            public void run() {
               while(!RacketCanvas.this.paused) {
                  ++RacketCanvas.this.frame;
                  int count = RacketCanvas.this.elements.size();

                  // Elements update from the last added back to the first.
                  while(count > 0) {
                     ((Animation)RacketCanvas.this.elements.elementAt(--count)).update();
                  }

                  RacketCanvas.this.tick();
                  RacketCanvas.this.repaint();
                  // serviceRepaints waits for paint, so each frame is drawn before the sleep.
                  RacketCanvas.this.serviceRepaints();
                  if (!RacketCanvas.this.paused) {
                     try {
                        Thread.sleep((long)RacketCanvas.this.delay);
                     } catch (Exception e) {
                     }
                  }
               }

               RacketCanvas.this.updater = null;
            }
         };
         this.updater.start();
      }

   }

   protected void hideNotify() {
      if (!this.paused) {
         this.paused = true;
         // Only an active canvas reports, passing saveOnExit and level 0.
         if (this.active) {
            this.host.exit(this.saveOnExit, 0);
         }
      }

   }

   protected void paint(Graphics graphics) {
      DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
      int count = this.elements.size();
      // White background, then black for the elements, which are drawn last-added first so earlier
      // ones end on top.
      graphics.setColor(16777215);
      graphics.fillRect(0, 0, this.width, this.height);
      graphics.setColor(0);

      while(count > 0) {
         ((Animation)this.elements.elementAt(--count)).paint(graphics, directGraphics);
      }

   }

   protected void keyPressed(int keyCode) {
      if (this.active) {
         // -6 and -7 are the FullCanvas soft keys. Clearing paused lets hideNotify pass its guard,
         // pause the loop and hand over to the host, and the key never reaches onKey. Other keys
         // resume a paused active game before being passed on.
         if (keyCode != -6 && keyCode != -7) {
            if (this.paused) {
               this.paused = false;
               this.showNotify();
            }
         } else {
            this.paused = false;
            this.hideNotify();
            return;
         }
      }

      this.onKey(true, keyCode);
   }

   protected void keyRepeated(int keyCode) {
   }

   protected void keyReleased(int keyCode) {
      this.onKey(false, keyCode);
   }

   protected abstract void tick();

   protected abstract void onKey(boolean pressed, int keyCode);

   protected void playSound(final int index) {
      if (this.sounds[index] != null) {
         // The sound thread plays the index captured when it is started.
         (new Thread() {
            public void run() {
               try {
                  RacketCanvas.this.sounds[index].play(1);
               } catch (Exception e) {
               }

            }
         }).start();
      }
   }

   protected void exitGame() {
      this.leave(0);
   }

   /**
    * Acts once per running loop because it sets paused; clearing active keeps a later hideNotify
    * from calling exit again, and the host is told to discard the save.
    */
   protected void leave(int result) {
      if (!this.paused) {
         this.paused = true;
         this.active = false;
         this.host.exit(true, result);
      }

   }

   protected void addComponent(Animation element) {
      this.elements.addElement(element);
   }

   /**
    * Writes score, then each element in reverse list order; loadState must read with the same
    * elements in the same order.
    */
   protected void saveState(DataOutputStream out) throws IOException {
      out.writeInt(this.score);
      int count = this.elements.size();

      while(count > 0) {
         ((Animation)this.elements.elementAt(--count)).save(out);
      }

   }

   protected void loadState(DataInputStream in) throws IOException {
      // Holds the loop so the restored state is not advanced until showNotify or a key restarts
      // it.
      this.paused = true;
      this.score = in.readInt();
      int count = this.elements.size();

      while(count > 0) {
         ((Animation)this.elements.elementAt(--count)).load(in);
      }

   }

   // Reads a localized string from the /rack.<locale> resource at a fixed offset
   public static final String getString(int index) {
      try {
         // The locale is matched exactly against the first three LANGUAGES entries once and
         // cached; no match keeps index 0.
         if (localeCode == null) {
            String locale = System.getProperty("microedition.locale");
            if (locale != null) {
               for(int i = 0; i < 3; ++i) {
                  if (LANGUAGES[i].compareTo(locale) == 0) {
                     localeIndex = i;
                     break;
                  }
               }
            }

            localeCode = LANGUAGES[localeIndex];
         }

         // The resource is reopened on every call and the offset for this locale and index is
         // skipped before one UTF string is read; a missing resource or any exception gives null.
         InputStream stream = Runtime.getRuntime().getClass().getResourceAsStream("/rack." + localeCode);
         if (stream != null) {
            DataInputStream data = new DataInputStream(stream);
            data.skipBytes(MESSAGE_OFFSETS[localeIndex][index]);
            String text = data.readUTF();
            stream.close();
            return text;
         }
      } catch (Exception e) {
      }

      return null;
   }
}
