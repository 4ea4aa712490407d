package com.nokia.mid.appl.bkg2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

/**
 * This class handles all persistant information that is stored on the
 * device. This includes settings, saved games, pending moves and
 * disturbances.
 * 
 * PersistanceManager is a wrapper that handles the encoding and decoding
 * of the corresponding data in a generalized form to a PersistanceDriver,
 * so that the amount of dependencies is reduced to a minimum. I/O
 * errors are signalled immediately as IOExceptions and settings are
 * stored immediately into the persistant storage.
 * 
 * The implementing class of the PersistanceDriver interface is expected
 * to deal with the abstracted byte array data.
 * 
 * @see BackgammonMIDlet
 */
class PersistanceManager {
	
	/**
	 * The version number of the settings data in the data-store. If the store
     * contains inconsistent data, then all data is deleted and the settings
     * are re-created.
     */
	private final static short DATA_VERSION=1;
	
	/**
	 * The persistance driver for this manager
	 */
	private PersistanceDriver persistanceDriver;
	
	/**
	 * The default name of the player
	 */
    private String defaultPlayerName;
    
    /**
     * The ID of the device
     */
    private long deviceId;
    
    /**
     * The level of the default computer player
     */
    private byte defaultComputerPlayerLevel;
    
    /**
     * Instantiates a new persistance manager by specifying an I/O driver
     * 
     * @param persistanceDriver The I/O driver
     * @throws java.io.IOException In case if valid persistant data couldn't be loaded or deleted
     */
    public PersistanceManager(PersistanceDriver persistanceDriver) throws IOException {
    
    	boolean loaded;
        byte data[];
        
    	if (persistanceDriver==null)
    		throw new NullPointerException("PersistanceDriver cannot be <null>");
    	this.persistanceDriver=persistanceDriver;
    	do {
    	    
    	    // Load the settings data from the driver
    	    data=persistanceDriver.loadSettings();
    	    
    	    // Set initially (but non-consistently) that the attempt
    	    // should succeed and then try to import the data. In
    	    // case if importing the settings data fails, reset the
    	    // succeeded flag and delete the existing data
    		loaded=true;
            try {
                if (data==null) {
                    defaultComputerPlayerLevel=0;
                    defaultPlayerName="";
                    deviceId=(new Random()).nextLong();
                    saveSettings();
                } else {
                    importSettingsData(data);
                }
            } catch (Exception e) {
                if (data==null)
                    throw new IOException("Settings could not be saved");
                loaded=false;
                deleteAllData();
            }
	
          // Keep doing this until it succeeds
    	} while (loaded==false);
   };
   
    /**
     * Deletes all information from the data-store associated with this application!
     * 
     * @throws IOException In case if the deletion failed
     */
    synchronized public void deleteAllData() throws IOException {
        persistanceDriver.deleteAllData();
    }

    /**
     * Gets the device ID for this MIDlet
     * 
     * @return The device ID
     */
    public long getDeviceID() {
        return deviceId;
    }
    
    /**
     * Inquires the local challenge for the specified opponent from the database
     * 
     * @param opponentName The name of the opponent
     * @return The local challenge
     */
    synchronized public int getLocalChallenge(String opponentName) {
        return persistanceDriver.getLocalChallenge(opponentName);
    }

    /**
     * Saves the specified local challenge of the specified sender to the
     * database.
     * 
     * @param opponentName The opponent's name
     * @param challenge The challenge
     * @throws IOException In case if the operation failed
     */
    synchronized public void setLocalChallenge(String opponentName,int challenge) throws IOException {
        persistanceDriver.setLocalChallenge(opponentName,challenge);
    }
    
    /**
     * Returns the remote challenge for the specified sender
     * 
     * @param opponentName The name of the opponent
     * @return The challenge
     */
    synchronized public int getRemoteChallenge(String opponentName) {
        return persistanceDriver.getRemoteChallenge(opponentName);
    }
    
    /**
     * Modifies the remote challenge for the specified sender
     * 
     * @param opponentName The name of the opponent
     * @param challenge The challenge
     * @throws IOException In case if the operation failed
     */
    synchronized public void setRemoteChallenge(String opponentName,int challenge) throws IOException {
        persistanceDriver.setRemoteChallenge(opponentName,challenge);
    }
    
    /**
     * Deletes all moves that were received from the specified sender
     * 
     * @param opponentName The name of the opponent
     * 
     * @throws IOException In case if deleting the pending messages failed
     */
    synchronized public void deletePendingMoves(String opponentName) throws IOException {
        persistanceDriver.deletePendingMoves(opponentName);
    }
    
    /**
     * Deletes all pending disturbances
     * 
     * @throws IOException In case if this operation failed
     */
    synchronized public void deletePendingDisturbance() throws IOException {
        persistanceDriver.deletePendingDisturbance();
    }
    
