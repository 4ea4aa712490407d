package com.nokia.mid.appl.stra;

import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws road segments, roadside items, buildings and taxis for a fixed 128 by 160 screen. The
 * ground band runs from m_maxGroundY down to row 160. Framed images are horizontal strips, and one
 * frame is shown by clipping to it.
 */
public class StreetRaceGameMode extends Canvas implements CommandListener
{
    private int m_changingHeight;
    private int m_roadLength;
    private int[] m_carX;
    private int[] m_pileX;
    private int[] m_pileY;
    private int[] m_pileXSpeed;
    private int[] m_taxiX;
    private int[] m_trackAngle;
    private Image m_boostImage;
    private boolean[] m_drawPile;
    private int m_maxGroundY;
    private Image m_windowImage;
    private Image m_treeImage = null;
    private Image m_grassImage = null;
    private Image m_taxiImage = null;
    private Image m_lightImage = null;

    /**
     * With m_maxGroundY 64 and value 40 this is 10 + 64*16/8 = 138.
     */
    public int getParallelogramH(final int value) {
        final int height = 128 - m_maxGroundY;
        return value / 4 + (height << 4) / 8;
    }

    /**
     * Frames 0 to 2 have their own sizes, and any other value gets the last size.
     */
    public int getCountdownXSize(final int frame) {
        if (frame == 0) {
            return 20;
        }
        if (frame == 1) {
            return 8;
        }
        if (frame == 2) {
            return 14;
        }
        return 11;
    }

    public int getCountdownYSize(final int frame) {
        if (frame == 0) {
            return 24;
        }
        if (frame == 1) {
            return 21;
        }
        if (frame == 2) {
            return 17;
        }
        return 13;
    }

    /**
     * The offset is the sum of the widths of earlier frames, capped at three. Frame 2 gives 20 + 8
     * = 28, and frame 3 and above give 42.
     */
    public int getCountdownOfs(final int frame) {
        int ofs = 0;
        for (int i = 0; i < frame && i < 3; ++i) {
            ofs += getCountdownXSize(i);
        }
        return ofs;
    }

    public int getDustImageXSize(final int frame) {
        if (frame == 0) {
            return 13;
        }
        if (frame == 1) {
            return 9;
        }
        if (frame == 2) {
            return 13;
        }
        return 10;
    }

    public int getDustImageYSize(final int frame) {
        if (frame == 0) {
            return 12;
        }
        if (frame == 1) {
            return 9;
        }
        if (frame == 2) {
            return 12;
        }
        return 10;
    }

    /**
     * There is no cap here: frame 3 gives 35 and frame 4 gives 45. Zero or negative gives 0.
     */
    public int getDustImageOfs(final int frame) {
        int ofs = 0;
        for (int i = 0; i < frame; ++i) {
            ofs += getDustImageXSize(i);
        }
        return ofs;
    }

