/*
 * Keeps a grid of names and integer scores, rows by columns, stored in record 1 of a named RMS
 * record store. The record holds a byte for rows, a byte for columns and a boolean for order, then
 * a UTF name and int score per cell in row-major order. The constructor keeps stored data only
 * when rows, columns and order match the requested values. A mismatch, a read error or an open
 * failure deletes the store and writes a fresh grid of the default name and score. insertScore
 * changes only memory, so save must be called to write the grid back over record 1.
 */
package com.nokia.mid.appl.stra;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * High score table
 */
public class HighScoreTable {
    private int rowCount;
    private int columnCount;

    /**
     * When true, insertScore keeps each row ordered from largest to smallest score; when false,
     * from smallest to largest.
     */
    private boolean ascending;
    private String[][] names;
    private int[][] scores;

    private String storeName;

    public HighScoreTable(String recordStoreName,
            String defaultName, int defaultScore,
            int defaultRowCount, int defaultColumnCount,
            boolean scoreSortedAscending) throws Exception {

        // Open the record store; if it cannot be opened or read, it is
        // recreated and filled with the default table.

        storeName = recordStoreName;
        RecordStore table = null;

        boolean createNew = false;

        try {
            // If the store cannot be opened it is deleted and recreated empty, which forces the
            // default table below.
            table = RecordStore.openRecordStore(recordStoreName, true);
        } catch (Exception e) {
            RecordStore.deleteRecordStore(recordStoreName);
            table = RecordStore.openRecordStore(recordStoreName, true);
            createNew = true;
        }
        DataInputStream io = null;
        if (table.getNumRecords() != 0) {
            byte[] data = table.getRecord(1);
            try {
                io = new DataInputStream(new ByteArrayInputStream(data));
                int rows = io.readByte();
                int cols = io.readByte();
                boolean asc = io.readBoolean();
                // Data with a different shape or order is discarded, not converted.
                if (rows == defaultRowCount && cols == defaultColumnCount &&
                        scoreSortedAscending == asc) {
                    names = new String[defaultRowCount][];
                    scores = new int[defaultRowCount][];
                    for (int i = 0; i < defaultRowCount; i++) {
                        names[i] = new String[defaultColumnCount];
                        scores[i] = new int[defaultColumnCount];
                        for (int j = 0; j < defaultColumnCount; j++) {
                            names[i][j] = io.readUTF();
                            scores[i][j] = io.readInt();
                        }
                    }
                    io.close();
                    io = null;
                } else {
                    io.close();
                    io = null;
                    table.closeRecordStore();
                    RecordStore.deleteRecordStore(recordStoreName);
                    table = RecordStore.openRecordStore(recordStoreName, true);
                    createNew = true;
                }
            } catch (Exception e) {
                table.closeRecordStore();
                RecordStore.deleteRecordStore(recordStoreName);
                table = RecordStore.openRecordStore(recordStoreName, true);
                createNew = true;
            } finally {
                if (io != null) {
                    io.close();
                    io = null;
                }
            }
        }

        rowCount = defaultRowCount;
        columnCount = defaultColumnCount;
        ascending = scoreSortedAscending;

        // An empty store covers a first run, and createNew covers a store that was just recreated.
        if (table.getNumRecords() == 0 || createNew) {
            names = new String[defaultRowCount][];
            scores = new int[defaultRowCount][];

            for (int i = 0; i < defaultRowCount; i++) {
                names[i] = new String[defaultColumnCount];
                scores[i] = new int[defaultColumnCount];

                for (int j = 0; j < defaultColumnCount; j++) {
                    names[i][j] = defaultName;
                    scores[i][j] = defaultScore;
                }
            }

            byte[] data = serialize();
            // On a freshly created empty store the first record gets id 1, the id that save and
            // the reader use.
            table.addRecord(data, 0, data.length);
        }

        table.closeRecordStore();
        table = null;
    }

    /**
     * Writes the table to the first record of the store.
     *
     */
    public void save() throws Exception {
        RecordStore table = RecordStore.openRecordStore(storeName, true);
        try {
            byte[] data = serialize();
            // setRecord needs record 1 to exist, which the constructor ensures by reading it or
            // adding it.
            table.setRecord(1, data, 0, data.length);
        } finally {
            table.closeRecordStore();
            table = null;
        }
    }

    private byte[] serialize() throws Exception {
        ByteArrayOutputStream bio = null;
        try {
            bio = new ByteArrayOutputStream();
            DataOutputStream io = new DataOutputStream(bio);
            // The counts are written as single bytes, so they round-trip through readByte only
            // within -128..127.
            io.writeByte(rowCount);
            io.writeByte(columnCount);
            io.writeBoolean(ascending);
            for (int i = 0; i < rowCount; i++) {
                for (int j = 0; j < columnCount; j++) {
                    io.writeUTF(names[i][j]);
                    io.writeInt(scores[i][j]);
                }
            }
            return bio.toByteArray();
        } catch (Exception e) {
            throw e;
        } finally {
            if (bio != null) {
                bio.close();
                bio = null;
            }
        }
    }

    public int getRowCount() {
        return rowCount;
    }

    public int getColumnCount() {
        return columnCount;
    }

    public String getName(int row, int column) {
        return names[row][column];
    }

    public int getScore(int row, int column) {
        return scores[row][column];
    }

    public void insertScore(int row, String name, int score) {
        // Replacing a null or empty name with a space gives writeUTF in serialize a non-null name
        // for this cell.
        if (name == null || name.equals("")) {
            name = " ";
        }

        // Walks from the last column toward the front past every score that should rank below the
        // new one. Equal scores stop the walk, so a tie goes after the existing entry.
        int idx = columnCount - 1;

        if (ascending) {
            while (idx >= 0 && score > scores[row][idx]) {
                idx--;
            }
        } else {
            while (idx >= 0 && score < scores[row][idx]) {
                idx--;
            }
        }

        idx++;

        // Shifts the tail right by one, dropping the last entry. In the ascending=false order,
        // inserting 150 into [100, 200, 300] gives idx 1 and yields [100, 150, 200]. Inserting 400
        // gives idx 3, which equals columnCount, so nothing changes.
        for (int i = columnCount - 2; i >= idx; i--) {
            names[row][i + 1] = names[row][i];
            scores[row][i + 1] = scores[row][i];
        }

        if (idx < columnCount) {
            names[row][idx] = name;
            scores[row][idx] = score;
        }
    }
}
