package com.nokia.mid.appl.backgammon;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The application screen where the game is performed.
 */
class BoardScreen extends BaseScreen implements ScreenListener, Task, ChangeListener {
    
	/** 
     * The canvas implementation.
     */
    private GameScreen canvas = new GameScreen(this);
    
    /**
     * The timer that drives polling and message blinking.
     */
    private DelayedAction pollTimer;
    
    /**
     * The event queue.
     */
    private EventQueue listener;
	
    /**
     * The game model. 
     */
    private GameModel model; 
    
    /**
     * The display.
     */
    private Display display;
    
    /**
     * The graphics object.
     */
	private Graphics graphics;
	
	/**
     * The resources.
     */
	private Resources resources;
	
	/**
     * The point coordinate data. 
     */
	private int[] layout;
	
	/**
     * Indicates whether key presses are handled.
     */
	private boolean active;
	
	/**
     * Indicates text blinking.
     */
	private boolean showText;
    
    /**
     * The messaging font.
     */
    private Font font;
    
    /**
     * The current screen state. 
     */    
    private int state;
    
    /**
     * Indicates dice highlights blinking.
     */    
    private boolean blinking;
    
    /**
     * The last dice values seen.
     */
    private byte[] lastRoll;
    
    /**
     * The timer that stops dice blinking.
     */
    private DelayedAction blinkTimer;
    
    /**
     * The event pending for posting.
     */    
    private Event pendingEvent;

    /**
     * Whether the game has a remote side, taken from the model at each perform. The key handler
     * reads it here: asking the model there would wait for the model's lock, which the model holds
     * while it has this screen flushed, and the flush waits for the key handler to return.
     */
    private boolean decided;
    
    /**
     * Creates a new game screen for provided game model. 
     * 
	 * @param title the screen title text.
     * @param gameModel the model to play with, which cannot be null.
     * @param eventListener the listener to be notified of game updates.
     * @param display the display instance.
     * @param restore indicates whether the game is already in progress.     
     * @throws GameException if something goes wrong during initialization.
     * @throws NullPointerException if the model parameter is null.
     */
    public BoardScreen(String title, GameModel gameModel, EventQueue eventListener, Display display, boolean restore) throws GameException {
    	super(title);
        this.setDisplayable(canvas);
        this.model = gameModel;
        this.listener = eventListener;
        // Repeating 375 ms timer: each tick flips showText, so messages blink on and off every 375
        // ms, and posts id 54 so the screen is repainted.
        this.pollTimer = new DelayedAction(this, 375L, true); 
        this.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        this.display = display;
        // A -1 die means no value. updateState compares arrays by reference, so this fresh array
        // never matches the model's dice array.
        lastRoll = new byte[] {-1, -1};
        // A restored game starts in state 5 and skips the opening states 0 to 2.
        if (restore) { state = 5; } else { state = 0; }
        // Runs before graphics and layout are fetched; updateState reads only the model and may
        // start the blink timer.
        this.updateState(); 
        graphics = canvas.getGraphics();
        resources = Resources.getInstance();
        layout = resources.getTable();	
        pollTimer.resume();
        this.setActive(true);
    }
    
    /**
     * Performs nothing.
     *
	 * @see com.nokia.mid.appl.backgammon.ScreenListener#onShow()
     */    
	public void onShow() {
	}
	
	/** 
     * Performs nothing.
     *
	 * @see com.nokia.mid.appl.backgammon.ScreenListener#onHide()
     */    
	public void onHide() {
	}
	
	/**
     * Sets whether key presses are handled.
     * 
     * @param on indicates whether key handling is on.
     */	
	public synchronized void setActive(boolean on) {
		active = on;		
	}
	
	/**
     * Toggles the message text and requests polling, or stops dice blinking.
     *   
     * @see com.nokia.mid.appl.backgammon.ChangeListener#onTimeout(DelayedAction t)
     */        
	public void onTimeout(DelayedAction t) {
		// Timers are told apart by identity. After setBlinking(false) sets blinkTimer to null, a
		// late callback from the old timer matches neither branch.
		if (t == pollTimer) {
			showText = !showText;
			listener.postId(54, true);
		}
		else if (t == blinkTimer) { 
			this.setBlinking(false);
		}
	}	
    
