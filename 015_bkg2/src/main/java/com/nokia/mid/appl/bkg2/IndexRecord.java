/*
 * Keeps the contents of the application's index in memory and converts it to and from a byte
 * array. The layout is an int settings record id, then a one-byte count followed by that many int
 * disturbance ids, then a one-byte count followed by that many game headers, each written as a
 * byte, three UTF strings and four ints; the byte-array constructor reads exactly what toByteArray
 * writes. Both arrays are replaced by resized copies on every add or remove. Headers are found by
 * opponent type, and also by name for type 1.
 */
package com.nokia.mid.appl.bkg2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

///////////////////////////////////////////////////////////////////////////////
// Class:		IndexRecord
//	Package:		com.nokia.mid.appl.bkg2
//
// 	Holds the settings record id, the disturbance queue and the saved game headers.
///////////////////////////////////////////////////////////////////////////////

class IndexRecord
{
	private int settingsRecordId;

	private int[] disturbanceQueue;

	private GameHeader[] gameHeaders;

	public
	IndexRecord()
	{
		// -1 means no settings record id has been set yet; both lists start empty.
		settingsRecordId = -1;

		disturbanceQueue = new int[ 0 ];
		gameHeaders = new GameHeader[ 0 ];
	}

	public
	IndexRecord(
		byte[]	IndexData )
		throws
			IOException
	{
		ByteArrayInputStream bais;
		bais = new ByteArrayInputStream( IndexData );

		DataInputStream dis;
		dis = new DataInputStream( bais );

		settingsRecordId = dis.readInt();

		int numberOfQueuedDisturbances;
		// Counts are single bytes read with readByte, which is signed, so only counts from 0 to
		// 127 read back as written.
		numberOfQueuedDisturbances = dis.readByte();

		disturbanceQueue = new int[ numberOfQueuedDisturbances ];

		int disturbanceNo;

		for( disturbanceNo = 0; disturbanceNo < numberOfQueuedDisturbances; ++disturbanceNo )
		{
			disturbanceQueue[ disturbanceNo ] = dis.readInt();
		}

		int numberOfGames;
		numberOfGames = dis.readByte();

		gameHeaders = new GameHeader[ numberOfGames ];

		int gameNo;

		for( gameNo = 0; gameNo < numberOfGames; ++gameNo )
		{
			GameHeader gameHeader;

			// Java evaluates arguments left to right, so the fields are read in the same order
			// that toByteArray writes them.
			gameHeader = new GameHeader(

				dis.readByte(),
				dis.readUTF(),
				dis.readUTF(),
				dis.readUTF(),
				dis.readInt(),
				dis.readInt(),
				dis.readInt(),
				dis.readInt() );

			gameHeaders[ gameNo ] = gameHeader;
		}
	}

	public void
	setSettingsRecordId(
		int	SettingsRecordId )
	{
		settingsRecordId = SettingsRecordId;
	}

	public int
	getSettingsRecordId()
	{
		return( settingsRecordId );
	}

	/**
	 * Appends without checking for an existing header with the same type or name, so duplicates
	 * can exist, and getGameHeaderIndex then finds only the first.
	 */
	public void
	addGameHeader(
		GameHeader	GameHeader )
	{
		GameHeader[] newGameHeaders;
		newGameHeaders = new GameHeader[ gameHeaders.length + 1 ];

		System.arraycopy( gameHeaders, 0, newGameHeaders, 0, gameHeaders.length );

		newGameHeaders[ newGameHeaders.length - 1 ] = GameHeader;
		gameHeaders = newGameHeaders;
	}

	public void
	addDisturbanceID(
		int	DisturbanceID )
	{
		int[] newDisturbanceQueue;
		newDisturbanceQueue = new int[ disturbanceQueue.length + 1 ];

		System.arraycopy( disturbanceQueue, 0, newDisturbanceQueue, 0, disturbanceQueue.length );
		newDisturbanceQueue[ newDisturbanceQueue.length - 1 ] = DisturbanceID;
		disturbanceQueue = newDisturbanceQueue;
	}

	/**
	 * Drops the oldest id at index 0, so the queue is first in, first out. It needs at least one
	 * entry, because an empty queue makes new int[-1] throw NegativeArraySizeException.
	 */
	public void
	removeDisturbanceID()
	{
		int[] newDisturbanceQueue;
		newDisturbanceQueue = new int[ disturbanceQueue.length - 1 ];

		System.arraycopy( disturbanceQueue, 1, newDisturbanceQueue, 0, disturbanceQueue.length - 1 );
		disturbanceQueue = newDisturbanceQueue;
	}

