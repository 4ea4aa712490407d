/*
 * Runs a side-scrolling shooter on a Nokia FullCanvas. A background thread calls repaint about
 * every 100 ms, and paint does all the work: drawGame draws the current screen and then advances
 * stateTimer and the sprite animation counters, so every timer in the game counts painted frames.
 * The byte field screen selects what drawScreen renders, and code moves between screens by
 * assigning it, usually with stateTimer set to -1 so the next screen starts at frame 0. During
 * play, drawPlaying steps the spawn script, enemies, shots, bullets, the item and the player, all
 * kept in fixed pools of inner-class objects that are reused by toggling an alive or active flag.
 * Key handlers only set flags that the next frame reads; images load in steps on the loading
 * screen and per stage, and the high-score table persists in a record store.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Holds all game state in fields shared by the paint thread and the key callbacks; only drawGame,
 * loadStageImages and keyReleased are synchronized, so keyPressed changes state without taking the
 * lock.
 */
class GameCanvas extends FullCanvas implements Runnable
{

	/**
	 * Five tunes, used by playSound as 0 on the title and menus, 1 when a boss dies, 2 when a
	 * stage starts, 3 for the boss dialogue and 4 on game over.
	 */
	private Sound[] sounds;

	/**
	 * Set to 1 when settings or help is opened from the pause menu, so leaving those screens
	 * returns to play instead of the title; it is cleared on the way back.
	 */
	private int fromMenu = 0;		

	/**
	 * 1 draws the game through drawGame and 0 draws the pause menu instead; while it is 0 drawGame
	 * never runs, so no timer advances and play is frozen.
	 */
	public int showMenu = 1;

	int mode;
	int menuToggle;

	Hag midlet;
	/**
	 * Chooses the game-over message: the first confirm on that screen switches 1 to 2, and the
	 * second moves on and sets it back to 1.
	 */
	int endingVariant = 1;
	/**
	 * Counts frames on the two logo screens 7 and 20; each logo advances once it reaches
	 * splashDuration, 20 frames, roughly two seconds given the 100 ms sleep between repaints.
	 */
	int splashTimer = 0;
	private int splashDuration = 20;

	/**
	 * 1-based counters: majoFrameB cycles 1 to 3 and picks majoImages for the player, majoFrameA
	 * cycles 1 to 2 and, minus one, picks the column of the two-frame rows in stageImages.
	 */
	int majoFrameA = 1;
	int majoFrameB = 1;
	/**
	 * Page number on the help, credits and settings screens, and the highlighted row on screen 12.
	 */
	byte subPage = 0;
	byte lastKeyCode = -1;
	byte reservedFlag = 0;
	/**
	 * Index into sounds of the tune last requested, or -1 after stopSound; playSound sets it even
	 * with sound off, which lets it skip restarting the same tune.
	 */
	int currentSound = -1;
	int pendingSound = -1;
	/**
	 * Most secondary shots alive at once, 1 or 2; item type 4 raises it and a lost life resets it
	 * to 1.
	 */
	int shotLevel = 1;
	/**
	 * Cursor row: 0 to 4 over menuItems on the title screen, 0 to 3 in the pause menu.
	 */
	int selection = 0;
	/**
	 * Dialogue step: 0 and 1 for the boss talk (boss line, then reply), 0 to 3 for the ending
	 * lines and 4 for the ending fly-away.
	 */
	int talkStep = 0;
	/**
	 * Background scroll distance in pixels; drawScrollingBg uses it modulo 40.
	 */
	int scrollX = 0;
	/**
	 * Five best scores in descending order, slot 0 highest, kept in step with the record store by
	 * syncHiscores.
	 */
	int[] hiscores = new int[5];
	/**
	 * Main weapon 0 to 3: picks the fireShot pattern and the shotImages sprite drawn beside the
	 * player.
	 */
	byte weaponType = 0;
	int tickCount = 0;
	Random rng = new Random();
	/**
	 * Twenty-entry offset tables read as table[phase % 20]; the movers subtract 8, so entries
	 * above 8 push down and entries below 8 pull up, repeating every 20 frames.
	 */
	byte[] waveTable = new byte[] { 0, 1, 1, 2, 5, 9, 12, 14, 14, 15, 15, 14, 14, 12, 9, 5, 2, 1, 1, 0 };
	byte[] cosTable = new byte[] { 16, 15, 14, 12, 8, 4, 2, 1, 1, 0, 0, 1, 1, 2, 4, 8, 12, 14, 15, 16 };
	/**
	 * One row per stage 0 to 4, each of 30 entries; spawnWave reads entry stageClock / 40, so a
	 * row covers frames 0 to 1160, and each entry packs up to two spawn codes in its tens and ones
	 * digits.
	 */
	byte[][] spawnScript = new byte[][] {{0, 1, 24, 1, 12, 23, 2, 1, 4, 2, 4, 24, 1, 2, 
                3, 1, 4, 2, 1, 2, 3, 1, 12, 2, 4, 4, 2, 1, -1, 9},
                {0, 23, 14, 3, 2, 2, 1, 2, 1, 1, 4, 2, 3, 2, 1, 3, 2, 1, 4, 2, 
                12, 3, 2, 1, 4, 3, 2, 1, -1, 9},
                {0, 12, 3, 14, 2, 2, 1, 2, 14, 14, 3, 2, 3, 2, 14, 3, 24, 1, 3, 2, 
                34, 3, 2, 14, 3, 3, 2, 14, -1, 9},
                {0, 1, 23, 14, 2, 2, 1, 2, 1, 14, 3, 2, 34, 2, 1, 3, 2, 14, 3, 24, 
                        3, 34, 2, 1, 34, 34, 2, 14, -1, 9},
                        {0, 3, 12, 1, 2, 2, 1, 2, 1, 2, 3, 2, 3, 12, 1, 
                                31, 23, 13, 32, 21, 32, 11, 22, 12, 33, 32, 21, 12, -1, 9}};

	Thread gameThread;

	Image titleImage;
	Image playerImage;
	Image[] shotImages;
	Image bannerBuffer;
	Image[] majoImages;
	int playerX;
	int playerY;
	/**
	 * Player health, 80 when full; a bullet takes 10 and body contact 20, and the bar is drawn at
	 * half this width, so full health is 40 pixels.
	 */
	int healthWidth;
	/**
	 * Lives left; item type 5 can raise it to at most 10, while the status bar shows no more than
	 * five icons.
	 */
	int lives;
	/**
	 * Frames since the player was last hurt; hits land only once it passes 10, and the sprite
	 * flickers until then.
	 */
	int invulnTimer;
	/**
	 * Secondary-shot type: 0 fires type 10, and after item type 4 it is 1 and fires type 11; a
	 * lost life resets it to 0.
	 */
	int stageIndex;
	/**
	 * Frames since the player appeared; for the first 10 updatePlayer ignores keys and walks the
	 * sprite in 4 pixels per frame.
	 */
	int moveTimer;
	/**
	 * 0 in normal play; set to 1 when a boss dies, then counted up each frame to drive the
	 * stage-clear fly-off until it reaches 59 and nextStage runs.
	 */
	int quakeTimer;
	/**
	 * Frame counter of the current screen, incremented after each drawScreen; setting it to -1
	 * makes the next frame read 0, because drawScreen clamps values at or below 0.
	 */
	int stateTimer;
	/**
	 * Per-stage sprite rows indexed [image][frame]; addEnemy sizes hitboxes from column 0, and
	 * rows with two frames animate through majoFrameA.
	 */
	Image[][] stageImages;

	Image[] digitImages;
	Image[] explodeImages;
	Image[] kumoImages;
	Image buttonImage;
	Image[] faceImages;
	int introX;
	int introY;
	int introWidth;
	int idleTimer;
	Image[] tamaImages;
	Image[] effectImages;
	Image[] stageBackground;
	Image gageImage;
	Image logoImage;
	Image[] itemImages;
	/**
	 * The one item pickup: only one can exist, because spawnItem overwrites these fields.
	 */
	int itemX;
	int itemY;
	int itemType;
	boolean itemActive;
	/**
	 * Movement step 0 to 3, giving 4 to 7 pixels per frame in updatePlayer; item type 0 raises it.
	 */
	int armorLevel;

	int fireDelay;

	/**
	 * Frames of play in the current stage; spawnWave acts on every 40th frame and the boss
	 * dialogue starts at 1126.
	 */
	int stageClock;
	/**
	 * Current stage 0 to 4; nextStage moves it to 5 to reach the ending.
	 */
	int stage;

	int score;
	/**
	 * Current screen, dispatched in drawScreen and keyPressed; it starts at 20, the first logo.
	 */
	byte screen;

	/**
	 * Input flags set by keyPressed; direction flags clear on release during play, and drawScreen
	 * clears them every frame on other screens, so a press there acts once.
	 */
	boolean keyRight;
	boolean keyLeft;
	boolean keyUp;
	boolean keyDown;
	boolean fireKey;

	/**
	 * Fixed pools; an entry is free when its active or alive flag is false, and every spawn is
	 * dropped when its pool is full.
	 */
	Shot[] shots;
	Spark[] sparks;
	Enemy[] enemies;
	Enemy[] enemyShots;
	Enemy[] hitEffects;
	Enemy[] particles;
	/**
	 * A player projectile; damage and height are not hit points but extra reach in updateShots,
	 * widening the hit test to the left and upward.
	 */
	class Shot {
		protected boolean active = false;
		protected int x;
		protected int y;
		protected int vx;
		protected int vy;
		protected int power;
		protected int type;
		protected int frame;
		protected int age;

		protected int damage;
		protected int height;
	}
	/**
	 * An enemy bullet, moved by vx and vy each frame in drawSparks, which also tests it against
	 * the player.
	 */
	class Spark {
		protected boolean alive = false;
		protected int x;
		protected int y;
		protected int vx;
		protected int vy;
		protected int life;
		protected int color;
		protected int size;
		protected int age;
	}
	/**
	 * Shared record for enemies, the kumoImages sprites, hit explosions and particles; particles
	 * use width and height as velocity and phase as falling speed, and hit effects use phase as a
	 * countdown frame index.
	 */
	class Enemy {
		protected boolean alive = false;
		protected int x;
		protected int y;

		/**
		 * Behaviour code switched on in updateEnemies, while image picks the stageImages row.
		 */
		protected int kind = 0;
		protected int image;
		

		protected int vx = 0;
		protected int hp;
		protected int phase;
		protected int scoreValue;
		/**
		 * When 1 the enemy drops an item on death; spawnWave passes it as the eighth addEnemy
		 * argument.
		 */
		protected int shotTimer = 0;
		/**
		 * Sub-state of some behaviours, such as whether a climber has got above the player.
		 */
		protected int state = 0;
		/**
		 * Frames of damage flicker left; drawEnemies hides the sprite on odd values and counts it
		 * down.
		 */
		protected int hitFlash = 0;

		/**
		 * Bosses are never culled off-screen, and killing one ends the stage.
		 */
		protected boolean boss;

		/**
		 * Hitbox relative to x and y; addEnemy fills it from the image size, with a smaller
		 * override for one stage 3 sprite.
		 */
		protected int offsetY;
		protected int offsetX;
		protected int width;
		protected int height;

	}
	Item[] formItems;

	/**
	 * Logical play area of 120 by 108 pixels; drawGame centres it on the display, and most drawing
	 * uses these sizes as literals.
	 */
	int viewWidth;
	int viewHeight;
	/**
	 * Either 0 or 100; playSound plays only at 100, and the settings screen toggles it.
	 */
	int soundVolume;
	int musicVolume;

	int flashTimer;
	Font font;
	final int maxLevel = 4;

	boolean ready;
	int highScore;

	String statusText;
	String appCode;
	String pageText;
	boolean networkBusy;
	String[] messages;
	public boolean paused = false;

	/**
	 * Sets defaults, loads the player frames, fills every pool with fresh objects and loads the
	 * high scores before starting the repaint thread, since game code reads pool entries without
	 * null checks.
	 */
	public GameCanvas(Hag midlet) {
		sounds = new Sound[5];
		this.midlet = midlet;

		splashTimer = 0;
		appCode = "320003";
		networkBusy = false;
		messages = new String[3];
		majoFrameA = 1;
		majoFrameB = 1;
		subPage = 0;
		lastKeyCode = -1;
		reservedFlag = 0;
		currentSound = -1;
		pendingSound = -1;
		shotLevel = 1;
		selection = 0;
		talkStep = 0;
		scrollX = 0;
		hiscores = new int[5];
		weaponType = 0;
		tickCount = 0;
		rng = new Random();

		shotImages = new Image[4];
		playerX = 2;
		playerY = 40;
		healthWidth = 80;
		lives = 3;
		invulnTimer = 0;
		stageIndex = 0;
		moveTimer = 0;
		quakeTimer = 0;
		stateTimer = 0;
		stageImages = new Image[11][2];

		digitImages = new Image[10];
		explodeImages = new Image[3];
		kumoImages = new Image[2];
		faceImages = new Image[3];
		introX = 120;
		introY = 40;
		introWidth = 100;
		idleTimer = 0;
		tamaImages = new Image[5];
		effectImages = new Image[4];
		stageBackground = new Image[5];
		itemImages = new Image[6];
		itemX = 130;
		itemY = 20;
		itemType = 0;
		itemActive = true;
		armorLevel = 0;
		fireDelay = 0;
		stageClock = 0;
		stage = 2;
		score = 0;
		// Start on the first logo; screen 20 leads to 7, then to the loading screen 4, then to the
		// title 0.
		screen = 20;
		logoImage = loadImage("monternet40");
		keyRight = false;
		keyLeft = false;
		keyUp = false;
		keyDown = false;
		fireKey = false;

		shots = new Shot[6];
		sparks = new Spark[10];
		enemies = new Enemy[6];
		enemyShots = new Enemy[6];
		hitEffects = new Enemy[6];
		particles = new Enemy[60];
		formItems = new Item[6];
		viewWidth = 120;
		viewHeight = 108;
		soundVolume = 100;
		musicVolume = 100;

		flashTimer = 0;
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

		ready = true;
		highScore = 0;
		statusText = "";

		// screen was set to 20 above, so this block always runs.
		if(this.screen != 10)
		{
			this.majoImages = new Image[3];
			for(int i = 0; i < 3; i++)
			{
				this.majoImages[i] = this.loadImage((new StringBuffer()).append("majo_0").append(i + 1).toString());
			}
			this.playerImage = this.majoImages[0];
			for(int i = 0; i < 6; i++)
			{
				shots[i] = new Shot();
			}
			for(int i = 0; i < 10; i++)
			{
				sparks[i] = new Spark();
			}
			for(int i = 0; i < 6; i++)
			{
				enemies[i] = new Enemy();
				hitEffects[i] = new Enemy();
			}
			for(int i = 0; i < 6; i++)
			{
				enemyShots[i] = new Enemy();
			}
			for(int i = 0; i < 60; i++)
			{
				particles[i] = new Enemy();
			}
			// Operation 1 loads the saved table, or zeroes it when the store is empty.
			this.syncHiscores(1);
		}

		gameThread = new Thread(this);
		gameThread.start();

		// -1 so the first logo frame reads stateTimer as 0.
		stateTimer = -1;

	}

	/**
	 * Stops the tune and halts repainting when the canvas is hidden; the next key press resumes.
	 */
	protected void hideNotify() { pause(); }
	public void pause()
	{
		stopSound();
		paused = true;

	}
	protected void showNotify() {   }


	/**
	 * Game loop: sleeps 100 ms and requests a repaint unless paused; all updates run inside paint,
	 * so game speed follows this interval plus drawing time, and the loop never exits.
	 */
	public void run()
	{

		for(;;)
		{

			try
			{
				Thread.sleep(100L);
			}
			catch(Exception exception){}

			if(!paused)
			{
				repaint();
			}
		}
	}

