package com.nokia.mid.appl.wclk;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

// This class represents a clock entry.
public class ClockEntry {
  // The ID of a built-in clock entry, or -1 for a user entry.
  public int recordId;

  // The name of the clock entry.
  public String name;

  // The label of the clock entry.
  public String label;

  // The note of the clock entry.
  public String note;

  // The time offset to UTC in minutes.
  public int utcOffset;

  // Two Daylight Saving periods, stored as start/end date pairs.
  // A null date means that the period is not set.
  public Date[] dstPeriods;

  // Whether the last computed local time was in Daylight Saving.
  public boolean inDst;

  // The horizontal map position of the clock entry; it wraps around at 1152.
  public int longitude;
  // The vertical map position of the clock entry.
  public int latitude;

  public ClockEntry(int recordId, String name, String label, String note,
      int utcOffset, int longitude, int latitude, Date[] dstPeriods) {
    this.recordId = recordId;
    this.name = cleanText(name);
    this.label = cleanText(label);
    this.note = cleanText(note);
    this.utcOffset = utcOffset;
    this.longitude = longitude;
    this.latitude = latitude;
    this.dstPeriods = dstPeriods;
  }
  // Cuts a piece of text at its first line break, which becomes an ellipsis.
  public static String cleanText(String orig) {
    orig.trim();
    orig = orig.replace('\r', '\u2026');
    orig = orig.replace('\n', '\u2026');
    orig = orig.replace('\u0085', '\u2026');
    orig = orig.replace('\f', '\u2026');
    orig = orig.replace('\u000b', '\u2026');
    orig = orig.replace('\u2029', '\u2026');
    orig = orig.replace('\u2028', '\u2026');
    if (orig.indexOf('\u2026') > -1) {
      orig = orig.substring(0, orig.indexOf('\u2026') + 1);
    }
    return orig.trim();
  }

  // The number of clock entries that are built-in.
  public static int builtInCount = 0;

  // The maximum number of clock entries that can be user-defined.
  public static int userSlots = 5;

  // The flags of the built-in entries that were removed.
  public static boolean[] removedFlags;

  // The date format.
  public static String dateFormat;

  // The time format.
  public static String timeFormat;

  // The time separator.
  private static char separator;

  // The vector of all clock entries.
  public static Vector entries;

  // The index of the clock entry that has the current focus.
  public static int currentIndex;

  // The index of the clock entry that is marked, or -1 if none is.
  public static int markedIndex = -1;

  // The vector of all clock entries, sorted by their offsets.
  public static Vector byOffset;

  // The vector of all clock entries, sorted by their latitudes.
  public static Vector byLatitude;

  // Returns this clock entry's local time.
  public Calendar getCalendar() {
    return computeLocalTime();
  }

  // Returns the calendar that contains the local time and date.
  private Calendar computeLocalTime() {
    Calendar cal = Calendar.getInstance();

    // get time from Marked Item, then adjust by bias
    Date dt = cal.getTime();
    long ldate = dt.getTime();

    // subtract offset (in milliseconds) to UTC and offset for DST
    ClockEntry mrk = (ClockEntry) entries.elementAt(markedIndex);
    ldate = ldate - (mrk.utcOffset * 60000)
        - (mrk.isInDst(ldate) ? 3600000 : 0);
    ldate = ldate + (this.utcOffset * 60000);

    // compute and store Daylight Saving value
    this.inDst = isInDst(ldate);

    // add offset for DST
    if (this.inDst) {
      ldate = ldate + 3600000;
    }

    dt.setTime(ldate);
    cal.setTime(dt);

    return cal;
  }

