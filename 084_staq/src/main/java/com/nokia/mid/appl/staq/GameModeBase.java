/*
 * Supplies plain decimal score text for game modes and, when an active unpaused mode is hidden,
 * calls openMenuRequest(0) after the base hide handling.
 */
package com.nokia.mid.appl.staq;

public class GameModeBase extends ModeBase
{
    public void setBestScore(int score)
    {
    }
    
    public String getFormattedScore(int score)
    {
        return "" + score; 
    }
    
    public void hideNotify() 
    {
        boolean wasActive = (m_modeStarted == true) && (isPaused() == false);
        super.hideNotify();
        if(wasActive) {
            openMenuRequest(0);
        }
    }

    
}