	// operation 0 saves the table, anything else loads it
	public final void syncHiscores(int operation)
	{
		try
		{
			// Records 1 to 5 hold the scores as decimal text in rank order; these IDs match
			// because the empty-store branch adds exactly five records, in order, to a new store.
			RecordStore recordstore = RecordStore.openRecordStore("hiscore", true);
			// An empty store means nothing was saved yet: a save adds the five records, a load
			// just zeroes the table.
			if(recordstore.getNumRecords() > 0)
			{
				for(short index = 0; index < 5; index++)
				{
					if(operation == 0)
					{
						byte[] bytes = Integer.toString(this.hiscores[index]).getBytes();
						recordstore.setRecord(index + 1, bytes, 0, bytes.length);
					} else
					{
						this.hiscores[index] = Integer.parseInt(new String(recordstore.getRecord(index + 1)));
						// highScore mirrors hiscores[0] after both loads and saves.
						highScore = this.hiscores[0];
					}
				}

				if(operation == 0)
				{
					highScore = this.hiscores[0];
				}
			} else
			{
				for(short index = 0; index < 5; index++)
				{
					if(operation == 0)
					{
						byte[] bytes = Integer.toString(this.hiscores[index]).getBytes();
						recordstore.addRecord(bytes, 0, bytes.length);
					} else
					{
						this.hiscores[index] = 0;
					}
				}

			}
			recordstore.closeRecordStore();
		}
		catch(RecordStoreException recordstoreexception)
		{
			// A store failure leaves hiscores as it was at that point, which may be partly loaded
			// if the failure came mid-loop.
			recordstoreexception.printStackTrace();
		}
	}

	/**
	 * Loads /name.png from the application resources and returns null on any failure instead of
	 * throwing, so callers get null for a missing image. The name e22 is served from the e11 file,
	 * and loadStageImages asks for e22 on stage 2 row 2.
	 */
	public final Image loadImage(String s)
	{
		Image i = null;
		try
		{
			if(s.equals("e22"))
			{
				s = "e11";
			}
			i = Image.createImage(new StringBuffer().append("/").append(s).append(".png").toString());
		}
		catch(Exception e)
		{
			i = null;
		}

		return i;
	}
	/**
	 * Draws either the game or the pause menu each frame, then asks for garbage collection after
	 * every frame.
	 */
	public void paint(Graphics graphics)
	{
		if(this.showMenu == 1)
		{
			this.drawGame(graphics);
		} else
		{
			this.drawMenu(graphics);
		}
		Runtime.getRuntime().gc();
	}

	/**
	 * Title labels, one per title selection: new game, settings, help, about, exit; drawIntro
	 * shows only the selected one.
	 */
	private String[] menuItems = new String[] {
			"新游戏",
			"设定",
			"帮助",
			"关于",
			"退出",
	};
	/**
	 * Pause menu: four fixed labels on 14-pixel rows from y 20, with the cursor at 20 + 14 *
	 * selection, so selection 2 puts it at y 48 beside the third label. It draws without the
	 * centring translate and does not touch any timer.
	 */
	private void drawMenu(Graphics graphics) {
		graphics.setFont(font);
		graphics.setColor(0, 0, 0);
		graphics.fillRect(0, 0, getWidth(), getHeight());
		graphics.drawImage(this.tamaImages[2], 35, 20 + 14 * selection, Graphics.TOP|Graphics.LEFT);
		graphics.setColor(255, 255, 255);
		this.drawOutlinedText(graphics, "继续", 50, 20, false, false, 0, 0, 0);
		this.drawOutlinedText(graphics, "设置", 50, 34, false, false, 0, 0, 0);
		this.drawOutlinedText(graphics, "帮助", 50, 48, false, false, 0, 0, 0);
		this.drawOutlinedText(graphics, "退出", 50, 62, false, false, 0, 0, 0);


	}
	/**
	 * The first call only creates bannerBuffer and blanks the display; later calls clear, centre
	 * and clip the 120 by 108 view for most screens before drawScreen, then advance the frame
	 * counters.
	 */
	public synchronized void drawGame(Graphics graphics)
	{
		if(this.bannerBuffer == null)
		{
			try
			{
				this.bannerBuffer = Image.createImage(this.viewWidth, 10);
				Graphics g = this.bannerBuffer.getGraphics();
				g.setColor(0);
				g.fillRect(0, 0, this.viewWidth, 10);
			} catch(Exception e) {}
			graphics.setFont(this.font);
			graphics.setColor(0, 0, 0);
			graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
		} else
		{
			// Screen 7 draws its logo over what is already there; screens 4 and 20 are drawn
			// unshifted on white because they lay out against getWidth and getHeight.
			if(this.screen != 7)
			{
				if(screen != 4 && screen != 20)
				{
					graphics.setColor(0, 0, 0);
					graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
					// Centres the play area; on a 128 by 128 display the origin moves to (4, 10).
					graphics.translate((this.getWidth() - this.viewWidth) / 2, (this.getHeight() - this.viewHeight) / 2);
					graphics.setClip(0, 0, 120, 108);
				} else
				{
					graphics.setColor(255, 255, 255);
					graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
				}

			}
			drawScreen(graphics);
		}
		// Counted after drawing, so a screen that set stateTimer to -1 reads 0 on its next frame.
		stateTimer++;
		tickCount++;

		// During play the player sprite animates every second frame, and the enemy animation
		// column toggles in step.
		if(screen == 1 && (stateTimer%2) == 0 )
		{

			playerImage = majoImages[majoFrameB-1];
			majoFrameB++;
			if(majoFrameB > 3)
				majoFrameB = 1;

			majoFrameA++;
			if(majoFrameA > 2)
				majoFrameA = 1;

		}
		// On the title screen the sprite animates more slowly, every tenth frame.
		if(screen == 0 &&  (stateTimer%10) == 0 )
		{
			playerImage = majoImages[majoFrameB-1];
			majoFrameB++;
			if(majoFrameB > 3)
				majoFrameB = 1;
		}
		//logo
		if(screen == 7 || screen == 20)
		{
			// Drives the logo timeouts checked in drawScreen.
			splashTimer++;
		}

	}

	/**
	 * Inserts score at the first rank it strictly beats, shifts lower entries down, drops the last
	 * and saves. Ties keep the older score ahead: with 500, 300, 200, 0, 0 and score 300 the loop
	 * passes 500 and 300 and inserts at index 2, giving 500, 300, 300, 200, 0. A score that beats
	 * nothing changes neither table nor store.
	 */
	public void insertScore()
	{this.repaint();
		short i = 0;
		while(i < 5)
		{
			if(this.score <= this.hiscores[i])
			{
				i++;
				continue;
			}
			for(short j = 4; j > i; j--)
			{
				this.hiscores[j] = this.hiscores[j - 1];
			}

			this.hiscores[i] = this.score;
			this.syncHiscores(0);
			break;
		}
		return;
	}

