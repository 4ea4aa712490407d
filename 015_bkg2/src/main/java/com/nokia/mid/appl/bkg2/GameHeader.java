/*
 * Holds the description of one saved game: opponent type, player and opponent names, an opponent
 * URL, two challenge values, a game data record id and a pending message id. Empty strings are
 * stored as null, and the string getters turn null back into an empty string, so a header never
 * hands null to its caller.
 */
package com.nokia.mid.appl.bkg2;

///////////////////////////////////////////////////////////////////////////////
// Class:		GameHeader
//	Package:		com.nokia.mid.appl.bkg2
//
// 	Describes a saved game.
///////////////////////////////////////////////////////////////////////////////

class GameHeader
{
	// Attributes.
	private byte	opponentType;
	private String	playerName;
	private String	opponentName;
	private String	opponentURL;
	private int	localChallenge;
	private int	remoteChallenge;
	private int	gameDataRecordId;
	private int	pendingMessageId;

	public
	GameHeader(
		byte	OpponentType,
		String	PlayerName,
		String	OpponentName,
		String	OpponentURL,
		int	LocalChallenge,
		int	RemoteChallenge,
		int	GameDataRecordId,
		int	PendingMessageId )
	{
		opponentType = OpponentType;
		// A name given as "" is stored as null here, so getPlayerName returns "" whether it was
		// given as "" or as null.
		playerName = ( "".equals( PlayerName ) ) ? null : PlayerName;
		opponentName = ( "".equals( OpponentName ) ) ? null : OpponentName;
		opponentURL = ( "".equals( OpponentURL ) ) ? null : OpponentURL;
		localChallenge = LocalChallenge;
		remoteChallenge = RemoteChallenge;
		gameDataRecordId = GameDataRecordId;
		pendingMessageId = PendingMessageId;
	}

	public void
	updateLocalChallenge(
		int	LocalChallenge )
	{
		localChallenge = LocalChallenge;
	}

	public void
	updateRemoteChallenge(
		int	RemoteChallenge )
	{
		remoteChallenge = RemoteChallenge;
	}

	public byte
	getOpponentType()
	{
		return( opponentType );
	}

	public String
	getPlayerName()
	{
		// Returning "" rather than null lets IndexRecord.toByteArray pass the value straight to
		// writeUTF, which cannot write null.
		return( ( playerName == null ) ? "" : playerName );
	}

	public String
	getOpponentName()
	{
		return( ( opponentName == null ) ? "" : opponentName );
	}

	public String
	getOpponentURL()
	{
		return( ( opponentURL == null ) ? "" : opponentURL );
	}

	public int
	getLocalChallenge()
	{
		return( localChallenge );
	}

	public int
	getRemoteChallenge()
	{
		return( remoteChallenge );
	}

	public int
	getGameDataRecordId()
	{
		return( gameDataRecordId );
	}

	public int
	getPendingMessageId()
	{
		return( pendingMessageId );
	}

	public void
	updatePendingMessageId(
		int	PendingMessageId )
	{
		pendingMessageId = PendingMessageId;
	}
}
