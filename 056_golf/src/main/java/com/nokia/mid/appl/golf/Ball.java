/*
 * Simulates and draws a golf ball on a tiled course using fixed-point coordinates with 6
 * fractional bits, so shifting right by 6 gives pixels. update() advances one frame. In the air it
 * applies a sideways push from power, then wind, air drag and gravity. On the ground it bounces or
 * rolls with friction that depends on the surface, and in game state 109 it also gets a push from
 * the slope that computeNormal measures; last, it adds velocity to position. update() and draw()
 * only read the surfaceType field, so refreshSurface() or checkHazard() must run to keep it
 * current, and surfaceTypeAt() classifies a point from the course's three tile layers through
 * hasOffset. The public methods other than hasOffset are synchronized on the ball, so drawing and
 * stepping never interleave.
 */
package com.nokia.mid.appl.golf;

import javax.microedition.lcdui.Graphics;

public class Ball {

    public Vec3 ball;
    public Vec3 velocity;
    public Vec3 normal;
    GolfMidlet midlet;
    public int ballHeight;
    public int surfaceType;
    public int slope;
    /**
     * Holds a single point: the latest ground position that canRollTo accepted, which update()
     * records just before it moves the ball.
     */
    public Vec3[] trail;
    int gridWidth;
    int gridHeight;
    /**
     * Each row belongs to one tile quadrant (0 top-left, 1 top-right, 2 bottom-left, 3
     * bottom-right, as surfaceTypeAt numbers them) and lists the offsets that hasOffset adds to a
     * base code. Every row contains 0, so the base code itself matches in every quadrant.
     */
    public static final int[][] QUADRANT_TILES = { { 0, 5, 7, 8, 13, 15, 16, 17, 18, 19}, {0, 4, 6, 7, 12, 14, 15, 17 , 18, 20 }, {0, 2, 3, 5, 10, 11, 13, 17, 19, 20 }, {0, 1, 2, 4, 9, 10, 12, 18, 19, 20 } };
    /**
     * Size of the sideways push added on each airborne frame, a quarter turn from the direction of
     * travel; it starts at zero.
     */
    public int power;



    public Ball(GolfMidlet midlet) {
        this.ball = new Vec3();
        this.velocity = new Vec3();
        this.gridWidth = NGameMidlet.screenWidth / 4;
        this.gridHeight = NGameMidlet.screenHeight / 4;
        this.midlet = midlet;
        this.normal = new Vec3();
        this.power = 0;
        this.trail = new Vec3[1];
        for (int i =0; i < 1; i++) {
            this.trail[i] = new Vec3();
        }
    }

    public synchronized void draw(Graphics g)
    {
        // Surface types 3 and 7 hide the ball completely, so neither the ball nor its shadow is
        // drawn.
        if ( (this.surfaceType == 3) || (this.surfaceType == 7)) {
            return;
        }

        int spriteSize = 24;
        // Position relative to the camera, minus half the screen, gives coordinates about the
        // screen centre; this expects a Graphics already translated to the centre, as GolfCanvas
        // sets up when it paints directly.
        int i = (this.ball.x - midlet.cameraX >> 6) - NGameMidlet.screenWidth / 2;
        int j = (this.ball.y - midlet.cameraY >> 6) - NGameMidlet.screenHeight / 2;

        // ballHeight is refreshed on every draw and clamped at 0, so a ball below ground level
        // draws as if it rested on the ground.
        this.ballHeight = this.ball.z;
        if (this.ballHeight < 0) {
            this.ballHeight = 0;
        }

        // shadow, offset by the ball's height
        int k = 2;
        // The shadow (frame 11) moves 2 px right for every 64 units of height, plus 2, and 1 px
        // down for every 64 units, plus 2; at z = 2048 it sits 66 px right of and 34 px below the
        // ball.
        NGameMidlet.drawSpriteFrame(g, "golf.ball", i + (this.ballHeight >> 6) * k + k, j + (this.ballHeight >> 6) + k, spriteSize, 24, 11, 3);

        // The ball's sprite frame goes up by one for every 512 units of height and stops at 10; z
        // = 2048 gives frame 4.
        int frame = this.ballHeight >> 9;
        if (frame > 10) {
            frame = 10;
        }

        NGameMidlet.drawSpriteFrame(g, "golf.ball", i, j, 24, 24, frame, 3);
    }

