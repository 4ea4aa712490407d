/*
 * Draws a fixed bar along the bottom of the canvas, with a volume icon at the left, an exit icon
 * at the right and a centred grey text label. All positions are computed once from the size given
 * to the constructor, so a later size change is not reflected.
 */
package com.nokia.mid.appl.intro;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.nokia.mid.appl.intro.util.ResourceUtils;

public class NavigationBar
{
    private static final Font font = Font.getFont(Font.FACE_PROPORTIONAL,
            Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

    private final Image volumeIcon;
    private final Image exitIcon;
    private final int barY;
    private final int volumeX;
    private final int centerX;
    private final int exitX;
    private final String label;

    public NavigationBar( final int screenWidth, final int screenHeight )
    {
        label = Strings.getString(0);
        volumeIcon = ResourceUtils.loadImage("/navigation/volume.png");
        exitIcon = ResourceUtils.loadImage("/navigation/exit.png");
        // The icons sit in from each side by a twentieth of the width. A width of 240 gives 12, so
        // the volume icon's left edge is at 12 and the exit icon's right edge is at 228.
        final int offsetX = screenWidth / 20;
        // The icons' bottom edges and the text baseline share this y, 10 pixels above the bottom
        // of the canvas.
        barY = screenHeight - 10;
        volumeX = offsetX;
        // the soft key text label is positioned in the middle
        centerX = screenWidth / 2; 
        exitX = screenWidth - offsetX;
    }

    public void paint( final Graphics g )
    {
        g.drawImage(volumeIcon, volumeX, barY, Graphics.BOTTOM
                | Graphics.LEFT);
        g.drawImage(exitIcon, exitX, barY, Graphics.BOTTOM
                | Graphics.RIGHT);
        g.setFont(font);
        // put the text with a soft grey colour
        g.setColor(0x77787C); 
        g.drawString(label, centerX, barY, Graphics.BASELINE
                | Graphics.HCENTER);
    }
}
