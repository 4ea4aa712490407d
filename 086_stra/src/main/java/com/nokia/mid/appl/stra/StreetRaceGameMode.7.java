package com.nokia.mid.appl.stra;

import javax.microedition.lcdui.Image;

public class StreetRaceGameMode extends javax.microedition.lcdui.Canvas implements javax.microedition.lcdui.CommandListener
{
    private int m_carTransferY;
    private int m_track;
    private boolean m_boostActivated;
    private int[] m_carX;
    private int[] m_carZ;
    private int[] m_carJumpH;
    private int[] m_carDrawX;
    private int[] m_carDrawY;
    private int[] m_carFrame;
    private int[] m_carSlide;
    private boolean[] m_carDraw;
    private int[] m_carPreviousZ;
    private int[] m_carType;
    private int[] m_rampData;
    private int m_rampAmount;
    private int[] m_boostImageX;
    private int[] m_boostImageY;
    private boolean[] m_drawBoostImagePiece;
    private Image m_horizontImage;
    private Image m_playerCarImage = null;
    private Image m_dustImage = null;
    private Image m_opponentCarImage = null;
    private Image m_neutralCarImage = null;
    private Image m_boostImage;
    private int[] m_rainDropX;
    private int[] m_rainDropY;
    private int[] m_rainDropZ;
    private int m_horizontX = 0;
    private int[] m_trackAngle;
    private int[] m_trackH;
    private int[] m_trackItem;
    private int[] m_dustX;
    private int[] m_dustY;
    private int[] m_dustTime;
    private int[] m_imageZ;
    private int[] m_imageX1;
    private int[] m_imageX2;
    private int[] m_imageX3;
    private int[] m_imageX4;
    private int[] m_imageY1;
    private int[] m_imageY2;
    private int[] m_imageType;
    private int[] m_imageH1;
    private int[] m_imageH2;
    private int m_slideCount = 0;
    private int m_horizontY = 106;
    private int m_maxGroundY;
    private int m_roadLength;

    // traffic sign frames: width, height and x offset in the image strip
    public int getSignW (int frame)
    {
        // Frames shrink from 0 (nearest, largest) to 5. Any frame above 4, including out-of-range
        // ones, falls through to the last size.
        return frame == 0 ? 33 : frame == 1 ? 27 : frame == 2 ? 21 : frame == 3 ? 15 : frame == 4 ? 9 : 4;
    }
    public int getSignH (int frame)
    {
        return frame == 0 ? 91 : frame == 1 ? 75 : frame == 2 ? 58 : frame == 3 ? 42 : frame == 4 ? 25 : 15;
    }
    public int getSignOfs (int frame)
    {
        // The frames sit side by side in one image strip, so a frame's x offset is the sum of the
        // widths before it. For example, frame 2 starts at 33 + 27 = 60.
        int ofs = 0;
        for(int i = 0; i < frame; i++) ofs += getSignW(i);
        return ofs;    
    }

    // grass frames
    public int getGrassImageFrameCount() { return 6; }
    public int getGrassW (int frame)
    {
        return frame == 0 ? 17 : frame == 1 ? 12 : frame == 2 ? 9 : frame == 3 ? 6 : frame == 4 ? 4 : 2;
    }
    public int getGrassH (int frame)
    {
        return frame == 0 ? 20 : frame == 1 ? 17 : frame == 2 ? 12 : frame == 3 ? 8 : frame == 4 ? 5 : 3;
    }

