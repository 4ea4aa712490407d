/*
 * Draws the message bar text from the static messageCode at a fixed spot each frame. Code 0 draws
 * nothing, and -3241 draws handLabel followed by lastPayout. Any other code is shown as the
 * localized string with that id.
 */
package com.nokia.mid.appl.casino.videopoker;

import com.nokia.mid.appl.casino.Localizer;

class ScoreDisplay
{

    public ScoreDisplay()
    {
        lastPayout = 0;
        messageCode = 0;
    }

    public void drawMessage()
    {
        CardRenderer.resetClip();
        CardRenderer.g.setColor(255, 255, 255);
        if(messageCode != 0 && messageCode != -3241)
            CardRenderer.drawTextPlain(Localizer.getString(messageCode), 54, 28);
        else
        if(messageCode == -3241)
            CardRenderer.drawTextPlain((new StringBuffer()).append(handLabel).append(" ").append(lastPayout).toString(), 54, 28);
    }

    public static int lastPayout;
    public static int messageCode;
    public static final String handLabel;

    static 
    {
        handLabel = Localizer.getString(93);
    }
}
