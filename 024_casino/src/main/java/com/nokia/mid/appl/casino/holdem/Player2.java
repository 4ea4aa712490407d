/*
 * Holds one seat at the table: its chips, per-round betting fields, and a screen position animated
 * toward a target or home point. Seats are indexes 0-19 into shared name and factor tables, stored
 * as seat = index + 7. The static usedSlots vector records taken indexes and is shared with the
 * canvas's save and load code. resetUsedSlots must run before assignSlot or occupySlot, since
 * usedSlots starts null. recordAction turns an action code into the allIn or busted flag and
 * restarts the movement counters.
 */
package com.nokia.mid.appl.casino.holdem;

import com.nokia.mid.appl.casino.common.GameUtil;
import com.nokia.mid.appl.casino.common.Labels;
import com.nokia.mid.appl.casino.common.Card;
import com.nokia.mid.appl.casino.common.SettingsStore;

import java.util.Vector;

public class Player2 {
    public short seat;
    public int chips;
    public String name;
    public boolean active;
    public boolean allIn;
    public boolean busted;
    public boolean sitting;
    public int startChips;
    public int targetX;
    public int targetY;
    public int curX;
    public int curY;
    public short targetIndex;
    public static short defaultX = 0;
    public static short defaultY = 0;
    public short homeX;
    public short homeY;
    private int waitCount;
    private int moveCounter;
    /**
     * Indexes are stored as decimal strings such as "3", so any lookup must use the same form.
     */
    public static Vector usedSlots;
    public Card hand;
    public Card tempHand;
    public boolean dealt = false;
    public boolean ready = false;
    public int action = 0;
    public int bet = 0;
    public int raise = 0;
    public int callAmount = 0;
    public int checks = 0;
    public boolean dealer;
    public int rank = 0;
    public int score = 0;
    public int pot;
    public short phase = 0;

    public Player2() {
        this.seat = 7;
        this.name = Labels.introText;
        // Starting chips come from the prize tier at the current static stakeLevel, so stakeLevel
        // must be set before construction.
        this.chips = GameUtil.prizeTiers[HoldemGame2.stakeLevel];
        this.active = false;
        this.allIn = false;
        this.busted = false;
        this.sitting = true;
        this.raise = 0;
        this.pot = 0;
        this.waitCount = 0;
        this.moveCounter = 0;
        this.curY = 0;
        this.curX = 0;
        this.targetY = 0;
        this.targetX = 0;
        this.hand = new Card();
        this.tempHand = new Card();
        this.dealer = false;
        this.score = 0;
        this.rank = 0;
        this.ready = false;
        this.homeX = defaultX;
        this.homeY = defaultY;
    }

    public void resetRound() {
        this.raise = 0;
        this.callAmount = 0;
        this.checks = 0;
        this.action = 0;
        this.bet = 0;
        this.pot = 0;
        this.dealer = false;
        this.allIn = false;
        this.busted = false;
        this.phase = 1;
        // Snapshots chips at the start of each round; saveHistory writes this value unless the
        // game is in state 6.
        this.startChips = this.chips;
        this.ready = false;
    }

    public static void resetUsedSlots() {
        usedSlots = new Vector();
    }

    public void addChips(int amount) {
        this.chips += amount;
        // Every change is written under key 253 straight away, the same key the canvas uses for
        // the local chip count.
        SettingsStore.saveSetting((short) 253, chips);
    }

    /**
     * Returns false once 20 or more indexes are taken. If picking a free index throws, usedSlots
     * is cleared and the call repeats against the empty vector.
     */
    public boolean assignSlot(int targetX, int targetY) {
        if (19 < usedSlots.size())
            return false;
        this.targetIndex = (short)targetX;
        try {
            this.targetX = targetX;
            this.targetY = targetY;
            this.occupySlot((short)GameUtil.pickUnusedIndex(0, 19, usedSlots));
        }
        catch (Exception e) {
            Player2.resetUsedSlots();
            return this.assignSlot(targetX, targetY);
        }
        return true;
    }

    public void occupySlot(short slot) {
        usedSlots.addElement(slot + "");
        this.seat = (short)(slot + 7);
        this.name = Labels.tableNames[slot];
        this.rank = GameUtil.tableFactors[slot];
        // The result is nextRandom() % 90, so its magnitude stays below 90 and its sign follows
        // nextRandom's.
        this.score = GameUtil.nextRandom() % 90;
    }

    /**
     * The first frames calls only count; movement starts on call frames + 1. For example, with
     * frames 3, calls 1-3 return false and call 4 steps by 2 on each axis.
     */
    public boolean stepTowardTarget(int frames) {
        if (this.moveCounter++ < frames)
            return false;
        this.curX = GameUtil.stepToward(this.curX, this.targetX, 2);
        this.curY = GameUtil.stepToward(this.curY, this.targetY, 2);
        return this.isAtTarget();
    }

    public boolean isAtHome() {
        return this.curX == this.homeX && this.curY == this.homeY;
    }

    public boolean isAtTarget() {
        return this.curX == this.targetX && this.curY == this.targetY;
    }

    /**
     * Steps toward home until the player arrives, then counts calls spent at home. It returns true
     * on the call after frames + 1 calls have waited at home.
     */
    public boolean moveHome(int frames) {
        if (this.waitCount > frames)
            return true;
        if (this.isAtHome()) {
            ++this.waitCount;
        } else {
            this.curX = GameUtil.stepToward(this.curX, this.homeX, 2);
            this.curY = GameUtil.stepToward(this.curY, this.homeY, 2);
        }
        return false;
    }

    /**
     * Action 4 sets allIn, and 128 or 512 set busted; other codes change neither flag. Zeroing
     * both counters restarts the delays in stepTowardTarget and moveHome.
     */
    public void recordAction() {
        if (this.action == 4){
            this.allIn = true;
        }else if (this.action == 128 || this.action == 512){
            this.busted = true;
        }
        this.waitCount = 0;
        this.moveCounter = 0;
    }
}
