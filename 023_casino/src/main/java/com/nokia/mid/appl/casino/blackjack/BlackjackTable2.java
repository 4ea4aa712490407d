/*
 * Runs one blackjack round as a state machine over three hands: the player's, the dealer's and a
 * split hand that is used only after a split. changeState performs the entry actions of a state,
 * such as dealing cards, paying out, announcing or handing the active role between hands. It then
 * stores the state and rebuilds the option view for states that wait on the player. update, called
 * once per tick, animates the hands and moves on when cards have settled or a countdown runs out,
 * and handleKey turns key presses into bets and choices. Every stake goes into the static pot, and
 * each outcome pays back a multiple of that pot.
 */
package com.nokia.mid.appl.casino.blackjack;

import com.nokia.mid.appl.casino.Messages;
import com.nokia.mid.appl.casino.common.CasinoMIDlet;
import com.nokia.mid.appl.casino.common.NumberedTile;
import com.nokia.mid.appl.casino.common.SoundPlayer;

/*
 * States 0..12 are the steps of a round. States with bit 1024 set are the
 * outcomes of the primary hand, states with bit 2048 set those of the split
 * hand.
 */
public final class BlackjackTable2
{

    /**
     * Static, so it is shared by every table. placeBet adds each stake to it, including double and
     * split stakes, and outcomes return 0, 1, 2 or 3 times it. Example: bet 10, then double, gives
     * a pot of 20, and a win pays 40.
     */
    public static int pot = 0;
    /**
     * Countdown used in states 5 and 6 before the split hand is judged. Entering 5 sets it to 18,
     * and it only drops on ticks when the split hand's cards are done.
     */
    private int delay = 0;
    /**
     * Shared countdown for the timed states 9, 10 and 12. It is set to 20 before entry, and
     * because the test decrements after comparing, the state fires on the 21st update, leaving the
     * counter at -1.
     */
    private int waitTicks = 0;
    public int state = 0;
    /**
     * Set when the insurance offer (state 11) is entered and checked before offering it again, so
     * insurance is offered at most once per round. Only resetRound clears it.
     */
    public boolean doubled = false;
    /**
     * Ticks the dealer's final total stays on show before resolveSplit runs. Only resetRound
     * restores it, so it is consumed once per round.
     */
    private int dealerWait = 20;

    /**
     * Replaced by changeState only for states that take input (0, 2, 7, 11 and the outcome
     * states). Every other state keeps the previous view.
     */
    public BlackjackView view;
    private BlackjackGame playerHand = null;
    private BlackjackGame dealerHand = null;
    private BlackjackGame splitHand = null;

    /**
     * The arguments are taken as player, dealer and split hand in that order. The round is reset
     * at once, so a new table opens in the betting state 0.
     */
    public BlackjackTable2(BlackjackGame hand1, BlackjackGame hand2,
                           BlackjackGame hand3)
    {
        playerHand = hand1;
        dealerHand = hand2;
        splitHand = hand3;
        this.resetRound();
    }

    /**
     * Starts a new round. It empties the pot, restores both countdowns, clears the insurance
     * marker, resets all three hands and the deck, and re-enters state 0 so the bet options are
     * rebuilt from the current chips.
     */
    private void resetRound()
    {
        pot = 0;
        dealerWait = 20;
        delay = 0;
        doubled = false;
        playerHand.reset();
        dealerHand.reset();
        splitHand.reset();
        // The split hand starts settled, which is the condition swapToPrimary checks before it
        // hands the active role to the split hand.
        splitHand.isSettled = true;
        playerHand.phase = 0;
        dealerHand.phase = 0;
        BlackjackHand.resetDeck();
        changeState(0);
    }

    /**
     * Despite its name, this makes splitHand the unsettled, active hand and playerHand the settled
     * one. It carries chips and cursor position across. If the split hand is already unsettled it
     * does nothing, so repeated calls are harmless.
     */
    private void swapToPrimary()
    {
        if (!splitHand.isSettled)
        {
            return;
        }
        splitHand.isSettled = false;
        playerHand.isSettled = true;
        splitHand.chips = playerHand.chips;
        splitHand.curX = playerHand.curX;
        splitHand.curY = playerHand.curY;
    }

    /**
     * Mirror of swapToPrimary: it makes playerHand active again and copies chips and cursor back
     * from splitHand. It is skipped when playerHand is already unsettled.
     */
    private void swapToSplit()
    {
        if (!playerHand.isSettled)
        {
            return;
        }
        playerHand.isSettled = false;
        splitHand.isSettled = true;
        playerHand.chips = splitHand.chips;
        playerHand.curX = splitHand.curX;
        playerHand.curY = splitHand.curY;
    }