    // draws the four quarters of the boost image that are still shown
    public void drawBoostImagePieces (final javax.microedition.lcdui.Graphics g)
    {
        for (int i = 0; i < 4; i++)
        {
            if (m_drawBoostImagePiece[i])
            {
                final int frame = 1;
                final int ofs = getBoostImageOfs(frame);
                final int halfW = getBoostImageXSize(frame) / 2;
                final int halfH = getBoostImageYSize(frame) / 2;
                // Here the line passed to getTrackDrawX equals the camera line, so the call
                // returns exactly 64 and cancels the leading 64.
                final int X = 64 + (m_boostImageX[i] >> 5) - getTrackDrawX(m_carX[0] >> 5, 0);
                final int Y = m_boostImageY[i] >> 5;
                // clipRect intersects with the current clip, so the full screen is restored first.
                // Otherwise each quarter would be clipped by the previous one's rectangle.
                g.setClip (0, 0, 128, 160);
                if (i == 0)
                {
                    g.clipRect(X, Y, halfW, halfH);
                }
                else if (i == 1)
                {
                    g.clipRect(X + halfW, Y, halfW, halfH);
                }
                else if (i == 2)
                {
                    g.clipRect(X, Y + halfH, halfW, halfH);
                }
                else
                {
                    g.clipRect(X + halfW, Y + halfH, halfW, halfH);
                }
                // Shifting left by the frame offset puts frame 1 of the strip at X. The clip then
                // exposes only the one quarter.
                g.drawImage (m_boostImage, X - ofs, Y, javax.microedition.lcdui.Graphics.LEFT | javax.microedition.lcdui.Graphics.TOP);
            }
        }
    }

    public int getGrassOfs (int frame)
    {
        int ofs = 0;
        for(int i = 0; i < frame; i++) ofs += getGrassW(i);
        return ofs;    
    }
    
    // tree frames
    public int getTreeImageFrameCount() { return 6; }
    public int getTreeW (int frame)
    {
        return frame == 0 ? 52 : frame == 1 ? 38 : frame == 2 ? 24 : frame == 3 ? 18 : frame == 4 ? 11 : 7;
    }
    public int getTreeH (int frame)
    {
        return frame == 0 ? 91 : frame == 1 ? 64 : frame == 2 ? 42 : frame == 3 ? 28 : frame == 4 ? 19 : 12;
    }
    public int getTreeOfs (int frame)
    {
        int ofs = 0;
        for(int i = 0; i < frame; i++) ofs += getTreeW(i);
        return ofs;    
    }

    // street light frames
    public int getLightImageFrameCount() { return 6; }
    public int getLightW (int frame)
    {
        return frame == 0 ? 16 : frame == 1 ? 12 : frame == 2 ? 8 : frame == 3 ? 5 : frame == 4 ? 4 : 3;
    }
    public int getLightH (int frame)
    {
        return frame == 0 ? 62 : frame == 1 ? 47 : frame == 2 ? 33 : frame == 3 ? 22 : frame == 4 ? 15 : 8;
    }
    public int getLightOfs (int frame)
    {
        int ofs = 0;
        for(int i = 0; i < frame; i++) ofs += getLightW(i);
        return ofs;    
    }

    // boost image frames
	private int getBoostImageFrameCount(){ return 6; }
    private int getBoostImageXSize(final int frame)
    {
        // Frames 0 and 1 have the same size, so frame 1 starts at offset 17.
        return frame == 0 ? 17 : frame == 1 ? 17 : frame == 2 ? 14 : frame == 3 ? 11 : frame == 4 ? 8 : frame == 5 ? 5 : 3;
    }

    private int getBoostImageYSize(final int frame)
    {
        return frame == 0 ? 17 : frame == 1 ? 17 : frame == 2 ? 14 : frame == 3 ? 11 : frame == 4 ? 8 : frame == 5 ? 5 : 3;
    }
	private int getBoostImageOfs(int frame)
    {
        int ofs = 0;
        for(int i = 0; i < frame; i++) ofs += getBoostImageXSize(i);
        return ofs;    
    }

    // taxi frames
    public int getTaxiImageFrameCount(){ return 6; }
    public int getTaxiW (int frame)
    {
        return frame == 0 ? 52 : frame == 1 ? 56 : frame == 2 ? 45 : frame == 3 ? 36 : frame == 4 ? 23 : frame == 5 ? 15 : 7;
    }
    
