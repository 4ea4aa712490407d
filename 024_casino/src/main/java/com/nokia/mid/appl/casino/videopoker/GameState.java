/*
 * Runs a video poker round as a state machine kept in static fields that every instance shares.
 * update advances the slot effects and then calls the handler for state 1 (entry animation), 2
 * (betting), 3 (dealing and drawing), 5 (showing the result) or 4 (credits exhausted). render
 * draws the frame and counts frameTicks, and handleKey moves between states. step counts progress
 * within a state's handler.
 */
package com.nokia.mid.appl.casino.videopoker;

import com.nokia.mid.appl.casino.common.SettingsStore;
import com.nokia.mid.appl.casino.common.SoundPlayer;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Canvas;

class GameState
{

    public GameState(VideoPokerCanvas parent)
    {
        paused = false;
        frameTicks = 0;
        step = 0;
        state = 1;
        dealt = false;
        canvas = parent;
        slots = new CardSlots();
        message = new ScoreDisplay();
        bet = new BetManager();
        hand = new Hand();
    }

    public void update()
    {
        slots.tickSlots();
        if(state == 1)
            animateEntry();
        else
        if(state == 2)
            showDealPrompt();
        else
        if(state == 3)
            drawCards();
        else
        if(state == 5)
            showHandResult();
        else
        if(state == 4)
            pulseMessage();
    }

    public void pulseMessage()
    {
        // Alternates message 58 and message 11 every 8 ticks.
        step++;
        if(step == 8)
            message.messageCode = 58;
        else
        if(step == 16)
        {
            message.messageCode = 11;
            step = 0;
        }
    }

    public int getCredits()
    {
        return bet.credits;
    }

    public void showHandResult()
    {
        step++;
        // A hand worth 0 skips straight to the payout line at step 16. Otherwise step 8 names the
        // hand, step 16 shows the payout, and step 24 restarts the cycle.
        if(step == 8 && hand.getHandValue() == 0)
            step = 16;
        if(step == 8)
        {
            System.out.println((new StringBuffer()).append("HAND VALUE: ").append(hand.getHandValue()).toString());
            message.messageCode = hand.getHandValue();
        } else
        if(step == 16)
            message.messageCode = -3241;
        else
        if(step == 24)
        {
            message.messageCode = 11;
            step = 0;
        }
    }

    public void drawCards()
    {
        if(step == 0)
        {
            step++;
            for(int i = 1; i < 6; i++)
                slots.startSlotAnim(i, 30, i);

            slots.startSlotAnim(0, 20, 0);
            slots.startSlotAnim(6, 10, 0);
            message.messageCode = 70;
        } else
        if(step < 6)
        {
            // Steps 1 to 5 reveal one more card per tick. Step 6 waits until key 9 in handleKey
            // moves it to 7.
            if(step == 1)
                SoundPlayer.playSound(3);
            step++;
            hand.dealtCount++;
        } else
        if(step < 12 && step > 6)
        {
            // Steps 7 to 11 map hold slot step − 6 (1 to 5) onto card step − 7 (0 to 4), replacing
            // only the cards not held.
            if(!slots.isHeld(step - 6))
                hand.replaceCard(step - 7);
            step++;
        } else
        if(step == 12)
        {
            slots.releaseHolds();
            slots.resetSlot(6);
            state = 5;
            slots.startSlotAnim(0, 20, 0);
            step = 0;
            message.messageCode = 0;
            // Settles the bet against the final cards. The amount returned feeds the payout line
            // that ScoreDisplay shows.
            message.lastPayout = bet.payOut(hand.getHandValue());
        }
    }

    public void showDealPrompt()
    {
        // The dealt flag makes the deal run once. handleKey clears it when the bet falls back to 0
        // or a new round starts, so the next update redeals.
        if(!dealt)
        {
            hand.redeal();
            slots.resetAllSlots();
            slots.clearHolds();
            dealt = true;
            message.messageCode = 94;
            slots.startSlotAnim(7, 30, 4);
            slots.startSlotAnim(8, 30, 0);
            slots.startSlotAnim(0, 10, 0);
        }
    }

