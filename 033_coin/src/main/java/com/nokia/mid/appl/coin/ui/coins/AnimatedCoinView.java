package com.nokia.mid.appl.coin.ui.coins;

import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

import com.nokia.mid.appl.coin.misc.CoinSide;
import com.nokia.mid.appl.coin.misc.CoinType;

/**
 * Shows a coin at rest and visualizes coin flip sequences during
 * animation. The animation runs through eight states and ends on the
 * {@code CoinSide} that was set for the coin.
 */
public class AnimatedCoinView extends CoinView {
    
    /**
     * The side is null until setCoinAndSide is called.
     */
    private CoinSide side;

    /**
     * Creates an instance of a coin view.
     * 
     * @param canvas An instance of {@code GameCanvas} class 
     *        used for creating instances of {@code Sprite}s
     */
    public AnimatedCoinView(GameCanvas canvas) {
        super(canvas);
    }

    /**
     * Updates type of a coin and the {@code CoinSide} that is expected
     * after animation.
     * 
     * @param type the type of the coin
     * @param side the side the animation ends on
     */
    public synchronized void setCoinAndSide(CoinType type, CoinSide side) {
        // setCoinType resets frame to -1, so a new coin always restarts its animation.
        super.setCoinType(type);
        this.side = side;
    }

    /**
     * Updates sprite to display the next frame of animation for the coin.
     * 
     * {@inheritDoc}
     *  
     * @see CoinView
     */
    public synchronized void advance() {
        // frame is an animation state from 0 to 7, not always the sprite frame. States 0..3 step
        // through the sprite's frames in order. States 4..7 are set by the show helpers, which
        // pair a sprite frame with a transform: state 5 shows frame 3 rotated, 6 shows frame 2,
        // and 7 shows frame 1 rotated.
        if (frame >= 0 && frame < 4) {
            advanceFrame();
        } else if (frame == 4) {
            showMirrored();
        } else if (frame == 5) {
            showTilted();
        } else if (frame == 6) {
            showEdge();
        } else if (frame == 7) {
            showRest();
        } else {
            // Reached at -1 after a type change.
            frame = 0;
            sprite.setFrame(0);
        }
    }

    /**
     * Performs one step of the animation towards the expected side.
     * If {@code changeSide} is {@code false}, the coin is shown directly
     * on the expected side.
     * 
     * @param changeSide whether the coin keeps turning
     * @return {@code true} if the coin shows the expected side
     */
    public synchronized boolean step(boolean changeSide) {
        // Without turning, the coin jumps to state 0 for FRONT or state 4 for any other side, and
        // success is always reported.
        if (!changeSide) {
            if (side == CoinSide.FRONT) {
                showRest();
            } else {
                showHalf();
            }
            return true;
        }
        if (frame < 0) {
            showRest();
            return false;
        }
        // Each call moves at most one state. FRONT is reached at state 0 and BACK at state 4, so
        // BACK from state 0 takes four calls and then returns true on the fifth.
        if (side == CoinSide.FRONT) {
            if (frame == 0) {
                return true;
            }
            if (frame >= 1 && frame < 4) {
                advanceFrame();
                return false;
            }
            if (frame == 4) {
                showMirrored();
                return false;
            }
            if (frame == 5) {
                showTilted();
                return false;
            }
            if (frame == 6) {
                showEdge();
                return false;
            }
            if (frame == 7) {
                showRest();
                return false;
            }
            return false;
        } else {
            if (frame >= 0 && frame < 4) {
                advanceFrame();
                return false;
            }
            if (frame == 4) {
                return true;
            }
            if (frame == 5) {
                showTilted();
                return false;
            }
            if (frame == 6) {
                showEdge();
                return false;
            }
            if (frame == 7) {
                showRest();
                return false;
            }
        }
        return false;
    }

    private void advanceFrame() {
        // The state and the sprite frame advance together, so states 1..3 match sprite frames
        // 1..3.
        frame++;
        sprite.nextFrame();
    }

    private void showRest() {
        frame = 0;
        // Resetting the transform here clears the rotation left by states 5 and 7.
        applyFrame(frame, Sprite.TRANS_NONE, originX, originY);
    }

    private void showHalf() {
        frame = 4;
        applyFrame(frame, Sprite.TRANS_NONE, originX, originY);
    }

    private void showMirrored() {
        frame = 5;
        applyFrame(3, Sprite.TRANS_ROT180, maxX, maxY);
    }

    private void showTilted() {
        frame = 6;
        applyFrame(2, Sprite.TRANS_NONE, originX, originY);    
    }

    private void showEdge() {
        frame = 7;
        applyFrame(1, Sprite.TRANS_ROT180, maxX, maxY);
    }

    private void applyFrame(int frame, int transform, int x, int y) {
        // The transform is set before the position, so the reference pixel is placed after
        // rotation.
        sprite.setFrame(frame);
        sprite.setTransform(transform);
        sprite.setRefPixelPosition(x, y);
    }

}
