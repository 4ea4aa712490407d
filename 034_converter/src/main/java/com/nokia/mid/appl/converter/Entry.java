package com.nokia.mid.appl.converter;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Calendar;

/**
 * Text fields hold either literal text or "<ltxtid> " followed by a text id, which the getters
 * resolve.
 */
public class Entry implements RateTables {

    // == Fields ==
    /** One of the 6 available conversion categories.*/
    public short categoryId = -1;

    /** The title text of the Entry, also shown in the editable name field.*/
    public String titleText = "";

    /** The category name of the Entry.*/
    public String categoryText = "";

    /** The note text of the Entry.*/
    public String noteText = "";

    /** The last update text of the Entry.*/
    public String dateText = "";

    /** Primary conversion value of this entry.*/
    public long amount = 0L;

    /** Secondary conversion value of this entry.*/
    public long secondaryAmount = 0L;


    // == Internal buffers ==
    /** Serialization helper member.*/
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    /** Serialization helper member.*/
    DataOutputStream output = new DataOutputStream(buffer);


    /**
     * Constructor to build an Entry from an internal library table.
     *
     * @param categoryId Entry index according to conversion category.
     * @param titleId title text of the Entry.
     * @param categoryTextId category name of the Entry.
     * @param noteId note text of the Entry.
     * @param amount primary conversion value of this entry.
     * @param secondaryAmount secondary conversion value of this entry.
     */
    public Entry(short categoryId, short titleId, short categoryTextId,
            short noteId, long amount, long secondaryAmount) {
        this.categoryId = categoryId;
        if (titleId != -1) {
            // An id of -1 leaves the text empty.
            this.titleText = "<ltxtid> " + String.valueOf(titleId);
        }
        if (categoryTextId != -1) {
            this.categoryText = "<ltxtid> " + String.valueOf(categoryTextId);
        }
        if (noteId != -1) {
            this.noteText = "<ltxtid> " + String.valueOf(noteId);
        }
        this.amount = amount;
        this.secondaryAmount = secondaryAmount;
        // Requires texts 107 and 32 to load and to contain their format markers.
        dateText = this.formatTimestamp();
    }

    /**
     * Constructor to convert from a persistent storage format.
     *
     * @param in the DataInputStream reference.
     * @throws EOFException if the end of the existing RecordStore has been reached.
     * @throws IOException if the data is corrupt.
     */
    public Entry(DataInputStream in) throws EOFException, IOException {
        // The field order must match serialize exactly. EOF on the first read marks the end of the
        // record in readStore.
        categoryId = in.readShort();
        titleText = in.readUTF();
        categoryText = in.readUTF();
        noteText = in.readUTF();
        amount = in.readLong();
        secondaryAmount = in.readLong();
        dateText = in.readUTF();
    }

    /**
     * Formats a text representation of date & time, to be used to update the
     *  latest accessed value for a given entry.
     *
     * @return the formatted timestamp string.
     */
    public String formatTimestamp() {
        Calendar calendar = Calendar.getInstance();
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int month = calendar.get(Calendar.MONTH) + 1;
        int year = calendar.get(Calendar.YEAR);

        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);

        String dayText = (day < 10 ? "0" : "") + Integer.toString(day);
        String monthText = (month < 10 ? "0" : "") + Integer.toString(month);
        String yearText = Integer.toString(year);

        String hourText = (hour < 10 ? "0" : "") + Integer.toString(hour);
        String minuteText = (minute < 10 ? "0" : "")
                + Integer.toString(minute);

        String time;
        String date;

        // Uppercasing makes the markers case-insensitive. Every marker must be present, because a
        // missing one gives -1 and substring throws. For example, "HH:MM" at 9:05 gives "09:05".
        String timeformat = Lifecycle.loadText(107, null).toUpperCase();
        int offset = timeformat.indexOf("HH");
        time = timeformat.substring(0, offset) + hourText
                + timeformat.substring(offset + 2);
        // MM is looked up only after HH has been replaced.
        offset = time.indexOf("MM");
        time = time.substring(0, offset) + minuteText
                + time.substring(offset + 2);

        String dateformat = Lifecycle.loadText(32, null).toUpperCase();
        offset = dateformat.indexOf("DD");
        date = dateformat.substring(0, offset) + dayText
                + dateformat.substring(offset + 2);
        // DD is replaced before MM, and MM before YYYY.
        offset = date.indexOf("MM");
        date = date.substring(0, offset) + monthText
                + date.substring(offset + 2);
        offset = date.indexOf("YYYY");
        date = date.substring(0, offset) + yearText
                + date.substring(offset + 4);

        return time + " " + date;
    }

    /**
     * Converts an Entry instance to a format suitable for persistent storage.
     *
     * @return the byte array representing the Entry.
     */
    public byte[] serialize() {
        byte[] b;
        try {
            // The reset makes each call write only this entry. writeUTF fails on strings over
            // 65535 encoded bytes, and that failure returns null.
            buffer.reset();
            output.writeShort(categoryId);
            output.writeUTF(titleText);
            output.writeUTF(categoryText);
            output.writeUTF(noteText);
            output.writeLong(amount);
            output.writeLong(secondaryAmount);
            output.writeUTF(dateText);
            b = buffer.toByteArray();
        } catch (IOException e) {
            b = null;
        }
        return b;
    }

    /**
     * @return the size in bytes of the serialized form of this object.
     */
    public int serializedSize() {
        return buffer.size();
    }

    /**
     * @return the title string of the Entry.
     */
    public String getTitleText() {
        String text;
        if (titleText == null) {
            text = "";
        } else {
            // The prefix "<ltxtid> " is 9 characters long, so "<ltxtid> 112" resolves to
            // getText(112).
            if (titleText.startsWith("<ltxtid> ")) {
                text = Lifecycle.getText(Integer.parseInt(titleText.substring(9)));
            } else {
                text = titleText;
            }
        }
        return text;
    }

    /**
     * @return the category string of the Entry.
     */
    public String getCategoryText() {
        String text;
        if (categoryText == null) {
            text = "";
        } else {
            if (categoryText.startsWith("<ltxtid> ")) {
                text = Lifecycle.getText(Integer.parseInt(categoryText.substring(9)));
            } else {
                text = categoryText;
            }
        }
        return text;
    }

    /**
     * @return the note string of the Entry.
     */
    public String getNoteText() {
        String text;
        if (noteText == null) {
            text = "";
        } else {
            if (noteText.startsWith("<ltxtid> ")) {
                text = Lifecycle.getText(Integer.parseInt(noteText.substring(9)));
            } else {
                text = noteText;
            }
        }
        return text;
    }
}
