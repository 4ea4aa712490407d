package com.nokia.mid.appl.rack;

import com.nokia.mid.ui.DirectGraphics;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

// -------------------------------------------------------------------------------------

public class Scoreboard extends Animation
{
	/** Total points to win, required lead and serve rotation */
	private static final int WIN_SCORE = 21, WIN_MARGIN = 2, SERVE_ROTATION = 5, MAX_TOTAL = 4 * 10, MARK_Y = 5,
			GLYPH_Y = 3, DIGIT_WIDTH = 3, DIGIT_HEIGHT = 5, DIGIT_STRIDE = 24, SIGN_WIDTH = 7, SIGN_HEIGHT = 5,
			SIGN_STRIDE = 56;

	/** This element's layout on board */
	private BoardLayout board;

	/** Side that scored last */
	private int lastSide;

	// -----------------------------------------------------------------------------------

	/** Point tally */
	protected int leftScore, rightScore;

	/** Serve direction */
	protected int serveSide, serveDirection;

	// -----------------------------------------------------------------------------------

	public Scoreboard(BoardLayout board)
	{
		this.board = board;

		// Initial serve goes to side 1 with serveDirection -1.
		setServe(1);
	}

	// -----------------------------------------------------------------------------------

	/** Glyphs in the pixel format */
	private static final byte[] DIGIT_GLYPHS = { -32, -18, -32, -3, -32, -1, -30, -22, -24, -22, -22, -32, -8, -5, -32, -24,
			-22, -30, -32, -22, -30, -2, -30, -4, -32, -22, -32, -24, -22, -32 };

	private static final byte[] SIGN_GLYPHS = { -15, -18, -18, -18, -15, -5, -5, -5, -5, -15, -18, -18, -18, -15 };

	public void draw(Graphics g, DirectGraphics dg)
	{
		// Clear the score area
		g.fillRect(8, 1, board.boardWidth - Switch.WIDTH - 2, Switch.HEIGHT);

		int col = board.midColumn;

		// Draw our middle mark
		g.setColor(0xFFFFFF);
		g.drawLine(col, MARK_Y, col + 1, MARK_Y);

		g.setColor(0x00);

		// Draw left score
		if (lastSide != 1 || visible)
		{
			// Offset is DIGIT_STRIDE times the digit; a score of 17 uses 168 for the ones at col -
			// 6 and 24 for the tens at col - 10.
			dg.drawPixels(DIGIT_GLYPHS, null, DIGIT_STRIDE * (leftScore % 10), DIGIT_WIDTH, col - 6,
					GLYPH_Y, DIGIT_WIDTH, DIGIT_HEIGHT, 0, -1);
			dg.drawPixels(DIGIT_GLYPHS, null, DIGIT_STRIDE * (leftScore / 10), DIGIT_WIDTH, col - 10,
					GLYPH_Y, DIGIT_WIDTH, DIGIT_HEIGHT, 0, -1);
		}

		// The side that scored last is drawn only while visible is set; with lastSide 0 both sides
		// are always drawn.
		if (lastSide != -1 || visible)
		{
			// Draw right score
			dg.drawPixels(DIGIT_GLYPHS, null, DIGIT_STRIDE * (rightScore / 10), DIGIT_WIDTH, col + 5, GLYPH_Y, DIGIT_WIDTH,
					DIGIT_HEIGHT, 0, -1);
			dg.drawPixels(DIGIT_GLYPHS, null, DIGIT_STRIDE * (rightScore % 10), DIGIT_WIDTH, col + 9, GLYPH_Y,
					DIGIT_WIDTH, DIGIT_HEIGHT, 0, -1);
		}

		if (serveSide == 1)
		{
			col -= 19;
		}
		else
		{
			col += 14;
		}

		// Draw serve marker
		int glyphIndex = (serveSide == 1) ? 0 : 1;
		// Side 1 gets glyph 0 left of the middle at col - 19; any other side gets glyph 1 at col +
		// 14.
		dg.drawPixels(SIGN_GLYPHS, null, SIGN_STRIDE * glyphIndex, SIGN_WIDTH, col, GLYPH_Y, SIGN_WIDTH, SIGN_HEIGHT, 0,
				-1);
	}

	// -----------------------------------------------------------------------------------

	/**
	 * Adds a point to the specified side.
	 * @return true if the game is over
	 */
	protected boolean scorePoint(int side)
	{
		// Any side other than 1 counts for the right player.
		if (side == 1)
		{
			leftScore++;
		}
		else
		{
			rightScore++;
		}

		lastSide = side;

		// Check reached score
		boolean gameOver = (leftScore >= WIN_SCORE || rightScore >= WIN_SCORE);
		// Needs 21 points and a lead of 2: 21-20 continues, 22-20 ends.
		gameOver = gameOver && Math.abs(leftScore - rightScore) >= WIN_MARGIN;

		// Change serve side every SERVE_ROTATION points, and every point past MAX_TOTAL
		int totalScore = leftScore + rightScore;
		// Swaps at totals 5, 10, ... 40, then on every point from 41 on.
		if (totalScore > MAX_TOTAL || totalScore % SERVE_ROTATION == 0)
		{
			setServe(0);
		}
		else
		{
			// Keeps the side but resets serveDirection to -serveSide, undoing any flipServe.
			setServe(serveSide);
		}

		return gameOver;
	}

	// -----------------------------------------------------------------------------------

	public void loadState(DataInputStream is) throws IOException
	{
		// Field order must match saveState.
		super.loadState(is);
		leftScore = is.readInt();
		rightScore = is.readInt();
		serveSide = is.readInt();
		serveDirection = is.readInt();
	}

	/**
	 * Sets the specified side for the next serve
	 */
	public void setServe(int side)
	{
		if (side == 0)
		{
			// Change serve side
			serveSide = -serveSide;
		}
		else
		{
			// Set serve side
			serveSide = side;
		}

		// After any call serveDirection is the opposite of serveSide.
		serveDirection = -serveSide;
	}

	/**
	 * Updates serve direction for this round
	 */
	public void flipServe()
	{
		serveDirection = -serveDirection;
	}

	public void saveState(DataOutputStream os) throws IOException
	{
		super.saveState(os);
		os.writeInt(leftScore);
		os.writeInt(rightScore);
		os.writeInt(serveSide);
		os.writeInt(serveDirection);
	}

}
