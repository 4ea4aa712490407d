/*
 * Runs one blackjack round as an integer state machine. setState does each state's entry work
 * (dealing, paying out, showing a message) and rebuilds the key menu. updateRound is called each
 * tick: it advances the hand animations and moves on once they finish or a countdown runs out.
 * handleKey maps digit, arrow and select keys to the actions of the current state. Codes 0 to 12
 * are phases of play; codes with bit 0x400 are main-hand results and codes with bit 0x800 are
 * split-hand results. The stake lives in the static totalBet, which the painter reads, while the
 * main and split hands pass money, position and the registered flag back and forth.
 */
package com.nokia.mid.appl.casino.blackjack;

import com.nokia.mid.appl.casino.Localizer;
import com.nokia.mid.appl.casino.common.Seat;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Canvas;

/**
 * Game logic and state machine for Blackjack.
 * Manages the turn flow, bets, insurance, splits, and round resolution.
 */
public class BlackjackGame {

    /**
     * Shared by every instance and read directly by BlackjackPainter.paintHand. It holds the whole
     * round's stake: the first bet plus any double or split bet, less the split hand's stake
     * (splitHand.bet) once that hand is settled. reset() sets it back to 0.
     */
    public static int totalBet = 0;

    /**
     * Countdown in ticks before a split hand's total is read in states 5 and 6. Only entering
     * state 5 sets it (to 18), so later draws in state 6 find it below zero and do not wait.
     */
    private int dealerWait = 0;
    /**
     * Countdown for the pause states 9, 10 and 12. It is set to 20 just before one of them is
     * entered, and because updateRound tests actionDelay-- <= 0, each pause lasts 21 ticks (values
     * 20 down to 0).
     */
    private int actionDelay = 0;
    /**
     * Rebuilt by setState for every state that takes menu input. isDigitKey and the arrow keys use
     * its item count, and the player-turn keys read its markers.
     */
    public BetLabels actionMenu;
    public boolean dealerTurn = false;
    public boolean roundStarted = false;
    /**
     * Set on entering state 11 and cleared only by reset, so insurance is offered at most once per
     * round.
     */
    public boolean insuranceTaken = false;
    private Hand playerHand = null;
    private Hand dealerHand = null;
    /**
     * While a split is in progress, its playable flag is false, and that is what sends
     * resolveRound to resolveSplitRound.
     */
    private Hand splitHand = null;
    /**
     * Current state code, in the ranges described above. Only setState writes it.
     */
    public int state = 0;
    /**
     * Ticks the dealer's final total stays on screen in state 4 before the round is resolved. With
     * the post-decrement test against zero, a value of 20 waits 21 ticks and resolves on the 22nd.
     */
    private int holdTimer = 20;

    public BlackjackGame(Hand playerHand, Hand dealerHand, Hand splitHand) {
        this.playerHand = playerHand;
        this.dealerHand = dealerHand;
        this.splitHand = splitHand;
        // reset also enters state 0, so the betting menu exists before the first tick or key press
        // reads actionMenu.
        reset();
    }

    /** Reset the game for a new round. */
    public void reset() {
        // totalBet is static, so this clears the stake seen by every instance and by the painter.
        totalBet = 0;
        holdTimer = 20;
        dealerWait = 0;
        insuranceTaken = false;
        playerHand.reset();
        dealerHand.reset();
        splitHand.reset();
        // Leaves the split hand holding the registered flag, as state 2 also does;
        // switchToSplitHand acts only from this arrangement.
        splitHand.registered = true;
        playerHand.setSpeed((short) 0);
        dealerHand.setSpeed((short) 0);
        CardSprite.resetDeck();
        setState(0);
    }

    /**
     * If the split hand is registered, hand the flag over to the player hand
     * and copy the player hand's money and position into the split hand.
     */
    private void switchToSplitHand() {
        // A repeated call does nothing until switchToMainHand has flipped the flags back.
        if (!splitHand.registered) {
            return;
        }
        splitHand.registered = false;
        playerHand.registered = true;
        splitHand.money = playerHand.money;
        splitHand.curX = playerHand.curX;
        splitHand.curY = playerHand.curY;
    }

    /**
     * If the player hand is registered, hand the flag back to the split hand
     * and copy the split hand's money and position into the player hand.
     */
    private void switchToMainHand() {
        // Mirror of switchToSplitHand, so the balance moves from the split hand back to the main
        // hand.
        if (!playerHand.registered) {
            return;
        }
        playerHand.registered = false;
        splitHand.registered = true;
        playerHand.money = splitHand.money;
        playerHand.curX = splitHand.curX;
        playerHand.curY = splitHand.curY;
    }