	/**
	 * Dispatches on screen to draw and step that screen; several cases also change screen, and the
	 * key flags are cleared at the end of every frame.
	 */
	public void drawScreen(Graphics graphics)
	{

		graphics.setFont(font);
		// Clamps the -1 reset value to 0 before any case reads stateTimer.
		if(stateTimer <= 0)
		{
			stateTimer = 0;
		}

			switch(this.screen)
			{
			case 0: //'\0'
				drawIntro(graphics);
				break;

			case 1: //'\001'
				drawScrollingBg(graphics);
				drawPlaying(graphics);
				break;

			case 2: //'\002'
				drawGameOver(graphics);
				break;

			case 3: //'\003'
				drawEnding(graphics);
				break;

			// Loading screen: each frame loads one batch chosen by stateTimer and fills an
			// 80-pixel bar stateTimer * 8 wide, so frame 5 shows 40 pixels; frame 10 switches to
			// the title.
			case 4: //'\004'
			{
				int i = 0;
				graphics.setColor(0xFFFFE1);
				// Leaves the bottom 47 pixels for the progress area drawn below.
				graphics.fillRect(0, 0, getWidth(), getHeight() - 47);
				if(logoImage != null)
				{
					graphics.drawImage(logoImage, getWidth() / 2, i, Graphics.HCENTER | Graphics.TOP);
				}
				i += 57;
				graphics.setColor(0, 114, 188);
				graphics.fillRect(20, i, getWidth() - 40, 2);
				i += 4;
				graphics.setColor(0, 0, 0);
				graphics.drawString("www.developer.example", getWidth() / 2, i, Graphics.HCENTER | Graphics.TOP);

				int k = getHeight() - 47;
				graphics.setColor(0xFFFFE1);
				graphics.fillRect(0, k, getWidth(), 47);
				graphics.setColor(0, 114, 188);
				graphics.drawString("加载中...", getWidth() / 2, k, Graphics.HCENTER | Graphics.TOP);
				k += 17;
				graphics.setColor(0, 114, 188);
				graphics.fillRect(20, k, stateTimer * 8, 10);
				graphics.setColor(0, 0, 0);
				graphics.drawRect(20, k, 80, 10);
				// One batch per frame keeps each paint short; frame 9 loads nothing.
				switch(stateTimer)
				{
				case 0: // '\0'
					tamaImages[0] = loadImage("tama0");
					tamaImages[1] = loadImage("tama1");
					break;

				case 1: // '\001'
					tamaImages[2] = loadImage("tama2");
					tamaImages[3] = loadImage("tama3");
					tamaImages[4] = loadImage("tama11");
					break;

				case 2: // '\002'
					effectImages[0] = loadImage("tama5");
					kumoImages[0] = loadImage("kumo1");
					kumoImages[1] = loadImage("kumo2");
					break;

				case 3: // '\003'
					titleImage = loadImage("title");
					faceImages[0] = loadImage("face0");
					faceImages[1] = loadImage("face1");
					faceImages[2] = loadImage("face2");
					break;

				case 4: // '\004'
					for(int j = 0; j < 10; j++)
					{
						digitImages[j] = loadImage((new StringBuffer()).append("").append(j).toString());
					}

					break;

				case 5: // '\005'
					for(int l = 0; l < 4; l++)
					{
						shotImages[l] = loadImage((new StringBuffer()).append("stick").append(l).toString());
					}

					break;

				case 6: // '\006'
					for(int n = 0; n < 6; n++)
					{
						itemImages[n] = loadImage((new StringBuffer()).append("item").append(n).toString());
					}

					break;

				case 7: // '\007'
					gageImage = loadImage("gage");
					for(int n = 0; n < 3; n++)
					{
						explodeImages[n] = loadImage((new StringBuffer()).append("lost").append(n).toString());
					}

					break;

				case 8: // '\b'
					sounds[0] = loadSound("/title.ott", 1);
					sounds[1] = loadSound("/clear.ott", 1);
					sounds[2] = loadSound("/stage.ott", 1);
					sounds[3] = loadSound("/boss.ott", 1);
					sounds[4] = loadSound("/gameover.ott", 1);

					buttonImage = loadImage("button");
					break;

				// Last step: load the title background, go to screen 0 with a fresh frame count
				// and start the title tune.
				case 10: // '\n'
					stageBackground[0] = loadImage("h00");
					screen = 0;
					stateTimer = -1;
					playSound(0, 1);
					break;

				default:
					break;
				}
			}
			break;

			// Help pages 0 to 5 chosen by subPage, paged with up and down in keyPressed; the
			// button image blinks on even frames.
			case 5: // '\005'
				graphics.setColor(0, 0, 0);
				graphics.fillRect(0, 0, 120, 108);
				graphics.setColor(255, 255, 255);
				switch(subPage)
				{
				case 0: // '\0'
					drawCentered(graphics, "游戏简介", viewWidth / 2, 5);
					drawWrappedText(graphics, font, "伊莎娜是位见习的小魔女。她只有通过老师的层层考验才能毕业成为一位出色的魔女,而毕业考验就在今天...", 5, 30, viewWidth - 10);
					if((stateTimer % 2) == 0)
						graphics.drawImage(this.buttonImage, 110, 100, Graphics.TOP | Graphics.LEFT);
					break;

				case 1: // '\001'
					drawCentered(graphics, "按键说明", viewWidth / 2, 5);
					graphics.drawString("[上下左右方向鍵]", 0, 30, Graphics.TOP | Graphics.LEFT);
					drawCentered(graphics, "伊莎娜的移动", viewWidth / 2, 45);
					graphics.drawString("[0,1]射击", 0, 65, Graphics.TOP | Graphics.LEFT);
					graphics.drawString("[2,9]丢火石", 0, 80, Graphics.TOP | Graphics.LEFT);
					if((stateTimer % 2) == 0)
						graphics.drawImage(this.buttonImage, 110, 100, Graphics.TOP | Graphics.LEFT);
					break;

				case 2: // '\002'
					drawCentered(graphics, "物品說明", viewWidth / 2, 5);
					graphics.drawImage(this.itemImages[0], 5, 30, Graphics.TOP | Graphics.LEFT);
					graphics.drawString("羽毛", 20, 30, Graphics.TOP | Graphics.LEFT);
					drawCentered(graphics, "加快移动速度", viewWidth / 2, 50);
					graphics.drawImage(this.itemImages[4], 5, 70, Graphics.TOP | Graphics.LEFT);
					graphics.drawString("火石", 20, 70, Graphics.TOP | Graphics.LEFT);
					drawCentered(graphics, "增加火石的数量", viewWidth / 2, 90);
					if((stateTimer % 2) == 0)
						graphics.drawImage(buttonImage, 110, 100, Graphics.TOP | Graphics.LEFT);
					break;

				case 3: // '\003'
					drawCentered(graphics, "物品說明", viewWidth / 2, 5);
					graphics.drawImage(this.itemImages[1], 5, 30, Graphics.TOP | Graphics.LEFT);
					graphics.drawString("焰之水晶", 20, 30, Graphics.TOP | Graphics.LEFT);
					drawCentered(graphics, "如火焰的燃烧型水晶", viewWidth / 2, 50);
					graphics.drawImage(this.itemImages[2], 5, 70, Graphics.TOP | Graphics.LEFT);
					graphics.drawString("极光水晶", 20, 70, Graphics.TOP | Graphics.LEFT);
					drawCentered(graphics, "发射有如雷射光束", viewWidth / 2, 90);
					if((stateTimer % 2) == 0)
						graphics.drawImage(this.buttonImage, 110, 100, Graphics.TOP | Graphics.LEFT);
					break;

				case 4: // '\004'
					drawCentered(graphics, "物品說明", viewWidth / 2, 5);
					graphics.drawImage(this.itemImages[3], 5, 30, Graphics.TOP | Graphics.LEFT);
					graphics.drawString("紫波水晶", 20, 30, Graphics.TOP | Graphics.LEFT);
					drawCentered(graphics, "扩大攻击型的水晶", viewWidth / 2, 50);
					graphics.drawImage(this.itemImages[5], 5, 70, Graphics.TOP | Graphics.LEFT);
					graphics.drawString("1UP", 20, 70, Graphics.TOP | Graphics.LEFT);
					drawCentered(graphics, "伊莎娜增加一命", viewWidth / 2, 90);
					if((stateTimer % 2) == 0)
						graphics.drawImage(this.buttonImage, 110, 100, Graphics.TOP | Graphics.LEFT);
					break;

				case 5: // '\005'
					drawWrappedText(graphics, font, "游戏中按左功能键弹出游戏菜单。设定菜单左右移动来改变设定。", 5, 0, viewWidth - 10);

					if((stateTimer % 2) == 0)
						graphics.drawImage(this.buttonImage, 110, 100, Graphics.TOP | Graphics.LEFT);
					break;

				default:
					break;
				}
				break;

			case 6: // '\006'
				graphics.setColor(255, 255, 255);
				if(soundVolume > 0)
				{
					drawOutlinedText(graphics, "< 音效 开启>", viewWidth / 2, 30, true, false, 0, 0, 0);
					break;
				} else
				{
					drawOutlinedText(graphics, "< 音效 关闭>", viewWidth / 2, 30, true, false, 0, 0, 0);
					break;
				}

			// Second logo: stateTimer is wrapped at 10 so it stays small, while splashTimer
			// decides when to load the next logo and move to the loading screen.
			case 7: // '\007'
				graphics.drawImage(logoImage, this.getWidth() / 2, this.getHeight() / 2, Graphics.VCENTER|Graphics.HCENTER);
				if(stateTimer > 10)
				{
					stateTimer = -1;
					selection = 0;
				}
				if(splashTimer >= splashDuration)
				{
					logoImage = loadImage("logo");
					screen = 4;
					stateTimer = -1;

				}
				break;

			// Stage caption over the running background; its first frame, stateTimer 0, draws
			// nothing. Clouds keep spawning behind it, and a confirm starts play.
			case 8: // '\b'
			{
				String s[] = {
						"简单的考验", "草原的索龙", "梦幻森林", "墓地之主", "老师的试练"
				};
				if(stateTimer <= 0)
				{
					break;
				}
				drawScrollingBg(graphics);
				trySpawnEnemy();
				drawEnemyShots(graphics);
				drawStatusBar(graphics, true);
				graphics.setColor(0, 0, 0);
				graphics.fillRect(0, 28, 120, 40);
				graphics.setColor(30, 0, 86);
				graphics.fillRect(0, 32, 120, 32);
				graphics.setColor(255, 255, 255);
				// Shows stage - 1, so stage 2 reads 1.
				drawCentered(graphics, (new StringBuffer()).append("考验").append((stage + 1) - 2).toString(), viewWidth / 2, 32);
				drawCentered(graphics, s[stage], viewWidth / 2, 50);
				if((stateTimer % 2) == 0)
				{
					graphics.drawImage(buttonImage, 110, 60, Graphics.TOP | Graphics.LEFT);
				}
			}
			break;

			// Boss dialogue over the moving background while play is frozen: talkStep 0 shows the
			// boss line with a portrait from stageImages row 8 (row 10 on stage 4), talkStep 1 the
			// reply with a face image.
			case 9: // '\t'
			{
				drawScrollingBg(graphics);
				trySpawnEnemy();
				drawEnemyShots(graphics);
				drawStatusBar(graphics, false);

				String line = "";
				graphics.setColor(255, 255, 255);
				graphics.fillRect(0, 49, 120, 49);
				graphics.setColor(0, 0, 0);
				graphics.drawRect(0, 49, 120, 49);
				if(talkStep == 0)
				{
					switch(stage)
					{
					case 0: // '\0'
						line = "就这点本事也想过关?";
						break;

					case 1: // '\001'
						line = "看你娇滴滴的样子，就令我更生气!";
						break;

					case 2: // '\002'
						line = "哼...(很生气的样子)";
						break;

					case 3: // '\003'
						line = "嘿嘿...小朋友,你也想过关？";
						break;
					case 4: // '\004'
						line = "伊莎娜，希望你能顺利毕业.";
						break;
					default:
						break;
					}
					if(stage == 4)
						graphics.drawImage(stageImages[10][0], 4, 52, Graphics.TOP | Graphics.LEFT);
					else
						graphics.drawImage(stageImages[8][0], 4, 52, Graphics.TOP | Graphics.LEFT);
				} else
				{
					switch(stage)
					{
					case 0: // '\0'
						line = "伊莎娜的本领你还没有领教呢!";
						graphics.drawImage(faceImages[0], 4, 52, Graphics.TOP | Graphics.LEFT);
						break;

					case 1: // '\001'
						line = "哎哟，我最讨厌毛毛虫了!";
						graphics.drawImage(faceImages[0], 4, 52, Graphics.TOP | Graphics.LEFT);
						break;

					case 2: // '\002'
						line = "哇...好大的东东，这是什么怪物啊哇！";
						graphics.drawImage(faceImages[0], 4, 52, Graphics.TOP | Graphics.LEFT);
						break;

					case 3: // '\003'
						line = "噁...全身粘粘的，看了就恶心...";
						graphics.drawImage(faceImages[1], 4, 52, Graphics.TOP | Graphics.LEFT);
						break;
					case 4: // '\004'
						line = "什么！老师也亲自上场，这我可要小心了!";
						graphics.drawImage(faceImages[1], 4, 52, Graphics.TOP | Graphics.LEFT);
						break;
					default:
						break;
					}
				}
				// Drawn twice one pixel apart to thicken the text.
				drawWrappedText(graphics, font, line, 32, 52, viewWidth - 34);
				drawWrappedText(graphics, font, line, 32+1, 52, viewWidth - 34);
				if((stateTimer % 2) == 0)
				{
					graphics.drawImage(buttonImage, 110, 90, Graphics.TOP | Graphics.LEFT);
				}
			}
			break;

			// High-score table, reached after the score tally (11) or as the title idle loop (31);
			// it returns to the title after 100 frames or on a confirm. Each rank is drawn 5
			// pixels further right and 15 lower.
			case 11: // '\013'
			case 31: // '\037'

				graphics.setColor(0, 0, 0);
				graphics.fillRect(0, 0, 120, 108);
				graphics.setColor(255, 255, 255);
				drawOutlinedText(graphics, "排行榜", viewWidth / 2, 5, true, false, 0, 0, 0);
				for(int k = 4; k >= 0; k--)
				{
					drawOutlinedText(graphics, (new StringBuffer()).append(k + 1).append("名").toString(), 10 + k * 5, 30 + k * 15, false, false, 0, 0, 0);
					drawNumber(graphics, 70 + k * 5, 32 + k * 15, hiscores[k], false);
				}

				if((stateTimer % 2) == 0)
					graphics.drawImage(buttonImage, 110, 100, Graphics.TOP | Graphics.LEFT);
				if(stateTimer >= 100)
				{
					screen = 0;
					stateTimer = -1;
					selection = 0;
					playSound(0, 1);
				}



				break;

			// Draws a panel with a highlight bar for row subPage at y 28 + 15 * subPage, and no
			// text.
			case 12: // '\f'
				graphics.setColor(0, 0, 128);
				graphics.fillRect(3, 3, viewWidth - 9, 58);
				graphics.setColor(0, 0, 255);
				graphics.drawRect(3, 3, viewWidth - 9, 58);
				graphics.setColor(0, 0, 128);
				graphics.fillRect(20, 0, 80, 20);
				graphics.setColor(0, 0, 255);
				graphics.drawRect(20, 0, 80, 20);
				graphics.setColor(128, 128, 255);
				graphics.fillRect(20, 28 + subPage * 15, 80, 15);
				graphics.setColor(255, 255, 255);
				break;

			// New-game entry: on its first frame resets everything and starts at stage 2, which
			// sets screen to 8 for the stage caption.
			case 18: // '\022'
				if(stateTimer <= 0)
				{
					resetGame(true, 2);
				} else
				{

					screen = 1;
				}
				break;
			// First logo; after splashDuration frames it loads the next logo and resets
			// splashTimer for screen 7.
			case 20:
				graphics.drawImage(logoImage, this.getWidth() / 2, this.getHeight() / 2, Graphics.VCENTER|Graphics.HCENTER);
				if(stateTimer > 10)
				{
					stateTimer = -1;
					selection = 0;
				}
				if(splashTimer >= splashDuration)
				{
					logoImage = loadImage("tencent");
					screen = 7;
					stateTimer = -1;
					splashTimer =0;

				}
				break;
			// Credits, three pages advanced by confirm.
			case 21:
				graphics.setColor(0, 0, 0);
				graphics.fillRect(0, 0, 120, 108);
				graphics.setColor(255, 255, 255);
				switch(subPage)
				{
				case 0: // '\0'
					drawWrappedText(graphics, font, "示例(深圳)计算机", 5, 10, viewWidth - 10);
					drawWrappedText(graphics, font, "有限公司", 5, 23, viewWidth - 10);
					drawWrappedText(graphics, font, "中国地区独家发行", 5, 36, viewWidth - 10);
					drawWrappedText(graphics, font, "www.publisher.example", 5, 49, viewWidth - 10);
					drawWrappedText(graphics, font, "客服电话：", 5, 62, viewWidth - 10);
					drawWrappedText(graphics, font, "0000-00000000", 5, 75, viewWidth - 10);
					drawWrappedText(graphics, font, "support@publisher.example", 5, 88, viewWidth - 10);
					break;
				case 1: // '\001'
					drawWrappedText(graphics, font, "内容提供：", 5, 10, viewWidth - 10);
					drawWrappedText(graphics, font, "示例数码 inc", 5, 23, viewWidth - 10);
					drawWrappedText(graphics, font, "网址", 5, 36, viewWidth - 10);
					drawWrappedText(graphics, font, "www.developer.example", 5, 49, viewWidth - 10);
					drawWrappedText(graphics, font, "", 5, 62, viewWidth - 10);
					drawWrappedText(graphics, font, "设计", 5, 75, viewWidth - 10);
					drawWrappedText(graphics, font, "dev_one", 5, 88, viewWidth - 10);
					break;
				case 2: // '\002'
					drawWrappedText(graphics, font, "程序", 5, 10, viewWidth - 10);
					drawWrappedText(graphics, font, "dev_one", 5, 23, viewWidth - 10);
					drawWrappedText(graphics, font, "美工", 5, 36, viewWidth - 10);
					drawWrappedText(graphics, font, "artist_one", 5, 49, viewWidth - 10);
					break;

				default:
					break;
				}

				if((stateTimer % 2) == 0)
					graphics.drawImage(buttonImage, 110, 100, Graphics.TOP | Graphics.LEFT);
				break;
			// Score tally: once stateTimer passes 4 it inserts the score into the table and shows
			// it on screen 11.
			case 30:
				graphics.setColor(255, 255, 0);
				graphics.drawString("分数统计中", getWidth() / 2, 60, Graphics.HCENTER|Graphics.TOP);
				if(stateTimer > 4)
				{
					insertScore();
					stateTimer = 0;
					screen = 11;
				}
				break;

			default:
				break;

			}
		// fireKey lasts one frame on every screen; direction flags persist only during play, where
		// keyReleased clears them.
		if(screen == 1)
		{
			fireKey = false;
		} else
		{
			keyUp = false;
			keyRight = false;
			keyDown = false;
			keyLeft = false;
			fireKey = false;
		}
	}


	/**
	 * Starts tune index when sound is on, unless it is already the current tune and loop is 0;
	 * either way index becomes currentSound. So playSound(2, 0) during the stage tune does
	 * nothing, while playSound(0, 1) restarts the title tune even when it is current. loop is
	 * passed to Sound.play unchanged.
	 */
	private void playSound(int index, int loop)
	{
		if(soundVolume == 100 && (currentSound != index || loop != 0))
		{
			if(currentSound != -1)
			{
				stopSound();
			}
			if(sounds[index] != null)
			{
				sounds[index].setGain(100);
				sounds[index].play(loop);
			}
		}
		currentSound = index;
	}
	/**
	 * Stops the current tune if it is playing and forgets it; currentSound stays set when that
	 * Sound failed to load.
	 */
	private void stopSound()
	{
		if(currentSound != -1)
		{
			if(sounds[currentSound] != null)
			{
				if(sounds[currentSound].getState() == Sound.SOUND_PLAYING)
				{
					sounds[currentSound].stop();
				}
				currentSound = -1;
			}
		}
	}

	/**
	 * Reads a whole resource into memory in 1 KB chunks and builds a Sound from the bytes with the
	 * given type; any failure, including a missing resource, returns null, which playSound and
	 * stopSound skip.
	 */
	private Sound loadSound(String filename, int type)
	{
		java.io.InputStream is = null;
		java.io.ByteArrayOutputStream os;
		Sound s = null;
		try {
			is = this.getClass().getResourceAsStream(filename);
			os = new java.io.ByteArrayOutputStream();
			byte[] bytes = new byte[1024];
			int count = -1;
			while ( (count = is.read(bytes)) != -1) {
				os.write(bytes, 0, count);
			}
			is.close();
			s = new Sound(os.toByteArray(), type);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return s;
	}

	/**
	 * Title screen: for 10 frames the player slides in 9 pixels per frame from x 0 to 81, and
	 * frame 9 bursts particles at (95, 15). After that it shows the title image, the selected
	 * label and the falling particles, and frame 300 switches to the high-score loop on screen 31.
	 */
	public void drawIntro( Graphics g)
	{
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, 120, 108);
		g.setColor(255, 255, 255);
		if(stateTimer < 10)
		{
			playerImage = majoImages[majoFrameB-1];
			majoFrameB++;
			if(majoFrameB > 3)
				majoFrameB = 1;

			g.drawImage(playerImage, stateTimer * 9, 10, Graphics.TOP | Graphics.LEFT);
			if(stateTimer == 9)
			{
				// Runs 31 times, 30 down to 0, each particle getting x and y velocities from -10
				// to 9.
				for(int i = 30; i >= 0; i--)
					addParticle(95, 15, randomInt(20) - 10, randomInt(20) - 10);
			}

		} else

			if(stateTimer >= 300)
			{
				screen = 31;
				stateTimer = -1;
			} else
			{
				g.drawImage(titleImage, viewWidth / 2 - titleImage.getWidth() / 2, 0, Graphics.TOP | Graphics.LEFT);

				// The cursor jitters across x 0 to 3 with stateTimer.
				g.drawImage(tamaImages[2], stateTimer % 4, 61, Graphics.TOP|Graphics.LEFT);
				this.drawOutlinedText(g, menuItems[selection], 10,60,false,false,0,0,0);
				drawParticles(g);
			}

	}

	/**
	 * Prepares a stage: newGame also clears score, lives and power-ups; every call puts the player
	 * at x -32 to walk in (10 frames of 4 pixels end at x 8), clears the pools, loads the stage
	 * images and shows caption screen 8 with the stage tune.
	 */
	public void resetGame(boolean newGame, int stageNumber)
	{
		if(newGame)
		{
			score = 0;
			lives = 3;
			weaponType = 0;
			stageIndex = 0;
			shotLevel = 1;
			armorLevel = 0;
		}
		playerX = -32;
		playerY = 40;
		healthWidth = 80;
		talkStep = 0;
		scrollX = 0;
		invulnTimer = 0;
		moveTimer = 0;
		idleTimer = 0;
		stateTimer = -1;
		quakeTimer = 0;
		itemActive = false;
		for(int j = 0; j < 6; j++)
		{
			if(shots[j].active)
			{
				shots[j].active = false;
			}
		}

		for(int k = 0; k < 6; k++)
		{
			if(enemies[k].alive)
			{
				enemies[k].alive = false;
			}
			if(hitEffects[k].alive)
			{
				hitEffects[k].alive = false;
			}
		}

		for(int l = 0; l < 10; l++)
		{
			if(sparks[l].alive)
			{
				sparks[l].alive = false;
			}
		}

		clearParticles();
		stageClock = 0;
		stage = stageNumber;
		// Runs after stage is assigned, since the image names depend on it.
		loadStageImages();
		clearEnemyShots();

		screen = 8;
		playSound(2, 0);
	}

	/**
	 * Bottom strip at y 98: up to five life icons 10 pixels apart and a health bar half of
	 * healthWidth wide.
	 */
	public void drawStatusBar(Graphics graphics, boolean flag)
	{
		graphics.setColor(0, 0, 0);
		graphics.fillRect(0, 98, viewWidth, 10);
		for(int i = 0; i < 5; i++)
		{
			if(lives > i)
			{
				graphics.drawImage(itemImages[5], i * 10, 100, Graphics.TOP | Graphics.LEFT);
			}
		}

		graphics.drawImage(gageImage, 66, 100, Graphics.TOP | Graphics.LEFT);
		graphics.setColor(0, 255, 0);
		if(healthWidth > 0)
		{
			graphics.fillRect(72, 102, healthWidth / 2, 3);
		}

	}

