/*
 * Runs one blackjack round as a state machine over three hands: the player's, the dealer's and a
 * second hand created by splitting a pair. handleKey turns key presses into bets and player
 * actions, and each of those calls enterState. enterState does the entry work for the new state
 * (dealing, drawing, paying out, printing), stores the state and, for states that wait on input,
 * rebuilds the button bar. update is called per frame: it ticks every hand and, once cards stop
 * moving, drives the automatic states such as hand evaluation, dealer drawing and timed pauses.
 * After a split the split hand is played and settled before the original hand, and the static
 * totalWager holds the stakes placed through addToWager that the original hand's payouts are based
 * on.
 */
package com.nokia.mid.appl.casino.blackjack;

import com.nokia.mid.appl.casino.Texts;
import com.nokia.mid.appl.casino.common.CasinoMIDlet;
import com.nokia.mid.appl.casino.common.MenuCursor;
import com.nokia.mid.appl.casino.common.Sound;

public final class GameController {
    /** State for selecting the bet amount before dealing. */
    public static final int ST_BET_SELECT    = 0x0000;
    /** Transient state: initial cards have just been dealt. */
    public static final int ST_DEALT         = 0x0001;
    /** Player decides how to play the original hand. */
    public static final int ST_PLAYER_TURN   = 0x0002;
    /**
     * Transient state: a card is being drawn for the original hand, by a hit or a double; update
     * evaluates the hand once the cards stop moving.
     */
    public static final int ST_HIT_ACTION    = 0x0003;
    /**
     * The dealer draws; re-entered for each further card while the dealer can hit, then waits out
     * dealerCountdown before the showdown.
     */
    public static final int ST_DEALER_STAND  = 0x0004;
    /** A pair has just been split into two hands. */
    public static final int ST_SPLIT_DEAL    = 0x0005;
    /**
     * Transient state: a card is being drawn for the split hand, by a hit or a double.
     */
    public static final int ST_SPLIT_HIT     = 0x0006;
    /** Player decides how to play the split hand. */
    public static final int ST_SPLIT_TURN    = 0x0007;
    /** The split hand is finished; play returns to the original hand. */
    public static final int ST_SPLIT_DONE    = 0x0008;
    /** Pause after the split hand went bust. */
    public static final int ST_SPLIT_BUST_PAUSE = 0x0009;
    /** Pause after the original hand went bust while a split hand is in play. */
    public static final int ST_BUST_PAUSE    = 0x000A;
    /** Insurance decision state. */
    public static final int ST_INSURANCE     = 0x000B;
    /** Transient state: insurance choice made, short pause before the player's turn. */
    public static final int ST_INSURANCE_PAID = 0x000C;

    /** Flag set on every result of the original hand. */
    public static final int ST_HAND_RESULT   = 0x0400;
    /** Flag set on every result of the split hand. */
    public static final int ST_SPLIT_RESULT  = 0x0800;

    /**
     * Each result code carries the ST_HAND_RESULT bit (0x0405 & 0x0400 == 0x0400), so update,
     * computeButtonMask and handleKey treat every original-hand result alike with one mask test;
     * the ordinary states 0x0000 to 0x000C carry neither flag bit.
     */
    public static final int RES_BUST         = 0x0405;
    public static final int RES_DEALER_BUST  = 0x0406;
    public static final int RES_WIN          = 0x0407;
    public static final int RES_LOSS         = 0x0408;
    public static final int RES_PUSH         = 0x0409;
    public static final int RES_BLACKJACK    = 0x040A;

    /**
     * Each split result carries the ST_SPLIT_RESULT bit (0x0801 & 0x0800 == 0x0800), which keeps
     * them apart from the original-hand results and the ordinary states.
     */
    public static final int RES_SPLIT_BUST      = 0x0801;
    public static final int RES_SPLIT_WIN       = 0x0802;
    public static final int RES_SPLIT_LOSS      = 0x0803;
    public static final int RES_SPLIT_PUSH      = 0x0804;
    public static final int RES_SPLIT_BLACKJACK = 0x0805;

    /** Total amount currently wagered on the hand. */
    public static int totalWager = 0;

    /**
     * Idle updates to wait before the split deal is evaluated; set to 18 on ST_SPLIT_DEAL and left
     * negative afterwards, so a later split hit is evaluated without delay.
     */
    private int actionCounter = 0;
    /**
     * Countdown for ST_SPLIT_BUST_PAUSE, ST_BUST_PAUSE and ST_INSURANCE_PAID; set to 20 just
     * before each is entered, it waits 20 updates and acts on the 21st.
     */
    private int autoPlayCounter = 0;
    /**
     * Button bar for the current input state; replaced on entering each state that takes input and
     * kept as it was by transient states.
     */
    public  Point  display;
    /**
     * Set on entering ST_INSURANCE whether or not insurance is bought, so the offer is made at
     * most once per round; reset() clears it.
     */
    public  boolean insured = false;
    private Hand playerHand = null;
    private Hand dealerHand = null;
    /** Second hand created when the player splits a pair. */
    private Hand   splitHand = null;
    /**
     * Current state or result code; assigned in enterState.
     */
    public  int    state       = ST_BET_SELECT;
    /**
     * Updates the dealer waits after it stops drawing before the showdown; set to 20 here and in
     * reset().
     */
    private int    dealerCountdown = 20;