    public void drawSlide(final Graphics graphics, int topLeftX, int topY, final int topRightX, final int topY2, final int bottomLeftX, int bottomY, final int bottomRightX, final int bottomY2, final int segment, final int topOffset, final int bottomOffset, final int barrierMask, final int barrierHeight, final int fullWidth) {
        graphics.setClip(0, 0, 128, 160);
        final int groundHeight = 160 - m_maxGroundY;
        int unusedStep = 0;
        // The edge line grows from 1 pixel wide at m_maxGroundY to 17 at row 160. With
        // m_maxGroundY 64 and topY 112 it is 128*48/96/8+1 = 9. This requires m_maxGroundY below
        // 160.
        final int topEdgeWidth = 128 * (topY - m_maxGroundY) / (160 - m_maxGroundY) / 8 + 1;
        final int bottomEdgeWidth = 128 * (bottomY - m_maxGroundY) / (160 - m_maxGroundY) / 8 + 1;
        int shade = 64 * (bottomY - m_maxGroundY) / groundHeight;
        // Edge widths and shade come from the unshifted Y values. The offsets only move the drawn
        // shape, so keep this order.
        topY -= topOffset;
        final int shiftedTopY2 = topY2 - topOffset;
        bottomY -= bottomOffset;
        final int shiftedBottomY2 = bottomY2 - bottomOffset;
        if (shade < 0) {
            shade = 0;
        }
        if (shade > 64) {
            shade = 64;
        }
        // Shade is clamped to 0..64, so the road grey stays within 140..204.
        final int roadShade = shade + 140;
        setRoadColor(graphics, roadShade, segment % 2);
        if (fullWidth == 0) {
            // The slanted segment is covered by two rectangles split at mid-height. Each uses the
            // wider of its end x and the midpoint x. With topLeftX 50 and bottomLeftX 30, midLeftX
            // is 40, the upper rectangle starts at 40 and the lower one at 30.
            final int halfHeight = (bottomY - topY) / 2;
            final int midLeftX = (bottomLeftX + topLeftX) / 2;
            final int midRightX = (topRightX + bottomRightX) / 2;
            final int upperLeftX = (topLeftX < midLeftX) ? topLeftX : midLeftX;
            int upperRightX;
            if (topRightX > midRightX) {
                upperRightX = topRightX;
            }
            else {
                upperRightX = midRightX;
            }
            graphics.fillRect(upperLeftX, topY, upperRightX - upperLeftX, halfHeight);
            int lowerLeftX;
            if (bottomLeftX < midLeftX) {
                lowerLeftX = bottomLeftX;
            }
            else {
                lowerLeftX = midLeftX;
            }
            int lowerRightX;
            if (bottomRightX > midRightX) {
                lowerRightX = bottomRightX;
            }
            else {
                lowerRightX = midRightX;
            }
            // The lower height is bottomY - topY - halfHeight, so the pixel lost when halving an
            // odd height is kept.
            graphics.fillRect(lowerLeftX, topY + halfHeight, lowerRightX - lowerLeftX, bottomY - topY - halfHeight);
            // This is the index of the previous segment, wrapping segment 0 to m_roadLength - 1.
            // It needs 0 <= segment < m_roadLength.
            int turn = m_trackAngle[(segment + m_roadLength - 1) % m_roadLength] - m_trackAngle[segment];
            // wrap the angle difference into half a turn either way
            if (turn > 23040) {
                turn -= 46080;
            }
            else if (turn < -23040) {
                turn = 46080 + turn;
            }
            // straight segments get a solid edge line, curves alternate
            int edgeLineStyle;
            if (turn < -32 || turn > 32) {
                edgeLineStyle = segment % 2;
            }
            else {
                edgeLineStyle = 1;
            }
            graphics.setClip(0, 0, 128, 160);
            setEdgeLineColor(graphics, shade, edgeLineStyle);
            // The left edge strip lies outside the road edge and overlaps it by one pixel. The
            // right strip mirrors this with -1.
            drawPolygon(graphics, topLeftX - topEdgeWidth + 1, topY, topLeftX + 1, topY, bottomLeftX + 1, bottomY, bottomLeftX - bottomEdgeWidth + 1, bottomY);
            drawPolygon(graphics, topRightX - 1, topY, topRightX + topEdgeWidth - 1, topY, bottomRightX + bottomEdgeWidth - 1, bottomY, bottomRightX - 1, bottomY);
        }
        else {
            // A full-width segment fills the whole 128-pixel band and gets no edge lines.
            graphics.fillRect(0, topY, 128, bottomY - topY);
        }
        if (barrierMask != 0) {
            // These are integer thirds, so up to 2 pixels at the right edge stay outside every
            // lane.
            final int topLaneWidth = (topRightX - topLeftX) / 3;
            final int bottomLaneWidth = (bottomRightX - bottomLeftX) / 3;
            // Lane flags come from bits 0, 2 and 1 of the mask, in that order, so lane 1 is bit 2
            // and lane 2 is bit 1. Mask 5 blocks lanes 0 and 1, and mask 2 blocks only lane 2. A
            // negative mask blocks no lane.
            final boolean[] lanes = { barrierMask % 2 >= 1, barrierMask % 8 >= 4, barrierMask % 4 >= 2 };
            for (int lane = 0; lane < 3; ++lane) {
                if (lanes[lane]) {
                    graphics.setColor(roadShade, roadShade, roadShade);
                    // The barrier top is raised by barrierHeight while its foot stays on bottomY.
                    drawPolygon(graphics, topLeftX + lane * topLaneWidth, topY - barrierHeight, topLeftX + (lane + 1) * topLaneWidth, topY - barrierHeight, bottomLeftX + (lane + 1) * bottomLaneWidth, bottomY, bottomLeftX + lane * bottomLaneWidth, bottomY);
                    graphics.setColor(roadShade / 2, roadShade / 2, roadShade / 2);
                    // striped side on the left edge of a blocked run of lanes
                    if (lane == 0 || !lanes[lane - 1]) {
                        // Four bands run along the outer edge, alternating yellow and black from
                        // the top, each topLaneWidth / 6 wide. A topLaneWidth of 18 gives 3-pixel
                        // bands.
                        for (int stripe = 0; stripe < 4; ++stripe) {
                            final int dx = bottomLeftX + lane * bottomLaneWidth - (topLeftX + lane * topLaneWidth);
                            final int x0 = topLeftX + lane * topLaneWidth + dx * stripe / 4;
                            final int x1 = topLeftX + lane * topLaneWidth + dx * (stripe + 1) / 4;
                            final int dy = bottomY - (topY - barrierHeight);
                            final int y0 = topY - barrierHeight + dy * stripe / 4;
                            final int y1 = topY - barrierHeight + dy * (stripe + 1) / 4;
                            final int stripeWidth = topLaneWidth / 6;
                            if (stripe % 2 == 0) {
                                graphics.setColor(255, 255, 0);
                            }
                            else {
                                graphics.setColor(0, 0, 0);
                            }
                            drawPolygon(graphics, x0, y0, x0 + stripeWidth, y0, x1 + stripeWidth, y1, x1, y1);
                        }
                        // The triangle is drawn in the colour left by the last stripe, which is
                        // black from stripe 3, so changing the stripe count or colours changes it.
                        // It fills the wedge between the raised top corner and the true top
                        // corner, only when the edge leans into the barrier going down.
                        if (topLeftX + lane * topLaneWidth < bottomLeftX + lane * bottomLaneWidth) {
                            graphics.fillTriangle(topLeftX + lane * topLaneWidth, topY - barrierHeight, bottomLeftX + lane * bottomLaneWidth, bottomY, topLeftX + lane * topLaneWidth, topY);
                        }
                    }
                    // striped side on the right edge of a blocked run of lanes
                    if (lane != 2 && lanes[lane + 1]) {
                        // No stripes are drawn between two adjacent blocked lanes, so a run of
                        // lanes forms one barrier.
                        continue;
                    }
                    for (int stripe = 0; stripe < 4; ++stripe) {
                        final int dx = bottomLeftX + (lane + 1) * bottomLaneWidth - (topLeftX + (lane + 1) * topLaneWidth);
                        final int x0 = topLeftX + (lane + 1) * topLaneWidth + dx * stripe / 4;
                        final int x1 = topLeftX + (lane + 1) * topLaneWidth + dx * (stripe + 1) / 4;
                        final int dy = bottomY - (topY - barrierHeight);
                        final int y0 = topY - barrierHeight + dy * stripe / 4;
                        final int y1 = topY - barrierHeight + dy * (stripe + 1) / 4;
                        final int stripeWidth = topLaneWidth / 6;
                        if (stripe % 2 == 0) {
                            graphics.setColor(255, 255, 0);
                        }
                        else {
                            graphics.setColor(0, 0, 0);
                        }
                        // Right-side bands extend leftward by stripeWidth so they stay inside the
                        // barrier.
                        drawPolygon(graphics, x0, y0, x0 - stripeWidth, y0, x1 - stripeWidth, y1, x1, y1);
                    }
                    // This is the same wedge for the right side, again in the black left by the
                    // last stripe.
                    if (topLeftX + (lane + 1) * topLaneWidth > bottomLeftX + (lane + 1) * bottomLaneWidth) {
                        graphics.fillTriangle(topLeftX + (lane + 1) * topLaneWidth, topY - barrierHeight, bottomLeftX + (lane + 1) * bottomLaneWidth, bottomY, topLeftX + (lane + 1) * topLaneWidth, topY);
                    }
                }
            }
        }
    }

