/*
 * Runs one hold'em hand for up to five seats kept in TournamentScreen. The constructor resets the
 * betting state, deals all five board cards and every present player's hole cards at once, and
 * scores each seven-card hand straight away. evaluateHand tries hand categories from best to worst
 * and stores a category (handType) and a within-category score (handValue) on the player. Betting
 * flows through getAllowedActions, applyAction and chooseAction, which pass bit-flag action codes,
 * while settlePlayer, raise, placeBet and matchBet move chips into the static pot. advanceRound
 * steps the stage from preflop to showdown, and checkShowdown and recordWinner gather the best
 * hands into winners.
 */
package com.nokia.mid.appl.casino.tournament;

import com.nokia.mid.appl.casino.common.Card;
import com.nokia.mid.appl.casino.common.GameUtil;
import com.nokia.mid.appl.casino.common.SoundPlayer;
import com.nokia.mid.appl.casino.common.UiStrings;
import com.nokia.mid.appl.casino.holdem.HoldemPlayer;

import java.util.Vector;

public final class Tournament{
	/**
	 * Chips collected this hand. settlePlayer and placeBet add to it and the constructor zeroes
	 * it; because it is static, any other instance shares it.
	 */
	public static int pot = 0;
	/**
	 * Bet increment and cap for the current stage, read from the GameUtil tables by
	 * TournamentScreen.level; advanceRound switches both to larger tables when the river card is
	 * shown.
	 */
	public static int betStep = 0;
	public static int betLimit = 0;
	public static int tableTurn = 0;
	
	/**
	 * Running total each player must have paid in to stay in the hand. What a seat owes is
	 * tableTotal minus its holeMark.
	 */
	public int tableTotal; // stavka na obbshtija stolowi
	/**
	 * Reset to zero at every stage change; chooseAction and getAllowedActions compare it with
	 * betLimit.
	 */
	public int roundBet; // stavka w tekuschija krug
	/**
	 * Highest handType recorded by recordWinner so far, or -1 before any.
	 */
	public int bestRank;
	/**
	 * HoldemPlayer objects tied on the best handType and handValue; more than one entry means the
	 * pot is split.
	 */
	public Vector winners;
	public short stage; // 0 - preflop, 1 - flop, 2 - turn, 3 - river, 4 - showdown
	/**
	 * False until dealHands finishes inside the constructor.
	 */
	public static boolean initialized;
	/**
	 * Set by markLastToAct when the active seat acts. advanceRound does nothing until it is set
	 * and clears it after moving on a stage.
	 */
	public boolean actionPending = false;
	public boolean roundSettled = false;
	public boolean gameOver = false;
	/**
	 * While false, the first payer in a stage raises to the requested amount; after any placeBet
	 * or matchBet, later payers only match. Cleared at each stage change.
	 */
	public boolean anyBetMade = false;
	/**
	 * Marks that the one-time preflop action code 64 has been handed out this hand.
	 */
	private boolean specialUsed = false;
	
	/**
	 * Order matters here: player resets and bet sizes are set before dealHands, which replaces the
	 * board and scores every hand.
	 */
	public Tournament(){
		betStep = GameUtil.midBets[TournamentScreen.level];
		betLimit = GameUtil.highBets[TournamentScreen.level];
		stage = 0;
		tableTotal = 0;
		roundBet = 0;
		tableTurn = 0;
		pot = 0;
		initialized = false;
		actionPending = false;
		roundSettled = false;
		specialUsed = false;
		gameOver = false;
		anyBetMade = false;
		for(int i = 0; i < 5; i++){
			if(TournamentScreen.players[i] != null)
				TournamentScreen.players[i].reset();
		}
		bestRank = -1;
		winners = new Vector();
		dealHands();
	}
	
	/**
	 * Sorts in place by descending faceValue, swapping whenever a later card beats the current
	 * slot, and returns the same array. Equal faces keep no defined suit order.
	 */
	private static Card[] sortDescending(Card[] cardPool){
		for(int i = 0; i < cardPool.length; i++){
			for(int n = i; n < cardPool.length; n++){
				if(cardPool[i].faceValue < cardPool[n].faceValue){
					Card holder = cardPool[i];
					cardPool[i] = cardPool[n];
					cardPool[n] = holder;
				}
			}
		}
		return cardPool;
	}
	
	/**
	 * Packs the top five cards as two-digit groups, so A K 9 7 5 gives 1,413,090,705; even the
	 * largest case fits in an int.
	 */
	private static int highCardValue(Card[] cardPool){
		int handValue;
		handValue = cardPool[0].faceValue * 100000000 + cardPool[1].faceValue * 1000000 + cardPool[2].faceValue * 10000 + cardPool[3].faceValue * 100 + cardPool[4].faceValue;
		return handValue;
	}
	
