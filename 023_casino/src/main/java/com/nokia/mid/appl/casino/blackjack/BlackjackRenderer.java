/*
 * Adds blackjack drawing to GraphicsAssets: the insurance icon loaded in the constructor, a
 * blinking indicator whose phase is kept in static fields, the balance panel for a hand, and a
 * helper for horizontal centering.
 */
package com.nokia.mid.appl.casino.blackjack;

import com.nokia.mid.appl.casino.Messages;
import com.nokia.mid.appl.casino.common.GameUtil;
import com.nokia.mid.appl.casino.common.GraphicsAssets;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Blackjack-specific renderer that extends GraphicsAssets with blackjack card
 * drawing and UI methods.
 */
public final class BlackjackRenderer extends GraphicsAssets {
	public static Image insuranceIcon;
	public static int blinkTimer;
	public static boolean blinkOn;

	public BlackjackRenderer() {
		String prefix = "/images/blackjack";
		blinkOn = true;
		blinkTimer = 0;

		try {
			// If loading fails, the stack trace is printed and construction goes on;
			// drawInsuranceIcon catches any exception that comes from an unusable icon.
			insuranceIcon = Image.createImage(prefix
					+ "/insurance_icon.png");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void drawBlink(int x, int y) {
		try {
			// Post-decrement: after a toggle the timer is reset to 6, and the next toggle comes on
			// the seventh call, so each phase of frame 41 lasts 7 calls.
			if (blinkTimer-- <= 0) {
				blinkOn = !blinkOn;
				blinkTimer = 6;
			}

			if (blinkOn) {
				drawFrameAt(x, y, 41, 0);
			} else {
				drawFrameAt(x, y, 41, 1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private static void drawInsuranceIcon(int x, int y) {
		try {
			graphics.setClip(x, y, insuranceIcon.getWidth(),
					insuranceIcon.getHeight());
			graphics.drawImage(insuranceIcon, x, y, 0);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Draws a 100x50 panel at curX+65, curY+11, showing the pot through message 20, a frame chosen
	 * by credits and phase, and the chip count. When roundCount is positive, it also shows the
	 * insurance icon and that count.
	 */
	public static void drawGamePanel(BlackjackGame game) {
		int x = game.curX;
		int y = game.curY;

		int offsetX = x + 65;
		int offsetY = y + 11;

		graphics.setClip(offsetX, offsetY, 100, 50);
		drawImage(offsetX, offsetY, 38, 0);
		graphics.setColor(255, 255, 255);
		graphics.setFont(GameUtil.smallFont);
		drawString(Messages.get(20, new String[] { "" + BlackjackTable2.pot }),
				offsetX + 45, offsetY + 11 + GameUtil.offset, 0);
		drawFrame(offsetX + 5, offsetY + 5, game.credits, game.phase, 0);
		drawNumbers("" + game.chips, offsetX + 42, offsetY + 29, true);

		if (game.roundCount > 0) {
			// Draw insurance icon
			graphics.setClip(0, 0, GameUtil.width, GameUtil.height);
			drawInsuranceIcon(offsetX + 84, offsetY + 26);

			// drawInsuranceIcon leaves its own small clip in place, so the full screen is restored
			// before the count is drawn.
			graphics.setClip(0, 0, GameUtil.width, GameUtil.height);
			drawNumbers("" + game.roundCount, offsetX + 96, offsetY + 29, true);
		}

	}

	/**
	 * Returns the x that centers text between left and right; for example, left 0, right 128 and a
	 * 40 px text give 0 + 88/2 = 44.
	 */
	public static int centerX(String text, Font font, int left, int right) {
		right -= left;
		right -= font.stringWidth(text);
		return left + right / 2;
	}
}
