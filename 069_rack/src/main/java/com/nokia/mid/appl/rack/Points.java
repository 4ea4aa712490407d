/*
 * Keeps both players' scores, decides when the game ends and who serves, and draws the scoreboard
 * strip across the table width. Score is called once per point and records the last scorer, and
 * Paint uses that so only that side's digits vanish while is_visible is false. The digits and the
 * serve bat are two static Pixmaps shared by every instance; Paint moves each with SetXY and picks
 * its subframe before every draw.
 */
package com.nokia.mid.appl.rack;

import com.nokia.mid.ui.DirectGraphics;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class Points extends GameObj
{
    private static final int SCORE_WIN = 21;
    private static final int SCORE_WIN_DIFF = 2;
    private static final int NUM_SERVES = 5;
    private static final int SERVE_POINTS = 40;
    private static final int DIGIT_Y = 3;
    private static final int SERVER_Y = DIGIT_Y;
    private static final int LINE_Y = 5;

    private Table table;
    private boolean the_winner;
    
    protected int p1;
    protected int p2;

    public Points(Table t)
    {
	table = t;
    }

    public boolean getServer()
    {
	// True means player 1 serves. Up to 40 points in total, service swaps every 5 (total 7 → 7/5 =
	// 1 → player 2); past 40 it alternates each point (41 → player 2, 42 → player 1).
	int x = p1 + p2;
	if (x > SERVE_POINTS)
	{
	    // final stages of play; server changes every point
	    return x % 2 == 0;
	}
	else
	{
	    // server changes every NUM_SERVES
	    x = x / NUM_SERVES;
	    return x % 2 == 0;
	}
    }

    protected boolean Score(boolean sp)
    {
	if (sp)
	    p1++;
	else
	    p2++;

	the_winner = sp;

	// Neither side has 21 yet, so play goes on.
	if ((p1 < SCORE_WIN && p2 < SCORE_WIN))
	    return false;

	int pdiff = p1 - p2;
	if (pdiff < 0) pdiff = -pdiff;

	// Once someone has 21 a 2-point lead is needed: 21-19 ends the game, 21-20 does not, 22-20
	// does.
	return pdiff >= SCORE_WIN_DIFF;
    }

    public void Paint(Graphics g, DirectGraphics dg)
    {
	// draw scoreboard background
	g.setColor((153<<16) | (204<<8) | (51<<0));
	g.fillRect(23, 1, table.width - 44-2, 8);

	// draw scoreboard border
	int midx = table.cx;
	g.setColor(0);
	g.drawRect(0, 0, table.width - 1, 11);
	g.drawLine(0, 9, table.width - 1, 9);

	// draw middle line
	g.drawLine(midx, LINE_Y, midx + 1, LINE_Y);

	int x;
	x = midx - 6;
	// player 1
	if (!the_winner || is_visible)
	{
	    // Units digit at x, tens digit 4 pixels left (3-wide digit plus a gap); the tens digit is
	    // always drawn, so 7 shows as 07.
	    digits.subframe = p1 % 10;
	    digits.SetXY(x, DIGIT_Y);
	    digits.Paint(g, dg);

	    digits.subframe = p1 / 10;
	    digits.SetXY(x - 4, DIGIT_Y);
	    digits.Paint(g, dg);
	}

	// player 2
	if (the_winner || is_visible)
	{
	    digits.subframe = p2 % 10;
	    digits.SetXY(midx + 9, DIGIT_Y);
	    digits.Paint(g, dg);

	    digits.subframe = p2 / 10;
	    digits.SetXY(midx + 5, DIGIT_Y);
	    digits.Paint(g, dg);
	}

	// draw serve bat
	int frame;
	// Bat frame 0 goes left of the middle for player 1, frame 1 right of it for player 2.
	if (getServer())
	{
	    // player 1's serve
	    frame = 0;
	    x = midx - 19;
	}
	else
	{
	    // player 2's serve
	    frame = 1;
	    x = midx + 14;
	}

	serverImg.subframe = frame;
	serverImg.SetXY(x, SERVER_Y);
	serverImg.Paint(g, dg);
    }
    
    public void writeState(DataOutputStream output) throws IOException
    {
	super.writeState(output);
	// Order must match readState.
	output.writeInt(p1);
	output.writeInt(p2);
    }

    public void readState(DataInputStream input) throws IOException
    {
	super.readState(input);
	p1 = input.readInt();
	p2 = input.readInt();
    }
    
    private static final byte[] digit_data = {
        0x1F, 0x11, 0x1F,   // 0
        0x02, 0x1F, 0x00,   // 1
        0x1D, 0x15, 0x17,   // 2
        0x15, 0x15, 0x1F,   // 3
        0x07, 0x04, 0x1F,   // 4
        0x17, 0x15, 0x1D,   // 5
        0x1F, 0x15, 0x1D,   // 6
        0x01, 0x1D, 0x03,   // 7
        0x1F, 0x15, 0x1F,   // 8
        0x17, 0x15, 0x1F,   // 9
    };
    private static final byte[] server_data = {
        0x0E, 0x11, 0x11, 0x11, 0x0E, 0x04, 0x04,   // bat, handle to the right
        0x04, 0x04, 0x0E, 0x11, 0x11, 0x11, 0x0E,   // bat, handle to the left
    };
    private static final int DIGIT_WIDTH = 3;
    private static final int DIGIT_HEIGHT = 5;
    /**
     * Declared after the byte arrays because static initializers run in textual order; each digit
     * is 3 bytes, one 8-row band of a 3×5 image.
     */
    private static Pixmap digits = new Pixmap(digit_data, null, -1, 0, 0, DIGIT_WIDTH, DIGIT_HEIGHT, 10);
    
    private static final int SERVER_WIDTH = 7;
    private static final int SERVER_HEIGHT = 5;
    private static Pixmap serverImg = new Pixmap(server_data, null, -1, 0, 0, SERVER_WIDTH, SERVER_HEIGHT, 2);
}
