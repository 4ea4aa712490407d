package com.nokia.mid.appl.rack;

// -------------------------------------------------------------------------------------

public class Switch extends BitmapSprite
{
	/** Sprite size */
	public static final int WIDTH = 22, HEIGHT = 8;

	private static final int PADDING = 6;

	/** Switch levels */
	private static final int LOW_LEVEL = 3, MID_LEVEL = 3, HIGH_LEVEL = 6;

	private GameScreen game;
	private int count;

	public Switch(GameScreen game, BoardLayout board, int count)
	{
		super("crowd", 0, -1, 0, 0, WIDTH, HEIGHT, PADDING);
		this.game = game;
		this.count = count;

		position.posY = 1;
		position.posX = 1;
		// Left side for a positive count, right side otherwise, one pixel inside the board edge.
		position.velY = 1;

		// Left side for a positive count, right side otherwise
		position.velX = (count > 0) ? 1 : (board.boardWidth - WIDTH - 1);
	}

	// -----------------------------------------------------------------------------------

	/** BitmapSprite implementation */

	protected void updateSprite(boolean goFight)
	{
		// Level depends on the screen mode and the flag
		int level;
		// LOW_LEVEL and MID_LEVEL are both 3, so only goFight in a non-negative mode changes the
		// level.
		if (((BaseCanvas) game).mode < 0)
		{
			level = LOW_LEVEL;
		}
		else
		{
			level = goFight ? HIGH_LEVEL : MID_LEVEL;
		}

		configure(LOW_LEVEL, 0, 1, level, 0, true);
	}

	protected void hide()
	{
		// Make it disappear
		configure(0, 0, 0, 0, 0, false);
	}

	protected void animate()
	{
		// The count sign carries into the last argument, e.g. -2 gives -6.
		configure(LOW_LEVEL, 2, 5, 2, count * 3, false);
	}

	protected void tick()
	{
		game.handleBack();
	}
}
