/*
 * Holds a 1-bit-per-pixel sprite sheet and draws, positions and collision-tests one frame of it.
 * Pixels are packed in bands of 8 rows: each byte covers one column of a band, with bit y%8 for
 * row y, and bands of scanwidth bytes follow one another, frame after frame. On the first Paint
 * the mono data is expanded once into dataConverted and then drawn through DirectGraphics, while
 * CollisionDetect keeps testing the original mono bits. The frame shown is frame + subframe +
 * offframe, and the box fields are valid only after SetBoundingBox, which Paint and
 * CollisionDetect both call first.
 */
package com.nokia.mid.appl.rack;

import com.nokia.mid.ui.DirectGraphics;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class Pixmap extends GameObj
{
    private byte[] data = null;
    private byte[] mask = null;
    private short[] dataConverted = null;
    private int type;
    /**
     * Distance between frames: bits per frame in the mono layout, e.g. 3 columns × 1 band × 8 = 24
     * for a 3×5 image; after convertData it becomes w*h pixels.
     */
    private int frame_offset;
    private int subframe_count;
    /**
     * Subframe painted last; Animate and isNotAnimating treat 0 as idle.
     */
    private int lastframe;
    private int scanwidth;
    private int w;
    private int h;
    private int x1;
    private int y1;
    private int x2;
    private int y2;

    protected int xoffset;
    protected int yoffset;
    protected int frame;
    protected int offframe;
    public Coord posn;    
    
    Pixmap(byte[] d, byte[] m, int t, int y, int x, int sw, int sh, int sfc)
    {
	if (t == -1)
	{
	    // Only the packed mono format (t == -1) sets frame_offset and scanwidth; heights round up
	    // to whole 8-row bands, so h=5 uses one band.
	    frame_offset = sw * ((sh + 7) / 8) * 8;
	    scanwidth = sw;
	}
	posn = new Coord(x, y);
	data = d;
	mask = m;
	type = t;
	w = sw;
	h = sh;
	subframe_count = sfc;
    }

    Pixmap(String id, int resid, int type, int y, int x, int sw, int sh, int sfc)
    {
	this(readResource(id, resid), (byte[])null, type, y, x, sw, sh, sfc);
    }
    
    protected void SetBoundingBox()
    {
	// Inclusive box: a 3-wide sprite at x1=10 covers 10..12. The position is scaled by the Coord
	// sign fields before the offset is added.
	x1 = posn.x * posn.signx + xoffset;
	y1 = posn.y * posn.signy + yoffset;
	x2 = x1 + w - 1;
	y2 = y1 + h - 1;
    }

    public final void SetXY(int x, int y)
    {
	posn.x = x;
	posn.y = y;
    }

    protected final void Animate()
    {
	// Starts the subframe cycle only when the last painted subframe was 0, so a running cycle is
	// not restarted.
	if (lastframe == 0)
	{
	    Animate(1, 1, subframe_count - 1, 1, 0, false);
	}
    }
    
    protected boolean isNotAnimating()
    {
        return lastframe == 0 && super.isNotAnimating();
    }

    public void Paint(Graphics g, DirectGraphics dg)
    {
	if (is_visible)
	{
	    SetBoundingBox();
	    if (dataConverted != null)
	    {
	        try
	        {
	            // The offset counts whole frames of w*h pixels in the converted array; an
	            // IllegalArgumentException from drawPixels is caught and that frame is simply not
	            // drawn.
	            dg.drawPixels(dataConverted, true, (frame + subframe + offframe) * frame_offset, scanwidth, x1, y1, w, h, 0, type);
	        }
	        catch(IllegalArgumentException e)
	        {
	            
	        }
	    }
	    else if (dataConverted == null)
	    {
	        // One-time conversion; the recursive call then takes the drawing branch.
	        convertData();
	        Paint(g, dg);
	    }
	    lastframe = subframe;
	}
    }
    
    /**
     * Converts the mono image data (and its optional mask) to 16 bits per
     * pixel ARGB 4444 data and stores it in dataConverted. The top 4 bits of
     * each pixel hold its opacity.
     */
    private void convertData()
    {
        // Bytes per frame is frame_offset/8, so 30 bytes of a 3×5 image (3 bytes per frame) give
        // 10 frames; this relies on the mono values set in the constructor.
        int frameCount = data.length / (frame_offset / 8);
        short[] converted = new short[w * h * frameCount];

        for (int f = 0; f < frameCount; f++)
        {
            for (int y = 0; y < h; y++)
            {
                for (int x = 0; x < w; x++)
                {
                    // Column x of band y/8 within frame f; e.g. f=2, x=1, y=4 in a 3×5 sheet gives
                    // byte 7, bit 4.
                    int byteIndex = (((f * frame_offset) / 8) + x + ((y / 8) * scanwidth));
                    int index = y % 8;
                    if ((data[byteIndex] & (0x1 << index)) != 0)
                    {
                        converted[(f * (w * h)) + x + (y * w)] = (short)0xf001; // black
                    }
                    else
                    {
                        // Clear bits get alpha 0, so without a mask they are transparent.
                        converted[(f * (w * h)) + x + (y * w)] = (short)0x0fff; // white
                    }
                    if (mask != null)
                    {
                        // A clear mask bit keeps only the alpha nibble (opaque black); a set one
                        // forces full opacity whatever the data bit was.
                        if ((mask[byteIndex] & (0x1 << index)) == 0)
                        {
                            converted[(f * (w * h)) + x + (y * w)] &= 0xf000; // colour bits = 0
                        }
                        else
                        {
                            converted[(f * (w * h)) + x + (y * w)] |= 0xf000; // opacity bits = 1111
                        }
                    }
                }
            }
        }
        
        dataConverted = converted;
        // From here Paint reads the array as 4444 ARGB, with one w-wide row per scanline and w*h
        // pixels per frame.
        type = DirectGraphics.TYPE_USHORT_4444_ARGB;
        frame_offset = w * h;
        scanwidth = w;
    }
    
    protected final boolean CollisionDetect(Pixmap others)
    {
	SetBoundingBox();
	others.SetBoundingBox();
	
	boolean collision = false;
	// Bounding-box test with inclusive edges first; pixels are compared only inside the
	// intersection.
	if (x1 <= others.x2 && x2 >= others.x1)
	{
	    if (y1 <= others.y2 && y2 >= others.y1)
	    {
		int overlap_x1; int overlap_x2; int overlap_y1; int overlap_y2;
		int x; int y; int x_scl; int y_scl; int mx_scl; int my_scl;

		overlap_x1 = x1 > others.x1 ? x1 : others.x1; // note 'overlap' denotes intersection
		overlap_x2 = x2 < others.x2 ? x2 : others.x2;
		overlap_y1 = y1 > others.y1 ? y1 : others.y1;
		overlap_y2 = y2 < others.y2 ? y2 : others.y2;
		
		// Byte offset of the current frame in the mono data, which this test still uses after
		// conversion; masks play no part here.
		int offset = (frame + subframe + offframe) * (w * ((h + 7) / 8));
		int others_offset = (others.frame + others.subframe + others.offframe) * (others.w * ((others.h + 7) / 8));
		// x_scl/y_scl are the overlap position in this sprite's own coordinates, mx_scl/my_scl in
		// the other's; e.g. boxes 10..19 and 15..24 start at columns 5 and 0.
		x_scl = overlap_x1 - x1;
		mx_scl = overlap_x1 - others.x1;
		for (x = overlap_x1; x <= overlap_x2; x++)
		{
		    // The inner break only leaves the y loop; this check leaves the x loop on its next
		    // pass.
		    if (collision) break;
		    y_scl = overlap_y1 - y1;
		    my_scl = overlap_y1 - others.y1;
		    for (y = overlap_y1; y <= overlap_y2; y++)
		    {
			int index = offset + x_scl + (y_scl / 8) * scanwidth;
			int n = y_scl % 8;
			
			int other_index = others_offset + mx_scl + (my_scl / 8) * others.scanwidth;
			int m = my_scl % 8;
		    	
			if ((data[index] & (0x1 << n)) != 0
				&& (others.data[other_index] & (0x1 << m)) != 0)
			{
			    collision = true;
			    break;
			}
			y_scl++; my_scl++;
		    }
		    x_scl++; mx_scl++;
		}
	    }
	}
	return collision;
    }

    public void writeState(DataOutputStream output) throws IOException
    {
	super.writeState(output);
	// Field order must match readState; the box fields are not stored because SetBoundingBox
	// recomputes them.
	output.writeInt(xoffset);
	output.writeInt(yoffset);
	output.writeInt(frame);
	output.writeInt(offframe);
	posn.writeState(output);
    }

    public void readState(DataInputStream input) throws IOException
    {
	super.readState(input);
	xoffset = input.readInt(); 
	yoffset = input.readInt();
	frame = input.readInt(); 
	offframe = input.readInt();
	posn.readState(input);
    }
}
