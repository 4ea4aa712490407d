/*
 * Tracks one blackjack participant, player or dealer, as an ordered Vector of BlackjackHand
 * entries plus a list of every total they can add up to, with aces counted both ways. recalcValues
 * must run after entries change, because isBust, getBestValue, getLowestValue and shouldHit all
 * read cardValues rather than hands. It also moves a marker between four preset screen spots
 * chosen by setState. update, called once per frame, advances that marker, animates each entry and
 * counts down the timed state 4.
 */
package com.nokia.mid.appl.casino.blackjack;

import com.nokia.mid.appl.casino.common.GameUtil;
import com.nokia.mid.appl.casino.common.SettingsStore;

import java.util.Vector;

public final class BlackjackGame {

    public short phase = 0;
    public int bet, credits, chips, roundCount;
    /**
     * When isLocked is true, canDouble and canSplit refuse, and adding an entry sets pendingReset.
     */
    public boolean canHit, isSettled, isFinished, isLocked, isDealer;
    public Vector hands, cardValues;
    public short state;
    /**
     * Set by addHand or addSplitHand while locked; from then on shouldHit answers false until
     * reset clears it.
     */
    private boolean pendingReset;
    /**
     * base* is where entries are laid out, cur* is the marker's present position, and the other
     * pairs are the stops that setState picks from.
     */
    int baseX, baseY, curX, curY, xDouble, yDouble, xStand, yStand, xHit, yHit;
    /**
     * delay is the number of frames to wait before the marker moves again; countdown is the number
     * of frames left in state 4 before update switches to state 2.
     */
    int delay, countdown;
    private int targetX = 0, targetY = 0;
    private boolean isMoving = false;

    public final boolean isMoving() {
        return this.isMoving;
    }

    /**
     * Derives the three stops from one anchor. For example, anchor (100, 200) gives hit (150,
     * 220), stand (100, 180) and double (105, 124), and entries are laid out from (100, 252). It
     * then aims the marker at the hit stop.
     */
    public final void setPosition(int x, int y) {
        xHit = x + 50;
        yHit = y + 20;
        xDouble = x + 5;
        yDouble = y - 76;
        xStand = x;
        yStand = y - 20;
        baseX = x;
        baseY = y + 52;
        setState((short) 1);
    }

    public final void addChips(int c) {
        chips += c;
        // Writes the new chip count to storage at once, so the stored figure follows every change.
        SettingsStore.setValueLogged((short) 253, chips);
    }

    public BlackjackGame() {
        delay = 0;
        countdown = 0;

        isDealer = false;
        isSettled = false;

        // reset runs first and positions are zeroed after it, so setState(1) aims at (0, 0), where
        // the marker already is, and the next update clears isMoving.
        reset();
        curX = curY = baseX = baseY = 0;
        xHit = yHit = xStand = yStand = xDouble = yDouble = 0;
        setState((short) 1);
    }

    /**
     * Starts a new round by clearing entries and totals, unlocking, and reopening hitting. Chips,
     * credits, isDealer and positions are kept.
     */
    public final void reset() {
        isLocked = false;
        pendingReset = false;
        isFinished = false;
        canHit = true;
        delay = 0;
        phase = 1;
        bet = 0;
        roundCount = 0;

        hands = new Vector();
        cardValues = new Vector();
    }