	/**
     * Paints the game screen canvas.
     *
     * @throws GameException if something goes wrong during performing.   
     * @see com.nokia.mid.appl.backgammon.Task#perform()
     */
    public void perform() throws GameException {
		// The log holds pairs: a Long note followed by a Byte of flags. A list with an odd length
		// makes the cast of the missing element fail.
		Vector notes = model.drainEventLog(); // Get log items anyway.
		this.updateState();
		decided = model.isDecided();
		if (notes.size() > 0) {
			for (int i = 0; i < notes.size(); i++) {
				long note = ((Long) notes.elementAt(i)).longValue();
				// The index moves forward inside the loop to consume the second element of the
				// pair.
				i++;
				byte flags = ((Byte) notes.elementAt(i)).byteValue();
				resources.playSound(note, flags);
			}
		}
		// Nothing is painted while another displayable is current. Sounds and state still update.
		if (display.getCurrent() == canvas) {
        	// The full board image is drawn first, so each frame overwrites the previous one.
        	this.drawImage(graphics, (byte) 0, 0, 0);
        	this.drawCheckers(); 
	       	if (blinking == false) { this.drawDice(); }
	       	this.drawBarCheckers();
	       	this.drawHighlights(); 
	       	if (blinking == true) { this.drawDice(); } // Draw dice on top of the rolled checkers.
	       	this.drawTimeBar(); 
	       	this.drawMessage(); 	                
            canvas.flushGraphics();
		}
    }
    
    /**
     * @see com.nokia.mid.appl.backgammon.Task#destroy()
     */
    public void destroy() {
        pollTimer.cancel();
        pollTimer = null;    
    }
    
    /**
     * Allows player to make a move.
     */
    public void expectMove(Event e) {
		// The model logs event 3. The pending event waits for a key press in state 4.
		model.logEvent((byte) 3);
		synchronized (this) {
    		this.pendingEvent = e;
    		state = 4;
		}
    }
    
    /**
     * Waits for a key press before posting the provided event.
     */
    public synchronized void expectRoll(Event e) {
    	this.pendingEvent = e;
    	state = 3;
    }
    
	/**
     * Performs the actions defined for the key.
     */
	public void onKeyReleased(int keyCode) {
		// Clears only the flag. A running blink timer still calls setBlinking(false) when it
		// expires.
		if (blinking) { blinking = false; }
	}
	
	/**
     * Performs the actions defined for the key.
     */
	public void onKeyPressed(int keyCode) {
		synchronized(this) {
			/* 
			 * If dice are blinking and a key is pressed while state changing logic coming here, 
			 * then the call below ensures that blinking is stopped properly.
			 */
			this.setBlinking(false);
			if (active) {
				int gameActionCode;
				// Key flow: state 1 goes to 2, then state 2 goes to 5 and posts 66. States 3 and 4
				// post the pending event and go to 5. State 6 posts 79 and stays.
				switch(state) {		
					case 1 : {
						state = 2;
						break;
					}
					case 2 : {
						state = 5;
						listener.postId(66, true);
						break;
					}
					case 3 : {
						state = 5;
						listener.postEvent(pendingEvent, true);
						break;
					}
					case 4 : {
						state = 5;
						listener.postEvent(pendingEvent, true);
						break;
					}
					case 5 : {
						int menuAction;
						// If key mapping fails, the exception is posted with id 84 and the key is
						// ignored.
						try { menuAction = mapKey(keyCode); } 
						catch (GameException e) { listener.postWithData(84, e, false); return; }
						switch (menuAction) {
							default : {
								// Unmapped keys (action 0) are forwarded as event 64 with data
								// {keyCode, gameAction}.
								gameActionCode = canvas.getGameAction(keyCode);
								int[] data = new int[] {keyCode, gameActionCode};
								Event e = new Event(64, data);
								listener.postEvent(e, false);
								break;
							}   
							case 1 : {
								// Key handling is turned off before posting, so later presses are
								// ignored until setActive(true).
								this.setActive(false);
								listener.postId(74, true);
								break;
							}  
							case 6 : {
								// Sets the flag without a timer. Holding the 0 key shows the
								// blinking dice layout, and onKeyReleased clears it.
								blinking = true;
								break;
							}   
							case 7 : {
								this.setActive(false);
								listener.postWithData(77, new Integer(78), true);
								break;
							}   
							case 5 : {
								listener.postId(94, true);
								break;
							}
						}
						break;
					}
					case 6 : {
						listener.postId(79, true);
						break;
					}
				}
			} // Active screen
		} // Synchronized
	}
	
