/*
 * Draws a date screen whose layout depends on a mode number fixed at construction, using two
 * copies of one date: solarDate, which LunarDate steps with 29- or 30-day months and up to 13
 * months a year, and lunarDate, which it steps with 28- to 31-day months. setDate derives both
 * copies from the given date. keyPressed moves both copies together, by a day in mode 5 or to the
 * next month start in mode 6, and then requests a repaint. paint loads and caches images on first
 * use and draws text from Strings and LunarDate. Mode 6 draws a timeline of one pixel per day
 * through drawDayIcon and drawDayBar, which share the drawFlag field that paint sets.
 */
package com.nokia.mid.appl.luca;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 Displays all the fanciest pictures.
 */
public final class CalendarCanvas extends Canvas 
{
	/**
	 * Indexed as [month has 30 days ? 1 : 0][alternating variant, as in drawFlag][0 for the first
	 * month of the year, 2 for the last, 1 otherwise]; it is filled once, on the first mode 6
	 * paint.
	 */
	private Image[][][] iconCache = null; 

	/**
	 * Variant (0 or 1) for the first month start at or right of the centre in mode 6; keyPressed
	 * flips it whenever the view crosses a solarDate month start, so the alternating icons keep
	 * their order.
	 */
	private int flipState = 0;
	/**
	 * Working variant during one paint; drawDayIcon toggles it after each icon it draws.
	 */
	private int drawFlag;
	public static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);

	private int mode;
	private LunarDate lunarDate;
	private LunarDate solarDate;
	public LunarDate date;
	/**
	 * Cached picture for modes 0 to 5; paint reloads it only while it is null, and mode 5 key
	 * handling clears it when the solarDate year changes.
	 */
	private Image image = null;
	private Image border = null;

    /**
     Constructor.
     @param title The title string for the canvas.
     */
    public CalendarCanvas(String title, int mode, LunarDate date)
    {
		this.mode = mode;
		setDate(date);
    }

    /**
     Set date.
     */
    public void setDate(LunarDate n)
    {
    	// toLunar and toSolar return the object itself when it is already of that kind, so one
    	// field may share the caller's object, and the day steps in keyPressed then change that
    	// object too.
    	lunarDate = n.toLunar();
        solarDate = n.toSolar();
    }
    	
    /**
     General key hook.
     */
    public void keyPressed(int keyCode)
    {
    	// Both copies step by the same day, so they keep naming one day in the two calendars.
    	if (mode == 5) {
  			int oldYear = solarDate.year;
            if (getGameAction(keyCode) == Canvas.RIGHT) {            	
            	// The bounds keep both copies inside the years that LunarDate's tables cover,
            	// since those tables are indexed by year - 1900.
            	if (lunarDate.year >= 2099) return;
    			lunarDate.incrementDay(); // fast forward to next day
    			solarDate.incrementDay(); // fast forward to next day
    		} else if (getGameAction(keyCode) == Canvas.LEFT) {            	
            	if (lunarDate.year <= 1901) return;
            	lunarDate.decrementDay(); // fast forward to prev day
            	solarDate.decrementDay(); // fast forward to prev day
            }
            // The year picture depends on solarDate.year, so clearing it makes the next paint load
            // the new year's picture.
            if (oldYear != solarDate.year) image = null;
            repaint();
    		return;
        }
        if (mode == 6) {
            if (getGameAction(keyCode) == Canvas.RIGHT) {            	
            	if (lunarDate.year >= 2099) return;
            	// check whether to toggle solar / lunar
        		if (solarDate.day == 1) flipState = 1 - flipState;
        		do {
	    			lunarDate.incrementDay(); // fast forward to next day
	    			solarDate.incrementDay(); // fast forward to next day
    			} while (lunarDate.day != 1 && solarDate.day != 1);        			
    			repaint();
    			return;
    		} else if (getGameAction(keyCode) == Canvas.LEFT) {            	
            	if (lunarDate.year <= 1901) return;
        		do {
	            	lunarDate.decrementDay(); // fast forward to prev day
	            	solarDate.decrementDay(); // fast forward to prev day
            	} while (lunarDate.day != 1 && solarDate.day != 1);
            	// check whether to toggle solar / lunar
        		if (solarDate.day == 1) flipState = 1 - flipState;
            	repaint();
            	return;
            }
    	}
    }
    
    /**
     General paint hook.
     */
    public void paint(javax.microedition.lcdui.Graphics g)
    {
        g.setColor(0xffffff);
        g.fillRect(0, 0, getWidth(), getHeight());
 
        int w2 = getWidth() / 2;
        int h2 = getHeight() / 2;
        
       	// A failed load is ignored, which leaves the field null so a later paint tries again.
       	try {
        	if (mode == 3) {
    			int festivalIndex = solarDate.getFestivalIndex();
				// The picture is loaded only on a festival day, and the festival index selects the
				// file.
				if (image == null && festivalIndex >= 0)
				{
					image = Image.createImage("/icons/festival" 
						+ festivalIndex + ".png");
   		 		}
            	g.drawImage(image, 0, 0, 0);
			}
        	else if (mode == 4) {
            	if (image == null) {
           	 		image = Image.createImage("/icons/solar.png");
            	} 
				g.drawImage(image, 0, 0, 0);
			} else if (mode != 6) {
				if (image == null) {
					// Example: year 2008 gives (2008 - 4) % 12 = 0, which loads
					// "/icons/year0.png".
					image = Image.createImage("/icons/year" 
						+ ((solarDate.year - 4) % 12) + ".png");
   		 		}
   		 		// Mode 5 draws the picture 8 pixels right of and below the centred position.
   		 		if (mode == 5) g.drawImage(image, (getWidth() - image.getWidth()) / 2 + 8,
            		h2 - image.getHeight() / 2 + 8,	0);
            	else g.drawImage(image, (getWidth() - image.getWidth()) / 2,
            		h2 - image.getHeight() / 2,	0);
			}
			if (mode == 5) {
				if (border == null) {
					border = Image.createImage("/icons/border.png");
				}
            	g.drawImage(border, 0, 0, 0);			
            }
		} catch (IOException e) {}

		g.setColor(0x000000);
		// Both strings are built from solarDate; dateSolar also puts the ganzhi year in front.
		String date = Strings.getString(8,
			new String[] {
				LunarDate.formatMonthName(solarDate.year, solarDate.month),
				LunarDate.formatDay(solarDate.day)
			}
			);
		String dateSolar = Strings.getString(9,
      		new String[] {
      			LunarDate.getGanzhiYear(solarDate.year),
      			LunarDate.formatMonthName(solarDate.year, solarDate.month),
				LunarDate.formatDay(solarDate.day)
      		}
      	);
		// y stays -1 in modes other than 0 and 1, which skips this block.
		int y = -1;
		// Modes 0 and 1 draw the same two blocks with their positions swapped. Example: on a
		// 208-pixel-high canvas, mode 0 draws this block at y = 208 - 36 = 172.
		if (mode == 0) y = this.getHeight() - 31 - 2 - 3;
		if (mode == 1) y = 4;
		if (y >= 0) {
			g.setFont(Font.getDefaultFont());
			g.drawString(Strings.getString(42), 0, y, 
				Graphics.LEFT | Graphics.TOP);
			g.setFont(smallFont);
			g.drawString(dateSolar, 0, y + 19, 
				Graphics.LEFT | Graphics.TOP);
		}

		y = -1;
		if (mode == 1) y = this.getHeight() - 48 - 2 - 2;
		if (mode == 0) y = 4;
		if (y >= 0) {
			g.setFont(Font.getDefaultFont());
			g.drawString(Strings.getString(25), 0, y, 
		  		Graphics.LEFT | Graphics.TOP);
			g.drawString(lunarDate.getDateString(), 0, y + 18, 
		  		Graphics.LEFT | Graphics.TOP);
     		g.setFont(smallFont);
			g.drawString(lunarDate.getWeekdayName(), 0, y + 36, 
		  		Graphics.LEFT | Graphics.TOP);
		}

        if (mode == 2) {
        	g.setFont(Font.getDefaultFont());
        	g.drawString(Strings.getString(7), 0, 4,
            	Graphics.LEFT | Graphics.TOP);
        	g.drawString(Strings.getString(46),
            	0, h2 + 11, Graphics.LEFT | Graphics.TOP);
        	// This class never assigns date, so it must be set from outside before a mode 2 paint.
        	g.drawString(this.date.getDateString(), 0, h2 + 29,
            	Graphics.LEFT | Graphics.TOP);
			g.setFont(smallFont);
        	g.drawString(lunarDate.getDateString(), 0, 23,
            	Graphics.LEFT | Graphics.TOP);
			g.drawString(dateSolar, 0, 37,
            	Graphics.LEFT | Graphics.TOP);
        }
        else
        if (mode == 3 || mode == 4) {
			g.setFont(smallFont);
       		g.drawString(dateSolar, 0, h2 + 3,
            	Graphics.LEFT | Graphics.TOP);
       		g.drawString(lunarDate.getWeekdayName(), 0, h2 + 35,
            	Graphics.LEFT | Graphics.TOP);
 			g.setFont(Font.getDefaultFont());
       		g.drawString(lunarDate.getDateString(), 0, h2 + 17,
            	Graphics.LEFT | Graphics.TOP);
        } else if (mode == 5) {

			g.setFont(largeFont);
       		g.drawString(LunarDate.getGanzhiYear(solarDate.year),
       			getWidth() - 10, 18,
            	Graphics.RIGHT | Graphics.TOP);
            g.setFont(Font.getDefaultFont());
       		g.drawString(date, getWidth() - 10, 38,
        	   	Graphics.RIGHT | Graphics.TOP);
     		g.setFont(smallFont);
       		String s = "";
			// The caption joins the festival name and the solar term name with a comma, and falls
			// back to the weekday when the day has neither.
			int festivalIndex = solarDate.getFestivalIndex();
			if (festivalIndex >= 0)
				s = "" + LunarDate.getStemName(festivalIndex);
			int termIndex = solarDate.getSolarTermIndex();
			if (termIndex >= 0) {
				if (s.length() > 0) s = s + ",";
				s += LunarDate.getSolarTermName(termIndex);
			}
			if (s.length() == 0) {
				s = lunarDate.getWeekdayName();
			}
       		g.drawString(s, w2, 60,
            	Graphics.HCENTER | Graphics.TOP);
       		g.drawString(lunarDate.getDateString(), w2, this.getHeight() - 15,
            	Graphics.HCENTER | Graphics.TOP);
        } else if (mode == 6) {
        	// Loaded once; if a load fails, the remaining entries stay null.
        	if (iconCache == null) {
        		try {
        			iconCache = new Image[2][2][3];
					iconCache[0][0][0] = Image.createImage("/icons/Kor29.png");
					iconCache[1][0][0] = Image.createImage("/icons/Kor30.png");
					iconCache[0][1][0] = Image.createImage("/icons/Kog29.png");
					iconCache[1][1][0] = Image.createImage("/icons/Kog30.png");
					iconCache[0][0][1] = Image.createImage("/icons/Mir29.png");
					iconCache[1][0][1] = Image.createImage("/icons/Mir30.png");
					iconCache[0][1][1] = Image.createImage("/icons/Mig29.png");
					iconCache[1][1][1] = Image.createImage("/icons/Mig30.png");
					iconCache[0][0][2] = Image.createImage("/icons/Scr29.png");
					iconCache[1][0][2] = Image.createImage("/icons/Scr30.png");
					iconCache[0][1][2] = Image.createImage("/icons/Scg29.png");
					iconCache[1][1][2] = Image.createImage("/icons/Scg30.png");
				} catch (IOException e) {}
			}
			// top half
            int h = h2 + 15;
            LunarDate ld;
            // day comic
			drawFlag = flipState;
           	ld = new LunarDate(solarDate);
           	for (int x = w2; x < getWidth(); x++) {
				// draw the tiny calendar
				drawDayIcon(x, h - 1, ld, g);
				ld.incrementDay();
            }
			drawFlag = 1 - flipState;
           	ld = new LunarDate(solarDate);
           	// The left half walks backwards from the day before the centre with the opposite
           	// variant. It continues to x = -29 so that a month starting just past the left edge
           	// still gets its icon, drawn clipped.
           	for (int x = w2 - 1; x >= -29; x--) {
           		ld.decrementDay();
				// draw the tiny calendar
				drawDayIcon(x, h - 1, ld, g);
            }
            // bottom half
      		ld = new LunarDate(lunarDate);
            // One bar per lunarDate day on the same one-pixel scale, so the bar row lines up day
            // by day with the icons above.
            for (int x = w2; x < getWidth(); x++) {
				drawDayBar(x, h, ld, g);
				ld.incrementDay();
            }
      		ld = new LunarDate(lunarDate);
            for (int x = w2 - 1; x >= 0; x--) {
            	ld.decrementDay();
				drawDayBar(x, h, ld, g);
            }
            h = h2 + 29;
			// Grey chevrons and black triangles mark the centre column, which is the current day.
			g.setColor(0x888888);
			g.drawLine(w2 - 2 - 1, h - 3, w2 - 6, h + 0);
			g.drawLine(w2 - 2 - 1, h + 3, w2 - 6, h + 0);
			g.drawLine(w2 + 2 + 1, h - 3, w2 + 6, h + 0);
			g.drawLine(w2 + 2 + 1, h + 3, w2 + 6, h + 0);
			g.setColor(0x000000);
			g.drawLine(w2 - 1, h - 3, w2 - 1, h + 3);
			g.drawLine(w2 - 2, h - 2, w2 - 2, h + 2);
			g.drawLine(w2 - 3, h - 1, w2 - 3, h + 1);
			g.drawLine(w2 - 4, h - 0, w2 - 4, h + 0);
			g.drawLine(w2 + 1, h - 3, w2 + 1, h + 3);
			g.drawLine(w2 + 2, h - 2, w2 + 2, h + 2);
			g.drawLine(w2 + 3, h - 1, w2 + 3, h + 1);
			g.drawLine(w2 + 4, h - 0, w2 + 4, h + 0);
 			g.setFont(smallFont);
       		g.drawString(lunarDate.getDateString(), w2, h2 + 36,
            	Graphics.HCENTER | Graphics.TOP);
       		g.drawString(dateSolar, w2, 1,
            	Graphics.HCENTER | Graphics.TOP);
        }
    }
    
    /**
     * Draws a 9-pixel vertical line, in one colour for even months and another for odd ones. The
     * last days of month 12 and the first days of month 1 taper to a point: month 1 day 1 draws
     * only y+4, day 4 draws y+1 to y+7, and month 12 day 28 draws y+1 to y+7, day 31 only y+4.
     */
    protected void drawDayBar(int x, int y, LunarDate ld, Graphics g)
    {
    	if (ld.month == 1 && ld.day < 5) {
			g.setColor((ld.month & 1) == 0 ? 0xffdd00 : 0x1122aa);
			g.drawLine(x, y + 5 - ld.day, x, y + 3 + ld.day);
    	} else 
   		if (ld.month == 12 && ld.day > 27) {
			g.setColor((ld.month & 1) == 0 ? 0xffdd00 : 0x1122aa);
			g.drawLine(x, y - 27 + ld.day, x, y + 35 - ld.day);
    	} else {
			g.setColor((ld.month & 1) == 0 ? 0xffdd00 : 0x1122aa);
			g.drawLine(x, y, x, y + 8);
		}
    }

    /**
     * Draws only on day 1 of a month, anchored left and bottom so the icon covers the pixels of
     * the days that follow. It picks the iconCache entry by month length, drawFlag, and whether
     * the month is first, last (12, or 13 in a leap year) or neither, then toggles drawFlag.
     * iconCache must already be loaded.
     */
    protected void drawDayIcon(int x, int y, LunarDate ld, Graphics g)
    {
    	if (LunarDate.getLunarMonthDays(ld.year, ld.month) >= 30) {
        	if (ld.day == 1) {				
				if (ld.month == 1) {
        			g.drawImage(iconCache[1][drawFlag][0], x, y, 
        				Graphics.LEFT | Graphics.BOTTOM);
        		} else if (ld.month == LunarDate.getMonthsInYear(ld.year)) {
        			g.drawImage(iconCache[1][drawFlag][2], x, y, 
        				Graphics.LEFT | Graphics.BOTTOM);
           		} else { 			
	        		g.drawImage(iconCache[1][drawFlag][1], x, y, 
    	    			Graphics.LEFT | Graphics.BOTTOM);
				}
				drawFlag = 1 - drawFlag;
        	}
	   	} else {
        	if (ld.day == 1) {
				if (ld.month == 1) {
        			g.drawImage(iconCache[0][drawFlag][0], x, y, 
        				Graphics.LEFT | Graphics.BOTTOM);
        		} else if (ld.month == LunarDate.getMonthsInYear(ld.year)) {
        			g.drawImage(iconCache[0][drawFlag][2], x, y, 
        				Graphics.LEFT | Graphics.BOTTOM);
           		} else { 			
	        		g.drawImage(iconCache[0][drawFlag][1], x, y, 
    	    			Graphics.LEFT | Graphics.BOTTOM);
				}
				drawFlag = 1 - drawFlag;
        	}
		}
    }

}