    /**
     * Main state machine transitions.
     * @param newState the new state
     */
    public void setState(int newState) {
        // Handle per-state setup logic
        if (newState == 0) {
            // Waiting for bet
            if (playerHand.money < 5) {
                // With less than the smallest bet of 5, the table is moved to its state 8; the
                // game still records state 0 below.
                BlackjackTable.setState((short) 8);
            }
            playerHand.setMode((short) 3);
        } else if (newState == 1) {
            // Initial deal
            playerHand.addCard(0);
            // The dealer's first card goes through addSplitCard, unlike the other three cards of
            // the deal.
            dealerHand.addSplitCard(6);
            playerHand.addCard(24);
            dealerHand.addCard(38);
            playerHand.setMode((short) 2);
        } else if (newState == 4) {
            // Dealer draws
            if (splitHand.cards.size() > 0) {
                splitHand.setMode((short) 2);
                switchToSplitHand();
            }
            playerHand.setMode((short) 2);
            // Each entry into state 4 draws one dealer card; updateRound re-enters state 4 while
            // the dealer still wants a card.
            dealerHand.hit(12);
        } else if (newState == 8) {
            // Back to the main hand
            switchToMainHand();
            playerHand.setMode((short) 2);
        } else if (newState == 3) {
            // Player draws a card
            playerHand.addCard(6);
            playerHand.setMode((short) 2);
        } else if (newState == 5) {
            // Split
            dealerWait = 18;
            // The flags and position are set directly here instead of through switchToSplitHand.
            // Money is not copied here because splitHand() already copied it before entering this
            // state.
            splitHand.registered = false;
            playerHand.registered = true;
            splitHand.curX = playerHand.curX;
            splitHand.curY = playerHand.curY;
            splitHand.setMode((short) 2);
            playerHand.setMode((short) 2);
        } else if (newState == 6) {
            // Split hand draws a card
            splitHand.addCard(6);
            splitHand.setMode((short) 2);
        } else if (newState == 2) {
            // Player's turn
            playerHand.registered = false;
            splitHand.registered = true;
            playerHand.setMode((short) 3);
        } else if (newState == 7) {
            // Split hand's turn
            splitHand.setMode((short) 3);
        } else if (newState == 1029) {
            // Player busted, dealer wins
            BlackjackTable.setPauseFrames(0);
            playerHand.addMoney(0);
            BlackjackTable.showMessage(Localizer.getString(147) + "!");
            playerHand.setSpeed((short) 2);
            dealerHand.setSpeed((short) 1);
            playerHand.setMode((short) 3);
        } else if (newState == 2049) {
            // Split hand busted
            BlackjackTable.setPauseFrames(0);
            playerHand.addMoney(0);
            BlackjackTable.showMessage(Localizer.getString(120) + "!");
            splitHand.setSpeed((short) 2);
            dealerHand.setSpeed((short) 1);
            splitHand.setMode((short) 3);
        } else if (newState == 1030) {
            // Player wins (dealer busted)
            BlackjackTable.setPauseFrames(0);
            BlackjackTable.showMessage(Localizer.getString(40) + "!");
            // The stake plus equal winnings: a totalBet of 10 passes 20.
            playerHand.addMoney(2 * totalBet);
            playerHand.setSpeed((short) 1);
            dealerHand.setSpeed((short) 2);
            playerHand.setMode((short) 3);
        } else if (newState == 1031) {
            // Player wins with higher score
            BlackjackTable.setPauseFrames(0);
            playerHand.addMoney(2 * totalBet);
            BlackjackTable.showMessage(Localizer.getString(158) + "!");
            playerHand.setSpeed((short) 1);
            dealerHand.setSpeed((short) 2);
            playerHand.setMode((short) 3);
        } else if (newState == 2050 || newState == 2053) {
            // Split hand wins (a split natural too). Its result goes with the split hand's money,
            // which switchToMainHand hands back to the main hand.
            BlackjackTable.setPauseFrames(0);
            // Uses the split hand's own bet rather than totalBet, so a split bet of 10 passes 20
            // to the split hand.
            splitHand.addMoney(2 * splitHand.bet);
            BlackjackTable.showMessage(Localizer.getString(121) + "!");
            splitHand.setSpeed((short) 1);
            dealerHand.setSpeed((short) 2);
            splitHand.setMode((short) 3);
        } else if (newState == 1033) {
            // Push (tie)
            BlackjackTable.setPauseFrames(0);
            // Returns the stake only: a totalBet of 10 passes 10.
            playerHand.addMoney(totalBet);
            BlackjackTable.showMessage(Localizer.getString(107));
            playerHand.setSpeed((short) 0);
            playerHand.setMode((short) 3);
        } else if (newState == 2052) {
            // Split hand push
            BlackjackTable.setPauseFrames(0);
            // Returns the split stake only, so a split bet of 10 passes 10.
            splitHand.addMoney(splitHand.bet);
            BlackjackTable.showMessage(Localizer.getString(119));
            splitHand.setSpeed((short) 0);
            splitHand.setMode((short) 3);
        } else if (newState == 1034) {
            // Blackjack!
            BlackjackTable.setPauseFrames(0);
            // A natural passes 3 * totalBet, so a stake of 10 passes 30.
            playerHand.addMoney(3 * totalBet);
            BlackjackTable.showMessage(Localizer.getString(22) + "!");
            playerHand.setSpeed((short) 0);
            playerHand.setMode((short) 3);
        } else if (newState == 1032) {
            // Player loses
            BlackjackTable.setPauseFrames(0);
            playerHand.addMoney(0);
            // The loss message takes the dealer's best total as its argument.
            BlackjackTable.showMessage(Localizer.getString(42, new String[]{"" + dealerHand.bestTotal()}));
            playerHand.setSpeed((short) 2);
            dealerHand.setSpeed((short) 0);
            playerHand.setMode((short) 3);
        } else if (newState == 2051) {
            // Split hand loses
            BlackjackTable.setPauseFrames(0);
            playerHand.addMoney(0);
            BlackjackTable.showMessage(Localizer.getString(43, new String[]{"" + dealerHand.bestTotal()}));
            splitHand.setSpeed((short) 2);
            dealerHand.setSpeed((short) 0);
            splitHand.setMode((short) 3);
        }

        // Set before the menu is rebuilt below, because getButtonMask reads state.
        state = newState;

        // Update menu based on state
        if (newState == 0) {
            // The menu is anchored 70 pixels right of and 33 below the player hand's slot, and it
            // lists the actions that getButtonMask allows.
            actionMenu = new BetLabels(
                    playerHand.slotBX + 70,
                    playerHand.slotBY + 33);
            actionMenu.addLabelsForFlags(getButtonMask());
        } else if (newState == 11) {
            // Insurance counts as offered as soon as the prompt appears, whatever the answer.
            insuranceTaken = true;
            actionMenu = new BetLabels(
                    playerHand.slotBX + 70,
                    playerHand.slotBY + 33);
            actionMenu.addLabelsForFlags(getButtonMask());
        } else if (newState == 2 || newState == 7) {
            // Player turn or split turn
            actionMenu = new BetLabels(
                    playerHand.slotBX + 70,
                    playerHand.slotBY + 33);
            actionMenu.addLabelsForFlags(getButtonMask());
        } else if ((newState & 0x400) == 1024) {
            // Game over, new game prompt
            actionMenu = new BetLabels(
                    playerHand.slotBX + 70,
                    playerHand.slotBY + 33);
            actionMenu.addLabelsForFlags(getButtonMask());
        } else if ((newState & 0x800) == 2048) {
            // Split hand result
            actionMenu = new BetLabels(
                    playerHand.slotBX + 70,
                    playerHand.slotBY + 33);
            actionMenu.addLabelsForFlags(getButtonMask());
        }
    }