  // Returns true iff clock is in Daylight Saving for the ldate parameter.
  private boolean isInDst(long ldate) {
    boolean inDst;
    int dstIndex;
    long lstart, lstop;
    inDst = false;
    for (dstIndex = 0; dstIndex < 4; dstIndex += 2) {
      if (dstPeriods[dstIndex] != null && dstPeriods[dstIndex + 1] != null) {
        lstart = dstPeriods[dstIndex].getTime();
        lstop = dstPeriods[dstIndex + 1].getTime();

        // The time plus one hour must still be before the end date.
        if (ldate >= lstart && ldate + 3600000 < lstop) {
          inDst = true;
          break;
        }
      }
    }
    return inDst;
  }

  // Reposition an item in the sorted vectors.
  public static void reposition(ClockEntry item) {
    byOffset.removeElement(item);
    byLatitude.removeElement(item);
    for (int i = 0; i < byOffset.size(); i++) {
      if (((ClockEntry) byOffset.elementAt(i)).utcOffset > item.utcOffset) {
        byOffset.insertElementAt(item, i);
        break;
      }
    }
    if (!byOffset.contains(item)) {
      byOffset.addElement(item);
    }
    for (int i = 0; i < byLatitude.size(); i++) {
      if (((ClockEntry) byLatitude.elementAt(i)).latitude > item.latitude) {
        byLatitude.insertElementAt(item, i);
        break;
      }
    }
    if (!byLatitude.contains(item)) {
      byLatitude.addElement(item);
    }
  }

  // Returns the index of the clock entry in the entries vector.
  public static int indexOfEntry(ClockEntry item) {
    return entries.indexOf(item);
  }

  // Returns the clock entry at the given index in the entries vector.
  public static ClockEntry getEntry(int index) {
    return (ClockEntry) entries.elementAt(index);
  }

  // Returns the previous clock entry, relative to the item parameter.
  // If select is true, the current index is moved to the previous clock entry.
  public static ClockEntry previousEntry(ClockEntry item, boolean select) {
    ClockEntry prev;
    int offset = item.utcOffset;
    int i = byOffset.indexOf(item) - 1;

    // find the first entry that has a smaller offset, wrapping around
    for (;;) {
      if (i < 0) {
        i = byOffset.size() - 1;
        prev = (ClockEntry) byOffset.elementAt(i);
        break;
      }
      prev = (ClockEntry) byOffset.elementAt(i);
      if (prev.utcOffset < offset) {
        break;
      }
      i--;
    }

    // need to find entry nearest to 'item', with same offset
    int lonh = timeDiff(prev.longitude, item.longitude);
    int diff2 = (lonh * lonh) + (prev.latitude - item.latitude)
        * (prev.latitude - item.latitude);
    int off = prev.utcOffset;
    for (int k = i - 1; k >= 0; k--) {
      ClockEntry tmp = (ClockEntry) byOffset.elementAt(k);
      if (tmp.utcOffset != off) {
        break;
      }
      lonh = timeDiff(tmp.longitude, item.longitude);
      int dif2 = (lonh * lonh) + (tmp.latitude - item.latitude)
          * (tmp.latitude - item.latitude);
      if (dif2 < diff2) {
        diff2 = dif2;
        prev = tmp;
      }
    }

    if (select) {
      select(prev);
    }
    return prev;
  }

  // Returns the difference between the longitude values x and y,
  // wrapped around the globe.
  private static int timeDiff(int x, int y) {
    int a = x - y;
    if (a > 576)
      a -= 1152;
    else if (a < -576)
      a += 1152;
    return a;
  }

