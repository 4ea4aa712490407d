package com.nokia.mid.appl.luca;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Vector;

/**
 LunarDate represents a date in either solar or lunar form.
 Lunar calendar data is only available for the years 1900 to 2099.
 */
class LunarDate 
{
	/**
	 * Tables loaded from /calendar.dat. The first three are indexed by year - 1900, so a year
	 * outside the loaded range throws. solarTermData is indexed by term 0-23.
	 */
	static private byte[] leapMonthData;
	/**
	 * Bit (month - 1) set means that lunar month has 30 days, clear means 29. A 13-month year also
	 * uses bit 12.
	 */
	static private short[] monthDayBits;
	/**
	 * Bit 0x20 set puts lunar new year in Gregorian month 1, clear in month 2. The low five bits
	 * give its day.
	 */
	static private byte[] yearInfo;
	/**
	 * One value per term index 0-23, scaled so that dividing the adjusted value by 10000 gives the
	 * day of month; see getSolarTermDay.
	 */
	static private int[] solarTermData;
   
    /**
     * Indexed by festival index 0-9 from getFestivalIndex. languageFlags has the same length and
     * order.
     */
    static final private int[] stemKeys =
    {
    	13, 15, 0, 16, 17,
    	18, 19, 20, 21, 14
    };
    /**
     * Per-month correction used by getWeekday, indexed by month - 1.
     */
    static final private int[] weekdayOffsets =
    { 31, 28, 7, 4, 9, 6, 11, 8, 5, 10, 7, 12 };
    static final private int[] stemIndexKeys =
    {
    	26, 28, 29, 30, 31,
    	32, 33, 34, 35, 27
    };
    static final private int[] zodiacKeys =
    {
    	70, 67, 115, 69,
    	11, 74, 39, 73,
    	44, 71, 10, 68
    };
    static final private int[] termKeys = 
   	{
   		91, 92, 76, 87,
    	93, 94, 95, 96,
   		97, 98, 99, 77,
   		
   		78, 79, 80,
    	81, 82, 83, 84,
    	85, 86, 88, 89,
    	90
    };
    static final private int[] branchKeys =
    {
    	102, 106, 107, 108, 109, 110,
    	111, 112, 113, 103, 104, 105
    };
    static final private int[] weekdayKeys =
    {
    	101, 43, 126, 127, 
    	114, 23, 72
    };
	/**
	 * Read once when the class is initialised, so a later change of Strings.locale does not reach
	 * it. getDateString expects YYYY, MM and DD runs in it.
	 */
	static final private String datePattern = Strings.getString(6);

    /**
     Get a festival name from a festival index (0-9).
     */
    static public String getStemName(int i) { return Strings.getString(stemKeys[i]); }   

    /**
     Get a term name from an index (0-23).
     */
    static public String getSolarTermName(int i) {  return Strings.getString(termKeys[i]); }   

    /**
     Get weekday as string.
     */
    public String getWeekdayName() { return Strings.getString(weekdayKeys[getWeekday()]); }    
	
	/**
	 * Also acts as the loaded marker: every constructor calls loadCalendarData while this is null,
	 * so a missing language resource makes each construction load again.
	 */
	public static boolean[] languageFlags = null;

	/**
	 Load the flags for the current language.
	 */
    private void loadLanguageFlags()
    {
       	// Locale-specific file first, then the generic one.
       	InputStream is = getClass().getResourceAsStream("/lang_res." + Strings.locale);
       	if (is == null) is = getClass().getResourceAsStream("/lang_res.xx");
    	if (is != null) {
    		languageFlags = new boolean[stemKeys.length];
    		DataInputStream dis = new DataInputStream(is);
    		try {
   				for (int i = 0; i < stemKeys.length; i++)
   				{
					// One UTF string per festival, in stemKeys order. "0" turns it off and any
					// other value turns it on. If the stream ends early, the remaining flags stay
					// false.
					languageFlags[i] = !("0".equals(dis.readUTF()));
				}
    		}
    		catch(IOException e) {}
    		try {
    			dis.close();
    		}
    		catch(IOException e) {}
    	}
    }
	
