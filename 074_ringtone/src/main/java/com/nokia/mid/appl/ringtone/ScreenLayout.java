/*
 * Builds fixed pixel rectangles for the tuner's screen areas, chosen by an exact match on screen
 * width, height and pointer support, and hands them out by area id. The constructor fills shared
 * Region objects once; getRegion maps the constants 1 to 9 to those objects. Only four screen
 * configurations are accepted, and any other throws IllegalArgumentException. The left, right and
 * centre areas exist only in the 240x240 pointer layout.
 */
package com.nokia.mid.appl.ringtone;

import javax.microedition.lcdui.Graphics;

public final class ScreenLayout
{
    /**
     * These ids are the only keys getRegion accepts.
     */
    public static final int TITLE = 1;
    public static final int TIME = 2;
    public static final int VOLUME = 3;
    public static final int UP = 4;
    public static final int DOWN = 5;
    public static final int LEFT = 6;
    public static final int RIGHT = 7;
    public static final int CENTER = 8;
    public static final int PROGRESS = 9;

    /**
     * Every y and bottom is written in absolute screen rows, then shifted up by baseline. For
     * example, the 240x248 title y is 43 - 30 = 13.
     */
    private int baseline;

    /**
     * These six regions are created for every layout, so getRegion never returns null for them.
     */
    private Region titleRegion = new Region(this);
    private Region timeRegion = new Region(this);
    private Region volumeRegion = new Region(this);
    private Region upRegion = new Region(this);
    private Region downRegion = new Region(this);
    /**
     * These stay null unless the 240x240 pointer branch runs, so getRegion returns null for LEFT,
     * RIGHT and CENTER on the other layouts.
     */
    private Region leftRegion;
    private Region rightRegion;
    private Region centerRegion;
    private Region progressRegion = new Region(this);