    public void drawBuilding(final Graphics graphics, final int farLeftX, final int farRightX, final int nearLeftX, final int nearRightX, final int farY, final int nearY, final int type, final int brightness) {
        final int nearWidth = nearRightX - nearLeftX;
        // These sizes only set the clip. The window image is drawn unscaled and cropped to this
        // box, so a 64-pixel-wide front shows the top-left half of the image in each dimension.
        final int windowW = m_windowImage.getWidth() * nearWidth / 128;
        final int windowH = m_windowImage.getHeight() * nearWidth / 128;
        // Buildings stand a third of the road width outside each edge, at both the far and near
        // ends.
        final int farGap = (farRightX - farLeftX) / 3;
        final int nearGap = (nearRightX - nearLeftX) / 3;
        int farHeight = 3 * (farRightX - farLeftX) / 5;
        int nearHeight = 3 * (nearRightX - nearLeftX) / 5;
        int sideWidth = nearWidth;
        int red;
        int green;
        int blue;
        if (type == 0) {
            red = 98;
            green = 98;
            blue = 94;
        }
        else if (type == 1) {
            red = 84;
            green = 95;
            blue = 113;
        }
        else {
            red = 67;
            green = 78;
            blue = 93;
        }
        // Brightness is halved, so it lifts each channel by at most 64 for the 0..128 range
        // drawTrackItem passes.
        final int frontRed = red + (brightness >> 1);
        final int frontGreen = green + (brightness >> 1);
        final int frontBlue = blue + (brightness >> 1);
        // the first building type is taller and narrower
        if (type == 0) {
            // Type 0 height becomes about the full near width through 3/5 then 5/3: width 60 gives
            // 36, then 60. Its fronts are half width.
            farHeight = 5 * farHeight / 3;
            nearHeight = 5 * nearHeight / 3;
            sideWidth = nearWidth / 2;
        }
        graphics.setClip(0, 0, 128, 160);
        graphics.setColor(frontRed, frontGreen, frontBlue);
        graphics.fillRect(nearLeftX - nearGap - sideWidth, nearY - nearHeight, sideWidth, nearHeight);
        graphics.fillRect(nearRightX + nearGap, nearY - nearHeight, sideWidth, nearHeight);
        if (type == 2) {
            // Type 2 adds a half-height tier on the outer half of each front.
            graphics.fillRect(nearLeftX - nearGap - sideWidth, nearY - 3 * nearHeight / 2, sideWidth / 2, nearHeight / 2);
            graphics.fillRect(nearRightX + nearGap + sideWidth / 2, nearY - 3 * nearHeight / 2, sideWidth / 2, nearHeight / 2);
        }
        int sideRed;
        int sideGreen;
        int sideBlue;
        if (type == 0) {
            sideRed = 64;
            sideGreen = 63;
            sideBlue = 59;
        }
        else if (type == 1) {
            sideRed = 33;
            sideGreen = 47;
            sideBlue = 67;
        }
        else {
            sideRed = 36;
            sideGreen = 49;
            sideBlue = 64;
        }
        graphics.setColor(sideRed + (brightness >> 1), sideGreen + (brightness >> 1), sideBlue + (brightness >> 1));
        // Each side face joins the inner edge of a near front to the matching point at the far
        // end.
        drawPolygon(graphics, nearLeftX - nearGap, nearY - nearHeight, farLeftX - farGap, farY - farHeight, farLeftX - farGap, farY, nearLeftX - nearGap, nearY);
        drawPolygon(graphics, nearRightX + nearGap, nearY - nearHeight, farRightX + farGap, farY - farHeight, farRightX + farGap, farY, nearRightX + nearGap, nearY);
        if (type == 2) {
            final int farInset = farGap + sideWidth / 2 + 1;
            final int nearInset = nearGap + sideWidth / 2 + 1;
            final int farTop = 3 * farHeight / 2;
            final int nearTop = 3 * nearHeight / 2;
            drawPolygon(graphics, nearLeftX - nearInset, nearY - nearTop, farLeftX - farInset, farY - farTop, farLeftX - farInset, nearY - nearHeight, nearLeftX - nearInset, nearY - nearHeight);
            drawPolygon(graphics, nearRightX + nearInset, nearY - nearTop, farRightX + farInset, farY - farTop, farRightX + farInset, nearY - nearHeight, nearRightX + nearInset, nearY - nearHeight);
        }
        if (type == 0) {
            // Windows sit at rows 1, 3 and 5 sixths of the front height and columns 4 and 6
            // sevenths of its width, skipping row 5 column 4, giving five per front. Right windows
            // are measured from the outer right edge, so the pair mirrors.
            for (int row = 1; row < 6; row += 2) {
                for (int column = 4; column < 7; column += 2) {
                    if (column != 4 || row != 5) {
                        final int windowY = nearY - nearHeight + row * nearHeight / 6 - windowH / 2;
                        final int leftWindowX = nearLeftX - nearGap - sideWidth + column * sideWidth / 7 - windowW / 2;
                        // clipRect intersects with the current clip, so the clip is reset to the
                        // full screen before each window. Without the reset, later windows would
                        // be cut by earlier ones.
                        graphics.setClip(0, 0, 128, 160);
                        graphics.clipRect(leftWindowX, windowY, windowW, windowH);
                        // Anchor 20 is TOP | LEFT.
                        graphics.drawImage(m_windowImage, leftWindowX, windowY, 20);
                        final int rightWindowX = nearRightX + nearGap + sideWidth - column * sideWidth / 7 - windowW / 2;
                        graphics.setClip(0, 0, 128, 160);
                        graphics.clipRect(rightWindowX, windowY, windowW, windowH);
                        graphics.drawImage(m_windowImage, rightWindowX, windowY, 20);
                    }
                }
            }
        }
        if (type == 1) {
            final int row = 4;
            // A single row sits at four sixths of the height, with columns 5, 7 and 9 tenths,
            // giving three windows.
            for (int column = 5; column < 10; column += 2) {
                final int windowY = nearY - nearHeight + row * nearHeight / 6 - windowH / 2;
                final int leftWindowX = nearLeftX - nearGap - sideWidth + column * sideWidth / 10 - windowW / 2;
                graphics.setClip(0, 0, 128, 160);
                graphics.clipRect(leftWindowX, windowY, windowW, windowH);
                graphics.drawImage(m_windowImage, leftWindowX, windowY, 20);
                final int rightWindowX = nearRightX + nearGap + sideWidth - column * sideWidth / 10 - windowW / 2;
                graphics.setClip(0, 0, 128, 160);
                graphics.clipRect(rightWindowX, windowY, windowW, windowH);
                graphics.drawImage(m_windowImage, rightWindowX, windowY, 20);
            }
        }
        if (type == 2) {
            // Row -1 falls in the upper tier, where only column 3 is drawn; column 3 of eighths
            // lies inside that outer-half tier. Row 3 gets columns 3, 5 and 7.
            for (int row = -1; row < 4; row += 4) {
                for (int column = 3; column < 8; column += 2) {
                    if (row < 0 && column != 3) {
                        continue;
                    }
                    final int windowY = nearY - nearHeight + row * nearHeight / 6 - windowH / 2;
                    final int leftWindowX = nearLeftX - nearGap - sideWidth + column * sideWidth / 8 - windowW / 2;
                    graphics.setClip(0, 0, 128, 160);
                    graphics.clipRect(leftWindowX, windowY, windowW, windowH);
                    graphics.drawImage(m_windowImage, leftWindowX, windowY, 20);
                    final int rightWindowX = nearRightX + nearGap + sideWidth - column * sideWidth / 8 - windowW / 2;
                    graphics.setClip(0, 0, 128, 160);
                    graphics.clipRect(rightWindowX, windowY, windowW, windowH);
                    graphics.drawImage(m_windowImage, rightWindowX, windowY, 20);
                }
            }
        }
    }

