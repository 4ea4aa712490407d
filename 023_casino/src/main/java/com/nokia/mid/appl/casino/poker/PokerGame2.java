package com.nokia.mid.appl.casino.poker;

import com.nokia.mid.appl.casino.common.GameUtil;

import java.util.Vector;

// poker game engine
public final class PokerGame2 {

    public static boolean debug = false;
    public static int bankTotal = 0; // total of all bets charged
    public static int blindAmount = 0; //the size of the blind bet
    public static int maxBet = 0;
    public short round; // the stage of the game
    public int pot; //current pot in the round
    public int currentBet; // amount raised in the current betting round
    public static int turnCount = 0;
    public boolean cycleComplete = false; // set when the betting cycle is back at the start player
    public boolean turnEnded = false;
    public boolean allInCalled = false; //a flag indicating an all in has occured
    public int bestRank; //payout for current best poker combination
    public Vector winners; // array of Player2s that hold the best rank

    // PokerGame2 constructor
    public PokerGame2() {
        //initial value for blind
        blindAmount = 50;
        // blindAmount, maxBet and turnCount are static and reset by each new game. bankTotal is
        // not reset here, so it keeps its total across games. blindAmount must stay non-zero
        // because chooseAction divides by it.
        maxBet = 100;
        round = 0;
        pot = 0;
        currentBet = 0;
        turnCount = 0;
        cycleComplete = false;
        turnEnded = false;
        allInCalled = false;

        // reset active values for existing players
        for (int i = 0; i < 5; i++) {
            // Empty seats stay null and are skipped throughout the engine.
            if (PokerGame.players[i] != null) {
                PokerGame.players[i].resetHand();
            }
        }

        // initialise parameters
        bestRank = -1;
        // The bestRank of -1 set above means no hand has been recorded yet, and updateWinners
        // depends on that.
        winners = new Vector();
        // Dealing comes last, so every seated player's new hand is ranked against the state reset
        // above.
        PokerGame2.dealHands();

    } // PokerGame2()

    //=========================================================
    // sort descending
    //=========================================================
    private static Card[] sortByRank(Card[] xhand) {
        Card temp = null; // a temporary variable for swapping two elements

        // Sorts in place, highest rank first. Every detector below depends on equal ranks sitting
        // next to each other, and on the highest card being at index 0.
        for (int pos = 0; pos < xhand.length; pos++) {
            for (int posX = pos; posX < xhand.length; posX++) {
                if (xhand[pos].rankValue < xhand[posX].rankValue) //swap
                {
                    temp = xhand[pos];
                    xhand[pos] = xhand[posX];
                    xhand[posX] = temp;
                }
            }
        }
        return xhand;
    }

    //=========================================================
    // returns the rank value for a hand presented
    // sorted in descending order
    //=========================================================
    private static int fiveCardValue(Card[] xhand) {
        // The hand must already be sorted high to low. Each card gets two decimal digits, so the
        // first card outweighs all the cards after it. Example: A K 9 5 2 gives 14*100000000 +
        // 13*1000000 + 9*10000 + 5*100 + 2 = 1413090502, which still fits in an int.
        return (xhand[0].rankValue * 100000000) +
                (xhand[1].rankValue * 1000000) +
                (xhand[2].rankValue * 10000) +
                (xhand[3].rankValue * 100) +
                (xhand[4].rankValue);
    }

    //=========================================================
    // returns the rank of highest pair in the hand
    // and discards the paired cards
    //=========================================================
    private static int pair(Card[] xhand) {
        int kickerValue = 0;
        for (int pos = 0; pos < xhand.length - 1; pos++) {

            if (xhand[pos].rankValue == xhand[pos + 1].rankValue) {
                // If there is a pair, find the kickers.
                kickerValue = kickers(xhand, xhand[pos + 1], xhand[pos], null, null);
                // Discard the pair from the hand.
                xhand[pos].discard();
                xhand[pos + 1].discard();
                // Example: a pair of 8s with kickers K, 5 and 2 scores 8*1000000 + 130502 =
                // 8130502. Returns 0 when no two adjacent cards match, which relies on the sorted
                // order.
                return (xhand[pos].rankValue * 1000000) + kickerValue;
            }
        }

        return 0;
    }

    //=========================================================
    // returns the rank value for two pairs
    // The cards are sorted from high to low.
    // The rank of two pairs (4 cards) is determined by the rank
    // value of the pairs (6310 for a pair of 6s and a pair of 3s).
    // The 5th card is determined (the kicker), and that
    // value is simply added to the final value.
    // It also discards the 4 cards that make two pairs.
    //=========================================================
    private static int twoPair(Card[] xhand) {
        Card card1 = null;
        Card card2 = null;

        int posX = 0;
        int kickerValue = 0;
        // The bound of 4 assumes exactly five cards, since pos + 1 is read.
        for (int pos = 0; pos < 4; pos++) {
            if (xhand[pos].rankValue == xhand[pos + 1].rankValue) {
                if (posX != 0) {
                    kickerValue = kickers(xhand,
                            xhand[pos + 1],
                            card1,
                            card2,
                            xhand[pos]);
                    //! remove first pair
                    card1.discard();
                    card2.discard();
                    //! remove second pair
                    xhand[pos].discard();
                    xhand[pos + 1].discard();
                    // posX already holds the higher pair's rank times 100. Example: 6s and 3s with
                    // a 9 kicker give (600 + 3) * 100 + 9 = 60309.
                    return ((posX + xhand[pos].rankValue) * 100) + kickerValue;
                }
                card1 = xhand[pos];
                card2 = xhand[pos + 1];
                posX = xhand[pos].rankValue * 100;
                // Skipping the second card of the pair keeps a three of a kind from counting as
                // two overlapping pairs.
                pos++; //skip the next card
            }
        }
        return 0;
    }