	/**
	 Load calendar data.
	 */
    private void loadCalendarData()
    {
		loadLanguageFlags();
   		try {
       		// Four sections in fixed order, each a short count followed by that many values. The
       		// reads must match the file layout exactly. An IOException leaves the later tables
       		// unset.
       		InputStream is = getClass().getResourceAsStream("/calendar.dat");
       		DataInputStream dis = new DataInputStream(is);
       		short size = dis.readShort();
       		leapMonthData = new byte[size];
       		for (int i = 0; i < size; i++)
       		{
			   	leapMonthData[i] = dis.readByte();
     		}
       		size = dis.readShort();
       		monthDayBits = new short[size];
       		for (int i = 0; i < size; i++)
       		{
			   	monthDayBits[i] = dis.readShort();
     		}
       		size = dis.readShort();
       		yearInfo = new byte[size];
       		for (int i = 0; i < size; i++)
       		{
			   	yearInfo[i] = dis.readByte();
     		}
       		size = dis.readShort();
       		solarTermData = new int[size];
       		for (int i = 0; i < size; i++)
       		{
			   	solarTermData[i] = dis.readInt();
     		}
			dis.close();
    	}
    	catch(IOException e) {}
    }
    
	/**
	 * True means month and day are lunar fields: incrementDay uses getLunarMonthDays, and months
	 * run 1-13 in leap years. False means Gregorian fields, as the current-time constructor sets.
	 */
	boolean solar; //!< is the date a solar date or a lunar date
	int year; //!< year
	byte month; //!< month
	byte day; //!< day

    /**
     Constructor, reads current time.
     */
    LunarDate()
    {
    	Calendar c = Calendar.getInstance();
		solar = false;
		year = c.get(Calendar.YEAR);
		month = (byte)(c.get(Calendar.MONTH) + 1);
    	day = (byte)(c.get(Calendar.DAY_OF_MONTH));
    	if (languageFlags == null) loadCalendarData();
    }
            
    /**
     Construct date object from another.
     */
    LunarDate(LunarDate other)
    {
		solar = other.solar;
		year = other.year;
    	month = other.month;
    	day = other.day;
    	if (languageFlags == null) loadCalendarData();
    }
            
    /**
     Construct date object with the parameters given.
     */
    LunarDate(boolean solar, int year, byte month, byte day)
    {
		this.solar = solar;
		this.year = year;
    	this.month = month;
    	this.day = day;
    	if (languageFlags == null) loadCalendarData();
    }
            
    /**
     Check if date is before another date.
     @param  other
     @return true if this date is before the other date.
     */
    boolean isBefore(LunarDate other)
    {
		// Whichever side has solar == false is converted, so both compare as lunar fields. The
		// comparison is plain year, month, day order, and equal dates give false.
		LunarDate me = this;
    	
		// Make sure both dates are in the same calendar
    	if (me.solar != other.solar) {
			if (!me.solar) { me = me.toSolar(); }
			else { other = other.toSolar(); }
		}

        if (other.year > me.year) return true;
        if (other.year < me.year) return false;
        
        if (other.month > me.month) return true;
        if (other.month < me.month) return false;
        
        if (other.day > me.day) return true;
        if (other.day < me.day) return false;

        // They are equal
        return false;
    }

    /**
     Get the number of months in a year.
     This is either 12 or 13 for the Chinese calendar.
     @param  year The year to check.
     @return The number of months in a year.
     */
    static public byte getMonthsInYear(int year)
    {
        // A low nibble of 0 means no leap month and 12 months. Any other value means 13.
        if ((leapMonthData[year - 1900] & 0x0f) == 0) return 12;
        return 13;
    }