	/**
	 * Returns the internal array, not a copy; later adds and removes swap in a new array and do
	 * not change one already returned.
	 */
	public GameHeader[]
	getGameHeaders()
	{
		return( gameHeaders );
	}

	public GameHeader
	getGameHeader(
		byte	OpponentType,
		String	OpponentName )
	{
		GameHeader gameHeader;
		gameHeader = null;

		int gameHeaderIndex;
		gameHeaderIndex = getGameHeaderIndex( OpponentType, OpponentName );

		if( gameHeaderIndex > -1 )
		{
			gameHeader = gameHeaders[ gameHeaderIndex ];
		}

		return( gameHeader );
	}

	/**
	 * Copies every header except the first match into an array one shorter: removing index 1 from
	 * [A, B, C] gives [A, C]. With no match the array is left unchanged.
	 */
	public void
	removeGameHeader(
		byte	OpponentType,
		String	OpponentName )
	{
		int gameHeaderIndex;
		gameHeaderIndex = getGameHeaderIndex( OpponentType, OpponentName );

		if( gameHeaderIndex > -1 )
		{
			int gameHeaderIndexNew;
			gameHeaderIndexNew = 0;

			GameHeader[] newGameHeaders;
			newGameHeaders = new GameHeader[ gameHeaders.length - 1 ];

			int gameNo;

			for( gameNo = 0; gameNo < gameHeaders.length; ++gameNo )
			{
				if( gameNo != gameHeaderIndex )
				{
					newGameHeaders[ gameHeaderIndexNew ] = gameHeaders[ gameNo ];
					++gameHeaderIndexNew;
				}
			}

			gameHeaders = newGameHeaders;
		}
	}

	public boolean
	anySavedGames()
	{
		return( ( gameHeaders.length > 0 ) ? true : false );
	}

	public byte[]
	toByteArray()
	{
		byte[] indexData;

		// Create the output stream.
		ByteArrayOutputStream baos;
		baos = new ByteArrayOutputStream();
		DataOutputStream dos;
		dos = new DataOutputStream( baos );

		try
		{
			dos.writeInt( settingsRecordId );

			dos.writeByte( disturbanceQueue.length );

			int disturbanceNo;

			for( disturbanceNo = 0; disturbanceNo < disturbanceQueue.length; ++disturbanceNo )
			{
				dos.writeInt( disturbanceQueue[ disturbanceNo ] );
			}

			dos.writeByte( gameHeaders.length );

			int gameNo;

			for( gameNo = 0; gameNo < gameHeaders.length; ++gameNo )
			{
				dos.writeByte( gameHeaders[ gameNo ].getOpponentType() );
				dos.writeUTF( gameHeaders[ gameNo ].getPlayerName() );
				dos.writeUTF( gameHeaders[ gameNo ].getOpponentName() );
				dos.writeUTF( gameHeaders[ gameNo ].getOpponentURL() );
				dos.writeInt( gameHeaders[ gameNo ].getLocalChallenge() );
				dos.writeInt( gameHeaders[ gameNo ].getRemoteChallenge() );
				dos.writeInt( gameHeaders[ gameNo ].getGameDataRecordId() );
				dos.writeInt( gameHeaders[ gameNo ].getPendingMessageId() );
			}

			// The stream is flushed before toByteArray so that all written bytes are in the
			// buffer; an IOException makes the method return null.
			dos.flush();
			dos.close();
			baos.flush();
			baos.close();

			indexData = baos.toByteArray();
		}
		catch( IOException e )
		{
			indexData = null;
		}

		return( indexData );
	}

	public int[]
	getDisturbanceQueue()
	{
		return( disturbanceQueue );
	}

	private int
	getGameHeaderIndex(
		byte	OpponentType,
		String	OpponentName )
	{
		int	gameHeaderIndex;
		gameHeaderIndex = -1;

		int gameHeaderNo;

		for( gameHeaderNo = 0; gameHeaderNo < gameHeaders.length; ++gameHeaderNo )
		{
			// The first header with the wanted type wins, except that type 1 also needs an equal
			// opponent name. For type 1, OpponentName must be non-null, and "" matches a header
			// saved with an empty name because getOpponentName returns "" for null.
			if( OpponentType == gameHeaders[ gameHeaderNo ].getOpponentType() )
			{
				// Opponent type 1 is also matched by opponent name.
				if( OpponentType == 1 )
				{
					if( OpponentName.equals( gameHeaders[ gameHeaderNo ].getOpponentName(  ) ) )
					{
						gameHeaderIndex = gameHeaderNo;

						break;
					}
				}
				else
				{
					gameHeaderIndex = gameHeaderNo;

					break;
				}
			}
		}

		return( gameHeaderIndex );
	}
}
