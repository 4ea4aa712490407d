/*
 * A screen tile with a 1-based number, a caption and an optional second number, moved toward a
 * target by animateTo and drawn by draw. Static fields shared by all tiles hold the highlighted
 * id, the pending index set by queueIndex, its upper bound and the start position for new tiles.
 * active is also static: when any tile reaches its target, the next draw call on any tile renders
 * text and then clears the flag.
 */
package com.nokia.mid.appl.casino.common;

import javax.microedition.lcdui.Font;

public final class NumberedTile
{

    public NumberedTile(short _n, String _c)
    {
        // _n is zero-based, so 0 gives "1". draw parses this string back to compare it with
        // activeGame.
        numberString = "" + (short) (_n + 1);
        caption = _c;
        x = baseX;
        y = baseY;
        active = false;
        extra = 0;
        extreString = null;
        disabled = false;
    }

    /**
     * Leaves the static active and disabled flags unchanged.
     */
    public NumberedTile(short _n, String _c, int _a)
    {
        numberString = "" + (short) (_n + 1);
        caption = _c;
        x = baseX;
        y = baseY;
        extra = 0;
        extreString = "" + _a;
    }

    public final boolean animateTo(int _x, int _y)
    {
        boolean ready = false;
        // Returns true only if the tile is already at the target when called. The call that moves
        // it onto the target returns false, and the next call sets active.
        if (x == _x && y == _y)
        {
            active = true;
            ready = true;
        } else
        {
            x = GameUtil.stepToward(x, _x, 2);
            y = GameUtil.stepToward(y, _y, 2);
        }
        return ready;
    }

    public final void draw()
    {
        GraphicsAssets.drawImage(x, y, 32, 0);
        if (active)
        {
            GraphicsAssets.graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            if (activeGame == Integer.parseInt(numberString))
                GraphicsAssets.graphics.setColor(255, 255, 36);
            else
                GraphicsAssets.graphics.setColor(255, 255, 255);
            GraphicsAssets.drawString(caption, x + 27 - 4, (y + 4) + 2 + GameUtil.offset, 0);
            GraphicsAssets.drawNumbers(numberString, x + 9, y + 7, false);
            if (extreString != null)
                GraphicsAssets.drawNumbers(extreString, x + 78, y + 7, true);
            active = false;
        }
    }

    public static void resetSelection()
    {
        tile = false;
        waitTile = -1;
        tileMax = 0;
    }

    public static void queueIndex(int index)
    {
        // For example, with tileMax 3, queueIndex(2) stores 1. Further calls are ignored until
        // resetSelection clears waitTile.
        if (waitTile >= 0 || index > tileMax || index == 0)
        {
            return;
        } else
        {
            --index;
            waitTile = index;
            return;
        }
    }

    public static void setCurrentId(int id)
    {
        activeGame = id;
    }

    public static int getCurrentId()
    {
        return activeGame;
    }
    
    
    public static int activeGame = 1;
    private static boolean active;
    public static boolean disabled = false;
    String numberString;
    String caption;
    private String extreString;
    int x;
    int y;
    public int   extra;
    public static boolean tile = false;
    public static int waitTile = -1;
    public static int tileMax = 0;
    public static int baseX = 0;
    public static int baseY = 0;

}
