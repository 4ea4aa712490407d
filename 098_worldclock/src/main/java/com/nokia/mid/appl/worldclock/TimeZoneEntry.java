package com.nokia.mid.appl.worldclock;

import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

public class TimeZoneEntry implements Constants {
 
    private int id;                              // Zone ID number, -1 for new entries
    private String cityName;  
    private String code;                         
    private String label;    
    private int offsetMinutes;
    private Date[] dstRanges;                    // Array of dates when daylight savings begins and ends                               
    private boolean inDst;                       // True if current zone is in daylight savings.
    /**
     * A true entry marks an id as free. Adding an entry with that id clears it, and removing or
     * replacing an entry sets it again.
     */
    public static boolean[] usedIds = new boolean[40]; // ID that hasn't been used yet
    public static String dateFormat;             // E.g. DD/MM/YYYY
    public static String timeFormat;             // E.g. hh:mm:ss
    private static char separator;               // Used to display fractional hours in GMT
    public static Vector zones;                  // List of timezone info
    public static int currentIndex;              // Displayed zone. Changes when user
                                                 // presses "left" or "right"
    public static int searchIndex = 45;          // Home zone; 45 while none is selected. Changes when user selects
                                                 // a new zone from list.

    public TimeZoneEntry(int id,
                         String cityName,
                         String code,
                         String label,
                         int offsetMinutes,
                         Date[] dstRanges) {
        this.id = id;
        this.cityName = cityName;
        this.code = code;
        this.label = label;
        this.offsetMinutes = offsetMinutes;
        this.dstRanges = dstRanges;
    }

    public int getId() {return id;}
    public String getCityName() {return cityName;}
    public String getCode() {return code;}
    public String getLabel() {return label;}
    public int getOffsetMinutes() {return offsetMinutes;}
    public Date[] getDstRanges() {return dstRanges;}
    public Calendar getCalendar() {return buildLocalCalendar();} 
    public boolean isInDst() {return inDst;}
   
    // Finds the phone's local time, as viewed from the currently viewed timezone.
    // Returns the equivalent local time for the current clock's timezone.
    private Calendar buildLocalCalendar() {
        Calendar cal = Calendar.getInstance();
        Date date = cal.getTime();
        long time = date.getTime();

        // Convert time to GMT value of phone
        TimeZoneEntry searchZone = (TimeZoneEntry)zones.elementAt(searchIndex);
        if (searchZone.isDstAt(time)) {                        
            // This turns the phone's local time into GMT using the home zone's offset, plus one
            // more hour when the home zone is in DST. For example, home +0200 in DST subtracts
            // 120*60000 + 3600000 = 10,800,000 ms.
            time -= (searchZone.getOffsetMinutes() * 60000) + 3600000;
        } else time -= searchZone.getOffsetMinutes() * 60000;

        // Convert to  local time
        time += offsetMinutes * 60000;                         
        // The assignment is intentional: every getCalendar call updates inDst, so isInDst reports
        // the result of the last calendar built.
        if (inDst = isDstAt(time)) time += 3600000;            // Adjust time if in daylight savings
        date.setTime(time);
        cal.setTime(date);
        return cal;
    }

    private boolean isDstAt(long time) {   // Check whether the time falls inside of a daylight saving date.
        boolean inRange = false;
        // Ranges are pairs at 0-1 and 2-3, and a pair with a null date is skipped. The end test
        // adds an hour, so the final hour before the end date already counts as outside DST.
        for (int i = 0; i < 4; i += 2) {
            if (dstRanges[i] != null)
                if (dstRanges[i+1] != null)
                    if ((time >= dstRanges[i].getTime()) &&
                        (time + 3600000 < dstRanges[i+1].getTime())) {
                        inRange = true;
                        break;
                    }
        }
        return inRange;
    } 

