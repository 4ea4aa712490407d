/*
 * Tracks the credits loaded from setting 253 and the current bet, and pays out a settled hand
 * according to its PokerHand rank code.
 */
package com.nokia.mid.appl.casino.videopoker;

import com.nokia.mid.appl.casino.common.SettingsStore;
import com.nokia.mid.appl.casino.common.SoundPlayer;

///////////////////////////////////////////////////////////////////////////
final class Wager 
{
	public Wager() { credits = SettingsStore.getValue( (short) 253 ); bet = 0; }
	public int credits, bet;

	public final void paint()
	{
		GraphicsUtil.drawNumber( this.credits - this.bet, 19, 265 );		
		GraphicsUtil.drawNumber( this.bet, 124, 265 );
	}

	public final void increaseBet()
	{
		// Bets step from 1 to 5 and then wrap to 0; they also wrap once they go above the credits,
		// so with 3 credits a bet of 3 steps to 0.
		if (this.credits > this.bet - 1)
		{
			++this.bet;
			if (this.bet == 6 || this.bet == this.credits + 1)
				{ this.bet = 0; }
		}
	}

	public final void maxBet()
	{
		this.bet = (this.credits >= 5 ? 5 : this.credits);
	}

	static
	{
		int[] payout = {0, 0, 0, 250, 50, 7, 5, 20, 4, 2, 1, 0, 0, 0, 3 };
	}

	public final int settleBet( int key )
	{
		int lastBet = this.bet;
		// The stake is taken first and bet times the multiplier is added back; for example, a bet
		// of 3 on code 57 costs 3 and returns 21.
		this.credits -= this.bet;
		int result = 0;
		if (key == 113) { result = 250; }
		if (key == 125) { result = 50; }
		if (key ==  57) { result = 7; }
		if (key ==  54) { result = 5; }
		if (key ==  56) { result = 20; }
		if (key == 124) { result = 4; }
		if (key == 131) { result = 2; }
		if (key ==  62) { result = 1; }
		if (key == 127) { result = 3; }
		this.credits += this.bet * result;
		this.bet = 0;
		if (result > 0) 
			{ SoundPlayer.getInstance().playSound( 2 ); }
		else
			{ SoundPlayer.getInstance().playSound( 1 ); }
		// A five-coin royal adds 3750 to the 1250 already credited and reports 5000.
		if (lastBet == 5 && key == 113 ) { this.credits += 3750; return 5000; }
		return lastBet * result;
	}


}