    /**
     * Returns the latest pending disturbance
     * 
     * @return The latest disturbance message
     * @throws IOException In case if retrieving the disturbance failed
     */
    synchronized public Message getPendingDisturbance() throws IOException {
        Message message;
        ByteArrayInputStream buffer;
        DataInputStream stream;
        byte data[];
        String sender;
        data=persistanceDriver.getPendingDisturbance();
        buffer=new ByteArrayInputStream(data);
        stream=new DataInputStream(buffer);
        sender=stream.readUTF();
        message=new Message(stream.readUTF(),sender);
        return message;
    }
    
    /**
     * Returns the latest pending move by specifying the opponent's name
     * 
     * @param opponentName The opponent's name
     * 
     * @return The latest post from the specified opponent
     * 
     * @throws IOException In case if reading the stored message failed
     */
    synchronized public Message getPendingMove(String opponentName) throws IOException {
        Message message;
        ByteArrayInputStream buffer;
        DataInputStream stream;
        byte data[];
        String sender;
        
        data=persistanceDriver.getPendingMove(opponentName);
        buffer=new ByteArrayInputStream(data);
        stream=new DataInputStream(buffer);
        
        try {
            sender=stream.readUTF();
            message=new Message(stream.readUTF(),sender);
        } catch (IOException e) {
            throw new IllegalArgumentException("Invalid input data!");
        }
        return message;
    }
    
    /**
     * Saves the specified move with the ID of the sender to the database
     * 
     * @param message The message to be saved
     * @throws IOException In case if the message could not be saved
     */
    synchronized public void saveMove(Message message) throws IOException {
        ByteArrayOutputStream buffer;
        DataOutputStream stream;
        
        buffer=new ByteArrayOutputStream();
        stream=new DataOutputStream(buffer);
        stream.writeUTF(message.getSource());
        stream.writeUTF(message.toString());
        stream.close();
        buffer.close();
    
        persistanceDriver.saveMove(message.getSenderName(),buffer.toByteArray());
    }
    
    /**
     * Saves the specified disturbance (i.e. invitation, acceptance or declination) to the
     * database
     * 
     * @param message The disturbance to be saved
     * @throws IOException In case if saving the pending disturbance fails
     */
    synchronized public void saveDisturbance(Message message) throws IOException {
        ByteArrayOutputStream buffer;
        DataOutputStream stream;
        
        buffer=new ByteArrayOutputStream();
        stream=new DataOutputStream(buffer);
        stream.writeUTF(message.getSource());
        stream.writeUTF(message.toString());
        stream.close();
        buffer.close();

        persistanceDriver.saveDisturbance(buffer.toByteArray());
    }
    
    /**
     * Set default computer player level and saves the settings
     * 
     * @param level The level of the player (0, 1 or 2)
     * @throws IllegalArgumentException In case if illegal level value was passed
     * @throws IOException In case if there was a problem saving the settings
     */
    synchronized public void setDefaultComputerPlayerLevel(byte level) throws IllegalArgumentException,IOException {
    	if (level==0||level==1||level==2) {
	        defaultComputerPlayerLevel=level;
	        saveSettings();
    	} else
	   		throw new IllegalArgumentException("Illegal computer level value!");
    }
    
    /**
     * This method returns the opponent URL of the specified game
     * 
     * @param opponentName The opponent's name
     * @return The opponent's URL that is associated with this instance
     */
    synchronized public String getOpponentURL(String opponentName) {
        return persistanceDriver.getOpponentURL(opponentName);
    }

    /**
     * This method returns the player name of the specified game
     * 
     * @param opponentName The opponent's name
     * @return The player's name that is associated with this instance
     */
    synchronized public String getPlayerName(String opponentName) {
        return persistanceDriver.getPlayerName(opponentName);
    }

    /**
     * Get the default player level
     * 
     * @return The level of the player
     */
    synchronized public byte getDefaultComputerPlayerLevel() {
    	return defaultComputerPlayerLevel;
    }
    
    /**
     * Sets the default name of the player
     * 
     * @param defaultPlayerName The default name
     * 
     * @throws NullPointerException In case if the default name was null
     * @throws IOException In case if the preferences settings cannot be saved
     */
    synchronized public void setDefaultPlayerName(String defaultPlayerName) throws NullPointerException,IOException {
    	if (defaultPlayerName==null)
    		throw new NullPointerException("Default player name cannot be <null>!");
        this.defaultPlayerName=defaultPlayerName;
        saveSettings();
    }

    /**
     * Returns the default name of the player
     * 
     * @return Gets the default player name which must be a non-null string
     */
    synchronized public String getDefaultPlayerName() {
        return defaultPlayerName;
    }

    /**
     * Determines whether there are any previously received disturbances (invitations, acceptances or declinatons)
     * 
     * @return True, if there are pending disturbances
     */
    synchronized public boolean anyPendingDisturbances() {
        return persistanceDriver.anyPendingDisturbances();
    }
    