    /**
     * Takes the three hands the controller drives and starts at bet selection through reset().
     */
    public GameController(
        Hand playerHand, Hand dealerHand, Hand splitHand)
    {
        this.playerHand      = playerHand;
        this.dealerHand      = dealerHand;
        this.splitHand = splitHand;
        reset();
    }

    /**
     * Starts a new round: clears the stake, counters, insurance flag, hands, results and deck,
     * then enters ST_BET_SELECT. reset assigns no credits.
     */
    private void reset() {
        GameController.totalWager  = 0;
        dealerCountdown = 20;
        actionCounter = 0;
        this.insured    = false;
        playerHand.clear();
        dealerHand.clear();
        splitHand.clear();
        // Leaves splitHand selected, the same selection ST_PLAYER_TURN sets.
        splitHand.selected = true;
        playerHand.result = 0;
        dealerHand.result = 0;
        Card.resetDeck();
        enterState(ST_BET_SELECT);
    }

    /** Moves the selection from the split hand to the original hand and copies the original hand's credits and stats to the split hand. */
    private void switchToPlayerHand() {
    	// Acts only while splitHand is selected, so repeated calls (ST_DEALER_STAND is re-entered
    	// for every dealer card) switch and copy credits just once.
    	if(!splitHand.selected){
    		return;
    	}
        splitHand.selected      = false;
        playerHand.selected     = true;
        splitHand.credits   = playerHand.credits;
        splitHand.sharedStat1       = playerHand.sharedStat1;
        splitHand.sharedStat2   = playerHand.sharedStat2;
    }

    /** Moves the selection from the original hand to the split hand and copies the split hand's credits and stats to the original hand. */
    private void switchToSplitHand() {
    	// Acts only while playerHand is selected, so a second call copies nothing.
    	if(!playerHand.selected){
    		return;
    	}
        playerHand.selected      = false;
        splitHand.selected     = true;
        playerHand.credits   = splitHand.credits;
        playerHand.sharedStat1       = splitHand.sharedStat1;
        playerHand.sharedStat2   = splitHand.sharedStat2;
    }

