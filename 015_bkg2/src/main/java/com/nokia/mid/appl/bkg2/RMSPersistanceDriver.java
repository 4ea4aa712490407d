/*
 * Keeps backgammon game state in one MIDP RMS record store, with an index record at record ID 1
 * that maps each opponent to the record IDs of its saved game data and pending move, and also
 * holds the settings record ID and a queue of disturbance record IDs. Methods read the in-memory
 * IndexRecord, work on data records through rs, and rewrite the index through saveIndexRecord
 * whenever header data or a stored ID changes. Opening the store must be followed by
 * loadIndexRecord, so that indexRecord exists before any other call; deleteAllData repeats that
 * pair on an emptied store. Each RecordStoreException is turned into an IOException.
 */
package com.nokia.mid.appl.bkg2;

import java.io.IOException;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * This class is a persistance driver for RMS.
 */
class RMSPersistanceDriver implements PersistanceDriver {
    /**
     * The name of the RMS record store.
     */
    private static final String RECORD_STORE_NAME = "BGData";

    /**
     * The RMS id number of the first RMS record (used for the index record).
     */
    private final static int FIRST_RMS_INDEX = 1;

    /**
     * This is the main RMS record store.
     */
    private RecordStore rs;

    /**
     * This is the "index record". It is an RMS record that contains various
     * IDs and information that we need to access quickly.
     */
    private IndexRecord indexRecord;

