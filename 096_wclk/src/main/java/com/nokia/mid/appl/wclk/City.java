/*
 * Keeps the world clock's city list in shared static state. allCities holds the order the user
 * sees, offsetOrder and latitudeOrder hold the same cities sorted by offset and by latitude, and
 * currentIndex and selectedIndex point into allCities. load() must run first: it builds the list
 * from two bundled resource streams, then applies the single record that saveState() writes to the
 * record store. The find methods walk the sorted vectors to step between neighbouring zones, and
 * the insert, remove and replace methods keep all three vectors and the enabledSlots flags in
 * step. Local times treat the device clock as the selected city's wall time, then shift it by
 * offsets and DST hours.
 */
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

public class City
{
   /**
    * recordIndex is the city's position in the bundled resource data, or -1 for a city restored
    * from the record store. offset is counted in minutes (60000 ms per unit in computeLocalTime).
    */
   public int recordIndex, offset, longitude, latitude;
   public String name, code, country;
   /**
    * Two DST periods as start/end pairs at indexes 0-1 and 2-3; isInDst skips any pair with a null
    * entry.
    */
   public Date[] transitions;
   /**
    * Set as a side effect of computeLocalTime, so it reflects the most recent getLocalTime call on
    * this city.
    */
   public boolean inDst;
   public static int slotCount = 0;                          // number of slots pre-defined in "wclk_res."
   public static int extraSlots = 5;                         // number of free slots for user
   public static String dateFormat;
   public static String timeFormat;
   private static char separator;
   /**
    * Sentinel for selectedIndex meaning no city is selected. loadFromResources sets it to
    * slotCount + extraSlots, the same capacity that isFull tests for.
    */
   public static int homeIndex = 0;
   /**
    * One flag per bundled city: true while that city is out of allCities, false while it is
    * listed. insertCity, removeCurrent and replaceCurrent change it, and saveState persists the
    * true ones.
    */
   public static boolean[] enabledSlots;
   /**
    * Holds null placeholders during loadFromResources until each bundled city is set at its
    * name-order position.
    */
   public static Vector allCities;
   /**
    * Ascending by offset. reposition places a city after any existing ones with an equal offset,
    * so each offset forms a contiguous run that findNext and findPrevious scan.
    */
   public static Vector offsetOrder;
   /**
    * Ascending by latitude, with the same tie rule as offsetOrder.
    */
   public static Vector latitudeOrder;
   /**
    * Position in allCities of the city under the cursor.
    */
   public static int currentIndex;
   /**
    * Position in allCities of the city whose time the device clock is taken to show, or homeIndex
    * when none is selected. The initializer copies homeIndex while it is still 0;
    * loadFromResources resets it.
    */
   public static int selectedIndex = homeIndex;

   public City (int recordIndex, String name, String code, String country, int offset, int longitude, int latitude, Date[] transitions)
   {
      this.recordIndex = recordIndex;
      this.code = code;
      this.name = name;
      this.country = country;
      this.offset = offset;
      this.longitude = longitude;
      this.latitude = latitude;
      this.transitions = transitions;
   }

   public Calendar getLocalTime()
   {
      // Also refreshes inDst as a side effect.
      return computeLocalTime();
   }

   /**
    * Example: for device time T, a selected offset of +60 outside DST, and this city at -300
    * outside DST, subtracting 3,600,000 gives UTC and subtracting 18,000,000 more gives T minus
    * six hours.
    */
   private Calendar computeLocalTime()
   {
      Calendar result = Calendar.getInstance();
      long currentTime = (result.getTime()).getTime();
      City selected = (City) allCities.elementAt(selectedIndex);
      // Undoes the selected city's offset and its DST hour to reach UTC. The selected city's DST
      // test runs on the raw device time.
      long newTime = currentTime - 60000 * selected.offset - (selected.isInDst(currentTime) ? 3600000 : 0);
      newTime = newTime + 60000 * offset;
      // DST is tested on this city's shifted standard time, not on the device time.
      inDst = isInDst(newTime);
      if (inDst) newTime += 3600000L;
      Date dt = result.getTime();
      dt.setTime(newTime);
      result.setTime(dt);
      return result;
   }

   /**
    * True when time lies in either transition pair. The end test adds an hour, so the last hour
    * before an end transition counts as outside: with the end at 03:00, a time of 02:30 becomes
    * 03:30, which is not before 03:00. Only indexes 0 to 3 are read, so transitions needs at least
    * four entries.
    */
   private boolean isInDst(long time)
   {
      boolean result = false;
      for (int i = 0; i < 4; i += 2)
         if ((transitions[i] != null) && (transitions[i + 1] != null))
            if ((time >= transitions[i].getTime()) && ((time + 3600000) < transitions[i + 1].getTime()))
            {
               result = true;
               break;
            }
      return result;
   }

