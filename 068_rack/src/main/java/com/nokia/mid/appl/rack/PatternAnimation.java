package com.nokia.mid.appl.rack;

public class PatternAnimation extends Walker
{
    
    private static final int PRIMARY_MIN = 5;
    private static final int PRIMARY_MAX = 4;
    
    private static final byte[] STEP_WIDTHS =
    {
        6, 13, 15, 15, 6
    };
    private static final int SECONDARY_MIN = 21;
    private static final int SECONDARY_MAX = 23;
    
    private static final byte[] FRAME_BITS =
    {
        (byte)0xFF, 0x03, 0x19, (byte)0xA5, (byte)0xA5, (byte)0xA5, 0x19,
        0x01, 0x19, (byte)0xA5, (byte)0xA5, (byte)0xA5, 0x19,
        0x01, 0x19, (byte)0xA5, (byte)0xA5, (byte)0xA5, 0x19, 0x03,
        (byte)0xFF, (byte)0xFF, 0x00, 0x63, (byte)0x94, (byte)0x94, (byte)0x94, 0x63,
        0x00, 0x63, (byte)0x94, (byte)0x94, (byte)0x94, 0x63,
        0x00, 0x63, (byte)0x94, (byte)0x94, (byte)0x94, 0x63,
        0x00, (byte)0xFF, 0x7F, 0x60, 0x4C, 0x52, 0x52, 0x52, 0x4C, 0x40, 0x4C, 0x52,
        0x52, 0x52, 0x4C, 0x40, 0x4C, 0x52, 0x52, 0x52, 0x4C, 0x60,
        (byte)0x7F
    };
    
