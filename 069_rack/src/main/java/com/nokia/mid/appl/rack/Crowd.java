/*
 * Draws one block of three spectators at the top of the table, at the left edge when side is true
 * and the right edge otherwise, and runs its animation through the inherited Animate. Cheer picks
 * a cheer count from the game level and result, and Wave starts the Mexican wave. When an
 * animation finishes, the game is told through cheerFinished. Paint uses the current subframe as a
 * row of the cheering table to decide which arms are raised.
 */
package com.nokia.mid.appl.rack;

import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Graphics;

public class Crowd extends GameObj {
	public static final int WIDTH = 22;
	public static final int HEIGHT = 8;
	private static final int DEMO_CHEERS = 3;
	private static final int POINT_WIN_CHEERS = 3;
	private static final int GAME_WIN_CHEERS = 6;

	private RacketGame game;
	private boolean side;
	int posx;

	public Crowd(RacketGame game, Table table, boolean side) {
		this.game = game;
		this.side = side;
		// Either way a 1-pixel gap is left between the block and the nearest end of the table
		// width.
		posx = side ? 1 : table.width - WIDTH - 1;

	}

	protected void Idle() {
		Animate(0, 0, 0, 0, 0, false);
	}

	protected void Cheer(boolean victory) {
		int cheers;
		// A negative level is the demo, which gets the short cheer whether or not the game was
		// won.
		if (((GameManager) game).level < 0) {
			cheers = DEMO_CHEERS;
		} else if (victory) {
			cheers = GAME_WIN_CHEERS;
		} else {
			cheers = POINT_WIN_CHEERS;
		}

		Animate(3, 0, 1, cheers, 0, true);
	}

	protected void animationComplete()
	{
			game.cheerFinished();
	}
	
	// which of the three spectators have their arms raised in each sub-frame
	
	private static final boolean cheering[][] =
		{{false, false, false},
		{true, true, true},
		{true, false, false},
		{true, true, false},
		{false, true, true},
		{false, false, true}};

	protected void Wave() {
		Animate(3, 2, 5, 2, this.side ? 3 : -3, false);
	}

	public final void Paint(Graphics g, DirectGraphics dg) {
		if (is_visible) {
			g.setColor(0x333333);
			g.fillRect(posx, 1, WIDTH, HEIGHT);

			g.setColor(0xffcc99);
			g.fillRect(posx + 3, 4, 2, 2);
			g.fillRect(posx + 10, 3, 2, 2);
			g.fillRect(posx + 17, 4, 2, 2);

			// subframe must stay within the six rows of cheering, or this lookup throws.
			if (cheering[subframe][0]) {
				g.fillRect(posx + 1, 4, 1, 2);
				g.fillRect(posx + 6, 4, 1, 2);
			}
			if (cheering[subframe][1]) {
				g.fillRect(posx + 8, 3, 1, 2);
				g.fillRect(posx + 13, 3, 1, 2);
			}
			if (cheering[subframe][2]) {
				g.fillRect(posx + 15, 4, 1, 2);
				g.fillRect(posx + 20, 4, 1, 2);
			}

			g.setColor(side ? 0xff0000 : 0xffff00);
			g.fillRect(posx + 2, 6, 4, 3);
			g.setColor(side ? 0x00ff00 : 0xff6600);
			g.fillRect(posx + 9, 5, 4, 4);
			g.setColor(side ? 0xff66cc : 0x0000ff);
			g.fillRect(posx + 16, 6, 4, 3);
		}
	}
}
