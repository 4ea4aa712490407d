/*
 * Overlays a pause icon on a frozen picture of the screen it was pushed over, and closes on any
 * key. In enter, the host's current screen is painted once into an off-screen buffer. paint then
 * draws that buffer, then the background and the icon, both at the icon's centred corner.
 */
package com.nokia.mid.appl.intro;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.nokia.mid.appl.intro.util.ResourceUtils;

public class PauseScreen extends BaseScreen
{
    private Image pauseIcon;
    private Image background;
    private int x;
    private int y;

    private Image buffer;

    public void enter( final CanvasHost host )
    {
        super.enter(host);

        final int width = host.screenWidth();
        final int height = host.screenHeight();
        pauseIcon = ResourceUtils.loadImage("/navigation/pause_1.png");
        background = ResourceUtils.loadImage("/navigation/pause_bkg.png");

        // Centres by the icon's size, so a width of 240 and an icon width of 64 give x 88. The
        // background shares this corner.
        x = (width - pauseIcon.getWidth()) / 2;
        y = (height - pauseIcon.getHeight()) / 2;

        // MainCanvas.pushScreen calls enter before pushing, so this is still the screen below.
        final Screen underlayingScreen = host.currentScreen();
        if(underlayingScreen != null)
        {
            buffer = Image.createImage(width, height);
            final Graphics g = buffer.getGraphics();
            underlayingScreen.paint(g);
        }
        else
        {
            buffer = null;
        }
    }

    public void paint( final Graphics g )
    {
        // Draw underlaying screen
        if(buffer != null)
        {
            g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        }

        g.translate(x, y);
        g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.drawImage(pauseIcon, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Nothing changes over time, and the buffer is redrawn as it was captured.
     */
    public void update()
    {
    }

    public boolean onKey( final int keyCode )
    {
        // Every key pops this screen and is reported as handled, so the canvas's soft-key actions
        // do not run while it is shown.
        closeScreen();
        return true; // Don't let anyone else handle the event.
    }

    private void closeScreen()
    {
        host.popScreen();
    }
}
