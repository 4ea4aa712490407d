package com.nokia.mid.appl.ringtone;

/**
 * Holds one screen area's position and colours. Every field is set by ScreenLayout, and the
 * constructor ignores its argument.
 */
public class Region
{
    int x;
    int y;
    int width;
    int height;
    int fillColor;
    int textSize;
    int borderColor;

    public Region(ScreenLayout layout)
    {
    }
}
