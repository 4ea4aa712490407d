package com.nokia.mid.appl.backgammon;

/**
 * Screen transition listener.
 *
 */
interface ScreenListener
{
    /** Called when screen is shown. */
    void onShow();
    
    /** Called when screen is hidden. */
    void onHide();
    
    /** Handle key press. */
    void onKeyPressed(int keyCode);
    
    /** Handle key release. */
    void onKeyReleased(int keyCode);
}
