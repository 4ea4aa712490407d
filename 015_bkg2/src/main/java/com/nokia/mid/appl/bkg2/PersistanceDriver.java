package com.nokia.mid.appl.bkg2;

import java.io.IOException;

/**
 * This interface specifies the operations that every persistance driver
 * is required to implement. This persistance driver stores settings,
 * saved games, pending moves and disturbances.
 */
interface PersistanceDriver {

	/**
	 * When invoked, the driver must delete all information from the
     * data-store associated with this application!
	 * 
	 * @throws IOException In case if the driver had problems in executing this method
	 */
	public void deleteAllData() throws IOException;

	/**
	 * When invoked, this method must load the stored settings data of the
     * application from the data-store. If no data was present, then null
     * must be returned.
	 * 
	 * @return The input data in byte array form
     * @throws IOException In case if the driver had problems in executing this method
	 */
	public byte[] loadSettings() throws IOException;

	/**
	 * When invoked, this method must save the settings data of the application
	 * into the data-store.
     * 
     * The arguments of the call are:
     * 
     * encodedSettings the settings input data in byte array form
	 * 
	 * @throws IOException In case if the driver had problems in executing this method
	 */
	public void saveSettings(byte[] encodedSettings) throws IOException;

	/**
	 * Determines whether any games were saved already or not
     * 
     * @return True, if there are any
	 * 
	 * @throws IOException In case if the driver had problems in executing this method
	 */
	public boolean anySavedGames() throws IOException;

	/**
	 * This method returns the types of all saved games. The size
     * of the returned array must match the size of the array returned by
     * getOpponentNames().
	 * 
	 * @return An array containing all the types
	 */
	public byte[] getOpponentTypes();

	/**
	 * This method returns the opponent URL of the specified game
     * 
     * The argument of the call is:
     * 
     * opponentName The name of the saved game
	 * 
	 * @return The opponent's URL that is associated with this instance
	 */
	public String getOpponentURL(String opponentName);

	/**
	 * This method returns the player name of the specified game
     * 
     * The argument of the call is:
     * 
     * opponentName The name of the saved game
	 * 
	 * @return The player's name that is associated with this instance
	 */
	public String getPlayerName(String opponentName);

	/**
	 * Returns the names of all saved games
	 * 
	 * @return The opponent names
	 */
	public String[] getOpponentNames();

	/**
	 * Deletes the specified opponent from the data store and all related
     * data
     * 
     * The arguments of the call are:
     * 
     * opponentType The type of the opponent (human or computer)
     * opponentName A string identifying the opponent's name
	 * 
	 * @throws IllegalArgumentException If the specified arguments were illegal
	 * @throws IOException In case if the driver had problems in executing this method
	 */
	public void deleteGame(byte opponentType,String opponentName) throws IllegalArgumentException,IOException;

	/**
	 * Loads the specified game from the data store
     * 
     * The arguments of the call are:
     * 
     * opponentType The type of the opponent (human or computer)
     * opponentName A string identifying the opponent's name
	 * 
	 * @return The loaded game data
     * @throws IOException In case if the driver had problems in executing this method
	 */
	public Object[] loadGame(byte opponentType,String opponentName) throws IOException;

	/**
	 * Saves the information of the game into the data store
     * 
     * The arguments of the call are:
     * 
     * opponentType         The type of the opponent (human or computer)
     * opponentName         A string identifying the opponent's name
     * playerName           The name of the player
     * opponentURL          The URL (for example phone number) of the opponent
     * localChallenge       The local challenge
     * remoteChallenge      The remote challenge
     * encodedGame          The serialized game data in byte array format
	 * 
	 * @throws IOException In case if the driver had problems in executing this method
	 */
	public void saveGame(byte opponentType,String opponentName,String playerName,String opponentURL,int localChallenge,int remoteChallenge,byte[] encodedGame) throws IOException;

	/**
	 * Determines whether there are any previously received disturbances (invitations, acceptances or declinatons)
     * 
     * @return True if there are disturbances
	 */
	public boolean anyPendingDisturbances();

	/**
	 * Determines whether there are any previously received moves in the database for the specified sender
     * 
     * The arguments of the call are:
     * 
     * opponentType         The type of the opponent (human or computer)
     * opponentName         A string identifying the opponent's name
     * 
     * @return True if there are pending moves
	 */
	public boolean anyPendingMoves(byte opponentType,String opponentName);

	/**
	 * Saves the specified disturbance (i.e. invitation, acceptance or declination) to the
     * database
     * 
     * The arguments of the call are:
     * 
     * encodedDisturbance The disturbance in serialized byte array format
	 * 
	 * @throws IOException In case if the driver had problems in executing this method
	 */
	public void saveDisturbance(byte[] encodedDisturbance) throws IOException;

	/**
	 * Saves the specified move with the ID of the sender to the database
     * 
     * The arguments of the call are:
     * 
     * opponentName A string identifying the opponent's name
     * encodedMove The move in serialized byte array format
	 * 
	 * @throws IOException In case if the driver had problems in executing this method
	 */
	public void saveMove(String opponentName,byte[] encodedMove) throws IOException;

	/**
	 * Returns the latest pending disturbance from the database
	 * 
	 * @return The disturbance in serialized byte array format
     * @throws IOException In case if the driver had problems in executing this method
	 */
	public byte[] getPendingDisturbance() throws IOException;

	/**
	 * Returns the latest pending move that was sent by the specified sender
     * 
     * The arguments of the call are:
     * 
     * opponentName A string identifying the opponent's name
	 * 
	 * @return The move in serialized byte array format
     * @throws IOException In case if the driver had problems in executing this method
	 */
	public byte[] getPendingMove(String opponentName) throws IOException;

	/**
	 * Inquires the local challenge for the specified opponent from the database
     * 
     * The arguments of the call are:
     * 
     * opponentName A string identifying the opponent's name
     * 
     * @return The challenge
     */
	public int getLocalChallenge(String opponentName);

	/**
	 * Saves the specified local challenge of the specified sender to the
     * database
     * 
     * The arguments of the call are:
     * 
     * opponentName A string identifying the opponent's name
     * localChallenge       The local challenge
	 * 
	 * @throws IOException In case if the driver had problems in executing this method
	 */
	public void setLocalChallenge(String opponentName,int localChallenge) throws IOException;

	/**
	 * Returns the remote challenge for the specified sender
     * 
     * The arguments of the call are:
     * 
     * opponentName The name of the opponent
     * 
     * @return The challenge
	 */
	public int getRemoteChallenge(String opponentName);

	/**
	 * Modifies the remote challenge for the specified sender
     * 
     * The arguments of the call are:
     * 
     * opponentName A string identifying the opponent's name
     * remoteChallenge      The remote challenge
	 * 
	 * @throws IOException In case if the driver had problems in executing this method
	 */
	public void setRemoteChallenge(String opponentName,int remoteChallenge) throws IOException;

	/**
	 * Deletes all moves that were received from the specified sender
     * 
     * The arguments of the call are:
     * 
     * opponentName A string identifying the opponent's name
	 * 
	 * @throws IOException In case if the driver had problems in executing this method
	 */
	public void deletePendingMoves(String opponentName) throws IOException;

	/**
	 * Deletes all pending disturbances
	 * 
	 * @throws IOException In case if the driver had problems in executing this method
	 */
	public void deletePendingDisturbance() throws IOException;

}