    //=========================================================
    // Finds the first instance (highest valued) of three cards
    // with the same value.
    //=========================================================
    private static int threeOfAKind(Card[] xhand) {

        for (int pos = 0; pos < xhand.length - 2; pos++) {
            if (xhand[pos].rankValue == xhand[pos + 1].rankValue) {
                // Advancing here means a pair that is not a triple is not rechecked from its
                // second card.
                pos++;
                if (xhand[pos].rankValue == xhand[pos + 1].rankValue) {
                    //third card with same value as previous two
                    int kickerValue = kickers(xhand,
                            xhand[pos + 1],
                            xhand[pos],
                            xhand[pos - 1],
                            null);
                    // Discard the three of a kind
                    xhand[pos - 1].discard();
                    xhand[pos].discard();
                    xhand[pos + 1].discard();
                    // Example: three 9s with K and 4 score 9*10000 + 13*100 + 4 = 91304.
                    return (xhand[pos].rankValue * 10000) + kickerValue;
                }
            }
        }
        return 0;
    }

    //=========================================================
    // Finds the first instance (highest valued) of four cards
    // with the same value.
    //=========================================================
    private static int fourOfAKind(Card[] xhand) {
        for (int pos = 0; pos < xhand.length - 3; pos++) {
            if (xhand[pos].rankValue == xhand[pos + 1].rankValue) {
                pos++;
                if (xhand[pos].rankValue == xhand[pos + 1].rankValue) {
                    pos++;
                    if (xhand[pos].rankValue == xhand[pos + 1].rankValue) {
                        int kickerValue = kickers(xhand, xhand[pos + 1], xhand[pos], xhand[pos - 1], xhand[pos - 2]);
                        //! discard first card of a kind
                        xhand[pos - 2].discard();
                        //! discard from pos-1 to pos+1
                        xhand[pos - 1].discard();
                        xhand[pos].discard();
                        xhand[pos + 1].discard();
                        // Example: four 7s with a 3 score 7*1000 + 3 = 7003.
                        return (xhand[pos].rankValue * 1000) + kickerValue;
                    }
                }
            }
        }
        return 0;
    }

    //=========================================================
    // Generates a number from the ranks of the cards that
    // are not part of the given combination.
    //=========================================================
    private static int kickers(Card[] xhand,
            Card card1, Card card2, Card card3, Card card4) {
        // The combination's cards are collected so contains can skip them below.
        Vector kickerCards = new Vector();
        int kickerValue = 0;

        if (card1 != null) {
            kickerCards.addElement(card1);
        }
        if (card2 != null) {
            kickerCards.addElement(card2);
        }
        if (card3 != null) {
            kickerCards.addElement(card3);
        }
        if (card4 != null) {
            kickerCards.addElement(card4);
        }

        int size = kickerCards.size();
        int pos = 0;
        // Walks the sorted hand and appends, two digits per card, the ranks not in the combination
        // until five cards are accounted for. Example: a pair of 8s with K, 5 and 2 yields
        // 13*10000 + 5*100 + 2 = 130502.
        while (size < 5 &&
                pos < 7) {
            if (!(kickerCards.contains(xhand[pos]))) {
                kickerValue = kickerValue * 100 + xhand[pos].rankValue;
                size++;
            }
            pos++;
        }

        return kickerValue;
    }

    //=========================================================
    // Clears the "discarded" flag to false.
    //=========================================================
    private static Card[] clearFlags(Card[] xhand) {
        for (int pos = 0; pos < xhand.length; pos++) {
            xhand[pos].discarded = false;
        }
        return xhand;
    }

    //=========================================================
    // Discards all cards.
    //=========================================================
    private static Card[] resetCards(Card[] xhand) {
        for (int pos = 0; pos < xhand.length; pos++) {
            xhand[pos].discard();
        }
        return xhand;
    }

    //=========================================================
    // Finds straights, including the wheel.
    // A wheel is a straight from A to 5.
    //=========================================================
    private static int straight(Card[] xhand) {
        int count = 0;
        int pos = 0;
        int straightValue = 0;
        int highCard = 0;

        while (pos < xhand.length - 1) {
            // The run counts descending steps of exactly one rank. Four steps mean five cards in a
            // row.
            if (xhand[pos].rankValue == xhand[pos + 1].rankValue + 1) {
                // Represents the height value of the first card
                // involved in a straight.
                if (count == 0) {
                    highCard = xhand[pos].rankValue;
                }

                count++;

                xhand[pos].discard();
                xhand[pos + 1].discard();

                if (count == 4) {
                    // The rank value of a straight
                    // is simply the highest card's value.
                    straightValue = highCard;
                    return straightValue;
                }
            } else {
                // Two cards of the same rank don't break
                // a straight, so continue counting.
                if (xhand[pos].rankValue == xhand[pos + 1].rankValue) {
                } else {
                    xhand = clearFlags(xhand);
                    count = 0;
                }
            }
            pos++;
        }
        // Check for 5, 4, 3, 2 + Ace.
        if (count == 3 && highCard == 5 && xhand[0].rankValue == 14) {
            xhand[0].discard();
            count++;
        }

        if (count >= 4) {
            straightValue = highCard;
            return straightValue;
        }
        return 0;
    }