	/**
	 * Draws live enemies, animating each stage's two-frame rows with majoFrameA, hides them on odd
	 * hitFlash frames, and culls non-boss enemies that leave the area (x at most -50, y at most
	 * -100 or above 120).
	 */
	public void drawEnemies(Graphics g)
	{
		for(int i = 0; i < 6; i++)
		{
			if(enemies[i].alive)
			{
				idleTimer++;
				if(enemies[i].hitFlash <= 0 || (enemies[i].hitFlash % 2) == 0)
				{
					if(stage == 0)
					{
						switch(enemies[i].image)
						{
						case 0:
						case 1:
						case 2:
							g.drawImage(stageImages[enemies[i].image][majoFrameA-1], enemies[i].x, enemies[i].y, Graphics.TOP | Graphics.LEFT);
							break;

						default:
							g.drawImage(stageImages[enemies[i].image][0], enemies[i].x, enemies[i].y, Graphics.TOP | Graphics.LEFT);
							break;
						}
					} else
						if(stage == 1)
						{
							if(enemies[i].image == 2)
							{
								g.drawImage(stageImages[enemies[i].image][majoFrameA-1], enemies[i].x, enemies[i].y, Graphics.TOP | Graphics.LEFT);
							} else
							{
								g.drawImage(stageImages[enemies[i].image][0], enemies[i].x, enemies[i].y, Graphics.TOP | Graphics.LEFT);
							}
						} else
							if(stage == 2)
							{
								if(enemies[i].image == 1)
								{
									g.drawImage(stageImages[enemies[i].image][majoFrameA-1], enemies[i].x, enemies[i].y, Graphics.TOP | Graphics.LEFT);
								} else
								{
									g.drawImage(stageImages[enemies[i].image][0], enemies[i].x, enemies[i].y, Graphics.TOP | Graphics.LEFT);
								}
							} else
							{
								g.drawImage(stageImages[enemies[i].image][0], enemies[i].x, enemies[i].y, Graphics.TOP | Graphics.LEFT);
							}
				}
				if(enemies[i].hitFlash > 0)
				{
					enemies[i].hitFlash--;
				}
				if(enemies[i].x <= -50 && !enemies[i].boss)
				{
					enemies[i].alive = false;
					// When a kind 46 enemy leaves, slot 0 gets image 6 and phase 20, which for a
					// kind 45 enemy in slot 0 restarts its image-6 pattern.
					if(enemies[i].kind == 46)
					{
						enemies[0].image = 6;
						enemies[0].phase = 20;
					}
				}
				if(enemies[i].y <= -100 && !enemies[i].boss)
				{
					enemies[i].alive = false;
				}
				if(enemies[i].y > 120 && !enemies[i].boss)
				{
					enemies[i].alive = false;
				}
			}
		}

	}
	/**
	 * Adds a kumoImages sprite with chance 1 in 25 per frame, or 1 in 2 during the stage-clear
	 * quake. Stage 0 picks y 30 to 107 and image 1 below y 60; stages 1 and 2 pick y 0 to 29 and
	 * image 0 below 20; other stages add none.
	 */
	public void trySpawnEnemy()
	{
		if(randomInt(25) == 7 || quakeTimer > 0 && randomInt(2) == 0)
		{
			if(stage == 0)
			{
				int i = 30 + randomInt(78);
				if(i < 60)
				{
					addEnemyShot(120, i, 1);
				} else
				{
					addEnemyShot(120, i, 0);
				}
			} else
				if(stage == 1 || stage == 2)
				{
					int j = randomInt(30);
					if(j < 20)
					{
						addEnemyShot(120, j, 0);
					} else
					{
						addEnemyShot(120, j, 1);
					}
				}
		}
	}
	public void clearEnemyShots()
	{
		for(int i = 0; i < 6; i++)
		{
			enemyShots[i].alive = false;
		}

	}
	/**
	 * Slots 3 to 5 take image 0 and slots 0 to 2 image 1, so each image is capped at three and a
	 * full group drops the request.
	 */
	public void addEnemyShot(int x, int y, int type)
	{
		if(type == 0)
		{
			for(int slot = 3; slot < 6; slot++)
			{
				if(!enemyShots[slot].alive)
				{
					enemyShots[slot].alive = true;
					enemyShots[slot].x = x;
					enemyShots[slot].y = y;
					enemyShots[slot].image = type;
					return;
				}
			}

		} else
		{
			for(int slot = 0; slot < 3; slot++)
			{
				if(!enemyShots[slot].alive)
				{
					enemyShots[slot].alive = true;
					enemyShots[slot].x = x;
					enemyShots[slot].y = y;
					enemyShots[slot].image = type;
					return;
				}
			}
		}
	}
	/**
	 * Starts a three-frame explosion in the first free slot; drawHitEffects shows phase 2, 1, 0
	 * and frees it below 0. A full pool drops it.
	 */
	public void addHitEffect(int x, int y)
	{
		for(int slot = 0; slot < 6; slot++)
		{
			if(!hitEffects[slot].alive)
			{
				hitEffects[slot].alive = true;
				hitEffects[slot].x = x;
				hitEffects[slot].y = y;
				hitEffects[slot].phase = 2;
				break;
			}
		}

	}
	public void drawHitEffects(Graphics g)
	{
		for(int i = 0; i < 6; i++)
		{
			if(hitEffects[i].alive)
			{
				g.drawImage(explodeImages[hitEffects[i].phase], hitEffects[i].x, hitEffects[i].y, Graphics.TOP | Graphics.LEFT);
				hitEffects[i].phase--;
				if(hitEffects[i].phase < 0)
					hitEffects[i].alive = false;
			}
		}

	}
	/**
	 * Moves each sprite left, image 0 by 1 every frame and image 1 every second frame; during the
	 * quake both speed up, so at quakeTimer 20 they move 6 and 3. They are freed past x -50 and
	 * collide with nothing.
	 */
	public void drawEnemyShots(Graphics g)
	{
		for(int i = 0; i < 6; i++)
		{
			if(enemyShots[i].alive)
			{
				g.drawImage(kumoImages[enemyShots[i].image], enemyShots[i].x, enemyShots[i].y, Graphics.TOP | Graphics.LEFT);
				if(quakeTimer > 0)
				{
					if(enemyShots[i].image == 0)
					{
						enemyShots[i].x -= 1 + quakeTimer / 4;
					} else
					{
						enemyShots[i].x -= 1 + quakeTimer / 8;
					}
				} else
					if(enemyShots[i].image == 0)
					{
						enemyShots[i].x--;
					} else
						if((stateTimer % 2) == 0)
						{
							enemyShots[i].x--;
						}
				if(enemyShots[i].x <= -50)
				{
					enemyShots[i].alive = false;
				}
			}
		}

	}
	/**
	 * Each particle moves by its velocity plus phase, which grows by one per frame, so it falls
	 * ever faster; with vy 0 and phase 0 it drops 0, 1, 2, 3 pixels on successive frames. It is
	 * drawn on even phases only and freed at y 108.
	 */
	public void drawParticles(Graphics g)
	{
		for(int i = 0; i < 60; i++)
		{
			if(particles[i].alive)
			{
				particles[i].x += particles[i].width;
				particles[i].y += particles[i].height;
				particles[i].y += particles[i].phase;
				particles[i].phase++;
				if((particles[i].phase % 2) == 0)
				{
					g.drawImage(tamaImages[2], particles[i].x, particles[i].y, Graphics.TOP | Graphics.LEFT);
				}
				if(particles[i].y >= 108)
					particles[i].alive = false;
			}
		}

	}