    /**
     * Entry actions run first and state is assigned after them, so computeButtonMask at the end
     * reads the new state.
     */
    private void enterState(int newState) {
        if (newState == ST_BET_SELECT) {
            // A balance below the smallest stake of 5 raises an alert; computeButtonMask then
            // offers no stake buttons.
            if (playerHand.credits < 5)
            	MessageBox.alert((short)8);
            playerHand.setStage((short)3);
        }
        // --- initial deal ---
        else if (newState == ST_DEALT) {
            // Four cards in turn: player, dealer through dealHiddenCard, player, dealer.
            playerHand.dealCard(0);
            dealerHand.dealHiddenCard(6);
            playerHand.dealCard(24);
            dealerHand.dealCard(38);
            playerHand.setStage((short)2);
        }
        // --- dealer's turn ---
        else if (newState == ST_DEALER_STAND) {
        	// With a split in play, selection and credits move from the split hand to the original
        	// hand before the dealer draws; in a round without a split splitHand holds no cards
        	// and this is skipped.
        	if(splitHand.cards.size() > 0){
        		splitHand.setStage((short)2);
        		switchToPlayerHand();
        	}
            playerHand.setStage((short)2);
            // Each entry draws one dealer card; update re-enters this state while the dealer can
            // hit.
            dealerHand.playDealerCard(12);
        }
        else if (newState == ST_SPLIT_DONE) {
        	// Moves selection to splitHand and carries its credits over to playerHand before the
        	// original hand is played.
        	switchToSplitHand();
            playerHand.setStage((short)2);
        }
        else if (newState == ST_HIT_ACTION) {
            playerHand.dealCard(6);
            playerHand.setStage((short)2);
        }
        else if (newState == ST_SPLIT_DEAL) {
            // The split deal is evaluated only after splitHand has been idle for 19 updates (see
            // update); selection moves to playerHand and its stats are copied to the new hand.
            actionCounter = 18;
            splitHand.selected      = false;
            playerHand.selected     = true;
            splitHand.sharedStat1    = playerHand.sharedStat1;
            splitHand.sharedStat2 = playerHand.sharedStat2;
            splitHand.setStage((short)2);
            playerHand.setStage((short)2);
        }
        else if (newState == ST_SPLIT_HIT) {
            splitHand.dealCard(6);
            splitHand.setStage((short)2);
        }
        else if (newState == ST_PLAYER_TURN) {
            // While the original hand is played splitHand is the selected one; the
            // switchToPlayerHand call on ST_DEALER_STAND needs this to act.
            playerHand.selected     = false;
            splitHand.selected      = true;
            playerHand.setStage((short)3);
        }
        else if (newState == ST_SPLIT_TURN) {
            splitHand.setStage((short)3);
        }
        // --- results ---
        else if (newState == RES_BUST) {
            MessageBox.setLine(0);
            // payOut(0): addToWager already took the stake from credits, so a bust returns
            // nothing.
            playerHand.payOut(0);
            MessageBox.print(Texts.get(148) + "!");
            Sound.getInstance().play(1);
            playerHand.result = 2;
            dealerHand.result = 1;
            playerHand.setStage((short)3);
        }
        else if (newState == RES_SPLIT_BUST) {
            MessageBox.setLine(0);
            playerHand.payOut(0);
            MessageBox.print(Texts.get(121) + "!");
            Sound.getInstance().play(1);
            splitHand.result = 2;
            dealerHand.result = 1;
            splitHand.setStage((short)3);
        } else if (newState == RES_DEALER_BUST) {
        	MessageBox.setLine(0);
			MessageBox.print(Texts.get(40) + "!");
			Sound.getInstance().play(3);
			// A dealer bust pays the same as a win: with a stake of 10, payOut receives 20.
			playerHand.payOut(2 * totalWager);
			playerHand.result = 1;
			dealerHand.result = 2;
			playerHand.setStage((short)3);
        } else if (newState == RES_WIN) {
			MessageBox.setLine(0);
			// totalWager includes any double stake, and a split hand's stake until that hand is
			// settled. With a single bet of 10, a win passes 20 to payOut, a push 10 and a
			// blackjack 30.
			playerHand.payOut(2 * totalWager);
			MessageBox.print(Texts.get(159) + "!");
			Sound.getInstance().play(3);
			playerHand.result = 1;
			dealerHand.result = 2;
			playerHand.setStage((short)3);
		}
        else if (newState == RES_SPLIT_WIN || newState == RES_SPLIT_BLACKJACK) {
            MessageBox.setLine(0);
            // The split hand pays on its own stake, splitHand.bet, not totalWager; a split
            // blackjack pays as a win, 2 × bet.
            splitHand.payOut(2 * splitHand.bet);
            MessageBox.print(Texts.get(122) + "!");
            Sound.getInstance().play(3);
            splitHand.result = 1;
            dealerHand.result = 2;
            splitHand.setStage((short)3);
            }
        else if (newState == RES_PUSH) {
            MessageBox.setLine(0);
            // A push returns just the stake.
            playerHand.payOut(totalWager);
            MessageBox.print(Texts.get(108));
            
            playerHand.result = 0;
            playerHand.setStage((short)3);
        }
        else if (newState == RES_SPLIT_PUSH) {
        	MessageBox.setLine(0);
        	splitHand.payOut(splitHand.bet);
            MessageBox.print(Texts.get(120));
            splitHand.result = 0;
            splitHand.setStage((short)3);
            }
        else if (newState == RES_BLACKJACK) {
            MessageBox.setLine(0);
            // Blackjack: 3 × totalWager, so a stake of 25 passes 75 to payOut.
            playerHand.payOut(3 * totalWager);
            MessageBox.print(Texts.get(22) + "!");
            Sound.getInstance().play(4);
            playerHand.result = 1;
            dealerHand.result = 2;
            playerHand.setStage((short)3);
        }
        else if (newState == RES_LOSS) {
            MessageBox.setLine(0);
            playerHand.payOut(0);
            // The loss message includes the dealer's total.
            MessageBox.print(Texts.get(42,
                new String[] { dealerHand.getValue() + "" }));
            Sound.getInstance().play(1);
            playerHand.result = 2;
            dealerHand.result = 0;
            playerHand.setStage((short)3);
        }
        else if (newState == RES_SPLIT_LOSS) {
            MessageBox.setLine(0);
            playerHand.payOut(0);
            MessageBox.print(Texts.get(43,
                new String[] { dealerHand.getValue() + "" }));
            Sound.getInstance().play(1);
            splitHand.result = 2;
            dealerHand.result = 0;
            splitHand.setStage((short)3);
            }
        // Assigned after the entry work above so that computeButtonMask below sees the new state.
        state = newState;
        // --- rebuild the button bar for states that take input ---
        if (newState == ST_BET_SELECT) {
            display = new Point(
                playerHand.baseX + 70,
                playerHand.baseY + 33);
        } else if (newState == ST_INSURANCE) {
            // Marks insurance as offered for the rest of the round.
            insured = true;
            display = new Point(
                playerHand.baseX + 70,
                playerHand.baseY + 33);
        } else if (newState != ST_PLAYER_TURN && newState != ST_SPLIT_TURN) {
        	
            // Every original-hand result gets a button bar.
            if ((newState & ST_HAND_RESULT) == ST_HAND_RESULT) {
                display = new Point(
                    playerHand.baseX + 70,
                    playerHand.baseY + 33);
            } else if ((newState & ST_SPLIT_RESULT) != ST_SPLIT_RESULT) {
                // Transient states (dealing, hits, dealer drawing, split dealing and the pauses)
                // keep the previous display and its buttons; update, not a key, moves them on.
                return;
            } else {
                display = new Point(
                    playerHand.baseX + 70,
                    playerHand.baseY + 33);
            }
        } else {
            display = new Point(
                playerHand.baseX + 70,
                playerHand.baseY + 33);
        }
        display.setButtons(computeButtonMask());
    }