    /**
     * Compute button availability bitmask from current state and player money.
     * @return bitmask of available actions
     */
    public int getButtonMask() {
        // Bits 1, 2, 4, 8 and 16 stand for the bets 5, 10, 25, 50 and 100, and each is set when
        // money covers that bet. For example, money of 30 gives 1|2|4 = 7.
        if (state == 0) {
            // Betting: check money thresholds
            int mask = 0;
            if (playerHand.money >= 5) {
                mask = mask | 1;
            }
            if (playerHand.money >= 10) {
                mask = mask | 2;
            }
            if (playerHand.money >= 25) {
                mask = mask | 4;
            }
            if (playerHand.money >= 50) {
                mask = mask | 8;
            }
            if (playerHand.money >= 100) {
                mask = mask | 16;
            }
            return mask;
        }
        if (state == 2) {
            // Player turn
            int mask = 96;  // the two basic actions
            // The base mask 96 is 0x20|0x40. Split adds 0x200 and double adds 0x800 when the hand
            // allows them.
            if (playerHand.canSplit()) {
                mask |= 0x200;
            }
            if (playerHand.canDouble()) {
                mask |= 0x800;
            }
            return mask;
        }
        if (state == 11) {
            // Insurance: Yes + No
            return 12288;
        }
        if (state == 7) {
            // Split turn
            int mask = 96;  // the two basic actions
            // A split hand is never offered a further split, only a double.
            if (splitHand.canDouble()) {
                mask |= 0x800;
            }
            return mask;
        }
        if ((state & 0x400) == 1024) {
            // Game over
            if (playerHand.money < 5) {
                // With less than the minimum bet of 5, only bit 256 is offered; otherwise the mask
                // is 384 = 256|128.
                return 256;
            }
            return 384;
        }
        if ((state & 0x800) == 2048) {
            // Split hand result
            return 1024;
        }
        // Dealing, drawing and pause states get an empty mask.
        return 0;
    }

