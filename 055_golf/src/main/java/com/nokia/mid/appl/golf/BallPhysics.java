/*
 * Simulates and draws one golf ball in fixed-point world units with six fractional bits, so a
 * shift right by 6 gives pixels. update() steers, slows and drops the ball while it is in the air,
 * bounces it or applies rolling friction once it is on the ground, and then moves it by its
 * velocity. The surface code kept in state chooses the bounce and friction factors. getSurface
 * classifies a point from the current grid's per-tile bytes, and updateSurface or checkHazard copy
 * that result into state, so they must run between updates for the surface behaviour to follow the
 * ball. Drawing, updating and the surface methods are synchronized on the instance, so a paint
 * never sees a half-finished step.
 */
package com.nokia.mid.appl.golf;

import javax.microedition.lcdui.Graphics;

public class BallPhysics
{

    public BallPhysics(GolfMidlet gm)
    {
        // The trail array below has length 1, so only trail[0] is ever read or written.
        quarterWidth = GolfMidlet.screenWidth / 4;
        quarterHeight = GolfMidlet.screenHeight / 4;
        ball = new Point3i();
        velocity = new Point3i();
        midlet = gm;
        normal = new Point3i();
        power = 0;
        trail = new Point3i[1];
        for(int i = 0; i < trail.length; i++)
            trail[i] = new Point3i();

    }

    public synchronized void drawBall(Graphics g)
    {
        // State 7 is the in-hole result of getSurface, so a holed ball is not drawn.
        if(state != 7)
        {
            // Converts world units to pixels relative to the view, then subtracts half the screen
            // so the result is measured from the screen centre.
            int x = (ball.x - midlet.viewX >> 6) - GolfMidlet.screenWidth / 2;
            int y = (ball.y - midlet.viewY >> 6) - GolfMidlet.screenHeight / 2;
            ballZ = ball.z;
            if(ballZ < 0)
                ballZ = 0;
            // Height shifts the sprite by z/64 down and twice that to the right, e.g. z=640 moves
            // it 10 and 20 pixels; the shadow is drawn 2 pixels further on from that shifted spot,
            // using frame 11.
            y += ballZ >> 6;
            x += ballZ >> 6 << 1;
            // shadow
            GolfMidlet.drawTileFromSheet(g, "golf.ball", x + 2, y + 2, 24, 24, 11, 3);
            // One sprite frame per 512 units of height, capped at frame 10, e.g. z=3000 gives
            // frame 5.
            int tile = ballZ >> 9;
            if(tile > 10)
                tile = 10;
            GolfMidlet.drawTileFromSheet(g, "golf.ball", x, y, 24, 24, tile, 3);
        }
    }

