/*
 * Actor is one world object (a tile animation, patrolling jet ski, spark, flag or line) whose
 * position is held in fixed point with 6 fraction bits, so 64 units make a pixel and 1024 make a
 * 16-pixel cell. place sets the cell and position, update advances the per-type animation or
 * patrol by one tick, and draw maps the position through the game's camera onto the screen.
 * packedState holds small signed byte fields that update and draw both decode: facing in bits
 * 24–31, step in 16–23 and frame delay in 8–15, or for type 6 a target cell column in 8–15 and row
 * in 0–7.
 */
package com.nokia.mid.appl.wara;

import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Graphics;

public class Actor
{
    /**
     * Frame indices into the world tile strip, which type 0 actors step through in order.
     */
    static final int[] tileFrames;
    static final int[] animSequence;
    public static RiverMidlet game;
    public static int maxSpeed;
    public static int jumpHeight;
    public static int accel;
    public static int turnRate;
    public static int initialState;
    public static int frameDelay;
    public int type;
    public int packedState;
    public int posX;
    public int posY;
    public int tileX;
    public int tileY;
    /**
     * Type 0 actors are drawn only while this is negative.
     */
    public int flashTimer;
    public int frame;
    public int animTimer;
    
    public Actor() {
    }
    
    public void place(final int type, final int tileX, final int tileY) {
        this.type = type;
        this.tileX = tileX;
        this.tileY = tileY;
        // Converts the cell to fixed point (the multiply happens before the shift): tileX = 3
        // gives 48 pixels, stored as 3072.
        this.posX = (tileX * 16 << 6);
        this.posY = (tileY * 16 << 6);
    }
    
    /**
     * Advances one tick by type; every branch returns true, and types without a case here only
     * draw.
     */
    public boolean update() {
        switch (this.type) {
            case 0: {
                // Type 0 steps through frames 0, 1 and 2, then wraps.
                if (++this.frame >= Actor.tileFrames.length) {
                    this.frame = 0;
                }
                return true;
            }
            case 7: {
                this.frame ^= 0x1;
                return true;
            }
            case 1:
            case 4: {
                // The byte casts make each field signed; the frame flips once animTimer passes
                // delay, so a delay of 4 flips it on every fifth call.
                final byte delay = (byte)(this.packedState >> 8 & 0xFF);
                if (++this.animTimer > delay) {
                    this.animTimer = 0;
                    this.frame ^= 0x1;
                }
                final byte step = (byte)(this.packedState >> 16 & 0xFF);
                // step is in fixed-point units, so a step of 64 moves one pixel per tick.
                this.posX += step;
                final byte facing = (byte)(this.packedState >> 24 & 0xFF);
                // Probes 12 pixels ahead in the facing direction, and adding 8 before dividing by
                // 16 picks the cell under that point shifted half a cell: posX at 100 pixels
                // facing 1 gives probeX 112 and column 7.
                final int probeX = (this.posX >> 6) + facing * 12;
                final int probeY = this.posY >> 6;
                final int indexOf = Actor.game.level.indexOf((probeX + 8) / 16, (probeY + 8) / 16);
                final int rotateFlags = TileMap.rotateFlags(Actor.game.level.tileIds[indexOf], TileMap.getPackedValue(Actor.game.level.tileGraphics, indexOf));
                // Same screen-relative x that draw computes, so the patrol limit follows the
                // camera.
                final int viewX = this.posX - Actor.game.cameraOriginX >> 6;
                final int screenX = viewX - (RiverMidlet.screenWidth >> 1);
                // The move stands only if the probed cell has no direction bits and screenX stays
                // within half a screen width either side.
                if (rotateFlags == 0) {
                    if (screenX >= -RiverMidlet.screenWidth / 2) {
                        if (screenX <= RiverMidlet.screenWidth / 2) {
                            return true;
                        }
                    }
                }
                // Blocked or off screen: step back and reverse direction.
                this.posX -= step;
                // Rebuilds the state with facing and step negated and the delay kept, clearing the
                // low byte: facing 1, step 32, delay 4 becomes facing -1, step -32, delay 4.
                this.packedState = (((byte)-facing & 0xFF) << 24 | (-step & 0xFF) << 16 | (delay & 0xFF) << 8);
                return true;
            }
            default: {
                return true;
            }
        }
    }
    
