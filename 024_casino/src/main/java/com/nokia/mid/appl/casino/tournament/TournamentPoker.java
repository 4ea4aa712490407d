/*
 * Runs one tournament poker hand. The constructor reads stakes for Tournament.level, resets every
 * seated player, deals five board cards and two cards per seat, and scores each seat's seven
 * cards. Callers then drive turns through playerAction or actionFlags and move chips with
 * placeBet, raise, bet and matchBet. After each turn, advanceStage reveals the next board cards,
 * and checkShowdown and updateBest collect the best hands. State is shared through static fields
 * here and on Tournament. Within a category, scores are ranks packed as base-100 digits, so a
 * larger number is a better hand.
 */
package com.nokia.mid.appl.casino.tournament;

import com.nokia.mid.appl.casino.common.Card;
import com.nokia.mid.appl.casino.common.GameUtil;
import com.nokia.mid.appl.casino.common.Labels;
import com.nokia.mid.appl.casino.holdem.Player2;

import java.util.Vector;

public class TournamentPoker {

	/**
	 * These are static, so every instance shares them and each constructor call resets them. From
	 * stage 3 on, raiseUnit and bettingLimit use the larger tiers.
	 */
	public static int pot = 0, raiseUnit = 0, bettingLimit = 0, betRound = 0;
	/**
	 * bestRank is the top category seen by updateBest and stays -1 until its first call. bestHands
	 * holds the Player2 objects that share that category and score.
	 */
	public int bestRank; public Vector bestHands;
	public short stage; public static boolean dealt;
	/**
	 * currentBet grows over the whole hand, and each Player2.raise records how much of it that
	 * seat has matched. totalBet counts only this stage's raises and is checked against
	 * bettingLimit.
	 */
	public int currentBet, totalBet; public boolean turnReached = false;
	public boolean roundDone = false, allFolded = false, raised = false;
	/**
	 * Set once code 64 has gone out; until then the position codes 32 and 64 stay in play.
	 */
	private boolean bonusGiven = false;

	public TournamentPoker()
	{

		int i; raiseUnit = GameUtil.betsTier3[Tournament.level];
		bettingLimit = GameUtil.betsTier4[Tournament.level];
		stage = 0; 
		currentBet = 0;
		totalBet = 0;
		betRound = 0;
		pot = 0;
		dealt = false;
		turnReached = false;
		roundDone = false;
		bonusGiven = false;
		allFolded = false; 
		raised = false;

		// Empty seats are null and are skipped here and throughout the class.
		for(i = 0; i < 5; ++i)
			if(Tournament.players[i] != null)
				Tournament.players[i].resetRound();
		bestRank = -1; 
		bestHands = new Vector(); 

		dealCards();
	}

	/**
	 * Exchange sort in place, highest rank first, returning the same array. Every scorer below
	 * relies on this order.
	 */
	public static Card[] sortDesc(Card cards[])
	{
		int i, j;
		for(i = 0; i < cards.length; ++i)
			for(j = i; j < cards.length; ++j)
				if(cards[i].rank < cards[j].rank)
				{
					Card tmp = cards[i];
					cards[i] = cards[j];
					cards[j] = tmp;
				}
		return cards;
	}

	/**
	 * Packs the first five ranks as base-100 digits, most significant first, so ranks 14,12,9,7,3
	 * give 1412090703.
	 */
	private static int highCardScore(Card cards[])
	{
		return (cards[0].rank * 100000000) + (cards[1].rank * 1000000) + (cards[2].rank * 10000) + (cards[3].rank * 100) + cards[4].rank;
	}

	/**
	 * The first adjacent equal ranks are the highest pair; three kickers follow. A pair of 9s with
	 * K, Q, 7 scores 9000000 + 131207 = 9131207.
	 */
	public static int onePair(Card cards[])
	{
		for(int i = 0; i < cards.length - 1; ++i)
			if(cards[i].rank == cards[i + 1].rank)
			{
				int kick = kickers(cards, cards[i + 1], cards[i], null, null);
				return cards[i].rank * 1000000 + kick;
			}

		return 0;
	}

