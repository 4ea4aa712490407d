/*
 * Runs one hand of five-card poker with a draw round for up to five seats held in the controller's
 * static players array, which every method here reads and changes. The constructor resets each
 * seat and calls deal, which gives each seat five cards and ranks them with evaluateHand. The sort
 * and category finders turn a sorted hand into a category in wins and a tie-break number in score.
 * During play, getDecision asks getRoundOptions for a bit mask of allowed actions, and for
 * computer seats chooseAction picks one bit from it. collectBet, raise and allIn move chips from
 * seat banks into the static pot. checkRound advances round once every active seat has matched
 * currentBet, and at showdown updateBestHand and endRound collect the top hands in bestHands.
 */
package com.nokia.mid.appl.casino.poker;

import static com.nokia.mid.appl.casino.poker.PokerGameController.players;

import com.nokia.mid.appl.casino.common.GameUtil;
import java.util.Vector;

//Manages the state of the game
public class PokerGame{

    public static boolean debug = false;
	public static int pot = 0; //What the players have collectively bet
    /**
     * Static, but every constructor sets it; getRoundOptions compares bigBlind and limit with seat
     * banks, and chooseAction divides by bigBlind, so it must stay nonzero.
     */
    public static int bigBlind = 0;
    public static int limit = 0;
	public static int cycleCount = 0;
	/**
	 * Highest wins category seen by updateBestHand; it starts at -1, so the first evaluated seat,
	 * even at category 0, always beats it.
	 */
	public int bestRank;
	/**
	 * Player2 entries that share bestRank and the best score, so it holds more than one entry only
	 * on an exact tie.
	 */
	public Vector bestHands;
	
    /**
     * Betting phase: 0 is the opening round, 2 is the draw round and 4 or more is showdown, as
     * getRoundOptions and getDecision test it; only checkRound increments it, apart from endRound
     * forcing 5.
     */
    public short round;
    public static boolean dealt = false;
    public int currentBet; //The amount each player has to match
    public int roundPot; //The amount of bets raised this round
    /**
     * Set by checkCycle when the turn reaches startPlayer; checkRound does nothing until it is
     * true and clears it when a round advances.
     */
    public boolean cycleComplete = false;
    /**
     * Cleared by newTurn; checkRound's all-matched advance also requires it to be true.
     */
    public boolean turnDone = false;
    /**
     * Set by allIn; while it is true a further allIn only calls instead of raising, and checkRound
     * clears it each new round.
     */
    public boolean allInPlayed = false;

    
    /**
     * The static pot is not zeroed here, so it carries over between instances unless reset
     * elsewhere.
     */
    public PokerGame(){
        bigBlind = 50;
        limit = 100; 
        round = 0;
        currentBet = 0;
        roundPot = 0;
        cycleCount = 0;
        dealt = false;
        cycleComplete = false;
        turnDone = false;
        allInPlayed = false;

        // Seats are fixed at five, and a null entry is an empty seat that every loop in this class
        // skips.
        for (int i = 0; i < 5; i++) {
            if (players[i] != null) {
                players[i].reset();
            }
        }
		
        bestRank = -1;
        bestHands = new Vector();
        // Must come after the seat resets, because deal overwrites cards and per-seat pot and then
        // evaluates each seat.
        deal();
    }
		
		/**
		 * Sorts in place by exchange, highest faceValue first, and returns the same array, e.g.
		 * 3,9,9,2,14 becomes 14,9,9,3,2. Every category finder below relies on this descending
		 * order so that equal values sit next to each other.
		 */
		public static Card[] SortByRank(Card[] h) {
            for (int i = 0; i < h.length; i++) {
                for (int j = i; j < h.length; j++) {
                    if (h[i].faceValue < h[j].faceValue) {
                        Card temp = h[i];
                        h[i] = h[j];
                        h[j] = temp;
                    }
                }
            }
            return h;
		}
	
		/**
		 * Packs the five values into two decimal digits each, highest card first, e.g. 14,9,7,4,2
		 * gives 1409070402; with values up to 14 the largest result, 1414141414, still fits in an
		 * int.
		 */
		private static int highCardScore(Card[] hand) {
            return hand[0].faceValue * 100000000 + hand[1].faceValue * 1000000 + hand[2].faceValue * 10000 + hand[3].faceValue * 100 + hand[4].faceValue;
		}
	
		/**
		 * In a sorted hand the first adjacent equal pair is the highest pair. Score is pair value
		 * times 1,000,000 plus the three kickers, e.g. 9,9 with 14,5,3 gives 9000000 + 140503 =
		 * 9140503.
		 */
		public static int onePair(Card[] hand) {
            for (int i = 0; i < hand.length - 1; i++) {
                if (hand[i].faceValue == hand[i + 1].faceValue) {
                    int ranking = kickers(hand, hand[i + 1], hand[i], null, null);
                    hand[i].markDone();
                    hand[i + 1].markDone();
                    return hand[i].faceValue * 1000000 + ranking;
                }
            }
            return 0;
		}
	