    /**
     * Airborne ticks add a sideways push, wind, air drag and gravity. Grounded ticks bounce or
     * apply surface friction, plus slope force in midlet state 109. The trail point is then
     * refreshed and the position is advanced last, so all checks in this tick see the position
     * from before the move.
     */
    public synchronized void update()
    {
        if(ball.z > 0)
        {
            // Speed in pixel units, taken as the integer square root of the sum of the squared
            // components after each is shifted down by 6.
            int mag = velocity.x >> 6;
            int r = velocity.y >> 6;
            int z = velocity.z >> 6;
            mag = NGameMidlet.sqrt(mag * mag + r * r + z * z);
            int randBits = GolfMidlet.random.nextInt() >>> 30;
            boolean newRand = true;
            if(state == 5)
                System.out.println((new StringBuffer("z = ")).append(ball.z).append("  mag = ").append(mag).toString());
            // In surface state 5, a low (z below 1000) and slow (speed below 16) ball is put on
            // the ground, loses its vertical speed and has its horizontal speed halved.
            if(state == 5 && ball.z < 1000 && mag < 16 && newRand)
            {
                System.out.println((new StringBuffer("TREE HIT!  z = ")).append(ball.z).append("  mag = ").append(mag).toString());
                ball.z = 0;
                velocity.z = 0;
                velocity.x = velocity.x >> 1;
                velocity.y = velocity.y >> 1;
            } else
            {
                // mag is reused as the push size: power is applied a quarter turn (64 of 256) from
                // the current heading, so it bends the path sideways, and its sign picks the side.
                mag = power;
                int dir = 64;
                dir += NGameMidlet.atan2(velocity.x, -velocity.y);
                // Keeps the angle within one 256-step turn after the quarter-turn offset is added.
                if(dir > 256)
                    dir -= 256;
                // The shift by 14 removes the fixed-point scale of the sin and cos results.
                int dX = (mag * NGameMidlet.sin(dir)) >> 14;
                int dY = (-mag * NGameMidlet.cos(dir)) >> 14;
                velocity.x += dX;
                velocity.y += dY;
                int ws = midlet.windSpeed;
                // In midlet states 109 and 108 the wind has only an eighth of its strength.
                if(midlet.state == 109)
                    ws = ws >> 3;
                else
                if(midlet.state == 108)
                    ws = ws >> 3;
                // windDirection counts eighths of a turn, 32 steps each.
                dir = 32 * midlet.windDirection;
                dX = (ws * NGameMidlet.sin(dir)) >> 14;
                dY = (-ws * NGameMidlet.cos(dir)) >> 14;
                int windResistance = 8;
                velocity.x += dX;
                velocity.y += dY;
                // Air drag removes 8/64 of each horizontal component per tick, e.g. 640 becomes
                // 560. When the shifted product rounds to 0 the component is set to 0, so very
                // small speeds stop instead of lingering.
                int dcX = (-velocity.x * windResistance) >> 6;
                if(dcX == 0)
                    velocity.x = 0;
                else
                    velocity.x += dcX;
                int dcY = (-velocity.y * windResistance) >> 6;
                if(dcY == 0)
                    velocity.y = 0;
                else
                    velocity.y += dcY;
                // Gravity takes 150 off the vertical speed each airborne tick.
                velocity.z -= 150;
            }
        }
        if(ball.z <= 0)
            if(velocity.z < 0)
            {
                ball.z = 0;
                // An impact slower than 250 (|vz| − 150 < 100) ends the bouncing.
                if(Math.abs(velocity.z) - 150 < 100)
                    velocity.z = 0;
                else
                    switch(state)
                    {
                    // The rebound keeps an eighth of the impact speed in states 2 and 5 and a
                    // quarter in 0, 1 and 6; states 3, 4 and 7 stop dead. Any other state, such as
                    // −1, keeps the downward speed, so z goes below 0 again on this tick's move.
                    case 2:
                    case 5:
                        velocity.z = (-1 * velocity.z) >> 3;
                        break;

                    case 6:
                        velocity.z = (-1 * velocity.z) >> 2;
                        break;

                    case 7:
                        velocity.z = 0;
                        break;

                    case 3:
                        velocity.z = 0;
                        break;

                    case 4:
                        velocity.z = 0;
                        break;

                    case 0:
                    case 1:
                        velocity.z = (-1 * velocity.z) >> 2;
                        break;
                    }
            } else
            {
                // rolling resistance of the surface
                int res = 30;
                // Friction per surface, halved at the next step and then applied as res/64 per
                // tick. An unlisted state keeps the default of 30.
                switch(state)
                {
                case 0:
                case 1:
                    res = 30;
                    break;

                case 2:
                case 5:
                    res = 60;
                    break;

                case 3:
                    res = 0;
                    break;

                case 4:
                    res = 80;
                    break;

                case 6:
                    res = 25;
                    break;

                case 7:
                    res = 0;
                    break;
                }
                // Example: state 2 gives 60, halved to 30, so a speed of 640 loses 300 and drops
                // to 340.
                res >>= 1;
                if(midlet.state == 109)
                    if(velocity.x != 0 || velocity.y != 0)
                    {
                        // slope pushes the rolling ball
                        computeNormal(normal, ball.x, ball.y);
                        // The tilt angle of the normal in the x–z plane splits gravity (150) into
                        // a pull down the slope (dcX) and a friction term (dfX). When friction
                        // outweighs the pull there is no push; otherwise the pull is cut by
                        // dcX·dfX/64, e.g. dcX 40 and dfX 16 give 30.
                        int fX = NGameMidlet.atan2(normal.x, normal.z);
                        int dcX = (150 * NGameMidlet.sin(fX)) >> 14;
                        int dfX = (res * NGameMidlet.cos(fX)) >> 14;
                        if(dfX > Math.abs(dcX))
                            dcX = 0x0;
                        else
                            dcX = dcX + ((-dcX * dfX) >> 6);
                        int fY = NGameMidlet.atan2(normal.y, normal.z);
                        int dcY = (150 * NGameMidlet.sin(fY)) >> 14;
                        int dfY = (res * NGameMidlet.cos(fY)) >> 14;
                        if(dfY > Math.abs(dcY))
                            dcY = 0x0;
                        else
                            dcY = dcY + ((-dcY * dfY) >> 6);
                        velocity.x += dcX;
                        velocity.y += dcY;
                    }
                // Rolling drag works like air drag, but with the surface factor; a component whose
                // drag rounds to 0 is set to 0.
                int dcX = (-velocity.x * res) >> 6;
                if(dcX == 0)
                    velocity.x = 0;
                else
                    velocity.x += dcX;
                int dcY = (-velocity.y * res) >> 6;
                if(dcY == 0)
                    velocity.y = 0;
                else
                    velocity.y += dcY;
            }
        // trail[0] is updated only when the ball has moved since the last record and canMoveTo
        // accepts the spot, so it holds the last position that was on a passable surface inside
        // the course.
        Point3i t0 = trail[0];
        int tDx = ball.x - t0.x;
        int tDy = ball.y - t0.y;
        if(tDx != 0 || tDy != 0)
            if(canMoveTo(ball.x, ball.y))
            {
                for(int i = 0; i > 0; i--)
                {
                    Point3i thisT = trail[i];
                    Point3i lastT = trail[i - 1];
                    thisT.x = lastT.x;
                    thisT.y = lastT.y;
                }

                t0.x = ball.x;
                t0.y = ball.y;
            }
        // Position is integrated after the trail update, so the point just recorded is the one
        // from before this tick's move.
        ball.x += velocity.x;
        ball.y += velocity.y;
        ball.z += velocity.z;
    }