    /** Resolve the round after both dealer and player have finished. */
    public void resolveRound() {
        // playable is false from splitHand() until the split result is acknowledged in handleKey.
        // The first call after a split therefore settles the split hand, and the later call from
        // handleKey settles the main hand.
        if (!splitHand.playable) {
            resolveSplitRound();   // had a split, resolve that hand
            return;
        }
        int dealerTotal = dealerHand.bestTotal();
        int playerTotal = playerHand.bestTotal();

        // The order of these checks decides overlapping cases. In particular, two naturals push
        // before a single natural is paid.
        // A busted hand loses whatever the dealer draws.
        if (playerHand.isBust()) {
            setState(1029);
        } else if (dealerHand.isBust()) {
            setState(1030);
        } else if (playerHand.isNatural() && dealerHand.isNatural()) {
            setState(1033);
        } else if (playerHand.isNatural()) {
            setState(1034);
        } else if (dealerTotal == playerTotal) {
            setState(1033);
        } else if (playerTotal >= dealerTotal) {
            // Equal totals are handled just above, so >= acts as strictly higher here: 19 against
            // 18 wins, and 18 against 19 falls to the loss.
            setState(1031);
        } else {
            setState(1032);
        }
    }

    /** Resolve the split hand after the dealer has drawn. */
    public void resolveSplitRound() {
        // Uses the same order of checks as resolveRound, applied to the split hand and leading to
        // codes 2049 to 2053.
        int dealerTotal = dealerHand.bestTotal();
        int splitTotal = splitHand.bestTotal();

        if (splitHand.isBust()) {
            setState(2049);
        } else if (dealerHand.isBust()) {
            setState(2050);
        } else if (splitHand.isNatural() && dealerHand.isNatural()) {
            setState(2052);
        } else if (splitHand.isNatural()) {
            setState(2053);
        } else if (dealerTotal == splitTotal) {
            setState(2052);
        } else if (splitTotal >= dealerTotal) {
            setState(2050);
        } else {
            setState(2051);
        }
    }

