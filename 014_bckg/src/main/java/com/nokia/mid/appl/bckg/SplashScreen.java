/*
 * Full-screen splash that draws /splash.png and plays the intro sound when shown. It moves to the
 * given next screen after 7 seconds or on the first key press. The Ticker starts paused in the
 * constructor and is resumed by show; both exits stop the sound and dispose the ticker.
 */
package com.nokia.mid.appl.bckg;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class SplashScreen extends FullCanvas implements TickListener
{
    private Display display;
    private Image image;
    private Displayable nextDisplayable;
    private Ticker ticker;
    private Resources resources;
    private boolean isDisposed;

    private static final String SPLASH_IMAGE = "/splash.png";
    private static final int TIMEOUT = 7000;

    public SplashScreen(Display display)
    {
        ticker = new Ticker(this,TIMEOUT);
        this.display = display;

        try
        {
            image = Image.createImage(SPLASH_IMAGE);

        } catch (Exception e)
        {
            // A missing or unreadable image is only logged; image stays null and paint draws
            // nothing.
            Main.debug("SplashScreen.SplashScreen()_1", e);
        }
    }
    
    public void show(Displayable nextDisplayable)
    {
        ticker.resume();
        this.nextDisplayable = nextDisplayable;
        display.setCurrent(this);
    }

    protected void showNotify()
    {
        // No serviceRepaints here: the emulator makes this screen current only after showNotify,
        // and serviceRepaints on no current screen throws.
        repaint();
        
        // resources is first assigned here, so tick and keyPressed depend on showNotify having
        // run.
        resources = Resources.getInstance();
        resources.playSound(Resources.SND_INTRO);
    }

    public void tick(Ticker ticker)
    {
        // keyPressed sets isDisposed, so a later tick on the ticker thread does not switch screens
        // again.
        if (!isDisposed)
        {
            resources.stopSound();
            this.ticker.dispose();
            display.setCurrent(nextDisplayable);
        }
    }

    public void keyPressed(int keyCode)
    {
        isDisposed = true;
        resources.stopSound();
        this.ticker.dispose();
        display.setCurrent(nextDisplayable);
    }

    public void paint(Graphics graphics)
    {
        if (image != null)
        {
            graphics.drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }
}