    public synchronized void update()
    {
        if (this.ball.z > 0)
        {
            // Components are divided by 64 before squaring, so speed is in these reduced units;
            // the limit of 16 below matches a raw magnitude of about 1024.
            int vx = this.velocity.x >> 6;
            int vy = this.velocity.y >> 6;
            int vz = this.velocity.z >> 6;
            int speed = NGameMidlet.sqrt(vx * vx + vy * vy + vz * vz);
            int roll = NGameMidlet.random.nextInt() >>> 30;
            boolean treeCheck = true;
            if (this.surfaceType == 5) {
                System.out.println("z = " + this.ball.z + "  mag = " + speed);
            }

            // On surface type 5, a ball that is low (z under 1000) and slow stops its flight at
            // once. It drops to the ground with no vertical speed and half its horizontal speed,
            // and this frame skips power, wind, drag and gravity.
            if ((this.surfaceType == 5) && (this.ball.z < 1000) && (speed < 16) && (treeCheck == true)) {
                System.out.println("TREE HIT!  z = " + this.ball.z + "  mag = " + speed);
                this.ball.z = 0;
                this.velocity.z = 0;
                this.velocity.x >>= 1;
                this.velocity.y >>= 1;
            } else {
                // heading is the direction of travel plus a quarter turn (64 of the 256 units in a
                // circle), brought back into range when it passes 256. The power push therefore
                // acts across the flight and bends it sideways.
                int heading = NGameMidlet.angleOf(this.velocity.x, -this.velocity.y) + 64;
                if (heading > 256) {
                    heading -= 256;
                }

                // Sine and cosine results carry 14 fractional bits, which the >> 14 removes.
                int dx = this.power * NGameMidlet.cosine(heading) >> 14;
                int dy = -this.power * NGameMidlet.sine(heading) >> 14;
                this.velocity.x += dx;
                this.velocity.y += dy;
                int wind = midlet.windSpeed;
                // In game states 109 and 108, wind works at one eighth of its strength.
                if ( (NGameMidlet.gameState == 109) || (NGameMidlet.gameState == 108)) {
                    wind >>= 3;
                }

                // windDirection picks one of eight directions, each 32 angle units from the next.
                int windAngle = 32 * midlet.windDirection;
                dx = wind * NGameMidlet.cosine(windAngle) >> 14;
                dy = -(wind * NGameMidlet.sine(windAngle)) >> 14;

                this.velocity.x += dx;
                this.velocity.y += dy;
                // Air drag takes one eighth off each horizontal component per frame, so vx 640
                // becomes 560. When the rounded step is 0 the component is set to 0. Because >>
                // rounds toward negative infinity, small negative speeds end this way (-7 gives a
                // step of 0), while positive speeds lose at least 1 each frame.
                dx = -this.velocity.x * 8 >> 6;
                if (dx == 0) {
                    this.velocity.x = 0;
                } else {
                    this.velocity.x += dx;
                }

                dy = -this.velocity.y * 8 >> 6;
                if (dy == 0) {
                    this.velocity.y = 0;
                } else {
                    this.velocity.y += dy;
                }

                // Gravity takes 150 off the vertical velocity on each airborne frame.
                this.velocity.z -= 150;
            }

        }

        // At or below ground level, a falling ball lands and may bounce, and a ball that is not
        // falling rolls with friction.
        if (this.ball.z <= 0) {
            if (this.velocity.z < 0) {
                this.ball.z = 0;
                // A landing speed under 250 ends all vertical motion. Otherwise the surface
                // decides: types 0, 1 and 6 rebound at a quarter of the speed, 2 and 5 at an
                // eighth, and 3, 4 and 7 not at all, while any other type keeps its downward
                // velocity. For example vz -800 on type 0 becomes 200.
                if (Math.abs(this.velocity.z) - 150 < 100) {
                    this.velocity.z = 0;
                } else {
                    switch (this.surfaceType) {
                    case 6:
                        this.velocity.z = (-1 * this.velocity.z >> 2);
                        break;
                    case 0:
                    case 1:
                        this.velocity.z = (-1 * this.velocity.z >> 2);
                        break;
                    case 2:
                    case 5:
                        this.velocity.z = (-1 * this.velocity.z >> 3);
                        break;
                    case 3:
                        this.velocity.z = 0;
                        break;
                    case 7:
                        this.velocity.z = 0;
                        break;
                    case 4:
                        this.velocity.z = 0;
                    }

                }

            }
            else
            {
                // Rolling friction is 30 for any type not listed, which includes the -1 that
                // surfaceTypeAt returns off the map.
                int friction = 30;
                switch (this.surfaceType) {
                case 6:
                    friction = 25;
                    break;
                case 0:
                case 1:
                    friction = 30;
                    break;
                case 2:
                case 5:
                    friction = 60;
                    break;
                case 3:
                    friction = 0;
                    break;
                case 7:
                    friction = 0;
                    break;
                case 4:
                    friction = 80;
                }

                // Half the friction is the loss per frame in 64ths. Type 0 or 1 gives drag 15, so
                // vx 1000 loses 235 (the shift rounds down) and becomes 765.
                int drag = friction >> 1;
                if ( (NGameMidlet.gameState == 109) && (
                (this.velocity.x != 0) || (this.velocity.y != 0))) {
                    // roll downhill along the ground's slope
                    computeNormal(this.normal, this.ball.x, this.ball.y);
                    // Each axis gets its own slope push from the angle between the normal's
                    // component on that axis and its vertical part. push is 150 scaled by the
                    // cosine and resist is drag scaled by the sine. When resist is larger than the
                    // size of push the axis gets nothing; otherwise push shrinks by resist/64 of
                    // itself.
                    int angle = NGameMidlet.angleOf(this.normal.x, this.normal.z);
                    int push = 150 * NGameMidlet.cosine(angle) >> 14;
                    int resist = drag * NGameMidlet.sine(angle) >> 14;
                    int slopeX = 0;
                    if (resist > Math.abs(push)) {
                        slopeX = 0;
                    } else {
                        slopeX = push + (-push * resist >> 6);
                    }
                    angle = NGameMidlet.angleOf(this.normal.y, this.normal.z);
                    push = 150 * NGameMidlet.cosine(angle) >> 14;
                    resist = drag * NGameMidlet.sine(angle) >> 14;
                    int slopeY = 0;
                    if (resist > Math.abs(push)) {
                        slopeY = 0;
                    } else {
                        slopeY = push + (-push * resist >> 6);
                    }

                    this.velocity.x += slopeX;
                    this.velocity.y += slopeY;
                }

                // A step that rounds to 0 stops the component, as with air drag.
                int delta = -this.velocity.x * drag >> 6;
                if (delta == 0) {
                    this.velocity.x = 0;
                } else {
                    this.velocity.x += delta;
                }

                delta = -this.velocity.y * drag >> 6;
                if (delta == 0) {
                    this.velocity.y = 0;
                } else {
                    this.velocity.y += delta;
                }
            }

        }

        // Before the move, trail[0] takes the current position when that position differs from the
        // stored one and canRollTo accepts it. trail[0] therefore keeps the last point that was
        // inside the midlet's bounds and not surface type 3.
        Vec3 last = this.trail[0];
        int dx = this.ball.x - last.x;
        int dy = this.ball.y - last.y;
        if ((dx != 0) || (dy != 0)) {
            if (canRollTo(this.ball.x, this.ball.y)) {
                for (int n = 0; n > 0; n--) {
                    Vec3 to = this.trail[n];
                    Vec3 from = this.trail[(n - 1)];
                    to.x = from.x;
                    to.y = from.y;
                }
                Vec3 head = this.trail[0];
                head.x = this.ball.x;
                head.y = this.ball.y;
            }

        }

        // Position moves by the velocity that results from all the adjustments above in this same
        // frame.
        this.ball.x += this.velocity.x;
        this.ball.y += this.velocity.y;
        this.ball.z += this.velocity.z;
    }