   /**
    * Removes the city from both sorted vectors first, so it works for new and already listed
    * cities alike. It then inserts the city before the first element with a strictly greater key;
    * each pass is linear.
    */
   public static void reposition(City newCity)
   {
      offsetOrder.removeElement(newCity);
      latitudeOrder.removeElement(newCity);
      for (int i = 0; i < offsetOrder.size(); i++)
      {
         City c = (City) offsetOrder.elementAt(i);
         if (c.offset > newCity.offset)
         {
            offsetOrder.insertElementAt(newCity, i);
            break;
         }
      }
      // No greater key was found, so the city goes last.
      if (!offsetOrder.contains(newCity)) offsetOrder.addElement(newCity);
      for (int i = 0; i < latitudeOrder.size(); i++)
      {
         City c = (City) latitudeOrder.elementAt(i);
         if (c.latitude > newCity.latitude)
         {
            latitudeOrder.insertElementAt(newCity, i);
            break;
         }
      }
      if (!latitudeOrder.contains(newCity)) latitudeOrder.addElement(newCity);
   }

   public static int indexOfCity(City city)
   {
      return allCities.indexOf(city);
   }

   public static City getCity(int key)
   {
      return (City) allCities.elementAt(key);
   }

   /**
    * Steps back from currentCity to the first city with a strictly smaller offset; passing the
    * start wraps to the last element, which has the largest offset. The element found ends its run
    * of equal offsets, so the second loop scans the rest of that run backwards and keeps the city
    * nearest to currentCity by squared distance, using wrapped longitude. On equal distance, the
    * later city in offsetOrder wins. With setCurrent, the result also becomes the current city.
    */
   public static City findPrevious(City currentCity, boolean setCurrent)
   {
      int currentOffset = currentCity.offset;
      City currentMatch = null;
      int currentPosition = offsetOrder.indexOf(currentCity) - 1;
      while (true)
      {
         if (currentPosition < 0)
         {
            currentPosition = offsetOrder.size() - 1;
            currentMatch = (City) offsetOrder.elementAt(currentPosition);
            break;
         }
         currentMatch = (City) offsetOrder.elementAt(currentPosition);
         if (currentMatch.offset < currentOffset) // first city with a smaller offset
            break;
         currentPosition--;
      }
      int currentDeltaLongitude = beyondLimit(currentMatch.longitude, currentCity.longitude);
      int currentDeltaSquare = currentDeltaLongitude * currentDeltaLongitude + (currentMatch.latitude - currentCity.latitude) * (currentMatch.latitude - currentCity.latitude);
      int matchOffset = currentMatch.offset;
      while (true)
      {
         currentPosition--;
         if (currentPosition < 0) break;
         City nextMatch = (City) offsetOrder.elementAt(currentPosition);
         if (nextMatch.offset != matchOffset) break;
         int nextDeltaLongitude = beyondLimit(nextMatch.longitude, currentCity.longitude);
         int nextDeltaSquare = nextDeltaLongitude * nextDeltaLongitude + (nextMatch.latitude - currentCity.latitude) * (nextMatch.latitude - currentCity.latitude);
         if (nextDeltaSquare < currentDeltaSquare) // minimize delta square
         {
            currentDeltaSquare = nextDeltaSquare;
            currentMatch = nextMatch;
         }
      }
      if (setCurrent) setCurrentCity(currentMatch);
      return currentMatch;
   }

   // longitude difference wrapped into the range -halfDay..halfDay
   private static int beyondLimit(int par1, int par2)
   {
      // Half the longitude circle is 576 units, so a full circle is 1152. Example: par1 1100 and
      // par2 -100 give rel 1200, which is above 576, so the result is 1200 - 1152 = 48.
      final int halfDay = 72 * 8;
      int rel = par1 - par2;
      if (rel > halfDay)
         rel -= halfDay << 1;
      else if (rel < -halfDay)
         rel += halfDay << 1;
      return rel;
   }

