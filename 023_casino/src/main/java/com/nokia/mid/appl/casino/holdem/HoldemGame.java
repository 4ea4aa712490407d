package com.nokia.mid.appl.casino.holdem;

import com.nokia.mid.appl.casino.common.Card;
import com.nokia.mid.appl.casino.common.GameUtil;
import com.nokia.mid.appl.casino.common.SoundPlayer;
import com.nokia.mid.appl.casino.common.UiStrings;

import java.util.Vector;

/**
 * This class will control dealing of cards, placing bets, revealing cards and calculating winners
 * 
 */
public final class HoldemGame 
{
	//money settings
	public static int totalPot = 0;
	public static int startingBank = 0;
	public static int minBet = 0;
	public static int raiseCount = 0;
	
	//info on winner
	public int bestRank;
	public Vector winners;
	
	//stage of the game
	//0 - pre-flop
	//1 - flop
	//2 - turn
	//3 - river
	//4 - showdown
	//5 - only one player left
	public short stage;
	
	//dealing and betting
	public int currentBet;
	public int roundPot;
	public static boolean dealt;
	
	public boolean myTurn = false;
	public boolean ready = false;
	public boolean finished = false;
	public boolean raised = false;
	
	private boolean specialDone = false;
	
	/**
	 * Methods used to evaluate given cards and determine if the best hand set is a 
	 * royal flush, straight flush, flush, straight, three of a kind, two pair, pair 
	 * and highcard  
	 */
	
	/**
	 * Sorts cards by face value, highest first.
	 */
	private static Card[] sortCards(Card[] aCardVector)
	{
		Card aTemp;   
		// Sorts in place, highest first, and returns the same array. All scorers rely on equal
		// faces being adjacent.
		for (int i=0; i < aCardVector.length; i++)
		{  
			for (int k=i; k < aCardVector.length; k++)
			{
				if (aCardVector[i].faceValue < aCardVector[k].faceValue)
				{
					aTemp = aCardVector[i];
					aCardVector[i] = aCardVector[k];
					aCardVector[k] = aTemp;
				}
			}
		}
		return aCardVector;
	}
	
	/**
	 * Method evaluates high card. Method needs sorted array.
	 */
	private static int highCardScore(Card[] aCardVector)
	{
		int aResult;
		// Each of the five highest cards fills two decimal digits, highest first. Example:
		// 14,13,9,7,4 gives 1,413,090,704, which still fits in an int with an ace as 14.
		aResult = aCardVector[0].faceValue * 100000000 + aCardVector[1].faceValue * 1000000 + 
		aCardVector[2].faceValue * 10000 + aCardVector[3].faceValue * 100 + aCardVector[4].faceValue;
		return aResult;
	}
	
	/**
	 * Method evaluates pair. Method needs sorted array.
	 * Returns highest card and three next cards.
	 */
	private static int pairScore(Card[] aCardVector)
	{
		for (int i=0; i<aCardVector.length-1; i++)
		{
			if (aCardVector[i].faceValue == aCardVector[i+1].faceValue)
			{
				int aTempResult = kickerScore(aCardVector, aCardVector[i+1], aCardVector[i], null, null);
				// The array is sorted, so the first adjacent match is the highest pair. Example:
				// pair of 9s with A, K, 7 gives 9,000,000 + 141,307 = 9,141,307.
				return aCardVector[i].faceValue * 1000000 + aTempResult;
			}
		}
		return 0;
	}
	
	/**
	 * Method evaluates two pair. Method needs sorted array.
	 */
	private static int twoPairScore(Card[] aCardVector)
	{
		int aTemp = 0;
		Card t1 = null;
		Card t2 = null;
		int i = 0;
		while (i < 6)
		{
			if (aCardVector[i].faceValue == aCardVector[i+1].faceValue)
			{
				if (aTemp != 0)
				{
					int aTempResult = kickerScore(aCardVector, aCardVector[i+1], t1, t2, aCardVector[i]);			
					// The layout is (first pair * 100 + second pair) * 100 + one further card
					// value. The first pair found is the higher one because the array is sorted.
					return (aTemp + aCardVector[i].faceValue)*100 + aTempResult;
				}
				t1 = aCardVector[i];
				t2 = aCardVector[i+1];
				aTemp = aCardVector[i].faceValue * 100;
				i++;
			}
			i++;
		}
		return 0;
	}
	
	/**
	 * Method evaluates tree of a kind. Method needs sorted array.
	 */
	private static int threeOfKindScore(Card[] aCardVector)
	{
		for (int i=0; i<aCardVector.length-2; i++)
		{
			if ( aCardVector[i].faceValue == aCardVector[i+1].faceValue)
			{
				i++;
				if (aCardVector[i].faceValue == aCardVector[i+1].faceValue)
				{
					int aTempResult = kickerScore(aCardVector, aCardVector[i+1], aCardVector[i], aCardVector[i-1], null);
					// Example: three 7s with A and Q gives 70,000 + 1412 = 71,412.
					return aCardVector[i].faceValue * 10000 + aTempResult;
				}
			}
		}
		return 0;
	}
	