    /**
     * Returns the bit mask of the buttons offered in the current state.
     */
    private int computeButtonMask() {
        // Each stake unlocks once credits cover it: 30 credits give 0x0007, the bits for 5, 10 and
        // 25, the stakes digits 1 to 3 place in handleKey.
        if (state == ST_BET_SELECT) {
            int mask = 0;
            if (playerHand.credits >= 5)       mask |= 0x0001;
            if (playerHand.credits >= 10)       mask |= 0x0002;
            if (playerHand.credits >= 25)       mask |= 0x0004;
            if (playerHand.credits >= 50)      mask |= 0x0008;
            if (playerHand.credits >= 100) mask |= 0x0010;
            return mask;
        }
        if (state == ST_PLAYER_TURN) {
            // Base buttons, extended when the hand can be split or doubled.
            int mask = 0x0060;
            if (playerHand.canSplit()) mask |= 0x0240;
            if (playerHand.canDouble())      mask |= 0x0800;
            return mask;
        }
        if (state == ST_INSURANCE) {
            int mask = 0;
            return 0x3000;
        }
        if (state == ST_SPLIT_TURN) {
            int mask = 0x0060;
            // 0x0860 includes the 0x0060 base already in mask, so the OR only adds 0x0800.
            if (splitHand.canDouble()) mask |= 0x0860;
            return mask;
        }
        if ((state & ST_HAND_RESULT) == ST_HAND_RESULT) {
            // With less than the minimum stake the mask drops the 0x0080 bit.
            if (playerHand.credits < 5)
                return 0x0100;
            return 0x0180;
        }
        if ((state & ST_SPLIT_RESULT) == ST_SPLIT_RESULT) {
            return 0x0400;
        }
        return 0;
    }

    /** Resolves the original hand against the dealer, or the split hand first while it is unsettled. */
    private void resolvePlayerOutcome() {
        // While the split hand is unsettled its result comes first; handleKey sets settled once
        // that result is acknowledged and calls this method again for the original hand.
        if (!splitHand.settled) {
            resolveDealerOutcome();
            return;
        }
        int dealerVal  = dealerHand.getValue();
        int playerVal = playerHand.getValue();
        int result;
        // Order matters: blackjack is checked before either bust, and two blackjacks push. After
        // the equality test, playerVal >= dealerVal holds only when greater: player 19 against
        // dealer 18 gives RES_WIN.
        if (playerHand.isBlackjack() && dealerHand.isBlackjack())
            result = RES_PUSH;
        else if (playerHand.isBlackjack())
            result = RES_BLACKJACK;
        else if (playerHand.isBust())
            result = RES_BUST;
        else if (dealerHand.isBust())
            result = RES_DEALER_BUST;
        else if (dealerVal == playerVal)
            result = RES_PUSH;
        else if (playerVal >= dealerVal)
            result = RES_WIN;
        else
            result = RES_LOSS;
        enterState(result);
    }

    /** Resolves the split hand against the dealer. */
    private void resolveDealerOutcome() {
        int dealerVal  = dealerHand.getValue();
        int playerVal = splitHand.getValue();
        int result;
        // Bust is checked first, so a busted split hand loses even when the dealer busts too;
        // dealer bust comes before blackjack, so a split blackjack against a dealer bust is
        // recorded as RES_SPLIT_WIN, which pays the same.
        if (splitHand.isBust())
            result = RES_SPLIT_BUST;
        else if (dealerHand.isBust())
            result = RES_SPLIT_WIN;
        else if (splitHand.isBlackjack() && dealerHand.isBlackjack())
            result = RES_SPLIT_PUSH;
        else if (splitHand.isBlackjack())
            result = RES_SPLIT_BLACKJACK;
        else if (dealerVal == playerVal)
            result = RES_SPLIT_PUSH;
        else if (playerVal >= dealerVal)
            result = RES_SPLIT_WIN;
        else
            result = RES_SPLIT_LOSS;
        enterState(result);
    }