  // Returns the next clock entry, relative to the item parameter.
  // If b is true, the current index is moved to the next clock entry.
  public static ClockEntry nextEntry(ClockEntry item, boolean b) {
    ClockEntry next;
    int offset = item.utcOffset;
    int i = byOffset.indexOf(item) + 1;

    // find the first entry that has a greater offset, wrapping around
    for (;;) {
      if (i > byOffset.size() - 1) {
        i = 0;
        next = (ClockEntry) byOffset.elementAt(0);
        break;
      }
      next = (ClockEntry) byOffset.elementAt(i);
      if (next.utcOffset > offset) {
        break;
      }
      i++;
    }

    // need to find entry nearest to 'item', with same offset
    int lonh = timeDiff(next.longitude, item.longitude);
    int diff2 = (lonh * lonh) + (next.latitude - item.latitude)
        * (next.latitude - item.latitude);
    int off = next.utcOffset;
    for (int k = i + 1; k < byOffset.size(); k++) {
      ClockEntry tmp = (ClockEntry) byOffset.elementAt(k);
      if (tmp.utcOffset != off) {
        break;
      }
      lonh = timeDiff(tmp.longitude, item.longitude);
      int dif2 = (lonh * lonh) + (tmp.latitude - item.latitude)
          * (tmp.latitude - item.latitude);
      if (dif2 < diff2) {
        diff2 = dif2;
        next = tmp;
      }
    }

    if (b) {
      select(next);
    }
    return next;
  }

  // Returns the previous clock entry in latitude order that has the same offset
  // as the item parameter, or null if there is none.
  // If b is true, the current index is moved to the previous clock entry.
  public static ClockEntry previousInSameZone(ClockEntry item, boolean b) {
    ClockEntry prev;
    int offset = item.utcOffset;
    int index = byLatitude.indexOf(item);
    do {
      index--;
      if (index < 0) {
        prev = null;
        break;
      }
      prev = (ClockEntry) byLatitude.elementAt(index);
    } while (offset != prev.utcOffset);
    if (b) {
      select(prev);
    }
    return prev;
  }

  // Returns the next clock entry in latitude order that has the same offset
  // as the item parameter, or null if there is none.
  // If b is true, the current index is moved to the next clock entry.
  public static ClockEntry nextInSameZone(ClockEntry item, boolean b) {
    ClockEntry next;
    int offset = item.utcOffset;
    int index = byLatitude.indexOf(item);
    do {
      index++;
      if (index > byLatitude.size() - 1) {
        next = null;
        break;
      }
      next = (ClockEntry) byLatitude.elementAt(index);
    } while (offset != next.utcOffset);
    if (b) {
      select(next);
    }
    return next;
  }

  // Sets the clock entry item as the current item.
  public static void select(ClockEntry item) {
    if (item == null) {
      return;
    }
    for (int k = 0; k < entries.size(); k++) {
      ClockEntry tmp = (ClockEntry) entries.elementAt(k);
      if (item == tmp) {
        currentIndex = k;
      }
    }
  }

  // Inserts the item parameter as a new clock entry after the current index.
  public static void insert(ClockEntry item) {
    if (currentIndex < markedIndex) {
      markedIndex++;
    }
    entries.insertElementAt(item, currentIndex + 1);
    reposition(item);
    currentIndex++;
    if (item.recordId >= 0 && item.recordId < builtInCount) {
      // cancels deleted flag because the built-in element is restored
      removedFlags[item.recordId] = false;
    }
  }

  // Removes the clock entry at the current index.
  public static void removeCurrent() {
    if (currentIndex == markedIndex) {
      markedIndex = -1;
    } else if (currentIndex < markedIndex) {
      markedIndex--;
    }
    ClockEntry del = (ClockEntry) entries.elementAt(currentIndex);
    if (del.recordId >= 0 && del.recordId < builtInCount) {
      removedFlags[del.recordId] = true;
    }

    // compute surroundings to give a possible focus to after removal
    ClockEntry nxt = nextInSameZone(del, false);
    ClockEntry prev = previousInSameZone(del, false);
    ClockEntry nextItem;
    if (nxt == null && prev != null) {
      nextItem = prev;
    } else if (nxt != null && prev == null) {
      nextItem = nxt;
    } else if (nxt == null && prev == null) {
      nextItem = nextEntry(del, false);
    } else {
      // both neighbours have the same offset,
      // so we just look which one of nxt and prev is closest to del
      int llat_n = (del.longitude - nxt.longitude)
          * (del.longitude - nxt.longitude);
      int alat_n = (del.latitude - nxt.latitude)
          * (del.latitude - nxt.latitude);
      int llat_p = (del.longitude - prev.longitude)
          * (del.longitude - prev.longitude);
      int alat_p = (del.latitude - prev.latitude)
          * (del.latitude - prev.latitude);
      if (llat_n + alat_n > llat_p + alat_p) {
        // prev is closer to del
        nextItem = prev;
      } else {
        nextItem = nxt;
      }
    }

    entries.removeElementAt(currentIndex);
    byOffset.removeElement(del);
    byLatitude.removeElement(del);
    select(nextItem);
  }

