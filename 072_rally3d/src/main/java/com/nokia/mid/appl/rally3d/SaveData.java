/*
 * Keeps the player's progress, part and slot levels, a 5 by 12 best-time table and two slots of
 * points, driver state, pose and tuning. The constructor fills defaults, then overwrites them from
 * record 1 of the record store "rally3d103". When nothing was read, it writes those values
 * straight back to create the record. save serialises every field in the exact order the
 * constructor reads it, so both sequences must change together.
 */
package com.nokia.mid.appl.rally3d;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

class SaveData {

	int lives;
	int selectedCar;
	int cupIndex;
	int raceIndex;
	int money;
	int bestLap;
	int difficulty;
	String playerName;
	int score;
	int credits;
	/**
	 * These start values match what resetDefaults assigns.
	 */
	int partLevels[] = { 3, 3, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4 };
	int slotLevels[] = { 0, 1, 1, 1 };
	String driverNames[][];
	int driverTimes[][];
	int points[];
	CarState2 drivers[];
	Pose poses[];
	StateRecord tunings[];
	String defaultName;
	/**
	 * Rows are indexed by race (12), columns by rank (4); getStageTime reads them.
	 */
	static final int raceTimes2[][] = {
			{ 556, 599, 752, 848 },
			{ 832, 907, 1053, 1191 },
			{ 811, 888, 1011, 1198 },
			{ 957, 1065, 1249, 1401 },
			{ 581, 632, 721, 800 },
			{ 784, 869, 990, 1091 },
			{ 637, 705, 782, 892 },
			{ 714, 761, 845, 955 },
			{ 564, 631, 708, 812 },
			{ 828, 930, 1043, 1231 },
			{ 869, 962, 1093, 1187 },
			{ 1165, 1244, 1399, 1595 } };

	/**
	 * Ranks past 3 reuse column 3 plus 100 per extra step: race 0, rank 4 gives 848 + 100 = 948.
	 * initTimes asks for ranks 0 to 4, so the fifth rank always takes this path.
	 */
	int getStageTime(int i, int j) {
		int k = 0;
		if (j > 3) {
			k = (j - 3) * 100;
			j = 3;
		}
		return raceTimes2[i][j] + k;
	}

	public SaveData(String defaultname) {
		lives = 3;
		selectedCar = 0;
		cupIndex = 1;
		raceIndex = 0;
		money = 10;
		bestLap = -1;
		difficulty = 1;
		playerName = Strings.defaultPlayerName;
		// Indexed [rank][race], matching how initTimes, the loader and save walk them.
		driverNames = new String[5][12];
		driverTimes = new int[5][12];
		DataInputStream datainputstream = null;
		RecordStore recordstore = null;
		boolean flag = false;
		defaultName = defaultname;
		points = new int[2];
		drivers = new CarState2[2];
		poses = new Pose[2];
		tunings = new StateRecord[2];
		for (int i = 0; i < 2; i++) {
			points[i] = 0;
			drivers[i] = new CarState2();
			poses[i] = new Pose();
			tunings[i] = new StateRecord();
		}
		// Defaults are set before loading, so if a read fails partway, fields not yet read keep
		// these values.
		initTimes();
		resetDefaults();
		try {
			// With createIfNecessary false, a missing store throws; the catch leaves flag false,
			// and save then creates it.
			recordstore = RecordStore.openRecordStore("rally3d103", false);
			if (recordstore.getNumRecords() > 0) {
				byte abyte0[] = null;
				// Record IDs start at 1 in a record store, so this is the first record added.
				int k = 1;
				abyte0 = recordstore.getRecord(k);
				datainputstream = new DataInputStream(
						new ByteArrayInputStream(abyte0, 0, abyte0.length));
				lives = datainputstream.readInt();
				selectedCar = datainputstream.readInt();
				cupIndex = datainputstream.readInt();
				raceIndex = datainputstream.readInt();
				bestLap = datainputstream.readInt();
				money = datainputstream.readInt();
				difficulty = datainputstream.readInt();
				playerName = datainputstream.readUTF();
				score = datainputstream.readInt();
				credits = datainputstream.readInt();
				for (int l = 0; l < 12; l++)
					partLevels[l] = datainputstream.readInt();
				for (int i1 = 0; i1 < 4; i1++)
					slotLevels[i1] = datainputstream.readInt();
				// The outer loop runs over races and the inner over ranks, the same nesting save
				// uses.
				for (int j1 = 0; j1 < 12; j1++) {
					for (int k1 = 0; k1 < 5; k1++) {
						driverNames[k1][j1] = datainputstream.readUTF();
						driverTimes[k1][j1] = datainputstream.readInt();
					}
				}
				for (int l1 = 0; l1 < 2; l1++) {
					points[l1] = datainputstream.readInt();
					drivers[l1].load(datainputstream);
					poses[l1].load(datainputstream);
					tunings[l1].load(datainputstream);
				}
				flag = true;
			}
			recordstore.closeRecordStore();
		} catch (Exception exception) {
			System.out.println((new StringBuffer())
					.append("ReadException... ").append(exception).toString());
			if (recordstore != null)
				try {
					recordstore.closeRecordStore();
				} catch (Exception e) {
				}
		}
		// Reached when the store was missing or empty or the read threw; the current in-memory
		// values are written.
		if (!flag)
			save();
	}

