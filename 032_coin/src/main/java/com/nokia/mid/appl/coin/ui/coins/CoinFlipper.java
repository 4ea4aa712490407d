/*
 * Shows either the last thrown result or its opposite face. Each toggle call flips the inherited
 * state between 0 and 1 and sets frame 0 or 11 according to the side of the newest history entry.
 */
package com.nokia.mid.appl.coin.ui.coins;

import com.nokia.mid.appl.coin.manager.PersistenceManager;
import com.nokia.mid.appl.coin.misc.CoinType;

import javax.microedition.lcdui.game.GameCanvas;

/**
 * Handles the last thrown result animation.
 * 
 */
public class CoinFlipper extends CoinSprite {

    /**
     * Constructor.
     * 
     * @param canvas
     */
    public CoinFlipper(GameCanvas canvas) {

        super(canvas);
    }

    /**
     * Flips from heads to tails, or the opposite.
     */
    public synchronized void toggle() {

        // With no history the coin behaves as if the last result were FIRST. If the newest entry's
        // side reads null, neither state nor frame changes. setCoinType must have run first so
        // that sprite exists.
        int lCount = PersistenceManager.getInstance().getHistorySize();
        if (lCount > 0) {
            CoinType type = this.getCoinSide(lCount - 1);
            if (type == CoinType.FIRST) {
                if (this.state == 0) {
                    this.state++;
                    this.sprite.setFrame(11);
                } else {
                    this.state = 0;
                    this.sprite.setFrame(0);
                }
            } else if (type == CoinType.SECOND) {
                if (this.state == 0) {
                    this.state++;
                    this.sprite.setFrame(0);
                } else {
                    this.state = 0;
                    this.sprite.setFrame(11);
                }
            }
        } else {
            if (this.state == 0) {
                this.state++;
                this.sprite.setFrame(11);
            } else {
                this.state = 0;
                this.sprite.setFrame(0);
            }
        }

    }
}
