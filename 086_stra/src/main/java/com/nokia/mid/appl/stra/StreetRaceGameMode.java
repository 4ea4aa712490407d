/*
 * Runs a single-screen pseudo-3D street race on a 128x160 canvas. Menu lists pick the player count
 * and portraits, a staged loading phase builds the track and images, and the timed loop steps car
 * physics, computer steering, replay cars, taxis and effects. Paint projects the road ahead of the
 * player into slices drawn from far to near. Control flows through m_gameState (menus, loading 0,
 * race 1, results 3) and, inside a race, m_raceState (countdown 0, running 1, finished 2, waiting
 * for Go 3); key handlers mostly set flags that the per-frame update reads. Positions and angles
 * are fixed point, 128 units per track point or per degree, with 600 points per lap, and a race
 * snapshot is written to a record store when the mode is destroyed and read back to resume.
 */
package com.nokia.mid.appl.stra;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;


/**
 * Canvas for the game.
 */
public class StreetRaceGameMode extends Canvas implements CommandListener {
  /**
   * Shared instance handed out by getInstance; destroyMode saves the race and sets it back to
   * null, so the next getInstance call builds and initialises a new one.
   */
  private static StreetRaceGameMode sm_instance = null;

  // Whether the race should be resumed from the state saved to disc
  private boolean m_resumeFromDisc = false;
  
  /**
   * Frame-time clamp in ms and ghost sample capacity; updateTimer clamps with the literal 200, and
   * startMode, resumeFromDisc and the save and load code size and walk the ghost arrays with the
   * literal 650.
   */
  private static final int TIMER_MAX_VALUE = 200;
  private static final int TIMER_INIT_VALUE = 1;
  private static final int GHOST_SIZE = 650;
  private static final int CAR_FLICKER_RANGE_BASE = 100;

  // PARAMETERS

  	private int m_cumulativeDelta[] = new int[5];
	/** runtime variables */
	private long m_prevTime;
	/**
	 * Smoothed frame time in ms set by updateTimer: the mean of the last five clamped raw frame
	 * times. update and every physics step receive this value, so one slow frame is spread over
	 * five.
	 */
	private int m_delta; // time since the last execute
	/**
	 * Ring position in m_cumulativeDelta whose sum is read and reset next; advances by one each
	 * frame and wraps at five.
	 */
	private int m_currentIndex;
	/**
	 * Sum of all clamped frame times since resetTimer, handed to update as its second argument.
	 */
	private int m_absoluteTime;
	/**
	 * Polled through modeFinished; set when the player leaves through Back, a soft key, OK on the
	 * results screen, or when the canvas is hidden during loading or a race.
	 */
	private boolean m_goToMenu = false;
	/**
	 * While true, executeOnce skips timing, update and repaint; it starts true so nothing runs
	 * before startMode or resumeMode clears it.
	 */
	private boolean m_paused = true;
	
	/**
	 * Race clock kept as separate minutes, seconds and ms, advanced only by updateClock while the
	 * race runs; final times and ghost stamps combine them as 60000*min + 1000*s + ms.
	 */
	private int m_milliseconds; // for fps
	private int m_seconds; // for fps
	private int m_minutes; // for fps
	/**
	 * Previous clock values: updateClock copies the current ones here before advancing, and
	 * drawTime overwrites them with what it last drew.
	 */
	private int m_oldSec; // for fps
	private int m_oldMin; // for fps

	/**
	 * Repaint hints set on loading, new races and resume, and cleared after drawing;
	 * m_redrawRaceInfo also makes drawTime treat its digits as changed.
	 */
	private boolean m_redrawInfoScreen;
	private boolean m_redrawSky;
	private boolean m_redrawRaceInfo;

	/**
	 * Player's final time in ms for the finished race, taken from m_finalTime and handed to
	 * storeScore.
	 */
	private int m_score;
	/**
	 * True when the last stored time beat entry 0 of the track's hall of fame; picks the race end
	 * text in showRaceEndText.
	 */
	private boolean m_newHighscore;

	// TextField that can be scrolled with softkeys
	private Font m_textFieldFont;
	/**
	 * Wrap width in pixels; setTextToTextField2 breaks lines so each fits, except a single word
	 * wider than this.
	 */
	private int m_textFieldWidth;
	private int m_textFieldHeight;
	private int m_textFieldLineCnt = 0;
	/**
	 * Wrapped lines of the current text field, filled from index 0; entries past
	 * m_textFieldLineCnt are nulled after each wrap.
	 */
	private String[] m_textFieldLine = new String[100];
	private int[] m_textFieldLineColor = new int[100];
	private int m_textFieldVisibleLineCnt;
	/**
	 * Elapsed scroll time in ms; drawTextField maps it linearly onto the scroll offset, and
	 * updateTextField stops it at m_textFieldScrollingTime, where the last line sits on the bottom
	 * row.
	 */
	private int m_textFieldTime;
	private int m_textFieldScrollingTime;
	/**
	 * True once text has been added; a key press then skips any remaining scroll, and the results
	 * state only advances the scroll while it is set.
	 */
	private boolean m_textInTextField = false;

	/**
	 * Screen-y shift of the player's car from the slope under it, computed each frame by drawTrack
	 * and subtracted in drawOwnCar.
	 */
	private int m_carTransferY;

	// raceinfo line
	private int m_raceInfoTextTime; // How long to show the race info text

	/**
	 * 1 selects the city track and background, 2 the fjord one; also indexes the hall of fame as
	 * m_track - 1 and darkens road colours on the fjord.
	 */
	private int m_track;

	/**
	 * Running ms counter wrapped at 1000; drawInfoText shows its text only in the first half of
	 * each second, so info text blinks.
	 */
	private int m_oneSecondLoop = 0;

	/** State variables */
	private int m_gameState;
	/**
	 * State that loading leads to: STATE_GAME builds a race in stages, STATE_GAME_OVER builds the
	 * results text.
	 */
	private int m_nextGameState; // Which state to go to AFTER loading

	/**
	 * Set by driving over a boost pad; raises the player's speed target and acceleration and
	 * switches dust to the flame frames until m_boostAmount runs out.
	 */
	private boolean m_boostActivated;

	// Cars
	/** Runtime variables for cars */
	// car speeds. [0] = player car
	private int[] m_carX;
	/**
	 * Distance along the lap in 1/128 track points, from 0 up to m_roadLength << 7; the integer
	 * part >> 7 is the current point.
	 */
	private int[] m_carZ;
	/**
	 * Current sideways speed, eased towards m_carAimXSpeed by updateCarX.
	 */
	private int[] m_carXSpeed;
	private int[] m_carAimXSpeed;
	/**
	 * Steering angle in 1/128 degree, clamped to -700..700 by updateCar; negative values pick the
	 * leftward frames in drawOwnCar.
	 */
	private int[] m_carAngle;
	private int[] m_carZSpeed;
	/**
	 * Vertical speed of a jump; set on a ramp, reduced by 4 per ms, and reversed at a third on a
	 * hard landing.
	 */
	private int[] m_carJumpSpeed;
	/**
	 * Height above the road; taxi and boost pad contacts are skipped at 1000 and above, and car
	 * contacts need heights within 600.
	 */
	private int[] m_carJumpH;

	/**
	 * Ms gathered since the last loading step; a step runs each time it passes 500.
	 */
	private int m_realLoadTime = 0;	

	/**
	 * First track point not yet checked for items; checkItemCollisions scans from here to the
	 * point after the car, so each point is handled once as the car passes.
	 */
	private int[] m_carOldNextPoint; //4
	private int[] m_carLap; //4
	/**
	 * Position at the start of the car's update; checkCarCollisions compares these to tell a side
	 * hit from a rear hit.
	 */
	private int[] m_carOldX; //4
	private int[] m_carOldZ; //4	
	/**
	 * Speed cap per car before the 1.2 factor (1.68 for the boosted player) in updateCarSpeed; the
	 * player's 17920 is 140 once shifted >> 7.
	 */
	private int[] m_carMaxSpeed; 
	private int m_carMaxBoostSpeed; 
	/**
	 * Screen anchor of each other car from drawTrack: horizontal centre and bottom edge of its
	 * sprite.
	 */
	private int[] m_carDrawX;
	private int[] m_carDrawY;
	/**
	 * Sprite frame for each other car, picked from its screen height; larger indexes are smaller
	 * and farther.
	 */
	private int[] m_carFrame;
	private int[] m_carSlide;
	private boolean[] m_carDraw;
	/**
	 * Camera-relative depth at which m_carFrame was last picked; the frame only changes once that
	 * depth moves by more than 100, so a car near a slice border does not flicker between sizes.
	 */
	private int[] m_carPreviousZ;
	/**
	 * 0 player, 1 computer opponent, 2 traffic, 3 replay of the first driver's run, 4 slot not
	 * used in this race; physics, collisions and drawing branch on it.
	 */
	private int[] m_carType;
	private int m_oldSpeed;
	private int m_oldLap;
	
	// Loading
	private int m_loadingTime = 0;

	/**
	 * Result of getTimeDifference at the moment the player's lap completed, in ms.
	 */
	private int m_finalTimeDifference;
	/**
	 * Finishing times in ms: slot 0 the player in one-player mode or the first driver in
	 * two-player mode, slot 1 the opponent or the second driver; 0 means not finished yet.
	 */
	private int[] m_finalTime; // final time for each car

	/**
	 * Pairs of (track point, lane mask) for up to 40 ramps, filled by addRamp and searched
	 * linearly by getRamp.
	 */
	private int[] m_rampData;

	private int m_rampAmount;

	// boost images
	private int m_boostAmount; // 0...5000 -- full boost = 5000

	/**
	 * Fly-off velocity of the four boost pad quarters, set from the angles -30, 30, -60 and 60
	 * degrees.
	 */
	private int[] m_boostImageXSpeed;
	private int[] m_boostImageYSpeed;
	// BoostImagePieces Position
	private int[] m_boostImageX;
	/**
	 * Screen positions of those quarters in 1/32 pixel, so small per-frame steps are not lost to
	 * rounding.
	 */
	private int[] m_boostImageY;
	// BoostImagePieces
	private boolean[] m_drawBoostImagePiece;

	private int m_playerAmount; // How many will play, 1 or 2

	/**
	 * Portrait chosen by each driver, 0 or 1; selects the player car colour, map marker, results
	 * portrait and loading screen art.
	 */
	private int[] m_character = new int[2];

	/**
	 * 1-based; per-driver arrays are indexed with m_curPlayer - 1.
	 */
	private int m_curPlayer; // Which player is curretly driving

	/**
	 * Vertical profile of the overview map, m_mapPoints values scaled into 0..m_mapH by loadMap.
	 */
	private int[] m_mapY; // the height points of the game map
	private int m_mapPoints;
	// Map size
	private int m_mapW;
	private int m_mapH;

	// taxi piles
	private int[] m_pileXSpeed;
	/**
	 * Velocity of flying taxi pieces on the same 1/32 pixel scale as their positions, with y
	 * reduced by gravity in updatePile.
	 */
	private int[] m_pileYSpeed;
	private boolean[] m_drawPile;
	// Pile / Barrier
	private int[] m_pileX;
	/**
	 * Position of up to three taxi pieces in 1/32 pixel; slots are reused in turn via
	 * m_curPileNum.
	 */
	private int[] m_pileY;

	/**
	 * Next slot for a taxi piece, cycling 0, 1, 2, so a fourth hit overwrites the oldest.
	 */
	private int m_curPileNum;

	//Ghost Racer
	// ghost car in two player mode
	private int m_ghostRacerOldPoint;

	/**
	 * Count of recorded ghost samples; a sample is added only when the first driver reaches a new
	 * total point (lap * m_roadLength + point), so at most one per point.
	 */
	private int m_ghostRacerPoint;

	/**
	 * Race-clock time in ms of each ghost sample; the rising order lets updateGhostCar stop at the
	 * first stamp not before the current time.
	 */
	private int[] m_ghostRacerTime;

	private int[] m_ghostRacerX;

	/**
	 * Z samples include the lap, so they keep rising past the finish line; updateGhostCar folds
	 * them back into position and lap.
	 */
	private int[] m_ghostRacerZ;

	private int[] m_ghostRacerH;

	/** Graphics */
	private Image m_bgImage = null;
	
	/**
	 * Strip with two portraits, 43 and 48 pixels wide, picked by clipping; see getCharacterXSize
	 * and getCharacterOfs.
	 */
	private Image m_characterImage = null;

	/**
	 * Eleven equal glyphs, the digits then a colon, cut out by drawTime; its height also sets
	 * m_topClipH.
	 */
	private Image m_numberImage;

	// Horizont
	private Image m_horizontImage;

	/**
	 * Window texture that drawBuilding clips to a size scaled by the road width.
	 */
	private Image m_windowImage;

	// player car image
	private Image m_playerCarImage = null;

	private Image m_carShadowImage = null;

	private Image m_carSpeedBarImage = null;

	private Image m_mapMarkerImage = null;

	private Image m_dustImage = null;

	private Image m_opponentCarImage = null;

	private Image m_neutralCarImage = null;

	private Image m_countdownImage = null;

	private Image m_treeImage = null;

	private Image m_grassImage = null;

	private Image m_signImage = null;

	private Image m_taxiImage = null;

	private Image m_lightImage = null;
	private Image m_boostImage;
	/**
	 * Six icons cut from one strip by loadIcons; the menu entries use icons 0 to 3.
	 */
	private Image[] m_iconImage;

	/**
	 * Rain drops in 1/128 pixel, with a depth of 3 to 5 that scales their speed, length and
	 * brightness.
	 */
	private int[] m_rainDropX;
	private int[] m_rainDropY;
	private int[] m_rainDropZ;

	// taxis
	private int[] m_taxiX;
	/**
	 * Taxi traffic speed, 0..1000, ramped by 1 per ms towards 0 while m_stopTaxi is set and
	 * towards 1000 otherwise.
	 */
	private int m_taxiSpeed;

	/**
	 * Ms spent in the current race state; it stops increasing at 16000 and drives the countdown
	 * and the wait after finishing.
	 */
	private int m_raceStateTime;
	private boolean m_isRaining;
	/**
	 * True while the last point in the player's scan window is a crossing, slowing the taxis to a
	 * halt.
	 */
	private boolean m_stopTaxi;

	/**
	 * Horizontal start of the tiled horizon image, kept in 0 up to its width.
	 */
	private int m_horizontX = 0;

	// TRACK
	private int[] m_trackAngle;
	/**
	 * Height of the road at each track point, built by loadTrackHills and smoothed once.
	 */
	private int[] m_trackH;
	/**
	 * Item per track point: 0 none, 1 and 2 taxi crossings, 3 bush, 8 gate at point 0, 9 tree, 10
	 * light, 12 to 14 boost pad left, centre or right, 100 to 102 buildings.
	 */
	private int[] m_trackItem;
	private int[] m_dustX;
	private int[] m_dustY;
	/**
	 * Remaining life of each of three dust puffs, from 1024 down by 3 per ms.
	 */
	private int[] m_dustTime;
	private int m_curDustNum;


	/**
	 * +1 or -1, the direction m_changingHeight moves; it flips at 0 and 500.
	 */
	private int m_boostDirection;

	/**
	 * Hover offset of boost pads, 0..500, moving 1 per ms; drawTrackItem turns it into a lift of 0
	 * to 6 pixels.
	 */
	private int m_changingHeight;

	// Track stack system
	private int[] m_imageZ;
	/**
	 * Per-slice data from drawTrack for roadside items: far and near edge x, edge y, projected
	 * heights, depth and item type, for slices 1 to 22.
	 */
	private int[] m_imageX1;
	private int[] m_imageX2;
	private int[] m_imageX3;
	private int[] m_imageX4;
	private int[] m_imageY1;
	private int[] m_imageY2;
	private int[] m_imageType;
	private int[] m_imageH1;
	private int[] m_imageH2;

	private int m_slideCount = 0; // Actual slide amount is one more

	/**
	 * 23 slices of 15 ints each, written by saveSlide in drawTrack and replayed by flushSlide from
	 * far to near.
	 */
	private int[] m_slideData; //345

	/**
	 * Screen size reported by sizeChanged; only the results screen clip uses these, other drawing
	 * assumes 128 x 160.
	 */
	private int m_scrW = 128;

	private int m_scrH = 160;

	/**
	 * 0 countdown, 1 running, 2 player finished, 3 waiting for the Go command; see the RACE_
	 * constants.
	 */
	private int m_raceState;

	private int m_maxOpponentSpeed = 11 * 1536;

	/**
	 * Sine of 0..90 whole degrees scaled to about 256, built in init; sin and cos fold every angle
	 * onto it.
	 */
	private int[] m_sin; //91

	/**
	 * Highest screen y reached by the projected road, from drawTrack; drawHorizont draws the sky
	 * down to it.
	 */
	private int m_horizontY = 106;

	// KEYS

	private boolean m_keyLeft;

	private boolean m_keyRight;

	private boolean m_keyDown;
	private int m_curTrackCreationPoint;
	/**
	 * Screen y where the ground starts: HUD band plus horizon image height. The perspective maps
	 * far distances towards this line.
	 */
	private int m_maxGroundY;
	/**
	 * 600 track points per lap, set by initGame; all track arrays are this long.
	 */
	private int m_roadLength;
	// maximum y which might otherwise be drawn over
	private int m_topClipH;
	/**
	 * Seeded from the clock in init, so tree and bush placement and traffic differ each run.
	 */
	private Random m_random;
	/**
	 * Menu screens indexed 0 main, 2 and 3 portrait choice, 4 second driver's portrait.
	 */
	private List[] m_menuList;
	private Command m_back;
	private Command m_go;
	private Command m_ok;

	// CONSTANTS
	
	private final int TAXI_AMOUNT = 8;

	  // dialog variables
	  private boolean m_hasMoreResults = false;
	  /**
	   * Needed for every Display lookup; setMIDlet must run before startMode, any command or any
	   * paint.
	   */
	  private GameMIDlet m_midlet;


	//Game states
	private static final int
		STATE_LOADING_GAME          = 1,
		STATE_RACE_END              = 3,
		STATE_MAIN_MENU             = 4,
		STATE_MENU_MONEY            = 6,
		STATE_HELP                  = 7,
		STATE_INFO                  = 8;

	//Race states
	private static final int
		STATE_STARTING_RACE         = 3;

	/**
	 * Track numbers stored in m_track.
	 */
	private final static int TRACK_CITY = 1;
	private final static int TRACK_FJORD = 2;

	/**
	 * Canvas states in m_gameState; the menus use the separate values 4, 6, 7 and 8 declared
	 * above.
	 */
	private static final int STATE_LOADING = 0;
	private static final int STATE_GAME = 1;
	private static final int STATE_GAME_OVER = 3;
	/**
	 * Race sub-states in m_raceState.
	 */
	private static final int RACE_INIT = 0;
	private static final int RACE_RUNNING = 1;
	private static final int RACE_GAME_OVER = 2;
	private static final int RACE_ABORTED = 3;

	/**
	 * Car type values tested in updateGame.
	 */
	private final static int PLAYER_PLAYER = 0, PLAYER_GHOST=3, PLAYER_NONE=4;

	/** Private constructor that makes it impossible to create another instance
	 * 
	 */
    private StreetRaceGameMode() {
      super();        
    }

    /**
     * Singleton instance getter, is the only way to access methods in this class
     * @return the current instance of this class, if it is first call, creates a new instance
     */
    public static StreetRaceGameMode getInstance() {
      // Builds the instance and runs init on first use; exceptions from init are swallowed here.
      if (sm_instance == null) {
        try {
          sm_instance = new StreetRaceGameMode();
          sm_instance.init();
        } catch (Exception e) {
          ; // Thrown when the instance creation failed because
          // of an exception in resource loading.
        }
      }
      return sm_instance;
    }

    /**
     * Must be set before startMode, commands or paint, since they all look up the Display through
     * this MIDlet.
     */
    public void setMIDlet(GameMIDlet midlet){
    	m_midlet = midlet;
    }
    
    /** Destroy all data and the singleton instance
     */
	public static void destroyMode() {
		// do the state saving first
		getInstance().saveStateToDisc();
	
		Sounds.stopAllSounds();
	    
		// The record is written first, so a later getInstance, whose init calls readStateFromDisc,
		// can offer to continue this race.
		sm_instance = null;
	}

    /** Loads all resources that are used to draw the GUI.
     * @throws java.lang.Exception This is only used as a return value for
     * resource loading, meaning that if images cannot be loaded then
     * the instance does not exist.
     */
  public void init() throws Exception {
    // Loads the menu images and icons, allocates the fixed-size arrays, builds the sine table and
    // commands, restores settings and the continue flag from the record store, then builds the
    // menu lists. The arrays are sized for the 600-point track, 23 draw slices, 4 cars, 8 taxis
    // and 16 rain drops used throughout.
    m_track = 1;
    
   // *** Image loading ***
    m_bgImage = Image.createImage("/menu_background.png");
    
    m_characterImage = Image.createImage("/boy_girl.png");

    loadIcons();
    
    // 23 slices times 15 ints per slice, as written by saveSlide.
    m_slideData = new int[345];
    
    m_dustX = new int[3]; // amount of dust images 
    m_dustY = new int[3]; // amount of dust images
    m_dustTime = new int[3]; // amount of dust images
    
    m_finalTime = new int[2]; 
    
    // One entry per track point; must match the m_roadLength of 600 set in initGame.
    m_trackAngle = new int[600]; // track road length
    m_trackItem = new int[600]; // track road length
    m_trackH = new int[600]; // track road length
    
    // Two ints per ramp, so at most 40 ramps; addRamp stops there.
    m_rampData = new int[80];
    
    // One entry per draw slice; drawTrack fills indexes 1 to 22.
    m_imageZ = new int[23];
    m_imageY1 = new int[23];
    m_imageY2 = new int[23];
    m_imageX1 = new int[23];
    m_imageX2 = new int[23];
    m_imageX3 = new int[23];
    m_imageX4 = new int[23];
    m_imageType = new int[23];
    m_imageH1 = new int[23];
    m_imageH2 = new int[23]; 
    
    	m_taxiX = new int[TAXI_AMOUNT];	// taxi amount
    	m_rainDropX = new int[16];
    	m_rainDropY = new int[16];
    	m_rainDropZ = new int[16];    	

    	m_carType = new int[4];    		
    	m_carX = new int[4];
    	m_carZ = new int[4];
    	m_carXSpeed = new int[4];
    	m_carAimXSpeed = new int[4];
    	m_carAngle = new int[4];
    	m_carZSpeed = new int[4];

    	m_carLap = new int[4];
    	
    	m_carOldX = new int[4];
    	m_carOldZ = new int[4];    	
    				
    	m_carMaxSpeed = new int[4];
    	
    	m_carJumpH = new int[4];    		
    	m_carJumpSpeed = new int[4];

    	m_carOldNextPoint = new int[4];
    	
    	m_carDrawX = new int[4];
    	m_carDrawY = new int[4];	
    	m_carFrame = new int[4];	
    	m_carSlide = new int[4];

    	m_carDraw = new boolean[4];
    	m_carPreviousZ = new int[4];

    	
    	m_boostImageX = new int[4];
    	m_boostImageY = new int[4];
    	m_boostImageXSpeed = new int[4];
    	m_boostImageYSpeed = new int[4];
    	m_drawBoostImagePiece = new boolean[4];
    	  
    	m_pileX = new int[3];
    	m_pileY = new int[3];
    	m_pileXSpeed = new int[3];
    	m_pileYSpeed = new int[3];    	
    	m_drawPile = new boolean[3];    		
    	  
    m_random = new Random(System.currentTimeMillis());
    m_sin = new int[91];

    m_back = new Command(Local.getText(2), Command.BACK, 2);
    m_ok = new Command(Local.getText(11), Command.SCREEN, 2);
    m_go = new Command(Local.getText(16), Command.SCREEN, 2);
    setCommandListener(this);

    // Sine table for 0..90 degrees, built by incremental rotation in fixed point
    int scale = 32768;
    
    int scaleShift = 15;
    int tmax = 360;
    int t = 0;
    int cos = scale;
    // step is 2*32768*31415/360/10000 = 571, about 32768 times one degree in radians, so each pass
    // turns the vector by one degree.
    int step = 2 * scale * 31415 / tmax / 10000;
    // Runs 91 times (0..90 inclusive), filling m_sin exactly. t is the sine and cos the cosine. cos
    // is updated first and the new cos then advances t, which keeps the amplitude from drifting.
    // Values are stored >> 7, so m_sin[90] is close to 256.
    for (int i = 0; i <= tmax / 4; i++) {
      m_sin[i] = t >> 7;
      cos -= t * step >> scaleShift;
      t += cos * step >> scaleShift;
    }
    
    // Reset before readStateFromDisc, so the flag only comes back true if the stored record says a
    // race can be continued.
    MenuMode.getInstance().setCanContinueGame(false);
    
    // Resuming a game from the disc
    try {
    	// Restores sound and vibration settings and may set m_resumeFromDisc; a null pointer
    	// during this restore is ignored.
    	readStateFromDisc();
    }
    catch(java.lang.NullPointerException npe) { }

    // Index 1 stays empty; commandAction compares the shown screen against entries 0, 2, 3 and 4.
    m_menuList = new List[5];
    String[] tempPlayersText1 = new String[1];
    tempPlayersText1[0] = "1";
    String[] tempPlayersText2 = new String[1];
    tempPlayersText2[0] = "2";

    initMenu(0, Local.getText(17));
    initMenu(2, Local.getText(21));
    // Text 20 is filled with the player number for the two portrait menus.
    initMenu(3, Local.getText(20, tempPlayersText1));
    initMenu(4, Local.getText(20, tempPlayersText2));

    // Runs after the lists were built, so only this array's references are dropped.
    for (int i = 0; i < 6; i++) {
        m_iconImage[i] = null;
    }
    m_mapW = 60;
    // The second assignment wins: the map strip is 50 pixels wide and 10 high with 20 profile
    // points.
    m_mapW = 50;
    m_mapH = 10;
    m_mapPoints = 20;
    m_mapY = new int[m_mapPoints];
 }


