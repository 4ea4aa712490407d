/*
 * Holds one seat at the poker table: its identity, bank, five cards and screen position.
 * dealCards() replaces cards, either the ones toggled with toggleHold() in mode 1 or the ones not
 * marked done, with drawCount() deciding how many in the second case. advanceMove() and
 * moveTowardTarget() step the seat toward a target and then back home, and finishTurn() sets the
 * outcome flags and resets their counters. The static players list records chosen table ids so
 * pickPlayer() does not reuse one.
 */
package com.nokia.mid.appl.casino.poker;

import com.nokia.mid.appl.casino.common.GameUtil;
import com.nokia.mid.appl.casino.common.Labels;
import com.nokia.mid.appl.casino.common.SettingsStore;

import java.util.Random;
import java.util.Vector;

public class Player2 {
	public short faceId;
	public String name;
	public Card cards[] = {
			null, null, null, null, null
	};
	public boolean revealed;
	public boolean animating;
	public boolean won;
	public boolean busted;
	public boolean active;
	public boolean ready;
	public boolean seated;
	public boolean dealt;
	public static short defaultFaceId = 0;
	public static short defaultBank = 0;
	public int wins;
	public int score;
	public int handRank;
	public int rounds;
	public int posX;
	public int posY;
	public int bank;
	public int bet;
	public int pot;
	public int sprite;
	public int angle;
	public short phase;
	public int targetX;
	public int targetY;
	public short targetId;
	public int turns;
	public short homeX;
	public short homeY;
	private int waitTicks;
	private int moveCount;

	public static Vector players;
	public int mode;
	public boolean canMove;
	
	public Player2() {
		animating = false;
		ready = false;
		handRank = 0;
		wins = rounds = 0;
		faceId = 7;
		pot = 0;
		mode = 0;
		canMove = true;
		name = Labels.introText;
		// The stake level is read at construction, so PokerGameController.stakeLevel must be set
		// before a Player2 is created.
		bank = GameUtil.prizeTiers[PokerGameController.stakeLevel];
		revealed = false;
		won = false;
		busted = false;
		active = true;
		seated = false;
		pot = 0;
		score = 0;
		turns = 0;
		waitTicks = 0;
		moveCount = 0;
		posY = 0;
		posX = 0;
		targetY = 0;
		targetX = 0;
		for(int i = 0; i < 5; i++)
			cards[i] = new Card();

		dealt = false;
		angle = 0;
		sprite = 0;
		ready = false;
		homeX = defaultFaceId;
		homeY = defaultBank;
	}
	
	public void setMode(int i)
	{
		mode = i;
	}
	
	
	public void reset()
	{
		pot = score = wins = 0;
		rounds = 0;
		handRank = 0;
		turns = 0;
		won = busted = false;
		dealt = false;
		phase = 1;
		bet = bank;
		ready = false;
	}
	
	public static void initPlayers()
	{
		players = new Vector();
	}

	public void addToBank(int i)
	{
		bank += i;
		// Each change is saved under setting key 253, the same key saveGame() uses for seat 0.
		SettingsStore.saveSetting((short)253, bank); 
	}

	public int dealCards()
	{
	    int cardsDealt = 0;
	    int trades = 0;
        if(mode == 1)
        {
            for(int i = 0; i < cards.length; i++)
                if(cards[i].locked)
                {
                    cards[i] = new Card();
                    cards[i].deal();
                    cards[i].flagged = true;
                    // Replacements get delays 0, 1, 2 and so on, so their animations start one
                    // after another.
                    cards[i].setDelay(cardsDealt);
                    cardsDealt++;
                }

            setMode(0);
            return cardsDealt;
        } 

        trades = drawCount();
        // The loop stops once trades cards are replaced. Since drawCount() never exceeds the
        // number of cards not done, the return value equals the count dealt. These cards get no
        // setDelay() call, so their drag stays 0 until one is made, for example by updateCards().
        for(int i = 0; cardsDealt < trades && i < cards.length; i++)
            if(!cards[i].done)
            {
                cards[i] = new Card();
                cards[i].deal();
                cards[i].flagged = true;
                cardsDealt++;
            }
        
        return trades;
    }