		/**
		 * The first pair found is stored as value times 100, and i is stepped past its second
		 * card. A later pair gives (high*100 + low)*100 plus the single kicker, e.g. 13,13,7,7,2
		 * gives 1307*100 + 2 = 130702.
		 */
		public static int twoPair(Card[] hand) {
            int pair = 0;
            Card first = null;
            Card second = null;
            for (int i = 0; i < 4; i++) {
                if (hand[i].faceValue == hand[i + 1].faceValue) {
                    if (pair != 0) {
                        int ranking = kickers(hand, hand[i+1], first, second, hand[i]);
                        first.markDone();
                        second.markDone();
                        hand[i].markDone();
                        hand[i+1].markDone();
                        return (pair + hand[i].faceValue) * 100 + ranking;
                    } else {
                        pair = hand[i].faceValue * 100;
                        first = hand[i];
                        second = hand[i + 1];
                        i++;
                    }
                }		
            }
            return 0;
		}
	
		/**
		 * Finds a pair and then checks whether the card after it matches too. i is advanced even
		 * when it does not, so the scan resumes after the pair. For 13,8,8,8,4 the triple is found
		 * at the 8s, and the score is 8*10000 + kickers 1304 = 81304.
		 */
		public static int threeOfKind(Card[] hand) {
            for (int i = 0; i < hand.length - 2; i++) {
                if (hand[i].faceValue == hand[i + 1].faceValue) {
                    i++;
                    if (hand[i].faceValue == hand[i + 1].faceValue) {
                        int ranking = kickers(hand, hand[i + 1], hand[i], hand[i - 1], null);
                        hand[i - 1].markDone();
                        hand[i].markDone();
                        hand[i + 1].markDone();
                        return hand[i].faceValue * 10000 + ranking;
                    }
                }		
            }
            return 0;
		}
	
		/**
		 * Needs three equal adjacent steps. Score is value times 1000 plus the one remaining
		 * kicker.
		 */
		public static int fourOfKind(Card[] hand) {
            for (int i = 0; i < hand.length - 3; i++) {
                if (hand[i].faceValue == hand[i + 1].faceValue) {
                    i++;
                    if (hand[i].faceValue == hand[i + 1].faceValue) {
                        i++;
                        if (hand[i].faceValue == hand[i + 1].faceValue) {
                            int ranking = kickers(hand, hand[i + 1], hand[i], hand[i - 1], hand[i - 2]);
                            hand[i - 2].markDone();
                            hand[i - 1].markDone();
                            hand[i].markDone();
                            hand[i + 1].markDone();
                            return hand[i].faceValue * 1000 + ranking;
                        }
                    }
                }		
            }
            return 0;
		}
	
		/**
		 * Puts up to four non-null cards into an exclusion list, then walks the hand in order.
		 * Each card not found by Vector.contains shifts ranking two digits left and adds its
		 * value, until five cards are counted. Since the hand is sorted, kickers come out highest
		 * first.
		 */
		private static int kickers(Card[] hand, Card a, Card b, Card c, Card d) {
            Vector targets = new Vector();
            if (a != null) {
                targets.addElement(a);
            }
            if (b != null) {
                targets.addElement(b);
            }
            if (c != null) {
                targets.addElement(c);
            }
            if (d != null) {
                targets.addElement(d);
            }
            int i = targets.size();
            int ranking = 0;
            int j = 0;
            // When the excluded cards are all distinct members of a five-card hand, the count
            // reaches five by the last index, which ends the loop.
            while (i < 5 && j < 7) {
		if (! targets.contains(hand[j])) {
                    ranking = ranking * 100 + hand[j].faceValue;
                    i++;
		}			
		j++;
            }
			
            return ranking;
		}
	
		/**
		 * Resets the done flags set by markDone, so a finder that fails does not leave marks for
		 * the next finder on the same cards.
		 */
		private static Card[] clearHolds(Card[] hand) {
            for (int i = 0; i < hand.length; i++) {
                hand[i].done = false;
            }
            return hand;
		}
	
		private static Card[] markAll(Card[] hand) {
            for (int i = 0; i < hand.length; i++) {
                hand[i].markDone();
            }
            return hand;
		}

