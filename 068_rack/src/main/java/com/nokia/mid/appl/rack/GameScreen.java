/*
 * Game canvas that builds a board, an Opponent, two Walkers, two Switches and a Scoreboard and
 * registers them as components. handleKey turns key presses into a queued steering direction and a
 * latched action press, and update applies these to the positive walker each frame, then moves the
 * opponent toward the walkers chosen by the scoreboard lanes. selectSide scores a point, plays a
 * sound and sets the switches; when scoring returns true, exitFlag is set, and the back action
 * then ends the game.
 */
package com.nokia.mid.appl.rack;

import java.io.DataInputStream;
import java.io.IOException;

public class GameScreen extends BaseCanvas
{
    private static final int FAST_DELAY = 30;
    private static final int SLOW_DELAY = 4;
    public static final int DIR_POSITIVE = 1;
    public static final int DIR_NEGATIVE = -1;
    public static final int STEP_POSITIVE = 1;
    public static final int STEP_NEGATIVE = -1;
    private BoardLayout board;
    private Opponent cursor;
    private Walker positiveWalker;
    private Walker negativeWalker;
    private Switch positiveSwitch;
    private Switch negativeSwitch;
    private Scoreboard scoreboard;
    private int queuedDir;
    private int heldDir;
    private boolean keyLatched;
    private boolean keyHeld;
    
    public GameScreen(ExitListener listener, int level, DataInputStream stateStream)
    {
        // The delay is a placeholder; it is set below once mode is known, since loadState may
        // change mode.
        super(listener, 0);
        initLevel(level);
        if (stateStream != null)
        {
            try
            {
                loadState(stateStream);
            }
            catch (IOException ex)
            {
                // A failed restore rebuilds the level from scratch.
                initLevel(level);
            }
        }
        
        // Mode 1 sleeps 30 ms per frame; every other mode sleeps 4 ms.
        frameDelay = mode == 1 ? FAST_DELAY : SLOW_DELAY;
    }
    
    public int getPrimaryLane()
    {
        return scoreboard.primaryLane;
    }
    
    public int getSecondaryLane()
    {
        return scoreboard.secondaryLane;
    }
    
    public void selectSide(int dir)
    {
        // scorePoint's result becomes exitFlag; on true, the walker on that side and the
        // scoreboard switch to blinking every 3 frames.
        exitFlag = scoreboard.scorePoint(dir);
        if (exitFlag)
        {
            getWalker(dir).restart(3);
            scoreboard.restart(3);
        }
        if (dir == 1)
        {
            playSound(exitFlag ? BaseCanvas.SOUND_4 : BaseCanvas.SOUND_2);
            positiveSwitch.activate(exitFlag);
            negativeSwitch.deactivate();
        }
        else
        {
            playSound(exitFlag ? BaseCanvas.SOUND_3 : BaseCanvas.SOUND_1);
            positiveSwitch.deactivate();
            negativeSwitch.activate(exitFlag);
        }
    }
    
    public Walker getWalker(int dir)
    {
        return dir == 1 ? positiveWalker : negativeWalker;
    }
    
    public void handleBack()
    {
        if (exitFlag)
        {
            requestExit();
        }
        else
        {
            cursor.reset(true);
        }
    }
    
    private void initLevel(int level)
    {
        board = new BoardLayout(height, width);
        cursor = new Opponent(this, board);
        positiveSwitch = new Switch(this, board, 1);
        negativeSwitch = new Switch(this, board, -1);
        scoreboard = new Scoreboard(board);
        mode = level;
        int offset;
        
        // A negative level gives a non-resumable run driven by PatternAnimation, which any key
        // exits. Zero or above is resumable, and the level is passed to the negative walker as its
        // offset.
        if (level < 0)
        {
            positiveWalker = new PatternAnimation(this, board, 1, level);
            offset = 1;
        }
        else
        {
            positiveWalker = new Walker(this, board, 1, 0);
            offset = level;
            resumable = true;
        }
        
        negativeWalker = new Walker(this, board, -1, offset);
        // The order matters: the cursor is drawn on top, and saved state is laid out in reverse of
        // this order.
        addComponent(cursor);
        addComponent(board);
        addComponent(positiveWalker);
        addComponent(negativeWalker);
        addComponent(positiveSwitch);
        addComponent(negativeSwitch);
        addComponent(scoreboard);
        // Level -1 starts from fixed scores of 20 and 13.
        if (level == -1)
        {
            scoreboard.scorePositive = 20;
            scoreboard.scoreNegative = 13;
        }
    }
    
    protected void handleKey(boolean pressed, int keyCode)
    {
        if (mode < 0)
        {
            requestExit();
            return;
        }
        
        int gameAction;
        switch (keyCode)
        {
            // Digit keys map to MIDP game actions: 4 and 6 act as UP (1), 7 and 9 as DOWN (6), and
            // # and * as FIRE (8).
            case '4':
            case '6':
                gameAction = 1;
                break;
            case '7':
            case '9':
                gameAction = 6;
                break;
            case '#':
            case '*':
                gameAction = 8;
                break;
            default:
                gameAction = getGameAction(keyCode);
                break;
        }
        
        switch (gameAction)
        {
            case 1:
                // UP steers in the -1 direction and DOWN in +1; releasing either clears the held
                // direction.
                heldDir = pressed ? -1 : 0;
                break;
            case 6:
                heldDir = pressed ? 1 : 0;
                break;
            case 8:
                keyHeld = pressed;
                break;
        }
        
        if (!keyLatched)
        {
            // The latch keeps a FIRE press that is released before the next frame, so a short tap
            // still triggers one swing.
            keyLatched = keyHeld;
        }
        
        if (queuedDir == 0)
        {
            // A queued direction is replaced only once used, so a tap between frames is not lost.
            queuedDir = heldDir;
        }
    }
    
    protected void update()
    {
        if (keyLatched)
        {
            positiveWalker.swing(cursor);
            // Re-arming from keyHeld makes a held key swing on every frame.
            keyLatched = keyHeld;
        }
        
        positiveWalker.steer(cursor, queuedDir);
        // After the queued direction is used, the next frame gets whatever is currently held.
        queuedDir = heldDir;
        negativeWalker.steer(cursor, 0);
        cursor.move(getWalker(scoreboard.primaryLane), getWalker(scoreboard.secondaryLane));
    }
    
    public void stepSwitches()
    {
        positiveSwitch.tick();
        negativeSwitch.tick();
    }
    
    public void resetScoreboard()
    {
        scoreboard.resetScore();
    }
}
