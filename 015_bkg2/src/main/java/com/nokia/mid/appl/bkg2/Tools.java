/*
 * Static helpers: compile-time flags and log type index constants, conversion of a duration to
 * days, hours and minutes, two-digit padding, and splitting a timestamp into calendar fields. log
 * does nothing.
 */
package com.nokia.mid.appl.bkg2;

import java.util.Calendar;
import java.util.Date;

class Tools {
    /**
     * One flag per LOG_TYPE index from 0 to 11, in the same order; all are false.
     */
    private static final boolean logTypes[] = {false, //LOG__TYPE__WARNINGS
							false,  //LOG__TYPE__ERRORS
							false,  //LOG__TYPE__EVENT_HANDLINGS
							false,  //LOG__TYPE__STATE_CHANGES
							false,  //LOG__TYPE__SCREEN_STACK
							false,  //LOG__TYPE__MESSAGE_MANAGER
							false,  //LOG__TYPE__PERSISTANCE
							false,  //LOG__TYPE__KEY_PRESSES,
							false,  //LOG__TYPE__DICE
							false, //LOG__TYPE__MESSAGE_LOCKING
							false, //LOG__TYPE__UIEVENT_LOCKING
							false  //LOG_TYPE__ROBOT
    			};

    public static final boolean MODE__DEBUG = false;
    public static final boolean ENV__EMULATOR =  false;

    public static final boolean CHECK__INVARIANTS = false;
    public static final boolean WORKAROUND__SMSMIDI_BUG = false;

    public static final boolean NOKIA_UI_AVOIDANCE = false;

    public static final boolean SEND_ERROR_REPORTS = false;

    public static final int LOG_TYPE__WARNINGS = 0;
    public static final int LOG_TYPE__ERRORS = 1;
    public static final int LOG_TYPE__EVENT_HANDLINGS = 2;
    public static final int LOG_TYPE__STATE_CHANGES = 3;
    public static final int LOG_TYPE__SCREEN_STACK = 4;
    public static final int LOG_TYPE__MESSAGE_MANAGER = 5;
    public static final int LOG_TYPE__PERSISTANCE = 6;
    public static final int LOG_TYPE__KEY_PRESSES = 7;
    public static final int LOG_TYPE__DICE = 8;
    public static final int LOG_TYPE__MESSAGE_LOCKING = 9;
    public static final int LOG_TYPE__UIEVENT_LOCKING = 10;
    public static final int LOG_TYPE__ROBOT = 11;

    
    public static int[] convertDuration(long duration) {
	int[] elements = new int[3];
	long dayMillis;
	long hourMillis;
	long minuteMillis;
	
	// The products are computed in int arithmetic; the largest, 86,400,000, fits in an int.
	dayMillis = 1000 * 60 * 60 * 24;
	hourMillis = 1000 * 60 * 60;
	minuteMillis = 1000 * 60;
	
	// For example, 90,061,000 ms is 1 day (86,400,000), leaving 3,661,000, which is 1 hour,
	// leaving 61,000, which is 1 minute. Seconds are dropped.
	elements[0] = (int)(duration / dayMillis);
	duration -= elements[0] * dayMillis;
	elements[1] = (int)(duration / hourMillis);
	duration -= elements[1] * hourMillis;
	elements[2] = (int)(duration / minuteMillis);
	
	return elements;
    }
    
    /**
     * The body is empty, so calls have no effect whatever logTypes holds.
     */
    public static void log(int what, String message) {
    }

    public static String forceTwoDigits(int i) {
        String result = Integer.toString(i);
        // Only one-character results are padded: 7 becomes "07", while 12 and -5 stay as they are.
        if(result.length() == 1) {
            result = "0" + result;
        }
        return result;
    }
    
    public static int[] getTimeElements(long time) {
        int[] elements = new int[5];
        // Uses the device's default time zone.
        Calendar datetime = Calendar.getInstance();
        
        datetime.setTime(new Date(time));
        
        elements[0] = datetime.get(Calendar.YEAR);
        // Calendar months start at zero, so adding 1 gives 1 to 12.
        elements[1] = datetime.get(Calendar.MONTH) + 1;
        elements[2] = datetime.get(Calendar.DAY_OF_MONTH);
        elements[3] = datetime.get(Calendar.HOUR_OF_DAY);
        elements[4] = datetime.get(Calendar.MINUTE);
        
        return elements;
    }
}
