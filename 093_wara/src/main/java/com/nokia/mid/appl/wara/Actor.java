package com.nokia.mid.appl.wara;

import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Graphics;

public class Actor
{
    /**
     * Tile indices that type 0 cycles through, one step per update.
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
    public int flashTimer;
    public int frame;
    public int animTimer;
    
    public Actor() {
    }
    
    public void place(final int type, final int tileX, final int tileY) {
        this.type = type;
        this.tileX = tileX;
        this.tileY = tileY;
        // Positions are fixed point with 6 fractional bits: tile 3 is 48 pixels, stored as 3072.
        this.posX = (tileX * 16 << 6);
        this.posY = (tileY * 16 << 6);
    }
    
    public boolean update() {
        switch (this.type) {
            case 0: {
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
                // packedState: top byte is the signed facing, the next the signed x step per
                // update in fixed-point units, the next the animation delay.
                final byte b = (byte)(this.packedState >> 8 & 0xFF);
                // The frame toggles once every delay + 1 updates.
                if (++this.animTimer > b) {
                    this.animTimer = 0;
                    this.frame ^= 0x1;
                }
                final byte b2 = (byte)(this.packedState >> 16 & 0xFF);
                this.posX += b2;
                final byte b3 = (byte)(this.packedState >> 24 & 0xFF);
                // Probe 12 pixels ahead in the facing direction; adding 8 before dividing by 16
                // picks the nearest tile.
                final int n = (this.posX >> 6) + b3 * 12;
                final int n2 = this.posY >> 6;
                final int indexOf = Actor.game.level.indexOf((n + 8) / 16, (n2 + 8) / 16);
                final int rotateFlags = TileMap.rotateFlags(Actor.game.level.tileIds[indexOf], TileMap.getPackedValue(Actor.game.level.tileGraphics, indexOf));
                final int n3 = this.posX - Actor.game.cameraOriginX >> 6;
                final int n4 = n3 - (RiverMidlet.screenWidth >> 1);
                // The move stands only if the probed cell has no direction bits and n4 stays
                // within half a screen width either side.
                if (rotateFlags == 0) {
                    if (n4 >= -RiverMidlet.screenWidth / 2) {
                        if (n4 <= RiverMidlet.screenWidth / 2) {
                            return true;
                        }
                    }
                }
                // Blocked or off screen: step back and reverse direction.
                this.posX -= b2;
                // Facing and step are negated and the delay kept; the low byte is cleared and
                // animTimer is left as it is.
                this.packedState = (((byte)-b3 & 0xFF) << 24 | (-b2 & 0xFF) << 16 | (b & 0xFF) << 8);
                return true;
            }
            default: {
                return true;
            }
        }
    }
    
    public void draw(final Graphics graphics) {
        // Fixed point to pixels relative to the camera, then shifted by half the screen size.
        final int n = this.posX - Actor.game.cameraOriginX >> 6;
        final int n2 = n - (RiverMidlet.screenWidth >> 1);
        final int n3 = this.posY - Actor.game.cameraY >> 6;
        final int n4 = n3 - (RiverMidlet.screenHeight >> 1);
        switch (this.type) {
            case 5: {
                RiverMidlet.drawImageFrame(graphics, "wara.flags", n2, n4, 16, 16, this.frame, Graphics.TOP | Graphics.LEFT);
                break;
            }
            case 0: {
                // Type 0 is drawn only while flashTimer is negative.
                if (this.flashTimer < 0) {
                    RiverMidlet.drawImageFrame(graphics, "wara.worldtiles", n2, n4, 16, 16, Actor.tileFrames[this.frame], Graphics.TOP | Graphics.LEFT);
                    break;
                }
                break;
            }
            case 1: {
                final byte b = (byte)(this.packedState >> 24 & 0xFF);
                // The 24-pixel frame is centred on the middle of the 16-pixel cell, and flipped
                // only when facing is negative.
                RiverMidlet.drawTile(graphics, "wara.jetski", n2 + 8, n4 + 8, 24, 24, this.frame, Graphics.HCENTER | Graphics.VCENTER, (b < 0) ? DirectGraphics.FLIP_HORIZONTAL : 0);
                break;
            }
            case 4: {
                final byte b2 = (byte)(this.packedState >> 24 & 0xFF);
                // Type 4 uses the same sheet with frames 2 and 3.
                RiverMidlet.drawTile(graphics, "wara.jetski", n2 + 8, n4 + 8, 24, 24, this.frame + 2, Graphics.HCENTER | Graphics.VCENTER, (b2 < 0) ? DirectGraphics.FLIP_HORIZONTAL : 0);
                break;
            }
            case 7: {
                // Drawn on about half the frames, as two lines at random columns within the
                // 16-pixel cell.
                if ((RiverMidlet.random.nextInt() & 0x1) == 0x0) {
                    graphics.setColor(65535);
                    final int n5 = n2 + (RiverMidlet.random.nextInt() & 0xF);
                    graphics.drawLine(n5, n4, n5, n4 + 16 - 1);
                    final int n6 = n2 + (RiverMidlet.random.nextInt() & 0xF);
                    graphics.drawLine(n6, n4, n6, n4 + 16 - 1);
                    break;
                }
                break;
            }
            case 6: {
                graphics.setColor(0);
                // Type 6 draws to the tile stored in packedState: x in bits 8-15, y in bits 0-7,
                // each 0 to 255.
                final int n7 = (this.packedState >> 8 & 0xFF) * 16 - (Actor.game.cameraOriginX >> 6);
                final int n8 = n7 - (RiverMidlet.screenWidth >> 1);
                final int n9 = (this.packedState & 0xFF) * 16 - (Actor.game.cameraY >> 6);
                graphics.drawLine(n2 + 8, n4 + 2, n8 + 8, n9 - (RiverMidlet.screenHeight >> 1) + 2);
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