    public void paint(Graphics g) {
  	  // All painting goes through drawFrame, which picks the screen for m_gameState.
  	  drawFrame(g);
    }

    /**
     * Cuts icons.png into six equal-width icons by drawing the whole strip shifted left onto a
     * blank image one icon in size; a load error is ignored.
     */
    public void loadIcons() {
        try {
            Image textImage = Image.createImage("/icons.png");
            // Each icon is a sixth of the strip's width and its full height.
            int wSize = textImage.getWidth() / 6;
            int hSize = textImage.getHeight();
            m_iconImage = new Image[6];

            for (int i = 0; i < 6; i++) {
                if (m_iconImage[i] == null) {
                    m_iconImage[i] = Image.createImage(wSize, hSize);
                    Graphics g = m_iconImage[i].getGraphics();
                    // The offset -wSize*i puts icon i at the origin; the rest of the strip falls
                    // outside the new image.
                    g.drawImage(textImage, 0 - (wSize * i), 0, Graphics.LEFT | Graphics.TOP);
                }
            }
        } catch (Exception e) {
          ; // Icons stay unloaded if the image cannot be read
        }
    }    
  
  
  public synchronized void commandAction(Command command, Displayable displayable) {
    // Routes menu selections into changeGameState and handles the Go and OK commands that start a
    // race or leave the results screen. Screens are told apart by identity against the stored
    // lists; canvas commands depend on m_gameState and m_raceState.
    Display display = Display.getDisplay(m_midlet);
    // Main menu: entry 0 is one player, entry 1 two players; both lead to a portrait menu.
    if (displayable == m_menuList[0]) {
      List list = (List)display.getCurrent();

      if (command == m_back) {
        m_goToMenu = true;
        MenuMode.getInstance().setCanContinueGame(false);
      } else {
        switch (list.getSelectedIndex()) {
          case 0:
          {
            // One player goes to portrait menu 2 through state 6.
            m_playerAmount = 1;
            changeGameState(STATE_MENU_MONEY);
            break;
          }
          case 1:
          {
            // Two players go to portrait menu 3 through state 7; state 8 then asks the second
            // driver.
            m_playerAmount = 2;                  
            changeGameState(STATE_HELP);
            break;
          }
          default:
            break;
        }
      }
    }
    else if (displayable == m_menuList[2]
             || displayable == m_menuList[3]) {
      List list = (List)display.getCurrent();
      if (command == m_back) {
        changeGameState(STATE_MAIN_MENU);
      } else {
        switch (list.getSelectedIndex()) {
            case 0:
            {
                // Portrait 0 for the first driver; in one-player mode the other portrait becomes
                // the opponent's.
                m_character[0] = 0;
                m_character[1] = 1;

                if (m_playerAmount == 1) {
                    // 1 is STATE_LOADING_GAME, which loads and starts the race.
                    changeGameState(1);
                } else {
                    changeGameState(STATE_INFO);
                }
                break;
            }
            case 1:
            {
                m_character[0] = 1;
                m_character[1] = 0;

                if (m_playerAmount == 1) {
                    changeGameState(1);
                } else {
                    changeGameState(STATE_INFO);
                }
                break;
            }
            default:
            {
              break;
            }
        }
      }
    }  
    else if (displayable == m_menuList[4]) {
        // The second driver's menu sets only m_character[1], so both drivers may pick the same
        // portrait.
        List list = (List)display.getCurrent();

        if (command == m_back) {
            changeGameState(STATE_HELP);
        } else {
            switch (list.getSelectedIndex()) {
                case 0:
                {
                    m_character[1] = 0;
                    changeGameState(1);
                    break;
                }
                case 1:
                {
                    m_character[1] = 1;
                    changeGameState(1);
                    break;
                }
                default:
                {
                    break;
                }
            }
        }
    }    
    else if (m_gameState == 1 && m_raceState ==
             3 && command == m_go) {
    	
      // A race restored from the record store continues straight in the running state with its
      // saved clock instead of replaying the countdown.
      if(m_resumeFromDisc) {
    	  m_raceState = 1;    	  
    	  m_resumeFromDisc = false;
      }
      else {
    	  // New race: countdown state with its timer reset, so updateGame's 4000 ms countdown
    	  // starts now.
    	  m_raceStateTime = 0;
          m_raceState = 0;
      }
      
      // Clears the get ready message's long display time; showInfoText only accepts new text when
      // this is 0.
      m_raceInfoTextTime = 0;      
      removeCommand(m_go);
      removeCommand(m_ok);    
      // The commands are removed and full screen restored for the race view.
      setFullScreenMode(true);

    } else if (m_gameState == 3 && command == m_ok) {
      // OK on the results screen ends the mode; the continue flag is cleared because the race is
      // over.
      m_goToMenu = true;
      MenuMode.getInstance().setCanContinueGame(false);
      removeCommand(m_go);
      removeCommand(m_ok);
    }
  }

  public String getHallOfFameDefaultName() {
    // Today's date as DDMMYYYY with zero-padded day and month; day 5 of month 3 gives "0503"
    // followed by the four-digit year.
    Calendar calendar = Calendar.getInstance();
    int day = calendar.get(Calendar.DAY_OF_MONTH);
    int month = calendar.get(Calendar.MONTH) + 1;
    int year = calendar.get(Calendar.YEAR);

    String dayStr = (day < 10 ? "0" : "") + Integer.toString(day);
    String monthStr = (month < 10 ? "0" : "") + Integer.toString(month);
    String yearStr = Integer.toString(year);

    return dayStr + monthStr + yearStr;
  }


  

  /**
   * Only stored; see m_scrW.
   */
  public void sizeChanged(int w, int h) {
    m_scrW = w;
    m_scrH = h;
  }

  public int abs(int a) {
    return a < 0 ? -a : a;
  }

  /**
   * Integer degrees to a sine scaled by about 256, folding each quadrant onto m_sin; 200 gives
   * -m_sin[20], and -30 becomes 330 and gives -m_sin[30].
   */
  public int sin(int a) {
    int r;
    // Adding 720 keeps the remainder non-negative for inputs down to -720.
    a = (a + 720) % 360;
    if (a < 90) r = m_sin[a];
    else if (a < 180) r = m_sin[180 - a];
    else if (a < 270) r = -m_sin[a - 180];
    else
      r = -m_sin[360 - a];
    return r;
  }

  /**
   * Same folding for the cosine; 120 gives -m_sin[30].
   */
  public int cos(int a) {
    int r;
    a = (a + 720) % 360;
    if (a < 90) r = m_sin[90 - a];
    else if (a < 180) r = -m_sin[a - 90];
    else if (a < 270) r = -m_sin[270 - a];
    else
      r = m_sin[a - 270];
    return r;
  }

  /**
   * Sine of an angle in 1/128 degree, linearly interpolated between whole degrees and scaled to
   * about 16384. Example: 11520 (90 degrees) has no fraction and gives 128 * m_sin[90] >> 1, about
   * 16384.
   */
  public int sin2(int a) {
    // 45 * 1024 is 46080, one full turn in 1/128 degree, so inputs down to -46080 become positive.
    if (a < 0) a += 45 * 1024;
    int fraction = a % 128;
    a = a >> 7;
    int nextDegree = (a + 1) % 360;
    // The weights 128 - fraction and fraction sum to 128; times the 256 scale and halved, that
    // yields the 16384 scale.
    return (128 - fraction) * sin(a) + fraction * sin(nextDegree) >> 1;
  }

  /**
   * Cosine counterpart of sin2 with the same units and scaling.
   */
  public int cos2(int a) {
    if (a < 0) a += 45 * 1024;
    int fraction = a % 128;
    a = a >> 7;
    int nextDegree = (a + 1) % 360;
    return (128 - fraction) * cos(a) + fraction * cos(nextDegree) >> 1;
  }

    /**
     * Sets the steering and brake flags that updateCar and updateCarSpeed read on the next frame;
     * soft keys during an unpaused race pause it and ask the menu to open.
     */
    protected void keyPressed(int keyCode) {
    	
    	// screen scrolling
    	if(m_textInTextField) {
    		// Any key jumps a still-scrolling text field straight to its end.
    		if(m_textFieldScrollingTime > m_textFieldTime) {
    			m_textFieldTime = m_textFieldScrollingTime;
    		}    	
    	}
    	   
            // Only the race state (1) handles driving keys; the else chain sets at most one flag
            // per press.
            if(m_gameState == 1) {
            	
                // 8 or down brakes; updateCarSpeed then slows the player by 4 per ms.
                if (keyCode == KEY_NUM8 || getGameAction(keyCode) == DOWN) {
                    m_keyDown = true;
                }

                else if (keyCode == KEY_NUM6 || getGameAction(keyCode) == RIGHT) {
                    m_keyRight = true;
                }

                else if (keyCode == KEY_NUM4 || getGameAction(keyCode) == LEFT) {
                    m_keyLeft = true;
                }            	

                // Soft keys pause the race and open the menu
                else if ((keyCode == -7 || keyCode == -6)
                        && (m_gameState == 1) && (!m_paused)) {
                    pauseMode();
                    m_goToMenu = true;
                    MenuMode.getInstance().openMenuRequest();
                }
            }
        }    

    /**
     * Clears each flag independently, so releasing one key does not cancel another still held.
     */
    protected void keyReleased(int keyCode) {
        if(m_gameState == 1) {

            if (keyCode == KEY_NUM8 || getGameAction(keyCode) == DOWN) {
                m_keyDown = false;
            }

            if (keyCode == KEY_NUM6 || getGameAction(keyCode) == RIGHT) {
                m_keyRight = false;
            }

            if (keyCode == KEY_NUM4 || getGameAction(keyCode) == LEFT) {
                m_keyLeft = false;
            }
        }
    }

    /**
     * Appends length track points whose heading turns by angle degrees relative to the last point,
     * in 1/128 degree. Each point gets the start heading plus (i+1)/length of the turn, so the
     * last point carries the whole turn and the next part starts from it.
     */
    public void createTrackPart(int length, int angle) {
        int startAngle = 0;
        int endAngle = angle << 7;
    
        if (m_curTrackCreationPoint > 0) {
            startAngle = m_trackAngle[m_curTrackCreationPoint - 1];
        }
        for (int i = 0; i < length; i++) {
            // Example: start 0, angle -40, length 20: point 19 gets -5120.
            m_trackAngle[m_curTrackCreationPoint + i] = startAngle + (endAngle * (i + 1)) / length;
            // Adding 360*512 (four turns) before the modulo keeps results in 0..46079; -5120
            // becomes 40960, that is 320 degrees.
            m_trackAngle[m_curTrackCreationPoint + i] = (m_trackAngle[m_curTrackCreationPoint + i] + 360 * 512) % (360 * 128);
        }
        m_curTrackCreationPoint += length;
    }

  /**
   * Writes item at every gap-th point from sTrackPos over amount points, wrapping past the end;
   * (61, 600, 100, 10) fills 61, 161, ... 561.
   */
  public void addTrackItems(int sTrackPos, int amount, int gap, int item) {
    for (int i = 0; i < amount; i += gap) {
      // Adding m_roadLength keeps the index positive for start positions down to -m_roadLength.
      int tPos = (i + sTrackPos + m_roadLength) % m_roadLength;
      m_trackItem[tPos] = item;
    }
  }

  /**
   * Same pattern, but any item already placed is kept, so earlier calls take priority.
   */
  public void addTrackItemsIfFree(int sTrackPos, int amount, int gap, int item) {
    for (int i = 0; i < amount; i += gap) {
      int tPos = (i + sTrackPos + m_roadLength) % m_roadLength;
      if (m_trackItem[tPos] == 0) m_trackItem[tPos] = item;
    }
  }

  /**
   * Appends length points whose height changes by angle over the part, relative to the previous
   * point's height; the call that reaches the full road length triggers smoothing.
   */
  public void createTrackPartHills(int length, int angle) {
    int startAngle = 0;
    int endAngle = angle;
    if (m_curTrackCreationPoint > 0) {
      startAngle = m_trackH[m_curTrackCreationPoint - 1];
    }
    for (int i = 0; i < length; i++) {
      // Example: previous height 200, angle 500, length 25: point i gets 200 + 20*(i+1), ending at
      // 700.
      m_trackH[m_curTrackCreationPoint + i] = startAngle + (endAngle * (i + 1)) / length;
    }
    m_curTrackCreationPoint += length;
    // Only when the hills fill exactly the whole road; loadTrackHills' 24 parts of 25 points give
    // 600.
    if (m_curTrackCreationPoint == m_roadLength) {
      smoothHills();
    }
  }

  /**
   * One pass blending each height with the mean of its two neighbours, wrapping at the ends. It
   * runs in place, so each point sees its already smoothed predecessor.
   */
  public void smoothHills() {
    for (int i = 0; i < m_roadLength; i++) {
      int prev = (i + m_roadLength - 1) % m_roadLength;
      int next = (i + 1) % m_roadLength;
      int n = (m_trackH[prev] + m_trackH[next]) >> 1;
      // Example: neighbours 100 and 200 with own height 100: n is 150 and the new height 125.
      m_trackH[i] = (m_trackH[i] + n) >> 1;
    }
  }

  /**
   * 30 parts of 20 points, 600 points, exactly the road; curves needs at least 30 entries.
   */
  public void loadTrackCurves(int[] curves) {
    int len = 30;
    m_curTrackCreationPoint = 0;
    for (int i = 0; i < len; i++) {
      createTrackPart(20, curves[i]);
    }
  }

  /**
   * 24 parts of 25 points; each entry is multiplied by 100, so a 1 raises the road by 100 over its
   * part.
   */
  public void loadTrackHills(int[] hills) {
    int len = 24;
    m_curTrackCreationPoint = 0;
    for (int i = 0; i < len; i++) {
      createTrackPartHills(25, hills[i] * 100);
    }
  }

/**
 * Registers a ramp at pos with a lane mask and turns the point into a boost pad item in one of the
 * allowed lanes. Mask bit 1 is the left lane, bit 4 the middle lane and bit 2 the right lane, the
 * order isRampUnderCar and drawSlide use too.
 */
public void addRamp(int pos, int side) {
		if (m_rampAmount >= 40) {
			return;
		}
		// Taxi crossing points keep their crossing and get no ramp.
		if (m_trackItem[pos] == 1 || m_trackItem[pos] == 2) {
			return;
		}

		m_rampData[2 * m_rampAmount] = pos;
		m_rampData[(2 * m_rampAmount) + 1] = side;
		// The three flags follow the lane order left, middle, right, matching the item codes 12,
		// 13 and 14 below.
		boolean canJumpToLeft = (side % 2) >= 1;
		boolean canJumpToRight = (side % 8) >= 4;
		boolean cantJumpToLeft = (side % 4) >= 2;
		boolean[] sideArray = { canJumpToLeft, canJumpToRight, cantJumpToLeft };
		// Retries until it draws an allowed lane, so side must have at least one of the bits 1, 2
		// or 4 set. Mask 3 picks left or right at random; mask 4 always gives the middle.
		int ix = rand(3);
		while (!sideArray[ix]) {
			ix = rand(3);
		}

		// Item 12 is the pad at x -85, 13 at 0 and 14 at 85, as checkItemCollisions reads them.
		if (ix == 0) m_trackItem[pos] = 12;
		else if (ix == 1) m_trackItem[pos] = 13;
		else
			m_trackItem[pos] = 14;
		m_rampAmount++;
	}

  /**
   * Builds the first track: curves, hills, cleared items, crossings with lights around them, and
   * ramps.
   */
  public void loadTrackOne() {
    int[] curves = new int[] {
        0, 20, 0, -40, -40, 0, 30, 10, 10, 10,
        0, -5, 0, 25, 0, -40, -40, 10, 25, 25,
        -25, 25, -25, 25, -25, 25, -30, 0, 0, 30};
    int[] hills = new int[] {
        2, 8, -3, -7, 8, 2,
        -5, 8, -8, -5,
        10, -10, 0, 4, -4,
        6, -4, 0, -3, -3,
        8, 4, -8, 0};

    loadTrackCurves(curves);
    loadTrackHills(hills);

    m_rampAmount = 0;

    // Clears every point's item before placing new ones.
    addTrackItems(0, m_roadLength, 1, 0);

    // Lights at 59 and 61 surround the crossing at 60, repeated every 100 points; items 1 and 2
    // mark crossings for odd and even taxis.
    addTrackItemsIfFree(61, m_roadLength, 100, 10);
    addTrackItemsIfFree(60, m_roadLength, 100, 1);
    addTrackItemsIfFree(59, m_roadLength, 100, 10);

    addTrackItemsIfFree(41, m_roadLength, 100, 10);
    addTrackItemsIfFree(40, m_roadLength, 100, 2);
    addTrackItemsIfFree(39, m_roadLength, 100, 10);
    
    // Middle-lane ramps at 50, 150, ... 550.
    for (int i = 50; i < m_roadLength; i += 100) {
      addRamp(i, 4);
    }
    
    // Left/right ramps every 70 points; at 140 and 560 addRamp finds a crossing and does nothing.
    for (int i = 70; i < m_roadLength; i += 70) {
      addRamp(i, 3);
    }
  }


	/**
	 * Second track: the same scheme with crossings at 40 and 80 of every 100 points and buildings
	 * every 25 points.
	 */
	public void loadTrackTwo() {
		int descr1[] =
		{
			0, -10,  0,  30, -40,
			0,  30, 30, -10, -30,
			0,  0,  0,   0,  35,
			35, 0,  0, -35, -35,
			0,  30, -30, 0, -30,
			30, 0,  30, -30, 0
		};
		int descr2[] =
		{
			0, 3, 5,  7, -5,
			5, -10, 0,  0, -5,
			0, 0,  0,  3, 5,
			7, -5,  5, -10, 0,
			0, -5, 0,  0
		};
		loadTrackCurves(descr1);
		loadTrackHills(descr2);
		m_rampAmount = 0;
		addTrackItems(0, m_roadLength, 1, 0);
		addTrackItemsIfFree(81, m_roadLength, 100, 10);
		addTrackItemsIfFree(80, m_roadLength, 100, 2);
		addTrackItemsIfFree(79, m_roadLength, 100, 10);
		addTrackItemsIfFree(41, m_roadLength, 100, 10);
		addTrackItemsIfFree(40, m_roadLength, 100, 1);
		addTrackItemsIfFree(39, m_roadLength, 100, 10);
		// Items 100 to 102 become buildings in drawTrackItem; these calls fill free points in
		// steps of 25.
		addTrackItemsIfFree(10, m_roadLength, 25, 103);
		addTrackItemsIfFree(20, m_roadLength, 25, 100);
		addTrackItemsIfFree(30, m_roadLength, 25, 101);
		addTrackItemsIfFree(40, m_roadLength, 25, 102);
		for(int i = 50; i < m_roadLength; i+= 100)
			addRamp(i, 4);

		for(int k1 = 70; k1 < m_roadLength; k1 += 70)
			addRamp(k1, 3);
	}

	/**
	 * Builds the profile for the overview map: samples m_mapPoints headings evenly over the lap,
	 * accumulates their sines, removes the linear drift so both ends match and scales the result
	 * into 0..m_mapH.
	 */
	public void loadMap() {

		for(int i = 0; i < m_mapPoints; i++)
		{
			// With 20 points, i = 1 samples point 31 and i = 19 wraps back to point 0.
			int curPoint = (i * m_roadLength / (m_mapPoints - 1)) % m_roadLength;
			if(i == 0)
				m_mapY[i] = 0;
			else
				m_mapY[i] = m_mapY[i - 1] + sin2(m_trackAngle[curPoint]);
		}

		// spread the end-to-start offset over all points so the map closes
		int mapYPerPoint = m_mapY[m_mapPoints - 1] - m_mapY[0];
		for(int j = 0; j < m_mapPoints; j++)
			m_mapY[j] = m_mapY[j] - (j * mapYPerPoint) / (m_mapPoints - 1);

		// Shifts by the lowest value, then divides by the largest span, so values run 0..m_mapH.
		int mapMin = 0;
		int mapH = 0;
		for(int k = 0; k < m_mapPoints; k++)
		{
			if(m_mapY[k] < mapMin)
				mapMin = m_mapY[k];
		}

		for(int l = 0; l < m_mapPoints; l++)
			if( m_mapY[l] - mapMin > mapH)
				mapH = m_mapY[l] - mapMin;

		// scale to the map height
		for(int i1 = 0; i1 < m_mapPoints; i1++)
			m_mapY[i1] = (m_mapH * (m_mapY[i1] - mapMin)) / mapH;
	}

	/**
	 * Builds the chosen track and its map, scatters roadside scenery on empty points and puts the
	 * gate at the start.
	 */
	public void loadTrack()
	{
		switch(m_track) {
			case 1  : loadTrackOne();           break;
			case 2  : loadTrackTwo();           break;
			default   : break;
		}
		loadMap();
		// Empty points get a tree with chance 1/8 on track 1, otherwise a bush with chance 1/(30 *
		// m_track).
		for(int i = 0; i < m_roadLength; i++)
			if( m_trackItem[i] == 0)
			{
				if(m_track == 1 && rand(8) == 0)
					m_trackItem[i] = 9;
				else if(rand(m_track * 30) == 0)
					m_trackItem[i] = 3;
			}

		// Point 0 always holds the gate, replacing whatever was placed there.
		m_trackItem[0] = 8;
	}

	/**
	 * Random int in 0..amountMax-1: nextInt()%amountMax keeps the sign of nextInt, so negative
	 * results are drawn again and about half of all tries are kept. amountMax must be positive.
	 */
	public int rand(int amountMax)
	{
		int val;
		for(val = -1; val < 0; val = m_random.nextInt() % amountMax);
		return val;
	}

	/**
	 * Resets every per-race value for a fresh start: car types by player count and driver, start
	 * positions, speed caps, taxis, clock and effects; leaves m_raceState waiting for Go.
	 */
	private void loadNewGame()
	{
		m_boostDirection = 1;
		m_stopTaxi = false;

		// One player races opponent type 1; in two-player mode the first driver races without car
		// 1 (type 4) and the second against the first driver's replay (type 3).
		if(m_playerAmount == 1) {
			m_carType[1] = 1;
		} else {
			if(m_curPlayer == 1)
				m_carType[1] = 4;
			else
				m_carType[1] = 3;
		}

		// Cars 2 and 3 are traffic.
		m_carType[0] = 0;
		m_carType[2] = 2;
		m_carType[3] = 2;

		m_carZ[0] = 0;
		m_carZ[1] = 0;
		// Traffic starts 28 and 18 points behind the line; carAi moves any traffic car more than
		// 10 points behind the player ahead again.
		m_carZ[2] = (m_roadLength - 28) << 7;
		m_carZ[3] = (m_roadLength - 18) << 7;

		// ±8192 raw is ±64 road units, placing cars 0 and 2 in the left lane and cars 1 and 3 in
		// the right lane.
		m_carX[0] = -8192;
		m_carX[1] = 8192;
		m_carX[2] = -8192;
		m_carX[3] = 8192;

		// Caps are before updateCarSpeed's factors: 17920 and 20480 are 140 and 160 once shifted
		// >> 7, and 30105 is also the speed bar's full scale.
		m_carMaxBoostSpeed = 30105;
		m_carMaxSpeed[0] = 17920;

		if(m_playerAmount == 2) {
			m_carMaxSpeed[1] = 17920;
		} else {
			m_carMaxSpeed[1] = 20480;
		}

		m_carMaxSpeed[2] = 6144;
		m_carMaxSpeed[3] = 9216;

		// Taxis spread from 131072 downwards in random steps of -31..32 times 1024.
		for(int i = 0; i < 8; i++)
			m_taxiX[i] = 131072 - i * (32 - rand(64)) * 1024;

		for(int j = 0; j < 4; j++)
		{
			m_carAngle[j] = 0;
			m_carLap[j] = 0;
			m_carOldX[j] = 0;
			m_carOldZ[j] = m_carZ[j];
			m_carZSpeed[j] = 0;
			m_carXSpeed[j] = 0;
			m_carAimXSpeed[j] = 0;
			m_carJumpH[j] = 0;
			m_carJumpSpeed[j] = 0;
			// Item scanning starts at point 1, just past the start at point 0.
			m_carOldNextPoint[j] = 1;
			m_carDraw[j] = false;
		}

		m_boostActivated = false;

		m_oldSpeed = 0;
		m_oldLap = 0;
		m_textFieldTime = 0;
		m_textInTextField = false;
		m_raceInfoTextTime = 0;
		m_carTransferY = 0;
		m_minutes = 0;
		m_seconds = 0;
		m_milliseconds = 0;
		m_oldMin = -1;
		m_isRaining = false;
		m_changingHeight = 0;
		m_keyLeft = false;
		m_keyRight = false;
		m_keyDown = false;
		m_redrawSky = true;
		m_redrawRaceInfo = true;
		m_curDustNum = 0;
		// The race waits in state 3 until the Go command.
		m_raceState = STATE_STARTING_RACE;
		m_raceStateTime = 0;

		for(int k = 0; k < 3; k++)
		{
			m_pileX[k] = 0;
			m_pileY[k] = 0;
			m_pileXSpeed[k] = 0;
			m_pileYSpeed[k] = 0;
			m_drawPile[k] = false;
			m_dustX[k] = 0;
			m_dustY[k] = 0;
			m_dustTime[k] = 0;
		}

		m_curPileNum = 0;
	}