    /** Tick the game state machine. */
    public void updateRound() {
        // All three hands advance their animation before the state is examined, so the isMoving
        // and allFinished tests below see this tick's positions.
        dealerHand.step();
        splitHand.step();
        playerHand.step();
        if (state == 0 || state == 2) {
            // Player turn: show turn indicator
            if (!playerHand.isMoving()) {
                // Menu items update only once the hand has stopped moving.
                actionMenu.updateItems();
            }
            drawTurnIndicator("player");
        } else if (state == 11) {
            // Insurance decision
            actionMenu.updateItems();
            playerHand.setMode((short) 3);
        } else if (state == 7) {
            // Split hand turn
            if (!splitHand.isMoving()) {
                actionMenu.updateItems();
            }
            drawTurnIndicator("split");
        } else if ((state & 0x400) == 1024) {
            // Game over turn indicator
            if (!playerHand.isMoving()) {
                // A result first puts the hand back into mode 3 if it is in any other mode; the
                // menu updates from the next still tick on.
                if (playerHand.mode == 3) {
                    actionMenu.updateItems();
                } else {
                    playerHand.setMode((short) 3);
                }
            }
            drawTurnIndicator("player");
        } else if ((state & 0x800) == 2048) {
            // Split hand result
            if (!splitHand.isMoving()) {
                actionMenu.updateItems();
            }
            drawTurnIndicator("split");
        } else if (state == 1 || state == 3) {
            // Deal complete: start player's turn
            if (playerHand.allFinished() && dealerHand.allFinished()) {
                // Totals are read only after both hands' card animations have finished.
                playerHand.computeValues();
                BlackjackTable.showMessage(Localizer.getString(155, new String[]{"" + playerHand.bestTotal()}));
                // Insurance is offered when the dealer's second card is an ace, it has not been
                // offered yet this round, and the player can pay half the bet.
                if (dealerHand.secondIsAce() && !insuranceTaken && canInsure()) {
                    setState(11);
                } else if (playerHand.wantsCard()) {
                    setState(2);
                } else if (playerHand.isBust()) {
                    // When playerHand.finished is set, as splitHand() does, and the split hand is
                    // not bust, the bust is settled here without entering a 0x400 result state.
                    // The dealer then draws after a 21-tick pause in state 10. In any other case
                    // the bust goes straight to 1029.
                    if (!splitHand.isBust() && playerHand.finished) {
                        BlackjackTable.setPauseFrames(0);
                        playerHand.addMoney(0);
                        BlackjackTable.showMessage(Localizer.getString(147) + "!");
                        playerHand.setSpeed((short) 2);
                        dealerHand.setSpeed((short) 1);
                        playerHand.setMode((short) 3);
                        actionDelay = 20;
                        setState(10);
                    } else {
                        setState(1029);
                    }
                } else if (playerHand.isNatural()) {
                    // A natural is resolved at once, and the dealer does not draw.
                    resolveRound();
                } else {
                    // Any other total ends the player's part, and hit() starts the dealer's draw
                    // in state 4.
                    hit();
                }
            }
        } else if (state == 8) {
            // Back on the main hand
            if (!playerHand.isMoving()) {
                // Once the main hand has slid back, it gets a delay of 8 and its turn resumes in
                // state 2.
                playerHand.setDelay(8);
                setState(2);
            }
        } else if (state == 9) {
            // Pause, then continue with the main hand
            if (actionDelay-- <= 0) {
                surrender();
            }
        } else if (state == 10) {
            // Pause, then let the dealer draw
            if (actionDelay-- <= 0) {
                hit();
            }
        } else if (state == 12) {
            // Insurance settled
            if (actionDelay-- <= 0) {
                setState(2);
            }
        } else if (state == 5 || state == 6) {
            // Split hand dealing complete
            if (splitHand.allFinished()) {
                if (dealerWait-- >= 0) {
                    return;  // delay for animation
                }
                splitHand.computeValues();
                BlackjackTable.showMessage(Localizer.getString(156, new String[]{"" + splitHand.bestTotal()}));
                if (splitHand.wantsCard()) {
                    setState(7);
                } else if (splitHand.isBust()) {
                    BlackjackTable.showMessage(Localizer.getString(120));
                    actionDelay = 20;
                    setState(9);
                } else if (splitHand.isNatural()) {
                    // A natural or a standing total both end the split hand's turn through
                    // surrender(), which returns play to the main hand.
                    surrender();
                } else {
                    surrender();
                }
            }
        } else if (state == 4) {
            // Dealer drawing
            if (dealerHand.allFinished()) {
                dealerHand.computeValues();
                int displayTotal = dealerHand.bestTotal();
                if (displayTotal == 0) {
                    displayTotal = dealerHand.lowestValue();
                }
                // Every dealer step sets a 12-frame table pause before showing the dealer's total.
                BlackjackTable.setPauseFrames(12);
                BlackjackTable.showMessage(Localizer.getString(41, new String[]{"" + displayTotal}));
                if (dealerHand.wantsCard()) {
                    setState(4);
                } else if (holdTimer-- < 0) {
                    resolveRound();
                }
            }
        }
    }

    /** Draw a blinking turn indicator in front of the active hand. */
    public void drawTurnIndicator(String who) {
        // The icon is drawn only while playerHand.finished is set, for either hand. who is
        // compared by reference; callers in this class pass the literal "player", which Java
        // interns, so it matches.
        if (playerHand.finished) {
            if (who == "player") {
                // The icon sits 10 pixels left of the hand's first card and is centred on the
                // height of image 5, less 4.
                BlackjackPainter.drawBlinkIcon(
                        playerHand.cardStartX - 10,
                        playerHand.cardStartY + BlackjackPainter.getImageHeight(5) / 2 - 4,
                        0);
            } else {
                BlackjackPainter.drawBlinkIcon(
                        splitHand.cardStartX - 10,
                        splitHand.cardStartY + BlackjackPainter.getImageHeight(5) / 2 - 4,
                        0);
            }
        }
    }

    /**
     * Enters state 6, which deals one more card to the split hand.
     */
    public void standSplit() {
        setState(6);
    }

    /**
     * Ends the split hand's turn. The main hand takes the split hand's position, its total is
     * shown, and state 8 moves money and flags back before the main turn resumes.
     */
    public void surrender() {
        playerHand.computeValues();
        playerHand.curX = splitHand.curX;
        playerHand.curY = splitHand.curY;
        BlackjackTable.showMessage(Localizer.getString(155, new String[]{"" + playerHand.bestTotal()}));
        setState(8);
    }

    /**
     * Enters state 3, which adds one card to the main hand and then re-evaluates it.
     */
    public void stand() {
        setState(3);
    }

