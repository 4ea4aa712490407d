/*
 * Keeps a fixed table of six scores in a record store named by the caller, each score paired with
 * a date string. The constructor reads record 1 and accepts it only when its header says one row,
 * six columns and a true loaded flag. A bad header, a read error or a failed open deletes the
 * store and writes a fresh table of zero scores with the default text. serialize writes the same
 * layout that the constructor reads, so the two must change together.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class HighScores {

    /**
     * Holds the date string stored with each entry.
     */
    String[][] names;

    /**
     * Holds scores.
     */
    int[][] scores;

    /**
     * Row count.
     */
    private int rowCount;

    /**
     * Column count.
     */
    int columnCount;

    /**
     * Written into the header; a stored record whose flag is false is treated as invalid.
     */
    boolean loaded;

    String recordName;

    /**
     * HighScoreCanvas compares each score with this value to choose a bold row.
     */
    int highlightScore = -1;

    /**
     * Creates an instance of this class, loading the table from the record
     * store or recreating it with default entries.
     */
    public HighScores(String rsname, String defaultName)
            throws RecordStoreException, IOException {
        this.recordName = rsname;
        boolean reset = false;
        RecordStore rs;
        // If the store cannot be opened, it is deleted and recreated empty; an exception from this
        // second attempt passes to the caller.
        try {
            rs = RecordStore.openRecordStore(recordName, true);
        } catch (Exception e) {
            RecordStore.deleteRecordStore(recordName);
            rs = RecordStore.openRecordStore(recordName, true);
            reset = true;
        }
        if (rs.getNumRecords() != 0) {
            // The labelled block lets an invalid header jump past loading to the reset path below.
            outer: {
                byte[] buf = rs.getRecord(1);
                DataInputStream dis = null;
                try {
                    dis = new DataInputStream(new ByteArrayInputStream(buf));
                    byte rows = dis.readByte();
                    byte cols = dis.readByte();
                    boolean isLoaded = dis.readBoolean();
                    if (rows != 1 || cols != 6 || true != isLoaded) {
                        dis.close();
                        dis = null;
                        rs.closeRecordStore();
                        RecordStore.deleteRecordStore(recordName);
                        rs = RecordStore.openRecordStore(recordName, true);
                        reset = true;
                        break outer;
                    }
                    
                    names = new String[1][];
                    scores = new int[1][];
                    // Each of the six entries is read as a UTF string followed by an int, matching
                    // serialize.
                    for (int r = 0; r <= 0; r++) {
                        names[r] = new String[6];
                        scores[r] = new int[6];
                        for (int c = 0; c < 6; c++) {
                            names[r][c] = dis.readUTF();
                            scores[0][c] = dis.readInt();
                        }
                    }
                    dis.close();
                } catch (Exception e) {
                    rs.closeRecordStore();
                    RecordStore.deleteRecordStore(recordName);
                    rs = RecordStore.openRecordStore(recordName, true);
                    reset = true;
                } finally {
                    if (dis != null) {
                        dis.close();
                    }
                }
            }
        }
        if (rs.getNumRecords() == 0 || reset) {
            names = new String[1][];
            scores = new int[1][];
            for (int r = 0; r <= 0; r++) {
                names[r] = new String[6];
                scores[r] = new int[6];
                for (int c = 0; c < 6; c++) {
                    names[r][c] = defaultName;
                    scores[r][c] = 0;
                }
            }
            // These must be set before serialize, because it writes them into the header and loops
            // over them.
            rowCount = 1;
            columnCount = 6;
            loaded = true;
            byte[] data = serialize();
            rs.addRecord(data, 0, data.length);
        }
        rs.closeRecordStore();

        // Set again here, because the loading path does not assign them.
        rowCount = 1;
        columnCount = 6;
        loaded = true;
    }

    /**
     * Serializes data of HallOfFame.
     */
    final byte[] serialize() throws IOException {
        ByteArrayOutputStream bos = null;
        try {
            bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            // The layout is a row byte, a column byte and the loaded flag, then one writeUTF text
            // and one writeInt score per cell. For 1 by 6 that is a 3-byte header followed by six
            // pairs.
            dos.writeByte(rowCount);
            dos.writeByte(columnCount);
            dos.writeBoolean(loaded);
            for (int r = 0; r < rowCount; r++) {
                for (int c = 0; c < columnCount; c++) {
                    dos.writeUTF(names[r][c]);
                    dos.writeInt(scores[r][c]);
                }
            }
            return bos.toByteArray();
        } catch (Exception e) {
            throw e;
        } finally {
            if (bos != null) {
                bos.close();
            }
        }
    }

    /**
     * index must be 0 to 5; any other value throws ArrayIndexOutOfBoundsException.
     */
    public final int getScore(int index) {
        return scores[0][index];
    }

    /**
     * Returns the current date as a DDMMYYYY string.
     */
    public static String currentDate() {
        Calendar calendar = Calendar.getInstance();
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        // Calendar months start at 0, hence the +1. Day 5 and month index 2 give "05" and "03",
        // and the four-digit year follows, for eight characters in all.
        int month = calendar.get(Calendar.MONTH) + 1;
        int year = calendar.get(Calendar.YEAR);

        String d = (day < 10 ? "0" : "") + Integer.toString(day);
        String m = (month < 10 ? "0" : "") + Integer.toString(month);
        String y = Integer.toString(year);

        return d + m + y;
    }
}