    /**
     * Entry actions run first, then the new state is stored, and the view is rebuilt only for
     * input states. setDisplay reads the stored state, so the assignment must come before it.
     */
    private void changeState(int newState)
    {
        switch (newState)
        {
          case 0:
              // With fewer than 5 chips even the smallest bet is out of reach. The message is
              // shown, but the state is still entered, and setDisplay then enables no bet tier.
              if (playerHand.chips < 5)
              {
                  Announcer.showMessage((short) 8);
              }
              playerHand.setState((short) 3);
              break;
          case 1:
              // Deals four cards alternately to player, dealer, player, dealer. Each value is
              // passed straight to the hand method.
              playerHand.addHand(0);
              dealerHand.addSplitHand(6);
              playerHand.addHand(24);
              dealerHand.addHand(38);
              playerHand.setState((short) 2);
              break;
          case 4:
              // If a split hand holds cards, it is reactivated before the dealer draws. update
              // re-enters state 4 whenever the dealer should draw, so each entry deals exactly one
              // more dealer card.
              if (splitHand.hands.size() > 0)
              {
                  splitHand.setState((short) 2);
                  swapToPrimary();
              }
              playerHand.setState((short) 2);
              dealerHand.dealCard(12);
              break;
          case 8:
              // Returns the active role from the split hand to the player's hand. update then
              // waits until the hand stops moving before offering choices again.
              swapToSplit();
              playerHand.setState((short) 2);
              break;
          case 3:
              // One card per entry. Both a plain hit and doubleBetPlayer come through here.
              playerHand.addHand(6);
              playerHand.setState((short) 2);
              break;
          case 5:
              // The split hand becomes the active one and takes over the player's cursor position.
              // The 18-tick delay makes update pause before judging the split hand.
              delay = 18;
              splitHand.isSettled = false;
              playerHand.isSettled = true;
              splitHand.curX = playerHand.curX;
              splitHand.curY = playerHand.curY;
              splitHand.setState((short) 2);
              playerHand.setState((short) 2);
              break;
          case 6:
              // Draws one card into the split hand. Both doubleDown and doubleSplit come here.
              splitHand.addHand(6);
              splitHand.setState((short) 3);
              break;
          case 2:
              playerHand.isSettled = false;
              splitHand.isSettled = true;
              playerHand.setState((short) 3);
              break;
          case 7:
              splitHand.setState((short) 3);
              break;
          // Every outcome case follows one pattern: clear the announcer duration, call payOut with
          // a multiple of the pot, announce, play a sound, set phase values and put the hand into
          // state 3. Losses and busts pay 0, pushes pay pot, wins pay 2 * pot, and a primary
          // blackjack pays 3 * pot.
          case 1029:
              Announcer.setDuration(0);
              playerHand.payOut(0);
              Announcer.show(Messages.getString(148) + "!");
              SoundPlayer.getInstance().playSound(1);
              playerHand.phase = 2;
              dealerHand.phase = 1;
              playerHand.setState((short) 3);
              break;
          case 2049:
              Announcer.setDuration(0);
              playerHand.payOut(0);
              Announcer.show(Messages.getString(121) + "!");
              SoundPlayer.getInstance().playSound(1);
              splitHand.phase = 2;
              dealerHand.phase = 1;
              splitHand.setState((short) 3);
              break;
          case 1030:
              Announcer.setDuration(0);
              Announcer.show(Messages.getString(40) + "!");
              SoundPlayer.getInstance().playSound(3);
              playerHand.payOut(2 * pot);
              playerHand.phase = 1;
              dealerHand.phase = 2;
              playerHand.setState((short) 3);
              break;
          case 1031:
              Announcer.setDuration(0);
              playerHand.payOut(2 * pot);
              Announcer.show(Messages.getString(159) + "!");
              SoundPlayer.getInstance().playSound(3);
              playerHand.phase = 1;
              dealerHand.phase = 2;
              playerHand.setState((short) 3);
              break;
          case 2053:
          case 2050:
              Announcer.setDuration(0);
              // A split blackjack (2053) shares this branch with 2050, so it pays 2 * pot rather
              // than the 3 * pot of 1034. Split outcomes also pay through playerHand.
              playerHand.payOut(2 * pot);
              Announcer.show(Messages.getString(122) + "!");
              SoundPlayer.getInstance().playSound(3);
              splitHand.phase = 1;
              dealerHand.phase = 2;
              splitHand.setState((short) 3);
              break;
          case 1033:
              Announcer.setDuration(0);
              playerHand.payOut(pot);
              Announcer.show(Messages.getString(108));
              playerHand.phase = 0;
              playerHand.setState((short) 3);
              break;
          case 2052:
              Announcer.setDuration(0);
              playerHand.payOut(pot);
              Announcer.show(Messages.getString(120));
              splitHand.phase = 0;
              splitHand.setState((short) 3);
              break;
          case 1034:
              Announcer.setDuration(0);
              // Example: a bet of 10 puts 10 in the pot, and a blackjack hands back 30.
              playerHand.payOut(3 * pot);
              Announcer.show(Messages.getString(22) + "!");
              SoundPlayer.getInstance().playSound(4);
              playerHand.phase = 0;
              playerHand.setState((short) 3);
              break;
          case 1032:
              Announcer.setDuration(0);
              playerHand.payOut(0);
              Announcer.show(Messages.getMessage(42,
                                                 new String[]
                                                 {
                                                 String.valueOf(dealerHand.
                  getBestValue())}));
              SoundPlayer.getInstance().playSound(1);
              playerHand.phase = 2;
              dealerHand.phase = 0;
              playerHand.setState((short) 3);
              break;
          case 2051:
              Announcer.setDuration(0);
              playerHand.payOut(0);
              Announcer.show(Messages.getMessage(43,
                                                 new String[]
                                                 {
                                                 String.valueOf(dealerHand.
                  getBestValue())}));
              SoundPlayer.getInstance().playSound(1);
              splitHand.phase = 2;
              dealerHand.phase = 0;
              splitHand.setState((short) 3);
              break;
          default:
              break;
        }
        state = newState;
        // Entering the insurance offer marks the round, so update will not offer insurance a
        // second time.
        if (newState == 11)
        {
            doubled = true;
        }
        else if (newState != 0 && newState != 2 && newState != 7 &&
                 (newState & 1024) != 1024 && (newState & 2048) != 2048)
        {
            return;
        }
        // The view is placed relative to the player's hand position.
        view = new BlackjackView(playerHand.xDouble + 70,
                                 playerHand.yDouble + 33);
        setDisplay();
    }

