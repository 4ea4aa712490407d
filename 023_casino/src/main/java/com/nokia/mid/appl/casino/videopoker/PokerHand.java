/*
 * Holds a five-card hand drawn from a shared deck and scores it into the codes that
 * Wager.settleBet pays on. evaluateHand computes the rank once, and getHandRank caches it; only
 * the constructor and newHand clear that cache. paint draws only the first cardsDealt cards.
 */
package com.nokia.mid.appl.casino.videopoker;

///////////////////////////////////////////////////////////////////////////
final class PokerHand 
{

	private static Deck deck;  
	private Card[] card = new Card[5];  
	private int handRank;  
	private boolean rankValid;

	public static int cardsDealt = 0;

	public PokerHand() 
	{ 
		handRank = 0; 
		rankValid = false; 
		deck = new Deck(); 
 		for (int x = 0; x < 5; ++x ) 
			{ card[x] = deck.drawCard(); } 
	}

	public final void newHand()
	{
		cardsDealt = 0;
		card  = new Card[5];
		Deck.shuffle();
		rankValid = false;
		handRank = 0;
		for ( int x = 0; x < 5; ++x ) 
			{ card[x] = deck.drawCard(); }
	}

	public final void paint()
	{
		for ( int c = 0; c < cardsDealt; ++c )
			{ card[c].draw( c ); }
	}

	public final void replaceCard( final int pos )
	{
		card[pos] = deck.drawCard();
	}
 
	public final int getHandRank()
	{
		if ( rankValid == false )
		{
			handRank = evaluateHand();
		}
		return handRank;
	} 
 
 	private int evaluateHand()
	{
		rankValid = true;

		boolean flush = true;
		int cardCount = 1;
 		int rank = 0; 
		int pairCount = 0;
		int lastRank = 0;
  		boolean royalFlush;
		boolean threeOfAKind = false;
		boolean twoPair = false;
		boolean pair = false;

		// ranks present in the hand; index 1 also marks an ace for a low straight
		boolean[] something = new boolean[15];
		for ( int n = 0; n < 15; n++ ) { something[n] = false; }

		// For each card, cardCount counts the cards of its rank including itself, so both members
		// of a pair see 2. A rank that differs from lastRank marks a new pair, and a second
		// distinct pair returns 131 at once.
		for ( int c1 = 0; c1 < 5; ++c1 )
		{
			for ( int c2 = 0; c2 < 5; ++c2 )
			{
				if (c1 != c2)
				{
					if (card[c1].getRank() == card[c2].getRank())
					{
						++cardCount;
						rank = card[c1].getRank();
						// Ranks 11 to 14 set pair, which yields code 62 if nothing higher is
						// found.
						if (card[c1].getRank() > 10) pair = true;
					 } 
					if (card[c1].getSuit() != card[c2].getSuit()) { flush = false; }
				}   
			}

			if (cardCount == 2)
			{ 
				if (rank != lastRank)
				{
					twoPair = true;
					pairCount++;
					// two pair
					if (pairCount == 2) { return 131; }
				}    
				lastRank = rank;
			}
			if (cardCount == 3) { threeOfAKind = true; }
			// four of a kind
			if (cardCount == 4) { return 56; }
			// full house
			if ( ((twoPair) && (threeOfAKind)) ) { return 57; }
			// cardCount is reset to 1 before the next card is counted.
			cardCount = 1;
		}
		// three of a kind
		if (threeOfAKind) { return 127; }
		// pair above ten
		if (pair) { return 62; }

		royalFlush = false;
		// Marks each rank present, with an ace also marked at 1, then looks for five marked ranks
		// in a row: A,2,3,4,5 completes the run at r2 = 5, and 10 to ace completes it at 14, which
		// counts as royal when the hand is also a flush.
		for (int r = 0; r < 5; ++r) 
		{ 
			something[card[r].getRank()] = true; 
			if (card[r].getRank() == 14 ) something[1] = true;
		}
		boolean hadFive = false; 
		int count = 0;
		for ( int r2 = 1; r2 < 15; ++r2 )
		{ 
			if (something[r2]) count++;
			else count = 0;
			if (count == 5)
			{
				hadFive = true;
				if ((r2 == 14) && (flush)) { royalFlush = true; }
				break;
			}
		} 
		if ( hadFive ) 
		{
			// royal flush, straight flush, straight
			if (royalFlush) { return 113; }
			else if (flush) { return 125; }
			else  		    { return 124; }
		} 
		// flush
		if (flush) { return 54; }
		// low pair
		if ((twoPair) && (pairCount == 1)) { return 81; } 

		return 0;
	} 

}
