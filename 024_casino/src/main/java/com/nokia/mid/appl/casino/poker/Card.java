/*
 * Models one playing card and a small per-card bounce animation. deal() draws an index into the
 * shared deck list and derives rank, suit and face value from it. setDelay() and applyDrag() give
 * a vertical offset for each frame and flip damage to 1 partway through the bounce, after which
 * the card face is drawn.
 */
package com.nokia.mid.appl.casino.poker;

import com.nokia.mid.appl.casino.common.GameUtil;
import com.nokia.mid.appl.casino.common.SoundPlayer;

import java.util.Vector;

public class Card {
	public static Vector deck; 
	public boolean flagged;
	public short damage;
	public boolean locked;
	public boolean done;
	private int drag;
	private int delay;
	public int cardIndex;
	public short baseValue;
	public short suit;
	public short rank;
	public int faceValue;

	public Card()
	{
		cardIndex = -1;
		suit = -1;
		rank = -1;
		faceValue = -1;
		flagged = false;
		damage = 0;
		locked = false;
		done = false;
	}

	public static void initDeck()
	{
        deck = new Vector();
	}
	
	public void setDelay(int i)
	{
		drag = 1;
		delay = i;
	}

	/**
	 * Returns i minus the current drag, so callers pass the same base y every frame. Starting from
	 * drag 1, the offsets run 1, 4, 7 and then 10, where the sound plays and damage becomes 1.
	 * They then fall back through 7, 4 and 1, after which drag is -2 and i comes back unchanged.
	 */
	public int applyDrag(int i)
	{
		if(drag <= 0)
			return i;
		if(delay > 0)
		{
			delay--;
			return i;
		}
		i -= drag;
		if(damage == 0)
		{
			drag += 3;
			if(drag >= 8)
			{
				SoundPlayer.playSound(1);
				damage = 1;
			}
		} else
		{
			drag -= 3;
		}
		return i;
	}

	public void resetDamage()
	{ damage = 0; }

	public void toggleLock()
	{
		locked = !locked;
		if(locked)
			resetDamage();
		else
			setDelay(0);
	}

	public void markDone()
	{
		done = true;
	}

	public void deal()
	{
		done = false;
		cardIndex = GameUtil.pickUnusedIndex(0, 52, deck);
		deck.addElement("" + cardIndex); 
		// Ace is rank 0 and scores 14. For example, index 27 gives rank 1, face value 2, suit 2
		// and base 26.
		rank = (short)(cardIndex % 13);
		faceValue = rank + 1;
		if(faceValue == 1)
			faceValue = 14;
		baseValue = 39;
		suit = 3;
		if(cardIndex < 13){
			baseValue = 0;
			suit = 0;
		}
		else if(cardIndex < 26){
			baseValue = 13;
			suit = 1;
		}
		else if(cardIndex < 39){
			baseValue = 26;
			suit = 2;
		}
	}
}
