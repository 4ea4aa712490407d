/*
 * Animates a thrown coin as a keyframed spin. An integer state advances one step per call, and
 * each step picks a frame, a Sprite transform and a lifted reference position. spinLeft walks the
 * state from -1 up to 5, and spinRight cycles it through 4 to 11. trySpin runs the same cycle but
 * leaves it for state 12 and returns true, after which spinHalf steps through 12 to 15. Each call
 * reads the history from PersistenceManager to choose the face to animate, so setCoinTypes must
 * run first to build the sprite and reset the state to -1. The public methods all synchronize on
 * the instance, as the inherited ones do.
 */
package com.nokia.mid.appl.coin.ui.coins;

import com.nokia.mid.appl.coin.manager.PersistenceManager;
import com.nokia.mid.appl.coin.misc.CoinType;
import com.nokia.mid.appl.coin.misc.Level;

import javax.microedition.lcdui.game.GameCanvas;

/**
 * Handles thrown coin parts of animation.
 * 
 */
public class CoinSpinner extends CoinSprite {

    /**
     * Face the coin finally rests on. settle compares it with the animated face, and returnCoin,
     * settleTails and resetFrame take their frame from it alone. If it is neither FIRST nor
     * SECOND, those three change the state but leave the pose as it was.
     */
    private CoinType side;

    /**
     * Constructor.
     * 
     * @param canvas
     */
    public CoinSpinner(GameCanvas canvas) {

        super(canvas);
    }

    /**
     * Set the level and type of the coin used in the animation.
     * 
     * @param coinType
     * @param side
     */
    public synchronized void setCoinTypes(Level coinType, CoinType side) {

        // setCoinType resets state to -1 and rebuilds the sprite on the newest result's resting
        // frame, so any spin in progress restarts from startIdle.
        super.setCoinType(coinType);

        this.side = side;
    }

    /**
     * Advances the first phase of the spin towards the designated side.
     * 
     * @param combo
     * @param index
     */
    public synchronized void spinLeft(boolean combo, int index) {

        // In combo mode the animated face is the last coin of the entry before the newest one. For
        // example, with 3 history entries this reads getCoinSide(1). With fewer than two entries
        // it is FIRST.
        if (combo) {
            int lCount = PersistenceManager.getInstance().getHistorySize();
            if (lCount > 1) {
                this.enterStartPhase(getCoinSide(lCount - 2));
            } else {
                this.enterStartPhase(CoinType.FIRST);
            }
        } else {
            CoinType[] coinTypes =
                    this.getSides(PersistenceManager.getInstance()
                            .getHistorySize() - 1);
            // Otherwise index counts coins of the newest entry from 1, so it must lie between 1
            // and that entry's coin count, and the history must not be empty.
            this.enterStartPhase(coinTypes[index - 1]);
        }
    }

    /**
     * Advances the second phase of the spin towards the designated side.
     * 
     * @param combo
     * @param index
     */
    public synchronized void spinRight(boolean combo, int index) {

        if (combo) {
            int lCount = PersistenceManager.getInstance().getHistorySize();
            if (lCount > 1) {
                // Chooses the face exactly as spinLeft does, but drives the later, cycling part of
                // the animation.
                this.enterEndPhase(getCoinSide(lCount - 2));
            } else {
                this.enterEndPhase(CoinType.FIRST);
            }
        } else {

            CoinType[] coinTypes =
                    this.getSides(PersistenceManager.getInstance()
                            .getHistorySize() - 1);
            this.enterEndPhase(coinTypes[index - 1]);
        }
    }

