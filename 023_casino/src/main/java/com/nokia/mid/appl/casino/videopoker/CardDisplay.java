/*
 * Tracks and draws nine screen slots on the video poker table: slots 1 to 5 carry card hold
 * markers, and the other slots show fixed icons with captions. All state lives in static per-slot
 * arrays, so the constructor resets every slot and the static methods act on that shared state.
 * Callers set holds and start timed actions, update advances each pending action by one tick, and
 * paint draws from the resulting visibility and hold values.
 */
package com.nokia.mid.appl.casino.videopoker;

import com.nokia.mid.appl.casino.Messages;
import com.nokia.mid.appl.casino.common.GameUtil;
import javax.microedition.lcdui.Font;

///////////////////////////////////////////////////////////////////////////
final class CardDisplay 
{
				   
	public CardDisplay() 
	{
		for (int x = 0; x < MAX_CARDS; ++x )
		{
			pendingActions[x] = -1;
			actionTimers[x] = 0;
			holdStates[x] = SHOW_HOLD;
			blinkDirections[x] = HIDDEN;
		}				
	}

	/**
	 * Per-slot state indexed 0 to MAX_CARDS-1; a pendingActions entry of -1 means no action is
	 * running for that slot.
	 */
	public static int[] pendingActions = new int[CardDisplay.MAX_CARDS]; 
	public static int[] actionTimers = new int[CardDisplay.MAX_CARDS]; 
	public static int[] holdStates = new int[CardDisplay.MAX_CARDS]; 
	/**
	 * Holds VISIBLE (1) or HIDDEN (-1); using opposite signs lets toggleVisibility flip a slot by
	 * negation.
	 */
	public static int[] blinkDirections = new int[CardDisplay.MAX_CARDS];
	public static String holdText = Messages.get( 18 ); 
	public static String doubleText = Messages.get( 17 );
	public static String bonusText = Messages.get( 39 );

	/**
	 * True only for KEEP_HOLD, so a slot that lockHolds has moved to KEEP_HOLD_HOLD reports as not
	 * held.
	 */
	public static boolean isHeld( int index )
	{
		if (CardDisplay.holdStates[index] == CardDisplay.KEEP_HOLD)
			{ return true; } 
		else 
			{ return false; }
	}

	/**
	 * Also cancels any pending action, so update cannot change this slot afterwards.
	 */
	public static void showCard( final int index )
	{
		CardDisplay.pendingActions[index] = -1;
		CardDisplay.blinkDirections[index] = VISIBLE;
	}
				
	public static void hideCard( final int index )
	{
		CardDisplay.blinkDirections[index] = HIDDEN;
		CardDisplay.pendingActions[index] = -1;
	}
				
	public static void toggleHold( final int index )
	{
		CardDisplay.holdStates[index] = (CardDisplay.holdStates[index] == KEEP_HOLD ? SHOW_HOLD : KEEP_HOLD);
	}
	
	public static void lockHolds()
	{
		// Only slots 1 to 5 take holds; these are the slots whose cardIcons entry is 0.
		for ( int x = 1; x < 6; ++x )
		{
			if (holdStates[x] == KEEP_HOLD)
				{ holdStates[x] = KEEP_HOLD_HOLD; }
		}
	}

	public static void resetHolds()
	{
		for ( int x = 1; x < 6; ++x )
			{ holdStates[x] = SHOW_HOLD; }
	}

	/**
	 * SHOW_CARD and HIDE_CARD set the starting visibility here; blink actions keep the current
	 * visibility, and update flips it.
	 */
	public static void startAction( final int index, final int action, final int time )
	{

		CardDisplay.pendingActions[index] = action;
		CardDisplay.actionTimers[index] = time;
		if ( action == SHOW_CARD ) { blinkDirections[index] = VISIBLE; }
		if ( action ==  HIDE_CARD ) { blinkDirections[index] = HIDDEN; }
	}

	private final static void toggleVisibility( final int index )
	{
		blinkDirections[index] = -blinkDirections[index];
	}

	public static void hideAll()
	{
		for ( int x = 0; x < MAX_CARDS; ++x )
			{ CardDisplay.hideCard( x ); }
	}

