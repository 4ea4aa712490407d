package com.nokia.mid.appl.stra;

import java.util.Calendar;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * Canvas for the game.
 */
public class StreetRaceGameMode extends Canvas implements CommandListener {
  private static StreetRaceGameMode sm_instance = null;

  // Whether the race should be resumed from the state saved to disc
  private boolean m_resumeFromDisc = false;
  
  private static final int TIMER_MAX_VALUE = 200;
  private static final int TIMER_INIT_VALUE = 1;
  private static final int GHOST_SIZE = 650;
  private static final int CAR_FLICKER_RANGE_BASE = 100;

  // PARAMETERS

  	private int m_cumulativeDelta[] = new int[5];
	private long m_prevTime;
	private int m_delta; 
	private int m_currentIndex;
	private int m_absoluteTime;
	private boolean m_goToMenu = false;
	private boolean m_paused = true;
	
	private int m_milliseconds; // for fps
	private int m_seconds; // for fps
	private int m_minutes; // for fps
	private int m_oldSec; // for fps
	private int m_oldMin; // for fps

	private boolean m_redrawInfoScreen;
	private boolean m_redrawSky;
	private boolean m_redrawRaceInfo;

	private int m_score;
	private boolean m_newHighscore;

	// TextField that can be scrolled with softkeys
	private Font m_textFieldFont;
	private int m_textFieldWidth;
	private int m_textFieldHeight;
	private int m_textFieldLineCnt = 0;
	private String[] m_textFieldLine = new String[100];
	private int[] m_textFieldLineColor = new int[100];
	private int m_textFieldVisibleLineCnt;
	private int m_textFieldTime;
	private int m_textFieldScrollingTime;
	private boolean m_textInTextField = false;

	private int m_carTransferY;

	private int m_raceInfoTextTime;

	private int m_track;

	private int m_oneSecondLoop = 0;

	private int m_gameState;
	private int m_nextGameState;

	private boolean m_boostActivated;

	// Cars
	private int[] m_carX;
	private int[] m_carZ;
	private int[] m_carXSpeed;
	private int[] m_carAimXSpeed;
	private int[] m_carAngle;
	private int[] m_carZSpeed;
	private int[] m_carJumpSpeed;
	private int[] m_carJumpH;

	private int m_realLoadTime = 0;	

	private int[] m_carOldNextPoint; //4
	private int[] m_carLap; //4
	private int[] m_carOldX; //4
	private int[] m_carOldZ; //4	
	private int[] m_carMaxSpeed; 
	private int m_carMaxBoostSpeed; 
	private int[] m_carDrawX;
	private int[] m_carDrawY;
	private int[] m_carFrame;
	private int[] m_carSlide;
	private boolean[] m_carDraw;
	private int[] m_carPreviousZ;
	private int[] m_carType;
	private int m_oldSpeed;
	private int m_oldLap;
	
	private int m_loadingTime = 0;

	private int m_finalTimeDifference;
	private int[] m_finalTime;

	private int[] m_rampData;

	private int m_rampAmount;

	private int m_boostAmount;

	private int[] m_boostImageXSpeed;
	private int[] m_boostImageYSpeed;
	private int[] m_boostImageX;
	private int[] m_boostImageY;
	private boolean[] m_drawBoostImagePiece;

	private int m_playerAmount;

	private int[] m_character = new int[2];

	private int m_curPlayer;

	private int[] m_mapY;
	private int m_mapPoints;
	private int m_mapW;
	private int m_mapH;

	private int[] m_pileXSpeed;
	private int[] m_pileYSpeed;
	private boolean[] m_drawPile;
	private int[] m_pileX;
	private int[] m_pileY;

	private int m_curPileNum;

	private int m_ghostRacerOldPoint;

	private int m_ghostRacerPoint;

	private int[] m_ghostRacerTime;

	private int[] m_ghostRacerX;

	private int[] m_ghostRacerZ;

	private int[] m_ghostRacerH;

	private Image m_bgImage = null;
	
	private Image m_characterImage = null;

	private Image m_numberImage;

	private Image m_horizontImage;

	private Image m_windowImage;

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
	private Image[] m_iconImage;

	private int[] m_rainDropX;
	private int[] m_rainDropY;
	private int[] m_rainDropZ;

	private int[] m_taxiX;
	private int m_taxiSpeed;