	/**
	 * One loading step, called with 0, 20, 40, 60, 80 and 100 at least 500 ms apart by update.
	 * Steps must run in order: step 60 uses the digit image from step 40 for m_topClipH and loads
	 * the track, and step 100 starts music and the get ready text. A failed image load ends the
	 * current step early.
	 */
	public void initGame(int loadingPhase)
	{
		// Set on every step, before step 60 builds the track on it.
		m_roadLength = 600;

		try {
			switch(loadingPhase)
			{
			case 0:
				// A restored race keeps its loaded state instead of being reset.
				if(!m_resumeFromDisc)
					loadNewGame();

				if(m_neutralCarImage == null)
					m_neutralCarImage = Image.createImage("/neutralcar.png");

				if(m_windowImage == null)
					m_windowImage = Image.createImage("/window.png");
				break;

			case 20:
				if(m_boostImage == null)
					m_boostImage = Image.createImage("/boost.png");

				if(m_lightImage == null)
					m_lightImage = Image.createImage("/trafficlight.png");

				if(m_treeImage == null)
					m_treeImage = Image.createImage("/palmtree.png");

				if(m_grassImage == null)
					m_grassImage = Image.createImage("/bush.png");

				if(m_taxiImage == null)
					m_taxiImage = Image.createImage("/taxi.png");
				break;

			case 40:
				if(m_numberImage == null)
					m_numberImage = Image.createImage("/numbers.png");

				if(m_mapMarkerImage == null)
					m_mapMarkerImage = Image.createImage("/mapmarkers.png");

				m_textFieldTime = 0;
				m_textInTextField = false;
				break;

			case 60:
				// The car colour follows the current driver's portrait.
				if(m_character[m_curPlayer - 1] == 0)
					m_playerCarImage = Image.createImage("/bluecar.png");
				else
					m_playerCarImage = Image.createImage("/redcar.png");

				if(m_carShadowImage == null)
					m_carShadowImage = Image.createImage("/car_shadow.png");

				// HUD band: digit height plus map height plus 6 pixels.
				m_topClipH = m_numberImage.getHeight() + m_mapH + 6;

				if(m_track == 1)
					m_horizontImage = Image.createImage("/background.png");
				else
					m_horizontImage = Image.createImage("/background2.png");

				// The ground starts under the horizon image placed just below the HUD band.
				m_maxGroundY = m_topClipH + m_horizontImage.getHeight();
				// Needs m_roadLength, m_track and m_random ready.
				loadTrack();

				for(int i = 0; i < 16; i++)
				{
					m_rainDropX[i] = rand(16384);
					// Drops start inside the area below the HUD band, in 1/128 pixel.
					m_rainDropY[i] = (m_topClipH << 7) + rand(20480 - (m_topClipH << 7));
					m_rainDropZ[i] = 3 + rand(3);
				}
				break;

			case 80:
				if(m_countdownImage == null)
					m_countdownImage = Image.createImage("/countdown.png");

				if(m_carSpeedBarImage == null)
					m_carSpeedBarImage = Image.createImage("/speedbar.png");

				if(m_dustImage == null)
					m_dustImage = Image.createImage("/smoke_fire.png");

				// The other driver's portrait picks the opponent colour: index 1 while driver 1
				// drives, index 0 while driver 2 drives.
				if( (m_character[m_curPlayer % 2] == 0))
					m_opponentCarImage = Image.createImage("/opponentblue.png");
				else
					m_opponentCarImage = Image.createImage("/opponentred.png");
				break;

			case 100:
				Sounds.stopAllSounds();
				Sounds.playGameMusic();
				// The message lasts 600000 ms, that is until the Go command clears its timer.
				showGetReadyText();
				break;

			default: break;
			}
		} catch(Exception e) {
			// Any exception ends this step only; the following steps still run.
			return;
		}
	}

	public void deinitRaceEndScreen()
	{
	}

	public void deinitGame() {
	}

	/**
	 * Calls the cleanup for the state being left; both cleanups have empty bodies.
	 */
	public void deinitOldGameState(int gameState)
	{
		if( gameState == STATE_RACE_END)
			deinitRaceEndScreen();
		else if( gameState == STATE_LOADING_GAME)
			deinitGame();
	}

	/**
	 * Menu states show their list directly; any other target goes through the loading screen
	 * (state 0) with m_nextGameState set, and update moves on once loading completes.
	 */
	public void changeGameState(int gameState)
	{
		m_realLoadTime = 0;
		// Cleanup runs for the old state before m_gameState changes.
		deinitOldGameState(m_gameState);

		if(gameState == STATE_MAIN_MENU) {
			m_gameState = gameState;
			drawMenu(0);
		} else if(gameState == STATE_MENU_MONEY) {
			m_gameState = gameState;
			drawMenu(2);
		} else if(gameState == STATE_HELP) {
			m_gameState = gameState;
			drawMenu(3);
		} else if(gameState == STATE_INFO) {
			m_gameState = gameState;
			drawMenu(4);
		} else {
			// Puts the canvas back on screen for loading and the race.
			Display.getDisplay(m_midlet).setCurrent(this);
			setFullScreenMode(true);

			// Starting a race marks it as one the menu can continue.
			if(gameState == STATE_LOADING_GAME)
				MenuMode.getInstance().setCanContinueGame(true);

			// 0 is STATE_LOADING; m_loadingTime restarts at 0 so every loading step runs again.
			m_gameState = 0;
			m_textInTextField = false;

			m_redrawInfoScreen = true;
			m_textFieldLineCnt = 0;
			m_nextGameState = gameState;
			m_loadingTime = 0;
		}
	}

	/**
	 * Entry point for a new session: resets the frame timer, clears ghost and result data,
	 * unpauses, forgets any restorable race and shows the main menu with driver 1 first.
	 */
	public void startMode() 
	{
		resetTimer();
		removeCommand(m_back);
		m_prevTime = System.currentTimeMillis();

		Display.getDisplay(m_midlet).setCurrent(this);
		m_prevTime = System.currentTimeMillis();
		m_ghostRacerX = null;
		m_finalTime[0] = 0;
		m_finalTime[1] = 0;
		m_ghostRacerZ = null;
		m_ghostRacerTime = null;
		m_ghostRacerH = null;

		// New empty ghost buffers; the first driver's run fills them in two-player races.
		m_ghostRacerX = new int[650];
		m_ghostRacerZ = new int[650];
		m_ghostRacerTime = new int[650];
		m_ghostRacerH = new int[650];

		// -1 so the first recorded point, 0, is greater and gets stored.
		m_ghostRacerOldPoint = -1;
		m_ghostRacerPoint = 0;
		m_hasMoreResults = false;
		
		m_paused = false;
		m_goToMenu = false;
		MenuMode.getInstance().setCanContinueGame(false);
		m_resumeFromDisc = false;
		m_curPlayer = 1;

		changeGameState(STATE_MAIN_MENU);
	}

	public static String replace(String text, String from, String to)
	{
		int i;
		// Replaces only the first occurrence; if from is absent, text is returned unchanged.
		if((i = text.indexOf(from)) < 0)
			return text;
		return text.substring(0, i) + to + text.substring(i + from.length());
	}


	public int getLastScore()
	{
		return 300000;
	}

	public boolean hasMoreResults()
	{
		return false;
	}

	public void nextResult()
	{
		m_hasMoreResults = false;
	}

	/**
	 * Formats ms as minutes, two-digit seconds and two-digit hundredths and passes them to text
	 * 35; 83456 gives "1", "23", "45". abs makes each part of a negative time non-negative.
	 */
	public String getTimeText( int a)
	{
		int i = abs(a / 60000);    
		int j = abs((a % 60000) / 1000);
		int k = abs((a % 1000) / 10);
		String as[] = new String[3];
		as[0] = "" + i;
		if(j < 10)
			as[1] = "0" + j;
		else
			as[1] = "" + j;
		if(k < 10)
			as[2] = "0" + k;
		else
			as[2] = "" + k;    

		return Local.getText(35, as);
	}

	/**
	 * Seconds and two-digit hundredths of the size of a difference, passed to text 28; -2345 gives
	 * "2" and "34".
	 */
	public String getTimeDifferenceText( int a)
	{
		int i = abs(a);
		int j = abs(i / 1000);
		int k = abs((i % 1000) / 10);
		String as[] = new String[2];
		as[0] = "" + j;
		if(k < 10)
			as[1] = "0" + k;
		else
			as[1] = "" + k;    

		return Local.getText(28, as);
	}

	/**
	 * Like getTimeDifferenceText, but picks text 37 for 0 or more and text 36 for negative values.
	 */
	public String getTimeDifferenceText2( int a)
	{

		boolean notNegative = true;
		int i;
		if(a < 0)
		{
			i = -a;
			notNegative = false;
		}
		else
		{
			i = a;
		}

		int j = abs(i / 1000);
		int k = abs((i % 1000) / 10);
		String as[] = new String[2];
		as[0] = "" + j;
		if(k < 10)
			as[1] = "0" + k;
		else
			as[1] = "" + k;    

		if(notNegative)
			return Local.getText(37, as);
		else
			return Local.getText(36, as);
	}

	/**
	 * Builds the results text: in one-player mode the player's time and the lead over the
	 * opponent, in two-player mode both drivers' times. The losing sound plays only when a single
	 * player was slower.
	 */
	public void initRaceEndScreen()
	{
		MenuMode.getInstance().setCanContinueGame(false);
		String as[] = new String[2];
		if(m_playerAmount == 1)
		{
			// Opponent minus player, so positive means the player was ahead.
			int i = m_finalTime[1] - m_finalTime[0];
			String as1[] = new String[1];

			as1[0] = getTimeText(m_finalTime[0]);
			as[0] = new String(Local.getText(33, as1));

			as1[0] = getTimeDifferenceText2(i);
			as[1] = new String(Local.getText(34, as1));
		}
		else
		{
			String as2[] = new String[2];

			as2[0] = "1";
			as2[1] = getTimeText(m_finalTime[0]);

			as[0] = new String(Local.getText(32, as2));
			as2[0] = "2";
			as2[1] = getTimeText(m_finalTime[1]);

			as[1] = new String(Local.getText(32, as2));
		}

		// A medium bold field 124 wide and 80 high; its lines use colour 4.
		createTextField(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM), 124, 80);
		for(int j = 0; j < as.length; j++)
		{
			addTextToTextField(as[j], 4);
		}
		Sounds.stopAllSounds();

		if(m_playerAmount != 2 && m_finalTime[0] > m_finalTime[1])
			Sounds.playLose();
		else
			Sounds.playWin();
	}

	/**
	 * Records the time in the track's hall of fame with today's date and saves it; m_newHighscore
	 * is set first by comparing with entry 0, where a lower time counts as better. A failed save
	 * is ignored.
	 */
	private void storeScore(int score)
	{
		m_newHighscore = score < m_midlet.m_hallOfFame.getScore(m_track - 1, 0);
		Calendar calendar = Calendar.getInstance();
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		int month = calendar.get(Calendar.MONTH)+1;
		int year = calendar.get(Calendar.YEAR);

		String dayText = (day<10?"0":"") + Integer.toString(day);
		String monthText = (month<10?"0":"") + Integer.toString(month);
		String yearText = Integer.toString(year);

		String date = dayText+monthText+yearText;

		m_midlet.m_hallOfFame.insertScore(m_track-1, date, score);
		try {
			m_midlet.m_hallOfFame.store();
		} catch(Exception ex) {}

	}

	/**
	 * Fills the tokens DD, MM and YYYY in dateFormat with today's zero-padded values through
	 * Local.replace, each token checked separately.
	 */
	private String getDate( String dateFormat )
	{
		Calendar calendar = Calendar.getInstance();
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		int month = calendar.get(Calendar.MONTH)+1;
		int year = calendar.get(Calendar.YEAR);

		String dayText = (day<10?"0":"") + Integer.toString(day);
		String monthText = (month<10?"0":"") + Integer.toString(month);
		String yearText = Integer.toString(year);

		String result = new String(dateFormat);
		int p;

		if( (p = result.indexOf("DD")) != -1)
		{
			result = Local.replace(result, "DD", dayText);
		}

		if( (p = result.indexOf("MM")) != -1)
		{
			result = Local.replace(result, "MM", monthText);
		}

		if( (p = result.indexOf("YYYY")) != -1)
		{
			result = Local.replace(result, "YYYY", yearText);
		}

		return result;
	}

	/**
	 * Formats ms as "mm:ss.ff"; 83456 gives "01:23.45". Minutes are only padded to at least two
	 * digits.
	 */
	public String getFormattedScore(int score)
	{
		String format = new String("mm:ss.ff");

		int mins = score / 60000;
		int secs = (score - (mins*60000)) / 1000;
		int centSecs = (score - (mins*60000) - (secs*1000)) / 10;

		String sMin = String.valueOf(mins);
		if(mins < 10) sMin = "0"+ sMin;

		String sSec = String.valueOf(secs);
		if(secs < 10) sSec = "0"+ sSec;

		String sCSec = String.valueOf(centSecs);
		if(centSecs < 10) sCSec = "0"+ sCSec;

		// Each token is replaced at its position in the fixed pattern.
		try {
			int pos;
			pos = format.indexOf("mm");
			format = format.substring(0, pos) + sMin + format.substring(pos+2);

			pos = format.indexOf("ss");
			format = format.substring(0, pos) + sSec + format.substring(pos+2);

			pos = format.indexOf("ff");
			format = format.substring(0, pos) + sCSec + format.substring(pos+2);
		} catch (IndexOutOfBoundsException ex) {}

		return format;
	}
  
            
/**
 * Creates a list screen: type 0 gets texts 18 and 19 with icons 0 and 1, every other type texts 22
 * and 23 with icons 2 and 3. All share the Back command and this listener, and an error while
 * appending is ignored.
 */
public void initMenu(int menuType,String title)
{
	
    m_menuList[menuType]=new List(title, Choice.IMPLICIT);   


switch(menuType)
{	
case 0:

	try
	{
	    m_menuList[menuType].append(Local.getText(18),m_iconImage[0]);
		m_menuList[menuType].append(Local.getText(19),m_iconImage[1]);
	}
	catch(Exception e)
	{
		  
	}
	break;
default:
	try
	{
	    m_menuList[menuType].append(Local.getText(22),m_iconImage[2]);
		m_menuList[menuType].append(Local.getText(23),m_iconImage[3]);
	}
	catch(Exception e)
	{
		
	}
	break;
	}


      // Back on every list; commandAction decides where it leads.
      m_menuList[menuType].addCommand(m_back);
      m_menuList[menuType].setCommandListener(this); 	
}
/**
 * Stops the frame updates in executeOnce and all sound; resumeMode reverses it.
 */
public void pauseMode()
{
	m_paused=true;

	Sounds.stopAllSounds();

}
/**
 * Restores a saved race: fresh ghost buffers, driver 1, then the record contents, then the loading
 * screen for a race. The buffers must exist before loadGameFromDisc fills them.
 */
public void resumeFromDisc()
{
	m_ghostRacerX=null;
    m_ghostRacerZ=null;
    m_ghostRacerTime=null;
    m_ghostRacerH=null;
    
    m_ghostRacerX=new int[650];
    m_ghostRacerZ=new int[650];
    m_ghostRacerTime=new int[650];
    m_ghostRacerH=new int[650];

    m_ghostRacerOldPoint=-1;
    m_ghostRacerPoint=0;
	m_hasMoreResults=false;
    m_goToMenu=false;
    m_curPlayer=1;
	loadGameFromDisc();
	changeGameState(1);

}
/**
 * Runs when the canvas returns: shows it, restarts the time base so the pause is not counted as
 * one long frame, restarts race music, clears held keys and forces full redraws. A pending saved
 * race is loaded from here.
 */
public void resumeMode()
{
	Display.getDisplay(m_midlet).setCurrent(this);
	m_prevTime=System.currentTimeMillis();
	m_goToMenu=false;
	m_paused=false;

	// In the race state the music is stopped and started again.
	if (m_gameState==1)Sounds.stopAllSounds();

	if (m_gameState==1) Sounds.playGameMusic();

	m_keyDown=false;
	m_keyLeft=false;
	m_keyRight=false;

	m_redrawSky=true;
	m_redrawRaceInfo=true;
	m_redrawInfoScreen=true;

	if (m_resumeFromDisc)
	{
		resumeFromDisc();
	}
// The timer is reset last, after any resume work.
resetTimer();
}
public void endMode()
{
	Sounds.stopAllSounds();
	deinitGame();
}
/**
 * Writes the sound, vibration and continue flags and, only when a race can be continued, a
 * snapshot of the race to record 1 of the store. The field order here must match loadGameFromDisc
 * exactly, since the record holds no field names.
 */
private void saveStateToDisc()
{
        try 
		{ 
			// Opened with create set to true, so the first save makes the store.
			RecordStore m_rms = RecordStore.openRecordStore("HUND", true );
			try
			{

		    byte[] record = null;  
			
			ByteArrayOutputStream m_baos = null;    
			DataOutputStream m_output = null;

			try 
			{
				m_baos = new ByteArrayOutputStream() ;
				m_output = new DataOutputStream(m_baos);
				// The first three booleans are always written; readStateFromDisc reads only these.
				m_output.writeBoolean(Sounds.soundsEnabled());
				m_output.writeBoolean(DeviceControl.vibratorEnabled());
				m_output.writeBoolean(MenuMode.getInstance().getCanContinueGame());

				if (MenuMode.getInstance().getCanContinueGame())
				{
    				m_output.writeInt(m_playerAmount);
					m_output.writeInt(m_curPlayer);
					m_output.writeInt(m_finalTime[0]);
					m_output.writeInt(m_finalTime[1]);
					
   					m_output.writeInt(m_character[0]);
   					m_output.writeInt(m_character[1]);
					
		    		m_output.writeInt(m_raceStateTime);
		    		m_output.writeInt(m_raceInfoTextTime);
   					m_output.writeInt(m_minutes);
   					m_output.writeInt(m_seconds);
    				m_output.writeInt(m_milliseconds);
   				    m_output.writeInt(m_boostDirection);
                    m_output.writeBoolean(m_stopTaxi);

    				m_output.writeInt(m_carZ[0]);
    				m_output.writeInt(m_carZ[1]);
    				m_output.writeInt(m_carZ[2]);
    				m_output.writeInt(m_carZ[3]);

    				m_output.writeInt(m_carX[0]);
   				    m_output.writeInt(m_carX[1]);
   				    m_output.writeInt(m_carX[2]);
   				    m_output.writeInt(m_carX[3]);

                    m_output.writeInt(m_carType[0]);
                    m_output.writeInt(m_carType[1]);
                    m_output.writeInt(m_carType[2]);
                    m_output.writeInt(m_carType[3]);
			        
                    for (int i=0;i<8;i++)
			        {
			           m_output.writeInt(m_taxiX[i]);
			        }

			        for (int i=0;i<4;i++)
			        {
			        	m_output.writeInt(m_carAngle[i]);
			        	m_output.writeInt(m_carLap[i]);
			        	m_output.writeInt(m_carOldX[i]);
			        	m_output.writeInt(m_carOldZ[i]);
			        	m_output.writeInt(m_carZSpeed[i]);
			        	m_output.writeInt(m_carXSpeed[i]);
			        	m_output.writeInt(m_carAimXSpeed[i]);
			        	m_output.writeInt(m_carJumpH[i]);
			        	m_output.writeInt(m_carJumpSpeed[i]);
			        	m_output.writeInt(m_carOldNextPoint[i]);

			        	m_output.writeBoolean(m_carDraw[i]);
			        }
			        m_output.writeBoolean(m_boostActivated);
			        m_output.writeInt(m_oldSpeed);
			        m_output.writeInt(m_oldLap);
			    
			        m_output.writeInt(m_textFieldTime);
			        m_output.writeBoolean(m_textInTextField); 
			        m_output.writeInt(m_raceInfoTextTime);
			        
			        m_output.writeInt(m_carTransferY);
			        m_output.writeInt(m_oldMin);
			        
			        //ghost racer
			        m_output.writeInt(m_ghostRacerOldPoint);
			        m_output.writeInt(m_ghostRacerPoint);
                    // 650 samples of four ints each: the whole ghost buffer whether filled or not.
                    for (int i=0;i<650;i++)
                    {
				       m_output.writeInt(m_ghostRacerTime[i]);
				       m_output.writeInt(m_ghostRacerX[i]);
				       m_output.writeInt(m_ghostRacerZ[i]);
					   m_output.writeInt(m_ghostRacerH[i]);
                    }
				}
				record = m_baos.toByteArray();

			}
			catch (Exception e) 
			{
			   
			} 
			finally 
			{
			 if (m_baos != null) 
			 {
	    		m_baos.close();
			 } 
			 m_output = null;
		    }

			// Record 1 is added on the first save and overwritten afterwards.
			if(m_rms.getNumRecords()==0)
			{
				m_rms.addRecord(record, 0, record.length);
			}
			else
			{
				m_rms.setRecord(1, record, 0, record.length);
			}
			}
			finally
			{
			m_rms.closeRecordStore();
			}
		} 
        catch (Exception e) 
		{
		
		}	
}
/**
 * Reads the race snapshot written by saveStateToDisc when the menu's continue flag is set, then
 * resets the values that are not saved (speed caps, rain, keys, effects) and leaves the race
 * waiting for Go. A read error keeps whatever was read before it.
 */
