/*
 * Holds a player's progress, car upgrades, per-track best-time tables and two saved car snapshots,
 * and keeps them in record 1 of the RMS store "rally3d103". The constructor fills in defaults,
 * then reads the record field by field in exactly the order save writes it. If the read did not
 * finish, it calls save, so the store then holds whatever was read plus defaults. Each car block
 * is its position, a CarState2 record, then camera and stats fields, so any layout change on one
 * side must be mirrored on the other.
 */
package com.nokia.mid.appl.rally3d;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

final class SaveGame
{

	private String defaultName;
	int lives;
	int score;
	int coins;
	int stage;
	int track;
	private int lastTrack;
	int[] upgrades;
	int[] tuning;
	String names[][];
	int times[][];
	int time;
	private int mode;
	String playerName;
	int speed;
	int positions[];
	CarState2 cars[];
	CameraState carStates[];
	CarStats stats[];
	/**
	 * Rows are track indexes 0 to 11 and columns are ranks 0 to 3; getLapTime derives ranks above
	 * 3.
	 */
	private static int lapTimeTable[][] = 
	{
		{
			556, 599, 752, 848
		}, {
			832, 907, 1053, 1191
		}, {
			811, 888, 1011, 1198
		}, {
			957, 1065, 1249, 1401
		}, {
			581, 632, 721, 800
		}, {
			784, 869, 990, 1091
		}, {
			637, 705, 782, 892
		}, {
			714, 761, 845, 955
		}, {
			564, 631, 708, 812
		}, {
			828, 930, 1043, 1231
		}, {
			869, 962, 1093, 1187
		}, {
			1165, 1244, 1399, 1595
		}
	};

	public SaveGame(String s)
	{
		lives = 3;
		score = 0;
		stage = 1;
		track = 0;
		lastTrack = -1;
		mode = 1;
		playerName = GameStrings.labelWin;
		// The same values resetUpgrades sets: 3 for the first two slots, 4 for the other ten.
		upgrades = new int[] {
			3, 3, 4, 4, 4, 4, 4, 4, 4, 4, 
			4, 4
		};
		tuning = new int[] {
			0, 1, 1, 1
		};
		// Indexed [rank][track]: 5 ranks for each of 12 tracks.
		names = new String[5][12];
		times = new int[5][12];
		speed = 10;
		boolean loaded = false;
		defaultName = s;
		positions = new int[2];
		cars = new CarState2[2];
		carStates = new CameraState[2];
		stats = new CarStats[2];
		for(int j = 0; j < 2; j++)
		{
			positions[j] = 0;
			cars[j] = new CarState2();
			carStates[j] = new CameraState();
			stats[j] = new CarStats();
		}

		// Must follow the allocations and defaultName above, because resetNames fills names from
		// defaultName and resetUpgrades writes positions[0].
		resetNames();
		resetUpgrades();
		RecordStore recordstore = null;
		try
		{
			// A missing store throws and an empty one skips loading. Either way loaded stays false
			// and save() writes the defaults.
			if((recordstore = RecordStore.openRecordStore("rally3d103", false)).getNumRecords() > 0)
			{
				// Only record 1 is used, the same record save writes.
				byte data[] = recordstore.getRecord(1);
				java.io.DataInputStream datainputstream = new DataInputStream(new ByteArrayInputStream(data, 0, data.length));
				lives = datainputstream.readInt();
				score = datainputstream.readInt();
				stage = datainputstream.readInt();
				track = datainputstream.readInt();
				lastTrack = datainputstream.readInt();
				speed = datainputstream.readInt();
				mode = datainputstream.readInt();
				playerName = datainputstream.readUTF();
				coins = datainputstream.readInt();
				time = datainputstream.readInt();

				int i;
				for(i = 0; i < 12; i++)
				{
					upgrades[i] = datainputstream.readInt();
				}

				for(i = 0; i < 4; i++)
				{
					tuning[i] = datainputstream.readInt();
				}

				// Track-major, with a name and a time per rank, 60 pairs in the same order save
				// writes them.
				for(int trackIndex = 0; trackIndex < 12; trackIndex++)
				{
					for(int rank = 0; rank < 5; rank++)
					{
						names[rank][trackIndex] = datainputstream.readUTF();
						times[rank][trackIndex] = datainputstream.readInt();
					}

				}

				for(int carIndex = 0; carIndex < 2; carIndex++)
				{
					positions[carIndex] = datainputstream.readInt();
					// read swallows its own errors and rolls back, and the camera and stats reads
					// below swallow theirs. A record that ends inside the car blocks therefore
					// still sets loaded, and the unread fields keep their defaults.
					cars[carIndex].read(datainputstream);
					CameraState carState = carStates[carIndex];
					try
					{
						carState.segment = datainputstream.readInt();
						carState.heading = datainputstream.readFloat();
						carState.position.values[0] = datainputstream.readFloat();
						carState.position.values[1] = datainputstream.readFloat();
						carState.position.values[2] = datainputstream.readFloat();
					}
					catch(java.lang.Exception exception) { }
					CarStats carStats = stats[carIndex];
					try
					{
						carStats.mode = datainputstream.readInt();
						carStats.trackSlot = datainputstream.readInt();
						carStats.raceTime = datainputstream.readInt();
						carStats.difficulty = datainputstream.readInt();
						carStats.checkpoint = datainputstream.readInt();
					}
					catch(java.lang.Exception exception) { }
				}

				loaded = true;
			}
			recordstore.closeRecordStore();
		}
		catch(java.lang.Exception exception)
		{
			System.out.println("ReadException... " + exception);
			try { if(recordstore != null) recordstore.closeRecordStore(); } catch(java.lang.Exception exception2) { }
		}
		// Also runs after a read that failed partway; save then stores the values read so far plus
		// defaults for the rest.
		if(!loaded)
			save();
	}