		/**
		 * Walks the sorted hand. A drop of exactly one extends the streak and marks both cards,
		 * equal values are skipped, and any other gap clears the marks and restarts. Four steps
		 * mean five consecutive values, and the top value is returned as the score.
		 */
		private static int straight(Card[] hand) {
            int streak = 0;
            int highVal = 0;
            for (int i = 0; i < hand.length - 1; i++) {
                if ( hand[i].faceValue == hand[i + 1].faceValue + 1) {
                    if (streak == 0) {
                        highVal = hand[i].faceValue;
                    }
                    streak++;
                    hand[i].markDone();
                    hand[i+1].markDone();
                    if (streak == 4) return (highVal);
                } else if (hand[i].faceValue == hand[i + 1].faceValue) {
                    ;
                } else {
                    hand = clearHolds(hand);
                    streak = 0;
                }
            }
            // Ace-low case: 5-4-3-2 gives streak 3 with highVal 5, and an ace at the front
            // completes it. For 14,5,4,3,2 this returns 5.
            if ((streak == 3) && (highVal == 5) && (hand[0].faceValue == 14)) {
                hand[0].markDone();
                streak++;
            }
            if (streak >= 4) return (highVal);
			return 0;
		}
	
		/**
		 * Uses suit directly as an index, so suits must be 0 to 3. Because the hand is sorted, the
		 * first card seen of a suit is its highest. Five of one suit returns that top value times
		 * 100000 plus highCardScore.
		 */
		private static int flush(Card[] hand) {
            short[] numberOfSuits = new short[4];
            short[] rankOfSuits = new short[4];
            for (int i = 0; i < 4; i++) {
                rankOfSuits[i] = 0;
                numberOfSuits[i] = 0;
            }
                                                                                //Determine how many of each suit there are in the hand
            for (int i = 0; i < hand.length; i++) {
                int indexOf = hand[i].suit;
                if (numberOfSuits[indexOf] == 0 ) {
                    rankOfSuits[indexOf] = (short) hand[i].faceValue;
                }
                numberOfSuits[indexOf]++;
                hand[i].markDone();
                if (numberOfSuits[indexOf] == 5) {
                    return (rankOfSuits[indexOf] * 100000 + highCardScore(hand));
                }
            }
            clearHolds(hand);
			return 0;
		}
	
		/**
		 * The first loop looks for three equal adjacent values and keeps that value. The second
		 * loop then needs a pair of a different value and returns triple*100 + pair, e.g.
		 * 13,13,5,5,5 gives 5*100 + 13 = 513.
		 */
		public static int twoPairSimple(Card[] hand) {
            int pair = 0;
            for (int i = 0; i < (hand.length - 2); i++) {
                if (hand[i].faceValue == hand[i + 1].faceValue) {
                    i++;
                    if (hand[i].faceValue == hand[i + 1].faceValue) { 
                        pair = hand[i].faceValue;
                        break;
                    }
                }
            }
            if (pair == 0) {
                return 0;
            }
            for (int i = 0; i < hand.length - 1; i++) {
                if (hand[i].faceValue == hand[i+1].faceValue) {
                    if (hand[i].faceValue != pair) {
                        markAll(hand);
                        return (pair * 100 + hand[i].faceValue);
                    }
                }			
            }
            clearHolds(hand);
			return 0;
		}
	
		/**
		 * Same streak walk as straight, but each step also needs matching suits. A gap resets the
		 * streak without clearing marks, and the suit of the run's top card is remembered for the
		 * ace-low check.
		 */
		private static int straightFlush(Card[] hand) {
            int streak = 0;
            int highVal = 0;
            short suit = 0;
			
            for (int i = 0; i < hand.length - 1; i++) {
                if ( hand[i].faceValue == hand[i+1].faceValue + 1 && hand[i].suit == hand[i+1].suit) {
                    if (streak == 0) {
                        highVal = hand[i].faceValue;
                        suit = hand[i].suit;
                    }
                    streak++;
                    hand = markAll(hand);
                    if (streak == 4) return highVal;
                } else if (hand[i].faceValue == hand[i+1].faceValue) {
                    ;
                } else {
                    streak = 0;
                }
            }
            // For 5-4-3-2 of one suit, the hand qualifies only if an ace of that same suit sits in
            // the first three positions.
            if (streak == 3 && (highVal == 5) && (hand[0].faceValue == 14)) //check for ace low
            {
                for (int i = 0; i < 3; i++) 
                {
                    if (hand[i].faceValue == 14 && suit == hand[i].suit) 
                    {
                        markAll(hand);
                        return highVal;
                    }
                }
            }
            if (streak == 4) {
                markAll(hand);
                return highVal;
            }
            clearHolds(hand); 
			return 0;		
		}

