/*
 * A canvas for choosing the coin type. It shows the flipping coin between two arrow sprites. Left
 * and right keys cycle through the four coin types and briefly show the pressed arrow. Select
 * stores the type in GameState and the owner renderer; Cancel goes back. startAnimation must run
 * before any key or command, since those use the animator and state it sets. The animation thread
 * and the short key threads share state and flags, guarded by this canvas's lock.
 */
package com.nokia.mid.appl.coin.ui.screens;

import com.nokia.mid.appl.coin.Resources;
import com.nokia.mid.appl.coin.manager.DisplayManager;
import com.nokia.mid.appl.coin.manager.GameState;
import com.nokia.mid.appl.coin.misc.CoinType;
import com.nokia.mid.appl.coin.ui.coins.CoinRenderer;
import com.nokia.mid.appl.coin.ui.coins.FlipCoinView;
import com.nokia.mid.appl.coin.util.AppUtils;
import com.nokia.mid.appl.coin.util.CommandRegistry;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

public class CoinAnimationCanvas extends GameCanvas implements CommandListener {

    /**
     * Given this canvas so it can draw on it; AnimationThread reads it through getRenderer.
     */
    private FlipCoinView renderer = new FlipCoinView(this);
    /**
     * Receives the chosen coin type on Select.
     */
    private CoinRenderer owner;
    /**
     * Set by the key-press threads and read in paint, so access goes through the synchronized
     * accessors.
     */
    private boolean leftHeld, rightHeld;
    private AnimationThread animator;
    private Sprite arrowSprite;
    private Image arrowImage;
    /**
     * The currently shown coin type. startAnimation sets it, and prevState and nextState change it
     * under the canvas lock.
     */
    private CoinType state;

    public CoinAnimationCanvas(CoinRenderer owner) {
        super(false);
        setTitle(Resources.getString(36));
        this.owner = owner;
        leftHeld = rightHeld = false;
        arrowImage = AppUtils.getInstance().loadImage("/images/arrows.png");
        // Cuts the image into 10x8 frames: frame 0 draws an idle arrow and frame 1 a held one.
        arrowSprite = new Sprite(arrowImage, 10, 8);
        addCommand(CommandRegistry.selectCommand);
        addCommand(CommandRegistry.cancelCommand);
        setCommandListener(this);
    }

    public void paint(Graphics g) {
        // Clears to white first, then draws the coin, then the arrows on top of it.
        clearBackground(g);
        if (renderer != null) {
            renderer.paint(g);
        }
        drawLeftArrow(g);
        drawRightArrow(g);
    }

    public void commandAction(Command cmd,
			Displayable displayable) {
		
        // Both commands stop the animation loop. animator must already exist, so startAnimation
        // has to have run.
        animator.stop2();
        if (cmd == CommandRegistry.selectCommand) {
            CoinType chosen;
            // Reading state and storing it in GameState under the canvas lock keeps a concurrent
            // prevState or nextState from changing it in between.
            synchronized (this) {
                chosen = state;
                GameState.getInstance().setCoinType(chosen);
            }
            owner.setCoinType(chosen);
            // The owner gets the new type before it is advanced.
            owner.advance();
            // The alert names the chosen type by its image name through template 5.
            Alert alert = new Alert(Resources.getString(36),
                Resources.getString(5, new String [] {
                chosen.getImageName()
            }), null, AlertType.INFO);
            DisplayManager.getInstance().show(alert);
        } else if (cmd == CommandRegistry.cancelCommand) {
            DisplayManager.getInstance().goBack();
        }
    }
    