	final void save()
	{
		RecordStore recordstore = null;
		try
		{
			recordstore = RecordStore.openRecordStore("rally3d103", true);
			// 8192 is only the starting capacity; the buffer grows as needed.
			java.io.ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream(8192);
			DataOutputStream dataoutputstream;
			(dataoutputstream = new DataOutputStream(bytearrayoutputstream)).writeInt(lives);
			dataoutputstream.writeInt(score);
			dataoutputstream.writeInt(stage);
			dataoutputstream.writeInt(track);
			dataoutputstream.writeInt(lastTrack);
			dataoutputstream.writeInt(speed);
			dataoutputstream.writeInt(mode);
			dataoutputstream.writeUTF(playerName);
			dataoutputstream.writeInt(coins);
			dataoutputstream.writeInt(time);
			int i;
			for(i = 0; i < 12; i++)
				dataoutputstream.writeInt(upgrades[i]);

			for(i = 0; i < 4; i++)
				dataoutputstream.writeInt(tuning[i]);

			for(int trackIndex = 0; trackIndex < 12; trackIndex++)
			{
				for(int rank = 0; rank < 5; rank++)
				{
					// Every name must be non-null, because writeUTF throws on null and the outer
					// catch then abandons the whole save.
					dataoutputstream.writeUTF(names[rank][trackIndex]);
					dataoutputstream.writeInt(times[rank][trackIndex]);
				}

			}

			for(int carIndex = 0; carIndex < 2; carIndex++)
			{
				dataoutputstream.writeInt(positions[carIndex]);
				cars[carIndex].write(dataoutputstream);
				CameraState carState = carStates[carIndex];
				try
				{
					dataoutputstream.writeInt(carState.segment);
					dataoutputstream.writeFloat(carState.heading);
					dataoutputstream.writeFloat(carState.position.values[0]);
					dataoutputstream.writeFloat(carState.position.values[1]);
					dataoutputstream.writeFloat(carState.position.values[2]);
				}
				catch(java.lang.Exception exception) { }
				CarStats carStats = stats[carIndex];
				try
				{
					dataoutputstream.writeInt(carStats.mode);
					dataoutputstream.writeInt(carStats.trackSlot);
					dataoutputstream.writeInt(carStats.raceTime);
					dataoutputstream.writeInt(carStats.difficulty);
					dataoutputstream.writeInt(carStats.checkpoint);
				}
				catch(java.lang.Exception exception) { }
			}

			dataoutputstream.flush();
			dataoutputstream.close();
			byte data[] = bytearrayoutputstream.toByteArray();
			try
			{
				// setRecord fails when the store has no record 1 yet; addRecord then creates it,
				// and the first record added to a fresh store gets ID 1.
				recordstore.setRecord(1, data, 0, data.length);
			}
			catch(java.lang.Exception exception)
			{
				recordstore.addRecord(data, 0, data.length);
			}
			recordstore.closeRecordStore();
		}
		catch(java.lang.Exception exception1)
		{
			System.out.println("WriteException... " + exception1);
			try { if(recordstore != null) recordstore.closeRecordStore(); } catch(java.lang.Exception exception2) { }
		}
	}

	final boolean needsUpgrade()
	{
		// True when any slot is below its resetUpgrades level: under 3 for slots 0 and 1, under 4
		// for the rest. After clampUpgrades it returns true, since slots 2 to 11 drop to 3.
		for(int i = 0; i < 12; i++)
			if((i < 2 && upgrades[i] < 3) || (i >= 2 && upgrades[i] < 4))
				return true;

		return false;
	}

	final void resetUpgrades()
	{
		for(int i = 0; i < 12; i++)
			if(i < 2)
				upgrades[i] = 3;
			else
				upgrades[i] = 4;

		// Only j == 0 takes the first branch, so tuning becomes 0, 1, 1, 1.
		for(int j = 0; j < 4; j++)
			if(j < 1)
				tuning[0] = 0;
			else
				tuning[j] = 1;

		// Only the first car's position is reset.
		positions[0] = 0;
	}

	final void resetNames()
	{
		for(int i = 0; i < 12; i++)
		{
			for(int j = 0; j < 5; j++)
			{
				names[j][i] = defaultName;
				// Every rank starts with defaultName and a time from getLapTime.
				times[j][i] = getLapTime(i, j);
			}

		}

	}

	static int getLapTime(int i, int j)
	{
		int k = 0;
		// Ranks past 3 reuse column 3 and add 100 per extra rank: track 0, rank 4 gives 848 + 100
		// = 948, while rank 2 gives 752.
		if(j > 3)
		{
			k = (j - 3) * 100;
			j = 3;
		}
		return lapTimeTable[i][j] + k;
	}

	final void clampUpgrades()
	{
		// Caps every slot at 3 and zeroes all tuning, which puts them below the resetUpgrades
		// levels.
		for(int i = 0; i < 12; i++)
			if(upgrades[i] > 3)
				upgrades[i] = 3;

		for(int j = 0; j < 4; j++)
			tuning[j] = 0;

	}
}
