package com.nokia.mid.appl.boun;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.nokia.mid.sound.Sound;

/**
 * The ball game, written for this build from its callers (MenuScreen, LevelCanvas,
 * GameConstants): the splash, then a ball that LEFT/RIGHT roll and UP makes jump through the tile
 * level that LevelCanvas loads and scrolls. Positions and speeds are in tenths of a pixel. Walls
 * (codes 1, 2, 30 and above) stop it and it bounces back, spikes (3 to 6) and the moving spikes
 * (code 10) pop it and cost a life, hoops (13 to 16, 21 to 24) score and turn to their passed
 * codes (4 more), an extra ball (29) adds a life; once every hoop is passed the exit (code 9)
 * opens and leads to the next level. A soft key goes to the menu. The level header's first two
 * bytes are the ball's start tile.
 */
public class GameCanvas extends LevelCanvas
{

	public GameCanvas(MenuScreen m, int level)
	{
		super(Display.getDisplay(m.midlet));
		menu = m;
		applyIcons(this);
		nokiaImage = loadImage(GameConstants.PATH_ICON_NOKIA);
		splashImage = loadImage(GameConstants.PATH_ICON_SPLASH);
		soundUp = loadSound(GameConstants.PATH_SOUND_UP);
		soundPickup = loadSound(GameConstants.PATH_SOUND_PICKUP);
		soundPop = loadSound(GameConstants.PATH_SOUND_POP);
		splashTicks = GameConstants.SPLASH_TICKS;
		startLevel(level);
	}

	/** A new game from level n. */
	public void startLevel(int n)
	{
		score = 0;
		lives = LIVES;
		enterLevel(n);
	}

	private void enterLevel(int n)
	{
		if (tileGrid != null)
		{
			releaseLevel();
		}
		levelNumber = n;
		loadLevel(n);
		hoopsLeft = 0;
		for (int row = 0; row < mapRows; row++)
		{
			for (int col = 0; col < mapCols; col++)
			{
				if (isHoop(tileGrid[row][col] & 0x3F))
				{
					hoopsLeft++;
				}
			}
		}
		pendingItem = levelTitle;
		pendingIndex = GameConstants.SPLASH_TICKS / 2;
		restartBall();
	}

	/** The ball at its start tile, the view at the level's left end. */
	private void restartBall()
	{
		mapX = 0;
		mapY = 0;
		windowEnd = 13;
		windowTop = 0;
		scrollX = 13 * 12;
		loopPosA = 142;
		loopPosB = 14;
		viewX = loopPosB;
		// The view stays until the ball reaches its middle, then follows it.
		wrapPending = false;
		wrapTarget = loopPosB + 64;
		drawVisible();
		drawQueued();
		ballX = headerA * 120;
		ballY = headerB * 120;
		speedX = 0;
		speedY = 0;
		popTicks = 0;
	}

	public void tick()
	{
		if (splashTicks > 0)
		{
			if (--splashTicks == 0)
			{
				menu.buildMenu();
			}
			repaint();
			return;
		}
		if (pauseRequested)
		{
			pauseRequested = false;
			menu.buildMenu();
			return;
		}
		if (pendingIndex > 0)
		{
			pendingIndex--;
		}
		else if (pendingIndex == 0)
		{
			pendingIndex = -1;
			pendingItem = null;
		}
		if (popTicks > 0)
		{
			if (--popTicks == 0)
			{
				if (lives == 0)
				{
					gameOver();
					return;
				}
				restartBall();
			}
			repaint();
			return;
		}
		if (spriteCount != 0)
		{
			moveSprites();
		}
		roll();
		if (hoopsLeft == 0 && !animDone)
		{
			slideTarget();
			for (int row = originY; row < originY + 2; row++)
			{
				for (int col = originX; col < originX + 2; col++)
				{
					tileGrid[row][col] |= (short) 0x80;
				}
			}
		}
		redrawDirty(true);
		drawQueued();
		if (touch())
		{
			levelDone();
			return;
		}
		repaint();
	}

	/** One tick of the ball's motion; the view follows it through LevelCanvas' scroller. */
	private void roll()
	{
		if (rightHeld)
		{
			speedX = Math.min(speedX + GameConstants.ACCELERATION, GameConstants.MAX_SPEED * 10);
		}
		else if (leftHeld)
		{
			speedX = Math.max(speedX - GameConstants.ACCELERATION, -GameConstants.MAX_SPEED * 10);
		}
		else if (speedX > 0)
		{
			speedX = Math.max(speedX - GameConstants.FRICTION, 0);
		}
		else
		{
			speedX = Math.min(speedX + GameConstants.FRICTION, 0);
		}
		if (upHeld && solidAt(ballX / 10, ballY / 10 + 1))
		{
			speedY = GameConstants.JUMP_IMPULSE;
		}
		speedY = Math.min(speedY + GameConstants.GRAVITY, GameConstants.FALL_LIMIT * 10);
		int oldX = ballX / 10;
		if (!move(true, speedX))
		{
			speedX = speedX / GameConstants.REBOUND_FACTOR;
		}
		if (!move(false, speedY))
		{
			// A fall bounces back at half speed until the bounce is too small to show.
			speedY = speedY > -GameConstants.BOUNCE_IMPULSE ? speedY / GameConstants.REBOUND_FACTOR : 0;
		}
		int dx = ballX / 10 - oldX;
		int oldB = loopPosB;
		adjustScroll((ballX / 10 + 6) % (13 * 12), dx);
		scrollMap(dx, dx, 0);
		int d = loopPosB - oldB;
		if (d > 78)
		{
			d -= 13 * 12;
		}
		else if (d < -78)
		{
			d += 13 * 12;
		}
		viewX += d;
	}

