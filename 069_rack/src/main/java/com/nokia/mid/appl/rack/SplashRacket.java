/*
 * Plays a short animated splash: five images are loaded once, poll moves a frame counter from 0 to
 * 7 and exits on the next poll, and any key exits early. paint redraws the whole scene for the
 * current frame, adding images and moving splash[1] through fixed positions, with a tick sound on
 * frames 2 and 3.
 */
package com.nokia.mid.appl.rack;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashRacket extends GameManager
{
    private static final int POLL_MS = 200;
    
    private Image[] splash = new Image[5];
    private int frame;

    public SplashRacket(GameRacket midlet)
    {
        super(midlet, POLL_MS, (189<<16)|(231<<8)|(214<<0));
        
	for (int i = 0; i < 5; i++)
	{
	    try {
	        // A missing image leaves its slot null and no error is reported.
	        splash[i] = Image.createImage("/splash" + i + ".png");
	    } catch (IOException e) {}
	}	
    }
    
    protected void poll()
    {
    	if (frame < 7)
    	{
    	    frame++;
    	}
    	else
    	{
    	    exit();
    	}
    }
    
    protected void keyEvent(boolean press, int key)
    {
    	exit();
    }
    
    protected void paint(Graphics g)
    {
        g.setColor((189<<16)|(231<<8)|(214<<0));
        g.fillRect(0, 0, canvas_w, canvas_h);
        
        // c centres a 96-pixel-wide layout and is added to both x and y; on a 128-wide canvas c =
        // 16.
        int c = (canvas_w - 96) / 2;
        int d = (canvas_w - 65) / 2;
        g.drawImage(splash[0], 8 + c, 32 + c, 0);
    	if (frame > 0) g.drawImage(splash[2], 11 + c, 11 + c, 0);
    	if (frame > 1) g.drawImage(splash[3], 32 + c, 11 + c, 0);
    	if (frame > 2) g.drawImage(splash[4], 51 + c, 11 + c, 0);
    	if (frame == 1)
    	{
        	g.drawImage(splash[1], 1 + c, 1 + c, 0);	    
    	}
    	else if (frame == 2)
    	{
    	    playSound(SOUND_TICK);
    	    g.drawImage(splash[1], 34 + c, 13 + c, 0);	    
    	}
    	else if (frame == 3)
    	{
    	    playSound(SOUND_TICK);
    	    g.drawImage(splash[1], 55 + c, 12 + c, 0);	    
    	}
    	else if (frame > 3)
    	{
    	    // From frame 4 until exit splash[1] stays at its last position.
    	    g.drawImage(splash[1], 79 + c, 12 + c, 0);	    
    	}
    }
}