    /**
     * Bust means no total is 21 or under, so [12, 22] is not bust because 12 survives. An empty
     * total list counts as bust.
     */
    public final boolean isBust() {
        Integer x;
        for (int i = 0; i < this.cardValues.size(); i++) {
            x = (Integer) this.cardValues.elementAt(i);
            if (x.intValue() <= 21) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns 21 if any total equals it. Otherwise it returns the highest total below 21, so [8,
     * 18] gives 18. When every total is over 21, as in [22, 32], it falls back to the lowest, 22.
     */
    public final int getBestValue() {

        int maxPossible = 0;
        Integer cardValue;
        if (cardValues == null) {
            return 0;
        }

        for (int i = 0; i < this.cardValues.size(); i++) {
            cardValue = (Integer) this.cardValues.elementAt(i);
            if (cardValue.intValue() == 21) {
                return 21;
            }
            if (cardValue.intValue() < 21) {
                if (cardValue.intValue() > maxPossible) {
                    maxPossible = cardValue.intValue();
                }
            }
        }

        if (maxPossible == 0) {
            return this.getLowestValue();
        }
        return maxPossible;
    }

    /**
     * 999 marks "nothing seen" because it is above any reachable total; an empty list yields 0.
     */
    public final int getLowestValue() {
        int minPossible = 999;
        Integer cardValue;
        for (int i = 0; i < this.cardValues.size(); i++) {
            cardValue = (Integer) this.cardValues.elementAt(i);
            if (cardValue.intValue() < minPossible) {
                minPossible = cardValue.intValue();
            }
        }
        if (minPossible == 999) {
            minPossible = 0;
        }
        return minPossible;
    }

    /**
     * Rebuilds every possible total from scratch. The first entry seeds the list, and an ace
     * (value 1) gives [1, 11]. Each later entry is added to every total, and an ace also appends a
     * copy of each total plus 10. Example: ace, 6, ace gives [1, 11], then [7, 17], then [8, 18]
     * plus [18, 28], so totals can repeat.
     */
    public final Vector recalcValues() {
        int cardValue;
        Integer ii;
        cardValues = new Vector();

        for (int x = 0; x < this.hands.size(); x++) {
            BlackjackHand h = (BlackjackHand) hands.elementAt(x);
            cardValue = h.getValue();

            if (cardValues.size() == 0) {
                // empty cardValues vector
                ii = new Integer(cardValue);
                cardValues.addElement(ii);
                if (cardValue == 1) {
                    cardValues.addElement(new Integer(11));
                }
            } else {
                // add cardValue to each element
                for (int i = 0; i < cardValues.size(); i++) {
                    Integer II = (Integer) cardValues.elementAt(i);
                    int n = II.intValue() + cardValue;
                    II = new Integer(n);
                    cardValues.setElementAt(II, i);
                }
                if (cardValue == 1) {
                    // ace in hand. we'll have 2 options now possible. 
                    // so make a copy of the given element but add 10 to it
                    int maxSize = cardValues.size();
                    for (int i = 0; i < maxSize; i++) {
                        Integer II = (Integer) cardValues.elementAt(i);
                        int n = II.intValue() + 10;
                        II = new Integer(n);
                        cardValues.addElement(II);
                    }
                }
            }
        }
        return cardValues;
    }

    /**
     * Sets the marker's target by state: 1 is the hit stop, 2 and 4 the stand stop, 3 the double
     * stop. State 4 also arms an 18-frame countdown, after which update moves to state 2. Any
     * other value keeps the old target but still records the state and sets isMoving.
     */
    public final void setState(short state) {
        isMoving = true;
        if (state == 1) {
            targetX = xHit;
            targetY = yHit;
        } else if (state == 2) {
            targetX = xStand;
            targetY = yStand;
        } else if (state == 4) {
            countdown = 18;
            targetX = xStand;
            targetY = yStand;
        } else if (state == 3) {
            targetX = xDouble;
            targetY = yDouble;
        }
        this.state = state;
    }

    /**
     * With no totals yet the answer is hit. The dealer stands once any total is exactly 17 or 21,
     * so ace plus 6 ([7, 17]) stands; otherwise it hits while its best total is under 17. A player
     * keeps hitting while any total is below 21.
     */
    public final boolean shouldHit() {
        Integer ii;
        int bestValue;

        if (pendingReset) {
            return false;
        }

        if (cardValues == null) {
            return true;
        }
        // for dealer
        if (isDealer) {
            // the dealer stands on any 17, soft or hard
            if (hasValue(17)) {
                return false;
            }

            // stand on 21
            if (hasValue(21)) {
                return false;
            }
            bestValue = this.getBestValue();

            if (bestValue < 17) {
                return true;
            } else {
                return false;
            }
        }
        // keep hitting while any possible total is below 21
        for (int i = 0; i < this.cardValues.size(); i++) {
            ii = (Integer) cardValues.elementAt(i);
            if (ii.intValue() < 21) {
                return true;
            }
        }

        return false;
    }

    private boolean hasValue(int val) {
        Integer ii;
        if (cardValues == null) {
            return false;
        }
        for (int i = 0; i < cardValues.size(); i++) {
            ii = (Integer) cardValues.elementAt(i);
            if (ii.intValue() == val) {
                return true;
            }
        }
        return false;
    }

    /**
     * A pair means exactly two entries with equal faceValue.
     */
    private boolean hasPair() {
        if (hands == null) {
            return false;
        }
        if (hands.size() != 2) {
            return false;
        }

        BlackjackHand h1 = (BlackjackHand) hands.elementAt(0);
        BlackjackHand h2 = (BlackjackHand) hands.elementAt(1);
        if (h1.faceValue == h2.faceValue) {
            return true;
        }
        return false;
    }

    /**
     * Reads only the entry at index 1, so at least two entries must be present.
     */
    public final boolean hasAceUp() {
        if (hands == null) {
            return false;
        }

        BlackjackHand h1 = (BlackjackHand) hands.elementAt(1);
        if (h1.getValue() == 1) {
            return true;
        }
        return false;
    }

    /**
     * Doubling needs an unlocked hand with exactly two entries and chips at least equal to the
     * current bet.
     */
    public final boolean canDouble() {
        if (isLocked) {
            return false;
        }
        if (hands == null) {
            return false;
        }
        if (hands.size() == 2) {
            if ((chips - bet) >= 0) {
                return true;
            }
        }
        return false;
    }

    public final boolean canSplit() {
        if (isFinished) {
            return false;
        }
        if (isLocked) {
            return false;
        }
        if (hasPair()) {
            return true;
        }
        return false;
    }

    /**
     * True only for exactly two entries where one has value 1 and the other value 10, in either
     * order.
     */
    public final boolean isBlackjack() {

        if (hands == null) {
            return false;
        }
        if (hands.size() != 2) {
            return false;
        }

        BlackjackHand h1 = (BlackjackHand) hands.elementAt(0);
        BlackjackHand h2 = (BlackjackHand) hands.elementAt(1);
        if (h1.getValue() == 1 && h2.getValue() == 10) {
            return true;
        }
        if (h1.getValue() == 10 && h2.getValue() == 1) {
            return true;
        }

        return false;
    }

    public final void setDelay(int numFrames) {
        this.delay = numFrames;
    }

    /**
     * While delay is positive the marker holds still and delay drops by one. After that,
     * stepToward moves the marker more than half the remaining gap each frame. Drawing stops once
     * isSettled is set. Each entry that has reached its spot but is not yet visible starts fading
     * in with no wait.
     */
    public final void update() {
        if ((curX == targetX) && (curY == targetY)) {
            this.isMoving = false;
        } else if (this.delay <= 0) {
            curX = GameUtil.stepToward(curX, targetX, 2);
            curY = GameUtil.stepToward(curY, targetY, 2);
        } else {
            delay--;
        }

        if (!isSettled) {
            BlackjackRenderer.render(this);
        }

        BlackjackHand h;
        for (int i = 0; i < this.hands.size(); i++) {
            h = (BlackjackHand) this.hands.elementAt(i);
            h.update();
            if (h.hasArrived()) {
                if (!h.isVisible()) {
                    h.startFade(0);
                }
            }
        }

        if (this.state == 4) {
            if (countdown <= 0) {
                setState((short) 2);
            } else {
                countdown--;
            }

        }
    }

    /**
     * True when every entry is visible, and also when there are no entries.
     */
    public final boolean allHandsDone() {
        BlackjackHand hand;
        for (int i = 0; i < this.hands.size(); i++) {
            hand = (BlackjackHand) this.hands.elementAt(i);
            if (!hand.isVisible()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Flips the first face-down entry in list order and fades it in after cardIndex frames. A new
     * entry is dealt only when none is face down.
     */
    public final void dealCard(int cardIndex) {
        BlackjackHand hand;
        for (int i = 0; i < this.hands.size(); i++) {
            hand = (BlackjackHand) this.hands.elementAt(i);
            if (hand.faceDown) {
                hand.faceDown = false;
                hand.startFade(cardIndex);
                return;
            }
        }
        this.addHand(cardIndex);
    }

    /**
     * New entries start at the right screen edge (x = GameUtil.width) on the layout row, then
     * slide into place.
     */
    public final void addHand(int cardIndex) {
        if (isLocked) {
            pendingReset = true;
        }
        BlackjackHand h1 = new BlackjackHand(GameUtil.width, baseY);
        h1.draw();
        placeCard(h1, cardIndex, GameUtil.width, baseY);
    }

    public final void addSplitHand(int cardIndex) {
        if (isLocked) {
            pendingReset = true;
        }
        BlackjackHand h1 = new BlackjackHand(GameUtil.width, baseY);
        h1.draw();
        // Marked face down so that a later dealCard flips this entry instead of adding another.
        h1.faceDown = true;
        placeCard(h1, cardIndex, GameUtil.width, baseY);
    }

    /**
     * The target x is computed before the entry is appended, so entries sit 26 pixels apart: the
     * first at baseX, the third at baseX + 52. cardIndex also serves as the entry's start delay.
     */
    private void placeCard(BlackjackHand h, int cardIndex, int dealerX, int dealerY) {
        h.setStartPosition(dealerX, dealerY);
        h.setDelay(cardIndex);
        h.revealed = true;

        h.moveTo(baseX + (hands.size() * 26), baseY);
        hands.addElement(h);

    }

    /**
     * Unlike placeCard, this takes both endpoints from the caller and sets no start delay.
     */
    public final void attachHand(BlackjackHand h, int fX, int fY, int tX, int tY) {
        h.setStartPosition(fX, fY);
        h.revealed = true;
        h.moveTo(tX, tY);
        hands.addElement(h);
    }

    /**
     * Removes and returns the last entry, or null when there are none.
     */
    public final BlackjackHand popHand() {
        BlackjackHand h;
        if (hands == null) {
            return null;
        }
        if (hands.size() == 0) {
            return null;
        }

        int cur = hands.size() - 1;
        h = (BlackjackHand) hands.elementAt(cur);
        hands.removeElementAt(cur);
        return h;
    }
}
