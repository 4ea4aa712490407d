/*
 * Builds the list of time zone entries and keeps the user's changes between runs. init first fills
 * TimeZoneEntry.zones from a per-language resource file. It then applies the record store, which
 * drops flagged built-in entries, inserts user entries at their saved positions and restores the
 * current and search selections. saveState writes the same fields in the order loadState reads
 * them. All state lives in static fields of TimeZoneEntry and WorldClockScreens, so the two loads
 * must run in this order.
 */
package com.nokia.mid.appl.worldclock;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class CityStore
    implements Constants
{
    public void init()
    {
        loadCities();
        loadState();
    }

    void loadCities()
    {
        DataInputStream dis = null;
        String currentCityName = "";
        InputStream is = null;
        // Starts with 40 null slots so setElementAt can place an entry at any position the codes
        // string gives; slots that get no entry stay null.
        TimeZoneEntry.zones = new Vector(40);
        for(int i = 0; i < 40; i++)
        {
            TimeZoneEntry.usedIds[i] = false;
            TimeZoneEntry.zones.addElement(null);
        }

        try
        {
            // Tries the resource for the current language first, then the first entry of
            // languages; if neither exists the method returns with every slot null and
            // currentIndex unchanged.
            if(Strings.language != null)
                is = getClass().getResourceAsStream((new StringBuffer()).append("/wclk_res.").append(Strings.language).toString());
            if(is == null)
                is = getClass().getResourceAsStream((new StringBuffer()).append("/wclk_res.").append(languages[0]).toString());
            if(is == null)
                return;
            dis = new DataInputStream(is);
            // Header order: the 24-hour flag ("1" means on), the position codes, the date format,
            // the time format and the name of the city to select.
            WorldClockScreens.use24Hour = dis.readUTF().equals("1");
            String codes = dis.readUTF();
            TimeZoneEntry.dateFormat = dis.readUTF();
            TimeZoneEntry.timeFormat = dis.readUTF();
            currentCityName = dis.readUTF();
            int i = 0;
            // Reads entries until the stream ends; each four hex digits of codes give an entry's list position
            do
            {
                // Java evaluates the arguments left to right, so each entry is read as city name,
                // code, label, offset in minutes and four DST date strings before its position is
                // computed. For example, codes "000A" places the entry at index 10 - 1 = 9. The id
                // passed is the read order i.
                TimeZoneEntry.zones.setElementAt(new TimeZoneEntry(i, dis.readUTF(), dis.readUTF(), dis.readUTF(), Integer.parseInt(dis.readUTF().trim()), new Date[] {
                    TimeZoneEntry.parseDateTime(dis.readUTF().trim()), TimeZoneEntry.parseDateTime(dis.readUTF().trim()), TimeZoneEntry.parseDateTime(dis.readUTF().trim()), TimeZoneEntry.parseDateTime(dis.readUTF().trim())
                }), Integer.parseInt(codes.substring(i * 4, (i + 1) * 4), 16) - 1);
                i++;
            } while(true);
        }
        catch(Exception exception) { }
        // Reached after any exception, including the end of the stream or running past the codes
        // string, which is what ends the loop above; entries read before it stay in place.
        try
        {
            if(is != null)
                is.close();
        }
        catch(Exception exception1) { }
        // If no city name matches the header's name, currentIndex keeps its previous value.
        int n = TimeZoneEntry.zones.size();
        for(int i = 0; i < n; i++)
            if(((TimeZoneEntry)TimeZoneEntry.zones.elementAt(i)).getCityName().compareTo(currentCityName) == 0)
            {
                TimeZoneEntry.currentIndex = i;
                break;
            }

    }

    void loadState()
    {
        try
        {
            RecordStore rs = RecordStore.openRecordStore("wclkrms", true);
            if(rs.getNumRecords() != 0)
                try
                {
                    // saveState recreates the store before adding its one record, so the data is
                    // always read from record ID 1.
                    ByteArrayInputStream bais = new ByteArrayInputStream(rs.getRecord(1));
                    DataInputStream dis = new DataInputStream(bais);
                    byte count = dis.readByte();
                    for(byte i = 0; i < count; i++)
                        TimeZoneEntry.usedIds[dis.readByte()] = true;
                    // Walks backwards so that removing an element does not shift the indexes still
                    // to be visited.
                    for(int i = TimeZoneEntry.zones.size() - 1; i >= 0; i--)
                    {
                        TimeZoneEntry tz = (TimeZoneEntry)TimeZoneEntry.zones.elementAt(i);
                        if(TimeZoneEntry.usedIds[tz.getId()])
                            TimeZoneEntry.zones.removeElementAt(i);
                    }

                    byte addedCount = dis.readByte();
                    // User entries get id -1 and go in at their saved list positions. saveState
                    // writes them in ascending position order, so each insert lands at the index
                    // it had when saved.
                    for(int i = 0; i < addedCount; i++)
                        TimeZoneEntry.zones.insertElementAt(new TimeZoneEntry(-1, dis.readUTF(), dis.readUTF(), dis.readUTF(), dis.readInt(), new Date[] {
                            readDate(dis), readDate(dis), readDate(dis), readDate(dis)
                        }), dis.readByte());

                    WorldClockScreens.use24Hour = dis.readBoolean();
                    // A non-negative value is a built-in entry's id and is mapped to its present
                    // list index by a search. A negative value encodes a user entry's list index
                    // as -index - 1, so -3 gives 2.
                    TimeZoneEntry.currentIndex = dis.readByte();
                    if(TimeZoneEntry.currentIndex >= 0)
                    {
                        int n = TimeZoneEntry.zones.size();
                        for(int i = 0; i < n; i++)
                            if(((TimeZoneEntry)TimeZoneEntry.zones.elementAt(i)).getId() == TimeZoneEntry.currentIndex)
                            {
                                TimeZoneEntry.currentIndex = i;
                                break;
                            }

                    } else
                    {
                        TimeZoneEntry.currentIndex = -TimeZoneEntry.currentIndex - 1;
                    }
                    TimeZoneEntry.searchIndex = dis.readByte();
                    // 45 means no search zone was stored
                    if(TimeZoneEntry.searchIndex != 45)
                    {
                        if(TimeZoneEntry.searchIndex >= 0)
                        {
                            int n = TimeZoneEntry.zones.size();
                            for(int i = 0; i < n; i++)
                                if(((TimeZoneEntry)TimeZoneEntry.zones.elementAt(i)).getId() == TimeZoneEntry.searchIndex)
                                {
                                    TimeZoneEntry.searchIndex = i;
                                    break;
                                }

                        } else
                        {
                            TimeZoneEntry.searchIndex = -TimeZoneEntry.searchIndex - 1;
                        }
                    }
                }
                catch(IOException ioe) { }
            rs.closeRecordStore();
        }
        catch(RecordStoreException rse) { }
    }

    public void saveState()
    {
        try
        {
            // Deleting first leaves the new record as the store's only one, which is what the
            // getRecord(1) call in loadState expects.
            RecordStore.deleteRecordStore("wclkrms");
            RecordStore rs = RecordStore.openRecordStore("wclkrms", true);
            try
            {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);
                byte count = 0;
                for(byte i = 0; i < 40; i++)
                    if(TimeZoneEntry.usedIds[i])
                        count++;

                // The count goes first so the reader knows how many id bytes follow.
                dos.writeByte(count);
                for(byte i = 0; i < 40; i++)
                    if(TimeZoneEntry.usedIds[i])
                        dos.writeByte(i);

                count = 0;
                int n = TimeZoneEntry.zones.size();
                for(int i = 0; i < n; i++)
                    if(((TimeZoneEntry)TimeZoneEntry.zones.elementAt(i)).getId() < 0)
                        count++;

                dos.writeByte(count);
                for(int i = 0; i < n; i++)
                {
                    TimeZoneEntry tz = (TimeZoneEntry)TimeZoneEntry.zones.elementAt(i);
                    if(tz.getId() < 0)
                    {
                        Date dstRanges[] = tz.getDstRanges();
                        dos.writeUTF(tz.getCityName());
                        dos.writeUTF(tz.getCode());
                        dos.writeUTF(tz.getLabel());
                        dos.writeInt(tz.getOffsetMinutes());
                        writeDate(dos, dstRanges[0]);
                        writeDate(dos, dstRanges[1]);
                        writeDate(dos, dstRanges[2]);
                        writeDate(dos, dstRanges[3]);
                        // The list position is stored so loadState can insert the entry at the
                        // same place.
                        dos.writeByte(i);
                    }
                }

                dos.writeBoolean(WorldClockScreens.use24Hour);
                TimeZoneEntry tz = TimeZoneEntry.getCurrentZone();
                // A built-in entry is saved by id, which still finds it if the list order changes.
                // A user entry has no id and is saved by position as -index - 1, so index 2 is
                // written as -3.
                dos.writeByte(tz.getId() >= 0 ? tz.getId() : (-TimeZoneEntry.currentIndex - 1));
                if(TimeZoneEntry.isListAtDefault())
                {
                    dos.writeByte(45);
                } else
                {
                    tz = TimeZoneEntry.getSearchZone();
                    dos.writeByte(tz.getId() >= 0 ? tz.getId() : (-TimeZoneEntry.searchIndex - 1));
                }
                rs.addRecord(baos.toByteArray(), 0, baos.size());
            }
            catch(IOException ioe) { }
            finally
            {
                rs.closeRecordStore();
            }
        }
        catch(RecordStoreException rse) { }
    }

    /**
     * Writes a null date as 0 ms. readDate turns 0 back into null, so a date at exactly 0 ms also
     * comes back as null.
     */
    private void writeDate(DataOutputStream dos, Date date)
    {
        try
        {
            dos.writeLong(date == null ? 0L : date.getTime());
        }
        catch(IOException ioe) { }
    }

    /**
     * Also returns null when the read fails, because time then stays 0.
     */
    private Date readDate(DataInputStream dis)
    {
        long time = 0L;
        try
        {
            time = dis.readLong();
        }
        catch(IOException ioe) { }
        return time != 0L ? new Date(time) : null;
    }
}
