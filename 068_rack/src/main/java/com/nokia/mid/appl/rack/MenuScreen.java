/*
 * Menu canvas with a single Indicator component that redraws every 200 ms. A key press is stored
 * as a game action, passed to the Indicator on the next frame, and a positive result ends the
 * screen through finish with that code.
 */
package com.nokia.mid.appl.rack;

public class MenuScreen extends BaseCanvas
{
    private static final int FRAME_DELAY = 200;
    private Indicator mapper = new Indicator();
    private int pendingAction;
    
    public MenuScreen(ExitListener listener)
    {
        super(listener, FRAME_DELAY);
        addComponent(mapper);
    }
    
    protected void handleKey(boolean pressed, int keyCode)
    {
        if (pressed)
        {
            try
            {
                if (keyCode == -6 || keyCode == -7)
                {
                    requestExit();
                }
                else
                {
                    pendingAction = getGameAction(keyCode);
                }
            }
            catch (IllegalArgumentException ex)
            {
                // getGameAction rejects codes that are not valid keys; these are treated as FIRE
                // (8).
                pendingAction = 8;
            }
        }
    }
    
    protected void update()
    {
        int result = mapper.processAction(pendingAction);
        // Cleared so that each press is handled only once.
        pendingAction = 0;
        if (result > 0)
        {
            finish(result);
        }
    }
}