	/**
	 * Because the pool is sorted, the first adjacent equal pair is the highest pair. A pair of
	 * tens with A 9 5 kickers scores 10,000,000 + 140,905 = 10,140,905. Zero means no pair.
	 */
	private static int onePairValue(Card[] cardPool){
		for(int n = 0; n < cardPool.length - 1; n++){
			if(cardPool[n].faceValue == cardPool[n + 1].faceValue){
				int kickers = kickerValue(cardPool, cardPool[n + 1], cardPool[n], null, null);
				int pairValue = cardPool[n].faceValue * 1000000;
				return pairValue + kickers;
			}
		}
		return 0;
	}
	
	/**
	 * kickerValue gets the cards of both pairs, which count as four, so one kicker digit is
	 * added. Sorted A K K 9 9 scores (1300 + 9) * 100 + 14 = 130,914.
	 */
	private static int twoPairValue(Card[] cardPool){
		int pairSum = 0;
		Card card1 = null;
		Card card2 = null;
		for(int n = 0; n < 6; n++){
			if(cardPool[n].faceValue == cardPool[n + 1].faceValue){
				if(pairSum != 0){
					int kickers = kickerValue(cardPool, cardPool[n + 1], card1, card2, cardPool[n]);
					return (pairSum + cardPool[n].faceValue) * 100 + kickers;
				}
				card1 = cardPool[n];
				card2 = cardPool[n + 1];
				pairSum = cardPool[n].faceValue * 100;
				n++;
			}
		}
		return 0;
	}
	
	/**
	 * The inner n++ means a failed second check resumes one card later. Three eights with K and 5
	 * kickers score 80,000 + 1,305 = 81,305.
	 */
	private static int threeOfAKindValue(Card[] cardPool){
		for(int n = 0; n < cardPool.length - 2; n++){
			if(cardPool[n].faceValue == cardPool[n + 1].faceValue){
				n++;
				if(cardPool[n].faceValue == cardPool[n + 1].faceValue){
					int tripleSum = kickerValue(cardPool, cardPool[n + 1], cardPool[n], cardPool[n - 1], null) + cardPool[n].faceValue * 10000;
					return tripleSum;
				}
			}
		}
		return 0;
	}
	
	/**
	 * Four nines with an ace kicker score 9,000 + 14 = 9,014.
	 */
	private static int fourOfAKindValue(Card[] cardPool){
		for(int n = 0; n < cardPool.length - 3; n++){
			if(cardPool[n].faceValue == cardPool[n + 1].faceValue){
				n++;
				if(cardPool[n].faceValue == cardPool[n + 1].faceValue){
					n++;
					if(cardPool[n].faceValue == cardPool[n + 1].faceValue){
						int quadruplSum = kickerValue(cardPool, cardPool[n + 1], cardPool[n], cardPool[n - 1], cardPool[n - 2]) + cardPool[n].faceValue * 1000;
						return quadruplSum;
					}
				}
			}
		}
		return 0;
	}
	
	/**
	 * Counts the non-null cards as already used toward five. It then walks the sorted pool,
	 * appending the two-digit faces of cards not in that list until five are reached, so two
	 * excluded cards leave three kicker groups (six digits). Exclusion uses Vector.contains, which
	 * relies on Card equality.
	 */
	private static int kickerValue(Card[] mainCards, Card kicker1, Card kicker2, Card kicker3, Card kicker4){
		int kickerValue = 0;
		int cardIterator = 0;
		Vector highCards = new Vector();
		
		if(kicker1 != null)
			highCards.addElement(kicker1);
		if(kicker2 != null)
			highCards.addElement(kicker2);
		if(kicker3 != null)
			highCards.addElement(kicker3);
		if(kicker4 != null)
			highCards.addElement(kicker4);
		
		cardIterator += highCards.size();
		
		for(int n = 0; cardIterator < 5 && n < 7; n++){
			boolean hasCard = highCards.contains(mainCards[n]);
			if(!hasCard){
				kickerValue = kickerValue * 100 + mainCards[n].faceValue;
				cardIterator++;
			}
		}
		
		return kickerValue;
	}
	