	/**
     * Refreshes state data.
     */    
    private void updateState() throws GameException {
   		// State 0 waits for phase 4 and then goes to state 2 if both scores are 2, otherwise to
   		// state 1. State 5 becomes 6 at phase 7.
   		int phase = model.getProgress();
		switch (state) {
			case 0 : {
				if (phase == 4) {
					if ( (model.getLeaderScore() == 2) && (model.getTrailerScore() == 2) ) { state = 2; } 
					else { state = 1; }
				}
				break;
			}
			case 5 : {
				switch (phase) {
					case 7 : {
						state = 6;
						break;
					}
				}									
				break;
			}
		} // switch
		
		// Start blinking when new dice values appear in the model.
	    if (state != 1 && phase != 2) {
			byte[] dice = model.getDice();
			// Compares array identity, not contents. Changed values in the same array do not
			// restart blinking.
			if (dice != lastRoll) {
				// Blinking starts only when both dice hold values.
				if (dice[0] != -1 && dice[1] != -1) {
					this.setBlinking(true);
					lastRoll = dice;	
				}
			}
		}
    }
   	
   	/** 
   	 * Converts device-specific key data to standard key data. 
   	 */
   	private int mapKey(int keyCode) throws GameException {
   		int action = 0;
   		if (action == 0) {
	   		switch (keyCode) {
	    		case Canvas.KEY_NUM0 : { action = 6; break; }
	    	}  	
   		}
   		if (action == 0) {
			switch (keyCode) { 
				case -7 : { action = 1; break; } 
				case -6 : { action = 7; break; } 
				case -5 : {
					// Without a decided game, key -5 stays 0 and is forwarded as a raw key event.
					if (decided) { action = 5; }
					break; 
				} 
			}
   		} 
		return action;
	}	
	
	/**
	 * Draws opponent and user time bars.
	 */ 
   	private void drawTimeBar() throws GameException {
		int lead = model.getLeaderPipCount();
		int trail = model.getTrailerPipCount();
		int total = lead + trail;
		int startY = layout[19] - layout[35] + layout[43];
   		// Bar width is proportional to the trailer's share. Example: available width 100, trail
   		// 60, lead 90 gives 100 * 60 / 150 = 40 px.
   		int startX = (layout[8] - (2 * layout[42])) * trail / total; 
		graphics.setColor(169, 169, 169); // Bar color.	
		// The bar is right-aligned so that it ends layout[42] from the right edge.
		graphics.fillRect(layout[8] - layout[42] - startX, startY, startX, layout[44] );
		graphics.setColor(230, 0, 0); // Median color.	
		// A 2 px median line at the horizontal centre.
		graphics.fillRect(layout[8] / 2 - 1, startY, 2, layout[44] );
   	}
   	
 	/**
	 * Draws numbers over the checkers conflict bar.
	 */    
    private void drawBarCheckers() throws GameException {			 		
	   	byte count = model.getPointCount(25); 
		// A single bar checker gets no number; its sprite alone shows it.
		if (count > 1) {
			int y = layout[34] + layout[26];
			int x;
	    	// Two digits are centred as two digit widths plus the gap between them.
	    	if (count > 9) { x = layout[1] + ((layout[6] - (2 * layout[23] + layout[29])) / 2); }
	    	else { x = layout[1] + ((layout[6] - layout[23]) / 2); }
			drawNumber(graphics, count, x, y);
		}
		count = model.getPointCount(24); 
		if (count > 1) {
			int y = layout[19] - layout[35] - layout[26] - layout[24];
			int x;
	    	if (count > 9) { x = layout[1] + ((layout[6] - (2 * layout[23] + layout[29])) / 2); }
	    	else { x = layout[1] + ((layout[6] - layout[23]) / 2); }
			drawNumber(graphics, count, x, y);
		} 	    	
    } 
    
	/**
	 * Renders a two-digit number.
	 */
	private void drawNumber(Graphics g, byte count, int x, int y) {				
	   	byte dig0;
	   	byte dig1;
	   	// Counts above 9 draw a 1 followed by count - 10. Example: 13 draws the sprites for 1 and
	   	// 3.
	   	if (count > 9) { 
	   		dig0 = 1;
	   		dig1 = toIndex((byte) (count - 10)); 
	   	}
	   	else {
	   		dig0 = toIndex(count);
	   		dig1 = -1;
	   	}
		drawSprite(g, dig0, x, y);
		if (dig1 > -1) { drawSprite(g, dig1, x + (layout[23] + layout[29]), y); }		
	} 

