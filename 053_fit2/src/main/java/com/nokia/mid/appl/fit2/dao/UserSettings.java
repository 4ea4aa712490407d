/*
 * Holds the user's profile values and point total as a persistent record of record type 0.
 * setSettings validates the input and derives the heart-rate values before calling update().
 * writeData and readData share one layout that starts with format version 6. Any other version
 * sets the record state to -1, and nothing more is read. Age is not stored; it is recomputed from
 * the birth date after each read and each settings change.
 */
package com.nokia.mid.appl.fit2.dao;

import com.nokia.mid.appl.fit2.ResourceStore;
import com.nokia.mid.appl.fit2.util.AlertFactory;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;

public class UserSettings extends PersistentRecord {
    //environment

    boolean female;
    String userName;
    int birthDate;
    int height;
    int weight;
    int endurance;
    int strength;
    int maxHeartRate;
    int restHeartRate;
    int measurementUnit;
    int points;
    long timestamp;//last update
    /**
     * A blank placeholder value; onReset restores the same value.
     */
    String phoneNumber = "                        ";

    //system transient

    private transient int age;
    /**
     * Taken once when the object is created and passed to AlertFactory.calculateAge, so age is
     * computed against this key for the whole life of the object.
     */
    private transient int profileId = ResourceStore.getInstance().getTodayKey();

    public int getAge() {
        return age;
    }

    /**
     * Rejects the whole call with IllegalArgumentException, before any field changes, when a value
     * is out of range. maxHR and restHR may also be 0, which means the value is derived here.
     * measurementUnit is not range-checked.
     */
    public synchronized void setSettings(String name, int birthday, int measurementUnit, int endurance, int height, boolean isFemale, int strength, int weight, int maxHR, int restHR) {
        //range checks
        if (name == null
                || name.length() > 10
                || !isValidBirthday(birthday)
                || endurance > 2500 || endurance < 1000
                || height < 5000 || height > 25000
                || strength > 2 || strength < 0
                || weight > 3000000 || weight < 150000
                || maxHR > 250 || (maxHR < 100 && maxHR != 0)
                || restHR > 100 || (restHR < 25 && restHR != 0)) {
            throw new IllegalArgumentException("Settings invalid");
        }

        //remember age and endurance before the change
        int age = getAge();
        int prevEndurance = this.endurance;

        //save fields
        this.measurementUnit = measurementUnit;
        this.userName = name;
        this.birthDate = birthday;
        this.endurance = endurance;
        this.height = height;
        this.female = isFemale;
        this.strength = strength;
        this.weight = weight;

        //flush age cache
        computeAge();

        //keep the given maxHR unless it is 0 or the age changed
        if (maxHR != 0 && (age == getAge() || age == 0)) {
            this.maxHeartRate = maxHR;
        } else {
            // For example, age 30 gives (20800 - 2100) / 100 = 187.
            this.maxHeartRate = calcMaxHeartRate(getAge());
        }

        //keep the given restHR unless it is 0 or the endurance changed
        if (restHR != 0 && (prevEndurance == endurance || prevEndurance == 0)) {
            this.restHeartRate = restHR;
        } else {
            System.out.println("Calc rest. rest=" + restHR + ", endurance=" + endurance + ", prevEnd=" + prevEndurance);
            // For example, endurance 1500 gives 50.
            this.restHeartRate = calcRestHeartRate(endurance);
        }

        update();

    }

    private void computeAge() {
        this.age = AlertFactory.calculateAge(profileId, birthDate);
    }

    private boolean isValidBirthday(int birthDate) {
        return AlertFactory.isValidDate(birthDate);
    }

    /**
     * Integer division truncates the result; for example, age 45 gives (20800 - 3150) / 100 = 176.
     */
    private int calcMaxHeartRate(int age) {
        /*
         formula: 208.00 − (0.70 × age),
         computed in hundredths
         */
        return (20800 - (7 * (age * 10))) / 100;
    }