    /**
     * Gives false when the point classifies as surface type 3; otherwise the midlet's isInBounds
     * decides.
     */
    public synchronized boolean canRollTo(int x, int y)
    {
        boolean rollable = true;

        if (surfaceTypeAt(x, y) == 3) {
            rollable = false;
        }

        if (rollable == true)
        {
            if (midlet.isInBounds(x, y) == true) {
                return true;
            }
            return false;
        }
        return false;
    }

    public synchronized void refreshSurface()
    {
        // Overwrites surfaceType with whatever the ball's position classifies as, -1 included.
        this.surfaceType = surfaceTypeAt(this.ball.x, this.ball.y);
    }

    public synchronized void checkHazard()
    {
        // Only a type 5 result is stored; any other result leaves the earlier surfaceType as it
        // was, so this can set type 5 but never clears it.
        int i = surfaceTypeAt(this.ball.x, this.ball.y);
        if (i == 5) {
            this.surfaceType = i;
        }
    }

    /**
     * Returns -1 when the tile index falls outside the course or when no rule below matches.
     */
    public synchronized int surfaceTypeAt(int x, int y) {
        int surface = -1;

        // The point is converted to pixels, then to a tile column and row and to a pixel offset
        // within that tile.
        int px = x >> 6;
        int py = y >> 6;
        int tileX = px / midlet.tileWidth;
        int tileY = py / midlet.tileHeight;
        int index = midlet.course.toIndex(tileX, tileY);
        if ( (index < 0) || (index >= midlet.course.tileImages.length)) {
            return surface;
        }

        int quadrant = 0;

        byte tileImage = midlet.course.tileImages[index];
        byte tileColor = midlet.course.tileColors[index];
        byte tileMask = midlet.course.tileMasks[index];
        int offsetX = px % midlet.tileWidth;
        int offsetY = py % midlet.tileHeight;

        // The quadrant numbers match the rows of QUADRANT_TILES: top half gives 0 or 1, bottom
        // half 2 or 3, left half the lower number of each pair.
        if (offsetX < midlet.tileWidth / 2) {
            if (offsetY < midlet.tileHeight / 2)
                quadrant = 0;
            else
                quadrant = 2;
        } else if (offsetY < midlet.tileHeight / 2)
            quadrant = 1;
        else {
            quadrant = 3;
        }

        // The first branch runs unless the game state is 101, 111, 127 or 128, or is 110, 125 or
        // 126 with previousState 101. Inside it, only states 109 and 108, or 110, 125 and 126 when
        // entered from 109 or 108, classify anything; every other state returns -1.
        if ( (NGameMidlet.gameState != 101) && (NGameMidlet.gameState != 111) && (NGameMidlet.gameState != 127) && (NGameMidlet.gameState != 128) && (((NGameMidlet.gameState != 110) && (NGameMidlet.gameState != 125) && (NGameMidlet.gameState != 126))
                || (midlet.previousState != 101))) {

            if ( (NGameMidlet.gameState == 109) || (NGameMidlet.gameState == 108) || (((NGameMidlet.gameState == 110) || (NGameMidlet.gameState == 125) || (NGameMidlet.gameState == 126)) && ((midlet.previousState == 109) || (midlet.previousState == 108)))) {
                // The layers are tested in the order image, colour, mask, and a later layer's
                // match replaces an earlier one: code 0 gives type 1, and a base-1 quadrant code
                // gives type 6.
                if (tileImage == 0) {
                    surface = 1;
                }
                if (hasOffset(tileImage, quadrant, 1) == true) {
                    surface = 6;
                }
                if (tileColor == 0) {
                    surface = 1;
                }
                if (hasOffset(tileColor, quadrant, 1) == true) {
                    surface = 6;
                }
                if (tileMask == 0) {
                    surface = 1;
                }
                if (hasOffset(tileMask, quadrant, 1) == true) {
                    surface = 6;
                }

                // Code 22 in any layer gives type 6, and this check runs after the layers, so it
                // overrides them. It gives type 7 instead only when the ball is on the ground, its
                // horizontal speed is above 0 and below 115, and its position is under 5 pixels
                // from the tile centre. That test uses this ball's own position, not the x and y
                // passed in.
                if ((tileImage == 22) || (tileColor == 22) || (tileMask == 22)) {
                    surface = 6;

                    // slow enough and close to the centre of the hole tile
                    int speed = NGameMidlet.sqrt(this.velocity.x * this.velocity.x + this.velocity.y * this.velocity.y);
                    if ((speed < 115) && (speed > 0) && (this.ball.z == 0)) {
                        int dx = (this.ball.x >> 6) % midlet.tileWidth;
                        int dy = (this.ball.y >> 6) % midlet.tileHeight;
                        dx -= midlet.tileWidth / 2;
                        dy -= midlet.tileHeight / 2;
                        if (NGameMidlet.sqrt(dx * dx + dy * dy) < 5) {
                            surface = 7;
                        }
                    }

                }

            }

        }
        else
        {
            // For each layer the checks run in this order: base 1 (type 2), base 85 (5), base 64
            // (4), code 0 (1), base 43 (3), base 22 (6), code 106 (6). Later checks and later
            // layers override earlier ones. For example, tileImage 27 in quadrant 0 matches base
            // 22 and gives 6 unless the colour or mask layer matches something after it.
            if (hasOffset(tileImage, quadrant, 1) == true) {
                surface = 2;
            }
            if (hasOffset(tileImage, quadrant, 85) == true) {
                surface = 5;
            }
            if (hasOffset(tileImage, quadrant, 64) == true) {
                surface = 4;
            }
            if (tileImage == 0) {
                surface = 1;
            }
            if (hasOffset(tileImage, quadrant, 43) == true) {
                surface = 3;
            }
            if (hasOffset(tileImage, quadrant, 22) == true) {
                surface = 6;
            }
            if (tileImage == 106) {
                surface = 6;
            }
            if (hasOffset(tileColor, quadrant, 1) == true) {
                surface = 2;
            }
            if (hasOffset(tileColor, quadrant, 85) == true) {
                surface = 5;
            }
            if (hasOffset(tileColor, quadrant, 64) == true) {
                surface = 4;
            }
            if (tileColor == 0) {
                surface = 1;
            }
            if (hasOffset(tileColor, quadrant, 43) == true) {
                surface = 3;
            }
            if (hasOffset(tileColor, quadrant, 22) == true) {
                surface = 6;
            }
            if (tileColor == 106) {
                surface = 6;
            }
            if (hasOffset(tileMask, quadrant, 1) == true) {
                surface = 2;
            }
            if (hasOffset(tileMask, quadrant, 85) == true) {
                surface = 5;
            }
            if (hasOffset(tileMask, quadrant, 64) == true) {
                surface = 4;
            }
            if (tileMask == 0) {
                surface = 1;
            }
            if (hasOffset(tileMask, quadrant, 43) == true) {
                surface = 3;
            }
            if (hasOffset(tileMask, quadrant, 22) == true) {
                surface = 6;
            }
            if (tileMask == 106) {
                surface = 6;
            }

            // A tileExtras value of -120 overrides every layer and makes the type 0.
            if (midlet.course.tileExtras[index] == -120) {
                surface = 0;

            }

        }

        return surface;
    }

