/*
 * Shows a speaker with a vertical volume bar over a frozen copy of the screen beneath. The arrow
 * keys change the music volume, and the screen closes itself once its timer has elapsed after the
 * last key. enter captures the underlying screen into a buffer and starts the timer. paint draws
 * the bar from the MusicPlayer volume and pops the screen once the timer reports elapsed, so the
 * close only happens on a repaint.
 */
package com.nokia.mid.appl.intro;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.nokia.mid.appl.intro.util.DelayTimer;
import com.nokia.mid.appl.intro.util.ResourceUtils;

public class VolumeScreen extends BaseScreen
{
    private Image speakerImage;
    private int x;
    private int y;
    private final DelayTimer timer;

    private Image buffer;

    public VolumeScreen()
    {
        // The value 2000 is given to the DelayTimer. start is called on enter and on each key, and
        // isElapsed is checked on each paint.
        timer = new DelayTimer(2000);
    }

    public void enter( final CanvasHost host )
    {
        super.enter(host);

        final int width = host.screenWidth();
        final int height = host.screenHeight();
        speakerImage = ResourceUtils.loadImage("/volume/speaker.png");
        x = (width - speakerImage.getWidth()) / 2;
        y = (height - speakerImage.getHeight()) / 2;

        // enter runs before the host pushes this screen, so currentScreen is the one beneath it.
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

        timer.start();
    }

    public void paint( final Graphics g )
    {
        // Draw underlaying screen
        if(buffer != null)
        {
            g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        }

        // Draw the speaker
        g.translate(x, y);
        g.drawImage(speakerImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.setColor(0xffffff);
        final int barHeight = 34;
        final int barWidth = 10;
        g.drawRect(45, 15, barWidth, barHeight);
        // Each volume step fills a tenth of the bar height. Volume 5 gives 34 * 0.1 * 5 = 17
        // pixels, and volume 10 fills all 34.
        final int fillWidth = (int)(barHeight * 0.1f
                * MusicPlayer.getInstance().getVolume());

        // The bar fills from the bottom up, so its top y is 15 + 34 - fill. For 17 pixels that is
        // 32.
        g.fillRect(45, 15 + barHeight - fillWidth, barWidth, fillWidth);

        // Popping from inside paint ends the screen on the first repaint after the timer has
        // elapsed.
        if(timer.isElapsed())
        {
            closeScreen();
        }
    }

    public void update()
    {
    }

    public boolean onKey( final int keyCode )
    {
        switch(keyCode)
        {
        case -1: // up
        case -4: // right
        case -2: // down
        case -3: // left
            // Let the user set the volume, eat the event.
            break;
        default:
            // Any other key keeps the screen open a while longer.
            timer.start();
            return true;
        }

        final int v = MusicPlayer.getInstance().getVolume();
        switch(keyCode)
        {
        // Up and right raise the volume by one step, and down and left lower it by one. setVolume
        // keeps the result within 0..10.
        case -1:
        case -4:
            MusicPlayer.getInstance().setVolume(v + 1);
            break;
        default:
            MusicPlayer.getInstance().setVolume(v - 1);
        }
        // Repaints at once so the new bar height shows without waiting for the next loop tick.
        host.requestRepaint();
        timer.start();
        return true;
    }

    private void closeScreen()
    {
        host.popScreen();
    }
}