  // Removes the clock entry at a specific index from the sorted vectors.
  public static void removeAt(int index) {
    ClockEntry tmp = (ClockEntry) entries.elementAt(index);
    byOffset.removeElement(tmp);
    byLatitude.removeElement(tmp);
  }

  // Replaces the current clock entry with the item parameter.
  public static void replaceCurrent(ClockEntry item) {
    ClockEntry removed = (ClockEntry) entries.elementAt(currentIndex);
    if (removed.recordId >= 0 && removed.recordId < builtInCount) {
      removedFlags[removed.recordId] = true;
    }
    removeAt(currentIndex);
    reposition(item);
    entries.setElementAt(item, currentIndex);
  }

  // Returns the clock entry that has the name parameter,
  // or the last entry if none has it.
  public static ClockEntry findByName(String name) {
    ClockEntry item = null;
    for (int k = 0; k < entries.size(); k++) {
      item = (ClockEntry) entries.elementAt(k);
      if (item.name.compareTo(name) == 0) {
        break;
      }
    }
    return item;
  }

  // Makes the entry that has the name parameter the current and marked entry.
  public static void selectByName(String name) {
    int k;
    int len = entries.size();
    for (k = 0; k < len; k++) {
      ClockEntry tmp = (ClockEntry) entries.elementAt(k);
      if (tmp.name.compareTo(name) == 0) {
        break;
      }
    }
    markedIndex = k;
    currentIndex = k;
  }

  // Returns the marked clock entry.
  public static ClockEntry getMarked() {
    return (ClockEntry) entries.elementAt(markedIndex);
  }

  // Returns true iff the item parameter is marked.
  public static boolean isMarked(ClockEntry item) {
    return entries.indexOf(item) == markedIndex;
  }

  // Returns an array of entries' names that match the text parameter.
  // Names are compared starting at index "start" of entries.
  // The search is case insensitive.
  public static String[] findNames(String text, int start) {
    String[] k = null;
    int i = 0;
    int len = entries.size();
    String tmp = text.toLowerCase();
    String[] names = new String[len];
    for (int j = 0; j < len; j++) {
      String name = ((ClockEntry) entries.elementAt((start + j) % len)).name;
      if (name.toLowerCase().startsWith(tmp)) {
        names[i++] = name;
      }
    }
    if (i > 0) {
      k = new String[i];
      for (int j = 0; j < i; j++) {
        k[j] = names[j];
      }
    }
    return k;
  }

  // Returns the clock entry at the current index.
  public static ClockEntry getCurrent() {
    return (ClockEntry) entries.elementAt(currentIndex);
  }

  // Returns true if the number of clock entries has reached the maximum allowed.
  public static boolean isFull() {
    return entries.size() == builtInCount + userSlots;
  }

  // Returns true if there is one (1) clock entry only.
  public static boolean isSingle() {
    return entries.size() == 1;
  }

  // Returns true if there is no marked clock entry.
  public static boolean noneMarked() {
    return markedIndex == -1;
  }

  // Returns the offset of the clock entry in readable form.
  // For example, "+5h" or "-3:30h".
  public String getOffsetLabel() {
    String sign;
    String minutesString;
    String hoursString;
    int hours = Math.abs(utcOffset) / 60;
    int minutes = Math.abs(utcOffset) % 60;

    sign = "";
    if (utcOffset < 0) {
      sign = "-";
    } else {
      sign = "+";
    }

    hoursString = Integer.toString(hours);
    minutesString = minutes == 0 ? "" : separator + Integer.toString(minutes);

    return sign + hoursString + minutesString + "h";
  }