   /**
    * Mirror of findPrevious. It looks for the first city with a strictly greater offset and wraps
    * to element 0, the smallest offset. That city starts its run, so the second loop scans forward
    * through the run, again keeping the nearest by squared wrapped distance; ties go to the
    * earlier city.
    */
   public static City findNext(City currentCity, boolean setCurrent)
   {
      int currentOffset = currentCity.offset;
      City currentMatch = null;
      int currentPosition = offsetOrder.indexOf(currentCity) + 1;
      while (true)
      {
         if (currentPosition > offsetOrder.size() - 1)
         {
            currentPosition = 0;
            currentMatch = (City) offsetOrder.elementAt(currentPosition);
            break;
         }
         currentMatch = (City) offsetOrder.elementAt(currentPosition);
         if (currentMatch.offset > currentOffset) // first city with a greater offset
            break;
         currentPosition++;
      }
      int currentDeltaLongitude = beyondLimit(currentMatch.longitude, currentCity.longitude);
      int currentDeltaSquare = currentDeltaLongitude * currentDeltaLongitude + (currentMatch.latitude - currentCity.latitude) * (currentMatch.latitude - currentCity.latitude);
      int matchOffset = currentMatch.offset;
      while (true)
      {
         currentPosition++;
         if (currentPosition > offsetOrder.size() - 1) break;
         City nextMatch = (City) offsetOrder.elementAt(currentPosition);
         if (nextMatch.offset != matchOffset) break;
         int nextDeltaLongitude = beyondLimit(nextMatch.longitude, currentCity.longitude);
         int nextDeltaSquare = nextDeltaLongitude * nextDeltaLongitude + (nextMatch.latitude - currentCity.latitude) * (nextMatch.latitude - currentCity.latitude);
         if (nextDeltaSquare < currentDeltaSquare) // minimize delta square
         {
            currentDeltaSquare = nextDeltaSquare;
            currentMatch = nextMatch;
         }
      }
      if (setCurrent) setCurrentCity(currentMatch);
      return currentMatch;
   }

   /**
    * Scans latitudeOrder downwards from currentCity to the nearest entry with exactly the same
    * offset, so the result has equal or lower latitude. Returns null when there is none;
    * setCurrentCity ignores null.
    */
   public static City findPreviousByLatitude(City currentCity, boolean setCurrent)
   {
      City currentMatch = null;
      int currentOffset = currentCity.offset;
      int currentPosition = latitudeOrder.indexOf(currentCity);
      while (true)
      {
         currentPosition--;
         if (currentPosition < 0)
         {
            currentMatch = null;
            break;
         }
         currentMatch = (City) latitudeOrder.elementAt(currentPosition);
         if (currentOffset == currentMatch.offset)
            break;
      }
      if (setCurrent) setCurrentCity(currentMatch);
      return currentMatch;
   }

   /**
    * The same scan upwards in latitudeOrder; past the end it returns null instead of wrapping.
    */
   public static City findNextByLatitude(City currentCity, boolean setCurrent)
   {
      City currentMatch = null;
      int currentOffset = currentCity.offset;
      int currentPosition = latitudeOrder.indexOf(currentCity);
      while (true)
      {
         currentPosition++;
         if (currentPosition > latitudeOrder.size() - 1)
         {
            currentMatch = null;
            break;
         }
         currentMatch = (City) latitudeOrder.elementAt(currentPosition);
         if (currentOffset == currentMatch.offset)
            break;
      }
      if (setCurrent) setCurrentCity(currentMatch);
      return currentMatch;
   }

   /**
    * Compares by identity and does not stop at the first hit. A null or unlisted city leaves
    * currentIndex unchanged.
    */
   public static void setCurrentCity(City city)
   {
      if (city == null) return;
      for (int i = 0; i < allCities.size(); i++)
         if (city == (City) allCities.elementAt(i))
            currentIndex = i;
   }

   /**
    * Inserts directly after the current city. If a city other than home is selected and lies after
    * the cursor, it shifts one place: with current 2 and selected 5, the new city goes to 3 and
    * selected becomes 6. If selected equals current, nothing shifts.
    */
   public static void insertCity(City newCity)
   {
      if ((selectedIndex != homeIndex) && (currentIndex < selectedIndex))
         selectedIndex++;
      allCities.insertElementAt(newCity, currentIndex + 1);
      reposition(newCity);
      currentIndex = allCities.indexOf(newCity);
      // Marks a bundled city's slot as listed; foreign cities (-1) fail the range test.
      if ((newCity.recordIndex >= 0) && (newCity.recordIndex < slotCount))
         enabledSlots[newCity.recordIndex] = false;
   }