    /**
     * All three values must match a branch exactly; for example, 240x248 with pointer true falls
     * through to the exception. Fields a branch does not set keep the int default of 0, such as
     * the anchor and text colour of the volume, up and down regions.
     */
    public ScreenLayout(int width, int height, boolean pointer)
    {
        if(width == 240 && height == 248 && !pointer)
        {
            baseline = 30;

            // Here right is x plus width minus one: 16 + 71 - 1 = 86.
            titleRegion.x = 16;
            // The time region starts at x 154 and ends at right 224 on a 240-wide screen.
            titleRegion.y = 43 - baseline;
            titleRegion.right = 86;
            titleRegion.bottom = 62 - baseline;
            titleRegion.width = 71;
            titleRegion.anchor = Graphics.TOP | Graphics.LEFT;

            timeRegion.x = 154;
            // After the shift this is 249 - 30 = 219, with a bottom of 238, inside the 248-row
            // screen.
            timeRegion.y = 249 - baseline;
            timeRegion.right = 224;
            timeRegion.bottom = 268 - baseline;
            timeRegion.width = 71;
            timeRegion.anchor = Graphics.TOP | Graphics.RIGHT;

            volumeRegion.x = 17;
            volumeRegion.y = 91 - baseline;
            volumeRegion.right = 222;
            volumeRegion.bottom = 220 - baseline;
            volumeRegion.width = 206;

            // The up and down regions set only vertical bounds. Their x and right are -1 in every
            // layout.
            upRegion.x = -1;
            upRegion.y = 67 - baseline;
            upRegion.right = -1;
            upRegion.bottom = 101 - baseline;
            upRegion.width = 32;

            downRegion.x = -1;
            downRegion.y = 210 - baseline;
            downRegion.right = -1;
            downRegion.bottom = 244 - baseline;
            downRegion.width = 32;

            progressRegion.x = 20;
            // After the shift this is 112 to 139, inside the volume region's 61 to 190.
            progressRegion.y = 142 - baseline;
            progressRegion.right = 219;
            progressRegion.bottom = 169 - baseline;
            progressRegion.width = 200;
            progressRegion.anchor = Graphics.BOTTOM | Graphics.HCENTER;
            // 16777215 is 0xFFFFFF. The 240x240 and 128x115 layouts use a text colour of 0.
            progressRegion.textColor = 16777215;
        }
        else if(width == 240 && height == 240 && pointer)
        {
            // Only this layout creates these three regions.
            leftRegion = new Region(this);
            rightRegion = new Region(this);
            centerRegion = new Region(this);

            // With this baseline, the progress region runs from 31 - 31 = 0 to 27, just above the
            // title at 28.
            baseline = 31;

            titleRegion.x = 6;
            titleRegion.y = 59 - baseline;
            titleRegion.right = 76;
            titleRegion.bottom = 77 - baseline;
            titleRegion.width = 71;
            titleRegion.anchor = Graphics.TOP | Graphics.LEFT;

            timeRegion.x = 163;
            timeRegion.y = 59 - baseline;
            timeRegion.right = 233;
            timeRegion.bottom = 77 - baseline;
            timeRegion.width = 71;
            timeRegion.anchor = Graphics.TOP | Graphics.RIGHT;

            volumeRegion.x = 25;
            volumeRegion.y = 110 - baseline;
            volumeRegion.right = 214;
            volumeRegion.bottom = 188 - baseline;
            volumeRegion.width = 190;

            upRegion.x = -1;
            upRegion.y = 78 - baseline;
            upRegion.right = -1;
            upRegion.bottom = 126 - baseline;
            upRegion.width = 49;

            downRegion.x = -1;
            downRegion.y = 173 - baseline;
            downRegion.right = -1;
            downRegion.bottom = 221 - baseline;
            downRegion.width = 49;

            // Left ends at 119 and right starts at 120.
            leftRegion.x = 70;
            leftRegion.y = 222 - baseline;
            leftRegion.right = 119;
            leftRegion.bottom = 270 - baseline;
            leftRegion.width = 50;

            rightRegion.x = 120;
            rightRegion.y = 222 - baseline;
            rightRegion.right = 169;
            rightRegion.bottom = 270 - baseline;
            rightRegion.width = 50;

            // After the shift the centre runs from 96 to 141, between the up region ending at 95
            // and the down region starting at 142.
            centerRegion.x = 97;
            centerRegion.y = 127 - baseline;
            centerRegion.right = 142;
            centerRegion.bottom = 172 - baseline;
            centerRegion.width = 46;

            progressRegion.x = 6;
            progressRegion.y = 31 - baseline;
            progressRegion.right = 233;
            progressRegion.bottom = 58 - baseline;
            progressRegion.width = 228;
            progressRegion.anchor = Graphics.BOTTOM | Graphics.HCENTER;
            progressRegion.textColor = 0;
        }
        else if(width == 320 && height == 188 && !pointer)
        {
            // For example, the time region becomes 183 - 23 = 160 to 179 on the 188-row screen.
            baseline = 23;

            titleRegion.x = 27;
            titleRegion.y = 31 - baseline;
            titleRegion.right = 97;
            titleRegion.bottom = 50 - baseline;
            titleRegion.width = 71;
            titleRegion.anchor = Graphics.TOP | Graphics.LEFT;

            timeRegion.x = 222;
            timeRegion.y = 183 - baseline;
            timeRegion.right = 292;
            timeRegion.bottom = 202 - baseline;
            timeRegion.width = 71;
            timeRegion.anchor = Graphics.TOP | Graphics.RIGHT;

            volumeRegion.x = 27;
            volumeRegion.y = 78 - baseline;
            volumeRegion.right = 292;
            volumeRegion.bottom = 155 - baseline;
            volumeRegion.width = 266;

            upRegion.x = -1;
            upRegion.y = 54 - baseline;
            upRegion.right = -1;
            upRegion.bottom = 88 - baseline;
            upRegion.width = 32;

            downRegion.x = -1;
            downRegion.y = 145 - baseline;
            downRegion.right = -1;
            downRegion.bottom = 179 - baseline;
            downRegion.width = 32;

            progressRegion.x = 30;
            progressRegion.y = 103 - baseline;
            progressRegion.right = 289;
            progressRegion.bottom = 130 - baseline;
            progressRegion.width = 260;
            progressRegion.anchor = Graphics.BOTTOM | Graphics.HCENTER;
            progressRegion.textColor = 16777215;
        }
        else if(width == 128 && height == 115 && !pointer)
        {
            // Here the progress region is 1 to 20 and the title is 21 to 38, so the progress bar
            // sits directly above the title.
            baseline = 20;

            // Unlike most regions, this width is one less than the span from x to right: 10 to 50
            // covers 41 columns.
            titleRegion.x = 10;
            titleRegion.y = 41 - baseline;
            titleRegion.right = 50;
            titleRegion.bottom = 58 - baseline;
            titleRegion.width = 40;
            titleRegion.anchor = Graphics.TOP | Graphics.LEFT;

            timeRegion.x = 78;
            timeRegion.y = 119 - baseline;
            timeRegion.right = 117;
            timeRegion.bottom = 136 - baseline;
            timeRegion.width = 40;
            timeRegion.anchor = Graphics.TOP | Graphics.RIGHT;

            volumeRegion.x = 11;
            volumeRegion.y = 75 - baseline;
            volumeRegion.right = 116;
            volumeRegion.bottom = 102 - baseline;
            volumeRegion.width = 106;

            upRegion.x = -1;
            upRegion.y = 59 - baseline;
            upRegion.right = -1;
            upRegion.bottom = 82 - baseline;
            upRegion.width = 22;

            downRegion.x = -1;
            downRegion.y = 95 - baseline;
            downRegion.right = -1;
            downRegion.bottom = 118 - baseline;
            downRegion.width = 22;

            progressRegion.x = 10;
            progressRegion.y = 21 - baseline;
            progressRegion.right = 117;
            progressRegion.bottom = 40 - baseline;
            progressRegion.width = 108;
            progressRegion.anchor = Graphics.BOTTOM | Graphics.HCENTER;
            progressRegion.textColor = 0;
        }
        else
        {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Returns the Region objects the constructor built, not copies, so a caller that changes a
     * field changes it for every later caller.
     */
    public final Region getRegion(int region)
    {
        switch(region)
        {
            case TITLE:
                return titleRegion;

            case TIME:
                return timeRegion;

            case VOLUME:
                return volumeRegion;

            case UP:
                return upRegion;

            case DOWN:
                return downRegion;

            case LEFT:
                return leftRegion;

            case RIGHT:
                return rightRegion;

            case CENTER:
                return centerRegion;

            case PROGRESS:
                return progressRegion;

            default:
                // Thrown for any id outside 1 to 9, such as 0 or 10.
                throw new IllegalArgumentException();
        }
    }
}
