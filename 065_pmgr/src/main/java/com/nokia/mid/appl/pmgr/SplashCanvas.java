/*
 * Shows the application icon centred on a full-screen canvas, then hands over to the main canvas
 * when ShowCanvasTask fires after 3000 ms or at the first key press.
 */
package com.nokia.mid.appl.pmgr;

import com.nokia.mid.ui.FullCanvas;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashCanvas extends FullCanvas
{
    private Image iconImage;
    private TimerTask splashTask;
    Timer splashTimer;
    
    public SplashCanvas()
    {
        try {
            iconImage = Image.createImage("/icons/pmgr.png");
        } catch (Exception e) {}
        
        repaint();
        splashTask = new ShowCanvasTask(this);
        splashTimer = new Timer();
        splashTimer.schedule(splashTask, 3000);
    }

    public void paint(Graphics g)
    {
        g.drawImage(iconImage, getWidth()/2, getHeight()/2, Graphics.HCENTER|Graphics.VCENTER);
    }
    
    public void keyPressed(int keyCode)
    {
        // Cancelling both stops the pending task so it cannot switch screens again later.
        splashTask.cancel();
        splashTimer.cancel();
        PortfolioMgrMIDlet.display.setCurrent(PortfolioMgrMIDlet.canvas);
    }
}
