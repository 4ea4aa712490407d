package com.nokia.mid.appl.stra;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class StreetRaceGameMode extends Canvas implements CommandListener {

	private final static int TRACK_CITY = 1;
	private final static int TRACK_FJORD = 2;

	private int m_track;

	// Horizont
	private Image m_horizontImage;
	private int m_horizontX = 0;	
	private int m_horizontY = 106;
	private int m_topClipH;

	// Taxis
	private int m_taxiX[];

	// Pile / Barrier
	private int m_pileX[];
	private int m_pileY[];

	private int[] m_cumulativeDelta = new int[5];
	private Font m_textFieldFont;
	private int m_textFieldWidth;
	private int m_textFieldHeight;
	private int m_textFieldLineCnt = 0;
	private String[] m_textFieldLine = new String[100];
	private int[] m_textFieldLineColor = new int[100];
	private int m_textFieldVisibleLineCnt;
	private int m_maxGroundY, m_delta;

	private int m_currentIndex;

	private int m_absoluteTime;
	private int m_minutes;
	private int m_seconds;
	private int m_oldMin;
	private int m_oldSec;
	private int m_milliseconds;

	private int m_textFieldTime;

	private int m_textFieldScrollingTime;

	private boolean m_redrawSky;

	private boolean m_textInTextField = false;
	private int m_playerAmount;
	private int m_curPlayer;

	private Command m_back;

	private Command m_go;

	private Command m_ok;

	private static final int STATE_LOADING = 0;
	private static final int STATE_GAME = 1;
	private static final int STATE_GAME_OVER = 3;

	private int m_gameState;
	private int m_nextGameState;

	// Loading
	private int m_loadingTime = 0;
	private int m_realLoadTime = 0;

	private int m_raceState;
	private static final int RACE_INIT = 0;
	private static final int RACE_RUNNING = 1;
	private static final int RACE_GAME_OVER = 2;
	private static final int RACE_ABORTED = 3;

	private int m_raceStateTime;

	// raceinfo line
	private int m_raceInfoTextTime;

	// fps
	private int m_oneSecondLoop = 0;

	private int m_slideData[];

	private int[] m_dustTime;

	private boolean m_stopTaxi;

	private boolean m_isRaining;

	private int[] m_boostImageYSpeed;

	private int m_boostDirection;

	private int m_changingHeight;

	private int[] m_boostImageXSpeed;

	private int m_boostAmount;

	private boolean m_boostActivated;

	private int[] m_pileYSpeed;

	private int[] m_pileXSpeed;

	private boolean[] m_drawPile;

	// BoostImagePieces
	private boolean m_drawBoostImagePiece[];

	// BoostImagePieces Position
	private int[] m_boostImageX;

	private int[] m_boostImageY;

	private int m_taxiSpeed;

	private int[] m_carZSpeed;

	private int[] m_carType;

	private final static int PLAYER_PLAYER = 0, PLAYER_GHOST=3, PLAYER_NONE=4;
	
	public void updateDust(int time) {
		for (int i = 0; i < 3; i++) {
			// Decays 3 units per ms and stops at 0.
			m_dustTime[i] = m_dustTime[i] - (3 * time);
			if (m_dustTime[i] < 0)
				m_dustTime[i] = 0;
		}
	}

	public void updatePile(int time) {
		for (int i = 0; i < 3; i++) {
			if (m_drawPile[i]) {
				// Checked before moving, so a piece still moves on the frame it is hidden.
				if (m_pileYSpeed[i] < -700)
					m_drawPile[i] = false;

				// Fixed point: (128*time)>>4 is time*8 across and (160*time)>>4 is time*10 down,
				// scaled by speed>>12. For example, 40 ms at speed 4096 moves 320 units.
				m_pileX[i] = m_pileX[i] + ((((128 * (time)) >> 4) * m_pileXSpeed[i]) >> 12);
				m_pileY[i] = m_pileY[i] - ((((160 * (time)) >> 4) * m_pileYSpeed[i]) >> 12);

				// Gravity of 4 speed units per ms; hidden once the speed falls below -700.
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

		// For example, 83456 ms gives 1:23:45; the last field is hundredths, zero-padded to two
		// digits.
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
		// Keeps the previous minute and second before they advance.
		m_oldMin = m_minutes;
		m_oldSec = m_seconds;
		m_milliseconds += delta;
		int diff = m_milliseconds / 1000;
		m_milliseconds -= diff * 1000;
		m_seconds += diff;
		diff = m_seconds / 60;
		m_seconds -= diff * 60;
		m_minutes += diff;
		// Saturates at 99:59; the milliseconds keep counting within the second.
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

		// Splits on newlines. Empty segments, including one after a trailing newline, become blank
		// lines; empty text adds nothing.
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
		// Greedy word wrap on spaces: a line grows until the next word would exceed the width. A
		// word wider than the field gets a line to itself.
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

		// Scrolls only when the lines overflow the field. For example, 5 lines scroll over 1000 +
		// 5*1000 = 6000 ms.
		if (m_textFieldVisibleLineCnt >= m_textFieldLineCnt) {
			m_textFieldScrollingTime = 0;
		} else
			m_textFieldScrollingTime = 1000 + 1000 * m_textFieldLineCnt;
	}

	public void drawTextField(Graphics g, int top, boolean scroll) {
		// Falls back to a one-line, 20 px field with a default text if createTextField was never
		// called.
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
			// Draws only lines that overlap the field.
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
			// Speed ramps by 1 per ms, clamped to 0..1000, so a full stop or start takes one
			// second.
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
				// Even lanes move right and odd lanes left, each faster by 6 per index. For
				// example, at speed 1000 with a 40 ms frame, lane 0 moves 640. Positions wrap
				// between -128*1024 and 128*1024.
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
		// Bounces between 0 and 500, reversing at each end.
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
			// Drains 1 unit per ms and turns the boost off when it runs out.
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
					// Ghost cars are positioned from the total race time in ms rather than from
					// the frame delta.
					updateGhostCar(m_minutes * 60000 + m_seconds * 1000 + m_milliseconds, i);
				}
			}
		}

		if (m_raceState != RACE_INIT) {
			updateTaxi(delta);
		}
		// Collisions run after all cars and taxis have moved this frame; ghosts never collide.
		for (int i = 0; i < 4; i++) {
			if ((m_carType[i] != PLAYER_NONE) && (m_carType[i] != PLAYER_GHOST))
				checkCarCollisions(delta, i);
		}
		updateDust(delta);
		if (m_raceState == RACE_RUNNING) {
			updateClock(delta);
		}
		
		// Four seconds of countdown before the clock starts running.
		if (m_raceState == RACE_INIT && m_raceStateTime > 4000)
		{
			m_raceState = RACE_RUNNING;
			m_raceStateTime = 0;
		}
		
		// Stops counting at 16000 so the value cannot grow without bound; the 4000 and 5000 checks
		// still hold.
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
			// Waits 5 s after the finish and for the player car to stop, then hands over to the
			// next player or ends the game.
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
		// Adds 5 to slot 0, 4 to slot 1, down to 1 to slot 4, so the slots start staggered instead
		// of all reading the same sum.
		for (int i = m_cumulativeDelta.length - 1; i >= 0; --i) {
			for (int y = i; y >= 0; --y) {
				m_cumulativeDelta[y]++;
			}
		}
		m_delta = 1;
	}

	/**
	 * Caps a frame at 200 ms, then keeps a 5-slot moving sum: every call adds the frame time to
	 * all slots, and the slot being read has collected the last 5 frames. For example, five 40 ms
	 * frames leave 200 in it, giving m_delta 40.
	 */
	void updateTimer(int time) {
		if ( time > 200 )
			time = 200;
		
		m_absoluteTime += time;
		int i, newDelta;
		
		for (i = 0; i < m_cumulativeDelta.length; ++i) {
			m_cumulativeDelta[i] += time;
		}
		
		// Read the slot, then zero it so it starts a new 5-frame window; the index rotates 0..4.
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
			// Advances loading one step per 500 ms of real time. updateLoading sees 0, 20, 40, 60,
			// 80 and 100 in turn, so the check for 80 runs exactly once.
			if(m_realLoadTime > 500)
			{
				updateLoading(m_loadingTime);
				m_loadingTime += 20;
				m_realLoadTime = 0;
			}
			// Reached after the step at 100, when m_loadingTime is 120; it is clamped back before
			// switching state.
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
			// The clip is reset first because clipRect only narrows the current clip.
			g.setClip(0, 0, 128, 160);
			g.clipRect(0, m_maxGroundY - h, 128, clipH);
			// Starts one image width left of m_horizontX and tiles rightwards, so the 128 px width
			// is covered for any offset.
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
			// Fills one-pixel columns of a triangle centred on (y+y2)/2; its height shrinks to 0
			// at x3. w must not be zero.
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
			// Mirror of drawTriangleRight: zero height at x, full height at x3.
			int ly = (y + y2) / 2 - (offX) * h / w / 2;
			int yh = (y + y2) / 2 + (offX) * h / w / 2 - ly;
			g.fillRect(lx, ly, 1, yh);
		}
	}

	public void drawPolygon(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
		// Splits the quad along the 1-3 diagonal, so the vertices must be given in order around
		// the edge.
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
		
		// Each slot holds 15 ints at pos*15; the fourth point has no z, and index 11 is the filled
		// flag as 1 or 0.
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
			// Stays within 0..255 only for border up to 64; for example, border 64 gives 255, and
			// Fjord scales that to 153.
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
		// Fjord dims to 60% first; side 0 is a further 90%. For example, border 200 gives 120,
		// then 108.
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

}