	/**
	 Get number of days in a lunar month.
	 @param  year The year to check.
     @param  month The month to check.
     @return The number of days (29 or 30) in the month.
     */
    static public byte getLunarMonthDays(int year, byte month)
    {
		// month is 1-based and counts a leap month as its own slot.
		if (((monthDayBits[year - 1900] >> (month - 1)) & 1) == 0) return 29;
		return 30;
    }
    
    /**
     Get number of days in a solar month.
     @param  year The year to check.
     @param  month The month to check.
     @return The number of days (28-31) in the month.
     */
    static public byte getSolarMonthDays(int year, byte month)
    {
        switch (month)
        {
        case 2:
            if (year % 4 == 0 && (year % 100 != 0 || year % 400 == 0)) return 29;
            return 28;
        case 4:
        case 6:
        case 9:
        case 11: 
            return 30;
        }
        return 31;
    }
    
    /**
     Increment one day forward, correcting all out-of-range values.
     */
    void incrementDay()
    {
        day++;
        
        if (solar)
        {
            // Outside the tables only day is incremented. Month and year are not wrapped.
            if ((year < 1900) || (year > 2099)) return;

            byte days = getLunarMonthDays(year, month);
            if (day > days)
            {
                day -= days;
                month++;
                // month passes 12 only in 13-month years.
                if (month > getMonthsInYear(year))
                {
                    year++;
                    month = 1;
                }
            }
        }
        else
        {
            byte days = getSolarMonthDays(year, month);
        	if (day > days)
        	{
            	day -= days;
            	month++;
            	if (month > 12)
            	{
                	month -= 12;
                	year++;
            	}
       	 	}
  		}
    }

    /**
     Return a copy of this date, incremented by one day.
	 @return The next day's date.
     */
    public LunarDate next()
    {
		LunarDate r = new LunarDate(this);
		r.incrementDay();
		return r;
	}
	
    /**
     Decrement one day back, correcting all out-of-range values.
     */
    void decrementDay()
    {
        day--;
        
        if (solar)
        {
            if ((year < 1900) || (year > 2099)) return;

            if (day < 1) {
            	month--;
            	if (month < 1) {
            		// year is decremented before the lookups, so the previous year's month count
            		// and month lengths apply. For example, month 1 after a 13-month year becomes
            		// month 13 of that year.
            		year--;
            		month += getMonthsInYear(year);
            	}
            	day += getLunarMonthDays(year, month);
            }
        }
        else
        {
        	if (day < 1)
        	{
            	month--;
            	if (month < 1)
            	{
                	month += 12;
                	year--;
            	}
            	day += getSolarMonthDays(year, month);
       	 	}
  		}
    }
    
    /**
     Returns a solar date equivalent to this lunar date.
     Returns this date if it is already a solar date.
     */
    public LunarDate toSolar()
    {
        // The result has solar == true. Counting starts at lunar 1/1 of this year, or of the year
        // before when this Gregorian date precedes that year's new year. Both dates then step
        // together until the Gregorian one reaches this date.
        if (solar) return this;
        LunarDate news = lunarNewYear(year);
        LunarDate r = new LunarDate(true, year, (byte)1, (byte)1);
        if (isBefore(news)) {
        	news = lunarNewYear(year-1);
        	r = new LunarDate(true, year-1, (byte)1, (byte)1);        		
        }
        while (news.isBefore(this)) {
        	news.incrementDay();
        	r.incrementDay();
        }            
        return r;
    }
	
    /**
     Returns a lunar date equivalent to this solar date.
     Returns this date if it is already a lunar date.
     */
    public LunarDate toLunar()
    {
        // Steps lunar 1/1 of year and its Gregorian new-year date together until the lunar counter
        // reaches this date. The returned date has solar == false.
        if (!solar) return this;
        LunarDate news = lunarNewYear(year);
        LunarDate r = new LunarDate(true, year, (byte)1, (byte)1);
        while (r.isBefore(this)) {
        	news.incrementDay();
        	r.incrementDay();
        }
        return news;
    }
	