    /**
     * Advances the hands' animations and triggers automatic transitions when they complete.
     */
    public final void update() {
        // All three hands advance before the state logic, so the isIdle and isAnimating checks
        // below see this frame's progress.
        dealerHand.tick();
        splitHand.tick();
        playerHand.tick();
        if (state == ST_BET_SELECT || state == ST_PLAYER_TURN) {
            if (!playerHand.isAnimating())
                display.refresh();
            highlightHand("player");
        }
        else if (state == ST_INSURANCE) {
            display.refresh();
            playerHand.setStage((short)3);
        }
        else if (state == ST_SPLIT_TURN) {
            if (!splitHand.isAnimating())
                display.refresh();
            highlightHand("split");
        }
        else if ((state & ST_HAND_RESULT) == ST_HAND_RESULT) {
            if (!playerHand.isAnimating()) {
                // Once the hand stops animating it is brought to stage 3 if not there yet; on
                // later updates the button bar is refreshed.
                if (playerHand.stage == 3)
                    display.refresh();
                else
                    playerHand.setStage((short)3);
            }
            highlightHand("player");
        }
        else if ((state & ST_SPLIT_RESULT) == ST_SPLIT_RESULT) {
            if (!splitHand.isAnimating())
                display.refresh();
            highlightHand("split");
        }
        else if (state == ST_SPLIT_DONE) {
            if (!playerHand.isAnimating()) {
                playerHand.setSpacing(8);
                enterState(ST_PLAYER_TURN);
            }
        }
        else if (state == ST_SPLIT_BUST_PAUSE) {
            // Post-decrement: from 20 this waits 20 updates and acts on the 21st; the two pauses
            // below work the same way.
            if (autoPlayCounter-- <= 0)
                finishPlayerTurn();
        }
        else if (state == ST_BUST_PAUSE) {
            if (autoPlayCounter-- <= 0)
                stand();
        }
        else if (state == ST_INSURANCE_PAID) {
            if (autoPlayCounter-- <= 0)
                enterState(ST_PLAYER_TURN);
        }
        else if (state == ST_SPLIT_DEAL || state == ST_SPLIT_HIT) {
            // Short-circuit: actionCounter counts down only while splitHand is idle. From 18 the
            // check first passes at -1, after 19 idle updates, and leaves it at -2, so later split
            // hits pass at once.
            if (splitHand.isIdle() && actionCounter-- < 0) {
                splitHand.computeValue();
                MessageBox.print(
                    Texts.get(157,
                    new String[] { splitHand.getValue() + "" }));
                // A split hand that can take more cards goes to ST_SPLIT_TURN; a bust pauses
                // first; otherwise, blackjack or not, play passes straight to the original hand.
                if (splitHand.canHit())
                    enterState(ST_SPLIT_TURN);
                else if (splitHand.isBust()) {
                    MessageBox.print(Texts.get(121));
                    autoPlayCounter = 20;
                    enterState(ST_SPLIT_BUST_PAUSE);
                }
                else if (splitHand.isBlackjack())
                    finishPlayerTurn();
                else
                    finishPlayerTurn();
            }
        }
        else if (state == ST_DEALER_STAND) {
            if (!dealerHand.isIdle())
                return;
            dealerHand.computeValue();
            int dealerDisplay = dealerHand.getValue();
            // A value of 0 falls back to shownValue() for the message.
            if (dealerDisplay == 0)
                dealerDisplay = dealerHand.shownValue();
            MessageBox.setLine(25);
            MessageBox.print(
                Texts.get(41, new String[] { dealerDisplay + "" }));
            // Re-entering ST_DEALER_STAND draws another card; the countdown below starts only once
            // the dealer stops drawing.
            if (dealerHand.canHit()) {
                enterState(ST_DEALER_STAND);
                return;
            }
            // From 20 this returns on 21 updates and resolves on the 22nd; only reset() sets the
            // counter back, so the wait happens once per round.
            if (dealerCountdown-- >= 0)
                return;
            resolvePlayerOutcome();
        }
        else if (state == ST_DEALT || state == ST_HIT_ACTION) {
            // Evaluation waits until both the player's and the dealer's cards have stopped moving.
            if (!playerHand.isIdle() || !dealerHand.isIdle())
                return;
            playerHand.computeValue();
            MessageBox.print(Texts.get(156,
                new String[] { playerHand.getValue() +"" }));
            // Insurance is offered when dealerHand.showsAce() is true, it has not been offered
            // this round and credits cover half the bet; because insured stays set, a later hit
            // returning here skips the offer.
            boolean canInsure = (dealerHand.showsAce()) && (!insured) && (canAffordInsurance());
            if (canInsure) {
                enterState(ST_INSURANCE);
                return;
            }
            if (playerHand.canHit()) {
                enterState(ST_PLAYER_TURN);
                return;
            }
            if (playerHand.isBust()) {
                // Original hand bust while the split hand still stands: the loss is recorded here
                // instead of through RES_BUST, so the round goes on to the dealer through
                // ST_BUST_PAUSE and stand() and the split hand still gets settled.
                if (!splitHand.isBust() && playerHand.split) {
                    MessageBox.setLine(0);
                    playerHand.payOut(0);
                    MessageBox.print(Texts.get(148) + "!");
                    playerHand.result = 2;
                    dealerHand.result = 1;
                    
                    playerHand.setStage((short)3);
                    autoPlayCounter = 20;
                    enterState(ST_BUST_PAUSE);
                    return;
                }
                enterState(RES_BUST);
                return;
            }
            if (playerHand.isBlackjack()) {
                resolvePlayerOutcome();
                return;
            }
            // Neither able to hit, bust nor blackjack: the hand stands automatically.
            stand();
            return;
        }
    }