    /**
     * Determines whether there are any previously received moves in the database for the specified sender
     * 
     * @param opponentType The type of the opponent relative to the current player
     * @param opponentName The name of the opponent
     * 
     * @return True, if there are pending moves forthe specified opponent
     */
    synchronized public boolean anyPendingMoves(byte opponentType,String opponentName) {
        return persistanceDriver.anyPendingMoves(opponentType,opponentName);
    }
    
    /**
     * This method will return whether there are any
     * saved games
     * 
     * @return True if there are any
     * 
     * @throws IOException In case if there was a key loading problem
     */
    synchronized public boolean anySavedGames() throws IOException {
        return persistanceDriver.anySavedGames();
    }

    /**
     * Returns all opponent names
     *
     * @return All opponent names
     * @throws IOException In case if there was a key loading problem
     */
    synchronized public String[] getOpponentNames() throws IOException {
        return persistanceDriver.getOpponentNames();
    }
    
    /**
     * This method returns the types of all saved games. The size
     * of the returned array must match the size of the array returned by
     * getOpponentNames().
     * 
     * @return An array containing all the types
     * 
     * @throws IOException In case if reading the opponent types failed
     */
    synchronized public byte[] getOpponentTypes() throws IOException {
        return persistanceDriver.getOpponentTypes();
    }
    
    /**
     * This method saves a game into the record store
     *
     * @param opponentType The type of the opponent
     * @param opponentName The name of the opponent
     * @param playerName The name of the player
     * @param opponentURL The SMS URL of the opponent
     * @param localChallenge The local challenge
     * @param remoteChallenge The remote challenge
     * @param encodedModel The encoded model data
     * 
     * @throws IOException In case if the storing the game failed
     */
    synchronized public void saveGame(
    		byte opponentType,
			String opponentName,
    		String playerName,
    		String opponentURL,
    		int localChallenge,
    		int remoteChallenge,
    		byte[] encodedModel) throws IOException {
        persistanceDriver.saveGame(opponentType,opponentName,playerName,opponentURL,localChallenge,remoteChallenge,encodedModel);
    }

    /**
     * This method loads the specified game from the record store
     *
     * @param opponentType The type of the opponent
     * @param opponentName The name of the opponent
     * 
     * @return The decoded object data of the game
     * 
     * @throws IOException In case if there was a problem loading the game
     */
    synchronized public Object[] loadGame(byte opponentType,String opponentName) throws IOException {
        return persistanceDriver.loadGame(opponentType,opponentName);
    }

    /**
     * Deletes the specified opponent from the records store
     * 
     * @param opponentType The type of the opponent
     * @param opponentName The name of the opponent
     * 
     * @throws IOException In case if there was a problem deleting the game
     * @throws IllegalArgumentException In case if the specified arguments were illegal
     */
    synchronized public void deleteGame(byte opponentType,String opponentName) throws IllegalArgumentException,IOException {
       persistanceDriver.deleteGame(opponentType,opponentName);
    }
    
    /**
     * Extract the settings from the data
     * 
     * @param data The settings data bytes
     * 
     * @throws IllegalArgumentException In case if the specified arguments were illegal
     * @throws NullPointerException In case if the specified arguments were null
     */
    private void importSettingsData(byte[] data) throws IllegalArgumentException,NullPointerException {
        ByteArrayInputStream buffer;
        DataInputStream stream;
        
        if (data==null)
            throw new NullPointerException();

        buffer=new ByteArrayInputStream(data);
        stream=new DataInputStream(buffer);
        
        try {
            if (stream.readShort()!=DATA_VERSION)
                throw new IllegalArgumentException("Incorrect data version");
            deviceId=stream.readLong();
            defaultComputerPlayerLevel=stream.readByte();
            defaultPlayerName=stream.readUTF();
            stream.close();
            buffer.close();
            
        } catch (IOException e) {
            throw new IllegalArgumentException("Invalid input data!");
        }
    }
    
    /**
     * This method saves the settings data to the persistance driver
     * 
	 * @throws java.io.IOException In case if saving the settings failed
     */
    private void saveSettings() throws IOException {
        ByteArrayOutputStream buffer;
        DataOutputStream stream;
        byte encodedSettings[];
        
        buffer=new ByteArrayOutputStream();
        stream=new DataOutputStream(buffer);
        stream.writeShort(DATA_VERSION);
        stream.writeLong(deviceId);
        stream.writeByte(defaultComputerPlayerLevel);
        stream.writeUTF(defaultPlayerName);
        stream.flush();
        stream.close();
        buffer.flush();
        buffer.close();
        encodedSettings=buffer.toByteArray();
        
        persistanceDriver.saveSettings(encodedSettings);
    }
}