private void loadGameFromDisc()
{
        try 
	    {


			RecordStore m_rms = RecordStore.openRecordStore("HUND", true);
			
			if(m_rms.getNumRecords()!=0)
			{	
		
				byte[] record = m_rms.getRecord(1);
		
				ByteArrayInputStream m_bais = null;
				DataInputStream m_input = null;
			
				try 
				{
					m_bais = new ByteArrayInputStream(record);
					m_input = new DataInputStream(m_bais);
					
					// we dont need these values. We need to read them because these values exist in store record.
					m_input.readBoolean();
					m_input.readBoolean();
					m_input.readBoolean();
	
					// The race part is only read when the continue flag, restored earlier by
					// readStateFromDisc, is true.
					if ( MenuMode.getInstance().getCanContinueGame() )
					{
					   m_resumeFromDisc=true;
    				   m_playerAmount=m_input.readInt();
					   m_curPlayer=m_input.readInt();
					   
					   m_finalTime[0]=m_input.readInt();
					   m_finalTime[1]=m_input.readInt();

                       m_character[0]=m_input.readInt();
                       m_character[1]=m_input.readInt();

					   m_raceStateTime=m_input.readInt();
					   m_raceInfoTextTime=m_input.readInt();
					   m_minutes=m_input.readInt();
					   m_seconds=m_input.readInt();
					   m_milliseconds=m_input.readInt();
	    			   m_boostDirection=m_input.readInt();
                       m_stopTaxi=m_input.readBoolean();
	    			
					   m_carZ[0]=m_input.readInt();
					   m_carZ[1]=m_input.readInt();
					   m_carZ[2]=m_input.readInt();
					   m_carZ[3]=m_input.readInt();

					   m_carX[0]=m_input.readInt();
					   m_carX[1]=m_input.readInt();
					   m_carX[2]=m_input.readInt();
					   m_carX[3]=m_input.readInt();

                       m_carType[0]=m_input.readInt();
					   m_carType[1]=m_input.readInt();
					   m_carType[2]=m_input.readInt();
					   m_carType[3]=m_input.readInt();
					   
					   for (int i=0;i<8;i++)
					   {
     				       m_taxiX[i] = m_input.readInt();
					   }
					   for (int i=0;i<4;i++)
					   {
					       m_carAngle[i]=m_input.readInt();
					   	   m_carLap[i]=m_input.readInt();
						   m_carOldX[i]=m_input.readInt();
						   m_carOldZ[i]=m_input.readInt();
						   m_carZSpeed[i]=m_input.readInt();
						   m_carXSpeed[i]=m_input.readInt();
						   m_carAimXSpeed[i]=m_input.readInt();
						   m_carJumpH[i]=m_input.readInt();
						   m_carJumpSpeed[i]=m_input.readInt();
						   m_carOldNextPoint[i]=m_input.readInt();
						   
						   m_carDraw[i]=m_input.readBoolean();
					   }
					   
					   m_boostActivated=m_input.readBoolean();
					   m_oldSpeed=m_input.readInt();
					   m_oldLap=m_input.readInt();
					
					   m_textFieldTime=m_input.readInt();
					   m_textInTextField=m_input.readBoolean(); 
					   m_raceInfoTextTime=m_input.readInt();
					   
					   m_carTransferY=m_input.readInt();

					   m_oldMin = m_input.readInt();
			    
			           //ghost racer
			           m_ghostRacerOldPoint=m_input.readInt();
			           m_ghostRacerPoint=m_input.readInt();
                       
                       for (int i=0;i<650;i++)
                       {
				          m_ghostRacerTime[i]=m_input.readInt();
						  m_ghostRacerX[i]=m_input.readInt();
						  m_ghostRacerZ[i]=m_input.readInt();
						  m_ghostRacerH[i]=m_input.readInt();
					
					   }
    				}
                }
				catch (Exception e) 
				{
				   	
				}
				finally 
				{
					if (m_input != null) 
					{
	    				m_input.close();
					} 
					m_input = null;
				}
			}
			m_rms.closeRecordStore();
		} 
		catch (Exception e2) 
			{								
		}
		
		// Waiting for Go; commandAction then goes straight to running because m_resumeFromDisc is
		// set.
		m_raceState=3;
        m_carMaxBoostSpeed=30105;

		// Caps are not saved, so they are rebuilt exactly as loadNewGame sets them.
		m_carMaxSpeed[0]=17920;

		if (m_playerAmount==2)
		{
		   m_carMaxSpeed[1]=17920;
		}
		else
		{
   		   m_carMaxSpeed[1]=20480;
           }

		m_carMaxSpeed[2]=6144;
		m_carMaxSpeed[3]=9216;

		m_isRaining=false;
		m_changingHeight=0;
		
		m_keyLeft=false;
		m_keyRight=false;
		m_keyDown=false;

		m_redrawSky=true;
		m_redrawRaceInfo=true;

		m_curDustNum=0;
              
        for (int i=0;i<3;i++)
        {
	        m_pileX[i]=0;
	        m_pileY[i]=0;
	        m_pileXSpeed[i]=0;
	        m_pileYSpeed[i]=0;
	        m_drawPile[i]=false;

		m_dustX[i]=0;
		m_dustY[i]=0;
		m_dustTime[i]=0;
		}
		    
	    m_curPileNum=0;
}
/**
 * Reads only the leading three booleans of record 1, applies the sound and vibration settings and
 * the continue flag, and marks the race for restoring when that flag is true.
 */
public void readStateFromDisc()
{
  try 
  { 
		RecordStore m_rms = RecordStore.openRecordStore("HUND", true);
			
			if(m_rms.getNumRecords()!=0)
			{	
		
				byte[] record = m_rms.getRecord(1);
		
				ByteArrayInputStream m_bais = null;
				DataInputStream m_input = null;
			
				try 
				{
					m_bais = new ByteArrayInputStream(record);
					m_input = new DataInputStream(m_bais);

					Sounds.enableSounds(m_input.readBoolean());
					DeviceControl.enableVibrator(m_input.readBoolean());
					MenuMode.getInstance().setCanContinueGame(m_input.readBoolean());

					if ( MenuMode.getInstance().getCanContinueGame() )
					{
					   m_resumeFromDisc=true;
	    			}
	            }
			    catch (Exception e) 
			    {
			   	
			    }
				finally 
				{
				if (m_input != null) 
				{
	    		m_input.close();
				} 
				m_input = null;
			    }
		  }
			
			m_rms.closeRecordStore();
		} 
		
		catch (Exception e2) 
		{								
		}
}

/**
 * Moves each drop left and down by its depth times step and respawns it once it passes its bottom
 * limit or the left edge. Nearer drops (depth 5) move fastest and reach lower.
 */
public void updateRain(int step)
{
int angleZ;
int x,y;
int rainSpeedX;
int rainSpeedY;

    int cari;

	// Rain drops falling from the sky!

	for (cari=0;cari<16;cari++)
	{
	    y=m_topClipH;
		x=0;

		angleZ=m_rainDropZ[cari];

		// Example: depth 3 and step 30 move a drop 240 left and 300 down, about 2 pixels each.
		rainSpeedX=(angleZ*128*step)/48;
		m_rainDropX[cari]-=rainSpeedX;
		rainSpeedY=(angleZ*160*step)/48;
		m_rainDropY[cari]+=rainSpeedY;
		// Bottom limit in 1/128 pixel: 20480 (pixel 160) for depth 5, 16384 (pixel 128) for depth
		// 3.
		if ((m_rainDropY[cari]>20480-((128*(5-angleZ)*160)/10)) || (m_rainDropX[cari]<x))
		{
		   m_rainDropX[cari]=rand(128*(128-x));
		   m_rainDropY[cari]=y+rand(128*(160-y));
		   m_rainDropZ[cari]=3+rand(3);
		}
   }
}



public boolean showHighScores()
{
return false;
}

/**
 * Steering for a computer car. Measures how the road bends at its point and how far it is from the
 * player, relocates traffic that fell out of range, then steers back from the road edges, against
 * an outward bend or away from the nearest car just ahead; otherwise it straightens.
 */
public void carAi(int step,int i)
{
int stx;
int sti;
boolean lt;
boolean rt;
int mindist=1024;
int minx=0;
int carV;
int f;
byte found=0;
int speedX8;


	stx=m_carX[i]>>7;
	lt=false;
	rt=false;
	f=getCurPoint(i);
	// Heading change from this point to the next, in 1/128 degree, folded below into -23040..23040
	// (half a turn).
	speedX8=m_trackAngle[getPoint(f+1)]-m_trackAngle[f];
	// Points between this car and the player, folded into -300..300 so a car just behind the line
	// counts as behind.
	sti=(m_carZ[i]-m_carZ[0])>>7;
	if (speedX8>23040)
	{
		speedX8-=46080;
	}
	if (speedX8<-23040)
	{
		speedX8+=46080;
	}
	if (sti<-m_roadLength/2)
	{
		sti+=m_roadLength;
	}
	if (sti>m_roadLength/2)
	{
		sti-=m_roadLength;
	}

    // Starts at 1 so the relocation loop below runs at least once.
    found=1;
	// a type 2 car that got too far from the player car is placed again near it,
	// on a spot not taken by another car
	if (m_carType[i]==2)
	{
		// Traffic more than 32 points ahead or 10 behind is moved: from ahead to 10..19 points
		// behind the player, from behind to 32..51 points ahead.
		if ((sti>32) || (sti<-10))
		{
			while (found!=0)
			{
				found=0;
				if (sti>32)
				{
			   		m_carZ[i]=m_carZ[0]-((10+rand(10))<<7);
				}

			   else if (sti<-10)
			   {
   		   		m_carZ[i]=m_carZ[0]+((32+rand(20))<<7);
   		   }

    	       	// Wraps the new position into 0..m_roadLength << 7.
    	       	m_carZ[i]=(m_carZ[i]+((m_roadLength)<<7))%((m_roadLength)<<7);
		   		// Random lateral position -128..127 in road units, shifted to raw units.
		   		m_carX[i]=((rand(256)-128)<<7);

		   		// Tries again while the new spot is within 3 points and 64 road units sideways of
		   		// another car; type 4 slots are ignored.
		   		for (int j=0;j<4 && found==0;j++)
		   		{
		   		if (m_carType[j]!=4 && j!=i)
		   		{
   		   		int dz=abs((m_carZ[i]-m_carZ[j])>>7);
		   		int dx=abs((m_carX[i]-m_carX[j])>>7);

		   		if (dz<3 && dx<64)
		   		{
		   			found=1;
		   		}
		   		}
		   		}
			}
		}
	}
   	// Finds the closest car from one point behind to 8 points ahead (1024 raw units) and its
   	// sideways offset.
   	for (int j=0;j<4;j++)
   	{
	   	if (m_carType[j]!=4)
	   	{
   	   	carV=m_carZ[j]-m_carZ[i];
   	   	if (j!=i && (carV<mindist) && (carV>=-128))
   	   	{
   				mindist=carV;
   				minx=m_carX[j]-m_carX[i];
   		}
   		}
   	}
   	// stx is the lateral position in road units, -128..128; beyond ±96 the car always heads back.
   	if (stx<-96)
   	{
   	   		rt=true;
   	}
   	else if (stx>96)
   	{
   			lt=true;
	}
	else
	{
		// Between 64 and 96 it steers inwards only when the bend would carry it outwards.
		if ((stx<-64) && (speedX8>0))
		{
			rt=true;
		}
		else if ((stx>64) && (speedX8<0))
		{
			lt=true;
		}
		else if (mindist<1024)
		{
		 	// Otherwise it moves away from a car within 72 road units (9216 raw) to the other
		 	// side.
		 	if (((minx<0) && (minx>=-9216)))
	   	    {
		    	rt=true;
		    }
	   	    else if (((minx>=0) && (minx<=9216)))
	   	    {
	   			lt=true;
	   		}
		}
	}
	if (lt)
	{
	   		turnCarLeft(i,step);
	}
	else if (rt)
	{
	   		turnCarRight(i,step);
	}
	else
	{
	   		straightenCar(i,step);
	}
}
/**
 * Resolves contacts between car i and each later car in the list, skipping replay and unused cars,
 * so each pair is handled once per frame. Contact needs a lateral gap under 64 road units, less
 * than half a point along the track and heights within 600. The positions before this frame's move
 * decide whether the hit is from the side, from behind or both.
 */
public void checkCarCollisions(int step,int i)
{
int j;

int cx1;
int cz1;
int cx2;
int cz2;
int fdx;
int fdz;
int fdh;
int mdx;
int mdz;
int mdh;
int ldx;
int ldz;
int ch;
int a2;
int a3;
boolean cr;
boolean cl;
boolean cf;
boolean cb;

		// position of car i is taken once, before any collision moves it
		cz1=m_carZ[i];
		cx1=m_carX[i]>>7;
		// Only cars after i are tested, so updateGame's loop over every i covers each pair once.
		for (j=i+1;j<4;j++)
		{
		if (m_carType[j]!=4 && m_carType[j]!=3)
		{
		if (i!=j)
		{
		fdx=64;
		fdz=64;
		fdh=600;
					
		cz2=m_carZ[j];
		cx2=m_carX[j]>>7;
		mdx=abs(cx1-cx2);
		mdz=abs(cz1-cz2);
		mdh=abs(m_carJumpH[i]-m_carJumpH[j]);
		if (mdx<fdx && mdz<fdz && mdh<fdh)
		{
		ch=0;
		cf=false;
		cl=false;
		cr=false;
		cb=false;

		// Previous-frame separation: if the cars were already 64 apart along the track it is a
		// rear hit, if 64 road units apart sideways a side hit.
		ldx=((m_carOldX[i]-m_carOldX[j])>>7);
		ldz=(m_carOldZ[i]-m_carOldZ[j]);
		// The player is car 0 and can only be the i of a pair, so every contact it takes vibrates
		// here.
		if (i==0)
		{
			DeviceControl.startVibrator(m_midlet);
		}
			
		if (ldx<0) ldx=-ldx;
		if (ldz<0) ldz=-ldz;
		if (ldz>=fdz)
		{
				if (m_carOldZ[i]>m_carOldZ[j]) cf=true;
				else cb=true;
		}
		if (ldx>=fdx)
		{
			if (m_carOldX[i]<m_carOldX[j]) cl=true;
			else cr=true;
		}
		if (cl || cr)
		{
			// Pushes the cars apart so the lateral gap becomes exactly 64 road units (8192 raw),
			// moving each by the overlap, then swaps their sideways speeds.
			ch=(fdx<<7)-abs(m_carX[i]-m_carX[j]);
					
			if (cl)
			{
				m_carX[i]-=ch;
				m_carX[j]+=ch;
			}
			else
			{
				m_carX[i]+=ch;
				m_carX[j]-=ch;
			}
			a2=m_carXSpeed[i];
			a3=m_carXSpeed[j];
			m_carXSpeed[i]=a3;
			m_carXSpeed[j]=a2;
				
						
			// If either car was pushed past the road edge ±16384, both shift back by the
			// overshoot, keeping their gap.
			for (int nii=0;nii<2;nii++)
			{
				int kala;
				if (nii==0)
				{
				 	kala=i;
			 	}
			 	else
				{
					kala=j;
			 	}

				if (m_carX[kala]>16384)
				{
					ch=(16384-m_carX[kala]);
					m_carX[j]+=ch;
					m_carX[i]+=ch;
				}
				if (m_carX[kala]<-16384)
				{
					ch=(-16384-m_carX[kala]);
					m_carX[j]+=ch;
					m_carX[i]+=ch;
				}
			}
		}

		if (cf || cb)
		{
			// Along-track push of 128 minus the gap, given to the rear car; the front car then
			// moves at the mean of both speeds and the rear one at half the front car's old speed.
			// Example: front 100 and rear 200 become 150 and 50.
			ch=128-abs(m_carZ[i]-m_carZ[j]);
			if (cf)
			{
				m_carZ[j]+=ch;
				a2=m_carZSpeed[i];
				a3=m_carZSpeed[j];
				m_carZSpeed[i]=(a2+a3)>>1;
				m_carZSpeed[j]=(a2)>>1;
			}
			else
			{
				m_carZ[i]+=ch;
				a2=m_carZSpeed[i];
				a3=m_carZSpeed[j];
				m_carZSpeed[i]=(a3)>>1;
				m_carZSpeed[j]=(a3+a2)>>1;
			}

		}

		// A push may cross the finish line; positions wrap, and only the player's lap counter
		// advances here.
		if (m_carZ[i]>=(m_roadLength<<7))
		{
			if (i==0)  
			{
				m_carZ[i]-=(m_roadLength<<7);
				m_carLap[i]++;
			}
			else
			{
				m_carZ[i]-=(m_roadLength<<7);
			}
		}
		if (m_carZ[j]>=(m_roadLength<<7))
		{
			if (j==0)  
			{
				m_carZ[j]-=(m_roadLength<<7);
				m_carLap[j]++;
			}
			else
			{
				m_carZ[j]-=(m_roadLength<<7);
			}
		}
		}
		}
		}
	    }
}