    /**
     * Draws a marker 10 pixels left of the named hand, only when the round has a split. Callers
     * pass the literals "player" and "split"; any other string marks the split hand. The marker
     * sits half an image height less 4 below the hand's y: for an image 40 tall, y + 16.
     */
    private void highlightHand(String which) {
        if (!playerHand.split)
            return;
        Hand target;
        int x;
        if (which == "player") {
            x = playerHand.x - 10;
            target = playerHand;
        }
        else {
            x = splitHand.x - 10;
            target = splitHand;
        }
        int y =target.y + ((Graphics.imageHeight(5) / 2) - 4);
        
        Graphics.drawMarker(x,y);
    }

    // -------------------------------------------------------------------------
    // Player actions
    // -------------------------------------------------------------------------

    private void dealSplitCard() {
        enterState(ST_SPLIT_HIT);
    }


    /**
     * Ends play of the split hand: stats gathered on splitHand are copied back to playerHand and
     * its total is printed before ST_SPLIT_DONE passes play to the original hand.
     */
    private void finishPlayerTurn() {
    	playerHand.computeValue();
        playerHand.sharedStat1 = splitHand.sharedStat1;
        playerHand.sharedStat2 = splitHand.sharedStat2;
        MessageBox.print(Texts.get(156, new String[] { playerHand.getValue() + "" }));
        enterState(ST_SPLIT_DONE);
    }
    /** Draws an additional card (standard hit action). */
    private void hit() {
        enterState(ST_HIT_ACTION);
    }

    /** Stands on the current hand — dealer draws. */
    private void stand() {
        enterState(ST_DEALER_STAND);
    }

    /**
     * Moves a stake from playerHand's credits into totalWager: betting 10 from 100 credits leaves
     * 90 and totalWager 10; a double adds 10 more, so a win then pays 40.
     */
    private void addToWager(int amount) {
    	playerHand.credits -= amount;
        totalWager += amount;
    }

    private boolean canAffordInsurance() {
        // Half the bet with integer division: a bet of 25 needs 12 credits.
        if (playerHand.credits >= (playerHand.bet / 2))
            return true;
        return false;
    }

    /** Records the player's insurance wager (half of the bet). */
    private void takeInsurance() {
        // Integer division rounds down, so a bet of 5 stakes 2.
        playerHand.insurance = (playerHand.bet / 2);
        playerHand.credits -= playerHand.insurance;
    }

    /** Pays out insurance if the dealer has blackjack. */
    private void settleInsurance() {
        // Settled at once when bought, against dealerHand.isBlackjack() at that moment: a dealer
        // blackjack returns twice the insurance (24 for 12); otherwise the message names the
        // amount, which takeInsurance already deducted.
        if (playerHand.insurance > 0) {
            MessageBox.setLine(0);
            if (dealerHand.isBlackjack()) {
                MessageBox.print(Texts.get(73,
                    new String[] { 2 * playerHand.insurance + "" }));
                playerHand.credits +=  (2 * playerHand.insurance);
            }
            else
                MessageBox.print(Texts.get(72,
                    new String[] { playerHand.insurance + "" }));
        }
    }

    /**
     * Adds a second stake equal to the bet to totalWager and draws one card through ST_HIT_ACTION.
     */
    private void doubleDownHand() {
    	addToWager(playerHand.bet);
        playerHand.doubled = true;
        enterState(ST_HIT_ACTION);
    }

    /**
     * The extra stake goes into both totalWager and splitHand.bet, so subtracting splitHand.bet
     * after settlement leaves just the original stake: bet 10, split 20, doubled split 30, settled
     * 10. Credits are copied since addToWager deducts from playerHand.
     */
    private void doubleDownSplitHand() {
    	addToWager(playerHand.bet);
        splitHand.bet += playerHand.bet;
        splitHand.doubled = true;
        splitHand.credits = playerHand.credits;
        enterState(ST_SPLIT_HIT);
    }


    /**
     * Adds the split hand's stake, moves the last card of playerHand over to splitHand and deals
     * one new card to each hand; ST_SPLIT_DEAL is entered before the cards move.
     */
    private void splitPair() {
    	addToWager(playerHand.bet);
        splitHand.bet = playerHand.bet;
        playerHand.split = true;
		splitHand.credits = playerHand.credits;
		// An unsettled split hand makes the showdown resolve it first.
		splitHand.settled = false;
		enterState(ST_SPLIT_DEAL);
		Card srcPos = playerHand.removeLastCard();
		splitHand.animateTo(srcPos, srcPos.posX, srcPos.posY,
				playerHand.x, splitHand.y);
		playerHand.dealCard(6);
		splitHand.dealCard(6);
    }