	void save() {
		DataOutputStream dataoutputstream = null;
		RecordStore recordstore = null;
		try {
			recordstore = RecordStore.openRecordStore("rally3d103", true);
			// 8192 is only the starting capacity; the buffer grows if the data is larger.
			ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream(
					8192);
			dataoutputstream = new DataOutputStream(bytearrayoutputstream);
			dataoutputstream.writeInt(lives);
			dataoutputstream.writeInt(selectedCar);
			dataoutputstream.writeInt(cupIndex);
			dataoutputstream.writeInt(raceIndex);
			dataoutputstream.writeInt(bestLap);
			dataoutputstream.writeInt(money);
			dataoutputstream.writeInt(difficulty);
			dataoutputstream.writeUTF(playerName);
			dataoutputstream.writeInt(score);
			dataoutputstream.writeInt(credits);
			for (int i = 0; i < 12; i++)
				dataoutputstream.writeInt(partLevels[i]);
			for (int j = 0; j < 4; j++)
				dataoutputstream.writeInt(slotLevels[j]);
			for (int k = 0; k < 12; k++) {
				for (int l = 0; l < 5; l++) {
					dataoutputstream.writeUTF(driverNames[l][k]);
					dataoutputstream.writeInt(driverTimes[l][k]);
				}
			}
			for (int i1 = 0; i1 < 2; i1++) {
				dataoutputstream.writeInt(points[i1]);
				drivers[i1].save(dataoutputstream);
				poses[i1].save(dataoutputstream);
				tunings[i1].save(dataoutputstream);
			}
			dataoutputstream.flush();
			dataoutputstream.close();
			byte abyte0[] = bytearrayoutputstream.toByteArray();
			try {
				// setRecord throws when record 1 does not exist yet, so addRecord creates it,
				// which on a fresh store gets ID 1.
				recordstore.setRecord(1, abyte0, 0, abyte0.length);
			} catch (Exception exception) {
				recordstore.addRecord(abyte0, 0, abyte0.length);
			}
			recordstore.closeRecordStore();
		} catch (Exception exception1) {
			System.out.println((new StringBuffer())
					.append("WriteException... ").append(exception1)
					.toString());
			if (recordstore != null)
				try {
					recordstore.closeRecordStore();
				} catch (Exception e) {
				}
		}
	}

	/**
	 * Parts 0 and 1 need at least 3 and the rest at least 4, the same values resetDefaults
	 * assigns.
	 */
	boolean anyPartBelowMin() {
		for (int i = 0; i < 12; i++) {
			if (i < 2 && partLevels[i] < 3)
				return true;
			if (i >= 2 && partLevels[i] < 4)
				return true;
		}
		return false;
	}

	/**
	 * Only the first entry of points is zeroed; points[1] keeps its value.
	 */
	void resetDefaults() {
		for (int i = 0; i < 12; i++)
			if (i < 2)
				partLevels[i] = 3;
			else
				partLevels[i] = 4;
		for (int j = 0; j < 4; j++)
			if (j < 1)
				slotLevels[j] = 0;
			else
				slotLevels[j] = 1;
		points[0] = 0;
	}

	void initTimes() {
		for (int i = 0; i < 12; i++)
			for (int j = 0; j < 5; j++) {
				driverNames[j][i] = defaultName;
				driverTimes[j][i] = getStageTime(i, j);
			}
	}

	/**
	 * Caps every part at 3 and zeroes all slots; afterwards parts 2 to 11 are at most 3, so
	 * anyPartBelowMin returns true.
	 */
	void clampLevels() {
		for (int i = 0; i < 12; i++)
			if (partLevels[i] > 3)
				partLevels[i] = 3;
		for (int j = 0; j < 4; j++)
			slotLevels[j] = 0;
	}
}