    /**
     * Refuses surface 3 and any point the midlet reports as outside the course. A point off the
     * grid (surface −1) still passes to the course check.
     */
    public synchronized boolean canMoveTo(int px, int py)
    {
        int s = 0;
        boolean okay = true;
        s = getSurface(px, py);
        if(s == 3)
            okay = false;
        if(okay)
            if(!midlet.isInsideCourse(px, py))
                okay = false;
        return okay;
    }

    /**
     * Replaces state with the surface code under the ball, which can also be −1 when the ball is
     * off the grid.
     */
    public synchronized void updateSurface()
    {
        int s = getSurface(ball.x, ball.y);
        state = s;
    }

    /**
     * Adopts only surface 5 and otherwise leaves state as it is, so it can switch the ball into
     * state 5 but never back out of it.
     */
    public synchronized void checkHazard()
    {
        int s = getSurface(ball.x, ball.y);
        if(s == 5)
            state = s;
    }

    /**
     * Maps a world point to a grid cell and a quarter of that cell, then tests the cell's color,
     * height and type bytes against the patterns in edgeTable. Returns −1 when the cell index is
     * off the grid or the midlet is in neither recognised state group.
     */
    public synchronized int getSurface(int px, int py)
    {
        int s = -1;
        int x = px >> 6;
        int y = py >> 6;
        int cellX = x / midlet.tileWidth;
        int cellY = y / midlet.tileHeight;
        int ti = midlet.currentGrid.cellIndex(cellX, cellY);
        if(ti < 0 || ti >= midlet.currentGrid.tileColors.length)
            return s;
        byte color = midlet.currentGrid.tileColors[ti];
        byte height = midlet.currentGrid.tileHeights[ti];
        byte type = midlet.currentGrid.tileTypes[ti];
        x = x % midlet.tileWidth;
        y = y % midlet.tileHeight;
        // Quadrant 0 is the low-x, low-y quarter of the tile, 1 is high x with low y, 2 is low x
        // with high y, and 3 is high x with high y.
        int quadrant = 0;
        if(x < midlet.tileWidth / 2)
        {
            if(y < midlet.tileHeight / 2)
                quadrant = 0;
            else
                quadrant = 2;
        } else
        if(y < midlet.tileHeight / 2)
            quadrant = 1;
        else
            quadrant = 3;
        // The tests run in a fixed order and each match overwrites s, so later tests win: type
        // beats height, height beats color, and a tileShades value of −120 forces 0 over
        // everything.
        if(midlet.state == 101 || midlet.state == 111 || midlet.state == 127 || midlet.state == 128 || ((midlet.state == 110 || midlet.state == 125 || midlet.state == 126) && midlet.oldState == 101))
        {
            if(hasTileBit(color, quadrant, 1))
                s = 2;
            if(hasTileBit(color, quadrant, 85))
                s = 5;
            if(hasTileBit(color, quadrant, 64))
                s = 4;
            if(color == 0)
                s = 1;
            if(hasTileBit(color, quadrant, 43))
                s = 3;
            if(color == 106 || hasTileBit(color, quadrant, 22))
                s = 6;
            if(hasTileBit(height, quadrant, 1))
                s = 2;
            if(hasTileBit(height, quadrant, 85))
                s = 5;
            if(hasTileBit(height, quadrant, 64))
                s = 4;
            if(height == 0)
                s = 1;
            if(hasTileBit(height, quadrant, 43))
                s = 3;
            if(height == 106 || hasTileBit(height, quadrant, 22))
                s = 6;
            if(hasTileBit(type, quadrant, 1))
                s = 2;
            if(hasTileBit(type, quadrant, 85))
                s = 5;
            if(hasTileBit(type, quadrant, 64))
                s = 4;
            if(type == 0)
                s = 1;
            if(hasTileBit(type, quadrant, 43))
                s = 3;
            if(type == 106 || hasTileBit(type, quadrant, 22))
                s = 6;
            if(midlet.currentGrid.tileShades[ti] == -120)
                s = 0;
        } else
        if(midlet.state == 109 || midlet.state == 108 || ((midlet.state == 110 || midlet.state == 125 || midlet.state == 126) && (midlet.oldState == 109 || midlet.oldState == 108)))
        {
            if(color == 0)
                s = 1;
            if(hasTileBit(color, quadrant, 1))
                s = 6;
            if(height == 0)
                s = 1;
            if(hasTileBit(height, quadrant, 1))
                s = 6;
            if(type == 0)
                s = 1;
            if(hasTileBit(type, quadrant, 1))
                s = 6;
            if(color == 22 || height == 22 || type == 22)
            {
                s = 6;
                // The hole test always uses the ball's own velocity and position, not px and py.
                // It requires a speed between 1 and 114 and a ball on the ground.
                int vel = NGameMidlet.sqrt(velocity.x * velocity.x + velocity.y * velocity.y);
                if(vel < 115 && vel > 0 && ball.z == 0)
                {
                    // slow ball close to the tile centre drops into the hole
                    x = ball.x >> 6;
                    y = ball.y >> 6;
                    x = x % midlet.tileWidth;
                    y = y % midlet.tileHeight;
                    x -= midlet.tileWidth / 2;
                    y -= midlet.tileHeight / 2;
                    // Distance in pixels from the tile centre. Example: an offset of (3,4) gives
                    // 5, which is not below 5, so the result stays 6.
                    vel = NGameMidlet.sqrt(x * x + y * y);
                    if(vel < 5)
                        s = 7;
                }
            }
        }
        return s;
    }

