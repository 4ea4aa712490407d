/*
 * Keeps high scores, puzzle offsets and user settings in the RMS stores Scores, Puzzles and
 * Settings. Records are read by copying them into one shared 30-byte buffer that dataIn reads from
 * offset zero, and written through dataOut into byteOut, so reads end with dataIn.reset() and
 * writes with byteOut.reset(). Puzzle records hold six ints: number, start offset, end offset,
 * start size, bit shift and end size. A matching record is copied into the public fields for
 * BoardModel to read.
 */
package com.nokia.mid.appl.chep;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/*
 *  Keeps the high score table, the puzzle offsets and the
 *  user settings in record stores
 */
public class GameState2 {

	private RecordStore recordStore;
	/**
	 * getRecord copies into this array, so any record read must fit in 30 bytes; a puzzle record
	 * takes 24.
	 */
	private byte[] buffer;
	private ByteArrayInputStream byteIn;
	private DataInputStream dataIn;
	private ByteArrayOutputStream byteOut;
	private DataOutputStream dataOut;

	/**
	 * Set only when a puzzle record matches; otherwise they keep the values from the previous
	 * lookup.
	 */
	public int startPos, endPos, startSize, bitShift, endSize;

	/**
	 * Fall back to 2, 0, 1, 0, 0 when the Settings record cannot be read.
	 */
	int setting1, setting2, setting3, setting4, setting5;


	/**
	 * Returns the leading int of score record rec, or 0 if the store is empty or anything throws.
	 */
	public int readScore(int rec) {
		System.out.println("Getting lowest score");

		int lowest = 0;

		try {
			recordStore = RecordStore.openRecordStore("Scores", true);

			if (recordStore.getNumRecords() != 0) {
				recordStore.getRecord(rec,buffer, 0);

				lowest = dataIn.readInt();
				// Rewinds to offset 0 so the next record is read from its start.
				dataIn.reset();

				recordStore.closeRecordStore();
			}
		}catch(Exception e) { }

		return lowest;
	}

		/*
		 * Updates or retreives the score table depending on the arguments
		 * type = location in table - if we add a new score, specify where
		 * score = new score
		 * name = player's initials
		 * arr = array for storing the high scores
		 */
    public void manageScores(int type, int score, String name, GameState arr[]) {
    System.out.println("Manage score record");

		try {
			recordStore = RecordStore.openRecordStore("Scores", true);

			// Initialise the store with zeroes
			if (recordStore.getNumRecords() == 0) {
				System.out.println("No score exists ... Create empty one.");

				// On a fresh store these get record ids 1 to 8, each a zero score with the text
				// 00/00.
				for (int i = 0 ; i < 8 ; i++) {
					dataOut.writeInt(0);
					dataOut.writeUTF("00/00");
					dataOut.flush();

	        byte[] bytes = byteOut.toByteArray();
				  recordStore.addRecord(bytes,0,bytes.length);
					// Clears the output so the next record does not carry this one's bytes.
					byteOut.reset();
				}
			}

			// If type is 0 then we're not updating the store
			if (0 != type) {
				System.out.println("Writing record. type: " + type);
    		dataOut.writeInt(score);
    		dataOut.writeUTF(name);
    		dataOut.flush();

        byte[] bytes = byteOut.toByteArray();
			  recordStore.setRecord(type,bytes,0,bytes.length);
				byteOut.reset();
			}

			// If given score and type are 0 then retrieve the store
			if (0 == score && 0 == type) {
				for (int i = 0; i < 8; i++) {
					recordStore.getRecord((i+1),buffer,0);
    			arr[i] = new GameState(dataIn.readInt(),dataIn.readUTF());
    			dataIn.reset();
				}
			}

			recordStore.closeRecordStore();
		}	catch(Exception e) { }
	}

	public void addPuzzle(int no, int sP, int eP, int sS, int bS, int eS) {

		try {
			recordStore = RecordStore.openRecordStore("Puzzles", true);

  		dataOut.writeInt(no);
  		dataOut.writeInt(sP);
  		dataOut.writeInt(eP);
  		dataOut.writeInt(sS);
  		dataOut.writeInt(bS);
  		dataOut.writeInt(eS);
  		dataOut.flush();

      byte[] bytes = byteOut.toByteArray();
		  recordStore.addRecord(bytes,0,bytes.length);
			byteOut.reset();

			recordStore.closeRecordStore();
		}	catch(Exception e) { System.out.println(e); }
	}