    public int getTaxiH (int frame)
    {
        return frame == 0 ? 57 : frame == 1 ? 36 : frame == 2 ? 29 : frame == 3 ? 22 : frame == 4 ? 14 : frame == 5 ? 10 : 5;
    }
    
    public int getTaxiOfs (int frame)
    {
        int ofs = 0;
        for(int i = 0; i < frame; i++) ofs += getTaxiW(i);
        return ofs;    
    }
    
    // opponent car frames
    public int getOpponentCarImageFrameCount(){ return 7; }
    public int getNeutralCarImageFrameCount(){ return 6; }
    
    public int getOpponentCarXSize(final int frame)
    {
        return frame == 0 ? 30 : frame == 1 ? 28 : frame == 2 ? 23 : frame == 3 ? 18 : frame == 4 ? 13 : frame == 5 ? 9 : 6;
    }

    public int getOpponentCarYSize(final int frame)
    {
        return frame == 0 ? 23 : frame == 1 ? 19 : frame == 2 ? 16 : frame == 3 ? 12 : frame == 4 ? 10 : frame == 5 ? 6 : 5;
    }
    
    public int getOpponentCarOfs(final int frame)
    {
        int ofs = 0;
        for(int i = 0; i < frame; i++) ofs += getOpponentCarXSize(i);
        return ofs;    
    }
    
    // neutral car frames
    public int getNeutralCarXSize(final int frame)
    {
        return frame == 0 ? 38 : frame == 1 ? 30 : frame == 2 ? 23 : frame == 3 ? 14 : frame == 4 ? 10 : 7;
    }

    public int getNeutralCarYSize(final int frame)
    {
        return frame == 0 ? 36 : frame == 1 ? 27 : frame == 2 ? 20 : frame == 3 ? 12 : frame == 4 ? 8 : 5;
    }
    
    public int getNeutralCarOfs(final int frame)
    {
        int ofs = 0;
        for(int i = 0; i < frame; i++) ofs += getNeutralCarXSize(i);
        return ofs;
    }
   
    public boolean visible (int x, int y, int w, int h)
    {        
        // Strict comparisons mean a rectangle that only touches a screen edge counts as hidden.
        if ( x<128 && (x+w)>0 && y<160 && (y+h)>0) 
        	return true; 
        else 
            return false;      
    }
    
    public void drawOpponentCar (final javax.microedition.lcdui.Graphics g, final int i)
    {
        final int iXSize = getOpponentCarXSize(m_carFrame[i]);
        final int iYSize = getOpponentCarYSize(m_carFrame[i]);
        final int iX = m_carDrawX[i];
        final int iY = (m_carDrawY[i] - iYSize);
        // The car is anchored at its bottom centre on the projected road point.
        final int X = (iX - (iXSize >> 1));
        final int Y = (iY - 0);
        
        if(visible(X,Y,iXSize,iYSize))
        {   
            g.setClip (0, 0, 128, 160);
            g.clipRect(X,Y,iXSize,iYSize);
            g.drawImage (m_opponentCarImage, X - getOpponentCarOfs (m_carFrame[i]), Y, javax.microedition.lcdui.Graphics.LEFT | javax.microedition.lcdui.Graphics.TOP);
        }
    }

    // draws a neutral car at its projected screen position
    public void drawNeutralCar (final javax.microedition.lcdui.Graphics g, final int i)
    {
        final int iXSize = getNeutralCarXSize(m_carFrame[i]);
        final int iYSize = getNeutralCarYSize(m_carFrame[i]);
        final int X = (m_carDrawX[i] - (iXSize >> 1));
        final int Y = (m_carDrawY[i] - iYSize);
        
        if(visible(X,Y,iXSize,iYSize))
        {
            g.setClip (0, 0, 128, 160);
            g.clipRect(X,Y,iXSize,iYSize);
            g.drawImage (m_neutralCarImage, X - getNeutralCarOfs (m_carFrame[i]), Y, javax.microedition.lcdui.Graphics.LEFT | javax.microedition.lcdui.Graphics.TOP);
        }
    }