   /**
    * Removing the selected city falls back to homeIndex; a selected city after the cursor moves
    * down one place.
    */
   public static void removeCurrent()
   {
      if (currentIndex == selectedIndex)
         selectedIndex = homeIndex;
      else if ((selectedIndex != homeIndex) && (currentIndex < selectedIndex))
         selectedIndex--;
      City removedCity = (City) allCities.elementAt(currentIndex);
      if ((removedCity.recordIndex >= 0) && (removedCity.recordIndex < slotCount))
         enabledSlots[removedCity.recordIndex] = true;
      // The replacement is found before anything is removed, because the find methods start from
      // the removed city's own place in latitudeOrder and offsetOrder. Neighbours with the same
      // offset are preferred, taking the nearer by squared unwrapped distance with ties going to
      // nextCity. With neither neighbour, findNext picks a city from the next larger offset.
      City nextCity = City.findNextByLatitude(removedCity, false);
      City previousCity = City.findPreviousByLatitude(removedCity, false);
      City replacement;
      if ((nextCity == null) && (previousCity != null))
         replacement = previousCity;
      else if ((nextCity != null) && (previousCity == null))
         replacement = nextCity;
      else if ((nextCity != null) && (previousCity != null))
      {
         int delta1 = (removedCity.longitude - nextCity.longitude) * (removedCity.longitude - nextCity.longitude)
               + (removedCity.latitude - nextCity.latitude) * (removedCity.latitude - nextCity.latitude);
         int delta2 = (removedCity.longitude - previousCity.longitude) * (removedCity.longitude - previousCity.longitude)
               + (removedCity.latitude - previousCity.latitude) * (removedCity.latitude - previousCity.latitude);
         replacement = (delta1 > delta2) ? previousCity : nextCity;
      }
      else
         replacement = findNext(removedCity, false);
      // allCities is cut by index first, then the sorted vectors by value.
      allCities.removeElementAt(currentIndex);
      offsetOrder.removeElement(removedCity);
      latitudeOrder.removeElement(removedCity);
      // Moves the cursor to the replacement's position as it stands after the removal shifted
      // indexes.
      setCurrentCity(replacement);
   }

   /**
    * Drops the city only from the sorted vectors. Its allCities entry stays, so the caller must
    * remove or overwrite it.
    */
   public static void detachCity(int key)
   {
      City city = (City) allCities.elementAt(key);
      offsetOrder.removeElement(city);
      latitudeOrder.removeElement(city);
   }

   /**
    * Frees the old city's bundled slot and detaches it while currentIndex still finds it. The new
    * city is then sorted in and overwrites the same allCities position, so neither index needs
    * shifting.
    */
   public static void replaceCurrent(City city)
   {
      City oldCity = (City) allCities.elementAt(currentIndex);
      if ((oldCity.recordIndex >= 0) && (oldCity.recordIndex < slotCount))
         enabledSlots[oldCity.recordIndex] = true;
      detachCity(currentIndex);
      reposition(city);
      allCities.setElementAt(city, currentIndex);
   }

   /**
    * Case-sensitive exact match. If no name matches, the loop ends holding the last city, so null
    * comes back only for an empty list.
    */
   public static City findCity(String name)
   {
      City city = null;
      for (int i = 0; i < allCities.size(); i++)
      {
         city = (City) allCities.elementAt(i);
         if (city.name.compareTo(name) == 0)
            break;
      }
      return city;
   }

   /**
    * Makes the named city both selected and current; with no match, both indexes end at
    * allCities.size().
    */
   public static void selectByName(String name)
   {
      int key = 0;
      int n = allCities.size();
      for (; key < n; key++)
      {
         City city = (City) allCities.elementAt(key);
         if (city.name.compareTo(name) == 0)
            break;
      }
      selectedIndex = key;
      currentIndex = key;
   }

   public static City getSelected()
   {
      return (City) allCities.elementAt(selectedIndex);
   }

   public static boolean isSelected(City city)
   {
      return allCities.indexOf(city) == selectedIndex;
   }

   /**
    * Matches case-insensitively. Scanning starts at start and wraps modulo the size: with four
    * cities and start 2 it checks 2, 3, 0, 1 and returns matches in that order. Returns null when
    * nothing matches, including for an empty list, where the loop never runs.
    */
   public static String[] findByPrefix(String prefix, int start)
//    fetches the names of cities beginning with given prefix, from a given starting position
   {
      int includedCount = 0;
      int overallCount = allCities.size();
      String scanPrefix = prefix.toLowerCase();
      String[] includedArray = null;
      // Sized for the case where every city matches; it is trimmed below.
      String[] overallArray = new String[overallCount];
      for (int i = 0; i < overallCount; i++)
      {
         City city = (City) allCities.elementAt((start + i) % overallCount);
         String cityName = city.name;
         if (cityName.toLowerCase().startsWith(scanPrefix))
            overallArray[includedCount++] = cityName;
      }
      if (includedCount > 0)
      {
         includedArray = new String[includedCount];
         for (int i = 0; i < includedCount; i++)
            includedArray[i] = overallArray[i];
      }
      return includedArray;
   }

   public static City getCurrent()
   {
      return (City) allCities.elementAt(currentIndex);
   }

   public static boolean isFull()
   {
      // Capacity is every bundled city plus extraSlots added ones.
      return allCities.size() == (slotCount + extraSlots);
   }

   public static boolean isOnlyCity()
   {
      return allCities.size() == 1;
   }

   public static boolean isHome()
   {
      return selectedIndex == homeIndex;
   }