	/**
	 * Reads seven cards. The first two adjacent pairs are the highest two, scored as (high*100 +
	 * low)*100 plus one kicker. Kings and fives with an ace give 130514.
	 */
	public static int twoPair(Card cards[])
	{
		Card pair1 = null, pair2 = null; int pair1Rank = 0;
		for(int i = 0; i < 6; ++i)
		{
			if(cards[i].rank == cards[i + 1].rank)
			{
				if(pair1Rank != 0)
				{
					int kick = kickers(cards, cards[i + 1], pair1, pair2, cards[i]);
					return (pair1Rank + cards[i].rank) * 100 + kick;
				}
				pair1 = cards[i];
				pair2 = cards[i + 1];
				pair1Rank = cards[i].rank * 100;
				i++;
			}
		}
		return 0;
	}

	/**
	 * After a matching pair the index steps on and tests the next card. Three 8s with A and J
	 * score 80000 + 1411 = 81411.
	 */
	public static int threeOfKind(Card cards[])
	{
		for(int i = 0; i < cards.length - 2; ++i)
			if(cards[i].rank == cards[i + 1].rank)
			{
				i++;
				if(cards[i].rank == cards[i + 1].rank)
				{
					int kick = kickers(cards, cards[i + 1], cards[i], cards[i-1], null);
					return cards[i].rank * 10000 + kick;
				}
			}
		return 0;
	}

	/**
	 * Steps like threeOfKind over four cards. Four 6s with a king score 6000 + 13 = 6013.
	 */
	public static int fourOfKind(Card cards[])
	{
		for(int i = 0; i < cards.length - 3; ++i)
			if(cards[i].rank == cards[i + 1].rank)
			{
				i++;
				if(cards[i].rank == cards[i + 1].rank)
				{
					i++;
					if(cards[i].rank == cards[i + 1].rank)
					{
						int kick = kickers(cards, cards[i + 1], cards[i], cards[i-1], cards[i-2]);
						return cards[i].rank * 1000 + kick;
					}
				}
			}
		return 0;
	}

	/**
	 * Leaves out the given non-null cards, matched with Vector.contains, and appends the other
	 * ranks in array order until five cards are counted. With seven cards, two excluded cards give
	 * three kicker digits and four excluded give one.
	 */
	private static int kickers(Card cards[], Card crd0, Card crd1, Card crd2, Card crd3)
	{
		Vector vec = new Vector();
		if(crd0 != null)
			vec.addElement(crd0);
		if(crd1 != null)
			vec.addElement(crd1);
		if(crd2 != null)
			vec.addElement(crd2);
		if(crd3 != null)
			vec.addElement(crd3);

		int i = 0, kck = 0, sz = vec.size();
		for(i = 0; i < 7 && sz < 5; ++i)
			if(!vec.contains(cards[i]))
			{
				kck = kck * 100 + cards[i].rank;
				++sz;
			}

		return kck;
	}

	/**
	 * Returns the top rank of the highest five-card run, or 0. Equal neighbours neither extend nor
	 * break a run, and length counts steps, so four steps mean five cards. Ranks 10,9,8,8,7,6,2
	 * reach four steps at 7 to 6 and return 10.
	 */
	private static int straight(Card cards[])
	{
		int firstCard = 0, length = 0;
		for(int i = 0; i < cards.length - 1; ++i)
			if(cards[i].rank == cards[i + 1].rank + 1)
			{
				if(length == 0)
					firstCard = cards[i].rank;
				if(++length == 4)
					return firstCard;
			}
			else if(cards[i].rank != cards[i + 1].rank)
				length = 0;

		// A 5-4-3-2 run still open at the end, with an ace at the top, counts as a run and returns
		// 5.
		if(length == 3 && firstCard == 5 && cards[0].rank == 14)
			length++;

		if(length >= 4)
			return firstCard;
		return 0;
	}