    // param line is the lateral position on the track, param pos is the distance of the line from the car
    public int getTrackDrawX (final int line, final int pos)
    {
        // Perspective divides by pos / 22 + 24, so pos 0 scales by 160 / 1024. For example, a line
        // 512 right of the camera at pos 0 gives 160 * 24 * 512 / 24 / 1024 + 64 = 144.
        return 160 * 24 * (line - (m_carX [0] >> 5)) / (pos / 22 + 24) / 1024 + 64;
    }

    // returns the projected screen height of a height h placed at a distance pos
    public int getTrackDrawH (final int pos, final int h)
    {
        // At pos 0 a height h gives (160 - m_maxGroundY) * h / 256 pixels. The size halves when
        // pos reaches 528.
        return (160 - m_maxGroundY) * 24 * h / (pos / 22 + 24) / 256;
    }

    public int getRampH(final int pos)
    {
        final int rampScale = 256;
        final int groundH = 160 - m_maxGroundY;
        // Each projection truncates on its own, so the result can differ by one pixel from
        // projecting 64 directly.
        return groundH * 24 * rampScale / (pos / 22 + 24) / 256 -
               groundH * 24 * 192 / (pos / 22 + 24) / 256;
    }
    
    // returns the screen y of a line placed at a distance pos
    public int getTrackDrawY (final int pos)
    {
    	// Pos 0 maps to y 160, the bottom of the screen. Growing pos approaches m_maxGroundY, and
    	// pos 528 lands halfway between.
    	return (160 - m_maxGroundY) * 24 * 256 / (pos / 22 + 24) / 256 + m_maxGroundY;
    }

    // returns the sprite frame that fits the given screen y position
    public int getScaledFrameY (final int imageCount, final int y)
    {
        // Y at m_maxGroundY - 5 yields imageCount, which is clamped to the smallest frame. Frame 0
        // is reached once y is 3/5 of the ground height below that point.
        final int frame = imageCount - 5 * imageCount * (y - (m_maxGroundY - 5)) / ((160 - m_maxGroundY) * 3);
          
        return frame < 0 ? 0 : frame > imageCount - 1 ? imageCount - 1 : frame;
    }

    public int getScaledFrameZ (final int imageCount, final int z)
    {
        // For example, imageCount 6 and z 1000 give 12000 / 5000 = 2. Z 4000 already reaches
        // imageCount and is clamped.
        int frame = imageCount * 2 * z / (4000 + z);
        if (frame < 0)
        {
            frame = 0;
        }
        if (frame > imageCount - 1)
        {
            frame = imageCount - 1;
        }
        return frame;
    }

    public int countStartAngle (int st, int end, final int a, final int b)
    {
        if (st < 0)
        {
            // A full turn is 46080 units, so a negative angle is wrapped into one positive turn.
            st += 46080;
        }
        if (end < 0)
        {
            end += 46080;
        }

        // to minimise the angle difference
        if ((st < end) && (end - st > 23040))
        {
            st += 46080;
        }
        if ((st > end) && (st - end > 23040))
        {
            end += 46080;
        }

        // Callers pass weights a and b summing to 128, so >> 7 gives a weighted mean. Adding two
        // full turns keeps the value positive before %. For example, st 46000, end 100 (raised to
        // 46180), a = b = 64 gives 46090, which wraps to 10.
        return (((st * a + end * b) >> 7) + 92160) % 46080;
    }

    // Cherches le ramp corrsepondant a la seg et le retourne
    public int getRamp (final int seg)
    {
        int i = 0;
        // M_rampData holds pairs of (segment, value). The first pair matching seg wins, and 0 is
        // returned when none matches.
        while ((i < m_rampAmount) && (m_rampData [(i << 1)] != seg))
        {
            i++;
        }

        return i == m_rampAmount ? 0 : m_rampData [(i << 1) + 1];
    }