   /**
    * Whole hours, plus minutes after the separator character last met by formatTime. Example: -330
    * gives "-5", the separator, then "30h"; 60 gives "+1h". Until formatTime has run, separator
    * holds the char default.
    */
   public String formatOffset()
   {
      int r1 = Math.abs(offset) / 60;
      int r2 = Math.abs(offset) % 60;
      String sign = offset < 0 ? "-" : "+";
      String tens = Integer.toString(r1);
      String units = (r2 == 0) ? "" : (separator + Integer.toString(r2));
      return sign + tens + units + "h";
   }

   /**
    * Four fixed digits, with a minus sign only for negative offsets; this is a form parseOffset
    * reads back. Example: -330 gives "-0530" and 345 gives "0545".
    */
   public String formatOffsetDigits()
   {
      int r1 = Math.abs(offset) / 60;
      int r2 = Math.abs(offset) % 60;
      String sign = offset < 0 ? "-" : "";
      String tens = ((r1 < 10) ? "0" : "") + Integer.toString(r1);
      String units = ((r2 < 10) ? "0" : "") + Integer.toString(r2);
      return sign + tens + units;
   }

   /**
    * Accepts -hhmm, -hh, -h, hhmm, hh and h; a leading plus is rejected. Returns -1 for any other
    * shape or for minutes not a multiple of 15, and -2 outside -720..840. Valid results are
    * multiples of 15, so they never collide with -1 or -2. Example: "-0530" gives tens "05", units
    * "30", result -330; "7" is padded to "07" and gives 420.
    */
   public static int parseOffset(String s)
   {
      int result = 0;
      boolean option0 = (s.length() == 5) && (s.charAt(0) == '-');
      boolean option1 = (s.length() == 3) && (s.charAt(0) == '-');
      boolean option2 = (s.length() == 2) && (s.charAt(0) == '-');
      boolean option3 = (s.length() == 4) && (s.charAt(0) != '-');
      boolean option4 = (s.length() == 2) && (s.charAt(0) != '-');
      boolean option5 = (s.length() == 1) && (s.charAt(0) != '-');
      // The length tests short-circuit, so an empty string never reaches charAt and yields -1.
      if (!option0 && !option1 && !option2 && !option3 && !option4 && !option5)
         return -1;
      int sign = (option0 || option1 || option2) ? -1 : 1;
      String nakedS = (sign == -1) ? s.substring(1) : s;
      String tens = "00";
      String units = "00";
      if (option0 || option3)
      {
         tens = nakedS.substring(0, 2);
         units = nakedS.substring(2, 4);
      }
      else if (option1 || option4)
         tens = nakedS.substring(0, 2);
      else if (option2 || option5)
         tens = "0" + nakedS.substring(0, 1);
      // Non-digit characters make Integer.parseInt throw NumberFormatException out of this method.
      int r1 = Integer.parseInt(tens);
      int r2 = Integer.parseInt(units);
      int result2 = sign * (r1 * 60 + r2);
      boolean multipleOf15 = (r2 % 15) == 0;
      if (!multipleOf15)
         return -1;
      result = (result2 < -720) || (result2 > 840) ? -2 : result2;
      return result;
   }

   public String formatTransition(int key)
   {
      // key picks one of the four transitions.
      if (transitions[key] == null)
         return "--";
      Calendar calendar = Calendar.getInstance();
      calendar.setTime(transitions[key]);
      return formatDate(calendar);
   }

   /**
    * Reads the fixed layout DD?MM?YYYY?HHMM, where ? is any character at indexes 2, 5 and 10; any
    * other length gives null. Fields are set on a Calendar for the current moment in the default
    * time zone, with seconds and milliseconds zeroed so the result falls on a whole minute.
    */
   public static Date parseDate(String s)
   {
      if (s.length() != 15) return null;
      int day = Integer.parseInt(s.substring(0, 2));
      int month = Integer.parseInt(s.substring(3, 5)) - 1;
      int year = Integer.parseInt(s.substring(6, 10));
      int hour = Integer.parseInt(s.substring(11, 13));
      int minute = Integer.parseInt(s.substring(13));
      Calendar calendar = Calendar.getInstance();
      calendar.set(Calendar.DAY_OF_MONTH, day);
      calendar.set(Calendar.MONTH, month);
      calendar.set(Calendar.YEAR, year);
      calendar.set(Calendar.HOUR_OF_DAY, hour);
      calendar.set(Calendar.MINUTE, minute);
      calendar.set(Calendar.SECOND, 0);
      calendar.set(Calendar.MILLISECOND, 0);
      return calendar.getTime();
   }

   public static String formatTime(Calendar calendar)
   {
      return formatTime(calendar, WorldClockCanvas.clockModeFlag);
   }