    private int calcRestHeartRate(int endurance) {
        // Uses the same 1400 and 1700 thresholds as the fitness-level checks: 1700 or more gives
        // 45, 1400 to 1699 gives 50, and lower values give 70.
        if (endurance < 1000 || endurance > 2500) {
            throw new IllegalArgumentException("Invalid endurance level");
        }
        int rest = 0;
        if (endurance >= 1700) {
            return 70 - 25; //high
        } else if (endurance >= 1400) {
            return 70 - 20; //medium
        } else { //level low
            return 70 - 0;//elementary
        }
    }

    /**
     * Each change to points is followed by update(), as in resetPoints.
     */
    public void addPoints(int workoutPoints) {
        this.points += workoutPoints;
        update();
    }

    void writeData(DataOutputStream out) throws IOException {
        // The stored timestamp is the time of this write, not the timestamp field; that field is
        // filled only by readData. Field order must match readData exactly, and writeUTF needs a
        // non-null userName.
        long now = AlertFactory.toTimestamp(Calendar.getInstance());
        out.writeInt(6); // save format version
        out.writeLong(now); // last update
        out.writeUTF(userName);
        out.writeBoolean(female);
        out.writeInt(birthDate);
        out.writeInt(height);
        out.writeInt(weight);
        out.writeShort(endurance);
        out.writeByte(strength);
        out.writeShort(maxHeartRate);
        out.writeShort(restHeartRate);
        out.writeByte(measurementUnit);
        out.writeInt(points);
        out.writeUTF(phoneNumber);
    }

    void readData(DataInputStream in) throws IOException {
        int version = in.readInt();
        if (version == 6) {
            this.timestamp = in.readLong();
            this.userName = in.readUTF();
            this.female = in.readBoolean();
            this.birthDate = in.readInt();
            this.height = in.readInt();
            this.weight = in.readInt();
            this.endurance = in.readShort();
            this.strength = in.readByte();
            this.maxHeartRate = in.readShort();
            this.restHeartRate = in.readShort();
            this.measurementUnit = in.readByte();
            this.points = in.readInt();
            this.phoneNumber = in.readUTF();
            // Recomputes the transient age, since age is not part of the record.
            computeAge();
        } else {
            // All fields keep their previous values; only the state shows that the record could
            // not be read.
            setState(-1);
        }
    }

    void onReset() {
        // userName and points are left unchanged by the reset.
        this.timestamp = 0;
        this.female = true;
        this.measurementUnit = 0;
        this.birthDate = 0;
        this.height = 0;
        this.weight = 0;
        this.endurance = 0;
        this.strength = 0;
        this.maxHeartRate = 0;
        this.restHeartRate = 0;
        this.phoneNumber = "                        ";
    }

    int getRecordType() {
        return 0;
    }

    public static boolean isLowFitnessLevel(int endurance) {
        // Low, medium and high split endurance at 1400 and 1700, so each value falls into exactly
        // one level.
        return endurance < 1400;
    }

    public static boolean isMediumFitnessLevel(int endurance) {
        return endurance >= 1400 && endurance < 1700;
    }

    public static boolean isHighFitnessLevel(int endurance) {
        return endurance >= 1700;
    }

    public void resetPoints() {
        this.points = 0;
        update();
    }


    public StringBuffer toXml(StringBuffer out) {
        // Appends one settings element to out, or to a new buffer when out is null. userName is
        // not included, and the timestamp and birth date go through AlertFactory formatting.
        if (out == null) {
            out = new StringBuffer();
        }
        out.append("<settings timestamp=\"");
        out.append(AlertFactory.formatTimestamp(timestamp));
        out.append("\">").append("<measurementunit>").append(measurementUnit).append("</measurementunit>");
        out.append("<birthday>").append(AlertFactory.formatDate(birthDate)).append("</birthday>");
        out.append("<gender>").append((female ? "female" : "male")).append("</gender>");
        out.append("<weight>").append(weight).append("</weight>");
        out.append("<height>").append(height).append("</height>");
        out.append("<fitness strength=\"").append(strength).append("\" endurance=\"").append(endurance).append("\">");
        out.append("<heart-rate maximum=\"").append(maxHeartRate).append("\" rest=\"").append(restHeartRate).append("\"/>");
        out.append("<points>").append(points).append("</points></fitness>");
        out.append("<phonenumber>").append(this.phoneNumber).append("</phonenumber>");
        out.append("</settings>");
        return out;
    }
}