	/**
	 * Cards one face apart extend the run, equal faces are skipped without breaking it, and any
	 * other gap resets it. Four steps mean five cards in sequence, and the run's top face is
	 * returned.
	 */
	private static int straightValue(Card[] cardPool){
		int repeatFlag = 0;
		int conseqStart = 0;
		for(int n = 0; n < cardPool.length - 1; n++){
			if(cardPool[n].faceValue == cardPool[n + 1].faceValue + 1){
				if(repeatFlag == 0)
					conseqStart = cardPool[n].faceValue;
				repeatFlag++;
				if(repeatFlag == 4)
					return conseqStart;
				continue;
			}
			if(cardPool[n].faceValue != cardPool[n + 1].faceValue)
				repeatFlag = 0;
		}
		
		// A wheel counts too: a 5-4-3-2 run that reaches the end of the pool counts as five cards
		// when the highest card is an ace. For example, A K 5 4 3 2 2 returns 5.
		if(repeatFlag == 3 && conseqStart == 5 && cardPool[0].faceValue == 14)
			repeatFlag++;
		if(repeatFlag >= 4)
			return conseqStart;
		return 0;
	}
	
	/**
	 * Scanning the sorted pool, each suit keeps a count and a sum built two digits per card. The
	 * fifth card of any suit returns that suit's top five, so hearts K J 8 6 3 give 1,311,080,603.
	 * Suit must be 0 to 3.
	 */
	private static int flushValue(Card[] cardPool){
		short[] suitCounter = new short[4];
		short[] suitStart = new short[4];
		int[] suitSum = new int[4];
		
		for(int i = 0; i < 4; i++){
			suitStart[i] = 0;
			suitCounter[i] = 0;
		}
		
		for(int j = 0; j < cardPool.length; j++){
			int suitIndex = cardPool[j].suit;
			if(suitCounter[suitIndex] == 0)
				suitStart[suitIndex] = (short)cardPool[j].faceValue;
			suitCounter[suitIndex]++;
			suitSum[suitIndex] = suitSum[suitIndex] * 100 + cardPool[j].faceValue;
			
			if(suitCounter[suitIndex] == 5){
				int flushSum = suitSum[suitIndex];
				return flushSum;
			}
		}
		
		return 0;
	}

	/**
	 * The first three equal cards found form the highest triple, and the pair may be picked up
	 * before or after it. After a triple, n jumps past it so the pair check looks at the following
	 * card. K K 9 9 9 scores 9 * 100 + 13 = 913.
	 */
	private static int fullHouseValue(Card[] cardPool){
		int tripleFace = 0;
		int pairFace = 0;
		for(int n = 0; n < cardPool.length; n++){
			if(tripleFace == 0 && (n + 2) < cardPool.length){
				
				if(cardPool[n].faceValue == cardPool[n + 1].faceValue && cardPool[n + 1].faceValue == cardPool[n + 2].faceValue){
					tripleFace = cardPool[n].faceValue;
					n += 3;
				}
			}
			
			if(pairFace == 0 && n + 1 < cardPool.length){
				if(cardPool[n].faceValue == cardPool[n + 1].faceValue)
					pairFace = cardPool[n].faceValue;
			}
			
			if(tripleFace != 0 && pairFace != 0)
				return tripleFace * 100 + pairFace;
		}
		return 0;
	}
	
	private static boolean hasAceOfSuit(Card[] cardPool, int suit){
		for(int i = 0; i < cardPool.length; i++){
			if(cardPool[i].faceValue == 14 && cardPool[i].suit == suit)
				return true;
		}
		return false;
	}
	
	/**
	 * Recursively looks later in the sorted pool for a card one face lower in the same suit,
	 * needing `needed` more such cards. When one is still needed and the current card is a 2, a
	 * same-suit ace completes A-2-3-4-5.
	 */
	private static boolean hasSuitedRun(Card[] cardPool, int startIndex, int needed){
		if(needed == 0)
			return true;
		if(needed == 1 && cardPool[startIndex].faceValue == 2 && hasAceOfSuit(cardPool, cardPool[startIndex].suit))
			return true;
		
		for(int i = startIndex + 1; i < cardPool.length; i++){
			if(cardPool[startIndex].faceValue == cardPool[i].faceValue + 1 && cardPool[startIndex].suit == cardPool[i].suit && hasSuitedRun(cardPool, i, needed - 1))
				return true;
		}
		
		return false;
	}
	
	/**
	 * Tries each card as the top of a five-card suited run; the first hit is the highest because
	 * the pool is sorted. An ace-high run returns 14 and the wheel returns 5.
	 */
	private static int straightFlushValue(Card[] cardPool){
		for(int i = 0; i < cardPool.length; i++){
			if(hasSuitedRun(cardPool, i, 4))
				return cardPool[i].faceValue;
		}
		return 0;
	}
	