    private static final byte[] CELL_BITS =
    {
        (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF,
        (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF,
        (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF,
        (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF,
        (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0x7F, (byte)0x7F, (byte)0x7F,
        (byte)0x7F, (byte)0x7F, (byte)0x7F, (byte)0x7F, (byte)0x7F, (byte)0x7F, (byte)0x7F, (byte)0x7F, (byte)0x7F,
        (byte)0x7F, (byte)0x7F, (byte)0x7F, (byte)0x7F, (byte)0x7F, (byte)0x7F, (byte)0x7F, (byte)0x7F, (byte)0x7F
    };
    
    /** The movement patterns, selected by mode. */
    private static final String PATTERNS[] =
    {
        "==hC+==Br=-==<<.",
        "==ibc========x",
        "==bh2<=<=>=>>=<R!========x",
        "==bhC+==>>>>R-==<<<2!========x"
    };
    /** The current pattern to use. */
    private String pattern; 
    /** The current position within the pattern. */
    private int position;
    /** The mode that selected the pattern. */
    private int mode;
    
    /** The primary state sprite. */
    private BitmapSprite primaryState;
    /** The secondary state sprite. */
    private BitmapSprite secondaryState;
    /** Ticks left before the state sprites are hidden again. */
    private int holdCounter;

    /**
     * Constructs a PatternAnimation.
     * 
     * @param aApplication The application.
     * @param aLayout The layout.
     * @param aLane The current lane.
     * @param aMode The pattern mode (-1 to -4).
     */    
    public PatternAnimation(GameScreen aApplication, BoardLayout aLayout, int aLane, int aMode)
    {
        super(aApplication, aLayout, aLane, aMode);
        // Mode -1 picks pattern 0 and mode -4 picks pattern 3. Any mode outside -1..-4 makes this
        // index throw.
        this.pattern = PATTERNS[-aMode - 1];
        mode = aMode;
        secondaryState = new BitmapSprite(FRAME_BITS, CELL_BITS, -1, 25, 22, SECONDARY_MIN, SECONDARY_MAX, 0);
        primaryState = new BitmapSprite(STEP_WIDTHS, null ,-1, 27, 24, PRIMARY_MIN, PRIMARY_MAX, 0);
        ((BaseCanvas)canvas).addComponent(primaryState);
        ((BaseCanvas)canvas).addComponent(secondaryState);
        // Only mode -1 starts with the secondary sprite hidden; modes -2 to -4 show it from the
        // start.
        if (mode > -2)
        {
            secondaryState.visible = false;
        }
        primaryState.visible = false;
    }
    
    /**
     * Moves the pattern animation while the pattern holds
     * the symbol 'h'.
     * 
     * @param aLookahead passed on to the walker.
     */
    protected void step(int aLookahead)
    {
        // The walker steps only while the pattern sits on 'h'; at any other symbol this call does
        // nothing.
        if (pattern.charAt(position) == 'h')
        {
            position++;
            super.step(aLookahead);
            if (mode < -1)
            {
                primaryState.visible = true;
                primaryState.setPosition(27, 39);
                // A holdCounter of 5 keeps the sprite up for four more decode calls, and the fifth
                // call hides it.
                holdCounter = 5;
            }
        }
    }

    /**
     * Advances the pattern past 'r', 'R' and 'C' symbols.
     * 
     * @param aMotion The motion to match.
     */
    protected boolean matches(Motion aMotion)
    {
        char c = pattern.charAt(position);
        if (c == 'r' || c == 'R' || c == 'C')
        {
            if (mode == -4)
            {
                primaryState.visible = true;
                primaryState.setPosition(27, 39);
                holdCounter = 5;
            }
            position++;
        }
        // The walker's own matching runs whether or not a symbol was consumed above.
        return super.matches(aMotion);
    }
    
    /**
     * Handles the '+' and '-' symbols by letting the opponent
     * choose a move in that direction.
     * 
     * @param aOpponent the opponent.
     * @param aCorner corner reached.
     * @param aRow row at which the corner is reached.
     */
    protected void emitSymbol(Opponent aOpponent, int aCorner, int aRow)
    {
        char c = pattern.charAt(position);
        if (c == '+' || c == '-')
        {
            // '+' gives 1, '-' gives -1
            int turn = 44 - c;
            // The position advances even when chooseMove refuses the move, whether one is already
            // pending or the target is out of bounds.
            position++;
            if (mode == -4)
            {
                if (c == '+')
                {
                    primaryState.setPosition(27, 34);
                }
                else
                {
                    primaryState.setPosition(27, 29);
                }
                holdCounter = 5;
            }
            aOpponent.chooseMove(turn, -super.position.posY, 0, symbolWidth, 7);
        }
    }
    
    /**
     * Signals advance on unit of time. Performs the behaviour
     * for the current pattern position and updates the state
     * sprites.
     * 
     * @param aOpponent the opponent.
     * @param aFrame the new animation frame (0..5).
     */    
    protected int decode(Opponent aOpponent, int aFrame)
    {
        // Hiding clears both sprites, including a secondary sprite shown by 'R' or by the mode at
        // start.
        if (holdCounter > 1)
        {
            holdCounter--;
        }
        else if (holdCounter == 1)
        {
            holdCounter = 0;
            primaryState.visible = false;
            secondaryState.visible = false;
        }
        
        // The symbol is read before the switch, so the frame-5 check below sees it as it was at
        // the start of this tick. Every pattern ends in 'x' or '.', and neither advances, so
        // position never runs past the end. Symbols without a case here are consumed by step,
        // matches and emitSymbol.
        char c = pattern.charAt(position);
        switch (c)
        {
        case '!':
            // wait for the opponent's ready signal
            if (aOpponent.consumeReady())
            {
                position++;
            }
            break;
        
        case 'i':
            primaryState.setPosition(27, 29);
            primaryState.visible = true;
            // move back until halfway through the row step
            if (super.position.velX < layout.rowStep / 2)
            {
                // For example, a rowStep of 47 keeps moving back until velX reaches 23.
                move(-stepSize);
            }
            else
            {
                position++;
            }
            break;
            
        case 'x':
            ((BaseCanvas)canvas).requestExit();
            break;
            
        case '2':
            // advance on odd frames only
            if ((aFrame & 1) != 0)
            {
                position++;
            }
            break;

        case 'b':
            primaryState.setPosition(27, 34);
            // lane >> 1 is an arithmetic shift: lanes 2 and 3 give 1, and lane -1 stays -1.
            if (selectSide(lane >> 1))
            {
                position++;
            }
            break;

        case 'B':
            if (selectSide(lane))
            {
                position++;
            }
            break;
            
        case 'c':
            primaryState.setPosition(27, 29);
            if (selectSide(0))
            {
                position++;
            }
            break;

        case '=':
            if (mode < -2 && position == 2)
            {
                secondaryState.visible = true;
            }
        // '=' has no break, so it also runs the move below with a step of 0 and advances.
        case '<': case '>':
            // '<' moves by -1, '=' by 0, '>' by 1
            move(c - '=');
            position++;
            break;
        }
        
        // Only frame 5 reports a result: 4 while on 'r', 2 while on 'R', and 0 otherwise. These
        // symbols wait here until matches consumes them.
        if (aFrame == 5)
        {
            if (c == 'r')
            {
                return 4;
            }
            else if (c == 'R')
            {
                secondaryState.visible = true;
                if (mode == -3)
                {
                    primaryState.visible = true;
                    primaryState.setPosition(27, 39);
                    holdCounter = 5;
                }
                return 2;
            }
            else
            {
                return 0;
            }
        }
        else
        {
            return 0;
        }
    }
}