  // Returns the offset string to be used as an offset code.
  // For example, "HHMM" or "-HHMM".
  public String getOffsetCode() {
    String minutesString;
    String hoursString;
    int hours = Math.abs(utcOffset) / 60;
    int minutes = Math.abs(utcOffset) % 60;

    String sign = "";
    if (utcOffset < 0) {
      sign = "-";
    }

    hoursString = (hours < 10 ? "0" : "") + Integer.toString(hours);
    minutesString = (minutes < 10 ? "0" : "")
        + Integer.toString(minutes);

    return sign + hoursString + minutesString;
  }

  // Returns the offset from UTC in minutes, given an offset code.
  // Returns -1 if the code is malformed and -2 if it is out of range.
  public static int parseOffset(String text) {
    // accepted forms: -HHMM, -HH, -H, HHMM, HH, H
    int sign;

    boolean detectedCase1 = text.length() == 5 && text.charAt(0) == '-';
    boolean detectedCase2 = text.length() == 3 && text.charAt(0) == '-';
    boolean detectedCase3 = text.length() == 2 && text.charAt(0) == '-';
    boolean detectedCase4 = text.length() == 4 && text.charAt(0) != '-';
    boolean detectedCase5 = text.length() == 2 && text.charAt(0) != '-';
    boolean detectedCase6 = text.length() == 1 && text.charAt(0) != '-';
    if (!(detectedCase1 || detectedCase2 || detectedCase3 || detectedCase4
        || detectedCase5 || detectedCase6)) {
      return -1;
    }

    int slope = 0;
    if ((detectedCase1 || detectedCase2 || detectedCase3)) {
      sign = -1;
    } else {
      sign = 1;
    }
    String zone = text;
    if (sign == -1) {
      zone = text.substring(1);
    }
    String zoneHours = "00";
    String zoneMinutes = "00";
    if (!(detectedCase1 || detectedCase4)) {
      if (!(detectedCase2 || detectedCase5)) {
        if ((detectedCase3 || detectedCase6)) {
          zoneHours = "0" + zone.substring(0, 1);
        }
      } else {
        zoneHours = zone.substring(0, 2);
      }
    } else {
      zoneHours = zone.substring(0, 2);
      zoneMinutes = zone.substring(2, 4);
    }
    int zoneHoursInteger = Integer.parseInt(zoneHours);
    int zoneMinutesInteger = Integer.parseInt(zoneMinutes);

    slope = sign * (zoneHoursInteger * 60 + zoneMinutesInteger);
    boolean offsetNotMultipleOf15 = !(zoneMinutesInteger % 15 == 0);
    if (offsetNotMultipleOf15) {
      return -1;
    }
    if (slope < -720 || slope > 840) {
      return -2;
    }
    return slope;
  }

  // Returns the formatted date of this clock entry's Daylight Saving Time
  // specified by date.
  public String formatDstDate(int date) {
    if (dstPeriods[date] == null) {
      return "--";
    }
    Calendar cal = Calendar.getInstance();
    cal.setTime(dstPeriods[date]);
    return formatDate(cal);
  }