	// handType runs from 0 (high card) up to 9 (ace-high straight flush)
	private static HoldemPlayer evaluateHand(int seat){
		// Builds the seven-card pool from the five board cards and the two hole cards, sorts it,
		// and keeps the first category that scores nonzero. handValue only ranks hands of the same
		// handType. The same player object is updated and returned.
		HoldemPlayer player = TournamentScreen.players[seat];
		Card[] cardPool = new Card[7];
		
		for(int i = 0; i < 5; i++)
			cardPool[i] = TournamentScreen.seats[i];
		
		cardPool[5] = player.hole1;
		cardPool[6] = player.hole2;
		cardPool = sortDescending(cardPool);
		
		// Checked from strongest down, because stronger hands also pass weaker tests; a full
		// house, for instance, also contains a pair.
		if((player.handValue = straightFlushValue(cardPool)) != 0){
			player.handType = player.handValue == 14 ? 9 : 8;
			return player;
		}
		
		if((player.handValue = fourOfAKindValue(cardPool)) != 0){
			player.handType = 7;
			return player;
		}
		
		if((player.handValue = fullHouseValue(cardPool)) != 0){
			player.handType = 6;
			return player;
		}
		
		if((player.handValue = flushValue(cardPool)) != 0){
			player.handType = 5;
			return player;
		}
		
		if((player.handValue = straightValue(cardPool)) != 0){
			player.handType = 4;
			return player;
		}
		
		if((player.handValue = threeOfAKindValue(cardPool)) != 0){
			player.handType = 3;
			return player;
		}
		
		if((player.handValue = twoPairValue(cardPool)) != 0){
			player.handType = 2;
			return player;
		}
		
		if((player.handValue = onePairValue(cardPool)) != 0){
			player.handType = 1;
			return player;
		}
		
		if((player.handValue = highCardValue(cardPool)) != 0)
			player.handType = 0;
		
		return player;
	}
	
	/**
	 * All five board cards are drawn here, before any betting, so hands are scored at deal time
	 * and later stages only fade board cards into view. holeMark starts at 0 for every present
	 * seat.
	 */
	private static void dealHands(){
		Card.resetDeck();
		TournamentScreen.seats = new Card[5];
		
		for(int j = 0; j < 5; j++){
			TournamentScreen.seats[j] = new Card();
			TournamentScreen.seats[j].draw();
		}
		
		for(int i = 0; i < 5; i++){
			if(TournamentScreen.players[i] != null){
				TournamentScreen.players[i].hole1 = new Card();
				TournamentScreen.players[i].hole2 = new Card();
				TournamentScreen.players[i].hole1.draw();
				TournamentScreen.players[i].hole2.draw();
				TournamentScreen.players[i].holeMark = 0;
				TournamentScreen.players[i] = evaluateHand(i);
			}
		}
		
		initialized = true;
	}
	
	/**
	 * Scans non-eliminated seats, where <= lets a later equal stack take the lead while the
	 * previous leader becomes second, so a tie at the top returns -1. Stacks 50, 100, 100 give -1,
	 * and 50, 100, 80 give seat 1.
	 */
	private static int richestPlayer(){
		int first = -1;
		int second = -1;
		
		for(int i = 0; i < 5; i++){
			if(TournamentScreen.players[i] != null && !TournamentScreen.players[i].eliminated)
				if(first == -1 || TournamentScreen.players[first].chips <= TournamentScreen.players[i].chips){
					second = first;
					first = i;
				}
		}
		
		return second == -1 || first == -1 || TournamentScreen.players[first].chips != TournamentScreen.players[second].chips ? first : -1;
	}
	