    // Inserts the entry after the current zone and makes it current. The search
    // index is moved up if the insertion happens before it.
    public static void addZone(TimeZoneEntry entry) {
        // Inserting at or before the home index shifts the home entry one place right. Equal
        // indices need no shift because the new entry goes after the current one.
        if (currentIndex < searchIndex && !isListAtDefault()) { ++ searchIndex; }
        zones.insertElementAt(entry, currentIndex + 1);
        currentIndex = zones.indexOf(entry);
        if (entry.id >= 0 && entry.id < usedIds.length) {
            usedIds[entry.id] = false;
        }
    }

    public static void removeCurrentZone() {
        // The home index is adjusted against the old currentIndex before the element is removed.
        if (currentIndex == searchIndex) {
            searchIndex = 45;                                  // Home zone removed, back to default
        } else if (currentIndex < searchIndex && !isListAtDefault()) {
            -- searchIndex;
        }
        TimeZoneEntry entry = (TimeZoneEntry)zones.elementAt(currentIndex);
        if (entry.id >= 0 && entry.id < usedIds.length)
            usedIds[entry.id] = true;
        zones.removeElementAt(currentIndex);
        // Removing the last element wraps the current position to the first zone.
        if (currentIndex == zones.size()) currentIndex = 0;
    }

    public static void replaceCurrentZone(TimeZoneEntry entry) {
        TimeZoneEntry old = (TimeZoneEntry)zones.elementAt(currentIndex);
        if (old.id >= 0 && old.id < usedIds.length)
            usedIds[old.id] = true;
        if (entry.id >= 0 && entry.id < usedIds.length)
            usedIds[entry.id] = false;
        zones.setElementAt(entry, currentIndex);
    }

    // for search
    public static void selectZone(String cityName) {
        int count = zones.size(), index = 0;
        for (; index < count && ((TimeZoneEntry)zones.elementAt(index)).getCityName().compareTo(cityName) != 0; ++index);
        currentIndex = index;
    }

    // for phone time zone
    public static void setListIndexByName(String cityName) { 
        int count = zones.size(), index = 0;
        for (; index < count && ((TimeZoneEntry)zones.elementAt(index)).getCityName().compareTo(cityName) != 0; ++index);
        // The displayed zone and the home zone become the same entry. With no match, both indices
        // equal the list size.
        currentIndex = searchIndex = index;
    }

    public static TimeZoneEntry getSearchZone() {
        return (TimeZoneEntry)zones.elementAt(searchIndex); 
    }
    
    // for search
    public static String[] findZoneNames(String searchString, int startIndex) {
        int count = zones.size(), index, size = 0;
        String str;
        searchString = searchString.toLowerCase();             // Convert search term to lower case

        String[] result = null, temp = new String[count];

        // Collect city names starting with the search term, beginning at startIndex
        for (int i = 0; i < count; ++i) {
            // The scan wraps around, so with startIndex 3 and 5 zones it visits 3, 4, 0, 1, 2 and
            // results keep that order.
            index = (startIndex + i) % count;
            TimeZoneEntry tmp = (TimeZoneEntry)zones.elementAt(index);
            str = tmp.getCityName();
            tmp.getCode();
            if (str.toLowerCase().startsWith(searchString))  // Store match in temp array
                temp[size++] = str;                        
        }

        // Pass all matched strings from temp to result array
        if (size > 0) {
            result = new String[size];
            for (int i = 0; i < size; ++i)
                result[i] = temp[i];
        }
        // This returns null, never an empty array, when nothing matches. Callers test for null.
        return result;
    }

    public static void moveCurrent(int shift) {                // Press left or right to move +1 or -1
        // The size is added so a shift of -1 stays non-negative: index 0 with 5 zones gives
        // (0+5-1)%5 = 4.
        currentIndex = (currentIndex + zones.size() + shift) % zones.size();
    }

    public static TimeZoneEntry getCurrentZone() {
        return (TimeZoneEntry)zones.elementAt(currentIndex);
    }

    public static boolean isZoneListFull() {
        return zones.size()== 45;                              // Max length of list is 45
    }

    public static boolean hasSingleZone() {
        return zones.size()== 1;
    }