    //=========================================================
    // Loops through the array to find 5 cards of the same
    // suit.
    // If 5 are found, it returns a value built from the suit's
    // first card and the five cards of the hand.
    //=========================================================
    private static int flush(Card[] xhand) {

        short[] suitArray = new short[4];
        short[] rankArray = new short[4];

        for (int xi = 0; xi < 4;
                xi++) {
            rankArray[xi] = 0;
            suitArray[xi] = 0;
        }

        for (int pos = 0; pos < xhand.length;
                pos++) {
            // rowIndex is the suit. It must be 0 to 3 to index these arrays.
            short row = xhand[pos].rowIndex;

            if (suitArray[row] == 0) {
                // Because the hand is sorted, the first card seen of a suit is that suit's highest
                // card.
                rankArray[row] = (short) xhand[pos].rankValue;

            }

            suitArray[row]++;
            xhand[pos].discard();

            if (suitArray[row] == 5) {
                // Example: with all five cards in one suit and an ace on top, 14*100000 is added
                // to the fiveCardValue of the hand.
                int highCardValue = rankArray[row] * 100000;
                int kickers = fiveCardValue(xhand);
                return (highCardValue + kickers);
            }

        }
        xhand = clearFlags(xhand);
        return 0;
    }

    //=========================================================
    // Full house exists of a three card pair, and a two card
    // pair. This function discards the rank values involved
    // in each.
    //=========================================================
    private static int fullHouse(Card[] xhand) {

        int threeCardValue = 0;
        for (int pos = 0; pos < xhand.length - 2; pos++) {
            if (xhand[pos].rankValue == xhand[pos + 1].rankValue) {
                pos++;
                if (xhand[pos].rankValue == xhand[pos + 1].rankValue) {
                    // Three equal adjacent ranks give the triple. threeCardValue stays 0 to mean
                    // no triple was found.
                    threeCardValue = xhand[pos].rankValue;
                    break;
                }
            }
        }

        if (threeCardValue == 0) {
            return 0;
        }


        for (int pos = 0; pos < xhand.length - 1; pos++) {
            if (xhand[pos].rankValue == xhand[pos + 1].rankValue &&
                    xhand[pos].rankValue != threeCardValue) {
                xhand = resetCards(xhand);
                // Example: three 7s and two 4s score 7*100 + 4 = 704. The pair must differ in rank
                // from the triple, so the triple's own cards are not counted again as the pair.
                int fullHouse = threeCardValue * 100 + xhand[pos].rankValue;

                return fullHouse;
            }
        }

        xhand = clearFlags(xhand);
        return 0;
    }

    //=========================================================
    // Looks for straights within a single suit.
    //=========================================================
    private static int straightFlush(Card[] xhand) {
        int count = 0;
        int pos = 0;
        int straightValue = 0;
        int highCard = 0;
        short match = 0;

        while (pos < xhand.length - 1) {
            // Unlike the plain straight, each step must also stay in one suit, meaning the same
            // rowIndex.
            if (xhand[pos].rankValue == xhand[pos + 1].rankValue + 1 &&
                    xhand[pos].rowIndex == xhand[pos + 1].rowIndex) {
                // Represents the height value of the first card
                // involved in a straight.
                if (count == 0) {
                    highCard = xhand[pos].rankValue;
                    match = xhand[pos].rowIndex;
                }

                count++;

                xhand = resetCards(xhand);

                if (count == 4) {
                    // The rank value of a straight flush
                    // is simply the highest card's value.
                    straightValue = highCard;
                    return straightValue;
                }
            } else if (xhand[pos].rankValue != xhand[pos + 1].rankValue) {
                count = 0;
            }
            pos++;
        }
        // Check for 5, 4, 3, 2 + Ace.
        if (count == 3 && highCard == 5 && xhand[0].rankValue == 14) {
            for (int i = 0; i < 3; i++) {
                if (match == xhand[0].rowIndex) {
                    xhand = resetCards(xhand);
                    straightValue = highCard;
                    return straightValue;
                }
            }
        }

        if (count == 4) {
            xhand = resetCards(xhand);
            straightValue = highCard;
            return straightValue;
        }

        xhand = clearFlags(xhand);
        return 0;
    }

