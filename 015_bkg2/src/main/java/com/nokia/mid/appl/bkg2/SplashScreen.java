/*
 * Shows the splash image on a full-screen canvas and fires a timeout event through a one-shot
 * Ticker. It plays the intro sound when shown and stops sound when hidden. A key press makes the
 * timeout fire early.
 */
package com.nokia.mid.appl.bkg2;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class SplashScreen 
extends UIComponent 
implements FlexibleGameCanvasListener
{
    private static final String FILE_NAME = "/splash.png";
    private static final int TIMEOUT = 10000;

    private Image image;
    private Ticker ticker;
    private EventManager eventManager;
    
    public SplashScreen(String name, EventManager eventManager, int eventTimeoutId) 
    throws IOException 
    {
        super(name);
        FlexibleGameCanvas  flexibleCanvas = new FlexibleGameCanvas(this);
        setDisplayable(flexibleCanvas);
        Graphics g = flexibleCanvas.getGraphics();

        this.eventManager = eventManager;
        
        // The image is drawn once into the canvas graphics. If the image cannot be loaded, the
        // IOException propagates to the caller.
        image = Image.createImage(FILE_NAME);
        g.drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);
        
        //Ticker fires the timeout event automatically
        //when the time amount passes
        ticker = new Ticker(eventManager, TIMEOUT, new Event(eventTimeoutId), false);
        ticker.resume();
    }

    public void showNotify() {
        try {
            Resources.getInstance().playSound(System.currentTimeMillis(), Resources.SND_INTRO);
        } catch(FatalErrorException fee) {
            // A failure to play the sound is queued as event 84 instead of being thrown.
            eventManager.addEvent(84, fee, false);
        }
    }
    
    public void hideNotify()
    {
        SoundPlayer.getInstance().stopSound();
    }
    
    public void keyPressed(int keyCode) {
        // wakeup ends the ticker's current sleep, so the timeout event fires within about 100 ms.
        ticker.wakeup();
        return;
    }
    
    public void keyReleased(int keyCode) {
        return;
    }
}
