/*
 * Holds five cards dealt from a Deck kept in a static field. redeal resets that deck and deals
 * five new cards, and replaceCard swaps one card for the next card from the same deck.
 * getHandValue scores the hand once and caches the score until the next redeal. The static
 * dealtCount only limits how many cards renderCards draws, and GameState sets it.
 */
package com.nokia.mid.appl.casino.videopoker;

class Hand
{

    public Hand()
    {
        cards = new Card[5];
        handValue = 0;
        valueCached = false;
        deck = new Deck();
        for(int i = 0; i < 5; i++)
            cards[i] = deck.deal();

    }

    public void redeal()
    {
        dealtCount = 0;
        cards = new Card[5];
        deck.reset();
        valueCached = false;
        handValue = 0;
        for(int i = 0; i < 5; i++)
            cards[i] = deck.deal();

    }

    public void renderCards()
    {
        for(int i = 0; i < dealtCount; i++)
            cards[i].render(i);

    }

    public void replaceCard(int pos)
    {
        cards[pos] = deck.deal();
    }

    public int getHandValue()
    {
        if(!valueCached)
            handValue = evaluateHand();
        return handValue;
    }

    // The returned value is also the id of the message text naming the hand; 0 means no win.
    public int evaluateHand()
    {
        valueCached = true;
        // matchCount counts the cards sharing card i's rank, card i included, and is reset after
        // each card.
        int matchCount = 1;
        boolean foundTwoPair = false;
        boolean foundHighPair = false;
        int pairsFound = 0;
        int lastPairRank = 0;
        int currentRank=0;
        boolean foundThreeOfAKind = false;
        boolean isFlush = true;

        boolean rankPresent[] = new boolean[15];
        for(int r = 0; r < 15; r++)
            rankPresent[r] = false;
        for(int i = 0; i < 5; i++)
        {
            for(int j = 0; j < 5; j++)
            {
                if(i == j)
                    continue;
                if(cards[i].rank() == cards[j].rank())
                {
                    matchCount++;
                    currentRank = cards[i].rank();
                    if(cards[i].rank() > 10)
                        foundHighPair = true;
                }
                if(cards[i].suit() != cards[j].suit())
                    isFlush = false;
            }

            if(matchCount == 2)
            {
                // foundTwoPair is set on the first pair seen. A second pair of another rank
                // returns 130 at once; 7 7 9 9 K returns at i = 2.
                if(currentRank != lastPairRank)
                {
                    foundTwoPair = true;
                    pairsFound++;
                    if(pairsFound == 2)
                        return 130;
                }
                lastPairRank = currentRank;
            }
            if(matchCount == 3)
                foundThreeOfAKind = true;
            if(matchCount == 4)
                return 56;
            // A pair together with three of a kind returns 57 whichever order the cards are in.
            if(foundTwoPair && foundThreeOfAKind)
                return 57;
            matchCount = 1;
        }

        if(foundThreeOfAKind)
            return 126;
        // foundHighPair is set by any match of a rank above 10.
        if(foundHighPair)
            return 63;
        for(int i = 0; i < 5; i++)
        {
            rankPresent[cards[i].rank()] = true;
            // An ace, rank 14, also marks rank 1, so both 10 J Q K A and A 2 3 4 5 make a run of
            // five.
            if(cards[i].rank() == 14)
                rankPresent[1] = true;
        }

        int streakLength = 0;
        for(int rank = 1; rank < 15; rank++)
        {
            if(rankPresent[rank])
                streakLength++;
            else
                streakLength = 0;
            if(streakLength == 5)
            {
                // Only a run ending at rank 14, all in one suit, returns 112.
                if(rank == 14 && isFlush)
                    return 112;
                if(isFlush)
                    return 124;
                return 123;
            }
        }

        if(isFlush)
            return 54;
        // Reached with a single pair of rank 10 or lower, since a second pair would have returned
        // earlier.
        if(foundTwoPair)
            return 81;
        return 0;
    }

    public static int dealtCount;
    private Card cards[];
    private static Deck deck;
    private int handValue;
    private boolean valueCached;
}