    //===============================================
    // Runs through the list of functions
    // to find out what rank value the player has.
    //===============================================
    public static Player2 rankPlayer(int xhandIndex) {
        Player2 returnPlayer = PokerGame.players[xhandIndex];

        // Make a copy of the hand for the function.
        Card[] xhand = new Card[5];

        // Only the references are copied. Sorting reorders this local array, not the player's
        // cards, but the detectors' discard flags land on the player's own Card objects.
        for (int i = 0; i < 5; i++) {
            xhand[i] = returnPlayer.cards[i];
        }

        // Sort hand in descending order.
        xhand = sortByRank(xhand);

        // The detectors run from strongest to weakest, and the first non-zero result decides, so
        // the order of these calls is the hand ranking. streak only orders hands that share the
        // same payout.
        returnPlayer.streak = straightFlush(xhand);
        if (returnPlayer.streak != 0) {
            // A straight flush topped by an ace (streak 14) gets the top payout of 9. Any other
            // straight flush gets 8.
            if (returnPlayer.streak == 14) {
                returnPlayer.payout = 9;
            } else {
                returnPlayer.payout = 8;
            }
            return returnPlayer;
        }

        returnPlayer.streak = fourOfAKind(xhand);
        if (returnPlayer.streak != 0) {
            returnPlayer.payout = 7;
            return returnPlayer;
        }

        returnPlayer.streak = fullHouse(xhand);
        if (returnPlayer.streak != 0) {
            returnPlayer.payout = 6;
            return returnPlayer;
        }

        returnPlayer.streak = flush(xhand);
        if (returnPlayer.streak != 0) {
            returnPlayer.payout = 5;
            return returnPlayer;
        }

        returnPlayer.streak = straight(xhand);
        if (returnPlayer.streak != 0) {
            returnPlayer.payout = 4;
            return returnPlayer;
        }

        returnPlayer.streak = threeOfAKind(xhand);
        if (returnPlayer.streak != 0) {
            returnPlayer.payout = 3;
            return returnPlayer;
        }

        returnPlayer.streak = twoPair(xhand);
        if (returnPlayer.streak != 0) {
            returnPlayer.payout = 2;
            return returnPlayer;
        }

        returnPlayer.streak = pair(xhand);
        if (returnPlayer.streak != 0) {
            returnPlayer.payout = 1;
            return returnPlayer;
        }

        returnPlayer.streak = fiveCardValue(xhand);
        if (returnPlayer.streak != 0) {
            returnPlayer.payout = 0;
            return returnPlayer;

        }

        return returnPlayer;
    } //rankPlayer()

    //=================================================
    // Deals five new cards to every seated player
    // and ranks the hands.
    //=================================================
    private static void dealHands() {
        // The deck is reset before any dealing. Every seated player then gets five new Card
        // objects.
        Card.resetDeck();
        for (int i = 0; i < 5; i++) {
            if (PokerGame.players[i] != null) {
                for (int j = 0; j < 5; j++) {
                    PokerGame.players[i].cards[j] = new Card();
                    PokerGame.players[i].cards[j].deal();
                }
                // holdCount is the amount this player has put in so far. A new hand starts at 0.
                PokerGame.players[i].holdCount = 0;
                // Hands are ranked right after dealing, so payout and streak are set before any
                // decision reads them.
                PokerGame.players[i] = rankPlayer(i);
            }
        }
    } // dealHands()

    //=================================================
    // Returns the richest player that is still in the
    // game, or -1 if the two richest have equal banks.
    //=================================================
    private static int richestPlayerId() {
        int maxId = -1;
        int secondId = -1;

        for (int i = 0; i < 5; i++) {
            // Empty seats and players with gotSpecialHand are never considered.
            if (PokerGame.players[i] == null || PokerGame.players[i].gotSpecialHand) {
                continue;
            }

            // The strict < keeps the lower seat when banks are equal.
            if (maxId == -1 || PokerGame.players[maxId].bank < PokerGame.players[i].bank) {
                secondId = maxId;
                maxId = i;
            } else if (secondId == -1 || PokerGame.players[secondId].bank < PokerGame.players[i].bank) {
                secondId = i;
            }
        }

        if (secondId != -1 && maxId != -1 &&
                PokerGame.players[maxId].bank == PokerGame.players[secondId].bank) {
            // -1 means there is no single richest player. Callers compare seat ids against it, so
            // no seat matches.
            return -1;
        }

        return maxId;
    }

    public final int secondRichestId() {
        int firstId = richestPlayerId();
        int secondId = -1;

        //account for inactives first
        for (int i = 0; i < 5; i++) {
            // Besides empty seats and gotSpecialHand, players with gotBonusHand and the richest
            // seat are skipped. When richestPlayerId returns -1, no seat is excluded for being
            // richest.
            if (PokerGame.players[i] == null || PokerGame.players[i].gotBonusHand || PokerGame.players[i].gotSpecialHand ||
                    i == firstId) {
                continue;
            }

            if (secondId == -1 || PokerGame.players[secondId].bank < PokerGame.players[i].bank) {
                secondId = i;
            }
        }

        return secondId;
    }