	public void toggleHold(int i) {
		if(i >= 5 || i < 0)
			return;
		else{
			cards[i].toggleLock();
			return;
		}
	}


	public int drawCount() {
		int cardCount = 5; //number of cards not marked done
		for(int i = 0; i < cards.length; i++)
			if(cards[i] != null && cards[i].done)
				cardCount--;
		
		int cardValue = cardCount;
		Random rand = new Random();
		int rInt = rand.nextInt(19); //random int between 0 and 18
		System.out.println("RANDOM NUMBER: " + rInt);
		if(rInt == 1) //occasionally trade fewer cards
		{
			if(cardCount == 0 || cardCount == 1)
				return cardCount; //single or no card picking
			
			// For example, with 5 cards left the result is 0 to 3, so at least one fewer card is
			// traded.
			rInt = rand.nextInt(cardCount - 1); //number between 0 and cardCount - 2
			System.out.println("NEW RANDOM NUMBER: " + rInt);
			return rInt;
		}
		
		System.out.println("DEAL: " + cardCount);
		return cardCount;
	}
	
	public boolean pickPlayer(int posX, int posY)
	{
		if(19 < Player2.players.size())
			return false; //no more players to choose

		targetId = (short)posX;
		
		try
		{
			targetX = posX;
			targetY = posY;
			// setPlayer() adds the chosen id to players as a string. If the pick throws, the list
			// is cleared and the pick is retried.
			short player_id = (short)GameUtil.pickUnusedIndex(0, 19, Player2.players);
			System.out.println("Hard player_id: " + player_id);
			setPlayer(player_id);
			
			return true;
		}catch(Exception ex)
		{
			System.out.println("PLAYER ERROR!");
			Player2.initPlayers();
			return pickPlayer(posX, posY);
		}

	}
	
	public void setPlayer(short player_id)
	{
		Player2.players.addElement("" + player_id);
		// faceId is the table id plus 7, and loadGame2() subtracts 7 to get the id back.
		faceId = (short)(player_id + 7);
		name = Labels.tableNames[player_id];
		sprite = GameUtil.tableFactors[player_id];
		angle = GameUtil.nextRandom() % 90;
	}
	
	public boolean advanceMove(int i)
	{
		// The first i calls only count. After that, each call steps posX and posY toward the
		// target with step 2 and reports whether it has arrived.
		if(moveCount++ < i)
		{
			return false;
		} else
		{
			posX = GameUtil.stepToward(posX, targetX, 2);
			posY = GameUtil.stepToward(posY, targetY, 2);
			return atTarget();
		}
	}

	public boolean atHomeSpot()
	{
		return posX == (int)homeX && posY == (int)homeY;
	}

	public void updateCards()
	{
		for(int i = 0; i < 5; i++)
			cards[i].setDelay(i);

	}
	
	
	public boolean atTarget()
	{
		return posX == targetX && posY == targetY;
	}

	public boolean moveTowardTarget(int i)
	{
		// Once the seat is home, each call counts a tick, and the method returns true only after
		// waitTicks exceeds i. For example, with i=2 it returns true after three counting calls at
		// home.
		if(waitTicks > i)
		{
			return true;
		} else
		{
			if(atHomeSpot())
			{
				waitTicks++;
			} else
			{
				posX = GameUtil.stepToward(posX, homeX, 2);
				posY = GameUtil.stepToward(posY, homeY, 2);
			}
			return false;
		}
	}

	public void finishTurn()
	{
		if(handRank == 4)
			won = true;
		else
		if(handRank == 128 || handRank == 512)
			busted = true;
		// Clearing both counters lets the next advanceMove() and moveTowardTarget() sequence start
		// from scratch.
		waitTicks = 0;
		moveCount = 0;
	}


}