    public void drawFlyingPile(final Graphics graphics) {
        for (int i = 0; i < 3; ++i) {
            if (m_drawPile[i]) {
                // Pile positions carry 5 fractional bits. x is placed relative to car 0's track x,
                // with the screen centre at 64.
                final int x = 64 + (m_pileX[i] >> 5) - getTrackDrawX(m_carX[0] >> 5, 0);
                final int y = m_pileY[i] >> 5;
                final int taxiW = getTaxiW(0);
                final int taxiH = getTaxiH(0);
                if (visible(x, y, taxiW, taxiH)) {
                    graphics.setClip(0, 0, 128, 160);
                    graphics.clipRect(x, y, taxiW, taxiH);
                    // Piles moving right are drawn flipped. Flipping reverses the strip, so the
                    // image is shifted by its width minus the frame width to bring the frame at
                    // the strip's left end under the clip.
                    if (m_pileXSpeed[i] > 0) {
                        // 8192 mirrors the image horizontally
                        DirectUtils.getDirectGraphics(graphics).drawImage(m_taxiImage, x - (m_taxiImage.getWidth() - getTaxiW(0)), y, 20, 8192);
                    }
                    else {
                        graphics.setClip(0, 0, 128, 160);
                        graphics.clipRect(x, y, taxiW, taxiH);
                        graphics.drawImage(m_taxiImage, x, y, 20);
                    }
                }
            }
        }
    }

