/*
 * Keeps the player's progress and stores it as record 1 of the record store "rally3d103". That
 * progress is lives, score, name, car parts, ranking tables and two saved race slots. The
 * constructor fills in defaults and then tries to load the record; when nothing is loaded, it
 * calls save to write the defaults back. save and the constructor handle the fields in one shared
 * order and hand each slot to CarState2, CameraState and RaceRecord, so any new field must be
 * added at the same point in both. hasWeakPart, resetParts and clampParts all measure parts
 * against the same defaults: 3 for the first two parts and 4 for the rest.
 */
package com.nokia.mid.appl.rally3d;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

final class GameSave
{
    int lives;
    int wins;
    int level;
    int score;
    int stage;
    int selectedCar;
    int gameMode;
    String playerName;
    int currentRace;
    int currentCup;
    int[] partLevels;
    int[] upgradeFlags;
    String[][] rankNames;
    int[][] rankTimes;
    int[] positions;
    CarState2[] cars;
    CameraState[] cameras;
    RaceRecord[] stats;
    String defaultName;
    static final int[][] rankTimeTable;

    /**
     * Looks up track n and rank n2 in rankTimeTable. Ranks past 3 reuse rank 3's value plus 100
     * per extra rank: getRankTime(0, 4) = 848 + 100 = 948.
     */
    static int getRankTime(final int n, final int n2) {
        int n3 = 0;
        int n4 = n2;
        if (n4 > 3) {
            n3 = (n4 - 3) * 100;
            n4 = 3;
        }
        return GameSave.rankTimeTable[n][n4] + n3;
    }

    public GameSave(final String defaultName) {
        this.lives = 3;
        this.wins = 0;
        this.level = 1;
        this.score = 0;
        this.stage = 10;
        this.selectedCar = -1;
        this.gameMode = 1;
        this.playerName = Strings.text49;
        this.partLevels = new int[] { 3, 3, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4 };
        this.upgradeFlags = new int[] { 0, 1, 1, 1 };
        // The ranking arrays are indexed [rank][track]: five ranks for each of twelve tracks.
        this.rankNames = new String[5][12];
        this.rankTimes = new int[5][12];
        boolean b = false;
        this.defaultName = defaultName;
        this.positions = new int[2];
        this.cars = new CarState2[2];
        this.cameras = new CameraState[2];
        this.stats = new RaceRecord[2];
        for (int i = 0; i < 2; ++i) {
            this.positions[i] = 0;
            this.cars[i] = new CarState2();
            this.cameras[i] = new CameraState();
            this.stats[i] = new RaceRecord();
        }
        // Defaults are filled before loading, so a missing record still leaves complete tables and
        // parts.
        this.resetRanks();
        this.resetParts();
        RecordStore open = null;
        try {
            // Opening with false throws when the store does not exist; the catch then leaves b
            // false, so save creates the store.
            if ((open = RecordStore.openRecordStore("rally3d103", false)).getNumRecords() > 0) {
                final byte[] record = open.getRecord(1);
                final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(record, 0, record.length);
                final DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
                this.lives = dataInputStream.readInt();
                this.wins = dataInputStream.readInt();
                this.level = dataInputStream.readInt();
                this.score = dataInputStream.readInt();
                this.selectedCar = dataInputStream.readInt();
                this.stage = dataInputStream.readInt();this.gameMode = dataInputStream.readInt();
                this.playerName = dataInputStream.readUTF();
                this.currentRace = dataInputStream.readInt();
                this.currentCup = dataInputStream.readInt();
                for (int j = 0; j < 12; ++j) {
                    this.partLevels[j] = dataInputStream.readInt();
                }
                for (int k = 0; k < 4; ++k) {
                    this.upgradeFlags[k] = dataInputStream.readInt();
                }
                // The track-outer, rank-inner order must match the loop in save.
                for (int l = 0; l < 12; ++l) {
                    for (int n = 0; n < 5; ++n) {
                        this.rankNames[n][l] = dataInputStream.readUTF();
                        this.rankTimes[n][l] = dataInputStream.readInt();
                    }
                }
                for (int n2 = 0; n2 < 2; ++n2) {
                    this.positions[n2] = dataInputStream.readInt();
                    // CarState2 and CameraState catch their own read errors, so a short record in
                    // those sections does not reach the outer catch and still counts as loaded.
                    this.cars[n2].readFrom(dataInputStream);
                    this.cameras[n2].readFrom(dataInputStream);
                    this.stats[n2].readFrom(dataInputStream);
                }
                b = true;
            }
            open.closeRecordStore();
        }
        catch (Exception ex) {
            // Fields read before a failure keep their loaded values, and because b stays false,
            // save then writes that mix back.
            System.out.println(new StringBuffer().append("ReadException... ").append(ex).toString());
            if (open != null) {
                try {
                    open.closeRecordStore();
                }
                catch (Exception ex2) {}
            }
        }
        if (!b) {
            this.save();
        }
    }