	/**
	 * Counts cards per suit in rank order. The first suit to reach five returns the high-card
	 * score of those five, which are its highest because the input is sorted.
	 */
	private static int flush(Card cards[])
	{
		short counts[] = new short[4];
		short topRank[] = new short[4];
		short suit = 0;
		for(int i = 0; i < 4; ++i)
		{
			topRank[i] = 0;
			counts[i] = 0;
		}

		for(int i = 0; i < cards.length; ++i)
		{
			suit = cards[i].suit;
			if(counts[suit] == 0)
				topRank[suit] = (short)cards[i].rank;
			// suit must be 0 to 3. Five cards of one suit return the high-card score of those five.
			if(++counts[suit] == 5)
			{
				Card suited[] = new Card[5];
				for(int j = 0, n = 0; j <= i; ++j)
					if(cards[j].suit == suit)
						suited[n++] = cards[j];
				return highCardScore(suited);
			}
		}

		return 0;
	}

	/**
	 * Scores the highest triple as three*100 plus a pair outside it. A pair seen before the triple
	 * is kept, so K,K,8,8,8 give 813 and 8,8,8,5,5 give 805.
	 */
	private static int fullHouse(Card cards[])
	{
		int three = 0, pair = 0;
		for(int i = 0; i < cards.length; ++i)
		{
			if(three == 0 && i + 2 < cards.length && cards[i].rank == cards[i + 1].rank && cards[i + 1].rank == cards[i + 2].rank)
			{
				three = cards[i].rank;
				// Jumps past the triple so the pair test starts on the next card.
				i += 3;
			}
			if(pair == 0 && i + 1 < cards.length && cards[i].rank == cards[i + 1].rank)
				pair = cards[i].rank;
			if(three != 0 && pair != 0)
				return three * 100 + pair;
		}

		return 0;
	}

	/**
	 * Takes each suit's cards, still in descending order, and runs straight on them. An empty or
	 * short suit returns 0.
	 */
	private static int straightFlush(Card cards[])
	{
		int firstCard = 0;
		short suit = 0;
		for(suit = 0; suit < 4; ++suit)
		{
			Vector run = new Vector();
			for(int i = 0; i < cards.length; ++i)
				if(cards[i].suit == suit)
					run.addElement(cards[i]);
			Card suited[] = new Card[run.size()];
			run.copyInto(suited);
			if((firstCard = straight(suited)) != 0)
				return firstCard;
		}
		return 0;
	}

	/**
	 * Tries categories from strongest down on the five board cards plus both of the seat's cards.
	 * The category goes in callAmount: 9 straight flush topped by 14, 8 other straight flush, then
	 * 7 down to 0. The score within it goes in checks. The Player2 stored in Tournament.players is
	 * changed in place and returned.
	 */
	public static Player2 evaluateHand(int index)
	{
		Player2 plr = Tournament.players[index];
		// A copy is sorted, so Tournament.cards keeps its deal order.
		Card crds[] = new Card[7];
		for(int i = 0; i < 5; ++i)
			crds[i] = Tournament.cards[i];
		crds[5] = plr.hand;
		crds[6] = plr.tempHand;
		crds = sortDesc(crds);
		if((plr.checks = straightFlush(crds)) != 0)
		{
			if(plr.checks == 14)
				plr.callAmount = 9;
			else
				plr.callAmount = 8;
		}
		else if((plr.checks = fourOfKind(crds)) != 0)
		{
			plr.callAmount = 7;
		}
		else if((plr.checks = fullHouse(crds)) != 0)
		{
			plr.callAmount = 6;
		}
		else if((plr.checks = flush(crds)) != 0)
		{
			plr.callAmount = 5;
		}
		else if((plr.checks = straight(crds)) != 0)
		{
			plr.callAmount = 4;
		}
		else if((plr.checks = threeOfKind(crds)) != 0)
		{
			plr.callAmount = 3;
		}
		else if((plr.checks = twoPair(crds)) != 0)
		{
			plr.callAmount = 2;
		}
		else if((plr.checks = onePair(crds)) != 0)
		{
			plr.callAmount = 1;
		}
		else if((plr.checks = highCardScore(crds)) != 0)
		{
			plr.callAmount = 0;
		}


		return plr;
	}