        /**
         * Copies the seat's five card references into a new array and sorts it. It then tries the
         * finders from strongest category down and keeps the first nonzero score. The order
         * matters because later finders are simpler and would also match stronger hands. wins
         * holds the category from 0 to 9, and score orders hands within a category.
         */
        public static Player2 evaluateHand(int player) {
            Player2 target = players[player];
            Card[] hand = new Card[5];
            for (int i = 0; i < 5; i++) {
                hand[i] = target.cards[i];
            }
            hand = SortByRank(hand);
            if ((target.score = straightFlush(hand)) != 0) {
                // A straight flush topped by 14 is ranked one category above other straight
                // flushes.
                if (target.score == 14) {
                    target.wins = 9;
                } else {
                    target.wins = 8;
                }
            } else if ((target.score = fourOfKind(hand)) != 0) {
                target.wins = 7;
            } else if ((target.score = twoPairSimple(hand)) != 0) {
                target.wins = 6;
            } else if ((target.score = flush(hand)) != 0) {
                target.wins = 5;
            } else if ((target.score = straight(hand)) != 0) {
                target.wins = 4;
            } else if ((target.score = threeOfKind(hand)) != 0) {
                target.wins = 3;
            } else if ((target.score = twoPair(hand)) != 0) {
                target.wins = 2;
            } else if ((target.score = onePair(hand)) != 0) {
                target.wins = 1;
            } else if ((target.score = highCardScore(hand)) != 0) {
                target.wins = 0;
            }
            return target;
        }
	
		/**
		 * Card.initDeck runs first so each Card.deal draws from a fresh deck. Each seat's
		 * per-round pot is zeroed before its hand is ranked and stored back.
		 */
		public void deal() {
            Card.initDeck();
            for (int numPlayers = 0; numPlayers < 5; numPlayers++) {
                if (players[numPlayers] != null) {
                    for (int cards = 0; cards < 5; cards++) {
                        players[numPlayers].cards[cards] = new Card();
                        players[numPlayers].cards[cards].deal();
                    }
                    players[numPlayers].pot = 0;
                    players[numPlayers] = evaluateHand(numPlayers);
                }
            }
            dealt = true;
		}
	
    /**
     * Skips players who have won. Returns -1 when two seats share the top bank, or when no seat
     * qualifies.
     */
    public int richestId() {
        int richid = -1, secondrich = -1;
        for (int j = 0; j < 5; j++) {
            if (players[j] != null && !(players[j].won)) {
                // Using <= lets a later seat with an equal bank take the lead and push the old
                // leader into secondrich. For banks 500,300,500, seat 2 leads with seat 0 second,
                // so the tie check returns -1.
                if (richid == -1 || players[richid].bank <= players[j].bank) {
                    secondrich = richid;
                    richid = j;
                }
            }
        }
        if ((secondrich != -1 && richid != -1) && players[richid].bank == players[secondrich].bank) {
            return -1;
        } else {
            return richid;
        }
    }
		
    /**
     * Unlike richestId, this also skips busted seats. Strict < keeps the first of equal banks. If
     * richestId returned -1, no seat is excluded and the overall richest is returned.
     */
    public int secondRichestId() {
        int richid = richestId();
        int secondrich = -1;
        for (int j = 0; j < 5; j++) {
            if (players[j] != null && !(players[j].busted) && !(players[j].won)) {
                if (j != richid) {
                    if (secondrich == -1 || players[secondrich].bank < players[j].bank) {
                        secondrich = j;
                    }
                }
            }
        }
        return secondrich;
    }
    
