/*
 * Base for the game screens: a full-screen canvas that keeps a list of game objects and runs one
 * background loop. Every polltime milliseconds the loop advances each object's animation, calls
 * the subclass's poll, then repaints and waits for the paint to finish. The is_paused flag is
 * shared by the loop, the visibility callbacks and key handling; setting it stops the loop, which
 * then clears animationthread so showNotify can start a fresh one. Subclasses supply poll and
 * keyEvent, register objects with addObject and leave through exit, which reports to the
 * GameRacket owner. save and load stream the level and then each object's state.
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
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

abstract public class GameManager extends FullCanvas{

  static private final byte[] sound_tick = {2, 74, 58, 69, (byte)164, 4, 0, 8, (byte)217, (byte)245, (byte)149, (byte)128, 0};
  static private final byte[] sound__trt = {2, 75, 58, 69, (byte)164, 4, 4, 10, (byte)217, (byte)212, 26, (byte)129, 8, 12, 0};
  static private final byte[] sound_tadi = {2, 75, 58, 69, (byte)164, 4, 0, 12, (byte)217, 68, 17, 97, 10, 24, 32, 0};
  static private final byte[] sound_trrr = {2, 75, 58, 69, (byte)164, 4, 14, 10, (byte)217, (byte)212, 26, (byte)161, 6, 19, 0};
  static private final byte[] sound_tatt = {2, 75, 58, 69, (byte)164, 4, 0, 36, (byte)217, 68, 19, 89, 5, (byte)147, 97, 10, 19, 97, 10, 36, (byte)210, (byte)136, 81, 4, (byte)216, 66, (byte)137, 52, (byte)160, 0};

  public static final int SOUND_TICK = 0;
  public static final int SOUND__TRT = 1;
  public static final int SOUND_TADI = 2;
  public static final int SOUND_TRRR = 3;
  public static final int SOUND_TATT = 4;
  static Sound[] sounds = {
    new Sound(sound_tick, Sound.FORMAT_TONE),
    new Sound(sound__trt, Sound.FORMAT_TONE),
    new Sound(sound_tadi, Sound.FORMAT_TONE),
    new Sound(sound_trrr, Sound.FORMAT_TONE),
    new Sound(sound_tatt, Sound.FORMAT_TONE),
  };

  protected GameManager(GameRacket ui, int polltime, int backgroundColor){
    this.ui = ui;
    this.polltime = polltime;
    this.backgroundColor = backgroundColor;
    // Switches the backlight on at full level; the canvas size is read once here and reused by
    // paint and by subclasses.
    DeviceControl.setLights(0, 100);
    canvas_w = getWidth();
    canvas_h = getHeight();
  }

  Thread animationthread;
  boolean is_paused;

  protected void showNotify(){
    // A screen that cannot be paused resumes whenever it is shown again, while a pausable one
    // stays paused until a key press.
    if(is_paused && !is_pausable)
      is_paused = false;
    if(!is_paused){
      // A loop is started only if none is running; the old thread clears this field only after its
      // loop has ended.
      if(animationthread == null){
        animationthread = new Thread(){
          public void run(){
            while(!is_paused){
              {
                int size = objects.size();
                // Objects are advanced from last to first, the same order that paint and save use.
                while(size > 0)
                  ((GameObj)objects.elementAt(--size)).nextFrame();
              }
              poll();
              repaint();
              // serviceRepaints blocks until the pending paint has run, so the next frame step
              // never overlaps a paint in progress.
              serviceRepaints();
              if(!is_paused)
                try{
                  sleep(polltime);
                }
                catch(Exception e){
                }
            }
            animationthread = null;
          }
        };
        animationthread.start();
      }
    }
  }

  protected void hideNotify(){
    if(!is_paused){
      is_paused = true;
      // Hiding a pausable game hands control back with level 0, and the owner then saves the game,
      // or discards it when is_gameover is set.
      if(is_pausable)
        ui.exit(is_gameover, 0);
    }
  }

  /**
   * Registration order fixes the order of drawing, frame steps and saved state.
   */
  Vector objects = new Vector();

  protected GameRacket ui;
  protected boolean is_gameover;
  protected boolean is_pausable;
  protected int level;
  protected int polltime;
  protected int canvas_w;
  protected int canvas_h;
  protected int backgroundColor;

  protected void paint(Graphics g){
    DirectGraphics dg = DirectUtils.getDirectGraphics(g);
    int size = objects.size();
    g.setColor(backgroundColor);
    g.fillRect(0, 0, canvas_w, canvas_h);
    // Objects are drawn last to first, so objects added earlier end up on top; the colour is reset
    // to black before each one so no colour carries over from the previous object.
    while(size > 0){
      g.setColor(0);
      ((GameObj)objects.elementAt(--size)).Paint(g, dg);
    }
  }

  protected void keyPressed(int keyCode){
    if(is_pausable){
      if(keyCode == KEY_SOFTKEY1 || keyCode == KEY_SOFTKEY2){
        // The flag is cleared first so that hideNotify's own guard passes and the soft key ends
        // the game the same way hiding the screen does.
        is_paused = false;
        hideNotify();
        return;
      }
      if(is_paused){
        is_paused = false;
        showNotify();
      }
    }
    keyEvent(true, keyCode);
  }

  protected void keyRepeated(int keyCode){
  }

  protected void keyReleased(int keyCode){
    keyEvent(false, keyCode);
  }

  abstract protected void poll();

  abstract protected void keyEvent(boolean isPress, int keyCode);

  protected void playSound(final int index){
    // An index outside 0..4 throws here, on the caller's thread; play runs on a new thread so the
    // game loop is not held up, and its errors are ignored.
    if(sounds[index] != null){
      new Thread(){
        public void run(){
          try{
            sounds[index].play(1);
          }
          catch(Exception e){
          }
        }
      }
      .start();
    }
  }

  protected void exit(){
    exit(0);
  }

  protected void exit(int level){
    // Acts at most once while paused: setting is_paused ends the animation loop and also keeps
    // hideNotify from reporting a second exit.
    if(!is_paused){
      is_paused = true;
      is_pausable = false;
      ui.exit(true, level);
    }
  }

  protected void addObject(GameObj object){
    objects.addElement(object);
  }

  protected void save(DataOutputStream dos)
  throws IOException {
    dos.writeInt(level);
    int size = objects.size();
    // Objects write in reverse insertion order and load reads in that same order, so the object
    // list must be built identically before load is called.
    while(size > 0)
      ((GameObj)objects.elementAt(--size)).writeState(dos);
  }

  protected void load(DataInputStream dis)
  throws IOException {
    // Leaves the game paused after loading; a pausable game then waits for a key press, which
    // clears the flag and restarts the loop through showNotify.
    is_paused = true;
    level = dis.readInt();
    int size = objects.size();
    while(size > 0)
      ((GameObj)objects.elementAt(--size)).readState(dis);
  }

}
