package com.nokia.mid.appl.rack;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

public class Opponent extends BitmapSprite
{
    
    /** One-in-N chance of a random deflection after a hit. */
    private static final int SPECIAL_ODDS = 80;
    /** Inactive. */
    private static final int PHASE_IDLE = 0;
    /** Following the starting walker. */
    private static final int PHASE_START = 1;
    /** Ready signal pending. */
    private static final int PHASE_READY = 2;
    
    private static final int SLOT_ZERO = 0;
    private static final int SLOT_ONE = 1;
    private static final int SLOT_TWO = 2;
    private static final int SLOT_THREE = 3;
    private static final int SLOT_FOUR = 4;
    private static final int SLOT_FIVE = 5;
    
    private static final int CHOICE_ONE = 1;
    private static final int CHOICE_TWO = 2;
    
    private static final int STEP_MIN = 2;
    private static final int STEP_MAX = 2;
    private static final int LIMIT_LOW = 5;
    private static final int LIMIT_HIGH = 5;
    /** The number of hits before a speed-up. */
    private static final int MOVE_LIMIT = 10;
    /** The random number source. */
    private Random random = new Random();
    /** The application (main) object. */
    private GameScreen game;
    /** The board layout. */
    private BoardLayout layout;
    /** The current motion. */
    public Motion motion;
    /** The current phase. */
    private int phase2;
    /** The pending launch direction. */
    private int pendingMove;
    /** Number of hits at the current speed. */
    private int moveCounter;
    
    /**
     * Constructs an Opponent.
     * 
     * @param aCanvas The application.
     * @param aLayout The layout.
     */
    public Opponent(GameScreen aCanvas, BoardLayout aLayout)
    {
        super(SHAPE_A, SHAPE_B, -1, 0, 0, LIMIT_LOW, LIMIT_HIGH, 0);
        game = aCanvas;
        layout = aLayout;
        offsetY = layout.topRow - 2 - 1;
        offsetX = layout.midColumn - 2;
        motion = new Motion();
        reset(true);
    }
    
    /**
     * Finds out the motion.
     * 
     * @return CHOICE_ONE or CHOICE_TWO
     */
    public int getDirection()
    {
        // A velY of zero counts as CHOICE_TWO.
        return (motion.velY < 0) ? CHOICE_ONE : CHOICE_TWO;
    }
    
    /**
     * Resets the opponent.
     * 
     * @param aEnabled true to enable, false to disable and reset.
     */
    public void reset(boolean aEnabled)
    {
        // Enabling keeps moveCounter and pendingMove; only disabling clears them.
        if (aEnabled)
        {
            phase2 = PHASE_START;
            leadingRows = 1;
        }
        else
        {
            phase2 = PHASE_IDLE;
            moveCounter = 0;
            pendingMove = 0;
            leadingRows = 0;
        }
        position.reset();
        motion.reset();
        visible = aEnabled;
    }
    
    /**
     * Chooses a pending move if none is pending yet and the
     * resulting position stays within the bounds.
     * 
     * @param aMove move direction, 0 for a random one.
     * @param aSpeed the current speed to use.
     * @param aBoundLow the lower bound for the move (non-inclusive).
     * @param aX the current position.
     * @param aBoundHigh the upper bound for the move (non-inclusive).
     * @return the pending move, or zero if one was already pending.
     */
    public int chooseMove(int aMove, int aSpeed, int aBoundLow, int aX, int aBoundHigh)
    {
        if (pendingMove == 0)
        {
            if (aMove == 0)
            {
                // random value in -1..1
                aMove = random.nextInt();
                // For example, nextInt 7 gives 7 % 3 - 1 = 0.
                aMove = (aMove < 0 ? -aMove : aMove) % 3 - 1;
            }
            aMove *= aSpeed;
            aX = aX + aMove;
            // Bounds are exclusive. From 5 with move 1 and speed 2, the target 7 is rejected
            // against a high bound of 7, which leaves nothing pending and returns 0.
            if (aBoundLow < aX && aX < aBoundHigh)
            {
                pendingMove = aMove;
            }
            return pendingMove;
        }
        else
        {
            return 0;
        }
    }
    