	/**
	 * The board is drawn before any seat is scored because evaluateHand reads all five board
	 * cards. Clearing raise makes every seat start having matched nothing.
	 */
	public void dealCards()
	{
		Card.resetDeck();

		Tournament.cards = new Card[5];
		for(int i = 0; i < 5; ++i)
		{
			Tournament.cards[i] = new Card();
			Tournament.cards[i].draw();
		}

		for(int i = 0; i < 5; ++i)
		{
			if(Tournament.players[i] != null)
			{
				Tournament.players[i].hand = new Card();
				Tournament.players[i].tempHand = new Card();
				Tournament.players[i].hand.draw();
				Tournament.players[i].tempHand.draw();
				Tournament.players[i].raise = 0;
				Tournament.players[i] = evaluateHand(i);
			}
		}
		dealt = true;
	}

	public int richestPlayer()
	{
		// crds[0] is the leader so far and crds[1] the leader it displaced.
		int crds[] = new int[2]; crds[0] = -1; crds[1] = -1;
		for(int i = 0; i < 5; ++i)
			if(Tournament.players[i] != null && !Tournament.players[i].allIn)
			{
				// With <= an equal stack takes the lead, so a tie for the top returns -1. The result
				// is -1 too when every seated player is all in.
				if(crds[0] == -1 || Tournament.players[crds[0]].chips <= Tournament.players[i].chips)
				{
					crds[1] = crds[0];
					crds[0] = i;
				}
			}

		if(crds[1] != -1 && crds[0] != -1)
			if(Tournament.players[crds[0]].chips == Tournament.players[crds[1]].chips)
				return -1;

		return crds[0];
	}

	/**
	 * Finds the seat with the most chips that is seated, not busted, not all in and not
	 * richestPlayer's seat. Strict < keeps the lower seat on ties. When richestPlayer returns -1,
	 * no seat is left out.
	 */
	public int runnerUp()
	{
		int rich = richestPlayer(); int res = -1;
		for(int i = 0; i < 5; ++i)
			if(Tournament.players[i] != null && !Tournament.players[i].busted)
			{
				if(!Tournament.players[i].allIn && i != rich && (res == -1 || Tournament.players[res].chips < Tournament.players[i].chips))
					res = i;
			}

		return res;
	}

	// Picks a computer player's move from the bit flags returned by actionFlags()
	private int chooseAction(int index)
	{
		// callAmount is the hand category from evaluateHand, so a stronger hand raises more often
		// and scores a bigger move. Every return is a flag set in actions, except the final
		// fallback 4.
		int actions = actionFlags(index);
		Player2 plr = Tournament.players[index];

		boolean canFold = (actions & 4) == 4 && (actions & 2) != 2;

		// 132 is 128|4. A stack under three first-tier limits returns 128. A category 0 or 1 hand
		// returns 4 when the draw mod 50 is under 41.
		if(actions == 132)
		{
			if(plr.chips < 3 * GameUtil.betsTier4[Tournament.level])
				return 128;
			else if(plr.callAmount < 2 && GameUtil.nextRandom() % 50 < 41) 
				return 4;
		}

		if(plr.callAmount == 0)
		{
			if(GameUtil.nextRandom() % 10 > 6 && canFold)
				return 4;
		}
		else if(totalBet >= bettingLimit)
		{
			if(plr.callAmount < 3 && GameUtil.nextRandom() % 10 > 7 && canFold)
				return 4;
		}

		// Raise odds grow by 8 per category: category 3 returns 8 when the draw mod 100 is under
		// 24.
		if(GameUtil.nextRandom() % 100 < plr.callAmount * 8 && (actions & 8) == 8) 
			return 8;

		if(GameUtil.nextRandom() % 10 > 3 && (actions & 1) == 1)
			return 1;

		// Counts the raiseUnit steps left before bettingLimit, with a minimum of 1. Limit 40,
		// totalBet 10 and unit 10 give 3.
		int size = (bettingLimit - totalBet) / raiseUnit;
		if(size < 1) { size = 1; }

		// With rank 5, stage 1, category 2 and size 3, the sum is 5+4+6 = 15. Doubled that is 30;
		// a draw of 35 makes 65, which is 62 or more and returns 8 if allowed.
		int move = plr.rank + (2 * stage * plr.callAmount) + (2 * size);
		move = move * 2 + GameUtil.nextRandom() % 50;

		if(move < 20)
			move = 20;

		// playerAction sets phase again after this returns.
		Tournament.players[index].phase = (short)(move % 3);

		if(move >= 62) /* strong */
		{
			if((actions & 8) == 8)
				return 8;
		}
		else if(move <= 20 && canFold) /* weak == fold when you can */
			return 4;

		if((actions & 2) == 2)
			return 2;

		if((actions & 128) == 128) /* all-in needs some luck */
		{
			if(stage != 0 && GameUtil.nextRandom() % 3 == 1)
				return 128;
		}
		else if((actions & 512) == 512)
		{
			if(stage != 0 && GameUtil.nextRandom() % 3 == 1) /*need a little more luck */
				return 512;
		}

		if((actions & 1) == 1)
			return 1;

		return 4;
	}