	public static void update()
	{
		for ( int a = 0; a < MAX_CARDS; ++a )
		{
			if (pendingActions[a] != -1 )
			{
				// The timer counts ticks, and each blink case flips visibility when the count
				// reaches a multiple of its period; for example, BLINK_SLOW toggles on ticks 4, 8
				// and 12.
				++actionTimers[a];
				switch (pendingActions[a])
				{

				case BLINK_VERY_SLOW:
					if (actionTimers[a] % 8 == 0) { toggleVisibility( a ); }
					break;

				case BLINK_SLOW:
					if (actionTimers[a] % 4 == 0) { toggleVisibility( a ); }
					break;

				case BLINK_FAST:
					if (actionTimers[a] % 2 == 0) { toggleVisibility( a ); }
					break;

				// shown at start, hidden when the timer runs out
				case SHOW_CARD:
					// Together with the increment above, the timer falls by one per update: a time
					// of 3 goes 2, 1, 0, and the card hides on the third update.
					actionTimers[a] -= 2;
					if ( actionTimers[a] <= 0 ) 
					{ 
						hideCard( a );
						pendingActions[a] = -1;
					}
					break;

				// hidden at start, shown when the timer runs out
				case HIDE_CARD:
					actionTimers[a] -= 2;
					if ( actionTimers[a] <= 0 ) { showCard( a ); pendingActions[a] = -1; }
					break;
				}
			}
		}
	}

	/**
	 * Holds an x,y pair for each slot, read at index 2*slot.
	 */
	private static final int[] cRecPos = {	 14,  68,   6, 188,  52, 188,   98, 188,
								 			144, 188, 190, 188, 184, 248,    2, 291, 140, 291 };
	/**
	 * Gives the image id for each slot; 0 marks a card slot, which is drawn from its hold state
	 * instead.
	 */
	private static final int[] cardIcons = {10, 0, 0, 0, 0, 0, 4, 16, 1 };

	public static void paint()
	{
		for ( int x = 0; x < MAX_CARDS; ++x )
		{
			if ((blinkDirections[x] == VISIBLE) && (cardIcons[x] != 0))
			{
				final int cx = cRecPos[x*2];
				final int cy = cRecPos[x*2+1];
				GraphicsUtil.drawImage( cx, cy, cardIcons[x] );

				// The font is used only to measure each caption so it can be centred within its
				// icon's horizontal span.
				Font f = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL );

				if (cardIcons[x] == 4)
					{ GraphicsUtil.drawShadowedText( bonusText, GraphicsUtil.centerX( bonusText, f, 184, 237 ), cy+9+GameUtil.offset ); }
				if (cardIcons[x] == 16)
					{ GraphicsUtil.drawShadowedText( holdText, GraphicsUtil.centerX( holdText, f, 2, 99), cy+8+GameUtil.offset ); }
				else if (cardIcons[x] ==  1)
					{ GraphicsUtil.drawShadowedText( doubleText, GraphicsUtil.centerX( doubleText, f, 140, 237), cy+8+GameUtil.offset ); }
			}

			if (cardIcons[x] == 0 )
			{
				// A held slot draws image 8 when visible and image 7 when hidden; the text label
				// appears only while the slot is KEEP_HOLD, before lockHolds turns it into
				// KEEP_HOLD_HOLD.
				if ( (holdStates[x] == KEEP_HOLD) || (holdStates[x] == KEEP_HOLD_HOLD) ) 
				{ 
					GraphicsUtil.drawImage( cRecPos[x*2], cRecPos[x*2 + 1], 
											(blinkDirections[x] == VISIBLE ? 8 : 7 ) );
					if (holdStates[x] == KEEP_HOLD)
					{
						final int cx_ = cRecPos[x*2] + 5;
						final int cy_ = cRecPos[x*2 + 1] + 8;
						GraphicsUtil.drawShadowedText( Messages.get( 65 ), cx_, cy_ );
					}
				}
				else if (blinkDirections[x] == VISIBLE)
				{ GraphicsUtil.drawImage( cRecPos[x*2], cRecPos[x*2 + 1], 6 ); }
			}
		}
	}

	public static final int VISIBLE = 1;
	public static final int HIDDEN = -1;
	public static final int BLINK_FAST = 10;
	public static final int BLINK_SLOW = 20;
	public static final int BLINK_VERY_SLOW = 30;
	public static final int SHOW_CARD = 40;
	public static final int HIDE_CARD = 50;
	public static final int SHOW_HOLD = 3;
	public static final int KEEP_HOLD = 5;
	public static final int KEEP_HOLD_HOLD = 4;
	public static final int MAX_CARDS = 9;
}