    public void animateEntry()
    {
        // frameTicks counts render calls, so these thresholds depend on render being called, not
        // update.
        if(step == 0 && frameTicks == 1)
            SoundPlayer.playSound(0);
        if(step == 0 && frameTicks >= 4)
        {
            // The staggered delays of 2 + i make the nine slots appear one after another, and
            // effect 40 later hides them again in turn.
            step++;
            for(int i = 0; i < 9; i++)
                slots.startSlotAnim(i, 50, 2 + i);

        }
        if(step == 1 && frameTicks >= 16)
        {
            step++;
            for(int i = 0; i < 9; i++)
                slots.startSlotAnim(i, 40, i);

        }
        if(step == 2 && frameTicks > 29)
        {
            state = 2;
            step = 0;
        }
    }

    public void render()
    {
        frameTicks++;
        CardRenderer.drawImageAt(0, 0, 0);
        slots.drawSlots();
        message.drawMessage();
        bet.drawCredits();
        hand.renderCards();
    }

    public void handleKey(int key)
    {
        System.out.println((new StringBuffer()).append("gamestate:").append(state).toString());
        if(state == 2)
        {
            switch(key)
            {
            case Canvas.KEY_NUM7: // '7'
            case Canvas.KEY_NUM8: // '8'
                SoundPlayer.playSound(1);
                slots.expandSlot(0);
                slots.startSlotAnim(6, 10, 0);
                // Key 7 raises the bet, wrapping to 0. Key 8 stakes the maximum and deals at once.
                if(key == Canvas.KEY_NUM7)
                {
                    bet.increaseBet();
                } else
                {
                    bet.setMaxBet();
                    slots.resetAllSlots();
                    message.messageCode = 0;
                    state = 3;
                    step = 0;
                }
                if(bet.betCount == 0)
                    dealt = false;
                break;

            case Canvas.KEY_NUM9: // '9'
                if(bet.betCount != 0)
                {
                    slots.resetAllSlots();
                    message.messageCode = 0;
                    state = 3;
                    step = 0;
                }
                break;
            }
        } else
        if(state == 3)
        {
            // Key codes 49 to 53 are the characters '1' to '5', so subtracting 48 gives hold slots
            // 1 to 5. The holds are only read during the replacement steps.
            if(key >= 49 && key <= 53)
                slots.toggleHold(key - 48);
            if(key == Canvas.KEY_NUM9 && hand.dealtCount == 5 && step == 6)
                step++;
        } else
        if(state == 5)
        {
            // Any key ends the result display. With no credits left, every slot blinks and state 4
            // waits for one more key.
            if(bet.credits == 0)
            {
                hand.dealtCount = 0;
                step = 0;
                state = 4;
                for(int i = 0; i < 9; i++)
                    slots.startSlotAnim(i, 20, i % 3);

            } else
            {
                state = 2;
                dealt = false;
            }
        } else
        if(state == 4)
        {
            // Removes these stored settings, then saves the remaining credits under setting 253
            // before returning to the menu.
            SettingsStore.removeSetting((short)31);
            SettingsStore.removeSetting((short)32);
            SettingsStore.removeSetting((short)33);
            SettingsStore.removeSetting((short)34);
            SettingsStore.removeSetting((short)10);
            for(short i = 11; i < 21; i++)
                SettingsStore.removeSetting(i);

            SettingsStore.putSetting((short)253, getCredits());
            SettingsStore.save();
            VideoPokerCanvas.returnToMenu2();
        }
        // This check runs after the state branches, so in states 4 and 5 the soft key also acts as
        // their any-key.
        if(key == FullCanvas.KEY_SOFTKEY2)
        {
            hand.dealtCount = 0;
            // Pausing hides every card by zeroing dealtCount and calls the canvas. Resuming in
            // state 3 restores the cards revealed so far: step − 1 during the reveal, or all 5
            // after it.
            if(!paused)
                canvas.setState(7);
            else
            if(state == 3)
                hand.dealtCount = step < 6 ? Math.max(step - 1, 0) : 5;
            else
            if(state == 2)
                hand.dealtCount = 0;
            paused = !paused;
        }
    }

    private static boolean dealt = false;
    public static boolean paused = false;
    public static int state = 1;
    static BetManager bet;
    private static int frameTicks = 0;
    private static int step = 0;
    private static CardSlots slots;
    private static ScoreDisplay message;
    private static Hand hand;
    private static VideoPokerCanvas canvas;

}