    /**
     * Builds a bit mask of the options the view should show for the current state and hands it to
     * the view.
     */
    private void setDisplay()
    {
        // In state 0, each tier the chips cover adds one bit, matching the bets 5, 10, 25, 50 and
        // 100 in handleKey. Example: 30 chips gives 1 | 2 | 4 = 7.
        int displayFlags = 0;
        switch (state)
        {
          case 0:
              if (playerHand.chips >= 5)
              {
                  displayFlags = 1;
              }
              if (playerHand.chips >= 10)
              {
                  displayFlags |= 2;
              }
              if (playerHand.chips >= 25)
              {
                  displayFlags |= 4;
              }
              if (playerHand.chips >= 50)
              {
                  displayFlags |= 8;
              }
              if (playerHand.chips >= 100)
              {
                  displayFlags |= 16;
              }
              break;
          case 2:
              // Two options are always offered in this state, while split (512) and double (2048)
              // depend on the hand.
              displayFlags |= 32;
              displayFlags |= 64;
              {
                  if (playerHand.canSplit())
                  {
                      displayFlags |= 512;
                  }
                  if (playerHand.canDouble())
                  {
                      displayFlags |= 2048;
                  }
              }
              break;
          case 11:
              displayFlags |= 4096;
              displayFlags |= 8192;
              break;
          case 7:
              displayFlags |= 32;
              displayFlags |= 64;
              {
                  if (splitHand.canDouble())
                  {
                      displayFlags |= 2048;
                  }
              }
              break;
          default:
              // Outcomes of the primary hand offer 256, plus 128 only when at least 5 chips remain
              // for another bet. Split outcomes offer a single option.
              if ((state & 1024) == 1024)
              {
                  displayFlags |= 256;
                  if (playerHand.chips >= 5)
                  {
                      displayFlags |= 128;
                  }
              }
              else if ((state & 2048) == 2048)
              {
                  displayFlags |= 1024;
              }
              break;
        }
        view.setFlags(displayFlags);
    }

