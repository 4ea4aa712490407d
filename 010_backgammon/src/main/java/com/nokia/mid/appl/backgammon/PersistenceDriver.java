/*
 * Storage contract that GameStore delegates to. It covers a settings blob (loadState and
 * saveState), a current-game blob (writeState and readSavedGame), named game blobs, keyed ints and
 * strings, and records addressed by a content byte and an id. A null result from loadState is what
 * makes GameStore create default settings.
 */
package com.nokia.mid.appl.backgammon;

import java.io.IOException;

interface PersistenceDriver {

    public byte[] loadState() throws IOException;
    public void saveState(byte[] data) throws IOException;
    public boolean isOpen() throws IOException;
    public byte[] readAll();
    public String getString(String key);
    public String getRawString(String key);
    public String[] listKeys();
    public void removeRecord(byte content, String id) throws IllegalArgumentException, IOException;
    public Object[] getRecord(byte content, String id) throws IOException;
    public void putRecord(byte content, String id, String displayName, String info, int rank, int color, byte[] data) throws IOException;
    public boolean isAvailable();
    public boolean hasRecord(byte content, String id);
    public void writeState(byte[] data) throws IOException;
    public void saveGameBytes(String name, byte[] data) throws IOException;
    public byte[] readSavedGame() throws IOException;
    public byte[] readGameBytes(String name) throws IOException;
    /**
     * GameStore calls this when the settings record cannot be parsed, before reading that record
     * once more.
     */
    public void flush() throws IOException;
    public int getInt(String key);
    public void putInt(String key, int value) throws IOException;
    public void remove(String key) throws IOException;
    public void clear() throws IOException;
}