    private int chooseAction(int player){
        //Picks a computer player's action from the available options
        int options = getRoundOptions(player);
        
        Player2 target = players[player];
        
        // True when bit 4 is offered but bit 2 is not; several random branches below return 4 only
        // in that case.
        boolean checkVsRaise = (options & 4) == 4 && (options & 2) != 2;
        
        if ((options & 0x2000) == 8192) {
            return 8192;
        }
        if ((options & 0x4000) == 16384) {
            return 16384;
        }
        if (options == 16388) {
            if (GameUtil.nextRandom() % 50 >= 43 && !(players[player].busted)) {
                return 4;
            } else {
                return 16384;
            }
        }
        // Exact mask 0x80|4: a seat with wins 0 returns 4 when the remainder of 50 is 41 or more,
        // and otherwise returns 128.
        if (options == 132) {
                if (players[player].wins < 1 && GameUtil.nextRandom() % 50 >= 41) {
                        return 4;
                } else {
                        return 128;
                }
        }
        // With no made hand (wins 0), remainders 7 to 9 of 10 return 4. For weaker hands once
        // roundPot reaches limit, only remainders 8 and 9 do.
        if ((players[player].wins == 0)) {
                if (GameUtil.nextRandom() % 10 > 6 && checkVsRaise) {
                        return 4;
                }
        }else if ((roundPot >= limit && players[player].wins < 2)) {
                if (GameUtil.nextRandom() % 10  > 7 && checkVsRaise) {
                        return 4;
                }
        }
        // Stronger categories raise more often, e.g. wins 3 gives 24, so remainders below 24
        // return 8 when bit 8 is offered.
        int handStrength = players[player].wins * 8;
        if (GameUtil.nextRandom() % 100 < handStrength && (options & 8) == 8) {
                return 8;
        }
                                                                                //General aggressiveness
        if ( GameUtil.nextRandom() % 10  > 3) {
                if ((options & 1) == 1) {
                        return 1;
                }
        }
        // Counts how many big blinds remain under the limit this round, with a floor of 1. With
        // limit 100, bigBlind 50 and roundPot 0 it is 2.
        int howRich = (limit - roundPot) / bigBlind;
	if (howRich < 1) {
            howRich = 1;
	}
        int sprite = players[player].sprite;
        // Example: sprite 1, round 1, wins 2, howRich 2 gives 1 + 4 + 4 = 9, then 18 plus a
        // remainder of 50. A result of 62 or more tries bit 8, 30 to 61 tries bit 0x4000, and the
        // floor value 20 returns 4 when checkVsRaise holds.
        int strategy = sprite + 2 * round * players[player].wins + 2 * howRich;
        strategy = strategy * 2 + GameUtil.nextRandom() % 50;
        if (strategy < 20) {
            strategy = 20;
        }
        target.phase = (short) (strategy % 3);
        if (strategy >= 62) {
            if ((options & 8) == 8) {
                return 8;
            }
        } else if (strategy >= 30) {
            if ((options & 0x4000) == 16384) {
                return 16384;
            }
        } else if (strategy <= 20 && checkVsRaise) {
            return 4;
        }
                                                                                // at this point, just a defensive play
        if ((options & 2) == 2){
            return 2;
        }

        // Defensive fallbacks: bit 0x80 is returned only after round 0 with a 1 in 32 chance, and
        // bit 0x200 with a 1 in 3 chance; then bit 1; and 4 when nothing else applies.
        if ((options & 0x80) == 128){
            if (round != 0 && GameUtil.nextRandom() % 32 == 1){
                return 128;
            }
        } else if ((options & 0x200) == 512 && round != 0 && GameUtil.nextRandom() % 3 == 1){
            return 512;
        }

        if ((options & 1) == 1){//Fail safe ending..
            return 1;
        }
        return 4;        //Fail safe ending..
        
    }
    
	/**
	 * Charges the seat what it still owes: currentBet minus what it has already put in this round,
	 * stored in rounds. It moves that amount from bank to the static pot, e.g. currentBet 150 and
	 * seat pot 50 moves 100.
	 */
	public void collectBet(int player) {
	    players[player].rounds = currentBet - players[player].pot;
            players[player].bank -= players[player].rounds;
	    players[player].pot = currentBet;
	    System.out.println("amount: " + players[player].rounds);
	    System.out.println("hole: " + currentBet);
            pot += players[player].rounds;
	}
	
    /**
     * turns records the amount owed before the raise. collectBet then charges that amount plus the
     * raise, e.g. currentBet 100, seat pot 50 and amount 50 give turns 50, currentBet 150 and a
     * charge of 100.
     */
    public void raise(int player, int amount) {
		players[player].turns = currentBet - players[player].pot;
		System.out.println("GAMEMANAGER.SEE = " + players[player].turns);
		currentBet += amount;
		roundPot += amount;
		collectBet(player);
    }
	
	public void allIn(int player, int bank) {
            if(debug)System.out.println("METHOD: allIn");
            
                        System.out.println("BANK: " + bank);
			// What the seat must pay just to match currentBet.
			int debt = currentBet - players[player].pot;
                        //If the player's bank exceeds the debt
                        if (bank > debt) {
                            System.out.println("bank > debt");
                            if (allInPlayed) {
                                //Someone has already gone all in
                                collectBet(player);
                            } else {
                                // Raising by bank minus debt makes the total charge debt + (bank -
                                // debt), which equals bank.
                                if (player == richestId()) {
                                    raise(player, bank - debt);
                                } else {
                                    int maxBet = bank - debt;
                                    System.out.println("debt: " + debt);
                                    System.out.println("bank-debt = " + maxBet);
                                    raise(player, maxBet);
                                }
                            }

                        } else {
                            System.out.println("bank not greater debt");
                            // A bank that cannot cover the debt goes to the pot whole and the
                            // seat's bank is zeroed.
                            pot += bank;
                            players[player].bank = 0;
                        }
			// Set in every branch, so checkRound counts this seat as having matched currentBet.
			players[player].pot = currentBet;
			allInPlayed = true;
		}
	
