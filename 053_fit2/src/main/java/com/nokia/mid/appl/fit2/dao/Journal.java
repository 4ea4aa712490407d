/*
 * Keeps a single journal of workout activity: a list of sample references (a date plus the value
 * returned when the sample was inserted) and a day-sorted index that maps each day to a stored
 * list of day sessions. getInstance creates the journal once and loads it through the persistence
 * base class. init must run before addDayEntries, because addDayEntries uses the session series
 * that init creates. New samples are stored on a background thread, and the whole journal is then
 * saved with update(). Both lists are looked up by day through searchIndex, merged by getEntries
 * and written as XML by exportXml.
 */
package com.nokia.mid.appl.fit2.dao;

import com.nokia.mid.appl.fit2.util.AlertFactory;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

public class Journal extends PersistentRecord
{
    /**
     * Start date saved with the record; init parses the stored value into startDay before
     * replacing it.
     */
    private String              startDateText;
    /**
     * Entries are int[]{day, session list id}, kept in ascending day order by addDayEntries so
     * searchIndex can stop at the first larger day.
     */
    private Vector              dayIndex;
    /**
     * Entries are int[]{date, value returned by Activity.insert}, appended in the order samples
     * are stored.
     */
    private Vector              samples;
    private transient DaySessions currentSeries;
    /**
     * Day parsed from the start date that was stored before the last init; addDayEntries drops
     * earlier days and refreshes an existing entry only on this day.
     */
    private transient int       startDay;
    /**
     * Count of dayIndex entries, refreshed on every write and read.
     */
    private transient int       indexCount;

    /**
     * Private so instances come only from getInstance; readData or onReset fills the lists.
     */
    private Journal()
    {
        startDateText = "";
    }
    /**
     * Synchronized so concurrent first calls create and load only one journal; load runs with the
     * default record id 0 and falls back to onReset when no record is stored.
     */
    public  static synchronized Journal getInstance()
    {
        if(instance == null)
        {
            instance = new Journal();
            instance.load();
        }
        return instance;
    }
    /**
     * presenceFlags always returns a two-element array, so the result is whether samples hold an
     * entry for this day.
     */
    public boolean              hasSamples(int day)
    {
        boolean[] state = presenceFlags(day);
        if(state == null || state.length != 2 || state[0] == true)
        {
            return true;
        }
        return false;
    }
    /**
     * As in hasSamples, the result comes from the second flag: whether dayIndex holds this day.
     */
    public boolean              hasDayEntries(int day)
    {
        boolean[] state = presenceFlags(day);
        if(state == null || state.length != 2 || state[1] == true)
        {
            return true;
        }
        return false;
    }
    public int getDayCount()
    {
        return dayIndex == null ? 0:dayIndex.size();
    }
    /**
     * Must be called before addDayEntries, which dereferences currentSeries. startDay comes from
     * the previously stored start date, not from startDate; a stored "" gives startDay 0, so no
     * day is dropped, and the new date is parsed only at the next init.
     */
    public void init(WorkoutSession workoutSession, String startDate)
    {
        currentSeries = new DaySessions(workoutSession);
        //You should never get garbage
        //in the journal's start day, but if you
        //get it do not hang the app
        try
        {
            if(startDateText != null && startDateText.length() != 0)
                startDay = AlertFactory.parseDay(startDateText);
            else
                startDay = 0;
        }
        catch(Exception e)
        {
            startDay = 0;
        }
        // Null becomes "" because writeUTF in writeData cannot write null.
        startDateText = startDate == null ? "":startDate;
    }
    /**
     * The sample is stored on a thread of its own, which hands it to storeSample.
     */
    public void recordSample(final Activity Activity)
    {
        (new Thread(new Runnable()
        {
            public void run()
            {
                storeSample(Activity);
            }
        })).start();
    }
    /**
     * Synchronized on the journal so concurrent sample threads append and save one at a time,
     * while sample.insert() locks only the sample. If the sample's write fails, the value is its
     * earlier result, which is -1 at first.
     */
    private synchronized void storeSample(Activity sample)
    {
        int value = sample.insert();
        samples.addElement(new int[]{sample.getDate(), value});
        // Saves the whole journal, both lists included, after every sample.
        update();
    }
    /**
     * Adds or refreshes the session list for one day. Days before startDay are dropped. A day that
     * is already indexed is rewritten only when it equals startDay; otherwise it is left as it is.
     * A new day gets a list from currentSeries.prepare and is inserted at its sorted position.
     */
    public void addDayEntries(String date, Vector sessions)
    {
        int day          = AlertFactory.parseDay(date);
        if(day < startDay)
        return;
        int index        = searchIndex(day, dayIndex);
        // A positive index means the day was found at position index - 1.
        if(day == startDay && index > 0)
        {
            //the last tracked day
            int[]     recordedDay  = (int[])dayIndex.elementAt(index - 1);
            if(recordedDay != null)
            {
                DaySessions file = new DaySessions(recordedDay[1]);
                file.update(currentSeries.host, sessions);
            }
        }
        else if(index > 0) 
        return;
        else
        {
            int listId = currentSeries.prepare(day, sessions);
            // Inserts before the first larger day, or at the end when there is none.
            int pos = index < -1 ? (-index - 1)
                    : ((dayIndex.size() > 0 && ((int[])dayIndex.elementAt(0))[0] > day) ? 0 : dayIndex.size());
            dayIndex.insertElementAt(new int[]{day, listId}, pos);
        }
    }
    /**
     * Called by the base class when no record exists, on markDirty and on delete; startDay is left
     * unchanged.
     */
    void onReset()
    {
        indexCount  = 0;
        startDateText = "";
        dayIndex = new Vector();
        samples = new Vector();
        currentSeries = null;
    }