    public void draw(final Graphics graphics) {
        // The shift applies after the subtraction, turning the camera-relative fixed-point
        // position into pixels before half the screen size is taken off.
        final int viewX = this.posX - Actor.game.cameraOriginX >> 6;
        final int x = viewX - (RiverMidlet.screenWidth >> 1);
        final int viewY = this.posY - Actor.game.cameraY >> 6;
        final int y = viewY - (RiverMidlet.screenHeight >> 1);
        switch (this.type) {
            case 5: {
                RiverMidlet.drawImageFrame(graphics, "wara.flags", x, y, 16, 16, this.frame, Graphics.TOP | Graphics.LEFT);
                break;
            }
            case 0: {
                if (this.flashTimer < 0) {
                    RiverMidlet.drawImageFrame(graphics, "wara.worldtiles", x, y, 16, 16, Actor.tileFrames[this.frame], Graphics.TOP | Graphics.LEFT);
                    break;
                }
                break;
            }
            case 1: {
                final byte facing = (byte)(this.packedState >> 24 & 0xFF);
                // The 24-pixel frame is centred on the middle of the 16-pixel cell, and flipped
                // only when facing is negative.
                RiverMidlet.drawTile(graphics, "wara.jetski", x + 8, y + 8, 24, 24, this.frame, Graphics.HCENTER | Graphics.VCENTER, (facing < 0) ? DirectGraphics.FLIP_HORIZONTAL : 0);
                break;
            }
            case 4: {
                final byte facing = (byte)(this.packedState >> 24 & 0xFF);
                // Uses the same strip as type 1, but frames 2 and 3.
                RiverMidlet.drawTile(graphics, "wara.jetski", x + 8, y + 8, 24, 24, this.frame + 2, Graphics.HCENTER | Graphics.VCENTER, (facing < 0) ? DirectGraphics.FLIP_HORIZONTAL : 0);
                break;
            }
            case 7: {
                // On about half the calls, draws two one-pixel vertical lines at random columns
                // 0–15, each spanning the full 16-pixel cell height.
                if ((RiverMidlet.random.nextInt() & 0x1) == 0x0) {
                    graphics.setColor(65535);
                    final int lineX = x + (RiverMidlet.random.nextInt() & 0xF);
                    graphics.drawLine(lineX, y, lineX, y + 16 - 1);
                    final int secondLineX = x + (RiverMidlet.random.nextInt() & 0xF);
                    graphics.drawLine(secondLineX, y, secondLineX, y + 16 - 1);
                    break;
                }
                break;
            }
            case 6: {
                graphics.setColor(0);
                // The target cell is unpacked from packedState and mapped to the screen the same
                // way as the actor's own position; the line then joins the points 8 pixels in and
                // 2 down in both cells.
                final int targetViewX = (this.packedState >> 8 & 0xFF) * 16 - (Actor.game.cameraOriginX >> 6);
                final int targetX = targetViewX - (RiverMidlet.screenWidth >> 1);
                final int targetViewY = (this.packedState & 0xFF) * 16 - (Actor.game.cameraY >> 6);
                graphics.drawLine(x + 8, y + 2, targetX + 8, targetViewY - (RiverMidlet.screenHeight >> 1) + 2);
                break;
            }
        }
    }
    
    static {
        tileFrames = new int[] { 6, 13, 20 };
        animSequence = new int[] { 0, 1, 2, 3, 4, 1 };
        Actor.maxSpeed = 100;
        Actor.turnRate = 50;
        Actor.initialState = 0;
        Actor.frameDelay = 4;
        Actor.accel = 100;
        Actor.jumpHeight = 200;
    }
}