    /**
     * An arrow key sets its held flag and repaints the highlighted arrow. A new thread then sleeps
     * 100 ms, clears the flag and steps the coin type. Each thread's fixed direction field picks
     * the branch: 0 for left, 1 for right. The cleared highlight is drawn by the animator's
     * repaint after the step's notify wakes it.
     */
    protected void keyPressed(int keyCode) {
        int action = getGameAction(keyCode);
        if (action == Canvas.LEFT) {
            setLeftHeld(true);
            repaint();
            new Thread() {
				private int direction = 0;
				
                public void run() {
                    try {
                        // An interrupted sleep is ignored, and the step still happens.
                        Thread.sleep(100);
                    } catch (InterruptedException ex) {
                    }
                    if (direction == 0) {
                        setLeftHeld(false);
                        prevState();
                    } else if (direction == 1) {
                        setRightHeld(false);
                        nextState();
                    }
                }
            }.start();
        } else if (action == Canvas.RIGHT) {
            setRightHeld(true);
            repaint();
            new Thread() {
				
				private int direction = 1;
				
                public void run() {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException ex) {
                    }
                    if (direction == 0) {
                        setLeftHeld(false);
                        prevState();
                    } else if (direction == 1) {
                        setRightHeld(false);
                        nextState();
                    }
                }
            }.start();
        }
    }
    
    /**
     * Each call builds a new AnimationThread, because a Thread can be started only once. The type
     * is taken from GameState each time.
     */
    public void startAnimation() {
        state = GameState.getInstance().getCoinType();
        renderer.setCoinType(state);
        animator = new AnimationThread(this);
        animator.start();
    }
    
    /**
     * Cycles backwards: ONE wraps to FOUR, and the others step down by one. notify needs the
     * animator's monitor, and it wakes the animator's 3 s wait so the new coin is drawn at once.
     */
    private synchronized void prevState() {
        if (state == CoinType.ONE) {
            state = CoinType.FOUR;
        } else if (state == CoinType.TWO) {
            state = CoinType.ONE;
        } else if (state == CoinType.THREE) {
            state = CoinType.TWO;
        } else if (state == CoinType.FOUR) {
            state = CoinType.THREE;
        }
        renderer.setCoinType(state);
        synchronized (animator) {
            animator.notify();
        }
    }
    
    /**
     * Cycles forwards: FOUR wraps to ONE. The renderer is updated and the animator is woken, as in
     * prevState.
     */
    private synchronized void nextState() {
        if (state == CoinType.ONE) {
            state = CoinType.TWO;
        } else if (state == CoinType.TWO) {
            state = CoinType.THREE;
        } else if (state == CoinType.THREE) {
            state = CoinType.FOUR;
        } else if (state == CoinType.FOUR) {
            state = CoinType.ONE;
        }
        renderer.setCoinType(state);
        synchronized (animator) {
            animator.notify();
        }
    }
    
    private synchronized void setLeftHeld(boolean state) {
        leftHeld = state;
    }
    
    private synchronized boolean isLeftHeld() {
        return leftHeld;
    }
    
    private synchronized void setRightHeld(boolean state) {
        rightHeld = state;
    }
    
    private synchronized boolean isRightHeld() {
        return rightHeld;
    }
    
    /**
     * No reference pixel is defined, so it stays at the frame's top-left. The left arrow therefore
     * spans x 5 to 15, with its top edge at mid-height.
     */
    private void drawLeftArrow(Graphics g) {
        arrowSprite.setRefPixelPosition(5, getHeight() / 2);
        arrowSprite.setTransform(Sprite.TRANS_NONE);
        if (isLeftHeld()) {
            arrowSprite.setFrame(1);
        } else {
            arrowSprite.setFrame(0);
        }
        arrowSprite.paint(g);
    }
    
    /**
     * The mirror turns about the fixed reference pixel, so the frame extends leftward from it.
     * With a width of 176 the arrow spans x 161 to 171. Position, transform and frame are all
     * reset here, so the shared sprite carries nothing over from the left arrow.
     */
    private void drawRightArrow(Graphics g) {
        arrowSprite.setRefPixelPosition(getWidth() - 5, getHeight() / 2);
        arrowSprite.setTransform(Sprite.TRANS_MIRROR);
        if (isRightHeld()) {
            arrowSprite.setFrame(1);
        } else {
            arrowSprite.setFrame(0);
        }
        arrowSprite.paint(g);
    }

    private void clearBackground(Graphics g) {
        // Fills the whole canvas with white, erasing the previous frame.
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, getWidth(), getHeight());
    }

    // Lets the animation thread reach the private renderer
    static FlipCoinView getRenderer(CoinAnimationCanvas canvas) {
        return canvas.renderer;
    }
}