    /**
     * The layout is the start date as UTF, the sample count, date/value int pairs, then the day
     * count and day/list id int pairs; readData must read them in the same order. The base class
     * writes the record id before this.
     */
    void writeData(DataOutputStream data) throws IOException
    {
        int length = samples.size();
        indexCount = dayIndex.size();
        int[] index = null;
        index = null;
        data.writeUTF(startDateText);
        data.writeInt(length);
        for(int i = 0; i < length; i++)
        {
            index = (int[])samples.elementAt(i);
            data.writeInt(index[0]);
            data.writeInt(index[1]);
        }
        data.writeInt(indexCount);
        for(int i = 0; i < indexCount; i++)
        {
            index = (int[])dayIndex.elementAt(i);
            data.writeInt(index[0]);
            data.writeInt(index[1]);
        }
    }

    void readData(DataInputStream data) throws IOException
    {
        startDateText = data.readUTF();
        int length = data.readInt();
        // The extra capacity only sizes the Vector; its size is still the count read.
        samples = new Vector(length + 10);
        for(int i = 0; i < length; i++)
        {
            int[] sampleEntry = new int[2];
            sampleEntry[0] = data.readInt();
            sampleEntry[1] = data.readInt();
            samples.addElement(sampleEntry);
        }
        indexCount = data.readInt();
        dayIndex = new Vector(indexCount + 30);
        for(int i = 0; i < indexCount; i++)
        {
            int[] dayEntry = new int[2];
            dayEntry[0] = data.readInt();
            dayEntry[1] = data.readInt();
            dayIndex.addElement(dayEntry);
        }
    }

