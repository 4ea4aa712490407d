/*
 * Each instance holds its own 52 cards, while the shuffled order and the draw position are static
 * and shared; deal walks through that order from the start.
 */
package com.nokia.mid.appl.casino.videopoker;

import java.util.Random;

///////////////////////////////////////////////////////////////////////////
final class Deck 
{

	public Card[] cards = new Card[52];  

	private static int[] shuffleOrder;  
	private static int drawIndex;
	private static Random random = new Random();

	public Deck()
	{
		for ( int i = 0; i < 52; ++i )
			{ cards[i] = new Card( i ); }
		reset();
	}
	
	public static void reset()
	{
		shuffleOrder = new int[52];  
		drawIndex = 0;
		for ( int i = 0; i < 52; ++i )
			{ shuffleOrder[i] = 0; }

		int a = 0;
		while ( a < 52 )
		{
			// abs keeps a negative remainder within 0..51; a slot reading 0 counts as free, and
			// when the slot is taken the decrement and increment cancel, so the same value is
			// tried again.
			int p = Math.abs(random.nextInt() % 52);
			if (shuffleOrder[p] == 0) { shuffleOrder[p] = a; }
			else a--;
			a++;
		} 
	}

	/**
	 * Each call uses the next shuffled slot, and reset puts the position back to 0.
	 */
	public final Card deal()
	{ 
		++drawIndex;
		return cards[shuffleOrder[drawIndex-1]];
	} 


}