    /**
     * Until canHit is set on the split hand, the split hand is settled first. The tests run in
     * order: a shared blackjack is a push before a player blackjack wins, and player bust is
     * tested before dealer bust, so a busted hand loses whatever the dealer draws. Equality is
     * tested before >=, so 1031 is reached only when the player is strictly ahead.
     */
    private void resolveSplit()
    {
        // splitPair clears canHit. The split-outcome key handler sets it again before calling back
        // here, so the second call reaches the primary-hand tests below.
        if (!splitHand.canHit)
        {
            evaluateSplitOutcome();
            return;
        }
        int dealerValue = dealerHand.getBestValue();
        int playerValue = playerHand.getBestValue();
        if (playerHand.isBlackjack() && dealerHand.isBlackjack())
        {
            changeState(1033);
            return;
        }
        if (playerHand.isBlackjack())
        {
            changeState(1034);
            return;
        }
        if (playerHand.isBust())
        {
            changeState(1029);
            return;
        }
        if (dealerHand.isBust())
        {
            changeState(1030);
            return;
        }
        if (dealerValue == playerValue)
        {
            changeState(1033);
            return;
        }
        if (playerValue >= dealerValue)
        {
            changeState(1031);
            return;
        }
        changeState(1032);
    }

    /**
     * The split hand's own bust is tested first here too, so it gets 2049 whatever the dealer
     * draws.
     */
    private void evaluateSplitOutcome()
    {
        int dealerValue = dealerHand.getBestValue();
        int playerValue = splitHand.getBestValue();
        if (splitHand.isBust())
        {
            changeState(2049);
            return;
        }
        // The dealer bust is tested before the blackjack tests, so a dealer bust gives 2050 even
        // when the split hand holds a blackjack.
        if (dealerHand.isBust())
        {
            changeState(2050);
            return;
        }
        if (splitHand.isBlackjack() && dealerHand.isBlackjack())
        {
            changeState(2052);
        }
        else if (splitHand.isBlackjack())
        {
            changeState(2053);
        }
        else if (dealerValue == playerValue)
        {
            changeState(2052);
        }
        else if (playerValue >= dealerValue)
        {
            changeState(2050);
        }
        else
        {
            changeState(2051);
        }
    }

