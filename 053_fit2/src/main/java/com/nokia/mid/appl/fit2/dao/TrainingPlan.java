/*
 * Builds and stores a single training plan: chosen settings, a 62-row level table, a points total
 * and one date per planned session. start() runs a worker that asks a WeeklyRecurrence, picked by
 * objective, for Activity records, stores each as a type-2 record with id i + 1, then persists the
 * plan. readData() zeroes sessions dated before today and starts a worker to mark those records.
 * Lookups scan the ascending sessionDates array, where a zero marks a finished or expired session,
 * and cache the Activity objects of the last day asked for.
 */
package com.nokia.mid.appl.fit2.dao;

import com.nokia.mid.appl.fit2.ScheduleGenerator;
import com.nokia.mid.appl.fit2.ProgramRecurrence;
import com.nokia.mid.appl.fit2.Strings;
import com.nokia.mid.appl.fit2.PlanTable;
import com.nokia.mid.appl.fit2.EventQueue;
import com.nokia.mid.appl.fit2.WeeklyRecurrence;
import com.nokia.mid.appl.fit2.util.AlertFactory;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Vector;

public class TrainingPlan extends PersistentRecord implements Runnable {
    private int[] activityTypes;
    private int equipment;
    private int objective;
    private int goal;
    private int endurance;
    private int strength;
    private int duration;
    private int weeks;
    private int date;
    private int[] days;
    /**
     * One row of three floats for each activity type from 23 to 84; see getLevels.
     */
    private float levelTable[][] = new float[62][3];
    private int count;
    /**
     * Slot i holds the date of the session stored with record id i + 1, or 0 once it is done or
     * expired; lookups assume the dates ascend.
     */
    private int[] sessionDates;
    private int points = 0;
    private transient Activity[] sessions;
    private transient EventQueue callback;
    private transient Vector cache;
    /**
     * Number of sessions stored so far by processItems; read by getProgress from another thread.
     */
    private transient int progress = 0;
    /**
     * Selects the work done by run(): 0 generates and stores a new plan, 1 marks past sessions.
     */
    private transient int mode;
    private transient Thread worker;
    static TrainingPlan instance;
	private transient boolean cancelled = false;
	private transient WorkoutSession host;
	/**
	 * One-based record ids of sessions found expired by readData, consumed by the mode 1 worker.
	 */
	private transient Vector pendingDays;

    private TrainingPlan(WorkoutSession host) {
        this.host = host;
    }

    public static synchronized TrainingPlan getInstance(WorkoutSession host) {
        if (instance == null) {
            instance = new TrainingPlan(host);
            instance.load();
        }
        return instance;
    }