	/**
	 * Pays what the seat still owes. With currentBet 20 and raise 10, it moves 10 chips into pot
	 * and sets raise to 20.
	 */
	public void placeBet(int index)
	{
		Tournament.players[index].bet = currentBet - Tournament.players[index].raise;
		Tournament.players[index].chips -= Tournament.players[index].bet; 
		Tournament.players[index].raise = currentBet; 
		pot += Tournament.players[index].bet;
	}
	/**
	 * Saves the owed amount in the seat's pot field, then lifts currentBet and totalBet by stake
	 * and pays owed plus stake. With currentBet 20, raise 10 and stake 10, the pot field is 10,
	 * currentBet becomes 30 and 20 chips are paid.
	 */
	public void raise(int index, int stake)
	{
		Tournament.players[index].pot = (currentBet - Tournament.players[index].raise);
		currentBet += stake;
		totalBet += stake;
		placeBet(index);
	}

	/**
	 * If maxBet exceeds currentBet, the first bettor since raised was cleared pays maxBet in all.
	 * For example, currentBet 20 and maxBet 50 raise by 30. Later bettors only match. Otherwise
	 * maxBet goes into pot and chips drop to 0, leaving currentBet unchanged.
	 */
	public void bet(int index, int maxBet)
	{
		int minBet = currentBet - Tournament.players[index].raise;
		System.out.println("Bank: " + maxBet);
		System.out.println("Hole: " + currentBet);
		System.out.println("My hole: " + Tournament.players[index].raise);
		System.out.println("Richest player: " + richestPlayer());
		if(maxBet > currentBet)
		{
			if(raised)
			{
				System.out.println("Betting: " + minBet);
				placeBet(index);
			}
			else
			{
				System.out.println("Raising by:" + (maxBet - minBet));
				raise(index, maxBet - minBet); 
			}
		}
		else
		{
			System.out.println("Not enough bank, going all in"); 
			pot += maxBet; 
			Tournament.players[index].chips = 0;

		}
		System.out.println("My bank after: " + Tournament.players[index].chips);
		System.out.println("----------------------------");
		Tournament.players[index].raise = currentBet;
		raised = true;
	}
	/**
	 * Works like bet but has no branch for maxBet at or below currentBet.
	 */
	public void matchBet(int index, int maxBet)
	{
		int minBet = currentBet - Tournament.players[index].raise;
		System.out.println("Bank: " + maxBet);
		System.out.println("Hole: " + currentBet);
		System.out.println("My hole: " + Tournament.players[index].raise);
		System.out.println("Richest player: " + richestPlayer());
		if(raised)
		{
			System.out.println("Betting: " + minBet);
			placeBet(index);
		}
		else
		{
			System.out.println("Raising by:" + (maxBet - minBet));
			raise(index, maxBet - minBet); 
		}
		System.out.println("My bank after: " + Tournament.players[index].chips);
		System.out.println("----------------------------");
		Tournament.players[index].raise = currentBet;
		raised = true;
	}

