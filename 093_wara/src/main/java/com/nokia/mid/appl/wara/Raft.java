/*
 * Models the player's raft. Key handlers turn presses into a pending push and a turn rate, and
 * update() moves the raft through five modes: 0 floats under current and thrust, 1 glides down a
 * run of special tiles, 2 sinks, and 3 and 4 play a turning animation that carries it to a target
 * tile. paint() draws the raft relative to the camera. Positions, velocities and camera values are
 * fixed point with 6 fractional bits, tiles are 16 pixels and chunks are 8 tiles. collideWithTiles
 * and checkCollisions push the raft back from solid tiles or sink it on hitting actors.
 * checkTileEffects starts glides, teleports and pickups from what lies under the raft.
 */
package com.nokia.mid.appl.wara;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class Raft
{
    /**
     * Owning midlet, giving access to the level, camera, score and object lists that update and
     * the collision code read and write.
     */
    RiverMidlet game;
    /**
     * Behaviour state 0 to 4 as listed above; keyPressed ignores keys only in mode 2.
     */
    public int mode;
    /**
     * Position in 1/64 pixel units; posX >> 6 is the pixel, and a further /16 gives the tile
     * column.
     */
    public int posX;
    public int posY;
    /**
     * Position at the start of the latest update; beginGlide reads posY - lastY as the last
     * vertical move.
     */
    public int lastX;
    public int lastY;
    public volatile int velX;
    public volatile int velY;
    /**
     * Thrust accumulated by keyPressed between updates; update adds it to the velocity or discards
     * it, and clears it either way.
     */
    public int pushX;
    public int pushY;
    /**
     * Heading in 256ths of a turn, wrapped with & 0xFF; the end of mode 4 sets it to 128.
     */
    public int heading;
    /**
     * Per-update heading change: plus or minus turnRate while LEFT or RIGHT is held, and 0 after
     * release.
     */
    public volatile int turn;
    /**
     * Current drift from the tile under the raft, stored by the last mode 0 update that was not
     * sliding.
     */
    public int currentX;
    public int currentY;
    /**
     * Remaining glide length in position units, 1024 (16 pixels) per glide tile; while sliding it
     * instead holds the hop height that paint lifts the sprite by.
     */
    public int glideDist;
    /**
     * Per-update glide step; it grows by glideAccel each mode 1 update and by twice that while
     * sliding.
     */
    public int glideSpeed;
    /**
     * Weight of the glide run found by beginGlide (1 per tile 16, 2 per tile 9 or 2); it sets the
     * landing tolerance and the landing score.
     */
    public int crossings;
    public int glideAccel;
    public int brake;
    public int tileSize;
    public int savedState;
    /**
     * Animation counter whose meaning depends on mode: in modes 0 and 1 it is 0 or 1 and picks the
     * sprite set, in mode 2 it counts sinking updates (-1 hides the raft), in modes 3 and 4 it
     * counts turning steps.
     */
    public int frame;
    public int defaultState;
    /**
     * True during the hop after a glide lands, until glideDist falls back to 0 or below.
     */
    public boolean sliding;
    public int bodyWidth;
    /**
     * Percentage of maxSpeed used for forward thrust; backward thrust uses the full maxSpeed.
     */
    public int speedPercent;
    public int turnRate;
    /**
     * Reused marker describing the raft's tile and speed, refreshed at the start of every update.
     */
    RiverMidlet.Marker cellInfo;
    /**
     * Teleport destination in position units, set by applyItems and applied when mode 3 ends.
     */
    public int targetX;
    public int targetY;
    /**
     * timeLeft captured when the raft reaches the bottom of the level.
     */
    public long lastTime;
    /**
     * Scratch arrays for the contact helpers: contactPoint gets the nearest tile point,
     * contactLimit the position the raft should be pushed to.
     */
    int[] contactPoint;
    int[] contactLimit;
    /**
     * Thrust unit per key press, before the heading's sine and cosine are applied.
     */
    public static int maxSpeed;
    /**
     * Velocity lost per update on an axis with no thrust.
     */
    public static int friction;
    /**
     * Per-axis speed cap in mode 0; 192 units are 3 pixels per update.
     */
    public static int maxVelocity;
    /**
     * Sprite tiles for the turning animation; each is shown in 4 rotations, so modes 3 and 4 each
     * last 12 updates.
     */
    public static final int[] rotateFrames;
    /**
     * Sprite tiles for sinking, each held for 4 updates, so sinking takes 16 updates.
     */
    public static final int[] sinkFrames;
    public static int maxDistance;
    /**
     * Pixel y of the top of the first row below the current glide run; paint starts the shadow's
     * clip there.
     */
    static int spawnY;
    /**
     * Raft outline for the shadow in pixels around its centre; beginGlide writes the rotated copy
     * into polyX and polyY.
     */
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

    /**
     * Turns a key into thrust or turning. Thrust along the heading is added to pushX/pushY and
     * reaches velocity only on the next update, so several presses between updates add up.
     */
    public synchronized void keyPressed(final int keyCode) {
        if (this.mode == 2) {
            return;
        }
        switch (RiverMidlet.canvas.getGameAction(keyCode)) {
            case Canvas.UP:
            case Canvas.FIRE: {
                // Forward thrust is 72 * 80 / 100 = 57, multiplied by the sine or cosine; the
                // whole product is shifted down 14 bits before it is added, negated for x.
                this.pushX -= maxSpeed * this.speedPercent / 100 * RiverMidlet.sinShort(this.heading) >> 14;
                this.pushY += maxSpeed * this.speedPercent / 100 * RiverMidlet.cosShort(this.heading) >> 14;
                // In mode 0 each thrust press swaps frame between 0 and 1, alternating the sprite
                // set paint uses.
                if (this.mode == 0) {
                    this.frame = 1 - this.frame;
                    return;
                }
                return;
            }
            case Canvas.DOWN:
            case Canvas.GAME_A: {
                // Backward thrust points the exact opposite way at the full maxSpeed of 72,
                // stronger than the 57 used forward.
                this.pushX += maxSpeed * 1 * RiverMidlet.sinShort(this.heading) >> 14;
                this.pushY -= maxSpeed * 1 * RiverMidlet.cosShort(this.heading) >> 14;
                if (this.mode == 0) {
                    this.frame = 1 - this.frame;
                    return;
                }
                return;
            }
            case Canvas.LEFT: {
                // The turn persists until keyReleased, and update adds it to heading each step, so
                // a full turn of 256 takes 16 updates.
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

    /**
     * Only LEFT/RIGHT releases act here; thrust needs no release handling because each press adds
     * a one-shot push.
     */
    public synchronized void keyReleased(final int keyCode) {
        switch (RiverMidlet.canvas.getGameAction(keyCode)) {
            case Canvas.LEFT:
            case Canvas.RIGHT: {
                this.turn = 0;
            }
        }
    }

    public synchronized void paint(final Graphics graphics) {
        // The subtraction happens before the shift, so the camera offset is taken in fixed point
        // and then converted to pixels relative to the screen centre.
        int x = ((this.posX - this.game.cameraOriginX >> 6) - RiverMidlet.screenWidth / 2);
        int y = ((this.posY - this.game.cameraY >> 6) - RiverMidlet.screenHeight / 2);
        // While sliding, the sprite is lifted by the hop height, but the shadow below still uses
        // the unlifted y.
        if (this.sliding) {
            y -= this.glideDist >> 6;
        }

        switch (this.mode) {
            case 2: {
                // frame -1 is set when sinking has finished, and the raft is then not drawn.
                if (this.frame == -1) {
                    return;
                }
                // Each sink frame is shown for 4 updates; frame 16 and above draws nothing.
                final int sinkIndex = this.frame >> 2;
                if (sinkIndex < Raft.sinkFrames.length) {
                    RiverMidlet.drawTile(graphics, "wara.raft", x, y, 24, 24, Raft.sinkFrames[sinkIndex], Graphics.HCENTER | Graphics.VCENTER);
                    break;
                }
                break;
            }
            case 0:
            case 1: {
                // Gliding, or hopping after a glide, draws a shadow first; its clip rectangle
                // starts at spawnY's screen row and is one screen tall.
                if (this.sliding || this.mode == 1) {
                    // the shadow is only drawn above the water line
                    graphics.setClip(-RiverMidlet.screenWidth >> 1, Raft.spawnY - (this.game.cameraY >> 6) - (RiverMidlet.screenHeight >> 1), RiverMidlet.screenWidth, RiverMidlet.screenHeight);
                    graphics.setColor(255);
                    final int shadowY = y + (this.glideDist >> 6);
                    // polyX/polyY are shared static arrays holding the rotated outline; they are
                    // moved to screen position for the fill and moved back afterwards, so the next
                    // paint starts from the same outline.
                    for (int i = 0; i < Raft.polyX.length; ++i) {
                        Raft.polyX[i] += x;
                        Raft.polyY[i] += shadowY;
                    }
                    DirectUtils.getDirectGraphics(graphics).fillPolygon(Raft.polyX, 0, Raft.polyY, 0, Raft.polyX.length, 0xFF0000FF);
                    for (int j = 0; j < Raft.polyX.length; ++j) {
                        Raft.polyX[j] -= x;
                        Raft.polyY[j] -= shadowY;
                    }
                    // Restores the normal clip before the raft itself is drawn.
                    RiverMidlet.setClipCentered(graphics);
                }
                // Rounds heading to the nearest of 16 directions, (heading + 8) & 0xFF then >> 4;
                // heading 200 gives 13.
                final int direction = (this.heading + 8 & 0xFF) >> 4;
                // Directions 0 to 8 have their own tiles, and 9 to 15 reuse tile 16 - direction
                // mirrored, so 13 draws tile 3 flipped; frame * 12 selects the second sprite set.
                if (direction <= 8) {
                    RiverMidlet.drawTile(graphics, "wara.raft", x, y, 24, 24, direction + this.frame * 12, Graphics.HCENTER | Graphics.VCENTER);
                    break;
                }
                RiverMidlet.drawTile(graphics, "wara.raft", x, y, 24, 24, 16 - direction + this.frame * 12, Graphics.HCENTER | Graphics.VCENTER, DirectGraphics.FLIP_HORIZONTAL);
                break;
            }
            case 3:
            case 4: {
                // frame >> 2 picks the tile and frame & 3 the quarter turn, so 12 steps show each
                // of the 3 tiles in 4 rotations.
                RiverMidlet.drawTile(graphics, "wara.raft", x, y, 24, 24, Raft.rotateFrames[this.frame >> 2], Graphics.HCENTER | Graphics.VCENTER, 90 * (this.frame & 0x3));
                break;
            }
        }
    }

    /**
     * Advances one step in the current mode, first recording the tile and the start position that
     * beginGlide and the collision code compare against.
     */
    public synchronized void update() {
        final int tileRow = (this.posY >> 6) / 16;
        final int tileCol = (this.posX >> 6) / 16;
        final int tileIndex = this.game.level.indexOf(tileCol, tileRow);
        this.cellInfo.y = tileRow;
        this.cellInfo.x = tileCol;
        // Marker type is the sum of the absolute velocities divided by 16.
        this.cellInfo.type = Math.abs(this.velX) + Math.abs(this.velY) >> 4;
        this.lastX = this.posX;
        this.lastY = this.posY;
        switch (this.mode) {
            case 1: {
                // Gliding discards thrust; vertical motion is the entry velocity plus the growing
                // glideSpeed.
                this.pushX = 0;
                this.pushY = 0;
                this.posX += this.velX;
                this.posY += this.velY + this.glideSpeed;
                this.glideDist -= this.glideSpeed;
                this.glideSpeed += this.glideAccel;
                // On landing, motion stops and glideSpeed is turned into a negative hop speed of
                // at most -64: glideSpeed 1000 gives -1000 >> 5 = -32, which is then set to -64.
                if (this.glideDist <= 0) {
                    this.velX = (this.velY = 0);
                    this.glideDist = 0;
                    this.glideSpeed = -this.glideSpeed >> 5;
                    if (this.glideSpeed > -64) {
                        this.glideSpeed = -64;
                    }
                    this.sliding = true;
                    // A marker of type 32 on the tile where the glide ended is queued for the
                    // effects code.
                    final RiverMidlet.Marker cellInfo = new RiverMidlet.Marker();
                    cellInfo.x = tileCol;
                    cellInfo.y = tileRow;
                    cellInfo.type = 32;
                    cellInfo.active = true;
                    this.game.effects.deferred.addElement(cellInfo);
                    // allowed heading deviation for a safe landing
                    final int allowedDeviation = (this.crossings <= 6) ? ((this.crossings < 2) ? 3 : 2) : 0;
                    int deviation;
                    // deviation counts 16ths of a turn from the nearer of headings 0 and 128:
                    // heading 150 gives |9 - 8| = 1, and heading 40 gives 5, folded to 3. The
                    // tolerance is 3 for 0 or 1 crossings, 2 for 2 to 6, and 0 above that.
                    for (deviation = Math.abs((this.heading + 8 >> 4) - 8); deviation > 4; deviation = 8 - deviation) {}
                    // Within tolerance the raft floats on and scores 10 per crossing; otherwise it
                    // starts sinking.
                    if (deviation <= allowedDeviation) {
                        this.mode = 0;
                        this.game.score += this.crossings * 10;
                    }
                    else {
                        this.mode = 2;
                        this.frame = 0;
                    }
                }
                // bounceOff keeps the raft inside the level and chunk edges. On every glide
                // update, a tile whose rotateFlags with value 0 is non-zero sinks the raft, even
                // after a good landing.
                this.bounceOff(0, 0);
                final int col = (this.posX >> 6) / 16;
                final int row = (this.posY >> 6) / 16;
                final byte tileId = this.game.level.tileIds[this.game.level.indexOf(col, row)];
                if (tileId != -1 && TileMap.rotateFlags(tileId, (byte) 0) != 0) {
                    this.mode = 2;
                    this.frame = 0;
                }
                return;
            }
            case 0: {
                int driftX;
                int driftY;
                // The hop has no current drift, and glideSpeed rises by 18 per update: from -64,
                // glideDist goes 64, 110, 138, 148, 140 and so on until it reaches 0 or less.
                if (this.sliding) {
                    driftX = (driftY = 0);
                    this.glideDist -= this.glideSpeed;
                    this.glideSpeed += this.glideAccel * 2;
                    if (this.glideDist <= 0) {
                        this.sliding = false;
                    }
                }
                else {
                    // Current comes from the tile's extra byte: the low 3 bits pick a dirOffsets
                    // pair, and gridToPixel of the whole byte gives the speed; drift moves the
                    // raft but is never stored in velocity.
                    final int current = this.game.level.tileExtra[tileIndex] & 0xFF;
                    final int currentDirection = current & 0x7;
                    final int currentSpeed = RiverMidlet.gridToPixel(current);
                    driftX = currentSpeed * TileMap.dirOffsets[currentDirection * 2];
                    driftY = currentSpeed * TileMap.dirOffsets[currentDirection * 2 + 1];
                    this.currentX = driftX;
                    this.currentY = driftY;
                }
                // Thrust adds to velocity. With none, friction moves the axis 24 toward zero and
                // sets values below 24 to 0, so 50 becomes 26, then 2, then 0.
                if (this.pushX != 0) {
                    this.velX += this.pushX;
                }
                else {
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
                // The cap is applied per axis, so diagonal speed can reach about 1.41 times 192.
                if (Math.abs(this.velX) > Raft.maxVelocity) {
                    this.velX = RiverMidlet.signOf(this.velX) * Raft.maxVelocity;
                }
                if (Math.abs(this.velY) > Raft.maxVelocity) {
                    this.velY = RiverMidlet.signOf(this.velY) * Raft.maxVelocity;
                }
                this.posX += this.velX + driftX;
                this.posY += this.velY + driftY;
                this.heading = (this.heading + this.turn & 0xFF);
                // Case 0 has no break and ends in the default branch's return.
                this.bounceOff(driftX, driftY);
            }
            default: {
                return;
            }
            case 3: {
                // The turning animation counts up to 12. At the end the raft jumps to the target
                // with all motion cleared, the game's target becomes the checkpoint, and mode 4
                // replays the steps backwards from frame 11.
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
                // When the reverse animation finishes, the raft floats again facing heading 128.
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

    /**
     * Clamps the raft to the level's top and bottom, and to the sides of the camera's chunk where
     * no neighbouring chunk continues. A clamped axis gets velocity equal to minus the drift, so
     * velocity plus this update's drift sums to zero.
     */
    void bounceOff(final int driftX, final int driftY) {
        if (this.posY < 0) {
            this.posY = 0;
            this.velY = -driftY;
        }
        else {
            // The bottom edge is height chunks * 8 tiles * 16 pixels, shifted into fixed point.
            // Reaching it adds 1000 points unless restarting, saves timeLeft, sets state 106 and
            // skips the side checks.
            if (this.posY >= this.game.level.height * 8 * 16 << 6) {
                this.posY = ((this.game.level.height * 8 * 16 << 6) - 1);
                this.velY = -driftY;
                if (!this.game.restarting) {
                    this.game.score += 1000;
                }
                this.lastTime = this.game.timeLeft;
                this.game.showLevelFailed();
                RiverMidlet.state = 106;
                return;
            }
        }
        final int tileRow = (this.posY >> 6) / 16;
        final int tileCol = (this.posX >> 6) / 16;
        // chunkCol is the camera's chunk column (128 pixels per chunk) and chunkRow the raft's;
        // grid is row-major with level.width chunks per row.
        final int chunkCol = (this.game.cameraOriginX >> 6) / 16 >> 3;
        final int chunkRow = tileRow >> 3;
        // keep the raft inside the view where no neighbouring chunk exists
        if ((chunkCol <= 0 || this.game.level.grid[chunkRow * this.game.level.width + chunkCol - 1] < 0) && this.posX < this.game.cameraOriginX + 512) {
            // 512 and 7680 are 8 and 120 pixels into the camera's chunk, so the raft's centre
            // stays 8 pixels from an open edge; the right clamp uses 7616, one pixel further in.
            this.posX = this.game.cameraOriginX + 512;
            this.velX = -driftX;
        }
        if ((chunkCol >= this.game.level.width - 1 || this.game.level.grid[chunkRow * this.game.level.width + chunkCol + 1] < 0) && this.posX >= this.game.cameraOriginX + 7680) {
            this.posX = this.game.cameraOriginX + 7616;
            this.velX = -driftX;
        }
    }

    /**
     * Only a floating raft collides. The raft's 16x16 box and each actor's box are compared in
     * screen pixels; actors of type 1 or 4 use a 12x9 box offset by (8, 11), and touching one
     * stops the raft and starts sinking.
     */
    void checkCollisions(final Vector vector) throws Exception {
        if (this.mode != 0) {
            return;
        }
        int boxWidth = 0;
        int boxHeight = 0;
        final int viewX = this.posX - this.game.cameraOriginX >> 6;
        final int x = viewX - RiverMidlet.screenWidth / 2;
        final int viewY = this.posY - this.game.cameraY >> 6;
        final int y = viewY - RiverMidlet.screenHeight / 2;
        for (int i = 0; i < vector.size(); ++i) {
            final Actor actor = (Actor) vector.elementAt(i);
            final int actorViewX = actor.posX - this.game.cameraOriginX >> 6;
            int actorX = actorViewX - (RiverMidlet.screenWidth >> 1);
            final int actorViewY = actor.posY - this.game.cameraY >> 6;
            int actorY = actorViewY - (RiverMidlet.screenHeight >> 1);
            switch (actor.type) {
                case 1:
                case 4: {
                    boxWidth = 12;
                    boxHeight = 9;
                    actorX += 8;
                    actorY += 11;
                    break;
                }
            }
            // Boxes that only touch count as overlapping, because the tests use <= and >=.
            if (x <= actorX + boxWidth && x + 16 >= actorX) {
                if (y <= actorY + boxHeight && y + 16 >= actorY) {
                    if (actor.type == 1 || actor.type == 4) {
                        this.velX = (this.velY = 0);
                        this.mode = 2;
                        this.frame = 0;
                    }
                }
            }
        }
    }

    /**
     * Skipped while gliding. Each tile within 8 pixels of the raft centre, clamped to the level,
     * is checked by a contact helper, and per axis the push-out that moves the raft farthest is
     * kept. The raft then moves there, and each moved axis gets velocity equal to minus the
     * current drift.
     */
    void collideWithTiles() throws Exception {
        if (this.mode == 1) {
            return;
        }
        final int pixelX = this.posX >> 6;
        final int pixelY = this.posY >> 6;
        final int tileCol = pixelX / 16;
        final int tileRow = pixelY / 16;
        final int firstCol = Math.max((pixelX - 8) / 16, 0);
        final int lastCol = Math.min((pixelX + 8) / 16, this.game.level.width * 8 - 1);
        final int firstRow = Math.max((pixelY - 8) / 16, 0);
        final int lastRow = Math.min((pixelY + 8) / 16, this.game.level.height * 8 - 1);
        // contactLimit starts this scan at the current position, so a contact that writes nothing
        // proposes no push unless an earlier tile wrote one.
        this.contactLimit[0] = this.posX;
        this.contactLimit[1] = this.posY;
        int newX = this.posX;
        int newY = this.posY;
        for (int i = firstRow; i <= lastRow; ++i) {
            for (int j = firstCol; j <= lastCol; ++j) {
                final int tileIndex = this.game.level.indexOf(j, i);
                final byte tileId = this.game.level.tileIds[tileIndex];
                if (tileId != -1) {
                    // rotateFlags combines the tile id with the tile's packed graphics value. 0
                    // counts only for tiles 2, 9 and 16 above the raft's row; 1, 2, 4, 8 and 15
                    // are full squares; 5, 6, 9 and 10 may use a diagonal edge; any other value is
                    // ignored.
                    final int rotateFlags = TileMap.rotateFlags(tileId, TileMap.getPackedValue(this.game.level.tileGraphics, tileIndex));
                    Label_0929: {
                        switch (rotateFlags) {
                            case 0: {
                                if (i < tileRow && (tileId == 2 || tileId == 9 || tileId == 16)) {
                                    if (!this.findTileContact(j, i, tileCol, tileRow, pixelX, pixelY, this.contactPoint, this.contactLimit)) {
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
                                if (!this.findSideContact(j, i, tileCol, tileRow, pixelX, pixelY, rotateFlags, this.contactPoint, this.contactLimit)) {
                                    continue;
                                }
                                break Label_0929;
                            }
                            case 1:
                            case 2:
                            case 4:
                            case 8:
                            case 15: {
                                if (!this.findTileContact(j, i, tileCol, tileRow, pixelX, pixelY, this.contactPoint, this.contactLimit)) {
                                    continue;
                                }
                                break Label_0929;
                            }
                        }
                        continue;
                    }
                    // Reached only through the labelled break, which means a helper reported
                    // contact; an x push-out of more than 1024 (16 pixels) throws.
                    if (Math.abs(this.contactLimit[0] - this.posX) > 1024) {
                        throw new Exception();
                    }
                    // Per axis the largest displacement wins, so when several tiles overlap the
                    // raft is pushed out of the deepest one.
                    if (Math.abs(this.contactLimit[0] - this.posX) > Math.abs(newX - this.posX)) {
                        newX = this.contactLimit[0];
                    }
                    if (Math.abs(this.contactLimit[1] - this.posY) > Math.abs(newY - this.posY)) {
                        newY = this.contactLimit[1];
                    }
                }
            }
        }
        if (newX != this.posX || newY != this.posY) {
            // Drift is recomputed from the raft's own tile so the clamped axis gets velocity minus
            // drift, as in bounceOff.
            final int raftTileIndex = this.game.level.indexOf(tileCol, tileRow);
            final int current = this.game.level.tileExtra[raftTileIndex] & 0xFF;
            final int currentDirection = current & 0x7;
            final int currentSpeed = RiverMidlet.gridToPixel(current);
            final int driftX = currentSpeed * TileMap.dirOffsets[currentDirection * 2];
            final int driftY = currentSpeed * TileMap.dirOffsets[currentDirection * 2 + 1];
            if (newX != this.posX) {
                if (Math.abs(this.posX - newX) > 1024) {
                    throw new Exception();
                }
                this.posX = newX;
                this.velX = -driftX;
            }
            if (newY != this.posY) {
                this.posY = newY;
                if (Math.abs(this.posY - newY) > 1024) {
                    throw new Exception();
                }
                this.velY = -driftY;
            }
        }
    }

    /**
     * Treats the tile as a full 16-pixel square and returns false when its nearest point is more
     * than 8 pixels from the raft centre. Otherwise it proposes pushing the raft 9 pixels clear
     * along the axis with the larger gap, through the neighbouring tile on the raft's side, and
     * tries the other axis if that neighbour's rotateFlags is non-zero. Example: raft at pixel
     * (40, 30) and tile column 3 row 1 give near point (48, 30); squared distance 64 passes, x is
     * chosen, and if tile (2, 1) is open, limit becomes (39 << 6, posY).
     */
    boolean findTileContact(final int tileCol, final int tileRow, final int raftCol, final int raftRow, final int raftX, final int raftY, final int[] point, final int[] limit) {
        int nearX;
        // Nearest point of tile (tileCol, tileRow) to the raft centre (raftX, raftY), in pixels:
        // the facing edge, or the raft's own coordinate when it shares the column or row.
        if (tileCol < raftCol) {
            nearX = (tileCol + 1) * 16;
        }
        else if (tileCol > raftCol) {
            nearX = tileCol * 16;
        }
        else {
            nearX = raftX;
        }
        int nearY;
        if (tileRow < raftRow) {
            nearY = (tileRow + 1) * 16;
        }
        else if (tileRow > raftRow) {
            nearY = tileRow * 16;
        }
        else {
            nearY = raftY;
        }
        // point gets the nearest point in fixed point whether or not contact is found.
        point[0] = (nearX << 6);
        point[1] = (nearY << 6);
        // 64 is 8 pixels squared, the reach used for the raft.
        if ((nearY - raftY) * (nearY - raftY) + (nearX - raftX) * (nearX - raftX) > 64) {
            return false;
        }
        // try the dominant axis first, then the other one
        int axis;
        if (Math.abs(nearY - raftY) > Math.abs(nearX - raftX)) {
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
                    row = tileRow;
                    limitY = this.posY;
                    if (raftX < nearX) {
                        col = tileCol - 1;
                        // Precedence makes this (nearX - 9) << 6, placing the centre 9 pixels from
                        // the edge, one beyond the 8-pixel reach.
                        limitX = nearX - 8 - 1 << 6;
                        break;
                    }
                    col = tileCol + 1;
                    limitX = nearX + 8 + 1 << 6;
                    break;
                }
                case 1: {
                    col = tileCol;
                    limitX = this.posX;
                    if (raftY < nearY) {
                        row = tileRow - 1;
                        limitY = nearY - 8 - 1 << 6;
                        break;
                    }
                    row = tileRow + 1;
                    limitY = nearY + 8 + 1 << 6;
                    break;
                }
                default: {
                    return false;
                }
            }
            final int index = this.game.level.indexOf(col, row);
            if (TileMap.rotateFlags(this.game.level.tileIds[index], (byte) 0) == 0) {
                limit[0] = limitX;
                limit[1] = limitY;
                return true;
            }
            axis = 1 - axis;
        }
        // With both sides blocked it still reports contact without writing limit, so the caller
        // uses whatever contactLimit already holds.
        return true;
    }

    /**
     * Used for tiles whose rotateFlags is 5, 6, 9 or 10. When the first test matches, the tile
     * acts as a full square and findTileContact decides. Otherwise the raft is measured against
     * the tile's diagonal, which runs from top-left down-right for 5 and 10 and from top-right
     * down-left for 6 and 9.
     */
    boolean findSideContact(final int tileCol, final int tileRow, final int raftCol, final int raftRow, final int raftX, final int raftY, final int flags, final int[] point, final int[] limit) {
        if (tileCol < raftCol && (flags == 10 || flags == 6) || tileCol > raftCol && (flags == 9 || flags == 5) || tileRow < raftRow && (flags == 6 || flags == 5) || tileRow > raftRow && (flags == 10 || flags == 9)) {
            return this.findTileContact(tileCol, tileRow, raftCol, raftRow, raftX, raftY, point, limit);
        }
        int edgeX;
        int edgeY;
        int dirX;
        int dirY;
        switch (flags) {
            case 5:
            case 10: {
                edgeX = tileCol * 16 << 6;
                edgeY = tileRow * 16 << 6;
                dirX = 1;
                dirY = 1;
                break;
            }
            case 6:
            case 9: {
                edgeX = (tileCol + 1) * 16 << 6;
                edgeY = tileRow * 16 << 6;
                dirX = -1;
                dirY = 1;
                break;
            }
            default: {
                return this.findTileContact(tileCol, tileRow, raftCol, raftRow, raftX, raftY, point, limit);
            }
        }
        // project the position onto the diagonal edge
        int along = dirX * (this.posX - edgeX) + dirY * (this.posY - edgeY) >> 1;
        // Halving the dot product with (dirX, 1) gives the equal x and y offset of the projected
        // point; clamping to 0..1024 keeps it within the tile's 16 pixels.
        along = ((along < 0) ? 0 : along);
        along = ((along > 1024) ? 1024 : along);
        point[0] = edgeX + dirX * along;
        point[1] = edgeY + dirY * along;
        final int edgePixelX = edgeX + dirX * along >> 6;
        final int edgePixelY = edgeY + dirY * along >> 6;
        // Same 8-pixel reach as findTileContact, tested on the projected point.
        if ((edgePixelY - raftY) * (edgePixelY - raftY) + (edgePixelX - raftX) * (edgePixelX - raftX) > 64) {
            return false;
        }
        final int dx = point[0] - this.posX;
        final int dy = point[1] - this.posY;
        // The squared offset is computed in int before the widening cast. The lookup's result
        // serves as the divisor that scales the offset and is floored at 1 so the division cannot
        // be by zero.
        int distance = (int)RiverMidlet.fixedTableLookupLong((long) (dx * dx + dy * dy));
        distance = ((distance < 1) ? 1 : distance);
        final int reach = 576;
        // The push-back vector is the offset times 576 divided by that value, each component
        // capped at 576 (9 pixels); limit is the edge point minus it, on the raft's side.
        int backX = reach * dx / distance;
        int backY = reach * dy / distance;
        if (Math.abs(backX) > reach) {
            backX = reach * RiverMidlet.signOf(point[0] - this.posX);
        }
        if (Math.abs(backY) > reach) {
            backY = reach * RiverMidlet.signOf(point[1] - this.posY);
        }
        limit[0] = point[0] - backX;
        limit[1] = point[1] - backY;
        return true;
    }

    /**
     * Runs tile-triggered events unless the raft is sinking. A raft that is floating, not gliding
     * or hopping, over tile 16, 9 or 2 starts a glide. Then the items on its tile are applied from
     * both object lists, static ones first.
     */
    public synchronized void checkTileEffects() {
        if (this.mode == 2) {
            return;
        }
        final int pixelX = this.posX >> 6;
        final int pixelY = this.posY >> 6;
        final int tileCol = pixelX / 16;
        final int tileRow = pixelY / 16;
        if (this.mode != 1 && !this.sliding) {
            final int tileIndex = this.game.level.indexOf(tileCol, tileRow);
            final byte tileId = this.game.level.tileIds[tileIndex];
            if (tileId == 16 || tileId == 9 || tileId == 2) {
                this.beginGlide(tileCol, tileRow);
            }
        }
        this.applyItems(this.game.staticObjects, tileCol, tileRow);
        this.applyItems(this.game.movingObjects, tileCol, tileRow);
    }

    /**
     * Walks the list from the end so removing the current item leaves the unvisited indices
     * unchanged; only actors whose tile equals the raft's tile act.
     */
    void applyItems(final Vector items, final int tileCol, final int tileRow) {
        for (int remaining = items.size(); remaining != 0; --remaining) {
            final Actor actor = (Actor) items.elementAt(remaining - 1);
            if (actor.tileX != tileCol || actor.tileY != tileRow) {
                continue;
            }
            switch (actor.type) {
                case 0: {
                    // Type 0 with top byte 1 starts a teleport unless one is running. Bytes 2 and
                    // 1 are signed chunk offsets from level.offsetX/offsetY, bits 3-5 and 0-2 are
                    // the cell, and the target is that tile's centre: chunkX 2, offsetX 1 and
                    // cellX 3 give (3 * 8 + 3) * 16 + 8 = 440 pixels. The raft is snapped to the
                    // actor's tile centre.
                    if (this.mode != 3 && (actor.packedState >> 24 & 0xFF) == 0x1) {
                        this.mode = 3;
                        final byte chunkX = (byte) (actor.packedState >> 16 & 0xFF);
                        final byte chunkY = (byte) (actor.packedState >> 8 & 0xFF);
                        final int cellX = actor.packedState >> 3 & 0x7;
                        final int cellY = actor.packedState >> 0 & 0x7;
                        final int levelChunkX = chunkX + this.game.level.offsetX;
                        final int levelChunkY = chunkY + this.game.level.offsetY;
                        this.targetX = ((levelChunkX * 8 + cellX) * 16 + 8 << 6);
                        this.targetY = ((levelChunkY * 8 + cellY) * 16 + 8 << 6);
                        this.frame = 0;
                        this.posX = (actor.tileX * 16 + 8 << 6);
                        this.posY = (actor.tileY * 16 + 8 << 6);
                    }
                    // Type 0 with top byte 2 sinks the raft.
                    if ((actor.packedState >> 24 & 0xFF) == 0x2) {
                        this.mode = 2;
                        this.frame = 0;
                    }
                    break;
                }
                case 5: {
                    // Type 5 is collected. Frames 0 to 2 count into stageStars, and when
                    // totalStars equals countdown, countdown grows by 10 and lifeBonusGiven is
                    // set. The item is then removed, data[flashTimer + 3] is set to 1, and that
                    // index is recorded in removedIndices.
                    if (actor.frame >= 0 && actor.frame <= 2) {
                        ++this.game.stageStars[actor.frame];
                        ++this.game.totalStars;
                    }
                    if (this.game.totalStars == this.game.countdown) {
                        this.game.countdown += 10;
                        this.game.lifeBonusGiven = true;
                    }
                    items.removeElementAt(remaining - 1);
                    this.game.level.data[actor.flashTimer + 3] = 1;
                    this.game.removedIndices.addElement(new Integer(actor.flashTimer + 3));
                    break;
                }
            }
        }
    }

    /**
     * Switches to mode 1 and walks down from row i while tiles are 16, 9 or 2, adding 1024 of
     * glide per tile: 1 crossing for tile 16, 2 for 9 or 2. The row is incremented before the loop
     * stops, so spawnY is the top pixel of the first other row; tiles 16 and 9 at rows 5 and 6
     * above an ordinary row 7 give glideDist 2048, 3 crossings and spawnY 112. If the loop reaches
     * the level bottom, spawnY is the top of the last row.
     */
    void beginGlide(int col, int i) {
        this.mode = 1;
        this.glideDist = 0;
        this.crossings = 0;
        do {
            final int tileIndex = this.game.level.indexOf(col, i);
            final byte tileId = this.game.level.tileIds[tileIndex];
            if (tileId == 16) {
                this.glideDist += 1024;
                ++this.crossings;
            }
            else if (tileId == 9 || tileId == 2) {
                this.glideDist += 1024;
                this.crossings += 2;
            }
            ++i;
            if (tileId != 16 && tileId != 9) {
                if (tileId != 2) {
                    break;
                }
            }
        } while (i < this.game.level.height * 8);
        Raft.spawnY = (i - 1) * 16;
        // Entry speed comes from the last vertical move: half of it feeds glideSpeed and an eighth
        // feeds velY, and horizontal motion stops.
        final int lastMoveY = this.posY - this.lastY;
        this.glideSpeed = lastMoveY >> 1;
        this.velY = lastMoveY >> 3;
        this.velX = 0;
        // rotate the shadow outline by the current heading
        for (i = 0; i < Raft.cornerX.length; ++i) {
            // A 2D rotation of each corner by heading, with each sine and cosine term scaled down
            // by the 14-bit shift; paint fills the result.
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
        // Six corners around the centre in pixels, 16 wide and 21 tall, in polygon order.
        Raft.cornerX = new int[] { 3, 8, 8, -8, -8, -3 };
        Raft.cornerY = new int[] { -11, -7, 10, 10, -7, -11 };
        Raft.polyX = new int[Raft.cornerX.length];
        Raft.polyY = new int[Raft.cornerX.length];
    }
}
