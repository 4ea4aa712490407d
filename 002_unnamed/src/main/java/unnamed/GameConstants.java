package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * <p>Compile time constants for the game. Final variables whose values 
 * are known at compile time are automatically inlined by the compiler.</p>
 *
 */
public class GameConstants
{

	// Screen and character sizes
	final static public int FIELD_WIDTH = 128;
	final static public int FIELD_HEIGHT = 128;
	public int getFieldWidth() { return FIELD_WIDTH; } 
	public int getFieldHeight() { return FIELD_HEIGHT; } 

	// Player related constants
	final static public int PLAYER_SPEED = 2;
	final static public int PLAYER_LIVES = 2;
	public int getPlayerSpeed() { return PLAYER_SPEED; } 
	public int getPlayerLives() { return PLAYER_LIVES; }
	
	// Alien related constants
	final static public int ENEMY_ROWS = 25;
	final static public int ENEMY_COLS = 13;

	final static public int ENEMY_STEP_X = 5;
	
	public int getEnemyRows() { return ENEMY_ROWS; } 
	public int getEnemyCols() { return ENEMY_COLS; } 

	public int getEnemyStepX() { return ENEMY_STEP_X; }

	final static public int SHOT_SPEED = 8;
	public int getShotSpeed() { return SHOT_SPEED; } 

	public static final int NUMBER_FRAME_WIDTH = 9;
	public static final int NUMBER_FRAME_HEIGHT = 11;

	public static final int SHOT_FRAME_WIDTH = 11;
	public static final int SHOT_FRAME_HEIGHT = 15;

	public static final int BULLET_SIZE = 8;
	
	public int getNumberFrameWidth() { return NUMBER_FRAME_WIDTH; }
	public int getNumberFrameHeight() { return NUMBER_FRAME_HEIGHT; }

	public int getShotFrameWidth() { return SHOT_FRAME_WIDTH; }
	public int getShotFrameHeight() { return SHOT_FRAME_HEIGHT; }
	
	public int getBulletSize() { return BULLET_SIZE; }

	final static public int HUD_TOP = 110;
	final static public int HUD_HEIGHT = 12;
	final static public int BOTTOM_LIMIT = HUD_TOP + HUD_HEIGHT + 4;
	final static public int TOP_LIMIT = HUD_TOP + 2;
	
	final static public int BARRIER_Y = 46;	
	final static public int GROUND_Y = TOP_LIMIT;
	final static public int PLAYER_Y = BOTTOM_LIMIT;	
	final static public int ENEMY_LIMIT_Y = TOP_LIMIT;	
	
	public int getHudTop() { return HUD_TOP; }
	public int getHudHeight() { return HUD_HEIGHT; }
	
	public int getBottomLimit() { return BOTTOM_LIMIT; }
	public int getTopLimit() { return TOP_LIMIT; }
	
	public int getBarrierY() { return BARRIER_Y; }
	public int getGroundY() { return GROUND_Y; }
	public int getPlayerY() { return PLAYER_Y; }	
	public int getEnemyLimitY() { return ENEMY_LIMIT_Y; }

	final static public int GAME_BOTTOM = BOTTOM_LIMIT;
	
	final static public int GAME_TOP = GROUND_Y;

	public int getGameBottom() { return GAME_BOTTOM; }
	public int getGameTop() { return GAME_TOP; }

	public int getLabelHeight() { return 26; }
	public int getFontSize() { return 14; }

	final static public int MAX_SCORE = 1000;
	final static public int BONUS_SCORE = 100;
	public int getMaxScore() { return MAX_SCORE; } 
	public int getBonusScore() { return BONUS_SCORE; } 
	
	final static public int START_TIMER = 120;
	public int getStartTimer() { return START_TIMER; }
	
	final public static int MAX_TIMER = 1000;
	final public static int MAX_DELAY = 1000;
	final public static int PAUSE_DELAY = 5000;
	
	public int getMaxTime() { return MAX_TIMER; } 
	public int getMaxDelay() { return MAX_DELAY; } 
	public int getPauseDelay() { return PAUSE_DELAY; } 

	static final public int MAX_LEVEL = 5;
	
	final static public int TIME_LIMIT = 300;
	
	final static public int SPAWN_DELAY = 1500;

	public int getMaxLevel() { return MAX_LEVEL; } 
	public int getTimeLimit() { return TIME_LIMIT; } 
	public int getSpawnDelay() { return SPAWN_DELAY; } 
	
	public int getTimingForLevel(int level) 
	{ 
		int timing = 1000; // default
		switch(level)
		{
		case 0:
			timing = 9200;
			break;
		case 1:
			timing = 6400;
			break;
		case 2:
			timing = 7400;
			break;
		case 3:
			timing = 9600;
			break;
		default:
			break;
		};
		return timing;
	} 
	
    /**
     * Loads the number images.
     * 
     * @return an array of number images
     * @throws Exception if the images could not be loaded
     */
    public Image[] loadNumberImages () throws Exception
    {
        Image tmp = Image.createImage("/numbers.png");
        
        return splitImageFrames(tmp, 0, 12, getNumberFrameWidth(), getNumberFrameHeight());
        
    }
    /**
     * Loads the shot images.
     * 
     * @return an array of shot images
     * @throws Exception if the images could not be loaded
     */
    public Image[] loadShotImages () throws Exception
    {
        Image tmp = Image.createImage("/shots.png");
        
        return splitImageFrames(tmp, 0, 4, getShotFrameWidth(), getShotFrameHeight());
    }
    
    /**
     * Splits an image to several frames.
     * 
     * @param tmp the image to be split
     * @param startFrame not used
     * @param numberOfFrames the total number of frames in the image
     * @param frameWidth the width of each frame
     * @param frameHeight the height of each frame
     * @return an array of frame images
     */
    private Image[] splitImageFrames(Image tmp, int startFrame, 
            int numberOfFrames, int frameWidth, int frameHeight)
    {
        int sourceX = 0;
        final int sourceY = 0;
        final Image[] tmpImages = new Image[numberOfFrames];
        for (int ii = 0; ii < numberOfFrames; ii++)
        {
            tmpImages[ii] = Image.createImage(frameWidth, frameHeight);
            Graphics g = tmpImages[ii].getGraphics();
            g.drawImage(tmp, sourceX, sourceY, Graphics.TOP | Graphics.LEFT);
            sourceX -= frameWidth;
        }
        return tmpImages;
    }
	
}
