/*
 * Full-screen splash canvas that paints the application logo once at the top-left corner; pressing
 * any key sets the MIDlet's waitCount to 15. If the logo fails to load, the stack trace is printed
 * and paint draws nothing.
 */
package com.nokia.mid.appl.wclk;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashCanvas extends FullCanvas
{
   Image logo;
   final private WorldClockMIDlet midlet;

   SplashCanvas(WorldClockMIDlet midlet)
   {
      this.midlet = midlet;
      try
      {
         logo = Image.createImage("/icons/wclk.png");
      }
      catch(Exception e)
      {
         e.printStackTrace();
      }
      repaint();
   }

   protected void keyPressed(int keyCode)
   {
      midlet.waitCount = 15;
   }

   protected void paint(Graphics g)
   {
      if (logo != null)
         g.drawImage(logo, 0, 0, Graphics.TOP | Graphics.LEFT);
      logo = null;  // the logo is only drawn once
   }
}
