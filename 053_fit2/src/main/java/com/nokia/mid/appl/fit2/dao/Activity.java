/*
 * Holds one activity entry: its mode, type, group, date, planned and achieved points, an optional
 * assessment, per-set weights, and either timing values or per-set repetition counts. It converts
 * the entry to and from a compact binary record and to an XML fragment. readData and writeData
 * share one field layout whose tail depends on mode: modes 0 to 2 carry duration, level and
 * endurance, mode 1 also carries intervals and pause, and mode 3 carries repetition counts.
 * getLabel builds display text from text ids chosen by mode and type, and caches it until
 * duration, intervals or pause change. getRecordType returns 2 or 4 depending on the group, unless
 * the one-argument constructor forced a record type.
 */
package com.nokia.mid.appl.fit2.dao;

import com.nokia.mid.appl.fit2.Strings;
import com.nokia.mid.appl.fit2.util.AlertFactory;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;

public class Activity extends PersistentRecord {

    /**
     * Record type passed to the one-argument constructor. The value -1 means none was given, and
     * then getRecordType derives the type from group. readData sets it back to -1, so a loaded
     * record reports its type from its stored group.
     */
    private transient int forcedLevel = -1;
    private int type;
    private int group;
    private int mode;
    private int date;
    private int expectedPoints;
    private int achievedPoints;
    private int endurance;
    /**
     * The value -1 in both assessment fields means no assessment is set. writeData stores -1 as
     * byte 0xFF and short 0xFFFF, and readByte and readShort read these back as -1. Each
     * set...Assessment method writes a type from 0 to 3 together with its value.
     */
    private int assessmentValue = -1;
    private int assessmentType = -1;
    /**
     * Holds one entry per set. Null is written as count 0. toXml lists only entries above 0 and
     * numbers them from 1 by position.
     */
    private float[] achievedWeights = null;
    private int duration;
    private int level;
    private int intervals;
    private int pause;
    /**
     * Repetitions per set, used by mode 3. Each count and the array length are stored as single
     * signed bytes in the binary record.
     */
    private int[] setReps;
    //system transient

    private transient String cachedLabel;

    /**
     * Creates an empty entry whose getRecordType reports recordLevel until readData runs.
     * ActivityEnumerator builds entries this way, then sets a record id and loads the record.
     */
    public Activity(int recordLevel) {
        this.forcedLevel = recordLevel;
    }

    /**
     * Leaves mode at 0, so the entry counts as timed, with duration 0 until set.
     */
    public Activity(int type, int date) {
        this.type = type;
        this.date = date;
        group = 0;
    }

    /**
     * Delegates with duration 0 and level 0.
     */
    public Activity(int mode, int type, int points) {
        this(mode, type, points, 0, 0);
    }

    /**
     * Takes the date from the current calendar through AlertFactory.toDateValue.
     */
    Activity(int mode, int type, int points, int duration, int level) {
        this.mode = mode;
        this.type = type;
        this.expectedPoints = points;
        this.duration = duration;
        this.level = level;
        this.group = 0;
        this.date = AlertFactory.toDateValue(Calendar.getInstance());
    }

    public int getEndurance() {
        return endurance;
    }

    public void setEndurance(int endurance) {
        this.endurance = endurance;
    }

    public int getSetCount() {
        return setReps == null ? 0 : setReps.length;
    }

    /**
     * Set numbers start at 1, so getRepsForSet(1) returns setReps[0]. Zero, negative numbers,
     * numbers past the last set, or a null array all give 0.
     */
    public int getRepsForSet(int i) {
        if (setReps == null || i < 1 || i > setReps.length) {
            return 0;
        }
        return setReps[ i - 1];
    }

    public void setAchievedWeights(float[] a) {
        this.achievedWeights = a;
    }

    /**
     * For example, group 0 gives 2 and group 3 gives 4, unless forcedLevel holds a value other
     * than -1.
     */
    public int getRecordType() {
        if (forcedLevel != -1) {
            return forcedLevel;
        }
        return (group == 0 ? 2 : 4);
    }

    /**
     * Scans the pair table two entries at a time. Group 3 matches at index 4 and returns the entry
     * after it, 9. Group 1, or any group not in the table, returns -1.
     */
    public int mapGroupToCode() {
        int q = -1;
        // pairs of group and its code
        int[] w = new int[]{
            0, 11,
            2, 10,
            3, 9,
            4, 58
        };
        for (int i = 0; i < w.length; i += 2) {
            if (w[ i] == group) {
                q = w[ i + 1];
                break;
            }
        }
        return q;
    }