	/**
	 * Among seats still in the hand, other than the unique richest, returns the one with the most
	 * chips (the earlier seat on ties), or -1 if there is none.
	 */
	public final int nextPlayer(){
		int richest = richestPlayer();
		int poorest = -1;
		for(int i = 0; i < 5; i++){
			if(TournamentScreen.players[i] != null && !TournamentScreen.players[i].folded && !TournamentScreen.players[i].eliminated && i != richest){
				if(poorest == -1 || TournamentScreen.players[poorest].chips < TournamentScreen.players[i].chips)
					poorest = i;
			}
		}
		
		return poorest;
	}
	/**
	 * Picks an action code for a computer seat from the bits getAllowedActions offers, mixing hand
	 * strength, stage, room left under betLimit and random draws. It falls back to 4 when nothing
	 * else applies.
	 */
	private int chooseAction(int seat){
		int options = getAllowedActions(seat);
		HoldemPlayer player = TournamentScreen.players[seat];
		boolean foldChecked = (options & 4) == 4 && (options & 2) != 2;
		
		// 132 is the mask 128 | 4 with no other bit, offered to a seat that is not the richest
		// when none of the extra conditions hold. A stack under three high bets always takes 128.
		if(options == 132){
			if(player.chips < 3 * GameUtil.highBets[TournamentScreen.level])
				return 128;
			if(player.handType < 2 && GameUtil.nextRandom() % 50 < 41)
				return 4;
			return 128;
		}
		
		// Weak hands may take 4 when 4 is offered and 2 is not: high card on a draw above 6 mod
		// 10, and hands below trips, once roundBet has reached betLimit, on a draw above 7.
		if(player.handType == 0){
			if(GameUtil.nextRandom() % 10 > 6 && foldChecked)
				return 4;
		}else if(roundBet >= betLimit && player.handType < 3){
			if(GameUtil.nextRandom() % 10 > 7 && foldChecked)
				return 4;
		}
		
		// Stronger hands take 8 more often; trips (handType 3) need a draw under 24 mod 100.
		if(GameUtil.nextRandom() % 100 < player.handType * 8 && (options & 8) == 8)
			return 8;
		
		if(GameUtil.nextRandom() % 10 > 3 && (options & 1) == 1)
			return 1;
		
		// Example: strength 5, stage 1, handType 2, betLimit 20, roundBet 0 and betStep 10 give
		// betPortion 2, weight 5 + 4 + 4 = 13, and a score of 26 plus a draw below 50. A score of
		// 62 or more takes 8; 20 or less may take 4.
		int betPortion = 1;
		if((betPortion = (betLimit - roundBet) / betStep) < 1)
			betPortion = 1;
		int attackWeight = player.strength + stage * 2 * player.handType + 2 * betPortion;
		int scoreInit = attackWeight * 2;
		int actionScore = scoreInit + GameUtil.nextRandom() % 50;
		if(actionScore < 20)
			actionScore = 20;
		// For computer seats, applyAction sets style again from the returned action.
		player.style = (short)(actionScore % 3);
		
		if(actionScore >= 62){
			if((options & 8) == 8)
				return 8;
		}else if(actionScore <= 20 && foldChecked)
			return 4;
		
		if((options & 2) == 2)
			return 2;
		
		// getAllowedActions offers 128 or 512, never both; after preflop either one is taken when
		// the draw is 1 mod 3.
		if((options & 0x80) == 128){
			if(stage != 0 && GameUtil.nextRandom() % 3 == 1)
				return 128;
		}else if((options & 0x200) == 512 && stage != 0 && GameUtil.nextRandom() % 3 == 1)
			return 512;

		if((options & 1) == 1)
			return 1;
		
		
	return 4;
	}
	
	/**
	 * Pays exactly what this seat still owes. With tableTotal 30 and holeMark 10 it pays 20,
	 * lowers chips, adds the 20 to pot and marks the seat as level.
	 */
	public final void settlePlayer(int seat){
		TournamentScreen.players[seat].lastPaid = tableTotal - TournamentScreen.players[seat].holeMark;
		TournamentScreen.players[seat].chips -= TournamentScreen.players[seat].lastPaid;
		TournamentScreen.players[seat].holeMark = tableTotal;
		pot += TournamentScreen.players[seat].lastPaid;
	}
	
	/**
	 * The raise is added to both totals before settling, so the seat pays its shortfall plus the
	 * raise. With tableTotal 20, holeMark 10 and a raise of 10, it pays 20.
	 */
	public final void raise(int seat, int amount){
		tableTotal += amount;
		roundBet += amount;
		settlePlayer(seat);
	}
	
	/**
	 * When the requested amount exceeds tableTotal, the first payer this stage raises so that this
	 * call costs exactly that amount, and later payers just match. Otherwise the requested amount
	 * goes to pot and the seat's chips drop to 0. Either way the seat ends level with tableTotal.
	 */
	public final void placeBet(int seat, int fallbackAmount){
		int requiredMatch = tableTotal - TournamentScreen.players[seat].holeMark;
		System.out.println("Bank: " + fallbackAmount);
		System.out.println("Hole: " + tableTotal);
		System.out.println("My hole: " + TournamentScreen.players[seat].holeMark);
		System.out.println("Richest player: " + richestPlayer());
		if(fallbackAmount > tableTotal){
			if(anyBetMade){
				System.out.println("Betting: " + requiredMatch);
				settlePlayer(seat);
			}else{
				System.out.println("Raising by:" + (fallbackAmount - requiredMatch) );
				raise(seat, fallbackAmount - requiredMatch);
			}
		}else{
			System.out.println("Not enough bank, going all in");
			pot += fallbackAmount;
			TournamentScreen.players[seat].chips = 0;
		}
		System.out.println("My bank after: " + TournamentScreen.players[seat].chips);
		System.out.println("----------------------------");
		TournamentScreen.players[seat].holeMark = tableTotal;
		anyBetMade = true;
	}
				
