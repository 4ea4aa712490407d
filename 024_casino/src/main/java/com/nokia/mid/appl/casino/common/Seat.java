/*
 * A numbered seat drawn at a position that glides toward a target through moveTowards. draw paints
 * the seat image on every call, and paints the name, number and optional detail text only while a
 * redraw is flagged. The redraw flag and the selection fields are static, so every seat shares
 * them.
 */
package com.nokia.mid.appl.casino.common;

import javax.microedition.lcdui.Font;

public class Seat {
	short index;
	String name;
	String displayNumber;
	int posX;
	int posY;
	public int bet;
	private String detail;
	public static int selectedNumber = 1;

	public static int defaultX = 0;
	public static int defaultY = 0;
	public static boolean hasHighlight = false;
	public static boolean hasTarget = false;
	public static int targetCount = 0;
	public static int targetIndex = -1;
	public static boolean initialized = false;
	private static int lastX = 0;
	private static int lastY = 0;
	private static boolean needsRedraw;

	public Seat(short index, String name) {
		this.index = index;
		this.displayNumber = "" + (short) (index + 1);
		this.name = name;
		posX = defaultX;
		posY = defaultY;
		needsRedraw = false;
		bet = 0;
		detail = null;
		initialized = false;
	}

	public Seat(short index, String name, int bet) {
		this.index = index;
		this.displayNumber = "" + (short) (index + 1);
		this.name = name;
		posX = defaultX;
		posY = defaultY;
		this.bet = 0;
		// The given amount appears only as detail text at the right of the seat.
		detail = "" + bet;
	}

	public boolean moveTowards(int x, int y) {
		if (posX != x || posY != y) {
			lastX = x;
			lastY = y;
			// Each call closes about half the gap through stepToward, so 0 to 10 takes 6, 9, 10.
			// True comes only on the call after the seat arrives.
			posX = GameUtil.stepToward(posX, x, 2);
			posY = GameUtil.stepToward(posY, y, 2);
			return false;
		}
		needsRedraw = true;
		return true;
	}

	public void draw() {
		CardGraphics.drawImageAt(posX, posY, 32, 0);
		if (needsRedraw) {
			CardGraphics.graphics.setFont(Font.getFont(Font.FACE_SYSTEM,
					Font.STYLE_PLAIN, Font.SIZE_SMALL));
			int tn = Integer.parseInt(displayNumber);
			// displayNumber, which is index + 1, is parsed back to compare with selectedNumber,
			// and the match picks the highlight colour.
			if (selectedNumber == tn) {
				CardGraphics.graphics.setColor(255, 255, 36);
			} else {
				CardGraphics.graphics.setColor(255, 255, 255);
			}
			
			CardGraphics.drawText(name, posX + 23, posY + 4 + 1, 0);
			CardGraphics.drawNumber(displayNumber, posX + 9, posY + 7, false);
			if (detail != null) {
				CardGraphics.drawNumber(detail, posX + 63, posY + 7, true);
			}

			needsRedraw = false;
		}
	}

	public static void resetSelection() {
		hasHighlight = false;
		hasTarget = false;
		targetIndex = -1;
		targetCount = 0;
	}

	public static void selectTarget(int num) {
		// Only the first pick after resetSelection counts. Numbers are 1-based and 0 is ignored,
		// so 3 with targetCount 5 stores index 2.
		if (targetIndex < 0 && num <= targetCount && num != 0) {
			targetIndex = num - 1;
		}
	}

	public static void setSelectedNumber(int num) {
		selectedNumber = num;
	}
	
	public static int getSelectedNumber() {
		return selectedNumber;
	}
}