   public static String formatTime(Calendar calendar, boolean clockMode)
   {
      // Clock mode true reads the 24-hour field; otherwise the 12-hour field, with 0 shown as 12.
      int hours = clockMode ? calendar.get(Calendar.HOUR_OF_DAY) : calendar.get(Calendar.HOUR);
      if (!clockMode && (hours == 0)) hours = 12;
      int minutes = calendar.get(Calendar.MINUTE);
      int seconds = calendar.get(Calendar.SECOND);
      int meridian = calendar.get(Calendar.AM_PM);
      String hh = ((hours < 10) ? "0" : "") + Integer.toString(hours);
      String mm = ((minutes < 10) ? "0" : "") + Integer.toString(minutes);
      String ss = ((seconds < 10) ? "0" : "") + Integer.toString(seconds);
      StringBuffer result = new StringBuffer(8);
      // Each h, m or s emits two digits and skips the next pattern character, so the pattern must
      // use doubled letters: "hh:mm" at 9:05 gives "09:05". Any other character is copied and
      // saved as separator for formatOffset.
      for (int i = 0; i < timeFormat.length(); i++)
      {
         switch (timeFormat.charAt(i))
         {
            case 'M':
            case 'm':
               result.append(mm);
               i += 1;
               break;
            case 'H':
            case 'h':
               result.append(hh);
               i += 1;
               break;
            case 'S':
            case 's':
               result.append(ss);
               i += 1;
               break;
            default:
               separator = timeFormat.charAt(i); // will always store the separator
               result.append(timeFormat.charAt(i));
               break;
         }
      }
      // In 12-hour mode the text is wrapped by a Strings.format message chosen by AM or PM.
      if (!clockMode)
      {
         if (meridian == Calendar.AM)
            return Strings.format(9, new String[]{result.toString()});
         else
            return Strings.format(38, new String[]{result.toString()});
      }
      else return result.toString();
   }

   public static String formatDate(Calendar calendar)
   {
      String dd = Integer.toString(calendar.get(Calendar.DAY_OF_MONTH));
      if (dd.length() < 2)
         dd = "0" + dd;
      String mm = Integer.toString(calendar.get(Calendar.MONTH) + 1);
      if (mm.length() < 2)
         mm = "0" + mm;
      String yyyy = Integer.toString(calendar.get(Calendar.YEAR));
      while (yyyy.length() < 4)
         yyyy = "0" + yyyy;
      StringBuffer result = new StringBuffer(10);
      // Day and month letters each consume two pattern characters and the year letter four, so
      // "dd.mm.yyyy" yields a two-digit day and month and a zero-padded four-digit year. Other
      // characters are copied but not stored as separator.
      for (int i = 0; i < dateFormat.length(); i++)
      {
         switch (dateFormat.charAt(i))
         {
            case 'M':
            case 'm':
               result.append(mm);
               i += 1;
               break;
            case 'D':
            case 'd':
               result.append(dd);
               i += 1;
               break;
            case 'Y':
            case 'y':
               result.append(yyyy);
               i += 3;
               break;
            default:
               result.append(dateFormat.charAt(i));
               break;
         }
      }
      return result.toString();
   }

   public static void load()
   {
      // Order matters: restoreState needs enabledSlots, homeIndex and the lists that
      // loadFromResources builds.
      loadFromResources();
      restoreState();
   }

