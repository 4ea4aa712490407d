/*
 * MIDlet entry point: the constructor picks the text direction from the device locale, and the
 * first startApp builds the shared IntroConfig and MainCanvas and shows the canvas. Later startApp
 * calls, after a pause, only repaint and queue music track 1.
 */
package com.nokia.mid.appl.intro.main;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import com.nokia.mid.appl.intro.util.IntroConfig;
import com.nokia.mid.appl.intro.util.MusicPlayer;

public class Main extends MIDlet implements CommandListener {
  public static MainCanvas canvas;
  public static IntroConfig config;
  private boolean started = false;
  private Display display;
  private int counter = 0;
  public MusicPlayer music;
  public static String tag = "";
  
  public static String locale;
  // 1 for left-to-right text, -1 for right-to-left text
  public static int direction = 1;
  public Main() {
    locale = System.getProperty("microedition.locale");
    // Locale exactly "ar", or any locale containing "he", switches to right-to-left layout; other
    // locales keep 1.
    if(locale.equals("ar") || locale.indexOf("he") != -1) {
      direction = -1;
    } else if(locale.indexOf("zh") != -1) {
    }
  }
  private void showCanvas() {
    if (!started) {
      config = new IntroConfig();
      canvas = new MainCanvas(this);
    }
    display = Display.getDisplay(this);
    display.setCurrent(canvas);
  }

  public void startApp() {
    if (!started) {
      showCanvas();
      started = true;
    } else {
      canvas.repaint();
      // music is not assigned in this class, so it must already be set when the app resumes.
      music.queueTrack(1, -1);
    }
  }

  public void pauseApp() {

  }

  public void destroyApp(boolean unconditional) {
   System.out.println("***** destroy");
   boolean rst = true;
   if (!canvas.isActive()) {
     rst = false;
   }
   
   // Ends the MIDlet whatever the value of unconditional.
   notifyDestroyed();
  }
  public void commandAction(Command c, Displayable d) {
    
  }
}
