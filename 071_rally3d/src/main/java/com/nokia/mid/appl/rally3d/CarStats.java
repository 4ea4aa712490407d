/*
 * Holds five ints of a race record and moves them to or from a data stream or another record.
 * writeTo and readFrom share one field order, so a stream read back must come from writeTo; a
 * failing stream is silently ignored.
 */
package com.nokia.mid.appl.rally3d;

import java.io.DataInputStream;
import java.io.DataOutputStream;

final class CarStats
{
    int mode;
    int trackSlot;
    int raceTime;
    int difficulty;
    int checkpoint;

    final void writeTo(final DataOutputStream dataOutputStream) {
        try {
            // Writes 20 bytes, four per field, in this exact order; readFrom must match it.
            dataOutputStream.writeInt(this.mode);
            dataOutputStream.writeInt(this.trackSlot);
            dataOutputStream.writeInt(this.raceTime);
            dataOutputStream.writeInt(this.difficulty);
            dataOutputStream.writeInt(this.checkpoint);
        }
        catch (Exception ex) {}
    }

    final void readFrom(final DataInputStream dataInputStream) {
        try {
            // On a failed read, fields before the failure hold new values and the rest keep their
            // old ones.
            this.mode = dataInputStream.readInt();
            this.trackSlot = dataInputStream.readInt();
            this.raceTime = dataInputStream.readInt();
            this.difficulty = dataInputStream.readInt();
            this.checkpoint = dataInputStream.readInt();
        }
        catch (Exception ex) {}
    }

    final void copyFrom(final CarStats raceRecord) {
        // Unlike the stream methods, nothing is caught here: a null record throws.
        this.mode = raceRecord.mode;
        this.trackSlot = raceRecord.trackSlot;
        this.raceTime = raceRecord.raceTime;
        this.difficulty = raceRecord.difficulty;
        this.checkpoint = raceRecord.checkpoint;
    }
}