	/**
	 * Method evaluates four of a kind. Method needs sorted array.
	 */
	private static int fourOfKindScore(Card[] aCardVector)
	{
		for (int i=0; i<aCardVector.length-3; i++)
		{
			if ( aCardVector[i].faceValue == aCardVector[i+1].faceValue)
			{
				i++;
				if ( aCardVector[i].faceValue == aCardVector[i+1].faceValue)
				{
					i++;
					if ( aCardVector[i].faceValue == aCardVector[i+1].faceValue)
					{
						int aTempResult = kickerScore(aCardVector, aCardVector[i+1], aCardVector[i], aCardVector[i-1], aCardVector[i-2]);
						// Example: four 9s with a K gives 9000 + 13 = 9013.
						return aCardVector[i].faceValue * 1000 + aTempResult;
					}
				}
						
			}
		}
		return 0;
	}
	
	/**
	 * Adds the face values of the highest cards not given as t1..t4 until five cards are used.
	 */
	private static int kickerScore(Card[] aCardVector, Card t1, Card t2, Card t3, Card t4)
	{
		Vector aTempVector = new Vector();
		if (t1 != null) 
		{
			aTempVector.addElement(t1);
		}
		if (t2 != null) 
		{
			aTempVector.addElement(t2);
		}
		if (t3 != null) 
		{
			aTempVector.addElement(t3);
		}
		if (t4 != null) 
		{
			aTempVector.addElement(t4);
		}
		int aSize = aTempVector.size();
		int aTempResult = 0;
		
		// Each added card shifts the earlier ones two decimal digits left. The loop stops once
		// five cards count as used, so the number of non-null cards given fixes how many values
		// are added.
		for (int i = 0; aSize < 5 && i < 7; i++)
		{	
			if (!aTempVector.contains(aCardVector[i]))
			{
				aTempResult = aTempResult * 100 + aCardVector[i].faceValue;
				aSize++;
			}
		}
		return aTempResult;
	}
	
	/**
	 * Method evaluates straight. Method needs sorted array.
	 */
	private static int straightScore(Card[] aCardVector)
	{
		int aCount = 0;
		int aStraight = 0;
		for (int i=0; i<aCardVector.length-1; i++)
		{
			// Equal face values neither extend nor break the run, so a duplicate inside a straight
			// is stepped over.
			if ( aCardVector[i].faceValue == (aCardVector[i+1].faceValue + 1) )
			{
				if (aCount == 0) 
				{
					aStraight = aCardVector[i].faceValue;
				}
				aCount++;
				if (aCount == 4) 
				{
					return aStraight;
				}	
			}
			else if (aCardVector[i].faceValue != aCardVector[i+1].faceValue)
			{
				aCount = 0;
			}
										
		}
		// Ace-low straight: a run of four from 5 down to 2 is completed by an ace, which sorts to
		// index 0. The result is 5.
		if ( (aCount == 3) && (aStraight == 5) && (aCardVector[0].faceValue == 14) ) 
		{
			aCount++;
		}
		if (aCount >= 4)
		{
			return aStraight;	
		} 
		return 0;
	}
	
	/**
	 * Method evaluates flush. Method needs sorted array.
	 */
	private static int flushScore(Card[] aCardVector)
	{
		short[] aFlush = new short[4];
		short[] aTempCount = new short[4];
		for (int i=0; i<4; i++)
		{
			aTempCount[i] = 0;
			aFlush[i] = 0;
		}
		for(int i=0; i<aCardVector.length; i++)
		{
			// suit is used as an index, so it must be in 0..3 or the array access throws.
			short aCurrentSuit = aCardVector[i].suit;
			if (aFlush[aCurrentSuit] == 0) 
			{
				aTempCount[aCurrentSuit] = (short) aCardVector[i].faceValue;
			}
			aFlush[aCurrentSuit]++;
			if (aFlush[aCurrentSuit] == 5) 
			{
				// The score comes from highCardScore over the five highest cards of the first
				// suit that reaches five.
				Card[] aSuited = new Card[5];
				int aCount = 0;
				for (int k=0; k<=i; k++)
				{
					if (aCardVector[k].suit == aCurrentSuit)
					{
						aSuited[aCount++] = aCardVector[k];
					}
				}
				return highCardScore(aSuited);
			}
		}
		return 0;
	}
	
	/**
	 * Method evaluates fullhouse. Method needs sorted array
	 * Returns higher three and higher double.
	 */
	private static int fullHouseScore(Card[] aCardVector)
	{
		int aThree=0;
		int aDouble = 0;
		
		for(int i=0; i<aCardVector.length; i++)
		{
			if ((aThree == 0) && (i+2 < aCardVector.length))
			{
				if ( (aCardVector[i].faceValue == aCardVector[i+1].faceValue) && 
					 (aCardVector[i+1].faceValue == aCardVector[i+2].faceValue) )
				{
					aThree = aCardVector[i].faceValue;
					// Jumping past the three keeps the pair check from reusing its cards. Example:
					// 9,9,9,K,K gives 9 * 100 + 13 = 913.
					i = i+3;
				}
			}
			if ((aDouble == 0) && (i+1 < aCardVector.length))
			{
				if ( aCardVector[i].faceValue == aCardVector[i+1].faceValue ) 
				{
					aDouble = aCardVector[i].faceValue;
				}	
			}
			if ((aThree != 0) && (aDouble != 0)) 
			{
				return aThree * 100 + aDouble;
			}
		}
		return 0;
	}
	