    /**
     * Enters state 4, where the dealer draws.
     */
    public void hit() {
        setState(4);
    }

    /**
     * Moves amount from the main hand's money into the shared totalBet; it does not compare amount
     * with money itself.
     */
    public void placeBet(int amount) {
        playerHand.money -= amount;
        totalBet += amount;
    }

    /**
     * Insurance costs half the bet, rounded down by integer division, so a bet of 25 needs 12.
     */
    public boolean canInsure() {
        return playerHand.money >= playerHand.bet / 2;
    }

    public void placeInsurance() {
        // handIndex holds the insurance stake; paintHand shows it and settleInsurance pays from
        // it.
        playerHand.handIndex = playerHand.bet / 2;
        playerHand.money -= playerHand.handIndex;
    }

    public void settleInsurance() {
        // Nothing happens unless insurance was bought. A dealer natural adds twice the stake to
        // money (a stake of 12 adds 24); otherwise only message 72 is shown and money is
        // unchanged.
        if (playerHand.handIndex > 0) {
            BlackjackTable.setPauseFrames(0);
            if (dealerHand.isNatural()) {
                BlackjackTable.showMessage(Localizer.getString(73, new String[]{"" + 2 * playerHand.handIndex}));
                playerHand.money += 2 * playerHand.handIndex;
            } else {
                BlackjackTable.showMessage(Localizer.getString(72, new String[]{"" + playerHand.handIndex}));
            }
        }
    }

    /**
     * Adds a second bet equal to the first, so a totalBet of 10 becomes 20. It then locks the hand
     * and deals a card through state 3.
     */
    public void doubleDown() {
        placeBet(playerHand.bet);
        playerHand.locked = true;
        setState(3);
    }

    /**
     * Charges the main hand's bet again: totalBet and the split hand's bet both grow by
     * playerHand.bet. The split hand's money is synced before its card is dealt in state 6.
     */
    public void doubleSplit() {
        placeBet(playerHand.bet);
        splitHand.bet += playerHand.bet;
        splitHand.locked = true;
        splitHand.money = playerHand.money;
        setState(6);
    }

    /**
     * Places a second bet equal to the first and gives it to the split hand. It marks the round as
     * split with playable = false, moves the main hand's last card across, and deals one new card
     * to each hand.
     */
    public void splitHand() {
        placeBet(playerHand.bet);
        splitHand.bet = playerHand.bet;
        playerHand.finished = true;
        splitHand.money = playerHand.money;
        splitHand.playable = false;
        setState(5);
        CardSprite card = playerHand.removeLastCard();
        splitHand.placeCardAt(card, card.curX, card.curY, playerHand.cardStartX, splitHand.cardStartY);
        playerHand.addCard(6);
        splitHand.addCard(6);
    }

    /**
     * Check if a key corresponds to the nth menu item.
     * @param keyCode the key code
     * @param buttonIndex 1-based button index
     * @return true if the key matches that button
     */
    private boolean isDigitKey(int keyCode, int buttonIndex) {
        // A digit beyond the menu's item count is rejected, so only listed items react. Index 0
        // maps to KEY_NUM0.
        if (actionMenu.count() < buttonIndex) {
            return false;
        }
        if (buttonIndex == 1) {
            return keyCode == Canvas.KEY_NUM1;
        }
        if (buttonIndex == 2) {
            return keyCode == Canvas.KEY_NUM2;
        }
        if (buttonIndex == 3) {
            return keyCode == Canvas.KEY_NUM3;
        }
        if (buttonIndex == 4) {
            return keyCode == Canvas.KEY_NUM4;
        }
        if (buttonIndex == 5) {
            return keyCode == Canvas.KEY_NUM5;
        }
        if (buttonIndex == 6) {
            return keyCode == Canvas.KEY_NUM6;
        }
        if (buttonIndex == 7) {
            return keyCode == Canvas.KEY_NUM7;
        }
        if (buttonIndex == 8) {
            return keyCode == Canvas.KEY_NUM8;
        }
        if (buttonIndex == 9) {
            return keyCode == Canvas.KEY_NUM9;
        }
        if (buttonIndex == 0) {
            return keyCode == Canvas.KEY_NUM0;
        }
        return false;
    }

    /**
     * Returns the MIDP digit key codes, which equal the character codes of '0' to '9' (48 to 57).
     * Any other digit gives -1, which matches no key.
     */
    private int digitToKeyCode(int digit) {
        if (digit == 1) {
            return 49;
        }
        if (digit == 2) {
            return 50;
        }
        if (digit == 3) {
            return 51;
        }
        if (digit == 4) {
            return 52;
        }
        if (digit == 5) {
            return 53;
        }
        if (digit == 6) {
            return 54;
        }
        if (digit == 7) {
            return 55;
        }
        if (digit == 8) {
            return 56;
        }
        if (digit == 9) {
            return 57;
        }
        if (digit == 0) {
            return 48;
        }
        return -1;
    }