    /**
     * Type 3 selects the store this journal is written to, while samples are enumerated with type
     * 4.
     */
    int getRecordType()
    {
        return RECORD_TYPE_LOG;
    }
    public  Enumeration         enumerateSamples()
    {
        return new ActivityEnumerator(PersistentRecord.RECORD_TYPE_APPLICATION, samples);
    }
    public  Enumeration         enumerateSamplesOnDay(int day)
    {
        // findIndex turns the search result into a positive start hint. With sample dates [5, 9]:
        // day 5 gives 1, day 7 gives 2, and days 3 and 12 both give 1.
        return new ActivityEnumerator(PersistentRecord.RECORD_TYPE_APPLICATION, samples, findIndex(day, samples), day);
    }
    public  Enumeration         enumerateDayEntries(int day)
    {
        // A match returns position + 1, so subtracting 1 gives the zero-based element; every miss
        // stays negative and leads to null.
        int index         = searchIndex(day, dayIndex) - 1;
        if(index >= 0)
        {
            int[] recordedDay = (int[])dayIndex.elementAt(index);
            if(recordedDay != null)
            {
                return new DaySessions(recordedDay[1]);
            }
        }
        return null;
    }
    /**
     * Samples come before the day's sessions in the result; the parameter shadows the field
     * startDay.
     */
    public Vector getEntries(int startDay)
    {
        boolean[] state = presenceFlags(startDay);
        Vector    dataset = new Vector();
        Enumeration fillings;
        if(state[0])
        {
           fillings = enumerateSamplesOnDay(startDay);
           if(fillings != null)
           {
               while(fillings.hasMoreElements())
               {
                   dataset.addElement(fillings.nextElement());
               }
           }
        }
        if(state[1])
        {
           fillings = enumerateDayEntries(startDay);
           if(fillings != null)
           {
               while(fillings.hasMoreElements())
               {
                   dataset.addElement(fillings.nextElement());
               }
           }
        }
        return dataset;
    }
    /**
     * Gives 0 for a null store, position + 1 for a match, and otherwise the magnitude of the miss
     * code, so -2 becomes 2.
     */
    int findIndex(int day, Vector store)
    {
        int index = searchIndex(day, store);
        if(index > 0)
        {
            return index;
        }
        return (-1 * index);
    }
    /**
     * A linear scan that assumes ascending days. It returns position + 1 on a match, -(position +
     * 1) at the first larger day, -1 when the end is reached (an empty store included) and 0 for a
     * null store. With days [5, 9], day 9 gives 2, day 7 gives -2, and days 3 and 12 both give -1.
     */
    int searchIndex(int day, Vector store)
    {

        int mark = 0;
        int[]      index;
        int length = 0;

        if(store == null)
        {
            return mark;
        }
        index  = null;
        length = store.size();
        for(int i = 0; i < length; i++)
        {
            index  = (int[]) store.elementAt(i);
            if(index[0] == day)
            {
                return (i + 1);
            }
            if(index[0] > day)
            {
                return (-1 * (i + 1));

            }
        }
        return -1;
    }
    /**
     * Index 0 is set when samples hold the day, index 1 when dayIndex holds it.
     */
    private boolean[]           presenceFlags(int day)
    {
        boolean[] result = new boolean[]{false, false};
        int match = searchIndex(day, samples);
        if(match > 0)
        {
            result[0] = true;
        }
        match = searchIndex(day, dayIndex);
        if(match > 0)        {
            result[1] = true;
        }
        return result;
    }
    /**
     * Consecutive samples with equal dates share one day element, and a change of date closes the
     * open element first; lastDay 0 marks that no day element is open. Day sessions follow inside
     * fitnessmonitor only when dayIndex is non-empty, each writing its own XML.
     */
    public void exportXml(DataOutputStream data) throws IOException
    {
        Activity act = null;
        int lastDay = 0;
        data.write("<journal>".getBytes());
        Enumeration activities  = enumerateSamples();
        while(activities.hasMoreElements())
        {
            StringBuffer buffer = new StringBuffer();
            act  = (Activity)activities.nextElement();
            if(lastDay != act.getDate())
            {
                if(lastDay != 0)
                buffer.append("</day>");
                lastDay = act.getDate();
                buffer.append("<day date=\"").append(AlertFactory.formatDate(lastDay)).append("\">");
            }
            act.toXml(buffer);
            data.write(buffer.toString().getBytes());
        }
        if(lastDay != 0)
        {
            data.write("</day>".getBytes());
        }
        if(getDayCount() > 0)
        {
            data.write("<fitnessmonitor>".getBytes());
            {
                for(int i = 0; i < dayIndex.size(); i++)
                {
                    int[] store = (int[])dayIndex.elementAt(i);
                    DaySessions file = null;
                    if(store != null)
                    {
                        file = new DaySessions(store[1]);
                        file.writeXml(data);
                    }
                }
            }
            data.write("</fitnessmonitor>".getBytes());
        }
        data.write("</journal>".getBytes());
    }
    /**
     * Shared singleton, set once by getInstance.
     */
    static Journal       instance;
}