    /**
     * True when type equals an entry of the quadrant's edgeTable row plus bit. Every row starts
     * with 0, so type == bit matches in any quadrant, and negative bytes never match.
     */
    public boolean hasTileBit(int type, int quad, int bit)
    {
        if(type < 0)
            return false;
        for(int i = 0; i < edgeTable[quad].length; i++)
            if(type == edgeTable[quad][i] + bit)
                return true;

        return false;
    }

    // surface normal of the triangle of grid corners around the point
    private void computeNormal(Point3i n, int x, int y)
    {
        int c1 = 0;
        int c2 = 0;
        int c3 = 0;
        // World units to pixels, then a tile index and an offset within that tile.
        int x1 = x >> 6;
        int y1 = y >> 6;
        int xt = x1 / midlet.tileWidth;
        int yt = y1 / midlet.tileHeight;
        x1 = x1 % midlet.tileWidth;
        y1 = y1 % midlet.tileHeight;
        int midX = midlet.tileWidth / 2;
        int midY = midlet.tileWidth / 2;
        Point3i p1 = new Point3i();
        Point3i p2 = new Point3i();
        Point3i p3 = new Point3i();
        // Picks the three grid corners of the triangle that contains the point, using which half
        // of the tile it is in and which side of the diagonal x1 == y1 it is on. The corners' x
        // and y are tile multiples in pixels.
        if(x1 < midlet.tileWidth / 2)
        {
            if(y1 < midlet.tileHeight / 2)
            {
                if(x1 < y1)
                {
                    c3 = midlet.currentGrid.cellIndex(xt - 1, yt - 1);
                    p3.x = (xt - 1) * midlet.tileWidth;
                    p3.y = (yt - 1) * midlet.tileHeight;
                    c1 = midlet.currentGrid.cellIndex(xt - 1, yt);
                    p1.x = (xt - 1) * midlet.tileWidth;
                    p1.y = yt * midlet.tileHeight;
                    c2 = midlet.currentGrid.cellIndex(xt, yt);
                    p2.x = xt * midlet.tileWidth;
                    p2.y = yt * midlet.tileHeight;
                } else
                {
                    c2 = midlet.currentGrid.cellIndex(xt - 1, yt - 1);
                    p2.x = (xt - 1) * midlet.tileWidth;
                    p2.y = (yt - 1) * midlet.tileHeight;
                    c1 = midlet.currentGrid.cellIndex(xt, yt - 1);
                    p1.x = xt * midlet.tileWidth;
                    p1.y = (yt - 1) * midlet.tileHeight;
                    c3 = midlet.currentGrid.cellIndex(xt, yt);
                    p3.x = xt * midlet.tileWidth;
                    p3.y = yt * midlet.tileHeight;
                }
            } else
            {
                c2 = midlet.currentGrid.cellIndex(xt - 1, yt);
                p2.x = (xt - 1) * midlet.tileWidth;
                p2.y = yt * midlet.tileHeight;
                c3 = midlet.currentGrid.cellIndex(xt, yt + 1);
                p3.x = xt * midlet.tileWidth;
                p3.y = (yt + 1) * midlet.tileHeight;
                c1 = midlet.currentGrid.cellIndex(xt, yt);
                p1.x = xt * midlet.tileWidth;
                p1.y = yt * midlet.tileHeight;
            }
        } else
        if(y1 < midlet.tileHeight / 2)
        {
            c3 = midlet.currentGrid.cellIndex(xt, yt - 1);
            p3.x = xt * midlet.tileWidth;
            p3.y = (yt - 1) * midlet.tileHeight;
            c1 = midlet.currentGrid.cellIndex(xt, yt);
            p1.x = xt * midlet.tileWidth;
            p1.y = yt * midlet.tileHeight;
            c2 = midlet.currentGrid.cellIndex(xt + 1, yt);
            p2.x = (xt + 1) * midlet.tileWidth;
            p2.y = yt * midlet.tileHeight;
        } else
        if(x1 < y1)
        {
            c3 = midlet.currentGrid.cellIndex(xt, yt);
            p3.x = xt * midlet.tileWidth;
            p3.y = yt * midlet.tileHeight;
            c1 = midlet.currentGrid.cellIndex(xt, yt + 1);
            p1.x = xt * midlet.tileWidth;
            p1.y = (yt + 1) * midlet.tileHeight;
            c2 = midlet.currentGrid.cellIndex(xt + 1, yt + 1);
            p2.x = (xt + 1) * midlet.tileWidth;
            p2.y = (yt + 1) * midlet.tileHeight;
        } else
        {
            c2 = midlet.currentGrid.cellIndex(xt, yt);
            p2.x = xt * midlet.tileWidth;
            p2.y = yt * midlet.tileHeight;
            c3 = midlet.currentGrid.cellIndex(xt + 1, yt + 1);
            p3.x = (xt + 1) * midlet.tileWidth;
            p3.y = (yt + 1) * midlet.tileHeight;
            c1 = midlet.currentGrid.cellIndex(xt + 1, yt);
            p1.x = (xt + 1) * midlet.tileWidth;
            p1.y = yt * midlet.tileHeight;
        }
        int height1 = 0;
        int height2 = 0;
        int height3 = 0;
        // Corner cells off the grid use 63, which gives a height of 0 at the next step.
        if(c1 >= 0 && c1 < midlet.currentGrid.tileShades.length)
            height1 = midlet.currentGrid.tileShades[c1];
        else
            height1 = 63;
        if(c2 >= 0 && c2 < midlet.currentGrid.tileShades.length)
            height2 = midlet.currentGrid.tileShades[c2];
        else
            height2 = 63;
        if(c3 >= 0 && c3 < midlet.currentGrid.tileShades.length)
            height3 = midlet.currentGrid.tileShades[c3];
        else
            height3 = 63;
        // Subtraction binds before the shift, so z = (shade − 63) >> 2, e.g. a shade of 95 gives
        // 8.
        p1.z = height1 - 63 >> 2;
        p2.z = height2 - 63 >> 2;
        p3.z = height3 - 63 >> 2;
        // Cross product (p3 − p1) × (p2 − p1). It is not normalised; update only uses the ratios
        // between its components, through atan2.
        n.x = (p3.y - p1.y) * (p2.z - p1.z) - (p3.z - p1.z) * (p2.y - p1.y);
        n.y = (p3.z - p1.z) * (p2.x - p1.x) - (p3.x - p1.x) * (p2.z - p1.z);
        n.z = (p3.x - p1.x) * (p2.y - p1.y) - (p3.y - p1.y) * (p2.x - p1.x);
    }

    /**
     * Copy of ball.z clamped at 0, set by drawBall for the sprite offset and frame.
     */
    public int ballZ;
    public Point3i ball;
    public Point3i[] trail;
    /**
     * One row per quadrant (0 to 3, as getSurface numbers them); hasTileBit adds a base value to
     * each entry.
     */
    public static final int edgeTable[][];
    public Point3i velocity;
    public Point3i normal;
    GolfMidlet midlet;
    /**
     * Surface code from getSurface, from −1 to 7; it selects the bounce and friction factors in
     * update and hides the ball at 7.
     */
    public int state;
    public int bounceCount;
    int quarterWidth;
    int quarterHeight;
    /**
     * Size of the sideways push applied on each airborne tick; 0 means a straight flight.
     */
    public int power;

    static 
    {
        // Row index is the quadrant; all rows begin with 0.
        edgeTable = (new int[][] {
            {
                0, 5, 7, 8, 13, 15, 16, 17, 18, 19
            }, {
                0, 4, 6, 7, 12, 14, 15, 17, 18, 20
            }, {
                0, 2, 3, 5, 10, 11, 13, 17, 19, 20
            }, {
                0, 1, 2, 4, 9, 10, 12, 18, 19, 20
            }
        });
    }
}