    public static boolean isListAtDefault() {
        // With at most 45 zones, valid indices run from 0 to 44, so 45 never names a real entry
        // and marks "no home zone".
        return searchIndex == 45;                              // No home zone selected
    }

    public String getGmtLabel() {                              // Shows offset value from GMT
        int h = Math.abs(offsetMinutes)/60,                    // Leftover hours after fractions chopped off
            m = Math.abs(offsetMinutes)%60;                    // Leftover minutes after hours chopped off
        String posNeg = offsetMinutes<0 ? "-" : "+",           // "-" offsets from the left of GMT, "+" right of GMT
               hh = Integer.toString(h),                       // 0-12
               div = (m == 0) ? "" : (separator + Integer.toString(m)); // empty for whole hours, otherwise separator and minutes
        // For -330 minutes with ':' as separator this gives "-5:30h", and zero gives "+0h". The
        // separator is whatever formatTime last found in timeFormat.
        return posNeg + hh + div + "h";
    }

    public String getOffsetString() {
        int h = Math.abs(offsetMinutes)/60, m = Math.abs(offsetMinutes)%60;
        String posNeg = offsetMinutes < 0 ? "-" : "",
               hh = (h < 10 ? "0" : "") + Integer.toString(h),
               mm = (m < 10 ? "0" : "") + Integer.toString(m);
        // For -330 this gives "-0530" and for 60 it gives "0100", forms that parseOffset reads
        // back unchanged.
        return posNeg + hh + mm;                               // "hhmm" offset from GMT, "-" prefixed when negative
    }

    // Get user input offset string and convert it to minutes.
    // Acceptable temp formats are: 12, 1245, -1245, -0100, 01, 5, and -5
    public static int parseOffset(String offsetString) {
        // The form is chosen by length and leading '-': "-0530" gives -330, "0545" gives 345,
        // "-05" gives -300, and "5" gives 300.
        boolean fiveLen = offsetString.length() == 5 && offsetString.charAt(0) == '-',    
                threeLen = offsetString.length() == 3 && offsetString.charAt(0) == '-',
                twoLen = offsetString.length() == 2 && offsetString.charAt(0) == '-',
                fourLen = offsetString.length() == 4 && offsetString.charAt(0) != '-',
                twoNoSign = offsetString.length() == 2 && offsetString.charAt(0) != '-',
                oneNoSign = offsetString.length() == 1 && offsetString.charAt(0) != '-';
        boolean invalid = !(fiveLen || threeLen || twoLen || fourLen || twoNoSign || oneNoSign);
        if (invalid) {
            return -1;
        }

        int offset, direction = (fiveLen || threeLen || twoLen ? -1 : 1);
        String hourString, rawOffset = (direction == -1 ? offsetString.substring(1) : offsetString),
               minuteString;

        if (fiveLen || fourLen) {                              // Get hours and minutes
            hourString = rawOffset.substring(0, 2);
            minuteString = rawOffset.substring(2, 4);
        } else if (threeLen || twoNoSign) {                    // Get hours only, and go to default
            hourString = rawOffset.substring(0, 2);
            minuteString = "00";
        } else if (twoLen || oneNoSign) {
            minuteString = "00";
            hourString = rawOffset.substring(0, 1);            // Single hour digit
        } else {
            hourString = "00";
            minuteString = "00";
        }
        offset = direction * ((Integer.parseInt(hourString) * 60) + Integer.parseInt(minuteString));
        boolean quarterCheck = Integer.parseInt(minuteString)%15 == 0;
        // Offsets beyond ±720 minutes (±12 h) or with minutes not a multiple of 15 return -1.
        // Since 1 is not a multiple of 15, -1 can never be a valid result, and "1300" (780) is
        // rejected.
        return offset >= -720 && offset <= 720 && quarterCheck ? offset : -1;
    }
    
