/*
 * Holds one activity entry and converts it to and from a byte stream, where writeTo produces
 * exactly the field order that readFrom consumes. That order is a common header (kind, timestamp,
 * type index, mode, span, sequence, threshold kind and value, optional float weights) followed by
 * a tail chosen by kind. Kinds 0 to 2 add argument, level and limit, kind 1 also adds min and max
 * values, and kind 3 adds a byte list of values. getDescription builds display text from kind and
 * typeIndex through Strings and caches it. getType reports the type forced by the one-argument
 * constructor, or else derives it from mode.
 */
package com.nokia.mid.appl.fit2.dao;

import com.nokia.mid.appl.fit2.Strings;
import com.nokia.mid.appl.fit2.util.UiUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;

public class ActivityRecord extends Entry {

    /**
     * A value of -1 means no type is forced, so getType falls back to mode; readFrom resets it to
     * -1.
     */
    private transient int forcedType = -1;
    /**
     * Cleared only by setArgument, setMinValue and setMaxValue, the values that feed the formatted
     * text.
     */
    private transient String cachedText;
    private int kind;
    private int timestamp;
    private int typeIndex;
    private int mode;
    private int span;
    private int sequence;
    /**
     * Both stay -1 until one of the setThreshold methods runs; they are stored as a short value
     * and a byte kind.
     */
    private int threshold = -1;
    private int thresholdKind = -1;
    /**
     * A null array is written as a zero count, and a zero count on read leaves this field
     * unchanged.
     */
    private float[] weights = null;
    private int argument;
    private int level;
    private int limit;
    // stored only for kind 1
    private int minValue;
    private int maxValue;
    // stored only for kind 3
    private int[] values;
    
    /**
     * Only the forced type is set; every other field keeps its default until readFrom fills it.
     */
    public ActivityRecord(int type) {
        forcedType = type;
    }

    /**
     * Kind stays 0, so the record serializes with the argument, level and limit tail.
     */
    public ActivityRecord(int type, int timestamp) {
        this.typeIndex = type;
        this.timestamp = timestamp;
        this.mode = 0;
    }

    public ActivityRecord(int kind, int type, int level) {
        this(kind, type, level, 0, 0);
    }

    /**
     * The level parameter is stored in span and lvl in level; the timestamp is taken from the
     * current date through UiUtils.toDateInt.
     */
    ActivityRecord(int kind, int type, int level, int arg, int lvl) {
        this.kind = kind;
        this.typeIndex = type;
        this.span = level;
        this.argument = arg;
        this.level = lvl;
        this.mode = 0;
        this.timestamp = UiUtils.toDateInt(Calendar.getInstance());
    }

    
    public int getLimit() {
        return limit;
    }
    
    public void setLimit(int value) {
        limit = value;
    }
    
    
    /**
     * The index is 1-based: with values {5, 7}, getValue(1) gives 5 and getValue(2) gives 7, while
     * 0, 3 or a null array give 0.
     */
    public int getValue(int index) {
        if (values != null && index >= 1 && index <= values.length) {
            return values[index - 1];
        } else {
            return 0;
        }
    }

    /**
     * Like getValue, this gives 0 when no values are set.
     */
    public int getValueCount() {
        return values == null ? 0 : values.length;
    }
    
    public void setWeights(float[] values) {
        weights = values;
    }    
    
    /**
     * Must read fields in exactly the order writeTo writes them, or every later field shifts; a
     * kind outside 0 to 3 reads no tail.
     */
    void readFrom(DataInputStream in) throws IOException {
        forcedType = -1;
        kind = in.readByte();
        timestamp = in.readInt();
        typeIndex = in.readShort();
        mode = in.readByte();
        span = in.readShort();
        sequence = in.readShort();
        thresholdKind = in.readByte();
        threshold = in.readShort();
        // The count is a signed byte, and the array is created only when the count is positive.
        byte count = in.readByte();
        if (count > 0) {
            weights = new float[count];
            for (int i = 0; i < count; i++) {
                weights[i] = in.readFloat();
            }
        }
        switch (kind) {
            case 0:
            case 1:
            case 2:
                argument = in.readShort();
                level = in.readByte();
                limit = in.readShort();
                // Only kind 1 carries the min and max pair, matching the same test in writeTo.
                if (kind == 1) {
                    minValue = in.readShort();
                    maxValue = in.readShort();
                }
                break;
            case 3:
                count = in.readByte();
                if (count > 0) {
                    values = new int[count];
                    for (int i = 0; i < count; i++) {
                        // Each value takes one signed byte, so only values from -128 to 127
                        // round-trip.
                        values[i] = in.readByte();
                    }
                }
                break;
        }
    }

