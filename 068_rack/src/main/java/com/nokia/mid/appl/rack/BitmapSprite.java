/*
 * Animation that draws one frame of a packed 1-bit bitmap with DirectGraphics.drawPixels at a
 * place taken from a Motion, and tests pixel-level overlap with another sprite. Frames follow each
 * other in pixels, planeStride bits each. The frame used is currentFrame plus leadingRows and
 * trailingRows. startAnimation plays frames 1 to maxFrame-1 once and ends on frame 0, and
 * drawnFrame records the last frame painted so isFinished waits until frame 0 is actually on
 * screen.
 */
package com.nokia.mid.appl.rack;

import com.nokia.mid.ui.DirectGraphics;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class BitmapSprite extends Animation
{
    /**
     * Column-major bytes: each byte holds eight pixels stacked vertically, and byte rows are width
     * bytes apart.
     */
    private byte[] pixels;
    private byte[] transparency;
    private int mode;
    private int planeStride;
    private int maxFrame;
    private int drawnFrame;
    private int width;
    private int boxWidth;
    private int height;
    private int left;
    private int top;
    private int right;
    private int bottom;
    protected int offsetX;
    protected int offsetY;
    protected int leadingRows;
    protected int trailingRows;
    public Motion position;
    
    BitmapSprite(String fileName, int frameNum, int mode, int y, int x, int width, int originY, int maxFrame)
    {
        // Frame data is the frameNum-th block of the resource, with no transparency mask; originY
        // is used as the sprite height.
        this(Animation.loadFrames(fileName, frameNum), null, mode, y, x, width, originY, maxFrame);
    }
    
    BitmapSprite(byte[] pixels, byte[] trans, int mode, int y, int x, int width, int height, int maxFrame)
    {
        if (mode == -1)
        {
            // Bits per frame: for width 16 and height 12 there are (12+7)/8 = 2 byte rows, so
            // 16*2*8 = 256 bits, which is 32 bytes. Other modes leave planeStride and width at 0.
            planeStride = (width * ((height + 7) / 8)) * 8;
            this.width = width;
        }
        position = new Motion(x, y);
        this.pixels = pixels;
        transparency = trans;
        this.mode = mode;
        boxWidth = width;
        this.height = height;
        this.maxFrame = maxFrame;
    }
    
    protected final void startAnimation()
    {
        // Starts only when frame 0 was last drawn, so a play in progress is not restarted.
        if (drawnFrame == 0)
        {
            configure(1, 1, maxFrame - 1, 1, 0, false);
        }
    }
    
    // Pixel-exact test over the overlapping box; each byte holds eight vertically stacked pixels
    protected final boolean collidesWith(BitmapSprite other)
    {
        boolean hit = false;
        updateBounds();
        other.updateBounds();
        
        // The boxes are inclusive, so sprites whose edges only touch still get a pixel check on
        // that shared line.
        if (left <= other.right && right >= other.left && top <= other.bottom && bottom >= other.top)
        {
            int overlapLeft = left > other.left ? left : other.left;
            int overlapRight = right < other.right ? right : other.right;
            int overlapTop = top > other.top ? top : other.top;
            int overlapBottom = bottom < other.bottom ? bottom : other.bottom;
            int dx = overlapLeft - left;
            int odx = overlapLeft - other.left;
            // planeStride is in bits, so dividing by 8 gives the frame's byte offset.
            int offset = (currentFrame + leadingRows + trailingRows) * planeStride / 8;
            int otherOffset = (other.currentFrame + other.leadingRows + other.trailingRows) * other.planeStride / 8;
            
            while (overlapLeft <= overlapRight && !hit)
            {
                int dy = overlapTop - top;
                int ody = overlapTop - other.top;
                for (int y = overlapTop; y <= overlapBottom && !hit; ++y)
                {
                    // Column dx, byte row dy/8 and bit dy%8: for dy = 11 that is byte row 1, bit
                    // 3.
                    int byteIndex = offset + dx + (dy / 8) * width;
                    int bitIndex = dy % 8;
                    int otherByteIndex = otherOffset + odx + (ody / 8) * other.width;
                    int otherBitIndex = ody % 8;
                    if ((pixels[byteIndex] & 0x01 << bitIndex) != 0 && (other.pixels[otherByteIndex] & 0x01 << otherBitIndex) != 0)
                    {
                        hit = true;
                    }
                    ++dy;
                    ++ody;
                }
                ++dx;
                ++odx;
                ++overlapLeft;
            }
        }
        return hit;
    }
    
    public final void draw(Graphics graphics, DirectGraphics direct)
    {
        if (visible)
        {
            updateBounds();
            // The offset is given in pixels; mode is passed as the drawPixels format and width as
            // the scan length.
            direct.drawPixels(pixels, transparency, (currentFrame + leadingRows + trailingRows) * planeStride, width, left, top, boxWidth, height, 0, mode);
            // Updated only while visible, so a hidden sprite keeps its previous drawnFrame.
            drawnFrame = currentFrame;
        }
    }
    
    protected void updateBounds()
    {
        left = position.velX * position.velY + offsetX;
        top = position.posX * position.posY + offsetY;
        // right and bottom are inclusive: a 16-wide box at left 10 ends at 25.
        right = left + boxWidth - 1;
        bottom = top + height - 1;
    }
    
    public final void setPosition(int velX, int posX)
    {
        position.velX = velX;
        position.posX = posX;
    }
    
    protected boolean isFinished()
    {
        // Requires both that the sequence has stopped and that frame 0 was the last frame drawn.
        return drawnFrame == 0 && super.isFinished();
    }
    
    /**
     * Reads Animation fields, then offsets and row counts, then position, in saveState's order.
     */
    public void loadState(DataInputStream input) throws IOException
    {
        super.loadState(input);
        offsetX = input.readInt();
        offsetY = input.readInt();
        leadingRows = input.readInt();
        trailingRows = input.readInt();
        position.readState(input);
    }
    
    public void saveState(DataOutputStream output) throws IOException
    {
        super.saveState(output);
        output.writeInt(offsetX);
        output.writeInt(offsetY);
        output.writeInt(leadingRows);
        output.writeInt(trailingRows);
        position.writeState(output);
    }
}
