package com.nokia.mid.appl.stra;

import java.util.Calendar;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public class StreetRaceGameMode extends Canvas implements CommandListener {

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

	private boolean m_resumeFromDisc = false;
	private long m_prevTime;
	private boolean m_goToMenu = false;
	private boolean m_paused = true;
	private int m_milliseconds, m_seconds, m_minutes;
	private int m_oldMin;
	private boolean m_redrawInfoScreen;
	private boolean m_redrawSky;
	private boolean m_redrawRaceInfo;
	private boolean m_newHighscore;
	private int m_textFieldLineCnt                        = 0;
	private int m_textFieldTime;
	private boolean m_textInTextField                      = false;
	private int m_carTransferY;
	private int m_raceInfoTextTime;
	private int m_track;
	private int m_gameState;
	private int m_nextGameState;
	private boolean m_boostActivated;
	private int[] m_carX;
	private int[] m_carZ;
	private int[] m_carXSpeed;
	private int[] m_carAimXSpeed;
	private int[] m_carAngle;
	private int[] m_carZSpeed;
	private int[] m_carJumpSpeed;
	private int[] m_carJumpH;
	private int m_realLoadTime = 0;
	private int[] m_carOldNextPoint;
	private int[] m_carLap;
	private int[] m_carOldX;
	private int[] m_carOldZ;
	private int[] m_carMaxSpeed;
	private int m_carMaxBoostSpeed;
	private boolean[] m_carDraw;
	private int[] m_carType;
	private int m_oldSpeed;
	private int m_oldLap;
	private int m_loadingTime = 0;
	private int[] m_finalTime;
	private int m_rampAmount;
	private int m_playerAmount;
	private int[] m_character                  = new int[2];
	private int m_curPlayer;
	private int[] m_mapY;
	private int m_mapPoints;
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
	private Image m_numberImage;
	private Image m_horizontImage;

	private Image m_windowImage;
	private Image m_playerCarImage                              = null;
	private Image m_carShadowImage                              = null;
	private Image m_carSpeedBarImage                            = null;
	private Image m_mapMarkerImage                              = null;
	private Image m_dustImage                                   = null;
	private Image m_opponentCarImage                            = null;
	private Image m_neutralCarImage                             = null;
	private Image m_countdownImage                              = null;
	private Image m_treeImage                                   = null;
	private Image m_grassImage                                  = null;
	private Image m_taxiImage                                   = null;
	private Image m_lightImage                                  = null;
	private Image m_boostImage;
	private int[] m_rainDropX;
	private int[] m_rainDropY;
	private int[] m_rainDropZ;
	private int[] m_taxiX;
	private int m_raceStateTime;
	private boolean m_isRaining;
	private boolean m_stopTaxi;
	private int[] m_trackAngle;
	private int[] m_trackItem;
	private int[] m_dustX;
	private int[] m_dustY;
	private int[] m_dustTime;
	private int m_curDustNum;
	private int m_boostDirection;
	private int m_changingHeight;
	private int m_raceState;
	private boolean m_keyLeft;
	private boolean m_keyRight;
	private boolean m_keyDown;
	private int m_maxGroundY;
	private int m_roadLength;
	private int m_topClipH;
	private Random m_random;
	private Command m_back;
	private boolean m_hasMoreResults;
	private GameMIDlet m_midlet;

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
		// Order matters: the first addTrackItems fills slots, and the later addTrackItemsIfFree
		// calls only use slots that are still empty. Ramps come last and count from m_rampAmount
		// reset to 0.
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
		addTrackItemsIfFree(10, m_roadLength, 25, 103);
		addTrackItemsIfFree(20, m_roadLength, 25, 100);
		addTrackItemsIfFree(30, m_roadLength, 25, 101);
		addTrackItemsIfFree(40, m_roadLength, 25, 102);
		for(int i = 50; i < m_roadLength; i+= 100)
			addRamp(i, 4);

		for(int k1 = 70; k1 < m_roadLength; k1 += 70)
			addRamp(k1, 3);
	}

	public void loadMap() {

		for(int i = 0; i < m_mapPoints; i++)
		{
			// The last point wraps to road index 0, so the profile ends where it starts. Needs
			// m_mapPoints of at least 2 to avoid dividing by zero.
			int curPoint = (i * m_roadLength / (m_mapPoints - 1)) % m_roadLength;
			if(i == 0)
				m_mapY[i] = 0;
			else
				m_mapY[i] = m_mapY[i - 1] + sin2(m_trackAngle[curPoint]);
		}

		// spread the end-to-start offset over all points so the map closes
		int mapYPerPoint = m_mapY[m_mapPoints - 1] - m_mapY[0];
		// Removes the linear drift so the last point equals the first. With 5 points and a last
		// value of 40, the points lose 0, 10, 20, 30 and 40.
		for(int j = 0; j < m_mapPoints; j++)
			m_mapY[j] = m_mapY[j] - (j * mapYPerPoint) / (m_mapPoints - 1);

		// Starting at 0 is enough because m_mapY[0] is 0 after the drift correction.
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

	public void loadTrack()
	{
		switch(m_track) {
			case 1  : loadTrackOne();           break;
			case 2  : loadTrackTwo();           break;
			default   : break;
		}
		loadMap();
		// Random scenery only goes into empty slots (0). Track 1 gets item 9 with a 1 in 8 chance;
		// otherwise item 3 appears with a 1 in (30 * m_track) chance.
		for(int i = 0; i < m_roadLength; i++)
			if( m_trackItem[i] == 0)
			{
				if(m_track == 1 && rand(8) == 0)
					m_trackItem[i] = 9;
				else if(rand(m_track * 30) == 0)
					m_trackItem[i] = 3;
			}

		// Set after all filling so slot 0 always holds 8, whatever was placed there.
		m_trackItem[0] = 8;
	}

	public int rand(int amountMax)
	{
		int val;
		// Retries until the value is non-negative, because nextInt() % n is negative for negative
		// nextInt(). The result lies in 0..amountMax-1, and amountMax of 0 throws
		// ArithmeticException.
		for(val = -1; val < 0; val = m_random.nextInt() % amountMax);
		return val;
	}

	private void loadNewGame()
	{
		m_boostDirection = 1;
		m_stopTaxi = false;

		if(m_playerAmount == 1) {
			m_carType[1] = 1;
		} else {
			if(m_curPlayer == 1)
				m_carType[1] = 4;
			else
				m_carType[1] = 3;
		}

		m_carType[0] = 0;
		m_carType[2] = 2;
		m_carType[3] = 2;

		m_carZ[0] = 0;
		m_carZ[1] = 0;
		// Positions use a scale of 128 per road point. (600 - 28) << 7 = 73216 puts car 2 28
		// points before the end of the road.
		m_carZ[2] = (m_roadLength - 28) << 7;
		m_carZ[3] = (m_roadLength - 18) << 7;

		m_carX[0] = -8192;
		m_carX[1] = 8192;
		m_carX[2] = -8192;
		m_carX[3] = 8192;

		m_carMaxBoostSpeed = 30105;
		m_carMaxSpeed[0] = 17920;

		if(m_playerAmount == 2) {
			m_carMaxSpeed[1] = 17920;
		} else {
			m_carMaxSpeed[1] = 20480;
		}

		m_carMaxSpeed[2] = 6144;
		m_carMaxSpeed[3] = 9216;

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

	public void initGame(int loadingPhase)
	{
		// Set on every phase because loadNewGame in phase 0 and loadTrack in phase 60 both read
		// it.
		m_roadLength = 600;

		try {
			// Only phases 0, 20, 40, 60, 80 and 100 do work. Any exception ends the phase
			// silently, and the fields after the failing load stay unset.
			switch(loadingPhase)
			{
			case 0:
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
				// Not null-checked: the car image is reloaded each time because it depends on the
				// current player's character. m_curPlayer is 1-based.
				if(m_character[m_curPlayer - 1] == 0)
					m_playerCarImage = Image.createImage("/bluecar.png");
				else
					m_playerCarImage = Image.createImage("/redcar.png");

				if(m_carShadowImage == null)
					m_carShadowImage = Image.createImage("/car_shadow.png");

				// Depends on m_numberImage, which phase 40 loads, so phase 40 must run before
				// phase 60.
				m_topClipH = m_numberImage.getHeight() + m_mapH + 6;

				if(m_track == 1)
					m_horizontImage = Image.createImage("/background.png");
				else
					m_horizontImage = Image.createImage("/background2.png");

				m_maxGroundY = m_topClipH + m_horizontImage.getHeight();
				loadTrack();

				for(int i = 0; i < 16; i++)
				{
					m_rainDropX[i] = rand(16384);
					// Drops start below the top clip area. m_topClipH << 7 must stay under 20480
					// so that rand gets a positive bound.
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

				// m_curPlayer % 2 picks the other player's character: player 1 reads index 1 and
				// player 2 reads index 0.
				if( (m_character[m_curPlayer % 2] == 0))
					m_opponentCarImage = Image.createImage("/opponentblue.png");
				else
					m_opponentCarImage = Image.createImage("/opponentred.png");
				break;

			case 100:
				Sounds.stopAllSounds();
				Sounds.playGameMusic();
				showGetReadyText();
				break;

			default: break;
			}
		} catch(Exception e) {
			return;
		}
	}

	public void deinitRaceEndScreen()
	{
	}

	public void deinitGame() {
	}

	public void deinitOldGameState(int gameState)
	{
		if( gameState == STATE_RACE_END)
			deinitRaceEndScreen();
		else if( gameState == STATE_LOADING_GAME)
			deinitGame();
	}

	public void changeGameState(int gameState)
	{
		m_realLoadTime = 0;
		// Uses the old m_gameState before it is overwritten.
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
			Display.getDisplay(m_midlet).setCurrent(this);
			setFullScreenMode(true);

			if(gameState == STATE_LOADING_GAME)
				MenuMode.getInstance().setCanContinueGame(true);

			m_gameState = 0;
			m_textInTextField = false;

			m_redrawInfoScreen = true;
			m_textFieldLineCnt = 0;
			m_nextGameState = gameState;
			m_loadingTime = 0;
		}
	}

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

		// 650 entries per ghost array, more than the 600 road points set in initGame.
		m_ghostRacerX = new int[650];
		m_ghostRacerZ = new int[650];
		m_ghostRacerTime = new int[650];
		m_ghostRacerH = new int[650];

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

	public static String replace(String a, String s, String s1)
	{
		int i;
		// Replaces only the first occurrence; if s is absent, a is returned unchanged.
		if((i = a.indexOf(s)) < 0)
			return a;
		return a.substring(0, i) + s1 + a.substring(i + s.length());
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

	public String getTimeText( int a)
	{
		// abs keeps each part non-negative for negative input. 125340 ms gives 2, "05" and "34"
		// (hundredths).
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

	public String getTimeDifferenceText( int a)
	{
		// Only the magnitude is shown; the sign is dropped.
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

	public String getTimeDifferenceText2( int a)
	{

		boolean flag = true;
		int i;
		// The sign picks the text: 37 for zero or positive, 36 for negative.
		if(a < 0)
		{
			i = -a;
			flag = false;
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

		if(flag)
			return Local.getText(37, as);
		else
			return Local.getText(36, as);
	}

	public void initRaceEndScreen()
	{
		MenuMode.getInstance().setCanContinueGame(false);
		String as[] = new String[2];
		if(m_playerAmount == 1)
		{
			// Single player: the difference between slot 1 and slot 0. Positive means slot 0 is
			// the lower time.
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

		createTextField(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM), 124, 80);
		for(int j = 0; j < as.length; j++)
		{
			addTextToTextField(as[j], 4);
		}
		Sounds.stopAllSounds();

		// Two-player races always play the win sound. In single player a higher time in slot 0
		// loses.
		if(m_playerAmount != 2 && m_finalTime[0] > m_finalTime[1])
			Sounds.playLose();
		else
			Sounds.playWin();
	}

	private void storeScore(int score)
	{
		// A lower score ranks higher: it is a new highscore when below the current first entry of
		// this track.
		m_newHighscore = score < m_midlet.m_hallOfFame.getScore(m_track - 1, 0);
		Calendar calendar = Calendar.getInstance();
		int i = calendar.get(Calendar.DAY_OF_MONTH);
		int j = calendar.get(Calendar.MONTH)+1;
		int k = calendar.get(Calendar.YEAR);

		// Builds the date as DDMMYYYY with zero-padded day and month.
		String s = (i<10?"0":"") + Integer.toString(i);
		String s1 = (j<10?"0":"") + Integer.toString(j);
		String s2 = Integer.toString(k);

		String s3 = s+s1+s2;

		m_midlet.m_hallOfFame.insertScore(m_track-1, s3, score);
		// A failed store is ignored; the inserted score stays in memory only.
		try {
			m_midlet.m_hallOfFame.store();
		} catch(Exception ex) {}

	}

	private String getDate( String dateFormat )
	{
		Calendar calendar = Calendar.getInstance();
		int i = calendar.get(Calendar.DAY_OF_MONTH);
		int j = calendar.get(Calendar.MONTH)+1;
		int k = calendar.get(Calendar.YEAR);

		String s = (i<10?"0":"") + Integer.toString(i);
		String s1 = (j<10?"0":"") + Integer.toString(j);
		String s2 = Integer.toString(k);

		String result = new String(dateFormat);
		int p;

		if( (p = result.indexOf("DD")) != -1)
		{
			result = Local.replace(result, "DD", s);
		}

		if( (p = result.indexOf("MM")) != -1)
		{
			result = Local.replace(result, "MM", s1);
		}

		if( (p = result.indexOf("YYYY")) != -1)
		{
			result = Local.replace(result, "YYYY", s2);
		}

		return result;
	}

	public String getFormattedScore(int score)
	{
		String format = new String("mm:ss.ff");

		// 125340 ms gives "02:05.34". Minutes above 99 produce more than two digits.
		int mins = score / 60000;
		int secs = (score - (mins*60000)) / 1000;
		int centSecs = (score - (mins*60000) - (secs*1000)) / 10;

		String sMin = String.valueOf(mins);
		if(mins < 10) sMin = "0"+ sMin;

		String sSec = String.valueOf(secs);
		if(secs < 10) sSec = "0"+ sSec;

		String sCSec = String.valueOf(centSecs);
		if(centSecs < 10) sCSec = "0"+ sCSec;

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

}
