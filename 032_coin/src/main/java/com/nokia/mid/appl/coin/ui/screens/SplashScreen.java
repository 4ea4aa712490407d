/*
 * Full-screen canvas that draws the startup image at the top-left and hands control to
 * AppController.start on a key press.
 */
package com.nokia.mid.appl.coin.ui.screens;

import com.nokia.mid.appl.coin.AppController;
import com.nokia.mid.appl.coin.util.Formatter;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashScreen extends Canvas
{
    private AppController controller;
    private Image splashImage;
    
    public SplashScreen(AppController controller)
    {
       this.controller = controller;
       
       setFullScreenMode(true);
       splashImage = Formatter.getInstance().loadImage("/images/startup.jpg");
    }
    
    protected void paint(Graphics g)
    {
       // If loadImage returned null, the screen paints nothing.
       if (splashImage != null)
          g.drawImage(splashImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    }
    
    protected void keyPressed(int keyCode)
    {
       // Runs on every key press, not only the first.
       controller.start();
    }
}