    final void save() {
        RecordStore open = null;
        try {
            open = RecordStore.openRecordStore("rally3d103", true);
            // 8192 is only the starting buffer size; the stream grows as needed.
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(8192);
            final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeInt(this.lives);
            dataOutputStream.writeInt(this.wins);
            dataOutputStream.writeInt(this.level);
            dataOutputStream.writeInt(this.score);
            dataOutputStream.writeInt(this.selectedCar);
            dataOutputStream.writeInt(this.stage);
            dataOutputStream.writeInt(this.gameMode);
            dataOutputStream.writeUTF(this.playerName);
            dataOutputStream.writeInt(this.currentRace);
            dataOutputStream.writeInt(this.currentCup);
            for (int i = 0; i < 12; ++i) {
                dataOutputStream.writeInt(this.partLevels[i]);
            }
            for (int j = 0; j < 4; ++j) {
                dataOutputStream.writeInt(this.upgradeFlags[j]);
            }
            for (int k = 0; k < 12; ++k) {
                for (int l = 0; l < 5; ++l) {
                    dataOutputStream.writeUTF(this.rankNames[l][k]);
                    dataOutputStream.writeInt(this.rankTimes[l][k]);
                }
            }
            for (int n = 0; n < 2; ++n) {
                dataOutputStream.writeInt(this.positions[n]);
                this.cars[n].writeTo(dataOutputStream);
                this.cameras[n].writeTo(dataOutputStream);
                this.stats[n].writeTo(dataOutputStream);
            }
            dataOutputStream.flush();
            dataOutputStream.close();
            final byte[] byteArray = byteArrayOutputStream.toByteArray();
            try {
                // Updating record 1 fails when the store has no records yet, so the data is added
                // instead. In a new store, the first added record gets ID 1, the one the
                // constructor reads.
                open.setRecord(1, byteArray, 0, byteArray.length);
            }
            catch (Exception ex) {
                open.addRecord(byteArray, 0, byteArray.length);
            }
            open.closeRecordStore();
        }
        catch (Exception ex2) {
            System.out.println(new StringBuffer().append("WriteException... ").append(ex2).toString());
            if (open != null) {
                try {
                    open.closeRecordStore();
                }
                catch (Exception ex3) {}
            }
        }
    }

    /**
     * Returns true as soon as any part is below its default: 3 for parts 0–1 and 4 for parts 2–11.
     * After clampParts, for example, every part from 2 on is at most 3, so this returns true.
     */
    final boolean hasWeakPart() {
        for (int i = 0; i < 12; ++i) {
            Label_0072: {
                if (i < 2) {
                    if (this.partLevels[i] < 3) {
                        break Label_0072;
                    }
                }
                else if (this.partLevels[i] < 4) {
                    break Label_0072;
                }
                continue;
            }
            return true;
        }
        return false;
    }

    /**
     * Restores the same defaults the constructor sets; only positions[0] is reset, and
     * positions[1] is left as it is.
     */
    final void resetParts() {
        for (int i = 0; i < 12; ++i) {
            this.partLevels[i] = ((i < 2) ? 3 : 4);
        }
        for (int j = 0; j < 4; ++j) {
            this.upgradeFlags[j] = ((j < 1) ? 0 : 1);
        }
        this.positions[0] = 0;
    }

    final void resetRanks() {
        for (int i = 0; i < 12; ++i) {
            for (int j = 0; j < 5; ++j) {
                this.rankNames[j][i] = this.defaultName;
                this.rankTimes[j][i] = getRankTime(i, j);
            }
        }
    }

    /**
     * Caps every part at 3 and clears all four upgrade flags; parts already at or below 3 are left
     * unchanged.
     */
    final void clampParts() {
        for (int i = 0; i < 12; ++i) {
            if (this.partLevels[i] > 3) {
                this.partLevels[i] = 3;
            }
        }
        for (int j = 0; j < 4; ++j) {
            this.upgradeFlags[j] = 0;
        }
    }

    static {
        // Twelve rows, one per track index, each holding four ascending values for ranks 0–3.
        rankTimeTable = new int[][] { { 556, 599, 752, 848 }, { 832, 907, 1053, 1191 }, { 811, 888, 1011, 1198 }, { 957, 1065, 1249, 1401 }, { 581, 632, 721, 800 }, { 784, 869, 990, 1091 }, { 637, 705, 782, 892 }, { 714, 761, 845, 955 }, { 564, 631, 708, 812 }, { 828, 930, 1043, 1231 }, { 869, 962, 1093, 1187 }, { 1165, 1244, 1399, 1595 } };
    }
}