	/**
	 * Rewrites the record whose first int equals no: a zero sP or eP keeps the stored offset,
	 * while sS, bS and eS always replace theirs, so updatePuzzle(3,0,0,0,0,0) keeps puzzle 3's
	 * offsets and zeroes the rest.
	 */
	public void updatePuzzle(int no, int sP, int eP, int sS, int bS, int eS) {

		int i = 0, j = 0;

		try {
			recordStore = RecordStore.openRecordStore("Puzzles", true);

      RecordEnumeration renum = null;
      renum = recordStore.enumerateRecords(null,null,false);
			while (renum.hasNextElement()) {
				i = renum.nextRecordId();
				recordStore.getRecord(i,buffer,0);

				j = dataIn.readInt();

				if (j == no) {
					this.startPos = dataIn.readInt();
					this.endPos = dataIn.readInt();
					this.startSize = dataIn.readInt();
					this.bitShift = dataIn.readInt();
					this.endSize = dataIn.readInt();

					dataOut.writeInt(no);

					if (0 != sP) { dataOut.writeInt(sP); }
					else { dataOut.writeInt(this.startPos); }

					if (0 != eP) { dataOut.writeInt(eP); }
					else { dataOut.writeInt(this.endPos); }

		  		dataOut.writeInt(sS);
		  		dataOut.writeInt(bS);
		  		dataOut.writeInt(eS);
		  		dataOut.flush();

        	byte[] bytes = byteOut.toByteArray();
				  recordStore.setRecord(i,bytes,0,bytes.length);
					byteOut.reset();
				}

				dataIn.reset();
			}
			recordStore.closeRecordStore();

		}	catch(Exception e) { System.out.println(e); }
	}

  /**
   * A missing record 1 or a short read lands in the catch, which installs the defaults.
   */
  public void loadSettings() {

  	try {
			recordStore = RecordStore.openRecordStore("Settings", true);

			recordStore.getRecord(1,buffer,0);

			setting1 = dataIn.readInt();
			setting2 = dataIn.readInt();
			setting3 = dataIn.readInt();
			setting4 = dataIn.readInt();
			setting5 = dataIn.readInt();
			dataIn.reset();

			recordStore.closeRecordStore();
		}	catch(Exception e) {

			setting1 = 2;
			setting2 = 0;
			setting3 = 1;
			setting4 = 0;
			setting5 = 0;

			System.out.println("LoadUserSettings(): "+ e);
		}
	}

	public void saveSettings() {

		try {
			recordStore = RecordStore.openRecordStore("Settings", true);

			// Error check
			if (0 == this.setting1) {
				if (recordStore.getNumRecords() != 0) {
					System.out.println("Code error: use\nLoadUserSettings()");
				}
				return;
			}

  		dataOut.writeInt(setting1);
  		dataOut.writeInt(setting2);
  		dataOut.writeInt(setting3);
  		dataOut.writeInt(setting4);
  		dataOut.writeInt(setting5);
  		dataOut.flush();

      byte[] bytes = byteOut.toByteArray();

			// Record 1 is created on the first save and overwritten afterwards.
			if (recordStore.getNumRecords() == 0) {
			  recordStore.addRecord(bytes,0,bytes.length);
			}else {
			  recordStore.setRecord(1,bytes,0,bytes.length);
      }

			byteOut.reset();

			recordStore.closeRecordStore();

		}	catch(Exception e) { }
	}

	/**
	 * Scans every record for number pNo; if several match, the last one wins, and if none does,
	 * the fields stay unchanged.
	 */
	public void loadPuzzle(int pNo) {
		System.out.println("GetPuzzleRecord: " + pNo);

		try {
			recordStore = RecordStore.openRecordStore("Puzzles", true);

			if (recordStore != null) {
  			int i = 0, j = 0;
  			RecordEnumeration renum = null;
  			renum = recordStore.enumerateRecords(null,null,false);

  			while (renum.hasNextElement()) {
    			i = renum.nextRecordId();
    			recordStore.getRecord(i,buffer,0);

    			j = dataIn.readInt();

    			if (j == pNo) {
      			this.startPos = dataIn.readInt();
      			this.endPos = dataIn.readInt();
      			this.startSize = dataIn.readInt();
      			this.bitShift = dataIn.readInt();
       			this.endSize = dataIn.readInt();
    			}
    			dataIn.reset();
  			}
  			recordStore.closeRecordStore();
			}
		} catch(Exception e) { System.out.println(e); }
	}

	public int countPuzzles() {
		int pNum = 0;

		try {
			recordStore = RecordStore.openRecordStore("Puzzles", true);

			pNum = recordStore.getNumRecords();

			recordStore.closeRecordStore();
		}catch (Exception e) { e.printStackTrace();	}

		return (pNum);
	}

	/**
	 * Removes the whole Puzzles store; returns false if deletion throws.
	 */
	public boolean deletePuzzles() {
		boolean deleted = false;

		try {
			RecordStore.deleteRecordStore("Puzzles");
			deleted = true;

		}catch (Exception e) { e.printStackTrace();	}

		return (deleted);
	}

   public GameState2() {
		recordStore = null;
	 	buffer = new byte[30];
	 	// Both input wrappers read the same buffer, so whatever getRecord writes there is what
	 	// dataIn returns next.
	 	byteIn = new ByteArrayInputStream(buffer);
	 	dataIn = new DataInputStream(byteIn);
	 	byteOut = new ByteArrayOutputStream();
	 	dataOut = new DataOutputStream(byteOut);
	}


}
