/*
 * Holds the chess application's shared static state (statistics counters, option flags, images,
 * SMS and Bluetooth contact fields, a settings byte array) and saves parts of it to MIDP record
 * stores. Each persistence method opens a store by name, builds or parses one record with Data
 * streams, then closes the store. On failure most of them close the store through closeQuietly and
 * swallow the exception, so callers get default or partly filled values rather than an error.
 * Saved games carry ChessCanvas.clockMillis and PuzzleLoader.puzzleIndex after the board bytes.
 * SMS and Bluetooth entries are addressed by their position in a record enumeration.
 */
package com.nokia.mid.appl.chess;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public class GameStorage {
    public final static int[] codeTableA = {55, 50, 55, 54, 56, 55};
    public final static int[] codeTableB = {57, 50, 53, 50, 55, 52};
    public final static int[] codeTableC = {51, 50, 50, 57, 51, 49};
    /**
     * Statistics counters; saveStatistics writes these eight ints as one record in this order, and
     * loadStatistics reads them back in the same order.
     */
    public static int gamesPlayed;
    public static int wins;
    public static int losses;
    public static int draws;
    public static int checkmates;
    public static int stalemates;
    public static int resignations;
    public static int undoCount;
    public static int searchDepth = 8;
    public static boolean inGame = false;
    public static boolean soundOn = false;
    public static boolean vibrateOn = false;
    public static boolean gamePaused = false;
    public static boolean loaded = false;
    /**
     * Written after the name fields by saveGame; loadGame replaces it with a fresh 68-byte array,
     * and readRecordFlag returns the first settings byte of an sms entry.
     */
    public static byte[] settings;
    /**
     * Parallel to the array loadEntries returns: index i holds the number and the first UTF field
     * of the i-th enumerated record, and both arrays are reallocated on every loadEntries call.
     */
    public static String[] recipients;
    public static String[] contactNames;
    public static String lastSave;
    public static String tag;
    public static String language;
    public static String label;
    public static String deviceName;
    public static String deviceAddress;
    public static int mode;
    public static boolean started;
    public static boolean paused;
    public static boolean connected = false;
    public static String contactNumber;
    public static String contactName;
    public static String savedTitle;
    public static String currentStore;
    public static int selectedIndex;
    public static String[] menuItems;
    /**
     * Filled by loadImages in white and black pairs: pawns at 0 and 1, kings at 2 and 3, then left
     * and right rooks, bishops and knights, and queens at 16 and 17.
     */
    public static Image[] pieceImages = new Image[18];
    public static Image boardImage;
    public static Image cursorImage;
    public static Image selectedImage;
    public static Image possibleImage;
    public static Image menuBackground;
    public static ChessMIDlet midlet;
    public static Board gameCanvas;
    /**
     * SavedGameForm passes the whole settings array to settingsSaver.sendRelay after toggling
     * settings[3].
     */
    public static NetworkThread settingsSaver;
    public static NetworkThread optionsHolder;

        /**
         * Loads every image from the JAR root in sequence; the empty catch means the first failing
         * resource ends the sequence, so that field and every later one stay null.
         */
        public static void loadImages() {
                try {
                        boardImage = Image.createImage("/board.png");
                        cursorImage = Image.createImage("/cursor.png");
                        possibleImage = Image.createImage("/possible.png");
                        selectedImage = Image.createImage("/selected.png");
                        pieceImages[0] = Image.createImage("/w_pawn.png");
                        pieceImages[1] = Image.createImage("/b_pawn.png");
                        pieceImages[2] = Image.createImage("/w_king.png");
                        pieceImages[3] = Image.createImage("/b_king.png");
                        pieceImages[4] = Image.createImage("/w_rook_L.png");
                        pieceImages[5] = Image.createImage("/w_rook_R.png");
                        pieceImages[6] = Image.createImage("/b_rook_L.png");
                        pieceImages[7] = Image.createImage("/b_rook_R.png");
                        pieceImages[8] = Image.createImage("/w_bishop_L.png");
                        pieceImages[9] = Image.createImage("/w_bishop_R.png");
                        pieceImages[10] = Image.createImage("/b_bishop_L.png");
                        pieceImages[11] = Image.createImage("/b_bishop_R.png");
                        pieceImages[12] = Image.createImage("/w_knight_L.png");
                        pieceImages[13] = Image.createImage("/w_knight_R.png");
                        pieceImages[14] = Image.createImage("/b_knight_L.png");
                        pieceImages[15] = Image.createImage("/b_knight_R.png");
                        pieceImages[16] = Image.createImage("/w_queen.png");
                        pieceImages[17] = Image.createImage("/b_queen.png");
                        menuBackground = Image.createImage("/menuback.png");
                } catch (Exception e) {
                }
        }

    /**
     * Returns true only if the store exists and holds at least one record, and deletes an empty
     * store as a side effect. A missing store gives false, while any other RecordStoreException
     * leaves the result true.
     */
    public static boolean hasSavedRecords(String name) {
        boolean ret = true;
        try {
            RecordStore rs = RecordStore.openRecordStore(name,false);
            if(rs.getNumRecords() == 0) {
                    rs.closeRecordStore();
                    RecordStore.deleteRecordStore(name);
                    ret = false;
            } else {
                    rs.closeRecordStore();
            }
        } catch (RecordStoreNotFoundException ex1) {
            ret = false;
        } catch (RecordStoreException ex) {
        }
        return ret;
    }

    public static void deleteStore(String name) {
        try {
            RecordStore.deleteRecordStore(name);
        }
        catch(RecordStoreException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Overwrites record id index with the board bytes, an 8-byte clockMillis and one puzzleIndex
     * byte, so a 100-byte board gives a 109-byte record. The store is created if absent, but
     * setRecord throws for an id that does not exist, and that exception is only printed.
     */
    public static void saveRecordAt(byte[] data,int index,String store){
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(store,true);
            ByteArrayOutputStream bytearray = new ByteArrayOutputStream();
            DataOutputStream dataos = new DataOutputStream(bytearray);
            int len = data.length;
            for(int i = 0;i < len;i++)
                dataos.writeByte(data[i]);
            dataos.writeLong(ChessCanvas.clockMillis);
            // writeByte stores only the low eight bits, and loadSettingsRecord reads this byte
            // back as a signed byte.
            dataos.writeByte(PuzzleLoader.puzzleIndex);
            dataos.flush();
            byte[] record = bytearray.toByteArray();
            rs.setRecord(index,record, 0, record.length);
            bytearray.reset();
            bytearray.close();
            dataos.close();
            rs.closeRecordStore();
        }
        catch(Exception ex) {
            closeQuietly(rs);
            ex.printStackTrace();
        }
    }

    /**
     * Same record layout as saveRecordAt, but appends it, so the store chooses the new record id.
     */
    public static void saveNewRecord(byte[] data,String store) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(store,true);
            ByteArrayOutputStream bytearray = new ByteArrayOutputStream();
            DataOutputStream dataos = new DataOutputStream(bytearray);
            int len = data.length;
            for(int i = 0;i < len;i++)
                    dataos.writeByte(data[i]);
            dataos.writeLong(ChessCanvas.clockMillis);
            dataos.writeByte(PuzzleLoader.puzzleIndex);
            dataos.flush();
            byte[] record = bytearray.toByteArray();
            rs.addRecord(record, 0, record.length);
            bytearray.reset();
            bytearray.close();
            dataos.close();
            rs.closeRecordStore();
        }
        catch(Exception ex) {
            closeQuietly(rs);
            ex.printStackTrace();
        }
    }

    /**
     * Reads record ind back into a 2000-byte array of which only the first 100 or 1381 bytes are
     * filled, and as a side effect restores clockMillis and puzzleIndex from the bytes after them.
     * On failure it returns data as it stands: the empty array if the record could not be read, or
     * a partly filled 2000-byte array.
     */
    public static byte[] loadSettingsRecord(String store,int ind) {
        byte[] data = new byte[0];
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(store,true);
            // getRecord copies into this fixed buffer, so a record longer than 2000 bytes throws
            // ArrayIndexOutOfBoundsException, which the catch below handles.
            byte[] input = new byte[2000];
            ByteArrayInputStream bytearray = new ByteArrayInputStream(input);
            DataInputStream datain = new DataInputStream(bytearray);
            rs.getRecord(ind,input, 0);
            data = new byte[2000];
            int len;
            // The board length depends on the store name: the singleplayer and twoplayer literals
            // select 1381 bytes, any other store 100. This must match the length of the array
            // passed when the record was saved, or clockMillis and puzzleIndex are read from the
            // wrong offset.
            if(store != "singleplayer" && store != "twoplayer") {
                    len = 100;
            }
            else
                len = 1381;
            for (int i = 0;i < len;i++)
                data[i] = datain.readByte();
            ChessCanvas.clockMillis = datain.readLong();
            PuzzleLoader.puzzleIndex = datain.readByte();
            bytearray.close();
            datain.close();
            rs.closeRecordStore();
        }
        catch(Exception ex)  {
            closeQuietly(rs);
            ex.printStackTrace();
        }
        return data;
    }

    /**
     * Zeroes all eight counters and saves them at once, so the stored record matches memory.
     */
    public static void resetStatistics() {
        gamesPlayed = 0;
        wins = 0;
        losses = 0;
        draws = 0;
        checkmates = 0;
        stalemates = 0;
        resignations = 0;
        undoCount = 0;
        saveStatistics();
    }

    /**
     * Reads record 1 of sstatistics into a 40-byte buffer, of which the eight ints use 32. In a
     * new, empty store getRecord throws, and the counters keep their current values.
     */
    public static void loadStatistics() {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("sstatistics",true);
            byte[] input = new byte[40];
            ByteArrayInputStream bytearray = new ByteArrayInputStream(input);
            DataInputStream datain = new DataInputStream(bytearray);
            rs.getRecord(1,input, 0);
            gamesPlayed = datain.readInt();
            wins = datain.readInt();
            losses = datain.readInt();
            draws = datain.readInt();
            checkmates = datain.readInt();
            stalemates = datain.readInt();
            resignations = datain.readInt();
            undoCount = datain.readInt();
            bytearray.close();
            datain.close();
            rs.closeRecordStore();
        }
        catch(Exception ex)  {
            ex.printStackTrace();
            closeQuietly(rs);
        }
    }

    /**
     * Used on failure paths: rs is null when openRecordStore itself failed, and a close error is
     * dropped so the caller's handling of the first exception goes on.
     */
    private static void closeQuietly(RecordStore rs) {
        if (rs != null) {
            try {
                rs.closeRecordStore();
            } catch (RecordStoreException e) {
            }
        }
    }

    public static void saveStatistics(){
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("sstatistics",true);
            ByteArrayOutputStream bytearray = new ByteArrayOutputStream();
            DataOutputStream dataos = new DataOutputStream(bytearray);
            dataos.writeInt(gamesPlayed);
            dataos.writeInt(wins);
            dataos.writeInt(losses);
            dataos.writeInt(draws);
            dataos.writeInt(checkmates);
            dataos.writeInt(stalemates);
            dataos.writeInt(resignations);
            dataos.writeInt(undoCount);
            dataos.flush();
            byte[] record = bytearray.toByteArray();
            // In a new store addRecord assigns id 1, which is the id loadStatistics reads; later
            // saves overwrite that record in place.
            if (rs.getNumRecords() == 0)
                rs.addRecord(record, 0, record.length);
            else
                rs.setRecord(1, record, 0, record.length);
            bytearray.reset();
            bytearray.close();
            dataos.close();
            rs.closeRecordStore();
        }
        catch(Exception ex){
            closeQuietly(rs);
            ex.printStackTrace();
        }
    }



    /**
     * Appends the current SMS or Bluetooth entry to store after deleting an earlier entry for the
     * same contact or device. For sms the record is savedTitle, contactName and contactNumber as
     * UTF strings, then the raw settings bytes; any other store gets deviceName and deviceAddress,
     * then settings. loadGame, loadEntries and readRecordFlag depend on this field order.
     */
    public static void saveGame(String store) {
        String[] record = loadEntries(store);
        if (record != null || record.length != 0) {
            for (int r = 0; r < record.length; r++) {
                // Entries are matched against the display string loadEntries builds, name(number),
                // and deleted by their one-based position r + 1.
                if (store == "sms" && record[r].compareTo(contactName + "(" + contactNumber + ")") == 0) {
                    deleteRecord(store, r + 1);
                }
                if (store == "bt") {
                    if (record[r].compareTo(deviceAddress) == 0) {
                        deleteRecord(store, r + 1);
                    }
                    record = loadEntries("bt");
                    if (record != null) {
                        // keep fewer than six Bluetooth entries
                        for (; record.length >= 6; record = loadEntries("bt")) {
                            // With seven entries and r at 0, the first pass deletes position 1,
                            // and the second deletes position 2 of the shortened list, leaving
                            // five; r is the outer loop index, so it also advances the outer scan.
                            deleteRecord("bt", r + 1);
                            r++;
                        }
                    }
                }
            }
        }
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(store, true);
            ByteArrayOutputStream bytearray = new ByteArrayOutputStream();
            DataOutputStream dataos = new DataOutputStream(bytearray);

            if (store == "sms") {
                dataos.writeUTF(savedTitle);
                dataos.writeUTF(contactName);
                dataos.writeUTF(contactNumber);
                dataos.write(settings, 0, settings.length);
            }
            else {
                dataos.writeUTF(deviceName);
                dataos.writeUTF(deviceAddress);
                dataos.write(settings, 0, settings.length);
            }
            dataos.flush();
            byte[] writeRecord = bytearray.toByteArray();
            // The entry is added as a new record rather than written over an old one, which is why
            // matching entries are deleted first.
            rs.addRecord(writeRecord, 0, writeRecord.length);
            bytearray.reset();
            bytearray.close();
            dataos.close();
            rs.closeRecordStore();
        } catch (Exception ex) {
            closeQuietly(rs);
        }
    }

    /**
     * Restores SMS or Bluetooth fields from the entry at zero-based position ind: the first
     * nextRecord reads position 0 and each of the ind extra calls moves one on, unlike
     * deleteRecord, which takes a one-based position. The strings are read in saveGame's order,
     * then exactly 68 settings bytes. A shorter record throws EOFException, which is swallowed
     * after some fields have already been overwritten.
     */
    public static void loadGame(String store, int ind) {
        int i = 0;
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(store, true);
            byte[] input = new byte[160];
            ByteArrayInputStream bytearray = new ByteArrayInputStream(input);
            DataInputStream datain = new DataInputStream(bytearray);
            RecordEnumeration loadEnum = rs.enumerateRecords(null, null, false);
            byte[] read = loadEnum.nextRecord();
            ByteArrayInputStream rbytearray = new ByteArrayInputStream(read);
            for (int e = 0; e < ind; e++) {
                read = loadEnum.nextRecord();
                rbytearray = new ByteArrayInputStream(read);
            }
            DataInputStream rdatain = new DataInputStream(rbytearray);
            if(store.compareTo("sms") == 0) {
                savedTitle = rdatain.readUTF();
                contactName = rdatain.readUTF();
                contactNumber = rdatain.readUTF();
                settings = new byte[68];
                for (i = 0;i < 68;i++) {
                    settings[i] = rdatain.readByte();
                }
            }
            else {
                deviceName = rdatain.readUTF();
                deviceAddress = rdatain.readUTF();
                settings = new byte[68];
                for (i = 0;i < 68;i++) {
                    settings[i] = rdatain.readByte();
                }
            }
            rbytearray.close();
            rdatain.close();
            bytearray.close();
            datain.close();
            rs.closeRecordStore();
        }
    catch(Exception ex)
    {
        closeQuietly(rs);
    }
    }

    /**
     * Builds one display string per record. For sms it is the second UTF field followed by the
     * third in parentheses, so name X and number 123 give X(123), the form saveGame and
     * SavedGameForm compare against; for other stores it is the second field, deviceAddress in
     * saveGame's layout. If opening fails an empty array is returned; if a record fails to parse,
     * the array is returned with later slots null.
     */
    public static String[] loadEntries(String store) {
        int i = 0;
        String[] array = new String[0];
        RecordStore rs = null;
        try
        {
            rs = RecordStore.openRecordStore(store,true);
            byte[] input = new byte[160];
            ByteArrayInputStream bytearray = new ByteArrayInputStream(input);
            DataInputStream datain = new DataInputStream(bytearray);
            // All three arrays are sized by the record count so that one index i addresses the
            // same entry in each.
            array = new String[rs.getNumRecords()];
            recipients = new String[array.length];
            contactNames = new String[array.length];
            RecordEnumeration loadEnum = rs.enumerateRecords(null,null,false);
            while(loadEnum.hasNextElement()) {
                byte[] read = loadEnum.nextRecord();
                ByteArrayInputStream rbytearray = new ByteArrayInputStream(read);
                DataInputStream rdatain = new DataInputStream(rbytearray);
                String val = "";
                if(store.compareTo("sms") == 0){
                    contactNames[i] = rdatain.readUTF();
                    val = rdatain.readUTF();
                    String number = rdatain.readUTF();
                    recipients[i] = number;
                    val += "(" + number + ")";
                }
                else {
                    rdatain.readUTF();
                    val = rdatain.readUTF();
                }
                array[i] = val;
                i++;
                rbytearray.close();
                rdatain.close();
            }
            bytearray.close();
            datain.close();
            rs.closeRecordStore();
        }
        catch(Exception ex)
        {
            closeQuietly(rs);
        }
        return array;
    }

    /**
     * Deletes the record at one-based position i by advancing the enumeration i times and deleting
     * the last id seen. With i of 0, did stays 0, which is not a valid record id, and the
     * InvalidRecordIDException is caught; a position past the end makes nextRecordId throw, so
     * nothing is deleted.
     */
    public static void deleteRecord(String store, int i) {
        int did = 0;
        RecordStore rs = null;
        try
        {
            rs = RecordStore.openRecordStore(store,true);
            RecordEnumeration id = rs.enumerateRecords(null,null,false);
            for (int ide = 0; ide < i; ide++) {
                    did = id.nextRecordId();
            }
            rs.deleteRecord(did);
            rs.closeRecordStore();
        }
        catch(InvalidRecordIDException ex){
            closeQuietly(rs);
        }
        catch(Exception ex){
            closeQuietly(rs);
        }
    }

    /**
     * Returns the byte that follows three UTF strings in the record at zero-based position ind,
     * which in saveGame's sms layout is settings[0]. It returns 0 when the store, record or byte
     * cannot be read.
     */
    public static int readRecordFlag(String store,int ind) {
        byte flag = 0;
        RecordStore rs = null;
        try
        {
            rs = RecordStore.openRecordStore(store,true);
            byte[] input = new byte[160];
            ByteArrayInputStream bytearray = new ByteArrayInputStream(input);
            DataInputStream datain = new DataInputStream(bytearray);
            RecordEnumeration loadEnum = rs.enumerateRecords(null,null,false);
            byte[] read = loadEnum.nextRecord();
            ByteArrayInputStream rbytearray = new ByteArrayInputStream(read);
            for(int e = 0;e < ind;e++)
            {
                read = loadEnum.nextRecord();
            rbytearray = new ByteArrayInputStream(read);
            }
            DataInputStream rdatain = new DataInputStream(rbytearray);
            String val = rdatain.readUTF();
            val += rdatain.readUTF();
            val += rdatain.readUTF();
            flag = rdatain.readByte();
        rbytearray.close();
            rdatain.close();
            bytearray.close();
            datain.close();
            rs.closeRecordStore();
        }
        catch(Exception ex){
            closeQuietly(rs);
        }
        return flag;
    }
}