    /**
     * True only when key is the character code of targetDigit and display.buttonCount() is at
     * least targetDigit, so digit keys beyond the offered buttons are ignored.
     */
    private boolean matchesDigit(int key, int targetDigit) {
        if (display.buttonCount() < targetDigit) return false;
        if (targetDigit == 1) { if (key == '1') return true; return false; }
        if (targetDigit == 2) { if (key == '2') return true; return false; }
        if (targetDigit == 3) { if (key == '3') return true; return false; }
        if (targetDigit == 4) { if (key == '4') return true; return false; }
        if (targetDigit == 5) { if (key == '5') return true; return false; }
        if (targetDigit == 6) { if (key == '6') return true; return false; }
        if (targetDigit == 7) { if (key == '7') return true; return false; }
        if (targetDigit == 8) { if (key == '8') return true; return false; }
        if (targetDigit == 9) { if (key == '9') return true; return false; }
        if (targetDigit == 0) { if (key == '0') return true; return false; }
        return false;
    }

    /**
     * Maps 0 to 9 to the character codes '0' to '9' so a cursor position can be replayed through
     * handleKey; other values give -1.
     */
    private static int digitToKeyCode(int digit) {
        if (digit == 1) return '1';
        if (digit == 2) return '2';
        if (digit == 3) return '3';
        if (digit == 4) return '4';
        if (digit == 5) return '5';
        if (digit == 6) return '6';
        if (digit == 7) return '7';
        if (digit == 8) return '8';
        if (digit == 9) return '9';
        if (digit == 0) return '0';
        return -1;
    }