    /**
     * writeShort and writeByte keep only the low 16 and 8 bits, so larger field values do not
     * survive a readFrom.
     */
    void writeTo(DataOutputStream out) throws IOException {
        out.writeByte(kind);
        out.writeInt(timestamp);
        out.writeShort(typeIndex);
        out.writeByte(mode);
        out.writeShort(span);
        out.writeShort(sequence);
        out.writeByte(thresholdKind);
        out.writeShort(threshold);
        if (weights == null) {
            out.writeByte(0);
        } else {
            out.writeByte(weights.length);
            for (int i = 0; i < weights.length; i++) {
                out.writeFloat(weights[i]);
            }
        }
        switch (kind) {
            case 0:
            case 1:
            case 2:
                out.writeShort(argument);
                out.writeByte(level);
                out.writeShort(limit);
                if (kind == 1) {
                    out.writeShort(minValue);
                    out.writeShort(maxValue);
                }
                break;
            case 3:
                // A null values array is written as an empty list, which readFrom turns back into
                // a null array.
                int size = 0;
                if (values != null) {
                    size = values.length;
                }
                out.writeByte(size);
                for (int i = 0; i < size; i++) {
                    out.writeByte(values[i]);
                }
                break;
        }
    }
    
    // maps the activity type to its text resource id
    public int getCodeFromType() {
        // Type indices not listed below, and index 42, give 0.
        int code = 0;
        switch (typeIndex) {
            case 0 : code = 259;break;
            case 1 : code = 262;break;
            case 2 : code = 261;break;
            case 3 : code = 263;break;
            case 4 : code = 260;break;
            case 5 : code = 264;break;
            case 6 : code = 125;break;
            case 7 : code = 18;break;
            case 8 : code = 28;break;
            case 9 : code = 31;break;
            case 10 : code = 126;break;
            case 11 : code = 303;break;
            case 12 : code = 154;break;
            case 13 : code = 156;break;
            case 14 : code = 122;break;
            case 15 : code = 166;break;
            case 16 : code = 170;break;
            case 17 : code = 228;break;
            case 18 : code = 281;break;
            case 19 : code = 304;break;
            case 20 : code = 324;break;
            case 21 : code = 325;break;
            case 22 : code = 343;break;
            case 23 : code = 305;break;
            case 24 : code = 208;break;
            case 25 : code = 198;break;
            case 26 : code = 307;break;
            case 27 : code = 81;break;
            case 28 : code = 32;break;
            case 29 : code = 95;break;
            case 30 : code = 34;break;
            case 31 : code = 93;break;
            case 32 : code = 124;break;
            case 33 : code = 123;break;
            case 34 : code = 266;break;
            case 35 : code = 33;break;
            case 36 : code = 92;break;
            case 37 : code = 265;break;
            case 38 : code = 36;break;
            case 39 : code = 323;break;
            case 40 : code = 226;break;
            case 41 : code = 288;break;
            case 42 : code = 0;break;
            case 43 : code = 339;break;
            case 44 : code = 63;break;
            case 45 : code = 27;break;
            case 46 : code = 298;break;
            case 47 : code = 299;break;
            case 48 : code = 196;break;
            case 49 : code = 197;break;
            case 50 : code = 335;break;
            case 51 : code = 336;break;
            case 52 : code = 141;break;
            case 53 : code = 142;break;
            case 54 : code = 283;break;
            case 55 : code = 2;break;
            case 56 : code = 1;break;
            case 57 : code = 138;break;
            case 58 : code = 139;break;
            case 59 : code = 192;break;
            case 60 : code = 244;break;
            case 61 : code = 243;break;
            case 62 : code = 29;break;
            case 63 : code = 30;break;
            case 64 : code = 94;break;
            case 65 : code = 110;break;
            case 66 : code = 157;break;
            case 67 : code = 301;break;
            case 68 : code = 67;break;
            case 69 : code = 85;break;
            case 70 : code = 282;break;
            case 71 : code = 169;break;
            case 72 : code = 175;break;
            case 73 : code = 26;break;
            case 74 : code = 199;break;
            case 75 : code = 306;break;
            case 76 : code = 195;break;
            case 77 : code = 209;break;
            case 78 : code = 62;break;
            case 79 : code = 24;break;
            case 80 : code = 39;break;
            case 81 : code = 233;break;
            case 82 : code = 35;break;
            case 83 : code = 300;break;
            case 84 : code = 267;break;
            case 100 : code = 239;break;
        }
        return code;
    }
    
    /**
     * True exactly for the kinds whose serialized tail holds argument, level and limit.
     */
    public boolean isBasic() {
        switch (kind) {
            case 0:
            case 1:
            case 2:return true;
            default : return false;
        }
    }
    
