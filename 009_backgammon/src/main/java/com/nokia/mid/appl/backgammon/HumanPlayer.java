package com.nokia.mid.appl.backgammon;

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
    public void handleKey(int type, int keyCode)
    {
        try
        {   
            int actionId = -1;
            // Key 8 posts a message only while the progress is 5 or 6; at any other progress
            // nothing is posted.
            int doublingCubeStep = game.getProgress();
            
            int navigatorPush = mapKeyToAction(keyCode);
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
     * Maps a key to one navigator action: 1 for keys 1 and 2, 2 for keys
     * 5 and 6, 3 for key 8 and 0 for any other key.
     */
    private int mapKeyToAction(int keyCode)
    {
        int navigatorButton;
        switch(keyCode)
        {
            // Two keys share each action, so either key of a pair behaves the same.
            case 1:
            case 2:
                navigatorButton = 1;
                break;                
            case 5:
            case 6:
                navigatorButton = 2;                    
                break;                
            case 8:
                navigatorButton = 3;                                        
                break;
            default:
                navigatorButton = 0;
                break;
        }
        
        return navigatorButton;
    }

}