    private int chooseAction(int id) {
        //this method is used to choose an action for a computer player
        // from his options for that turn, his hand value and some randomness

        // get players options for this turn
        int options = getRoundOptions(id);

        Player2 player = PokerGame.players[id];

        // option 4 is offered and option 2 is not
        boolean checked = (options & 4) == 4 && (options & 2) != 2;

        // Options 0x2000 and 0x4000 are taken as soon as they are offered, before any randomness.
        if ((options & 0x2000) == 0x2000) {
            return 0x2000;
        }

        if ((options & 0x4000) == 0x4000) {
            return 0x4000;
        }

        if (options == 16388) {
            if ((GameUtil.nextRandom() % 50) >= 43 && !PokerGame.players[id].gotBonusHand) {
                return 4;
            }
            return 0x4000;
        }

        if (options == 132) {
            if (player.payout < 1 && (GameUtil.nextRandom() % 50) >= 41) {
                return 4;
            }
            return 128;
        }

        if (player.payout == 0) {
            if (GameUtil.nextRandom() % 10 > 6 && checked) {
                return 4;
            }
        } else if (currentBet >= maxBet && player.payout < 2 &&
                GameUtil.nextRandom() % 10 > 7 && checked) {
            return 4;
        }

        // A stronger hand makes option 8 more likely. The draw must be under payout*8, so payout 5
        // needs a value below 40 out of 100.
        if ((GameUtil.nextRandom() % 100) < player.payout * 8 && (options & 8) == 8) {
            return 8;
        }

        if ((GameUtil.nextRandom() % 10) > 3 && (options & 1) == 1) {
            return 1;
        }

        // Example: maxBet 100, blindAmount 50 and currentBet 0 give 2. Once currentBet reaches
        // maxBet the result is 0 and is raised to 1. blindAmount must not be 0 here.
        int bet = (maxBet - currentBet) / blindAmount;
        if (bet < 1) {
            bet = 1; //account for possible 0
        }

        int hdp = 0;
        // Example: seatValue 5, round 1, payout 2 and bet 2 give (5 + 4 + 4) * 2 = 26 before the
        // random part is added.
        hdp = (player.seatValue + (2 * round * player.payout) + (2 * bet)) * 2;
        hdp = hdp + (GameUtil.nextRandom() % 50);

        // Clamping to 20 makes the hdp <= 20 branch fire only at that floor.
        if (hdp < 20) {
            hdp = 20;
        }

        PokerGame.players[id].statusIcon = (short) (hdp % 3);

        // 62 and above prefers 8, 30 to 61 prefers 0x4000, and the floor of 20 prefers 4 when
        // checked. Otherwise the choice falls through to 2, then 128 or 512, then 1, then 4.
        if (hdp >= 62) {
            if ((options & 8) == 8) {
                return 8;
            }
        } else if (hdp >= 30) {
            if ((options & 0x4000) == 0x4000) {
                return 0x4000;
            }
        } else if (hdp <= 20 && checked) {
            return 4;
        }

        if ((options & 2) == 2) {
            return 2;
        }

        if ((options & 128) == 128) {
            if (round != 0 && (GameUtil.nextRandom() % 32) == 1) {
                return 128;
            }
        } else if ((options & 512) == 512 && round != 0 && (GameUtil.nextRandom() % 3) == 1) {
            return 512;
        }

        if ((options & 1) == 1) {
            return 1;
        }

        return 4;
    } // chooseAction()

    //=================================================
    // Fill the Player2's bet, charge him and
    // add the charge to the bank total.
    //=================================================
    public final void chargePlayer(int xhandIndex) {
        // bet is what the player still owes to match the pot. Example: pot 150 with holdCount 50
        // charges 100, and holdCount becomes 150.
        PokerGame.players[xhandIndex].bet = pot - PokerGame.players[xhandIndex].holdCount;
        // Adjust existing bet
        PokerGame.players[xhandIndex].bank -= PokerGame.players[xhandIndex].bet;
        // Update hole with current pot
        PokerGame.players[xhandIndex].holdCount = pot;

        System.out.println("amount: " + PokerGame.players[xhandIndex].bet);

        System.out.println("hole: " + pot);
        // Add the bet to the bank total

        bankTotal += PokerGame.players[xhandIndex].bet;
    }

    //=================================================
    // Raise the pot.
    //=================================================
    public final void raisePlayer(int id, int amount) {
        // The owed amount is stored before the pot grows, and chargePlayer then takes both the
        // call and the raise. Example: pot 100, holdCount 50 and a raise of 50 make the pot 150
        // and charge the player 100.
        PokerGame.players[id].pot = pot - PokerGame.players[id].holdCount;
        System.out.println("GAMEMANAGER.SEE = " + PokerGame.players[id].pot);
        pot += amount;
        currentBet += amount;
        chargePlayer(id);
    }

    //=================================================
    // Adds the remaining tokens, sets the
    // flag allInCalled to true.
    //=================================================
    public final void allIn(int id, int amount) {

        if (debug) {
            System.out.println("METHOD: allIn");
        }

        int temp = 0;
        System.out.println("BANK: " + amount);

        // Current bet is the pot minus how much the Player2
        // has contributed to the hole.

        temp = pot - PokerGame.players[id].holdCount;

        // Put in extra bet to match bank.
        if (amount > temp) {
            System.out.println("bank > debt");

            //if allInCalled flag is already toggled (somebody else went all in)
            if (allInCalled) {
                //then we call as long as our bank can afford
                chargePlayer(id);
            } else // is the current player the richest player (he's doing an all in)
            {
                if (id == richestPlayerId()) {
                    raisePlayer(id, amount - temp);
                } else {
                    // raise by the bank minus what is still owed
                    int val2 = amount - temp;
                    System.out.println("debt: " + temp);

                    System.out.println("bank-debt = " + val2);
                    raisePlayer(id, val2);
                }

            }
        } else {
            System.out.println("bank not greater debt");
            // When amount does not exceed the debt, the whole amount goes to bankTotal and the bank is
            // set to 0, without changing pot.
            bankTotal += amount;
            PokerGame.players[id].bank = 0;
        }

        // Whichever path was taken, the player now counts as matched, and later players see
        // allInCalled and only call.
        PokerGame.players[id].holdCount = pot;
        allInCalled = true;
    }