	/**
	 * Internal helper method used by straightFlushScore(Card[] aCardVector) to calculate if given array is straight flush.
	 * 
	 * @param aCardVector sorted array of cards
	 * 
	 * @param aSuit number of suit to be checked
	 * 
	 * @return true if an ace of the given suit is found from cards
	 */
	private static boolean hasAce(Card[] aCardVector, int aSuit)
	{
		for (int t1=0; t1<aCardVector.length; t1++)
		{
			if ( (aCardVector[t1].faceValue == 14) && (aCardVector[t1].suit == aSuit) )
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Internal helper method used by straightFlushScore(Card[] aCardVector) to calculate if given array is straight flush.
	 * 
	 * @param aCardVector sorted array of cards
	 * 
	 * @param aStart position to start straight flush calculation
	 * 
	 * @param aSteps how many cards we want to use in straight flush
	 * 
	 * @return true if straight flush is found from cards
	 */
	private static boolean hasStraightFlush(Card[] aCardVector, int aStart, int aSteps)
	{	
		if (aSteps == 0) 
		{
			return true;
		}
		// With one link left, a 2 is completed by an ace of the same suit, giving the ace-low
		// straight flush.
		if ( (aSteps == 1) && (aCardVector[aStart].faceValue == 2) 
				&& (hasAce(aCardVector, aCardVector[aStart].suit)) ) 
			
		{
			return true;
		}
		for (int t2=aStart+1; t2<aCardVector.length; t2++)
		{
			if ( (aCardVector[aStart].faceValue == aCardVector[t2].faceValue + 1) && 
				 (aCardVector[aStart].suit == aCardVector[t2].suit) && 
				 (hasStraightFlush(aCardVector, t2, aSteps-1)) )
			{
				return true;
			}
		}
		return false;	
	}
	
	/**
	 * Method straightFlushScore(Card[] aCardVector) needs sorted array to determine if we have straight flush in given array.
	 * 
	 * @return face value of the highest card of the straight flush, 0 if none is found
	 */
	private static int straightFlushScore(Card[] aCardVector)
	{
		for (int t1=0; t1<aCardVector.length; t1++)
		{
			// Four more links are needed after the start card. An ace-high run returns 14, which
			// evaluateHand ranks as 9.
			if (hasStraightFlush(aCardVector, t1, 4))
			{
				return aCardVector[t1].faceValue;
			} 
		}
		return 0;
	}
	
	/**
	 * Method calculates player's hand out of seven cards. 
	 * 
	 * @param aPlayerPosition which players set should be evaluated
	 * 
	 * @return the player with hand rank and hand score set
	 */
	private static HoldemPlayer evaluateHand(int aPlayerPosition)
	{	
		HoldemPlayer aTempPlayer = HoldemTable.players[aPlayerPosition];
		Card[] aTempCards = new Card[7];
		
		// All five table cards are evaluated together with the two hole cards, whatever the stage.
		for (int i=0; i<5; i++)
		{
			aTempCards[i] = HoldemTable.seatSprites[i];
		}
		aTempCards[5] = aTempPlayer.firstCard;
		aTempCards[6] = aTempPlayer.secondCard;
		aTempCards = sortCards(aTempCards);	
		
		//check best hand set
		
		//straight flush
		if ((aTempPlayer.handScore = straightFlushScore(aTempCards)) != 0)
		{
			if (aTempPlayer.handScore == 14) 
			{
				aTempPlayer.handRank = 9;
			}
			else aTempPlayer.handRank = 8;
		}
		else 
		//four of a kind
		if ((aTempPlayer.handScore = fourOfKindScore(aTempCards)) != 0)
		{
			aTempPlayer.handRank = 7;
		}  
		else 
		//full house
		if((aTempPlayer.handScore = fullHouseScore(aTempCards)) != 0)
		{
			aTempPlayer.handRank = 6;
		}  
		else 
		//flush
		if ((aTempPlayer.handScore = flushScore(aTempCards)) != 0)
		{
			aTempPlayer.handRank = 5;
		} 
		else 
		//straight
		if ((aTempPlayer.handScore = straightScore(aTempCards)) != 0)
		{
			aTempPlayer.handRank = 4;
		}  
		else 
		//three of a kind
		if ((aTempPlayer.handScore = threeOfKindScore(aTempCards)) != 0)
		{
			aTempPlayer.handRank = 3;
		}
		else 
		//two pair
		if ((aTempPlayer.handScore = twoPairScore(aTempCards)) != 0)
		{
			aTempPlayer.handRank = 2;
		}  
		else 
		//pair
		if ((aTempPlayer.handScore = pairScore(aTempCards)) != 0)
		{
			aTempPlayer.handRank = 1;
		}
		else 
		//highcard
		if ((aTempPlayer.handScore = highCardScore(aTempCards)) != 0)
		{
			aTempPlayer.handRank = 0;
		}
		
		return aTempPlayer;
	}
	
	/**
	 *	Deal method deals cards to players and table  
	 */
	private static void deal()
	{	 
		Card.resetDeck();
		HoldemTable.seatSprites = new Card[5];
		
		for (int i=0; i<5; i++)
		{
			HoldemTable.seatSprites[i] = new Card();
			HoldemTable.seatSprites[i].draw();
		}
		
		for (int i=0; i<5; i++)
		{
			if (HoldemTable.players[i] != null)
			{
				//draw player's cards and evaluate his set
				HoldemTable.players[i].firstCard = new Card();
				HoldemTable.players[i].secondCard = new Card();
				
				HoldemTable.players[i].firstCard.draw();
				HoldemTable.players[i].secondCard.draw();
				
				//set committed to zero
				HoldemTable.players[i].committed = 0;
			
				// The hand is scored at deal time because all five table cards are already drawn.
				// evaluateHand returns the same player object it read.
				HoldemTable.players[i] = evaluateHand(i);
			}	
		}	
		dealt = true;
	}
	
	/**
	 * This method finds the player who has not folded and has the highest bank.
	 * 
	 * @return position of player with highest bank, -1 on a tie
	 */
	private static int getRichestPlayer()
	{
		int aHighest = -1;
		int aSecond = -1;
		
		//lets first determine who has highest bank
		for (int i=0; i<5; i++)
		{
			if (HoldemTable.players[i] != null)
			{
				if ( !HoldemTable.players[i].folded )
				{				
					if (aHighest == -1) 
					{
						aHighest = i;
					}
					else
					{
						// Only a strictly larger bank replaces the leader, so among equal banks
						// the lower seat stays. Returns -1 when every seat is empty or folded.
						if (HoldemTable.players[aHighest].bank < HoldemTable.players[i].bank)
						{
							aSecond = aHighest;
							aHighest = i;
						}
						else if (HoldemTable.players[aHighest].bank == HoldemTable.players[i].bank)
						{
							aSecond = i;
						}
					} 
				}
			}
		}
		//no winner in tie
		if (aSecond != -1 && aHighest != -1 && HoldemTable.players[aHighest].bank == HoldemTable.players[aSecond].bank) 
		{
			return -1;
		}
		return aHighest;
	}

	public HoldemGame()
	{
		// These are static and shared by all instances, so each new game resets them before
		// dealing.
		startingBank = GameUtil.midBets[HoldemTable.stakeLevel];
		minBet = GameUtil.highBets[HoldemTable.stakeLevel];
		stage = 0;
		currentBet = 0;
		roundPot = 0;
		raiseCount = 0;
		totalPot = 0;
		dealt = false;
		myTurn = false;
		ready = false;
		specialDone = false;
		finished = false;
		raised = false;
		
		for (int i=0; i<5; i++)
		{
			if (HoldemTable.players[i] != null)
			{
				HoldemTable.players[i].reset();
			}
		}
		bestRank = -1;
		winners = new Vector();
		
		//After game is constructed deal method is called from constructor
		deal();
	}
	
	/**
	 * This method finds the player with the highest bank after the richest one, 
	 * leaving out players who are all in or have folded.
	 *  
	 * @return player position with second highest bank
	 */
	public final int getSecondRichestPlayer()
	{
		int aHighest = getRichestPlayer();
		int aSecond = -1;
		
		//lets first determine who has (second) highest bank
		for (int i=0; i<5; i++)
		{
			if (HoldemTable.players[i] != null)
			{
				if ( (!HoldemTable.players[i].allIn) && (!HoldemTable.players[i].folded) && (i != aHighest) )
				{
					if ( (aSecond == -1) || (HoldemTable.players[aSecond].bank < HoldemTable.players[i].bank) )
					{
						aSecond = i;
					}
				}
			}
		}
		return aSecond;
	}
		
	/**
	 * This method will evaluate what a computer player does. It takes in account the 
	 * legal commands, hand rank, bank, stage and the round pot relative to the minimum bet.
	 * 
	 * @param aPlayerPosition player who is acting
	 * 
	 * @return command what to do
	 */
	private int chooseCommand(int aPlayerPosition)
	{
		int aLegalCommands = getLegalCommands(aPlayerPosition);
		int aCallIsAvailable = 0;
		HoldemPlayer aTempPlayer = HoldemTable.players[aPlayerPosition];
		
		//flag 4 is legal and flag 2 is not
		if ( ((aLegalCommands & 4) == 4) && ((aLegalCommands & 2) != 2))
		{
			aCallIsAvailable = 1;
		}
		else aCallIsAvailable = 0;
		
		//only flags 128 and 4 are legal
		if (aLegalCommands == 132)
		{
			if (aTempPlayer.bank < 3 * GameUtil.highBets[HoldemTable.stakeLevel]) 
			{
				return 128;
			}
			
			if ( (aTempPlayer.handRank < 2) && (GameUtil.nextRandom() % 50 < 41) )
			{
				return 4;
			} 
			return 128;		
		}
		
		if (aTempPlayer.handRank == 0) 
		{
			if ( (GameUtil.nextRandom() % 10 > 6) && (aCallIsAvailable == 1) ) 
			{
				return 4;
			}	
		}
		else if ( (roundPot >= minBet) && (aTempPlayer.handRank < 3) && (GameUtil.nextRandom() % 10 > 7) && (aCallIsAvailable == 1) )
		{
			return 4;
		}
		
		if ( (GameUtil.nextRandom() % 100 < aTempPlayer.handRank * 8) && ((aLegalCommands & 8) == 8) )
		{
			return 8;
		}
		//lets add some luck
		if ( (GameUtil.nextRandom() % 10 > 3) && ((aLegalCommands & 1) == 1) )
		{
			return 1;
		}

		int aVistar; 
		// startingBank must be nonzero or this division throws. Example: minBet 100, roundPot 20,
		// startingBank 50 gives 80 / 50 = 1. A negative result, when roundPot exceeds minBet, is
		// raised to 1.
		if ( ( aVistar = ((minBet -roundPot) / startingBank) ) < 1) 
		{
			aVistar = 1;
		}
		int aTemp;
		
		// Example: strength 10, stage 1, handRank 2, aVistar 1 gives (10 + 4 + 2) * 2 = 32 plus
		// the random part. Results below 20 are lifted to 20.
		if ( (aTemp = (aTempPlayer.strength + (2 * stage * aTempPlayer.handRank) + (2 *aVistar))*2 + 
				 GameUtil.nextRandom() % 50) < 20) 
		{
			aTemp = 20;
		}
		
		//lets set player style base on how good his cards are
		HoldemTable.players[aPlayerPosition].style = (short) (aTemp % 3);
			
		if (aTemp >= 62) 
		{
			if ((aLegalCommands & 8) == 8)
			{
				return 8;
			}
		}
		else if (aTemp <= 20 && aCallIsAvailable == 1) 
		{
			return 4;
		}
		
		if ((aLegalCommands & 2) == 2) 
		{
			return 2;
		}
		
		if ((aLegalCommands & 128) == 128)
		{
			if (stage != 0 && GameUtil.nextRandom() % 3 == 1)
			{
				return 128;
			}
		}
		else if ((aLegalCommands & 512) == 512 && stage != 0 && GameUtil.nextRandom() % 3 == 1)
		{
			return 512;
		}
		
		if ((aLegalCommands & 1) == 1) 
		{
			return 1;
		}
		return 4;
	}
		
	/**
	 * This method takes the amount the player still owes to reach the current bet 
	 * from his bank and adds it to the pot.
	 */
	public final void placeBet(int aPlayerPosition)
	{
		// Only the amount still owed moves. If committed already equals currentBet, bank and pot
		// stay unchanged.
		HoldemTable.players[aPlayerPosition].roundBet = currentBet - HoldemTable.players[aPlayerPosition].committed;
		HoldemTable.players[aPlayerPosition].bank =  HoldemTable.players[aPlayerPosition].bank - HoldemTable.players[aPlayerPosition].roundBet;
		HoldemTable.players[aPlayerPosition].committed = currentBet;
		totalPot += HoldemTable.players[aPlayerPosition].roundBet;  
	}
	
	/**
	 * This method raises bet and updates pot money and bank.
	 */
	public final void raiseBet(int aPlayerPosition, int aRaise)
	{
		// currentBet must rise before placeBet so the player pays both what he owed and the raise.
		// Example: currentBet 40, committed 20, raise 30 gives currentBet 70 and a payment of 50.
		currentBet += aRaise;
		roundPot += aRaise;
		placeBet(aPlayerPosition);
	}
	
	/**
	 * ALLIN 
	 */
	public final void goAllIn(int aPlayerPosition, int Aount)
	{
		//Total amount of money player puts on the table
		int TotalBet = currentBet - HoldemTable.players[aPlayerPosition].committed;
		
		System.out.println("Bank: " + Aount);
		System.out.println("Hole: " + currentBet);
		System.out.println("My hole: " + HoldemTable.players[aPlayerPosition].committed);
		System.out.println("Richest player: " + getRichestPlayer());
		
		//Player has more than current bet
		if(Aount >currentBet)
		{
			//Is there the same or larger bet
			if(raised)
			{
				System.out.println("Betting: " + TotalBet);
				placeBet(aPlayerPosition);	
			}
			
			//New Raise
			else 
			{
				// Raising by Aount minus the owed amount makes the player pay exactly Aount.
				// Example: currentBet 40, committed 10, Aount 100: owed 30, raise 70, currentBet
				// 110, payment 100.
				System.out.println("Raising by:" + (Aount - TotalBet));
				//Add the bet to money to current pot
				raiseBet(aPlayerPosition,Aount - TotalBet);
			}
		}
		
		//Not enough money so we put all we have
		else 
		{
			System.out.println("Not enough bank, going all in");
			// Here currentBet is left unchanged and the whole Aount goes to the pot.
			totalPot += Aount;
			HoldemTable.players[aPlayerPosition].bank = 0;
		}
		
		System.out.println("My bank after: " + HoldemTable.players[aPlayerPosition].bank);
		System.out.println("----------------------------");
		HoldemTable.players[aPlayerPosition].committed = currentBet;
		// After any bet in this round, later bets match currentBet instead of raising it.
		raised = true;
		
	}
	
	/**"Bet/raise"
	 * This method raises bet and updates pot money and bank or bets and so on. 
	 */
	public final void betOrRaise(int aPlayerPosition,int Aount)
	{
		//Total amount of money player puts on the table
		int TotalBet = currentBet - HoldemTable.players[aPlayerPosition].committed;
			
		System.out.println("Bank: " + Aount);
		System.out.println("Hole: " + currentBet);
		System.out.println("My hole: " + HoldemTable.players[aPlayerPosition].committed);
		System.out.println("Richest player: " + getRichestPlayer());
			
		//Is there the same or larger bet
		if(raised)
		{
			System.out.println("Betting: " + TotalBet);
			placeBet(aPlayerPosition);	
		}
			
		//New Raise
		else 
		{
			System.out.println("Raising by:" + (Aount - TotalBet));
			//Add the bet to money to current pot
			raiseBet(aPlayerPosition, Aount - TotalBet);
		}
		
		System.out.println("My bank after: " + HoldemTable.players[aPlayerPosition].bank);
		System.out.println("----------------------------");
		HoldemTable.players[aPlayerPosition].committed = currentBet;
		raised = true;
		
	}
	
	/**
	 * This method converts the absolute seat of a player into his position relative to the dealer.
	 * 
	 * @param aPlayerPosition absolute or given (not related) position
	 * 
	 * @param aNumberOfPlayer total number of players in game
	 * 
	 * @return relative location of player in table
	 */
	private static short relativePosition(int aPlayerPosition, int aNumberOfPlayer)
	{
		if(aNumberOfPlayer == 2)
		{
			if(aPlayerPosition == HoldemTable.dealerSeat)
			{	
				return 0;
			}
			return 1;
		}
	
		if(aNumberOfPlayer == 3)
		{
			if(aPlayerPosition == HoldemTable.dealerSeat)
			{
				return 0;//dealer
			}
			// With fewer than five players, seats may be empty, so the distance from the dealer is
			// counted with nextSeat.
			int aNext = HoldemTable.nextSeat(aPlayerPosition);
			if(aNext == HoldemTable.dealerSeat)
			{
				return 2;
			}
			return 1;
		}
		
		if(aNumberOfPlayer == 4)
		{
			if(aPlayerPosition == HoldemTable.dealerSeat)
			{
				return 0;//dealer
			}
			int aNext = HoldemTable.nextSeat(aPlayerPosition);
			if(aNext == HoldemTable.dealerSeat)
			{
				return 3;
			}
			aNext = HoldemTable.nextSeat(aNext);
			if(aNext == HoldemTable.dealerSeat)
			{
				return 2;
			}
			return 1;
		}
		
		int aRelative = 0;
		if(aPlayerPosition >= HoldemTable.dealerSeat)
		{
			// With five players every seat is filled, so the offset is taken directly. Example:
			// dealer 3, seat 1 gives 5 - 3 + 1 = 3.
			aRelative = (short) (aPlayerPosition-HoldemTable.dealerSeat);
		}
		else
		{
			aRelative = (short) (aNumberOfPlayer - HoldemTable.dealerSeat + aPlayerPosition);
		}
		return (short) aRelative;
	}

	private static short bigBlindPosition(int aTotalPlayers)
	{
		// With two players, the dealer (relative 0) gets flag 64 and the other seat gets flag 32.
		if (aTotalPlayers > 2)
		{
			return 2;		//with more than two players, big blind is 2
		}
		return 0; 	//otherwise, first one is
	}
	
	/**
	 * Sets myTurn when the given seat is the dealer's seat.
	 */
	public final void checkDealer(int aNewSeat)
	{
		// This only ever sets myTurn; advanceRound clears it.
		if(aNewSeat == HoldemTable.dealerSeat)
		{
			myTurn = true;
		}	
	}
	
	/**
	 * Checks if the betting round is complete and, if it is, moves the game to the next stage.
	 */
	public final void advanceRound(int aPlayerPosition)
	{
		if (myTurn)
		{
			int aNext = HoldemTable.nextSeat(aPlayerPosition);
			if (HoldemTable.players[aNext].allIn) 
			{
				HoldemTable.players[aNext].committed = currentBet;
			}
			
			//we check that all players has committed
			int aRoundCompleted = 1;
			for (int i=0; i<5; i++)
			{
				if (HoldemTable.players[i] != null)
				{
					// A seat counts as settled when it matched currentBet, is all in, or has
					// folded. From stage 4 on an unsettled round does not stop the advance.
					aRoundCompleted = aRoundCompleted & ((HoldemTable.players[i].committed == currentBet) || (HoldemTable.players[i].allIn) || (HoldemTable.players[i].folded) ? 1 : 0);
				}
			}
			
			if ((aRoundCompleted == 0) && (stage < 4)) 
			{
				return;
			}
			
			// The advance happens when at most one player can still act before the showdown, or
			// when this seat and the next both matched currentBet and ready is set.
			if ( ( (countInactive() == 4) && (stage < 4) ) || 
				 ( (HoldemTable.players[aPlayerPosition].committed == currentBet) && (HoldemTable.players[aNext].committed == currentBet) && (ready) )) 
			{
				
				if (stage == 0)
				{
					revealCards();//reveal table cards
					HoldemTable.seatSprites[0].startFade(0);
					HoldemTable.seatSprites[1].startFade(2);
					HoldemTable.seatSprites[2].startFade(4);
					HoldemTable.message = UiStrings.flopText;
					HoldemTable.setCountdown(18);			
					if (HoldemTable.players[0].firstCard.hardened == 0) 
					{
						HoldemTable.players[0].firstCard.startFade(0);
						HoldemTable.players[0].secondCard.startFade(2);	
					}
					SoundPlayer.getInstance().playSound(3); 
				}
				else if (stage == 1)
				{
					HoldemTable.seatSprites[3].startFade(0);
					HoldemTable.message = UiStrings.turnText;
					HoldemTable.setCountdown(18);
					SoundPlayer.getInstance().playSound(3); 
				}
				else if (stage == 2)
				{
					HoldemTable.seatSprites[4].startFade(0);
					HoldemTable.message = UiStrings.riverText;
					// From the river on, both stake values are taken from larger tables at the
					// same stakeLevel.
					minBet = GameUtil.maxBets[HoldemTable.stakeLevel];
					startingBank = GameUtil.midHighBets[HoldemTable.stakeLevel];
					HoldemTable.setCountdown(18);
					SoundPlayer.getInstance().playSound(3); 
				}
				else if (stage == 3)
				{
					// Seat 0 is skipped because its cards are faded in earlier.
					for (int i=1; i<5; i++)
					{
						if (HoldemTable.players[i] != null)
						{
							HoldemTable.players[i].firstCard.startFade(0);
							HoldemTable.players[i].secondCard.startFade(1);
						}
					}
					HoldemTable.message = UiStrings.showdownText;
					HoldemTable.setCountdown(18);
				}
				
				for (int i=0; i<5; i++)
				{
					if (HoldemTable.players[i] != null)
					{
						HoldemTable.players[i].hasActed = false;
					}
				}			
				
				roundPot = 0;
				raised = false;
				stage++;					
				for (int i=0; i<5; i++)
				{
					if (HoldemTable.players[aPlayerPosition] != null)
					{
						HoldemTable.players[aPlayerPosition].committed = currentBet;
					}
				}
				resetActions();
				// Betting in the new stage starts at the seat after the dealer.
				HoldemTable.currentSeat = HoldemTable.nextSeat(HoldemTable.dealerSeat);
				myTurn = false;
			}
		}
	}
	
	/**
	 * This method works out which commands the given player may use now. 
	 * 
	 * @param aPlayerPosition player positon for which the commands are counted.
	 * 
	 * @return command flags
	 */
	public final int getLegalCommands(int aPlayerPosition)
	{
		if (stage >= 4) 
		{
			// From stage 4 on only flag 16 is offered.
			return 16;
		}
		
		int aNumberOfPlayer = countPlayers();
		short aRelativePlayerPosition = relativePosition(aPlayerPosition, aNumberOfPlayer);
		//lets first check if we have (and who has) small and/or big blind
		if ( (stage == 0) && (specialDone == false) )
		{
			if (aRelativePlayerPosition == 1)
			{
				return 32;
			}
			else if (aRelativePlayerPosition == bigBlindPosition(aNumberOfPlayer))
			{
				// This call has a side effect: handing out flag 64 ends the blind phase for both
				// this method and decideCommand.
				specialDone = true;
				return 64;
			}
		}
		
		int aTempOptions = 4;//flags
		int aTempActive = countInactive();
		//lets check if player has money left
		boolean aHasMoney = false;
		aHasMoney = 0 < ( HoldemTable.players[aPlayerPosition].bank - roundPot) ? true : false;
		boolean aHasEnoughMoney = false;
		aHasEnoughMoney = HoldemTable.players[aPlayerPosition].bank > roundPot ? true : false;
		//richest player with money left
		if ( (aPlayerPosition == getRichestPlayer()) && (aHasMoney == true) )
		{
			if (HoldemTable.players[aPlayerPosition].allIn == false)
			{
				// The richest active player gets 512 | 4. The others who are not all in get 128 |
				// 4. An all-in player keeps only 4.
				aTempOptions = 516;
			}		
		}
		//other players
		else
		{
			if (HoldemTable.players[aPlayerPosition].allIn == false)
			{
				aTempOptions = 132;
			}
		}
		// Flag 8 requires the round pot below minBet, a bank above minBet, and fewer than four
		// seats that cannot act.
		if ( (roundPot < minBet) && (HoldemTable.players[aPlayerPosition].bank > minBet) && (aTempActive < 4) )
		{
			if (aHasMoney == true) aTempOptions = aTempOptions | 8;
		}
		
		if ( currentBet == HoldemTable.players[aPlayerPosition].committed )
		{
			if (aHasEnoughMoney == true) 
			{
				// Flag 2 is offered only to a player who already matched currentBet.
				aTempOptions = aTempOptions | 2;	
			}
		}
		
		//Is there possibility for raise
		if ( currentBet < HoldemTable.players[aPlayerPosition].bank )
		{
			if (aHasMoney == true)
			{				
				// With nothing in the round pot flag 8 is added, otherwise flag 1. Example:
				// richest, bank 500, all bets 0 gives 516 | 8 | 2 = 526.
				if (roundPot == 0)
				{
					aTempOptions = aTempOptions | 8;
				}
				else aTempOptions = aTempOptions | 1;
			}
		}

		return aTempOptions;		
	}
	
	/**
	 * Method will count how many players are seated in the game.
	 *  
	 * @return number of players in the game
	 */
	private static int countPlayers()
	{
		int aResult = 0;
		for (int i=0; i<5; i++)
		{
			if (HoldemTable.players[i] != null) 
			{
				aResult++;
			}
		}
		return aResult;
	}
		
	/**
	 * This method reveals table cards to the players.
	 */
	private static void revealCards()
	{
		//for table cards 
		for (int i=0; i<5; i++)
		{
			HoldemTable.seatSprites[i].revealed = true;
		}
		
		//for hand set 
		for (int i=0; i<5; i++)
		{
			if (HoldemTable.players[i] != null)
			{
				HoldemTable.players[i].firstCard.revealed = true;
				HoldemTable.players[i].secondCard.revealed = true;
			}
		}
	}
			
	/**
	 * Method which decides the command of the acting player based on his position, bank and set.
	 * 
	 * @param aPlayerPosition absolute position of player
	 * 
	 * @return command which describes what player did
	 */
	public final int decideCommand(int aPlayerPosition)
	{
		if (stage == 4) 
		{
			checkWinner(aPlayerPosition);
			return 16;
		}
		int aNumberOfPlayer = countPlayers();
		short aRelativePlayerPosition = relativePosition(aPlayerPosition, aNumberOfPlayer);
		//if blinds are done and user's cards are not shown yet, we reveal them
		if ((specialDone) && (HoldemTable.players[0].firstCard.hardened == 0)) 
		{
			HoldemTable.players[0].firstCard.startFade(0);
			HoldemTable.players[0].secondCard.startFade(2);
		}
		
		if ( ( (stage == 0) && (!myTurn) ) || 
			 (specialDone == false) )
		{
			if ((aRelativePlayerPosition == 0) || (aRelativePlayerPosition == 1))
			{
				revealCards();	
			}		
			if (aRelativePlayerPosition == 1)
			{
				return 32;
			}
			else if (aRelativePlayerPosition == bigBlindPosition(aNumberOfPlayer))//2 in more than two players
			{
				specialDone = true;
				return 64;
			}
			else
			{
				if (aRelativePlayerPosition == 3)
				{
					HoldemTable.players[0].firstCard.startFade(0);
					HoldemTable.players[0].secondCard.startFade(2);	
				} 
			}
		}
		if (aPlayerPosition == 0) 
		{
				int aTemp = countInactive();
				// Seat 0 is the user. Flag 2 comes back only when no one else can act and exactly
				// 4 | 2 is legal; otherwise 256 is returned.
				if( (aTemp >= 4) && (getLegalCommands(0) == 6))
				{
					aTemp = 2;
				}
				else
				{
					aTemp = 256;
				}
				return aTemp;
		}

		int aCommand = chooseCommand(aPlayerPosition);
		
		//Set money amount
		if (aCommand == 4 ) 
		{
			HoldemTable.players[aPlayerPosition].style= 2;
		}
		else if(aCommand == 8)
		{
			HoldemTable.players[aPlayerPosition].style = 1;
		}
		else HoldemTable.players[aPlayerPosition].style= (short) (GameUtil.nextRandom()%2);
		return aCommand;
	}
	
	/**
	 * This method will count the empty seats and the players who have folded or are all in.
	 *  
	 * @return number of players who can not act
	 */
	private static int countInactive()
	{	
		int aResult = 0;
		for (int i=0; i<5; i++)
		{
			// Empty seats count too, so 4 means at most one player can still act.
			if ( (HoldemTable.players[i] == null) || 
				 (HoldemTable.players[i].folded)  || 
				 (HoldemTable.players[i].allIn) )
			{
				aResult++;
			}
		}
		return aResult;
	}
	
	/**
	 * This method will check if player has better card set than other players. 
	 * This set calculations are used to determine if given user is or is not winner.
	 * 
	 * @param aPlayerPosition player position which is checked against other players
	 */
	public final void checkWinner(int aPlayerPosition)
	{
		if (HoldemTable.players[aPlayerPosition].folded) 
		{
			return;
		}
		HoldemPlayer aTempPlayer = evaluateHand(aPlayerPosition);	
		// bestRank starts at -1, so the first evaluated player always lands here. This keeps
		// winners non-empty whenever the else branch reads element 0.
		if (aTempPlayer.handRank > bestRank)
		{
			bestRank = aTempPlayer.handRank;
			winners.removeAllElements();
			winners = new Vector();
		}
		else
		{
			if (aTempPlayer.handRank != bestRank) 
			{
				return;
			}
			HoldemPlayer aWinner = (HoldemPlayer) winners.elementAt(0);
			
			if (aTempPlayer.handScore > aWinner.handScore)
			{
				bestRank = aTempPlayer.handRank;
				winners.removeAllElements();
				winners = new Vector();
				if (winners.contains(aTempPlayer)) 
				{
					return;
				}
			} 
			else if (aTempPlayer.handScore == aWinner.handScore)
			{
				// Repeated checks of the same player with an equal score do not add him twice;
				// tied players share the winners list.
				if (winners.contains(aTempPlayer)) 
				{
					return;
				}
			}
			else return;
		}	
		winners.addElement(aTempPlayer);
	}
	
	/**
	 * If there is only one player with cards in, or the bet count equals the number of players still in, 
	 * this method shows the cards and evaluates the winners.
	 * 
	 * @return true if we can go to showdown stage
	 */
	public final boolean checkShowdown()
	{
		int aOut = 0;
		for (int i=0; i<5; i++)
		{
			// All-in players still count as in the hand here.
			if ( (HoldemTable.players[i] == null) || 
				 (HoldemTable.players[i].folded) ) 
			{
				aOut++;
			}
		}
		if (aOut >= 4) 
		{
			finished = true;
			stage = 5;
		}
		
		// The showdown happens when one player is left, or when betCount equals the number of
		// players still in.
		if ((stage == 5) || (HoldemTable.betCount == (5 - aOut)))
		{
			for (int i=0; i<5; i++)
			{
				if (HoldemTable.players[i] != null)
				{
					HoldemTable.players[i].firstCard.hardened = 1;
					HoldemTable.players[i].secondCard.hardened = 1;
					checkWinner(i);
				}
			}
			// When only one player is left, table cards are not forced open.
			if (!finished)
			{
				for (int i=0; i<HoldemTable.seatSprites.length; i++)
				{
					HoldemTable.seatSprites[i].hardened = 1;
				}
			}
			return true;
		}
		return false;
	}
	
	/**
	 * This method will prepare betting stage for new round by clearing the acted flags of all players.
	 */
	public final void resetActions()
	{
		ready = false;
		for (int i=0; i<5; i++)
		{
			if (HoldemTable.players[i] != null) 
			{
				HoldemTable.players[i].hasActed = false;
			}
		}
	}
}
