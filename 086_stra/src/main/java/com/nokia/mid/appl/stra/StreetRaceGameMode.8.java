package com.nokia.mid.appl.stra;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * The game class.
 */
public class StreetRaceGameMode extends Canvas implements CommandListener
{

	/** runtime variables */

	private long m_prevTime;
	private int m_delta; // time since the last execute
	private int m_absoluteTime;

	private boolean m_goToMenu = false;


	private boolean m_paused = true;
	private int m_seconds; // running time - seconds
	private int m_minutes; // running time - minutes
	private int m_oldSec;
	private int m_oldMin;

	private boolean m_redrawInfoScreen;
	private boolean m_redrawRaceInfo;
	
	private int m_carTransferY;

	private int m_raceInfoTextTime; // How long to show the race info text

	private int m_oneSecondLoop = 0;

	/** State variables */
	private int m_gameState;
	private int m_nextGameState; // Which state to go to AFTER loading

	/** Runtime variables for cars */

	private int [] m_carZ;
	private int [] m_carAngle;
	private int [] m_carZSpeed;
	private int [] m_carJumpH;

	private int [] m_carLap;
	private int m_carMaxBoostSpeed;
	private int [] m_carSlide;

	private boolean [] m_carDraw;

	private int [] m_carType;

	private int m_oldSpeed;

	private int m_loadingTime = 0;
	private int [] m_finalTime; // final time for each car

	private int m_boostAmount; // 0...5000 -- full boost = 5000
	private int m_playerAmount; // How many will play, 1 or 2

	private int m_character[] = new int [2];

	private int m_curPlayer; // Which player is curretly driving

	private int [] m_mapY; // the height points of the game map

	private int m_mapPoints;
	// Map size
	private int m_mapW;
	private int m_mapH;

	/** Graphics */
	private Image m_bgImage = null;
	private Image m_characterImage = null;

	private Image m_numberImage;
	private Image m_playerCarImage = null;
	private Image m_carShadowImage = null;
	private Image m_carSpeedBarImage = null;
	private Image m_mapMarkerImage = null;

	private Image m_countdownImage = null;
	private Image m_boostImage;

	private int m_raceStateTime;

	private boolean m_isRaining;

	// Track stack system
	private int [] m_imageZ;
	private int [] m_imageX1, m_imageX2, m_imageX3, m_imageX4;
	private int [] m_imageY1, m_imageY2;
	private int [] m_imageType;
	private int [] m_imageH1, m_imageH2;

	private int m_slideCount = 0; // Actual slide amount is one more

	private int m_scrW = 128;
	private int m_scrH = 160;

	private int m_raceState;

	private int m_roadLength;

	private List m_menuList [];

	private GameMIDlet m_midlet;

	public void drawOwnCar (Graphics g)
	{
		int carYSize;
		int carXSize = m_playerCarImage.getWidth () / 7; // 7 frames in one row
		int frame;
		int carX = (128 - carXSize) / 2;

		carYSize = m_playerCarImage.getHeight ();
		final int playerY = 160 - (9 * carYSize) / 10 - m_carTransferY;
		// The jump height scales to a lift in pixels: a jump height of 1500 raises the car by 16
		// pixels. The shadow above is not lifted, so it stays on the road.
		final int jumpOfs = (16 * m_carJumpH[0]) / 1500;

		g.setClip (0, 0, 128, 160);
		g.drawImage (m_carShadowImage, carX, playerY + (2 * carYSize) / 3, 20);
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
		// The car image is a strip of 7 frames; shifting it left by frame * carXSize under the
		// clip shows only the chosen frame. For example, frame 3 of a 168-pixel strip is drawn at
		// carX - 72.
		g.drawImage (m_playerCarImage, carX - frame * carXSize, playerY
				- jumpOfs, 20);
		drawDust (g, carX + carXSize / 2, 160 - jumpOfs, carXSize
				* (2 - frame) / 8);
		return;
	}