	/**
	 * Returns the seat's distance from Tournament.player, whose own seat is 0. For three or four
	 * players it counts getNext steps, so the seat just before the player gets total-1.
	 */
	public short relativeSeat(int index, int total)
	{
		if(total == 2)
		{
			if(index == Tournament.player)	return 0;
			return 1;
		}
		if(total == 3)
		{
			if(index == Tournament.player)	return 0;
			int next = Tournament.getNext(index);
			if(next == Tournament.player)	return 2;
			return 1;
		}
		if(total == 4)
		{
			if(index == Tournament.player)	return 0;
			int next = Tournament.getNext(index);
			if(next== Tournament.player)	return 3;
			next = Tournament.getNext(next);
			if(next == Tournament.player)	return 2;
			return 1;
		}
		int seat = Tournament.player;
		if(index >= seat)	return (short)(index - seat);
		// With total 5, player seat 3 and index 1, this gives 5-3+1 = 3.
		return (short) (total - seat + index);
	}

	/**
	 * With more than two players, code 64 goes to relative seat 2. Heads-up it goes to seat 0,
	 * since seat 1 takes 32.
	 */
	public short positionBonus(int total)
	{
		if(total > 2) return 2;
		return 0;
	}

	/**
	 * advanceStage does nothing until this has seen Tournament.player's seat.
	 */
	public void markTurn(int index) { if(index == Tournament.player) { turnReached = true; } }

	/**
	 * Ends the stage only when turnReached is set and every seated player has matched, is busted
	 * or is all in; past stage 3 that last test is dropped. It also needs either four seats
	 * counted by countFolded before stage 4, or both id and the next seat matched with roundDone
	 * true.
	 */
	public void advanceStage(int id)
	{ 
		if(!turnReached)
			return;


		int next = Tournament.getNext(id); 
		// A busted next seat is marked as matched so the next-seat test below can pass.
		// Tournament.players[next] must not be null.
		if(Tournament.players[next].busted)
		{
			Tournament.players[next].raise = currentBet;
		}

		int idx, roundEnd = 1;

		for( idx = 0; idx < 5; ++idx)
		{
			if(Tournament.players[idx] != null)
			{
				roundEnd &= Tournament.players[idx].raise == currentBet || Tournament.players[idx].busted || Tournament.players[idx].allIn ? 1 : 0;
			}
		}

		if(roundEnd == 0 && stage < 4)
		{
			return;
		}

		{
			if((countFolded() == 4 && stage < 4) || (Tournament.players[id].raise == currentBet && Tournament.players[next].raise == currentBet && roundDone) )
			{
				// Stage 0 shows board cards 0-2, 1 shows card 3, 2 shows card 4, and 3 slides the
				// cards of seats 1 to 4. Each branch sets pstr and a counter of 18.
				if(stage == 0)
				{
					revealAll();
					Tournament.cards[0].startSlide(0);
					Tournament.cards[1].startSlide(2);
					Tournament.cards[2].startSlide(4);
					Tournament.pstr = Labels.settingsText;
					Tournament.setCounter(18);
					if(Tournament.players[0].hand.phase == 0)
					{
						Tournament.players[0].hand.startSlide(0);
						Tournament.players[0].tempHand.startSlide(2);
					}
				}
				else if(stage == 1)
				{
					Tournament.cards[3].startSlide(0);
					Tournament.pstr = Labels.rebuyText;
					Tournament.setCounter(18);
				}
				else if(stage == 2)
				{
					Tournament.cards[4].startSlide(0);
					Tournament.pstr = Labels.dealerText;
					raiseUnit = GameUtil.betsTier5[Tournament.level];
					bettingLimit = GameUtil.betsTier6[Tournament.level];
					Tournament.setCounter(18);
				}
				else if(stage == 3)
				{
					for(idx = 1; idx < 5; ++idx)
					{
						if(Tournament.players[idx] != null)
						{
							Tournament.players[idx].hand.startSlide(0);
							Tournament.players[idx].tempHand.startSlide(1);
						}
					}
					Tournament.pstr = Labels.cashText;
					Tournament.setCounter(18);
				}

				for(idx = 0; idx < 5; ++idx)
					if(Tournament.players[idx] != null)
						Tournament.players[idx].active = false;
				// totalBet and raised restart each stage while currentBet carries on, so
				// bettingLimit caps each stage's raises separately.
				totalBet = 0; 
				++stage; 
				raised = false; 

				for(idx = 0; idx < 5; ++idx)
					if(Tournament.players[id] != null)
						Tournament.players[id].raise = currentBet;

				resetRound();
				Tournament.player2 = Tournament.getNext(Tournament.player);
				turnReached = false;
			}
		}
	}

