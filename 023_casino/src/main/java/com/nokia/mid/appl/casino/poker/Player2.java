/*
 * One seat at the poker table: five card slots, a bankroll, bookkeeping for each hand, and a
 * screen position stepped toward a target or a home point. An opponent's identity comes from
 * choosePlayer or setPlayer, and each id used goes into the static playerIds list, which is the
 * set of taken values handed to randomFreeValue, so initPlayers() must run first. dealCards()
 * handles both the first deal and the redraw, and recordHand() flags special hands and restarts
 * the movement counters.
 */
package com.nokia.mid.appl.casino.poker;

import com.nokia.mid.appl.casino.common.GameUtil;
import com.nokia.mid.appl.casino.common.SettingsStore;
import com.nokia.mid.appl.casino.common.UiStrings;

import java.util.Random;
import java.util.Vector;

public final class Player2
{

    public Player2()
    {
        super();
        cards = (new Card[] {
            null, null, null, null, null
        });
        dealt = false;
        handValue = 0;
        bet = 0;
        holdCount = 0;
        payout = 0;
        streak = 0;
        seatValue = 0;
        statusIcon = 0;
        redealMode = 0;
        enabled = true;
        faceId = 7;
        name = UiStrings.titleText;
        // The starting bank depends on PokerGame.stakeLevel, so that level must be set before
        // construction; PokerCanvas.startGame sets it to 0 first.
        bank = GameUtil.payouts[PokerGame.stakeLevel];
        active = false;
        gotSpecialHand = false;
        gotBonusHand = false;
        hidden = false;
        holdCount = 0;
        pot = 0;
        stableCount = 0;
        frameCount = 0;
        y = 0;
        x = 0;
        targetY = 0;
        targetX = 0;
        for (int i = 0; i < 5; i++)
            cards[i] = new Card();

        winner = false;
        seatValue = 0;
        dealt = false;
        homeX = defaultX;
        homeY = defaultY;
    }

    public final void resetHand()
    {
        holdCount = 0;
        payout = 0;
        streak = 0;
        handValue = 0;
        bet = 0;
        pot = 0;
        winner = false;
        gotSpecialHand = false;
        gotBonusHand = false;
        statusIcon = 1;
        // This snapshot is what saveGame stores when it saves outside game state 6.
        bankAtHandStart = bank;
        dealt = false;
    }

    public static void initPlayers()
    {
        playerIds = new Vector();
    }

    public final void addBankroll(int i)
    {
        bank += i;
        // Each change is saved under key 253, the same key saveGame writes for the human player.
        SettingsStore.setValueLogged((short) 253, bank);
    }

    /**
     * In redraw mode (redealMode 1), each card with held set is replaced, with animation delays of
     * 0, 1, 2 and so on in slot order; the count replaced is returned and the mode cleared.
     * Otherwise up to chooseDrawCount() non-discarded slots are refilled in slot order without
     * animation, and the chosen count is returned.
     */
    public final int dealCards()
    {
        int i = 0;
        if (redealMode == 1)
        {
            for (int j = 0; j < cards.length; j++)
                if (cards[j].held)
                {
                    cards[j] = new Card();
                    cards[j].deal();
                    cards[j].dealt = true;
                    cards[j].startAnimation(i);
                    i++;
                }

            redealMode = 0;
            return i;
        }
        int k = chooseDrawCount();
        int l = 0;
        for (int i1 = 0; i1 < cards.length && l < k; i1++)
            if (!cards[i1].discarded)
            {
                cards[i1] = new Card();
                cards[i1].deal();
                cards[i1].dealt = true;
                l++;
            }

        return k;
    }

    public final void toggleHold(int i)
    {
        if (i < 5 && i >= 0)
            cards[i].toggleHeld();
    }