    /**
     * Negative codes, meaning byte values 128 and above after sign extension, never match.
     * Example: base 22 in quadrant 0 matches 27 because row 0 holds 5, but in quadrant 1 it does
     * not, because row 1 has no 5.
     */
    public boolean hasOffset(int tile, int quadrant, int base)
    {
        if (tile < 0) {
            return false;
        }
        for (int i = 0; i < QUADRANT_TILES[quadrant].length; i++) {
            if (tile == QUADRANT_TILES[quadrant][i] + base) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes into the given vector a normal of the triangle formed by three tile grid points
     * around the point, not scaled to unit length. The tile column and row come from the pixel
     * position, and u and v are the pixel offsets inside that tile.
     */
    private void computeNormal(Vec3 vector3d, int x, int y)
    {
        int xplane = x >> 6;
        xplane = xplane / midlet.tileWidth;

        int yplane = y >> 6;
        yplane = yplane / midlet.tileHeight;

        int u = x >> 6;
        u %= midlet.tileWidth;
        int v = y >> 6;
        v %= midlet.tileHeight;

        int i = midlet.tileWidth / 2;
        int j = midlet.tileWidth / 2;

        Vec3 one;
        Vec3 two;
        Vec3 three;
        int zoneIndex2;
        int zoneIndex3;
        int zoneIndex1;

        // The quadrant chooses the triangle. In the top-left and bottom-right quadrants the
        // diagonal test u < v chooses between two triangles. Each corner pairs a course index with
        // a pixel position equal to the tile index times the tile size.
        if (u < midlet.tileWidth / 2) {
            if (v < midlet.tileHeight / 2) {
                if (u < v) {
                    zoneIndex3 = midlet.course.toIndex(xplane - 1, yplane - 1);
                    one = new Vec3();
                    one.x = ((xplane - 1) * midlet.tileWidth);
                    one.y = ((yplane - 1) * midlet.tileHeight);

                    zoneIndex2 = midlet.course.toIndex(xplane - 1, yplane);
                    two = new Vec3();
                    two.x = ((xplane - 1) * midlet.tileWidth);
                    two.y = (yplane * midlet.tileHeight);

                    zoneIndex1 = midlet.course.toIndex(xplane , yplane);
                    three = new Vec3();
                    three.x = (xplane * midlet.tileWidth);
                    three.y = (yplane * midlet.tileHeight);
                } else {
                    zoneIndex1 = midlet.course.toIndex(xplane - 1, yplane - 1);
                    three = new Vec3();
                    three.x = ((xplane - 1) * midlet.tileWidth);
                    three.y = ((yplane - 1) * midlet.tileHeight);

                    zoneIndex2 = midlet.course.toIndex(xplane, yplane - 1);
                    two = new Vec3();
                    two.x = (xplane * midlet.tileWidth);
                    two.y = ((yplane - 1) * midlet.tileHeight);

                    zoneIndex3 = midlet.course.toIndex(xplane, yplane);
                    one = new Vec3();
                    one.x = (xplane * midlet.tileWidth);
                    one.y = (yplane * midlet.tileHeight);
                }

                
            }
            else
            {
                zoneIndex1 = midlet.course.toIndex(xplane - 1, yplane);
                three = new Vec3();
                three.x = ((xplane - 1) * midlet.tileWidth);
                three.y = (yplane * midlet.tileHeight);

                zoneIndex3 = midlet.course.toIndex(xplane, yplane  + 1);
                one = new Vec3();
                one.x = (xplane * midlet.tileWidth);
                one.y = ((yplane  + 1) * midlet.tileHeight);
                
                zoneIndex2 = midlet.course.toIndex(xplane, yplane);
                two = new Vec3();
                two.x = (xplane * midlet.tileWidth);
                two.y = (yplane * midlet.tileHeight);
            }
        } else if (v < midlet.tileHeight / 2) {
            zoneIndex3 = midlet.course.toIndex(xplane , yplane - 1);
            one = new Vec3();
            one.x = (xplane * midlet.tileWidth);
            one.y = ((yplane - 1) * midlet.tileHeight);

            zoneIndex2 = midlet.course.toIndex(xplane, yplane);
            two = new Vec3();
            two.x = (xplane * midlet.tileWidth);
            two.y = (yplane * midlet.tileHeight);

            zoneIndex1 = midlet.course.toIndex(xplane + 1, yplane);
            three = new Vec3();
            three.x = ((xplane + 1) * midlet.tileWidth);
            three.y = (yplane * midlet.tileHeight);
        } else {
            if (u < v) {
                zoneIndex3 = midlet.course.toIndex(xplane, yplane);
                one = new Vec3();
                one.x = (xplane * midlet.tileWidth);
                one.y = (yplane * midlet.tileHeight);
                
                zoneIndex2 = midlet.course.toIndex(xplane, yplane  + 1);
                two = new Vec3();
                two.x = (xplane * midlet.tileWidth);
                two.y = ((yplane  + 1) * midlet.tileHeight);
                zoneIndex1 = midlet.course.toIndex(xplane + 1, yplane + 1);
                three = new Vec3();
                three.x = ((xplane + 1) * midlet.tileWidth);
                three.y = ((yplane + 1) * midlet.tileHeight);


            } else {
                zoneIndex1 = midlet.course.toIndex(xplane , yplane);
                three = new Vec3();
                three.x = (xplane * midlet.tileWidth);
                three.y = (yplane * midlet.tileHeight);

                zoneIndex3 = midlet.course.toIndex(xplane + 1, yplane + 1);
                one = new Vec3();
                one.x = ((xplane + 1) * midlet.tileWidth);
                one.y = ((yplane + 1) * midlet.tileHeight);

                zoneIndex2 = midlet.course.toIndex(xplane + 1, yplane);
                two = new Vec3();
                two.x = ((xplane + 1) * midlet.tileWidth);
                two.y = (yplane * midlet.tileHeight);

            }

        }

        byte height1;
        byte height2;
        byte height3;

        // A corner off the course gets height 63, which maps to z 0 below.
        if ((zoneIndex1 < 0) || (zoneIndex1 >= midlet.course.tileExtras.length)) {
            height1 = 63;
        }
        else {
            height1 = midlet.course.tileExtras[zoneIndex1];
        }

        if ( (zoneIndex2 >= 0) && (zoneIndex2 < midlet.course.tileExtras.length)) {
            height2 = midlet.course.tileExtras[zoneIndex2];
        } else
            height2 = 63;

        if ( (zoneIndex3 >= 0) && (zoneIndex3 < midlet.course.tileExtras.length)) {
            height3 = midlet.course.tileExtras[zoneIndex3];
        } else {
            height3 = 63;
        }

        // Heights are taken relative to 63 and divided by four: 75 gives z 3 and 63 gives 0; the
        // >> 2 rounds down, so 60 gives -1.
        three.z = (height1 - 63 >> 2);
        two.z = (height2 - 63 >> 2);
        one.z = (height3 - 63 >> 2);

        // cross product of the two triangle edges meeting at "two"
        int nx = (one.y - two.y) * (three.z - two.z) - (one.z- two.z) * (three.y - two.y);
        int ny = (one.z - two.z) * (three.x - two.x) - (one.x - two.x) * (three.z - two.z);
        int nz = (one.x - two.x) * (three.y - two.y) - (one.y - two.y) * (three.x - two.x);


        // The vector's length grows with tile size and height differences; update() uses only its
        // direction, through angleOf.
        vector3d.x = nx;
        vector3d.y = ny;
        vector3d.z = nz;
    }
}
