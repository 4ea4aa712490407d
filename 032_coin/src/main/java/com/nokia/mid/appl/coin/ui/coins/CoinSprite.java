package com.nokia.mid.appl.coin.ui.coins;

import com.nokia.mid.appl.coin.manager.PersistenceManager;
import com.nokia.mid.appl.coin.misc.CoinSet;
import com.nokia.mid.appl.coin.misc.CoinType;
import com.nokia.mid.appl.coin.misc.Level;
import com.nokia.mid.appl.coin.util.Formatter;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

/**
 * Class CoinSprite is the base Sprite component common to all coin wrapper
 * classes which handle various aspects of the coin animations.
 * 
 */
public abstract class CoinSprite {

    protected GameCanvas canvas;
    protected Sprite sprite;
    protected Image image;
    protected Level coinType;
    /**
     * Set to -1 by setCoinType. From there CoinSpinner drives it through 0 to 15, and CoinFlipper
     * between 0 and 1.
     */
    protected int state;
    protected int left;
    protected int top;
    protected int right;
    protected int bottom;

    /**
     * Constructor.
     * 
     * @param canvas
     */
    public CoinSprite(GameCanvas canvas) {

        this.canvas = canvas;

        // Centre the 80x80 coin frame; the vertical offset leaves room for the HUD.
        this.left =
                (canvas.getWidth() - 80)
                        / 2;
        // For example, a 176x208 canvas gives left 48, top 69, right 127 and bottom 148.
        this.top =
                (canvas.getHeight() - 80 + 10)
                        / 2;
        // right and bottom are the last pixels inside the square. The rotated poses anchor on
        // them.
        this.right = this.left + 80 - 1;
        this.bottom = this.top + 80 - 1;
    }

    /**
     * Set the level and type of coin used by the engine constructed in this
     * wrapper.
     * 
     * @param coinType
     */
    public synchronized void setCoinType(Level coinType) {

        this.coinType = coinType;
        // -1 makes the next spin start from startIdle. paint draws nothing while sprite is null.
        this.state = -1;
        this.image = null;
        this.sprite = null;

        Formatter.getInstance().clearCache();
        // coinType must be one of the four levels. Any other leaves image null, and the Sprite
        // constructor then throws. The image must hold at least 12 frames of 80x80.
        if (coinType == Level.LEVEL_ONE) {
            this.image =
                    Formatter.getInstance().loadImage(
                            "/images/coin_1.png");
        } else if (coinType == Level.LEVEL_TWO) {
            this.image =
                    Formatter.getInstance().loadImage(
                            "/images/coin_2.png");
        } else if (coinType == Level.LEVEL_THREE) {
            this.image =
                    Formatter.getInstance().loadImage(
                            "/images/coin_3.png");
        } else if (coinType == Level.LEVEL_FOUR) {
            this.image =
                    Formatter.getInstance().loadImage(
                            "/images/coin_4.png");
        }
        this.sprite =
                new Sprite(this.image, 80, 80);

        // The sprite starts unrotated, so the reference pixel goes at left/top.
        this.sprite.setRefPixelPosition(this.left, top);

        // Starts on the face of the latest result. Frame 0 is used when history is empty or the
        // last coin is neither face.
        int lCount = PersistenceManager.getInstance().getHistorySize();
        if (lCount > 0) {
            CoinType type = getCoinSide(lCount - 1);
            if (type != null) {
                if (type == CoinType.FIRST) {
                    this.sprite
                            .setFrame(0);
                } else if (type == CoinType.SECOND) {
                    this.sprite
                            .setFrame(11);
                }
            } else {
                this.sprite
                        .setFrame(0);
            }
        } else {
            this.sprite.setFrame(0);
        }
    }

    /**
     * Paints the art onto the canvas.
     * 
     * @param g
     */
    public synchronized void paint(Graphics g) {

        if (this.sprite != null) {
            this.sprite.paint(g);
        }
    }

    /**
     * Returns the state of the coin animation.
     * 
     * @return state
     */
    public synchronized int getState() {

        return this.state;
    }

    /**
     * Returns the visual side of the designated coin in the history.
     * 
     * @param index
     * @return CoinType side
     */
    public synchronized CoinType getCoinSide(int index) {

        // Only the last coin of the entry is read, so coinCount must be at least 1. Returns null
        // when no entry comes back for index or that coin is neither face.
        CoinSet cs = PersistenceManager.getInstance().getHistoryEntry(index);
        if (cs != null) {
            CoinType[] cArray = cs.getCoins();
            int hacksaw = cs.coinCount();

            if (cArray[hacksaw - 1] == CoinType.FIRST) {
                return CoinType.FIRST;
            } else if (cArray[hacksaw - 1] == CoinType.SECOND) {
                return CoinType.SECOND;
            }
            return null;
        }
        return null;
    }

    /**
     * Returns the sides of the coins in the designated history entry.
     * 
     * @param index
     * @return CoinType sides
     */
    public synchronized CoinType[] getSides(int index) {

        CoinSet cs = PersistenceManager.getInstance().getHistoryEntry(index);

        // Null when no entry comes back for index.
        if (cs != null) {
            return cs.getCoins();
        }
        return null;
    }
}