    /**
     * Kinds 0 and 2 format the argument, kind 1 formats min, argument and max in that order, and
     * kinds 3, 4 and 100 use the type's text unformatted. Any other kind leaves the cache null, so
     * null is returned and the lookup repeats on the next call.
     */
    public String getDescription() {
        if (cachedText != null) {
            return cachedText;
        }
        switch (kind) {
            case 0:cachedText = Strings.format(getCodeFromType(), new String[]{String.valueOf(argument)});break;
            case 1:
                int type = 0;
                // Only type indices 0 to 5 have a kind 1 text; any other index formats with id 0,
                // as does the kind 2 table below.
                switch (typeIndex) {
                    case 0 : type = 247;break;
                    case 1 : type = 256;break;
                    case 2 : type = 255;break;
                    case 3 : type = 257;break;
                    case 4 : type = 254;break;
                    case 5 : type = 258;break;
                }
                cachedText = Strings.format(type, new String[]{String.valueOf(getMinValue()),
                        String.valueOf(getArgument()), String.valueOf(getMaxValue())});break;
            case 2:
                int key = 0;
                switch (typeIndex) {
                    case 0 : key = 248;break;
                    case 1 : key = 251;break;
                    case 2 : key = 250;break;
                    case 3 : key = 252;break;
                    case 4 : key = 249;break;
                    case 5 : key = 253;break;
                }
                cachedText = Strings.format(key, new String[]{String.valueOf(argument)});break;                
            case 3 : 
            case 4 : 
            case 100 : cachedText = Strings.format(getCodeFromType());
            break;
        }
        return cachedText;
    }
    
    
    /**
     * Levels 0 to 3 pair with getRightMargin into adjacent bands 50-64, 65-74, 75-84 and 85-95;
     * for example, level 1 gives 65 and 74. Any other level gives 0 for both.
     */
    public int getLeftMargin() {
        int result = 0;
        switch (level) {
            case 0 : result = 50;break;
            case 1 : result = 65;break;
            case 2 : result = 75;break;
            case 3 : result = 85;break;
        }
        return result;
    }

    public int getRightMargin() {
        int result = 0;
        switch (level) {
            case 0 : result = 64;break;
            case 1 : result = 74;break;
            case 2 : result = 84;break;
            case 3 : result = 95;break;
        }
        return result;
    }    
    
    
    
    public int getSequence() {
        return sequence;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    /**
     * With no forced type, mode 0 gives 2 and any other mode gives 4, the two modes
     * RecordEnumerator handles.
     */
    public int getType() {
        int type = 0;
        if (forcedType != -1) {
            type = forcedType;
        } else {
            if (mode == 0) {
                type = 2;
            } else {
                type = 4;
            }
        }
        return type;
    }
    
    // pairs of mode and mapped code
    public int getMappedCode() {
        // Pairs are scanned two at a time: mode 3 matches the third pair and returns 9, while a
        // mode such as 1 matches none and returns -1.
        int code = -1;
        int[] codes = {
            0, 11,
            2, 10,
            3, 9,
            4, 58
        };
        for (int i = 0; i < codes.length; i = i + 2) {
            if (codes[i] == mode) {
                code = codes[i + 1];
                break;
            }
        }
        return code;
    }
    
    public int getTypeIndex() {
        return typeIndex;
    }

    public void setTypeIndex(int typeIndex) {
        this.typeIndex = typeIndex;
    }

    public int getArgument() {
        return argument;
    }

    public void setArgument(int argument) {
        this.argument = argument;
        cachedText = null;
    }

    public int getSpan() {
        return span;
    }

    public void setSpan(int span) {
        this.span = span;
    }

    public int getMinValue() {
        return minValue;
    }

    public void setMinValue(int minValue) {
        this.minValue = minValue;
        cachedText = null;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(int timestamp) {
        this.timestamp = timestamp;
    }

    public int getMaxValue() {
        return maxValue;
    }

    public void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
        cachedText = null;
    }

    public int[] getValues() {
        return values;
    }

    public void setValues(int[] values) {
        this.values = values;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getKind() {
        return kind;
    }

    public void setKind(int kind) {
        this.kind = kind;
    }
    
    
    /**
     * The thresholdKind codes are fixed 0, relative 1, percent 2 and range 3.
     */
    public void setThresholdFixed(int threshold) {
        this.thresholdKind = 0;
        this.threshold = threshold;
    }
    
    public void setThresholdRelative(int threshold) {
        this.thresholdKind = 1;
        this.threshold = threshold;
    }
    
    public void setThresholdRange(int threshold) {
        this.thresholdKind = 3;
        this.threshold = threshold;
    }
    
    public void setThresholdPercent(int threshold) {
        this.thresholdKind = 2;
        this.threshold = threshold;
    }    
}