    /**
     * Returns the sprite index of a digit.
     */    
    private byte toIndex(byte num) {
		// Digit sprites sit at indices 0 to 9, so the index equals the digit.
		return (byte) (0 + num);
    } 
    
    /**
     * Draws the highlights of the selected point and of the pending point.
     */    
    private void drawHighlights() throws GameException {  
		// If no branch below matches, hls stays -1 and drawStack draws nothing.
		int hls = -1;
		if (state == 5 && model.isDoubled()) {
			int phase = model.getProgress();
			boolean draw = false;
			boolean withArrow = false;
			if (phase == 5) { 
				draw = true;
				withArrow = false; 
			}
			else if (phase == 6) { 
				draw = true;
				withArrow = true; 
			}
			if (draw == true) {
				byte curPoi = model.getSelectedPoint();		
				// Draw the current highlight.
				if (curPoi > 11 && curPoi < 24) { hls = withArrow ? 15 : 10; }
				else if (curPoi < 12) { hls = withArrow ? 16 : 11; }
				else if (curPoi == 24) { hls = withArrow ? 16 : 11; }
				else if (curPoi == 25) { hls = withArrow ? 15 : 10; }
				this.drawStack(curPoi, (byte) hls);
				// Draw the facing highlight.
				if (withArrow == true) {	
					byte nexPoi = model.getPendingPoint();	
					if (nexPoi > 11 && nexPoi < 24) { hls = 12; }
					else if (nexPoi < 12) { hls = 13; }
					else if (nexPoi == 24) { hls = 13; }
					else if (nexPoi == 25) { hls = 12; }
					else if (nexPoi > 25) { hls = 14; }	
					this.drawStack(nexPoi, (byte) hls);
				} // Facing highlight
			}
		}
    }
    
    /** 
     * Renders the highlight image for the selected point.
     */    
    private void drawStack(byte poi, byte hls) throws GameException {
   		int xPoint = 0;
   		int yPoint = 0;
    	boolean drawSpare = false;
		int phase = model.getProgress();
		// Only phases 5 and 6 draw; phase 6 also decides the bar offset below.
		if (phase == 5) { drawSpare = false; }
		else if (phase == 6) { drawSpare = true; }
		else { return; }	
    	byte count = model.getPointCount(poi);
		// Nothing to draw without a highlight.
		if (hls == -1) { return; }
    	// Clamped to 5 to match drawPointStacks, which never uses more than 5 slots on a point.
    	if (count > 5) { count = 5; }    	
		if (poi > 11 && poi < 24) { // First quadrant
			xPoint = layout[3] + ((layout[4] - layout[17]) / 2) + ((23 - poi) * layout[10]);
			// Points 12 to 17 are shifted by layout[6], the same width used to centre items on the
			// bar.
			if (poi < 18) { xPoint += layout[6]; }	
			yPoint = layout[34] + layout[2] + (count * layout[5]) + layout[11];
			if (count > 1) { yPoint += ((count - 1) * layout[22]); }
		}
		else if (poi < 12) { // Second quadrant
			xPoint = layout[3] + ((layout[4] - layout[17]) / 2) + (poi * layout[10]);
			if (poi > 5) {	xPoint += layout[6]; }
			yPoint = layout[19] - layout[35] - layout[2] - (count * layout[5]) - layout[11] - layout[18];
			if (count > 1) { yPoint -= ((count - 1) * layout[22]); }
		}  
	   	else if (poi == 24) { // Bar
	   		xPoint = layout[1] + ((layout[6] - layout[17]) / 2);
	   		yPoint = layout[19] - layout[35] - layout[26] - layout[24] - layout[25] - layout[11] - layout[18];
	   		// Reduces to: shift unless drawSpare is set and the bar is empty.
	   		if (drawSpare == false || (drawSpare == true && count > 0)) { yPoint -= layout[5]; }   	
	    } 
	    else if (poi == 25) { // Bar
	    	xPoint = layout[1] + ((layout[6] - layout[17]) / 2);
	    	yPoint = layout[34] + layout[26] + layout[24] + layout[25] + layout[11];
	   		if (drawSpare == false || (drawSpare == true && count > 0)) { yPoint += layout[5]; }   	    
	   	}		
	    else if (poi > 25) { // Borne off
			xPoint = 0;
			yPoint = ((layout[19] - layout[18]) / 2);
	   	}	    
    	this.drawSprite(graphics, hls, xPoint, yPoint);
    }
    
