/*
 * Draws a backgammon board on a full-screen canvas and turns key presses into cursor moves, brick
 * pick-ups and releases that change a shared position array. Game threads call the public methods,
 * which change state and then call repaint with serviceRepaints so the screen is current before
 * they continue. setDice, performMove, the message methods and getInteractiveDoublingDecision
 * block the caller with sleeps or wait(). Key events arrive on another thread and wake those
 * callers with notify on this object. Three tickers drive a blink flag, the end of the automatic
 * dice zoom and the flashing doubling die, and released moves are reported to the MoveListener
 * when one is set.
 */
package com.nokia.mid.appl.bckg;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

class Board extends FullCanvas implements TickListener {

    /**
     * Milliseconds a normal message stays on screen before it is cleared.
     */
    private static final int MESSAGE_PAUSE = 1500;

    /**
     * Milliseconds between the steps when performMove replays a move.
     */
    private static final int REPLAY_PAUSE = 400;

    /**
     * Milliseconds after setDice before the zoomed dice shrink back.
     */
    private static final int AUTO_ZOOM_DURATION = 2000;
    
    /**
     * Blink ticker interval in milliseconds; every tick flips blinkOn.
     */
    private static final int BLINK_DURATION = 375;

    /**
     * Index into locks of the monitor that guards the disposal of zoomTicker.
     */
    private static final int DEZOOM_LOCK = 0;

    /**
     * Static, so one dezoom monitor is shared by every Board instance.
     */
    private static final Object[] locks = new Object[] { new Object() };

    private Backgammon backgammon;

    /**
     * Indices 0–23 are points, each holding [count, color] with color 0 white, 1 black and -1
     * empty; slot 0 of index 24 counts hit white bricks and slot 0 of index 25 counts hit black
     * bricks.
     */
    private byte[][] position;

    private Ticker blinkTicker;
    private Ticker zoomTicker;
    private Ticker doublingDieTicker;

    private Player[] players;
    private Roll roll;
    private Font font;
    
    private Cursor cursor;
    /**
     * Guards message, which showMessage writes on the caller's thread and redrawMessage reads
     * during paint.
     */
    private Object messageLock = new Object();
    private String message;
    /**
     * Value offered while the doubling die is shown; it equals gameValue while no double is
     * chosen.
     */
    private int gameValueCandidate;
    private byte currentColor;
    /**
     * Point the held brick was lifted from; cursorRelease uses it to detect a brick coming off the
     * bar.
     */
    private byte brickOrigin;

    private int[] layout;

    private MoveListener moveListener;

    private Resources resources;

    private byte gameValue;

    /**
     * Die usage code of the moves already released during this roll, -1 when none; merged through
     * addDieUsageCodes.
     */
    private byte currentDieUsage;

    /**
     * True while showMessage waits for a key; keyPressed then does nothing but wake that wait.
     */
    private boolean importantMessagePause;

    /**
     * Flipped by the blink and doubling tickers; paint shows or hides the usage marks, important
     * messages and the doubling value by it.
     */
    private boolean blinkOn;

    private boolean isInitialDice;

    /**
     * While true the dice are drawn large and after the cursor, so they cover it.
     */
    private boolean diceZoomed;

    private boolean interactiveDoublingMode;

    /**
     * Color of the player holding the doubling die, -1 while it is in the middle.
     */
    private byte doubleDiceOwner;
    
    public Board() {
    }
    