    /**
     * Advances the spin towards the designated side. Returns true when the
     * coin starts settling on its final side.
     * 
     * @param combo
     * @param index
     * @return true, if the coin starts settling
     */
    public synchronized boolean trySpin(boolean combo, int index) {

        if (combo) {
            int lCount = PersistenceManager.getInstance().getHistorySize();
            if (lCount > 1) {
                // Chooses the face the same way as spinLeft. The boolean comes from settle and is
                // true on the single call that moves the coin to state 12.
                return this.settle(getCoinSide(lCount - 2));
            } else {
                return this.settle(CoinType.FIRST);
            }
        } else {

            CoinType[] coinTypes =
                    this.getSides(PersistenceManager.getInstance()
                            .getHistorySize() - 1);
            return this.settle(coinTypes[index - 1]);
        }
    }

    /**
     * Advances the settling animation of the coin by one step.
     */
    public synchronized void spinHalf() {

        // Only states 12, 13 and 14 advance, to 13, 14 and 15 respectively. At 15 or any other
        // state a call does nothing, so callers can keep calling once the coin rests.
        if (this.state == 12) {
            this.settleHeads();
        } else if (this.state == 13) {
            this.settleTails();
        } else if (this.state == 14) {
            this.resetFrame();
        }
    }

    /**
     * Stops the coin by resetting it to its resting frame.
     */
    public synchronized void stop() {

        // Jumps straight to state 15 and the resting frame for side from any state, including
        // mid-spin or before any spin.
        this.resetFrame();
    }

    /**
     * Handles the first phase of spinning a coin.
     * 
     * @param coinType
     */
    private void enterStartPhase(CoinType coinType) {

        // Each call moves one step: -1 to 0, 1, 2, 3, 4 and then 5. At state 5 or beyond, further
        // calls change nothing, so spinLeft alone never goes past 5. State 4 is also handled by
        // enterEndPhase, which is where the two phases overlap.
        if (this.state == -1) {
            this.startIdle(coinType);
        } else if (this.state == 0) {
            this.startSlowSpin(coinType);
        } else if (this.state == 1) {
            this.slowDown();
        } else if (this.state == 2) {
            this.midSpin(coinType);
        } else if (this.state == 3) {
            this.spinOut(coinType);
        } else if (this.state == 4) {
            this.spinQuarter(coinType);
        }
    }

    /**
     * Handles the second phase of spinning a coin.
     * 
     * @param coinType
     */
    private void enterEndPhase(CoinType coinType) {

        // Moves 4 through 11 and then, via spinOut, back to 4, so repeated calls keep the coin
        // spinning without end. States below 4 or above 11 are ignored.
        if (this.state == 4) {
            this.spinQuarter(coinType);
        } else if (this.state == 5) {
            this.spinEdge();
        } else if (this.state == 6) {
            this.spinMid(coinType);
        } else if (this.state == 7) {
            this.spinBack(coinType);
        } else if (this.state == 8) {
            this.spinFlip(coinType);
        } else if (this.state == 9) {
            this.spinEnd();
        } else if (this.state == 10) {
            this.finishSpin(coinType);
        } else if (this.state == 11) {
            this.spinOut(coinType);
        }
    }