    public static synchronized boolean isCreated() {
        if (instance == null) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Only records the settings and today's date; nothing is generated until start() runs the
     * worker.
     */
    public void configure(int equipment, int[] activities, int objective, int condition,
            int endurance, int duration, int[] days, int weeks, int strength) {
        this.halt();

        this.date = AlertFactory.toDateValue(Calendar.getInstance());

        this.objective = objective;
        this.goal = condition;
        this.endurance = endurance;

        this.strength = strength;        
        this.duration = duration;
        this.weeks = weeks;
        this.equipment = equipment;
        this.activityTypes = activities;

        this.days = days;
    }

    /**
     * The field order here must match readData exactly; activityTypes must be set, because its
     * length is written without a null check.
     */
    void writeData(DataOutputStream os) throws IOException {
        int i;

        // write the header
        os.writeInt(count);
        os.writeInt(date);
        os.writeShort(objective);
        os.writeShort(goal);
        os.writeShort(endurance);
        os.writeShort(strength);
        
        os.writeShort(duration);
        os.writeShort(weeks);
        os.writeShort(equipment);
        os.writeShort(points);
        os.writeShort(activityTypes.length);

        for (i = 0; i < activityTypes.length; i++) {
            os.writeShort(activityTypes[i]);
        }

        // All selected weekdays fit in one byte, one bit per day.
        os.writeByte(getDayMask());

        for (i = 0; i < 62; i++) {
            os.writeFloat(levelTable[i][0]);
            os.writeFloat(levelTable[i][1]);
            os.writeFloat(levelTable[i][2]);
        }

        for (i = 0; i < count; i++) {
            os.writeInt(sessionDates[i]);
        }
        
        // Past sessions are already marked once this record is written, so the list is dropped.
        pendingDays = null;

        return;
    }

    void readData(DataInputStream is) throws IOException {
        int i, numOfActs;

        // read the header
        count = is.readInt();
        date = is.readInt();
        objective = is.readShort();
        goal = is.readShort();
        
        endurance = is.readShort();
        strength = is.readShort();
        duration = is.readShort();
        weeks = is.readShort();
        equipment = is.readShort();

        points = is.readShort();
        numOfActs = is.readShort();
        
        activityTypes = new int[numOfActs];

        for (i = 0; i < numOfActs; i++) {
            activityTypes[i] = is.readShort();
        }

        setDaysFromMask(is.readByte());

        for (i = 0; i < 62; i++) {
            levelTable[i][0] = is.readFloat();
            levelTable[i][1] = is.readFloat();
            levelTable[i][2] = is.readFloat();
        }

        sessionDates = new int[count];

        for (i = 0; i < count; i++) {
            sessionDates[i] = is.readInt();
        }
        
        // Dates before today are cleared up to the first session dated today or later; zero dates
        // are below today too but are skipped. Example: dates {0, 20, 25, 40} with today 30 queue
        // ids 2 and 3 and leave id 4 alone.
        if (count > 0) {
	        //check for deletion
	        int pDate = AlertFactory.toDateValue(Calendar.getInstance());
	        for (i = 0; i < count; i++) {
	        	if (sessionDates[i] < pDate) {
	        		if (sessionDates[i] > 0) {
	        			if (pendingDays == null) {
	        				pendingDays = new Vector();
	        			}
	        			pendingDays.addElement(new Integer(i + 1));
	        			sessionDates[i] = 0;
	        		}
	        	} else {
	        		break;
	        	}
	        }

	        if (pendingDays != null) {
		        // delete the past sessions in the background
		        mode = 1;
		        worker = new Thread(this);
		        worker.start();
	        }
        }
        return;
    }

    void onReset() {
        count = 0;
        date = 0;
        objective = 0;
        goal = 0;
        // 1000 is the endurance that a reset plan starts with.
        endurance = 1000;
        strength = 0;
        duration = 0;
        weeks = 0;
        equipment = 0;
        activityTypes = null;
        days = null;
        levelTable = new float[62][3];
        sessionDates = null;
        sessions = null;
        cache = null;
        progress = 0;
        points = 0;
    }

    /**
     * Sets the flag before taking the lock, so a running worker can see it and stop early while
     * this thread waits in join().
     */
    public void stopAndWait() throws InterruptedException {
        cancelled = true;
        synchronized (this) {
            if (worker != null) {
                worker.join();
            }
        }
    }

    public void halt() {
        markDirty();
    }

    /**
     * Reserves count + 2 type-2 entries before the loop; each session gets record id i + 1, which
     * is the slot of its date in sessionDates.
     */
    void processItems() {
        int i;

        count = sessions.length;
        storeEntry(2, count + 2);

        progress = 0;
        for (i = 0; i < count; i++) {
            // On cancel the plan is marked dirty and not saved, and sessions is kept.
            if (cancelled) {
                halt();
                return;
            }
            sessions[i].setRecordId(i + 1);
            sessions[i].update();
            progress++;
        }

        // Taking one off after the loop caps getProgress at 100: with 20 sessions it gives 19 *
        // 100 / 20 + 1 = 96 instead of 101.
        progress--;
        sessions = null;
        update();
    }

    /**
     * Percentage plus one; when count is 0 the division throws and 0 is returned. Example: 5 of 20
     * stored gives 26.
     */
    public int getProgress() {
        int toRet = 0, i;

        try {
            i = progress * 100 / count + 1;
            toRet = i;
        } catch (Exception e) {

        }
        return toRet;
    }

    /**
     * Builds "label: objective - prefix goal"; objective 2, and objective 1 with strength below 2,
     * return before the goal part is added.
     */
    public String getDescription() {
        StringBuffer sb;
        String prefix = Strings.get(156);
        sb = new StringBuffer(Strings.get(237) + ": ");

        switch (objective) {
            case 0:
                sb.append(Strings.get(101));
                break;
            case 1:
                sb.append(Strings.get(316));
                if (strength < 2) {
                    return (sb.toString());
                }
                break;
            case 2:
                sb.append(Strings.get(118));
                return sb.toString();
        }

        sb.append(" - " + prefix + " ");

        switch (goal) {
            case 0:
                sb.append(Strings.get(362));
                break;
            case 1:
                sb.append(Strings.get(282));
                break;
            case 2:
                sb.append(Strings.get(4));
                break;
            case 3:
                sb.append(Strings.get(216));
                break;
            case 4:
                sb.append(Strings.get(15));
                break;
            case 5:
                sb.append(Strings.get(97));
                break;
            case 6:
                sb.append(Strings.get(144));
                break;
            case 7:
                sb.append(Strings.get(289));
                break;
            case 8:
                sb.append(Strings.get(3));
                break;
        }


        return sb.toString();
    }

    /**
     * Runs on the worker thread that start() or readData() creates; cancelled is cleared at entry
     * and exit, so a stop request only counts while the work is running.
     */
    public void run() {
        int i;
        WeeklyRecurrence plan = null;

        cancelled = false;

        switch (mode) {
            case 0:
                switch (objective) {
                    case 1:
                        plan = new ScheduleGenerator(equipment, goal, duration, days,
                            weeks, strength);
                        break;
                    case 0:
                        plan = new ProgramRecurrence(activityTypes, goal, endurance, days, weeks);
                        break;
                    case 2:
                        plan = new PlanTable(activityTypes, endurance, duration, days, weeks, strength);
                        break;
                }

                // getItems builds the whole list before the cancel check, so cancelling only takes
                // effect after generation.
                sessions = plan.getItems();

                if (cancelled) {
                    halt();
                    return;
                }

                sessionDates = new int[sessions.length];
                cache = null;

                for (i = 0; i < sessions.length; i++) {
                    sessionDates[i] = sessions[i].getDate();
                }
                processItems();

                if (cancelled) {
                    // The event code tells the listener whether the plan was cancelled or stored
                    // in full.
                    callback.enqueueFlagged(2110, false);
                } else {
                    callback.enqueueFlagged(2107, false);
                }
                break;
            case 1:
            	if (objective != 1) {
            		// Whole weeks missed, counted in planned days. Example: 7 expired sessions
            		// with 3 training days give 2 weeks, so the host endurance is set from the
            		// plan and 15 points are taken off.
            		int weeks = pendingDays.size() / days.length;
            		if (weeks >= 2) {
            			host.setEndurance(endurance);
            			points -= days.length * 5;
            		}
            	}
            	int firstIndex = 0;
            	for (int j = 0; j < pendingDays.size(); j++) {
            		// Each expired record is marked like a completed one; update() then saves the
            		// zeroed dates and the new points.
            		storeRecordState(2, ((Integer)pendingDays.elementAt(j)).intValue());
            	}
            	update();
            	break;
        }

        cancelled = false;
        worker = null;
    }

    public void start(EventQueue callback) {
        // The cleanup thread is joined outside the lock: its update() needs it.
        Thread previous = worker;
        if (previous != null) {
            try {
                previous.join();
            } catch (InterruptedException e) {
            }
        }
        synchronized (this) {
            this.callback = callback;
            mode = 0;
            worker = new Thread(this);
            worker.start();
        }
    }

    private Enumeration enumerateAll() {
        return (new ActivityEnumerator(2, count, sessionDates));
    }

    private Enumeration enumerateDay(int date) {
        return (new ActivityEnumerator(2, count, sessionDates,
                findIndex(date), date));
    }

    /**
     * Sessions in mode 3 score nothing; otherwise groups 1 and 2 add 5 points and group 3 adds 10.
     * The record id is one-based, so its date sits in slot index - 1.
     */
    public void markDone(Activity s) {
        int index;

        if (s.getMode() != 3) {
            switch (s.getGroup()) {
                case 1:
                case 2:
                    points += 5;
                    break;

                case 3:
                    points += 10;
                    break;
            }
        }
        
        index = s.getRecordId();
        
        sessionDates[index - 1] = 0;
        // The cached day may hold this session, so it is rebuilt on the next lookup.
        cache = null;
        storeRecordState(2, index);
    }

    /**
     * Serves the cache when its first entry has the asked date; an empty result is never reused
     * because of the size check. Callers get a new Vector that holds the same Activity objects.
     */
    public Vector getSessionsOn(int date) {
        boolean sameDay = true;
        Enumeration e;
        Activity s;


        if (cache != null && cache.size() > 0 &&
            ((Activity)cache.elementAt(0)).getDate() == date) {
            return copyOf(cache);
        }

        cache = new Vector();
        if (hasDate(date)) {
            e = enumerateDay(date);

            // Dates ascend, so the first activity from another day ends the scan.
            while (e.hasMoreElements() && sameDay) {
                s = ((Activity)e.nextElement());
                if (s.getDate() == date) {
                    cache.addElement(s);
                } else {
                    sameDay = false;
                }
            }
        }
        return copyOf(cache);
    }

    private Vector copyOf(Vector v) {
        Vector toRet;
        int i;

        toRet = new Vector();
        for (i = 0; i < v.size(); i++) {
            toRet.addElement(v.elementAt(i));
        }
        return toRet;
    }

    public Vector getTodaySessions() {
        return getSessionsOn(AlertFactory.toDateValue(Calendar.getInstance()));
    }

    /**
     * Turns the result of binarySearch into a positive position, the one-based slot of a match or
     * the number of dates at or before the date.
     */
    int findIndex(int date) {
        int toRet = binarySearch(date);

        if (toRet > 0) {
            return toRet;
        }

        return (-1 * toRet);
    }

    /**
     * Scans from the start, not by halving. Returns the one-based slot of the first equal date, or
     * minus the number of dates not above it. Example: dates {0, 20, 30}; 30 gives 3, 25 gives -2.
     */
    int binarySearch(int date) {
        int i = 0;

        while (i < count && sessionDates[i] <= date) {
            if (sessionDates[i++] == date) {
                return i;
            }
        }

        return -1 * i;
    }

    public boolean hasDate(int date) {
        int i = binarySearch(date);

        if (i > 0) {
            return true;
        }

        return false;
    }

    int getRecordType() {
        return 1;
    }

    /**
     * Bit i set means weekday i; bits are counted first to size the array. Example: mask 21
     * (binary 10101) gives days {0, 2, 4}.
     */
    private void setDaysFromMask(byte m) {
        int i, j;

        j = 0;
        for (i = 0; i < 8; i++) {
            if ((m >> i & 1) > 0) {
                j++;
            }
        }

        days = new int[j];

        j = 0;
        for (i = 0; i < 8; i++) {
            if ((m >> i & 1) > 0) {
                days[j++] = i;
            }
        }
    }

    /**
     * Reverse of setDaysFromMask; every day value must be 0 to 7 to fit in the byte.
     */
    private byte getDayMask() {
        byte toRet = 0;
        int i, len;

        len = days == null ? 0 : days.length;

        for (i = 0; i < len; i++) {
            toRet |= 1 << days[i];
        }

        return toRet;
    }

    /**
     * Returns a copy of the row, so changing it leaves the table as it was; null for types out of
     * range.
     */
    public float[] getLevels(int type) {
        float[] toRet;
        int i;

        if (getTable() == null) {
            return null;
        }

        // types 23..84 map to the 62 rows of the level table
        if (type < 23 || type > 84) {
            return null;
        }

        type -= 23;

        toRet = new float[3];

        for (i = 0; i < 3; i++) {
            toRet[i] = levelTable[type][i];
        }

        return toRet;
    }

    public void setLevels(int type, float[] levels) {
        int i;

        if (getTable() == null) {
            return;
        }

        if (levels == null || levels.length != 3) {
            return;
        }

        if (type < 23 || type > 84) {
            return;
        }

        type -= 23;

        // Only positive values replace stored ones, so a 0 keeps the old level.
        for (i = 0; i < levels.length; i++) {
            if (levels[i] > 0) {
                levelTable[type][i] = levels[i];
            }
        }
    }

    private float[][] getTable() {
        if (levelTable == null) {
            load();
        }

        return levelTable;
    }
    
    /**
     * Compares ten times the points with the session's record id. Example: 50 points at record 7
     * gives 500 / 7 = 71, which is above 66, so the host takes the activity's endurance.
     */
    public void updateAlert(Activity as) {
        int i;

        i = as.getRecordId();

        if (points * 10 / i > 66) {
            host.setEndurance(as.getEndurance());
        }
    }
    
	/**
	 * Writes plan settings, then sessions grouped under one day element per date, in enumeration
	 * order; IOException is passed on and other exceptions end the output without an error.
	 */
	public void writeXml(DataOutputStream dos) throws IOException {
		Enumeration e;
		Activity s;
		int i;
		Object userData;
		StringBuffer sb;
		int currentDate = 0;
		
		if (count <= 0) {
			return;
		}
		
		sb = new StringBuffer();
        try {
	        sb.append("<plan date=\"").append(AlertFactory.formatDate(date));	        
	        sb.append("\" objective=\"").append(objective);
	        sb.append("\" goal=\"").append(goal);
	        sb.append("\" endurance=\"").append(endurance);
	        sb.append("\" strength=\"").append(strength);
	        sb.append("\" >");
	        sb.append("<planner duration=\"").append(duration);
	        sb.append("\" weeks=\"").append(weeks);
	        sb.append("\" equipment=\"").append(equipment);
	        sb.append("\" counts=\"").append(count);
	        sb.append("\">");
	        
	        if (days != null) {
		        for (i = 0; i < days.length; i++) {
		        	sb.append("<day>").append(days[i]).append("</day>");
		        }
	        }
	        
	        if (activityTypes != null) {
		        for (i = 0; i < activityTypes.length; i++) {
		        	sb.append("<activity type=\"").append(activityTypes[i]).append("\"/>");
		        }
	        }
	        sb.append("</planner>");
	        
	        dos.write(sb.toString().getBytes());
	        
	        StringBuffer sbi;
	        // Each activity is written on its own, and a day element opens whenever the date
	        // changes, closing the one before.
	        for (e = enumerateAll(), currentDate = 0; e.hasMoreElements();) {
	        	sbi = new StringBuffer();
	            s = (Activity) e.nextElement();
	            if (currentDate != s.getDate()) {
	            	if (currentDate != 0) {
	            		sbi.append("</day>");
	            	}
	            	currentDate = s.getDate();
	            	
	            	sbi.append("<day date=\"").append(AlertFactory.formatDate(currentDate));
	            	sbi.append("\">");
	            }

	            s.toXml(sbi);
	            dos.write(sbi.toString().getBytes());
	        }

	        if (currentDate != 0) {
	        	dos.write("</day>".getBytes());
	        }
	        sb = null;
	        
	        dos.write("</plan>".getBytes());
        } catch (Exception ex) {
        	if (ex instanceof IOException) {
        		throw (IOException) ex;
        	}
    		
    	}
		
	}
}
