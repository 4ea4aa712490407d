package com.nokia.mid.appl.wara;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class Raft
{
    RiverMidlet game;
    public int mode;
    public int posX;
    public int posY;
    public int lastX;
    public int lastY;
    public volatile int velX;
    public volatile int velY;
    public int pushX;
    public int pushY;
    public int heading;
    public volatile int turn;
    public int currentX;
    public int currentY;
    public int glideDist;
    public int glideSpeed;
    public int crossings;
    public int glideAccel;
    public int brake;
    public int tileSize;
    public int savedState;
    public int frame;
    public int defaultState;
    public boolean sliding;
    public int bodyWidth;
    public int speedPercent;
    public int turnRate;
    RiverMidlet.Marker cellInfo;
    public int targetX;
    public int targetY;
    public long lastTime;
    int[] contactPoint;
    int[] contactLimit;
    public static int maxSpeed;
    public static int friction;
    public static int maxVelocity;
    public static final int[] rotateFrames;
    public static final int[] sinkFrames;
    public static int maxDistance;
    static int spawnY;
    static int[] cornerX;
    static int[] cornerY;
    static int[] polyX;
    static int[] polyY;

    public Raft(final RiverMidlet midlet) {
        super();
        this.glideAccel = 9;
        this.brake = 9;
        this.tileSize = 16;
        this.defaultState = 2;
        this.bodyWidth = 40;
        this.speedPercent = 80;
        this.turnRate = 16;
        this.contactPoint = new int[2];
        this.contactLimit = new int[2];
        this.game = midlet;
        this.savedState = this.defaultState;
        this.cellInfo = new RiverMidlet.Marker();
    }

    public synchronized void keyPressed(final int keyCode) {
        // A sinking raft ignores keys.
        if (this.mode == 2) {
            return;
        }
        switch (RiverMidlet.canvas.getGameAction(keyCode)) {
            case Canvas.UP:
            case Canvas.FIRE: {
                // Forward thrust uses 80 percent of maxSpeed (57), reverse the full 72; the whole
                // product is shifted, removing the fixed-point scale of sin and cos. Pushes add up
                // until the next update consumes them.
                this.pushX -= maxSpeed * this.speedPercent / 100 * RiverMidlet.sinShort(this.heading) >> 14;
                this.pushY += maxSpeed * this.speedPercent / 100 * RiverMidlet.cosShort(this.heading) >> 14;
                if (this.mode == 0) {
                    this.frame = 1 - this.frame;
                    return;
                }
                return;
            }
            case Canvas.DOWN:
            case Canvas.GAME_A: {
                this.pushX += maxSpeed * 1 * RiverMidlet.sinShort(this.heading) >> 14;
                this.pushY -= maxSpeed * 1 * RiverMidlet.cosShort(this.heading) >> 14;
                if (this.mode == 0) {
                    this.frame = 1 - this.frame;
                    return;
                }
                return;
            }
            case Canvas.LEFT: {
                // Turning lasts until keyReleased clears it; update adds it to heading each tick.
                this.turn = -this.turnRate;
                return;
            }
            case Canvas.RIGHT: {
                this.turn = this.turnRate;
                return;
            }
            default: {}
        }
    }

    public synchronized void keyReleased(final int keyCode) {
        switch (RiverMidlet.canvas.getGameAction(keyCode)) {
            case Canvas.LEFT:
            case Canvas.RIGHT: {
                this.turn = 0;
            }
        }
    }

    public synchronized void paint(final Graphics graphics) {
        // Positions carry 6 fraction bits; the result is relative to the screen centre.
        int n = ((this.posX - this.game.cameraOriginX >> 6) - RiverMidlet.screenWidth / 2);
        int n2 = ((this.posY - this.game.cameraY >> 6) - RiverMidlet.screenHeight / 2);
        if (this.sliding) {
            n2 -= this.glideDist >> 6;
        }

        switch (this.mode) {
            case 2: {
                if (this.frame == -1) {
                    return;
                }
                // Each sink frame is shown for 4 updates; frame -1 hides the raft.
                final int min = this.frame >> 2;
                if (min < Raft.sinkFrames.length) {
                    RiverMidlet.drawTile(graphics, "wara.raft", n, n2, 24, 24, Raft.sinkFrames[min], Graphics.HCENTER | Graphics.VCENTER);
                    break;
                }
                break;
            }
            case 0:
            case 1: {
                if (this.sliding || this.mode == 1) {
                    // the shadow is only drawn above the water line
                    graphics.setClip(-RiverMidlet.screenWidth >> 1, Raft.spawnY - (this.game.cameraY >> 6) - (RiverMidlet.screenHeight >> 1), RiverMidlet.screenWidth, RiverMidlet.screenHeight);
                    graphics.setColor(255);
                    // The shadow stays at water level while the raft is lifted by glideDist; in
                    // mode 1 it marks where the fall will end.
                    final int n3 = n2 + (this.glideDist >> 6);
                    // polyX and polyY are static and are shifted in place to screen position, then
                    // shifted back; both loops must stay paired or the outline drifts.
                    for (int i = 0; i < Raft.polyX.length; ++i) {
                        Raft.polyX[i] += n;
                        Raft.polyY[i] += n3;
                    }
                    DirectUtils.getDirectGraphics(graphics).fillPolygon(Raft.polyX, 0, Raft.polyY, 0, Raft.polyX.length, 0xFF0000FF);
                    for (int j = 0; j < Raft.polyX.length; ++j) {
                        Raft.polyX[j] -= n;
                        Raft.polyY[j] -= n3;
                    }
                    RiverMidlet.setClipCentered(graphics);
                }
                // Heading 0 to 255 rounds to one of 16 sprite directions; 9 to 15 reuse 7 to 1
                // mirrored. The paddle frame selects the second set of 12 tiles.
                final int n8 = (this.heading + 8 & 0xFF) >> 4;
                if (n8 <= 8) {
                    RiverMidlet.drawTile(graphics, "wara.raft", n, n2, 24, 24, n8 + this.frame * 12, Graphics.HCENTER | Graphics.VCENTER);
                    break;
                }
                RiverMidlet.drawTile(graphics, "wara.raft", n, n2, 24, 24, 16 - n8 + this.frame * 12, Graphics.HCENTER | Graphics.VCENTER, DirectGraphics.FLIP_HORIZONTAL);
                break;
            }
            case 3:
            case 4: {
                // Also 4 updates per entry, each turned a further 90 degrees.
                RiverMidlet.drawTile(graphics, "wara.raft", n, n2, 24, 24, Raft.rotateFrames[this.frame >> 2], Graphics.HCENTER | Graphics.VCENTER, 90 * (this.frame & 0x3));
                break;
            }
        }
    }

    public synchronized void update() {
        // Tile index: drop 6 fraction bits, then 16 pixels per tile.
        final int n = (this.posY >> 6) / 16;
        final int n2 = (this.posX >> 6) / 16;
        final int clearTiles = this.game.level.indexOf(n2, n);
        this.cellInfo.y = n;
        this.cellInfo.x = n2;
        // Full speed of 192 on one axis gives 12.
        this.cellInfo.type = Math.abs(this.velX) + Math.abs(this.velY) >> 4;
        this.lastX = this.posX;
        this.lastY = this.posY;
        switch (this.mode) {
            case 1: {
                // Pushes are dropped while falling, so keys pressed mid-fall have no effect.
                this.pushX = 0;
                this.pushY = 0;
                this.posX += this.velX;
                this.posY += this.velY + this.glideSpeed;
                this.glideDist -= this.glideSpeed;
                this.glideSpeed += this.glideAccel;
                if (this.glideDist <= 0) {
                    this.velX = (this.velY = 0);
                    this.glideDist = 0;
                    // Landing turns the remaining fall speed into an upward bounce of at least 64,
                    // which the sliding branch of mode 0 then plays out.
                    this.glideSpeed = -this.glideSpeed >> 5;
                    if (this.glideSpeed > -64) {
                        this.glideSpeed = -64;
                    }
                    this.sliding = true;
                    final RiverMidlet.Marker cellInfo = new RiverMidlet.Marker();
                    cellInfo.x = n2;
                    cellInfo.y = n;
                    cellInfo.type = 32;
                    cellInfo.active = true;
                    this.game.effects.deferred.addElement(cellInfo);
                    // allowed heading deviation for a safe landing
                    final int n3 = (this.crossings <= 6) ? ((this.crossings < 2) ? 3 : 2) : 0;
                    int n4;
                    // Folds the heading into its distance from the vertical axis in sixteenths of
                    // a turn, 0 to 4, whichever way the raft points: heading 128 or 0 gives 0,
                    // heading 64 gives 4.
                    for (n4 = Math.abs((this.heading + 8 >> 4) - 8); n4 > 4; n4 = 8 - n4) {}
                    if (n4 <= n3) {
                        this.mode = 0;
                        this.game.score += this.crossings * 10;
                    }
                    else {
                        this.mode = 2;
                        this.frame = 0;
                    }
                }
                this.bounceOff(0, 0);
                final int n5 = (this.posX >> 6) / 16;
                final int n6 = (this.posY >> 6) / 16;
                final byte b = this.game.level.tileIds[this.game.level.indexOf(n5, n6)];
                // Any tile with rotate flags under the raft sinks it, even mid-fall.
                if (b != -1 && TileMap.rotateFlags(b, (byte) 0) != 0) {
                    this.mode = 2;
                    this.frame = 0;
                }
                return;
            }
            case 0: {
                int n7;
                int n8;
                if (this.sliding) {
                    n7 = (n8 = 0);
                    // glideSpeed starts negative, so glideDist first grows and then shrinks under
                    // double acceleration. From -64 it peaks at 148 and drops below zero after 9
                    // updates.
                    this.glideDist -= this.glideSpeed;
                    this.glideSpeed += this.glideAccel * 2;
                    if (this.glideDist <= 0) {
                        this.sliding = false;
                    }
                }
                else {
                    final int n9 = this.game.level.tileExtra[clearTiles] & 0xFF;
                    final int n10 = n9 & 0x7;
                    final int pixelToGrid = RiverMidlet.gridToPixel(n9);
                    n7 = pixelToGrid * TileMap.dirOffsets[n10 * 2];
                    n8 = pixelToGrid * TileMap.dirOffsets[n10 * 2 + 1];
                    this.currentX = n7;
                    this.currentY = n8;
                }
                if (this.pushX != 0) {
                    this.velX += this.pushX;
                }
                else {
                    // Without a push, friction takes 24 per update and snaps anything below 24 to
                    // zero: 100 becomes 76, 52, 28, 4, then 0.
                    this.velX = ((Math.abs(this.velX) < Raft.friction) ? 0 : (this.velX - Raft.friction * RiverMidlet.signOf(this.velX)));
                }
                if (this.pushY != 0) {
                    this.velY += this.pushY;
                }
                else {
                    this.velY = ((Math.abs(this.velY) < Raft.friction) ? 0 : (this.velY - Raft.friction * RiverMidlet.signOf(this.velY)));
                }
                this.pushX = 0;
                this.pushY = 0;
                // Clamped per axis, so diagonal speed can exceed maxVelocity.
                if (Math.abs(this.velX) > Raft.maxVelocity) {
                    this.velX = RiverMidlet.signOf(this.velX) * Raft.maxVelocity;
                }
                if (Math.abs(this.velY) > Raft.maxVelocity) {
                    this.velY = RiverMidlet.signOf(this.velY) * Raft.maxVelocity;
                }
                // The current moves the raft without entering its velocity.
                this.posX += this.velX + n7;
                this.posY += this.velY + n8;
                this.heading = (this.heading + this.turn & 0xFF);
                this.bounceOff(n7, n8);
            }
            // Mode 0 has no break and falls into this return.
            default: {
                return;
            }
            case 3: {
                // 3 rotate frames of 4 updates: after 12 updates the raft jumps to the target,
                // then mode 4 plays them backwards from 11 and leaves heading 128.
                if (++this.frame >= Raft.rotateFrames.length << 2) {
                    this.posX = this.targetX;
                    this.posY = this.targetY;
                    this.lastX = this.posX;
                    this.lastY = this.posY;
                    this.velX = (this.velY = 0);
                    this.pushX = (this.pushY = 0);
                    this.game.targetX = this.game.checkpointX;
                    this.game.targetY = this.game.checkpointY;
                    this.mode = 4;
                    this.frame = (Raft.rotateFrames.length << 2) - 1;
                    return;
                }
                return;
            }
            case 4: {
                if (--this.frame < 0) {
                    this.mode = 0;
                    this.heading = 128;
                    this.frame = 0;
                    return;
                }
                return;
            }
            case 2: {
                // The state test makes the end of sinking happen once; after 16 updates the
                // raft hides and elapsedTicks gets 20.
                if (RiverMidlet.state != 104 && ++this.frame >= Raft.sinkFrames.length << 2) {
                    this.lastX = this.posX;
                    this.lastY = this.posY;
                    this.velX = (this.velY = 0);
                    this.pushX = (this.pushY = 0);
                    this.frame = -1;
                    RiverMidlet.state = 104;
                    this.game.elapsedTicks = 20;
                    return;
                }
                return;
            }
        }
    }

    void bounceOff(final int n, final int n2) {
        if (this.posY < 0) {
            this.posY = 0;
            // Same cancellation: velocity opposes the current passed in, so the raft stays at the
            // edge.
            this.velY = -n2;
        }
        else {
            // The level is height*8 rows of 16 pixels; reaching its bottom ends the run and skips
            // the side checks.
            if (this.posY >= this.game.level.height * 8 * 16 << 6) {
                this.posY = ((this.game.level.height * 8 * 16 << 6) - 1);
                this.velY = -n2;
                if (!this.game.restarting) {
                    this.game.score += 1000;
                }
                this.lastTime = this.game.timeLeft;
                this.game.showLevelFailed();
                RiverMidlet.state = 106;
                return;
            }
        }
        final int n3 = (this.posY >> 6) / 16;
        final int n4 = (this.posX >> 6) / 16;
        // Chunk column of the camera and chunk row of the raft, 8 tiles per chunk; a negative grid
        // entry means no chunk. The edge tests come first so grid is never read outside the row.
        final int n5 = (this.game.cameraOriginX >> 6) / 16 >> 3;
        final int n6 = n3 >> 3;
        // keep the raft inside the view where no neighbouring chunk exists
        if ((n5 <= 0 || this.game.level.grid[n6 * this.game.level.width + n5 - 1] < 0) && this.posX < this.game.cameraOriginX + 512) {
            // Walls sit 8 pixels (512) inside the camera's left edge and at 120 pixels (7680) on
            // the right, reset to 7616.
            this.posX = this.game.cameraOriginX + 512;
            this.velX = -n;
        }
        if ((n5 >= this.game.level.width - 1 || this.game.level.grid[n6 * this.game.level.width + n5 + 1] < 0) && this.posX >= this.game.cameraOriginX + 7680) {
            this.posX = this.game.cameraOriginX + 7616;
            this.velX = -n;
        }
    }

    void checkCollisions(final Vector vector) throws Exception {
        if (this.mode != 0) {
            return;
        }
        int n = 0;
        int n2 = 0;
        final int n3 = this.posX - this.game.cameraOriginX >> 6;
        final int n4 = n3 - RiverMidlet.screenWidth / 2;
        final int n5 = this.posY - this.game.cameraY >> 6;
        final int n6 = n5 - RiverMidlet.screenHeight / 2;
        for (int i = 0; i < vector.size(); ++i) {
            final Actor actor = (Actor) vector.elementAt(i);
            final int n7 = actor.posX - this.game.cameraOriginX >> 6;
            int n8 = n7 - (RiverMidlet.screenWidth >> 1);
            final int n9 = actor.posY - this.game.cameraY >> 6;
            int n10 = n9 - (RiverMidlet.screenHeight >> 1);
            switch (actor.type) {
                case 1:
                case 4: {
                    n = 12;
                    n2 = 9;
                    n8 += 8;
                    n10 += 11;
                    break;
                }
            }
            // Screen-space boxes: the raft 16 by 16 from its top-left, types 1 and 4 a 12 by 9 box
            // offset by (8, 11). Touching one sinks the raft.
            if (n4 <= n8 + n && n4 + 16 >= n8) {
                if (n6 <= n10 + n2 && n6 + 16 >= n10) {
                    if (actor.type == 1 || actor.type == 4) {
                        this.velX = (this.velY = 0);
                        this.mode = 2;
                        this.frame = 0;
                    }
                }
            }
        }
    }

    void collideWithTiles() throws Exception {
        if (this.mode == 1) {
            return;
        }
        final int n = this.posX >> 6;
        final int n2 = this.posY >> 6;
        final int n3 = n / 16;
        final int n4 = n2 / 16;
        // Tiles within 8 pixels of the centre, clamped to the map of width*8 by height*8 tiles: at
        // most 3 by 3.
        final int max = Math.max((n - 8) / 16, 0);
        final int min = Math.min((n + 8) / 16, this.game.level.width * 8 - 1);
        final int max2 = Math.max((n2 - 8) / 16, 0);
        final int min2 = Math.min((n2 + 8) / 16, this.game.level.height * 8 - 1);
        // contactLimit starts at the raft position, so a contact reported without a new limit
        // moves nothing.
        this.contactLimit[0] = this.posX;
        this.contactLimit[1] = this.posY;
        int n5 = this.posX;
        int n6 = this.posY;
        for (int i = max2; i <= min2; ++i) {
            for (int j = max; j <= min; ++j) {
                final int clearTiles = this.game.level.indexOf(j, i);
                final byte b = this.game.level.tileIds[clearTiles];
                if (b != -1) {
                    final int rotateFlags = TileMap.rotateFlags(b, TileMap.getPackedValue(this.game.level.tileGraphics, clearTiles));
                    Label_0929: {
                        switch (rotateFlags) {
                            case 0: {
                                // Tiles 2, 9 and 16 block only when they lie in a row above the
                                // raft.
                                if (i < n4 && (b == 2 || b == 9 || b == 16)) {
                                    if (!this.findTileContact(j, i, n3, n4, n, n2, this.contactPoint, this.contactLimit)) {
                                        continue;
                                    }
                                    break Label_0929;
                                }
                                break;
                            }
                            default: {
                                continue;
                            }
                            case 5:
                            case 6:
                            case 9:
                            case 10: {
                                if (!this.findSideContact(j, i, n3, n4, n, n2, rotateFlags, this.contactPoint, this.contactLimit)) {
                                    continue;
                                }
                                break Label_0929;
                            }
                            // Full squares; 5, 6, 9 and 10 are diagonal halves; all other flags
                            // don't collide.
                            case 1:
                            case 2:
                            case 4:
                            case 8:
                            case 15: {
                                if (!this.findTileContact(j, i, n3, n4, n, n2, this.contactPoint, this.contactLimit)) {
                                    continue;
                                }
                                break Label_0929;
                            }
                        }
                        continue;
                    }
                    // A correction of more than one tile (1024) aborts the whole pass with an
                    // exception.
                    if (Math.abs(this.contactLimit[0] - this.posX) > 1024) {
                        throw new Exception();
                    }
                    // Over all touched tiles, each axis keeps the correction that moves the raft
                    // farthest, so the deepest overlap wins.
                    if (Math.abs(this.contactLimit[0] - this.posX) > Math.abs(n5 - this.posX)) {
                        n5 = this.contactLimit[0];
                    }
                    if (Math.abs(this.contactLimit[1] - this.posY) > Math.abs(n6 - this.posY)) {
                        n6 = this.contactLimit[1];
                    }
                }
            }
        }
        if (n5 != this.posX || n6 != this.posY) {
            final int clearTiles2 = this.game.level.indexOf(n3, n4);
            final int n8 = this.game.level.tileExtra[clearTiles2] & 0xFF;
            final int n9 = n8 & 0x7;
            final int pixelToGrid = RiverMidlet.gridToPixel(n8);
            final int n10 = pixelToGrid * TileMap.dirOffsets[n9 * 2];
            final int n11 = pixelToGrid * TileMap.dirOffsets[n9 * 2 + 1];
            if (n5 != this.posX) {
                if (Math.abs(this.posX - n5) > 1024) {
                    throw new Exception();
                }
                this.posX = n5;
                // Velocity is set against the tile's current so that next update's velocity and
                // drift cancel instead of pushing the raft back into the wall.
                this.velX = -n10;
            }
            if (n6 != this.posY) {
                this.posY = n6;
                if (Math.abs(this.posY - n6) > 1024) {
                    throw new Exception();
                }
                this.velY = -n11;
            }
        }
    }

    boolean findTileContact(final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int[] array, final int[] array2) {
        int n7;
        // Nearest point of tile (n, n2) to the raft centre (n5, n6), in pixels: the facing edge,
        // or the raft's own coordinate when it shares the column or row.
        if (n < n3) {
            n7 = (n + 1) * 16;
        }
        else if (n > n3) {
            n7 = n * 16;
        }
        else {
            n7 = n5;
        }
        int n8;
        if (n2 < n4) {
            n8 = (n2 + 1) * 16;
        }
        else if (n2 > n4) {
            n8 = n2 * 16;
        }
        else {
            n8 = n6;
        }
        array[0] = (n7 << 6);
        array[1] = (n8 << 6);
        // Contact only within 8 pixels of the raft centre, compared squared. A centre at x 42
        // beside a tile starting at 48 is 6 pixels away and gets limitX (48 - 9) << 6 = 2496.
        if ((n8 - n6) * (n8 - n6) + (n7 - n5) * (n7 - n5) > 64) {
            return false;
        }
        // try the dominant axis first, then the other one
        int axis;
        if (Math.abs(n8 - n6) > Math.abs(n7 - n5)) {
            axis = 1;
        }
        else {
            axis = 0;
        }
        for (int k = 0; k < 2; ++k) {
            int row;
            int limitY;
            int col;
            int limitX;
            switch (axis) {
                case 0: {
                    row = n2;
                    limitY = this.posY;
                    if (n5 < n7) {
                        col = n - 1;
                        // The limit lies 9 pixels (radius plus one) back from the edge, on the
                        // raft's side.
                        limitX = n7 - 8 - 1 << 6;
                        break;
                    }
                    col = n + 1;
                    limitX = n7 + 8 + 1 << 6;
                    break;
                }
                case 1: {
                    col = n;
                    limitX = this.posX;
                    if (n6 < n8) {
                        row = n2 - 1;
                        limitY = n8 - 8 - 1 << 6;
                        break;
                    }
                    row = n2 + 1;
                    limitY = n8 + 8 + 1 << 6;
                    break;
                }
                default: {
                    return false;
                }
            }
            final int index = this.game.level.indexOf(col, row);
            // Pushes out only toward a free neighbour tile; if that side is blocked the other axis
            // is tried.
            if (TileMap.rotateFlags(this.game.level.tileIds[index], (byte) 0) == 0) {
                array2[0] = limitX;
                array2[1] = limitY;
                return true;
            }
            axis = 1 - axis;
        }
        // With both sides blocked it still reports contact without writing array2, so the caller
        // uses whatever contactLimit already holds.
        return true;
    }

    boolean findSideContact(final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7, final int[] array, final int[] array2) {
        // When the raft is on the solid side of the diagonal, the tile acts as a full square.
        if (n < n3 && (n7 == 10 || n7 == 6) || n > n3 && (n7 == 9 || n7 == 5) || n2 < n4 && (n7 == 6 || n7 == 5) || n2 > n4 && (n7 == 10 || n7 == 9)) {
            return this.findTileContact(n, n2, n3, n4, n5, n6, array, array2);
        }
        int n8;
        int n9;
        int n10;
        int n11;
        switch (n7) {
            case 5:
            case 10: {
                n8 = n * 16 << 6;
                n9 = n2 * 16 << 6;
                n10 = 1;
                n11 = 1;
                break;
            }
            case 6:
            case 9: {
                n8 = (n + 1) * 16 << 6;
                n9 = n2 * 16 << 6;
                n10 = -1;
                n11 = 1;
                break;
            }
            default: {
                return this.findTileContact(n, n2, n3, n4, n5, n6, array, array2);
            }
        }
        // project the position onto the diagonal edge
        int n12 = n10 * (this.posX - n8) + n11 * (this.posY - n9) >> 1;
        n12 = ((n12 < 0) ? 0 : n12);
        n12 = ((n12 > 1024) ? 1024 : n12);
        array[0] = n8 + n10 * n12;
        array[1] = n9 + n11 * n12;
        final int n13 = n8 + n10 * n12 >> 6;
        final int n14 = n9 + n11 * n12 >> 6;
        if ((n14 - n6) * (n14 - n6) + (n13 - n5) * (n13 - n5) > 64) {
            return false;
        }
        final int n15 = array[0] - this.posX;
        final int n16 = array[1] - this.posY;
        int n17 = (int)RiverMidlet.fixedTableLookupLong((long) (n15 * n15 + n16 * n16));
        // At least 1 so there is no division by zero when the centre lies on the edge.
        n17 = ((n17 < 1) ? 1 : n17);
        final int n18 = 576;
        // Places the limit 576 units (9 pixels) from the edge point, on the line from the raft to
        // it.
        int n19 = n18 * n15 / n17;
        int n20 = n18 * n16 / n17;
        if (Math.abs(n19) > n18) {
            n19 = n18 * RiverMidlet.signOf(array[0] - this.posX);
        }
        if (Math.abs(n20) > n18) {
            n20 = n18 * RiverMidlet.signOf(array[1] - this.posY);
        }
        array2[0] = array[0] - n19;
        array2[1] = array[1] - n20;
        return true;
    }

    public synchronized void checkTileEffects() {
        if (this.mode == 2) {
            return;
        }
        final int n = this.posX >> 6;
        final int n2 = this.posY >> 6;
        final int n3 = n / 16;
        final int n4 = n2 / 16;
        // A glide starts only while floating; mode 1 and a running bounce skip it.
        if (this.mode != 1 && !this.sliding) {
            final int clearTiles = this.game.level.indexOf(n3, n4);
            final byte b = this.game.level.tileIds[clearTiles];
            if (b == 16 || b == 9 || b == 2) {
                this.beginGlide(n3, n4);
            }
        }
        this.applyItems(this.game.staticObjects, n3, n4);
        this.applyItems(this.game.movingObjects, n3, n4);
    }

    void applyItems(final Vector vector, final int n, final int n2) {
        // Walks backwards so removing the current element doesn't skip the next one.
        for (int n3 = vector.size(); n3 != 0; --n3) {
            final Actor actor = (Actor) vector.elementAt(n3 - 1);
            if (actor.tileX != n || actor.tileY != n2) {
                continue;
            }
            switch (actor.type) {
                case 0: {
                    // Top byte 1 starts a jump: bytes 2 and 3 are chunk coordinates, signed and
                    // offset by the level origin; bits 3-5 and 0-2 give the tile inside the chunk,
                    // and the target is that tile's centre. Chunk 2, tile 3 gives (19*16+8) << 6 =
                    // 19968.
                    if (this.mode != 3 && (actor.packedState >> 24 & 0xFF) == 0x1) {
                        this.mode = 3;
                        final byte n4 = (byte) (actor.packedState >> 16 & 0xFF);
                        final byte n5 = (byte) (actor.packedState >> 8 & 0xFF);
                        final int n6 = actor.packedState >> 3 & 0x7;
                        final int n7 = actor.packedState >> 0 & 0x7;
                        final int n8 = n4 + this.game.level.offsetX;
                        final int n9 = n5 + this.game.level.offsetY;
                        this.targetX = ((n8 * 8 + n6) * 16 + 8 << 6);
                        this.targetY = ((n9 * 8 + n7) * 16 + 8 << 6);
                        this.frame = 0;
                        this.posX = (actor.tileX * 16 + 8 << 6);
                        this.posY = (actor.tileY * 16 + 8 << 6);
                    }
                    if ((actor.packedState >> 24 & 0xFF) == 0x2) {
                        this.mode = 2;
                        this.frame = 0;
                    }
                    break;
                }
                case 5: {
                    // Frames 0 to 2 each count into their own stageStars entry.
                    if (actor.frame >= 0 && actor.frame <= 2) {
                        ++this.game.stageStars[actor.frame];
                        ++this.game.totalStars;
                    }
                    // When totalStars reaches countdown, countdown moves 10 further and
                    // lifeBonusGiven is set.
                    if (this.game.totalStars == this.game.countdown) {
                        this.game.countdown += 10;
                        this.game.lifeBonusGiven = true;
                    }
                    vector.removeElementAt(n3 - 1);
                    this.game.level.data[actor.flashTimer + 3] = 1;
                    this.game.removedIndices.addElement(new Integer(actor.flashTimer + 3));
                    break;
                }
            }
        }
    }

    void beginGlide(int n, int i) {
        this.mode = 1;
        this.glideDist = 0;
        this.crossings = 0;
        // Walks down from the current row while tiles are 16, 9 or 2, each adding one tile (1024)
        // to the fall; 16 counts one crossing, 9 and 2 count two. It stops at the first other tile
        // or at the last row.
        do {
            final int clearTiles = this.game.level.indexOf(n, i);
            final byte b = this.game.level.tileIds[clearTiles];
            if (b == 16) {
                this.glideDist += 1024;
                ++this.crossings;
            }
            else if (b == 9 || b == 2) {
                this.glideDist += 1024;
                this.crossings += 2;
            }
            ++i;
            if (b != 16 && b != 9) {
                if (b != 2) {
                    break;
                }
            }
        } while (i < this.game.level.height * 8);
        // i is one past the last tile read, so spawnY is the top pixel of the tile that ended the
        // walk, or of the last row.
        Raft.spawnY = (i - 1) * 16;
        final int n2 = this.posY - this.lastY;
        // Fall speed comes from the last update's vertical move: a move of 128 gives glideSpeed 64
        // and velY 16.
        this.glideSpeed = n2 >> 1;
        this.velY = n2 >> 3;
        this.velX = 0;
        // rotate the shadow outline by the current heading
        for (i = 0; i < Raft.cornerX.length; ++i) {
            // Rotation with the same fixed-point sin and cos; the arrays are static, so all rafts
            // share one outline.
            Raft.polyX[i] = (Raft.cornerX[i] * RiverMidlet.cosShort(this.heading) >> 14) - (Raft.cornerY[i] * RiverMidlet.sinShort(this.heading) >> 14);
            Raft.polyY[i] = (Raft.cornerX[i] * RiverMidlet.sinShort(this.heading) >> 14) + (Raft.cornerY[i] * RiverMidlet.cosShort(this.heading) >> 14);
        }
    }

    static {
        Raft.maxSpeed = 72;
        Raft.friction = 24;
        Raft.maxVelocity = 192;
        rotateFrames = new int[] { 2, 11, 23 };
        sinkFrames = new int[] { 9, 21, 10, 22 };
        Raft.maxDistance = 768;
        Raft.cornerX = new int[] { 3, 8, 8, -8, -8, -3 };
        Raft.cornerY = new int[] { -11, -7, 10, 10, -7, -11 };
        Raft.polyX = new int[Raft.cornerX.length];
        Raft.polyY = new int[Raft.cornerX.length];
    }
}