	/**
	 * Returns 16 at stage 4 after updateBest, or 32 or 64 for the position seats. Seat 0 gets 256,
	 * or 2 when countFolded is at least 4 and actionFlags(0) is exactly 6. Other seats get
	 * chooseAction's pick.
	 */
	public int playerAction(int id)
	{
		int count; 
		short relativeId; 

		if(stage == 4)
		{
			updateBest(id);
			return 16;
		}
		count = countPlayers();
		relativeId = relativeSeat(id, count);

		if(bonusGiven && Tournament.players[0].hand.phase == 0)
		{
			Tournament.players[0].hand.startSlide(0);
			Tournament.players[0].tempHand.startSlide(2);
		}

		// This reads as (stage 0 and turn not reached) or 64 not yet given, so the position codes
		// can come back at any stage until 64 goes out.
		if(stage == 0 && !turnReached || !bonusGiven)
		{
			if(relativeId == 0 || relativeId == 1)
				revealAll();
			if(relativeId == 1)	return 32;
			else if(relativeId == positionBonus(count))	
			{ 
				bonusGiven = true;
				return 64;
			}
			else if(relativeId == 3)
			{
				Tournament.players[0].hand.startSlide(0);
				Tournament.players[0].tempHand.startSlide(2);
			}
		}

		if(id == 0)
		{
			// actionFlags runs only when the first test holds, and at stage 0 it may set
			// bonusGiven itself.
			if(countFolded() >= 4 && actionFlags(0) == 6)
			{
				return 2;
			}
			else
			{
				return 256;
			}
		}


		int gambit = chooseAction(id); 

		if(gambit == 4)
			Tournament.players[id].phase = 2;
		else if(gambit == 8)
			Tournament.players[id].phase = 1;
		else
			Tournament.players[id].phase = (short)(GameUtil.nextRandom() % 2);
		return gambit;
	}

	public int countPlayers()
	{
		int cntr = 0;
		for(int i = 0; i < 5; i++)
			if(Tournament.players[i] != null)
				cntr++;
		return cntr;
	}

	private void revealAll()
	{
		for(int i = 0; i < 5; i++)
			Tournament.cards[i].active = true;
		for(int i = 0; i < 5; i++)
		{
			if(Tournament.players[i] != null)
			{
				Tournament.players[i].hand.active = true;
				Tournament.players[i].tempHand.active = true;
			}
		}
	}

	/**
	 * Returns the allowed moves as bit flags. From stage 4 on the only flag is 16, and at stage 0
	 * before bonusGiven the position seats get 32 or 64. Otherwise 4 is always set, 512 goes to a
	 * funded richest seat and 128 to any other seat that is not busted. Chips 100, totalBet 0,
	 * currentBet and raise 20, limit 40, not richest, countFolded 2 give 4|128|8|2 = 142.
	 */
	public int actionFlags(int index)
	{
		if(stage >= 4)
		{
			return 16;
		}

		int total; 
		short relative;
		total = countPlayers();
		relative = relativeSeat(index, total);

		if(stage == 0 && !bonusGiven)
		{
			if(relative == 1)	return 32;
			else if(relative == positionBonus(total))	
			{ 
				bonusGiven = true;
				return 64;
			}
		}

		int allowed = 4, inactive = countFolded();
		int roundTotal = totalBet;
		// funded and solvent both hold exactly when chips exceed this stage's totalBet.
		boolean funded = Tournament.players[index].chips - roundTotal > 0, solvent; 

		solvent = Tournament.players[index].chips > roundTotal;

		if(index == richestPlayer() && funded)
		{
			if(!Tournament.players[index].busted)
				allowed |= 512;
		}
		else if(!Tournament.players[index].busted)
		{
			allowed |= 128;
		}

		int remaining = Tournament.players[index].chips - roundTotal;
		if(roundTotal < bettingLimit && Tournament.players[index].chips > bettingLimit && inactive < 4 && funded)
		{
			allowed |= 8;
		}
		if(currentBet == Tournament.players[index].raise && solvent)
		{
			allowed |= 2;
		}
		// When chips exceed currentBet, 8 is set while totalBet is 0 and 1 is set after that.
		if(currentBet < Tournament.players[index].chips)
		{
			if(roundTotal ==  0 && funded)
				allowed |= 8;
			else if( funded)
				allowed |= 1;
		}

		return allowed;
	}

