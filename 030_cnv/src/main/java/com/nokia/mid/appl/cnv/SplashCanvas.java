/*
 * Splash screen that draws a size-matched image centred on a white full-screen canvas. It hands
 * the display to the shared converter canvas on any key press, and a ReturnTask is scheduled 3000
 * ms after construction.
 */
package com.nokia.mid.appl.cnv;

import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashCanvas extends FullCanvas {

    private Timer timer = null;

    private Image image = null;

    private boolean dismissed = false;

    public SplashCanvas() {
        try {
            // Only screen heights 128, 160 and 208 get an image; any other height leaves image
            // null, so paint draws just the white background.
            switch (getHeight()) {
            case 128:
                image = Image.createImage("/icons/converter4.png");
                break;
            case 160:
                image = Image.createImage("/icons/converter5.png");
                break;
            case 208:
                image = Image.createImage("/icons/converter6.png");
                break;
            }
        } catch (IOException ioe) {
            dismiss();
        }
        repaint();
        timer = new Timer();
        timer.schedule(new ReturnTask(this), 3000);
    }

    public void keyPressed(int keyCode) {
        dismiss();
    }

    public void paint(Graphics g) {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0x000000);
        if (image != null) {
            g.drawImage(image, getWidth() / 2, getHeight() / 2, Graphics.HCENTER
                    | Graphics.VCENTER);
        }
    }

    /**
     * The dismissed flag makes the switch to the converter canvas happen only once, however many
     * times this is called.
     */
    public void dismiss() {
        if (timer != null) {
            timer.cancel();
        }
        if (!dismissed) {
            dismissed = true;
            Lifecycle.display.setCurrent(ConverterCanvas.getInstance());
        }
    }

}
