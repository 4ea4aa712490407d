/*
 * Models one card sprite on top of Card. Once it is revealed and its delay has run out, it moves 2
 * px per axis per frame toward its target and draws its shadow and frame. It draws rank and suit
 * only when hardened is 1.
 */
package com.nokia.mid.appl.casino.blackjack;

import com.nokia.mid.appl.casino.common.Card;
import com.nokia.mid.appl.casino.common.GameUtil;

public final class BlackjackHand extends Card {
	int x;
	int y;
	int targetX;
	int targetY;
	int delay = 0;
	boolean forceVisible = false;

	public BlackjackHand(int posX, int posY) {
		setPosition(posX, posY);
	}

	public final void setPosition(int posX, int posY) {
		this.x = posX;
		this.y = posY;
		this.targetX = posX;
		this.targetY = posY;
		this.delay = 0;
	}

	public final void setDelay(int delay) {
		this.delay = delay;
	}

	public final void update() {
		int step;
		if (!super.revealed) {
			return;
		}
		// Post-decrement: a delay of 3 skips three frames and the card first moves on the fourth.
		if (this.delay-- > 0) {
			return;
		} else {
			// applyFade adjusts y before the step toward the target.
			this.y = super.applyFade(this.y);
			this.x = GameUtil.stepToward(this.x, this.targetX, step = 2);
			this.y = GameUtil.stepToward(this.y, this.targetY, step);
			BlackjackRenderer.drawFrame(this.x + 1, this.y + 1, 34,
					super.hardened, 0);
			BlackjackRenderer.drawFrame(this.x, this.y, 5, super.hardened, 0);
			if (super.hardened == 1) {
				int rankFrame = 2;
				// suitBase 13 or 0 selects rank frame set 3 instead of 2.
				if (super.suitBase == 13 || super.suitBase == 0) {
					rankFrame = 3;
				}

				BlackjackRenderer.drawFrame(this.x + 1, this.y + 2, rankFrame,
						super.rank, 0);
				BlackjackRenderer.drawFrame(this.x + 8, this.y + 20, 4,
						super.suit, 0);
			}
		}
	}

	public final boolean isVisible() {
		return this.forceVisible ? true : super.isVisible();
	}

	public final int getValue() {
		// Rank 0 counts 1, ranks 1 to 8 count rank+1, and rank 9 and up count 10.
		return super.rank >= 9 ? 10 : super.rank + 1;
	}

	public final boolean isAtTarget() {
		return this.targetX == this.x && this.targetY == this.y;
	}

	public final void setTarget(int x, int y) {
		this.targetX = x;
		this.targetY = y;
	}
}