    /**
     * Per-tick driver. Waiting states poll here until animation or a countdown finishes, then move
     * on through changeState or the helpers.
     */
    public final void update()
    {
        // All hands animate first, so isMoving and allHandsDone reflect this tick's position.
        dealerHand.update();
        splitHand.update();
        playerHand.update();
        if (state == 0 || state == 2)
        {
            // The cursor is hidden once the hand stops moving. showCursor then places it again,
            // but only after a split (isFinished).
            if (!playerHand.isMoving())
            {
                view.hideCursor();
            }
            showCursor("player");
        }
        else if (state == 11)
        {
            // While insurance is offered, the player's hand is held in state 3 every tick.
            view.hideCursor();
            playerHand.setState((short) 3);
        }
        else if (state == 7)
        {
            if (!splitHand.isMoving())
            {
                view.hideCursor();
            }
            showCursor("split");
        }
        else if ((state & 1024) == 1024)
        {
            if (!playerHand.isMoving())
            {
                // After the outcome, the hand is put into state 3 once it stops moving, and the
                // cursor is hidden on the following tick.
                if (playerHand.state == 3)
                {
                    view.hideCursor();
                }
                else
                {
                    playerHand.setState((short) 3);
                }
            }
            showCursor("player");
        }
        else if ((state & 2048) == 2048)
        {
            if (!splitHand.isMoving())
            {
                view.hideCursor();
            }
            showCursor("split");
        }
        else if (state == 1 || state == 3)
        {
            // Nothing happens until every dealt card of both player and dealer has finished.
            if (!playerHand.allHandsDone() || !dealerHand.allHandsDone())
            {
                return;
            }
            playerHand.recalcValues();
            Announcer.show(Messages.getMessage(156,
                                               new String[]
                                               {
                                               String.valueOf(playerHand.
                getBestValue())}));
            // Insurance is offered only when the dealer shows an ace, it has not been offered yet
            // and the player can pay half the bet.
            if (dealerHand.hasAceUp() && !doubled && canAffordInsurance())
            {
                changeState(11);
                return;
            }
            if (playerHand.shouldHit())
            {
                changeState(2);
            }
            else if (playerHand.isBust())
            {
                // Without a split, or when the split hand is bust too, the round ends at once with
                // 1029. Otherwise the bust is announced and paid out here, and after 20 ticks
                // state 10 lets the dealer play for the split hand.
                if (splitHand.isBust() || !playerHand.isFinished)
                {
                    changeState(1029);
                    return;
                }
                Announcer.setDuration(0);
                playerHand.payOut(0);
                Announcer.show(Messages.getString(148) + "!");
                playerHand.phase = 2;
                dealerHand.phase = 1;
                playerHand.setState((short) 3);
                waitTicks = 20;
                changeState(10);
            }
            else if (!playerHand.isBlackjack())
            {
                // A hand that is neither bust nor blackjack hands over to the dealer.
                stand();
            }
            else
            {
                // A blackjack skips the dealer's draw and is judged right away.
                resolveSplit();
            }
        }
        else if (state == 8)
        {
            // Once the hand has finished moving back, choices for the primary hand are offered
            // again after a short hand delay.
            if (!playerHand.isMoving())
            {
                playerHand.setDelay(8);
                changeState(2);
            }
        }
        else if (state == 9)
        {
            if (waitTicks-- <= 0)
            {
                finishSplit();
            }
        }
        else if (state == 10)
        {
            if (waitTicks-- <= 0)
            {
                stand();
            }
        }
        else if (state == 12)
        {
            if (waitTicks-- <= 0)
            {
                changeState(2);
            }
        }
        else if (state == 5 || state == 6)
        {
            // The && means delay only counts down while the split hand is done. Entering from 5
            // with 18 fires on the 20th such tick and leaves delay at -2, so a later entry through
            // 6 fires at once.
            if (splitHand.allHandsDone() && delay-- < 0)
            {
                splitHand.recalcValues();
                Announcer.show(Messages.getMessage(157,
                                                   new String[]
                                                   {
                                                   String.valueOf(splitHand.
                    getBestValue())}));
                if (splitHand.shouldHit())
                {
                    changeState(7);
                }
                else if (splitHand.isBust())
                {
                    // A bust split hand is announced and held for 20 ticks in state 9, then
                    // finishSplit returns to the primary hand.
                    Announcer.show(Messages.getString(121));
                    waitTicks = 20;
                    changeState(9);
                }
                else if (splitHand.isBlackjack())
                {
                    // A blackjack and an ordinary total take the same path back to the primary
                    // hand.
                    finishSplit();
                }
                else
                {
                    finishSplit();
                }
            }
        }
        else if (state == 4)
        {
            if (!dealerHand.allHandsDone())
            {
                return;
            }
            dealerHand.recalcValues();
            int dValue = dealerHand.getBestValue();
            // A best value of 0 falls back to the lowest value, so a number is always shown.
            if (dValue == 0)
            {
                dValue = dealerHand.getLowestValue();
            }
            Announcer.setDuration(25);
            Announcer.show(Messages.getMessage(41,
                                               new String[]
                                               {
                                               String.valueOf(dValue)}));
            // Each draw goes through changeState(4), which deals one card. The round is only
            // judged after the dealer stops and dealerWait has run out (on the 22nd tick from 20).
            if (dealerHand.shouldHit())
            {
                changeState(4);
            }
            else if (dealerWait-- < 0)
            {
                resolveSplit();
            }
        }
    }

    /**
     * Places the shared cursor to the left of one hand, vertically centred on its first line of
     * text. It does nothing before a split has happened.
     */
    private void showCursor(String target)
    {
        if (playerHand.isFinished == false)
        {
            return;
        }
        int cursorX;
        int cursorY;
        // This compares references. Callers pass the literal "player" or "split", and anything
        // other than the "player" literal selects the split hand.
        if (target == "player")
        {
            cursorX = playerHand.baseX - 10;
            cursorY = playerHand.baseY + BlackjackRenderer.fontHeight(5) / 2 -
                4;
        }
        else
        {
            cursorX = splitHand.baseX - 10;
            cursorY = splitHand.baseY + BlackjackRenderer.fontHeight(5) / 2 -
                4;
        }
        BlackjackRenderer.placeCursor(cursorX, cursorY);
    }

    /**
     * Draws one more card into the split hand through state 6 without adding a stake.
     */
    private void doubleDown()
    {
        changeState(6);
    }

    /**
     * Ends play on the split hand. The cursor moves back to the player's hand, the player's total
     * is announced, and state 8 waits for the hand to settle before offering choices.
     */
    private void finishSplit()
    {
        playerHand.recalcValues();
        playerHand.curX = splitHand.curX;
        playerHand.curY = splitHand.curY;
        Announcer.show(Messages.getMessage(156,
                                           new String[]
                                           {
                                           String.valueOf(playerHand.
            getBestValue())}));
        changeState(8);
    }

