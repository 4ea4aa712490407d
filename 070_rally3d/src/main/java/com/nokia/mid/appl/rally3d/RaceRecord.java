package com.nokia.mid.appl.rally3d;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Five ints, stored as 20 bytes. writeTo and readFrom must keep the same field order.
 */
final class RaceRecord
{
    int bestLap;
    int bestTime;
    int totalRaces;
    int wins;
    int points;

    /**
     * Errors are swallowed, so a failed write silently leaves a shorter record.
     */
    final void writeTo(final DataOutputStream dataOutputStream) {
        try {
            dataOutputStream.writeInt(this.bestLap);
            final DataOutputStream dataOutputStream2;
            (dataOutputStream2 = dataOutputStream).writeInt(this.bestTime);
            final DataOutputStream dataOutputStream3;
            (dataOutputStream3 = dataOutputStream).writeInt(this.totalRaces);
            final DataOutputStream dataOutputStream4;
            (dataOutputStream4 = dataOutputStream).writeInt(this.wins);
            final DataOutputStream dataOutputStream5;
            (dataOutputStream5 = dataOutputStream).writeInt(this.points);
        }
        catch (Exception ex) {}
    }

    /**
     * On a read error, the fields not yet read keep their previous values.
     */
    final void readFrom(final DataInputStream dataInputStream) {
        try {
            this.bestLap = dataInputStream.readInt();
            this.bestTime = dataInputStream.readInt();
            this.totalRaces = dataInputStream.readInt();
            this.wins = dataInputStream.readInt();
            this.points = dataInputStream.readInt();
        }
        catch (Exception ex) {}
    }

    final void copyFrom(final RaceRecord raceRecord) {
        this.bestLap = raceRecord.bestLap;
        this.bestTime = raceRecord.bestTime;
        this.totalRaces = raceRecord.totalRaces;
        this.wins = raceRecord.wins;
        this.points = raceRecord.points;
    }
}