	/** Moves the ball v tenths of a pixel, pixel by pixel; false when a wall stops it. */
	private boolean move(boolean horizontal, int v)
	{
		int pos = horizontal ? ballX : ballY;
		int from = pos / 10;
		int to = (pos + v) / 10;
		int step = to > from ? 1 : -1;
		for (int p = from; p != to; p += step)
		{
			if (horizontal ? solidAt(p + step, ballY / 10) : solidAt(ballX / 10, p + step))
			{
				if (horizontal)
				{
					ballX = p * 10;
				}
				else
				{
					ballY = p * 10;
				}
				return false;
			}
		}
		if (horizontal)
		{
			ballX += v;
		}
		else
		{
			ballY += v;
		}
		return true;
	}

	/** True when the 12x12 ball at pixel x, y overlaps a tile that stops it. */
	private boolean solidAt(int x, int y)
	{
		for (int row = y / 12; row <= (y + 11) / 12; row++)
		{
			for (int col = x / 12; col <= (x + 11) / 12; col++)
			{
				if (row < 0 || col < 0 || row >= mapRows || col >= mapCols)
				{
					return true;
				}
				int code = tileGrid[row][col] & 0x3F;
				if ((code >= 1 && code <= 6) || code >= 30 || (code == 9 && !animDone))
				{
					return true;
				}
			}
		}
		return false;
	}

	private static boolean isHoop(int code)
	{
		return (code >= 13 && code <= 16) || (code >= 21 && code <= 24);
	}

	/**
	 * What the ball touches (its box and the pixel round it): spikes pop it, hoops and extra balls
	 * are taken. True when it reaches the open exit.
	 */
	private boolean touch()
	{
		int x = ballX / 10;
		int y = ballY / 10;
		boolean hit = false;
		for (int row = Math.max(0, (y - 1) / 12); row <= Math.min(mapRows - 1, (y + 12) / 12); row++)
		{
			for (int col = Math.max(0, (x - 1) / 12); col <= Math.min(mapCols - 1, (x + 12) / 12); col++)
			{
				int code = tileGrid[row][col] & 0x3F;
				if (code >= 3 && code <= 6)
				{
					hit = true;
				}
				else if (isHoop(code))
				{
					setTile(col, row, code + 4);
					hoopsLeft--;
					score += GameConstants.POINTS_SMALL;
					play(soundPickup);
				}
				else if (code == 29)
				{
					setTile(col, row, 0);
					lives++;
					score += GameConstants.POINTS_MEDIUM;
					play(soundUp);
				}
				else if (code == 9 && animDone)
				{
					return true;
				}
			}
		}
		for (int i = 0; i < spriteCount; i++)
		{
			int sx = spriteStart[i][0] * 12 + spritePos[i][0];
			int sy = spriteStart[i][1] * 12 + spritePos[i][1];
			hit |= rectsOverlap(x, y, x + 11, y + 11, sx, sy, sx + 23, sy + 23);
		}
		if (hit)
		{
			lives--;
			popTicks = GameConstants.POP_DELAY;
			play(soundPop);
		}
		return false;
	}

	/** Keeps the tile's water bit and marks it for redrawing. */
	private void setTile(int col, int row, int code)
	{
		tileGrid[row][col] = (short) ((tileGrid[row][col] & 0x40) | code | 0x80);
	}

	/** The next level after a stats form, or the end of the game after the last. */
	private void levelDone()
	{
		int next = levelNumber + 1;
		score += GameConstants.POINTS_LARGE;
		InputStream probe = getClass().getResourceAsStream("/levels/J2MElvl." + (next < 10 ? "00" : "0") + next);
		if (probe == null)
		{
			gameOver();
			return;
		}
		try
		{
			probe.close();
		}
		catch (IOException e)
		{
		}
		if (next > menu.unlockedLevels)
		{
			menu.unlockedLevels = next;
			menu.saveRecord(1);
		}
		menu.lastScore = score;
		play(soundUp);
		enterLevel(next);
		menu.showStats();
	}

	private void gameOver()
	{
		menu.lastScore = score;
		menu.isNewRecord = score > menu.highScore;
		if (menu.isNewRecord)
		{
			menu.highScore = score;
			menu.saveRecord(2);
		}
		menu.showResult();
	}

