/*
 * Tracks the player's credits and the bet for one round. The constructor loads credits from
 * setting 253, and drawCredits shows the credits not yet staked beside the bet. increaseBet and
 * setMaxBet change the bet, and payOut settles it against a hand score from Hand, then clears it.
 */
package com.nokia.mid.appl.casino.videopoker;

import com.nokia.mid.appl.casino.common.SettingsStore;
import com.nokia.mid.appl.casino.common.SoundPlayer;

class BetManager
{

    public BetManager()
    {
        credits = SettingsStore.getSetting((short)253);
        betCount = 0;
    }

    public void drawCredits()
    {
        CardRenderer.drawNumber(credits - betCount, 19, 265);
        CardRenderer.drawNumber(betCount, 124, 265);
    }

    public void increaseBet()
    {
        // The bet steps up by one and wraps to 0 once it passes 5 or the credits. With 3 credits,
        // a bet of 3 becomes 4, which equals credits + 1, so it resets to 0.
        if(credits > betCount - 1)
        {
            betCount++;
            if(betCount == 6 || betCount == credits + 1)
                betCount = 0;
        }
    }

    public void setMaxBet()
    {
        if(credits >= 5)
            betCount = 5;
        else
            betCount = credits;
    }

    public int getBetCount()
    {
        return betCount;
    }

    public int payOut(int handScore)
    {
        int tmp = betCount;
        // The stake is taken off first and stake times multiplier is added back, so a bet of 3 on
        // score 123 nets 3 × 4 − 3 = 9.
        credits -= betCount;
        int multiplier = 0;
        if(handScore == 112)
            multiplier = 250;
        if(handScore == 124)
            multiplier = 50;
        if(handScore == 57)
            multiplier = 7;
        if(handScore == 54)
            multiplier = 5;
        if(handScore == 56)
            multiplier = 20;
        if(handScore == 123)
            multiplier = 4;
        if(handScore == 130)
            multiplier = 2;
        if(handScore == 63)
            multiplier = 1;
        if(handScore == 126)
            multiplier = 3;
        credits += betCount * multiplier;
        betCount = 0;
        if(multiplier > 0)
            SoundPlayer.playSound(2);
        else
            SoundPlayer.playSound(1);
        // A royal flush on the maximum bet pays 5000 in total.
        if(tmp == 5 && handScore == 112)
        {
            // 5 × 250 = 1250 was already credited above, so 3750 more brings the gain up to 5000.
            credits += 3750;
            return 5000;
        }
        return tmp * multiplier;
    }

    public int credits;
    public int betCount;
    public static final int payoutTable[] = {
        0, 0, 0, 250, 50, 7, 5, 20, 4, 2, 
        1, 0, 0, 0, 3
    };

}