    private void hit()
    {
        changeState(3);
    }

    /**
     * Starts the dealer's turn. State 4 deals a card on entry and update keeps drawing while the
     * dealer should.
     */
    private void stand()
    {
        changeState(4);
    }

    /**
     * Moves chips from the player into the shared pot. No balance check is made here; the bet
     * options offered are filtered by the chip tiers in setDisplay.
     */
    private void placeBet(int amount)
    {
        playerHand.chips -= amount;
        pot += amount;
    }

    /**
     * Integer halving: a bet of 25 needs only 12 chips.
     */
    private boolean canAffordInsurance()
    {
        if (playerHand.chips >= playerHand.bet / 2)
        {
            return true;
        }
        return false;
    }

    /**
     * Takes half the bet from the chips. Example: a bet of 25 costs 12.
     */
    private void takeInsurance()
    {
        playerHand.insurance = playerHand.bet / 2;
        playerHand.chips -= playerHand.insurance;
    }

    /**
     * Settles insurance at once against the dealer's current cards. On a dealer blackjack, twice
     * the stake comes back (12 paid returns 24). Otherwise the lost stake is only announced.
     */
    private void payInsurance()
    {
        if (playerHand.insurance > 0)
        {
            Announcer.setDuration(0);
            if (dealerHand.isBlackjack())
            {
                Announcer.show(Messages.getMessage(73,
                                                   new String[]
                                                   {
                                                   String.valueOf(2 *
                    playerHand.insurance)}));
                playerHand.chips += 2 * playerHand.insurance;
                return;
            }
            Announcer.show(Messages.getMessage(72,
                                               new String[]
                                               {
                                               String.valueOf(playerHand.
                insurance)}));
        }
    }

    /**
     * Adds a second stake equal to the bet, locks the hand and deals exactly one card through
     * state 3.
     */
    private void doubleBetPlayer()
    {
        placeBet(playerHand.bet);
        playerHand.isLocked = true;
        changeState(3);
    }

    /**
     * Same as doubleBetPlayer but for the split hand. The new chip count is copied across because
     * splitHand keeps its own chips field.
     */
    private void doubleSplit()
    {
        placeBet(playerHand.bet);
        splitHand.isLocked = true;
        splitHand.chips = playerHand.chips;
        changeState(6);
    }

    /**
     * Stakes a second bet and marks that a split exists (isFinished, which enables showCursor and
     * changes bust handling in update). Clearing canHit makes resolveSplit judge the split hand
     * first.
     */
    private void splitPair()
    {
        placeBet(playerHand.bet);
        playerHand.isFinished = true;
        splitHand.chips = playerHand.chips;
        splitHand.canHit = false;
        // Entering state 5 first moves the active role and cursor to the split hand. Then the top
        // card moves over and each hand gets one new card.
        changeState(5);
        BlackjackHand splitCard = playerHand.popHand();
        splitHand.attachHand(splitCard, splitCard.x, splitCard.y,
                             playerHand.baseX, splitHand.baseY);
        playerHand.addHand(6);
        splitHand.addHand(6);
    }

