/*
 * Runs the backgammon board screen, turning key presses and timer ticks into state changes and
 * outgoing messages, and repainting the board from the game state. Each redraw first applies the
 * game's pending moves to the board model and advances the screen state, then paints in layers:
 * board, checkers, dice, counts, hints, score bar and status text. The animation ticker flips a
 * blink flag that drives flashing text and alternating move highlights. A second, pause ticker
 * keeps the dice in their large form until it fires or a key is pressed. Key handling and move
 * selection are synchronized on the screen because they share the state and pending move.
 */
package com.nokia.mid.appl.backgammon;

import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

class BoardScreen extends BaseScreen
	implements
		KeyListenerIface,
		TimerListener,
		ActionListenerIface
{
    private GameCanvas canvas;
    /**
     * Supplies the image pixel data and the layout table used for every drawing step.
     */
    private BoardModel board;

    /**
     * Repeating ticker that toggles blinkOn; it is the only timer dispose() stops.
     */
    private Ticker animTimer;
    /**
     * Set only while a pause is running; setPauseTimer(false) stops it and sets it back to null.
     */
    private Ticker pauseTimer;
    /**
     * Receives every outgoing message; handleKey and onTimer post through it.
     */
    private Notifier notifier;

    // Graphics context
    private Graphics graphics;

    // The game logic class
    private GameState game;

    /**
     * Pixel positions and sizes from the board model, read by index in all drawing methods.
     */
    private int[] layout;

    private Font font;

    private Display display;

    // Current state
    private int state;

    /**
     * Move stored by selectMove or selectAlternateMove and posted on the next key press in a
     * confirm state.
     */
    private MoveState pendingMove;

    // Current dice values
    private byte[] dice;

    // Toggles when animating stuff
    private boolean blinkOn;

    // True if key input is allowed
    private boolean active;

    // True while the dice are shown in their large form
    private boolean paused;

    // States
    private static final int STATE_WAIT_ROLL         = 0;
    /**
     * Key presses move ROLL_READY to NO_MOVES and NO_MOVES to WAIT_MOVE; both confirm states
     * return to WAIT_MOVE after posting the pending move.
     */
    private static final int STATE_ROLL_READY        = 1;
    private static final int STATE_NO_MOVES          = 2;
    private static final int STATE_CONFIRM_ALT_MOVE  = 3;
    private static final int STATE_CONFIRM_STD_MOVE  = 4;
    private static final int STATE_WAIT_MOVE         = 5;
    private static final int STATE_GAME_FINISHED     = 6;

    /**
     * Sets the state before updateState(), which may advance it at once and start the pause timer
     * if the game already has dice. updateState() does not touch the board model or graphics, so
     * it can run before they are created.
     */
    public BoardScreen( String title, GameState game, Notifier notifier, Display display, boolean autoRoll ) throws GameException
    {
        super( title );

        canvas = new GameCanvas( this );

        attachCanvas( canvas );

        this.game = game;
        this.notifier = notifier;
        // 375 is the tick interval; the pause ticker passes false here and an interval of 1500.
        animTimer = new Ticker( this, 375L, true );

        font = Font.getFont( 
        	Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL );

        this.display = display;
        // Both dice at -1 mean no roll yet; updateState and drawDiceFaces skip the dice while
        // either value is -1.
        this.dice = new byte[] { -1, -1 };

        // With autoRoll the screen starts in WAIT_MOVE and skips the wait for a roll.
        state = autoRoll ? STATE_WAIT_MOVE : STATE_WAIT_ROLL;
        updateState();

        graphics = canvas.getGraphics();

        board = BoardModel.create();
        
        layout = board.getLayout();

        animTimer.start();

        setActive( true );
    }

    public void onShow()
    {
    }

    public void onHide()
    {
    }

    /**
     * Key input is ignored while this is false; it is cleared when the menu or options message is
     * posted.
     */
    public synchronized void setActive( boolean active )
    {
        this.active = active;
    }

    /**
     * An animation tick flips the blink flag and posts message 54. A pause tick calls
     * setPauseTimer(false), which ends the large dice view.
     */
    public void onTimer( Ticker timer )
    {
        if ( timer == animTimer ) {
            blinkOn = !blinkOn;
            notifier.postMessage( 54, true );
        } else if ( timer == pauseTimer ) {
            setPauseTimer( false );
        }
    }

    /**
     * The game's pending moves come as pairs: a Long move followed by a Byte blot. The loop
     * increments cnt twice per pass, so a size of 4 reads indices 0 and 1, then 2 and 3.
     */
    public void redraw() throws GameException
    {
        Vector vector = game.getPendingMoves();

        updateState();

        if ( vector.size() > 0 ) {
            // Entries come in pairs: move, then blot
            for ( int cnt = 0; cnt < vector.size(); cnt++ ) {
                long move = ((Long) vector.elementAt( cnt++ )).longValue();
                byte  blot = ((Byte) vector.elementAt( cnt )).byteValue();

                board.applyMove( move, blot );
            }
        }

        // The model and state are updated even when another screen is shown; only painting is
        // skipped.
        if ( display.getCurrent() == canvas ) {
            drawEmptyBoard();
            drawCheckers();

            // When paused, the large dice are painted after the hints so they sit on top of the
            // board.
            if ( !paused ) {
                drawDiceFaces();
            }

            drawDice();
            drawMoveHints();

            if ( paused ) {
                drawDiceFaces();
            }

            drawProgress();
            drawStatusText();

            canvas.flushGraphics();
        }
    }

    /**
     * After this the animation ticker no longer matches any tick in onTimer.
     */
    public void dispose()
    {
        animTimer.stop();
        animTimer = null;
    }

    /**
     * Cursor value 3 is set before the move is stored; the next key press in handleKey posts the
     * move.
     */
    public synchronized void selectMove( MoveState MoveState )
    {
        game.setCursor( (byte)3 );

        pendingMove = MoveState;

        state = STATE_CONFIRM_STD_MOVE;
    }

    /**
     * Same as selectMove, but leaves the cursor unchanged and uses the alternate confirm state.
     */
    public synchronized void selectAlternateMove( MoveState MoveState )
    {
        pendingMove = MoveState;

        state = STATE_CONFIRM_ALT_MOVE;
    }

    /**
     * keyCode is not used; only the paused flag is cleared.
     */
    public void clearPause( int keyCode )
    {
        if ( paused ) {
            paused = false;
        }
    }

    public void handleKey( int keyCode )
    {
        int action;

        synchronized ( this ) {
            // Any key first cancels a running pause, even when input is inactive.
            setPauseTimer( false );

            if ( active ) {
                switch ( state ) {
                    case STATE_ROLL_READY:
                        state = STATE_NO_MOVES;
                        break;
                    case STATE_NO_MOVES:
                        state = STATE_WAIT_MOVE;
                        notifier.postMessage( 66, true );
                        break;
                    case STATE_CONFIRM_STD_MOVE:
                        state = STATE_WAIT_MOVE;
                        notifier.postMessage( pendingMove, true );
                        break;
                    case STATE_CONFIRM_ALT_MOVE:
                        state = STATE_WAIT_MOVE;
                        notifier.postMessage( pendingMove, true );
                        break;
                    case STATE_WAIT_MOVE:

                        int gameAction;
                        int[] move;

                        try {
                            // A mapping failure is reported as message 84 with the exception, and
                            // the key is then dropped.
                            action = mapKey( keyCode );
                        } catch ( GameException e ) {
                            notifier.postMessage( 84, e, false );
                            return;
                        }

                        // Action codes come from mapKey: 1 from key -7, 5 from key -5, 6 from key
                        // '0', 7 from key -6, and 0 for anything else.
                        switch ( action ) {

                            case 1:     // system menu
                                setActive( false );
                                notifier.postMessage( 74, true );
                                break;

                            case 5:     // confirm
                                notifier.postMessage( 94, true );
                                break;

                            case 6:     // pause
                                // No timer is started here, so the large dice stay until the next
                                // key press runs setPauseTimer(false).
                                paused = true;
                                break;

                            case 7:     // options
                                setActive( false );
                                notifier.postMessage( 77, new Integer( 78 ), true );
                                break;

                            default:
                                // Keys with no special action are forwarded as a MoveState of type
                                // 64 that carries both the raw key code and the canvas game
                                // action.
                                gameAction = canvas.getGameAction( keyCode );

                                move = new int[] { keyCode, gameAction };
                                MoveState keyMove = new MoveState( 64, move );
                                notifier.postMessage( keyMove, false );
                                break;
                        }
                        break;

                    case STATE_GAME_FINISHED:
                        notifier.postMessage( 79, true );
                        break;
                }
            }
        }
    }

    /**
     * Advances the state from the game phase. WAIT_ROLL goes to NO_MOVES in phase 4 when both the
     * primary and secondary counts are 2, and to ROLL_READY otherwise in phase 4. WAIT_MOVE goes
     * to GAME_FINISHED in phase 7. Other states change only through key presses.
     */
    private void updateState() throws GameException
    {
        byte[] newDice;
        int phase;

        phase = game.getPhase();

        switch ( state ) {

            case STATE_WAIT_ROLL:

                if ( phase == 4 ) {
                    if ( game.getPrimaryCount() == 2 && game.getSecondaryCount() == 2 ) {
                        state = STATE_NO_MOVES;
                    } else {
                        state = STATE_ROLL_READY;
                    }
                }
                break;

            case STATE_WAIT_MOVE:

                switch ( phase ) {
                    case 7:
                        state = STATE_GAME_FINISHED;
                        break;
                }
                break;
        }

        // Dice are not refreshed in ROLL_READY or in phase 2.
        if ( state != STATE_ROLL_READY && phase != 2 ) {
            newDice = game.getDice();

            // The arrays are compared by reference, not by content. Starting from {-1,-1}, a
            // returned array holding {3,5} starts the pause and becomes the cached dice.
            if ( newDice != dice && newDice[0] != -1 && newDice[1] != -1 ) {
                setPauseTimer( true );
                dice = newDice;
            }
        }
    }

    /**
     * Returns 0 when the key has no special meaning. Key -5 maps to confirm only when the game
     * allows it; otherwise it falls through as an ordinary key.
     */
    private int mapKey( int keyCode ) throws GameException
    {
        int action = 0;

        if ( action == 0 ) {
            switch ( keyCode ) {
                case 48:    // '0'
                    action = 6;
                    break;
            }
        }
        if ( action == 0 ) {
            switch ( keyCode ) {
                case -7:
                    action = 1;
                    break;
                case -6:
                    action = 7;
                    break;
                case -5:
                    if ( game.canConfirm() ) {
                        action = 5;
                        break;
                    }
                    break;
            }
        }
        return action;
    }

    /**
     * Draws a bar up to 120 pixels wide, right-aligned at x 124, showing the opponent's share of
     * the total score. With a player score of 3 and an opponent score of 1, the width is 120*1/4 =
     * 30, spanning x 94 to 124. If both scores are zero, the division throws ArithmeticException.
     */
    private void drawProgress() throws GameException
    {
        int width;
        int y = 90;
        int maxWidth = 120;
        int height = 3;

        int playerScore = game.getPlayerScore();
        int opponentScore = game.getOpponentScore();

        width = (maxWidth * opponentScore) / (playerScore + opponentScore);
        graphics.setColor( 0xff, 0xff, 0xff );
        graphics.fillRect( 124 - width, y, width, height );

        graphics.setColor( 0xe6, 0x00, 0x00 );
        // A red mark 2 pixels wide at x 63 shows the halfway point.
        graphics.fillRect( 128 / 2 - 1, y, 2, height );
    }

    /**
     * Draws the number of checkers on bar points 25 (top) and 24 (bottom) when more than one is
     * present. The number is centred in the bar width layout[6]; two digits take two digit widths
     * plus the gap layout[30].
     */
    private void drawDice() throws GameException
    {
        byte count;
        int x, y;
        
        count = game.getPointCount( 25 );

        if ( count > 1 ) {
            y = layout[27];

            if ( count > 9 ) {
                x = layout[1] + (layout[6] - (layout[24] + layout[24] + layout[30])) / 2;
            } else {
                x = layout[1] + (layout[6] - layout[24]) / 2;
            }
            drawCheckerCount( graphics, count, x, y );
        }

        count = game.getPointCount( 24 );

        if ( count > 1 ) {
            y = layout[20] - layout[27] - layout[25];

            if ( count > 9 ) {
                x = layout[1] + (layout[6] - (layout[24] + layout[24] + layout[30])) / 2;
            } else {
                x = layout[1] + (layout[6] - layout[24]) / 2;
            }
            drawCheckerCount( graphics, count, x, y );
        }
    }

    /**
     * A count above 9 draws digit image 3 (a 1) followed by the units digit. For 12 that is image
     * 3, then image 4, placed one digit width plus a gap to the right. A count of 7 draws only
     * image 9.
     */
    private void drawCheckerCount( Graphics g, byte count, int x, int y )
    {
        byte digitImage1;
        byte digitImage2;

        if ( count > 9 ) {
            digitImage1 = 3;
            digitImage2 = pieceIndex( (byte)(count - 10) );
        } else {
            digitImage1 = pieceIndex( count );
            digitImage2 = -1;
        }

        drawImage( g, digitImage1, x, y );

        if ( digitImage2 > -1 ) {
            drawImage( g, digitImage2, x + layout[24] + layout[30], y );
        }
    }

    /**
     * Digit images start at index 2, so digit d uses image 2+d.
     */
    private byte pieceIndex( byte digit1 )
    {
        return (byte) (2 + digit1);
    }

    /**
     * Shown only in WAIT_MOVE while the game can move. Phase 5 marks the selected point; phase 6
     * also marks the alternate point. Top-half points (12 to 23, and 25) use hint 12, or 17 when
     * an alternate exists. Bottom-half points (0 to 11, and 24) use 13 or 18. A selected point
     * above 25 leaves the hint at -1, which drawStack ignores.
     */
    private void drawMoveHints() throws GameException
    {
        int hintId = -1;
        int phase;
        boolean showMoves, showAlt;
        byte point;

        if ( state == STATE_WAIT_MOVE && game.canMove() ) {

            showMoves = showAlt = false;
            phase = game.getPhase();

            if ( phase == 5 ) {
                showMoves = true;
                showAlt = false;
            } else if ( phase == 6 ) {
                showMoves = true;
                showAlt = true;
            }

            if ( showMoves ) {

                point = game.getSelectedPoint();

                if ( point > 11 && point < 24 ) {
                    hintId = showAlt ? 17 : 12;
                } else if ( point < 12 ) {
                    hintId = showAlt ? 18 : 13;
                } else if ( point == 24 ) {
                    hintId = showAlt ? 18 : 13;
                } else if ( point == 25 ) {
                    hintId = showAlt ? 17 : 12;
                }

                drawStack( point, (byte)hintId );

                // Alternate hints are 14 for the top half, 15 for the bottom half and 16 for
                // points above 25.
                if ( showAlt ) {
                    point = game.getAlternatePoint();

                    if ( point > 11 && point < 24 ) {
                        hintId = 14;
                    } else if ( point < 12 ) {
                        hintId = 15;
                    } else if ( point == 24 ) {
                        hintId = 15;
                    } else if ( point == 25 ) {
                        hintId = 14;
                    } else if ( point > 25 ) {
                        hintId = 16;
                    }

                    drawStack( point, (byte)hintId );
                }
            }
        }
    }

    /**
     * Places a hint image just past the last checker drawn on a point. It returns early outside
     * phases 5 and 6, or when the hint is -1.
     */
    private void drawStack( byte pointId, byte hintImageId ) throws GameException
    {
        byte count;
        int phase;
        boolean topBar, bottomBar;
        int x = 0, y = 0;

        phase = game.getPhase();

        if ( phase == 5 ) {
            topBar = bottomBar = false;
        } else if ( phase == 6 ) {
            topBar = bottomBar = true;
        } else {
            return;
        }

        count = game.getPointCount( pointId );

        if ( hintImageId == -1 ) {
            return;
        }

        // The count is capped at 5 because drawPointCheckers never draws more than five images per
        // point.
        if ( count > 5 ) {
            count = 5;
        }

        // Top points run right to left from point 23, and points below 18 are shifted past the
        // bar. For point 20 with 3 checkers: x = layout[3] + (layout[4]-layout[17])/2 +
        // 3*layout[10], and y = layout[2] + 3*layout[5] + layout[11] + 2*layout[23].
        if ( pointId > 11 && pointId < 24 ) {
            x = layout[3] + (layout[4] - layout[17]) / 2 + (23 - pointId) * layout[10];

            if ( pointId < 18 ) {
                x += layout[6];
            }

            y = layout[2] + count * layout[5] + layout[11];

            if ( count > 1 ) {
                y += (count - 1) * layout[23];
            }
        } else if ( pointId < 12 ) {

            // Bottom points run left to right from point 0; points above 5 are shifted past the
            // bar, and y is measured up from the board height layout[20].
            x = layout[3] + (layout[4] - layout[17]) / 2 + pointId * layout[10];

            if ( pointId > 5 ) {
                x += layout[6];
            }

            y = layout[20] - layout[2] - count * layout[5] - layout[11] - layout[18];

            if ( count > 1 ) {
                y -= (count - 1) * layout[23];
            }
        } else if ( pointId == 24 ) {

            x = layout[1] + (layout[6] - layout[17]) / 2;
            y = layout[20] - layout[27] - layout[25] - layout[26] - layout[11] - layout[18];

            // In phase 5 the hint always steps one checker further out. In phase 6 it does so only
            // when a checker is on the bar.
            if ( !bottomBar || (bottomBar && count > 0) ) {
                y -= layout[5];
            }
        } else if ( pointId == 25 ) {

            x = layout[1] + (layout[6] - layout[17]) / 2;
            y = layout[27] + layout[25] + layout[26] + layout[11];

            if ( !topBar || (topBar && count > 0) ) {
                y += layout[5];
            }
        } else if ( pointId > 25 ) {

            // Points above 25 get a hint at the left edge, centred vertically.
            x = 0;
            y = (layout[20] - layout[18]) / 2;
        }

        drawImage( graphics, hintImageId, x, y );
    }

    /**
     * The dice are read from the game, not from the cached field, and nothing is drawn while
     * either value is -1. With a doubled game the top die uses player 1 images and the bottom die
     * player 2 images; otherwise both use the player whose turn it is.
     */
    private void drawDiceFaces() throws GameException
    {
        byte[] dice;
        byte player1, player2;
        byte topImageId;
        byte bottomImageId;
        boolean doubled;
        byte highlightImageId = 45;
        byte arrowImageId = 46;
        byte moveCode;
        int x, y;

        if ( state != STATE_ROLL_READY ) {
            dice = game.getDice();

            if ( dice[0] == -1 || dice[1] == -1 ) {
                return;
            }

            doubled = game.isDoubled();

            if ( doubled ) {
                player1 = 1;
                player2 = 2;
            } else {
                player1 = game.getTurn();
                player2 = player1;
            }

            topImageId = pieceImageId( dice[0], player1, paused );
            bottomImageId = pieceImageId( dice[1], player2, paused );

            // In phase 6 the blink flag alternates between the standard and alternate move codes,
            // so the two choices flash in turn.
            if ( game.getPhase() == 6 ) {

                if ( blinkOn ) {
                    moveCode = game.getMoveCode();
                } else {
                    moveCode = game.getAltMoveCode();
                }
            } else {
                moveCode = game.getMoveCode();
            }

            // The large dice are blank images 37 or 38, with pips drawn over them; the second die
            // sits layout[32]+layout[28] below the first.
            if ( paused ) {
                x = layout[33];
                y = layout[31];

                drawImage( graphics, topImageId, x, y );
                drawPips( graphics, x, y, dice[0], player1 );

                y = y + layout[32] + layout[28];

                drawImage( graphics, bottomImageId, x, y );
                drawPips( graphics, x, y, dice[1], player2 );

            } else {
                x = layout[14] + layout[21];
                y = layout[15] + layout[21];

                drawImage( graphics, topImageId, x, y );
                // Top die: code 0 adds a highlight only; codes 1, 3 and 4 add a highlight and an
                // arrow. The highlight is offset up and left by layout[21].
                if ( moveCode == 0 ) {
                    y = y - layout[21];
                    x = x - layout[21];
                    drawImage( graphics, highlightImageId, x, y );
                } else if ( moveCode == 3 || moveCode == 1 || moveCode == 4 ) {
                    y = y - layout[21];
                    x = x - layout[21];
                    drawImage( graphics, highlightImageId, x, y );
                    drawImage( graphics, arrowImageId, x + layout[12] / 2 + layout[21], y );
                }

                x = layout[14] + layout[21];
                y = layout[15] + layout[13] + layout[9] + layout[21] * 3;

                drawImage( graphics, bottomImageId, x, y );
                // Bottom die: code 3 adds a highlight only; codes 2 and 4 add a highlight and an
                // arrow. So code 4 marks both dice with arrows.
                if ( moveCode == 3 ) {
                    y = y - layout[21];
                    x = x - layout[21];
                    drawImage( graphics, highlightImageId, x, y );
                } else if ( moveCode == 2 || moveCode == 4 ) {
                    y = y - layout[21];
                    x = x - layout[21];
                    drawImage( graphics, highlightImageId, x, y );
                    drawImage( graphics, arrowImageId, x + layout[12] / 2 + layout[21], y );
                }
            }
        }
    }

    /**
     * Painted only while blinkOn is set, so each message flashes at the animation rate. The text
     * is centred in width layout[8] and height layout[15], and its top is held at no less than 5.
     * It is drawn on a pale green box with a black frame.
     */
    private void drawStatusText() throws GameException
    {
        String message;
        int x, y;
        int w, h;

        if ( !blinkOn ) {
            return;
        }

        switch ( state ) {
            case STATE_ROLL_READY:
                if ( game.getTurnState() == 2 ) {
                    message = TextResources.getText( 46 );
                } else {
                    message = TextResources.getText( 47 );
                }
                break;
            case STATE_NO_MOVES:
                byte scores[] = game.getScores();

                if ( scores[0] > scores[1] ) {
                    message = TextResources.getText( 41 );
                } else {
                    message = TextResources.getText( 45 );
                }
                break;
            case STATE_CONFIRM_ALT_MOVE:
                message = game.getTurn() == 1 ? 
                	TextResources.getText( 39 )
                	: TextResources.getText( 43 );
                break;
            case STATE_CONFIRM_STD_MOVE:
                message = TextResources.getText( 42 );
                break;
            case STATE_GAME_FINISHED:
                if ( game.isConfirmed() ) {
                    message = TextResources.getText( 40 );
                } else {
                    message = TextResources.getText( 44 );
                }
                break;

            default:
                message = null;
                break;
        }

        if ( message != null ) {

            w = font.stringWidth( message );
            h = font.getHeight();

            x = (layout[8] - w) / 2;
            y = (layout[15] - h) / 2;

            if ( y < 5 ) {
                y = 5;
            }

            graphics.setFont( font );
            graphics.setColor( 0xccffcc );
            graphics.fillRect( x - 2, y - 2, w + 4, h + 4 );
            graphics.setColor( 0x000000 );
            graphics.drawRect( x - 3, y - 3, w + 5, h + 5 );
            graphics.drawString( message, x, y, Graphics.TOP | Graphics.LEFT );
        }
    }

    /**
     * Draws four quarters of six points each: 0 and 18 are the outer quarters, 12 and 18 the top
     * ones. Each bar point shows a single checker image whatever its count; drawDice adds the
     * number when more than one is present. Any failure is rethrown as a GameException tagged with
     * the method name.
     */
    private void drawCheckers() throws GameException
    {
        try {
            drawPointCheckers( graphics, 0, false, true );
            drawPointCheckers( graphics, 6, false, false );

            drawPointCheckers( graphics, 12, true, false );
            drawPointCheckers( graphics, 18, true, true );

            // Checkers on the bar
            int x = layout[1] + (layout[6] - layout[4]) / 2;
            int y;
            int imageId;
            if ( game.getPointCount( 24 ) > 0 ) {
                y = layout[20] - layout[27] - layout[25] - layout[26] - layout[5];
                imageId = 19;
                drawImage( graphics, (byte)imageId, x, y );
            }
            if ( game.getPointCount( 25 ) > 0 ) {
                y = layout[27] + layout[25] + layout[26];
                imageId = 20;
                drawImage( graphics, (byte)imageId, x, y );
            }
        } catch ( Exception e ) {
            throw new GameException( e, "redrawCheckers()" );
        }
    }

    /**
     * Top quarters start at layout[2] and stack downward, with x starting five columns right and
     * moving left. Bottom quarters start near the bottom and stack upward, with x moving right.
     * Points owned by player 2 use image 19 and heads 21/23; all others use 20 and heads 22/24.
     */
    private void drawPointCheckers( Graphics g, int startPoint, boolean isTop, boolean isOuter ) throws GameException
    {
        int currentPoint;
        int endPoint;

        int imageId;
        int headImageId;
        byte count;

        int xOffsetY;
        int yOffsetX;
        int baseX;
        int y;
        int startY;

        endPoint = startPoint + 6;

        // Determine offsets
        if ( isTop ) {
            y = layout[2];
            yOffsetX = -layout[10];
            xOffsetY = layout[5] + layout[23];

            baseX = 5 * layout[10];
            if ( isOuter ) {
                baseX += layout[3];
            } else {
                baseX += layout[16];
            }
        } else {
            y = layout[2] + layout[19] - layout[5];
            yOffsetX = layout[10];
            xOffsetY = -(layout[5] + layout[23]);

            if ( isOuter ) {
                baseX = layout[3];
            } else {
                baseX = layout[16];
            }
        }
        startY = y;
        for ( currentPoint = startPoint; currentPoint < endPoint; currentPoint++ ) {
            // Determine image id's
            if ( game.getPointOwner( currentPoint ) == 2 ) {
                imageId = 19;
                if ( isTop ) {
                    headImageId = 23;
                } else {
                    headImageId = 21;
                }
            } else {
                imageId = 20;
                if ( isTop ) {
                    headImageId = 24;
                } else {
                    headImageId = 22;
                }
            }
            // Get checker count
            count = game.getPointCount( currentPoint );

            // More than five checkers draw a head image followed by four checkers, filling the
            // same five slots. A point holding 8 checkers therefore shows 5 images.
            if ( count > 5 ) {
                drawImage( g, (byte)headImageId, baseX, y );
                y += xOffsetY;
                count = 4;
            }
            for ( int cnt = 0; cnt < count; cnt++ ) {
                drawImage( g, (byte)imageId, baseX, y );
                y += xOffsetY;
            }
            baseX += yOffsetX;
            // Each point restarts at the quarter's base row.
            y = startY;
        }
    }

    /**
     * Clears the canvas to white and draws the background, then the top and bottom edges, the
     * right edge and the bar image. The loop runs three times, drawing edge tiles across both
     * halves of the board in steps of layout[0]. Failures are wrapped in a GameException.
     */
    private void drawEmptyBoard() throws GameException
    {
        int x;

        try {
            graphics.setColor( 0xffffff );
            graphics.fillRect( 0, 0, canvas.getWidth(), canvas.getHeight() );
			
			drawImage( graphics, (byte)43, 0, 0 );

            drawImage( graphics, (byte)40, 0, layout[35] );
            drawImage( graphics, (byte)42, 0, layout[20] - layout[35] );

            drawImage( graphics, (byte)41, layout[6] + 2 * layout[1] - layout[34], layout[35] );

            x = layout[34];

            for ( int cnt = 0; cnt < 0x02 + 1; cnt++ ) {
                drawImage( graphics, (byte)1, x, layout[35] );

                drawImage( graphics, (byte)0, x, layout[20] - layout[35] - layout[22] );

                drawImage( graphics, (byte)1, x + layout[1] + layout[6] - layout[34], layout[35] );

                drawImage( graphics, (byte)0, x + layout[1] + layout[6] - layout[34], layout[20] - layout[35] - layout[22] );

                x += layout[0];
            }

            drawImage( graphics, (byte)39, layout[1], layout[35] );

            drawBottomBorder();
        } catch ( Exception e ) {
            throw new GameException( e, "redrawEmptyBoard()" );
        }
    }

    private void drawBottomBorder()
    {
        drawImage( graphics, (byte)44, 0, layout[20] );
    }

    /**
     * Small faces for digits 1 to 6 map to images 25 to 30 for player 2 and 31 to 36 otherwise;
     * digit 4 for player 1 gives 34. In the large form the blank image 38 or 37 is returned and
     * the pips are drawn separately.
     */
    private byte pieceImageId( byte digit, byte player, boolean asDouble )
    {
        byte pieceImageId;

        if ( player == 2 ) {
            if ( asDouble ) {
                pieceImageId = 38;
            } else {
                pieceImageId = (byte)(25 + (digit - 1));
            }
        } else {
            if ( asDouble ) {
                pieceImageId = 37;
            } else {
                pieceImageId = (byte)(31 + (digit - 1));
            }
        }
        return pieceImageId;
    }

    /**
     * Pips are white for player 1 and black otherwise. Each pip is two crossing rectangles, 2x4
     * and 4x2, forming a 4x4 dot with cut corners.
     */
    private void drawPips( Graphics g, int x, int y, byte value, byte player )
    {
        int offset_index;

        g.setColor( player == 1 ? 0xffffff : 0x000000 );

        offset_index = 0;

        // Pip positions as x, y pairs, grouped by die value
        final int offsets[] = { 
			10, 10, 6, 15, 14, 5, 6, 5, 
			10, 10, 14, 15, 6, 5, 14, 5, 6, 15, 
			14, 15, 6, 5, 14, 5, 10, 10, 6, 15, 
			14, 15, 6, 5, 14, 5, 6, 10, 14, 10, 
			6, 15, 14, 15, 
		};

        // Each value's first index equals the previous start plus twice the previous value (0, 2,
        // 6, 12, 20, 30). Value 3 therefore reads the pairs at indices 6 to 11, and value 6 ends
        // at index 41, the last one.
        switch ( value ) {
            case 1:
                offset_index = 0;
                break;
            case 2:
                offset_index = 2;
                break;
            case 3:
                offset_index = 6;
                break;
            case 4:
                offset_index = 12;
                break;
            case 5:
                offset_index = 20;
                break;
            case 6:
                offset_index = 30;
                break;
        }

        for ( int cnt = offset_index; cnt < offset_index + value * 2; cnt += 2 ) {
            g.fillRect( x + offsets[cnt] + 1, y + offsets[cnt + 1], 2, 4 );
            g.fillRect( x + offsets[cnt], y + offsets[cnt + 1] + 1, 4, 2 );
        }
    }

    /**
     * Draws the model's ARGB pixels with alpha processing, using the image width as the scan
     * length. Indices with no pixel data are skipped.
     */
    private void drawImage( Graphics g, byte imageIndex, int x, int y )
    {
        if ( board.getImageRgb( imageIndex ) != null ) {
            g.drawRGB( board.getImageRgb( imageIndex ), 
            	0, 
            	board.getImageWidth( imageIndex ), 
            	x, 
            	y, 
            	board.getImageWidth( imageIndex ), 
            	board.getImageHeight( (int) imageIndex ), 
            	true 
            );
        }
    }

    /**
     * Enabling creates and starts a new 1500 ticker each time and shows the large dice. Disabling
     * stops and drops any running ticker and always clears paused.
     */
    private void setPauseTimer( boolean enabled )
    {
        if ( enabled ) {
            pauseTimer = new Ticker( this, 1500L, false );
            pauseTimer.start();
            paused = true;
        } else {
            if ( pauseTimer != null ) {
                pauseTimer.stop();
                pauseTimer = null;
            }
            paused = false;
        }
    }
}
