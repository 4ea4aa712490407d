/*
 * Renders one date screen whose layout is picked by a mode number fixed at construction, showing a
 * primary and a secondary DateValue taken from a given state. paint lazily loads and caches
 * background images, then draws text blocks whose positions depend on the mode. In modes 5 and 6,
 * keyPressed moves both dates together, by one day or to the next month start, and repaints. Mode
 * 6 draws a horizontal strip with one pixel column per day; drawDayLine draws its bars and
 * drawFigure its month figures, and drawFigure shares the side field with paint during a repaint.
 */
package com.nokia.mid.appl.luca;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CalendarCanvas
		extends Canvas {
	/**
	 * Layout selector; only modes 5 and 6 react to keys.
	 */
	private int mode;
	private DateValue primaryState;
	private DateValue secondaryState;
	private int side;
	/**
	 * Indexed [len][side][kind]: len is 0 for months shorter than 30 days, side alternates per
	 * month, and kind is 0 for month 1, 2 for the year's last month and 1 otherwise; loaded on the
	 * first mode 6 paint.
	 */
	private Image[][][] figures = null;
	/**
	 * Side (0 or 1) given to the first secondary month start at or right of the centre; it is
	 * toggled whenever the view crosses a secondary month start, so each month keeps its side
	 * while scrolling.
	 */
	private int flip = 0;
	/**
	 * Read only in mode 2, so it must be assigned before such a canvas is painted.
	 */
	public DateValue partnerState;
	/**
	 * Cached images; mainImage is cleared in mode 5 when the secondary year changes, so the year
	 * image is reloaded.
	 */
	private Image mainImage = null, borderImage = null, cornerImage = null;
	/**
	 * Despite its name, smallFont is the medium system font.
	 */
	public static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM),
			largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);

	public CalendarCanvas(String title, int _mode, DateValue s) {
		super();
		mode = _mode;
		setState(s);
	}

	public void setState(DateValue s) {
		// keyPressed advances both dates in step, so they must describe the same day.
		primaryState = s.getPrimary();
		secondaryState = s.getSecondary();
	}

	public void keyPressed(int keyCode) {
		// Stepping stays within primary years 1901 to 2099: once the primary year is 2099 no
		// forward step happens, and at 1901 no backward step happens.
		if (mode == 5) {
			int prevSec = secondaryState.year;
			if (getGameAction(keyCode) == Canvas.RIGHT) {
				if (primaryState.year >= 2099) {
					return;
				} else {
					primaryState.nextDay();
					secondaryState.nextDay();
				}
			} else
				if (getGameAction(keyCode) == Canvas.LEFT) {
				if (primaryState.year <= 1901) {
					return;
				} else {
					primaryState.previousDay();
					secondaryState.previousDay();
				}
			}
			// The year background depends only on the secondary year, so it is dropped only when
			// that year changes.
			if (prevSec != secondaryState.year) {
				mainImage = null;
			}
			repaint();
		} else
			if (mode == 6) {
			if (getGameAction(keyCode) == Canvas.RIGHT) {
				if (primaryState.year >= 2099) {
					return;
				}
				// The centre's month start is about to move left of centre, where the left-hand
				// walk in paint begins with side 1 - flip; toggling flip keeps that month's figure
				// on the same side.
				if (secondaryState.day == 1) {
					flip = 1 - flip;
				}
				// jump to the next first day of a month in either calendar
				do {
					primaryState.nextDay();
					secondaryState.nextDay();
				} while (primaryState.day != 1 && secondaryState.day != 1);
				repaint();
				return;
			}
			if (getGameAction(keyCode) == Canvas.LEFT) {
				if (primaryState.year <= 1901) {
					return;
				} else {
					do {
						primaryState.previousDay();
						secondaryState.previousDay();
					} while (primaryState.day != 1 && secondaryState.day != 1);
				}
				// A secondary month start now at the centre was previously the first one met by
				// the left-hand walk, with side 1 - flip; it is now drawn first by the right-hand
				// walk, so flip is toggled to keep its side.
				if (secondaryState.day == 1) {
					flip = 1 - flip;
				}
				repaint();
			}
		}
	}

	public void paint(Graphics g) {
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, getWidth(), getHeight());
		int w = getWidth(),
				h = getHeight(),
				cx = w / 2,
				cy = getHeight() / 2;
		// A missing image raises IOException, which is swallowed, so the text is still drawn over
		// a plain white screen.
		try {
			if (mode == 3) {
				// A negative index means no festival; mainImage then stays null and no background
				// is drawn.
				int festival = secondaryState.festivalIndex();
				if ((mainImage == null) && (festival >= 0)) {
					mainImage = Image.createImage("/festival" + festival + ".png");
				}
				if (mainImage != null) {
					g.drawImage(mainImage, 0, 0, 0);
				}
			} else
				if (mode == 4) {
				if (mainImage == null) {
					mainImage = Image.createImage("/solar.png");
				}
				g.drawImage(mainImage, 0, 0, 0);
			} else
				if (mode != 6) {
				if (mainImage == null) {
					// Picks one of twelve images cycling with the secondary year, e.g. year 2000
					// gives 1996 % 12 = 4, so "/year4.png".
					mainImage = Image.createImage("/year" + (secondaryState.year - 4) % 12 + ".png");
				}
				g.drawImage(mainImage, (w - mainImage.getWidth()) / 2, cy - mainImage.getHeight() / 2, 0);
			}
			if (mode == 5) {
				if (borderImage == null) {
					borderImage = Image.createImage("/border.png");
				}
				g.drawImage(borderImage, 0, 0, 0);
			}
			if ((mode == 5) || (mode == 3) || (mode == 4)) {
				if (cornerImage == null) {
					cornerImage = Image.createImage("/border2.png");
				}
				// Drawn from its top-left at (w - width, h - height), so its bottom-right corner
				// meets the screen's.
				g.drawImage(cornerImage, (w - cornerImage.getWidth()), (h - cornerImage.getHeight()), 0);
			}
		} catch (IOException err) {
		}
		g.setColor(0x000000);
		int lPos, ty;
		String baseInfo = StringTable.format(8, new String[] {
		DateValue.monthName(secondaryState.year, secondaryState.month), DateValue.
				nameOf(secondaryState.day)});
		String secondaryInfo = StringTable.format(9, new String[] {
		DateValue.yearName(secondaryState.year), DateValue.monthName(secondaryState.year,
		secondaryState.month), DateValue.nameOf(secondaryState.day)});
		// Modes 0 and 1 show the same two blocks swapped: mode 0 puts the secondary block at h -
		// 44 and the primary one at 9, while mode 1 puts the secondary at 9 and the primary at h -
		// 60; -1 marks a block that is not shown.
		if (mode == 0) {
			ty = h - 31 - 2 - 11;
		} else if (mode == 1) {
			ty = 9;
		} else {
			ty = -1;
		}
		if (ty >= 0) {
			g.setFont(Font.getDefaultFont());
			g.drawString(StringTable.get(42), 0, ty, Graphics.LEFT | Graphics.TOP);
			g.setFont(smallFont);
			g.drawString(secondaryInfo, 0, ty + 19, Graphics.TOP | Graphics.LEFT);
		}
		if (mode == 1) {
			ty = h - 48 - 2 - 10;
		} else if (mode == 0) {
			ty = 9;
		} else {
			ty = -1;
		}
		if (ty >= 0) {
			g.setFont(Font.getDefaultFont());
			g.drawString(StringTable.get(25), 0, ty, Graphics.LEFT | Graphics.TOP);
			g.drawString(primaryState.dateText(), 0, ty + 18, Graphics.TOP | Graphics.LEFT);
			g.setFont(smallFont);
			g.drawString(primaryState.detailText(), 0, ty + 36, Graphics.TOP | Graphics.LEFT);
		}
		if (mode == 2) {
			g.setFont(Font.getDefaultFont());
			g.drawString(StringTable.get(7), 0, 4, Graphics.LEFT | Graphics.TOP);
			g.drawString(StringTable.get(46), 0, cy + 11, Graphics.LEFT | Graphics.TOP);
			g.drawString(partnerState.dateText(), 0, cy + 29, Graphics.LEFT | Graphics.TOP);
			g.setFont(smallFont);
			g.drawString(primaryState.dateText(), 0, 23, Graphics.TOP | Graphics.LEFT);
			g.drawString(secondaryInfo, 0, 37, Graphics.TOP | Graphics.LEFT);
		} else
			if ((mode == 3) || (mode == 4)) {
			g.setFont(smallFont);
			g.drawString(secondaryInfo, 0, cy + 3, Graphics.TOP | Graphics.LEFT);
			g.drawString(primaryState.detailText(), 0, cy + 35, Graphics.TOP | Graphics.LEFT);
			g.setFont(Font.getDefaultFont());
			g.drawString(primaryState.dateText(), 0, cy + 17, Graphics.TOP | Graphics.LEFT);
		} else
			if (mode == 5) {
			g.setFont(largeFont);
			g.drawString(DateValue.yearName(secondaryState.year), w - 10, 18, Graphics.RIGHT | Graphics.TOP);
			g.setFont(Font.getDefaultFont());
			g.drawString(baseInfo, w - 10, 38, Graphics.RIGHT | Graphics.TOP);
			g.setFont(smallFont);
			String additionalInfo = "";
			// Joins the secondary festival name and term name with a comma, falling back to the
			// primary detail text when neither applies.
			int idx = secondaryState.festivalIndex();
			if (idx >= 0) {
				additionalInfo += (DateValue.nameOf(idx));
			}
			idx = secondaryState.termIndex();
			if (idx >= 0) {
				if (additionalInfo.length() > 0) {
					additionalInfo += ",";
				}
				additionalInfo += (DateValue.termName(idx));
			}
			if (additionalInfo.length() == 0) {
				additionalInfo = primaryState.detailText();
			}
			g.drawString(additionalInfo, cx, cy - 2, Graphics.TOP | Graphics.HCENTER);
			g.drawString(primaryState.dateText(), cx, cy + 17, Graphics.TOP | Graphics.HCENTER);
		} else
			if (mode == 6) {
			if (figures == null) {
				try {
					figures = new Image[2][2][3];
					figures[0][0][0] = Image.createImage("/Kor29.png");
					figures[1][0][0] = Image.createImage("/Kor30.png");
					figures[0][1][0] = Image.createImage("/Kog29.png");
					figures[1][1][0] = Image.createImage("/Kog30.png");
					figures[0][0][1] = Image.createImage("/Mir29.png");
					figures[1][0][1] = Image.createImage("/Mir30.png");
					figures[0][1][1] = Image.createImage("/Mig29.png");
					figures[1][1][1] = Image.createImage("/Mig30.png");
					figures[0][0][2] = Image.createImage("/Scr29.png");
					figures[1][0][2] = Image.createImage("/Scr30.png");
					figures[0][1][2] = Image.createImage("/Scg29.png");
					figures[1][1][2] = Image.createImage("/Scg30.png");
				} catch (IOException err) {
				}
			}
			// Each pixel column is one day: the current dates sit at cx, later days go right and
			// earlier days go left.
			int dateLine = cy + 15;
			DateValue tDate;
			// Figures follow the secondary calendar: the right-hand walk starts with side flip,
			// the left-hand walk with the opposite side, and drawFigure toggles side at each month
			// start.
			side = flip;
			tDate = new DateValue(secondaryState);
			for (int i = cx; i < w; i++) {
				drawFigure(i, dateLine - 1, tDate, g);
				tDate.nextDay();
			}
			side = 1 - flip;
			tDate = new DateValue(secondaryState);
			// Runs 29 columns past the left edge because figures are anchored by their left edge
			// and can still reach into view.
			for (int i = cx - 1; i >= -29; i--) {
				tDate.previousDay();
				drawFigure(i, dateLine - 1, tDate, g);
			}
			// Day bars follow the primary calendar instead.
			tDate = new DateValue(primaryState);
			for (int i = cx; i < w; i++) {
				drawDayLine(i, dateLine, tDate, g);
				tDate.nextDay();
			}
			tDate = new DateValue(primaryState);
			for (int i = cx - 1; i >= 0; i--) {
				tDate.previousDay();
				drawDayLine(i, dateLine, tDate, g);
			}
			// Draws a small double arrow below the centre column, which marks the current day.
			g.setColor(0x888888);
			lPos = cy + 29;
			g.drawLine(cx - 3, lPos - 3, cx - 6, lPos + 0);
			g.drawLine(cx - 3, lPos + 3, cx - 6, lPos + 0);
			g.drawLine(cx + 3, lPos - 3, cx + 6, lPos + 0);
			g.drawLine(cx + 3, lPos + 3, cx + 6, lPos + 0);
			g.setColor(0x000000);
			g.drawLine(cx - 1, lPos - 3, cx - 1, lPos + 3);
			g.drawLine(cx - 2, lPos - 2, cx - 2, lPos + 2);
			g.drawLine(cx - 3, lPos - 1, cx - 3, lPos + 1);
			g.drawLine(cx - 4, lPos - 0, cx - 4, lPos + 0);
			g.drawLine(cx + 1, lPos - 3, cx + 1, lPos + 3);
			g.drawLine(cx + 2, lPos - 2, cx + 2, lPos + 2);
			g.drawLine(cx + 3, lPos - 1, cx + 3, lPos + 1);
			g.drawLine(cx + 4, lPos - 0, cx + 4, lPos + 0);
			g.setFont(smallFont);
			g.drawString(primaryState.dateText(), cx, cy + 36, Graphics.TOP | Graphics.HCENTER);
			g.drawString(secondaryInfo, cx, 5, Graphics.TOP | Graphics.HCENTER);
		}
	}

	protected void drawDayLine(int cx, int cy, DateValue date, Graphics g) {
		// Bars are 9 pixels tall but shrink symmetrically at year ends: in month 1, day 1 is one
		// pixel at cy + 4 and day 4 spans cy + 1 to cy + 7; month 12 mirrors this, with day 28
		// spanning cy + 1 to cy + 7 and day 31 one pixel.
		if ((date.month == 1) && (date.day < 5)) {
			// Even months are yellow and odd months blue, so adjacent months alternate.
			g.setColor(((date.month & 1) == 0 ? 0xFFDD00 : 0x1122AA));
			g.drawLine(cx, cy + 5 - date.day, cx, cy + 3 + date.day);
		} else
			if ((date.month == 12) && (date.day > 27)) {
			g.setColor(((date.month & 1) == 0 ? 0xFFDD00 : 0x1122AA));
			g.drawLine(cx, cy - 27 + date.day, cx, cy + 35 - date.day);
		} else {
			g.setColor(((date.month & 1) == 0 ? 0xFFDD00 : 0x1122AA));
			g.drawLine(cx, cy, cx, cy + 8);
		}
	}

	protected void drawFigure(int cx, int cy, DateValue date, Graphics g) {
		// A month counts as long from 30 days, e.g. a 29-day month uses len 0.
		int len = (DateValue.daysInMonth(date.year, date.month) < 30) ? 0 : 1;
		// Only month starts get a figure; side flips after each one, so consecutive months
		// alternate.
		if (date.day == 1) {
			if (date.month == 1) {
				g.drawImage(figures[len][side][0], cx, cy, Graphics.BOTTOM | Graphics.LEFT);
			} else
				if (date.month == DateValue.lastMonth(date.year)) {
				g.drawImage(figures[len][side][2], cx, cy, Graphics.BOTTOM | Graphics.LEFT);
			} else {
				g.drawImage(figures[len][side][1], cx, cy, Graphics.BOTTOM | Graphics.LEFT);
			}
			side = 1 - side;
		}
	}
}