	/**
	 * Moves and draws enemy bullets and tests each against a trimmed player box (15 in from the
	 * left, 5 from the right, 20 from the top, 10 from the bottom). A hit costs 10 health and
	 * restarts invulnTimer; at 0 health the player loses a life and all power-ups and walks back
	 * in, and with no lives left the game-over screen starts.
	 */
	public void drawSparks(Graphics g)
	{
		for(int i = 0; i < 10; i++)
		{
			if(sparks[i].alive)
			{
				g.drawImage(effectImages[0], sparks[i].x, sparks[i].y, Graphics.TOP | Graphics.LEFT);
				sparks[i].x += sparks[i].vx;
				sparks[i].y += sparks[i].vy;
				if(invulnTimer > 10 && (playerX + 15) <= (sparks[i].x + 16) && sparks[i].x <= ((playerX + playerImage.getWidth()) - 5) && (sparks[i].y + 16) >= (playerY + 20) && sparks[i].y <= ((playerY + playerImage.getHeight()) - 10))
				{
					sparks[i].alive = false;
					healthWidth -= 10;
					invulnTimer = 0;
					if(healthWidth <= 0)
					{
						addHitEffect(playerX + 3, playerY + 3);
						moveTimer = 0;
						stageIndex = 0;
						weaponType = 0;
						playerX = -32;
						playerY = 40;
						healthWidth = 80;
						lives--;
						shotLevel = 1;
						armorLevel = 0;
						if(lives <= 0)
						{
							screen = 2;
							playSound(4, 1);
						}
					}
					drawStatusBar(g, true);
				}
			}
			// Bullets leaving the 120 by 100 field are freed; free slots pass through these checks
			// unchanged.
			if(sparks[i].x <= 0)
				sparks[i].alive = false;
			if(sparks[i].x >= 120)
				sparks[i].alive = false;
			if(sparks[i].y <= 0)
				sparks[i].alive = false;
			if(sparks[i].y >= 100)
				sparks[i].alive = false;
		}

	}
	/**
	 * Body contact with a live enemy, sized by frame 0 of its image, against a player box trimmed
	 * 13 left, 5 right, 5 top and 10 bottom; it costs 20 health and is otherwise handled like a
	 * bullet hit.
	 */
	public void checkEnemyCollision(Graphics g)
	{
		for(int i = 0; i < 6; i++)
		{

			if(invulnTimer > 10 && enemies[i].alive && (playerX + 13) <= (enemies[i].x + stageImages[enemies[i].image][0].getWidth()) && (playerX + playerImage.getWidth()) - 5 >= enemies[i].x && (playerY + 5) <= (enemies[i].y + stageImages[enemies[i].image][0].getHeight()) && (playerY + playerImage.getHeight()) - 10 >= enemies[i].y)
			{
				healthWidth -= 20;
				invulnTimer = 0;
				if(healthWidth <= 0)
				{
					addHitEffect(playerX + 3, playerY + 3);
					weaponType = 0;
					moveTimer = 0;
					playerX = -32;
					playerY = 40;
					healthWidth = 80;
					lives--;
					stageIndex = 0;
					armorLevel = 0;
					shotLevel = 1;
					if(lives <= 0)
					{
						screen = 2;
						playSound(4, 1);
					}
				}
				drawStatusBar(g, true);
			}
		}

	}
	/**
	 * Runs when the stage-clear quake ends: after stage 4 it goes to the ending, otherwise it
	 * starts the next stage keeping score, lives and power-ups.
	 */
	public void nextStage()
	{
		if(stage < 5)
			stage++;
		if(stage == 5)
		{
			screen = 3;
			talkStep = 0;
		} else
		{
			resetGame(false, stage);
		}
	}
	/**
	 * Game-over panel; the message follows endingVariant, and keyPressed moves on to the score
	 * tally.
	 */
	public void drawGameOver(Graphics g)
	{

		g.setColor(0, 0, 0);
		g.fillRect(0, 0, 120, 108);
		g.setColor(255, 255, 255);
		if(lives > 0)
		{
			this.drawOutlinedText(g, "顺利毕业", viewWidth / 2, 15, true, false, 0, 0, 0);
		} else
		{
			this.drawOutlinedText(g, "游戏结束", viewWidth / 2, 15, true, false, 0, 0, 0);
		}

		String s = "";
		g.setColor(255, 255, 255);
		g.fillRect(0, 49, 120, 59);
		g.setColor(0, 0, 0);
		g.drawRect(0, 49, 120, 59);
		if(lives > 0)
		{
			s = "呵呵呵，对伊莎娜来说，真是小菜一碟!";
			g.drawImage(faceImages[2], 4, 52, Graphics.TOP | Graphics.LEFT);
		} else
		{
			if(endingVariant == 1)
			{
				s = "要不是太阳黑子异常活动，导致今天运气不佳";
			} else
			{
				s = "高贵的伊莎娜才不会失败呢...";
			}

			g.drawImage(faceImages[0], 4, 52, Graphics.TOP | Graphics.LEFT);
		}
		drawWrappedText(g, font, s, 32, 50, viewWidth - 34);
		drawWrappedText(g, font, s, 32+1, 50, viewWidth - 34);
		if((stateTimer % 2) == 0)
			g.drawImage(buttonImage,  110, 90 + font.getHeight(), Graphics.TOP | Graphics.LEFT);

	}
	/**
	 * Ending: talkStep 0 to 3 shows dialogue with the player bobbing; talkStep 4 flies the player
	 * right and up by amounts growing with stateTimer squared, so frame 20 adds 100 to x and takes
	 * 50 from y, until x reaches 5000 and the score tally starts.
	 */
	public void drawEnding(Graphics g)
	{
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, 120, 108);
		g.setColor(255, 255, 255);
		String s = "";
		if(talkStep == 0)
		{
			// Pins the player's x while the first line shows.
			playerX = 10;
			s = "终于通过毕业考验了";
		} else
			if(talkStep == 1)
			{
				s = "不知道蕾莉卡她們有沒有被当掉?呵呵呵!";
			} else
				if(talkStep == 2)
				{
					s = "哎呀！差点忘了,今天要去彩绘指甲呢!";
				} else
					if(talkStep == 3)
					{
						s = "高贵的伊莎娜不可以只有平凡的指甲呀...";
					} else
						if(talkStep == 4)
						{
							playerX += stateTimer * stateTimer / 4;
							playerY -= stateTimer * stateTimer / 8;
							addParticle(playerX, playerY + 25, 2, 0);
							addParticle(playerX, playerY + 25, -2, 0);
							drawParticles(g);
							if(playerX >= 5000)
							{
								stateTimer = 0;
								screen = 30;
							}
						}
		g.drawImage(playerImage, playerX, playerY, Graphics.TOP | Graphics.LEFT);
		if(talkStep < 4)
		{
			// Bobs around y 24 by half the table offset.
			playerY = 24 + (waveTable[stateTimer % 20] - 8) / 2;
			g.setColor(255, 255, 255);
			g.fillRect(0, 49, 120, 59);
			g.setColor(0, 0, 0);
			g.drawRect(0, 49, 120, 59);
			if(talkStep < 2)
				g.drawImage(faceImages[2], 4, 52, Graphics.TOP | Graphics.LEFT);
			else
				g.drawImage(faceImages[1], 4, 52, Graphics.TOP | Graphics.LEFT);
			drawWrappedText(g, font, s, 32, 50, viewWidth - 34);
			drawWrappedText(g, font, s, 32+1, 50, viewWidth - 34);
			if((stateTimer % 2) == 0)
				g.drawImage(buttonImage,  110, 90 + font.getHeight(), Graphics.TOP | Graphics.LEFT);
		}
	}
	/**
	 * One frame of play: clouds, then either the full update (enemies, item, hits, spawns, shots,
	 * collisions, bullets) or, during the quake, only particles; then the player, the stage clock,
	 * score and status bar. spawnWave runs before updateShots, so new enemies can be hit the same
	 * frame. Any exception is swallowed, so one failed frame does not stop the loop.
	 */
	public void drawPlaying(Graphics g)
	{
		try {
			trySpawnEnemy();
			drawEnemyShots(g);
			if(quakeTimer <= 0)
			{
				updateEnemies(g);
				updateItem(g);
				drawEnemies(g);
				drawHitEffects(g);
				spawnWave();
				updateShots(g);

				checkEnemyCollision(g);
				drawSparks(g);
			} else
			{
				drawParticles(g);
			}
			idleTimer++;
			g.setColor(0, 255, 0);

			updatePlayer(g);

			// The clock stops at 1126 and opens the boss dialogue with the boss tune; the dialogue
			// resumes play at 1159, so the values between are skipped and the next spawn step is
			// 1160, the last script entry (1160 / 40 = 29).
			if(stageClock < 1126 || stageClock >= 1159)
			{
				stageClock++;
			} else
				if(stageClock == 1126)
				{
					screen = 9;
					stateTimer = 1;
					playSound(3, 0);
				}
			drawNumber(g, 110, 2, score, false);
			if(stateTimer == 0)
			{
				drawStatusBar(g, true);
			} else
			{
				drawStatusBar(g, false);
			}
			// The quake counts from 1 to 59, about 58 frames, before the next stage.
			if(quakeTimer == 59)
			{
				quakeTimer = 0;
				nextStage();
			} else
				if(quakeTimer >= 1)
				{
					quakeTimer++;
				}
		} catch (Throwable e) {}
	}

	/**
	 * Moves, draws and tests each shot against every live enemy with a box widened by the shot's
	 * damage margin to the left and height margin upward. Types 1 and 2 pass through enemies and
	 * others end on their first hit. Some kinds ignore damage, killed enemies may drop an item and
	 * add score, and a boss kill clears the field and starts the quake.
	 */
	public void updateShots(Graphics g)
	{
			for(int i = 0; i < 6; i++)
			{
				if(!shots[i].active)
				{
					continue;
				}

				if(shots[i].type != 1)
				{
					shots[i].x += shots[i].vx;
					shots[i].y += shots[i].vy;
				} else
				{
					// Type 1 circles in front of the player instead of flying: x is playerX + 25 +
					// 4i at age 0, playerX + 29 + 4i at age 10 and back by age 20, when it ends,
					// plus up to 2 pixels of jitter; slot index i spreads the four shots.
					shots[i].x = (playerX - ((shots[i].age - 10) * (shots[i].age - 10)) / 25 + 30 + i * 4 + randomInt(3)) - 1;
					shots[i].y = (playerY + 2 + randomInt(3)) - 1;
					if(shots[i].age >= 20)
					{
						shots[i].active = false;
					}
				}
				if(shots[i].type == 2)
				{
					g.setColor(255, 255, 255);
					// Type 2 is a white beam whose drawn width grows with its x and age.
					g.fillRect(shots[i].x, shots[i].y, shots[i].x +1+ shots[i].age, 2);
				} else
				{
					g.drawImage(tamaImages[shots[i].frame], shots[i].x + 1, shots[i].y - 4, Graphics.TOP | Graphics.LEFT);
				}
				for(int j = 0; j < 6; j++)
				{
					if(!enemies[j].alive || (shots[i].x) < (enemies[j].x - 4 + enemies[j].offsetX - shots[i].damage) ||  (shots[i].x) > (enemies[j].x + enemies[j].offsetX + enemies[j].width) || ((shots[i].y) < (enemies[j].y + enemies[j].offsetY - shots[i].height)||  (shots[i].y) > (enemies[j].y + enemies[j].offsetY + enemies[j].height)))
					{
						continue;
					}
					// Kind 19 parts take damage only while showing image 6.
					if(enemies[j].kind == 19)
					{
						if(enemies[j].image == 6)
						{
							enemies[j].hp -= shots[i].power;
							if(enemies[j].hitFlash <= 0)
							{
								enemies[j].hitFlash = 4;
							}
						}
					} else
						if(enemies[j].kind != 38 && enemies[j].kind != 45 && enemies[j].kind != 50 && (enemies[j].kind != 49 || enemies[0].image != 7 || !enemies[0].alive) && (enemies[j].kind != 33 || enemies[j].state != 0))
						{
							// Kinds 38, 45 and 50 never take damage, kind 49 is shielded while
							// slot 0 is alive with image 7, and kind 33 while its state is 0.
							enemies[j].hp -= shots[i].power;
							if(enemies[j].hitFlash <= 0)
							{
								enemies[j].hitFlash = 4;
								if(enemies[j].kind == 49)
								{
									enemies[0].hitFlash = 4;
								}
							}
						}
					idleTimer = 0;
					if(shots[i].type != 1 && shots[i].type != 2)
					{
						shots[i].active = false;
					}
					if(enemies[j].hp > 0)
					{
						continue;
					}
					enemies[j].alive = false;
					// shotTimer 1 marks an item carrier: 1 in 20 drops a type 5 item, otherwise a
					// random type 0 to 4.
					if(enemies[j].shotTimer == 1)
					{
						if(randomInt(20) == 0)
						{
							spawnItem(enemies[j].x, enemies[j].y, 5);
						} else
						{
							spawnItem(enemies[j].x, enemies[j].y, randomInt(5));
						}
					}
					score += enemies[j].scoreValue;
					drawStatusBar(g, true);
					addHitEffect(enemies[j].x - 4, enemies[j].y - 5);
					// Only bosses go on to end the stage.
					if(!enemies[j].boss)
					{
						continue;
					}
					clearAllEnemies();
					quakeTimer = 1;
					for(int k = 30; k >= 0; k--)
					{
						addParticle(enemies[j].x + randomInt(20), enemies[j].y + randomInt(20), randomInt(20) - 10, randomInt(20) - 10);
					}

					playSound(1, 0);
				}

				// Shots leaving past x 120, past x -20 or below y 100 are freed.
				if(shots[i].x >= 120)
				{
					shots[i].active = false;
				}
				if(shots[i].x <= -20)
				{
					shots[i].active = false;
				}
				if(shots[i].y >= 100)
				{
					shots[i].active = false;
				}
				shots[i].age++;
			}

	}
	/**
	 * Reloads all 11 rows for stage. Names are e + stage + row, with _01 and _02 suffixes on the
	 * two-frame rows (stage 0 rows 0 to 2, stage 1 row 2, stage 2 row 1), the rows drawEnemies
	 * animates; other rows load the same file into both columns. So stage 1 row 2 frame 1 is
	 * e12_02 and stage 3 row 9 is e39; stage 4 replaces row 10 frame 0 with e60, and the
	 * background is h0 + stage.
	 */
	public final synchronized void loadStageImages()
	{
		// Each old reference is nulled before its replacement loads, so the old image can be
		// collected before the new one is created.
		System.gc();
		for(int i = 0; i < 11; i++)
		{
			for(int j = 0; j < 2; j++)
			{
				if(stageImages[i][j] != null)
				{
					stageImages[i][j] = null;
				}
				if(stage == 0)
				{
					switch(i)
					{
					default:
						break;

					case 0: // '\0'
					case 1: // '\001'
					case 2: // '\002'
						stageImages[i][j] = loadImage((new StringBuffer()).append("e").append(stage).append("").append(i).append("_0").append(j + 1).toString());
						break;

					case 3: // '\003'
					case 4: // '\004'
					case 5: // '\005'
					case 6: // '\006'
					case 7: // '\007'
					case 8: // '\b'
					case 9: // '\t'
					case 10: // '\n'
						stageImages[i][j] = loadImage((new StringBuffer()).append("e").append(stage).append("").append(i).toString());
						break;
					}
				} else
					if(stage == 1)
					{
						if(i == 2)
						{
							stageImages[i][j] = loadImage((new StringBuffer()).append("e").append(stage).append("").append(i).append("_0").append(j + 1).toString());
						} else
						{
							stageImages[i][j] = loadImage((new StringBuffer()).append("e").append(stage).append("").append(i).toString());
						}
					} else
						if(stage == 2)
						{
							if(i == 1)
							{
								stageImages[i][j] = loadImage((new StringBuffer()).append("e").append(stage).append("").append(i).append("_0").append(j + 1).toString());
							} else
							{
								stageImages[i][j] = loadImage((new StringBuffer()).append("e").append(stage).append("").append(i).toString());
							}
						} else
						{
							stageImages[i][j] = loadImage((new StringBuffer()).append("e").append(stage).append("").append(i).toString());
						}
			}

		}

		if(stage == 4)
		{
			stageImages[10][0] = loadImage((new StringBuffer()).append("e60").toString());
		}
		if(stageBackground[0] != null)
			stageBackground[0] = null;
		stageBackground[0] = loadImage((new StringBuffer()).append("h0").append(stage).toString());
	}
	/**
	 * Fires a bullet from enemy enemyIndex's position plus the offset into the first free slot;
	 * with all ten busy nothing is fired.
	 */
	public final void addSpark(int color, int size, int vx, int vy, int offsetX, int offsetY, int life, int enemyIndex)
	{
		for(int slot = 0; slot < 10; slot++)
		{
			if(sparks[slot].alive)
			{
				continue;
			}
			sparks[slot].alive = true;
			sparks[slot].x = enemies[enemyIndex].x + offsetX;
			sparks[slot].y = enemies[enemyIndex].y + offsetY;
			sparks[slot].vx = vx;
			sparks[slot].vy = vy;
			sparks[slot].life = life;
			sparks[slot].color = color;
			sparks[slot].size = size;
			sparks[slot].age = 0;
			break;
		}

	}
	/**
	 * Every 40 frames before 1200, reads the stage's entry stageClock / 40 and runs its tens
	 * digit, then its ones digit, as spawn codes: 1 to 4 add that stage's groups, 9 the boss, and
	 * -1 clears the field. An entry of -1 gives ones digit -1 and tens digit 0, so it only clears;
	 * an entry of 23 spawns group 2 then group 3; 0 spawns nothing.
	 */
	public void spawnWave()
	{
		try
		{

			byte digits[] = new byte[2];
			if(stageClock < 1200 && stageClock % 40 == 0)
			{
				// each script entry holds up to two spawn codes: ones digit and tens digit
				for(short digit = 1; digit >= 0; digit--)
				{
					digits[0] = (byte)(spawnScript[stage][stageClock / 40] % 10);
					digits[1] = (byte)(spawnScript[stage][stageClock / 40] / 10);

					// Clearing happens before the switch, and no case matches -1, so that code
					// only clears.
					if(digits[digit] == -1)
					{
						clearAllEnemies();
					}
					switch(stage)
					{
					case 0: // '\0'
						switch(digits[digit])
						{
						case 1: // '\001'
							// addEnemy takes x, y, kind, image row, vx, hp, phase, shotTimer (1
							// drops an item), score and the boss flag.
							addEnemy(110, randomInt(40), 0, 0, 0, 3, 1, 0, 20, false);
							break;

						case 2: // '\002'
							addEnemy(110, randomInt(40), 1, 1, 1, 1, 0, 0, 20, false);
							addEnemy(150, randomInt(40), 1, 1, 1, 1, 0, 0, 20, false);
							break;

						case 3: // '\003'
							addEnemy(100, 98, 2, 2, 1, 3, 0, 1, 20, false);
							break;

						case 4: // '\004'
							addEnemy(130, randomInt(40), 3, 1, 1, 1, 0, 0, 20, false);
							addEnemy(170, randomInt(40), 3, 1, 1, 1, 0, 0, 20, false);
							break;

						case 9: // '\t'
							addEnemy(130, 30, 9, 9, 0, 50, 0, 0, 1000, true);
							break;
						}
						break;

					case 1: // '\001'
						switch(digits[digit])
						{
						case 1: // '\001'
							addEnemy(110, 20, 10, 0, 0, 2, 0, 0, 20, false);
							break;

						case 2: // '\002'
							addEnemy(110, 108, 11, 1, 1, 2, 0, 0, 20, false);
							break;

						case 3: // '\003'
							addEnemy(130, 80, 12, 3, 0, 2, 0, 0, 100, false);
							break;

						case 4: // '\004'
							addEnemy(130, 50, 13, 2, 1, 2, 0, 1, 20, false);
							addEnemy(170, 50, 13, 2, 1, 2, 0, 1, 20, false);
							break;

						case 9: // '\t'
							// Five parts at once; on an empty pool they take slots 0 to 4 in this
							// order, putting the 25 hp part in slot 2, whose image updateEnemies
							// switches between 6 and 7 and which updateShots damages only on image
							// 6.
							addEnemy(170, 70, 19, 7, 1, 9999, 0, 0, 0, true);
							addEnemy(155, 70, 19, 7, 1, 9999, 0, 0, 0, true);
							addEnemy(140, 70, 19, 7, 1, 25, 0, 0, 3000, true);
							addEnemy(125, 70, 19, 7, 1, 9999, 0, 0, 0, true);
							addEnemy(110, 70, 19, 9, 1, 9999, 0, 0, 0, true);
							break;
						}
						break;

					case 2: // '\002'
						switch(digits[digit])
						{
						case 1: // '\001'
							addEnemy(110, 40, 20, 0, 0, 2, 1, 1, 20, false);
							break;

						case 2: // '\002'
							addEnemy(110, randomInt(15), 21, 1, 1, 2, 0, 0, 20, false);
							addEnemy(130, randomInt(25), 21, 1, 1, 2, 0, 0, 20, false);
							addEnemy(150, randomInt(45), 21, 1, 1, 2, 0, 0, 20, false);
							break;

						case 3: // '\003'
							addEnemy(130, 40, 22, 2, 1, 2, 0, 1, 20, false);
							break;

						case 4: // '\004'
							addEnemy(0, 86, 24, 1, 1, 2, 0, 0, 20, false);
							break;

						case 9: // '\t'
							addEnemy(130, 30, 29, 9, 0, 60, 0, 0, 1000, true);
							break;
						}
						break;

					case 3: // '\003'
						switch(digits[digit])
						{
						case 1: // '\001'
							addEnemy(110, 40, 30, 0, 0, 2, 1, 1, 20, false);
							break;

						case 2: // '\002'
							addEnemy(110, 10, 31, 1, 1, 1, 0, 0, 20, false);
							addEnemy(130, 30, 31, 1, 1, 1, 0, 0, 20, false);
							addEnemy(150, 50, 31, 1, 1, 1, 0, 0, 20, false);
							break;

						case 3: // '\003'
							addEnemy(130, 40, 32, 2, 1, 2, 0, 0, 30, false);
							addEnemy(150, 40, 32, 2, 1, 2, 0, 0, 30, false);
							break;

						case 4: // '\004'
							addEnemy(100, 40, 33, 2, 1, 8, 0, 0, 50, false);
							break;

						case 9: // '\t'
							addEnemy(110, 40, 38, 3, 0, 80, 0, 0, 1000, false);
							addEnemy(125, 0, 39, 9, 0, 50, 0, 0, 1000, true);
							break;
						}
						break;

					case 4: // '\004'
						switch(digits[digit])
						{
						case 1: // '\001'
							addEnemy(110, 40, 40, 0, 0, 2, 1, 0, 20, false);
							break;

						case 2: // '\002'
							addEnemy(110, 60, 41, 1, 1, 1, 0, 0, 20, false);
							addEnemy(130, 60, 41, 1, 1, 3, 0, 0, 20, false);
							addEnemy(150, 60, 41, 1, 1, 2, 0, 0, 20, false);
							break;

						case 3: // '\003'
							addEnemy(130, 40, 42, 2, 1, 2, 0, 1, 20, false);
							break;

						case 4: // '\004'
							addEnemy(110, 10, 43, 0, 0, 2, 1, 0, 20, false);
							break;

						case 9: // '\t'
							// Stage 4 finale: a kind 45 and a kind 50 enemy, both immune to shots,
							// and the kind 49 boss.
							addEnemy(115, 4, 45, 6, 0, 1000, 0, 0, 3000, false);
							addEnemy(110, 53, 50, 3, 0, 1000, 0, 0, 3000, false);
							addEnemy(122, 9, 49, 9, 0, 200, 0, 0, 3000, true);
							break;
						}
						break;

					default:
						break;
					}
				}
			}
		}
		catch(Throwable e) {}
	}
	/**
	 * Kills every live enemy with an explosion and frees all enemy bullets; kumoImages sprites and
	 * particles stay.
	 */
	public void clearAllEnemies()
	{
		for(int i = 0; i < 6; i++)
		{
			if(enemies[i].alive)
			{
				enemies[i].alive = false;
				addHitEffect(enemies[i].x, enemies[i].y);
			}
		}

		for(int j = 0; j < 10; j++)
		{
			sparks[j].alive = false;
		}

	}
	/**
	 * Stores vx and vy in width and height and starts phase at 0 or 1 at random, which offsets the
	 * every-other-frame blink; a full pool drops it.
	 */
	public void addParticle(int x, int y, int vx, int vy)
	{
		for(int slot = 0; slot < 60; slot++)
		{
			if(particles[slot].alive)
			{
				continue;
			}
			particles[slot].alive = true;
			particles[slot].x = x;
			particles[slot].y = y;
			particles[slot].phase = 0;
			particles[slot].width = vx;
			particles[slot].height = vy;
			particles[slot].phase = randomInt(2);
			break;
		}

	}
	public void clearParticles()
	{
		for(int i = 0; i < 60; i++)
		{
			particles[i].alive = false;
		}

	}
	/**
	 * Draws the background four times 40 pixels apart, shifted left by scrollX % 40 with anchor
	 * TOP | LEFT, so the pattern repeats every 40 pixels of scroll; during the quake it scrolls 1
	 * + quakeTimer / 4 per frame instead of 1.
	 */
	public void drawScrollingBg(Graphics g)
	{
		for(int i = 3; i >= 0; i--)
		{
			try
			{
				g.drawImage(stageBackground[0], 40 * i - (scrollX % 40), 0, Graphics.TOP | Graphics.LEFT);
			} catch(Throwable e) {}
		}

		if(quakeTimer > 0)
		{
			scrollX += 1 + quakeTimer / 4;
		} else
		{
			scrollX++;
		}
	}
	/**
	 * Moves and draws the player. During the quake it first eases the player to its start spot,
	 * then from quakeTimer 30 launches it right and up by (q - 30)^2 / 4 and / 8 with two exhaust
	 * particles, so at 40 it moves 25 right and 12 up. Otherwise it walks in for 10 frames, then
	 * follows the arrow keys at 4 to 7 pixels per frame by armorLevel.
	 */
	public void updatePlayer(Graphics g)
	{
		invulnTimer++;
		moveTimer++;
		if(quakeTimer > 0)
		{
			if(quakeTimer < 30)
			{
				// Steps of 2 with a two-value dead zone settle x at 9 or 10 and y at 39 or 40.
				if(playerX > 10)
					playerX -= 2;
				if(playerX < 9)
					playerX += 2;
				if(playerY > 40)
					playerY -= 2;
				if(playerY < 39)
					playerY += 2;
			} else
			{
				playerX += ((quakeTimer - 30) * (quakeTimer - 30)) / 4;
				playerY -= ((quakeTimer - 30) * (quakeTimer - 30)) / 8;
				addParticle(playerX, playerY + 25, 2, 0);
				addParticle(playerX, playerY + 25, -2, 0);
			}
		} else
			if(moveTimer < 10)
			{
				playerX += 4;
			} else
			{
				switch(armorLevel)
				{
				case 0: // '\0'
					// Bounds are checked before the step, so a step can pass them: at speed 7 from
					// x 84 the player reaches 91.
					if(keyRight && playerX < 85)
					{
						playerX += 4;
					}
					if(keyLeft && playerX > 0)
					{
						playerX -= 4;
					}
					if(keyUp && playerY > 5)
					{
						playerY -= 4;
					}
					if(keyDown && playerY < 55)
					{
						playerY += 4;
					}
					break;

				case 1: // '\001'
					if(keyRight && playerX < 85)
					{
						playerX += 5;
					}
					if(keyLeft && playerX > 0)
					{
						playerX -= 5;
					}
					if(keyUp && playerY > 5)
					{
						playerY -= 5;
					}
					if(keyDown && playerY < 55)
					{
						playerY += 5;
					}
					break;

				case 2: // '\002'
					if(keyRight && playerX < 85)
					{
						playerX += 6;
					}
					if(keyLeft && playerX > 0)
					{
						playerX -= 6;
					}
					if(keyUp && playerY > 5)
					{
						playerY -= 6;
					}
					if(keyDown && playerY < 55)
					{
						playerY += 6;
					}
					break;

				case 3: // '\003'
					if(keyRight && playerX < 85)
					{
						playerX += 7;
					}
					if(keyLeft && playerX > 0)
					{
						playerX -= 7;
					}
					if(keyUp && playerY > 5)
					{
						playerY -= 7;
					}
					if(keyDown && playerY < 55)
					{
						playerY += 7;
					}
					break;

				default:
					break;
				}

			}
		// Drawn every frame once invulnTimer passes 10 and on even frames before, giving the hurt
		// flicker.
		if((invulnTimer <= 10 && (invulnTimer % 2) == 0) || invulnTimer > 10)
		{
			// The weapon sprite sits 21 pixels right of the player.
			g.drawImage(shotImages[weaponType], playerX + 21, playerY, Graphics.TOP | Graphics.LEFT);
			g.drawImage(playerImage, playerX, playerY, Graphics.TOP | Graphics.LEFT);
		}
	}
	/**
	 * Fires the current weapon while fewer than four main shots (types below 10) are alive. Weapon
	 * 0 is one shot moving 6 per frame from 25 right and 5 below the player; weapon 1 requests
	 * four circling type 1 shots; weapons 2 and 3 request types that addShot limits further.
	 */
	public void fireShot()
	{
		if(countShots(0) < 4)
		{
			switch(weaponType)
			{
			case 0: // '\0'
				addShot(0, 0, 6, 0, 25, 5, 1);
				break;

			case 1: // '\001'
				addShot(1, 1, 6, 0, 25, 0, 1);
				addShot(1, 1, 6, 0, 25, 0, 1);
				addShot(1, 1, 6, 0, 25, 0, 1);
				addShot(1, 1, 6, 0, 25, 0, 1);
				break;

			case 2: // '\002'
				addShot(2, 2, 6, 0, 25, 2, 1);
				break;

			case 3: // '\003'
				addShot(3, 3, 6, 0, 25, 2, 1);
				break;

			default:
				break;
			}
		}
	}
	// group 0 counts main shots (type < 10), anything else counts secondary ones
	public int countShots(int group)
	{
		int count = 0;
		for(int slot = 0; slot < 6; slot++)
		{
			if(group == 0)
			{
				if(shots[slot].active && shots[slot].type < 10)
				{
					count++;
				}
			} else
				if(shots[slot].active && shots[slot].type >= 10)
				{
					count++;
				}
		}

		return count;
	}
	/**
	 * Drops a secondary shot (1 right and 6 down per frame, from 25 right and 10 below the player)
	 * while fewer than shotLevel are alive; stageIndex picks type 10 or 11, which share motion and
	 * sprite frame 4.
	 */
	public void fireSecondary()
	{
		if(countShots(1) < shotLevel)
		{
			switch(stageIndex)
			{
			case 0: // '\0'
				addShot(10, 4, 1, 6, 25, 10, 1);
				break;

			case 1: // '\001'
				addShot(11, 4, 1, 6, 25, 10, 1);
				break;

			default:
				break;
			}
		}
	}
	/**
	 * Slides the item left 2 per frame and frees it past x -16. On touch, sized by the player
	 * image and itemImages[0], it gives 50 points plus its effect: type 0 speed, 1 to 3 the
	 * weapon, 4 shotLevel and secondary type 11, 5 a life. A capped stat gives 450 more instead,
	 * so a speed item at armorLevel 3 leaves it at 3 and scores 500.
	 */
	public void updateItem(Graphics g)
	{
		if(itemActive)
		{
			itemX -= 2;
			if(itemX < -16)
				itemActive = false;
			g.drawImage(itemImages[itemType], itemX, itemY, Graphics.TOP | Graphics.LEFT);
			if(itemActive && playerX + playerImage.getWidth() >= itemX && playerX <= itemX + itemImages[0].getWidth() && playerY + playerImage.getHeight() >= itemY && playerY <= itemY + itemImages[0].getHeight())
			{
				itemActive = false;
				score += 50;
				if(itemType == 0)
				{
					armorLevel++;
					if(armorLevel >= 4)
					{
						armorLevel = 3;
						score += 450;
					}
				}
				if(itemType == 4)
				{
					shotLevel++;
					if(shotLevel >= 3)
					{
						shotLevel = 2;
						score += 450;
					}
				}
				if(itemType == 5)
				{
					lives++;
					if(lives >= 11)
					{
						lives = 10;
						score += 450;
					}
				}
				switch(itemType)
				{
				case 1: // '\001'
					weaponType = 1;
					break;

				case 2: // '\002'
					weaponType = 2;
					break;

				case 3: // '\003'
					weaponType = 3;
					break;

				case 4: // '\004'
					stageIndex = 1;
					break;

				default:
					break;
				}
				drawStatusBar(g, true);
			}
		}
	}
	/**
	 * Replaces any item already on screen.
	 */
	public void spawnItem(int x, int y, int type)
	{
		itemActive = true;
		itemX = x;
		itemY = y;
		itemType = type;
	}
	/**
	 * Fills the lowest free slot and sizes its hitbox from frame 0 of the image row; with all six
	 * slots busy the enemy is dropped. Stage 3 image 9 gets a 14 by 12 box at (25, 39) inside its
	 * sprite.
	 */
	public void addEnemy(int x, int y, int kind, int image, int vx, int hp, int phase, int shotTimer, int scoreValue, boolean boss)
	{
		for(int slot = 0; slot < 6; slot++)
		{
			if(enemies[slot].alive)
			{
				continue;
			}
			enemies[slot].alive = true;
			enemies[slot].x = x;
			enemies[slot].y = y;
			enemies[slot].kind = kind;
			enemies[slot].image = image;
			enemies[slot].hp = hp;
			enemies[slot].vx = vx;
			enemies[slot].phase = phase;
			enemies[slot].shotTimer = shotTimer;
			enemies[slot].scoreValue = scoreValue;
			enemies[slot].boss = boss;
			enemies[slot].state = 0;
			enemies[slot].hitFlash = 0;
			enemies[slot].offsetY = 0;
			enemies[slot].offsetX = 0;
			enemies[slot].width = stageImages[image][0].getWidth();
			enemies[slot].height = stageImages[image][0].getHeight();
			if(stage == 3 && image == 9)
			{
				enemies[slot].offsetY = 39;
				enemies[slot].offsetX = 25;
				enemies[slot].width = 14;
				enemies[slot].height = 12;
			}
			break;
		}

	}
	/**
	 * Fills the lowest free slot at the player position plus the offset. Types 2 and 3 count live
	 * type 2 or 3 shots: type 2 needs none alive and type 3 allows one, so at most two type 3
	 * shots exist. The switch sets the reach margins updateShots reads: type 2 reaches 40 further
	 * left, type 3 16 higher.
	 */
	public void addShot(int type, int frame, int vx, int vy, int offsetX, int offsetY, int power)
	{
		int count = 0;
		if(type == 2 || type == 3)
		{
			for(int slot = 0; slot < 6; slot++)
			{
				if(shots[slot].active && (shots[slot].type == 2 || shots[slot].type == 3))
				{
					count++;
				}
			}

		}
		if(count <= 0 || (type == 3 && count <= 1))
		{
			for(int slot = 0; slot < 6; slot++)
			{
				if(shots[slot].active)
				{
					continue;
				}
				shots[slot].active = true;
				shots[slot].x = playerX + offsetX;
				shots[slot].y = playerY + offsetY;
				shots[slot].vx = vx;
				shots[slot].vy = vy;
				shots[slot].power = power;
				shots[slot].type = type;
				shots[slot].frame = frame;
				shots[slot].age = 0;
				switch(type)
				{
				case 0: // '\0'
					shots[slot].damage = 0;
					shots[slot].height = 0;
					break;

				case 1: // '\001'
					shots[slot].damage = 0;
					shots[slot].height = 0;
					break;

				case 2: // '\002'
					shots[slot].damage = 40;
					shots[slot].height = 0;
					break;

				case 3: // '\003'
					shots[slot].damage = 0;
					shots[slot].height = 16;
					break;

				case 4: // '\004'
					shots[slot].damage = 0;
					shots[slot].height = 0;
					break;

				default:
					break;
				}
				break;
			}

		}
	}
	/**
	 * Steps each live enemy by its kind, then advances its phase, the frame clock of every
	 * pattern. Patterns that loop set phase back to 19, which the closing increment turns into 20.
	 */
	public void updateEnemies(Graphics g)
	{
		for(int i = 0; i < 6; i++)
		{
			if(!enemies[i].alive)
			{
				continue;
			}
			switch(enemies[i].kind)
			{
			default:
				break;

			case 0: // '\0'
				enemies[i].x -= 2;
				break;

			case 1: // '\001'
				enemies[i].x -= 2;
				// Fires only right of x 80 and from stageClock 600 on.
				if(randomInt(30) == 0 && enemies[i].x > 80 && stageClock >= 600)
				{
					addSpark(0, 0, -6, 0, -8, 0, 1, i);
				}
				break;

			case 2: // '\002'
				// Rises 3 per frame for 20 frames, waits 10 frames firing once at phase 25, then
				// dashes left at 6.
				if(enemies[i].phase < 20)
				{
					enemies[i].y -= 3;
				} else
					if(enemies[i].phase >= 20 && enemies[i].phase < 30)
					{
						if(enemies[i].phase == 25)
						{
							addSpark(0, 0, -6, -randomInt(4), -8, 0, 1, i);
						}
					} else
					{
						enemies[i].x -= 6;
					}
				break;

			case 3: // '\003'
				enemies[i].x -= 2;
				break;

			case 9: // '\t'
				// Boss cycle: enters for 20 frames, tracks the player's y for 30 firing a pair
				// every 10, advances 80 pixels (20 frames at 4), holds 20, retreats 80, and at 110
				// loops to tracking.
				if(enemies[i].phase < 20)
				{
					enemies[i].x -= 2;
				} else
					if(enemies[i].phase >= 20 && enemies[i].phase <= 49)
					{
						if(playerY > enemies[i].y)
							enemies[i].y++;
						if(playerY < enemies[i].y)
							enemies[i].y--;
						if(enemies[i].phase % 10 == 0)
						{
							addSpark(0, 0, -4, 0, -4, 16, 1, i);
							addSpark(0, 0, -4, 0, -4, 20, 1, i);
						}
					} else
						if(enemies[i].phase >= 50 && enemies[i].phase <= 69)
						{
							enemies[i].x -= 4;
						} else
							if(enemies[i].phase >= 70 && enemies[i].phase <= 89)
							{
								break;
							}

							else
								if(enemies[i].phase >= 90 && enemies[i].phase <= 109)
								{
									enemies[i].x += 4;
								} else
									if(enemies[i].phase >= 110)
									{
										enemies[i].phase = 19;
									}
				break;

			case 10: // '\n'
				enemies[i].x -= 3;
				enemies[i].y += (waveTable[enemies[i].phase % 20] - 8) / 4;
				break;

			case 11: // '\013'
				// Climbs 6 per frame until it is above the player, then flies left.
				if(enemies[i].state == 0)
				{
					enemies[i].y -= 6;
					if(playerY > enemies[i].y)
						enemies[i].state = 1;
				} else
				{
					enemies[i].x -= 3;
				}
				break;

			case 12: // '\f'
				enemies[i].x -= 1;
				// Picks image 3, 4 or 5 by whether the player is left of, under or right of its
				// centre, measured with image 3's width, and fires a bullet aimed that way.
				if(enemies[i].x + (stageImages[3][0].getWidth() - 4) / 2 - 16 > playerX)
				{
					enemies[i].image = 3;
					if(randomInt(30) == 0)
					{
						addSpark(0, 0, -3, -3, -4, -2, 1, i);
					}
				} else
					if(enemies[i].x + (stageImages[3][0].getWidth() - 4) / 2 - 24 < playerX && enemies[i].x + (stageImages[3][0].getWidth() - 4) / 2 + 24 > playerX + playerImage.getWidth())
					{
						enemies[i].image = 4;
						if(randomInt(20) == 0)
						{
							addSpark(0, 0, -1, -3, 5, -4, 1, i);
						}
					} else
						if(enemies[i].x + (stageImages[3][0].getWidth() - 4) / 2 + 16 < playerX + playerImage.getWidth())
						{
							enemies[i].image = 5;
							if(randomInt(30) == 0)
							{
								addSpark(0, 0, 3, -3, 14, -2, 1, i);
							}
						}
				break;

			case 13: // '\r'
				enemies[i].x -= 2;
				enemies[i].y += (waveTable[enemies[i].phase % 20] - 8) / 2;
				break;

			case 19: // '\023'
				if(enemies[i].state == 0)
				{
					// Switches on the slot index, not the kind, so each of the five parts follows
					// its own path; state 0 moves the group left and state 1 back right. Every 30
					// frames phase restarts, and a part past x -50 (or past 110 in state 1) flips
					// all five states.
					switch(i)
					{
					default:
						break;

					case 0: // '\0'
						if(enemies[i].phase < 10)
							enemies[i].x -= 3;
						break;

					case 1: // '\001'
						if(enemies[i].phase < 10)
						{
							enemies[i].y -= 3;
							enemies[i].x -= 2;
						} else
							if(enemies[i].phase >= 10 && enemies[i].phase < 20)
							{
								enemies[i].y += 3;
								enemies[i].x -= 1;
							}
						break;

					case 2: // '\002'
						if(enemies[i].phase < 10)
						{
							enemies[i].y -= 6;
							if(enemies[i].phase % 2 == 0)
								enemies[i].x -= 2;
							else
								enemies[i].x -= 1;
						} else
							if(enemies[i].phase >= 10 && enemies[i].phase < 20)
							{
								enemies[i].y += 6;
								if(enemies[i].phase % 2 == 0)
									enemies[i].x -= 2;
								else
									enemies[i].x -= 1;
							}
						break;

					case 3: // '\003'
						if(enemies[i].phase < 10)
						{
							enemies[i].y -= 3;
							enemies[i].x -= 1;
						} else
							if(enemies[i].phase >= 10 && enemies[i].phase < 20)
							{
								enemies[i].y += 3;
								enemies[i].x -= 2;
							}
						break;

					case 4: // '\004'
						if(enemies[i].phase >= 10 && enemies[i].phase < 20)
							enemies[i].x -= 3;
						break;
					}
					if(enemies[i].phase >= 30)
					{
						enemies[i].phase = -1;
						if(enemies[i].x < -50)
						{
							enemies[0].state = 1;
							enemies[1].state = 1;
							enemies[2].state = 1;
							enemies[3].state = 1;
							enemies[4].state = 1;
						}
					}
				} else
				{
					switch(i)
					{
					case 0: // '\0'
						if(enemies[i].phase >= 10 && enemies[i].phase < 20)
						{
							enemies[i].x = enemies[i].x + 3;
						}
						break;

					case 1: // '\001'
						if(enemies[i].phase < 10)
						{
							enemies[i].y -= 3;
							enemies[i].x += 1;
						} else
							if(enemies[i].phase >= 10 && enemies[i].phase < 20)
							{
								enemies[i].y += 3;
								enemies[i].x += 2;
							}
						break;

					case 2: // '\002'
						if(enemies[i].phase < 10)
						{
							enemies[i].y -= 6;
							if(enemies[i].phase % 2 == 0)
								enemies[i].x += 2;
							else
								enemies[i].x += 1;
						} else
							if(enemies[i].phase >= 10 && enemies[i].phase < 20)
							{
								enemies[i].y += 6;
								if(enemies[i].phase % 2 == 0)
									enemies[i].x += 2;
								else
									enemies[i].x += 1;
							}
						break;

					case 3: // '\003'
						if(enemies[i].phase < 10)
						{
							enemies[i].y -= 3;
							enemies[i].x += 2;
						} else
							if(enemies[i].phase >= 10 && enemies[i].phase < 20)
							{
								enemies[i].y += 3;
								enemies[i].x += 1;
							}
						break;

					case 4: // '\004'
						if(enemies[i].phase < 10)
							enemies[i].x = enemies[i].x + 3;
						break;
					}
					if(enemies[i].phase >= 30)
					{
						enemies[i].phase = -1;
						if(enemies[i].x > 110)
						{
							enemies[0].state = 0;
							enemies[1].state = 0;
							enemies[2].state = 0;
							enemies[3].state = 0;
							enemies[4].state = 0;
						}
					}
				}
				// Slot 2 switches to image 6 or 7 at random every 20 frames, which decides whether
				// updateShots can damage it.
				if((stateTimer % 20) == 0 && i == 2)
				{
					enemies[2].image = 6 + randomInt(2);
				}
				break;

			case 20: // '\024'
				// Dives down-left for 5 frames, pauses until phase 11, then climbs up-left.
				if(enemies[i].phase < 5)
				{
					enemies[i].x -= 4;
					enemies[i].y += 4;
				} else
					if(enemies[i].phase > 10)
					{
						enemies[i].x -= 4;
						enemies[i].y -= 4;
					}
				break;

			case 21: // '\025'
				enemies[i].x -= 2;
				enemies[i].y += (waveTable[enemies[i].phase % 20] - 8) / 2;
				if(randomInt(10) == 0 && enemies[i].x > 50)
				{
					addSpark(0, 0, -4, randomInt(8) - 4, -8, 0, 1, i);
				}
				break;

			case 22: // '\026'
				if(enemies[i].state == 0)
				{
					enemies[i].y -= 6;
					if(playerY > enemies[i].y)
						enemies[i].state = 1;
				} else
				{
					enemies[i].x -= 3;
					if(randomInt(10) == 0 && enemies[i].x > 50)
					{
						addSpark(0, 0, -6, 0, -8, 0, 1, i);
					}
				}
				break;

			case 23: // '\027'
				// Drops for 10 frames while re-rolling state, then flies left drifting up in state
				// 1, down in 2 or level in 0, by the last roll.
				if(enemies[i].phase < 10)
				{
					enemies[i].y += 2;
					enemies[i].state = randomInt(3);
				} else
				{
					enemies[i].x -= 4;
					if(enemies[i].state == 1)
					{
						enemies[i].y -= 2;
					} else
						if(enemies[i].state == 2)
						{
							enemies[i].y += 2;
						}
				}
				break;

			case 24: // '\030'
				// Enters from x 0 moving right 5 per frame for 20 frames, then follows the
				// player's y, and from phase 25 has a 1 in 10 chance per frame to leave left on a
				// wave.
				if(enemies[i].state == 0)
				{
					if(enemies[i].phase < 20)
					{
						enemies[i].x = enemies[i].x + 5;
					} else
					{
						if(playerY - 3 < enemies[i].y)
							enemies[i].y -= 3;
						if(playerY + 3 > enemies[i].y)
							enemies[i].y += 3;
						if(randomInt(10) == 0 && enemies[i].phase >= 25)
						{
							enemies[i].state = 1;
						}
					}
				} else
				{
					enemies[i].x -= 4;
					enemies[i].y += (waveTable[enemies[i].phase % 20] - 8) / 2;
					if(randomInt(10) == 0 && enemies[i].x > 50)
					{
						addSpark(0, 0, -4, randomInt(8) - 4, -8, 0, 1, i);
					}
				}
				break;

			case 29: // '\035'
				// Stage 2 boss: enters for 20 frames, then adds a kind 23 minion every 10 frames
				// and fires every 5 while the player is above it; its y is set from the table
				// every frame.
				if(enemies[i].phase < 20)
				{
					enemies[i].x -= 2;
				} else
				{
					if(enemies[i].phase % 10 == 0)
					{
						addEnemy(enemies[i].x + 10, enemies[i].y + 20, 23, 1, 0, 1, 0, 0, 0, false);
					}
					if(enemies[i].phase % 5 == 0 && playerY < enemies[i].y)
					{
						addSpark(0, 0, -4, randomInt(8) - 4, -8, 0, 1, i);
					}
				}
				enemies[i].y = 30 + (waveTable[enemies[i].phase % 20] - 8);
				break;

			case 30: // '\036'
				// Moves left by its phase, so from phase 1 it covers 1, 2, 3 pixels on successive
				// frames, 55 after ten.
				enemies[i].x -= enemies[i].phase;
				break;

			case 31: // '\037'
				enemies[i].x -= 2;
				enemies[i].y += (waveTable[enemies[i].phase % 20] - 8) / 4;
				if(randomInt(15) == 0 && enemies[i].x > 80)
				{
					addSpark(0, 0, -6, 0, -8, 0, 1, i);
				}
				break;

			case 32: // ' '
				enemies[i].x -= 3;
				enemies[i].y += cosTable[enemies[i].phase % 20] - 8;
				break;

			case 33: // '!'
				// While waiting it copies stateTimer into hitFlash, so drawEnemies blinks it, and
				// updateShots ignores it; each frame has a 1 in 20 chance to wake and creep left
				// toward the player's y.
				if(enemies[i].state == 0)
				{
					enemies[i].hitFlash = stateTimer;
					if(randomInt(20) == 0)
					{
						enemies[i].state = 1;
						enemies[i].hitFlash = 0;
					}
				} else
					if(enemies[i].state == 1)
					{
						enemies[i].x = enemies[i].x + -1;
						if(playerY > enemies[i].y)
							enemies[i].y++;
						if(playerY < enemies[i].y)
							enemies[i].y--;
					}
				break;

			case 38: // '&'
				// Same cycle as kind 9, with bullets every 4 frames and a 60-pixel advance and
				// retreat at 3 per frame.
				if(enemies[i].phase < 20)
				{
					enemies[i].x -= 2;
				} else
					if(enemies[i].phase >= 20 && enemies[i].phase <= 49)
					{
						if(playerY > enemies[i].y)
							enemies[i].y++;
						if(playerY < enemies[i].y)
							enemies[i].y--;
						if(enemies[i].phase % 4 == 0)
						{
							addSpark(0, 0, -4, randomInt(8) - 4, -4, 20, 1, i);
						}
					} else
						if(enemies[i].phase >= 50 && enemies[i].phase <= 69)
						{
							enemies[i].x -= 3;
						} else
							if(enemies[i].phase >= 70 && enemies[i].phase <= 89)
							{
								break;
							}
							else
								if(enemies[i].phase >= 90 && enemies[i].phase <= 109)
								{
									enemies[i].x += 3;
								} else
									if(enemies[i].phase >= 110)
									{
										enemies[i].phase = 19;
									}
				break;

			case 39: // '\''
				// Stage 3 boss: after entering it holds during 20 to 29, 35 to 44, 50 to 59 and 65
				// to 74, fires every 4 frames in the gaps, and loops at 75.
				if(enemies[i].phase < 20)
				{
					enemies[i].x -= 2;
				} else
					if((enemies[i].phase >= 20 && enemies[i].phase <= 29) || (enemies[i].phase >= 65 && enemies[i].phase <= 74) || (enemies[i].phase >= 35 && enemies[i].phase <= 44) || (enemies[i].phase >= 50 && enemies[i].phase <= 59))
					{
						break;
					} else
						if(enemies[i].phase >= 75)
						{
							enemies[i].phase = 19;
						} else
						{
							if(enemies[i].phase % 4 == 0)
							{
								addSpark(0, 0, -4, randomInt(8) - 4, 8, 30, 1, i);
							}
						}
				break;

			case 40: // '('
				// Dives for 5 frames, pauses, then climbs up-left, firing with chance 1 in 5 per
				// frame.
				if(enemies[i].phase < 5)
				{
					enemies[i].x -= 4;
					enemies[i].y += 4;
				} else
					if(enemies[i].phase > 10)
					{
						if(randomInt(5) == 0)
							addSpark(0, 0, -5, 0, -8, 0, 0, i);
						enemies[i].x -= 2;
						enemies[i].y -= 2;
					}
				break;

			case 41: // ')'
				enemies[i].x -= 2;
				enemies[i].y += waveTable[enemies[i].phase % 20] - 8;
				if(randomInt(10) == 0 && enemies[i].x > 80)
				{
					addSpark(0, 0, -4, 0, -8, 0, 1, i);
				}
				break;

			case 42: // '*'
				enemies[i].x -= 2;
				enemies[i].y += waveTable[enemies[i].phase % 20] - 8;
				if(randomInt(10) == 0 && enemies[i].x > 80)
				{
					addSpark(0, 0, -4, 0, -8, 0, 1, i);
				}
				break;

			case 43: // '+'
				// Like kind 40, but descends after the pause and fires every frame.
				if(enemies[i].phase < 5)
				{
					enemies[i].x -= 4;
					enemies[i].y += 4;
				} else
					if(enemies[i].phase > 10)
					{
						addSpark(0, 0, -5, 0, -8, 0, 0, i);
						enemies[i].x -= 2;
						enemies[i].y += 2;
					}
				break;

			case 44: // ','
				// Falls 8 per frame until culled past y 120.
				enemies[i].y += 8;
				break;

			case 45: // '-'
				// Enters for 20 frames, then holds a fixed spot for its image: 6 drops kind 44
				// enemies above the player, 7 launches one kind 46 at phase 21, 8 only waits.
				// After phase 50 it may switch with chance 1 in 20 per frame, from 8 to 6 or 7 or
				// from 6 to 8, restarting at phase 20; image 7 waits for drawEnemies to reset it
				// when the kind 46 leaves.
				if(enemies[i].phase < 20)
					enemies[i].x -= 1;
				if(enemies[i].phase < 20)
					break;
				if(enemies[i].image == 6)
				{
					enemies[i].x = 95;
					enemies[i].y = 4;
					if(randomInt(10) == 0)
					{
						addEnemy(playerX + 12, -20, 44, 5, 0, 1000, 0, 0, 3000, false);
					}
					enemies[i].y += 5;
				} else
					if(enemies[i].image == 7)
					{
						enemies[i].x = 90;
						enemies[i].y = 20;
						if(enemies[i].phase == 21)
						{
							addEnemy(80, 10, 46, 4, 0, 3000, 0, 0, 3000, false);
						}
					} else
						if(enemies[i].image == 8)
						{
							enemies[i].x = 95;
							enemies[i].y = 40;
						}
				if(enemies[i].phase > 50 && randomInt(20) == 0 && enemies[i].image != 7)
				{
					if(enemies[i].image == 8)
					{
						enemies[i].image = 6 + randomInt(2);
					} else
					{
						enemies[i].image = 8;
					}
					enemies[i].phase = 20;
				}
				break;

			case 46: // '.'
				// From phase 50 its phase rises twice per frame, so each step left is 2 larger
				// than the last: 0, 2, 4, 6.
				if(enemies[i].phase >= 50)
				{
					enemies[i].x -= enemies[i].phase - 50;
					enemies[i].phase++;
				}
				break;

			case 49: // '1'
				// Stage 4 boss: enters for 20 frames, then stays put, its phase looping from 75
				// back to 19.
				if(enemies[i].phase < 20)
				{
					enemies[i].x -= 1;
				} else
					if(enemies[i].phase >= 20 && enemies[i].phase <= 29 || enemies[i].phase >= 65 && enemies[i].phase <= 74 || enemies[i].phase >= 35 && enemies[i].phase <= 44 || enemies[i].phase >= 50 && enemies[i].phase <= 59)
					{
						break;
					} else
						if(enemies[i].phase < 75);
						else
						{
							enemies[i].phase = 19;
						}
				break;

			case 50: // '2'
				if(enemies[i].phase < 20)
					enemies[i].x -= 1;
				break;
			}
			enemies[i].phase++;
		}

	}

	/**
	 * Resumes from pause and restarts the screen's tune, handles the pause-menu keys in play, sets
	 * the input flags, then handles screen-specific actions. -3 and -4 are the left and right
	 * arrow keys; 0 or 1 fires, 2 or 9 drops secondary shots and 5 confirms.
	 */
	public void keyPressed(int keyCode)
	{
		if(paused)
		{
			paused = false;
			if(screen == 1)
			{
				playSound(2, 0);
			} else
				if(screen == 0)
				{
					playSound(0, 1);
				} else
					if(screen == 9)
					{
						playSound(3, 0);
					} else
						if(screen == 2)
						{
							playSound(4, 1);
						}
		}
		// Up and down also move the pause-menu cursor during play, and the direction flags below
		// are still set.
		if(screen == 1)
		{
			switch(keyCode)
			{
			case KEY_SOFTKEY2:
				if(showMenu == 0)
				{
					showMenu = 1;
					menuToggle = 0;
				}
				break;

			// Left soft key opens the pause menu; pressed again it activates the selected row.
			case KEY_SOFTKEY1:
				if(showMenu == 1)
				{
					selection = 0;
					showMenu = 0;
					menuToggle = 1;
					break;
				}
				switch(selection)
				{
				case 0:
					showMenu = 1;
					menuToggle = 0;
					break;

				case 1:
					showMenu = 1;
					screen = 6;
					fromMenu = 1;
					// Returning here keeps the screen 6 handler below from treating this same -6
					// press as a confirm and leaving settings at once.
					return;

				case 2:
					showMenu = 1;
					screen = 5;
					subPage = 0;
					fromMenu = 1;
					return;

				case 3:
					showMenu = 1;
					screen = 0;
					stateTimer = -1;
					menuToggle = 0;
					selection = 0;
					playSound(0, 1);
					return;

				default:
					break;
				}
				break;

			case KEY_DOWN_ARROW:
				if(selection < 3)
				{
					selection++;
				}
				break;

			case KEY_UP_ARROW:
				if(selection > 0)
				{
					selection--;
				}
				break;

			// Key 5 activates a row only while the menu is open; in play it just sets fireKey
			// below.
			case KEY_NUM5:
				if(showMenu == 0)
				{
					switch(selection)
					{
					case 0:
						showMenu = 1;
						menuToggle = 0;
						break;

					case 1:
						showMenu = 1;
						screen = 6;
						fromMenu = 1;
						return;

					case 2:
						showMenu = 1;
						screen = 5;
						subPage = 0;
						fromMenu = 1;
						return;

					case 3:
						showMenu = 1;
						screen = 0;
						stateTimer = -1;
						menuToggle = 0;
						selection = 0;
						playSound(0, 1);
						return;

					default:
						break;
					}
				}
				break;

			default:
				break;
			}
		}
		// Runs on every screen, after the pause-menu block.
		switch(keyCode)
		{
		case -4:
			keyRight = true;
			break;

		case -3:
			keyLeft = true;
			break;

		case KEY_DOWN_ARROW:
			keyDown = true;
			break;

		case KEY_UP_ARROW:
			keyUp = true;
			break;

		case KEY_NUM0:
		case KEY_NUM1:
			if(screen == 1)
			{
				fireShot();
			}
			break;

		case KEY_NUM2:
		case KEY_NUM9:
			if(screen == 1)
			{
				fireSecondary();
			}
			break;

		case KEY_NUM5:
			fireKey = true;
			break;

		default:
			break;
		}
		if(screen == 0)
		{
			if(keyUp && selection > 0)
			{
				selection--;
			}
			if(keyDown && selection < menuItems.length - 1)
			{
				selection++;
			}
			// While the intro is still sliding in (stateTimer below 10), the first confirm skips
			// to frame 10; a later one acts on the selection.
			if(fireKey || keyCode == KEY_SOFTKEY1)
			{
				if(stateTimer < 10)
				{
					stateTimer = 10;
					fireKey = false;
				} else
				{
					switch(selection)
					{
					case 0:
						stateTimer = -1;
						screen = 18;
						break;

					case 1:
						screen = 6;
						subPage = 0;
						break;

					case 2:
						screen = 5;
						subPage = 0;
						break;

					case 3:
						screen = 21;
						subPage = 0;
						break;

					case 4:
						((MIDlet) midlet).notifyDestroyed();
						break;

					default:
						break;
					}
				}
			}
		} else
			if(screen == 7)
			{
				// Confirm skips to the loading screen.
				if(fireKey || keyCode == KEY_SOFTKEY1)
				{
					logoImage = loadImage("logo");
					screen = 4;
					stateTimer = -1;
				}
			} else
				if(screen == 20)
				{
					if(fireKey || keyCode == KEY_SOFTKEY1)
					{
						logoImage = loadImage("tencent");
						screen = 7;
						stateTimer = -1;
						splashTimer = 0;
					}
				} else
					if(screen == 8)
					{
						// Confirm starts play with the stage clock at 0.
						if(fireKey || keyCode == KEY_SOFTKEY1)
						{
							stageClock = 0;
							stateTimer = -1;
							screen = 1;
						}
					} else
						if(screen == 21)
						{
							// Three pages, then back to the title.
							if(fireKey || keyCode == KEY_SOFTKEY1)
							{
								subPage++;
								if(subPage >= 3)
								{
									screen = 0;
									stateTimer = -1;
									playSound(0, 1);
								}
							}
						} else
							if(screen == 5)
							{
								// Down pages forward; past page 5 it returns to the title or, when
								// opened from the pause menu, to play with the menu closed.
								if(keyDown)
								{
									subPage++;
									if(subPage >= 6)
									{
										if(fromMenu == 0)
										{
											screen = 0;
											stateTimer = -1;
											playSound(0, 1);
										} else
										{
											fromMenu = 0;
											screen = 1;
											showMenu = 0;
											menuToggle = 0;
										}
									}
								} else
									if(keyUp && subPage > 0)
									{
										subPage--;
									}
							} else
								if(screen != 10)
								{
									if(screen == 15)
									{
										if(fireKey || keyCode == KEY_SOFTKEY1)
										{
											screen = 0;
											stateTimer = -1;
											playSound(0, 1);
										}
									} else
										if(screen == 17)
										{
											if(keyUp && selection > 0 && stateTimer > 1)
											{
												selection--;
											}
											if(keyDown && selection < 1 && stateTimer > 1)
											{
												selection++;
											}
											if((fireKey || keyCode == KEY_SOFTKEY1) && stateTimer > 1 && selection != 0)
											{
												screen = 0;
												stateTimer = -1;
												selection = 3;
												playSound(0, 1);
											}
										} else
											if(screen == 16)
											{
												if((fireKey || keyCode == KEY_SOFTKEY1) && stateTimer > 1)
												{
													screen = 0;
													selection = 0;
													stateTimer = -1;
												}
											} else
												if(screen == 14)
												{
													if(keyUp && selection > 0)
													{
														selection--;
													}
													if(keyDown && selection < 1)
													{
														selection++;
													}
													if(fireKey || keyCode == KEY_SOFTKEY1)
													{
														if(subPage == 99)
														{
															screen = 0;
															stateTimer = -1;
															playSound(0, 1);
														} else
															if(subPage == 0)
															{
																if(selection == 0)
																{
																	screen = 16;
																	stateTimer = -1;
																} else
																{
																	screen = 0;
																	stateTimer = -1;
																	selection = 0;
																	playSound(0, 1);
																}
															}
													}
												} else
													if(screen == 9)
													{
														// Confirms count only once the dialogue has run 5
														// frames (it starts at 1); the second resumes play
														// at clock 1159, past the dialogue trigger.
														if((fireKey || keyCode == KEY_SOFTKEY1) && stateTimer >= 5)
														{
															if(talkStep == 0)
															{
																talkStep = 1;
															} else
															{
																stageClock = 1159;
																screen = 1;
															}
														}
													} else
														if(screen == 2)
														{
															// First confirm swaps to the second message; the
															// second records highScore and goes to the score
															// tally.
															if(fireKey || keyCode == KEY_SOFTKEY1)
															{
																if(endingVariant == 1)
																{
																	endingVariant = 2;
																} else
																{
																	endingVariant = 1;
																	fireKey = false;
																	if(highScore < score)
																	{
																		highScore = score;
																	}
																	selection = 0;
																	stateTimer = 0;
																	screen = 30;
																}
															}
														} else
															if(screen == 3)
															{
																// Confirms advance the ending lines; reaching step 4
																// resets stateTimer so the fly-away acceleration
																// starts from 0.
																if((fireKey || keyCode == KEY_SOFTKEY1) && talkStep < 4)
																{
																	talkStep++;
																	if(talkStep == 4)
																	{
																		stateTimer = -1;
																	}
																}
															} else
																if(screen == 11)
																{
																	if(fireKey || keyCode == KEY_SOFTKEY1)
																	{
																		screen = 0;
																		stateTimer = -1;
																		selection = 0;
																		fireKey = false;
																		playSound(0, 1);
																	}
																} else
																	if(screen == 31)
																	{
																		if(fireKey || keyCode == KEY_SOFTKEY1)
																		{
																			screen = 0;
																			stateTimer = -1;
																			fireKey = false;
																			playSound(0, 1);
																		}
																	} else
																		if(screen == 6)
																		{
																			// Left or right on page 0 toggles sound: on turns it
																			// off and stops the tune, off turns it on.
																			if(!keyRight && !keyLeft || subPage != 0 || soundVolume > 0)
																			{
																				if((keyRight || keyLeft) && subPage == 0 && soundVolume > 0)
																				{
																					soundVolume = 0;
																					stopSound();
																				}
																			} else
																			{
																				soundVolume = 100;
																			}
																			if(fireKey || keyCode == KEY_SOFTKEY1)
																			{
																				switch(subPage)
																				{
																				case 0:
																					// Leaving restarts the tune of the screen returned
																					// to, which also starts it if sound was just turned
																					// on.
																					if(fromMenu == 0)
																					{
																						stateTimer = 0;
																						screen = 0;
																						playSound(0, 1);
																						break;
																					}
																					fromMenu = 0;
																					screen = 1;
																					showMenu = 0;
																					menuToggle = 0;
																					playSound(2, 0);
																					break;

																				case 1:
																					stateTimer = 0;
																					screen = 14;
																					break;

																				default:
																					break;
																				}
																			}
																		}
								}
	}

	/**
	 * Clears held direction flags; releasing 5 keeps fireKey set on the title with the first row
	 * selected, and drawScreen clears it at the end of the next frame anyway.
	 */
	public synchronized void keyReleased(int keyCode)
	{
		switch(keyCode)
		{
		case -4:
			keyRight = false;
			break;

		case -3:
			keyLeft = false;
			break;

		case KEY_DOWN_ARROW:
			keyDown = false;
			break;

		case KEY_UP_ARROW:
			keyUp = false;
			break;

		case KEY_NUM5:
			if(screen == 0 && selection == 0)
			{
				break;
			}
			fireKey = false;
			break;

		default:
			break;
		}
	}

	/**
	 * Draws value right-aligned from 7-pixel digit images with the last digit at x: for 123, place
	 * runs 3 down to 0 and draws 1 at x - 14, 2 at x - 7 and 3 at x. A minus sign fails to parse,
	 * and the catch ends drawing there.
	 */
	public void drawNumber(Graphics g, int x, int y, int value, boolean flag)
	{
		String s = Integer.toString(value);
		int digitIndex = 0;
		try
		{
			for(int place = s.length(); place >= 0; place--)
			{
				if(place < s.length())
				{
					String digit = s.substring(digitIndex, digitIndex + 1);
					g.drawImage(digitImages[Integer.parseInt(digit)], x - place * 7, y, Graphics.TOP | Graphics.LEFT);
					digitIndex++;
				}
			}

		}
		catch(Exception ex) { }
	}
	/**
	 * Returns 0 to i - 1 as the absolute remainder of a random int; i must be positive, since 0
	 * throws ArithmeticException.
	 */
	public int randomInt(int i)
	{
		return Math.abs(rng.nextInt() % i);
	}

	/**
	 * x is the centre.
	 */
	public void drawCentered(Graphics g,String s,int x,int y)
	{
		g.drawString(s, x - font.stringWidth(s) / 2, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Draws s at x, or centred on x; when outlined, a black copy one pixel down-right goes first
	 * and the colour is then set from outR, outG and outB.
	 */
	public void drawOutlinedText(Graphics g, String s, int x, int y, boolean centered, boolean outlined, int outR, int outG, int outB)
	{
		if(centered)
		{
			if(outlined)
			{
				g.setColor(0, 0, 0);
				g.drawString(s, (x - font.stringWidth(s) / 2) + 1, y+1, Graphics.TOP | Graphics.LEFT);
				g.setColor(outR, outG, outB);
			}
			g.drawString(s, x - font.stringWidth(s) / 2, y, Graphics.TOP | Graphics.LEFT);
		} else
		{
			if(outlined)
			{
				g.setColor(0, 0, 0);
				g.drawString(s, x + 1, y+1, Graphics.TOP | Graphics.LEFT);
				g.setColor(outR, outG, outB);
			}
			g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Greedy wrap by measured width: count grows until the substring no longer fits, steps back
	 * one character, and each line goes a font height lower. For a 10-character text where 6 fit,
	 * count stops at 7, drops to 6, draws characters 0 to 5, then continues from 6.
	 */
	public void drawWrappedText(Graphics graphics, Font font, String s, int x, int y, int maxWidth)
	{
		int remaining = s.length();
		int length = s.length();
		char chars[] = new char[length];
		s.getChars(0, length, chars, 0);
		int start = 0;
		int count = 0;

		do
		{
			while(font.substringWidth(s, start, count) <= maxWidth && start + count < length)
				count++;
			if(start + count < length || font.substringWidth(s, start, count) > maxWidth && start + count >= length)
				count--;
			graphics.drawString(s.substring(start, start + count), x, y, Graphics.TOP|Graphics.LEFT);
			if(start + count >= length)
				break;
			remaining -= count;
			start += count;
			count = 0;
			y += font.getHeight();
		} while (true);
	}
	/**
	 * Opens an HTTP connection to url and reads one string with DataInputStream.readUTF, which
	 * expects a two-byte length followed by modified UTF-8; any failure returns a fixed error
	 * text. Streams and connection close in finally, where close can still throw IOException.
	 */
	public String fetchPage(String url) throws IOException
	{
		String s = "";
		HttpConnection con = null;
		DataInputStream input = null;
		DataOutputStream output = null;
		try
		{
			con = (HttpConnection)Connector.open(url);
			input = con.openDataInputStream();
			s = input.readUTF();

		}
		catch(Throwable e) {
			s = ("read page error!!!");
		}
		finally
		{
			if(output != null)
			{
				output.close();
			}
			if(input != null)
			{
				input.close();
			}
			if(con != null)
			{
				con.close();
			}

		}

		System.gc();
		return s;
	}
}