    /** Process a key press during the corresponding game state. */
    public void handleKey(int keyCode) {
        // handled is set only by the bet keys, and only then does betting move on to the deal.
        // Besides state 1, states 3 to 6, 8 to 10 and 12 have no branch below and ignore keys.
        boolean handled = false;
        if (state == 0) {
            // Betting state
            System.out.println(isDigitKey(keyCode, 5));
            // Digits 1 to 5 bet 5, 10, 25, 50 and 100, in the same order that getButtonMask sets
            // its bits. The amount is also stored as the hand's bet, which doubling, splitting and
            // insurance reuse.
            if (isDigitKey(keyCode, 1)) {
                placeBet(5);
                playerHand.bet = 5;
                handled = true;
            } else if (isDigitKey(keyCode, 2)) {
                placeBet(10);
                playerHand.bet = 10;
                handled = true;
            } else if (isDigitKey(keyCode, 3)) {
                placeBet(25);
                playerHand.bet = 25;
                handled = true;
            } else if (isDigitKey(keyCode, 4)) {
                placeBet(50);
                playerHand.bet = 50;
                handled = true;
            } else if (isDigitKey(keyCode, 5)) {
                placeBet(100);
                playerHand.bet = 100;
                handled = true;
            } else if (keyCode == FullCanvas.KEY_DOWN_ARROW) {
                if (Seat.getSelectedNumber() >= actionMenu.count()) {
                    Seat.setSelectedNumber(1);
                } else {
                    Seat.setSelectedNumber(Seat.getSelectedNumber() + 1);
                }
            } else if (keyCode == FullCanvas.KEY_UP_ARROW) {
                if (Seat.getSelectedNumber() <= 1) {
                    Seat.setSelectedNumber(actionMenu.count());
                } else {
                    Seat.setSelectedNumber(Seat.getSelectedNumber() - 1);
                }
            } else if (keyCode == FullCanvas.KEY_SOFTKEY3) {
                // The select soft key replays the highlighted item's number as a digit key through
                // a recursive call, and the highlight then returns to 1.
                handleKey(digitToKeyCode(Seat.getSelectedNumber()));
                Seat.setSelectedNumber(1);
            }
            if (handled) {
                setState(1);  // deal cards
            }
        } else if (state != 1) {
            // Input is ignored while the cards are dealt
            if (state == 11) {
                // Insurance
                if (isDigitKey(keyCode, 1)) {
                    // Yes buys insurance and settles it at once, then pauses in state 12; No goes
                    // straight to the player's turn.
                    placeInsurance();
                    actionDelay = 20;
                    settleInsurance();
                    setState(12);
                } else if (isDigitKey(keyCode, 2)) {
                    setState(2);
                } else if (keyCode == FullCanvas.KEY_DOWN_ARROW) {
                    if (Seat.getSelectedNumber() >= actionMenu.count()) {
                        Seat.setSelectedNumber(1);
                    } else {
                        Seat.setSelectedNumber(Seat.getSelectedNumber() + 1);
                    }
                } else if (keyCode == FullCanvas.KEY_UP_ARROW) {
                    if (Seat.getSelectedNumber() <= 1) {
                        Seat.setSelectedNumber(actionMenu.count());
                    } else {
                        Seat.setSelectedNumber(Seat.getSelectedNumber() - 1);
                    }
                } else if (keyCode == FullCanvas.KEY_SOFTKEY3) {
                    handleKey(digitToKeyCode(Seat.getSelectedNumber()));
                    Seat.setSelectedNumber(1);
                }
            } else if (state == 2) {
                // Player turn
                if (isDigitKey(keyCode, 1)) {
                    stand();
                } else if (isDigitKey(keyCode, 2)) {
                    hit();
                } else if (isDigitKey(keyCode, 3)) {
                    // Split and double are optional, so their menu positions vary. The menu's
                    // markers tell which of keys 3 and 4 each one occupies.
                    if (actionMenu.firstMarker == 3) {
                        splitHand();
                    } else if (actionMenu.secondMarker == 3) {
                        doubleDown();
                    }
                } else if (isDigitKey(keyCode, 4)) {
                    if (actionMenu.firstMarker == 4) {
                        splitHand();
                    } else if (actionMenu.secondMarker == 4) {
                        doubleDown();
                    }
                } else if (keyCode == FullCanvas.KEY_DOWN_ARROW) {
                    if (Seat.getSelectedNumber() >= actionMenu.count()) {
                        Seat.setSelectedNumber(1);
                    } else {
                        Seat.setSelectedNumber(Seat.getSelectedNumber() + 1);
                    }
                } else if (keyCode == FullCanvas.KEY_UP_ARROW) {
                    if (Seat.getSelectedNumber() <= 1) {
                        Seat.setSelectedNumber(actionMenu.count());
                    } else {
                        Seat.setSelectedNumber(Seat.getSelectedNumber() - 1);
                    }
                } else if (keyCode == FullCanvas.KEY_SOFTKEY3) {
                    handleKey(digitToKeyCode(Seat.getSelectedNumber()));
                    Seat.setSelectedNumber(1);
                }
            } else if (state == 7) {
                // Split turn
                if (isDigitKey(keyCode, 1)) {
                    // In the split turn, key 1 draws to the split hand, key 2 ends its turn
                    // through surrender(), and key 3 doubles it.
                    standSplit();
                } else if (isDigitKey(keyCode, 2)) {
                    surrender();
                } else if (isDigitKey(keyCode, 3)) {
                    doubleSplit();
                } else if (keyCode == FullCanvas.KEY_DOWN_ARROW) {
                    if (Seat.getSelectedNumber() >= actionMenu.count()) {
                        Seat.setSelectedNumber(1);
                    } else {
                        Seat.setSelectedNumber(Seat.getSelectedNumber() + 1);
                    }
                } else if (keyCode == FullCanvas.KEY_UP_ARROW) {
                    if (Seat.getSelectedNumber() <= 1) {
                        Seat.setSelectedNumber(actionMenu.count());
                    } else {
                        Seat.setSelectedNumber(Seat.getSelectedNumber() - 1);
                    }
                } else if (keyCode == FullCanvas.KEY_SOFTKEY3) {
                    handleKey(digitToKeyCode(Seat.getSelectedNumber()));
                    Seat.setSelectedNumber(1);
                }
            } else if ((state & 0x400) == 1024) {
                // Game over, new game prompt
                if (keyCode == Canvas.KEY_NUM1) {
                    // These keys test the digit codes directly rather than through isDigitKey. Key
                    // 1 starts a new round with reset(), and key 2 exits through the MIDlet.
                    reset();
                } else if (keyCode == Canvas.KEY_NUM2) {
                    BlackjackCanvas.midlet.exitGame();
                } else if (keyCode == FullCanvas.KEY_DOWN_ARROW) {
                    if (Seat.getSelectedNumber() >= actionMenu.count()) {
                        Seat.setSelectedNumber(1);
                    } else {
                        Seat.setSelectedNumber(Seat.getSelectedNumber() + 1);
                    }
                } else if (keyCode == FullCanvas.KEY_UP_ARROW) {
                    if (Seat.getSelectedNumber() <= 1) {
                        Seat.setSelectedNumber(actionMenu.count());
                    } else {
                        Seat.setSelectedNumber(Seat.getSelectedNumber() - 1);
                    }
                } else if (keyCode == FullCanvas.KEY_SOFTKEY3) {
                    handleKey(digitToKeyCode(Seat.getSelectedNumber()));
                    Seat.setSelectedNumber(1);
                }
            } else if ((state & 0x800) == 2048) {
                // Split hand result
                if (keyCode == Canvas.KEY_NUM1) {
                    // Acknowledging the split result ends the split. playable = true lets
                    // resolveRound evaluate the main hand, and the split stake leaves totalBet (20
                    // back to 10 after a split of 10). The main hand then takes back the balance.
                    splitHand.playable = true;
                    totalBet -= splitHand.bet;
                    playerHand.setMode((short) 2);
                    switchToMainHand();
                    resolveRound();
                } else if (keyCode == FullCanvas.KEY_DOWN_ARROW) {
                    if (Seat.getSelectedNumber() >= actionMenu.count()) {
                        Seat.setSelectedNumber(1);
                    } else {
                        Seat.setSelectedNumber(Seat.getSelectedNumber() + 1);
                    }
                } else if (keyCode == FullCanvas.KEY_UP_ARROW) {
                    if (Seat.getSelectedNumber() <= 1) {
                        Seat.setSelectedNumber(actionMenu.count());
                    } else {
                        Seat.setSelectedNumber(Seat.getSelectedNumber() - 1);
                    }
                } else if (keyCode == FullCanvas.KEY_SOFTKEY3) {
                    handleKey(digitToKeyCode(Seat.getSelectedNumber()));
                    Seat.setSelectedNumber(1);
                }
            }
        }
    }
}
