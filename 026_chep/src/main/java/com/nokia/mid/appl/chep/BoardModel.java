package com.nokia.mid.appl.chep;

import java.io.IOException;
import java.io.InputStream;

// This loads puzzle details from JAR and converts it into board configurations
// In particular, it parses each bit to see whether it matches a piece code

public class BoardModel {
   
   /**
    * A cell index is row * 8 + column, from 0 to 63.
    */
   public int[] cells = new int[64];
	public int fromSquare, toSquare;

	private char bits;
	private int bytesRead, bitPos, filled; // filled count cells set
	/**
	 * Puzzle numbers start at 1, matching the numbers stored by loadRecords.
	 */
	private int puzzleIndex = 1;  // This is the puzzle we start loading in from
	private GameState2 store;
	private InputStream input;
  private boolean loaded = false;

  private int savedEnd = 0;
  private int savedStart = 0;
  private int savedPuzzle = 0;
  private int savedStartSize = 0;
  private int savedRows = 0;
  private int savedBit = 0;
  private int savedEndSize = 0;

	private boolean initialized = false;

	/**
	 * Number of entries scanned in each table. Only the first 11 entries of the second table are
	 * ever compared.
	 */
	private int tableSizes[] = {13,11};

	/*
	 *  The piece code lookup tables: the first for rows 2 to 7,
	 *  the second for rows 1 & 8
	*/
	PieceCodes CODE_TABLE[][] = {

		{ new PieceCodes(0x20,(char)0x00, PieceCodes.PIECE_6),
      	  new PieceCodes(0x08,(char)0x04, PieceCodes.PIECE_5),
	      new PieceCodes(0x08,(char)0x05, PieceCodes.PIECE_12),
          new PieceCodes(0x02,(char)0x18, PieceCodes.PIECE_2),
          new PieceCodes(0x02,(char)0x19, PieceCodes.PIECE_9),
          new PieceCodes(0x02,(char)0x1a, PieceCodes.PIECE_3),
          new PieceCodes(0x02,(char)0x1b, PieceCodes.PIECE_10),
          new PieceCodes(0x02,(char)0x1c, PieceCodes.PIECE_4),
          new PieceCodes(0x02,(char)0x1d, PieceCodes.PIECE_11),
          new PieceCodes(0x01,(char)0x3c, PieceCodes.PIECE_0),
          new PieceCodes(0x01,(char)0x3d, PieceCodes.PIECE_7),
          new PieceCodes(0x01,(char)0x3e, PieceCodes.PIECE_1),
          new PieceCodes(0x01,(char)0x3f, PieceCodes.PIECE_8) },

		{ new PieceCodes(0x20,(char)0x00, PieceCodes.PIECE_6),
          new PieceCodes(0x02,(char)0x08, PieceCodes.PIECE_2),
          new PieceCodes(0x02,(char)0x09, PieceCodes.PIECE_9),
          new PieceCodes(0x02,(char)0x0a, PieceCodes.PIECE_3),
          new PieceCodes(0x02,(char)0x0b, PieceCodes.PIECE_10),
          new PieceCodes(0x02,(char)0x0c, PieceCodes.PIECE_4),
          new PieceCodes(0x02,(char)0x0d, PieceCodes.PIECE_11),
          new PieceCodes(0x01,(char)0x1c, PieceCodes.PIECE_0),
          new PieceCodes(0x01,(char)0x1d, PieceCodes.PIECE_7),
          new PieceCodes(0x01,(char)0x1e, PieceCodes.PIECE_1),
          new PieceCodes(0x01,(char)0x1f, PieceCodes.PIECE_8),
          new PieceCodes(0x00,(char)0x00, 0),
          new PieceCodes(0x00,(char)0x00, 0) } };

	public BoardModel(GameState2 store) {

		this.store = store;
		loadRecords();
	}

	/**
	 * pN of 0 keeps the current puzzle. Every call after the first saves progress for the
	 * previously parsed puzzle before the new one is applied. filled, bitPos and bytesRead must be
	 * 0 here, because parseBoard continues from them.
	 */
	public void reset(int pN) {

		setLoaded(false);

	  if (0 != pN) { this.puzzleIndex = pN; }

		this.fromSquare = 0;
		this.toSquare = 0;
		this.bits = 0;
		this.bytesRead = 0;
		this.bitPos = 0;
		this.filled = 0;
		
		if (!initialized) { initialized = true; }
		else {
			// Save progress
			saveProgress();
		}
		
		applyPuzzle();

		setLoaded(true);
	}

	public boolean isLightSquare(int i) {

		// A square is light when its row and column have the same parity: 0 (0,0) is light, 1
		// (0,1) is dark, 9 (1,1) is light.
		if (((0 == (colOf(i) % 2)) && (0 == (rowOf(i) % 2))) ||
 			  ((0 != (colOf(i) % 2))  && (0 != (rowOf(i) % 2))))
			return(true);
		else
			return (false);
	}

	public int rowOf(int i) { return(i / 8); }
	public int colOf(int i) { return(i % 8); }

