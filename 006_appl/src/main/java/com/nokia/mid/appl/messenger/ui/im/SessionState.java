/*
 * Keeps a small session record in a record store slot through RmsFacade: a timestamp, a 16-digit
 * hex token, a sequence number and ten int counters. The constructor either loads the stored
 * record or makes a new token and calls reset, which zeroes everything and saves at once. save and
 * load use the same fixed field order, so a field added to one must be added to the other at the
 * same position. serialize gives the same fields as pipe-separated text.
 */
package com.nokia.mid.appl.messenger.ui.im;

import com.nokia.mid.appl.kqq4.qq.util.RmsFacade;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

/**
 * Persisted record holding a timestamp, a random 16-digit hex token
 * and a set of counters.
 */

public final class SessionState {
    /**
     * Slot index taken once from RmsFacade.nextIndex when the class loads, so every instance reads
     * and writes the same record.
     */
    public static final int storeId = RmsFacade.nextIndex();
    public long timestamp, sequence;
    public String token;
    public int rank, hits, misses, wins, losses, draws, points, streak, bestStreak, total;
    /**
     * True only when a stored record existed at construction; a new session built through reset
     * stays false.
     */
    private boolean loaded = false;

    public SessionState() {
        byte[] data = RmsFacade.getRecord2(SessionState.storeId);

        // No record yet: the token is made first, and reset keeps it because it is 16 characters,
        // then writes the first record.
        if(data == null) {
            this.token = generateToken(new Random(System.currentTimeMillis()));
            this.reset();
        } else {
            this.load();
            this.loaded = true;
        }
    }

    private void load() {
        byte[] data;
        data = RmsFacade.getRecord2(SessionState.storeId);

        if(data == null) {
            return;
        }

        ByteArrayInputStream input = new ByteArrayInputStream(data);
        DataInputStream dataIn = new DataInputStream(input);

        // On an IOException, such as a record shorter than expected, fields read before the
        // failure keep their new values and the rest keep their earlier values.
        try {
            this.timestamp = dataIn.readLong();
            this.token = dataIn.readUTF();
            this.sequence = dataIn.readLong();
            this.rank = dataIn.readInt();
            this.hits = dataIn.readInt();
            this.misses = dataIn.readInt();
            this.wins = dataIn.readInt();
            this.losses = dataIn.readInt();
            this.draws = dataIn.readInt();
            this.points = dataIn.readInt();
            this.streak = dataIn.readInt();
            this.bestStreak = dataIn.readInt();
            this.total = dataIn.readInt();
        } catch(IOException ex) {
        } finally {
            try {
                input.close();
            } catch(IOException ex) {}
        }
    }

    public final void save() {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        DataOutputStream dataOut = new DataOutputStream(output);

        // Field order must match load: long, UTF string, long, then the ten ints in declaration
        // order.
        try {
            dataOut.writeLong(this.timestamp);

            dataOut.writeUTF(this.token);
            dataOut.writeLong(this.sequence);

            dataOut.writeInt(this.rank);
            dataOut.writeInt(this.hits);
            dataOut.writeInt(this.misses);
            dataOut.writeInt(this.wins);
            dataOut.writeInt(this.losses);
            dataOut.writeInt(this.draws);
            dataOut.writeInt(this.points);
            dataOut.writeInt(this.streak);
            dataOut.writeInt(this.bestStreak);
            dataOut.writeInt(this.total);

            // Flush so all written bytes are in the buffer before toByteArray takes them.
            dataOut.flush();

            byte[] bytes = output.toByteArray();

            RmsFacade.setRecord2(SessionState.storeId, bytes);
        } catch(IOException ex) {
        } finally {
            try {
                output.close();
            } catch(IOException ex) {}
        }
    }

    public final void reset() {
        // Stored in seconds, not milliseconds.
        this.timestamp = System.currentTimeMillis() / 1000;

        // An existing 16-character token survives a reset; a missing one or one of any other
        // length is replaced.
        if(this.token == null || this.token.length() != 16) {
            this.token = generateToken(new Random(System.currentTimeMillis()));
        }

        this.sequence = 0;
        this.rank = 0;
        this.hits = 0;
        this.misses = 0;
        this.wins = 0;
        this.losses = 0;
        this.draws = 0;
        this.points = 0;
        this.streak = 0;
        this.bestStreak = 0;
        this.total = 0;

        this.save();
    }

    public final String serialize() {
        StringBuffer str = new StringBuffer();

        // Example: timestamp 5, token T and all counters 0 give "5|T|0|0|0|0|0|0|0|0|0|0|0", 13
        // values with 12 separators.
        str.append(this.timestamp).append('|').
                append(this.token).append('|').
                append(this.sequence).append('|').
                append(this.rank).append('|').
                append(this.hits).append('|').
                append(this.misses).append('|').
                append(this.wins).append('|').
                append(this.losses).append('|').
                append(this.draws).append('|').
                append(this.points).append('|').
                append(this.streak).append('|').
                append(this.bestStreak).append('|').
                append(this.total);

        return str.toString();
    }

    public final boolean isLoaded() {
        return this.loaded;
    }

    private static String generateToken(Random random) {
        StringBuffer str = new StringBuffer();

        for(int i = 0; i < 16; i++) {
            // nextInt() % 16 ranges from -15 to 15, and abs turns it into a single hex digit 0 to
            // f; for example -27 % 16 is -11, which becomes "b", then "B" after the upper-casing
            // below.
            str.append(Integer.toHexString(Math.abs(random.nextInt() % 16)));
        }

        return str.toString().toUpperCase();
    }
}