    /**
     * A digit counts only if the current menu has at least that many options (getMaxBet). Then it
     * must be the character code of that digit. Numbers outside 0 to 9 never match.
     */
    private boolean isDigitKey(int keyCode, int number)
    {
        if (view.getMaxBet() < number)
        {
            return false;
        }
        if (number == 1)
        {
            if (keyCode == '1')
            {
                return true;
            }
            return false;
        }
        if (number == 2)
        {
            if (keyCode == '2')
            {
                return true;
            }
            return false;
        }
        if (number == 3)
        {
            if (keyCode == '3')
            {
                return true;
            }
            return false;
        }
        if (number == 4)
        {
            if (keyCode == '4')
            {
                return true;
            }
            return false;
        }
        if (number == 5)
        {
            if (keyCode == '5')
            {
                return true;
            }
            return false;
        }
        if (number == 6)
        {
            if (keyCode == '6')
            {
                return true;
            }
            return false;
        }
        if (number == 7)
        {
            if (keyCode == '7')
            {
                return true;
            }
            return false;
        }
        if (number == 8)
        {
            if (keyCode == '8')
            {
                return true;
            }
            return false;
        }
        if (number == 9)
        {
            if (keyCode == '9')
            {
                return true;
            }
            return false;
        }
        if (number == 0)
        {
            if (keyCode == '0')
            {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Inverse of isDigitKey's mapping, used to replay a menu selection as a digit key. Anything
     * outside 0 to 9 gives -1.
     */
    private static int digitToKey(int number)
    {
        if (number == 1)
        {
            return '1';
        }
        if (number == 2)
        {
            return '2';
        }
        if (number == 3)
        {
            return '3';
        }
        if (number == 4)
        {
            return '4';
        }
        if (number == 5)
        {
            return '5';
        }
        if (number == 6)
        {
            return '6';
        }
        if (number == 7)
        {
            return '7';
        }
        if (number == 8)
        {
            return '8';
        }
        if (number == 9)
        {
            return '9';
        }
        if (number == 0)
        {
            return '0';
        }
        return -1;
    }

    // Keys -2 and -1 step through the numbered options, -5 picks the selected one.
    public final void handleKey(int keyCode)
    {
        // In state 0, digits 1 to 5 bet 5, 10, 25, 50 or 100, and only a placed bet moves to
        // dealing.
        if (state == 0)
        {
            System.out.println(isDigitKey(keyCode, 5));
            boolean betPlaced = false;
            if (isDigitKey(keyCode, 1))
            {
                placeBet(5);
                playerHand.bet = 5;
                betPlaced = true;
            }
            else if (isDigitKey(keyCode, 2))
            {
                placeBet(10);
                playerHand.bet = 10;
                betPlaced = true;
            }
            else if (isDigitKey(keyCode, 3))
            {
                placeBet(25);
                playerHand.bet = 25;
                betPlaced = true;
            }
            else if (isDigitKey(keyCode, 4))
            {
                placeBet(50);
                playerHand.bet = 50;
                betPlaced = true;
            }
            else if (isDigitKey(keyCode, 5))
            {
                placeBet(100);
                playerHand.bet = 100;
                betPlaced = true;
            }
            else if (keyCode == -2)
            {
                int id;
                if (NumberedTile.getCurrentId() < view.getMaxBet())
                {
                    id = NumberedTile.getCurrentId() + 1;
                }
                else
                {
                    id = 1;
                }
                NumberedTile.setCurrentId(id);
            }
            else if (keyCode == -1)
            {
                int id;
                if (NumberedTile.getCurrentId() <= 1)
                {
                    id = view.getMaxBet();
                }
                else
                {
                    id = NumberedTile.getCurrentId() - 1;
                }
                NumberedTile.setCurrentId(id);
            }
            else if (keyCode == -5)
            {
                // Selecting replays the highlighted number as a digit key. The recursive call
                // changes state itself, and betPlaced stays false here, so dealing is not started
                // twice. The highlight then returns to 1.
                handleKey(digitToKey(NumberedTile.getCurrentId()));
                NumberedTile.setCurrentId(1);
            }
            if (betPlaced)
            {
                changeState(1);
            }
        }
        else if (state == 1)
        {
            // Keys are ignored while the first cards are dealt. States 3, 4, 5, 6, 8, 9, 10 and 12
            // match no branch and ignore keys too.
            return;
        }
        else if (state == 11)
        {
            // Key 1 buys and settles insurance, then waits 20 ticks in state 12 before choices
            // open. Key 2 declines and opens them at once.
            if (isDigitKey(keyCode, 1))
            {
                takeInsurance();
                waitTicks = 20;
                payInsurance();
                changeState(12);
            }
            else if (isDigitKey(keyCode, 2))
            {
                changeState(2);
            }
            else
            {
                int id;
                if (keyCode == -2)
                {
                    if (NumberedTile.getCurrentId() >= view.getMaxBet())
                    {
                        id = 1;
                    }
                    else
                    {
                        id = NumberedTile.getCurrentId() + 1;
                    }
                }
                else if (keyCode == -1)
                {
                    if (NumberedTile.getCurrentId() <= 1)
                    {
                        id = view.getMaxBet();
                    }
                    else
                    {
                        id = NumberedTile.getCurrentId() - 1;
                    }
                }
                else if (keyCode == -5)
                {
                    handleKey(digitToKey(NumberedTile.getCurrentId()));
                    id = 1;
                }
                else
                {
                    return;
                }
                NumberedTile.setCurrentId(id);
            }
        }
        else if (state == 2)
        {
            if (isDigitKey(keyCode, 1))
            {
                hit();
            }
            else if (isDigitKey(keyCode, 2))
            {
                stand();
            }
            else if (isDigitKey(keyCode, 3))
            {
                // Keys 3 and 4 act according to the option numbers the view assigned to split and
                // double, so their meaning follows the menu layout.
                if (view.splitOption == 3)
                {
                    splitPair();
                }
                else if (view.doubleOption == 3)
                {
                    doubleBetPlayer();
                }
            }
            else if (isDigitKey(keyCode, 4))
            {
                if (view.splitOption == 4)
                {
                    splitPair();
                }
                else if (view.doubleOption == 4)
                {
                    doubleBetPlayer();
                }
            }
            else
            {
                int id;
                if (keyCode == -2)
                {
                    if (NumberedTile.getCurrentId() >= view.getMaxBet())
                    {
                        id = 1;
                    }
                    else
                    {
                        id = NumberedTile.getCurrentId() + 1;
                    }
                }
                else if (keyCode == -1)
                {
                    if (NumberedTile.getCurrentId() <= 1)
                    {
                        id = view.getMaxBet();
                    }
                    else
                    {
                        id = NumberedTile.getCurrentId() - 1;
                    }
                }
                else if (keyCode == -5)
                {
                    handleKey(digitToKey(NumberedTile.getCurrentId()));
                    id = 1;
                }
                else
                {
                    return;
                }
                NumberedTile.setCurrentId(id);
            }
        }
        else if (state == 7)
        {
            // On the split hand: 1 draws a card, 2 stands and returns to the primary hand, and 3
            // doubles.
            if (isDigitKey(keyCode, 1))
            {
                doubleDown();
            }
            else if (isDigitKey(keyCode, 2))
            {
                finishSplit();
            }
            else if (isDigitKey(keyCode, 3))
            {
                doubleSplit();
            }
            else
            {
                int id;
                if (keyCode == -2)
                {
                    if (NumberedTile.getCurrentId() < view.getMaxBet())
                    {
                        id = NumberedTile.getCurrentId() + 1;
                    }
                    else
                    {
                        id = 1;
                    }
                }
                else if (keyCode == -1)
                {
                    if (NumberedTile.getCurrentId() <= 1)
                    {
                        id = view.getMaxBet();
                    }
                    else
                    {
                        id = NumberedTile.getCurrentId() - 1;
                    }
                }
                else if (keyCode == -5)
                {
                    handleKey(digitToKey(NumberedTile.getCurrentId()));
                    id = 1;
                }
                else
                {
                    return;
                }
                NumberedTile.setCurrentId(id);
            }
        }
        else if ((state & 1024) == 1024)
        {
            // Raw key codes are compared here, not isDigitKey, so these keys work whatever the
            // menu size. 1 starts a new round and 2 hands control back to the controller.
            if (keyCode == '1')
            {
                resetRound();
            }
            else if (keyCode == '2')
            {
                CasinoMIDlet.resetController();
            }
            else
            {
                int id;
                if (keyCode == -2)
                {
                    if (NumberedTile.getCurrentId() < view.getMaxBet())
                    {
                        id = NumberedTile.getCurrentId() + 1;
                    }
                    else
                    {
                        id = 1;
                    }
                }
                else if (keyCode == -1)
                {
                    if (NumberedTile.getCurrentId() <= 1)
                    {
                        id = view.getMaxBet();
                    }
                    else
                    {
                        id = NumberedTile.getCurrentId() - 1;
                    }
                }
                else if (keyCode == -5)
                {
                    handleKey(digitToKey(NumberedTile.getCurrentId()));
                    id = 1;
                }
                else
                {
                    return;
                }
                NumberedTile.setCurrentId(id);
            }
        }
        else if ((state & 2048) == 2048)
        {
            // Acknowledging the split outcome re-enables canHit and makes the player's hand
            // active. resolveSplit then judges the primary hand.
            if (keyCode == '1')
            {
                splitHand.canHit = true;
                playerHand.setState((short) 2);
                swapToSplit();
                resolveSplit();
            }
            else
            {
                int id;
                if (keyCode == -2)
                {
                    if (NumberedTile.getCurrentId() < view.getMaxBet())
                    {
                        id = NumberedTile.getCurrentId() + 1;
                    }
                    else
                    {
                        id = 1;
                    }
                }
                else if (keyCode == -1)
                {
                    if (NumberedTile.getCurrentId() <= 1)
                    {
                        id = view.getMaxBet();
                    }
                    else
                    {
                        id = NumberedTile.getCurrentId() - 1;
                    }
                }
                else if (keyCode == -5)
                {
                    handleKey(digitToKey(NumberedTile.getCurrentId()));
                    id = 1;
                }
                else
                {
                    return;
                }
                NumberedTile.setCurrentId(id);
            }
        }
    }

}