    // projects the track slices ahead of the player car, places the other cars on them and fills the ground
    public void drawTrack (final javax.microedition.lcdui.Graphics g)
    {
        int prevHDraw = 0;
        int centerDraw = 0;
        int nextHDraw = 0;
        int hDraw = 0;
        int nextDraw = 0;
        int prevDraw = 0;
        int prevXLeft = 0;
        int prevXRight = 0;

        // manages current, previous and next segments
        int seg = (m_carZ [0] >> 7) % m_roadLength;
        // Adding m_roadLength keeps the index non-negative, because Java % keeps the sign of a
        // negative operand.
        int prevSeg = (seg - 1 + m_roadLength) % m_roadLength;
        int nextSeg = (seg + 1) % m_roadLength;
        int next2Seg = (seg + 2) % m_roadLength;

        final int offZ = m_carZ [0] - (seg << 7); // difference between the real position of the car and the begin of the current segment
        // OffZ and prevOffZ always sum to 128, so they work as blending weights for the two
        // segments.
        int prevOffZ = 128 - offZ; // remains until the current segment ends

        int offX = 0;

        // highest screen y reached by the track so far
        int y = 160;

        // number of slices of the track drawn at each step
        final int sliceDivider = 23;

        // at the end of one segment the angle tends to the angle of the next segment
        final int startAngle = countStartAngle (m_trackAngle [prevSeg], m_trackAngle [seg], prevOffZ, offZ);

        int relAngle = m_trackAngle [seg] - startAngle;

        // position of the first slice relative to the camera
        int x = -(offZ * sin2 (relAngle) >> 6) >> 7;
        int z = -(offZ * cos2 (relAngle) >> 6) >> 7;
        int stepX = sin2 (relAngle) * prevOffZ >> 7 >> 6;
        int stepZ = cos2 (relAngle) * prevOffZ >> 7 >> 6;
        int stepH = prevOffZ * (m_trackH [nextSeg] - m_trackH [seg]) >> 7;

        // half width of the road
        final int halfWidth = 512;
        int backCoord = 0;
        int h = -offZ * (m_trackH [nextSeg] - m_trackH [seg]) >> 7;
        int relPos = 0;

        // This is half the projected height change between the span ahead and the current span,
        // each blended by offZ.
        m_carTransferY = ((getTrackDrawH (0, prevOffZ * m_trackH [nextSeg] + offZ * m_trackH [next2Seg]) >> 7)
                - (getTrackDrawH (0, offZ * m_trackH [nextSeg] + prevOffZ * m_trackH [seg]) >> 7)) / 2;

        for (int j = 1; j < 4; j++)
        {
            // Cars of type 4 are skipped in both loops, so their m_carDraw flag is left as it was.
            if (m_carType [j] != 4)
            {
                m_carDraw [j] = false;
            }
        }

        // 184320 is four full turns, which keeps the angle positive. A quarter turn (11520)
        // scrolls the horizon image by one full width.
        m_horizontX = 128 - (m_carX [0] >> 11) - (startAngle + 184320) % 46080 * m_horizontImage.getWidth () / 11520;
        // This wraps the offset into 0 .. width - 1, provided it did not drop below -2 * width.
        m_horizontX = (m_horizontX + 2 * m_horizontImage.getWidth ()) % m_horizontImage.getWidth ();

        // Drawing stops once a segment turns away from the camera, because cos2 then gives a
        // negative step.
        for (int i = 0; i < sliceDivider && stepZ >= 0; i++)
        {
            // near edge of the slice
            final int prevH = getTrackDrawH (z, h);
            final int prevLeftX = getTrackDrawX (x - halfWidth, z);
            final int prevY = getTrackDrawY (z);
            final int prevRightX = getTrackDrawX (x + halfWidth, z);
            final int prevRightY = prevY;
            final int segAngle = m_trackAngle [seg] - startAngle;
            if (i == sliceDivider - 1)
            {
                int lastX = sin2 (segAngle) * offZ >> 7 >> 6;
                int lastZ = cos2 (segAngle) * offZ >> 7 >> 6;
                int lastH = (m_trackH [nextSeg] - m_trackH [seg]) * offZ >> 7;
            }
            final int dx = sin2 (segAngle) >> 6;
            stepZ = cos2 (segAngle) >> 6;
            final int dh = m_trackH [nextSeg] - m_trackH [seg];
            final int rampH = getRampH (z);
            final int nextH = h + dh;
            z += stepZ;
            x += dx;

            // far edge of the slice
            final int leftX = getTrackDrawX (x - halfWidth, z);
            final int nextY = getTrackDrawY (z);
            final int rightX = getTrackDrawX (x + halfWidth, z);
            final int rightY = prevY;
            final int nextHDraw2 = getTrackDrawH (z, nextH);

            int itemFlag = 0;
            if (m_trackItem [seg] == 1 || m_trackItem [seg] == 2)
            {
                itemFlag = 1;
            }

            if (i >= 0 && i < 23)
            {
                saveSlide (i, leftX, nextY, rightX, rightY, prevLeftX, prevY, prevRightX, prevRightY, seg,
                        nextHDraw2, prevH, nextY - nextHDraw2 < y, getRamp (seg), rampH, itemFlag);
            }

            // place the other cars that are on this segment
            for (int j = 1; j < 4; j++)
            {
                if (m_carType [j] != 4)
                {
                    final int partSize = 128;
                    final int carOffZ = m_carZ [j] - (seg << 7);
                    if (carOffZ >= 0 && carOffZ < 128)
                    {
                        // M_carX[j] from -16384 to 16384 spans from the left edge to the right
                        // edge, and the two weights always sum to 1 << 15. For example, 0 gives
                        // the road middle.
                        final int carNextX = leftX * (16384 - m_carX [j]) + rightX * (16384 + m_carX [j]) >> 15;
                        final int carPrevX = prevLeftX * (16384 - m_carX [j]) + prevRightX * (16384 + m_carX [j]) >> 15;
                        final int carY = nextY * offZ + prevY * prevOffZ >> 7;
                        if (m_carType [j] != 1 && m_carType [j] != 3)
                        {
                            if (m_carType [j] == 2)
                            {
                                // The frame is recomputed only after the slice depth has moved
                                // more than 100 since the last change. Other car types keep their
                                // frame.
                                final int dz = z - m_carPreviousZ [j];
                                if (dz < -100 || dz > 100)
                                {
                                    m_carFrame [j] = getScaledFrameY (getOpponentCarImageFrameCount (), carY);
                                    m_carPreviousZ [j] = z;
                                }
                            }
                        }
                        else
                        {
                            final int dz = z - m_carPreviousZ [j];
                            if (dz < -100 || dz > 100)
                            {
                                m_carFrame [j] = getScaledFrameY (getOpponentCarImageFrameCount (), carY);
                                m_carPreviousZ [j] = z;
                            }
                        }
                        // A car counts as visible only if its slice rises above every nearer slice
                        // drawn so far.
                        m_carDraw [j] = nextY - nextHDraw2 < y;
                        m_carDrawX [j] = carNextX * carOffZ + carPrevX * (128 - carOffZ) >> 7;
                        final int carH = (nextHDraw2 * carOffZ + prevH * (partSize - carOffZ)) / partSize
                                + (getTrackDrawH (z + carOffZ * 2, m_carJumpH [j]) >> 5);
                        m_carDrawY [j] = (nextY * carOffZ + prevY * (partSize - carOffZ)) / partSize - carH;
                        m_carSlide [j] = i;
                    }
                }
            }

            // remember the slice for the roadside images
            if (i > 0 && i < 23)
            {
                m_imageZ [i] = z;
                m_imageX1 [i] = leftX;
                m_imageX2 [i] = rightX;
                m_imageX3 [i] = prevLeftX;
                m_imageX4 [i] = prevRightX;
                m_imageY1 [i] = nextY;
                m_imageY2 [i] = prevY;
                m_imageH1 [i] = nextHDraw2;
                m_imageH2 [i] = prevH;
                if (nextY - nextHDraw2 > y)
                {
                    // Type 0 marks a slice hidden behind a nearer rise, so no roadside image is
                    // drawn for it.
                    m_imageType [i] = 0;
                }
                else
                {
                    m_imageType [i] = m_trackItem [seg];
                }
            }

            seg = (seg + 1) % m_roadLength;
            nextSeg = (nextSeg + 1) % m_roadLength;
            if (nextY - nextHDraw2 < y)
            {
                // Y keeps the highest screen point reached so far. Nearer hills hide everything
                // lower behind them.
                y = nextY - nextHDraw2;
            }
            h = nextH;
            m_slideCount = i;
        }

        m_horizontY = y;

        g.setClip(0, 0, 128, 160);

        switch(m_track)
        {
            case 1:
                g.setColor( 168, 150, 107 );
                break;
            case 2:
                g.setColor( 99, 102, 52);
                break;
            // For other tracks the ground is filled with whatever colour the graphics context
            // already holds.
            default:
                break;
        }
        // The ground fill starts at whichever is higher on screen, the horizon or m_maxGroundY.
        if ( m_horizontY > m_maxGroundY )
        {
            g.fillRect(0, m_maxGroundY, 128, 160 - m_maxGroundY );
        }
        else
            g.fillRect(0, m_horizontY, 128, 160 - m_horizontY );
    }

