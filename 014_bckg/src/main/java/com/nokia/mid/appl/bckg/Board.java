/*
 * Draws a backgammon board on a full-screen canvas and drives move entry, dice display, messages
 * and doubling prompts on it. A shared position array, with points 0–23 and entries 24 and 25 for
 * the white and black bars, is edited by cursorPickUp and cursorRelease and read by the paint
 * routines and pip counts. Game threads call the show…Message methods, setDice, performMove and
 * getInteractiveDoublingDecision, which repaint and then sleep or wait on this object. keyPressed,
 * called on the MIDP event thread, moves the cursor or notifies those waits. Three Tickers call
 * back into tick to flash the held brick, important messages or the doubling die, and to end the
 * dice zoom.
 */
package com.nokia.mid.appl.bckg;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// classe principal
class Board extends FullCanvas 
	implements TickListener
{
	// constantes
	private final static int MESSAGE_PAUSE = 1500; 
	/**
	 * Delay in milliseconds between the steps of performMove, so a replayed move can be followed
	 * on screen.
	 */
	private final static int REPLAY_PAUSE = 400; 
	/**
	 * Ticker period after which tick ends the automatic zoom that setDice starts.
	 */
	private final static int AUTO_ZOOM_DURATION = 2000;
	/**
	 * Period of the blink ticker; each tick flips blinkOn, so a full on/off cycle takes two
	 * periods.
	 */
	private final static int BLINK_DURATION = 375;
	private final static int DEZOOM_LOCK = 0;
	
	/**
	 * Leaves position, cursor, layout and resources unset, so only the other constructor yields a
	 * board that can paint.
	 */
	public Board()
	{
    }
    
    public Board(Backgammon application)
    {
    	this.backgammon = application;
    	importantMessagePause = false;
    	
    	// -1 means no die used yet; addDieUsageCodes treats -1 as empty.
    	currentDieUsage = -1;
        gameValue = 1;
        // -1 means nobody owns the doubling die, so isDoubleDiceOwner answers true for both
        // players.
        doubleDiceOwner = -1;
        
        // creation d'un ticker qui servira a faire flasher le pion 
        // saisi
        blinkTicker = new Ticker(this, BLINK_DURATION);
        
        // creation de la font utilisee
	    font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	    
	    // resources recherches
        resources = Resources.getInstance();
        // Pixel sizes and offsets, indexed by the Resources *_INDEX constants, used by all the
        // drawing code.
        layout = resources.getLayout();
        
        // Starts from the standard opening position with game value 1 and no owner of the doubling
        // die.
        init();
    }
    
    /**
     * Called back by each of the three tickers, which are told apart by reference.
     */
    public void tick(Ticker ticker)
    {
    	// controle du flashing du pion saisi
    	if(ticker == blinkTicker)
        {
            blinkOn = !blinkOn;
            repaint();
        }
        // controle du dezoom des des
        else if(ticker == zoomTicker)
        {
            // The zoom ends on its first tick, because disposeDezoomTicker drops the ticker and
            // switches back to the small dice.
            disposeDezoomTicker();
            repaint();
        }
        // controle du flashing du videau
        else if(ticker == doublingDieTicker)
        {
            // Shares blinkOn with the blink ticker; redrawDoublingDie prints the candidate value
            // only while it is true.
            blinkOn = !blinkOn;
            repaint();
        }
    }
    
    public void init()
    {
  	  init(RulesEngine.getStartPosition(),(byte) 1,(byte) -1);
    }
    
    /**
     * Replaces the whole game state and keeps the array by reference, so later cursor moves edit
     * the caller's array in place. A new Cursor is built on the same array, and the listener and
     * roll are cleared so no stale move input or dice survive.
     */
    public void init(byte[][] position, byte gameValue, byte doubleDiceOwner)
    {
    	this.position = position;
        this.gameValue = gameValue;
        this.doubleDiceOwner = doubleDiceOwner;
        moveListener = null;
        cursor = new Cursor(position);
        roll = null;
    }
    
    /**
     * A black brick on index i counts i + 1 pips, and a brick on black's bar (25) counts 25. For
     * example, three black bricks on index 5 add 3 * 6 = 18.
     */
    public int getBlackPipCount()
    {
    	int pipCount = 0;
        for(int i = 0; i < 24; i++)
            if(position[i][1] == 1 && position[i][0] > 0)
                pipCount += (i + 1) * position[i][0];

        pipCount += 25 * position[25][0];
        // A held brick was already removed from position by cursorPickUp, so it is counted back at
        // its start point; 25 is black's bar.
        if(currentColor == 1 && cursor.isHolding())
        {
            byte bySource = cursor.getStartPosition();
            if(bySource == 25)
                pipCount += 25;
            else
                pipCount += bySource + 1;
        }
        return pipCount;
    }
    
    /**
     * White counts from the other end: index i is 24 - i pips, so index 18 gives 6, and a brick on
     * white's bar (24) counts 25.
     */
    public int getWhitePipCount()
    {
    	int pipCount = 0;
        for(int i = 0; i < 24; i++)
            if(position[i][1] == 0 && position[i][0] > 0)
                pipCount += (24 - i) * position[i][0];

        pipCount += 25 * position[24][0];
        // Adds back the brick white is holding, since cursorPickUp already took it out of
        // position.
        if(currentColor == 0 && cursor.isHolding())
        {
            byte bySource = cursor.getStartPosition();
            if(bySource == 24)
                pipCount += 25;
            else
                pipCount += 24 - bySource;
        }
        return pipCount;
    }
    
    /**
     * Shows the message for MESSAGE_PAUSE ms; the calling thread is blocked for that time.
     */
    public void showNormalMessage(String message)
    {
    	resources.playSound(Resources.SND_MESSAGE);
        showMessage(MESSAGE_PAUSE, message);
    }

    /**
     * Blocks the calling thread until a key press or cancelImportantMessage wakes it. The blink
     * ticker runs meanwhile, so redrawMessage flashes the text, and it is paused again afterwards.
     */
    public void showImportantMessage(String message)
    {
    	resources.playSound(Resources.SND_MESSAGE);
        blinkTicker.resume();
        showMessage(-1, message);
        blinkTicker.pause();
    }

    /**
     * Same blocking and flashing pattern as showImportantMessage, with the winning sound.
     */
    public void showWinningMessage(String message)
    {
        resources.playSound(Resources.SND_WINNING);
        blinkTicker.resume();
        showMessage(-1, message);
        blinkTicker.pause();
    }

    /**
     * Same blocking and flashing pattern as showImportantMessage, with the losing sound.
     */
    public void showLoosingMessage(String message)
    {
    	resources.playSound(Resources.SND_LOOSING);
        blinkTicker.resume();
        showMessage(-1, message);
        blinkTicker.pause();
    }

    /**
     * repaint followed by serviceRepaints makes the paint finish before returning; performMove
     * relies on this to show each step before it sleeps.
     */
    public void setCursorStartPosition(byte bySource)
    {
        cursor.setStartPosition(bySource);
        repaint();
        serviceRepaints();
    }

    public void setCursorEndPosition(byte byDestination, byte byDiceUsage)
    {
        cursor.setEndPosition(byDestination, byDiceUsage);
        repaint();
        serviceRepaints();
    }

    public void cursorLeft()
    {
        cursor.decreasePosition();
        repaint();
        serviceRepaints();
    }

    public void cursorRight()
    {
        cursor.increasePosition();
        repaint();
        serviceRepaints();
    }

    /**
     * Lifts the brick at the cursor, and the blink ticker makes it flash. position is decremented
     * at once, so the board draws the brick only in the cursor. A point emptied this way gets
     * colour -1, so either side can land on it.
     */
    public void cursorPickUp()
    {
        cursor.pickUp();
        
        // flashing dice ticker
        blinkTicker.resume();
        
        // remove the brick under the cursor from displayed position
        brickOrigin = cursor.getStartPosition();
        // brickOrigin is kept for cursorRelease, which compares it with the drop point to tell
        // whether a brick left a bar.
        position[brickOrigin][0]--;
        if(position[brickOrigin][0] == 0) 
        	position[brickOrigin][1] = -1; 
       
       repaint();
       serviceRepaints();
    }

    /**
     * Drops the held brick where the cursor now stands, merges the die it used into
     * currentDieUsage and updates position. It then reports the move to moveListener, with whether
     * the roll is exhausted, so roll must be set whenever a listener is.
     */
    public void cursorRelease()
    {
        // move cursor to dropping place and store move
        byte[] aMove = cursor.release();
        
        // stops blinking dice
        blinkTicker.pause();
        
        // grows the dice usage codes
        currentDieUsage = addDieUsageCodes(currentDieUsage, aMove[2]);
        
        // updates the board after drop
        byte byStartPosition = cursor.getStartPosition();
        // Origins 24 and 25 are the bars; the re-entry sound plays only when the drop point
        // differs from the origin, that is, when the brick actually left the bar.
        if(brickOrigin > 23)
        	if(byStartPosition != brickOrigin) // move was really made 
        		resources.playSound(Resources.SND_REENTER);
        
        // The drop point is the cursor start position as read after release; a point of the
        // mover's colour, or an empty one, simply gains a brick.
        if(position[byStartPosition][1] == getCurrentPlayerColor() || position[byStartPosition][1] == -1)
        {
        	// move inside the board (same color on a free position or free position)
            position[byStartPosition][0]++;
            position[byStartPosition][1] = getCurrentPlayerColor();
        }
        else 
        {
        	// Otherwise the point holds the opponent. The opponent's brick goes to its bar (24 for
        	// white, 25 for black), and the point's count is kept while its colour flips, so the
        	// mover's brick takes the hit brick's place.
        	if(getCurrentPlayerColor() == 1)
            {
        		// The positive hit sound plays when players[0] is a LocalHumanPlayer or both
        		// players are LocalHandsetPlayers; otherwise the negative one plays.
        		if(	(players[0] instanceof LocalHumanPlayer) ||
	        		(players[0] instanceof LocalHandsetPlayer && players[1] instanceof LocalHandsetPlayer))
        			resources.playSound(Resources.SND_POSITIVE_HIT);
        		else 
        			resources.playSound(Resources.SND_NEGATIVE_HIT);
        		position[24][0]++;
            }
            else
            {
            	// Mirror of the black case: when white hits, players[1] decides the sound.
            	if(	(players[1] instanceof LocalHumanPlayer) ||
	        		(players[0] instanceof LocalHandsetPlayer && players[1] instanceof LocalHandsetPlayer))
        			resources.playSound(Resources.SND_POSITIVE_HIT);
        		else 
        			resources.playSound(Resources.SND_NEGATIVE_HIT);
            	position[25][0]++;
            }
            // update the color of the background place
            position[byStartPosition][1] = getCurrentPlayerColor();        
        }
        
        repaint();
        serviceRepaints();
        
        // notify move to player
        if(moveListener != null)
            moveListener.movePerformed(aMove[0], aMove[1], aMove[2], roll.isExhausted());
    }

    public void setCursorAvailableMoves(byte[][][] amoves)
    {
        cursor.setAvailableMoves(amoves);
    }

    /**
     * While true, redrawDice draws the first die black and the second one white, whatever the
     * current colour.
     */
    public void setInitialDice(boolean initial)
    {
        isInitialDice = initial;
    }

    public void removeDice()
    {
        roll = null;
        repaint();
        serviceRepaints();
    }

    /**
     * Clears and repaints the old dice, then pauses 750 ms so the change is visible. It then shows
     * the new roll zoomed; the zoom ticker shrinks it after AUTO_ZOOM_DURATION unless a key does
     * so first. Both the cursor's and the board's die usage are reset for the new roll.
     */
    public void setDice(Roll roll)
    {
        removeDice();
        sleep(750);
        this.roll = roll;
        cursor.clearDieUsage();
        currentDieUsage = -1;
        zoomTicker = new Ticker(this, AUTO_ZOOM_DURATION);
        zoomTicker.resume();
        diceZoomed = true;
        repaint();
        serviceRepaints();
        resources.playSound(Resources.SND_DICE_ROLL);
    }

    public void setCurrentPlayerColor(byte color)
    {
        currentColor = color;
    }

    public byte getCurrentPlayerColor()
    {
        return currentColor;
    }

    public byte[][] getPosition()
    {
        return position;
    }
    
    /**
     * The drawing order matters: small dice go under the cursor, zoomed dice over it, and the
     * message and doubling die come last so they cover everything. Any throwable is logged instead
     * of escaping paint.
     */
    public void paint(Graphics g)
    {
    	int stepPosition = 0;
        try
        {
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
        }
        catch (Throwable t)
        {
            Main.debug("Board.paint()_root " + stepPosition, t);
        }
    }

    /**
     * Enables the cursor for the current colour at the given point; performMove uses this to place
     * it on the replayed move's source.
     */
    public void cursorEnable(byte by)
    {
        cursor.enable(getCurrentPlayerColor(),by);
        repaint();
        serviceRepaints();
    }

    public void cursorEnable()
    {
        cursor.enable(getCurrentPlayerColor());
        repaint();
        serviceRepaints();
    }

    public void cursorDisable()
    {
        cursor.disable();
        repaint();
        serviceRepaints();
    }

    public void setMoveListener(MoveListener moveListener)
    {
        this.moveListener = moveListener;
    }

    public void removeMoveListener()
    {
        moveListener = null;
    }

    /**
     * Asks the current roll for its remaining moves; roll must have been set by setDice, since a
     * null roll throws NullPointerException here.
     */
    public void updateCursorAvailableMoves()
    {
        byte[][][] amoves = roll.getAvailableMoves();
        cursor.setAvailableMoves(amoves);
    }

    /**
     * Replays a move through the same cursor steps a key-driven move uses, pausing REPLAY_PAUSE
     * after each one. move[1] is the source, move[2] the destination and move[3] the die usage.
     * blinkOn is forced on so the lifted brick starts visible, and cursorRelease notifies
     * moveListener if one is set.
     */
    public void performMove(byte[] move)
    {
        blinkOn = true;
        
        cursorEnable(move[1]);

        setCursorStartPosition(move[1]);
        sleep(REPLAY_PAUSE);

        cursorPickUp();
        sleep(REPLAY_PAUSE);
        setCursorEndPosition(move[2], move[3]);
        sleep(REPLAY_PAUSE);
        
        cursorRelease();
        sleep(REPLAY_PAUSE);

        cursorDisable();
    }

    public void setPlayers(Player[] players)
    {
        this.players = players;
    }

    public byte getGameValue()
    {
        return gameValue;
    }

    public void doubleValueOfGame()
    {
        gameValue *= 2;
    }

    /**
     * True for the owner, and also while the die is still unowned (-1).
     */
    public boolean isDoubleDiceOwner(byte byPlayer)
    {
        return doubleDiceOwner == byPlayer || doubleDiceOwner == -1;
    }

    public void setDoubleDiceOwner(byte doubleDiceOwner)
    {
        this.doubleDiceOwner = doubleDiceOwner;
    }

    public byte getDoubleDiceOwner()
    {
        return doubleDiceOwner;
    }

    /**
     * Blocks the calling thread with the doubling die shown until keyPressed gets FIRE or
     * cancelDoublingDie runs. Meanwhile, other keys toggle the offered value between gameValue and
     * twice gameValue. It returns true only if the doubled value was showing when confirmed, and a
     * cancel resets the value, so it returns false.
     */
    public synchronized boolean getInteractiveDoublingDecision(int value)
    {
        gameValueCandidate = gameValue;
        interactiveDoublingMode = true;
        
        // red dice ticker
        doublingDieTicker = new Ticker(this, 500);
        doublingDieTicker.resume();
        
        try
        {
            // wait releases this monitor, which keyPressed and cancelDoublingDie must take in
            // order to call notify.
            wait();
        }
        catch(InterruptedException e) { }
        
        // stop the red dice ticker
        doublingDieTicker.dispose();
        
        interactiveDoublingMode = false;
        return gameValueCandidate != gameValue;
    }

    
    /**
     * Releasing 0 ends the zoom that pressing 0 starts, so the large dice show only while the key
     * is held.
     */
    protected void keyReleased(int keyCode)
    {
        // unzoom the dice
        if(keyCode == KEY_NUM0)
        {
            diceZoomed = false;
            repaint();
        }
    }
    
    /**
     * Shows the options menu whenever the canvas is hidden.
     */
    protected void hideNotify()
    {
    	super.hideNotify();
    	
    	backgammon.showOptionsMenu();
    }
    
    /**
     * Every key first ends any automatic dice zoom, and the soft keys take precedence over
     * everything else. During an important message a key only wakes the waiting thread, and during
     * a doubling prompt it confirms or toggles the value. Otherwise, cursor keys act only while a
     * moveListener is set.
     */
    protected void keyPressed(int keyCode)
    {
    	disposeDezoomTicker();

    	// options menu key
    	if (keyCode == KEY_SOFTKEY1)
        {
        	backgammon.showOptionsMenu();
        	return;
        }
    	
    	// signal end game
    	if (keyCode == KEY_SOFTKEY2)
        {
        	backgammon.signalEndGame();
        	return;
        }
    	
        // Any key, arrows included, dismisses an important message and is consumed.
        if(importantMessagePause)
        {
            synchronized(this)
            {
                notify();
            }
            return;
        }
        // The raw up and down arrow codes are matched before game actions and move the cursor left
        // and right without checking cursor.isEnabled(); the other directions need an enabled
        // cursor.
        int gameAction = getGameAction(keyCode);
        if(interactiveDoublingMode)
        {
            // FIRE confirms; any other key toggles gameValueCandidate, so with gameValue 2 it
            // alternates 4, 2, 4.
            if(gameAction == FIRE)
            {
                interactiveDoublingMode = false;
                synchronized(this)
                {
                    notify();
                }
            } 
            else
            if(gameValue == gameValueCandidate)
                gameValueCandidate *= 2;
            else
                gameValueCandidate = gameValue;
        } 
        else
        if(keyCode == KEY_NUM0)
            diceZoomed = true;
        else
        if(moveListener != null)
            if(keyCode == KEY_DOWN_ARROW)
                cursorRight();
            else
            if(keyCode == KEY_UP_ARROW)
                cursorLeft();
            else
            if(gameAction > 0 && cursor.isEnabled())
                switch(gameAction)
                {
                // LEFT and UP step the cursor one way and RIGHT and DOWN the other.
                case LEFT:
                case UP:
                    cursorLeft();
                    break;

                case RIGHT:
                case DOWN:
                    cursorRight();
                    break;

                // FIRE toggles between lifting and dropping a brick.
                case FIRE:
                    if(cursor.isHolding())
                        cursorRelease();
                    else
                        cursorPickUp();
                    break;
                }
        // Repaints after every key that reaches this point, including the zoom and doubling
        // toggles, which change no cursor state.
        repaint();
    }
    
    /**
     * An interrupt just ends the pause early and is not passed on.
     */
    private void sleep(long duration)
    {
        try
        {
            Thread.sleep(duration);
        }
        catch(InterruptedException e) { }
    }

    /**
     * Called from both tick and keyPressed. The static lock and the null check make only the first
     * caller dispose the ticker and clear diceZoomed.
     */
    private void disposeDezoomTicker()
    {
        synchronized(locks[0])
        {
            if(zoomTicker != null)
            {
                diceZoomed = false;
                zoomTicker.dispose();
                zoomTicker = null;
            }
        }
    }

    // implemente la routine d'affichage d'un message temoin
    private void showMessage(int pause, String message)
    {
        // messageLock keeps redrawMessage from reading message while another thread swaps it.
        synchronized(messageLock)
        {
            this.message = message;
        }
        repaint();
        serviceRepaints();
        // -1 selects the blocking mode used by the important, winning and losing messages.
        if(pause > -1) // normal message (supplementary pause asked)
            sleep(pause);
        else // important message (wait for user input)
            try
            {
                synchronized(this)
                {
                    // The flag is set and cleared under the same monitor as wait, so the
                    // synchronized cancelImportantMessage sees it true only while this thread is
                    // waiting.
                    importantMessagePause = true;
                    wait();
                    importantMessagePause = false;
                }
            }
            catch(InterruptedException e) { }
        // The message is cleared however the wait ended, interruption included.
        synchronized(messageLock)
        {
            this.message = null;
        }
        repaint();
        serviceRepaints();
    }

    /**
     * Wakes a thread blocked in showMessage, and only if one is waiting there.
     */
    public synchronized void cancelImportantMessage()
    {
        if(importantMessagePause)
            notify();
    }

    /**
     * Resets the candidate before waking the waiter, so getInteractiveDoublingDecision returns
     * false.
     */
    public synchronized void cancelDoublingDie()
    {
        if(interactiveDoublingMode)
        {
            gameValueCandidate = gameValue;
            notify();
        }
    }
    
    // draws the counter of hit bricks
    private void redrawHitCounter(Graphics g, byte byCount, int x, int y)
    {
        byte depositImage, byOverflowCounterImage;
        // Counts of 10 and above are drawn as two images: image 3, then the unit image for
        // count-10, shifted right by a hit count's width and spacing. For example, 12 draws images
        // 3 and 4. Only counts up to 19 fit this scheme.
        if(byCount > 9)
        {
        	depositImage = 3; // COUNTER_OVERFLOW_FULL_INDEX
            byOverflowCounterImage = getHitCounterImageId((byte)(byCount - 10));
        }
        else
        {
        	depositImage = getHitCounterImageId(byCount);
        	byOverflowCounterImage = -1;        	
        }
        
        resources.drawImage(g, depositImage, x, y);
        
        if(byOverflowCounterImage > -1)
        {
        	x = x + (layout[Resources.HIT_COUNT_WIDTH_INDEX] + layout[Resources.INTER_HIT_COUNT_OFFSET_INDEX]);
            resources.drawImage(g, byOverflowCounterImage, x, y);
        }
    }

    /**
     * Hit counter images start at id 2, so count 5 maps to image 7, and image 3 is both the image
     * for count 1 and the leading image for counts of ten and above.
     */
    private byte getHitCounterImageId(byte byCount)
    {
        return (byte)(2 + byCount);
    }

    /**
     * Small dice have one image per value: white 25–30 and black 31–36, so a black 4 is 31 + 3 =
     * 34. Zoomed dice use one blank image per colour (38 white, 37 black), and drawZoomedDieEyes
     * adds the eyes.
     */
    private byte getDieImageId(byte byValue, byte byOwner, boolean bigDie)
    {
        byte imageId;
        if(byOwner == 0)
            if(bigDie)
                imageId = 38; // 0x26  - whiteDieBigImages[6]
            else
                imageId = (byte)(25 + (byValue - 1)); // 0x19 - whiteDieImages[0-5]
        else
        if(bigDie)
            imageId = 37; // 0x25 - blackDieBigImages[6]
        else
            imageId = (byte)(31 + (byValue - 1)); // 0x1f - blackDieImages[0-5]
        return imageId;
    }
  
    /**
     * A bar holding a single brick shows only that brick, drawn by redrawBricks; the counter
     * appears from two bricks up. Black's bar (25) is counted at the top and white's bar (24)
     * mirrored at the bottom.
     */
    private void redrawHitCounters(Graphics g)
    {
        int iX, iY;
        byte byCount = position[25][0];
        if(byCount > 1)
        {
             iY = layout[Resources.HIT_COUNT_OFFSET_INDEX];
            // Two-digit counts are twice as wide plus the gap, so x is re-centred within the bar
            // width.
            if(byCount > 9)
            	iX = layout[Resources.BAR_OFFSET_INDEX] + (layout[Resources.BAR_WIDTH_INDEX] - (2 * layout[Resources.HIT_COUNT_WIDTH_INDEX] + layout[Resources.INTER_HIT_COUNT_OFFSET_INDEX])) / 2;
            else
                iX = layout[Resources.BAR_OFFSET_INDEX] + (layout[Resources.BAR_WIDTH_INDEX] - layout[Resources.HIT_COUNT_WIDTH_INDEX]) / 2;
            redrawHitCounter(g,byCount,iX,iY);
        }
        byCount = position[24][0];
        if(byCount > 1)
        {
            // Mirrors the top offset from the bottom of the board, leaving room for the counter's
            // own height.
            iY = (layout[Resources.BOARD_HEIGHT_INDEX] - layout[Resources.HIT_COUNT_OFFSET_INDEX] - layout[Resources.HIT_COUNT_HEIGHT_INDEX]);
            if(byCount > 9)
            	iX = layout[Resources.BAR_OFFSET_INDEX] + (layout[Resources.BAR_WIDTH_INDEX] - (2 * layout[Resources.HIT_COUNT_WIDTH_INDEX] + layout[Resources.INTER_HIT_COUNT_OFFSET_INDEX])) / 2;
            else
                iX = layout[Resources.BAR_OFFSET_INDEX] + (layout[Resources.BAR_WIDTH_INDEX] - layout[Resources.HIT_COUNT_WIDTH_INDEX]) / 2;
            redrawHitCounter(g,byCount,iX,iY);
        }
    }
    
    // draw the dice
    private void redrawDice(Graphics g)
    {
        // Nothing is drawn between removeDice and the next setDice.
        if(roll == null)
            return;
        
        byte byWhiteDieValue, byBlackDieValue;
        byte byFirstByte, bySecondByte;
        byte byWhiteDieImage, byBlackDieImage;
        byte byWhiteDieColor,byBlackDieColor;
        
        byFirstByte = bySecondByte = -1;
            
        if(isInitialDice)
            byWhiteDieColor = byBlackDieColor = 1; // 0 is white, and 1 is black
        else // currentColor = 0 for white player, and 1 for black player
            byWhiteDieColor = byBlackDieColor = currentColor;
        
        // When the roll is not a SingleRoll, both dice show die one's value; a SingleRoll replaces
        // the second die's value with die two.
        byWhiteDieValue = byBlackDieValue = roll.getDieOneValue();
        byWhiteDieImage = getDieImageId(byWhiteDieValue, byWhiteDieColor, diceZoomed);
        byBlackDieImage = getDieImageId(byBlackDieValue, byBlackDieColor, diceZoomed);

        if(roll instanceof SingleRoll)
        {
            if(isInitialDice)
                byBlackDieColor = 0; // second die will appear white on the screen
            byBlackDieValue = roll.getDieTwoValue();
            byBlackDieImage = getDieImageId(byBlackDieValue, byBlackDieColor, diceZoomed);
        }
        
       // While blinkOn is true, the usage pending on the held brick, read from the cursor, is
       // merged in, so its usage mark flashes with the brick; off phases show only the committed
       // usage.
       if(blinkOn)
       {
        	// get the graphics dice itself
       		byFirstByte = currentDieUsage;
        	
        	// get the cursor dice usage
            bySecondByte = cursor.getDiceUsage();
            
            // add the two to know the total dice usage
            byFirstByte = addDieUsageCodes(byFirstByte,bySecondByte);
        }
       	else // by default, it's the grafic usage of dice that is used
       		byFirstByte = currentDieUsage;
        
        if(diceZoomed)
        {
            int x = layout[Resources.ZOOMED_DIE_HORIZ_OFFSET_INDEX];
            int y = layout[Resources.TOP_ZOOMED_DIE_VERT_OFFSET_INDEX];

            resources.drawImage(g,byWhiteDieImage,x,y);
            drawZoomedDieEyes(g,x,y,byWhiteDieValue,byWhiteDieColor);
            
            // The second zoomed die sits one die height plus the gap below the first.
            y = y + layout[Resources.INTER_ZOOMED_DIE_SPACE_INDEX] + layout[Resources.ZOOMED_DIE_HEIGHT_INDEX];
            resources.drawImage(g,byBlackDieImage,x,y);
            drawZoomedDieEyes(g,x,y,byBlackDieValue,byBlackDieColor);
        } 
        else // small dice with usage marks
        {
            int diceX = layout[Resources.NORMAL_DIE_HORIZ_OFFSET_INDEX] + layout[Resources.NORMAL_DIE_BORDER_SIZE_INDEX];
            int diceY = layout[Resources.TOP_NORMAL_DIE_VERT_OFFSET_INDEX] + layout[Resources.NORMAL_DIE_BORDER_SIZE_INDEX];
            resources.drawImage(g,byWhiteDieImage,diceX,diceY);
            // check if the die has been already used, if so draws a small green point
            bySecondByte = Dice.decodeSingleDie(byFirstByte, (byte)1);
            switch(bySecondByte)
            {
  			case 1: // ONE_USED
  				resources.drawImage(g,Resources.IMG_DIE_LEFT_BORDER, diceX - layout[Resources.NORMAL_DIE_BORDER_SIZE_INDEX], diceY - layout[Resources.NORMAL_DIE_BORDER_SIZE_INDEX]);
  				break;
  			case 2: // TWO_USED
  				resources.drawImage(g,Resources.IMG_DIE_LEFT_BORDER, diceX - layout[Resources.NORMAL_DIE_BORDER_SIZE_INDEX], diceY - layout[Resources.NORMAL_DIE_BORDER_SIZE_INDEX]);
            	resources.drawImage(g,Resources.IMG_DIE_RIGHT_BORDER, diceX - layout[Resources.NORMAL_DIE_BORDER_SIZE_INDEX] + layout[Resources.NORMAL_DIE_WIDTH_INDEX]/2 + layout[Resources.NORMAL_DIE_BORDER_SIZE_INDEX], diceY - layout[Resources.NORMAL_DIE_BORDER_SIZE_INDEX]);
            	break;
            default:
            	break;
            }
           
            // The second small die's y is top offset + die height + gap + 3 borders, so with
            // offset 10, height 12, gap 4 and border 1 it is 29.
            diceY = layout[Resources.TOP_NORMAL_DIE_VERT_OFFSET_INDEX] + layout[Resources.NORMAL_DIE_HEIGHT_INDEX] + layout[Resources.INTER_NORMAL_DIE_SPACE_INDEX] + layout[Resources.NORMAL_DIE_BORDER_SIZE_INDEX] * 3;
            resources.drawImage(g,byBlackDieImage,diceX,diceY);
            // check if the die has been already used, if so draws a small green point
            bySecondByte = Dice.decodeSingleDie(byFirstByte, (byte)2);
            switch(bySecondByte)
            {
  			case 1: // 0x01 - ONE_USED - draws a single green point above dice
  				resources.drawImage(g,Resources.IMG_DIE_LEFT_BORDER, diceX - layout[Resources.NORMAL_DIE_BORDER_SIZE_INDEX], diceY - layout[Resources.NORMAL_DIE_BORDER_SIZE_INDEX]);
  				break;
  			case 2: // 0x02 - TWO_USED - draws two green points above dice
  				resources.drawImage(g,Resources.IMG_DIE_LEFT_BORDER, diceX - layout[Resources.NORMAL_DIE_BORDER_SIZE_INDEX], diceY - layout[Resources.NORMAL_DIE_BORDER_SIZE_INDEX]);
            	resources.drawImage(g,Resources.IMG_DIE_RIGHT_BORDER, diceX - layout[Resources.NORMAL_DIE_BORDER_SIZE_INDEX] + layout[Resources.NORMAL_DIE_WIDTH_INDEX]/2 + layout[Resources.NORMAL_DIE_BORDER_SIZE_INDEX], diceY - layout[Resources.NORMAL_DIE_BORDER_SIZE_INDEX]);
            	break;
            default:
            	break;
            }
        }
    }
    
    // draws the eyes of a die
    private void drawZoomedDieEyes(Graphics g, int x, int y, byte value, byte color)
    {
        // Eyes are drawn white on the black zoomed die (colour 1) and black on the white one.
        g.setColor(color == 1 ? 0xffffffff : 0xff000000);
        int nPositionOffsetStart = 0;
        // note: position offset counts 2 elements at once: 
        // offset + offset + 1 is the full offset position
        int[] nPositionOffsets =
        {
            10, 10, 6, 15, 14, 5, 6, 5, 10, 10,
            14, 15, 6, 5, 14, 5, 6, 15, 14, 15,
            6, 5, 14, 5, 10, 10, 6, 15, 14, 15,
            6, 5, 14, 5, 6, 10, 14, 10, 6, 15,
            14, 15
        };
        // Eyes for value v use v (x, y) pairs starting at index v(v-1): 1→0, 3→6, 6→30. The 42
        // entries hold 21 pairs, one per eye for values 1 to 6. For example, value 3 reads (6,5),
        // (10,10) and (14,15).
        switch(value)
        {
        case 1: // 0x01
        	nPositionOffsetStart = 0;
        	break;
        case 2: // 0x02
        	nPositionOffsetStart = 2;
        	break;
        case 3: // 0x03
        	nPositionOffsetStart = 6;
        	break;
        case 4: // 0x04
        	nPositionOffsetStart = 12;
        	break;
        case 5: // 0x05
        	nPositionOffsetStart = 20;
        	break;
        case 6: // 0x06
        	nPositionOffsetStart = 30;
        	break;
        }
        
        int nPositionOffset = nPositionOffsetStart;
        // A value outside 1–6 leaves the start at 0.
        while(nPositionOffset < nPositionOffsetStart + value * 2)
        {
            // Each eye is a 4 by 4 plus-shaped blot made of a 2x4 and a 4x2 rectangle, offset so
            // that they cross in the middle.
            g.fillRect(x + nPositionOffsets[nPositionOffset] + 1, y + nPositionOffsets[nPositionOffset + 1], 2, 4);
            g.fillRect(x + nPositionOffsets[nPositionOffset], y + nPositionOffsets[nPositionOffset + 1] + 1, 4, 2);
            nPositionOffset += 2;
        }

    }

    /**
     * Points 0–5 and 6–11 are drawn along the bottom, and 12–17 and 18–23 along the top, each
     * group with its own horizontal offset; the bar bricks come after.
     */
    private void redrawBricks(Graphics g)
    {
    	int iX,iY;
        drawBrickGroup(g, 0, false, true);
        drawBrickGroup(g, 6, false, false);
        drawBrickGroup(g, 12, true, false);
        drawBrickGroup(g, 18, true, true);
        iX = layout[Resources.BAR_OFFSET_INDEX] + (layout[Resources.BAR_WIDTH_INDEX] - layout[Resources.BRICK_WIDTH_INDEX]) / 2;
        // A single image marks a non-empty bar, and counts above one are added by
        // redrawHitCounters. White's bar brick sits just above the lower hit counter and black's
        // just below the upper one.
        if(position[24][0] > 0)
        {
        	iY = layout[Resources.BOARD_HEIGHT_INDEX] - layout[Resources.HIT_COUNT_OFFSET_INDEX] - layout[Resources.HIT_COUNT_HEIGHT_INDEX] - layout[Resources.BAR_BRICK_OFFSET_INDEX] - layout[Resources.BRICK_HEIGHT_INDEX];
        	resources.drawImage(g, Resources.IMG_WHITE_BRICK, iX, iY);
        }
        if(position[25][0] > 0)
        {
        	iY = layout[Resources.HIT_COUNT_OFFSET_INDEX] + layout[Resources.HIT_COUNT_HEIGHT_INDEX] + layout[Resources.BAR_BRICK_OFFSET_INDEX];
        	resources.drawImage(g, Resources.IMG_BLACK_BRICK, iX, iY);
        }
    }

    // draws a group of six board positions
    private void drawBrickGroup(Graphics g, int byFirstPosition, boolean bTop, boolean bLeft)
    {
        byte byBrickImage, byOverflowBrickImage;
        
        // bornes des positions du board : 6 positions par groupe
        int byLastPosition = byFirstPosition + 6;
        
        int iX, iY, iInitialY, iIncrement, iOverflowIncrement;
        // Top groups start at the right-most of their six columns and step left, with stacks
        // growing downward; bottom groups start at the left and step right, with stacks growing
        // upward.
        if(bTop)
        {
             iY = layout[Resources.BRICK_VERT_OFFSET_INDEX];
            iIncrement = -layout[Resources.BRICK_HORIZ_SPACE_INDEX];
            iOverflowIncrement = layout[Resources.BRICK_HEIGHT_INDEX] + layout[Resources.INTER_BRICK_SPACE_INDEX];
            iInitialY = iY;
            iX = 5 * layout[Resources.BRICK_HORIZ_SPACE_INDEX] + (bLeft ? layout[Resources.BRICK_HORIZ_OFFSET1_INDEX] : layout[Resources.BRICK_HORIZ_OFFSET2_INDEX]);
        } 
        else
        {
             // Bottom stacks start one brick height above the bottom of the brick area.
             iInitialY = iY = layout[Resources.BRICK_VERT_OFFSET_INDEX] + layout[Resources.BRICK_AREA_HEIGHT_INDEX] - layout[Resources.BRICK_HEIGHT_INDEX];
            iIncrement = layout[Resources.BRICK_HORIZ_SPACE_INDEX];
            iOverflowIncrement = -(layout[Resources.BRICK_HEIGHT_INDEX] + layout[Resources.INTER_BRICK_SPACE_INDEX]);
            iInitialY = iY;
            iX = bLeft ? layout[Resources.BRICK_HORIZ_OFFSET1_INDEX] : layout[Resources.BRICK_HORIZ_OFFSET2_INDEX];
        }
        
        for(int byPosition = byFirstPosition; byPosition < byLastPosition; byPosition++)
        {
            // position occupied by white
            if(position[byPosition][1] == 0)
            {
            	// Any colour other than white, including -1 for an empty point, takes the black
            	// images; an empty point has count 0 and draws nothing.
            	byBrickImage = 19; // 0x13
            	// Top and bottom stacks use different overflow images.
            	byOverflowBrickImage = (byte)(bTop ? 23 : 21);     // 0x17 or 0x15
            }
            else // position occupied by black
            {
            	byBrickImage = 20; // 0x14
            	byOverflowBrickImage = (byte)(bTop ? 24 : 22);        // 0x18 or 0x16
            }
            
            // byCount : number of bricks on the position; above 5 an overflow
            // brick is drawn, followed by 4 normal bricks
            byte byCount = position[byPosition][0];
            // A stack never takes more than five slots: above five bricks it shows the overflow
            // image in the base slot and then four normal bricks, so 8 bricks draw the overflow
            // image plus 4.
            if(byCount > 5)
            {
                resources.drawImage(g, byOverflowBrickImage, iX, iY);
                iY += iOverflowIncrement;
                byCount = 4;
            }
            for(int i = 0; i < byCount; i++)
            {
                resources.drawImage(g, byBrickImage, iX, iY);
                iY += iOverflowIncrement;
            }

            // Moves to the next column and returns y to the stack's base.
            iX += iIncrement;
            iY = iInitialY;
        }
    }
    
    private void redrawCursor(Graphics g)
    {
        cursor.paint(g);
    }
    
    /**
     * Centres the doubling die on the board while a doubling prompt waits. The offered value is
     * printed in its middle only during the blink-on phases driven by doublingDieTicker.
     */
    private void redrawDoublingDie(Graphics g)
    {
        if(interactiveDoublingMode)
        {
            int iX, iY;
            iX = (layout[Resources.CANVAS_WIDTH_INDEX] - layout[Resources.DOUBLING_DIE_WIDTH_INDEX]) / 2;
            iY = (layout[Resources.BOARD_HEIGHT_INDEX] - layout[Resources.DOUBLING_DIE_HEIGHT_INDEX]) / 2;
            resources.drawImage(g,Resources.IMG_DOUBLING_DIE,iX,iY);
            
            if(blinkOn)
            {
            	String doublingNumber = Integer.toString(gameValueCandidate);
                iX += (layout[Resources.DOUBLING_DIE_WIDTH_INDEX] - font.stringWidth(doublingNumber)) / 2;
                iY += (layout[Resources.DOUBLING_DIE_HEIGHT_INDEX] - font.getHeight()) / 2;
                g.setColor(0x00ffffff);
                g.setFont(font);
                g.drawString(doublingNumber, iX, iY, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    private void redrawMessage(Graphics g)
    {
        synchronized(messageLock)
        {
            if(message != null)
            {
                // Important messages flash with blinkOn, while normal ones stay on steadily.
                if(!importantMessagePause || blinkOn)
                {
                	int iX, iY; 
                    int iMessageWidth = font.stringWidth(message);
                    int iMessageHeight = font.getHeight();
                    // Centred across the screen width and within the area above the top die offset, never
                    // closer than 5 px to the top.
                    iX = (layout[Resources.CANVAS_WIDTH_INDEX] - iMessageWidth) / 2;
                    iY = (layout[Resources.TOP_NORMAL_DIE_VERT_OFFSET_INDEX] - iMessageHeight) / 2;
                    if(iY < 5)
                        iY = 5;
                    g.setFont(font);
                    g.setColor(0x00ffffff);
                    // The white box extends 2 px beyond the text on each side, and the black frame
                    // lies 1 px further out.
                    g.fillRect(iX - 2, iY - 2, iMessageWidth + 4, iMessageHeight + 4);
                    g.setColor(0x00000000);
                    g.drawRect(iX - 3, iY - 3, iMessageWidth + 5, iMessageHeight + 5);
                    g.drawString(message, iX, iY, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    /**
     * Clears the whole canvas to the green background, then draws the borders, spike rows, bar and
     * status area; everything else in paint is drawn over this.
     */
    private void redrawEmptyBoard(Graphics g)
    {
    	// void the screen
    	g.setColor(0xff00a651);
        g.fillRect(0, 0, layout[Resources.CANVAS_WIDTH_INDEX], layout[Resources.CANVAS_HEIGHT_INDEX]);
        
        // top left, top of board
        resources.drawImage(g, Resources.IMG_UPPER_BORDER, 0, 0);
        
        // top extreme left, bottom extreme left
        resources.drawImage(g, Resources.IMG_LEFT_BORDER, 0, layout[Resources.BORDER_HEIGHT_INDEX]);
        resources.drawImage(g, Resources.IMG_LOWER_BORDER, 0, layout[Resources.BOARD_HEIGHT_INDEX] - layout[Resources.BORDER_HEIGHT_INDEX]);
        
        // right bar
        resources.drawImage(g, Resources.IMG_RIGHT_BORDER, layout[Resources.BAR_WIDTH_INDEX] + 2 * layout[Resources.BAR_OFFSET_INDEX] - layout[Resources.BORDER_WIDTH_INDEX], layout[Resources.BORDER_HEIGHT_INDEX]);
        
        // box imitation
        int iX = layout[Resources.BORDER_WIDTH_INDEX];
        // Three spike images per quarter, placed SPIKE_WIDTH apart; the right-hand quarters are
        // shifted by the bar offset plus the bar width, minus the border width.
        for(int i = 0; i < 3; i++)
        {
        	// top border of the board left
            resources.drawImage(g, Resources.IMG_TOP_SPIKES, iX, layout[Resources.BORDER_HEIGHT_INDEX]);
            
            // bottom border of the board left
            resources.drawImage(g, Resources.IMG_BOTTOM_SPIKES, iX, layout[Resources.BOARD_HEIGHT_INDEX] - layout[Resources.BORDER_HEIGHT_INDEX] - layout[Resources.SPIKE_HEIGHT_INDEX]);
            // top border of the board right
            resources.drawImage(g, Resources.IMG_TOP_SPIKES, iX + layout[Resources.BAR_OFFSET_INDEX] + layout[Resources.BAR_WIDTH_INDEX] - layout[Resources.BORDER_WIDTH_INDEX], layout[Resources.BORDER_HEIGHT_INDEX]);
            // bottom border of the board right
            resources.drawImage(g, Resources.IMG_BOTTOM_SPIKES, iX + layout[Resources.BAR_OFFSET_INDEX] + layout[Resources.BAR_WIDTH_INDEX] - layout[Resources.BORDER_WIDTH_INDEX], layout[Resources.BOARD_HEIGHT_INDEX] - layout[Resources.BORDER_HEIGHT_INDEX] - layout[Resources.SPIKE_HEIGHT_INDEX]);
            
            iX += layout[Resources.SPIKE_WIDTH_INDEX];
        }

        // middle bar
        resources.drawImage(g, Resources.IMG_BAR, layout[Resources.BAR_OFFSET_INDEX], layout[Resources.BORDER_HEIGHT_INDEX]);

        redrawStatusArea(g);
    }

    private void redrawStatusArea(Graphics g)
    {
    	// status area below the board
        resources.drawImage(g, Resources.IMG_STATUS_AREA, 0, layout[Resources.BOARD_HEIGHT_INDEX]);
    }

    /**
     * Merges two die usage codes into one, with -1 meaning none. Codes 0 and 1 are first raised to
     * 1 and 2, and higher codes are kept. The sum is returned if it is at least 3, otherwise minus
     * one: 0 and 0 give 1 + 1 = 2, returned as 1; 0 and 1 give 3; 1 and 1 give 4.
     */
    private byte addDieUsageCodes(byte by1, byte by2)
    {
        if(by1 == -1)
            return by2;
        if(by2 == -1)
            return by1;
        byte byUsage1, byUsage2, byTotalUsage;
        byUsage1 = by1 < 2 ? (byte)(by1 + 1) : by1;
        byUsage2 = by2 < 2 ? (byte)(by2 + 1) : by2;
        byTotalUsage = (byte)(byUsage1 + byUsage2);
        return byTotalUsage >= 3 ? byTotalUsage : (byte)(byTotalUsage - 1);
    }
    
    // storage class variables
    private Ticker blinkTicker;
    /**
     * Set by setDice and dropped by disposeDezoomTicker; null when no automatic zoom is pending.
     */
    private Ticker zoomTicker;
    /**
     * Created for each doubling prompt and disposed when the prompt ends.
     */
    private Ticker doublingDieTicker;
    private Player[] players;
    private Roll roll;
    private Font font;
    /**
     * Cursor built on the shared position array; init builds a new one.
     */
    private Cursor cursor;
    private Object messageLock = new Object();
    private String message;
    /**
     * Value currently offered in a doubling prompt: gameValue or twice gameValue.
     */
    private int gameValueCandidate;
    
    private byte currentColor;
    /**
     * Point the held brick was lifted from; 24 or 25 when it comes off a bar.
     */
    private byte brickOrigin;
    private int[] layout;
    private Resources resources;
    private byte gameValue;
    /**
     * Combined usage of the moves already dropped for the current roll, -1 when none; see
     * addDieUsageCodes.
     */
    private byte currentDieUsage;
    /**
     * For points 0–23, [i][0] is the brick count and [i][1] the colour (0 white, 1 black, -1
     * empty); entries 24 and 25 are the white and black bars, whose counts are read.
     */
    private byte[][] position;
    private Backgammon backgammon;
    /**
     * Player index owning the doubling die, -1 while unowned.
     */
    private byte doubleDiceOwner;
    
    /**
     * True only while a thread waits in showMessage for a key.
     */
    private boolean importantMessagePause;
    private boolean blinkOn;     // flashing dice
    private boolean isInitialDice;       // true if its begining of the game
    private boolean diceZoomed;   // zoomed dice display indicator // dezoom
    private boolean interactiveDoublingMode;      // is true, when displaying the red dice
    
    /**
     * Cursor keys act only while this is non-null, and it receives each dropped move.
     */
    private MoveListener moveListener;
    
    // locks
    private static final Object[] locks = 
    	{new Object()};
}