    /**
     *Gets the relative position of the player at the table, after dealing
     */
        public short getPosition(int p, int players) {
            if (debug) {
                System.out.println("METHOD: getPosition" + " PLAYERID: " + p + " PLAYERCOUNT: " + players);
                System.out.println(PokerGameController.startPlayer);
            }
            if (players == 2) {
                if (p == PokerGameController.startPlayer) {
                    return 0;
                } else {
                    return 1;
                }
            } else if (players == 3) {
                if (p == PokerGameController.startPlayer) {
                    return 0;
                } else if (PokerGameController.nextPlayer(p) == PokerGameController.startPlayer) {
                    return 2;
                } else {
                    return 1;
                }
            } else if (players == 4) {
                if(p == PokerGameController.startPlayer){
                    return 0;
                }
                p = PokerGameController.nextPlayer(p);
                if (p == PokerGameController.startPlayer) {
                    return 3;
                }else if (PokerGameController.nextPlayer(p) == PokerGameController.startPlayer) {
                    return 2;
                } else {
                    return 1;
                }
            } else {
                if (p >= PokerGameController.startPlayer) {
                    return (short) (p - PokerGameController.startPlayer);
                } else {
                    return (short) (players - PokerGameController.startPlayer + p);
                }
            }
            
        }

    /**
     * Marks the betting cycle complete once the turn comes back to startPlayer.
     */
    public void checkCycle(int playerId) {
        if (debug) {
            System.out.println("METHOD: checkCycle" + " PLAYERID: " + playerId);
        }
        if (playerId == PokerGameController.startPlayer) {
            cycleComplete = true;
        }
    }
	
    public void checkRound(int p) {//This method is fundamental to switching between betting rounds
        if (debug) {
            System.out.println("METHOD: checkRound" + " PLAYERID: " + p);
        }
        if (cycleComplete) {
            System.out.println("CYCLE COMPLETE IN CHECK ROUND");
            boolean allPlayersComplete = true;
            // A busted next seat has its pot raised to currentBet so it never blocks the
            // all-matched test.
            int nextplayer = PokerGameController.nextPlayer(p);
            if (players[nextplayer].busted) {
			players[nextplayer].pot = currentBet;
		}
		for (int i = 0; i < 5; i++) {
                    if (players[i] != null) {
                        // A seat counts as done if it has matched currentBet or has busted or won;
                        // the & keeps any false.
                        if (players[i].pot >= currentBet || players[i].busted || players[i].won) {
                            allPlayersComplete = allPlayersComplete & true;
                        } else {
                            allPlayersComplete = allPlayersComplete & false;
                        }
                        // In the draw round, seat p's seated flag, which getRoundOptions sets,
                        // must also be true before the round can advance.
                        if (round == 2) {
                            boolean allHaveDrawn = true;
                            for (int x = 0; x < 5; x++) {
                                System.out.println("Player has drawn: " + players[p].seated);
                                if (!players[p].seated) {
                                    allHaveDrawn = false;
                                }
                            }
                            if (allHaveDrawn == false) {
                                allPlayersComplete = false;
                            }
                        }
                    }
                }
                System.out.println("allPlayersComplete: " + allPlayersComplete);
                if (!allPlayersComplete && (round < 4)) {
				return;
			} else if (countInactive() == 5 && round < 4 || players[p].pot == currentBet && players[nextplayer].pot == currentBet && turnDone) {
                            // After the opening round every card is flagged shown and seat 0's
                            // cards are refreshed; at showdown every seated player's cards are
                            // refreshed.
                            if (round == 0) {
                                markCardsShown();
                                players[0].updateCards();
                            } else if (round >= 4) {
                                  System.out.println("SHOWING ALL THE CARDS");
                                for(int pl = 0; pl < 5; pl++) {
                                    Player2 mark = players[pl];
                                    if(mark != null)
                                        mark.updateCards();
                                }
                            }
                            for (int i = 0; i < 5; i++) {
                                if(players[i] != null)
                                    players[i].revealed = false;
                            }
                            roundPot = 0;
                            allInPlayed = false;
                            players[p].seated = false;
                            round++;
                            System.out.println("|=================== A NEW ROUND: " + round);
                            // currentBet is not reset, so setting every seat's pot to it clears
                            // what each seat owes going into the next round.
                            for (int i = 0; i < 5; i++) {
                                if (players[i] != null) {
                                    players[i].pot = currentBet;
                                }
                            }
                            
                            newTurn();
                            // The new round starts with the seat after startPlayer.
                            PokerGameController.currentPlayer = PokerGameController.nextPlayer(PokerGameController.startPlayer);
                            cycleComplete = false;
                        }
                    }
                }
	