    /**
     * Creates this object, opening the record store and loading the index
     * record.
     * 
     * @throws IOException
     *             If the record store could not be opened, or if the index
     *             record could not be handled correctly.
     */
    public RMSPersistanceDriver() throws IOException {
        super();

        // Open RMS
        try {
            // Passing true creates the store if it is missing, so on a first run loadIndexRecord
            // finds no record 1 and writes a fresh index, which, as the first record added to a
            // new store, receives ID 1.
            rs = RecordStore.openRecordStore(RECORD_STORE_NAME, true);
            loadIndexRecord();
        }
        catch (RecordStoreException e) {
            throw new IOException(e.getMessage());
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.nokia.mid.appl.bkg2.PersistanceDriver#getLocalChallenge(String)
     */
    public int getLocalChallenge(String opponentName) {
        // Opponent type 1 is the remote opponent
        return indexRecord.getGameHeader((byte) 1, opponentName)
                .getLocalChallenge();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.nokia.mid.appl.bkg2.PersistanceDriver#setLocalChallenge(String, int)
     */
    public void setLocalChallenge(String opponentName, int challenge)
            throws IOException {
        // Precondition: a type 1 header must exist for opponentName, because the result of
        // getGameHeader is used without a null check.
        indexRecord.getGameHeader((byte) 1, opponentName)
                .updateLocalChallenge(challenge);
        // The changed challenge lives only in memory until the index record is written back here.
        saveIndexRecord();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.nokia.mid.appl.bkg2.PersistanceDriver#getRemoteChallenge(String)
     */
    public int getRemoteChallenge(String opponentName) {
        // Reads only the in-memory index and never touches the record store.
        return indexRecord.getGameHeader((byte) 1, opponentName)
                .getRemoteChallenge();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.nokia.mid.appl.bkg2.PersistanceDriver#setRemoteChallenge(String, int)
     */
    public void setRemoteChallenge(String opponentName, int challenge)
            throws IOException {
        indexRecord.getGameHeader((byte) 1, opponentName)
                .updateRemoteChallenge(challenge);
        saveIndexRecord();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.nokia.mid.appl.bkg2.PersistanceDriver#deletePendingMoves(String)
     */
    public void deletePendingMoves(String opponentName) throws IOException {
        int pendingMessageID;
        // Same precondition as the challenge setters: the type 1 header must exist.
        GameHeader gameHeader = indexRecord.getGameHeader((byte) 1,
                opponentName);

        pendingMessageID = gameHeader.getPendingMessageId();

        try {
            // IDs of zero or below mean no pending move. For example, with ID 7, record 7 is
            // deleted, the header is set to -1 and the index is saved.
            if (pendingMessageID > 0) {
                rs.deleteRecord(pendingMessageID);
                // The header is reset and the index saved only after deleteRecord succeeds, so a
                // failed delete leaves the header pointing at the record.
                gameHeader.updatePendingMessageId(-1); // Set to invalid
                saveIndexRecord();
            }
        }
        catch (RecordStoreException e) {
            throw new IOException("Could not delete pending move!");
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.nokia.mid.appl.bkg2.PersistanceDriver#deletePendingDisturbance()
     */
    public void deletePendingDisturbance() throws IOException {
        int id;

        // Takes the head of the queue, which is the oldest ID. The queue must not be empty, or
        // indexing element 0 fails, so callers check anyPendingDisturbances first.
        id = indexRecord.getDisturbanceQueue()[0];
        indexRecord.removeDisturbanceID();
        // The index is saved before the record is deleted. If deleteRecord then fails, the ID is
        // already gone from the stored index while the record stays in the store.
        saveIndexRecord();

        try {
            rs.deleteRecord(id);
        }
        catch (RecordStoreException e) {
            throw new IOException("Could not delete disturbance!");
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.nokia.mid.appl.bkg2.PersistanceDriver#getPendingMove(String)
     */
    public byte[] getPendingMove(String opponentName) throws IOException {
        byte[] moveBytes = null;
        GameHeader header;
        // Scans every header itself instead of calling getGameHeader. The loop does not break, so
        // if several type 1 headers share the name, the last one wins. With no match, or a pending
        // ID of zero or below, the result is null.
        GameHeader[] gameHeaders = indexRecord.getGameHeaders();
        int id;

        for (int i = 0; i < gameHeaders.length; i++) {
            header = gameHeaders[i];

            if (header.getOpponentType() == 1
                    && opponentName.equals(header.getOpponentName())) {
                id = header.getPendingMessageId();

                if (id > 0) {
                    try {
                        moveBytes = rs.getRecord(id);
                    }
                    catch (RecordStoreException e) {
                        throw new IOException("Could not read disturbance record!");
                    }
                }
                else {
                    moveBytes = null;
                }
            }
        }

        return moveBytes;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.nokia.mid.appl.bkg2.PersistanceDriver#getPendingDisturbance()
     */
    public byte[] getPendingDisturbance() throws IOException {
        byte[] disturbanceBytes = null;
        int[] disturbanceQueue = indexRecord.getDisturbanceQueue();

        // An empty queue returns null. Otherwise the head record is returned and left in the store
        // until deletePendingDisturbance removes it.
        if (disturbanceQueue.length > 0) {
            try {
                disturbanceBytes = rs.getRecord(disturbanceQueue[0]);
            }
            catch (RecordStoreException e) {
                throw new IOException("Could not read disturbance record!");
            }
        }

        return disturbanceBytes;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.nokia.mid.appl.bkg2.PersistanceDriver#saveDisturbance(byte[])
     */
    public void saveDisturbance(byte[] disturbanceBytes) throws IOException {
        int id;

        try {
            // The record is added first, and its ID is queued only if the add succeeds. If
            // saveIndexRecord then fails, the record is stored but its ID exists only in the
            // in-memory queue.
            id = rs.addRecord(disturbanceBytes, 0, disturbanceBytes.length);
            indexRecord.addDisturbanceID(id);
            saveIndexRecord();
        }
        catch (RecordStoreException e) {
            throw new IOException(e.getMessage());
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.nokia.mid.appl.bkg2.PersistanceDriver#saveMove(String, byte[])
     */
    public void saveMove(String opponentName, byte[] moveBytes)
            throws IOException {
        int pendingMessageID;
        GameHeader gameHeader = indexRecord.getGameHeader((byte) 1,
                opponentName);

        try {
            // The new record ID replaces the header's pending ID; the header must already exist
            // for this opponent.
            pendingMessageID = rs.addRecord(moveBytes, 0, moveBytes.length);
            gameHeader.updatePendingMessageId(pendingMessageID);
            saveIndexRecord();
        }
        catch (RecordStoreException e) {
            throw new IOException(e.getMessage());
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.nokia.mid.appl.bkg2.PersistanceDriver#deleteAllData()
     */
    public void deleteAllData() throws IOException {
        try {
            // The store is closed before deletion because deleteRecordStore throws a
            // RecordStoreException for a store that is still open.
            if (rs != null) {
                rs.closeRecordStore();
            }

            RecordStore.deleteRecordStore(RECORD_STORE_NAME);
            // Reopening with create set to true gives an empty store, so loadIndexRecord builds
            // and writes a fresh index and replaces the in-memory one.
            rs = RecordStore.openRecordStore(RECORD_STORE_NAME, true);
            loadIndexRecord();
        }
        catch (RecordStoreException e) {
            throw new IOException(e.getMessage());
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.nokia.mid.appl.bkg2.PersistanceDriver#loadSettings()
     */
    public byte[] loadSettings() throws IOException {
        byte[] prefsBytes;
        // -1 marks that no settings record has been saved yet, and in that case the method returns
        // null without reading the store.
        int prefsID = indexRecord.getSettingsRecordId();

        try {
            prefsBytes = (prefsID == -1) ? null : rs.getRecord(prefsID);
        }
        catch (RecordStoreException e) {
            throw new IOException(e.getMessage());
        }

        return prefsBytes;
    }

    /**
     * Saves the specified settings bytes to disk.
     * 
     * @param settingsBytes
     *            The settings.
     * @throws IOException
     *             If an I/O error occurs.
     */
    public void saveSettings(byte[] settingsBytes) throws IOException {
        try {
            int id = indexRecord.getSettingsRecordId();

            // The first save adds a record and stores its ID in the index. Later saves overwrite
            // that record in place, and since the ID does not change, the index is not rewritten.
            if (id == -1) {
                int newId = rs.addRecord(settingsBytes, 0, settingsBytes.length);
                indexRecord.setSettingsRecordId(newId);
                saveIndexRecord();
            }
            else {
                rs.setRecord(id, settingsBytes, 0, settingsBytes.length);
            }
        }
        catch (RecordStoreException e) {
            throw new IOException(e.getMessage());
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.nokia.mid.appl.bkg2.PersistanceDriver#anyPendingDisturbances()
     */
    public boolean anyPendingDisturbances() {
        // Answered from memory without any record store access.
        return indexRecord.getDisturbanceQueue().length > 0;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.nokia.mid.appl.bkg2.PersistanceDriver#anyPendingMoves(byte,String)
     */
    public boolean anyPendingMoves(byte type, String opponentName) {
        boolean moveFound = false;
        // Unlike the type 1 methods above, a missing header is allowed here and yields false. Any
        // pending ID other than -1 counts as a pending move.
        GameHeader header = indexRecord.getGameHeader(type, opponentName);

        if (header != null) {
            if (header.getPendingMessageId() != -1) {
                moveFound = true;
            }
        }

        return moveFound;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.nokia.mid.appl.bkg2.PersistanceDriver#anySavedGames()
     */
    public boolean anySavedGames() {
        return indexRecord.anySavedGames();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.nokia.mid.appl.bkg2.PersistanceDriver#getOpponentTypes()
     */
    public byte[] getOpponentTypes() {
        // One entry per header, in the same order as getOpponentNames, so the two arrays can be
        // read side by side.
        GameHeader[] gameHeaders = indexRecord.getGameHeaders();
        byte[] types = new byte[gameHeaders.length];

        for (int i = 0; i < gameHeaders.length; i++) {
            types[i] = gameHeaders[i].getOpponentType();
        }

        return types;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.nokia.mid.appl.bkg2.PersistanceDriver#getOpponentURL(java.lang.String
     * )
     */
    public String getOpponentURL(String opponentName) {
        String number = null;
        GameHeader header;
        GameHeader[] gameHeaders = indexRecord.getGameHeaders();

        for (int i = 0; i < gameHeaders.length; i++) {
            header = gameHeaders[i];

            // Matches by name alone, across every opponent type, and the first match wins. The
            // result is null if no header matches.
            if (opponentName.equals(header.getOpponentName())) {
                number = header.getOpponentURL();
                break;
            }
        }

        return number;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.nokia.mid.appl.bkg2.PersistanceDriver#getPlayerName(java.lang.String)
     */
    public String getPlayerName(String opponentName) {
        String playerName = null;
        GameHeader header;
        GameHeader[] gameHeaders = indexRecord.getGameHeaders();

        for (int i = 0; i < gameHeaders.length; i++) {
            header = gameHeaders[i];

            // Same lookup as getOpponentURL: the first header with that name of any type, or null.
            if (opponentName.equals(header.getOpponentName())) {
                playerName = header.getPlayerName();
                break;
            }
        }

        return playerName;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.nokia.mid.appl.bkg2.PersistanceDriver#getOpponentNames()
     */
    public String[] getOpponentNames() {
        GameHeader[] gameHeaders = indexRecord.getGameHeaders();
        String[] names = new String[gameHeaders.length];

        for (int i = 0; i < gameHeaders.length; i++) {
            names[i] = gameHeaders[i].getOpponentName();

            // Empty names become null entries, so the array length still equals the header count.
            if ("".equals(names[i])) {
                names[i] = null;
            }
        }

        return names;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.nokia.mid.appl.bkg2.PersistanceDriver#deleteGame(byte,
     *      java.lang.String)
     */
    public void deleteGame(byte type, String opponentName)
            throws IllegalArgumentException, IOException {
        int gameID, pendingMessageID;
        GameHeader gameHeader;

        gameHeader = indexRecord.getGameHeader(type, opponentName);
        if (gameHeader == null) {
            throw new IllegalArgumentException("Game not found!");
        }

        gameID = gameHeader.getGameDataRecordId();
        pendingMessageID = gameHeader.getPendingMessageId();

        try {
            // The header is removed in memory first and the index is saved only after both deletes
            // succeed. On a failure, memory no longer lists the game while the stored index still
            // does.
            indexRecord.removeGameHeader(type, opponentName);
            rs.deleteRecord(gameID);
            if (pendingMessageID > -1) {
                rs.deleteRecord(pendingMessageID);
            }
        }
        catch (RecordStoreException e) {
            throw new IOException(e.getMessage());
        }
        saveIndexRecord();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.nokia.mid.appl.bkg2.PersistanceDriver#loadGame(byte, String)
     */
    public Object[] loadGame(byte type, String opponentName) throws IOException {
        GameHeader gameHeader;
        byte[] recordData;
        int id = -1;
        Object[] tmpArray = null;
        Object[] array = null;

        gameHeader = indexRecord.getGameHeader(type, opponentName);
        // Precondition: the header exists. A game data ID of -1 yields null data and is not an
        // error.
        id = gameHeader.getGameDataRecordId();

        try {
            recordData = id != -1 ? rs.getRecord(id) : null;
            // The result is {data bytes or null, header fields}, where the header fields are Byte
            // type, player name, opponent name, URL, Integer local challenge and Integer remote
            // challenge.
            tmpArray = (new Object[] {
                    new Byte(gameHeader.getOpponentType()),
                    gameHeader.getPlayerName(), gameHeader.getOpponentName(),
                    gameHeader.getOpponentURL(),
                    new Integer(gameHeader.getLocalChallenge()),
                    new Integer(gameHeader.getRemoteChallenge()) });
            array = new Object[] { recordData, tmpArray };
        }
        catch (RecordStoreException e) {
            tmpArray = array = null;
            throw new IOException(e.getMessage());
        }

        return array;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.nokia.mid.appl.bkg2.PersistanceDriver#saveGame(byte, String,
     *      String, String, int, int, byte[])
     */
    public void saveGame(byte gameType, String playerName,
            String opponentName, String opponentURL, int localChallenge,
            int remoteChallenge, byte[] data) throws IOException {
        GameHeader gameHeader;
        int gameDataID;

        gameHeader = indexRecord.getGameHeader(gameType, opponentName);

        try {
            // For a new game the data record is added first so that its ID can go into the new
            // header, whose pending ID starts at -1. Player name and URL are stored only here.
            // Later saves update only the challenges and the data.
            if (gameHeader == null) {
                gameDataID = rs.addRecord(data, 0, data.length);
                gameHeader = new GameHeader(gameType, playerName, opponentName,
                        opponentURL, localChallenge, remoteChallenge,
                        gameDataID, -1);
                indexRecord.addGameHeader(gameHeader);
                saveIndexRecord();
            }
            else {
                gameHeader.updateLocalChallenge(localChallenge);
                gameHeader.updateRemoteChallenge(remoteChallenge);
                // For an existing game the index is saved before the data record is overwritten.
                saveIndexRecord();
                gameDataID = gameHeader.getGameDataRecordId();
                rs.setRecord(gameDataID, data, 0, data.length);
            }
        }
        catch (RecordStoreException e) {
            throw new IOException(e.getMessage());
        }
    }

    /**
     * Check if there is already an index record.
     * 
     * @return <code>true</code> if there is an index record, <code>false</code>
     *         if not.
     * 
     * @throws IOException
     *             If an I/O error occurs.
     */
    private boolean indexRecordExist() throws IOException {
        boolean exists = true;

        try {
            // Existence is probed by reading record 1. InvalidRecordIDException is a subclass of
            // RecordStoreException, so it must be caught first, and it means the record is absent.
            rs.getRecord(FIRST_RMS_INDEX);
        }
        catch (InvalidRecordIDException iride) {
            exists = false;
        }
        catch (RecordStoreException rso) {
            throw new IOException(rso.getMessage());
        }

        return exists;
    }

    /**
     * Loads the index record from RMS. If there isn't any, a new one is
     * created.
     * 
     * @throws IOException
     *             If an I/O error occurs.
     */
    private void loadIndexRecord() throws IOException {
        if (indexRecordExist()) {
            byte[] bytes;

            try {
                bytes = rs.getRecord(FIRST_RMS_INDEX);
            }
            catch (RecordStoreException e) {
                throw new IOException(e.getMessage());
            }
            // The stored bytes are parsed into the in-memory index.
            indexRecord = new IndexRecord(bytes);
        }
        else {
            // No record 1 means a fresh store: an empty index is created and written at once.
            indexRecord = new IndexRecord();
            saveIndexRecord();
        }
    }

    /**
     * Saves the index record to RMS.
     * 
     * @throws IOException
     *             If an I/O error occurs.
     */
    private void saveIndexRecord() throws IOException {
        // The index is serialized before the store is touched, so a failure in toByteArray leaves
        // the store unchanged.
        byte[] indexBytes = indexRecord.toByteArray();

        try {
            if (indexRecordExist()) {
                rs.setRecord(FIRST_RMS_INDEX, indexBytes, 0, indexBytes.length);
            }
            else {
                // The returned ID is ignored. Record 1 is assumed to come from this add, which
                // holds when it is the first record added to the store.
                rs.addRecord(indexBytes, 0, indexBytes.length);
            }
        }
        catch (RecordStoreException e) {
            throw new IOException(e.getMessage());
        }
    }
}