    /**
     * Settles the coin to the designated side.
     * 
     * @param coinType
     * @return true, if successful
     */
    private boolean settle(CoinType coinType) {

        // Follows the same 4 to 11 cycle as enterEndPhase but leaves it through returnCoin: at
        // state 4 when the animated face equals side, or at state 8, in place of spinFlip, when
        // they differ. Example: animating FIRST with side SECOND, calls from state 4 reach 5, 6, 7
        // and 8, and the fifth call returns true with state 12.
        if (coinType == CoinType.FIRST) {
            if (this.side == CoinType.FIRST) {
                // Matching faces settle straight after the spinOut pose, skipping the half turn
                // through the edge frames.
                if (this.state == 4) {
                    this.returnCoin();
                    return true;
                } else if (this.state == 5) {
                    this.spinEdge();
                } else if (this.state == 6) {
                    this.spinMid(coinType);
                } else if (this.state == 7) {
                    this.spinBack(coinType);
                } else if (this.state == 8) {
                    this.spinFlip(coinType);
                } else if (this.state == 9) {
                    this.spinEnd();
                } else if (this.state == 10) {
                    this.finishSpin(coinType);
                } else if (this.state == 11) {
                    this.spinOut(coinType);
                }
            } else if (this.side == CoinType.SECOND) {
                if (this.state == 4) {
                    this.spinQuarter(coinType);
                } else if (this.state == 5) {
                    this.spinEdge();
                } else if (this.state == 6) {
                    this.spinMid(coinType);
                } else if (this.state == 7) {
                    this.spinBack(coinType);
                } else if (this.state == 8) {
                    // Differing faces settle after spinBack, once the coin has turned halfway.
                    this.returnCoin();
                    return true;
                } else if (this.state == 9) {
                    this.spinEnd();
                } else if (this.state == 10) {
                    this.finishSpin(coinType);
                } else if (this.state == 11) {
                    this.spinOut(coinType);
                }
            }
        } else if (coinType == CoinType.SECOND) {
            if (this.side == CoinType.FIRST) {
                if (this.state == 4) {
                    this.spinQuarter(coinType);
                } else if (this.state == 5) {
                    this.spinEdge();
                } else if (this.state == 6) {
                    this.spinMid(coinType);
                } else if (this.state == 7) {
                    this.spinBack(coinType);
                } else if (this.state == 8) {
                    this.returnCoin();
                    return true;
                } else if (this.state == 9) {
                    this.spinEnd();
                } else if (this.state == 10) {
                    this.finishSpin(coinType);
                } else if (this.state == 11) {
                    this.spinOut(coinType);
                }
            } else if (this.side == CoinType.SECOND) {
                if (this.state == 4) {
                    this.returnCoin();
                    return true;
                } else if (this.state == 5) {
                    this.spinEdge();
                } else if (this.state == 6) {
                    this.spinMid(coinType);
                } else if (this.state == 7) {
                    this.spinBack(coinType);
                } else if (this.state == 8) {
                    this.spinFlip(coinType);
                } else if (this.state == 9) {
                    this.spinEnd();
                } else if (this.state == 10) {
                    this.finishSpin(coinType);
                } else if (this.state == 11) {
                    this.spinOut(coinType);
                }
            }
        }
        // A null animated face, a side that is neither value, or a state outside 4 to 11 all
        // return false and leave the sprite as it was.
        return false;
    }

    // The following start/enter methods flip coin sprites
    // and move them across the coin to give the keyframing
    // effect from a spritemap containing various animation states.

    /**
     * Sets indicator to correct state and flips sprite to correct side.
     * 
     * @param coinType
     */
    private void startIdle(CoinType coinType) {

        // Frame 0 for FIRST and 11 for SECOND, with transform 0 (Sprite.TRANS_NONE) and no lift,
        // matching the resting frames CoinSprite.setCoinType picks. A null face still moves the
        // state to 0 but keeps the previous pose.
        this.state = 0;
        if (coinType != null) {
            if (coinType == CoinType.FIRST) {
                this.setPose(0, 0, this.left, this.top);
            } else if (coinType == CoinType.SECOND) {
                this.setPose(11, 0, this.left, this.top);
            }
        }
    }

    /**
     * Sets indicator to correct state and flips sprite to correct side. Moves
     * sprite a bit.
     * 
     * @param coinType
     */
    private void startSlowSpin(CoinType coinType) {

        this.state = 1;
        if (coinType != null) {
            if (coinType == CoinType.FIRST) {
                // The lift above rest is 35 times the sine of the step angle, cast to int. Here
                // pi/8 gives 13 pixels; later pi/4 gives 24, 3pi/8 gives 32 and pi/2 gives 35, so
                // the coin rises over the first steps and stays at 35 through the spin.
                this.setPose(1, 0, this.left, this.top
                        - (int) (Math.sin(0.39269908169872414)
                                * 35.0));
            } else if (coinType == CoinType.SECOND) {
                // Transform 3 is Sprite.TRANS_ROT180. The reference pixel is the frame's
                // untransformed top-left, which rotation carries to the bottom-right corner, so it
                // is placed at (right, bottom) to keep the frame in the same 80x80 box, again
                // lifted 13 pixels.
                this.setPose(10, 3, this.right, this.bottom
                        - (int) (Math.sin(0.39269908169872414)
                                * 35.0));
            }
        }
    }