	public int getRoundOptions(int p) {
            if(debug)System.out.println("METHOD: getRoundOptions" + " PLAYERID: " + p);
            System.out.println("ROUND: " + round);
            // Fixed masks end the method early: 16 at showdown, 0x2000|4 in the opening round, and
            // 0x4000 in the draw round, which also sets seated as a side effect checkRound reads.
            if (round >= 4) {
                return 16;
            } else if (round == 0) {
                return 8196;
            } else if (round == 2) {//Draw round
                System.out.println("IF ROUND == 2");
                players[p].seated = true;
                return 16384;
            } // the return is a bit mask of the available options
            // Otherwise it starts from bit 4 and adds bits depending on whether p is richestId,
            // whether the seat has busted, and how its bank compares with roundPot, bigBlind and
            // limit. goodCall and fairCall are both set exactly when bank exceeds roundPot.
            int options = 4;
            int inactivePlayers = countInactive();
            int totalBet = roundPot;
            int goodCall = 0;
            if (0 < players[p].bank - totalBet) {
                goodCall = 1;
            }
            int fairCall = 0;
            if (players[p].bank > totalBet) {
                fairCall = 1;
            }
            int x;
            int maxPot = richestId();
            boolean wentAllIn = players[p].busted;
            if (p == maxPot && goodCall != 0) {
                for (x = 0; x < 5; x++) {
                   if (players[x] != null)
                   System.out.println("PLAYER " + x + " BANK: " + players[x].bank);
                }
                System.out.println("*********RICHESTID: " + richestId());
                System.out.println("*********SECONDRICHESTID: " + secondRichestId());
                System.out.println("IN MAXPOT");
                int allOtherPlayersFolded;
                System.out.println("WENT ALL IN: " + wentAllIn);
                if (!wentAllIn) {
                    if (totalBet == 0) {
                        allOtherPlayersFolded = 1;
                        for (x = 1; x < 5; x++) //The 0th player is always the user.
                        {
                            if (players[x] != null) {
                                if (!players[x].busted && !players[x].won) {
                                    allOtherPlayersFolded = 0;
                                }
                            }
                        }
                        // If the richest seat faces no bet, has matched, and seats 1 to 4 are all
                        // busted or won, only bit 2 is added to 4, giving 6, the mask getDecision
                        // checks for seat 0.
                        if (allOtherPlayersFolded == 1 && players[p].pot >= currentBet) {
                            System.out.println("YUP");
                            return options | 2;
                        } else {
                            System.out.println("if maxpot");
                            if (players[p].bank < bigBlind) {
                                options = options | 0x80;
                                                                                
                            } else{
                                options = options | 8 | 0x200;
                            }
                            options = options | 2;
                        }
                    } else if (totalBet > 0 && goodCall != 0) {
                        System.out.println("else if maxpot");
                        if (players[p].bank <= limit) {
                            options = options | 0x80;
                        } else {
                            options = options | 8;
                        }
                        options = options | 1 | 0x200;
                    } else {
                        options = options | 0x200;
                    }
                } else {
                    if (totalBet == 0) {
                        options = options | 8 | 0x200 | 2; 
                    } else if (totalBet < players[p].bank) {
                        options = options | 1;
                    } else {
                        options = options | 0x200;
                    }
                }
            } else //If p != maxPot
            {
                System.out.println("IN ELSE ");
                
                // Example: roundPot 0, not richest, not busted, bank 1000 above bigBlind 50 gives
                // 4|8|0x80|2 = 142.
                if (!wentAllIn) {
                    if (totalBet == 0) {
                        if (players[p].bank <= bigBlind) {
                            options = options | 0x80;
                        } else {
                            options = options | 8 | 0x80;
                        }
                        options = options | 2;
                        System.out.println("IF NOTmaxpot");
                    } else if (totalBet > 0 && goodCall != 0) {
                        System.out.println("ELSE IF NOTmaxpot");
                        if (players[p].bank <= limit) {
                            options = options | 0x80;
                        } else {
                            options = options | 8;
                        }
                        options = options | 1 | 0x80; 
                    } else {
                        options = options | 0x80;
                    }
                } else {
                    if (totalBet < players[p].bank) {
                        options = options | 1;
                    } else {
                        options = options | 0x80;
                    }
                }
            }
            int allInPot = players[p].bank - totalBet;
            // Final adjustment: bit 2 if the seat has already matched currentBet, otherwise bit 1
            // if currentBet is below its bank.
            if (currentBet == players[p].pot && fairCall != 0) {
                options = options | 2;
            } else if (currentBet < players[p].bank && goodCall != 0) {
                options = options | 1;
            }
            return options;
	}
        	
        public int countPlayers() {
            int j = 0;
            for (int i = 0; i < 5; i++) {
                if (players[i] != null) {
                    j++;
                }
            }
            return j;
	}

	/**
	 * Sets flagged on all five cards of every seated player.
	 */
	private void markCardsShown() {
            for (int i = 0; i < 5; i++) {
                if(players[i] != null){
                    for(int k = 0; k < 5; k++){
                        players[i].cards[k].flagged = true;
                    }
                }
            }
	}
	