    public String formatDstDate(int ind) {
        if (dstRanges[ind] == null) {
            return "--";
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(dstRanges[ind]);
        return formatDate(cal);
    }

    // Parses "DD?MM?YYYY?hhmm" (any single-character separators) into a Date object.
    public static Date parseDateTime(String chs) {
        if (chs.length() != 15) {
            return null;                                       // Error: invalid input length
        }
        // Fields sit at fixed positions: day 0-1, month 3-4, year 6-9, hour 11-12, minute 13-14.
        // The separator characters at 2, 5 and 10 are never read.
        int day = Integer.parseInt(chs.substring(0, 2)),
            month = Integer.parseInt(chs.substring(3, 5)) - 1, // Minus 1 b/c Jan=0 in Calendar 
            year = Integer.parseInt(chs.substring(6, 10)),
            hour = Integer.parseInt(chs.substring(11, 13)),
            minute = Integer.parseInt(chs.substring(13));
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.DATE, day);
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }
    
    // Formats the Calendar's time with the custom time format (e.g. hh:mm:ss)
    public static String formatTime(Calendar cal) {
        // In 12-hour mode Calendar.HOUR is 0 at noon and midnight, which the clock shows as 12.
        int h = WorldClockScreens.use24Hour ? cal.get(Calendar.HOUR_OF_DAY) : cal.get(Calendar.HOUR),
            m = cal.get(Calendar.MINUTE),
            s = cal.get(Calendar.SECOND),
            am = cal.get(Calendar.AM_PM);
        if (!WorldClockScreens.use24Hour && h == 0) h = 12;
        String hh = (h < 10 ? "0" : "") + Integer.toString(h),
               mm = (m < 10 ? "0" : "") + Integer.toString(m),
               ss = (s < 10 ? "0" : "") + Integer.toString(s);
        StringBuffer buffer = new StringBuffer(8);
        for (int i = 0; i < timeFormat.length(); i++) {
            switch (timeFormat.charAt(i)) {
                case 'h':
                case 'H':
                    buffer.append(hh);
                    // Each letter consumes two format characters, so "hh" emits the hour once.
                    i++;
                    break;
                case 'm':
                case 'M':
                    buffer.append(mm);
                    i++;
                    break;
                case 's':
                case 'S':
                     buffer.append(ss);
                     i++;
                     break;
                default:
                     // Each non-letter character also becomes the separator that getGmtLabel uses
                     // for fractional hours.
                     separator = timeFormat.charAt(i);
                     buffer.append(timeFormat.charAt(i));
                     break;
            }
        }
        return WorldClockScreens.use24Hour ?
               buffer.toString() :
                   am == Calendar.AM ?
                       Strings.get(7, new String[] { buffer.toString() }) :
                       Strings.get(33, new String[] { buffer.toString() });
    }

    // Formats the Calendar's date with the custom date format (e.g. DD/MM/YYYY)
    public static String formatDate(Calendar cal) {
        String str,
               dd = Integer.toString(cal.get(Calendar.DATE)),
               mm = Integer.toString(cal.get(Calendar.MONTH) + 1),
               yyyy = Integer.toString(cal.get(Calendar.YEAR));
        if (dd.length() < 2) dd = "0" + dd;
        if (mm.length() < 2) mm = "0" + mm;
        while (yyyy.length() < 4) yyyy = "0" + yyyy;
        StringBuffer buffer = new StringBuffer(10);
        for (int i = 0; i < dateFormat.length(); i++) {
            switch (dateFormat.charAt(i)) {
                case 'd':
                case 'D':
                    str = dd;
                    buffer.append(str);
                    i++;
                    break;
                case 'm':
                case 'M':
                    str = mm;
                    buffer.append(str);
                    i++;
                    break;
                case 'y':
                case 'Y':
                     str = yyyy;
                     buffer.append(str);
                     // A year letter consumes four format characters, matching "YYYY". The day and
                     // month letters consume two each.
                     i += 3;
                     break;
                default:
                     buffer.append(dateFormat.charAt(i));
            }
        }
        return buffer.toString();
    }
}