    //=================================================
    // Uses player's hand number and the starting
    // Player2 to determine their position for the current
    // round, (0 is starting Player2, 1 is under the gun
    // etc.).
    //=================================================
    private static short getPosition(int playerId, int inactive) {
        if (debug) {
            System.out.println("METHOD: getPosition" + " PLAYERID: " + playerId + " PLAYERCOUNT: " + inactive);
            System.out.println(PokerGame.startPlayer);
        }

        // For two to four players the position is found by walking nextPlayer toward startPlayer,
        // so empty seats are skipped. Position 0 is always startPlayer.
        if (inactive == 2) {
            if (playerId == PokerGame.startPlayer) {
                return 0;
            } else {
                return 1;
            }
        } else if (inactive == 3) {
            if (playerId == PokerGame.startPlayer) {
                return 0;
            } else {
                int next = PokerGame.nextPlayer(playerId);
                if (next == PokerGame.startPlayer) {
                    return 2;
                }
                return 1;
            }
        } else if (inactive == 4) {
            if (playerId == PokerGame.startPlayer) {
                return 0;
            } else {
                int next = PokerGame.nextPlayer(playerId);
                if (next == PokerGame.startPlayer) {
                    return 3;
                }
                next = PokerGame.nextPlayer(next);
                if (next == PokerGame.startPlayer) {
                    return 2;
                }
                return 1;
            }
        }

        //more than four players
        if (playerId >= PokerGame.startPlayer) {
            return (short) (playerId - PokerGame.startPlayer);
        } else {
            // Example with five seats: startPlayer 3 and playerId 1 give (5 - 3) + 1 = 3. The
            // inactive argument is the seat count passed in from countPlayers.
            return (short) ((inactive - PokerGame.startPlayer) + playerId);
        }
    } // getPosition()

    //=================================================
    // Marks the betting cycle for this round as
    // complete when it is back at the start player.
    //=================================================
    public final void markCycle(int playerId) {
        if (debug) {
            System.out.println("METHOD: checkCycle PLAYERID: " + playerId);
        }

        if (playerId == PokerGame.startPlayer) {
            cycleComplete = true;
        }
    } // markCycle()

    //=================================================
    // Check if all players involved in the current
    // hand have bid, and if so start the next round.
    //=================================================
    public final void checkRound(int playerId) {
        if (debug) {
            System.out.println("METHOD: checkRound PLAYERID: " + playerId);
        }

        if (!(cycleComplete)) {
            return;
        }

        System.out.println("CYCLE COMPLETE IN CHECK ROUND");

        boolean allPlayersComplete = true;
        int nextPlayer = PokerGame.nextPlayer(playerId);

        // A player with gotBonusHand is treated as matched before the completeness check, so he
        // cannot hold up the round.
        if (PokerGame.players[nextPlayer].gotBonusHand) {
            PokerGame.players[nextPlayer].holdCount = pot;
        }

        for (int i = 0; i < 5; i++) {
            if (PokerGame.players[i] == null) {
                continue;
            }

            // All players that have a hole equal to the pot, they bid.
            allPlayersComplete &= (PokerGame.players[i].holdCount >= pot) ||
                    PokerGame.players[i].gotBonusHand ||
                    PokerGame.players[i].gotSpecialHand;

            if (round == 2) {
                boolean hola = true;
                for (int j = 0; j < 5; j++) {
                    System.out.println("Player has drawn: " + PokerGame.players[playerId].hidden);
                    if (!(PokerGame.players[playerId].hidden)) {
                        hola = false;
                    }
                }
                if (!hola) {
                    allPlayersComplete = false;
                }
            }

        }

        System.out.println("allPlayersComplete: " + allPlayersComplete);
        // No need to continue.
        if (!(allPlayersComplete) && round < 4) {
            // Before round 4 the round ends only when everyone has matched, unless all five seats
            // are inactive. Otherwise the current and next player must both match the pot, and the
            // turn must have ended.
            return;
        } else if (countInactivePlayers() == 5 && round < 4) {
            // nobody is left in the game, end the round
        } else if (PokerGame.players[playerId].holdCount != pot ||
                PokerGame.players[nextPlayer].holdCount != pot ||
                !(turnEnded)) {
            return;
        }

        // Leaving round 0 reveals every card. Leaving round 4 or later resets card positions for
        // all seats.
        if (round == 0) {
            showAllCards();
            PokerGame.players[0].resetCardPositions();
        } else if (round >= 4) {
            System.out.println("SHOWING ALL THE CARDS");
            for (int i = 0; i < 5; i++) {
                Player2 _player = PokerGame.players[i];
                if (_player == null) {
                    continue;
                }

                _player.resetCardPositions();
            }
        }

        // Set all the players to inactive.

        for (int i = 0; i < 5; i++) {
            if (PokerGame.players[i] != null) {
                PokerGame.players[i].active = false;
            }
        }

        // Reset the current bet
        currentBet = 0;
        // currentBet and allInCalled belong to one betting round and are cleared before round
        // advances.
        allInCalled = false;

        PokerGame.players[playerId].hidden = false;
        // Next betting round.
        round++;

        System.out.println("|=================== A NEW ROUND: " + round);

        // Reset the hole.

        for (int i = 0; i < 5; i++) {
            if (PokerGame.players[i] != null) {
                PokerGame.players[i].holdCount = pot;
            }
        }

        // newTurn also clears turnEnded, so the next round waits for a fresh turn end.
        newTurn();

        PokerGame.currentPlayer = PokerGame.nextPlayer(PokerGame.startPlayer);

        // This is cleared last, so the new round needs another full cycle back to startPlayer.
        cycleComplete = false;
    } // checkRound()

