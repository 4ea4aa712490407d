/*
 * A playing card drawn from one 52-card deck shared by every Card, with a short slide animation.
 * deal() gets a card index from GameUtil.randomFreeValue and records it in the static deck, so
 * initDeck() must run before any deal and starts a fresh record of used cards. animate() moves a y
 * coordinate each frame and flips phase to 1 at its peak, which is when CardRenderer starts
 * drawing the face.
 */
package com.nokia.mid.appl.casino.poker;

import com.nokia.mid.appl.casino.common.GameUtil;

import java.util.Vector;

public final class Card
{

    public Card()
    {
        // -1 marks a card that has not been dealt yet.
        cardIndex = -1;
        rowIndex = -1;
        rank = -1;
        rankValue = -1;
        dealt = false;
        phase = 0;
        held = false;
        discarded = false;
    }

    public static void initDeck()
    {
        deck = new Vector();
    }

    public final void startAnimation(int i)
    {
        speed = 1;
        delayFrames = i;
    }

    /**
     * Returns i minus the current speed, not a running total. After the delay the offsets go 1, 4,
     * 7, 10 (phase becomes 1), then 7, 4, 1, and the card stays still once speed falls to -2.
     */
    public final int animate(int i)
    {
        if (speed <= 0)
            return i;
        if (delayFrames > 0)
        {
            delayFrames--;
            return i;
        }
        i -= speed;
        if (phase == 0)
        {
            speed += 3;
            if (speed >= 8)
                phase = 1;
        } else
        {
            speed -= 3;
        }
        return i;
    }

    private void resetPhase()
    {
        phase = 0;
    }

    public final void toggleHeld()
    {
        held = !held;
        // Holding shows the back again (phase 0), and releasing replays the flip with no delay.
        if (held)
            resetPhase();
        else
            startAnimation(0);
    }

    public final void discard()
    {
        discarded = true;
    }

    public final void deal()
    {
        discarded = false;
        cardIndex = GameUtil.randomFreeValue(0, 52, deck);
        // Stored as a string in the shared deck, which is the list passed to randomFreeValue as
        // values already taken.
        deck.addElement("" + cardIndex);
        // Example: index 27 gives rank 1 and rankValue 2, and index 13 gives rank 0 and rankValue
        // 14, so aces rank high.
        rank = (short)(cardIndex % 13);
        rankValue = rank + 1;
        if (rankValue == 1)
            rankValue = 14;
        // suit holds the first index of its 13-card block, and rowIndex the block number; indexes
        // 39 to 51 keep these defaults.
        suit = 39;
        rowIndex = 3;
        if (cardIndex < 13)
        {
            suit = 0;
            rowIndex = 0;
        } else
        if (cardIndex < 26)
        {
            suit = 13;
            rowIndex = 1;
        } else
        if (cardIndex < 39)
        {
            suit = 26;
            rowIndex = 2;
        }
    }

    public int cardIndex;
    public short rank;
    public int rankValue;
    public short suit;
    public boolean dealt;
    public short phase;
    public boolean held;
    public boolean discarded;
    public static Vector deck;
    private int speed;
    private int delayFrames;
    public short rowIndex;

}