	/**
	 * Works like placeBet without the all-in branch. The first payer in a stage raises so this
	 * call costs remainingBank; later payers only settle what they owe.
	 */
	public final void matchBet(int seat, int remainingBank){
		int requiredMatch = tableTotal - TournamentScreen.players[seat].holeMark;
		System.out.println("Bank: " + remainingBank);
		System.out.println("Hole: " + tableTotal);
		System.out.println("My hole: " + TournamentScreen.players[seat].holeMark);
		System.out.println("Richest player: " + richestPlayer());
		if(anyBetMade){
			System.out.println("Betting: " + requiredMatch);
			settlePlayer(seat);
		}else{
			System.out.println("Raising by:" + (remainingBank - requiredMatch) );
			raise(seat, remainingBank - requiredMatch);
		}
		System.out.println("My bank after: " + TournamentScreen.players[seat].chips);
		System.out.println("----------------------------");
		TournamentScreen.players[seat].holeMark = tableTotal;
		anyBetMade = true;
	}
				
				
	/**
	 * Gives a seat's position relative to TournamentScreen.activeSeat, which is role 0.
	 * activeCount comes from countPlayers, so eliminated seats still count. With three or four
	 * seats, the seat whose nextSeat is the active seat gets activeCount - 1, with four the seat
	 * before that gets 2, and the rest get 1.
	 */
	private static short roleOf(int seat, int activeCount){
		if(activeCount == 2)
			return(short)(seat == TournamentScreen.activeSeat ? 0 : 1);
		
		int next;
		if(activeCount == 3){
			if(seat == TournamentScreen.activeSeat)
				return 0;
			if((next = TournamentScreen.nextSeat(seat)) == TournamentScreen.activeSeat)
				return 2;
			return 1;
		}
		
		if(activeCount == 4){
			if(seat == TournamentScreen.activeSeat)
				return 0;
			if((next = TournamentScreen.nextSeat(seat)) == TournamentScreen.activeSeat)
				return 3;
			if(TournamentScreen.nextSeat(next) == TournamentScreen.activeSeat)
				return 2;
			return 1;
		}
		
		// For any other count the role is the distance from the active seat, wrapping by
		// activeCount. With five seats, activeSeat 3 and seat 1, that gives 5 - 3 + 1 = 3.
		int activePos = TournamentScreen.activeSeat;
		if(seat >= activePos)
			return(short)(seat - activePos);
		return(short)(activeCount - activePos + seat);
	}
	
	/**
	 * Role that receives code 64 preflop: 2 with more than two seats, otherwise the active seat's
	 * role 0.
	 */
	private static short minRoleFor(int activeCount){
		return(short)(activeCount > 2 ? 2 : 0);
	}
	
	public final void markLastToAct(int seat){
		if(seat == TournamentScreen.activeSeat)
			actionPending = true;
	}
	
	/**
	 * Before showdown, any present player who has not matched tableTotal, folded or been
	 * eliminated blocks the stage change. The stage then advances when only one player is left, or
	 * when this seat and the next are level and roundSettled is set.
	 */
	public final void advanceRound(int seat){
		if(actionPending){
			int nextSeat = TournamentScreen.nextSeat(seat);
			// A folded next seat is brought level so it cannot block the checks below.
			if(TournamentScreen.players[nextSeat].folded)
				TournamentScreen.players[nextSeat].holeMark = tableTotal;
			
			int allSettled = 1;
			for(int i = 0; i < 5; i++){
				if(TournamentScreen.players[i] != null)
					allSettled &= TournamentScreen.players[i].holeMark == tableTotal || TournamentScreen.players[i].folded || TournamentScreen.players[i].eliminated ? 1 : 0;
			}
			
			if(allSettled == 0 && stage < 4)
				return;
			
			if(countInactive() == 4 && stage < 4 || TournamentScreen.players[seat].holeMark == tableTotal && TournamentScreen.players[nextSeat].holeMark == tableTotal && roundSettled){
				
				// Each branch fades in board cards with staggered delays and shows a stage
				// message. The flop also marks every card revealed and fades in seat 0's hole
				// cards if they are not yet hardened; stage 3 fades in the hole cards of seats 1
				// to 4.
				if(stage == 0){
					revealCards();
					TournamentScreen.seats[0].startFade(0);
					TournamentScreen.seats[1].startFade(2);
					TournamentScreen.seats[2].startFade(4);
					TournamentScreen.message = UiStrings.flopMessage;
					TournamentScreen.setScrollFrames(18);
					if(TournamentScreen.players[0].hole1.hardened == 0){
						TournamentScreen.players[0].hole1.startFade(0);
						TournamentScreen.players[0].hole2.startFade(2);
					}
					SoundPlayer.getInstance().playSound(3);
				}else if(stage == 1){
					TournamentScreen.seats[3].startFade(0);
					TournamentScreen.message = UiStrings.turnMessage;
					TournamentScreen.setScrollFrames(18);
					SoundPlayer.getInstance().playSound(3);
				}else if(stage == 2){
					TournamentScreen.seats[4].startFade(0);
					TournamentScreen.message = UiStrings.riverMessage;
					// From the river onward, bets use the larger midHighBets and maxBets values.
					betStep = GameUtil.midHighBets[TournamentScreen.level];
					betLimit = GameUtil.maxBets[TournamentScreen.level];
					TournamentScreen.setScrollFrames(18);
					SoundPlayer.getInstance().playSound(3);
				}else if(stage == 3){
					for(int m = 1; m < 5; m++){
						if(TournamentScreen.players[m] != null){
							TournamentScreen.players[m].hole1.startFade(0);
							TournamentScreen.players[m].hole2.startFade(1);
						}
					
					}
					TournamentScreen.message = UiStrings.showdownMessage;
					TournamentScreen.setScrollFrames(18);
				}
				
				for(int n = 0; n < 5; n++){
					if(TournamentScreen.players[n] != null)
						TournamentScreen.players[n].acted = false;
				}
				
				// Per-stage state is cleared and the stage moves up, and the loop sets the acting
				// seat's holeMark to tableTotal.
				roundBet = 0;
				++stage;
				anyBetMade = false;
				
				for(int m = 0; m < 5; m++){
					if(TournamentScreen.players[seat] != null)
						TournamentScreen.players[seat].holeMark = tableTotal;
				}
				
				resetRound();
				// The next stage opens with the seat after the active seat.
				TournamentScreen.currentSeat = TournamentScreen.nextSeat(TournamentScreen.activeSeat);
				actionPending = false;
			}
		}
	}
	
