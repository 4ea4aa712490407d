/*
 * A full-screen canvas that draws the startup image at the top-left corner. Any key press wakes
 * the MainLoop while holding its monitor. If the image is null, nothing is drawn.
 */
package com.nokia.mid.appl.coin.ui.screens;

import com.nokia.mid.appl.coin.MainLoop;
import com.nokia.mid.appl.coin.util.AppUtils;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashCanvas extends Canvas {
    
    private MainLoop app;
    private Image splashImage;
    
    public SplashCanvas(MainLoop app) {
        this.app = app;
        // Full-screen mode is set before the image loads, so the image is drawn over the whole
        // display area.
        setFullScreenMode(true);
        splashImage = AppUtils.getInstance().loadImage ("/images/startup.jpg");
    }
    
    protected void paint(Graphics g) {
        if (splashImage != null) {
            g.drawImage(splashImage, 0, 0, Graphics.LEFT | Graphics.TOP);
        }
    }
    
    protected void keyPressed(int keyCode) {
        // Holds the app's monitor for the wakeUp call, so wakeUp runs under the same lock as other
        // code synchronized on app.
        synchronized (app) {
            app.wakeUp();
        }
    }
}
