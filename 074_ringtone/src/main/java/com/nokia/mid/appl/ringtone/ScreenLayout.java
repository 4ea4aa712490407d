package com.nokia.mid.appl.ringtone;

/**
 * Fixed pixel layouts for exactly four screen configurations. There is no scaling, and any other
 * size or pointer combination throws.
 */
public final class ScreenLayout
{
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
     * Every y and height is written in absolute screen rows, then shifted up by baseline. For
     * example, the 240x248 title y is 43 - 30 = 13.
     */
    private int baseline;

    private Region titleRegion = new Region(this);
    private Region timeRegion = new Region(this);
    private Region volumeRegion = new Region(this);
    private Region upRegion = new Region(this);
    private Region downRegion = new Region(this);
    /**
     * These three are built only in the 240x240 pointer layout. In the other layouts they stay
     * null.
     */
    private Region leftRegion;
    private Region rightRegion;
    private Region centerRegion;
    private Region progressRegion = new Region(this);

    public ScreenLayout(int width, int height, boolean pointer)
    {
        // Width, height and the pointer flag must all match exactly. A 240x248 screen with a
        // pointer falls through to the exception.
        if(width == 240 && height == 248 && !pointer)
        {
            baseline = 30;

            titleRegion.x = 16;
            // Width and height grow with x and y, so they act as right and bottom edges rather
            // than sizes. The time region starts at x 154 with width 224 on a 240-wide screen.
            titleRegion.y = 43 - baseline;
            titleRegion.width = 86;
            titleRegion.height = 62 - baseline;
            titleRegion.fillColor = 71;
            titleRegion.textSize = 20;

            timeRegion.x = 154;
            timeRegion.y = 249 - baseline;
            timeRegion.width = 224;
            timeRegion.height = 268 - baseline;
            timeRegion.fillColor = 71;
            timeRegion.textSize = 24;

            volumeRegion.x = 17;
            volumeRegion.y = 91 - baseline;
            volumeRegion.width = 222;
            volumeRegion.height = 220 - baseline;
            volumeRegion.fillColor = 206;

            // The up and down regions set only vertical bounds. Their x and width are -1 in every
            // layout.
            upRegion.x = -1;
            upRegion.y = 67 - baseline;
            upRegion.width = -1;
            upRegion.height = 101 - baseline;
            upRegion.fillColor = 32;

            downRegion.x = -1;
            downRegion.y = 210 - baseline;
            downRegion.width = -1;
            downRegion.height = 244 - baseline;
            downRegion.fillColor = 32;

            progressRegion.x = 20;
            progressRegion.y = 142 - baseline;
            progressRegion.width = 219;
            progressRegion.height = 169 - baseline;
            progressRegion.fillColor = 200;
            progressRegion.textSize = 33;
            // 16777215 is 0xFFFFFF. The 240x240 and 128x115 layouts use a border of 0.
            progressRegion.borderColor = 16777215;
        }
        else if(width == 240 && height == 240 && pointer)
        {
            // Only this pointer layout creates the left, right and center regions.
            leftRegion = new Region(this);
            rightRegion = new Region(this);
            centerRegion = new Region(this);

            baseline = 31;

            titleRegion.x = 6;
            titleRegion.y = 59 - baseline;
            titleRegion.width = 76;
            titleRegion.height = 77 - baseline;
            titleRegion.fillColor = 71;
            titleRegion.textSize = 20;

            timeRegion.x = 163;
            timeRegion.y = 59 - baseline;
            timeRegion.width = 233;
            timeRegion.height = 77 - baseline;
            timeRegion.fillColor = 71;
            timeRegion.textSize = 24;

            volumeRegion.x = 25;
            volumeRegion.y = 110 - baseline;
            volumeRegion.width = 214;
            volumeRegion.height = 188 - baseline;
            volumeRegion.fillColor = 190;

            upRegion.x = -1;
            upRegion.y = 78 - baseline;
            upRegion.width = -1;
            upRegion.height = 126 - baseline;
            upRegion.fillColor = 49;

            downRegion.x = -1;
            downRegion.y = 173 - baseline;
            downRegion.width = -1;
            downRegion.height = 221 - baseline;
            downRegion.fillColor = 49;

            // Left ends at 119 and right starts at 120, which confirms that width is a right edge
            // here.
            leftRegion.x = 70;
            leftRegion.y = 222 - baseline;
            leftRegion.width = 119;
            leftRegion.height = 270 - baseline;
            leftRegion.fillColor = 50;

            rightRegion.x = 120;
            rightRegion.y = 222 - baseline;
            rightRegion.width = 169;
            rightRegion.height = 270 - baseline;
            rightRegion.fillColor = 50;

            centerRegion.x = 97;
            centerRegion.y = 127 - baseline;
            centerRegion.width = 142;
            centerRegion.height = 172 - baseline;
            centerRegion.fillColor = 46;

            progressRegion.x = 6;
            // 31 - 31 puts the progress region at row 0, the top of the screen.
            progressRegion.y = 31 - baseline;
            progressRegion.width = 233;
            progressRegion.height = 58 - baseline;
            progressRegion.fillColor = 228;
            progressRegion.textSize = 33;
            progressRegion.borderColor = 0;
        }
        else if(width == 320 && height == 188 && !pointer)
        {
            baseline = 23;

            titleRegion.x = 27;
            titleRegion.y = 31 - baseline;
            titleRegion.width = 97;
            titleRegion.height = 50 - baseline;
            titleRegion.fillColor = 71;
            titleRegion.textSize = 20;

            timeRegion.x = 222;
            timeRegion.y = 183 - baseline;
            timeRegion.width = 292;
            timeRegion.height = 202 - baseline;
            timeRegion.fillColor = 71;
            timeRegion.textSize = 24;

            volumeRegion.x = 27;
            volumeRegion.y = 78 - baseline;
            volumeRegion.width = 292;
            volumeRegion.height = 155 - baseline;
            volumeRegion.fillColor = 266;

            upRegion.x = -1;
            upRegion.y = 54 - baseline;
            upRegion.width = -1;
            upRegion.height = 88 - baseline;
            upRegion.fillColor = 32;

            downRegion.x = -1;
            downRegion.y = 145 - baseline;
            downRegion.width = -1;
            downRegion.height = 179 - baseline;
            downRegion.fillColor = 32;

            progressRegion.x = 30;
            progressRegion.y = 103 - baseline;
            progressRegion.width = 289;
            progressRegion.height = 130 - baseline;
            progressRegion.fillColor = 260;
            progressRegion.textSize = 33;
            progressRegion.borderColor = 16777215;
        }
        else if(width == 128 && height == 115 && !pointer)
        {
            baseline = 20;

            titleRegion.x = 10;
            titleRegion.y = 41 - baseline;
            titleRegion.width = 50;
            titleRegion.height = 58 - baseline;
            titleRegion.fillColor = 40;
            titleRegion.textSize = 20;

            timeRegion.x = 78;
            timeRegion.y = 119 - baseline;
            timeRegion.width = 117;
            timeRegion.height = 136 - baseline;
            timeRegion.fillColor = 40;
            timeRegion.textSize = 24;

            volumeRegion.x = 11;
            volumeRegion.y = 75 - baseline;
            volumeRegion.width = 116;
            volumeRegion.height = 102 - baseline;
            volumeRegion.fillColor = 106;

            upRegion.x = -1;
            upRegion.y = 59 - baseline;
            upRegion.width = -1;
            upRegion.height = 82 - baseline;
            upRegion.fillColor = 22;

            downRegion.x = -1;
            downRegion.y = 95 - baseline;
            downRegion.width = -1;
            downRegion.height = 118 - baseline;
            downRegion.fillColor = 22;

            progressRegion.x = 10;
            progressRegion.y = 21 - baseline;
            progressRegion.width = 117;
            progressRegion.height = 40 - baseline;
            progressRegion.fillColor = 108;
            progressRegion.textSize = 33;
            progressRegion.borderColor = 0;
        }
        else
        {
            // Unsupported screens fail here, during construction.
            throw new IllegalArgumentException();
        }
    }

    /**
     * Takes one of the constants above. LEFT, RIGHT and CENTER return null outside the pointer
     * layout, and unknown ids throw.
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
                throw new IllegalArgumentException();
        }
    }
}
