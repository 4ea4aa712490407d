/*
 * A plain holder for one screen area's bounds, width, anchor and text colour.
 */
package com.nokia.mid.appl.ringtone;

public class Region
{
    int x;
    int y;
    int right;
    int bottom;
    int width;
    int anchor;
    int textColor;

    public Region(ScreenLayout layout)
    {
    }
}
