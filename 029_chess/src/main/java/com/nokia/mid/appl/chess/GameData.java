/*
 * Holds static state shared by all screens: statistics counters, options, the last loaded saved
 * entry, images, the MIDlet and game objects. Its helpers move data between these fields and RMS
 * record stores: a game record is raw bytes followed by GameCanvas.elapsedTime and
 * PuzzleLoader.puzzleIndex, statistics are eight ints in record 1 of "sstatistics", and an entry
 * store such as "sms" holds UTF strings followed by pendingData. Most helpers catch every
 * exception and close the store through closeStore, so callers see failure only as default or
 * partial results.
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

/**
 *
 * The main GameData class.
 * Shared static game data, images and record store helpers.
 */
public class GameData
{
	public static final int encodedCodeA[] = {55, 50, 55, 54, 56, 55};
	public static final int encodedCodeB[] = {57, 50, 53, 50, 55, 52};
	public static final int encodedCodeC[] = {51, 50, 50, 57, 51, 49};
	/**Statistics*/		
	public static int gamesPlayed;
	public static int wins;
	public static int losses;
	public static int draws;
	public static int longestStreak;	
	public static int currentStreak;
	public static int checkmates;
	public static int resignations;	
	/**Size of the board*/
	public static int boardSize = 8;

	/**Miscellaneous*/	
	public static boolean soundEnabled = false;
	public static boolean hintsEnabled = false;
	public static boolean vibrationEnabled = false;
	/**
	 * Trailing bytes of an entry record: saveEntry writes all of it after the strings, and
	 * loadEntry refills it with exactly 68 bytes.
	 */
	public static byte[] pendingData;
	/**
	 * Filled by loadEntries in enumeration order, parallel to the labels it returns; only the
	 * "sms" store sets their elements, and other stores leave every slot null.
	 */
	public static String[] phoneNumbers;
	public static String[] recordKeys;
	public static String currentStore;
	public static String selectedDevice;
	public static String lastText;
	public static String pendingName;
	
	public static String playerName;
	public static String btAddress;
	public static int gameMode;
	/**SMS configs.*/	
	public static String smsKey;
	public static String smsName;
	public static String smsNumber;

	public static String storeType;
	public static int selectedIndex;
	public static String[] pendingMessages;
		
	/**GUI components*/
	public static Image[] pieceImages = new Image[18];
	public static Image boardImage;
	public static Image cursorImage;
	public static Image selectedImage;
	public static Image possibleImage;
	public static Image menuBackImage;
	
	/**Main MIDlet class*/
	public static ChessMIDlet midlet;
	public static ChessGame gameBoard;
	
	public static NetworkThread engine;
	public static NetworkThread game;
	
	public static boolean gameOver;
	public static boolean isOnline;


	/**
	 * Loads every image from the JAR root. Pawns, kings and queens each take a white slot then a
	 * black slot, while rooks, bishops and knights take four slots each: white left, white right,
	 * black left, black right. Any failure is swallowed, so the failing image and all later ones
	 * stay null.
	 */
	public static void loadImages()
	{
		try
		{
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
			
			menuBackImage = Image.createImage("/menuback.png");
		}
		catch (Exception e)
		{
		}

	}
	
	/**
	 * Opens without creating. A missing store gives false, and an existing empty store is deleted
	 * and also gives false, so this call removes empty stores as a side effect. A store with
	 * records gives true, as does any other record store error.
	 */
	public static boolean storeHasRecords(String storeName)
	{
		try
		{
			RecordStore store = RecordStore.openRecordStore(storeName, false);

			if (store.getNumRecords() == 0)
			{
				store.closeRecordStore();
				RecordStore.deleteRecordStore(storeName);
				return false;
			}
			
			// Clean up.
			store.closeRecordStore();
		}
		catch (RecordStoreNotFoundException e)
		{
			return false;
		}
		catch (RecordStoreException e)
		{
		}
		
		return true;
	}
	
	public static void deleteStore(String storeName)
	{
		try 
		{
			RecordStore.deleteRecordStore(storeName);
		}
		catch (RecordStoreException e) 
		{
			e.printStackTrace();
		}
	}
	