   /**
    * Reads two parallel streams. The language file, falling back to the xx one, gives a header and
    * then each city's name and code. wclk_comm gives the matching country, offset, longitude,
    * latitude and four transition dates, so both files must list cities in the same order. If
    * either stream is missing, nothing is read and the lists stay empty.
    */
   private static void loadFromResources()
   {
      InputStream fileResStream = null;
      InputStream fileCommStream = null;
      int key = 0;
      String currentCity = "";
      allCities = new Vector();
      String orderByName = null;
      offsetOrder = new Vector();
      latitudeOrder = new Vector();
      try
      {
         fileResStream = WorldClockMIDlet.midletInstance.getClass().getResourceAsStream("/wclk_res." + Strings.languageCode);
         fileCommStream = WorldClockMIDlet.midletInstance.getClass().getResourceAsStream("/wclk_comm");
         if (fileResStream == null)
            fileResStream = WorldClockMIDlet.midletInstance.getClass().getResourceAsStream("/wclk_res.xx");
         if ((fileResStream != null) && (fileCommStream != null))
         {
            DataInputStream dataResStream = new DataInputStream(fileResStream);
            DataInputStream dataCommStream = new DataInputStream(fileCommStream);
            // "1" selects 24-hour mode. The name-order string, the date and time patterns and the
            // start-up city name follow.
            WorldClockCanvas.clockModeFlag = dataResStream.readUTF().equals("1");
            orderByName = dataResStream.readUTF();
            // Four hex digits per bundled city, so the string's length sets slotCount.
            slotCount = orderByName.length() / 4;
            homeIndex = slotCount + extraSlots;
            selectedIndex = homeIndex;
            enabledSlots = new boolean[slotCount];
            // Pre-fills nulls so each city can be set at its name-order position as it arrives;
            // every slot starts as listed.
            for (int i = 0; i < slotCount; i++)
            {
               enabledSlots[i] = false;
               allCities.addElement(null);
            }
            dateFormat = dataResStream.readUTF();
            timeFormat = dataResStream.readUTF();
            currentCity = dataResStream.readUTF();
            // reads cities until the end of the resource data raises an exception
            while (true)
            {
               City newCity = new City(key,
                     dataResStream.readUTF(),
                     dataResStream.readUTF(),
                     dataCommStream.readUTF(),
                     Integer.parseInt(dataCommStream.readUTF().trim()),
                     Integer.parseInt(dataCommStream.readUTF().trim()),
                     Integer.parseInt(dataCommStream.readUTF().trim()),
                     new Date[]{parseDate(dataCommStream.readUTF().trim()),
                        parseDate(dataCommStream.readUTF().trim()),
                        parseDate(dataCommStream.readUTF().trim()),
                        parseDate(dataCommStream.readUTF().trim())});
               // 1-based hex position: "000A" gives 10, which becomes index 9.
               int nameIndex = Integer.parseInt(orderByName.substring(key * 4, (key + 1) * 4), 16) - 1;
               allCities.setElementAt(newCity, nameIndex);
               reposition(newCity);
               key++;
            }
         }
      }
      catch (Exception e)
      {
         // Reached on every successful load, since the read loop stops only on an exception at the
         // end of the data. It closes the streams and points currentIndex at the city named in the
         // header.
         try
         {
            if (fileResStream != null) fileResStream.close();
            if (fileCommStream != null) fileCommStream.close();
         }
         catch (Exception ee)
         {
         }
         int n = allCities.size();
         for (int i = 0; i < n; i++)
            if (((City) allCities.elementAt(i)).name.compareTo(currentCity) == 0)
            {
               currentIndex = orderByName.charAt(i) - 1;
               currentIndex = i;
               break;
            }
      }
   }

   /**
    * Decodes the record written by saveState, field by field in the same order. Cities whose slot
    * flags were saved are removed and foreign cities are reinserted at their saved positions.
    * Current and selected are stored as a bundled recordIndex when non-negative, or as -(position
    * + 1) for a foreign city. A read error stops decoding where it is and keeps what was already
    * applied; record store errors are ignored too.
    */
   private static void restoreState()
   {
      RecordStore dataStore = null;
      try
      {
         dataStore = RecordStore.openRecordStore("wclkrms", true);
         if (dataStore.getNumRecords() != 0) // if there is previous record of data
         {
            try
            {
               byte[] stateBytes = dataStore.getRecord(1); // there should normally be only one record
               ByteArrayInputStream stateInput = new ByteArrayInputStream(stateBytes);
               DataInputStream stateData = new DataInputStream(stateInput);
               byte recordCount = stateData.readByte(); // number of home records
               for (byte i = 0; i < recordCount; i++)
               {
                  byte index = stateData.readByte();
                  enabledSlots[index] = true;
               }
               // Walking backwards keeps unvisited indexes valid while entries are removed.
               for (int j = allCities.size() - 1; j >= 0; j--)
               {
                  City city = (City) allCities.elementAt(j);
                  if (enabledSlots[city.recordIndex])
                  {
                     detachCity(j);
                     allCities.removeElementAt(j);
                  }
               }
               byte foreignRecordCount = stateData.readByte(); // number of foreign records
               for (int d = 0; d < foreignRecordCount; d++)
               {
                  City newCity = new City(-1,
                        stateData.readUTF(),
                        stateData.readUTF(),
                        stateData.readUTF(),
                        stateData.readInt(),
                        stateData.readInt(),
                        stateData.readInt(),
                        new Date[]{readDate(stateData),
                           readDate(stateData),
                           readDate(stateData),
                           readDate(stateData)});
                  byte nameIndex = stateData.readByte();
                  // saveState writes foreign cities in ascending position order, so inserting them
                  // in that order lands each at its saved index.
                  allCities.insertElementAt(newCity, nameIndex);
                  reposition(newCity);
               }
               City currentCity;

               WorldClockCanvas.clockModeFlag = stateData.readBoolean();
               currentIndex = stateData.readByte();
               // A non-negative value is a bundled recordIndex, mapped to its current position
               // below; -3 instead means position 2.
               if (currentIndex >= 0) // home
               {
                  int n = allCities.size();
                  for (int i = 0; i < n; i++)
                  {
                     currentCity = (City) allCities.elementAt(i);
                     if (currentCity.recordIndex == currentIndex)
                     {
                        currentIndex = i;
                        break;
                     }
                  }
               }
               else // foreign
                  currentIndex = -currentIndex - 1;
               selectedIndex = stateData.readByte();
               // homeIndex passes through unchanged to mean no selection.
               if (selectedIndex != homeIndex)
               {
                  if (selectedIndex >= 0) // home
                  {
                     int n = allCities.size();
                     for (int i = 0; i < n; i++)
                     {
                        currentCity = (City) allCities.elementAt(i);
                        if (currentCity.recordIndex == selectedIndex)
                        {
                           selectedIndex = i;
                           break;
                        }
                     }
                  }
                  else // foreign
                     selectedIndex = -selectedIndex - 1;
               }
               WorldClockCanvas.setCurrentZone(stateData.readByte());
            }
            catch (IOException e) // non blocking exception
            {
            }
         }
         dataStore.closeRecordStore();
      }
      catch (RecordStoreException e) // non blocking exception
      {
      }
   }

