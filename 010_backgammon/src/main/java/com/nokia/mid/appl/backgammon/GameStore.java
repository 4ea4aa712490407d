/*
 * Wraps a PersistenceDriver and adds a small versioned settings record holding a random seed, a
 * computer level and a name. It also encodes saved games as a UTF display name followed by the UTF
 * text of InviteInfo.toString(). The constructor loads the settings record, or creates defaults
 * and writes them back when the driver returns none. Most other public methods pass straight to
 * the driver under this object's lock. Level changes are written at once, while seed and name are
 * written only when the record is created.
 */
package com.nokia.mid.appl.backgammon;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

class GameStore {
    private PersistenceDriver driver;

    private long seed;
    private byte level;
    private String name;

    public GameStore(PersistenceDriver driver) throws IOException {
        if (driver == null) {
            throw new NullPointerException("PersistanceDriver cannot be <null>");
        }

        this.driver = driver;

        // Loops until the state record either loads or is created. Any exception, including an
        // unknown version or a truncated record, flushes the driver and reads again once; a
        // failure after the flush is thrown.
        boolean success = false;
        boolean flushed = false;
        do {
            byte[] data = driver.loadState();
            try {
                if (data == null) {
                    level = 0;
                    name = "";
                    // A fresh seed is drawn only when no record exists; after that, getSeed
                    // returns the stored value across restarts.
                    seed = (new Random()).nextLong();

                    // Writing the defaults immediately means the next start loads this record and
                    // keeps the same seed.
                    saveState();
                } else {
                    loadState(data);
                }

                success = true;
            } catch (Exception e) {
                if (flushed) {
                    // Only the message is carried over into the IOException; the original
                    // exception type is not kept.
                    throw new IOException(e.getMessage());
                }
                success = false;
                data = null;

                flush();
                flushed = true;
            }
        } while (!success);
    }

    public synchronized void flush() throws IOException {
        driver.flush();
    }

    public long getSeed() {
        return seed;
    }

    public synchronized int getInt(String id) {
        return driver.getInt(id);
    }

    public synchronized void putInt(String id, int value) throws IOException {
        driver.putInt(id, value);
    }

    public synchronized void remove(String id) throws IOException {
        driver.remove(id);
    }

    public synchronized void clear() throws IOException {
        driver.clear();
    }

    public synchronized InviteInfo readCurrentGame() throws IOException {
        byte[] data = driver.readSavedGame();

        // Record layout: the display name first, then the InviteInfo text, while the InviteInfo
        // constructor takes them in the reverse order (info, displayName).
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream dais = new DataInputStream(bais);

        String displayName = dais.readUTF();
        String info = dais.readUTF();

        return new InviteInfo(info, displayName);
    }

    public synchronized InviteInfo readGame(String name) throws IOException {
        byte[] data = driver.readGameBytes(name);

        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream dais = new DataInputStream(bais);

        try {
            String displayName = dais.readUTF();
            String info = dais.readUTF();

            return new InviteInfo(info, displayName);
        } catch (IOException e) {
            // Unlike readCurrentGame, a short or malformed record here is reported as
            // IllegalArgumentException rather than IOException.
            throw new IllegalArgumentException("Invalid input data!");
        }
    }

    public synchronized void saveGame(InviteInfo info) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream daos = new DataOutputStream(baos);

        // Must match the read order in readGame and readCurrentGame, display name first.
        daos.writeUTF(info.getDisplayName());
        daos.writeUTF(info.toString());

        // The bytes are taken after close, which is fine because closing a ByteArrayOutputStream
        // keeps its buffer.
        daos.close();
        baos.close();

        byte[] data = baos.toByteArray();

        // Stored under info.getKey(), not under the display name.
        driver.saveGameBytes(info.getKey(), data);
    }

    public synchronized void saveCurrentGame(InviteInfo info) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream daos = new DataOutputStream(baos);

        daos.writeUTF(info.getDisplayName());
        daos.writeUTF(info.toString());

        daos.close();
        baos.close();

        byte[] data = baos.toByteArray();

        // The current game goes through writeState, a different driver call from saveState, which
        // holds the settings record.
        driver.writeState(data);
    }

    public synchronized void setLevel(byte level) throws IllegalArgumentException, IOException {
        // Only 0, 1 and 2 are accepted; any other value leaves the stored level unchanged.
        if ((level == 0x00) || (level == 0x01) || (level == 0x02)) {
            this.level = level;

            // Written through at once so the level survives a restart.
            saveState();
        } else {
            throw new IllegalArgumentException("Illegal computer level value!");
        }
    }

    public synchronized String getString(String id) {
        return driver.getString(id);
    }

    public synchronized String getRawString(String id) {
        return driver.getRawString(id);
    }

    public synchronized byte getLevel() {
        return level;
    }

    public synchronized String getName() {
        return name;
    }

    public synchronized boolean isAvailable() {
        return driver.isAvailable();
    }

    public synchronized boolean hasRecord(byte content, String id) {
        return driver.hasRecord(content, id);
    }

    public synchronized boolean isEmpty() throws IOException {
        return driver.isOpen();
    }

    public synchronized String[] listKeys() throws IOException {
        return driver.listKeys();
    }

    public synchronized byte[] readAll() throws IOException {
        return driver.readAll();
    }

    public synchronized void putRecord(byte content, String id, String displayName, String info, int rank, int color, byte[] data) throws IOException {
        driver.putRecord(content, id, displayName, info, rank, color, data);
    }

    public synchronized Object[] getRecord(byte content, String id) throws IOException {
        return driver.getRecord(content, id);
    }

    public synchronized void removeRecord(byte content, String id) throws IllegalArgumentException, IOException {
        driver.removeRecord(content, id);
    }

    private void loadState(byte[] data) throws IllegalArgumentException, NullPointerException {
        if (data == null) {
            throw new NullPointerException();
        }

        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream dais = new DataInputStream(bais);

        try {
            // Version 1 layout: short version, long seed, byte level, UTF name. saveState writes
            // the same order, so the two must change together.
            short version = dais.readShort();

            if (version == 1) {
                seed = dais.readLong();
                level = dais.readByte();
                name = dais.readUTF();
            } else {
                // Any other version is rejected, which sends the constructor into its
                // flush-and-retry path.
                throw new IllegalArgumentException("Incorrect data version");
            }

            dais.close();

            bais.close();
        } catch (IOException e) {
            // A truncated record hits end of data inside readLong or readUTF and is reported the
            // same way as a bad version.
            throw new IllegalArgumentException("Invalid input data!");
        }
    }

    private void saveState() throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream daos = new DataOutputStream(baos);

        // Writes version 1 in exactly the field order loadState reads back.
        daos.writeShort(0x0001);
        daos.writeLong(seed);
        daos.writeByte(level);
        daos.writeUTF(name);

        daos.flush();
        daos.close();

        baos.flush();
        baos.close();

        byte[] data = baos.toByteArray();

        driver.saveState(data);
    }
}
