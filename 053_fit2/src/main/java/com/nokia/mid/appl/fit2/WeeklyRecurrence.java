package com.nokia.mid.appl.fit2;

import java.util.Calendar;
import java.util.Date;

/** 
 * Base for weekly recurring events. Holds the weekdays, the number of
 * events per weekday and the mode, and generates the dates of the
 * upcoming events.
 */
public abstract class WeeklyRecurrence {

	protected com.nokia.mid.appl.fit2.dao.Activity[] items;
	protected int total;
	protected int mode;
	protected int[] weekdays;
	protected int[] times;
	protected int perDay;
    protected int period;
    protected int offset;
    protected int limit;

	/**
	 * Takes the weekdays array itself rather than a copy, so total is fixed here and later changes
	 * to the array's length are not reflected.
	 */
	WeeklyRecurrence(int period, int[] times, int offset, int mode, int limit, int[] weekdays, int perDay) {
        this.perDay = perDay;
        this.weekdays = weekdays;
        // One slot per weekday per event per day: 3 weekdays with perDay 2 give total 6 dates.
        this.total = weekdays.length * perDay;
		this.mode = mode;
		this.times = times;
        this.period = period;
        this.offset = offset;
        this.limit = limit;
    }

	protected int weekdayCount() {
		return weekdays.length;
	}
	
    public void setLimit(int limit) {
        this.limit = limit;
    }
    
	/** 
	 * Generates the dates of the next events, starting today and taking
	 * one date per matching weekday.
	 */
	protected synchronized int[] generateTimes() {
        
		int[] result = new int[total];
		Calendar calendar = Calendar.getInstance(); 
		int date = com.nokia.mid.appl.fit2.util.AlertFactory.toDateValue(calendar);
		boolean weekdayFound;
		
        int count = weekdayCount();
		// Day, month and year are set from the date value read from this same calendar, so
		// stepping starts from today.
		calendar.set(Calendar.DATE, com.nokia.mid.appl.fit2.util.AlertFactory.dayOf(date));
		calendar.set(Calendar.MONTH, com.nokia.mid.appl.fit2.util.AlertFactory.monthOf(date));
		calendar.set(Calendar.YEAR, com.nokia.mid.appl.fit2.util.AlertFactory.yearOf(date));
		
        for (int i=0; i<total; i++) {
			weekdayFound = false;

			while (!weekdayFound) {
				// DAY_OF_WEEK runs 1 (Sunday) to 7 (Saturday), so weekdays must hold values in
				// that range.
				int weekday = calendar.get(Calendar.DAY_OF_WEEK); // Sunday is one 
    				for (int day=0; day<count; day++) {
					if (weekdays[day] == weekday) {
						weekdayFound = true;
						break;
					}
				}
				if (!weekdayFound)
					advanceDay(calendar);
				else {
					result[i] = com.nokia.mid.appl.fit2.util.AlertFactory.toDateValue(calendar);
					int pad=0;
					// Stepping past the matched day means each slot gets a later date. With total
					// 6, slots go to six successive matching days, not two per day.
					advanceDay(calendar);
					break;
				}
			}
			
		} // Each event times
		
		return result;
	}

	private void advanceDay(Calendar calendar) {
		// Advance by one day
		java.util.Date tmp = calendar.getTime();
		// One day is 86400 * 1000 = 86,400,000 ms.
		tmp.setTime(tmp.getTime()+86400*1000L); 
		calendar.setTime(tmp);
	}

    boolean isModeOne() {
        return com.nokia.mid.appl.fit2.dao.UserSettings.isLowFitnessLevel(mode); 
    }
    boolean isModeTwo() {
        return com.nokia.mid.appl.fit2.dao.UserSettings.isMediumFitnessLevel(mode);
    }
    boolean isModeThree() {
        return com.nokia.mid.appl.fit2.dao.UserSettings.isHighFitnessLevel(mode);
    }
    
	/**
	 * Returns the events of this recurrence.
	 * @return Array of activities for the events.
	 */
	public abstract com.nokia.mid.appl.fit2.dao.Activity[] getItems();
	
}