	/**
	 * Empty seats count too, so with three players seated the count starts at 2.
	 */
	public int countFolded()
	{
		int num = 0;
		for(int i = 0; i < 5; ++i)
			if(Tournament.players[i] == null || Tournament.players[i].allIn || Tournament.players[i].busted)
				num++;
		return num;
	}

	/**
	 * Skips seats flagged allIn. A higher category, or the same category with higher checks,
	 * replaces the list with this seat. An equal score adds it once.
	 */
	public void updateBest( int index)
	{
		if(Tournament.players[index].allIn)
			return;
		Player2 plrRef = evaluateHand(index);
		if(plrRef.callAmount > bestRank)
		{
			bestRank = plrRef.callAmount;
			bestHands.removeAllElements(); 
			bestHands = new Vector(); 
			bestHands.addElement(plrRef);

		}
		else if(plrRef.callAmount == bestRank)
		{
			// A tie in category compares with the first stored hand, since all stored hands share
			// one score.
			Player2 best = (Player2)bestHands.elementAt(0);
			if(plrRef.checks > best.checks)
			{
				bestRank = plrRef.callAmount;
				bestHands.removeAllElements();
				bestHands = new Vector();
				if(!this.bestHands.contains(plrRef))
					bestHands.addElement(plrRef);
			}
			else if(plrRef.checks == best.checks)
			{
				if(!bestHands.contains(plrRef))
				bestHands.addElement(plrRef);
			}
		}
	}

	/**
	 * allActive counts empty or all-in seats; four of them set allFolded and jump stage to 5. At
	 * stage 5, or when Tournament._inner equals the remaining seats, it sets every seated player's
	 * cards to phase 1. It then feeds each seat to updateBest, sets the board to phase 1 unless
	 * allFolded, and returns true.
	 */
	public boolean checkShowdown()
	{
		int allActive = 0, folded = 0, playerIndex; 
		int allFlags = 1;
		for(playerIndex = 0; playerIndex < 5; ++playerIndex)
		{
			if(Tournament.players[playerIndex] == null || Tournament.players[playerIndex].allIn)
			{
				++allActive;
				continue;
			}
			if(Tournament.players[playerIndex].busted)
			{
				++folded;
			}
		}

		if(allActive >= 4)
		{
			allFolded = true;
			stage = 5;
		}

		if(stage == 5 || Tournament._inner == ( 5 - allActive ))
		{
			for(playerIndex = 0; playerIndex < 5; ++playerIndex)
			{
				if(Tournament.players[playerIndex] == null) continue;

				Tournament.players[playerIndex].hand.phase = 1;
				Tournament.players[playerIndex].tempHand.phase = 1;
				updateBest(playerIndex);
				allFlags &= Tournament.players[playerIndex].isAtTarget() ? 1 : 0;
			}

			if(!allFolded)
				for(playerIndex = 0; playerIndex < Tournament.cards.length; playerIndex++)
					Tournament.cards[playerIndex].phase = 1;

			return true; 
		}

		return false;
	}

	/**
	 * advanceStage calls this at every stage change.
	 */
	public void resetRound()
	{
		roundDone = false;
		for(int i = 0; i < 5; ++i)
			if(Tournament.players[i] != null)
				Tournament.players[i].active = false;
	}

}
