/*
 * A playing card drawn from a shared 52-slot deck, with a small fade counter used while it
 * animates in. resetDeck must run before the first draw, because draw reads and extends the static
 * dealtCards list. That list keeps any index from being dealt twice until the next reset.
 */
package com.nokia.mid.appl.casino.common;

import java.util.Vector;

public class Card {

    public short suitBase;
    public short hardened = 0;
    private int fade;
    private int wait;
    public boolean revealed = false;
    public static Vector dealtCards;
    public int cardIndex;
    public short suit;
    public short rank;
    public int faceValue;

    public Card() {
        cardIndex = -1;
        suit = -1;
        rank = -1;
        faceValue = -1;
        revealed = false;
        hardened = 0;
        fade = 0;
    }

    public static void resetDeck() {
        dealtCards = new Vector();
    }

    public final void startFade(final int wait) {
        this.fade = 1;
        this.wait = wait;
    }

    public boolean isVisible() {
        if (this.revealed) {
            // A card counts as shown once it is revealed and is either fully faded in or partway
            // through.
            if (this.hardened == 1 || this.fade > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * After any wait runs out, returns n minus the current fade step. Starting from fade 1, the
     * subtracted amounts are 1, 4, 7, 10, then 7, 4, 1. After that fade is -2 and n comes back
     * unchanged, while hardened stays 1 so the card remains visible.
     */
    public final int applyFade(final int n) {
        if (this.fade <= 0) {
            return n;
        }
        if (this.wait > 0) {
            --this.wait;
            return n;
        }
        final int n2 = n - this.fade;
        if (this.hardened == 0) {
            this.fade = this.fade + 3;
            if (this.fade >= 8) {
                this.hardened = 1;
            }
        } else {
            this.fade -= 3;
        }
        return n2;
    }

    public final void draw() {
        this.cardIndex = GameUtil.randomFreeValue(0, 52, dealtCards);
        dealtCards.addElement(new StringBuffer().append("").append(this.cardIndex).toString());
        // For example, index 27 gives rank 1, faceValue 2, suitBase 26 and suit 2, and index 0
        // gives rank 0 and faceValue 14. Indexes 39 and above keep the defaults, suitBase 39 and
        // suit 3.
        final short rank = (short) (this.cardIndex % 13);
        this.rank = rank;
        this.faceValue = this.rank + 1;
        // aces rank high
        if (this.faceValue == 1) {
            this.faceValue = 14;
        }
        this.suitBase = 39;
        this.suit = 3;
        Card card = null;
        short suit = 0;
        if (this.cardIndex < 13) {
            this.suitBase = 0;
            card = this;
            suit = 0;
        } else if (this.cardIndex < 26) {
            this.suitBase = 13;
            card = this;
            suit = 1;
        } else {
            if (this.cardIndex >= 39) {
                return;
            }
            this.suitBase = 26;
            card = this;
            suit = 2;
        }
        card.suit = suit;
    }

}
