package com.nokia.mid.appl.converter;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

/**
 * The object representation of a conversion including fields for name, rate,
 * offset and the timestamp of when the record was made/modified.
 */
public class ConversionRecord {

    public short recordId = -1;
    public String firstName = "";
    public String secondName = "";
    public String thirdName = "";
    public Date timestamp = null;
    public long rate = 0;
    public long offset = 0;
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    DataOutputStream dataOutput = new DataOutputStream(buffer);

    /**
     * Constructor
     */
    public ConversionRecord(final short id, final short firstName, final short secondName, final short thirdName, final long rate, final long offset) {

        this.recordId = id;

        if (firstName != -1) {
            // Names are stored as "<ltxtid> " plus a resource id and resolved through Resources by
            // the getters. An id of -1 leaves the name empty.
            this.firstName = "<ltxtid> " + String.valueOf(firstName);
        }

        if (secondName != -1) {
            this.secondName = "<ltxtid> " + String.valueOf(secondName);
        }

        if (thirdName != -1) {
            this.thirdName = "<ltxtid> " + String.valueOf(thirdName);
        }

        this.rate = rate;
        this.offset = offset;
        timestamp = new Date();

    }

    /**
     * Constructor
     */
    public ConversionRecord(DataInputStream input) throws EOFException, IOException {
        // Fields must be read in the same order and with the same types that serialize() writes
        // them.
        recordId = input.readShort();
        firstName = input.readUTF();
        secondName = input.readUTF();
        thirdName = input.readUTF();
        rate = input.readLong();
        offset = input.readLong();
        timestamp = new Date(input.readLong());
    }

    /**
     * Returns a string of the formatted timestamp
     *
     * @return String containing the formatted timestamp
     */
    public String formatDate() {

        // Create a new calendar object
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(timestamp);

        // Extract values
        int date = calendar.get(Calendar.DATE);
        // Calendar.MONTH counts from zero, so the +1 gives 1 for January through 12 for December.
        int month = calendar.get(Calendar.MONTH) + 1;
        int year = calendar.get(Calendar.YEAR);
        int hours24 = calendar.get(Calendar.HOUR_OF_DAY);
        int minutes = calendar.get(Calendar.MINUTE);
        int hours12 = calendar.get(Calendar.HOUR) == 0 ? 12 : calendar.get(Calendar.HOUR);
        int ampm = calendar.get(Calendar.AM_PM);

        // Convert date, hour, minute, month and year to strings
        String formatDate = (date < 10 ? "0" : "") + Integer.toString(date);
        String formatHours24 = (hours24 < 10 ? "0" : "") + Integer.toString(hours24);
        String formatHours12 = (hours12 < 10 ? "0" : "") + Integer.toString(hours12);
        String formatMinutes = (minutes < 10 ? "0" : "") + Integer.toString(minutes);
        String formatMonth = (month < 10 ? "0" : "") + Integer.toString(month);
        String formatYear = Integer.toString(year);

        // Convert the time to a string
        String dateString = Resources.getString(105, null);
        // A resource pattern containing "hh" selects 12-hour time. The string is cut at the first
        // "a", dropping the marker and everything after it, and AM or PM takes the marker's place.
        if (dateString.indexOf("hh") > -1) {
            int pos = dateString.indexOf("hh");
            dateString = dateString.substring(0, pos) + formatHours12 + dateString.substring(pos + 2);
            pos = dateString.indexOf("mm");
            dateString = dateString.substring(0, pos) + formatMinutes + dateString.substring(pos + 2);
            dateString = dateString.substring(0, dateString.indexOf("a"));
            if (ampm == 0) {
                dateString += "AM";
            } else {
                dateString += "PM";
            }
        } else {
            // The pattern is upper-cased so the "HH" and "MM" lookups match whatever case the
            // resource uses. In this branch "MM" stands for minutes.
            dateString = dateString.toUpperCase();
            int pos = dateString.indexOf("HH");
            dateString = dateString.substring(0, pos) + formatHours24 + dateString.substring(pos + 2);
            pos = dateString.indexOf("MM");
            dateString = dateString.substring(0, pos) + formatMinutes + dateString.substring(pos + 2);
        }

        // Convert the date to a string
        String datePattern = System.getProperty("com.nokia.mid.dateformat");
        // A date format given by the device property takes precedence over the resource pattern.
        if (datePattern == null) {
            datePattern = Resources.getString(29, null);
        }
        datePattern = datePattern.toUpperCase();
        // One M is removed so a month-name pattern becomes a numeric one, e.g. "DD-MMM-YYYY"
        // becomes "DD-MM-YYYY".
        if (datePattern.indexOf("MMM") > -1) {
            datePattern = datePattern.substring(0, datePattern.indexOf("MMM")) + datePattern.substring(datePattern.indexOf("MMM") + 1);
        }
        int pos = datePattern.indexOf("DD");
        datePattern = datePattern.substring(0, pos) + formatDate + datePattern.substring(pos + 2);
        pos = datePattern.indexOf("MM");
        datePattern = datePattern.substring(0, pos) + formatMonth + datePattern.substring(pos + 2);
        pos = datePattern.indexOf("YYYY");
        datePattern = datePattern.substring(0, pos) + formatYear + datePattern.substring(pos + 4);

        return dateString + " " + datePattern;

    }

    /**
     * Converts the object to a byte array
     * @return byte array
     */
    public byte[] serialize() {
        try {
            // Reset first so that repeated calls do not append to bytes from an earlier call.
            buffer.reset();
            dataOutput.writeShort(recordId);
            dataOutput.writeUTF(firstName);
            dataOutput.writeUTF(secondName);
            dataOutput.writeUTF(thirdName);
            dataOutput.writeLong(rate);
            dataOutput.writeLong(offset);
            dataOutput.writeLong(timestamp.getTime());
        } catch (IOException ex) {
            // Callers receive null instead of an exception if writing fails.
            return null;
        }
        return buffer.toByteArray();
    }

    /**
     * Returns the record size
     */
    public int size() {
        // Reports the length of the last serialize() output, and is 0 before the first call.
        return buffer.size();
    }

    /**
     * Returns the name attribute as a string
     * @return the name of the record as a string
     */
    public String getFirstName() {
        if (firstName == null) {
            return "";
        } else if (firstName.startsWith("<ltxtid> ")) {
            // substring(9) skips the 9-character "<ltxtid> " prefix, leaving only the numeric id.
            return Resources.getString(Integer.parseInt(firstName.substring(9)));
        }
        return firstName;
    }

    /**
     * Returns the name attribute as a string
     * @return the name of the record as a string
     */
    public String getSecondName() {
        if (secondName == null) {
            return "";
        } else if (secondName.startsWith("<ltxtid> ")) {
            return Resources.getString(Integer.parseInt(secondName.substring(9)));
        }
        return secondName;
    }

    /**
     * Returns the name attribute as a string
     * @return the name of the record as a string
     */
    public String getThirdName() {
        if (thirdName == null) {
            return "";
        } else if (thirdName.startsWith("<ltxtid> ")) {
            return Resources.getString(Integer.parseInt(thirdName.substring(9)));
        }
        return thirdName;
    }

}