	/** Draws the images that drawTile queued (the hoops' second halves) into the back buffer. */
	private void drawQueued()
	{
		for (int k = 0; k < queuedImages.size(); k++)
		{
			backGraphics.drawImage((Image) queuedImages.elementAt(k), ((Integer) queuedX.elementAt(k)).intValue(),
				((Integer) queuedY.elementAt(k)).intValue(), Graphics.TOP | Graphics.LEFT);
		}
		queuedImages.removeAllElements();
		queuedX.removeAllElements();
		queuedY.removeAllElements();
	}

	public void paint(Graphics g)
	{
		int w = getWidth();
		int h = getHeight();
		if (splashTicks > 0)
		{
			g.setColor(GameConstants.COLOR_LIGHT_BLUE);
			g.fillRect(0, 0, w, h);
			Image im = splashTicks > GameConstants.SPLASH_TICKS / 2 ? nokiaImage : splashImage;
			if (im != null)
			{
				g.drawImage(im, w / 2, h / 2, Graphics.HCENTER | Graphics.VCENTER);
			}
			return;
		}
		// The back buffer is a ring of 13 columns: map pixel p lies at p % 156.
		int ring = viewX % (13 * 12);
		g.setClip(0, 0, w, 8 * 12);
		g.drawImage(backBuffer, -ring, 0, Graphics.TOP | Graphics.LEFT);
		g.drawImage(backBuffer, 13 * 12 - ring, 0, Graphics.TOP | Graphics.LEFT);
		g.drawImage(popTicks > 0 ? icon30Image : iconImage, ballX / 10 - viewX, ballY / 10, Graphics.TOP | Graphics.LEFT);
		g.setColor(0);
		if (pendingItem != null)
		{
			g.drawString(pendingItem, w / 2, 24, Graphics.TOP | Graphics.HCENTER);
		}
		g.setClip(0, 0, w, h);
		g.setColor(GameConstants.COLOR_DARK_BLUE);
		g.fillRect(0, 8 * 12, w, h - 8 * 12);
		for (int i = 0; i < lives; i++)
		{
			g.drawImage(icon20Image, 2 + i * 12, 8 * 12 + 2, Graphics.TOP | Graphics.LEFT);
		}
		for (int i = 0; i < hoopsLeft; i++)
		{
			g.drawImage(icon01Image, 2 + i * 12, 8 * 12 + 16, Graphics.TOP | Graphics.LEFT);
		}
		g.setColor(GameConstants.COLOR_NEAR_WHITE);
		g.drawString(String.valueOf(score), w - 2, 8 * 12 + 2, Graphics.TOP | Graphics.RIGHT);
	}

	protected void keyPressed(int key)
	{
		if (splashTicks > 0)
		{
			splashTicks = 1;
		}
		else if (key == -6 || key == -7)
		{
			pauseRequested = true;
		}
		else
		{
			setKey(key, true);
		}
	}

	protected void keyReleased(int key)
	{
		setKey(key, false);
	}

	/** Keys released while another screen shows never reach the canvas. */
	protected void hideNotify()
	{
		leftHeld = false;
		rightHeld = false;
		upHeld = false;
	}

	private void setKey(int key, boolean down)
	{
		int action = 0;
		try
		{
			action = getGameAction(key);
		}
		catch (IllegalArgumentException e)
		{
		}
		if (action == LEFT)
		{
			leftHeld = down;
		}
		else if (action == RIGHT)
		{
			rightHeld = down;
		}
		else if (action == UP || action == FIRE)
		{
			upHeld = down;
		}
	}

	private Sound loadSound(String name)
	{
		InputStream in = null;
		try
		{
			in = getClass().getResourceAsStream(name);
			byte[] data = new byte[in.available()];
			new DataInputStream(in).readFully(data);
			return new Sound(data, Sound.FORMAT_TONE);
		}
		catch (Exception e)
		{
			return null;
		}
		finally
		{
			if (in != null)
			{
				try
				{
					in.close();
				}
				catch (IOException e)
				{
				}
			}
		}
	}

	private static void play(Sound s)
	{
		if (s != null)
		{
			s.play(1);
		}
	}

	private static final int LIVES = 3;

	/** Ticks the overlay text pendingItem stays (-1: none). */
	public int pendingIndex = -1;
	public String pendingItem;
	public Image icon20Image;
	public Image icon01Image;
	public Image icon30Image;
	public int score;
	public int lives;
	public int hoopsLeft;
	public int ballX;
	public int ballY;
	public int speedX;
	public int speedY;
	private int viewX;
	private int popTicks;
	private int splashTicks;
	private boolean pauseRequested;
	private boolean leftHeld;
	private boolean rightHeld;
	private boolean upHeld;
	private MenuScreen menu;
	private Image nokiaImage;
	private Image splashImage;
	private Sound soundUp;
	private Sound soundPickup;
	private Sound soundPop;
}
