package com.nokia.mid.appl.coin.ui.coins;

import javax.microedition.lcdui.game.GameCanvas;

/**
 * Shows a coin that alternates between two frames while it is animated.
 */
public class FlipCoinView extends CoinView {

    /**
     * Creates a new instance of this class.
     * 
     * @param canvas An instance of {@code GameCanvas} class used for creating 
     *               instances of {@code Sprite}s
     */
    public FlipCoinView(GameCanvas canvas) {
        super(canvas);
    }

    /**
     * Switches the sprite between its first and fifth frame.
     * {@inheritDoc}
     *  
     * @see CoinView
     */
    public synchronized void advance() {
        // The image needs at least five frames, since sprite frame 4 is used. Starting from -1,
        // the first call shows frame 0.
        if (frame == 0) {
            frame++;
            sprite.setFrame(4);
        } else {
            frame = 0;
            sprite.setFrame(0);
        }
    }
    
}