    /**
     * Main key handler. Digit keys pick a button directly; -2 and -1 move the
     * menu cursor and -5 activates the button under it.
     */
    public final void handleKey(int key) {
        if (state == ST_BET_SELECT) {
            int bet = 0;
            System.out.println(this.matchesDigit(key, 5));
            // Digits 1 to 5 stake 5, 10, 25, 50 and 100, matching the credit thresholds in
            // computeButtonMask.
            if (matchesDigit(key, 1)) {
                addToWager(5);
                playerHand.bet = 5;
                bet = 1;
            } else if (matchesDigit(key, 2)) {
                addToWager(10);
                playerHand.bet = 10;
                bet = 1;
            } else if (matchesDigit(key, 3)) {
                addToWager(25);
                playerHand.bet = 25;
                bet = 1;
            } else if (matchesDigit(key, 4)) {
                addToWager(50);
                playerHand.bet = 50;
                bet = 1;
            } else if (matchesDigit(key, 5)) {
                addToWager(100);
                playerHand.bet = 100;
                bet = 1;
            } else if (key == -2) {
                // The cursor runs from 1 to buttonCount and wraps at both ends.
                if (MenuCursor.get() < display.buttonCount())
                	MenuCursor.set(MenuCursor.get() + 1);
                else
                	MenuCursor.set(1);
            } else if (key == -1) {
                if (MenuCursor.get() <= 1)
                	MenuCursor.set(display.buttonCount());
                else
                	MenuCursor.set(MenuCursor.get() - 1);
            } else if (key == -5) {
            	// Select replays the cursor's position as a digit key, then returns the cursor to
            	// the first button.
            	handleKey(digitToKeyCode(MenuCursor.get()));
            	MenuCursor.set(1);
            }
            if (bet != 0) {
                // Place bet → deal cards.
                enterState(ST_DEALT);
            }
            return;
        }
        // Keys are ignored while the first cards are dealt; the other transient states fall
        // through to the final check and are ignored there.
        if (state == ST_DEALT)
            return;
        if (state == ST_INSURANCE) {
            int highlightIdx = 0;
            if (matchesDigit(key, 1)) {
                // Buying insurance stakes and settles it at once, then pauses 20 updates in
                // ST_INSURANCE_PAID before the player's turn; declining goes straight to the turn.
                takeInsurance();
                autoPlayCounter = 20;
                settleInsurance();
                enterState(ST_INSURANCE_PAID);
                return;
            } else if (matchesDigit(key, 2)) {
                enterState(ST_PLAYER_TURN);
                return;
            } else if (key == -2) {
                if (MenuCursor.get() >= display.buttonCount())
                    highlightIdx = 1;
                else
                	highlightIdx = MenuCursor.get() + 1;
            } else if (key == -1) {
                if (MenuCursor.get() <= 1)
                	highlightIdx = display.buttonCount();
                else
                	highlightIdx = MenuCursor.get() - 1;
            } else if (key == -5) {
                int k = digitToKeyCode(MenuCursor.get());
                handleKey(k);
                highlightIdx =  1;
            } else {
                return;
            }
            	// Only cursor moves and select reach here; the cursor takes the new position, or 1
            	// after select.
            	MenuCursor.set(highlightIdx);
            return;
        }
        if (state == ST_PLAYER_TURN) {
            int highlightIdx = 0;
            if (matchesDigit(key, 1)) {
                hit();
                return;
            } else if (matchesDigit(key, 2)) {
                stand();
                return;
            } else if (matchesDigit(key, 3)) {
                // Keys 3 and 4 run whichever of split or double the display placed at that
                // position; if neither is there the key does nothing.
                if (display.splitPosition == 3) {
                    splitPair();
                    return;
                }
                if (display.doublePosition == 3) {
                    doubleDownHand();
                    return;
                }
                return;
            } else if (matchesDigit(key, 4)) {
                if (display.splitPosition == 4) {
                    splitPair();
                    return;
                }
                if (display.doublePosition == 4) {
                    doubleDownHand();
                    return;
                }
                return;
            } else if (key == -2) {
                if (MenuCursor.get() >= display.buttonCount())
                    highlightIdx = 1;
                else
                	highlightIdx = MenuCursor.get() + 1;
            } else if (key == -1) {
                if (MenuCursor.get() <= 1)
                	highlightIdx = display.buttonCount();
                else
                	highlightIdx = MenuCursor.get() - 1;
            } else if (key == -5) {
                int k = digitToKeyCode(MenuCursor.get());
                handleKey(k);
                highlightIdx =  1;
            } else {
                return;
            }
            	MenuCursor.set(highlightIdx);
            return;
        }
        if (state == ST_SPLIT_TURN) {
            int highlightIdx = 0;
            if (matchesDigit(key, 1)) {
                dealSplitCard();
                return;
            } else if (matchesDigit(key, 2)) {
                finishPlayerTurn();
                return;
            } else if (matchesDigit(key, 3)) {
                // Key 3 doubles the split hand; matchesDigit accepts it only when the display has
                // at least three buttons.
                doubleDownSplitHand();
                return;
            } else if (key == -2) {
                if (MenuCursor.get() < display.buttonCount())
                    highlightIdx = MenuCursor.get() + 1;
                else
                	highlightIdx = 1;
            } else if (key == -1) {
                if (MenuCursor.get() <= 1)
                	highlightIdx = display.buttonCount();
                else
                	highlightIdx = MenuCursor.get() - 1;
            } else if (key == -5) {
                int k = digitToKeyCode(MenuCursor.get());
                handleKey(k);
                highlightIdx =  1;
            } else {
                return;
            }
            	MenuCursor.set(highlightIdx);
            return;
        }
        if ((state & ST_HAND_RESULT) == ST_HAND_RESULT) {
            int highlightIdx = 0;
            // '1' starts the next round through reset() and '2' leaves to the casino menu; both
            // are compared directly, without matchesDigit.
            if (key == '1') {
                reset();
                return;
            } else if (key == '2') {
                CasinoMIDlet.exitToMenu();
                return;
            } else if (key == -2) {
                if (MenuCursor.get() < display.buttonCount())
                    highlightIdx = MenuCursor.get() + 1;
                else
                	highlightIdx = 1;
            } else if (key == -1) {
                if (MenuCursor.get() <= 1)
                	highlightIdx = display.buttonCount();
                else
                	highlightIdx = MenuCursor.get() - 1;
            } else if (key == -5) {
                int k = digitToKeyCode(MenuCursor.get());
                handleKey(k);
                highlightIdx =  1;
            } else {
                return;
            }
            	MenuCursor.set(highlightIdx);
            return;
        }
        // From here only split-hand results take keys; any other state ignores them.
        if ((state & ST_SPLIT_RESULT) != ST_SPLIT_RESULT)
            return;
        int highlightIdx = 0;
        if (key == '1') {
            // Split hand settled; go on to resolve the original hand.
            splitHand.settled = true;
            // The split stake leaves totalWager so the original hand's payout, such as 2 ×
            // totalWager on a win, counts only its own stake.
            totalWager -= splitHand.bet;
            playerHand.setStage((short)2);
            // Copies splitHand.credits, as left by the split settlement, onto playerHand before
            // the original hand is resolved.
            switchToSplitHand();
            resolvePlayerOutcome();
            return;
        } else if (key == -2) {
            if (MenuCursor.get() < display.buttonCount())
                highlightIdx = MenuCursor.get() + 1;
            else
            	highlightIdx = 1;
        } else if (key == -1) {
            if (MenuCursor.get() <= 1)
            	highlightIdx = display.buttonCount();
            else
            	highlightIdx = MenuCursor.get() - 1;
        } else if (key == -5) {
            int k = digitToKeyCode(MenuCursor.get());
            handleKey(k);
            highlightIdx =  1;
        } else {
            return;
        }

        MenuCursor.set(highlightIdx);
    }
}