	/**
	 * The resource begins with one count byte, then each puzzle's start and end offsets as
	 * little-endian ints. If the count differs from the stored one, the store is rebuilt.
	 * Otherwise a puzzle is rewritten only when its offsets changed, and rewriting zeroes its
	 * saved sizes and bit shift.
	 */
	public void loadRecords() {

	  try {
			// Grabbing the puzzles out of the resrouce
			input = getClass().getResourceAsStream("/Puzzles.BIN");

			byte[] int1 = new byte[4];
			byte[] int2 = new byte[4];

			int count1 = 0, count2 = 0;
			count1 = store.countPuzzles();
			// The count is one byte, so at most 255 puzzles. An empty stream gives -1 and the loop
			// does not run.
			count2 = input.read();
			int a = 0, b = 0;

			if (0 != count1) {
				// count1 keeps its old value after the delete, so the loop below takes the add
				// branch and puzzles are added again from 1.
				if (count2 != count1) { store.deletePuzzles(); }
			}

			for (int i = 1; i <= count2; i++) {

				input.read(int1,0,4);
				a = readValue(int1);

				input.read(int2,0,4);
				b = readValue(int2);

				if (0 != count1 && count2 == count1) {
					store.loadPuzzle(i);
					if (a != store.startPos || b != store.endPos) {
						store.updatePuzzle(i,a,b,0,0,0);
					}
				} else { store.addPuzzle(i,a,b,0,0,0); }
			}

			input.close();
		}
		catch (java.io.IOException e){ System.out.println(e.toString()); }
	}

	// Reads a little-endian int
	private int readValue(byte[] nbrBytes) {
		int value = 0;
		value +=  unsignedByte(nbrBytes[3]) << (8*3);
		value +=  unsignedByte(nbrBytes[2]) << (8*2);
		value +=  unsignedByte(nbrBytes[1]) << (8*1);
		value +=  unsignedByte(nbrBytes[0]) << (8*0);
		return value;
	}

	/**
	 * The mask stops sign extension, so (byte)0x90 gives 144, not -112.
	 */
	private int unsignedByte(byte num) { return ((int)num)&0xFF; }


	private void setLoaded(boolean tF) { this.loaded = tF; }
  public boolean isLoaded() { return this.loaded; }

   /**
    * The start size and bit shift saved by saveProgress move the read position past data already
    * parsed.
    */
   private void applyPuzzle() {

		// Load a specific puzzle into the cells array
		store.loadPuzzle(puzzleIndex);

		// Parse the board between the stored start and end offsets
      int addressStart = (store.startPos + store.startSize);
      int addressEnd = (store.endPos + store.endSize);
      parseBoard(addressStart, store.bitShift,
								 addressEnd,cells);
	}

	private int parseBoard(int aStart, int bStart, int aEnd, int cEll[]) {

		int kLudge = 0;

	    // For gettings pieces into the appropriate spaces in the map
	 	try {
				// Grabbing the puzzle out of the resrouce
				input = getClass().getResourceAsStream("/Puzzles.BIN");

				input.skip(aStart);

				bitPos = bStart;
				int nIn = input.read();

				// This block has been done in a bit confusing way, but
				// basically it grabs each consecutive bit until it finds
				// one that matches a piece set
				while (filled < 64) {
					bits <<= 1;
					// 128 >> bitPos picks bits from the most significant end: bitPos 0 tests 0x80,
					// bitPos 7 tests 0x01.
					if ((nIn & (128 >> bitPos))!=0) bits++;
					kLudge = 0;

					// Rows 1 & 8 use the second code table
					if (filled < 8 || filled > 55) kLudge = 1;
				
					// Look for a piece code matching the bits read so far
					for (int i = 0 ; i < tableSizes[kLudge] ; i++) {
						if (bits == CODE_TABLE[kLudge][i].code) {
							cEll[filled] = CODE_TABLE[kLudge][i].pieceType;
							filled++;
							bits = 0;
							break;
						}
					}
						
					// bytesRead counts the bytes finished after the first one.
					if (7 < ++bitPos) {  // go onto the next byte
						bytesRead++;
						nIn = input.read();
						bitPos = 0;
					} // if bitPos
			
				} // while loop

		} catch (IOException e) { System.out.println(e.toString()); }

		// Without 64 cells, from, to and the saved progress fields are left unchanged.
		if (filled < 64) {
			return 0;
		}

		// The from and to squares are saved in the two bytes at the end offset
		int offset = (aStart + bytesRead + 1);  // plus one because of the partial byte at the end
		// The stream is already at aStart + bytesRead + 1, so skipping the difference lands on
		// aEnd. Example: aStart 100 and bytesRead 20 leave it at 121, and aEnd 130 skips 9.
		int ost = (aEnd - offset);
		int applyStart = aStart + bytesRead + 1;

		try {
			input.skip(ost);
			int from = input.read();
			// The high nibble is the row and the low nibble the column: 0x34 gives 3 * 8 + 4 = 28.
			fromSquare = ((from / 16) * 8) + (from % 16);
			int to = input.read();
			toSquare = ((to / 16) * 8) + (to % 16);
			input.close();
		}catch (java.io.IOException e){ System.out.println(e); }

    // Remember where this puzzle's data ends for saveProgress()
    savedEnd = store.endPos;
    savedStart = applyStart;
    savedPuzzle = puzzleIndex;
    savedStartSize = store.startSize;
    savedRows = bytesRead;
    savedBit = bitPos;
    savedEndSize = store.endSize;

		initialized = true;

		return 1;
  }

  /**
   * With more than 3 bytes left, the next load starts savedRows bytes later at bit savedBit, and
   * the end moves 2 bytes past this from/to pair. Otherwise the sizes and shift go back to 0, so
   * the puzzle reloads from its original offsets.
   */
  protected void saveProgress() {
		if (savedEnd - savedStart > 3) {
      store.updatePuzzle(savedPuzzle,0,0,
			savedStartSize+savedRows,savedBit,savedEndSize+2);
    }else {
      store.updatePuzzle(savedPuzzle,0,0,0,0,0);
		}
  }
		
}
