package com.nokia.mid.appl.rack;

// -------------------------------------------------------------------------------------

public class SplashScreen extends BaseCanvas
{
	private static final int DELAY = 200;

	/** Sprite moved between steps */
	private BitmapSprite splashSprite;

	/** Current step */
	private int step;

	// -----------------------------------------------------------------------------------

	public SplashScreen(ExitListener parent)
	{
		super(parent, DELAY);
	}

	// -----------------------------------------------------------------------------------

	/**
	 * Allows to return to menu by pressing
	 * any key
	 */
	protected void handleKey(boolean pressed, int keyCode)
	{
		// Return to menu
		requestExit();
	}

	/**
	 * Adds a single sprite to the screen
	 */
	protected void update()
	{
		// Steps 0 to 4 add a sprite, step 5 adds none and so gives one idle DELAY tick, step 6
		// exits.
		if (step >= 6)
		{
			requestExit();
		}
		else
		{
			// Cases 2 to 4 move splashSprite, so case 1 must run before them.
			BitmapSprite sprite = null;

			// Add next sprite to the screen
			switch (step++)
			{
			case 0:
				sprite = new BitmapSprite("splash", 0, -1, 8, 32, 80, 22, 0);
				break;

			case 1:
				splashSprite = new BitmapSprite("splash", 1, -1, 1, 1, 16, 16, 0);
				sprite = splashSprite;
				break;

			case 2:
				sprite = new BitmapSprite("splash", 2, -1, 13, 11, 22, 5, 0);
				splashSprite.setPosition(34, 13);
				break;
			case 3:
				sprite = new BitmapSprite("splash", 3, -1, 35, 15, 20, 14, 0);
				splashSprite.setPosition(55, 12);
				break;
			case 4:
				sprite = new BitmapSprite("splash", 4, -1, 53, 19, 23, 9, 0);
				splashSprite.setPosition(79, 12);
				break;
			}

			// Step 5 reaches here with no sprite.
			if (sprite != null)
			{
				addComponent(sprite);
			}
		}
	}
}
