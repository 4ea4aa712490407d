/*
 * Holds a date and time as a year plus month, day, hour, minute and second bytes, exchanged with
 * the codec as named elements. read takes each element in the fixed order Year, Month, Day, Hour,
 * Minute, Second, and only when isExisted confirms it. write emits every field that is not -1.
 */
package com.nokia.mid.appl.sa.io.contacts.data;

import com.nokia.mid.appl.sa.tool.Log;
import com.nokia.mid.s40.codec.DataDecoder;
import com.nokia.mid.s40.codec.DataEncoder;

import java.io.IOException;

public class Date extends ContactDataType {

    /**
     * All fields start at 0, not -1, so a new Date writes all six elements unless -1 is set
     * explicitly.
     */
    private long year;
    private byte month, day, hour, min, sec;

    public long getYear() {
        return year;
    }

    public void setYear(long year) {
        this.year = year;
    }

    public byte getMonth() {
        return month;
    }

    public void setMonth(byte month) {
        this.month = month;
    }

    public byte getDay() {
        return day;
    }

    public void setDay(byte day) {
        this.day = day;
    }

    public byte getHour() {
        return hour;
    }

    public void setHour(byte hour) {
        this.hour = hour;
    }

    public byte getMinute() {
        return min;
    }

    public void setMinute(byte min) {
        this.min = min;
    }

    public byte getSecond() {
        return sec;
    }

    public void setSecond(byte sec) {
        this.sec = sec;
    }

    /**
     * Reads the data type from the input stream
     */
    public void read(DataDecoder decoder) throws IOException {
        // Month through Second share type 2, so a missing part is not skipped: if Day is absent,
        // its check sees Hour with the right type but the wrong name and throws. The byte casts
        // keep the low 8 bits, so 13 stays 13 while 300 becomes 44.
        if (isExisted(7, "Year", decoder)) {
            year = decoder.getInteger(7);
        }
        if (isExisted(2, "Month", decoder)) {
            month = (byte) decoder.getInteger(2);
        }
        if (isExisted(2, "Day", decoder)) {
            day = (byte) decoder.getInteger(2);
        }
        if (isExisted(2, "Hour", decoder)) {
            hour = (byte) decoder.getInteger(2);
        }
        if (isExisted(2, "Minute", decoder)) {
            min = (byte) decoder.getInteger(2);
        }
        if (isExisted(2, "Second", decoder)) {
            sec = (byte) decoder.getInteger(2);
        }
        Log.note("[Data.read] exiting");
    }

    /**
     * Writes the data type to the output stream
     */
    public void write(DataEncoder encoder) throws IOException,
            NullPointerException {

        // A byte -1 is widened to the int -1 before the comparison, so a part set to (byte) -1 is
        // omitted.
        if (year != -1) {
            encoder.put(7, "Year", year);
        }
        if (month != -1) {
            encoder.put(2, "Month", month);
        }
        if (day != -1) {
            encoder.put(2, "Day", day);
        }
        if (hour != -1) {
            encoder.put(2, "Hour", hour);
        }
        if (min != -1) {
            encoder.put(2, "Minute", min);
        }
        if (sec != -1) {
            encoder.put(2, "Second", sec);
        }
    }
}
