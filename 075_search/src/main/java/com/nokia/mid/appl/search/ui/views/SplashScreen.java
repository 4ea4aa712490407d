package com.nokia.mid.appl.search.ui.views;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * This Class displays the splash screen
 */
public class SplashScreen extends FullCanvas {
  
  /** the image to be shown */
  private Image splashImage;
  
  /**
   * Constructor
   */
  public SplashScreen() {  
    //load the image 
    try  {
      // If loading fails the image stays null and paint draws nothing.
      splashImage = Image.createImage("/splashscreen_240x320_s40.jpg");
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  /**
   * This will reset the variable
   */
  public void reset() {
    // Dropping the reference lets the image be collected; later paints draw nothing.
    splashImage = null;
  }
  
  /**
   * Paint method
   * 
   * @see javax.microedition.lcdui.Canvas#paint(javax.microedition.lcdui.Graphics)
   */
  protected void paint(Graphics g) {
    if(splashImage != null) {
      g.drawImage(splashImage, 0, 0, Graphics.LEFT | Graphics.TOP);
    }
  }  
}
