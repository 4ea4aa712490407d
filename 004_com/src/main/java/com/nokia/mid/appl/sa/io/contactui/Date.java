/*
 * Holds a date and time as six separate fields and moves them to and from the S40 codec stream.
 * write sends each field not set to -1, and read fills fields from named items in the decoder. No
 * field is range-checked.
 */
package com.nokia.mid.appl.sa.io.contactui;

import com.nokia.mid.s40.codec.DataDecoder;
import com.nokia.mid.s40.codec.DataEncoder;

import java.io.IOException;

public class Date {

    /**
     * Year is a long carried as codec type 7. The other five are bytes carried as type 2.
     */
    private long year;
    private byte month;
    private byte day;
    private byte hour;
    private byte min;
    private byte sec;

    public long getYear() {
        return year;
    }

    public void setYear(long value) {
        year = value;
    }

    public byte getMonth() {
        return month;
    }

    public void setMonth(byte value) {
        month = value;
    }

    public byte getDay() {
        return day;
    }

    public void setDay(byte value) {
        day = value;
    }

    public byte getHour() {
        return hour;
    }

    public void setHour(byte value) {
        hour = value;
    }

    public byte getMinute() {
        return min;
    }

    public void setMinute(byte value) {
        min = value;
    }

    public byte getSecond() {
        return sec;
    }

    public void setSecond(byte value) {
        sec = value;
    }

    /**
     * Names are checked in the fixed order year, month, day, hour, min, sec. A field whose name
     * does not match at its turn keeps its previous value. Type 2 values are narrowed to byte.
     */
    public void read(DataDecoder reader) throws IOException {
        if ((reader.getName()).equalsIgnoreCase("year")) {
            year = reader.getInteger(7);
        }
        if ((reader.getName()).equalsIgnoreCase("month")) {
            month = (byte) reader.getInteger(2);
        }
        if ((reader.getName()).equalsIgnoreCase("day")) {
            day = (byte) reader.getInteger(2);
        }
        if ((reader.getName()).equalsIgnoreCase("hour")) {
            hour = (byte) reader.getInteger(2);
        }
        if ((reader.getName()).equalsIgnoreCase("min")) {
            min = (byte) reader.getInteger(2);
        }
        if ((reader.getName()).equalsIgnoreCase("sec")) {
            sec = (byte) reader.getInteger(2);
        }
    }

    /**
     * -1 marks a field as unset, so it is left out. New fields start at 0, so all six are written
     * unless set to -1.
     */
    public void write(DataEncoder writer) throws IOException, NullPointerException {
        if (year != -1) {
            writer.put(7, "year", year);
        }
        if (month != -1) {
            writer.put(2, "month", month);
        }
        if (day != -1) {
            writer.put(2, "day", day);
        }
        if (hour != -1) {
            writer.put(2, "hour", hour);
        }
        if (min != -1) {
            writer.put(2, "min", min);
        }
        if (sec != -1) {
            writer.put(2, "sec", sec);
        }
    }
}