	public void drawSpeedBar (Graphics g)
	{
		int carBarXSize = m_carSpeedBarImage.getWidth ();
		int carBarYSize = m_carSpeedBarImage.getHeight ();
		// The scale uses the bar width plus 2, so top speed can give more than the bar width; the
		// clamp below caps it. m_carMaxBoostSpeed must not be zero.
		int carSpeedX = ((carBarXSize + 2) * m_carZSpeed[0]) / m_carMaxBoostSpeed;
		int carBarX = 128 - 2 - carBarXSize;
		int carBarY = m_mapH + 4;

		if (carSpeedX > carBarXSize)
			carSpeedX = carBarXSize; // Fix rounding err

		abs (carSpeedX - m_oldSpeed);
		
		g.setClip (0, 0, 128, 160);
		
		// The clip grows from the right end of the bar, so only the part for the current speed is
		// shown.
		g.clipRect(carBarX + carBarXSize - carSpeedX, carBarY, carSpeedX, carBarYSize);

		g.drawImage (m_carSpeedBarImage, carBarX, carBarY, 20);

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
			// This drifts the number by about 10 pixels in each second. At 1500 ms: 500 * 160 /
			// 1000 / 16 = 5, minus 5 gives 0, so it is centred mid-second.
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
		// A car type of 4 marks an empty slot. Setting found here skips the search, and the marker
		// is not drawn below.
		boolean opponentFound = m_carType[1] == 4;

		g.setClip (0, 0, 128, 160);
		for (int i = 1; i < m_mapPoints; i++)
		{
			// Needs at least two map points, or this divides by zero. Car positions use the lap
			// count times the road length plus m_carZ >> 7, on the same scale as pointZ.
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
		// m_curPlayer is 1-based here. m_curPlayer - 1 picks the driver, and m_curPlayer % 2 picks
		// the other entry (1 gives 1, 2 gives 0).
		if (m_character[m_curPlayer - 1] == 0)
			frame = 0;
		else
			frame = 1;

		g.clipRect (playerX, playerY, markerXSize, markerYSize);
		g.drawImage (m_mapMarkerImage, playerX - frame * markerXSize, playerY, 20);
		g.setClip (0, 0, 128, 160);

		if (m_carType[1] != 4)
		{
			int opponentFrame;
			// Frame 2 marks the other human player. Frames 0 and 1 follow the character.
			if (m_playerAmount == 2)
				opponentFrame = 2;
			else if (m_character[m_curPlayer % 2] == 0)
				opponentFrame = 0;
			else
				opponentFrame = 1;

			g.clipRect (opponentX, opponentY, markerXSize, markerYSize);
			g.drawImage (m_mapMarkerImage, opponentX - opponentFrame * markerXSize, opponentY, 20);
		}

		// Start and finish ticks
		g.fillRect (mapX, mapY + m_mapY[0] - 1, 1, 3);
		g.fillRect (mapX + m_mapW, mapY + m_mapY[m_mapPoints - 1] - 1, 1, 3);
	}

	public void drawBoostInfo (Graphics g)
	{
		int boostXSize = getBoostImageXSize (0);
		int boostYSize = getBoostImageYSize (0);
		// The fill is a share of the image height: 2500 of 5000 on a 40-pixel gauge fills 20
		// pixels, counted up from the bottom.
		int boostFill = m_boostAmount * boostYSize / 5000;
		int boostX = (128 - boostXSize) / 2;
		int boostY = 2;

		// Empty part
		g.setClip (0, 0, 128, 160);
		g.clipRect (boostX, boostY, boostXSize, boostYSize - boostFill);
		g.drawImage (m_boostImage, boostX, boostY, 20);

		// Filled part
		g.setClip (0, 0, 128, 160);
		g.clipRect (boostX, boostY + boostYSize - boostFill, boostXSize, boostFill);
		// The right half of the boost image is the filled look. The left half, drawn above, is the
		// empty look.
		g.drawImage (m_boostImage, boostX - boostXSize, boostY, 20);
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
		// The text is shown only while m_oneSecondLoop is under 500, so it blinks as that counter
		// cycles.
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
		
		// Only one minute digit fits, so anything past 9:59 is shown as 9:59.
		if(minutes > 9) {
			minutes = 9;
			seconds = 59;
		}
		
		time[3] = seconds % 10;
		time[2] = seconds / 10;
		time[1] = 10;
		time[0] = minutes;

		int i;

		// Glyphs are drawn right to left: second units, second tens, the colon (glyph 10), then
		// minutes. With 9-pixel glyphs, x goes 24, 15, 6, 0. The last step is 2/3 of a glyph, so
		// the minute digit sits close to the colon.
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
			// Fills the cell first so the previous digit is cleared before the new one is drawn.
			g.fillRect (timeX, timeY, fontXSize, fontYSize);
			
			if (i != 2)
				g.drawImage (m_numberImage, timeX - time[3 - i] * fontXSize, timeY, 20);
			else
				g.drawImage (m_numberImage, 2 + timeX - time[3 - i] * fontXSize, timeY, 20);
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
		g.drawString (str, x, y, 20);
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

		// A string too wide switches g to the small bold font, and g keeps that font afterwards.
		// If the string still does not fit, nothing is drawn.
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
			g.drawString (str, x + 1, y, 20);
			setTextColor (g, color);
			g.drawString (str, x, y, 20);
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
					y, 20);
		} else
		{
			// The lower final time wins. A tie goes to player 1.
			if (m_finalTime[0] <= m_finalTime[1])
			{
				g.clipRect (x, y, getCharacterXSize (m_character[0]),
						defaultFontH);
				g.drawImage (m_characterImage, x
						- getCharacterOfs (m_character[0]), y, 20);
			} else
			{
				g.clipRect (x, y, getCharacterXSize (m_character[1]),
						defaultFontH);
				g.drawImage (m_characterImage, x
						- getCharacterOfs (m_character[1]), y, 20);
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
		// m_loadingTime is a percentage: 50 fills 38 of the 76 pixels. The outline is two pixels
		// larger to frame the fill.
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
		g.drawImage (m_bgImage, (128 - m_bgImage.getWidth ()) / 2, 20, 20);
	}

	/**
	 * c is always padded to two digits, and b only when a is shown: (0, 5, 7) gives "5:07", and
	 * (1, 5, 7) gives "1:05:07".
	 */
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

		// A plain loading screen for any next state other than the race. The pre-race screen below
		// also stops all sounds.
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

		// Flipping the character strip brings character 1's frame to the left edge, so it needs no
		// offset.
		if (m_character[0] == 1)
		{
			DirectUtils.getDirectGraphics (g).drawImage (m_characterImage,
					winnerX, winnerY, 20, DirectGraphics.FLIP_HORIZONTAL);
		} else
		{
			g.drawImage (m_characterImage, winnerX, winnerY, 20);
		}

		// Auto-calculate loser X position
		wlX = 128 - winnerX - getCharacterXSize (m_character[1]);

		g.setClip (0, 0, 128, 160);
		g.clipRect (wlX, winnerY, getCharacterXSize (m_character[1]),
				winnerYSize);

		if (m_character[1] == 0)
		{
			int loserX;
			// When flipped, character 0 sits past character 1's 48-pixel frame, hence the shift.
			loserX = wlX - getCharacterXSize (1);
			DirectUtils.getDirectGraphics (g).drawImage (m_characterImage,
					loserX, winnerY, 20, DirectGraphics.FLIP_HORIZONTAL);
		} else
		{
			g.drawImage (m_characterImage,
					wlX - getCharacterOfs (m_character[1]), winnerY, 20);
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
		// States 2 and 5 draw nothing here.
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
		case 4:
		{
			drawMenu (0);
			break;
		}
		case 6:
		{
			drawMenu (2);
			break;
		}
		case 7:
		{
			drawMenu (3);
			break;
		}
		case 8:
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

	/**
	 * In the character strip, character 1 starts right after the 43-pixel frame of character 0.
	 */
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
				// The game time step comes from the wall clock. m_prevTime must be updated right
				// after, or the same span would be counted again.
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
			Thread.yield ();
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
		if (m_gameState == 0 || m_gameState == 1)
		{
			if (!m_paused)
			{
				pauseMode ();
				m_goToMenu = true;
			}
		}
	}

}
