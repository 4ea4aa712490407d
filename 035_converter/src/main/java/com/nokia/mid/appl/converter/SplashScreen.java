package com.nokia.mid.appl.converter;

import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Splash screen for Converter
 */
public class SplashScreen extends FullCanvas {

    private Timer splashTimer = null;
    private Image logo = null;
    private boolean finished = false;

    /**
     * Constructor
     */
    public SplashScreen() {
        try {
            logo = Image.createImage("/icons/converter.png");
        } catch (IOException ioe) {
            // If the logo cannot be loaded, the splash ends at once. The timer is still scheduled,
            // but the finished flag makes its later call only release the timer.
            finish();
        }
        repaint();
        splashTimer = new Timer();
        splashTimer.schedule(new SplashTimeoutTask(this), 3000);
    }

    /**
     * Handle keypress
     */
    public void keyPressed(final int keyCode) {
        finish();
    }

    /**
     * Paint the splash screen
     */
    public void paint(Graphics gc) {
        gc.setColor(0xFFFFFF);
        gc.fillRect(0, 0, this.getWidth(), this.getHeight());
        gc.setColor(0x000000);
        gc.drawImage(logo, this.getWidth() / 2, this.getHeight() / 2, ConverterScreen.imageAnchor);
    }

    /**
     * Finalise the splash screen
     */
    public void finish() {
        // Both a key press and the timeout can call this. Only the first call switches the
        // display.
        if (splashTimer != null) {
            splashTimer.cancel();
        }
        if (!finished) {
            finished = true;
            Lifecycle.display.setCurrent(ConverterScreen.getInstance());
        }
    }

}
