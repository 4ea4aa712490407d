package com.nokia.mid.appl.backgammon;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Full screen canvas that forwards its visibility changes and key events
 * to a controller.
 */
class GameScreen extends GameCanvas 
{       

    /**
     * Reference to game controller that controls backgammon game engine
     * according to user interaction on this screen.
     */
    private ScreenListener controller;    

    /**
     * Creates the screen in full screen mode with key events enabled.
     * 
     * @param controller The controller that controls game engine according
     * to user interaction on this screen.
     */
    public GameScreen(ScreenListener controller) 
    {
        // false keeps key events flowing to keyPressed and keyReleased instead of suppressing
        // them.
        super(false);
        
        this.controller = controller; 
        this.setFullScreenMode(true);
    }
    
    /**
     * Makes the protected GameCanvas graphics available to other classes of the package.
     */
    public Graphics getGraphics()
    {
        return super.getGraphics();        
    }
    
    /**
     * Overrides Canvas.showNotify.
     */
    protected void showNotify() 
    {        
        // Visibility changes go to the controller unchanged, with no state kept here.
        controller.onShow(); 
    }    

    /**
     * Overrides Canvas.hideNotify.
     */
    protected void hideNotify()
    {
        controller.onHide();
    }    

    /**
     * Forwards key presses to the controller.
     */     
    protected void keyPressed(int keyCode)
    { 
        controller.onKeyPressed(keyCode);
    }

    /**
     * Forwards key releases to the controller.
     */
    protected void keyReleased(int keyCode) 
    {
        controller.onKeyReleased(keyCode);
    }     
    
}