	private int m_raceStateTime;
	private boolean m_isRaining;
	private boolean m_stopTaxi;

	private int m_horizontX = 0;

	// TRACK
	private int[] m_trackAngle;
	private int[] m_trackH;
	private int[] m_trackItem;
	private int[] m_dustX;
	private int[] m_dustY;
	private int[] m_dustTime;
	private int m_curDustNum;


	private int m_boostDirection;

	private int m_changingHeight;

	private int[] m_imageZ;
	private int[] m_imageX1;
	private int[] m_imageX2;
	private int[] m_imageX3;
	private int[] m_imageX4;
	private int[] m_imageY1;
	private int[] m_imageY2;
	private int[] m_imageType;
	private int[] m_imageH1;
	private int[] m_imageH2;

	private int m_slideCount = 0; 

	private int[] m_slideData; //345

	private int m_scrW = 128;

	private int m_scrH = 160;

	private int m_raceState;

	private int m_maxOpponentSpeed = 11 * 1536;

	private int[] m_sin; //91

	private int m_horizontY = 106;

	// KEYS

	private boolean m_keyLeft;

	private boolean m_keyRight;

	private boolean m_keyDown;
	private int m_curTrackCreationPoint;
	private int m_maxGroundY;
	private int m_roadLength;
	private int m_topClipH;
	private Random m_random;
	private List[] m_menuList;
	private Command m_back;
	private Command m_go;
	private Command m_ok;

	// CONSTANTS
	
	private final int TAXI_AMOUNT = 8;

