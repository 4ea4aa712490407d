package com.nokia.mid.appl.converter;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Entry point for Converter MIDlet lifecycle management.
 */
public class Lifecycle extends MIDlet {
  private static Lifecycle instance = null;
  public static Display display = null;
  
  /**
   * Create a new master singleton reference for the Converter application.
   * Lifecycle is implemented as singleton to provide unambiguous reference to MIDlet object.
   */
  public Lifecycle() {
	// The instance is stored by the constructor, so getInstance returns null until the platform
	// has constructed this MIDlet.
	instance = this;
  }
  
  /** Get an instance of the master singleton (Converter application object) */
  public static Lifecycle getInstance() {
	return instance;
  }
  
  /**
   * Identify the Display instance controlling output onto the native UI screen.
   * Create the ConverterScreen singleton and show a SplashScreen as initial Displayable. 
   */
  public void startApp() {
    // Other classes reach the display through this static field, so it is assigned before any
    // screen is created or shown.
    display = Display.getDisplay(this);
    // The converter screen singleton is created before the splash screen is shown.
    ConverterScreen.getInstance();
    display.setCurrent(new SplashScreen());
  }
  
  public void pauseApp() {
    // no operation
  }
  
  /** Notify the AMS that the application has been destroyed. */
  public void destroyApp(boolean unconditional) {
    notifyDestroyed();
  }
  
}