	/** Update a game record.
	 * 
	 */
	public static void updateRecord(byte[] data, int id, String storeName)
	{
		RecordStore store = null;
		try
		{			
			store = RecordStore.openRecordStore(storeName, true);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);

			for (int i = 0; i < data.length; i++)
				dos.writeByte(data[i]);
			
			// Taken from static fields of other classes, so they must hold the current game's
			// values when this runs.
			dos.writeLong(GameCanvas.elapsedTime);
			// writeByte keeps only the low eight bits and readRecord reads a signed byte, so only
			// indexes from -128 to 127 come back unchanged; 200, for example, returns as -56.
			dos.writeByte(PuzzleLoader.puzzleIndex);
			dos.flush();

			byte[] dataArray = baos.toByteArray();
			
			store.setRecord(id, dataArray, 0, dataArray.length);
			baos.reset();
			baos.close();
			dos.close();
			store.closeRecordStore();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			closeStore(store);
		}
	}
	
	/** Append a game record.
	 * 
	 */
	public static void appendRecord(byte[] data, String storeName)
	{
		RecordStore store = null;
		try
		{			
			store = RecordStore.openRecordStore(storeName, true);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);

			for (int i = 0; i < data.length; i++)
				dos.writeByte(data[i]);
			
			dos.writeLong(GameCanvas.elapsedTime);
			dos.writeByte(PuzzleLoader.puzzleIndex);
			dos.flush();

			byte[] dataArray = baos.toByteArray();
			
			store.addRecord(dataArray, 0, dataArray.length);
			baos.reset();
			baos.close();
			dos.close();
			store.closeRecordStore();
		}
		catch (Exception e)
		{
			closeStore(store);
			e.printStackTrace();
		}
	}
	
	/** Read a game record.
	 * 
	 */
	public static byte[] readRecord(String storeName, int id)
	{
		byte[] data = new byte[0];
		RecordStore store = null;
		
		try
		{						
			store = RecordStore.openRecordStore(storeName, true);
			byte[] buffer = new byte[200];
			
			ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
			DataInputStream dis = new DataInputStream(bais);
			
			store.getRecord(id, buffer, 0);
			data = new byte[200];
			
			for (int i = 0; i < 100; i++)
				data[i] = dis.readByte();
			
			GameCanvas.elapsedTime = dis.readLong();
			PuzzleLoader.puzzleIndex = dis.readByte();
			
			bais.close();
			dis.close();
			store.closeRecordStore();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			closeStore(store);
		}
		
		return data;
	}
	
	/** Resets scores. 
	 * 
	 */
	public static void resetStatistics()
	{
		gamesPlayed = 0;
		wins = 0;
		losses = 0;
		draws = 0;
		longestStreak = 0;
		currentStreak = 0;
		checkmates = 0;
		resignations = 0;
		
		saveStatistics();
	}
	
	/** Loads statistics from statistics record store. 
	 * 
	 */
	public static void loadStatistics()
	{
		RecordStore store = null;
		try
		{
			store = RecordStore.openRecordStore("sstatistics", true);
			
			byte[] buffer = new byte[40];
			
			ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
			DataInputStream dis = new DataInputStream(bais);
			
			store.getRecord(1, buffer, 0);
			
			gamesPlayed = dis.readInt();
			wins = dis.readInt();
			losses = dis.readInt();
			draws = dis.readInt();
			longestStreak = dis.readInt();
			currentStreak = dis.readInt();
			checkmates = dis.readInt();
			resignations = dis.readInt();
			
			bais.close();
			dis.close();
			store.closeRecordStore();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			closeStore(store);
		}
	}
	
	/** Saves statistics. 
	 * 
	 */
	public static void saveStatistics()
	{
		RecordStore store = null;
		try
		{
			store = RecordStore.openRecordStore("sstatistics", true);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			
			dos.writeInt(gamesPlayed);
			dos.writeInt(wins);
			dos.writeInt(losses);
			dos.writeInt(draws);
			dos.writeInt(longestStreak);
			dos.writeInt(currentStreak);
			dos.writeInt(checkmates);
			dos.writeInt(resignations);
			
			dos.flush();
			byte[] data = baos.toByteArray();
			if (store.getNumRecords() > 0)
				store.setRecord(1, data, 0, data.length);
			else
				store.addRecord(data, 0, data.length);
			
			baos.reset();
			
			baos.close();
			dos.close();
			store.closeRecordStore();
		}
		catch (Exception e)
		{
			closeStore(store);
			e.printStackTrace();
		}
	}
	
	/**Save a record mode entry
	 * @param type The entry type
	 */
	public static void saveEntry(String type)
	{
		String[] arr = loadEntries(type);
		
		if ((arr != null) || (arr.length != 0))
		{
			for (int i = 0; i < arr.length; i++)
			{
				// These checks compare references with ==, so they match when the caller passes
				// the literals "sms" or "bt" themselves. Positions given to deleteEntry are
				// 1-based, hence i+1.
				if (type == "sms")
				{
					if (arr[i].compareTo(smsName + "(" + smsNumber + ")") == 0)
					{
						// Already exists - let's replce by deleting and re-adding.
						deleteEntry(type, i+1);
					}
				}
				
				if (type == "bt")
				{
					if (arr[i].compareTo(btAddress) == 0)
					{
						// Already exists - let's replace by deleting and re-adding.
						deleteEntry(type, i+1);
					}
					
					// After the duplicate check the bt list is reloaded, and entries are deleted
					// and the list reloaded again while it still holds six or more.
					arr = loadEntries("bt");
					
					if(arr!=null)
					{
						while (arr.length >= 6)
						{
							deleteEntry("bt", i+1);
		
							i++;
							arr = loadEntries("bt");
						}
					}
				}
			}
		}
		
		RecordStore store = null;
		try
		{
			store = RecordStore.openRecordStore(type, true);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			
			if (type == "sms")
			{
				dos.writeUTF(smsKey);
				dos.writeUTF(smsName);
				dos.writeUTF(smsNumber);

				dos.write(pendingData, 0, pendingData.length);
			}
			else
			{
				dos.writeUTF(playerName);
				dos.writeUTF(btAddress);
				
				dos.write(pendingData, 0, pendingData.length);
			}
			
			dos.flush();
			
			
			byte[] data = baos.toByteArray();
			store.addRecord(data, 0, data.length);
			
			baos.reset();			
			baos.close();
			dos.close();
			store.closeRecordStore();

		} 
		catch (Exception e) 
		{
			closeStore(store);
		}		
	}
	
	/**Load a record mode entry
	 * @param storeName The store to load
	 */
	public static void loadEntry(String storeName, int position)
	{
		RecordStore store = null;
		try
		{
			store = RecordStore.openRecordStore(storeName, true);
						
			byte[] buffer = new byte[160];
			
			ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
			DataInputStream dis = new DataInputStream(bais);
			
			RecordEnumeration re = store.enumerateRecords(null, null, false);
				
			ByteArrayInputStream bais2 = new ByteArrayInputStream(re.nextRecord());
		
			for (int i = 0; i < position; i++)
			{
				bais2 = new ByteArrayInputStream(re.nextRecord());
			}
			
			DataInputStream dis2 = new DataInputStream(bais2);

			
			if (storeName.compareTo("sms") == 0)
			{
				
				smsKey = dis2.readUTF();
				smsName = dis2.readUTF();
				smsNumber = dis2.readUTF();

				pendingData = new byte[68];
				
				for (int i = 0; i < 68; i++)
				{
					pendingData[i] = dis2.readByte();
				}
				
			}
			else
			{
				playerName = dis2.readUTF();
				btAddress = dis2.readUTF();

				pendingData = new byte[68];
				
				for (int i = 0; i < pendingData.length; i++)
				{
					pendingData[i] = dis2.readByte();
				}				
			}
			
			bais2.close();
			dis2.close(); 

			bais.close();
			dis.close(); 

			store.closeRecordStore();
		}
		catch (Exception e)
		{
			closeStore(store);
		}
	}
	
	/**
	 * Returns one label per record in enumeration order: "name(phone)" for the "sms" store, with
	 * keys and phones stored in the parallel recordKeys and phoneNumbers, or the second UTF
	 * string, btAddress in saveEntry's layout, for other stores. A missing store is created, so it
	 * yields an empty array; a read failure leaves null slots from that record on.
	 */
	public static String[] loadEntries(String storeName)
	{
		String[] arr = new String[0];
		RecordStore store = null;
		try
		{
			store = RecordStore.openRecordStore(storeName, true);
			
			byte[] buffer = new byte[160];
			
			ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
			DataInputStream dis = new DataInputStream(bais);
			
			int count = store.getNumRecords();
			
			arr = new String[count];
			phoneNumbers = new String[count];
			recordKeys = new String[count];
			
			int i = 0;
			String entry = "";
			
			RecordEnumeration re = store.enumerateRecords(null, null, false);

			while (re.hasNextElement()) 
			{
				ByteArrayInputStream bais2 = new ByteArrayInputStream(re.nextRecord());
				DataInputStream dis2 = new DataInputStream(bais2);
				
				if (storeName.compareTo("sms") == 0)
				{
					String key = dis2.readUTF();
					recordKeys[i] = key;
					
					String name = dis2.readUTF();
					String phone = dis2.readUTF();
					
					phoneNumbers[i] = phone;
					entry = name + "(" + phone + ")";
				}
				else
				{
					dis2.readUTF();
					entry = dis2.readUTF();
				}
				
				arr[i] = entry;
				i++;
				
				bais2.close();
				dis2.close(); 			
			}

			bais.close();
			dis.close(); 
				
			store.closeRecordStore();
		}
		catch (Exception e)
		{
			closeStore(store);
		}
		
		return arr;
	}
	
	
	/**Delete a saved entry
	 * @param type The entry type
	 * @param position The entry position within the store
	 */
	public static void deleteEntry(String type, int position)
	{
		RecordStore store = null;
		try
		{
			store = RecordStore.openRecordStore(type, true);
			RecordEnumeration re = store.enumerateRecords(null, null, false);
			
			int aIndex = 0;
			
			for(int i=0; i<position; i++)
			{
				aIndex = re.nextRecordId();
			}
			
			store.deleteRecord(aIndex);
			
			store.closeRecordStore();
		} 
		catch (InvalidRecordIDException e)
		{
			closeStore(store);
			
		}
		catch (Exception e) 
		{		
		}
	}
	
	
	/**Read the flag byte of a saved entry
	 * @param type The entry type
	 * @param position The entry position within the store
	 */
	public static int readFlag(String type, int position)
	{
		int returnVal = 0;
		RecordStore store = null;
		try
		{
			store = RecordStore.openRecordStore(type, true);
			
			byte[] buffer = new byte[160];
			
			ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
			DataInputStream dis = new DataInputStream(bais);

			RecordEnumeration re = store.enumerateRecords(null, null, false);

			ByteArrayInputStream bais2 = new ByteArrayInputStream(re.nextRecord());
		
			for (int i = 0; i < position; i++)
			{
				bais2 = new ByteArrayInputStream(re.nextRecord());
			}
			
			DataInputStream dis2 = new DataInputStream(bais2);
						
			String key = dis2.readUTF();
			String name = dis2.readUTF();
			String phone = dis2.readUTF();
			byte flag = dis2.readByte();
	
			returnVal = flag;
			
			bais2.close();
			dis2.close(); 

			bais.close();
			dis.close();
			
			store.closeRecordStore();
		}
		catch (Exception e)
		{
			closeStore(store);
		}
		
		return returnVal;
	}

	/**
	 * Used on error paths; skips null because the open may have failed, and swallows close errors
	 * so the caller's catch block finishes.
	 */
	private static void closeStore(RecordStore store)
	{
		if (store != null)
		{
			try
			{
				store.closeRecordStore();
			}
			catch (RecordStoreException e)
			{
			}
		}
	}
}