	/**
     * Displays messages concerning progress of the game.
     */	
	private void drawMessage() throws GameException {		
    	// Messages appear only in the visible half of the blink cycle.
    	if (showText == true) {
			String message = null;
			switch (state) {
				case 1 : {
					if (model.getFirstRoll() == 2) { message = Localizer.getString(46); } 
					else { message = Localizer.getString(47); } 
					break;
				}
				case 4 : { 
					message = Localizer.getString(42); 
					break;
				}
				case 2 : {
					byte[] dice = model.getDiceValues();
					if (dice[0] > dice[1]) { message = Localizer.getString(41); }
					else { message = Localizer.getString(45); }
					break;
				}
				case 6: {
					if (model.isLeaderWinning()) { message = Localizer.getString(40); }
					else { message = Localizer.getString(44); }
					break;
				}
				case 3: {
					if (model.getLeaderSide() == 1) { message = Localizer.getString(39); } 
					else { message = Localizer.getString(43); } 
					break;
				}
			}
	    	if (message != null) {
	    		int mw = font.stringWidth(message);
				int mh = font.getHeight();
		    	// Centred in layout[8] by layout[15]. Example: width 176 and text width 100 give
		    	// mx 38. The box is never closer than 5 px to the top.
		    	int mx = (layout[8] - mw) / 2;
		    	int my = (layout[15] - mh) / 2; 
		    	if (my < 5) { my = 5; }
		   		graphics.setFont(font);
				// setColor(int) ignores the high byte, so the leading FF has no effect.
				graphics.setColor(0xFFCCFFCC);
				graphics.fillRect(mx - 2, my - 2, mw + 4, mh + 4);
				graphics.setColor(0xFF000000);
				// The fill covers mx-2 to mx+mw+1. This outline covers mx-3 to mx+mw+2, so it sits
				// one pixel outside the fill.
				graphics.drawRect(mx - 3, my - 3, mw + 5, mh + 5);
		    	graphics.drawString(message, mx, my, Graphics.LEFT | Graphics.TOP);
	    	}
		} // Polling    	
    } 
    
	/**
     * Inserts pieces into their stacks and the conflict bar.
     * 
     * @throws  GameException if something goes wrong while rendering.
     */    
    private void drawCheckers() throws GameException { 
    	// Any failure while rendering is rethrown as a GameException with context
    	// "redrawCheckers()".
    	try {
	    	this.drawPointStacks(graphics, 0, false, true);
			this.drawPointStacks(graphics, 6, false, false);
			this.drawPointStacks(graphics, 12, true, false);
			this.drawPointStacks(graphics, 18, true, true);		
			// Each occupied bar side gets one centred sprite. Counts above 1 are drawn later by
			// drawBarCheckers.
			int x = layout[1] + ((layout[6] - layout[4]) / 2);
			if (model.getPointCount(24) > 0) {
				int img = 17;
				int y = layout[19] - layout[35] - layout[26] - layout[24] - layout[25] - layout[5];
				this.drawSprite(graphics, (byte) img, x, y);
			}
			if (model.getPointCount(25) > 0) {
				int img = 18;
				int y = layout[34] + layout[26] + layout[24] + layout[25];
				this.drawSprite(graphics, (byte) img, x, y);			
			}
    	}
    	catch (Exception e) { throw new GameException(e, "redrawCheckers()"); }
    }