    //=================================================
    // Returns the Player2's options for the betting
    // as a set of bit flags.
    //=================================================
    public final int getRoundOptions(int playerId) {
        if (debug) {
            System.out.println("METHOD: getRoundOptions PLAYERID: " + playerId);
        }

        System.out.println("ROUND: " + round);

        // The option sets are fixed in these rounds: 16 from round 4 on, 8196 (0x2000 | 4) in
        // round 0, and 0x4000 in round 2.
        if (round >= 4) {
            return 16;
        }

        if ((round == 0)) {
            return 8196;
        } else // Have to draw in the second round.
        if (round == 2) {
            System.out.println("IF ROUND == 2");

            // This side effect marks the player as having drawn. checkRound reads hidden in round
            // 2.
            PokerGame.players[playerId].hidden = true;
            return 0x4000;
        }

        int options;

        countInactivePlayers();

        // Can the player pay more than the current bet
        int deficit;
        if (PokerGame.players[playerId].bank - currentBet > 0) {
            deficit = 1;
        } else {
            deficit = 0;
        }

        // deficit and deficit2 both mean that the bank exceeds currentBet.
        boolean deficit2 = PokerGame.players[playerId].bank > currentBet;

        boolean gotBonusHand = PokerGame.players[playerId].gotBonusHand;

        if ((playerId == richestPlayerId()) && deficit != 0) {
            for (int i = 0; i < 5; i++) {
                if (PokerGame.players[i] != null) {
                    System.out.println("PLAYER " + i + " BANK: " + PokerGame.players[i].bank);
                }
            }

            System.out.println("*********RICHESTID: " + richestPlayerId());
            System.out.println("*********SECONDRICHESTID: " + secondRichestId());
            System.out.println("IN MAXPOT");
            System.out.println("WENT ALL IN: " + gotBonusHand);
            if (!gotBonusHand) {
                if (currentBet == 0) {
                    boolean hola = true;
                    // Seat 0 is not checked here. hola stays true when no seat from 1 to 4 is
                    // still in the hand.
                    for (int i = 1; i < 5; i++) {
                        if (PokerGame.players[i] == null || PokerGame.players[i].gotBonusHand || PokerGame.players[i].gotSpecialHand) {
                            continue;
                        }
                        hola = false;
                    }
                    if (hola == true) {
                        if (PokerGame.players[playerId].holdCount >= pot) {
                            System.out.println("YUP");
                            // 6 is options 2 and 4 combined. getDecision looks for this exact
                            // value when choosing 2 for seat 0.
                            return 6;
                        }
                    }
                    if (PokerGame.players[playerId].bank < blindAmount) {
                        options = 132;
                    } else {
                        options = 524;
                    }
                    options |= 2;
                    System.out.println("if maxpot");
                } else if (currentBet > 0 && deficit != 0) {
                    System.out.println("else if maxpot");
                    if (PokerGame.players[playerId].bank <= maxBet) {
                        options = 132;
                    } else {
                        options = 12;
                    }
                    options |= 1;
                    options |= 512;
                } else {
                    options = 516;
                }
            } else {
                if (currentBet == 0) {
                    options = 526;
                } else if (currentBet < PokerGame.players[playerId].bank) {
                    options = 5;
                } else {
                    options = 516;
                }
            }
        } //end of "if(playerId == richestPlayerId())"
        else {
            System.out.println("IN ELSE ");
            if (!gotBonusHand) {
                if (currentBet == 0) {
                    if (PokerGame.players[playerId].bank <= blindAmount) {
                        options = 132;
                    } else {
                        options = 140;
                    }
                    options |= 2;
                    System.out.println("IF NOTmaxpot");
                } else if (currentBet > 0 && deficit != 0) {
                    System.out.println("ELSE IF NOTmaxpot");
                    if (PokerGame.players[playerId].bank <= maxBet) {
                        options = 132;
                    } else {
                        options = 12;
                    }
                    options |= 1;
                    options |= 128;
                } else {
                    options = 132;
                }
            } else {
                if (currentBet < PokerGame.players[playerId].bank) {
                    options = 5;
                } else {
                    options = 132;
                }
            }
        }

        //if the player's hole matches the pot and he can pay more
        //than the current bet
        if (pot == PokerGame.players[playerId].holdCount && deficit2 == true) {
            // A matched pot with funds above currentBet adds 2. Otherwise 1 is added when the bank
            // exceeds both pot and currentBet.
            options |= 2;
        } else if (pot < PokerGame.players[playerId].bank && deficit != 0) {
            options |= 1;
        }

        return options;
    } // getRoundOptions()

    //=================================================
    // Count all the players of all types.
    //=================================================
    private static int countPlayers() {

        int count = 0;

        for (int i = 0; i < 5; i++) {

            if (PokerGame.players[i] != null) {
                count++;
            }
        }

        return count;
    } // countPlayers()

    //=================================================
    // This method sets all the cards in the play to be
    // dealt.
    //=================================================
    private static void showAllCards() {
        for (int i = 0; i < 5; i++) {
            if (PokerGame.players[i] != null) {
                for (int j = 0; j < 5; j++) {
                    PokerGame.players[i].cards[j].dealt = true;
                }
            }
        }
    } // showAllCards()