	/**
	 * Returns a bit mask of allowed action codes. At showdown it offers only 16. Preflop, until
	 * code 64 is used, role 1 gets 32 and role minRoleFor gets 64; this query sets specialUsed
	 * when it hands out 64, so asking also uses up that step.
	 */
	public final int getAllowedActions(int seat){
		int options = 4;
		
		if(stage >= 4)
			return 16;
		
		int actorCount = countPlayers();
		short actorRole = roleOf(seat, actorCount);
		if(stage == 0 && !specialUsed){
			if(actorRole == 1)
				return 32;
			if(actorRole == minRoleFor(actorCount)){
				specialUsed = true;
				return 64;
			}
		}
		
		int currentBet = roundBet;
		int inactiveCount = countInactive();
		int hasChips = 0 < TournamentScreen.players[seat].chips - currentBet ? 1 : 0;
		int canCall = TournamentScreen.players[seat].chips > currentBet ? 1 : 0;
		int richest = richestPlayer();
		// Base mask: 516 (512 | 4) for the unique richest seat with chips above roundBet, 132 (128
		// | 4) for other unfolded seats, and just 4 for a folded seat.
		if(seat == richest && hasChips != 0){
			if(!TournamentScreen.players[seat].folded)
				options = 516; //0x204;
		}else if(!TournamentScreen.players[seat].folded)
			options = 132; //0x84;
		
		
		// Example: a non-richest seat with 500 chips, roundBet 0, betLimit 20, and tableTotal
		// equal to its holeMark of 10 ends with 132 | 8 | 2 = 142.
		if(currentBet < betLimit && TournamentScreen.players[seat].chips > betLimit && inactiveCount < 4 && hasChips != 0)
			options |= 8;
		
		if(tableTotal == TournamentScreen.players[seat].holeMark && canCall != 0)
			options |= 2;
		
		if(tableTotal < TournamentScreen.players[seat].chips && hasChips != 0)
			options |= currentBet != 0 ? 1 : 8;
		
		return options;
	}
	
	/**
	 * Counts occupied seats, including folded and eliminated ones.
	 */
	private static int countPlayers(){
		int activeCount = 0;
		for(int i = 0; i < 5; i++){
			if(TournamentScreen.players[i] != null)
				++activeCount;
		}
		return activeCount;
	}
	
	/**
	 * Sets revealed on every board card and every present hole card at once.
	 */
	private static void revealCards(){
		for(int i = 0; i < 5; i++){
			TournamentScreen.seats[i].revealed = true;
		}
		
		for(int i = 0; i < 5; i++){
			if(TournamentScreen.players[i] != null){
				TournamentScreen.players[i].hole1.revealed = true;
				TournamentScreen.players[i].hole2.revealed = true;
			}
		}
	}
	