	/** 
     * Renders checkers into the provided 6-point range on the board.
     * 
     * @param g the graphics object to use.
     * @param start the range start point.
     * @param inverted whether the stacks grow downward from the top edge.
     * @param near selects the horizontal origin of the range.
     * @throws GameException if something goes wrong while rendering.
     */
	private void drawPointStacks(Graphics g, int start, boolean inverted, boolean near) throws GameException {
		int pIndex = start;
		int pLength = pIndex + 6;
		int my;
		int mmy;
		int mox;
		int mx;
		// Inverted ranges start at the fifth column and step left; the others step right from
		// their base.
		if (inverted == true) {
			my = layout[34] + layout[2];
			mox = -layout[10];
			mmy = layout[5] + layout[22];
			if (near == true) { mx = 5 * layout[10] + layout[3]; }
			else { mx = 5 * layout[10] + layout[16]; }
		}
		else {
			my = layout[34] + layout[21] - layout[5] - layout[2];
			mox = layout[10];
			mmy = -1 * (layout[5] + layout[22]);
			if (near == true) { mx = layout[3]; }
			else { mx = layout[16]; }
		}
		for (; pIndex < pLength; pIndex++) {
			int img;
			int fimg;
			// Owner 2 uses sprite 17 and every other owner uses 18. An empty point draws nothing
			// because its count is 0.
			if (model.getPointOwner(pIndex) == 2) { 
				img = 17; 
				if (inverted == true) { fimg = 21; }
				else { fimg = 19; }
			}
			else { 
				img = 18; 
				if (inverted == true) { fimg = 22; }
				else { fimg = 20; } 
			} 
			byte pc = model.getPointCount(pIndex);
			// More than 5 checkers: a marker sprite plus 4 checkers, so 5 slots in all. Example: 7
			// checkers draw 1 marker and 4 checkers.
			if (pc > 5) {
				drawSprite(g, (byte) fimg, mx, my);
				my += mmy;
				pc = 4;
			}
	   		for (int i = 0; i < pc; i++) {
				drawSprite(g, (byte) img, mx, my);
				my += mmy;
	   		}
			mx += mox;
	   		// Each point restarts at its range's base y; inverted ranges override it on the next
	   		// line.
	   		my = layout[34] + layout[21] - layout[5] - layout[2];
	   		if (inverted == true) { my = layout[34] + layout[2]; }
		} // Points
	} // Rendering checkers
	
	/**
	 * A helper method that does the actual dice rendering.
	 */
	private void drawDiceFaces(Graphics g, byte[] dvs, boolean inverse, byte l1StartFace, byte l2StartFace) {
		int l1Face;
		int l1Start;
		int l1Top;
		int l2Face;
		int l2Start;
		int l2Top;
		if (inverse == true) {
			l1Start = layout[32];
			l1Top = layout[30];
			if (l1StartFace == 1) { l1Face = 33; }
			else { l1Face = 34; }
			l2Start = layout[32];
			l2Top = layout[30] + layout[31] + layout[27];
			if (l2StartFace == 1) { l2Face = 33; }
			else { l2Face = 34; }
		}
		else {
			l1Start = layout[14] + layout[20];
			l1Top = layout[15] + layout[20];
			if (l1StartFace == 1) { l1Face = 31; }
			else { l1Face = 32; }
			l2Start = layout[14] + layout[20];
			l2Top = layout[15] + layout[13] + layout[9] + (layout[20] * 3);
			if (l2StartFace == 1) { l2Face = 31; }
			else { l2Face = 32; }
		}		
		int d1v = dvs[0];
		int d1o = pointOffset(dvs[0], inverse);
		// The table holds x,y pairs, so the step is 2 and a face of value v draws v pips.
		for (int i = 0; i < (d1v * 2); i++, i++) {
			 drawSprite(g, (byte) l1Face, layout[d1o + i] + l1Start, layout[d1o + i + 1] + l1Top);
		}
		int d2v = dvs[1];
		int d2o = pointOffset(dvs[1], inverse);
		for (int i = 0; i < (d2v * 2); i++, i++) {
			drawSprite(g, (byte) l2Face, layout[d2o + i] + l2Start, layout[d2o + i + 1] + l2Top);
		}
	}   

	/**
	 * A helper method that computes the tabulation offset for rendering a die face.
	 */
   	private int pointOffset(byte val, boolean inverse) {
   		// Face v starts after the pips of faces 1 to v-1. Example: v=3 gives units 1+2=3, offset
   		// 45+6=51. The six normal faces use 21 pairs (42 ints), ending at 86 just before the
   		// inverse table at 87.
   		int PIP_COORDS = 87;
   		int START = 45;	   			
   		int offset = START; 
   		if (inverse) { offset = PIP_COORDS; }
   		byte units = 0;
		for (int i = 0; i < (val - 1); i++) {
			units += i + 1;
		}
		return offset + units * 2;
	}   	   