    /**
     * Starts from 5 minus the discarded slots. On a roll of 1 out of 19, a count c of 2 or more is
     * cut to a random value from 0 to c-2; with c = 4, nextInt(3) gives 0, 1 or 2. Any other roll
     * returns c unchanged.
     */
    private int chooseDrawCount()
    {
        int i = 5;
        for (int j = 0; j < cards.length; j++)
            if (cards[j] != null && cards[j].discarded)
                i--;

        Random random = new Random();
        int k = random.nextInt(19);
		System.out.println("RANDOM NUMBER: " + k);
        if (k == 1)
        {
            if (i == 0 || i == 1)
            {
                return i;
            } else
            {
                int l = random.nextInt(i - 1);
				System.out.println("NEW RANDOM NUMBER: " + l);
                return l;
            }
        } else
        {
			System.out.println("DEAL: " + i);
            return i;
        }
    }

    public final boolean choosePlayer(int i, int j)
    {
        // Once 20 ids are taken, no opponent can be chosen.
        if (20 <= Player2.playerIds.size())
        {
            return false;
        }
        try
        {
            targetX = i;
            targetY = j;
            short player_id = (short) GameUtil.randomFreeValue(0, 19, playerIds);
			System.out.println("Hard player_id: " + player_id);
            setPlayer(player_id);
            return true;
        }
        catch (Exception exception)
        {
			System.out.println("PLAYER ERROR!");
            // On any failure the taken-id list is emptied and the choice is retried through
            // recursion.
            initPlayers();
        }
        return choosePlayer(i, j);
    }
	
    public final void setPlayer(short playerId)
    {
        playerIds.addElement("" + playerId);
        // The face id is the player id plus 7; loadGame2 subtracts 7 to get the id back.
        faceId = (short) (playerId + 7);
        name = UiStrings.cardNames[playerId];
        seatValue = GameUtil.cardWeights[playerId];
        GameUtil.nextRandom();
    }

    public final boolean stepTowardTarget(int i)
    {
        // Waits i calls (counted by frameCount, which recordHand resets) before moving 2 units a
        // call on each axis.
        if (frameCount++ < i)
        {
            return false;
        } else
        {
            x = GameUtil.stepToward(x, targetX, 2);
            y = GameUtil.stepToward(y, targetY, 2);
            return atTarget();
        }
    }

    private boolean atHome()
    {
        return x == homeX && y == homeY;
    }

    public final void resetCardPositions()
    {
        for (int i = 0; i < 5; i++)
            cards[i].startAnimation(i);

    }

    public final boolean atTarget()
    {
        return x == targetX && y == targetY;
    }

    /**
     * After the seat reaches home it counts frames there, and returns true on the (i+2)th call
     * made at home; with i = 0, the first call raises stableCount to 1 and the second returns
     * true.
     */
    public final boolean stepTowardHome(int i)
    {
        if (stableCount > i)
            return true;
        if (atHome())
            stableCount++;
        else
        {
            x = GameUtil.stepToward(x, homeX, 2);
            y = GameUtil.stepToward(y, homeY, 2);
        }
        return false;
    }

    public final void recordHand()
    {
        // A handValue of 4 sets the special flag, and 128 or 512 sets the bonus flag.
        if (handValue == 4)
            gotSpecialHand = true;
        else
        if (handValue == 128 || handValue == 512)
            gotBonusHand = true;
        stableCount = 0;
        frameCount = 0;
    }

    public String name;
    public int bet;
    public boolean dealt;
    public int holdCount;
    public int handValue;
    public boolean hidden;
    public static Vector playerIds;
    public int bank;
    public boolean active;
    public int bankAtHandStart;
    public int pot;
    public int x;
    public int y;
    public short homeX;
    public short homeY;
    public int targetX;
    public int targetY;
    private int stableCount;
    private int frameCount;
    public boolean winner;
    public int seatValue;
    public Card cards[];
    /**
     * Each new Player2 copies these into homeX and homeY.
     */
    public static short defaultX = 0;
    public static short defaultY = 0;
    public int streak;
    public int payout;
    public short faceId;
    public short statusIcon;
    /**
     * A value of 1 makes dealCards redraw held cards and makes CardRenderer draw the numbered
     * tags.
     */
    public int redealMode;
    public boolean gotSpecialHand;
    public boolean gotBonusHand;
    public boolean enabled;

}