	/**
	 Get the day of a solar term
	 @param  year The year to check.
     @param  month The term index.
     @return The day of the solar term.
     */
    private static byte getSolarTermDay(int year, int month)
    {
		// Year correction, for example y2000 = 2001: 2500 - 100 + 25 = 2425, about a quarter day
		// per year, which drops back when y2000 % 4 returns to 0.
		int y2000 = year + month / 24;	// Indexes of 24 and above fall into the following year
		month = month % 24;

		// Day of the term, scaled by 10000, adjusted for leap years
		int minutes = (int)((int)((int)(solarTermData[month] + 33976 + 2500L * (y2000 % 4))
			- 100L * (y2000 % 100)) + 25L * (y2000 % 400));

        // Term indexes 0-3 are the January and February terms, since Gregorian month m holds
        // indexes 2m-2 and 2m-1. In leap years they get one extra day.
        if (y2000 % 4 == 0 && (y2000 % 100 != 0 || y2000 % 400 == 0) 
        	&& month <= 3) { minutes += 10000; }
        // The result is clamped to days 1-30.
        if (minutes < 10000) return 1;
        if (minutes > 300000) return 30;
        
        return (byte)(minutes / 10000);
    }
	
    /**
     Calculate the weekday from year, month and day as Gregorian calendar fields.
     @return Weekday index (0-6).
     */
    int getWeekday() 
	{
		// A result of 0 falls on Sunday. year/4 has no century correction, and base can go
		// negative, hence the final + 7. Example, year 2001, month 3, day 1: 2502 % 7 = 3, minus 7
		// gives -4; (-4 + 1) % 7 = -3, plus 7 gives 4.
		int base = (1 + year + year/4) % 7;
		base -= weekdayOffsets[month - 1];
		
		if (month < 3 && year % 4 == 0 
			&& ((year % 100 != 0) || year % 400 == 0)) base--; //!< Leap year
			
		return ((base + day) % 7 + 7) %7; 
	}
	
	/**
	 Return the date for Lunar New Year.
	 @param  year The year to check.
     @return	      The date
     */
	public static LunarDate lunarNewYear(int year)
	{
		// Built through the current-time constructor, so solar is false, the fields are Gregorian,
		// and the tables get loaded.
		LunarDate a = new LunarDate();
		a.year = year;
		if ((yearInfo[year - 1900] & 0x20) == 0) a.month = (byte)(2);
		else a.month = (byte)(1);
		a.day = (byte)(yearInfo[year - 1900] & 0x1f);
		return a;
	}
	
	/**
     Get index for congratting festivals.
     @return The index, or -1 if this date is not a festival day.
     */
    public int getFestivalIndex()
    {
        // Festivals are matched on lunar fields. A leap month never holds one.
        if (!solar) return toSolar().getFestivalIndex();
		int leap = (int)(getLeapMonth(year));
		if (leap == month) return -1;
		
		// Index 2 is never returned. Index 9 is the day whose next lunar day is 1/1, the last day
		// of the year.
		byte m = month;
		if (leap > 0 && month >= leap) m--; // Months after the leap month shift down by one
        if (day == 1 && m == 1) return 0;                                   // New Year
        else if (day == 15 && m == 1) return 1;                             // Lantern Festival
        
        else if (day == 5 && m == 5) return 3;                              // Dragon Boat Festival
        else if (day == 7 && m == 7) return 4;                              // Qixi(Chinese Valentine's Day) Festival
        else if (day == 15 && m == 7) return 5;                             // Ghost Festival
        else if (day == 15 && m == 8) return 6;                             // Mid-Autumn Festival
        else if (day == 9 && m == 9) return 7;                              // Double Ninth Festival
        else if (day == 8 && m == 12) return 8;                             // Laba(porridge) Festival
        else if (next().month == 1 && next().day == 1) return 9; 
        return -1;
    }
	