	/**
	 * Returns the action code for this seat's turn. At showdown it records the seat's hand and
	 * returns 16, and the preflop forced steps return 32 or 64. Seat 0 gets 2 when it is the last
	 * player and only 2 and 4 are allowed, otherwise 256; other seats get chooseAction's choice.
	 */
	public final int applyAction(int seat){
		if(stage == 4){
			recordWinner(seat);
			return 16;
		}
		
		int actorCount = countPlayers();
		short actorRole = roleOf(seat, actorCount);
		if(specialUsed && TournamentScreen.players[0].hole1.hardened == 0){
			TournamentScreen.players[0].hole1.startFade(0);
			TournamentScreen.players[0].hole2.startFade(2);
		}
		
		// Parsed as (stage == 0 && !actionPending) || !specialUsed, so until 64 has been handed
		// out this block runs in every stage.
		if(stage == 0 && !actionPending || !specialUsed){
			if(actorRole == 0 || actorRole == 1)
				revealCards();
			
			if(actorRole == 1)
				return 32;
			
			if(actorRole == minRoleFor(actorCount)){
				specialUsed = true;
				return 64;
			}
			
			if(actorRole == 3){
				TournamentScreen.players[0].hole1.startFade(0);
				TournamentScreen.players[0].hole2.startFade(2);
			}
		}
		
		if(seat == 0){
			if(countInactive() >= 4 && getAllowedActions(0) == 6)
				return 2;
			return 256;
		}
		
		int action = chooseAction(seat);
		 // style follows the action: 2 for code 4, 1 for code 8, otherwise a random draw.
		 TournamentScreen.players[seat].style = (short)(action == 4 ? 2 : (action == 8 ? 1 : GameUtil.nextRandom() % 2));
		
		return action;
	}
	
	/**
	 * Folded, eliminated and empty seats all count, so a result of 4 means only one player is left
	 * in the hand.
	 */
	private static int countInactive(){
		int inactiveCount = 0;
		for(int i = 0; i < 5; i++)
		{
		if(TournamentScreen.players[i] == null || TournamentScreen.players[i].eliminated || TournamentScreen.players[i].folded)
			++inactiveCount;
		}
		return inactiveCount;
	}
	
	/**
	 * Keeps winners as the players tied on the best handType, then handValue. A higher type, or a
	 * higher value within the type, restarts the list; an equal value adds the player once;
	 * anything lower is ignored. Folded and eliminated seats never enter.
	 */
	public final void recordWinner(int seat){
		HoldemPlayer player;
		if((player = TournamentScreen.players[seat]).eliminated || player.folded)
			return;
	
		HoldemPlayer p = evaluateHand(seat);
		HoldemPlayer compare;
		if(p.handType > bestRank){
			bestRank = p.handType;
			winners.removeAllElements();
			winners = new Vector();
		}else{
			if(p.handType != bestRank)
				return;
			
			compare = (HoldemPlayer)winners.elementAt(0);
			if(p.handValue > compare.handValue){
				bestRank = p.handType;
				winners.removeAllElements();
				winners = new Vector();
				if(winners.contains(p))
					return;
			}else if(!(p.handValue == compare.handValue && !winners.contains(p)))
				return;
		}
		
		winners.addElement(p);
	}
	
	/**
	 * Counts empty or eliminated seats; four or more ends the game at stage 5. Otherwise it
	 * returns false until TournamentScreen.payCount equals the number of remaining players. It
	 * then hardens all hole cards, records every hand, and hardens the board cards unless the game
	 * is over.
	 */
	public final boolean checkShowdown(){
		int playerIndex = 0;
		for(int isActive = 0; isActive < 5; isActive++){
			if(TournamentScreen.players[isActive] == null || TournamentScreen.players[isActive].eliminated)
				++playerIndex;
		}
		
		if(playerIndex >= 4){
			gameOver = true;
			stage = 5;
		}
		
		if(stage != 5 && TournamentScreen.payCount != 5 - playerIndex)
			return false;
		
		for(int i = 0; i < 5; i++){
			if(TournamentScreen.players[i] != null){
				TournamentScreen.players[i].hole1.hardened = 1;
				TournamentScreen.players[i].hole2.hardened = 1;
				recordWinner(i);
			}
		}
		
		if(!gameOver){
			for(int i = 0; i < TournamentScreen.seats.length; i++){
				TournamentScreen.seats[i].hardened = 1;
			}
		}
		
		return true;
	}
	
	/**
	 * Clears roundSettled and every present player's acted flag; advanceRound calls it at each
	 * stage change.
	 */
	public final void resetRound(){
		roundSettled = false;
		for(int i = 0; i < 5; i++){
			if(TournamentScreen.players[i] != null)
				TournamentScreen.players[i].acted = false;
		}
	}
}