    public Board(Backgammon backgammon) {
        this.backgammon = backgammon;
        importantMessagePause = false;
        currentDieUsage = -1;
        gameValue = 1;
        doubleDiceOwner = -1;
        // The blink ticker is created once and reused; the message and pick-up code resume and
        // pause it.
        blinkTicker = new Ticker(this, BLINK_DURATION);
        font = Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN,Font.SIZE_SMALL);
        resources = Resources.getInstance();
        // layout is a table of pixel sizes from Resources; every drawing coordinate below is a sum
        // of its entries.
        layout = resources.getLayout();
        init();
    }
    
    /**
     * Handles the blink, auto-zoom and doubling die tickers.
     */
    public void tick(Ticker ticker) {
        // The blink and doubling tickers both flip blinkOn; the zoom ticker acts only once,
        // because disposeDezoomTicker drops it and clears diceZoomed.
        if(ticker==blinkTicker) {
            blinkOn = !blinkOn;
            repaint();
        } else if(ticker==zoomTicker) {
            disposeDezoomTicker();
            repaint();
        } else if(ticker==doublingDieTicker) {
            blinkOn = !blinkOn;
            repaint();
        }
    }
    
    public void init() {
        init(RulesEngine.getStartPosition(), (byte)1, (byte)-1);
    }
    
    /**
     * Keeps the given array itself, not a copy: pick-up and release change it in place, and the
     * new Cursor is built on the same array. It also clears roll and listener, so a new game
     * starts without dice.
     */
    public void init(byte[][] position, byte gameValue, byte doubleDiceOwner) {
        this.position = position;
        this.gameValue = gameValue;
        this.doubleDiceOwner = doubleDiceOwner;
        moveListener = null;
        cursor = new Cursor(position);
        roll = null;
    }
    
    /**
     * Black counts point index i as i+1 pips and the bar as 25; e.g. three black bricks on index 5
     * and one on the bar give 3*6+25=43. A brick held by the cursor has already been removed from
     * position, so it is added back from its start point.
     */
    public int getBlackPipCount() {
        int blackPipCount = 0;
        for(int i=0;i<24;i++) {
            if(position[i][1]==1) {
                if(position[i][0]>0)
                    blackPipCount += (i+1)*position[i][0];
            }
        }
        blackPipCount += 25*position[25][0];
        if(currentColor==1 && cursor.isHolding()) {
            byte cursorPos = cursor.getStartPosition();
            if(cursorPos==25)
                blackPipCount += 25;
            else
                blackPipCount += (cursorPos+1);
        }
        return blackPipCount;
    }
    
    /**
     * White mirrors black: index i counts 24-i pips and its bar at index 24 counts 25; e.g. two
     * white bricks on index 18 give 2*6=12.
     */
    public int getWhitePipCount() {
        int whitePipCount = 0;
        for(int i=0;i<24;i++) {
            if(position[i][1]==0) {
                if(position[i][0]>0)
                    whitePipCount += (24-i)*position[i][0];
            }
        }
        whitePipCount += 25*position[24][0];
        if(currentColor==0 && cursor.isHolding()) {
            byte cursorPos = cursor.getStartPosition();
            if(cursorPos==24)
                whitePipCount += 25;
            else
                whitePipCount += (24-cursorPos);
        }
        return whitePipCount;
    }
    
    /**
     * Blocks the caller for MESSAGE_PAUSE milliseconds.
     */
    public void showNormalMessage(String message) {
        resources.playSound((byte)3);
        showMessage(MESSAGE_PAUSE,message);
    }
    
    /**
     * Blocks until a key press or cancelImportantMessage; blinkTicker runs meanwhile so
     * redrawMessage flashes the text.
     */
    public void showImportantMessage(String message) {
        resources.playSound((byte)3);
        blinkTicker.resume();
        showMessage(-1,message);
        blinkTicker.pause();
    }
    
    public void showWinningMessage(String message) {
        resources.playSound((byte)7);
        blinkTicker.resume();
        showMessage(-1,message);
        blinkTicker.pause();
    }
    
    public void showLoosingMessage(String message) {
        resources.playSound((byte)0);
        blinkTicker.resume();
        showMessage(-1,message);
        blinkTicker.pause();
    }
    
    public void setCursorStartPosition(byte startPosition) {
        cursor.setStartPosition(startPosition);
        repaint();
        // serviceRepaints returns only after the pending paint is done, so the new cursor is
        // visible before the caller goes on, which the sleeps in performMove rely on.
        serviceRepaints();
    }
    
    public void setCursorEndPosition(byte endPosition, byte dieValueCode) {
        cursor.setEndPosition(endPosition,dieValueCode);
        repaint();
        serviceRepaints();
    }
    
    public void cursorLeft() {
        cursor.decreasePosition();
        repaint();
        serviceRepaints();
    }
    
    public void cursorRight() {
        cursor.increasePosition();
        repaint();
        serviceRepaints();
    }
    
    /**
     * Lifts the brick: the point's count drops at once and a point left empty becomes color -1, so
     * paint shows the brick only at the cursor. Blinking starts so the dice the move would use
     * flash.
     */
    public void cursorPickUp() {
        cursor.pickUp();
        blinkTicker.resume();
        brickOrigin = cursor.getStartPosition();
        position[brickOrigin][0]--;
        if(position[brickOrigin][0]==0)
            position[brickOrigin][1] = -1;
        repaint();
        serviceRepaints();
    }
    
    public void cursorRelease() {
        byte[] move = cursor.release();
        blinkTicker.pause();
        // Merges this move's die usage into the roll's running usage so used dice stay marked.
        currentDieUsage = addDieUsageCodes(currentDieUsage,move[2]);
        // After release the cursor's start position is the point where the brick landed.
        byte cursorEndPos = cursor.getStartPosition();
        // A brick from index 24 or 25 (the bar) that actually moved has entered the board.
        if(brickOrigin>23 && cursorEndPos!=brickOrigin) {
            resources.playSound((byte)4);
        }   
        // Landing on a point of the other color hits it: the count stays, the point changes owner
        // and the opponent's bar count grows; black hitting raises index 24, white hitting raises
        // index 25.
        if(position[cursorEndPos][1]!=getCurrentPlayerColor() && position[cursorEndPos][1]!=-1) {
            if(getCurrentPlayerColor()==1) {
                // && binds tighter than ||, so sound 2 plays when the first player is a
                // LocalHumanPlayer or both players are LocalHandsetPlayer, otherwise sound 1;
                // players must have been set through setPlayers.
                if(players[0] instanceof LocalHumanPlayer || players[0] instanceof LocalHandsetPlayer && players[1] instanceof LocalHandsetPlayer)
                    resources.playSound((byte)2);
                else
                    resources.playSound((byte)1);
                position[24][0]++;
            } else {
                if(players[1] instanceof LocalHumanPlayer || players[0] instanceof LocalHandsetPlayer && players[1] instanceof LocalHandsetPlayer)
                    resources.playSound((byte)2);
                else
                    resources.playSound((byte)1);
                position[25][0]++;
            }
            position[cursorEndPos][1] = getCurrentPlayerColor();
        } else {
            position[cursorEndPos][0]++;
            position[cursorEndPos][1] = getCurrentPlayerColor();
        }
        repaint();
        serviceRepaints();
        // The listener is told after the repaint, with move[0..2] and whether the roll is
        // exhausted; roll must be set at this point since isExhausted is called on it.
        if(moveListener!=null)
            moveListener.movePerformed(move[0],move[1],move[2],roll.isExhausted());
    }
    
    public void setCursorAvailableMoves(byte[][][] availableMoves) {
        cursor.setAvailableMoves(availableMoves);
    }
    
    public void setInitialDice(boolean isInitialDice) {
        this.isInitialDice = isInitialDice;
    }
    
    public void removeDice() {
        roll = null;
        repaint();
        serviceRepaints();
    }
    
    /**
     * Clears the old dice, waits 750 ms so the change is visible, then shows the new roll zoomed
     * until zoomTicker ticks after AUTO_ZOOM_DURATION or a key is pressed. Usage on both the
     * cursor and the board is reset.
     */
    public void setDice(Roll roll) {
        removeDice();
        sleep(750);
        this.roll = roll;
        cursor.clearDieUsage();
        currentDieUsage = -1;
        zoomTicker = new Ticker(this,AUTO_ZOOM_DURATION);
        zoomTicker.resume();
        diceZoomed = true;
        repaint();
        serviceRepaints();
        resources.playSound((byte)5);
    }

    public void setCurrentPlayerColor(byte currentPlayerColor) {
        this.currentColor = currentPlayerColor;
    }

    public byte getCurrentPlayerColor() {
        return currentColor;
    }
    
    public byte[][] getPosition() {
        return position;
    }
    
    /**
     * Drawing order decides overlap: normal dice go under hit counters and cursor, zoomed dice
     * above the cursor, and message and doubling die last over everything. Any Throwable is passed
     * to Main.debug so it does not leave paint.
     */
    public void paint(Graphics g) {
        int paintRoot = 0;
        try {
            redrawEmptyBoard(g);
            redrawBricks(g);
            if(!diceZoomed)
                redrawDice(g);
            redrawHitCounters(g);
            redrawCursor(g);
            if(diceZoomed)
                redrawDice(g);
            redrawMessage(g);
            redrawDoublingDie(g);
        } catch(Throwable t) {
            Main.debug("Board.paint()_root "+paintRoot,t);
        }
    }
    
    /**
     * Runs from the zoom ticker and from keyPressed; the lock and null check let only the first
     * caller clear diceZoomed and dispose the ticker.
     */
    private void disposeDezoomTicker() {
        synchronized (locks[DEZOOM_LOCK]) {
            if (zoomTicker != null) {
                diceZoomed = false;
                zoomTicker.dispose();
                zoomTicker = null;
            }
        }
    }

    public void cursorEnable(byte dieValueCode) {
        cursor.enable(getCurrentPlayerColor(),dieValueCode);
        repaint();
        serviceRepaints();
    }
    
    public void cursorEnable() {
        cursor.enable(getCurrentPlayerColor());
        repaint();
        serviceRepaints();
    }
    
    public void cursorDisable() {
        cursor.disable();
        repaint();
        serviceRepaints();
    }

    public void setMoveListener(MoveListener moveListener) {
        this.moveListener = moveListener;
    }
    
    public void removeMoveListener() {
        moveListener = null;
    }
    
    /**
     * Needs a roll set by setDice; reloads the cursor's allowed moves from it.
     */
    public void updateCursorAvailableMoves() {
        byte[][][] availableMoves = roll.getAvailableMoves();
        cursor.setAvailableMoves(availableMoves);
    }
    
    /**
     * Replays a move (start in move[1], end in move[2], die code in move[3]) through the same
     * steps a key user takes, REPLAY_PAUSE apart, so it blocks the caller at least 1600 ms; the
     * closing cursorRelease updates the position and informs the listener.
     */
    public void performMove(byte[] move) {
        blinkOn = true;
        cursorEnable(move[1]);
        setCursorStartPosition(move[1]);
        sleep(REPLAY_PAUSE);
        cursorPickUp();
        sleep(REPLAY_PAUSE);
        setCursorEndPosition(move[2],move[3]);
        sleep(REPLAY_PAUSE);
        cursorRelease();
        sleep(REPLAY_PAUSE);
        cursorDisable();
    }
    
    public void setPlayers(Player[] players) {
        this.players = players;
    }
    
    public byte getGameValue() {
        return gameValue;
    }
    
    public void doubleValueOfGame() {
        gameValue *= 2;
    }
    
    /**
     * With the die in the middle (-1) either color may double.
     */
    public boolean isDoubleDiceOwner(byte playerColor) {
        if(doubleDiceOwner==playerColor || doubleDiceOwner==-1)
            return true;
        else
            return false;
    }
    
    public void setDoubleDiceOwner(byte playerColor) {
        doubleDiceOwner = playerColor;
    }
    
    public byte getDoubleDiceOwner() {
        return doubleDiceOwner;
    }
    
    /**
     * Blockiert bis über den Verdopplungswürfel entschieden wurde, d.h.
     * diese Methode muss in einem seperaten Thread (nicht dem
     * Key-Event-Thread) aufgerufen werden!
     */
    public synchronized boolean getInteractiveDoublingDecision(int initialPlayerColor) {
        // The candidate starts equal to gameValue, so waking without any toggle key returns false.
        gameValueCandidate = gameValue;
        interactiveDoublingMode = true;
        doublingDieTicker = new Ticker(this,500);
        doublingDieTicker.resume();
        try {
            // Released by FIRE in keyPressed or by cancelDoublingDie; an interrupt is ignored and
            // ends the wait the same way.
            wait();
        } catch (InterruptedException ex) {
        }
        doublingDieTicker.dispose();
        interactiveDoublingMode = false;
        // E.g. gameValue 2: one non-FIRE key makes the candidate 4, FIRE wakes the wait and true
        // is returned; gameValue itself is left at 2 here.
        if(gameValueCandidate==gameValue)
            return false;
        else
            return true;
    }
    
    protected void keyReleased(int keyCode) {
        if(keyCode==KEY_NUM0) { // releasing 0 ends the dice zoom
            diceZoomed=false;
            repaint();
        }
    }
    
    /**
     * Whenever the canvas leaves the screen, the options menu is shown.
     */
    protected void hideNotify() {
        super.hideNotify();
        backgammon.showOptionsMenu();
    }

    protected void keyPressed(int keyCode) {
        // Any key first ends the automatic dice zoom.
        disposeDezoomTicker();
        if(keyCode==KEY_SOFTKEY1) {
            backgammon.showOptionsMenu();
            return;
        } else if(keyCode==KEY_SOFTKEY2) {
            backgammon.signalEndGame();
            return;
        }
        // During an important message any other key only dismisses it; the waiting showMessage
        // thread wakes and clears the text.
        if(importantMessagePause) {
            synchronized (this) {
                notify();
            }
            return;
        }
        int gameAction = getGameAction(keyCode);
        // In doubling mode FIRE confirms, and every other key toggles the candidate between
        // gameValue and twice it, e.g. 1 → 2 → 1.
        if(interactiveDoublingMode) {
            if(gameAction==FIRE) {
                interactiveDoublingMode = false;
                synchronized (this) {
                    notify();
                }
            } else {
                if(gameValue==gameValueCandidate)
                    gameValueCandidate *= 2;
                else
                    gameValueCandidate = gameValue;
            }
        } else if(keyCode==KEY_NUM0) { // holding 0 zooms the dice
            diceZoomed = true;
        } else if(moveListener!=null) {
            if(keyCode==KEY_DOWN_ARROW) {
                cursorRight();
            } else if(keyCode==KEY_UP_ARROW) {
                cursorLeft();
            } else if(gameAction>0) {
                if(cursor.isEnabled()) {
                    switch(gameAction) {
                    case LEFT: case UP:
                        cursorLeft();
                        break;
                    case RIGHT: case DOWN:
                        cursorRight();
                        break;
                    // FIRE alternates between lifting the brick under the cursor and dropping the
                    // held one.
                    case FIRE:
                        if(cursor.isHolding())
                            cursorRelease();
                        else
                            cursorPickUp();
                    }
                }   
            }
        }
        repaint();
    }

    /**
     * A duration of -1 waits on this object until notify comes from keyPressed or
     * cancelImportantMessage; any other value sleeps that many milliseconds. Either way the
     * message is cleared and repainted before returning.
     */
    private void showMessage(int duration, String message) {
        synchronized (messageLock) {
            this.message = message;
        }
        repaint();
        serviceRepaints();
        if(duration>-1) {
            sleep(duration);
        } else {
            try {
                synchronized (this) {
                    importantMessagePause = true;
                    // wait releases this object's monitor, so keyPressed can enter it and notify.
                    wait();
                    importantMessagePause = false;
                }
            } catch (InterruptedException ex) {
            }
        }
        synchronized (messageLock) {
            this.message = null;
        }
        repaint();
        serviceRepaints();
    }

    public synchronized void cancelImportantMessage() {
        if(importantMessagePause) {
            notify();
        }
    }
    
    /**
     * Resets the candidate first, so the waiting getInteractiveDoublingDecision returns false.
     */
    public synchronized void cancelDoublingDie() {
        if(interactiveDoublingMode) {
            gameValueCandidate = gameValue;
            notify();
        }
    }
    
    /**
     * Counts above 9 draw image id 3 (the id getHitCounterImageId gives for 1) and the remainder
     * as a second digit to its right; e.g. 12 draws ids 3 and 4. The offset layout[24]+layout[30]
     * matches the two-digit width used in redrawHitCounters.
     */
    private void redrawHitCounter(Graphics g, byte point, int x, int y) {
        byte tenHitImageId;
        byte oneHitImageId;
        if(point>9) {
            tenHitImageId = 3;
            oneHitImageId = getHitCounterImageId((byte)(point-10));
        } else {
            tenHitImageId = getHitCounterImageId(point);
            oneHitImageId = -1;
        }
        resources.drawImage(g, tenHitImageId, x, y);
        if(oneHitImageId>-1) {
            int x2 = x + (layout[24]+layout[30]);
            resources.drawImage(g, oneHitImageId, x2, y);
        }
    }
    
    /**
     * Digit d maps to image id 2+d, so 0 gives 2 and 9 gives 11.
     */
    private byte getHitCounterImageId(byte point) {
        return (byte) (2 + point);
    }
    
    /**
     * Small dice use one image per face, white 25–30 and black 31–36 (e.g. white 4 gives 28);
     * zoomed dice use a blank image, 38 white or 37 black, whose eyes drawZoomedDieEyes adds.
     */
    private byte getDieImageId(byte dieValue, byte colorCode, boolean zoomed) {
        byte imageId;
        if(colorCode==0) {
            if(zoomed)
                imageId = 38;
            else
                imageId = (byte) (25 + (dieValue-1));
        } else { // BLACK
            if(zoomed)
                imageId = 37;
            else
                imageId = (byte) (31 + (dieValue-1));
        }
        return imageId;
    }
    
    /**
     * A number is drawn only for two or more bricks in a bar slot, as a single one is shown by the
     * brick image alone. Index 25 is drawn from the top and index 24 at the mirrored distance from
     * layout[20], both centered using a one- or two-digit width.
     */
    private void redrawHitCounters(Graphics g) {
        byte blackPoints = position[25][0];
        int x,y;
        if(blackPoints>1) {
            y = layout[27];
            if(blackPoints>9) {
                x = layout[1] + (layout[6]-(2*layout[24]+layout[30]))/2;
            } else {
                x = layout[1] + (layout[6]-layout[24])/2;
            }
            redrawHitCounter(g,blackPoints,x,y);   
        }
        blackPoints = position[24][0];
        if(blackPoints>1) {
            y = layout[20]-layout[27]-layout[25];
            if(blackPoints>9) {
                x = layout[1] + (layout[6]-(2*layout[24]+layout[30]))/2;
            } else {
                x = layout[1] + (layout[6]-layout[24])/2;
            }
            redrawHitCounter(g,blackPoints,x,y);
        }
    }
    
    private void redrawDice(Graphics g) {
        if(roll==null)
            return;
        byte colorCode;
        // The opening roll shows die one black and, for a SingleRoll, die two white, whatever
        // currentColor is.
        if(isInitialDice)
            colorCode = 1;
        else
            colorCode = currentColor;
        byte secondDieColorCode = colorCode;
        byte dieOneValue = roll.getDieOneValue();
        byte dieOneImageId = getDieImageId(dieOneValue,colorCode,diceZoomed);
        byte dieTwoValue;
        byte dieTwoImageId;
        // Other Roll types repeat die one's value and image for the second die.
        if(roll instanceof SingleRoll) {
            if(isInitialDice)
                secondDieColorCode = 0;
            dieTwoValue = roll.getDieTwoValue();
            dieTwoImageId = getDieImageId(dieTwoValue,secondDieColorCode,diceZoomed);
        } else {
            dieTwoValue = dieOneValue;
            dieTwoImageId = dieOneImageId;
        }
        byte diceUsage;
        // While blinkOn, the usage of the held brick's move is added to the released moves, so its
        // die marks flash.
        if(blinkOn)
            diceUsage = addDieUsageCodes(currentDieUsage,cursor.getDiceUsage());
        else
            diceUsage = currentDieUsage;
        int x;
        int y;
        // Zoomed dice are stacked at layout[33], separated by layout[32]+layout[28]; usage marks
        // are not drawn in this view.
        if(diceZoomed) {
            x = layout[33];
            y = layout[31];
            resources.drawImage(g,dieOneImageId,x,y);
            drawZoomedDieEyes(g,x,y,dieOneValue,colorCode);
            y += layout[32]+layout[28];
            resources.drawImage(g,dieTwoImageId,x,y);
            drawZoomedDieEyes(g,x,y,dieTwoValue,secondDieColorCode);
        } else {
            x = layout[14] + layout[21];
            y = layout[15] + layout[21];
            resources.drawImage(g,dieOneImageId,x,y);
            // Status 1 draws mark 45 at the die's top-left, status 2 adds mark 46 beside it, and
            // any other status draws no mark.
            byte dieOneUsageStatus = Dice.decodeSingleDie(diceUsage,(byte)1);
            if(dieOneUsageStatus==1) {
                int markY = y-layout[21];
                int markX = x-layout[21];
                resources.drawImage(g,(byte)45,markX,markY);
            } else if(dieOneUsageStatus==2) {
                int markY = y-layout[21];
                int markX = x-layout[21];
                resources.drawImage(g,(byte)45,markX,markY);
                int markX2 = markX + (layout[12]/2+layout[21]);
                resources.drawImage(g,(byte)46,markX2,markY);
            }
            x = layout[14] + layout[21];
            y = layout[15] + layout[13] + layout[9] + layout[21]*3;
            resources.drawImage(g,dieTwoImageId,x,y);
            byte dieTwoUsageStatus = Dice.decodeSingleDie(diceUsage,(byte)2);
            if(dieTwoUsageStatus==1) {
                int markY = y-layout[21];
                int markX = x-layout[21];
                resources.drawImage(g,(byte)45,markX,markY);
            } else if(dieTwoUsageStatus==2) {
                int markY = y-layout[21];
                int markX = x-layout[21];
                resources.drawImage(g,(byte)45,markX,markY);
                int markX2 = markX + (layout[12]/2+layout[21]);
                resources.drawImage(g,(byte)46,markX2,markY); 
            }            
        }
    }

    private void drawZoomedDieEyes(Graphics g, int x, int y, byte value, byte colorCode) {
        // Eyes are white on the black die and black on the white one.
        g.setColor(colorCode==1 ? 0xFFFFFF : 0x000000);
        // x/y offset pairs of the eyes for the values 1 to 6, one block per value
        int[] eyesOffsets = new int[] {
            10,10,
            6,15,14,5,
            6,5,10,10,14,15,
            6,5,14,5,6,15,14,15,
            6,5,14,5,10,10,6,15,14,15,
            6,5,14,5,6,10,14,10,6,15,14,15
        };
        // Each value's block starts after the blocks of all smaller values, at 2*(1+…+(value-1));
        // e.g. 3 starts at 2*(1+2)=6 and reads (6,5),(10,10),(14,15).
        int start = 0;
        switch(value) {
        case 1: start = 0; break;
        case 2: start = 2; break;
        case 3: start = 6; break;
        case 4: start = 12; break;
        case 5: start = 20; break;
        case 6: start = 30; break;
        }
        for(int i=start;i<start+2*value;i+=2) {
            // The two overlapping rectangles form a 4×4 cross-shaped eye.
            g.fillRect(x+eyesOffsets[i]+1,y+eyesOffsets[i+1],2,4);
            g.fillRect(x+eyesOffsets[i],y+eyesOffsets[i+1]+1,4,2);
        }
    }
    
    /**
     * Points 0–11 stack upward from the lower row and 12–23 downward from the upper row with x
     * stepping back, so point 12 sits above 11 and 18 above 5. A bar slot holding any brick shows
     * one brick image; its count comes from redrawHitCounters.
     */
    private void redrawBricks(Graphics g) {
        drawBrickGroup(g,0,false,true);
        drawBrickGroup(g,6,false,false);
        drawBrickGroup(g,12,true,false);
        drawBrickGroup(g,18,true,true);
        int x = layout[1] + (layout[6]-layout[4])/2;
        if(position[24][0]>0) { // hit white bricks
            int imageId = 19;
            int y = layout[20]-layout[27]-layout[25]-layout[26]-layout[5];
            resources.drawImage(g, (byte)imageId, x, y);
        }
        if(position[25][0]>0) { // hit black bricks
            int imageId = 20;
            int y = layout[27]+layout[25]+layout[26];
            resources.drawImage(g, (byte)imageId, x, y);
        }
    }
    
    private void drawBrickGroup(Graphics g, int beginPoint, boolean invert, boolean boardSideStart) {
        int start = beginPoint;
        int end = start + 6;
        int y;
        int deltaX;
        int deltaY;
        int x;
        if(invert) {
            y = layout[2];
            deltaX = -layout[10];
            deltaY = layout[5] + layout[23];
            int offsetX = 5*layout[10];
            if(boardSideStart)
                x = offsetX + layout[3];
            else
                x = offsetX + layout[16];
        } else {
            y = layout[2] + layout[19] - layout[5];
            deltaX = layout[10];
            deltaY = -(layout[5] + layout[23]);
            if(boardSideStart)
                x = layout[3];
            else
                x = layout[16];
        }
        int startY = y;
        for(int point=start;point<end;point++) {
            int imageId;
            int bigBrickImageId;
            // An empty point takes the black branch, but with a count of 0 it draws nothing.
            if(position[point][1]==0) {
                imageId = 19;
                if(invert)
                    bigBrickImageId = 23;
                else
                    bigBrickImageId = 21;
            } else { // Black
                imageId = 20;
                if(invert)
                    bigBrickImageId = 24;
                else
                    bigBrickImageId = 22;
            }
            byte amount = position[point][0];
            // More than five bricks show a big brick image in the first slot and then four normal
            // ones, so a stack never uses more than five slots; e.g. 8 bricks draw 1 big and 4
            // normal.
            if(amount>5) { // *** big bricks ***
                resources.drawImage(g, (byte)bigBrickImageId, x, y);
                y += deltaY;
                amount = 4;
            }
            for(int i=0;i<amount;i++) {
                resources.drawImage(g, (byte)imageId, x, y);
                y += deltaY;
            }
            x += deltaX;
            y = startY;
        }
    }
    
    private void redrawCursor(Graphics g) {
        cursor.paint(g);
    }
    
    private void redrawDoublingDie(Graphics g) {
        if(interactiveDoublingMode) {
            // Centered in the area above layout[20]; the candidate value flashes with blinkOn,
            // which doublingDieTicker flips every 500 ms.
            int x = (layout[8]-layout[36])/2;
            int y = (layout[20]-layout[37])/2;
            resources.drawImage(g, (byte)47, x, y);
            if(blinkOn) {
                String text = Integer.toString(gameValueCandidate);
                int textX = x + (layout[36]-font.stringWidth(text))/2;
                int textY = y + (layout[37]-font.getHeight())/2;
                g.setColor(0xFFFFFF);
                g.setFont(font);
                g.drawString(text,textX,textY,Graphics.TOP|Graphics.LEFT);
            }
        }
    }
    
    private void redrawMessage(Graphics g) {
        synchronized (messageLock) {
            if(message!=null) {
                // An important message is hidden during the off phase of the blink, so it flashes.
                if(importantMessagePause && !blinkOn)
                    return;
                int stringWidth = font.stringWidth(message);
                int stringHeight = font.getHeight();
                // Centered horizontally and within the top layout[15] pixels, but never closer
                // than 5 pixels to the top.
                int x = (layout[8]-stringWidth)/2;
                int y = (layout[15]-stringHeight)/2;
                if(y<5)
                    y = 5;
                g.setFont(font);

                g.setColor(0xFFFFFF);
                g.fillRect(x-2,y-2,stringWidth+4,stringHeight+4);
                g.setColor(0x000000);
                g.drawRect(x-3,y-3,stringWidth+5,stringHeight+5);
                g.drawString(message,x,y,Graphics.TOP|Graphics.LEFT);
            }
        }
    }
    
    /**
     * Draws the green background, board images, three columns of background bricks on each half,
     * each step layout[0] wide, and the status area; every later layer is drawn over this.
     */
    private void redrawEmptyBoard(Graphics g) {
        g.setColor(0x00A651);
        g.fillRect(0,0,layout[8],layout[7]);
        
        // background image
        resources.drawImage(g, (byte)43, 0, 0);
        
        // side fields 
        resources.drawImage(g, (byte)40, 0, layout[35]);
        resources.drawImage(g, (byte)42, 0, layout[20]-layout[35]);
        resources.drawImage(g, (byte)41, layout[6]+2*layout[1]-layout[34], layout[35]);
        // background bricks and bar
        int x = layout[34];
        for(int i=0;i<3;i++) {
            resources.drawImage(g, (byte)1, x, layout[35]);
            resources.drawImage(g, (byte)0, x, layout[20]-layout[35]-layout[22]);
            resources.drawImage(g, (byte)1, x+layout[1]+layout[6]-layout[34], layout[35]);
            resources.drawImage(g, (byte)0, x+layout[1]+layout[6]-layout[34], layout[20]-layout[35]-layout[22]);
            x += layout[0];
        }
        resources.drawImage(g, (byte)39, layout[1], layout[35]);
        redrawStatusArea(g);
    }

    private void redrawStatusArea(Graphics g) {
        resources.drawImage(g, (byte)44, 0, layout[20]);
    }
    
    private void sleep(long time) {
        try {
            Thread.sleep(time);
        } catch(InterruptedException e) {
        }
    }
    
    /**
     * -1 means no die used and returns the other code unchanged; otherwise codes below 2 are
     * raised by one, summed, and a sum below 3 is lowered by one: (0,0) gives 1+1=2, then 1; (1,0)
     * gives 2+1=3; (1,1) gives 4.
     */
    private byte addDieUsageCodes(byte usage1, byte usage2) {
        byte newStatus;
        if(usage1==-1)
            newStatus = usage2;
        else if (usage2==-1)
            newStatus = usage1;
        else {
            if(usage1<2)
                usage1++;
            if(usage2<2)
                usage2++;
            newStatus = (byte) (usage1+usage2);
            if(newStatus<3)
                newStatus--;
        }
        return newStatus;
    }
   
}
