/*
 * Draws and drives the game board on a full-screen canvas. A repeating 375 ms heartbeat flips a
 * blink flag and posts code 54 to the event queue. refresh takes the queued sound events from the
 * model, advances the screen mode, repaints back to front and flushes. Key presses arrive from
 * KeyCanvas through onKeyPressed, which holds the screen's lock while it turns the current mode
 * into queue posts or an enqueued GameEvent. The mode field is shared by the key handler,
 * requestMove, queueMove and updateMode. A one-shot 1500 ms timer clears the waiting flag, which
 * switches the dice to their other layout.
 */
package com.nokia.mid.appl.background;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class CheckersScreen extends BaseScreen
    implements CanvasListener, Callback
{
    private KeyCanvas canvas;
    private EventQueue controller;
    private boolean active;
    /**
     * Screen mode. The constructor sets 0 or 5. updateMode moves 0 to 1 or 2, and 5 to 6. A key
     * press moves 1 to 2, and 2, 3 or 4 to 5. requestMove sets 4 and queueMove sets 3.
     */
    private int mode;
    private BackgammonModel state;
    private Resources sprites;
    /**
     * Integer table from Resources.getPalette, read at fixed indices for every coordinate and size
     * used in drawing; it also holds the pip offset pairs that drawDiceValues reads.
     */
    private int layout[];
    private Display display;
    private Graphics graphics;
    /**
     * While true, drawBoard draws the dice at their other position, and refresh draws them after
     * the moving pieces instead of before.
     */
    private boolean waiting;
    private Font font;
    /**
     * Dice array last seen by updateMode. It is compared by reference, so the first array returned
     * by getDice always counts as new.
     */
    private byte lastPosition[];
    /**
     * Event stored by requestMove or queueMove; a key press in mode 3 or 4 hands it to the queue.
     */
    private GameEvent pendingMove;
    private Heartbeat ticker;
    /**
     * Flipped on each ticker tick. drawStatus draws only while it is true, and in model state 6
     * drawBoard alternates the shown value with it.
     */
    private boolean blinkOn;
    /**
     * One-shot timer created by setWaiting(true); its tick clears waiting through onTick.
     */
    private Heartbeat waitTimer;
    /**
     * Whether the game has a remote side, taken from the model at each refresh. The key handler
     * reads it here: asking the model there would wait for the model's lock, which the model holds
     * while it refreshes this view, and the flush waits for the key handler to return.
     */
    private boolean netGame;

    /**
     * The canvas must exist before setDisplayable. updateMode runs before sprites and layout are
     * loaded; it reads only the model and may start the wait timer. The ticker is resumed near the
     * end, after graphics and layout are set.
     */
    public CheckersScreen(String title, BackgammonModel bbState, EventQueue bbc, Display _display, boolean continueGame)
        throws AppException
    {
        super(title);
        canvas = new KeyCanvas(this);
        setDisplayable(canvas);
        state = bbState;
        controller = bbc;
        ticker = new Heartbeat(this, 375L, true);
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        display = _display;
        lastPosition = (new byte[] {
            -1, -1
        });
        // A continued game skips the opening modes and starts in mode 5.
        mode = continueGame ? 5 : 0;
        updateMode();
        graphics = canvas.getGraphics();
        sprites = Resources.getInstance();
        layout = sprites.getPalette();
        ticker.resume();
        setActive(true);
    }

    public final void onShow()
    {
    }

    public final void onHide()
    {
    }

    public final synchronized void setActive(boolean activated)
    {
        active = activated;
    }

    /**
     * Both heartbeats call here, and the source reference tells the repeating ticker apart from
     * the one-shot wait timer.
     */
    public final void onTick(Heartbeat source)
    {
        if(source == ticker)
        {
            blinkOn = !blinkOn;
            controller.postCode(54, true);
        } else
        if(source == waitTimer)
            setWaiting(false);
    }

    public final void refresh()
        throws AppException
    {
        // drainEvents returns a flat vector of alternating Long sound id and Byte count. The loop
        // advances i twice per entry, so the vector must hold whole pairs.
        Vector sounds = state.drainEvents();
        updateMode();
        netGame = state.hasCheckerOnBar();
        if(sounds.size() > 0)
        {
            for(int i = 0; i < sounds.size(); i++)
            {
                long soundId = ((Long)sounds.elementAt(i)).longValue();
                byte count = ((Byte)sounds.elementAt(++i)).byteValue();
                sprites.play(soundId, count);
            }

        }
        // While another displayable is current, painting is skipped, but sounds still play and the
        // mode still advances.
        if(display.getCurrent() == canvas)
        {
            // Draw order is back to front: background image, board checkers, dice, bar counts,
            // moving pieces, pip bar, status text. The dice go before the pieces normally, and on
            // top of them while waiting.
            drawImage(graphics, (byte)0, 0, 0);
            drawCheckers();
            if(!waiting)
                drawBoard();
            drawCounts();
            drawPieces();
            if(waiting)
                drawBoard();
            drawTimeBar();
            drawStatus();
            canvas.flushGraphics();
        }
    }

    public final void dispose()
    {
        // Only the blink ticker is stopped here; waitTimer is not touched.
        ticker.stop();
        ticker = null;
    }

    public final synchronized void requestMove(GameEvent move)
    {
        // Logs event 3 in the model before switching to mode 4; the next accepted key press
        // enqueues the stored move.
        state.logEvent((byte)3);
        pendingMove = move;
        mode = 4;
    }

    public final synchronized void queueMove(GameEvent move)
    {
        // The move is not enqueued yet; it waits in mode 3 for a key press.
        pendingMove = move;
        mode = 3;
    }

    public final void onKeyReleased()
    {
        if(waiting)
            waiting = false;
    }

    /**
     * The key is first used to clear waiting. Nothing more happens while inactive: keys mapped to
     * 1 or 7 set active to false until setActive(true) is called. In modes 1 to 4 and 6, any key
     * does the same thing. Only mode 5 maps the key: 0 turns on waiting, the soft keys and select
     * post codes, and every other key is wrapped with its game action and enqueued.
     */
    public final void onKeyPressed(int keyCode)
    {
        synchronized(this)
        {
            // setWaiting(false) runs before the active check, so even an ignored key clears the
            // waiting display.
            setWaiting(false);
            if(!active)
                return;
            switch(mode)
            {
            // Mode 1 only advances to mode 2 and posts nothing.
            case 1:
                mode = 2;
                return;

            case 2:
                mode = 5;
                controller.postCode(66, true);
                break;

            case 3:
                mode = 5;
                controller.enqueue(pendingMove, true);
                return;

            case 6:
                controller.postCode(79, true);
                break;

            case 4:
                mode = 5;
                controller.enqueue(pendingMove, true);
                return;

            case 5:
                int mappedKey;
                try
                {
                    mappedKey = mapKey(keyCode);
                }
                catch(AppException ex)
                {
                    controller.postWithData(84, ex, false);
                    break;
                }
                switch(mappedKey)
                {
                case 1:
                    setActive(false);
                    controller.postCode(74, true);
                    break;

                // Keys with no special role, including select when netGame is false, become event
                // 64 carrying {keyCode, gameAction}.
                default:
                    int gameAction = canvas.getGameAction(keyCode);
                    int keyArgs[] = {
                        keyCode, gameAction
                    };
                    GameEvent move = new GameEvent(64, keyArgs);
                    controller.enqueue(move, false);
                    break;

                case 7:
                    setActive(false);
                    controller.postWithData(77, new Integer(78), true);
                    break;

                case 5:
                    controller.postCode(94, true);
                    break;

                case 6:
                    // The flag is set without starting waitTimer. It lasts only while key 0 is
                    // held, because onKeyReleased clears it.
                    waiting = true;
                    break;
                }
                break;

            default:
                return;
            }
        }
    }

    /**
     * Reads the model state and then advances the mode. Mode 0 leaves only on state 4: it goes to
     * 2 when both borne-off counts are 2, and to 1 otherwise. Mode 5 goes to 6 on state 7. Outside
     * mode 1 and state 2, a new dice array with both values set starts the 1500 ms waiting
     * display.
     */
    private void updateMode()
        throws AppException
    {
        int bbState = state.getState();
        switch(mode)
        {
        case 0:
            if(bbState == 4)
                if(state.getCurrentBorneOff() == 2 && state.getWaitingBorneOff() == 2)
                    mode = 2;
                else
                    mode = 1;
            break;

        case 5:
            switch(bbState)
            {
            case 7:
                mode = 6;
                break;
            }
            break;
        }
        if(mode != 1 && bbState != 2)
        {
            byte diceCopy[] = state.getDice();
            // The comparison is by reference, so a different array from getDice counts as a new
            // roll even when its values are unchanged.
            if(diceCopy != lastPosition && diceCopy[0] != -1 && diceCopy[1] != -1)
            {
                setWaiting(true);
                lastPosition = diceCopy;
            }
        }
    }

    /**
     * Returns 0 for keys with no special role. KEY_NUM0 is checked first, then the soft keys and
     * select by their device key codes. Select maps to 5 only when netGame is set; otherwise it
     * stays 0.
     */
    private int mapKey(int key)
        throws AppException
    {
        int code = 0;
        switch(key)
        {
        case Canvas.KEY_NUM0:
            code = 6;
            break;
        }
        if(code == 0)
            switch(key)
            {
            case -6: // left soft key
                code = 7;
                break;

            case -7: // right soft key
                code = 1;
                break;

            case -5: // select key
                if(netGame)
                    code = 5;
                break;
            }
        return code;
    }

    /**
     * Draws a grey bar for black's share of the total pip count, growing leftward from the right
     * margin, and a 2-pixel red mark at the centre. Example: w = 100 with black 60 of 150 gives pw
     * = 100·60/150 = 40, filled from layout[8] − layout[42] − 40 up to the margin.
     */
    private void drawTimeBar()
        throws AppException
    {
        int wt = state.getWhitePipCount();
        int bt = state.getBlackPipCount();
        int tt = wt + bt;
        int y = (layout[19] - layout[35]) + layout[43];
        int w = layout[8] - 2 * layout[42];
        int pw = (w * bt) / tt;
        graphics.setColor(169, 169, 169);
        graphics.fillRect((layout[8] - layout[42]) - pw, y, pw, layout[44]);
        graphics.setColor(230, 0, 0);
        graphics.fillRect(layout[8] / 2 - 1, y, 2, layout[44]);
    }

    /**
     * Counts are drawn only when more than one checker sits on point 25 or point 24. x centres
     * either one digit (layout[23] wide) or two digits with a layout[29] gap inside the layout[6]
     * column starting at layout[1]. Point 25's count goes near the top and point 24's near the
     * bottom.
     */
    private void drawCounts()
        throws AppException
    {
        byte white;
        if((white = state.pointCheckers(25)) > 1)
        {
            int y = layout[34] + layout[26];
            int x = layout[1] + (layout[6] - (white <= 9 ? layout[23] : 2 * layout[23] + layout[29])) / 2;
            drawCount(graphics, white, x, y);
        }
        byte black;
        if((black = state.pointCheckers(24)) > 1)
        {
            int y = (layout[19] - layout[35]) - layout[26] - layout[24];
            int x = layout[1] + (layout[6] - (black <= 9 ? layout[23] : 2 * layout[23] + layout[29])) / 2;
            drawCount(graphics, black, x, y);
        }
    }

    /**
     * Digit sprites are indexed by their value. Counts above 9 use sprite 1 as the tens digit and
     * count − 10 as the units: 13 draws sprites 1 and 3, while 7 draws sprite 7 alone.
     */
    private void drawCount(Graphics g, byte count, int x, int y)
    {
        byte sprite = -1;
        byte sprite2 = -1;
        if(count > 9)
        {
            sprite = 1;
            sprite2 = toSprite((byte)(count - 10));
        } else
        {
            sprite = toSprite(count);
            sprite2 = -1;
        }
        drawSprite(g, sprite, x, y);
        if(sprite2 > -1)
            drawSprite(g, sprite2, x + layout[23] + layout[29], y);
    }

    private static byte toSprite(byte value)
    {
        return (byte)(0 + value);
    }

    /**
     * Draws only in mode 5 after the model reports the turn ended, and only in model states 5 and
     * 6. The from-point sprite depends on the side: points 12–23 and 25 use 10 or 15, and points
     * 0–11 and 24 use 11 or 16. In state 6 a to-point sprite is added: 12, 13, or 14 for points
     * past 25. A from-point past 25 leaves move at −1, which drawPieceStack ignores.
     */
    private void drawPieces()
        throws AppException
    {
        int move = -1;
        if(mode == 5 && state.isTurnEnded())
        {
            int bbState = state.getState();
            int sprite = 0;
            boolean ok = true;
            if(bbState == 5)
                sprite = 0;
            else
            if(bbState == 6)
                sprite = 1;
            else
                ok = false;
            if(ok)
            {
                byte from = state.getFromPoint();
                if(from > 11 && from < 24)
                    move = sprite == 1 ? 15 : 10;
                else
                if(from < 12)
                    move = sprite == 1 ? 16 : 11;
                else
                if(from == 24)
                    move = sprite == 1 ? 16 : 11;
                else
                if(from == 25)
                    move = sprite == 1 ? 15 : 10;
                drawPieceStack(from, (byte)move);
                if(sprite == 1)
                {
                    byte to = state.getToPoint();
                    if(to > 11 && to < 24)
                        move = 12;
                    else
                    if(to < 12)
                        move = 13;
                    else
                    if(to == 24)
                        move = 13;
                    else
                    if(to == 25)
                        move = 12;
                    else
                    if(to > 25)
                        move = 14;
                    drawPieceStack(to, (byte)move);
                }
            }
        }
    }

    /**
     * Places the sprite just past the checkers already on the point, with the count capped at 5.
     * Points 12–23 stack down from the top, with x counted leftward from point 23. Points 0–11
     * stack up from the bottom. Each half gets an extra layout[6] gap. Points 24 and 25 sit in the
     * layout[1] column, near the bottom and top. Points past 25 go at x 0, centred vertically.
     * Nothing is drawn outside states 5 and 6, or when piece is −1.
     */
    private void drawPieceStack(byte point, byte piece)
        throws AppException
    {
        int sprite = 0;
        int state = this.state.getState();
        if(state == 5)
        {
            sprite = 0;
        } else
        {
            if(state != 6)
                return;
            sprite = 1;
        }
        byte count = this.state.pointCheckers(point);
        if(piece == -1)
            return;
        if(count > 5)
            count = 5;
        int x = 0;
        int y = 0;
        if(point > 11 && point < 24)
        {
            x = layout[3] + (layout[4] - layout[17]) / 2 + (23 - point) * layout[10];
            if(point < 18)
                x += layout[6];
            y = layout[34] + layout[2] + count * layout[5] + layout[11];
            if(count > 1)
                y += (count - 1) * layout[22];
        } else
        if(point < 12)
        {
            x = layout[3] + (layout[4] - layout[17]) / 2 + point * layout[10];
            if(point > 5)
                x += layout[6];
            y = (layout[19] - layout[35]) - layout[2] - (count * layout[5] + layout[11]) - layout[18];
            if(count > 1)
                y -= (count - 1) * layout[22];
        } else
        if(point == 24)
        {
            x = layout[1] + (layout[6] - layout[17]) / 2;
            y = ((layout[19] - layout[35]) - layout[26] - layout[24] - layout[25] - layout[11]) - layout[18];
            // In state 5 the sprite always shifts by one checker height; in state 6 it shifts only
            // when the point already holds a checker.
            if(sprite == 0 || sprite != 0 && count > 0)
                y -= layout[5];
        } else
        if(point == 25)
        {
            x = layout[1] + (layout[6] - layout[17]) / 2;
            // Subtracting the negated value adds layout[11].
            y = (layout[34] + layout[26] + layout[24] + layout[25]) - -layout[11];
            if(sprite == 0 || sprite != 0 && count > 0)
                y += layout[5];
        } else
        if(point > 25)
        {
            x = 0;
            y = (layout[19] - layout[18]) / 2;
        }
        drawSprite(graphics, piece, x, y);
    }

    /**
     * Skipped in mode 1, or while either die is −1. When the model reports forced, the dice
     * colours are fixed at 1 and 2; otherwise both dice take the current turn's colour. The chosen
     * value adds extra sprites beside the dice. Value 0 adds 27 by the first die. Value 1 adds 27
     * and 28 there, and value 2 adds them by the second die. Value 3 adds both by the first die
     * and 27 by the second. Value 4 adds both by each die. The waiting layout draws no extras.
     */
    private void drawBoard()
        throws AppException
    {
        if(mode == 1)
            return;
        byte dice[] = state.getDice();
        if(dice[0] == -1 || dice[1] == -1)
            return;
        byte origin = 1;
        byte offset = 2;
        if(state.isForced())
        {
            origin = 1;
            offset = 2;
        } else
        {
            origin = state.getTurn();
            offset = origin;
        }
        byte value = 0;
        // In state 6 the shown value alternates between bonus and end target on each blink tick.
        if(state.getState() == 6)
            if(blinkOn)
                value = state.getBonus();
            else
                value = state.getEndTarget();
        else
            value = state.getBonus();
        if(waiting)
        {
            int dx = layout[32];
            int dy = layout[30];
            int die1 = origin != 1 ? 25 : 26;
            drawSprite(graphics, (byte)die1, dx, dy);
            int die2 = offset != 1 ? 25 : 26;
            drawSprite(graphics, (byte)die2, dx, dy + (layout[31] + layout[27]));
        } else
        {
            int dx = layout[14];
            int dy = layout[15];
            int die1 = origin != 1 ? 23 : 24;
            drawSprite(graphics, (byte)die1, dx + layout[20], dy + layout[20]);
            if(value == 0)
                drawSprite(graphics, (byte)27, (dx + layout[20]) - layout[20], (dy + layout[20]) - layout[20]);
            else
            if(value == 3 || value == 1 || value == 4)
            {
                drawSprite(graphics, (byte)27, (dx + layout[20]) - layout[20], (dy + layout[20]) - layout[20]);
                drawSprite(graphics, (byte)28, ((dx + layout[20]) - layout[20]) + layout[12] / 2 + layout[20], (dy + layout[20]) - layout[20]);
            }
            dx = layout[14];
            dy = layout[15] + layout[13] + layout[9];
            int die2 = offset != 1 ? 23 : 24;
            drawSprite(graphics, (byte)die2, dx + layout[20], dy + layout[20] * 3);
            if(value == 3)
                drawSprite(graphics, (byte)27, (dx + layout[20]) - layout[20], (dy + layout[20] * 3) - layout[20]);
            else
            if(value == 2 || value == 4)
            {
                drawSprite(graphics, (byte)27, (dx + layout[20]) - layout[20], (dy + layout[20] * 3) - layout[20]);
                drawSprite(graphics, (byte)28, ((dx + layout[20]) - layout[20]) + layout[12] / 2 + layout[20], (dy + layout[20] * 3) - layout[20]);
            }
        }
        drawDiceValues(graphics, dice, waiting, origin, offset);
    }

    /**
     * Text is drawn only on blink-on ticks, so it flashes at the ticker rate, and mode 5 has none.
     * The box is centred on width layout[8] and within the top layout[15] pixels, and kept at
     * least 5 pixels from the top.
     */
    private void drawStatus()
        throws AppException
    {
        String status = null;
        if(!blinkOn)
            return;
        switch(mode)
        {
        case 1:
            status = Messages.get(state.getOpeningDie1() == 2 ? 46 : 47);
            break;

        case 2:
            byte firstDice[] = state.getLastDice();
            status = firstDice[0] <= firstDice[1] ? Messages.get(45) : Messages.get(41);
            break;

        case 6:
            status = state.canBearOffCurrent() ? Messages.get(40) : Messages.get(44);
            break;

        case 4:
            status = Messages.get(42);
            break;

        case 5:
            break;

        case 3:
            status = Messages.get(state.getTurn() == 1 ? 39 : 43);
            break;
        }
        if(status == null)
            return;
        int width = font.stringWidth(status);
        int height = font.getHeight();
        int x = (layout[8] - width) / 2;
        int y = (layout[15] - height) / 2;
        if(y < 5)
            y = 5;
        graphics.setFont(font);
        graphics.setColor(-3342388);
        graphics.fillRect(x - 2, y - 2, width + 4, height + 4);
        graphics.setColor(-16777216);
        graphics.drawRect(x - 3, y - 3, width + 5, height + 5);
        graphics.drawString(status, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws the four six-point quarters, then a single marker for each of points 24 and 25 when
     * occupied. Any exception, including an out-of-range layout index, is wrapped in an
     * AppException that names this method.
     */
    private void drawCheckers()
        throws AppException
    {
        try
        {
            drawColumns(graphics, 0, false, true);
            drawColumns(graphics, 6, false, false);
            drawColumns(graphics, 12, true, false);
            drawColumns(graphics, 18, true, true);
            int x = layout[1] + (layout[6] - layout[4]) / 2;
            if(state.pointCheckers(24) > 0)
            {
                int y = (((layout[19] - layout[35]) - layout[26] - layout[24] - layout[25]) - layout[5]);
                drawSprite(graphics, (byte)17, x, y);
            }
            if(state.pointCheckers(25) > 0)
            {
                int y = (((layout[34] + layout[26]) + layout[24]) + layout[25]);
                drawSprite(graphics, (byte)18, x, y);
            }
        }
        catch(Exception ex)
        {
            throw new AppException(ex, "redrawCheckers()");
        }
    }

    /**
     * Draws six points from point onward. With below set, the stacks grow downward from the top
     * edge and run right to left from the sixth column; otherwise they grow upward, left to right.
     * larger picks the start x layout[3] instead of layout[16]. More than 5 checkers show a bundle
     * sprite followed by 4 single checkers, so 7 draws as bundle + 4.
     */
    private void drawColumns(Graphics g, int point, boolean below, boolean larger)
        throws AppException
    {
        int start = point;
        int stop = point + 6;
        int y;
        int dx;
        int dy;
        int x;
        if(below)
        {
            y = layout[34] + layout[2];
            dx = -layout[10];
            dy = layout[5] + layout[22];
            x = layout[10] * 5;
            x += larger ? layout[3] : layout[16];
        } else
        {
            y = (layout[34] + layout[21]) - layout[5] - layout[2];
            dx = layout[10];
            dy = -(layout[5] + layout[22]);
            x = larger ? layout[3] : layout[16];
        }
        int baseY = y;
        for(int i = start; i < stop; i++)
        {
            int sprite = -1;
            int bundle = -1;
            // Any owner other than 2 gets sprite 18. An empty point draws nothing because its
            // count is 0.
            if(state.pointOwner(i) == 2)
            {
                sprite = 17;
                bundle = below ? 21 : 19;
            } else
            {
                sprite = 18;
                bundle = below ? 22 : 20;
            }
            byte count = state.pointCheckers(i);
            if(count > 5)
            {
                drawSprite(g, (byte)bundle, x, y);
                y += dy;
                count = 4;
            }
            for(int j = 0; j < count; j++)
            {
                drawSprite(g, (byte)sprite, x, y);
                y += dy;
            }

            x += dx;
            // y resets for each point so every stack starts on the same edge.
            y = baseY;
        }

    }

    /**
     * For each die, draws as many pips as its value, reading their (x, y) offsets as consecutive
     * layout pairs from stackOffset. The i++ inside the call takes x and then y, so a 3 reads six
     * entries. odds selects the waiting origin and sprites 33/34 instead of 31/32; die1 or die2
     * equal to 1 picks the first of each pair.
     */
    private void drawDiceValues(Graphics g, byte dice[], boolean odds, byte die1, byte die2)
    {
        int dx = 0;
        int dy = 0;
        int value = 0;
        if(odds)
        {
            dx = layout[32];
            dy = layout[30];
            value = die1 == 1 ? 33 : 34;
        } else
        {
            dx = layout[14];
            dy = layout[15];
            value = die1 == 1 ? 31 : 32;
            dx += layout[20];
            dy += layout[20];
        }
        int index = stackOffset(dice[0], odds);
        for(int i = 0; i < dice[0] * 2; i++)
            drawSprite(g, (byte)value, dx + layout[index + i++], dy + layout[index + i]);

        if(odds)
        {
            dx = layout[32];
            dy = layout[30] + layout[31] + layout[27];
            value = die2 == 1 ? 33 : 34;
        } else
        {
            dx = layout[14];
            dy = layout[15] + layout[13] + layout[9];
            value = die2 == 1 ? 31 : 32;
            dx += layout[20];
            dy += layout[20] * 3;
        }
        index = stackOffset(dice[1], odds);
        for(int i = 0; i < dice[1] * 2; i++)
            drawSprite(g, (byte)value, dx + layout[index + i++], dy + layout[index + i]);

    }

    // Index in the layout table of the first (x, y) pip pair for a die showing the given value
    private static int stackOffset(byte height, boolean on)
    {
        // Value v skips the pairs for 1 to v−1, which is 1+2+…+(v−1) pairs. Value 4 starts at 45 +
        // 6·2 = 57 in the normal view, and at 87 + 12 = 99 while waiting.
        int z = on ? 87 : 45;
        byte dz = 0;
        for(int i = 0; i < height - 1; i++)
            dz += i + 1;

        z += dz * 2;
        return z;
    }

    private void drawImage(Graphics g, byte pack, int x, int y)
    {
        g.drawImage(sprites.getImage(pack), x, y, Graphics.TOP | Graphics.LEFT);
    }

    private void drawSprite(Graphics g, byte id, int x, int y)
    {
        // Sprites with no pixel data are skipped. drawRGB uses the frame width as the scan length,
        // with alpha processing on.
        if(sprites.getPixels(id) != null)
            g.drawRGB(sprites.getPixels(id), 0, sprites.getFrameWidth(id), x, y, sprites.getFrameWidth(id), sprites.getFrameHeight(id), true);
    }

    /**
     * true creates and starts a new one-shot 1500 ms timer. false stops and drops any current
     * timer before clearing the flag.
     */
    private void setWaiting(boolean mode)
    {
        if(mode)
        {
            waitTimer = new Heartbeat(this, 1500L, false);
            waitTimer.resume();
            waiting = true;
        } else
        {
            if(waitTimer != null)
            {
                waitTimer.stop();
                waitTimer = null;
            }
            waiting = false;
        }
    }
}