    /**
     * Needs no face, because frame 2 without transform serves both; settleHeads reuses the same
     * pose at the 24 pixel lift.
     */
    private void slowDown() {

        this.state = 2;
        this.setPose(2, 0, this.left, this.top
                - (int) (Math.sin(0.7853981633974483)
                        * 35.0));
    }

    /**
     * Sets indicator to correct state and flips sprite to correct side. Moves
     * sprite a bit.
     * 
     * @param coinType
     */
    private void midSpin(CoinType coinType) {

        this.state = 3;
        if (coinType != null) {
            if (coinType == CoinType.FIRST) {
                // Lift here is sin(3pi/8) times 35, truncated to 32 pixels.
                this.setPose(3, 0, this.left, this.top
                        - (int) (Math.sin(1.1780972450961724)
                                * 35.0));
            } else if (coinType == CoinType.SECOND) {
                this.setPose(9, 3, this.right, this.bottom
                        - (int) (Math.sin(1.1780972450961724)
                                * 35.0));
            }
        }
    }

    /**
     * Sets indicator to correct state and flips sprite to correct side.
     * 
     * @param coinType
     */
    private void spinOut(CoinType coinType) {

        this.state = 4;
        if (coinType != null) {
            if (coinType == CoinType.FIRST) {
                // From this state until returnCoin the lift stays at the full 35 pixels. Both
                // faces use the rotated placement here.
                this.setPose(4, 3, this.right, this.bottom
                        - (int) (Math.sin(1.5707963267948966) * 35.0));
            } else if (coinType == CoinType.SECOND) {
                this.setPose(8, 3, this.right, this.bottom
                        - (int) (Math.sin(1.5707963267948966) * 35.0));
            }
        }
    }

    private void spinQuarter(CoinType coinType) {

        this.state = 5;
        if (coinType != null) {
            if (coinType == CoinType.FIRST) {
                // Entered from spinOut or, in the start phase, from state 4. FIRST goes on to
                // frame 5 unrotated, while SECOND shows frame 7 rotated.
                this.setPose(5, 0, this.left, this.top
                        - (int) (Math.sin(1.5707963267948966) * 35.0));
            } else if (coinType == CoinType.SECOND) {
                this.setPose(7, 3, this.right, this.bottom
                        - (int) (Math.sin(1.5707963267948966) * 35.0));
            }
        }
    }

    private void spinEdge() {

        this.state = 6;
        // Frame 6 without transform is shared by both faces; spinEnd shows the same pose as state
        // 10.
        this.setPose(6, 0, this.left, this.top
                - (int) (Math.sin(1.5707963267948966)
                        * 35.0));
    }

    private void spinMid(CoinType coinType) {

        this.state = 7;
        if (coinType != null) {
            if (coinType == CoinType.FIRST) {
                this.setPose(7, 0, this.left, this.top
                        - (int) (Math.sin(1.5707963267948966) * 35.0));
            } else if (coinType == CoinType.SECOND) {
                this.setPose(5, 3, this.right, this.bottom
                        - (int) (Math.sin(1.5707963267948966) * 35.0));
            }
        }
    }

    private void spinBack(CoinType coinType) {

        this.state = 8;
        if (coinType != null) {
            if (coinType == CoinType.FIRST) {
                // FIRST moves on to frame 8, while SECOND reaches frame 4 unrotated, the frame
                // FIRST showed rotated in spinOut.
                this.setPose(8, 0, this.left, this.top
                        - (int) (Math.sin(1.5707963267948966) * 35.0));
            } else if (coinType == CoinType.SECOND) {
                this.setPose(4, 0, this.left, this.top
                        - (int) (Math.sin(1.5707963267948966) * 35.0));
            }
        }
    }