   public static void saveState()
   {
      try
      {
         // Recreating the store leaves a single record, which restoreState reads as record ID 1.
         // Layout: the removed-slot count and indexes, the foreign-city count and entries each
         // ending with its allCities position, then clock mode, current, selected and zone index.
         // I/O and record store errors are swallowed.
         RecordStore.deleteRecordStore("wclkrms"); // it will end in one and only record
         RecordStore dataStore = RecordStore.openRecordStore("wclkrms", true);
         try
         {
            ByteArrayOutputStream stateOutput = new ByteArrayOutputStream();
            DataOutputStream stateData = new DataOutputStream(stateOutput);
            byte recordCount = 0;
            for (byte i = 0; i < slotCount; i++)
               if (enabledSlots[i]) recordCount++;
            stateData.writeByte(recordCount); // number of home records
            for (byte i = 0; i < slotCount; i++)
               if (enabledSlots[i]) stateData.writeByte(i);
            byte foreignRecordCount = 0;
            int n = allCities.size();
            for (int i = 0; i < n; i++)
               if (((City) allCities.elementAt(i)).recordIndex < 0)
                  foreignRecordCount++;
            stateData.writeByte(foreignRecordCount); // number of foreign records
            for (int i = 0; i < n; i++)
            {
               City currentCity = (City) allCities.elementAt(i);
               if (currentCity.recordIndex < 0)
               {
                  Date[] transitions = currentCity.transitions;
                  stateData.writeUTF(currentCity.name);
                  stateData.writeUTF(currentCity.code);
                  stateData.writeUTF(currentCity.country);
                  stateData.writeInt(currentCity.offset);
                  stateData.writeInt(currentCity.longitude);
                  stateData.writeInt(currentCity.latitude);
                  writeDate(stateData, transitions[0]);
                  writeDate(stateData, transitions[1]);
                  writeDate(stateData, transitions[2]);
                  writeDate(stateData, transitions[3]);
                  // The allCities position restoreState uses to reinsert this city.
                  stateData.writeByte(i);
               }
            }

            stateData.writeBoolean(WorldClockCanvas.clockModeFlag);
            City current = getCurrent();
            // A foreign city at index 4 is stored as -5, and restoreState turns it back into 4.
            stateData.writeByte((byte) ((current.recordIndex >= 0) ? current.recordIndex : -currentIndex - 1));
            if (isHome())
               stateData.writeByte((byte) homeIndex);
            else
            {
               City selected = getSelected();
               stateData.writeByte((byte) ((selected.recordIndex >= 0) ? selected.recordIndex : -selectedIndex - 1));
            }
            stateData.writeByte((byte) WorldClockCanvas.currentZoneIndex());

            byte[] stateBytes = stateOutput.toByteArray();
            dataStore.addRecord(stateBytes, 0, stateBytes.length);
         }
         catch (IOException e)   // non blocking exception
         {
         }
         finally
         {
            dataStore.closeRecordStore();
         }
      }
      catch (RecordStoreException e)  // non blocking exception
      {
      }
   }

   private static void writeDate(DataOutputStream stateData, Date date)
   {
      try
      {
         // A null date is written as 0.
         stateData.writeLong(date == null ? 0 : date.getTime());
      }
      catch (IOException e)
      {
      }
   }

   private static Date readDate(DataInputStream stateData)
   {
      long time = 0;
      try
      {
         time = stateData.readLong();
      }
      catch (IOException e)
      {
      }
      // Both 0 and a failed read give null, so an end-of-data error does not stop the caller.
      return time == 0 ? null : new Date(time);
   }

}
