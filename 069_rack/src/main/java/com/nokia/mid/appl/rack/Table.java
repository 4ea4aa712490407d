package com.nokia.mid.appl.rack;

import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Graphics;

public class Table extends GameObj
{
    // constants to compute table sizes
    private static final int TOP_MARGIN = 17;
    private static final int BOTTOM_MARGIN = 3;
    private static final int SIDE_MARGIN = 9;
    
    // note: y1, cy, y2 (and sim. x values) denote the coordinates
    // of the top, middle and bottom lines of the table, respectively
    protected int cy, cx;
    protected int ny, nx;
    protected int ix;
    protected int y1, y2;
    protected int x1, x2;
    protected int w;
    protected int width;
    protected int netwidth;

    private int nx_lhs;
    private int nx_rhs;

    public Table(int h, int w)
    {
    	int x, y;
    	y = h - TOP_MARGIN - BOTTOM_MARGIN;
    	x = w - (SIDE_MARGIN * 2);
    	int margin = SIDE_MARGIN;
    	width = w;
	
	// 18:10 ratio
	y = x * 10 / 18;
	// If too tall, height is clamped and width recomputed. The extra side space is split, so at
	// height 80 y becomes 60, x 108, and margin 10.
	if (y > h - TOP_MARGIN - BOTTOM_MARGIN)
	{
	    // table won't fit, center it a little
	    y = h - TOP_MARGIN - BOTTOM_MARGIN;
	    x = y * 18 / 10;
	    margin += (w - (SIDE_MARGIN * 2) - x) / 2;
	    x += (w - (SIDE_MARGIN * 2) - x) & 1; // ensure same parity as viewing area
	}
	
	// table and measurements
	y2 = (y - 1) / 2;
	ny = y2;
	y1 = TOP_MARGIN;
	cy = y1 + y2;
	y2 = cy + y2;
	this.w = x;
	x2 = (x - 1) / 2;
	nx = x2;
	x1 = margin;
	cx = margin + x2 + 1;
	// The right edge mirrors the left margin from the screen width, so both margins match whatever
	// x is.
	x2 = width - margin - 1;
	
	ix = x / 4;
	// Distance from the net to each edge. get_nx returns the right-hand value for negative signx.
	nx_lhs = cx - margin;
	nx_rhs = x2 - cx;
	
	netwidth = 3 - 1;
    }

    protected final int get_nx(int signx)
    {
        return signx < 0 ? nx_rhs : nx_lhs;
    }
    
    protected final int StripKind(int x, int signx)
    {
        // For x = 110 and margin 9, nx is 54 and the far side is 54 wide. That gives a band of
        // 26..34 returning 0, with x <= 18 returning 2.
        int nx = get_nx(-signx) - this.nx/2 - 1;
        int n2 = nx + 4*2;

        if (x <= this.nx/3)  return 2;
        if (nx <= x && x <= n2) return 0;
        return 1;
    }
    
    protected void NetWobble()
    {
	Animate(3, 1, 1, 1, 0, false);
    }

    public final void Paint(Graphics g, DirectGraphics dg)
    {
	int mid_x = cx;
	int mid_y = cy;
	int left_x = x1;
	int right_x = x2;
	int top_y = y1;
	int bot_y = y2;

	// draw green felt
    	g.setColor((0 << 16) | (204 << 8) | (0 << 0));
	g.fillRect(left_x, top_y, right_x - left_x, bot_y - top_y);

	// white lines of the table
    	g.setColor((255 << 16) | (255 << 8) | (255 << 0));
	int width = mid_x - left_x - 2;
	g.drawRect(left_x, top_y, width, 0); // top rule
	g.drawRect(left_x, mid_y, width, 0); // mid rule
	g.drawRect(left_x, bot_y, width, 0); // bot rule
	width = right_x - mid_x - 4;
	g.drawRect(mid_x + 3, top_y, width, 0); // top rule
	g.drawRect(mid_x + 3, mid_y, width, 0); // mid rule
	g.drawRect(mid_x + 3, bot_y, width, 0); // bot rule
	g.drawRect(left_x, top_y, 0, bot_y - top_y); // left side
	g.drawRect(right_x, top_y, 0, bot_y - top_y); // right side

	// net (animate when hit by ball)
	g.setColor(0);
	int x = mid_x - 1;
	int net_y = top_y - 1;
	int net_h = bot_y - top_y + 2;
	int net_end = bot_y + 2;
	// Subframe 1 draws the net as a 4-pixel box. Otherwise two posts are drawn and the face dots
	// extend beyond the table for the wobble.
	if (subframe == 1)
	{
	    g.drawRect(x, net_y, 3, net_h);
	}
	else
	{
	    g.drawRect(x, net_y, 0, net_h);
	    g.drawRect(x + 3, net_y - 1, 0, net_h + 2);
	    top_y -= 2;
	    bot_y += 4;
	}
	
	// dotted net line
	x += 1;
	for (; net_y < net_end; net_y += 2)
	{
	    g.drawLine(x, net_y, x, net_y); // vertical
	}
	
	// net 'face'
	x += 1;
	for (int y = top_y; y < bot_y; y += 2)
	{
	    g.drawLine(x, y, x, y); // vertical
	}
    }
}
