/*
 * Drives the blackjack screen as a small state machine kept in static fields. The constructor
 * builds the dealer, player and secondary hands, loads the player's balance and enters state 1.
 * update, run on each paint, shows the banner in state 1 and then moves to 3, builds the table in
 * 3 and moves to 4, then in 4 draws the banner and passes the frame to the table. State 8 is the
 * screen for a player with fewer than 5 chips. handleKey forwards keys to the table in state 4,
 * and any key in state 8 makes the midlet set up its controller again.
 */
package com.nokia.mid.appl.casino.blackjack;

import com.nokia.mid.appl.casino.Messages;
import com.nokia.mid.appl.casino.common.CasinoMIDlet;
import com.nokia.mid.appl.casino.common.GameUtil;
import com.nokia.mid.appl.casino.common.SettingsStore;

import javax.microedition.lcdui.Font;

public final class BlackjackController {
	static short state = -1;
	public static BlackjackTable2 table = null;
	private static String lastText;
	private static String pendingText;
	private static int textTimer;
	private static int textX = 0;
	private static int holdTimer = 0;
	private static int scrollDelay = 0;
	public static BlackjackGame dealer = null;
	public static BlackjackGame player = null;
	public static BlackjackGame secondary = null;

	public BlackjackController() {
		BlackjackRenderer.getImageHeight(5);
		BlackjackRenderer.getImageWidth(5);

		dealer = new BlackjackGame();
		dealer.setPosition(10, 0);
		dealer.isDealer = true;
		dealer.isSettled = true;
		player = new BlackjackGame();
		Messages.get(144);
		player.setPosition(10, 170);
		secondary = new BlackjackGame();
		Messages.get(144);
		secondary.isSettled = true;
		secondary.setPosition(10, 85);
		table = null;
		textTimer = 0;

		try {
			// Settings keys 254 and 253 hold credits and chips; if reading either one throws, both
			// fall back to 1 credit and 100 chips.
			player.credits = SettingsStore.getValue((short) 254);
			player.chips = SettingsStore.getValue((short) 253);
		} catch (Exception e) {
			player.credits = 1;
			player.chips = 100;
		}

		// The secondary hand starts with the player's position values and balance.
		secondary.xDouble = player.xDouble;
		secondary.yDouble = player.yDouble;
		secondary.chips = player.chips;
		secondary.credits = player.credits;
		setState((short) 1);
	}

	public static void setState(short newState) {
		state = newState;
	}

	/**
	 * Draws the banner strip and the text, scrolling the text by 8 px a call when it is wider than
	 * 225 px, and returns whether the caller may move on. When message 167 is "1" the text starts
	 * at -length*5 and moves right; otherwise it starts at 96 and moves left, wrapping back to 96
	 * once textX <= -width-10 (for a 300 px text, at -310).
	 */
	private static boolean scrollText(String text) {
		int width = 0;

		// Reset if timer expired
		if (textTimer < 0) {
			textTimer = 0;
			text = "";
			lastText = "";
		}

		textTimer--;

		if (text == null) {
			BlackjackRenderer.drawImage(0, 0, 6, 20);
			return true;
		} else {
			try {
				Font font = null;
				font = Font.getFont(0, 0, 8);
				width = font.stringWidth(text);
			} catch (Exception e) {
				;
			}

			// A new string restarts the scroll from its starting edge.
			if (!text.equals(lastText)) {
				lastText = text;
				if (Messages.get(167).equals("1")) {
					textX = -text.length() * 5;
				} else {
					textX = 96;
				}
			}

			boolean textFits = width <= 225;
			if (!textFits) {
				if (Messages.get(167).equals("1")) {
					textX += 8;
				} else {
					textX -= 8;
				}

				if (textX <= -width - 10) {
					textX = 96;
				} else if (textX >= GameUtil.width) {
					textX = -text.length() * 5;
				}
			} else {
				textX = 0;
			}

			BlackjackRenderer.graphics.setFont(Font.getFont(0, 0, 8));
			BlackjackRenderer.graphics.setColor(255, 255, 255);
			BlackjackRenderer.drawImage(0, 0, 6, 20);
			// For as long as scrollDelay is positive, the text is not drawn and the method returns
			// true.
			if (scrollDelay <= 0) {
				BlackjackRenderer.graphics.drawString(text, textX + 3,
						8 + GameUtil.offset, 20);
				scrollDelay = 0;
				// A positive holdTimer counts down one step per drawn call and keeps the caller
				// waiting by returning false.
				if (holdTimer-- <= 0) {
					holdTimer = 0;
					return true;
				} else {
					return false;
				}
			} else {
				scrollDelay--;
				return true;
			}
		}
	}

	public static void setScrollDelay(int delay) {
		scrollDelay = delay;
	}

	public static void showText(String text) {
		pendingText = text;
		textTimer = 12;
	}

	private static boolean updateText() {
		BlackjackRenderer.drawBackground();
		BlackjackRenderer.resetClip();
		return scrollText(pendingText);
	}

	public static void update() {
		try {
			if (state == 1) {
				// The balance is checked before the banner, so a player with fewer than 5 chips
				// goes straight to the state 8 screen.
				if (player.chips < 5) {
					setState((short) 8);
					return;
				}

				if (updateText()) {
					setState((short) 3);
				}

				return;
			}

			if (state == 3) {
				// Runs once: it builds the table from the three hands, queues message 141 and
				// moves on to state 4.
				table = new BlackjackTable2(player, dealer, secondary);
				showText(Messages.get(141));
				setState((short) 4);
				return;
			} else if (state == 4) {
				updateText();
				table.update();
				return;
			} else if (state == 8) {
				showText(Messages.get(58));
				BlackjackRenderer.drawBackground();
				BlackjackRenderer.resetClip();
				BlackjackRenderer.drawShadowText(Messages.get(91), 5, 50);
				BlackjackRenderer.drawShadowText(Messages.get(82), 5, 70);
				Font font = Font.getFont(0, 0, 16);
				String label = Messages.get(5);
				BlackjackRenderer.drawShadowText(label,
						BlackjackRenderer.centerX(label, font, 0,
								GameUtil.width), 135);
				return;
			}
		} catch (Exception e) {
			;
		}
	}

	protected static void handleKey(int key) {
		// Key -7 resets the controller through the midlet before the key is handled by state.
		if (key == -7) {
			CasinoMIDlet.resetController();
		}

		if (state == 0) {
			;
		} else if (state == 2) {
			;
		} else if (state == 4) {
			table.handleKey(key);
		}

		// State is read again after the table has handled the key, so a change to 8 made during
		// that call also triggers initController.
		if (state == 8) {
			BlackjackTable.midlet.initController();
		}

	}
}