    /**
     * Reads fields in exactly the order writeData writes them. Changing one method without the
     * other misaligns every later field. Short fields are sign-extended, so their values must lie
     * between -32768 and 32767 to read back unchanged. Byte fields must lie between -128 and 127.
     */
    void readData(DataInputStream in) throws IOException {
        forcedLevel = -1;
        mode = in.readByte();
        date = in.readInt();
        type = in.readShort();
        group = in.readByte();
        expectedPoints = in.readShort();
        achievedPoints = in.readShort();
        assessmentType = in.readByte();
        assessmentValue = in.readShort();
        // Only a positive count allocates a new weight array and reads that many floats.
        byte nw = in.readByte();
        if (nw > 0) {
            achievedWeights = new float[ nw];
            for (int i = 0; i < nw; ++i) {
                achievedWeights[ i] = in.readFloat();
            }
        }
        // Modes other than 0 to 3 have no tail after the weights.
        switch (mode) {
            case 0:
            case 1:
            case 2: {
                duration = in.readShort();
                level = in.readByte();
                endurance = in.readShort();
                // Only mode 1 adds intervals and pause after the timed fields it shares with modes
                // 0 and 2.
                if (mode == 1) {
                    intervals = in.readShort();
                    pause = in.readShort();
                }
                break;
            }

            case 3: {
                // A count of 0 or less reads no repetition bytes.
                int len = in.readByte();
                if (len > 0) {
                    this.setReps = new int[ len];
                    for (int i = 0; i < len; i++) {
                        setReps[ i] = in.readByte();
                    }
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Writes the layout that readData reads. The weight count and the set count each go into one
     * signed byte, so arrays must hold at most 127 entries to read back with the same length.
     */
    void writeData(DataOutputStream out) throws IOException {
        out.writeByte(mode);
        out.writeInt(date);
        out.writeShort(type);
        out.writeByte(group);
        out.writeShort(expectedPoints);
        out.writeShort(achievedPoints);
        out.writeByte(assessmentType);
        out.writeShort(assessmentValue);
        if (achievedWeights == null) {
            out.writeByte(0);
        } else {
            out.writeByte(achievedWeights.length);
            for (int i = 0; i < achievedWeights.length; i++) {
                out.writeFloat(achievedWeights[ i]);
            }
        }
        switch (mode) {
            case 0:
            case 1:
            case 2: {
                out.writeShort(duration);
                out.writeByte(level);
                out.writeShort(endurance);
                if (mode == 1) {
                    out.writeShort(intervals);
                    out.writeShort(pause);
                }
                break;
            }
            case 3: {
                // A null setReps is written as count 0, which readData treats as no sets.
                int q = 0;
                if (setReps != null) {
                    q = setReps.length;
                }
                out.writeByte(q);
                for (int i = 0; i < q; ++i) {
                    out.writeByte(setReps[ i]);
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    // maps the activity type to its text resource id
    public int getTypeCode() {
        // Any type without a case here, and also type 42, returns 0.
        int p = 0;
        switch (type) {
            case 0:
                p = 261;
                break;
            case 1:
                p = 264;
                break;
            case 2:
                p = 263;
                break;
            case 3:
                p = 265;
                break;
            case 4:
                p = 262;
                break;
            case 5:
                p = 266;
                break;
            case 6:
                p = 126;
                break;
            case 7:
                p = 18;
                break;
            case 8:
                p = 28;
                break;
            case 9:
                p = 31;
                break;
            case 10:
                p = 127;
                break;
            case 11:
                p = 306;
                break;
            case 12:
                p = 155;
                break;
            case 13:
                p = 157;
                break;
            case 14:
                p = 123;
                break;
            case 15:
                p = 167;
                break;
            case 16:
                p = 171;
                break;
            case 17:
                p = 230;
                break;
            case 18:
                p = 283;
                break;
            case 19:
                p = 307;
                break;
            case 20:
                p = 331;
                break;
            case 21:
                p = 332;
                break;
            case 22:
                p = 351;
                break;
            case 23:
                p = 308;
                break;
            case 24:
                p = 210;
                break;
            case 25:
                p = 200;
                break;
            case 26:
                p = 310;
                break;
            case 27:
                p = 81;
                break;
            case 28:
                p = 32;
                break;
            case 29:
                p = 95;
                break;
            case 30:
                p = 34;
                break;
            case 31:
                p = 93;
                break;
            case 32:
                p = 125;
                break;
            case 33:
                p = 124;
                break;
            case 34:
                p = 268;
                break;
            case 35:
                p = 33;
                break;
            case 36:
                p = 92;
                break;
            case 37:
                p = 267;
                break;
            case 38:
                p = 36;
                break;
            case 39:
                p = 330;
                break;
            case 40:
                p = 228;
                break;
            case 41:
                p = 291;
                break;
            case 42:
                p = 0;
                break;
            case 43:
                p = 347;
                break;
            case 44:
                p = 63;
                break;
            case 45:
                p = 27;
                break;
            case 46:
                p = 301;
                break;
            case 47:
                p = 302;
                break;
            case 48:
                p = 198;
                break;
            case 49:
                p = 199;
                break;
            case 50:
                p = 343;
                break;
            case 51:
                p = 344;
                break;
            case 52:
                p = 142;
                break;
            case 53:
                p = 143;
                break;
            case 54:
                p = 285;
                break;
            case 55:
                p = 2;
                break;
            case 56:
                p = 1;
                break;
            case 57:
                p = 139;
                break;
            case 58:
                p = 140;
                break;
            case 59:
                p = 194;
                break;
            case 60:
                p = 246;
                break;
            case 61:
                p = 245;
                break;
            case 62:
                p = 29;
                break;
            case 63:
                p = 30;
                break;
            case 64:
                p = 94;
                break;
            case 65:
                p = 111;
                break;
            case 66:
                p = 158;
                break;
            case 67:
                p = 304;
                break;
            case 68:
                p = 67;
                break;
            case 69:
                p = 85;
                break;
            case 70:
                p = 284;
                break;
            case 71:
                p = 170;
                break;
            case 72:
                p = 176;
                break;
            case 73:
                p = 26;
                break;
            case 74:
                p = 201;
                break;
            case 75:
                p = 309;
                break;
            case 76:
                p = 197;
                break;
            case 77:
                p = 211;
                break;
            case 78:
                p = 62;
                break;
            case 79:
                p = 24;
                break;
            case 80:
                p = 39;
                break;
            case 81:
                p = 235;
                break;
            case 82:
                p = 35;
                break;
            case 83:
                p = 303;
                break;
            case 84:
                p = 269;
                break;
            case 100:
                p = 241;
                break;
        }
        return p;
    }

    /**
     * Builds the text on the first call and returns the cached string afterwards. Only
     * setDuration, setIntervals and setPause clear the cache. Mode 0 fills the type's text with
     * the duration. Modes 1 and 2 choose a separate text id for types 0 to 5; other types leave c
     * at 0. Modes 3, 4 and 100 use the type's text without formatting. Any other mode leaves the
     * cache null, so null is returned and the method tries again on each call.
     */
    public String getLabel() {
        if (cachedLabel != null) {
            return cachedLabel;
        }
        switch (mode) {
            case 0:
                this.cachedLabel = Strings.format(getTypeCode(), new String[]{String.valueOf(duration)});
                break;
            case 1: {
                int c = 0;
                switch (type) {
                    case 0:
                        c = 249;
                        break;
                    case 1:
                        c = 258;
                        break;
                    case 2:
                        c = 257;
                        break;
                    case 3:
                        c = 259;
                        break;
                    case 4:
                        c = 256;
                        break;
                    case 5:
                        c = 260;
                        break;
                }
                // Arguments go in the order intervals, duration, pause. For example, intervals 4,
                // duration 3 and pause 1 pass {"4", "3", "1"}.
                this.cachedLabel = Strings.format(c, new String[]{String.valueOf(getIntervals()), String.valueOf(getDuration()), String.valueOf(getPause())});
                break;
            }
            case 2: {
                int c = 0;
                switch (type) {
                    case 0:
                        c = 250;
                        break;
                    case 1:
                        c = 253;
                        break;
                    case 2:
                        c = 252;
                        break;
                    case 3:
                        c = 254;
                        break;
                    case 4:
                        c = 251;
                        break;
                    case 5:
                        c = 255;
                        break;
                }
                this.cachedLabel = Strings.format(c, new String[]{String.valueOf(duration)});
                break;
            }
            case 3:
            case 4:
            case 100:
                this.cachedLabel = Strings.get(getTypeCode());
                break;
        }
        return cachedLabel;
    }

    /**
     * True exactly for the modes whose binary record carries duration, level and endurance.
     */
    public boolean isTimed() {
        switch (mode) {
            case 0:
            case 1:
            case 2:
                return true;
        }
        return false;
    }

    // lower bound of the range for the current level
    public int getLevelPrimary() {
        // Levels 0 to 3 give lower bounds 50, 65, 75 and 85. Each bound is one above the previous
        // upper bound, so the four ranges do not overlap. Any other level gives 0.
        switch (level) {
            case 0:
                return 50;
            case 1:
                return 65;
            case 2:
                return 75;
            case 3:
                return 85;
        }
        return 0;
    }

    // upper bound of the range for the current level
    public int getLevelSecondary() {
        // Pairs with getLevelPrimary; for example, level 2 gives the range 75 to 84. Any other
        // level gives 0.
        switch (level) {
            case 0:
                return 64;
            case 1:
                return 74;
            case 2:
                return 84;
            case 3:
                return 95;
        }
        return 0;
    }

    public int getAchievedPoints() {
        return achievedPoints;
    }

    public void setAchievedPoints(int achievedPoints) {
        this.achievedPoints = achievedPoints;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getDuration() {
        return duration;
    }

    /**
     * Clears the cached label, because labels for modes 0 to 2 include the duration.
     */
    public void setDuration(int duration) {
        this.duration = duration;
        this.cachedLabel =null;
    }

    public int getExpectedPoints() {
        return expectedPoints;
    }

    public void setExpectedPoints(int expectedPoints) {
        this.expectedPoints = expectedPoints;
    }

    public int getIntervals() {
        return intervals;
    }

    public void setIntervals(int intervals) {
        // Clears the cached label, because mode 1 labels show the interval count.
        this.intervals = intervals;
        this.cachedLabel =null;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getDate() {
        return date;
    }

    public void setDate(int m) {
        this.date = m;
    }

    public int[] getSetReps() {
        return setReps;
    }

    /**
     * Stores the caller's array without copying it, so later changes to that array appear in
     * getSetCount, writeData and toXml.
     */
    public void setSetReps(int[] setReps) {
        this.setReps = setReps;
    }

    public int getGroup() {
        return group;
    }

    public void setGroup(int group) {
        this.group = group;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * Each assessment setter replaces any earlier assessment, since the entry keeps only one type
     * and one value.
     */
    public void setWorkloadAssessment(int v) {
        this.assessmentType = 0;
        this.assessmentValue = v;
    }

    public void setKcalAssessment(int kcal) {
        this.assessmentType = 1;
        this.assessmentValue = kcal;
    }

    public void setHeartRateAssessment(int heartRate) {
        this.assessmentType = 2;
        this.assessmentValue = heartRate;
    }

    public void setEvaluationAssessment(int evaluation) {
        this.assessmentType = 3;
        this.assessmentValue = evaluation;
    }

    public int getPause() {
        return pause;
    }

    public void setPause(int pause) {
        // Clears the cached label, because mode 1 labels show the pause.
        this.pause = pause;
        this.cachedLabel = null;
    }

    /**
     * Appends one activity element to out, or to a new buffer when out is null, and returns that
     * buffer so several entries can be written into one document. Optional parts appear only when
     * they have values. Achieved points, duration and intervals appear when above 0. Sets appear
     * when setReps exists, and endurance appears otherwise. An assessment block appears when an
     * assessment type or weights exist.
     */
    public StringBuffer toXml(StringBuffer out) throws IOException {
        // Maps level index 0 to 3 to letters A to D in the duration element.
        char[] l = new char[]{'A', 'B', 'C', 'D'};
        if (out == null) {
            out = new StringBuffer();
        }
        try {
            out.append("<activity type=\"");
            out.append(type).append("\">");
            out.append("<points expected=\"").append(expectedPoints).append("\"");
            if (achievedPoints > 0) {
                out.append(" achieved=\"").append(achievedPoints).append("\"");
            }
            out.append("/>");
            if (duration > 0) {
                // A level outside 0 to 3 raises an index exception here. The catch below then ends
                // output at that point and returns what was already appended.
                out.append("<duration level=\"").append(l[ level]).append("\">").append(duration).append("</duration>");
            }
            if (intervals > 0) {
                out.append("<intervals pause=\"").append(pause).append("\">").append(intervals).append("</intervals>");
            }

            if (setReps != null) {
                out.append("<sets>");
                for (int i = 0; i < setReps.length; i++) {
                    out.append("<set id=\"").append(i + 1).append("\" reps=\"").append(setReps[ i]).append("\"/>");
                }
                out.append("</sets>");
            } else {
                out.append("<endurance>").append(endurance).append("</endurance>");
            }

            if (assessmentType != -1 || achievedWeights != null) {
                out.append("<assessment>");
                if (achievedWeights != null) {
                    out.append("<sets>");
                    for (int i = 0; i < achievedWeights.length; i++) {
                        if (achievedWeights[ i] > 0) {
                            out.append("<set id=\"").append(i + 1).append("\" achived-weights=\"").append(achievedWeights[ i]).append("\"/>");
                        }
                    }
                    out.append("</sets>");
                }
                if (assessmentType != -1) {
                    // Assessment types 0 to 3 follow the same order as the set...Assessment
                    // methods: workload, kcal, heart rate and evaluation.
                    switch (assessmentType) {
                        case 0:
                            out.append("<workload>").append(assessmentValue).append("</workload>");
                            break;
                        case 1:
                            out.append("<kcal>").append(assessmentValue).append("</kcal>");
                            break;
                        case 2:
                            out.append("<heart-rate>").append(assessmentValue).append("</heart-rate>");
                            break;
                        case 3:
                            out.append("<evaluation>").append(assessmentValue).append("</evaluation>");
                            break;
                    }
                }
                out.append("</assessment>");
            }
            out.append("</activity>");
        } catch (Exception x) {
        }
        return out;
    }
}
