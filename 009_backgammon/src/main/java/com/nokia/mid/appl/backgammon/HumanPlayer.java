package com.nokia.mid.appl.backgammon;

import javax.microedition.lcdui.Canvas;

/**
 * HumanPlayer delegates the keyboard input it receives to the backgammon
 * engine.
 */
class HumanPlayer extends Player3
{
    private EventQueue log;

    // ************ constructor ************** //              
    /**
     * class constructor.
     */
    public HumanPlayer(GameModel gameEngine, 
                       EventQueue log, byte playerSide)
    {
        super(gameEngine, playerSide);
        this.log = log;
    }   

    /**
     * Delegates the turn to the game model.
     * 
     * @throws GameException if the game model fails.
     */
    public void play() throws GameException
    {
        game.acceptDouble();
    }

    /**
     * Tells client that we are controlled by real user.
     */
    public byte getType()
    {
        return 2;
    }
    

    // ************ public methods ************** //    
    /**
     * Maps the pressed key to a message and posts it to the event queue.
    */
    public void handleKey(int keyCode, int gameAction)
    {
        try
        {   
            int actionId = -1;
            // FIRE posts a message only while the progress is 5 or 6; at any other progress
            // nothing is posted.
            int doublingCubeStep = game.getProgress();
            
            int navigatorPush = mapKeyToAction(gameAction);
            switch(navigatorPush)
            {
                case 1:
                    actionId = 48;
                    break;
                case 2:
                    actionId = 49;
                    break;
                case 3: 
                    if(doublingCubeStep == 5)
                        actionId = 59;
                    else if(doublingCubeStep == 6)
                        actionId = 60;                    
                    break;
            }

            // actionId stays -1 for keys mapped to 0, so those keys are ignored.
            if(actionId > -1)
                log.postId(actionId, false);
        }
        catch (GameException ge)
        {
            // A GameException is posted alone; any other exception is posted with a label naming
            // the method.
            log.postWithData(84, ge, false);
        }
        catch (Exception ex)
        {
            Object[] data = {ex, "HumanPlayer.keyPressed()"};
            log.postWithData(84, data, false);
        }

    } //handleKey        

    // ************ private methods ************** //    
    
    /*
     * Maps a game action to one navigator action: 1 for UP and LEFT, 2 for
     * RIGHT and DOWN, 3 for FIRE and 0 for any other.
     */
    private int mapKeyToAction(int gameAction)
    {
        int navigatorButton;
        switch(gameAction)
        {
            // Two game actions share each action, so either of a pair behaves the same.
            case Canvas.UP:
            case Canvas.LEFT:
                navigatorButton = 1;
                break;                
            case Canvas.RIGHT:
            case Canvas.DOWN:
                navigatorButton = 2;                    
                break;                
            case Canvas.FIRE:
                navigatorButton = 3;                                        
                break;
            default:
                navigatorButton = 0;
                break;
        }
        
        return navigatorButton;
    }

}