    //===============================================
    // Sets the player's turn decision.
    // After determining, the method updates the values.
    //===============================================
    public final int getDecision(int xhandIndex) {

        if (debug) {
            System.out.println("METHOD: getDecition PLAYERID: " + xhandIndex);
        }

        int decision;

        // In round 4 every decision only records the hand for the winners and returns 16.
        if (round == 4) {
            updateWinners(xhandIndex);
            decision = 16;
            return decision;
        }

        // How many players are seated.
        int inactivePlayers = countPlayers();

        // What is the position for the current hand.
        short position = getPosition(xhandIndex, inactivePlayers);

        System.out.println("POSITION: " + position);
        if (round == 0) {
            // In round 0 before the cycle completes, positions 0 and 1 reveal all cards, and every
            // player returns 0x2000.
            if (!(cycleComplete)) {
                if ((position == 0) || (position == 1)) {
                    showAllCards();
                }
                return 0x2000;
            }
        }

        if (xhandIndex == 0) { // player 0 isn't played by the computer

            System.out.println("-----IN DECITION------");

            int over = countInactivePlayers();
            System.out.println("GET MOFO ROUND OPTIONS: " + getRoundOptions(0));
            // Seat 0 gets 2 only when at least four seats are inactive and getRoundOptions(0) is
            // exactly 6. Otherwise it gets 256.
            if (over >= 4 && getRoundOptions(0) == 6) {
                decision = 2;
            } else {
                decision = 256;
            }
        } else {
            decision = chooseAction(xhandIndex);
            if (decision == 4) {
                // statusIcon follows the decision: 2 for 4, 1 for 8, and otherwise nextRandom() %
                // 2.
                PokerGame.players[xhandIndex].statusIcon = 2;
            } else if (decision == 8) {
                PokerGame.players[xhandIndex].statusIcon = 1;
            } else {
                PokerGame.players[xhandIndex].statusIcon = (short) (GameUtil.nextRandom() % 2);
            }

        }

        return decision;

    } // getDecision()

    //=========================================================================
    // Counts empty seats and players that are out of the hand.
    //=========================================================================
    private static int countInactivePlayers() {
        int inactivePlayers = 0;

        for (int i = 0; i < 5; i++) {
            // Empty seats count as inactive too, so the result is 5 when nobody is left in the
            // hand.
            if ((PokerGame.players[i] == null) ||
                    (PokerGame.players[i].gotSpecialHand) ||
                    (PokerGame.players[i].gotBonusHand)) {
                inactivePlayers++;
            }
        }

        if (debug) {
            System.out.println("INACTIVE PLAYERS: " + inactivePlayers);
        }

        return inactivePlayers;
    } // countInactivePlayers()

    //===============================================
    // Ranks the Player2 and check if it's the highest
    // so far, if it is, it adds Player2 to winners.
    // If that Player2 equals the highest so far, adds that
    // Player2 too. If any is greater, it erases current
    // Players and adds the new Player2.
    //===============================================
    public final void updateWinners(int playerId) {
        Player2 player;

        // Re-place all cards to their original positions.
        for (int i = 1; i < 5; i++) {
            Player2 _player = PokerGame.players[i];
            if (_player == null) {
                continue;
            }

            _player.resetCardPositions();
        }

        player = PokerGame.players[playerId];

        // Players with gotSpecialHand are never ranked or added to winners.
        if (player.gotSpecialHand) {
            return;
        }

        // The hand is ranked again on every call, so repeated calls for the same seat give the
        // same payout and streak.
        player = rankPlayer(playerId);

        System.out.println(player.name + ": " + player.payout);

        // Compare hand with winning hand, and change
        // the winners accordingly.
        if (player.payout > bestRank) {


            // bestRank starts at -1, so the first ranked player always enters winners.
            bestRank = player.payout;
            // Clear any existing winner.
            winners.removeAllElements();
            winners = new Vector();

        } else if (player.payout == bestRank) {
            // Equal payout, so the streak value decides the winner.
            Player2 aPlayer = (Player2) winners.elementAt(0);
            // winners is not empty here, because bestRank only changes on paths that then add a
            // player. Equal payouts are split by streak. Equal streaks share the win, and contains
            // keeps a player from being added twice.
            if (player.streak > aPlayer.streak) {
                bestRank = player.payout;
                winners.removeAllElements();
                winners = new Vector();
                if (winners.contains(player)) {
                    return;
                }
            } else if (player.streak == aPlayer.streak) {
                if (!(winners.contains(player))) {
                    winners.addElement(player);
                }
                return;
            } else {
                return;
            }

        } else {
            return; // Player2 isn't in winners array.

        }

        winners.addElement(player); // Add Player2 to winners array.
    } //updateWinners()

    //=================================================
    // Counts the number of inactive players.
    // The game is over when at most one player is left
    // or every remaining player has decided.
    //=================================================
    public final boolean isGameOver() {
        int defaultInactive = 0;

        for (int i = 0; i < 5; i++) {
            if ((PokerGame.players[i] == null) ||
                    (PokerGame.players[i].gotSpecialHand)) {
                defaultInactive++;
            }
        }

        // When at most one seat is left that is neither empty nor gotSpecialHand, setting round to
        // 5 forces the game to end.
        if (defaultInactive >= 4) {
            round = 5;
        }

        // Otherwise the game ends only once decisionCount equals the number of remaining seats.
        if (round != 5 && PokerGame.decisionCount != 5 - defaultInactive) {
            return false;
        }

        for (int i = 0; i < 5; i++) {
            if (PokerGame.players[i] != null) {
                // Once the game is over, every seated player is ranked into winners.
                updateWinners(i);
            }
        }
        return true;
    } // isGameOver()

    //=================================================
    // Resets turn end and the players' active flags.
    //=================================================
    public final void newTurn() {
        if (debug) {
            System.out.println("METHOD: newTurn");
        }

        turnEnded = false;

        // Reset all existing players.
        for (int i = 0; i < 5; i++) {
            if (PokerGame.players[i] != null) {
                PokerGame.players[i].active = false;
            }
        }
    }
} // PokerGame2
