package com.nokia.mid.appl.coin.ui.coins;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

import com.nokia.mid.appl.coin.misc.CoinType;
import com.nokia.mid.appl.coin.util.AppUtils;

/**
 * Base class for {@code CoinRenderer} implementations. 
 * Represents type and state of a coin. Provides common methods
 * for drawing it and changing its appearance on the screen. 
 */
public abstract class CoinView implements CoinRenderer {

    protected CoinType  coinType;
    protected GameCanvas canvas;
    protected Image     image;
    protected Sprite    sprite;
    protected int       frame;
    protected int       originX;
    protected int       originY;
    protected int       maxX;
    protected int       maxY;

    /**
     * Creates a new instance of view for a coin centered on the
     * specified {@code GameCanvas}.
     * 
     * @param canvas An instance of {@code GameCanvas} class
     */
    public CoinView(GameCanvas canvas) {
        this.canvas = canvas;
        // This centers an 80x80 frame. A canvas 176 pixels wide gives originX 48 and maxX 127. A
        // canvas smaller than 80 gives a negative origin.
        this.originX = (canvas.getWidth() - 80) / 2;
        this.originY = (canvas.getHeight() - 80) / 2;
        // maxX and maxY are the last pixel of that box. AnimatedCoinView uses them as the
        // reference position for 180-degree frames so the rotated frame still covers the same box.
        this.maxX = originX + 80 - 1;
        this.maxY = originY + 80 - 1;
    }

    /**
     * Updates information about type of a coin.
     * 
     * @param type {@code CoinType} instance
     */
    public synchronized void setCoinType(CoinType type) {
        coinType = type;
        // Setting -1 makes the next advance call in either subclass restart the animation at frame
        // 0.
        frame = -1;
        if (coinType == CoinType.ONE) {
            image = AppUtils.getInstance().loadImage("/images/coin_1.jpg");
        } else if (coinType == CoinType.TWO) {
            image =  AppUtils.getInstance().loadImage("/images/coin_2.jpg");
        } else if (coinType == CoinType.THREE) {
            image =  AppUtils.getInstance().loadImage("/images/coin_3.jpg");
        } else if (coinType == CoinType.FOUR) {
            image = AppUtils.getInstance().loadImage("/images/coin_4.jpg");
        }
        // An unrecognised type keeps the previous image. The image must split into whole 80x80
        // frames.
        sprite = new Sprite(image, 80, 80);
        sprite.setRefPixelPosition(originX, originY);
        AppUtils.getInstance().collectGarbage();
    }

    /**
     * Draws the sprite that represents the view of a coin.
     * 
     * @param graphics An instance of {@code Graphics} class
     */
    public synchronized void paint(Graphics graphics) {
        // Painting before setCoinType draws nothing.
        if (sprite != null) {
            sprite.paint(graphics);
        }
    }
    
}