///////////////////////////////////////////////////////////////
// member functions
///////////////////////////////////////////////////////////////

    public void showRaceEndText()
    {
        // Shows the driver's final time for 5000 ms, headed by text 41 after a new best time or
        // text 29 otherwise.
        String[] strings =
        { 
            getTimeText( m_finalTime[ m_curPlayer - 1 ] )
        };

        showInfoText( m_newHighscore ?
                      new String[] { new String( Local.getText( 41, strings ) ),
                      new String( Local.getText( 31, strings ) ) } :
                      new String[] { new String( Local.getText( 29 ) ),
                      new String( Local.getText( 31, strings ) ) }, 5000 );
    }

    /**
     * Get ready text 30 with the driver number; its 600000 ms timer is cleared by the Go command.
     */
    public void showGetReadyText()
    {
        String[] strings = { new StringBuffer().append( "" ).append( m_curPlayer ).toString() };
        showInfoText( new String( Local.getText( 30, strings ) ), 600000 );
    }

    
    /**
     * Single-line form of the call below.
     */
    public void showInfoText( String text, int delay )
    {
        showInfoText( new String[] { text }, delay );
    }
    

    /**
     * Builds a small bold field 124 wide reaching from the HUD band to pixel 156, with each text
     * in colour 0, shown for delay ms. A call while another text is still counting down is
     * dropped.
     */
    public void showInfoText( String[] texts, int delay )
    {
        // only shown when no other info text is active
        if( m_raceInfoTextTime == 0 )
        {
            createTextField( Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL ),
                             124, 156 - m_topClipH );
            
            // add texts
            for( int i = 0; i < texts.length; i++ )
            {
                addTextToTextField( texts[i], 0 );
            }
            
            m_raceInfoTextTime = delay;
        }
    }
    
    /**
     * Turns only while moving forward, by 1.2 per ms of deltaTime, and twice as fast while coming
     * back from a right turn. Example: deltaTime 30 gives 36, or 72 when the angle is still
     * positive.
     */
    public void turnCarLeft( int carNum, int deltaTime )
    {
        int speed = 120 * deltaTime / 100;
        
        if( m_carZSpeed[carNum] > 0 )
        {
            // turning against the current direction is faster
            if( m_carAngle[carNum] > 0 )
            {
                m_carAngle[carNum] -= 2 * speed;
            }
            else
            {
                m_carAngle[carNum] -= speed;
            }
        }
    }
    
    
    /**
     * Mirror of turnCarLeft towards positive angles.
     */
    public void turnCarRight( int carNum, int deltaTime )
    {
        int speed = 120 * deltaTime / 100;
        
        if( m_carZSpeed[carNum] > 0 )
        {
            // turning against the current direction is faster
            if( m_carAngle[carNum] < 0 )
            {
                m_carAngle[carNum] += 2 * speed;
            }
            else
            {
                m_carAngle[carNum] += speed;
            }
        }
    }
    

    /**
     * Moves the angle towards 0 by 1.2 per ms and stops at 0 instead of overshooting.
     */
    public void straightenCar( int carNum, int deltaTime )
    {
        int speed = 120 * deltaTime / 100;
        
        if( m_carAngle[carNum] < 0 )
        {
            m_carAngle[carNum] += speed;
            
            if( m_carAngle[carNum] > 0 )
            {
                m_carAngle[carNum] = 0;
            }
        }
        else
        if( m_carAngle[carNum] > 0 )
        {
            m_carAngle[carNum] -= speed;
            
            if( m_carAngle[carNum] < 0 )
            {
                m_carAngle[carNum] = 0;
            }
        }
    }
    
    
    public int getCarLane( int carX )
    {
        if( carX < -42 )
        {
            return 0;
        }
        
        if( carX < 42 )
        {
            return 1;
        }

        return 2;
    }
    

    public int getCurPoint( int carNum )
    {
        return ( ( m_carZ[carNum] >> 7 ) + m_roadLength ) % m_roadLength;
    }

    public int getPoint( int point )
    {
        return ( point + m_roadLength ) % m_roadLength;
    }
    

    public int getPointRange( int carNum, int point )
    {
        return ( m_carZ[carNum] - ( point << 7 ) );
    }

    
    public void randomizeDustAndFlames( int deltaTime )
    {

        deltaTime = ( deltaTime != 0 ) ? deltaTime : 1;

        if( m_carZSpeed[0] > 0 )
        {
            boolean addDust = false;
            
            if( m_boostActivated )
            {
                int randomNum = 300 / deltaTime;

                if( randomNum < 2 )
                {
                    randomNum = 2;
                }

                if( m_dustTime[m_curDustNum] == 0
                    && rand( randomNum ) == 0 )
                {
                    addDust = true;
                }
            }
            else
            {
                int randomNum = 600 / deltaTime;

                if( randomNum < 3 )
                {
                    randomNum = 3;
                }

                if( m_dustTime[m_curDustNum] == 0
                    && rand( randomNum ) == 0 )
                {
                    addDust = true;
                }
            }
            
            if( addDust )
            {
                int angle = ( 270 + rand( 180 ) ) % 360;
                
                int x = m_playerCarImage.getWidth() / 7;
                int y = m_playerCarImage.getHeight() / 4;

                m_dustX[m_curDustNum] = ( y * sin( angle ) ) >> 8; 
                m_dustY[m_curDustNum] = ( y * cos( angle ) ) >> 8; 
                m_dustTime[m_curDustNum] = 1024;
                m_curDustNum = ( m_curDustNum + 1 ) % 3;
            }
        }
        
    }

    public void updateCarSpeed( int carNum, boolean hitWall, int deltaTime )
    {
        int carSpeed = 120 * m_carMaxSpeed[carNum] / 100;
        int carAccSpeed = 50;

        if( carNum == 0 && m_boostActivated )
        {
            carSpeed = 1680 * m_carMaxSpeed[carNum] / 1000;
        }

        if( m_carType[carNum] == 0 && m_boostActivated )
        {
            carAccSpeed = 16 * carAccSpeed / 10;
        }
        
        if( m_carType[carNum] == 1 )
        {
            carAccSpeed = 12 * carAccSpeed / 10;
        }
        
        int carSpeedReduce = 120 * deltaTime / 120;
        
        // vibrate on wall hit
        if( hitWall && m_carLap[carNum] < 1 )
        {
            if( carNum == 0 )
            {
                DeviceControl.startVibrator( m_midlet );
            }
            
            if( m_carZSpeed[carNum] > carSpeed >> 2 )
            {
                m_carZSpeed[carNum] -= carSpeedReduce * 10;
                
                if( m_carZSpeed[carNum] < carSpeed >> 2 )
                {
                    m_carZSpeed[carNum] = carSpeed >> 2;
                }
            }
            else
            {
                if( ( m_keyDown && carNum == 0 )
                    || m_raceState != 1 )
                {
                    m_carZSpeed[carNum] -= carSpeedReduce * 10;

                    if( m_carZSpeed[carNum] < 0 )
                    {
                        m_carZSpeed[carNum] = 0;
                    }
                }
                else
                {
                    if( m_carZSpeed[carNum] < carSpeed >> 2 )
                    {
                        m_carZSpeed[carNum] += carAccSpeed * carSpeedReduce / 6 >> 1;
                        
                        if( m_carZSpeed[carNum] > carSpeed >> 2 )
                        {
                            m_carZSpeed[carNum] = carSpeed >> 2;
                        }
                    }
                }
            }
        }
        else
        {
            if( ( m_keyDown && carNum == 0 )
                || m_carLap[carNum] >= 1 )
            {
                m_carZSpeed[carNum] -= carSpeedReduce * 4;
                
                if( m_carZSpeed[carNum] < 0 )
                {
                    m_carZSpeed[carNum] = 0;
                }
            }
            else
            {
                if( m_carZSpeed[carNum] < carSpeed )
                {
                    m_carZSpeed[carNum] += carAccSpeed * carSpeedReduce / 6 >> 1;
                    
                    if( m_carZSpeed[carNum] > carSpeed )
                    {
                        m_carZSpeed[carNum] = carSpeed;
                    }
                }
                else if( m_carZSpeed[carNum] > carSpeed )
                {
                    m_carZSpeed[carNum] -= carSpeedReduce * 10;

                    if( m_carZSpeed[carNum] < carSpeed )
                    {
                        m_carZSpeed[carNum] = carSpeed;
                    }
                }
            }
        }
    }
    

    public void updateCarZ( int carNum, int angle1, int deltaTime )
    {
        // check tilt
        angle1 = ( angle1 - m_carAngle[ carNum ] + 46080 ) % 46080;
        
        int checkAngle = 1280;
        
        if( angle1 < 46080 - checkAngle
            && angle1 >= 23040 )
        {
            angle1 = 46080 - checkAngle;
        }
        else if( angle1 > checkAngle
                 && angle1 <= 23040 )
        {
            angle1 = checkAngle;
        }
            
        int carZAdd = ( ( cos2( ( -m_carAngle[ carNum ] / 3 + 92160 )
                               % 46080 ) >> 6 ) * ( m_carZSpeed[ carNum ] >> 7 ) >> 7 )
                               / 3 * deltaTime >> 7;

        m_carZ[carNum] += carZAdd;
        
        // check finish line
        if( m_carZ[carNum] >= m_roadLength << 7 )
        {
            if( m_carType[carNum] == 0
                || m_carType[carNum] == 1 )
            {
                m_carZ[carNum] -= m_roadLength << 7;
                m_carLap[ carNum ]++;

                if( m_playerAmount == 2 
                    && m_finalTime[m_curPlayer - 1] == 0 )
                {
                    m_finalTime[m_curPlayer - 1] = 60000 * m_minutes + 1000 * m_seconds + m_milliseconds;
                }
                else if( m_finalTime[carNum] == 0 )
                {
                    m_finalTime[carNum] = 60000 * m_minutes + 1000 * m_seconds + m_milliseconds;
                }
                
                if( carNum == 0 
                    && m_playerAmount == 1 
                    && m_carLap[1] == 0
                    && m_finalTime[1] == 0 )
                {
                    m_finalTime[1] =
                                60000 * m_minutes + 1000 * m_seconds + m_milliseconds + getTimeDifference();
                }
            }
            else
            {
                m_carZ[carNum] -= m_roadLength << 7;
            }
        }
    
        // show time difference once every 100 points
        if( carNum == 0
            && m_carLap[carNum] == 0
            && m_carType[1] != 4 && ( m_carZ[ carNum ] - carZAdd >> 7 ) % 100 > 70
            && ( m_carZ[ carNum ] >> 7 ) % 100 < 30 )
        {
            int diff = getTimeDifference();
            String[] timeText = { getTimeDifferenceText( diff ) };
            
            showInfoText( new String[]{ new String( diff >= 0 ? Local.getText( 27, timeText ) :
                          Local.getText( 26, timeText ) ) }, 5000 );
        }
    }


    public boolean updateCarX( int carNum, int roadAngle, int deltaTime )
    {
        boolean near = false;
        
        // for angle
        int val = ( sin2( roadAngle ) * ( m_carZSpeed[ carNum ] >> 7 )
                    >> 4 ) / 4;
        
        val = val * deltaTime >> 7;
        
        if( m_carType[carNum] == 2 )
        {
            val = val / 3;
        }
        
        // for physics
        m_carAimXSpeed[ carNum ] = sin2( m_carAngle[ carNum ] ) * ( m_carZSpeed[ carNum ] >> 7 ) >> 3;
        m_carAimXSpeed[ carNum ] = m_carAimXSpeed[ carNum ] / 6;
        
        int turnSpeed = m_isRaining ? 7 : 10;
        
        if( m_carXSpeed[ carNum ] < m_carAimXSpeed[ carNum ] )
        {
            if( m_carXSpeed[ carNum ] < 0 )
            {
                m_carXSpeed[carNum] += ( turnSpeed * 2 * deltaTime / 3 );
            }
            else
            {
                m_carXSpeed[carNum] += ( turnSpeed * deltaTime / 3 );
            }
            
            if( m_carXSpeed[carNum] > m_carAimXSpeed[carNum] )
            {
                m_carXSpeed[carNum] = m_carAimXSpeed[carNum];
            }
        }
        
        if( m_carXSpeed[carNum] > m_carAimXSpeed[carNum] )
        {
            if( m_carXSpeed[carNum] > 0 )
            {
                m_carXSpeed[carNum] -= ( turnSpeed * 2 * deltaTime / 3 );
            }
            else
            {
                m_carXSpeed[carNum] -= ( turnSpeed * deltaTime / 3 );
            }
            
            if( m_carXSpeed[carNum] < m_carAimXSpeed[carNum] )
            {
                m_carXSpeed[carNum] = m_carAimXSpeed[carNum];
            }
        }
        
        int carXAdd = ( ( m_carXSpeed[ carNum ] * deltaTime >> 7 ) + val );
        
        m_carX[carNum] += carXAdd;
        
        if( m_carX[carNum] > 16384 )
        {
            m_carX[carNum] = 16384;
            near = true;
        }
        
        if( m_carX[carNum] < -16384 )
        {
            m_carX[carNum] = -16384;
            near = true;
        }
        
        return near;
    }
    

    public void checkItemCollisions( int carNum, int deltaTime, int point1, int point2, int rangeFromOneMeter )
    {
        point2 = ( point2 + 1 ) % m_roadLength;
        int itemCheckIter = 0;
        int carXPos = m_carX[carNum] >> 7;
        
        for( int point = point1; point != point2 && itemCheckIter < 20;
             point = ( point + 1 ) % m_roadLength )
        {
            int item = m_trackItem[ point ];
            itemCheckIter++;

            if( carNum == 0 )
            {
                // booster boost
                if( m_carJumpH[carNum] < 1000
                    && ( item == 12
                         || item == 13
                         || item == 14 ) )
                {
                    int w = getBoostImageXSize( 0 );
                    int h = getBoostImageYSize( 0 );

                    int x = item == 12 ? -85
                                       : ( item == 13 ? 0 : 85 );
                    
                    int carX = x - carXPos;

                    if( carX > -48
                        && carX < 48 )
                    {
                        m_boostAmount = 5000;
                        m_boostActivated = true;

                        for( int k = 0; k < 4; k++ )
                        {
                            int xa = 0;
                            int xb = 0;

                            if( k != 0 && k != 3 )
                            {
                                xa = w / 2;
                            }

                            if( k != 0 && k != 1 )
                            {
                                xb = h / 2;
                            }

                            m_boostImageX[k] = getTrackDrawX( x << 2, rangeFromOneMeter << 1 )
                                             - w / 2 + xa;
                            m_boostImageX[k] = m_boostImageX[k] << 5;
                            m_boostImageY[k] = getTrackDrawY( rangeFromOneMeter << 1 )
                                               - h + xb;
                            m_boostImageY[k] = m_boostImageY[k] << 5;
                            int angle = 0;
                            if( k == 0 )
                            {
                                angle = -30;
                            }
                            else if( k == 1 )
                            {
                                angle = 30;
                            }
                            else if( k == 2 )
                            {
                                angle = -60;
                            }
                            else
                            {
                                angle = 60;
                            }

                            m_boostImageYSpeed[k] =
                                        cos( angle ) * 8;
                            m_boostImageXSpeed[k] =
                                    sin( angle ) * 8;
                            m_drawBoostImagePiece[k] = true;
                        }
                        
                        m_trackItem[point] = 0;
                    }
                }

                // taxi hit
                if( item == 1
                    || item == 2 )
                {
                    for( int taxi = 0; taxi < 8; taxi++ )
                    {
                        if( ( taxi % 2 == 0 && item == 2 )
                            || ( taxi % 2 == 1 && item == 1 ) )
                        {
                            int tx = m_taxiX[taxi] >> 7;

                            tx = ( taxi % 2 == 0 ) ? tx + 24
                                                   : tx - 24;
                        
                            int carX = tx - carXPos;

                            if( ( carX > -48 && carX < 48 )
                                && m_carJumpH[carNum] < 1000 )
                            {
                                int taxiBrake = 100 * m_carZSpeed[carNum] / 120 >> 7;
                                m_pileX[m_curPileNum] = getTrackDrawX( tx << 2, rangeFromOneMeter << 1 ) - getTaxiW( 0 ) / 2;
                                m_pileX[m_curPileNum] = m_pileX[m_curPileNum] << 5;
                                m_pileY[m_curPileNum] = getTrackDrawY( rangeFromOneMeter << 1 ) - getTaxiH( 0 );
                                m_pileY[m_curPileNum] = m_pileY[m_curPileNum] << 5;
                                
                                int angle = 2 * carX;
                                if( taxi % 2 == 0
                                    && angle <= 0 )
                                {
                                    angle = -angle + 1;
                                }
                                else if( taxi % 2 == 1
                                         && angle >= 0 )
                                {
                                    angle = -angle - 1;
                                }
                        
                                m_pileYSpeed[ m_curPileNum ] = 128 * cos( angle ) * 6 >> 6;
                                m_pileXSpeed[ m_curPileNum ] = taxiBrake * sin( angle ) * 6 >> 6;
                                m_drawPile[ m_curPileNum ] = true;
                                m_curPileNum++;
                                m_curPileNum = m_curPileNum % 3;
                                m_taxiX[taxi] -= 131072;
                                m_carZSpeed[carNum] = m_carZSpeed[carNum] / 2;
                            }
                        }
                    }
                    
                    m_stopTaxi = true;
                }
                else
                {
                    m_stopTaxi = false;
                }
            }
             
            if( m_carJumpH[carNum] <= 600
                && m_carJumpSpeed[carNum] <= 600
                && isRampUnderCar( carNum, ( point + m_roadLength - 1 ) % m_roadLength ) )
            {
                m_carJumpSpeed[carNum] = 100 * ( m_carZSpeed[carNum] >> 7 ) / 120 * 16;
            }
        }
        
        if( m_carJumpSpeed[carNum] != 0 || m_carJumpH[carNum] != 0 )
        {
            m_carJumpH[carNum] += deltaTime * m_carJumpSpeed[carNum] / 200;
            
            if( m_carJumpH[carNum] < 0 )
            {
                // bounce back on hard landing
                if( m_carJumpSpeed[carNum] < -700 )
                {
                    m_carJumpH[carNum] = 0;
                    m_carJumpSpeed[carNum] = -m_carJumpSpeed[carNum] / 3;
                }
                else
                {
                    m_carJumpH[carNum] = 0;
                    m_carJumpSpeed[carNum] = 0;
                }
            }
            else
            {
                m_carJumpSpeed[carNum] -= deltaTime * 4;
            }
        }
    }
    

    public boolean isRampUnderCar( int carNum, int point )
    {
        if( getRamp( point ) == 0 )
        {
            return false;
        }
        
        // check if car is below ramp
        int ramp = getRamp( point );
        
        boolean[] rLanes =
        {
            ramp % 2 >= 1, ramp % 8 >= 4, ramp % 4 >= 2
        };
        
        int leftLane = getCarLane( ( m_carX[carNum] >> 7 ) - 20 );
        int rightLane = getCarLane( ( m_carX[carNum] >> 7 ) + 20 );
        
        return rLanes[leftLane] || rLanes[rightLane];
    }
    
    
    public int getTimeDifference()
    {
        final int CAR1 = 0;
        final int CAR2 = 1;
        int dValue = m_carZ[CAR1] + ( m_carLap[CAR1] * m_roadLength << 7 );
        int aValue = m_carZ[CAR2] + ( m_carLap[CAR2] * m_roadLength << 7 );
        
        if( aValue != 0 )
        {
            int time = ( m_minutes * 60000 + 1000 * m_seconds + m_milliseconds );
            return time + ( time * ( dValue - aValue ) ) / aValue - time;
        }
        
        return 0;
    }
    
    
    public void updateGhostCar( int time, int carNum )
    {
        int point = 0;
        
        int lap = 0;
        
        for( ; point < m_ghostRacerPoint && m_ghostRacerTime[point] < time; point++ )
        {
            
        }
        
        if( point == 0 )
        {
            m_carZ[ carNum ] = m_ghostRacerZ[point];
            m_carX[ carNum ] = m_ghostRacerX[point];
            m_carJumpH[ carNum ] = m_ghostRacerH[point];            
        }
        else if( point == m_ghostRacerPoint )
        {
            m_carZ[ carNum ] = m_ghostRacerZ[ m_ghostRacerPoint - 1 ];
            m_carX[ carNum ] = m_ghostRacerX[ m_ghostRacerPoint - 1 ];
            m_carJumpH[ carNum ] = m_ghostRacerH[m_ghostRacerPoint - 1];
        }
        else
        {
            // interpolate between the recorded points
            int sum = m_ghostRacerTime[ point ] - time + time - m_ghostRacerTime[ point - 1 ];
            m_carZ[ carNum ] = ( m_ghostRacerZ[point] * ( time - m_ghostRacerTime[ point - 1 ] )
                            + m_ghostRacerZ[ point - 1 ] * ( m_ghostRacerTime[ point ] - time ) )
                            / sum;
            m_carX[ carNum ] = ( m_ghostRacerX[point] * ( time - m_ghostRacerTime[ point - 1 ] )
                            + m_ghostRacerX[ point - 1 ] * ( m_ghostRacerTime[ point ] - time ) ) 
                            / sum;

            m_carJumpH[ carNum ] = ( m_ghostRacerH[point] * ( time - m_ghostRacerTime[ point - 1 ] )
                            + m_ghostRacerH[ point - 1 ] * ( m_ghostRacerTime[ point ] - time ) ) 
                            / sum;
        }
        
        while( m_carZ[ carNum ] >= m_roadLength << 7 )
        {
            m_carZ[ carNum ] -= m_roadLength << 7;
            lap++;
        }

        m_carLap[carNum] = lap;
    }

    
    public void updateCar( int deltaTime, int carNum )
    {
        int curPoint =  getCurPoint( carNum );
        int prevPoint = getPoint( curPoint - 1 );
        int nextPoint = getPoint( curPoint + 1 );
        int rangeFromOneMeter = ( 1 << 7 ) - getPointRange( carNum, curPoint );
        
        final int ANGLE_FRONTDIFF_MAX = 23040;
        
        // check angle
        int angleDiff = m_trackAngle[prevPoint] - m_trackAngle[curPoint];
        
        if( angleDiff > ANGLE_FRONTDIFF_MAX ) 
        {
            angleDiff -= 46080;
        }
        
        if( angleDiff < -ANGLE_FRONTDIFF_MAX )
        {
            angleDiff += 46080;
        }

        angleDiff = ( angleDiff + 46080 ) % 46080;
        
        m_carOldX[ carNum ] = m_carX[ carNum ];
        m_carOldZ[ carNum ] = m_carZ[ carNum ];
    
        if( carNum == 0 )
        {
            if( m_carLap[carNum] >= 1
                && m_raceState != 2 )
            {
                // end of track
                m_finalTimeDifference = getTimeDifference();
                m_raceState = 2;
                m_raceStateTime = 0;
                
                m_score = m_finalTime[ m_curPlayer - 1 ];

                m_hasMoreResults = false;

                storeScore( m_score );

                showRaceEndText();
            }
            if( m_keyLeft )
            {
                turnCarLeft( carNum, deltaTime );
            }
            else    
            if( m_keyRight )
            {
                turnCarRight( carNum, deltaTime );
            }
            else
            {
                straightenCar( carNum, deltaTime );
            }
        }
        else
        {
            carAi( deltaTime, carNum );
        }
        
        if( m_carAngle[ carNum ] < -700 )
        {
            m_carAngle[ carNum ] = -700;
        }
        else if( m_carAngle[ carNum ] > 700 )
        {
            m_carAngle[ carNum ] = 700;
        }
        
        boolean near = updateCarX( carNum, angleDiff, deltaTime );
        updateCarZ( carNum, angleDiff, deltaTime );

        curPoint =  getCurPoint( carNum );
        prevPoint = getPoint( curPoint - 1 );
        nextPoint = getPoint( curPoint + 1 );
        rangeFromOneMeter = ( 1 << 7 ) - getPointRange( carNum, curPoint );

        updateCarSpeed( carNum, near, deltaTime );
        
        if( carNum == 0 )
        {
            randomizeDustAndFlames( deltaTime );
        }
        checkItemCollisions( carNum, deltaTime, m_carOldNextPoint[ carNum ], nextPoint, rangeFromOneMeter );
        m_carOldNextPoint[ carNum ] = ( nextPoint + 1 ) % m_roadLength;
    
        // record the ghost racer path of the first player
        if( m_carType[ carNum ] == 0
            && m_playerAmount == 2
            && m_curPlayer == 1
            && curPoint + ( m_carLap[carNum] ) * m_roadLength > m_ghostRacerOldPoint )
        {
            m_ghostRacerX[m_ghostRacerPoint] = m_carX[carNum];
            m_ghostRacerZ[m_ghostRacerPoint] = m_carZ[carNum] + m_roadLength * ( m_carLap[carNum] << 7 );
            m_ghostRacerH[ m_ghostRacerPoint ] = m_carJumpH[carNum];
            m_ghostRacerTime[m_ghostRacerPoint] = 60000 * m_minutes +  1000 * m_seconds + m_milliseconds;
            m_ghostRacerOldPoint = m_carLap[carNum] * m_roadLength + curPoint;
            m_ghostRacerPoint++;
        }
    }
	
	public void updateDust(int time) {
		for (int i = 0; i < 3; i++) {
			m_dustTime[i] = m_dustTime[i] - (3 * time);
			if (m_dustTime[i] < 0)
				m_dustTime[i] = 0;
		}
	}

	public void updatePile(int time) {
		for (int i = 0; i < 3; i++) {
			if (m_drawPile[i]) {
				if (m_pileYSpeed[i] < -700)
					m_drawPile[i] = false;

				m_pileX[i] = m_pileX[i] + ((((128 * (time)) >> 4) * m_pileXSpeed[i]) >> 12);
				m_pileY[i] = m_pileY[i] - ((((160 * (time)) >> 4) * m_pileYSpeed[i]) >> 12);

				m_pileYSpeed[i] = m_pileYSpeed[i] - 4 * time;
			}
		}
	}

	public String timeToString(int milliSeconds) {
		int milSec;
		int sec;
		int min;
		String mil;
		String s;
		String m;

		milSec = milliSeconds % 1000;
		sec = milliSeconds / 1000;
		min = sec / 60;
		sec -= (min * 60);
		mil = (milSec / 10) + "";

		m = "" + min;
		if (sec < 10)
			s = "0" + sec;
		else
			s = "" + sec;
		if (Integer.parseInt(mil) < 10)
			mil = "0" + mil;
		return m + ":" + s + ":" + mil;
	}

	public void updateClock(int delta) {
		m_oldMin = m_minutes;
		m_oldSec = m_seconds;
		m_milliseconds += delta;
		int diff = m_milliseconds / 1000;
		m_milliseconds -= diff * 1000;
		m_seconds += diff;
		diff = m_seconds / 60;
		m_seconds -= diff * 60;
		m_minutes += diff;
		if (m_minutes > 99) {
			m_minutes = 99;
			m_seconds = 59;
		}
	}

	public void createTextField(Font font, int width, int height) {
		m_textInTextField = false;
		m_textFieldTime = 0;
		m_textFieldFont = font;
		m_textFieldWidth = width;
		m_textFieldHeight = height;
		m_textFieldVisibleLineCnt = m_textFieldHeight / m_textFieldFont.getHeight();
		m_textFieldLineCnt = 0;
		for (int i = 0; i < 100; i++)
			m_textFieldLine[i] = null;
	}

	public void addTextToTextField(String text, int color) {
		int lastIndex = 0;
		int startFrom = 0;
		String newLine = "\n";

		while (lastIndex < text.length()) {
			lastIndex = text.indexOf(newLine, startFrom);
			if (lastIndex == -1)
				lastIndex = text.length();
			String str = text.substring(startFrom, lastIndex);
			if (startFrom == lastIndex) {
				m_textFieldLine[m_textFieldLineCnt] = "";
				m_textFieldLineColor[m_textFieldLineCnt] = color;
				m_textFieldLineCnt++;
			} else {
				setTextToTextField2(str, color);
			}
			startFrom = lastIndex + (newLine.length());
		}
		m_textInTextField = true;
	}

	public void setTextToTextField2(String str, int color) {
		Font font = m_textFieldFont;
		int lineEnd = -1;
		int startFrom = 0;
		int searchFrom = 0;
		while (startFrom < str.length()) {
			int lastIndex = str.indexOf(' ', searchFrom);
			if (lastIndex == -1)
				lastIndex = str.length();
			String string = str.substring(startFrom, lastIndex);

			int size = font.stringWidth(string);
			if (!(size > m_textFieldWidth) && lastIndex != str.length()) {
				// Still fits: remember this break and look for the next word
				lineEnd = lastIndex;
				searchFrom = lastIndex + 1;
			} else {
				if (startFrom < lineEnd) {
					if (lastIndex == str.length() && size <= m_textFieldWidth)
						lineEnd = str.length();
					String line = str.substring(startFrom, lineEnd);
					m_textFieldLine[m_textFieldLineCnt] = line;
					m_textFieldLineColor[m_textFieldLineCnt] = color;
					m_textFieldLineCnt++;
					startFrom = lineEnd + 1;
					searchFrom = startFrom;
				} else {
					// If there's a word bigger than the area
					m_textFieldLine[m_textFieldLineCnt] = string;
					m_textFieldLineColor[m_textFieldLineCnt] = color;
					m_textFieldLineCnt++;
					startFrom = lastIndex;
				}
			}
		}

		for (int i = m_textFieldLineCnt; i < m_textFieldLine.length; i++)
			m_textFieldLine[i] = null;

		if (m_textFieldVisibleLineCnt >= m_textFieldLineCnt) {
			m_textFieldScrollingTime = 0;
		} else
			m_textFieldScrollingTime = 1000 + 1000 * m_textFieldLineCnt;
	}

	public void drawTextField(Graphics g, int top, boolean scroll) {
		if (m_textFieldFont== null) {
			m_textFieldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
			addTextToTextField(Local.getText(30, new String[]{""+m_curPlayer}), 0);
			m_textFieldVisibleLineCnt = 1;
			m_textFieldHeight = 20;
		}
		
		Font font = m_textFieldFont;
		int y = top;
		int height = font.getHeight();
		g.setFont(font);
		g.setClip(0, top, 128, m_textFieldHeight);
		if (m_textFieldLineCnt <= m_textFieldVisibleLineCnt) {
			if (!scroll)
				y += (m_textFieldHeight - m_textFieldLineCnt * height) / 2;
		} else {
			int scrollingLen = m_textFieldLineCnt;
			int offSet = 0;
			if (m_textFieldScrollingTime != 0)
				offSet = (scrollingLen * height) * m_textFieldTime / (m_textFieldScrollingTime);
			y = y - offSet + m_textFieldVisibleLineCnt * (height);
		}

		for (int i = 0; i < m_textFieldLineCnt; i++) {
			if (y + height > top && y < top + m_textFieldHeight)
				drawText(g, m_textFieldLine[i], y, m_textFieldLineColor[i]);
			y += (height);
		}
	}

	public void updateTextField(int time) {
		if (m_textFieldTime < m_textFieldScrollingTime) {
			m_textFieldTime += time;
			if (m_textFieldTime > m_textFieldScrollingTime)
				m_textFieldTime = m_textFieldScrollingTime;
		}
	}

	public void updateTaxi(int time) {
		if (m_stopTaxi) {
			m_taxiSpeed -= time;
			if (m_taxiSpeed < 0)
				m_taxiSpeed = 0;
		} else {
			m_taxiSpeed += time;
			if (m_taxiSpeed > 1000)
				m_taxiSpeed = 1000;
		}
		for (int i = 0; i < 8; i++) {
			if ((i % 2) == 0) {
				m_taxiX[i] += (((m_taxiSpeed * time) * (16 + (i * 6)))) / 1000;
				if (m_taxiX[i] > 128 * 1024)
					m_taxiX[i] = -128 * 1024;
			} else {
				m_taxiX[i] -= (((m_taxiSpeed * time) * (16 + (i * 6)))) / 1000;
				if (m_taxiX[i] < -128 * 1024)
					m_taxiX[i] = 128 * 1024;
			}
		}
	}

	/**
	 * updates the Height of Driver Images in Boost for "Flying Effect".
	 */
	private void updateBoostImages(int time) {
		m_changingHeight += (m_boostDirection * time);
		if (m_changingHeight > 500) {
			m_changingHeight = 500;
			m_boostDirection = -1;
		} else if (m_changingHeight < 0) {
			m_changingHeight = 0;
			m_boostDirection = 1;
		}
	}

	/**
	 * updates the Images drawn in Boost for drawing "Flying Pieces".
	 */
	private void updateBoostImagePieces(int time) {
		for (int i = 0; i < 4; i++) {
			if (m_drawBoostImagePiece[i]) {
				if (m_boostImageYSpeed[i] < -700)
					m_drawBoostImagePiece[i] = false;

				m_boostImageX[i] = m_boostImageX[i] + ((((128 * (time)) >> 4) * m_boostImageXSpeed[i]) >> 12);
				m_boostImageY[i] = m_boostImageY[i] - ((((160 * (time)) >> 4) * m_boostImageYSpeed[i]) >> 12);

				m_boostImageYSpeed[i] = m_boostImageYSpeed[i] - 4 * time;
			}
		}
	}
	
	/**
	 * updates the local data of Boost ( e.g active , Amount .. )
	 */
	private void updateBoostState(int time) {
		if (m_boostActivated) {
			m_boostAmount -= time;
			if (m_boostAmount < 0) {
				m_boostAmount = 0;
				m_boostActivated = false;
			}
		}
	}

	/**
	 * updates the whole GameLogics
	 */
	public void updateGame(final int delta) {
		int z_pos = 2 * (m_carZSpeed[0] >> 7) * (delta / 3);
		z_pos = z_pos >> 7;

		updateBoostImages(delta);
		updateBoostState(delta);
		updateBoostImagePieces(delta);

		if (m_raceInfoTextTime > 0) {
			m_raceInfoTextTime -= delta;
			if (m_raceInfoTextTime < 0)
				m_raceInfoTextTime = 0;
		}

		updatePile(delta);

		for (int i = 0; i < 4; i++) {
			if ((m_carType[i] != PLAYER_NONE)
								&&
					(m_raceState != RACE_INIT))
			{
				// Update non-Ghost Cars
				if(m_carType[i] != PLAYER_GHOST) {
					updateCar(delta, i);
				} else {
					updateGhostCar(m_minutes * 60000 + m_seconds * 1000 + m_milliseconds, i);
				}
			}
		}

		if (m_raceState != RACE_INIT) {
			updateTaxi(delta);
		}
		for (int i = 0; i < 4; i++) {
			if ((m_carType[i] != PLAYER_NONE) && (m_carType[i] != PLAYER_GHOST))
				checkCarCollisions(delta, i);
		}
		updateDust(delta);
		if (m_raceState == RACE_RUNNING) {
			updateClock(delta);
		}
		
		if (m_raceState == RACE_INIT && m_raceStateTime > 4000)
		{
			m_raceState = RACE_RUNNING;
			m_raceStateTime = 0;
		}
		
		if (m_raceStateTime < 16000)
		{
			if ( m_raceState == RACE_INIT ) {
			}
			m_raceStateTime += delta;
		}
		
		if (m_isRaining) {
			updateRain(delta);
		}
		if (m_raceState == RACE_GAME_OVER)
		{
			if (m_raceStateTime > 5000 && m_carZSpeed[PLAYER_PLAYER] == 0)
			{
				if (m_curPlayer < m_playerAmount) {
					m_curPlayer++;
					changeGameState(STATE_GAME);
				} else {
					Sounds.stopAllSounds();
					changeGameState(STATE_GAME_OVER);
				}
			}
		}
	}

	public void updateLoading(int loadTime) {
		if ( m_nextGameState == STATE_GAME_OVER ) {
			if ( loadTime == 80 ) {
				Sounds.stopAllSounds();
				initRaceEndScreen();
			}
		}
		else if ( m_nextGameState == STATE_GAME ) {
			initGame(loadTime);
		}
	}

	private void resetTimer() {		
		m_absoluteTime = 0;
		m_currentIndex = 0;
		for (int i = m_cumulativeDelta.length - 1; i >= 0; --i) {
			for (int y = i; y >= 0; --y) {
				m_cumulativeDelta[y]++;
			}
		}
		m_delta = 1;
	}

	void updateTimer(int time) {
		if ( time > 200 )
			time = 200;
		
		m_absoluteTime += time;
		int i, newDelta;
		
		for (i = 0; i < m_cumulativeDelta.length; ++i) {
			m_cumulativeDelta[i] += time;
		}
		
		newDelta = m_cumulativeDelta[m_currentIndex] / m_cumulativeDelta.length;
		m_cumulativeDelta[m_currentIndex] = 0;
		m_currentIndex = ((m_currentIndex + 1) % m_cumulativeDelta.length);
		m_delta = newDelta;
	}

	public void update(int delta, int time) {
		// fps
		m_oneSecondLoop = (m_oneSecondLoop + delta) % 1000;
		switch (m_gameState) {
		case STATE_LOADING:			
			m_realLoadTime += delta;
			if(m_realLoadTime > 500)
			{
				updateLoading(m_loadingTime);
				m_loadingTime += 20;
				m_realLoadTime = 0;
			}
			if (m_loadingTime > 100) {
				m_loadingTime = 100;
				if (
						m_nextGameState == STATE_GAME) {
					setFullScreenMode(false);	
					
					removeCommand(m_ok);
					addCommand(m_go);
					setTitle(Local.getText(1));    
				} 
				else if (m_nextGameState == STATE_GAME_OVER) {
					setFullScreenMode(false);
					removeCommand(m_go);
					addCommand(m_ok);
					removeCommand(m_back);
					setTitle(Local.getText(1));
				}
				m_gameState = m_nextGameState;
				m_textInTextField = false;
			}
			break;

		case STATE_GAME:
			if (m_raceState != RACE_ABORTED)
				updateGame(delta);
			break;

		case STATE_GAME_OVER:
			if (m_textInTextField) {
				updateTextField(delta);
			}
			break;
		}
	}
	
	public void setTopColor(Graphics g) {
		if (m_track == TRACK_CITY) {
			g.setColor(36, 84, 181);
		} else if (m_track == TRACK_FJORD) {
			g.setColor(15, 25, 50);
		}
	}

	public void drawHorizont(Graphics g) {
		int h = m_horizontImage.getHeight();
		int clipH = h;
		if (m_maxGroundY > m_horizontY)
			clipH -= m_maxGroundY - m_horizontY;
		// Clip horizont
		if (clipH > 0) {
			g.setClip(0, 0, 128, 160);
			g.clipRect(0, m_maxGroundY - h, 128, clipH);
			g.drawImage(m_horizontImage, m_horizontX - (m_horizontImage.getWidth()), m_maxGroundY - h,
					Graphics.LEFT | Graphics.TOP);
			g.drawImage(m_horizontImage, m_horizontX, m_maxGroundY - h, Graphics.LEFT | Graphics.TOP);
			for (int x = m_horizontX + m_horizontImage.getWidth(); x < 128; x += m_horizontImage.getWidth())
				g.drawImage(m_horizontImage, x, m_maxGroundY - h, Graphics.LEFT | Graphics.TOP);
		}
		int topY = m_maxGroundY - h - m_topClipH;
		int topH = 0;
		if (m_horizontY < m_maxGroundY - h)
			topH = m_horizontY - m_topClipH;
		else
			topH = m_maxGroundY - h - m_topClipH;
		g.setClip(0, 0, 128, 160);
		setTopColor(g);
		g.fillRect(0, m_topClipH, 128, topH);
		g.setClip(0, 0, 128, 160);
		int leftX = 0;
		int localClipX = 0;
		int leftW = 128;
		setTopColor(g);
		g.fillRect(leftX, localClipX, leftW - leftX, m_topClipH);
		m_redrawSky = false;
	}

	public void drawTriangleRight(Graphics g, int x, int y, int x2, int y2, int x3, int y3) {
		int w = x3 - x;
		int h = y2 - y;
		int fillW = x3;
		int fillX = x;
		for (int lx = fillX; lx <= fillW; lx++) {
			int offX = lx - fillX;
			int ly = (y + y2) / 2 - (w - offX) * h / w / 2;
			int yh = (y + y2) / 2 + (w - offX) * h / w / 2 - ly;
			g.fillRect(lx, ly, 1, yh);
		}
	}

	public void drawTriangleLeft(Graphics g, int x, int y, int x2, int y2, int x3, int y3) {
		int w = x3 - x;
		int h = y2 - y;
		int fillW = x3;
		int fillX = x;
		for (int lx = fillX; lx <= fillW; lx++) {
			int offX = lx - fillX;
			int ly = (y + y2) / 2 - (offX) * h / w / 2;
			int yh = (y + y2) / 2 + (offX) * h / w / 2 - ly;
			g.fillRect(lx, ly, 1, yh);
		}
	}

	public void drawPolygon(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
		g.fillTriangle(x1, y1, x2, y2, x3, y3);
		g.fillTriangle(x1, y1, x3, y3, x4, y4);
	}

	public void saveSlide(int pos, int x1, int y1, int z1, int x2, int y2, int z2, int x3, int y3, int z3, int x4, int y4, boolean filled,
			int side, int fillBorder, int border)
	{
		int int_filled;
		if (filled) {
			int_filled = 1;
		}
		else
		{
			int_filled = 0;
		}
		
		m_slideData[pos*15] = x1;
		m_slideData[pos*15+1] = y1;
		m_slideData[pos*15+2] = z1;
		m_slideData[pos*15+3] = x2;
		m_slideData[pos*15+4] = y2;
		m_slideData[pos*15+5] = z2;
		m_slideData[pos*15+6] = x3;
		m_slideData[pos*15+7] = y3;
		m_slideData[pos*15+8] = z3;
		m_slideData[pos*15+9] = x4;
		m_slideData[pos*15+10] = y4;
		m_slideData[pos*15+11] = int_filled;
		m_slideData[pos*15+12] = side;
		m_slideData[pos*15+13] = fillBorder;
		m_slideData[pos*15+14] = border;
	}
	
	public void setEdgeLineColor(Graphics g, final int border, final int side) {
		final int colorDifference = 191;
		int red, green, blue;
		if (side == 0) {
			red = 0;
			green = 0;
			blue = 64 + border;
		} else {
			red = colorDifference + border;
			green = colorDifference + border;
			blue = colorDifference + border;
		}
		if (m_track == TRACK_FJORD) {
			red = red * 6 / 10;
			green = green * 6 / 10;
			blue = blue * 6 / 10;
		}
		g.setColor(red, green, blue);
	}
	
	public void flushSlide(Graphics g, int pos) {
		// Only draw filled ones.
		if (m_slideData[pos*15+11] ==1) {
			drawSlide( g, 
					m_slideData[pos*15], m_slideData[pos*15+1], m_slideData[pos*15+2],
					m_slideData[pos*15+3], m_slideData[pos*15+4], m_slideData[pos*15+5],
					m_slideData[pos*15+6], m_slideData[pos*15+7], m_slideData[pos*15+8],
					m_slideData[pos*15+9], m_slideData[pos*15+10], 
					m_slideData[pos*15+12], m_slideData[pos*15+13], m_slideData[pos*15+14]
					);
		}
	}
	
	
	public void setRoadColor(Graphics g, final int border, final int side) {
		int rgb = border;
		if (m_track == TRACK_FJORD)
			rgb = rgb * 6 / 10;

		int red, green, blue;
		if (side == 0) {
			red = rgb * 9 / 10;
			green = rgb * 9 / 10;
			blue = rgb * 9 / 10;
		} else {
			red = rgb;
			green = rgb;
			blue = rgb;
		}
		g.setColor(red, green, blue);
	}


    public int getParallelogramH(final int value) {
        final int height = 128 - m_maxGroundY;
        return value / 4 + (height << 4) / 8;
    }

    public int getCountdownXSize(final int frame) {
        if (frame == 0) {
            return 20;
        }
        if (frame == 1) {
            return 8;
        }
        if (frame == 2) {
            return 14;
        }
        return 11;
    }

    public int getCountdownYSize(final int frame) {
        if (frame == 0) {
            return 24;
        }
        if (frame == 1) {
            return 21;
        }
        if (frame == 2) {
            return 17;
        }
        return 13;
    }

    public int getCountdownOfs(final int frame) {
        int ofs = 0;
        for (int i = 0; i < frame && i < 3; ++i) {
            ofs += getCountdownXSize(i);
        }
        return ofs;
    }

    public int getDustImageXSize(final int frame) {
        if (frame == 0) {
            return 13;
        }
        if (frame == 1) {
            return 9;
        }
        if (frame == 2) {
            return 13;
        }
        return 10;
    }

    public int getDustImageYSize(final int frame) {
        if (frame == 0) {
            return 12;
        }
        if (frame == 1) {
            return 9;
        }
        if (frame == 2) {
            return 12;
        }
        return 10;
    }

    public int getDustImageOfs(final int frame) {
        int ofs = 0;
        for (int i = 0; i < frame; ++i) {
            ofs += getDustImageXSize(i);
        }
        return ofs;
    }

    public void drawSlide(final Graphics graphics, int topLeftX, int topY, final int topRightX, final int topY2, final int bottomLeftX, int bottomY, final int bottomRightX, final int bottomY2, final int segment, final int topOffset, final int bottomOffset, final int barrierMask, final int barrierHeight, final int fullWidth) {
        graphics.setClip(0, 0, 128, 160);
        final int groundHeight = 160 - m_maxGroundY;
        int unusedStep = 0;
        final int topEdgeWidth = 128 * (topY - m_maxGroundY) / (160 - m_maxGroundY) / 8 + 1;
        final int bottomEdgeWidth = 128 * (bottomY - m_maxGroundY) / (160 - m_maxGroundY) / 8 + 1;
        int shade = 64 * (bottomY - m_maxGroundY) / groundHeight;
        topY -= topOffset;
        final int shiftedTopY2 = topY2 - topOffset;
        bottomY -= bottomOffset;
        final int shiftedBottomY2 = bottomY2 - bottomOffset;
        if (shade < 0) {
            shade = 0;
        }
        if (shade > 64) {
            shade = 64;
        }
        final int roadShade = shade + 140;
        setRoadColor(graphics, roadShade, segment % 2);
        if (fullWidth == 0) {
            final int halfHeight = (bottomY - topY) / 2;
            final int midLeftX = (bottomLeftX + topLeftX) / 2;
            final int midRightX = (topRightX + bottomRightX) / 2;
            final int upperLeftX = (topLeftX < midLeftX) ? topLeftX : midLeftX;
            int upperRightX;
            if (topRightX > midRightX) {
                upperRightX = topRightX;
            }
            else {
                upperRightX = midRightX;
            }
            graphics.fillRect(upperLeftX, topY, upperRightX - upperLeftX, halfHeight);
            int lowerLeftX;
            if (bottomLeftX < midLeftX) {
                lowerLeftX = bottomLeftX;
            }
            else {
                lowerLeftX = midLeftX;
            }
            int lowerRightX;
            if (bottomRightX > midRightX) {
                lowerRightX = bottomRightX;
            }
            else {
                lowerRightX = midRightX;
            }
            graphics.fillRect(lowerLeftX, topY + halfHeight, lowerRightX - lowerLeftX, bottomY - topY - halfHeight);
            int turn = m_trackAngle[(segment + m_roadLength - 1) % m_roadLength] - m_trackAngle[segment];
            // wrap the angle difference into half a turn either way
            if (turn > 23040) {
                turn -= 46080;
            }
            else if (turn < -23040) {
                turn = 46080 + turn;
            }
            // straight segments get a solid edge line, curves alternate
            int edgeLineStyle;
            if (turn < -32 || turn > 32) {
                edgeLineStyle = segment % 2;
            }
            else {
                edgeLineStyle = 1;
            }
            graphics.setClip(0, 0, 128, 160);
            setEdgeLineColor(graphics, shade, edgeLineStyle);
            drawPolygon(graphics, topLeftX - topEdgeWidth + 1, topY, topLeftX + 1, topY, bottomLeftX + 1, bottomY, bottomLeftX - bottomEdgeWidth + 1, bottomY);
            drawPolygon(graphics, topRightX - 1, topY, topRightX + topEdgeWidth - 1, topY, bottomRightX + bottomEdgeWidth - 1, bottomY, bottomRightX - 1, bottomY);
        }
        else {
            graphics.fillRect(0, topY, 128, bottomY - topY);
        }
        if (barrierMask != 0) {
            final int topLaneWidth = (topRightX - topLeftX) / 3;
            final int bottomLaneWidth = (bottomRightX - bottomLeftX) / 3;
            final boolean[] lanes = { barrierMask % 2 >= 1, barrierMask % 8 >= 4, barrierMask % 4 >= 2 };
            for (int lane = 0; lane < 3; ++lane) {
                if (lanes[lane]) {
                    graphics.setColor(roadShade, roadShade, roadShade);
                    drawPolygon(graphics, topLeftX + lane * topLaneWidth, topY - barrierHeight, topLeftX + (lane + 1) * topLaneWidth, topY - barrierHeight, bottomLeftX + (lane + 1) * bottomLaneWidth, bottomY, bottomLeftX + lane * bottomLaneWidth, bottomY);
                    graphics.setColor(roadShade / 2, roadShade / 2, roadShade / 2);
                    // striped side on the left edge of a blocked run of lanes
                    if (lane == 0 || !lanes[lane - 1]) {
                        for (int stripe = 0; stripe < 4; ++stripe) {
                            final int dx = bottomLeftX + lane * bottomLaneWidth - (topLeftX + lane * topLaneWidth);
                            final int x0 = topLeftX + lane * topLaneWidth + dx * stripe / 4;
                            final int x1 = topLeftX + lane * topLaneWidth + dx * (stripe + 1) / 4;
                            final int dy = bottomY - (topY - barrierHeight);
                            final int y0 = topY - barrierHeight + dy * stripe / 4;
                            final int y1 = topY - barrierHeight + dy * (stripe + 1) / 4;
                            final int stripeWidth = topLaneWidth / 6;
                            if (stripe % 2 == 0) {
                                graphics.setColor(255, 255, 0);
                            }
                            else {
                                graphics.setColor(0, 0, 0);
                            }
                            drawPolygon(graphics, x0, y0, x0 + stripeWidth, y0, x1 + stripeWidth, y1, x1, y1);
                        }
                        if (topLeftX + lane * topLaneWidth < bottomLeftX + lane * bottomLaneWidth) {
                            graphics.fillTriangle(topLeftX + lane * topLaneWidth, topY - barrierHeight, bottomLeftX + lane * bottomLaneWidth, bottomY, topLeftX + lane * topLaneWidth, topY);
                        }
                    }
                    // striped side on the right edge of a blocked run of lanes
                    if (lane != 2 && lanes[lane + 1]) {
                        continue;
                    }
                    for (int stripe = 0; stripe < 4; ++stripe) {
                        final int dx = bottomLeftX + (lane + 1) * bottomLaneWidth - (topLeftX + (lane + 1) * topLaneWidth);
                        final int x0 = topLeftX + (lane + 1) * topLaneWidth + dx * stripe / 4;
                        final int x1 = topLeftX + (lane + 1) * topLaneWidth + dx * (stripe + 1) / 4;
                        final int dy = bottomY - (topY - barrierHeight);
                        final int y0 = topY - barrierHeight + dy * stripe / 4;
                        final int y1 = topY - barrierHeight + dy * (stripe + 1) / 4;
                        final int stripeWidth = topLaneWidth / 6;
                        if (stripe % 2 == 0) {
                            graphics.setColor(255, 255, 0);
                        }
                        else {
                            graphics.setColor(0, 0, 0);
                        }
                        drawPolygon(graphics, x0, y0, x0 - stripeWidth, y0, x1 - stripeWidth, y1, x1, y1);
                    }
                    if (topLeftX + (lane + 1) * topLaneWidth > bottomLeftX + (lane + 1) * bottomLaneWidth) {
                        graphics.fillTriangle(topLeftX + (lane + 1) * topLaneWidth, topY - barrierHeight, bottomLeftX + (lane + 1) * bottomLaneWidth, bottomY, topLeftX + (lane + 1) * topLaneWidth, topY);
                    }
                }
            }
        }
    }

    public void drawBuilding(final Graphics graphics, final int farLeftX, final int farRightX, final int nearLeftX, final int nearRightX, final int farY, final int nearY, final int type, final int brightness) {
        final int nearWidth = nearRightX - nearLeftX;
        final int windowW = m_windowImage.getWidth() * nearWidth / 128;
        final int windowH = m_windowImage.getHeight() * nearWidth / 128;
        final int farGap = (farRightX - farLeftX) / 3;
        final int nearGap = (nearRightX - nearLeftX) / 3;
        int farHeight = 3 * (farRightX - farLeftX) / 5;
        int nearHeight = 3 * (nearRightX - nearLeftX) / 5;
        int sideWidth = nearWidth;
        int red;
        int green;
        int blue;
        if (type == 0) {
            red = 98;
            green = 98;
            blue = 94;
        }
        else if (type == 1) {
            red = 84;
            green = 95;
            blue = 113;
        }
        else {
            red = 67;
            green = 78;
            blue = 93;
        }
        final int frontRed = red + (brightness >> 1);
        final int frontGreen = green + (brightness >> 1);
        final int frontBlue = blue + (brightness >> 1);
        // the first building type is taller and narrower
        if (type == 0) {
            farHeight = 5 * farHeight / 3;
            nearHeight = 5 * nearHeight / 3;
            sideWidth = nearWidth / 2;
        }
        graphics.setClip(0, 0, 128, 160);
        graphics.setColor(frontRed, frontGreen, frontBlue);
        graphics.fillRect(nearLeftX - nearGap - sideWidth, nearY - nearHeight, sideWidth, nearHeight);
        graphics.fillRect(nearRightX + nearGap, nearY - nearHeight, sideWidth, nearHeight);
        if (type == 2) {
            graphics.fillRect(nearLeftX - nearGap - sideWidth, nearY - 3 * nearHeight / 2, sideWidth / 2, nearHeight / 2);
            graphics.fillRect(nearRightX + nearGap + sideWidth / 2, nearY - 3 * nearHeight / 2, sideWidth / 2, nearHeight / 2);
        }
        int sideRed;
        int sideGreen;
        int sideBlue;
        if (type == 0) {
            sideRed = 64;
            sideGreen = 63;
            sideBlue = 59;
        }
        else if (type == 1) {
            sideRed = 33;
            sideGreen = 47;
            sideBlue = 67;
        }
        else {
            sideRed = 36;
            sideGreen = 49;
            sideBlue = 64;
        }
        graphics.setColor(sideRed + (brightness >> 1), sideGreen + (brightness >> 1), sideBlue + (brightness >> 1));
        drawPolygon(graphics, nearLeftX - nearGap, nearY - nearHeight, farLeftX - farGap, farY - farHeight, farLeftX - farGap, farY, nearLeftX - nearGap, nearY);
        drawPolygon(graphics, nearRightX + nearGap, nearY - nearHeight, farRightX + farGap, farY - farHeight, farRightX + farGap, farY, nearRightX + nearGap, nearY);
        if (type == 2) {
            final int farInset = farGap + sideWidth / 2 + 1;
            final int nearInset = nearGap + sideWidth / 2 + 1;
            final int farTop = 3 * farHeight / 2;
            final int nearTop = 3 * nearHeight / 2;
            drawPolygon(graphics, nearLeftX - nearInset, nearY - nearTop, farLeftX - farInset, farY - farTop, farLeftX - farInset, nearY - nearHeight, nearLeftX - nearInset, nearY - nearHeight);
            drawPolygon(graphics, nearRightX + nearInset, nearY - nearTop, farRightX + farInset, farY - farTop, farRightX + farInset, nearY - nearHeight, nearRightX + nearInset, nearY - nearHeight);
        }
        if (type == 0) {
            for (int row = 1; row < 6; row += 2) {
                for (int column = 4; column < 7; column += 2) {
                    if (column != 4 || row != 5) {
                        final int windowY = nearY - nearHeight + row * nearHeight / 6 - windowH / 2;
                        final int leftWindowX = nearLeftX - nearGap - sideWidth + column * sideWidth / 7 - windowW / 2;
                        graphics.setClip(0, 0, 128, 160);
                        graphics.clipRect(leftWindowX, windowY, windowW, windowH);
                        graphics.drawImage(m_windowImage, leftWindowX, windowY, Graphics.TOP | Graphics.LEFT);
                        final int rightWindowX = nearRightX + nearGap + sideWidth - column * sideWidth / 7 - windowW / 2;
                        graphics.setClip(0, 0, 128, 160);
                        graphics.clipRect(rightWindowX, windowY, windowW, windowH);
                        graphics.drawImage(m_windowImage, rightWindowX, windowY, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
        }
        if (type == 1) {
            final int row = 4;
            for (int column = 5; column < 10; column += 2) {
                final int windowY = nearY - nearHeight + row * nearHeight / 6 - windowH / 2;
                final int leftWindowX = nearLeftX - nearGap - sideWidth + column * sideWidth / 10 - windowW / 2;
                graphics.setClip(0, 0, 128, 160);
                graphics.clipRect(leftWindowX, windowY, windowW, windowH);
                graphics.drawImage(m_windowImage, leftWindowX, windowY, Graphics.TOP | Graphics.LEFT);
                final int rightWindowX = nearRightX + nearGap + sideWidth - column * sideWidth / 10 - windowW / 2;
                graphics.setClip(0, 0, 128, 160);
                graphics.clipRect(rightWindowX, windowY, windowW, windowH);
                graphics.drawImage(m_windowImage, rightWindowX, windowY, Graphics.TOP | Graphics.LEFT);
            }
        }
        if (type == 2) {
            for (int row = -1; row < 4; row += 4) {
                for (int column = 3; column < 8; column += 2) {
                    if (row < 0 && column != 3) {
                        continue;
                    }
                    final int windowY = nearY - nearHeight + row * nearHeight / 6 - windowH / 2;
                    final int leftWindowX = nearLeftX - nearGap - sideWidth + column * sideWidth / 8 - windowW / 2;
                    graphics.setClip(0, 0, 128, 160);
                    graphics.clipRect(leftWindowX, windowY, windowW, windowH);
                    graphics.drawImage(m_windowImage, leftWindowX, windowY, Graphics.TOP | Graphics.LEFT);
                    final int rightWindowX = nearRightX + nearGap + sideWidth - column * sideWidth / 8 - windowW / 2;
                    graphics.setClip(0, 0, 128, 160);
                    graphics.clipRect(rightWindowX, windowY, windowW, windowH);
                    graphics.drawImage(m_windowImage, rightWindowX, windowY, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    public void drawFlyingPile(final Graphics graphics) {
        for (int i = 0; i < 3; ++i) {
            if (m_drawPile[i]) {
                final int x = 64 + (m_pileX[i] >> 5) - getTrackDrawX(m_carX[0] >> 5, 0);
                final int y = m_pileY[i] >> 5;
                final int taxiW = getTaxiW(0);
                final int taxiH = getTaxiH(0);
                if (visible(x, y, taxiW, taxiH)) {
                    graphics.setClip(0, 0, 128, 160);
                    graphics.clipRect(x, y, taxiW, taxiH);
                    if (m_pileXSpeed[i] > 0) {
                        DirectUtils.getDirectGraphics(graphics).drawImage(m_taxiImage, x - (m_taxiImage.getWidth() - getTaxiW(0)), y, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
                    }
                    else {
                        graphics.setClip(0, 0, 128, 160);
                        graphics.clipRect(x, y, taxiW, taxiH);
                        graphics.drawImage(m_taxiImage, x, y, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
        }
    }

    public void drawTrackItem(final Graphics graphics, final int farLeftX, final int farRightX, final int nearLeftX, final int nearRightX, final int farY, final int nearY, final int type, final int farOffset, final int nearOffset, final int depth) {
        final int groundHeight = 160 - m_maxGroundY;
        final int unusedGroundHeight = 160 - m_maxGroundY;
        final int screenHeight = 160;
        final int relativeY = farY - m_maxGroundY;
        graphics.setClip(0, 0, 128, 160);
        int brightness;
        if (farY - m_maxGroundY < groundHeight >> 1) {
            brightness = 128 * (farY - m_maxGroundY) / (groundHeight >> 1);
        }
        else {
            brightness = 128;
        }
        if (type >= 100 && type <= 102) {
            drawBuilding(graphics, farLeftX, farRightX, nearLeftX, nearRightX, farY - farOffset, nearY - nearOffset, type - 100, brightness);
        }
        else if (type == 9) {
            final int sideGap = (nearRightX - nearLeftX) / 3;
            int scaledFrameZ = getScaledFrameZ(getTreeImageFrameCount(), depth);
            if (scaledFrameZ < 0) {
                scaledFrameZ = 0;
            }
            if (scaledFrameZ > getTreeImageFrameCount() - 1) {
                scaledFrameZ = getTreeImageFrameCount() - 1;
            }
            final int treeW = getTreeW(scaledFrameZ);
            final int treeH = getTreeH(scaledFrameZ);
            final int rightX = nearRightX + sideGap - treeW / 2;
            final int itemY = nearY - treeH - nearOffset;
            if (visible(rightX, itemY, treeW, treeH)) {
                graphics.setClip(0, 0, 128, 160);
                graphics.clipRect(rightX, itemY, treeW, treeH);
                graphics.drawImage(m_treeImage, rightX - getTreeOfs(scaledFrameZ), itemY, Graphics.TOP | Graphics.LEFT);
            }
            final int leftX = nearLeftX - sideGap - treeW / 2;
            if (visible(leftX, itemY, treeW, treeH)) {
                graphics.setClip(0, 0, 128, 160);
                graphics.clipRect(leftX, itemY, treeW, treeH);
                graphics.drawImage(m_treeImage, leftX - getTreeOfs(scaledFrameZ), itemY, Graphics.TOP | Graphics.LEFT);
            }
        }
        else if (type == 3) {
            final int sideGap = (nearRightX - nearLeftX) / 3;
            int scaledFrameZ = getScaledFrameZ(getGrassImageFrameCount(), depth);
            if (scaledFrameZ < 0) {
                scaledFrameZ = 0;
            }
            if (scaledFrameZ > getGrassImageFrameCount() - 1) {
                scaledFrameZ = getGrassImageFrameCount() - 1;
            }
            final int grassW = getGrassW(scaledFrameZ);
            final int grassH = getGrassH(scaledFrameZ);
            final int rightX = nearRightX + sideGap - grassW / 2;
            final int itemY = nearY - grassH - nearOffset;
            if (visible(rightX, itemY, grassW, grassH)) {
                graphics.setClip(0, 0, 128, 160);
                graphics.clipRect(rightX, itemY, grassW, grassH);
                graphics.drawImage(m_grassImage, rightX - getGrassOfs(scaledFrameZ), itemY, Graphics.TOP | Graphics.LEFT);
            }
            final int leftX = nearLeftX - sideGap - grassW / 2;
            if (visible(leftX, itemY, grassW, grassH)) {
                graphics.setClip(0, 0, 128, 160);
                graphics.clipRect(leftX, itemY, grassW, grassH);
                graphics.drawImage(m_grassImage, leftX - getGrassOfs(scaledFrameZ), itemY, Graphics.TOP | Graphics.LEFT);
            }
        }
        else if (type == 10) {
            final int sideGap = (nearRightX - nearLeftX) / 3;
            final int scaledFrameZ = getScaledFrameZ(getLightImageFrameCount(), depth);
            final int lightW = getLightW(scaledFrameZ);
            final int lightH = getLightH(scaledFrameZ);
            final int rightX = nearRightX + sideGap - lightW / 2;
            final int itemY = nearY - lightH - nearOffset;
            if (visible(rightX, itemY, lightW, lightH)) {
                graphics.setClip(0, 0, 128, 160);
                graphics.clipRect(rightX, itemY, lightW, lightH);
                graphics.drawImage(m_lightImage, rightX - getLightOfs(scaledFrameZ), itemY, Graphics.TOP | Graphics.LEFT);
            }
            final int leftX = nearLeftX - sideGap - lightW / 2;
            if (visible(leftX, itemY, lightW, lightH)) {
                graphics.setClip(0, 0, 128, 160);
                graphics.clipRect(leftX, itemY, lightW, lightH);
                graphics.drawImage(m_lightImage, leftX - getLightOfs(scaledFrameZ), itemY, Graphics.TOP | Graphics.LEFT);
            }
        }
        else if (type == 1 || type == 2) {
            final int roadWidth = abs(nearRightX - nearLeftX);
            final int frame = 1 + getScaledFrameZ(getTaxiImageFrameCount(), depth);
            final int taxiW = getTaxiW(frame);
            final int taxiH = getTaxiH(frame);
            int taxiY = (farY + nearY * 2) / 3 - taxiH - nearOffset + 2;
            // even taxis belong to type 2 and are drawn mirrored, odd ones to type 1
            for (int taxi = 0; taxi < 8; ++taxi) {
                if ((taxi % 2 == 0 && type == 2) || (taxi % 2 == 1 && type == 1)) {
                    final int taxiX = (nearRightX + nearLeftX) / 2 + roadWidth * (m_taxiX[taxi] >> 7) / 256 - taxiW / 2;
                    if (visible(taxiX, taxiY, taxiW, taxiH)) {
                        graphics.setClip(0, 0, 128, 160);
                        graphics.clipRect(taxiX, taxiY, taxiW, taxiH);
                        if (taxi % 2 == 0) {
                            DirectUtils.getDirectGraphics(graphics).drawImage(m_taxiImage, taxiX - (m_taxiImage.getWidth() - getTaxiOfs(frame) - getTaxiW(frame)), taxiY, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
                        }
                        else {
                            graphics.drawImage(m_taxiImage, taxiX - getTaxiOfs(frame), taxiY, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                }
            }
        }
        else if (type == 8) {
            final int width = nearRightX - nearLeftX;
            final int leftX = nearLeftX - width / 6;
            final int rightX = nearRightX + width / 6;
            graphics.setClip(0, 0, 128, 160);
            final int poleHeight = width / 2;
            graphics.setColor(159 + (brightness >> 1), 159 + (brightness >> 1), 159 + (brightness >> 1));
            graphics.fillRect(leftX - poleHeight / 7, nearY - poleHeight - nearOffset, poleHeight / 7, poleHeight);
            graphics.fillRect(rightX, nearY - poleHeight - nearOffset, poleHeight / 7, poleHeight);
            graphics.fillRect(leftX, nearY - poleHeight - nearOffset, rightX - leftX, poleHeight / 9);
            graphics.setColor(191 + (brightness >> 1), 191 + (brightness >> 1), 32 + (brightness >> 2));
            graphics.fillRect(leftX + (rightX - leftX) / 6, nearY - poleHeight - nearOffset - poleHeight / 20, 4 * (rightX - leftX) / 6, poleHeight / 6);
        }
        else if (type == 14 || type == 13 || type == 12) {
            final int frame = 1 + getScaledFrameZ(getBoostImageFrameCount(), depth);
            final int baseY = farY;
            final int lift = m_changingHeight / 10 * 160 / 1280;
            int centerX;
            if (type == 12) {
                centerX = (farLeftX * 5 + farRightX) / 6;
            }
            else if (type == 13) {
                centerX = (farLeftX + farRightX) / 2;
            }
            else {
                centerX = (farLeftX + farRightX * 5) / 6;
            }
            final int boostX = centerX - getBoostImageXSize(frame) / 2;
            graphics.setClip(0, 0, 128, 160);
            drawBoost(graphics, boostX, baseY - getBoostImageYSize(frame) - farOffset - lift, frame);
        }
    }

    public void drawBoost(final Graphics graphics, final int x, final int y, final int frame) {
        final int boostImageOfs = getBoostImageOfs(frame);
        final int boostImageXSize = getBoostImageXSize(frame);
        final int boostImageYSize = getBoostImageYSize(frame);
        graphics.setClip(0, 0, 128, 160);
        graphics.clipRect(x, y, boostImageXSize, boostImageYSize);
        graphics.drawImage(m_boostImage, x - boostImageOfs, y, Graphics.TOP | Graphics.LEFT);
    }

    public int getSignImageFrameCount() {
        return 6;
    }

    // traffic sign frames: width, height and x offset in the image strip
    public int getSignW (int frame)
    {
        return frame == 0 ? 33 : frame == 1 ? 27 : frame == 2 ? 21 : frame == 3 ? 15 : frame == 4 ? 9 : 4;
    }
    public int getSignH (int frame)
    {
        return frame == 0 ? 91 : frame == 1 ? 75 : frame == 2 ? 58 : frame == 3 ? 42 : frame == 4 ? 25 : 15;
    }
    public int getSignOfs (int frame)
    {
        int ofs = 0;
        for(int i = 0; i < frame; i++) ofs += getSignW(i);
        return ofs;    
    }

    // grass frames
    public int getGrassImageFrameCount() { return 6; }
    public int getGrassW (int frame)
    {
        return frame == 0 ? 17 : frame == 1 ? 12 : frame == 2 ? 9 : frame == 3 ? 6 : frame == 4 ? 4 : 2;
    }
    public int getGrassH (int frame)
    {
        return frame == 0 ? 20 : frame == 1 ? 17 : frame == 2 ? 12 : frame == 3 ? 8 : frame == 4 ? 5 : 3;
    }

    // draws the four quarters of the boost image that are still shown
    public void drawBoostImagePieces (final javax.microedition.lcdui.Graphics g)
    {
        for (int i = 0; i < 4; i++)
        {
            if (m_drawBoostImagePiece[i])
            {
                final int frame = 1;
                final int ofs = getBoostImageOfs(frame);
                final int halfW = getBoostImageXSize(frame) / 2;
                final int halfH = getBoostImageYSize(frame) / 2;
                final int X = 64 + (m_boostImageX[i] >> 5) - getTrackDrawX(m_carX[0] >> 5, 0);
                final int Y = m_boostImageY[i] >> 5;
                g.setClip (0, 0, 128, 160);
                if (i == 0)
                {
                    g.clipRect(X, Y, halfW, halfH);
                }
                else if (i == 1)
                {
                    g.clipRect(X + halfW, Y, halfW, halfH);
                }
                else if (i == 2)
                {
                    g.clipRect(X, Y + halfH, halfW, halfH);
                }
                else
                {
                    g.clipRect(X + halfW, Y + halfH, halfW, halfH);
                }
                g.drawImage (m_boostImage, X - ofs, Y, javax.microedition.lcdui.Graphics.LEFT | javax.microedition.lcdui.Graphics.TOP);
            }
        }
    }

    public int getGrassOfs (int frame)
    {
        int ofs = 0;
        for(int i = 0; i < frame; i++) ofs += getGrassW(i);
        return ofs;    
    }
    
    // tree frames
    public int getTreeImageFrameCount() { return 6; }
    public int getTreeW (int frame)
    {
        return frame == 0 ? 52 : frame == 1 ? 38 : frame == 2 ? 24 : frame == 3 ? 18 : frame == 4 ? 11 : 7;
    }
    public int getTreeH (int frame)
    {
        return frame == 0 ? 91 : frame == 1 ? 64 : frame == 2 ? 42 : frame == 3 ? 28 : frame == 4 ? 19 : 12;
    }
    public int getTreeOfs (int frame)
    {
        int ofs = 0;
        for(int i = 0; i < frame; i++) ofs += getTreeW(i);
        return ofs;    
    }

    // street light frames
    public int getLightImageFrameCount() { return 6; }
    public int getLightW (int frame)
    {
        return frame == 0 ? 16 : frame == 1 ? 12 : frame == 2 ? 8 : frame == 3 ? 5 : frame == 4 ? 4 : 3;
    }
    public int getLightH (int frame)
    {
        return frame == 0 ? 62 : frame == 1 ? 47 : frame == 2 ? 33 : frame == 3 ? 22 : frame == 4 ? 15 : 8;
    }
    public int getLightOfs (int frame)
    {
        int ofs = 0;
        for(int i = 0; i < frame; i++) ofs += getLightW(i);
        return ofs;    
    }

    // boost image frames
	private int getBoostImageFrameCount(){ return 6; }
    private int getBoostImageXSize(final int frame)
    {
        return frame == 0 ? 17 : frame == 1 ? 17 : frame == 2 ? 14 : frame == 3 ? 11 : frame == 4 ? 8 : frame == 5 ? 5 : 3;
    }

    private int getBoostImageYSize(final int frame)
    {
        return frame == 0 ? 17 : frame == 1 ? 17 : frame == 2 ? 14 : frame == 3 ? 11 : frame == 4 ? 8 : frame == 5 ? 5 : 3;
    }
	private int getBoostImageOfs(int frame)
    {
        int ofs = 0;
        for(int i = 0; i < frame; i++) ofs += getBoostImageXSize(i);
        return ofs;    
    }

    // taxi frames
    public int getTaxiImageFrameCount(){ return 6; }
    public int getTaxiW (int frame)
    {
        return frame == 0 ? 52 : frame == 1 ? 56 : frame == 2 ? 45 : frame == 3 ? 36 : frame == 4 ? 23 : frame == 5 ? 15 : 7;
    }
    
    public int getTaxiH (int frame)
    {
        return frame == 0 ? 57 : frame == 1 ? 36 : frame == 2 ? 29 : frame == 3 ? 22 : frame == 4 ? 14 : frame == 5 ? 10 : 5;
    }
    
    public int getTaxiOfs (int frame)
    {
        int ofs = 0;
        for(int i = 0; i < frame; i++) ofs += getTaxiW(i);
        return ofs;    
    }
    
    // opponent car frames
    public int getOpponentCarImageFrameCount(){ return 7; }
    public int getNeutralCarImageFrameCount(){ return 6; }
    
    public int getOpponentCarXSize(final int frame)
    {
        return frame == 0 ? 30 : frame == 1 ? 28 : frame == 2 ? 23 : frame == 3 ? 18 : frame == 4 ? 13 : frame == 5 ? 9 : 6;
    }

    public int getOpponentCarYSize(final int frame)
    {
        return frame == 0 ? 23 : frame == 1 ? 19 : frame == 2 ? 16 : frame == 3 ? 12 : frame == 4 ? 10 : frame == 5 ? 6 : 5;
    }
    
    public int getOpponentCarOfs(final int frame)
    {
        int ofs = 0;
        for(int i = 0; i < frame; i++) ofs += getOpponentCarXSize(i);
        return ofs;    
    }
    
    // neutral car frames
    public int getNeutralCarXSize(final int frame)
    {
        return frame == 0 ? 38 : frame == 1 ? 30 : frame == 2 ? 23 : frame == 3 ? 14 : frame == 4 ? 10 : 7;
    }

    public int getNeutralCarYSize(final int frame)
    {
        return frame == 0 ? 36 : frame == 1 ? 27 : frame == 2 ? 20 : frame == 3 ? 12 : frame == 4 ? 8 : 5;
    }
    
    public int getNeutralCarOfs(final int frame)
    {
        int ofs = 0;
        for(int i = 0; i < frame; i++) ofs += getNeutralCarXSize(i);
        return ofs;
    }
   
    public boolean visible (int x, int y, int w, int h)
    {        
        if ( x<128 && (x+w)>0 && y<160 && (y+h)>0) 
        	return true; 
        else 
            return false;      
    }
    
    public void drawOpponentCar (final javax.microedition.lcdui.Graphics g, final int i)
    {
        final int iXSize = getOpponentCarXSize(m_carFrame[i]);
        final int iYSize = getOpponentCarYSize(m_carFrame[i]);
        final int iX = m_carDrawX[i];
        final int iY = (m_carDrawY[i] - iYSize);
        final int X = (iX - (iXSize >> 1));
        final int Y = (iY - 0);
        
        if(visible(X,Y,iXSize,iYSize))
        {   
            g.setClip (0, 0, 128, 160);
            g.clipRect(X,Y,iXSize,iYSize);
            g.drawImage (m_opponentCarImage, X - getOpponentCarOfs (m_carFrame[i]), Y, javax.microedition.lcdui.Graphics.LEFT | javax.microedition.lcdui.Graphics.TOP);
        }
    }

    // draws a neutral car at its projected screen position
    public void drawNeutralCar (final javax.microedition.lcdui.Graphics g, final int i)
    {
        final int iXSize = getNeutralCarXSize(m_carFrame[i]);
        final int iYSize = getNeutralCarYSize(m_carFrame[i]);
        final int X = (m_carDrawX[i] - (iXSize >> 1));
        final int Y = (m_carDrawY[i] - iYSize);
        
        if(visible(X,Y,iXSize,iYSize))
        {
            g.setClip (0, 0, 128, 160);
            g.clipRect(X,Y,iXSize,iYSize);
            g.drawImage (m_neutralCarImage, X - getNeutralCarOfs (m_carFrame[i]), Y, javax.microedition.lcdui.Graphics.LEFT | javax.microedition.lcdui.Graphics.TOP);
        }
    }

    // param line is the lateral position on the track, param pos is the distance of the line from the car
    public int getTrackDrawX (final int line, final int pos)
    {
        return 160 * 24 * (line - (m_carX [0] >> 5)) / (pos / 22 + 24) / 1024 + 64;
    }

    // returns the projected screen height of a height h placed at a distance pos
    public int getTrackDrawH (final int pos, final int h)
    {
        return (160 - m_maxGroundY) * 24 * h / (pos / 22 + 24) / 256;
    }

    public int getRampH(final int pos)
    {
        final int rampScale = 256;
        final int groundH = 160 - m_maxGroundY;
        return groundH * 24 * rampScale / (pos / 22 + 24) / 256 -
               groundH * 24 * 192 / (pos / 22 + 24) / 256;
    }
    
    // returns the screen y of a line placed at a distance pos
    public int getTrackDrawY (final int pos)
    {
    	return (160 - m_maxGroundY) * 24 * 256 / (pos / 22 + 24) / 256 + m_maxGroundY;
    }

    // returns the sprite frame that fits the given screen y position
    public int getScaledFrameY (final int imageCount, final int y)
    {
        final int frame = imageCount - 5 * imageCount * (y - (m_maxGroundY - 5)) / ((160 - m_maxGroundY) * 3);
          
        return frame < 0 ? 0 : frame > imageCount - 1 ? imageCount - 1 : frame;
    }

    public int getScaledFrameZ (final int imageCount, final int z)
    {
        int frame = imageCount * 2 * z / (4000 + z);
        if (frame < 0)
        {
            frame = 0;
        }
        if (frame > imageCount - 1)
        {
            frame = imageCount - 1;
        }
        return frame;
    }

    public int countStartAngle (int st, int end, final int a, final int b)
    {
        if (st < 0)
        {
            st += 46080;
        }
        if (end < 0)
        {
            end += 46080;
        }

        // to minimise the angle difference
        if ((st < end) && (end - st > 23040))
        {
            st += 46080;
        }
        if ((st > end) && (st - end > 23040))
        {
            end += 46080;
        }

        return (((st * a + end * b) >> 7) + 92160) % 46080;
    }

    // Cherches le ramp corrsepondant a la seg et le retourne
    public int getRamp (final int seg)
    {
        int i = 0;
        while ((i < m_rampAmount) && (m_rampData [(i << 1)] != seg))
        {
            i++;
        }

        return i == m_rampAmount ? 0 : m_rampData [(i << 1) + 1];
    }

    // projects the track slices ahead of the player car, places the other cars on them and fills the ground
    public void drawTrack (final javax.microedition.lcdui.Graphics g)
    {
        int prevHDraw = 0;
        int centerDraw = 0;
        int nextHDraw = 0;
        int hDraw = 0;
        int nextDraw = 0;
        int prevDraw = 0;
        int prevXLeft = 0;
        int prevXRight = 0;

        // manages current, previous and next segments
        int seg = (m_carZ [0] >> 7) % m_roadLength;
        int prevSeg = (seg - 1 + m_roadLength) % m_roadLength;
        int nextSeg = (seg + 1) % m_roadLength;
        int next2Seg = (seg + 2) % m_roadLength;

        final int offZ = m_carZ [0] - (seg << 7); // difference between the real position of the car and the begin of the current segment
        int prevOffZ = 128 - offZ; // remains until the current segment ends

        int offX = 0;

        // highest screen y reached by the track so far
        int y = 160;

        // number of slices of the track drawn at each step
        final int sliceDivider = 23;

        // at the end of one segment the angle tends to the angle of the next segment
        final int startAngle = countStartAngle (m_trackAngle [prevSeg], m_trackAngle [seg], prevOffZ, offZ);

        int relAngle = m_trackAngle [seg] - startAngle;

        // position of the first slice relative to the camera
        int x = -(offZ * sin2 (relAngle) >> 6) >> 7;
        int z = -(offZ * cos2 (relAngle) >> 6) >> 7;
        int stepX = sin2 (relAngle) * prevOffZ >> 7 >> 6;
        int stepZ = cos2 (relAngle) * prevOffZ >> 7 >> 6;
        int stepH = prevOffZ * (m_trackH [nextSeg] - m_trackH [seg]) >> 7;

        // half width of the road
        final int halfWidth = 512;
        int backCoord = 0;
        int h = -offZ * (m_trackH [nextSeg] - m_trackH [seg]) >> 7;
        int relPos = 0;

        m_carTransferY = ((getTrackDrawH (0, prevOffZ * m_trackH [nextSeg] + offZ * m_trackH [next2Seg]) >> 7)
                - (getTrackDrawH (0, offZ * m_trackH [nextSeg] + prevOffZ * m_trackH [seg]) >> 7)) / 2;

        for (int j = 1; j < 4; j++)
        {
            if (m_carType [j] != 4)
            {
                m_carDraw [j] = false;
            }
        }

        m_horizontX = 128 - (m_carX [0] >> 11) - (startAngle + 184320) % 46080 * m_horizontImage.getWidth () / 11520;
        m_horizontX = (m_horizontX + 2 * m_horizontImage.getWidth ()) % m_horizontImage.getWidth ();

        for (int i = 0; i < sliceDivider && stepZ >= 0; i++)
        {
            // near edge of the slice
            final int prevH = getTrackDrawH (z, h);
            final int prevLeftX = getTrackDrawX (x - halfWidth, z);
            final int prevY = getTrackDrawY (z);
            final int prevRightX = getTrackDrawX (x + halfWidth, z);
            final int prevRightY = prevY;
            final int segAngle = m_trackAngle [seg] - startAngle;
            if (i == sliceDivider - 1)
            {
                int lastX = sin2 (segAngle) * offZ >> 7 >> 6;
                int lastZ = cos2 (segAngle) * offZ >> 7 >> 6;
                int lastH = (m_trackH [nextSeg] - m_trackH [seg]) * offZ >> 7;
            }
            final int dx = sin2 (segAngle) >> 6;
            stepZ = cos2 (segAngle) >> 6;
            final int dh = m_trackH [nextSeg] - m_trackH [seg];
            final int rampH = getRampH (z);
            final int nextH = h + dh;
            z += stepZ;
            x += dx;

            // far edge of the slice
            final int leftX = getTrackDrawX (x - halfWidth, z);
            final int nextY = getTrackDrawY (z);
            final int rightX = getTrackDrawX (x + halfWidth, z);
            final int rightY = prevY;
            final int nextHDraw2 = getTrackDrawH (z, nextH);

            int itemFlag = 0;
            if (m_trackItem [seg] == 1 || m_trackItem [seg] == 2)
            {
                itemFlag = 1;
            }

            if (i >= 0 && i < 23)
            {
                saveSlide (i, leftX, nextY, rightX, rightY, prevLeftX, prevY, prevRightX, prevRightY, seg,
                        nextHDraw2, prevH, nextY - nextHDraw2 < y, getRamp (seg), rampH, itemFlag);
            }

            // place the other cars that are on this segment
            for (int j = 1; j < 4; j++)
            {
                if (m_carType [j] != 4)
                {
                    final int partSize = 128;
                    final int carOffZ = m_carZ [j] - (seg << 7);
                    if (carOffZ >= 0 && carOffZ < 128)
                    {
                        final int carNextX = leftX * (16384 - m_carX [j]) + rightX * (16384 + m_carX [j]) >> 15;
                        final int carPrevX = prevLeftX * (16384 - m_carX [j]) + prevRightX * (16384 + m_carX [j]) >> 15;
                        final int carY = nextY * offZ + prevY * prevOffZ >> 7;
                        if (m_carType [j] != 1 && m_carType [j] != 3)
                        {
                            if (m_carType [j] == 2)
                            {
                                final int dz = z - m_carPreviousZ [j];
                                if (dz < -100 || dz > 100)
                                {
                                    m_carFrame [j] = getScaledFrameY (getOpponentCarImageFrameCount (), carY);
                                    m_carPreviousZ [j] = z;
                                }
                            }
                        }
                        else
                        {
                            final int dz = z - m_carPreviousZ [j];
                            if (dz < -100 || dz > 100)
                            {
                                m_carFrame [j] = getScaledFrameY (getOpponentCarImageFrameCount (), carY);
                                m_carPreviousZ [j] = z;
                            }
                        }
                        m_carDraw [j] = nextY - nextHDraw2 < y;
                        m_carDrawX [j] = carNextX * carOffZ + carPrevX * (128 - carOffZ) >> 7;
                        final int carH = (nextHDraw2 * carOffZ + prevH * (partSize - carOffZ)) / partSize
                                + (getTrackDrawH (z + carOffZ * 2, m_carJumpH [j]) >> 5);
                        m_carDrawY [j] = (nextY * carOffZ + prevY * (partSize - carOffZ)) / partSize - carH;
                        m_carSlide [j] = i;
                    }
                }
            }

            // remember the slice for the roadside images
            if (i > 0 && i < 23)
            {
                m_imageZ [i] = z;
                m_imageX1 [i] = leftX;
                m_imageX2 [i] = rightX;
                m_imageX3 [i] = prevLeftX;
                m_imageX4 [i] = prevRightX;
                m_imageY1 [i] = nextY;
                m_imageY2 [i] = prevY;
                m_imageH1 [i] = nextHDraw2;
                m_imageH2 [i] = prevH;
                if (nextY - nextHDraw2 > y)
                {
                    m_imageType [i] = 0;
                }
                else
                {
                    m_imageType [i] = m_trackItem [seg];
                }
            }

            seg = (seg + 1) % m_roadLength;
            nextSeg = (nextSeg + 1) % m_roadLength;
            if (nextY - nextHDraw2 < y)
            {
                y = nextY - nextHDraw2;
            }
            h = nextH;
            m_slideCount = i;
        }

        m_horizontY = y;

        g.setClip(0, 0, 128, 160);

        switch(m_track)
        {
            case 1:
                g.setColor( 168, 150, 107 );
                break;
            case 2:
                g.setColor( 99, 102, 52);
                break;
            default:
                break;
        }
        if ( m_horizontY > m_maxGroundY )
        {
            g.fillRect(0, m_maxGroundY, 128, 160 - m_maxGroundY );
        }
        else
            g.fillRect(0, m_horizontY, 128, 160 - m_horizontY );
    }

    public void drawRain (final javax.microedition.lcdui.Graphics g)
    {
        // set clip area
        g.setClip (0, 0, 128, 160);
        for (int i = 0; i < 16; i++)
        {
            final int x = ((m_rainDropX [i] >> 7) - 0 + 128) % 128;
            final int y = m_rainDropY [i] >> 7;
            final int size = m_rainDropZ [i];
            g.setColor(size * 48, size * 48, size * 48);
            // each drop is a short slanted line, longer and brighter for nearer drops
            g.drawLine (x, 
                        y, 
                        x - (128 * size >> 7), 
                        y + (160 * size >> 7) );
        }
    }

    public void drawDust (final javax.microedition.lcdui.Graphics g, int X, int Y, int X2)
    {
        final int frameW = m_playerCarImage.getWidth() / 7;
        for (int i = 0; i < 3; i++)
        {
            if(m_dustTime[i] > 0)
            {
                int imgFrame;

                if(m_dustTime[i] > 512)
                    imgFrame = 0;
                else
                    imgFrame = 1;

                if(m_boostActivated)
                    imgFrame = imgFrame + 2;
                final int iXSize = getDustImageXSize (imgFrame);
                final int iYSize = getDustImageYSize (imgFrame);
                final int Y2 = getDustImageOfs (imgFrame);


                int left = ( X - iXSize / 2 + (X2 + m_dustX[i]));
                int top = ( Y - iYSize / 2 - m_dustY[i]);
                g.setClip (0, 0, 128, 160);
                g.clipRect(  left, top, iXSize, iYSize );
                g.drawImage (m_dustImage, left - Y2, top, javax.microedition.lcdui.Graphics.LEFT | javax.microedition.lcdui.Graphics.TOP);
            }
        }
    }

	public void drawOwnCar (Graphics g)
	{
		int carYSize;
		int carXSize = m_playerCarImage.getWidth () / 7; // 7 frames in one row
		int frame;
		int carX = (128 - carXSize) / 2;

		carYSize = m_playerCarImage.getHeight ();
		final int playerY = 160 - (9 * carYSize) / 10 - m_carTransferY;
		final int jumpOfs = (16 * m_carJumpH[0]) / 1500;

		g.setClip (0, 0, 128, 160);
		g.drawImage (m_carShadowImage, carX, playerY + (2 * carYSize) / 3, Graphics.TOP | Graphics.LEFT);
		// Shadow ends

		g.setClip (0, 0, 128, 160);
		g.clipRect (carX, playerY - jumpOfs, carXSize, carYSize);

		// Pick the car frame by its angle
		if (m_carAngle[0] < -450)
			frame = 0;
		else if (m_carAngle[0] < -300)
			frame = 1;
		else if (m_carAngle[0] < -150)
			frame = 2;
		else if (m_carAngle[0] < 150)
			frame = 3;
		else if (m_carAngle[0] < 300)
			frame = 4;
		else if (m_carAngle[0] < 450)
			frame = 5;
		else
			frame = 6;
		g.drawImage (m_playerCarImage, carX - frame * carXSize, playerY
				- jumpOfs, Graphics.TOP | Graphics.LEFT);
		drawDust (g, carX + carXSize / 2, 160 - jumpOfs, carXSize
				* (2 - frame) / 8);
		return;
	}

	public void drawSpeedBar (Graphics g)
	{
		int carBarXSize = m_carSpeedBarImage.getWidth ();
		int carBarYSize = m_carSpeedBarImage.getHeight ();
		int carSpeedX = ((carBarXSize + 2) * m_carZSpeed[0]) / m_carMaxBoostSpeed;
		int carBarX = 128 - 2 - carBarXSize;
		int carBarY = m_mapH + 4;

		if (carSpeedX > carBarXSize)
			carSpeedX = carBarXSize; // Fix rounding err

		abs (carSpeedX - m_oldSpeed);
		
		g.setClip (0, 0, 128, 160);
		
		g.clipRect(carBarX + carBarXSize - carSpeedX, carBarY, carSpeedX, carBarYSize);

		g.drawImage (m_carSpeedBarImage, carBarX, carBarY, Graphics.TOP | Graphics.LEFT);

		m_oldSpeed = carSpeedX;
		
		return;
	}

	public void drawStartInfo (Graphics g)
	{
		drawCountdown (g);
	}

	public void drawCountdown (Graphics g)
	{
		int countdownOfs;
		int countdownState;

		// Show state for 1 sec
		if ((m_raceState == 0 && m_raceStateTime >= 1000)
				|| (m_raceState == 1 && m_raceStateTime < 1000))
		{ // Check visibility
			countdownState = 0;
			if (m_raceStateTime >= 1000 && m_raceStateTime < 2000)
				countdownState = 3;
			else if (m_raceStateTime >= 2000 && m_raceStateTime < 3000)
				countdownState = 2;
			else if (m_raceStateTime >= 3000 && m_raceStateTime < 4000)
				countdownState = 1;

			int countdownX, countdownY, countdownYOfs;
			countdownX = getCountdownXSize (countdownState);
			countdownYOfs = (m_raceStateTime % 1000 * 160) / 1000 / 16;
			countdownYOfs -= 5;
			countdownY = getCountdownYSize (countdownState);
			countdownOfs = getCountdownOfs (countdownState);

			g.setClip (0, 0, 128, 160);
			g.clipRect ((128 - countdownX) >> 1, ((160 - countdownY) >> 1)
					- countdownYOfs, countdownX, countdownY);

			g.drawImage (m_countdownImage, ((128 - countdownX) >> 1)
					- countdownOfs, ((160 - countdownY) >> 1) - countdownYOfs, Graphics.TOP | Graphics.LEFT);

		} 
	}

	public int getFontH (Graphics g)
	{
		return (g.getFont ().getHeight ());
	}

	public void drawMap (Graphics g, int mapX, int mapY)
	{
		int playerX = 0, playerY = 0;
		int opponentX = 0, opponentY = 0;
		int markerXSize = m_mapMarkerImage.getWidth () / 3; // 3 marker frames
		int markerYSize = m_mapMarkerImage.getHeight ();
		int prevX = mapX;
		int prevY = mapY + m_mapY[0];
		boolean playerFound = false;
		boolean opponentFound = m_carType[1] == 4;

		g.setClip (0, 0, 128, 160);
		for (int i = 1; i < m_mapPoints; i++)
		{
			int pointZ = m_roadLength * i / (m_mapPoints - 1);
			int pointX = mapX + m_mapW * i / (m_mapPoints - 1);
			int pointY = mapY + m_mapY[i];

			g.setColor (255, 255, 255);
			g.drawLine (prevX, prevY, pointX, pointY);

			// Place the markers at the first map point past each car
			if (!playerFound
					&& (pointZ >= m_carLap[0] * m_roadLength + (m_carZ[0] >> 7) || i == m_mapPoints - 1))
			{
				playerY = pointY - markerYSize / 2;
				playerX = pointX - markerXSize / 2;
				playerFound = true;
			}
			if (!opponentFound
					&& (pointZ >= m_carLap[1] * m_roadLength + (m_carZ[1] >> 7) || i == m_mapPoints - 1))
			{
				opponentY = pointY - markerYSize / 2;
				opponentX = pointX - markerXSize / 2;
				opponentFound = true;
			}
			prevX = pointX;
			prevY = pointY;
		}

		int frame;
		if (m_character[m_curPlayer - 1] == 0)
			frame = 0;
		else
			frame = 1;

		g.clipRect (playerX, playerY, markerXSize, markerYSize);
		g.drawImage (m_mapMarkerImage, playerX - frame * markerXSize, playerY, Graphics.TOP | Graphics.LEFT);
		g.setClip (0, 0, 128, 160);

		if (m_carType[1] != 4)
		{
			int opponentFrame;
			if (m_playerAmount == 2)
				opponentFrame = 2;
			else if (m_character[m_curPlayer % 2] == 0)
				opponentFrame = 0;
			else
				opponentFrame = 1;

			g.clipRect (opponentX, opponentY, markerXSize, markerYSize);
			g.drawImage (m_mapMarkerImage, opponentX - opponentFrame * markerXSize, opponentY, Graphics.TOP | Graphics.LEFT);
		}

		// Start and finish ticks
		g.fillRect (mapX, mapY + m_mapY[0] - 1, 1, 3);
		g.fillRect (mapX + m_mapW, mapY + m_mapY[m_mapPoints - 1] - 1, 1, 3);
	}

	public void drawBoostInfo (Graphics g)
	{
		int boostXSize = getBoostImageXSize (0);
		int boostYSize = getBoostImageYSize (0);
		int boostFill = m_boostAmount * boostYSize / 5000;
		int boostX = (128 - boostXSize) / 2;
		int boostY = 2;

		// Empty part
		g.setClip (0, 0, 128, 160);
		g.clipRect (boostX, boostY, boostXSize, boostYSize - boostFill);
		g.drawImage (m_boostImage, boostX, boostY, Graphics.TOP | Graphics.LEFT);

		// Filled part
		g.setClip (0, 0, 128, 160);
		g.clipRect (boostX, boostY + boostYSize - boostFill, boostXSize, boostFill);
		g.drawImage (m_boostImage, boostX - boostXSize, boostY, Graphics.TOP | Graphics.LEFT);
	}

	public void drawInfo (Graphics g)
	{
		drawSpeedBar (g);
		drawBoostInfo (g);
		drawTime (g, m_minutes, m_seconds);
		drawMap (g, 128 - m_mapW - 5, 1);
		drawInfoText (g);
		m_redrawRaceInfo = false;
	}

	public synchronized void drawGame (Graphics g)
	{
		drawTrack (g);
		drawHorizont (g);
		drawBoostImagePieces (g);

		// Draw slides from back to front
		for (int slide = m_slideCount; slide >= 0; slide--)
		{
			flushSlide (g, slide);
			if (slide > 0)
			{
				drawTrackItem (g, m_imageX1[slide], m_imageX2[slide], m_imageX3[slide],
						m_imageX4[slide], m_imageY1[slide], m_imageY2[slide],
						m_imageType[slide], m_imageH1[slide], m_imageH2[slide],
						m_imageZ[slide]);
			}
			for (int i = 1; i < 4; i++)
			{
				if (m_carType[i] != 4 && m_carDraw[i] && m_carSlide[i] == slide)
				{
					if (m_carType[i] != 1 && m_carType[i] != 3)
						drawNeutralCar (g, i);
					else
						drawOpponentCar (g, i);
				}
			}
		}

		drawFlyingPile (g);
		drawOwnCar (g);

		// Cars in front of the player
		for (int i = 1; i < 4; i++)
		{
			if (m_carType[i] != 4 && m_carDraw[i] && m_carSlide[i] == -1)
			{
				if (m_carType[i] != 1 && m_carType[i] != 3)
					drawNeutralCar (g, i);
				else
					drawOpponentCar (g, i);
			}
		}

		if (m_isRaining)
			drawRain (g);

		drawStartInfo (g);
		drawInfo (g);
	}
	
	public void drawInfoText (Graphics g)
	{
		if (m_raceInfoTextTime > 0 && m_oneSecondLoop < 500)
		{
			g.setClip (0, 0, 128, 160);
			drawTextField (g, 40, true);
		}
	}

	public void drawTime (Graphics g, int minutes, int seconds)
	{
		int timeX, timeY;
		int fontXSize, fontYSize;
		fontXSize = m_numberImage.getWidth () / 11; // [0-9] and :
		fontYSize = m_numberImage.getHeight ();
		timeX = 1 + fontXSize * 4;
		timeX -= 4;
		timeY = 1;

		int[] time =
		{ 0, 0, 0, 0 };
		
		boolean neverDrawn;
		
		neverDrawn = m_redrawRaceInfo || (m_oldMin != minutes) || (m_oldSec != seconds);
		
		if(minutes > 9) {
			minutes = 9;
			seconds = 59;
		}
		
		time[3] = seconds % 10;
		time[2] = seconds / 10;
		time[1] = 10;
		time[0] = minutes;

		int i;

		for (i = 0; i < 4; i++)
		{
			if(i == 3) {
				timeX -= 2 * fontXSize / 3;
			} else {
				timeX -= fontXSize;
			}

			g.setClip (0, 0, 128, 160);
			g.clipRect (timeX, timeY, fontXSize, fontYSize);

			setTopColor (g);
			g.fillRect (timeX, timeY, fontXSize, fontYSize);
			
			if (i != 2)
				g.drawImage (m_numberImage, timeX - time[3 - i] * fontXSize, timeY, Graphics.TOP | Graphics.LEFT);
			else
				g.drawImage (m_numberImage, 2 + timeX - time[3 - i] * fontXSize, timeY, Graphics.TOP | Graphics.LEFT);
		}

		m_oldMin = minutes;
		m_oldSec = seconds;
	}

	public void setTextColor (Graphics g, int color)
	{
		switch (color)
		{
		case 0: // white
			g.setColor (255, 255, 255);
			break;
		case 1: // black
			g.setColor (0, 0, 0);
			break;
		case 2: // yellow
			g.setColor (255, 255, 0);
			break;
		case 3: // red
			g.setColor (255, 0, 0);
			break;
		case 4: // blue
			g.setColor (0, 0, 128);
			break;
		}
	}

	public void drawText (Graphics g, String str, int y, int color)
	{
		drawText (g, str, (128 - g.getFont ().stringWidth (str)) / 2, y, color);
	}

	public void drawText (Graphics g, String str, int x, int y, int color)
	{
		setTextColor (g, color);
		g.drawString (str, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public void drawTextWithShadow (Graphics g, String str, int y, int color)
	{
		drawTextWithShadow (g, str, (128 - g.getFont ().stringWidth (str)) / 2, y, color);
	}

	public void drawTextWithShadow (Graphics g, String str, int x, int y, int color)
	{
		boolean bOK;
		bOK = true;
		if (x < 0)
			x = 0;

		if (x + g.getFont ().stringWidth (str) > 128)
		{
			g.setFont (Font.getFont (Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
					Font.SIZE_SMALL));
			if (x + g.getFont ().stringWidth (str) > 128)
				bOK = false;
		}

		if (bOK)
		{
			g.setColor (0, 0, 0);
			g.drawString (str, x + 1, y, Graphics.TOP | Graphics.LEFT);
			setTextColor (g, color);
			g.drawString (str, x, y, Graphics.TOP | Graphics.LEFT);
		}
	}
	

	public void drawRaceEndScreen (Graphics g)
	{
		int x, y;
		int defaultFontH;

		defaultFontH = getCharacterYSize (0);
		y = 2;
		x = (128 - getCharacterXSize (0)) / 2;

		g.setClip (0, 0, m_scrW, m_scrH);
		drawMenuBackground (g);

		g.setFont (Font.getFont (Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
				Font.SIZE_MEDIUM));

		if (m_playerAmount == 1)
		{
			// Clip and draw winner
			g.clipRect (x, y, getCharacterXSize (m_character[0]), defaultFontH);
			g.drawImage (m_characterImage, x - getCharacterOfs (m_character[0]),
					y, Graphics.TOP | Graphics.LEFT);
		} else
		{
			if (m_finalTime[0] <= m_finalTime[1])
			{
				g.clipRect (x, y, getCharacterXSize (m_character[0]),
						defaultFontH);
				g.drawImage (m_characterImage, x
						- getCharacterOfs (m_character[0]), y, Graphics.TOP | Graphics.LEFT);
			} else
			{
				g.clipRect (x, y, getCharacterXSize (m_character[1]),
						defaultFontH);
				g.drawImage (m_characterImage, x
						- getCharacterOfs (m_character[1]), y, Graphics.TOP | Graphics.LEFT);
			}
		}

		y += m_characterImage.getHeight () + 2;

		// Clip and draw text
		g.setClip (0, 0, m_scrW, m_scrH);

		if (m_playerAmount == 1)
		{
			if (m_finalTime[0] <= m_finalTime[1])
			{
				drawText (g, Local.getText (39), y, 4);
			} else
			{
				drawText (g, Local.getText (40), y, 4);
			}
		} else
		{
			if (m_finalTime[0] <= m_finalTime[1])
			{
				drawText (g, Local.getText (38, new String[]{"1"}), y, 4);
			} else
			{
				drawText (g, Local.getText (38, new String[]{"2"}), y, 4);
			}
		}
		y += 8 + g.getFont ().getHeight ();

		g.setClip (0, 0, m_scrW, m_scrH);
		drawTextField (g, y, true);
		return;
	}

	public void drawLoadingBar (Graphics g)
	{
		int barX, barY;
		int barXSize, barYSize;
		barXSize = 76;
		barYSize = 10;

		barX = (128 - barXSize) / 2;
		barY = 160 - 2 * barYSize;

		g.setClip (0, 0, 128, 160);

		g.setColor (164, 218, 255);
		g.fillRect (barX + 1, barY + 1, (m_loadingTime * barXSize) / 100,
				barYSize);
		g.setColor (128, 192, 255);
		g.drawRect (barX, barY, barXSize + 1, barYSize + 1);
	}

	public void drawMenuBackground (Graphics g)
	{
		g.setClip (0, 0, 128, 160);
		g.setColor (255, 255, 255);
		g.fillRect (0, 0, 128, 160);
		g.drawImage (m_bgImage, (128 - m_bgImage.getWidth ()) / 2, 20, Graphics.TOP | Graphics.LEFT);
	}

	public String timeToString (int a, int b, int c)
	{
		String bStr, cStr;

		if (b < 10 && a != 0)
			bStr = new String ("0" + b);
		else
			bStr = new String ("" + b);

		if (c < 10)
			cStr = new String ("0" + c);
		else
			cStr = new String ("" + c);

		if (a == 0)
			return new String (bStr + ":" + cStr);

		return new String ("" + a + ":" + bStr + ":" + cStr);
	}

	public void drawLoadingScreen (Graphics g)
	{

		if (m_nextGameState != 1)
		{
			g.setClip (0, 0, 128, 160);
			int textY, wlY;
			textY = 10;
			wlY = m_bgImage.getHeight () + 20 - m_characterImage.getHeight ();

			g.setColor (255, 255, 255);
			g.fillRect (0, 0, 128, 160);
			m_redrawInfoScreen = false;

			drawLoadingBar (g);
			return;
		}

		Sounds.stopAllSounds ();

		int winnerX, winnerY;
		int textY, nextY;
		int winnerXSize, winnerYSize;
		int wlX;

		winnerXSize = getCharacterXSize (m_character[0]);
		winnerYSize = getCharacterYSize (m_character[0]);
		textY = 10;

		winnerX = 7;
		winnerY = m_bgImage.getHeight () + 20 - m_characterImage.getHeight ();

		g.setClip (0, 0, 128, 160);
		drawMenuBackground (g);
		g.setClip (0, 0, 128, 160);
		g.clipRect (winnerX, winnerY, winnerXSize, winnerYSize);

		if (m_character[0] == 1)
		{
			DirectUtils.getDirectGraphics (g).drawImage (m_characterImage,
					winnerX, winnerY, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
		} else
		{
			g.drawImage (m_characterImage, winnerX, winnerY, Graphics.TOP | Graphics.LEFT);
		}

		// Auto-calculate loser X position
		wlX = 128 - winnerX - getCharacterXSize (m_character[1]);

		g.setClip (0, 0, 128, 160);
		g.clipRect (wlX, winnerY, getCharacterXSize (m_character[1]),
				winnerYSize);

		if (m_character[1] == 0)
		{
			int loserX;
			loserX = wlX - getCharacterXSize (1);
			DirectUtils.getDirectGraphics (g).drawImage (m_characterImage,
					loserX, winnerY, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
		} else
		{
			g.drawImage (m_characterImage,
					wlX - getCharacterOfs (m_character[1]), winnerY, Graphics.TOP | Graphics.LEFT);
		}

		g.setClip (0, 0, 128, 160);
		g.setFont (Font.getFont (Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
				Font.SIZE_MEDIUM));
		drawText (g, Local.getText (25), winnerY + m_characterImage.getHeight ()
				/ 4, 0);

		nextY = 20 + m_bgImage.getHeight () + textY;
		drawText (g, Local.getText (24), nextY, 4);
		m_redrawInfoScreen = false;

		drawLoadingBar (g);
		return;
	}

	public synchronized void drawFrame (Graphics g)
	{
		switch (m_gameState)
		{
		case 0:
		{
			drawLoadingScreen (g);
			break;
		}

		case 1:
		{
			drawGame (g);
			break;
		}

		case 3:
		{
			drawRaceEndScreen (g);
			break;
		}
		case STATE_MAIN_MENU:
		{
			drawMenu (0);
			break;
		}
		case STATE_MENU_MONEY:
		{
			drawMenu (2);
			break;
		}
		case STATE_HELP:
		{
			drawMenu (3);
			break;
		}
		case STATE_INFO:
		{
			drawMenu (4);
			break;
		}
		}
	}

	public void drawMenu (int menu)
	{
		Display.getDisplay (m_midlet).setCurrent (m_menuList[menu]);
	}

	public int getCharacterXSize (int character)
	{
		if (character == 0)
			return 43;
		return 48;
	}

	public int getCharacterYSize (int character)
	{

		return 57;
	}

	public int getCharacterOfs (int character)
	{
		if (character == 1)
			return getCharacterXSize (0);
		return 0;
	}

	public boolean modeFinished ()
	{
		return m_goToMenu;
	}

	public void executeOnce ()
	{
		try
		{
			if (!m_paused)
			{
				long currentTime = System.currentTimeMillis ();
				updateTimer ((int) (currentTime - m_prevTime));
				m_prevTime = currentTime;
				update (m_delta, m_absoluteTime);
				Display display = Display.getDisplay (m_midlet);
				Displayable current = display.getCurrent ();

				// Repaint only while this canvas is shown
				if (current == this)
				{
					repaint ();
					serviceRepaints ();
				}
			}
			// A frame took tens of ms on the phone. Shorter frames (1-3 ms on the emulator) are
			// cut to almost nothing by the whole-ms time steps, so the clock and the cars crawled.
			Thread.sleep (30);
		} catch (Exception e)
		{
			System.err.println ("Caught exception in ModeBase.executeOnce()");
			e.printStackTrace ();
		}
	}

	public void showNotify ()
	{
		if (m_paused)
			resumeMode ();
	}

	public void hideNotify ()
	{
		// Losing the screen during loading or the race pauses and then asks to return to the menu.
		// MicroEmulator also calls this when the canvas is set current again while it is shown.
		if ((m_gameState == 0 || m_gameState == 1) && !isShown ())
		{
			if (!m_paused)
			{
				pauseMode ();
				m_goToMenu = true;
			}
		}
	}
}