	  // dialog variables
	  private boolean m_hasMoreResults = false;
	  private GameMIDlet m_midlet;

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
      if (sm_instance == null) {
        try {
          // The instance is stored before init(), so if init() throws, this half-initialised
          // instance stays and later calls return it without retrying.
          sm_instance = new StreetRaceGameMode();
          sm_instance.init();
        } catch (Exception e) {
          ; // Thrown when the instance creation failed because
          // of an exception in resource loading.
        }
      }
      return sm_instance;
    }

    public void setMIDlet(GameMIDlet midlet){
    	m_midlet = midlet;
    }
    
    /** Destroy all data and the singleton instance
     */
	public static void destroyMode() {
		// do the state saving first
		getInstance().saveStateToDisc();
	
		Sounds.stopAllSounds();
	    
		sm_instance = null;
	}

    /** Loads all resources that are used to draw the GUI.
     * @throws java.lang.Exception This is only used as a return value for
     * resource loading, meaning that if images cannot be loaded then
     * the instance does not exist.
     */
  public void init() throws Exception {
    m_track = 1;
    
   // *** Image loading ***
    m_bgImage = Image.createImage("/menu_background.png");
    
    m_characterImage = Image.createImage("/boy_girl.png");

    loadIcons();
    
    m_slideData = new int[345];
    
    m_dustX = new int[3]; // amount of dust images 
    m_dustY = new int[3]; // amount of dust images
    m_dustTime = new int[3]; // amount of dust images
    
    m_finalTime = new int[2]; 
    
    m_trackAngle = new int[600]; // track road length
    m_trackItem = new int[600]; // track road length
    m_trackH = new int[600]; // track road length
    
    m_rampData = new int[80];
    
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
    int k1 = scale;
    // 2π/360 in Q15 fixed point, so each loop step turns one degree. 2 * 32768 * 31415 is about
    // 2.06e9, just under Integer.MAX_VALUE, so a larger scale would overflow before the divisions.
    int k2 = 2 * scale * 31415 / tmax / 10000;
    // Runs 91 times (0..90 inclusive), filling m_sin exactly. t is the sine and k1 the cosine. k1
    // is updated first and the new k1 then advances t, which keeps the amplitude from drifting.
    // Values are stored >> 7, so m_sin[90] is close to 256.
    for (int i = 0; i <= tmax / 4; i++) {
      m_sin[i] = t >> 7;
      k1 -= t * k2 >> scaleShift;
      t += k1 * k2 >> scaleShift;
    }
    
    MenuMode.getInstance().setCanContinueGame(false);
    
    // Resuming a game from the disc
    try {
    	// Only a NullPointerException from reading is ignored. Any other exception ends init() and
    	// propagates to getInstance(). The arrays above are already allocated at this point.
    	readStateFromDisc();
    }
    catch(java.lang.NullPointerException npe) { }

    m_menuList = new List[5];
    String[] tempPlayersText1 = new String[1];
    tempPlayersText1[0] = "1";
    String[] tempPlayersText2 = new String[1];
    tempPlayersText2[0] = "2";

    initMenu(0, Local.getText(17));
    initMenu(2, Local.getText(21));
    initMenu(3, Local.getText(20, tempPlayersText1));
    initMenu(4, Local.getText(20, tempPlayersText2));

    for (int i = 0; i < 6; i++) {
        m_iconImage[i] = null;
    }
    m_mapW = 60;
    m_mapW = 50;
    m_mapH = 10;
    m_mapPoints = 20;
    m_mapY = new int[m_mapPoints];
 }


    public void paint(Graphics g) {
  	  drawFrame(g);
    }

    public void loadIcons() {
        try {
            Image textImage = Image.createImage("/icons.png");
            // icons.png is a strip of 6 equal cells. Any width left over from the integer division
            // is ignored. Example: a width of 96 gives 16 px cells, and icon 2 is copied by
            // drawing at x = -32.
            int wSize = textImage.getWidth() / 6;
            int hSize = textImage.getHeight();
            m_iconImage = new Image[6];

            for (int i = 0; i < 6; i++) {
                if (m_iconImage[i] == null) {
                    // createImage(w, h) gives a mutable image, which getGraphics() requires.
                    m_iconImage[i] = Image.createImage(wSize, hSize);
                    Graphics g = m_iconImage[i].getGraphics();
                    g.drawImage(textImage, 0 - (wSize * i), 0, Graphics.LEFT | Graphics.TOP);
                }
            }
        } catch (Exception e) {
          ; // Icons stay unloaded if the image cannot be read
        }
    }    
  
  
  public synchronized void commandAction(Command command, Displayable displayable) {
    Display display = Display.getDisplay(m_midlet);
    if (displayable == m_menuList[0]) {
      List list = (List)display.getCurrent();

      if (command == m_back) {
        m_goToMenu = true;
        MenuMode.getInstance().setCanContinueGame(false);
      } else {
        switch (list.getSelectedIndex()) {
          case 0:
          {
            m_playerAmount = 1;
            changeGameState(6);
            break;
          }
          case 1:
          {
            m_playerAmount = 2;                  
            changeGameState(7);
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
        changeGameState(4);
      } else {
        switch (list.getSelectedIndex()) {
            case 0:
            {
                m_character[0] = 0;
                m_character[1] = 1;

                if (m_playerAmount == 1) {
                    changeGameState(1);
                } else {
                    // With two players the second player picks next. That list changes only
                    // m_character[1].
                    changeGameState(8);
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
                    changeGameState(8);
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
        List list = (List)display.getCurrent();

        if (command == m_back) {
            changeGameState(7);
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
    	
      // A resumed race skips the reset of m_raceStateTime, so the restored time is kept.
      if(m_resumeFromDisc) {
    	  m_raceState = 1;    	  
    	  m_resumeFromDisc = false;
      }
      else {
    	  m_raceStateTime = 0;
          m_raceState = 0;
      }
      
      m_raceInfoTextTime = 0;      
      removeCommand(m_go);
      removeCommand(m_ok);    
      setFullScreenMode(true);

    } else if (m_gameState == 3 && command == m_ok) {
      m_goToMenu = true;
      MenuMode.getInstance().setCanContinueGame(false);
      removeCommand(m_go);
      removeCommand(m_ok);
    }
  }

  public String getHallOfFameDefaultName() {
    Calendar calendar = Calendar.getInstance();
    int day = calendar.get(Calendar.DAY_OF_MONTH);
    // Calendar.MONTH counts from 0. Day 5 of month 3 gives "0503" followed by the four-digit year.
    int month = calendar.get(Calendar.MONTH) + 1;
    int year = calendar.get(Calendar.YEAR);

    String dayStr = (day < 10 ? "0" : "") + Integer.toString(day);
    String monthStr = (month < 10 ? "0" : "") + Integer.toString(month);
    String yearStr = Integer.toString(year);

    return dayStr + monthStr + yearStr;
  }


  

  public void sizeChanged(int w, int h) {
    // Until the platform calls this, the 128x160 defaults are used.
    m_scrW = w;
    m_scrH = h;
  }

  public int abs(int a) {
    return a < 0 ? -a : a;
  }

  public int sin(int a) {
    int r;
    // Adding 720 makes the index non-negative only for a >= -720. Results are scaled so that 256
    // is 1.0.
    a = (a + 720) % 360;
    if (a < 90) r = m_sin[a];
    else if (a < 180) r = m_sin[180 - a];
    else if (a < 270) r = -m_sin[a - 180];
    else
      r = -m_sin[360 - a];
    return r;
  }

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

  public int sin2(int a) {
    // Angles here are in 1/128 degree units. 45 * 1024 = 360 * 128 is one full turn, so only
    // inputs down to -46080 become non-negative.
    if (a < 0) a += 45 * 1024;
    int a2 = a % 128;
    a = a >> 7;
    int a3 = (a + 1) % 360;
    // Linear interpolation between whole degrees. The shift applies to the whole sum, so 1.0 comes
    // out as 256 * 128 >> 1 = 16384. For example, a = 30 * 128 + 64 lands halfway between 30° and
    // 31°.
    return (128 - a2) * sin(a) + a2 * sin(a3) >> 1;
  }

  public int cos2(int a) {
    if (a < 0) a += 45 * 1024;
    int a2 = a % 128;
    a = a >> 7;
    int a3 = (a + 1) % 360;
    return (128 - a2) * cos(a) + a2 * cos(a3) >> 1;
  }

    protected void keyPressed(int keyCode) {
    	
    	// screen scrolling
    	if(m_textInTextField) {
    		// Any key press moves the text field time forward to at least the scrolling time.
    		if(m_textFieldScrollingTime > m_textFieldTime) {
    			m_textFieldTime = m_textFieldScrollingTime;
    		}    	
    	}
    	   
            if(m_gameState == 1) {
            	
                // The else-if chain records only one direction per press. Releases below clear
                // each direction independently.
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

    public void createTrackPart(int length, int angle) {
        int startAngle = 0;
        // Curve angles are turned into 1/128 degree units and added to the heading where the
        // previous part ended, so headings accumulate along the track.
        int endAngle = angle << 7;
    
        if (m_curTrackCreationPoint > 0) {
            startAngle = m_trackAngle[m_curTrackCreationPoint - 1];
        }
        for (int i = 0; i < length; i++) {
            m_trackAngle[m_curTrackCreationPoint + i] = startAngle + (endAngle * (i + 1)) / length;
            // Adding 360 * 512 (four turns) before the modulo keeps the result in [0, 46080) for
            // any value above -184320. Example: length 20 and angle 20 turn the heading by 128
            // units, one degree, per point.
            m_trackAngle[m_curTrackCreationPoint + i] = (m_trackAngle[m_curTrackCreationPoint + i] + 360 * 512) % (360 * 128);
        }
        m_curTrackCreationPoint += length;
    }

  public void addTrackItems(int sTrackPos, int amount, int gap, int item) {
    for (int i = 0; i < amount; i += gap) {
      // Adding m_roadLength lets sTrackPos go as low as -m_roadLength and still wrap to a valid
      // index.
      int tPos = (i + sTrackPos + m_roadLength) % m_roadLength;
      m_trackItem[tPos] = item;
    }
  }

  public void addTrackItemsIfFree(int sTrackPos, int amount, int gap, int item) {
    for (int i = 0; i < amount; i += gap) {
      int tPos = (i + sTrackPos + m_roadLength) % m_roadLength;
      if (m_trackItem[tPos] == 0) m_trackItem[tPos] = item;
    }
  }

  public void createTrackPartHills(int length, int angle) {
    int startAngle = 0;
    int endAngle = angle;
    if (m_curTrackCreationPoint > 0) {
      startAngle = m_trackH[m_curTrackCreationPoint - 1];
    }
    for (int i = 0; i < length; i++) {
      // Each hill value is added on top of the height where the previous part ended, spread evenly
      // over the part.
      m_trackH[m_curTrackCreationPoint + i] = startAngle + (endAngle * (i + 1)) / length;
    }
    m_curTrackCreationPoint += length;
    // Smoothing runs only when creation reaches m_roadLength exactly, once the loop is fully
    // built.
    if (m_curTrackCreationPoint == m_roadLength) {
      smoothHills();
    }
  }

  /**
   * This works in place, so point i already sees the smoothed point i - 1, and the last point sees
   * the smoothed point 0. The effective weights are 1/4, 1/2 and 1/4.
   */
  public void smoothHills() {
    for (int i = 0; i < m_roadLength; i++) {
      int i1 = (i + m_roadLength - 1) % m_roadLength;
      int i2 = (i + 1) % m_roadLength;
      int n = (m_trackH[i1] + m_trackH[i2]) >> 1;
      m_trackH[i] = (m_trackH[i] + n) >> 1;
    }
  }

  public void loadTrackCurves(int[] curves) {
    // 30 parts of 20 points fill all 600 slots of m_trackAngle. Any more would index past the
    // array.
    int len = 30;
    m_curTrackCreationPoint = 0;
    for (int i = 0; i < len; i++) {
      createTrackPart(20, curves[i]);
    }
  }

  public void loadTrackHills(int[] hills) {
    // 24 parts of 25 points also give 600 points.
    int len = 24;
    m_curTrackCreationPoint = 0;
    for (int i = 0; i < len; i++) {
      createTrackPartHills(25, hills[i] * 100);
    }
  }

public void addRamp(int pos, int side) {
		// m_rampData holds pos/side pairs: 80 ints make 40 ramps.
		if (m_rampAmount >= 40) {
			return;
		}
		// Ramps never replace items 1 or 2, which is why loadTrackOne places those first.
		if (m_trackItem[pos] == 1 || m_trackItem[pos] == 2) {
			return;
		}

		m_rampData[2 * m_rampAmount] = pos;
		m_rampData[(2 * m_rampAmount) + 1] = side;
		// side is a bit set. Bit 0 allows item 12, bit 2 allows item 13 and bit 1 allows item 14.
		// For example, 4 always gives 13, and 3 gives 12 or 14 at random.
		boolean canJumpToLeft = (side % 2) >= 1;
		boolean canJumpToRight = (side % 8) >= 4;
		boolean cantJumpToLeft = (side % 4) >= 2;
		boolean[] sideArray = { canJumpToLeft, canJumpToRight, cantJumpToLeft };
		// At least one of the low three bits must be set, otherwise this loop never ends. rand(3)
		// must stay within 0..2 because it indexes sideArray.
		int ix = rand(3);
		while (!sideArray[ix]) {
			ix = rand(3);
		}

		if (ix == 0) m_trackItem[pos] = 12;
		else if (ix == 1) m_trackItem[pos] = 13;
		else
			m_trackItem[pos] = 14;
		m_rampAmount++;
	}

  public void loadTrackOne() {
    // These add up to zero, so the heading at the last point matches the start and the track joins
    // without a kink.
    int[] curves = new int[] {
        0, 20, 0, -40, -40, 0, 30, 10, 10, 10,
        0, -5, 0, 25, 0, -40, -40, 10, 25, 25,
        -25, 25, -25, 25, -25, 25, -30, 0, 0, 30};
    // These also add up to zero (10 - 10 + 0 - 4 + 4), so the last point's height equals the
    // starting height.
    int[] hills = new int[] {
        2, 8, -3, -7, 8, 2,
        -5, 8, -8, -5,
        10, -10, 0, 4, -4,
        6, -4, 0, -3, -3,
        8, 4, -8, 0};

    loadTrackCurves(curves);
    loadTrackHills(hills);

    m_rampAmount = 0;

    // Clears every item first, so the IfFree calls below see an empty track.
    addTrackItems(0, m_roadLength, 1, 0);

    // With a gap of 100, item 1 is placed at 60, 160, ... and flanked by 10 on both sides. The
    // same pattern puts item 2 at 40, 140, ...
    addTrackItemsIfFree(61, m_roadLength, 100, 10);
    addTrackItemsIfFree(60, m_roadLength, 100, 1);
    addTrackItemsIfFree(59, m_roadLength, 100, 10);

    addTrackItemsIfFree(41, m_roadLength, 100, 10);
    addTrackItemsIfFree(40, m_roadLength, 100, 2);
    addTrackItemsIfFree(39, m_roadLength, 100, 10);
    
    for (int i = 50; i < m_roadLength; i += 100) {
      addRamp(i, 4);
    }
    
    for (int i = 70; i < m_roadLength; i += 70) {
      addRamp(i, 3);
    }
  }

}