   	/**
     * Renders the dice on the board.
     */	
	private void drawDice() throws GameException {
		if (state != 1) {
			byte[] dice = model.getDice();
			// A -1 means the die has not been rolled.
			if (dice[0] == -1 || dice[1] == -1) { return; }
			byte leadSide;
			byte trailSide;
			// Once rolled, the dice are drawn for sides 1 and 2; otherwise both dice use the
			// leader's side.
			if (model.isRolled()) { leadSide = 1; trailSide = 2; }
			else { leadSide = model.getLeaderSide(); trailSide = leadSide; }
			byte facing;
			// In phase 6 the facing value alternates between getLastBar and getHighlight on every
			// poll tick.
			if (model.getProgress() == 6) { facing = showText ? model.getLastBar() : model.getHighlight(); }
			else { facing = model.getLastBar(); }		
			int x;
			int y;
			int img;
			if (blinking == true) { 
				x = layout[32];
				y = layout[30];
				if (leadSide == 1) { img = 26; }
				else { img = 25; }
				drawSprite(graphics, (byte) img, x, y);
				y += (layout[31] + layout[27]);
				if (trailSide == 1) { img = 26; }
				else { img = 25; }				
				drawSprite(graphics, (byte) img, x, y);
			}
			else {
				// Draw the first die.
				x = layout[14] + layout[20]; 
				y = layout[15] + layout[20]; 
				if (leadSide == 1) { img = 24; }
				else { img = 23; }
				drawSprite(graphics, (byte) img, x, y);
				if (facing == 0) {
					x -= (layout[20]);
					y -= (layout[20]);
					drawSprite(graphics, (byte) 27, x, y);				
				}	
				else if (facing == 3 || facing == 1 || facing == 4) {						
					x -= (layout[20]);
					y -= (layout[20]);
					drawSprite(graphics, (byte) 27, x, y);
					x += (layout[12] / 2) + (layout[20]);
					drawSprite(graphics, (byte) 28, x, y);							
				}			
				// Draw the second die.
				x = layout[14] + layout[20];  
				y = layout[15] + layout[13] + layout[9] + (layout[20] * 3);  
				if (trailSide == 1) { img = 24; }
				else { img = 23; }
				drawSprite(graphics, (byte) img, x, y);
				if (facing == 3) {
					x -= (layout[20]);
					y -= (layout[20]);
					drawSprite(graphics, (byte) 27, x, y);				
				}
				else if (facing == 2 || facing == 4) {
					x -= (layout[20]);
					y -= (layout[20]);
					drawSprite(graphics, (byte) 27, x, y);
					x += (layout[12] / 2) + (layout[20]);
					drawSprite(graphics, (byte) 28, x, y);						
				}			
			} // Blinking
			this.drawDiceFaces(graphics, dice, blinking, leadSide, trailSide);				
		}
	}  
	
    /**
     * Draws a static image to the specified graphics context.
	 * 
	 * @param   g the graphics object to draw on.
     * @param   image the resource to draw.
     * @param   x the image x position.
     * @param   y the image y position.
     */    
    private void drawImage(Graphics g, byte image, int x, int y) {
       	g.drawImage(resources.getImage(image), x, y, Graphics.LEFT | Graphics.TOP);
    }
    
    /**
     * Draws a resource from sprite to the specified graphics context.
     * 
     * @param   g the graphics object to draw on.
     * @param   image the resource to draw.
     * @param   x the image x position.
     * @param   y the image y position.
     */    
    private void drawSprite(Graphics g, byte image, int x, int y) {
		// A sprite without pixel data is skipped silently.
		if (resources.getPixels(image) != null) {
       		g.drawRGB(resources.getPixels(image), 0, resources.getWidth(image), x, y, resources.getWidth(image), 
		        resources.getHeight(image), true);
		}
    } 
    
    /**
     * Starts or stops the dice blinking.
     */
    private void setBlinking(boolean onOrOff) { 
    	if (onOrOff) {
    		// One-shot 1500 ms timer. On expiry onTimeout calls setBlinking(false).
    		blinkTimer = new DelayedAction(this, 1500L, false);
    		blinkTimer.resume();
    		blinking = true;
    	}
		else {
			// May be called when blinking is already off, so the timer can be null.
			if (blinkTimer != null) {
				blinkTimer.cancel();
				blinkTimer = null;
			}
			blinking = false;
		}    	
    }

}