    /**
     * Finds out if a ready signal is pending and consumes it.
     * 
     * @return <code>true</code> if the signal was pending.
     */
    public boolean consumeReady()
    {
        // Phase 4 is set in advance after a pending move is committed in the target window.
        // Consuming it drops the opponent to idle.
        if (phase2 == 4)
        {
            phase2 = PHASE_IDLE;
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Advances the opponent one step, handling hits with the
     * given walkers and the board ends.
     * 
     * @param aUpID the walker the opponent starts from.
     * @param aDownID the walker to hit.
     */
    protected final void advance(Walker aUpID, Walker aDownID)
    {
        if (phase2 == PHASE_IDLE)
        {
            return;
        }
        if (phase2 == PHASE_START)
        {
            position.copyFrom(aUpID.position);
            // While starting, the opponent tracks the starting walker on each call. It is pulled
            // back by the span on its side, less 1 or 2 depending on direction.
            position.accelerateX(-(layout.spanFor(position.velY) - ((position.velY > 0) ? 1 : 2)));
            if (collidesWith(aUpID))
            {
                ((BaseCanvas) game).playSound(0);
                aUpID.matches(motion);
                phase2 = 3;
            }
            return;
        }

        // velX and posX are step counts. The loop moves one unit of each at a time and tests for
        // collision before every unit, so a hit part-way along is not skipped.
        int x = motion.velX;
        int y = motion.posX;
        int move = 0;
        while (true)
        {
            if (collidesWith(aDownID))
            {
                ((BaseCanvas) game).playSound(0);
                if (aDownID.matches(motion))
                {
                    phase2 = PHASE_READY;
                }
                else
                {
                    phase2 = 3;
                    // Every tenth unmatched hit triggers a speed-up and restarts the count.
                    if (++moveCounter == MOVE_LIMIT)
                    {
                        moveCounter = 0;
                        game.speedUp();
                    }
                    // nextInt() % 80 lies in -79..79, so zero comes up about once in 80. This
                    // never happens at level 0.
                    if (((BaseCanvas) game).level > 0 && random.nextInt() % SPECIAL_ODDS == 0)
                    {
                        phase2 = 5;
                    }
                }
                leadingRows = 1;
                game.handleHit();
                return;
            }
            if (x == 0 && y == 0)
            {
                return;
            }
            if (x != 0)
            {
                position.accelerateX(motion.velY * position.velY);
                x--;
            }
            if (y != 0)
            {
                position.shiftPosX(motion.posY * position.posY);
                y--;
            }

            // Near the end, where velX is at most lookahead, a ready opponent leaves. A phase-5
            // opponent instead commits a random move and zeroes the step counts, so the loop
            // returns on a later pass.
            if (position.velX <= layout.lookahead)
            {
                if (phase2 == PHASE_READY)
                {
                    layout.reset();
                    move = position.velY;
                }
                else if (phase2 == 5)
                {
                    layout.reset();
                    commitPendingMove();
                    x = 0;
                    y = 0;
                    phase2 = 3;
                }
            }
            else if (position.velX > layout.spanFor(-position.velY) + LIMIT_LOW)
            {
                move = -position.velY;
            }
            else if (position.posX > layout.leftWidth + STEP_MIN - 1)
            {
                move = -motion.velY;
            }
            // Any nonzero move ends the walk and hands the side choice on below.
            if (move != 0)
            {
                break;
            }
            if (phase2 != PHASE_READY)
            {
                leadingRows = layout.zoneOf(position.velX, position.velY);
                if (leadingRows == 0)
                {
                    // A pending move is committed only in the target window while moving in
                    // motion's direction, which moves the phase to 4. The wrong direction sets the
                    // zone back to 1.
                    if (position.velY == motion.velY)
                    {
                        if (phase2 == 3)
                        {
                            commitPendingMove();
                            phase2 = 4;
                        }
                    }
                    else
                    {
                        leadingRows = 1;
                    }
                }
            }
        }
        // This must be tested before reset(false), which clears phase2.
        if (phase2 == 4)
        {
            move = -move;
        }
        reset(false);
        game.selectSide(move);
    }
    
    /**
     * Launches the other walker with the pending move, if any.
     */
    private void commitPendingMove()
    {
        ((BaseCanvas) game).playSound(0);
        if (phase2 == 5)
        {
            // random direction, -1 or 1
            pendingMove = random.nextInt();
            // Bit 1 of the random value picks the direction: set gives 2 - 1 = 1, and clear gives
            // -1.
            pendingMove = ((pendingMove & CHOICE_TWO) - 1);
        }
        if (pendingMove != 0)
        {
            Walker walker = game.getWalker(-game.getSecondaryLane());
            walker.launch(motion, pendingMove);
            // The move is cleared after launch so that chooseMove can accept a new one.
            pendingMove = 0;
        }
    }
    
    /* (non-Javadoc)
     * @see com.nokia.mid.appl.rack.BitmapSprite#loadState(java.io.DataInputStream)
     */
    public void loadState(DataInputStream aStream) throws IOException
    {
        // The field order must match saveState exactly. Any change makes earlier saved data read
        // back into the wrong fields.
        super.loadState(aStream);
        phase2 = aStream.readInt();
        pendingMove = aStream.readInt();
        moveCounter = aStream.readInt();
        motion.readState(aStream);
    }

    /* (non-Javadoc)
     * @see com.nokia.mid.appl.rack.BitmapSprite#saveState(java.io.DataOutputStream)
     */
    public void saveState(DataOutputStream aStream) throws IOException
    {
        super.saveState(aStream);
        aStream.writeInt(phase2);
        aStream.writeInt(pendingMove);
        aStream.writeInt(moveCounter);
        motion.writeState(aStream);        
    }

    /** The sprite shape. */
    private static final byte[] SHAPE_A =
    {
        0x00, 0x04, 0x0E, 0x04, 0x00, 0x00, 0x0C, 0x1A, 0x1E, 0x0C,
        0x0E, 0x1D, 0x1F, 0x1F, 0x0E
    }; 

    /** The sprite mask. */
    private static final byte[] SHAPE_B =
    {
        0x00, 0x04, 0x0E, 0x04, 0x00, 0x00, 0x0C, 0x1E, 0x1E, 0x0C,
        0x0E, 0x1F, 0x1F, 0x1F, 0x0E
    }; 
}
