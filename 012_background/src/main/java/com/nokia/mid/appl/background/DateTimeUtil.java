package com.nokia.mid.appl.background;

import java.util.Calendar;
import java.util.Date;

/**
 * A utility for date and time manipulations.
 */
final class DateTimeUtil
{
  /**
   * Splits a duration into days, hours and minutes. Any remaining seconds
   * and milliseconds are ignored.
   * @param durationMillis duration in milliseconds.
   */
  public static int[] splitDuration( long durationMillis )
  {
    int[] result = new int[ 3 ]; 
    // The int day count is widened to long before multiplying, so this cannot overflow. Example:
    // 90,061,000 ms gives 1 day, 1 hour and 1 minute; the last second is dropped.
    result[ 0 ] = ( int )( durationMillis / MILLIS_FOR_DAY );
    durationMillis -= result[ 0 ] * MILLIS_FOR_DAY;
    result[ 1 ] = ( int )( durationMillis / MILLIS_FOR_HOUR );
    durationMillis -= result[ 1 ] * MILLIS_FOR_HOUR;
    result[ 2 ] = ( int )( durationMillis / MILLIS_FOR_MINUTE );
    return result;
  }

  /**
   * Converts an integer to a string of at least two characters.
   */
  public static String padTwo( int number )
  {
    String result = Integer.toString( number );
    // Only one-character results are padded, so 7 gives "07" and 123 stays "123". Negative single
    // digits already have two characters, so -5 stays "-5".
    if( result.length() == 1 ) {
      result = "0" + result;
    }
    return result;
  }

  /**
   * Converts a timestamp to date fields of a <code>Calendar</code>
   * object. Returns an array with five <code>int</code> values
   * representing the year, month (starting from 1), day, hours, and minutes.
   * @see java.util.Calendar#setTime(java.util.Date)
   */
  public static int[] toDateFields( long timestamp )
  {
    int[] result = new int[ 5 ];
    // The fields come from the default calendar, so they depend on the device's time zone.
    Calendar c = Calendar.getInstance();
    Date date = new Date( timestamp );
    c.setTime( date );
    result[ 0 ] = c.get( Calendar.YEAR );
    // Calendar months count from 0. Adding 1 makes January 1.
    result[ 1 ] = 1 + c.get( Calendar.MONTH );
    result[ 2 ] = c.get( Calendar.DAY_OF_MONTH );
    result[ 3 ] = c.get( Calendar.HOUR_OF_DAY );
    result[ 4 ] = c.get( Calendar.MINUTE );
    return result;
  }

  /**
   * These are long constants so that products with them stay in long arithmetic.
   */
  private final static long MILLIS_FOR_MINUTE = 60 * 1000;
  private final static long MILLIS_FOR_HOUR   = 60 * MILLIS_FOR_MINUTE;
  private final static long MILLIS_FOR_DAY    = 24 * MILLIS_FOR_HOUR;
}