    public void drawRain (final javax.microedition.lcdui.Graphics g)
    {
        // set clip area
        g.setClip (0, 0, 128, 160);
        for (int i = 0; i < 16; i++)
        {
            // Drops are kept in 1/128 units. Adding 128 wraps positions down to -128 back onto the
            // screen.
            final int x = ((m_rainDropX [i] >> 7) - 0 + 128) % 128;
            final int y = m_rainDropY [i] >> 7;
            final int size = m_rainDropZ [i];
            g.setColor(size * 48, size * 48, size * 48);
            // each drop is a short slanted line, longer and brighter for nearer drops
            g.drawLine (x, 
                        y, 
                        x - (128 * size >> 7), 
                        y + (160 * size >> 7) );
        }
    }

    public void drawDust (final javax.microedition.lcdui.Graphics g, int X, int Y, int X2)
    {
        final int frameW = m_playerCarImage.getWidth() / 7;
        for (int i = 0; i < 3; i++)
        {
            if(m_dustTime[i] > 0)
            {
                int imgFrame;

                // Dust older than 512 time units uses the first frame. Boost selects the second
                // pair of frames.
                if(m_dustTime[i] > 512)
                    imgFrame = 0;
                else
                    imgFrame = 1;

                if(m_boostActivated)
                    imgFrame = imgFrame + 2;
                final int iXSize = getDustImageXSize (imgFrame);
                final int iYSize = getDustImageYSize (imgFrame);
                final int Y2 = getDustImageOfs (imgFrame);


                // X2 and the dust offset shift the puff sideways from the car centre. The puff is
                // centred on the resulting point.
                int left = ( X - iXSize / 2 + (X2 + m_dustX[i]));
                int top = ( Y - iYSize / 2 - m_dustY[i]);
                g.setClip (0, 0, 128, 160);
                g.clipRect(  left, top, iXSize, iYSize );
                g.drawImage (m_dustImage, left - Y2, top, javax.microedition.lcdui.Graphics.LEFT | javax.microedition.lcdui.Graphics.TOP);
            }
        }
    }

}
