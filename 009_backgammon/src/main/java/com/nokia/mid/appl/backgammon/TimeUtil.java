package com.nokia.mid.appl.backgammon;

import java.util.Calendar;
import java.util.Date;

/**
 * Utility class for time splitting.
 */
class TimeUtil 
{

    private static final boolean[] flags = {false,false,false,false,false,
    false,false,false,false,false,false,false};
    /**
     * Splits milliseconds represented by millis into days, hours and minutes.
     * 
     * @param  millis Time in milliseconds.
     * @return An array containing days, hours and minutes as it's elements. 
     */
    public static int[] splitDuration(long millis)
    {
        int[] fields = new int[3];

        // For example, 90,061,000 ms gives 1 day, 1 hour and 1 minute; leftover seconds are
        // dropped.
        fields[0] = (int) (millis / (1000 * 60 * 60 * 24));

        // The value is widened to long first, because days times 86,400,000 overflows int from 25
        // days on.
        millis = millis - (((long)fields[0]) * 1000 * 60 * 60 * 24);

        fields[1] = (int)(millis / (1000 * 60 * 60));

        millis = millis - (((long)fields[1]) * 1000 * 60 * 60);

        fields[2] = (int)(millis / (1000 * 60)); 

        return fields;
    }

    /**
     * Converts integer to two digit string. 4 -> "04"
     */
    public static String padTwoDigits(int value)
    {
        String s = Integer.toString(value);
        // Only one-character strings are padded, so 100 stays three digits.
        if(s.length() == 1)
            s = "0" + s;

        return s;
    }

    /**
     * Converts a time pattern stored in long value to date fields.
     */
    public static int[] toDateFields(long time)
    {
	// year, month, day, hour, minute
        int[] values = new int[5];
		Calendar calendar = Calendar.getInstance();            
		calendar.setTime(new Date(time));
		values[0] = calendar.get(Calendar.YEAR);
		// Calendar months start at 0, so 1 is added to give 1 to 12. All fields use the default
		// time zone.
		values[1] = calendar.get(Calendar.MONTH) + 1;
		values[2] = calendar.get(Calendar.DAY_OF_MONTH);
		values[3] = calendar.get(Calendar.HOUR_OF_DAY);
		values[4] = calendar.get(Calendar.MINUTE);
	return values;
    }
}