    public void drawTrackItem(final Graphics graphics, final int farLeftX, final int farRightX, final int nearLeftX, final int nearRightX, final int farY, final int nearY, final int type, final int farOffset, final int nearOffset, final int depth) {
        final int groundHeight = 160 - m_maxGroundY;
        final int unusedGroundHeight = 160 - m_maxGroundY;
        final int screenHeight = 160;
        final int relativeY = farY - m_maxGroundY;
        graphics.setClip(0, 0, 128, 160);
        int brightness;
        // Brightness rises from 0 at m_maxGroundY to 128 halfway down the ground band, and stays
        // at 128 below that. With a band 96 high and farY 24 rows below m_maxGroundY, it is 64.
        if (farY - m_maxGroundY < groundHeight >> 1) {
            brightness = 128 * (farY - m_maxGroundY) / (groundHeight >> 1);
        }
        else {
            brightness = 128;
        }
        // Types 100 to 102 become building types 0 to 2.
        if (type >= 100 && type <= 102) {
            drawBuilding(graphics, farLeftX, farRightX, nearLeftX, nearRightX, farY - farOffset, nearY - nearOffset, type - 100, brightness);
        }
        else if (type == 9) {
            final int sideGap = (nearRightX - nearLeftX) / 3;
            int scaledFrameZ = getScaledFrameZ(getTreeImageFrameCount(), depth);
            // The frame index is kept within the strip's frames.
            if (scaledFrameZ < 0) {
                scaledFrameZ = 0;
            }
            if (scaledFrameZ > getTreeImageFrameCount() - 1) {
                scaledFrameZ = getTreeImageFrameCount() - 1;
            }
            final int treeW = getTreeW(scaledFrameZ);
            final int treeH = getTreeH(scaledFrameZ);
            final int rightX = nearRightX + sideGap - treeW / 2;
            final int itemY = nearY - treeH - nearOffset;
            if (visible(rightX, itemY, treeW, treeH)) {
                graphics.setClip(0, 0, 128, 160);
                graphics.clipRect(rightX, itemY, treeW, treeH);
                graphics.drawImage(m_treeImage, rightX - getTreeOfs(scaledFrameZ), itemY, 20);
            }
            final int leftX = nearLeftX - sideGap - treeW / 2;
            if (visible(leftX, itemY, treeW, treeH)) {
                graphics.setClip(0, 0, 128, 160);
                graphics.clipRect(leftX, itemY, treeW, treeH);
                graphics.drawImage(m_treeImage, leftX - getTreeOfs(scaledFrameZ), itemY, 20);
            }
        }
        else if (type == 3) {
            final int sideGap = (nearRightX - nearLeftX) / 3;
            int scaledFrameZ = getScaledFrameZ(getGrassImageFrameCount(), depth);
            if (scaledFrameZ < 0) {
                scaledFrameZ = 0;
            }
            if (scaledFrameZ > getGrassImageFrameCount() - 1) {
                scaledFrameZ = getGrassImageFrameCount() - 1;
            }
            final int grassW = getGrassW(scaledFrameZ);
            final int grassH = getGrassH(scaledFrameZ);
            final int rightX = nearRightX + sideGap - grassW / 2;
            final int itemY = nearY - grassH - nearOffset;
            if (visible(rightX, itemY, grassW, grassH)) {
                graphics.setClip(0, 0, 128, 160);
                graphics.clipRect(rightX, itemY, grassW, grassH);
                graphics.drawImage(m_grassImage, rightX - getGrassOfs(scaledFrameZ), itemY, 20);
            }
            final int leftX = nearLeftX - sideGap - grassW / 2;
            if (visible(leftX, itemY, grassW, grassH)) {
                graphics.setClip(0, 0, 128, 160);
                graphics.clipRect(leftX, itemY, grassW, grassH);
                graphics.drawImage(m_grassImage, leftX - getGrassOfs(scaledFrameZ), itemY, 20);
            }
        }
        else if (type == 10) {
            final int sideGap = (nearRightX - nearLeftX) / 3;
            final int scaledFrameZ = getScaledFrameZ(getLightImageFrameCount(), depth);
            final int lightW = getLightW(scaledFrameZ);
            final int lightH = getLightH(scaledFrameZ);
            final int rightX = nearRightX + sideGap - lightW / 2;
            final int itemY = nearY - lightH - nearOffset;
            if (visible(rightX, itemY, lightW, lightH)) {
                graphics.setClip(0, 0, 128, 160);
                graphics.clipRect(rightX, itemY, lightW, lightH);
                graphics.drawImage(m_lightImage, rightX - getLightOfs(scaledFrameZ), itemY, 20);
            }
            final int leftX = nearLeftX - sideGap - lightW / 2;
            if (visible(leftX, itemY, lightW, lightH)) {
                graphics.setClip(0, 0, 128, 160);
                graphics.clipRect(leftX, itemY, lightW, lightH);
                graphics.drawImage(m_lightImage, leftX - getLightOfs(scaledFrameZ), itemY, 20);
            }
        }
        else if (type == 1 || type == 2) {
            final int roadWidth = abs(nearRightX - nearLeftX);
            // Taxi frames here start at 1; frame 0 is the size drawFlyingPile uses.
            final int frame = 1 + getScaledFrameZ(getTaxiImageFrameCount(), depth);
            final int taxiW = getTaxiW(frame);
            final int taxiH = getTaxiH(frame);
            // Taxis sit a third of the way from the near edge toward the far edge, plus 2 pixels
            // down. farY 90 and nearY 120 give 110 before the height is subtracted.
            int taxiY = (farY + nearY * 2) / 3 - taxiH - nearOffset + 2;
            // even taxis belong to type 2 and are drawn mirrored, odd ones to type 1
            for (int taxi = 0; taxi < 8; ++taxi) {
                if ((taxi % 2 == 0 && type == 2) || (taxi % 2 == 1 && type == 1)) {
                    // m_taxiX carries 7 fractional bits. The whole part over 256 is the share of
                    // road width from the centre, so 128 reaches the edge. With a road 60 wide, a
                    // whole part of 64 is 15 pixels right of centre.
                    final int taxiX = (nearRightX + nearLeftX) / 2 + roadWidth * (m_taxiX[taxi] >> 7) / 256 - taxiW / 2;
                    if (visible(taxiX, taxiY, taxiW, taxiH)) {
                        graphics.setClip(0, 0, 128, 160);
                        graphics.clipRect(taxiX, taxiY, taxiW, taxiH);
                        if (taxi % 2 == 0) {
                            // Flipping moves a frame at strip offset ofs to width - ofs - w, which
                            // is the shift that puts it under the clip.
                            DirectUtils.getDirectGraphics(graphics).drawImage(m_taxiImage, taxiX - (m_taxiImage.getWidth() - getTaxiOfs(frame) - getTaxiW(frame)), taxiY, 20, 8192);
                        }
                        else {
                            graphics.drawImage(m_taxiImage, taxiX - getTaxiOfs(frame), taxiY, 20);
                        }
                    }
                }
            }
        }
        else if (type == 8) {
            // Two posts stand a sixth of the road width outside each edge, half the width tall,
            // joined by a bar height/9 thick. A yellow panel spans the middle two thirds and sits
            // height/20 above the bar.
            final int width = nearRightX - nearLeftX;
            final int leftX = nearLeftX - width / 6;
            final int rightX = nearRightX + width / 6;
            graphics.setClip(0, 0, 128, 160);
            final int poleHeight = width / 2;
            graphics.setColor(159 + (brightness >> 1), 159 + (brightness >> 1), 159 + (brightness >> 1));
            graphics.fillRect(leftX - poleHeight / 7, nearY - poleHeight - nearOffset, poleHeight / 7, poleHeight);
            graphics.fillRect(rightX, nearY - poleHeight - nearOffset, poleHeight / 7, poleHeight);
            graphics.fillRect(leftX, nearY - poleHeight - nearOffset, rightX - leftX, poleHeight / 9);
            graphics.setColor(191 + (brightness >> 1), 191 + (brightness >> 1), 32 + (brightness >> 2));
            graphics.fillRect(leftX + (rightX - leftX) / 6, nearY - poleHeight - nearOffset - poleHeight / 20, 4 * (rightX - leftX) / 6, poleHeight / 6);
        }
        else if (type == 14 || type == 13 || type == 12) {
            final int frame = 1 + getScaledFrameZ(getBoostImageFrameCount(), depth);
            final int baseY = farY;
            // Dividing by 10 first truncates, then the value is scaled by 160/1280, which is 1/8.
            // m_changingHeight 800 lifts by 10 pixels.
            final int lift = m_changingHeight / 10 * 160 / 1280;
            int centerX;
            // Type 12 sits a sixth across the far edge, 13 at its middle and 14 five sixths
            // across.
            if (type == 12) {
                centerX = (farLeftX * 5 + farRightX) / 6;
            }
            else if (type == 13) {
                centerX = (farLeftX + farRightX) / 2;
            }
            else {
                centerX = (farLeftX + farRightX * 5) / 6;
            }
            final int boostX = centerX - getBoostImageXSize(frame) / 2;
            graphics.setClip(0, 0, 128, 160);
            drawBoost(graphics, boostX, baseY - getBoostImageYSize(frame) - farOffset - lift, frame);
        }
    }

    /**
     * The clip shows one frame of the strip, and the image is shifted left by that frame's offset.
     */
    public void drawBoost(final Graphics graphics, final int x, final int y, final int frame) {
        final int boostImageOfs = getBoostImageOfs(frame);
        final int boostImageXSize = getBoostImageXSize(frame);
        final int boostImageYSize = getBoostImageYSize(frame);
        graphics.setClip(0, 0, 128, 160);
        graphics.clipRect(x, y, boostImageXSize, boostImageYSize);
        graphics.drawImage(m_boostImage, x - boostImageOfs, y, 20);
    }

    public int getSignImageFrameCount() {
        return 6;
    }
}