    /**
     Performs a lookup for next 9 festivals.
     @return Vector A vector containing pairs of holiday name and date, Strings and LunarDates.
     */
    public Vector getFestivals()
    {
        // Holds name and date pairs, so its size is twice the number of festivals kept.
        Vector festivalNames = new Vector(10);
        int i = 0;
        LunarDate a = new LunarDate(this);
        LunarDate asol = new LunarDate(a.toSolar());
		int festival;
		
        // i counts festivals found even when their flag is off, so at most nine are examined.
        while (i < 9 && a.year <= 2099)
        {
            festival = asol.getFestivalIndex();
            if (festival >= 0)
            {
            	// Add only if language flag is on
            	if (languageFlags[festival])
            	{
               		festivalNames.addElement(getStemName(festival));
               		festivalNames.addElement(new LunarDate(a));
               	}
                i++;
            }
            // a and asol are stepped together so they name the same day.
            a.incrementDay();
            asol.incrementDay();
        }
	
        return festivalNames;
    }


    /**
     Get solar term index.
     @return Index of the solar term, or -1 if this date is not a term date.
     */
    public int getSolarTermIndex()
    {
    	// Term dates are Gregorian, so lunar-field dates are converted first.
    	if (solar) return toLunar().getSolarTermIndex();

		// month in 24 terms
        if (getSolarTermDay(year, month * 2 - 2) == day) return month * 2 - 2;
        if (getSolarTermDay(year, month * 2 - 1) == day) return month * 2 - 1;
        return -1;
    }

    /**
     Performs a lookup for the next bunch of solar terms (later in the year).
     @return Vector A vector containing solar term names and dates, Strings and LunarDates.
     */
    public Vector getSolarTerms()
    {
        // Pairs of name and date. The first index is the earliest term of this Gregorian month on
        // or after today, else 2 * month, which may be 24 and wraps below.
        Vector termNames = new Vector(24);
        LunarDate a = new LunarDate(this.toLunar());
        int index;

        // For first term do a bit extra research
        if (getSolarTermDay(a.year, a.month * 2 - 2) >= a.day)
            index = a.month * 2 - 2;
        else if (getSolarTermDay(a.year, a.month * 2 - 1) >= a.day)
            index = a.month * 2 - 1;
        else index = a.month * 2;


        // Scan through the next 24 terms
        int i = 0;
        while (i < 24)
        {
            if (index >= 24)
            {
                // Indexes 24 and up belong to the next year, so scanning restarts at its month 1,
                // day 1.
                a.year++;
                a.month = 1;
                a.day = 1;
                index -= 24;
            }
            
            if (a.year > 2100) break;

            // Terms arrive in index order, so stepping forward to the first matching day of month
            // lands in the term's own month.
            byte day = LunarDate.getSolarTermDay(a.year, index);

            while (a.day != day) a.incrementDay();

            termNames.addElement(getSolarTermName(index));
            termNames.addElement(new LunarDate(a));

            index++;
            i++;
        }
        return termNames;
    }

    /**
     Get ganzhi year name.
     */
    static String getGanzhiYear(int year) 
    { 
    	// Cache the last reply.
    	if (cachedGanzhiYear == year) return cachedGanzhi;
    	
    	// The cycle is counted from year 4. For example, 1984 gives 1980 % 10 = 0 and 1980 % 12 =
    	// 0, the first stem and branch. The zodiac shares the branch index.
    	StringBuffer r = new StringBuffer(16);
    	
    	// Gan zhi
		r.append(Strings.getString(stemIndexKeys[(year - 4) % 10]));
		r.append(Strings.getString(branchKeys[(year - 4) % 12]));
		r.append(" ");
		
		// Zodiac animal
		r.append(Strings.getString(zodiacKeys[(year - 4) % 12]));
		
		// Cache result.
		cachedGanzhi = r.toString();
		cachedGanzhiYear = year;
		
		return cachedGanzhi; 
	}
	
    /**
     * Single-entry cache keyed by year only.
     */
    private static String cachedGanzhi = null;
    private static int cachedGanzhiYear = -1;
    