    private void spinFlip(CoinType coinType) {

        this.state = 9;
        if (coinType != null) {
            if (coinType == CoinType.FIRST) {
                // Run by settle only when faces match, since differing faces leave for returnCoin
                // from state 8 instead.
                this.setPose(7, 3, this.right, this.bottom
                        - (int) (Math.sin(1.5707963267948966) * 35.0));
            } else if (coinType == CoinType.SECOND) {
                this.setPose(5, 0, this.left, this.top
                        - (int) (Math.sin(1.5707963267948966) * 35.0));
            }
        }
    }

    private void spinEnd() {

        this.state = 10;
        this.setPose(6, 0, this.left, this.top
                - (int) (Math.sin(1.5707963267948966)
                        * 35.0));
    }

    private void finishSpin(CoinType coinType) {

        this.state = 11;
        if (coinType != null) {
            if (coinType == CoinType.FIRST) {
                // Transform 1 is Sprite.TRANS_MIRROR_ROT180, a vertical flip that carries the
                // untransformed top-left to the bottom-left corner, hence the reference at (left,
                // bottom).
                this.setPose(5, 1, this.left, this.bottom
                        - (int) (Math.sin(1.5707963267948966) * 35.0));
            } else if (coinType == CoinType.SECOND) {
                this.setPose(7, 1, this.left, this.bottom
                        - (int) (Math.sin(1.5707963267948966) * 35.0));
            }
        }
    }

    private void returnCoin() {

        // Drops back to the 32 pixel lift, reversing midSpin, with the frame chosen from side
        // rather than the animated face. From here only spinHalf and stop move the coin.
        this.state = 12;
        if (this.side == CoinType.FIRST) {
            this.setPose(3, 3, this.right, this.bottom
                    - (int) (Math.sin(1.1780972450961724) * 35.0));
        } else if (this.side == CoinType.SECOND) {
            this.setPose(9, 0, this.left, this.top
                    - (int) (Math.sin(1.1780972450961724) * 35.0));
        }
    }

    /**
     * Same frame and 24 pixel lift as slowDown, used for either side.
     */
    private void settleHeads() {

        this.state = 13;
        this.setPose(2, 0, this.left, this.top
                - (int) (Math.sin(0.7853981633974483)
                        * 35.0));
    }

    private void settleTails() {

        // Last raised pose, at 13 pixels; the next spinHalf lowers the coin onto its resting
        // frame.
        this.state = 14;
        if (this.side == CoinType.FIRST) {
            this.setPose(1, 3, this.right, this.bottom
                    - (int) (Math.sin(0.39269908169872414)
                            * 35.0));
        } else if (this.side == CoinType.SECOND) {
            this.setPose(10, 0, this.left, this.top
                    - (int) (Math.sin(0.39269908169872414)
                            * 35.0));
        }
    }

    private void resetFrame() {

        // State 15 is final: nothing in this class advances from it, and only setCoinTypes, by
        // returning to -1, starts a new spin.
        this.state = 15;
        if (this.side == CoinType.FIRST) {
            this.setPose(0, 0, this.left, this.top);
        } else if (this.side == CoinType.SECOND) {
            this.setPose(11, 0, this.left, this.top);
        }
    }

    private void setPose(int frame, int transform, int xRel, int yRel) {

        // Every pose sets frame, transform and position together, so no transform left by an
        // earlier rotated step carries over. xRel and yRel place the reference pixel, not the
        // frame's top-left.
        this.sprite.setFrame(frame);
        this.sprite.setTransform(transform);
        this.sprite.setRefPixelPosition(xRel, yRel);
    }
}