  // Returns the date parsed from this string. Note that seconds are set to zero(0)!!
  public static Date parseDate(String text) {
    if (text.length() != 15) {
      return null;
    }
    int day = Integer.parseInt(text.substring(0, 2));
    int month = Integer.parseInt(text.substring(3, 5)) - 1;
    int year = Integer.parseInt(text.substring(6, 10));
    int hour = Integer.parseInt(text.substring(11, 13));
    int minute = Integer.parseInt(text.substring(13));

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

  // Returns the formatted time of the calendar parameter.
  public static String formatTime(Calendar calendar) {
    return formatTime(calendar, Settings.confirmDelete);
  }

  // Returns the formatted time of the calendar parameter, by using
  // the twentyFourHour parameter (true or false) to determine if
  // time is formatted into 24 or 12 hours.
  public static String formatTime(Calendar calendar,
      boolean twentyFourHour) {
    int hour = twentyFourHour ? calendar.get(Calendar.HOUR_OF_DAY) : calendar
        .get(Calendar.HOUR);
    if (!twentyFourHour && hour == 0) {
      hour = 12;
    }
    int min = calendar.get(Calendar.MINUTE);
    int sec = calendar.get(Calendar.SECOND);
    int ampm = calendar.get(Calendar.AM_PM);
    String h = (hour < 10 ? "0" : "") + Integer.toString(hour);
    String m = (min < 10 ? "0" : "") + Integer.toString(min);
    String s = (sec < 10 ? "0" : "") + Integer.toString(sec);
    StringBuffer buf = new StringBuffer(8);
    String str;
    for (int i = 0; i < timeFormat.length(); i++) {
      switch (timeFormat.charAt(i)) {
        case 'h':
        case 'H':
          buf.append(h);
          i++;
          break;
        case 'm':
        case 'M':
          buf.append(m);
          i++;
          break;
        case 's':
        case 'S':
          buf.append(s);
          i++;
          break;
        default:
          separator = timeFormat.charAt(i);
          buf.append(timeFormat.charAt(i));
          break;
      }
    }
    if (!twentyFourHour) {
      if (ampm == Calendar.AM) {
        str = Messages.get(8,
            new String[] { buf.toString() });
      } else {
        str = Messages.get(36,
            new String[] { buf.toString() });
      }
    } else {
      str = buf.toString();
    }
    return str;
  }

  // Returns the formatted date (day, month, year) of the calendar parameter.
  public static String formatDate(Calendar calendar) {
    String d = Integer.toString(calendar.get(Calendar.DATE));
    if (d.length() < 2) {
      d = "0" + d;
    }
    String m = Integer.toString(calendar.get(Calendar.MONTH) + 1);
    if (m.length() < 2) {
      m = "0" + m;
    }
    String y = Integer.toString(calendar.get(Calendar.YEAR));
    while (y.length() < 4) {
      y = "0" + y;
    }
    StringBuffer buf = new StringBuffer(10);
    for (int i = 0; i < dateFormat.length(); i++) {
      switch (dateFormat.charAt(i)) {
        case 'd':
        case 'D':
          buf.append(d);
          i++;
          break;
        case 'm':
        case 'M':
          buf.append(m);
          i++;
          break;
        case 'y':
        case 'Y':
          buf.append(y);
          i += 3;
          break;
        default:
          buf.append(dateFormat.charAt(i));
          break;
      }
    }
    return buf.toString();
  }

  // Initializes the data entries.
  public static void initialize() {
    loadResources();
    loadRecordStore();
  }

  // Load the default data resources.
  private static void loadResources() {
    InputStream res = null;
    InputStream comm = null;
    entries = new Vector();
    byOffset = new Vector();
    byLatitude = new Vector();

    int count = 0;
    String loc_order = null;

    String homeName = "";
    try {
      boolean localeExist = true;

      res = WorldClockMIDlet.instance.getClass().getResourceAsStream(
          "/wclk_res." + Messages.language);
      comm = WorldClockMIDlet.instance.getClass().getResourceAsStream(
          "/wclk_comm");
      if (res == null) {
        localeExist = false;
        res = WorldClockMIDlet.instance.getClass().getResourceAsStream(
            "/wclk_res.xx");
      }
      if (res != null && comm != null) {
        DataInputStream r = new DataInputStream(res);
        DataInputStream c = new DataInputStream(comm);

        // L10N: Get loc_order from .jar
        loc_order = readLocalizedName(c);
        if (!localeExist) {
          loc_order = null;
        }

        // Read the setting flag and the date and time formats and continue to
        // read the entries.

        Settings.confirmDelete = r.readUTF().equals("1");
        dateFormat = r.readUTF();
        timeFormat = r.readUTF();
        homeName = r.readUTF();

        // Reading ends with an exception at the end of the resources.
        for (;;) {
          // Add the read entries in succession to the entries variable.
          ClockEntry item = new ClockEntry(count, r.readUTF(), // name
              r.readUTF(), // label
              c.readUTF(), // note
              Integer.parseInt(c.readUTF().trim()), // offset
              Integer.parseInt(c.readUTF().trim()), // longitude
              Integer.parseInt(c.readUTF().trim()), // latitude
              new Date[] {parseDate(c.readUTF().trim()),
                  parseDate(c.readUTF().trim()),
                  parseDate(c.readUTF().trim()),
                  parseDate(c.readUTF().trim()) });
          reposition(item);
          entries.addElement(item);
          count++;
        }

      }
      return;
    } catch (Exception e) {
      try {
        if (res != null) {
          res.close();
        }
        if (comm != null) {
          comm.close();
        }
      } catch (Exception e1) {
      } // ignore

      builtInCount = count;

      if (loc_order != null) {
        // L10N: Reorder entries according to the localized order
        Vector tmp = entries;
        entries = new Vector();
        entries.setSize(builtInCount);
        for (int i = 0; i < builtInCount; i++) {
          entries
              .setElementAt(
                  tmp.elementAt(i),
                  // Each two hex digits give the 1-based target position
                  Integer.parseInt(loc_order.substring(i * 2, (i + 1) * 2), 16) - 1);
        }
      }

      removedFlags = new boolean[builtInCount];
      for (int i = 0; i < builtInCount; i++) {
        removedFlags[i] = false;
      }

      // Select the entry that has the name specified in the homeName parameter.
      for (int i = 0; i < builtInCount; i++) {
        ClockEntry item = (ClockEntry) entries.elementAt(i);
        if (item.name.compareTo(homeName) == 0) {
          currentIndex = i;
          break;
        }
      }
    }
  }

  // Load the data from the record store.
  private static void loadRecordStore() {
    RecordStore rs = null;
    try {
      rs = RecordStore.openRecordStore("wclkrms", true);
      if (rs.getNumRecords() != 0) {
        try {
          ByteArrayInputStream bis = new ByteArrayInputStream(rs
              .getRecord(1));
          DataInputStream dis = new DataInputStream(bis);
          byte removedCount = dis.readByte();
          for (byte i = 0; i < removedCount; i++) {
            byte index = dis.readByte();
            removedFlags[index] = true;
          }
          for (int i = entries.size() - 1; i >= 0; i--) {
            ClockEntry item = (ClockEntry) entries.elementAt(i);
            if (removedFlags[item.recordId]) {
              removeAt(i);
              entries.removeElementAt(i);
            }
          }
          byte readByteCount = dis.readByte();
          for (int i = 0; i < readByteCount; i++) {
            ClockEntry item = new ClockEntry(-1, dis.readUTF(), // name
                dis.readUTF(), // label
                dis.readUTF(), // note
                dis.readInt(), // offset
                dis.readInt(), // longitude
                dis.readInt(), // latitude
                new Date[] { readDate(dis), readDate(dis),
                    readDate(dis), readDate(dis) });
            int index = dis.readByte(); // restore saved location
            entries.insertElementAt(item, index);
            reposition(item);
          }
          Settings.confirmDelete = dis.readBoolean();
          currentIndex = dis.readByte();
          if (currentIndex >= 0) {
            int len = entries.size();
            for (int i = 0; i < len; i++) {
              ClockEntry tmp = (ClockEntry) entries.elementAt(i);
              if (tmp.recordId == currentIndex) {
                currentIndex = i;
                break;
              }
            }
          } else {
            currentIndex = -currentIndex - 1;
          }
          markedIndex = dis.readByte();
          if (markedIndex != -1) {
            if (markedIndex >= 0) {
              int len = entries.size();
              for (int i = 0; i < len; i++) {
                ClockEntry tmp = (ClockEntry) entries.elementAt(i);
                if (tmp.recordId == markedIndex) {
                  markedIndex = i;
                  break;
                }
              }
            } else {
              markedIndex = -markedIndex - 2;
            }
          }
          Settings.setHomeZoneIndex(dis.readByte());
        } catch (IOException e) {
        }
      }
      rs.closeRecordStore();
    } catch (RecordStoreException rse) {
    }
  }

  // Reads the entry order for the current locale, or null if there is none.
  private static String readLocalizedName(DataInputStream c)
      throws IOException {
    String locale = System.getProperty("microedition.locale") + ";"; // ex: "en_US;"

    // L10N: Read the order of entries according to the current locale
    String result = null;

    int sortedEntriesCount = Integer.parseInt(c.readUTF()
        .trim());
    for (int i = 0; i < sortedEntriesCount; i++) {
      String token = c.readUTF();
      if (token.startsWith(locale)) {
        result = token.substring(locale.length());
      }
    }
    // L10N: End of reading the order of entries according to the current
    // locale
    return result;
  }

  // Saves entries in the record store.
  public static void saveRecordStore() {
    RecordStore rs = null;
    try {
      byte[] b;
      RecordStore.deleteRecordStore("wclkrms");
      rs = RecordStore.openRecordStore("wclkrms", true);
      try {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);

        byte removedCount = 0;
        for (byte i = 0; i < builtInCount; i++) {
          if (removedFlags[i]) {
            removedCount++;
          }
        }
        dos.writeByte(removedCount);
        for (byte i = 0; i < builtInCount; i++) {
          if (removedFlags[i]) {
            dos.writeByte(i);
          }
        }

        // Count the number of user entries and write the count.
        byte extra_count = 0;
        int len = entries.size();
        for (int i = 0; i < len; i++) {
          ClockEntry item = (ClockEntry) entries.elementAt(i);
          if (item.recordId < 0) {
            extra_count++;
          }
        }
        dos.writeByte(extra_count);

        // Write each user entry together with its position in the 'entries' vector.
        for (int i = 0; i < len; i++) {
          ClockEntry entry = (ClockEntry) entries.elementAt(i);
          if (entry.recordId < 0) {
            Date[] dates = entry.dstPeriods;
            dos.writeUTF(entry.name);
            dos.writeUTF(entry.label);
            dos.writeUTF(entry.note);
            dos.writeInt(entry.utcOffset);
            dos.writeInt(entry.longitude);
            dos.writeInt(entry.latitude);
            writeDate(dos, dates[0]);
            writeDate(dos, dates[1]);
            writeDate(dos, dates[2]);
            writeDate(dos, dates[3]);
            dos.writeByte(i); // save user entry location
          }
        }

        dos.writeBoolean(Settings.confirmDelete);
        ClockEntry cur = getCurrent();
        dos.writeByte(cur.recordId < 0 ? (byte) (-currentIndex - 1)
            : (byte) cur.recordId);
        if (noneMarked()) {
          dos.writeByte(-1);
        } else {
          ClockEntry tmp = getMarked();
          // A user entry is written as -index - 2, so -1 stays the code for none marked.
          dos.writeByte(tmp.recordId < 0 ? (byte) (-markedIndex - 2)
              : (byte) tmp.recordId);
        }
        dos.writeByte((byte) Settings.getHomeZoneIndex());

        b = bos.toByteArray();
        rs.addRecord(b, 0, bos.size());
      } catch (IOException ioe) {
      }
      rs.closeRecordStore();
    } catch (RecordStoreException rse) {
    }
  }

  // Writes the date to the DataOutputStream.
  private static void writeDate(DataOutputStream dos, Date date)
      throws IOException {
    dos.writeLong(date == null ? -1 : date.getTime());
  }

  // Reads a date from the DataInputStream.
  private static Date readDate(DataInputStream dis) throws IOException {
    long l = dis.readLong();
    return l == -1 ? null : new Date(l);
  }
}