	public int getDecision(int p) {
            if(debug)System.out.println("METHOD: getDecition" + " PLAYERID: " + p);
            int aa;
            // At showdown every call re-ranks this seat into bestHands and returns 16.
            if(round == 4) {//To stop infinite loop at the end of turn
                                updateBestHand(p);
                                return 16;
            }
		short position = getPosition(p, countPlayers());
                System.out.println("POSITION: " + position);
		// During the opening cycle every seat gets 8192, and seats at positions 0 and 1 also flag
		// all cards shown.
		if(round == 0 && cycleComplete != true){//So that if no one calls you, you don't render your hand up early
                    if (position == 0 || position == 1) {
                        markCardsShown();
                    }
                    return 8192;
		}
            if (p == 0) {
                System.out.println("-----IN DECITION------");
                int numPlayersInactive = countInactive();
                System.out.println("GET MOFO ROUND OPTIONS: " + getRoundOptions(0));
                    // getRoundOptions is called twice here, and in the draw round each call sets
                    // seat 0's seated flag. Seat 0 gets 2 only when at most one seat is active and
                    // the mask is exactly 6; otherwise it gets 256.
                    if(numPlayersInactive >= 4 && (getRoundOptions(0) == 6)) {
                        return 2;
                    } else {
			return 256;
                    }
            } else {//A computer opponent
		aa = chooseAction(p);
		// phase is always overwritten here after chooseAction: 2 for action 4, 1 for action 8, and
		// otherwise a random remainder of 2.
		if (aa == 4) {
                    players[p].phase = 2;
                } else if(aa == 8) {
                    players[p].phase = 1;
                } else {
                    players[p].phase = (short) (GameUtil.nextRandom() % 2);
                }
            }
            return aa;
	}

/**
 * Counts null, won and busted seats, so 5 means no seat is still active.
 */
public int countInactive() {
		int inactivePlayers = 0;
		for(int p = 0; p < 5; p++){
			if (players[p] == null || players[p].won || players[p].busted) {
                            inactivePlayers++;
                        }
		}
		if (debug)
		{
			System.out.println("INACTIVE PLAYERS: " + inactivePlayers);
                }
		return inactivePlayers;
	}


        /**
         * Refreshes the cards of seats 1 to 4, skips a seat that has won, then re-ranks seat j. A
         * higher category replaces the list. An equal category is compared by score against the
         * first entry: a higher score replaces the list, and an equal score is added once, guarded
         * by contains because this runs on every showdown call.
         */
        public void updateBestHand(int j) {
                Player2 p_q = null;
                int z = 1;
                for (int p = z; p < 5; p++) {
                    p_q = players[p];
                    if (p_q != null) {
                        p_q.updateCards();
                    }
                }
                if (players[j].won) {
                    return;
                }
                p_q = evaluateHand(j);
                System.out.println(p_q.name + ": " + p_q.wins);
                if (p_q.wins > bestRank) {
                    bestRank = p_q.wins;
                    bestHands.removeAllElements();
                    bestHands = new Vector();
                    bestHands.addElement(p_q);
                } else if (p_q.wins == bestRank) {
                    Player2 king = (Player2) bestHands.elementAt(0);
                    if (p_q.score > king.score) {
                        bestRank = p_q.wins;
                        bestHands.removeAllElements();

                        bestHands = new Vector();
                        if (!bestHands.contains(p_q)) {
                            bestHands.addElement(p_q);
                        }
                    } else if (p_q.score == king.score) {
                        if (!bestHands.contains(p_q)) {
                            bestHands.addElement(p_q);
                        }
                    }
                }
	}
	
    /**
     * Empty and won seats count as inactive, and four or more force round 5. The hand ends when
     * round is 5 or actionCount equals the number of seats that are not empty or won. Every seated
     * player is then ranked into bestHands before true is returned.
     */
    public boolean endRound(){
        int inactive = 0;
        int busted = 0;
        for (int i = 0; i < 5; i++) {
            if (players[i] == null || players[i].won) {
                inactive++;
            }else if(players[i].busted){
                busted++;
            }
        }
        if (inactive >= 4) {
            round = 5;
        }
        if (round == 5 || PokerGameController.actionCount == 5 - inactive ) {
            boolean done = true;
            for (int i = 0; i < 5; i++) {
                if (players[i] != null) {
                    updateBestHand(i);
                    done &= players[i].atTarget();
                }
            }
            return true;
        }
        return false;
    }
    
    /**
     * Clears turnDone, which checkRound needs set again before it can advance, and each seat's
     * revealed flag.
     */
    public void newTurn(){
    	if(debug)System.out.println("METHOD: newTurn");
    	turnDone = false;
    	for (int p = 0; p < 5; p++) {
			if(players[p] != null)
				players[p].revealed = false;
		}
    }
}