    /**
     Get the leap month.
     @param  year Year to check.
     @return Leap month, or 0 if no leap month.
     */
    static byte getLeapMonth(int year)
    {
    	// Low nibble + 1 is the 1-based slot of the leap month, or 0 when there is none. For
    	// example, nibble 4 returns 5: slot 5 is the leap month following the fourth month, and
    	// slots 6-13 are months 5-12.
    	byte r = (byte)(leapMonthData[year - 1900] & 0x0f);
	    if (r > 0) { r++; }
	    return r;
    }

    /**
     * Indexes 0-9 serve as units and 10-13 as tens prefixes for 0-3 in formatDayNumber. Indexes 0
     * and 10 load the same key.
     */
    static final public String[] chineseNumerals = {
		Strings.getString(63), 
		Strings.getString(51), 
		Strings.getString(53),
		Strings.getString(55), 
		Strings.getString(57), 
		Strings.getString(58),
		Strings.getString(59), 
		Strings.getString(60), 
		Strings.getString(61),
		Strings.getString(62), 
		Strings.getString(63),
		Strings.getString(52), 
		Strings.getString(54), 
		Strings.getString(56) };

   /**
    Returns a day number in Chinese.
    */
    static public String formatDayNumber(int i, boolean ten)
    {
    	// Only 1-39 are spelled out. For example, 15 gives [11] + [5]; 5 gives [10] + [5] with ten
    	// and [5] without; 10, 20 and 30 end in [11].
    	if (i < 1 || i > 39) return "" + i;
   	 	if (i == 10) {
   	 		return (ten ? chineseNumerals[10] + chineseNumerals[11] : chineseNumerals[11]);
   	 	}
   	 	if (i == 20) {
   	 		return chineseNumerals[2] + chineseNumerals[11];
		}
   	 	if (i == 30) {
   	 		return chineseNumerals[3] + chineseNumerals[11];
		}
		
   	 	if (!ten && i <= 10) return chineseNumerals[i % 10];
		return chineseNumerals[10 + i / 10] + chineseNumerals[i % 10];
	}
	
	/**
	 Returns a lunar month's name, taking into account leap month.
	 */
    static String formatMonthName(int year, byte month)
    {
		// Leap month?
    	int leap = getLeapMonth(year);
    	
    	byte bb = month;
    	// With leap slot 5, month 5 is named after bb = 4 and uses template 41, while month 6 gets
    	// bb = 5.
    	if (leap > 0 && month >= leap) bb--;
    	
		String[] StringParams= { formatDayNumber(bb, false) };
		// The first month uses its own name string instead of a numeral.
		if (month == 1) StringParams[0] = Strings.getString(5);
		if (leap == month) return Strings.getString(41, StringParams);
		return Strings.getString(50, StringParams);
	}
	
	/**
	 Returns a lunar date's day.
	 */
    static String formatDay(byte b)
    {
    	return formatDayNumber(b, true);
   	}
	
	/**
	 Return the date as a string.
	 @return The date as a string.
	 */
	public String getDateString()
	{
		// Always prints Gregorian fields. 'Y' consumes four pattern characters and 'M'/'D' consume
		// two, matching the zero-padded widths.
		if (solar) return toLunar().getDateString();
	    String sd = Integer.toString((int)day);
	    if (sd.length() < 2) sd = "0" + sd;
    	String sm = Integer.toString((int)month);
	    if (sm.length() < 2) sm = "0" + sm;
	    String sy = Integer.toString(year);
    	while (sy.length() < 4) sy = "0" + sy;
       	StringBuffer rets = new StringBuffer(10);
        for (int i = 0; i < datePattern.length(); i++)
      	{
        	switch (datePattern.charAt(i))
        	{
        	case 'Y': rets.append(sy); i += 3; break;
        	case 'M': rets.append(sm); i += 1; break;
        	case 'D': rets.append(sd); i += 1; break;
        	default:  rets.append(datePattern.charAt(i)); break;
        	}
     	}
        return(rets.toString());
	}
}
