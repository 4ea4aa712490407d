/*
 * One entry of BoardModel's piece lookup tables, plus the piece numbers 0 to 13 that those entries
 * decode to.
 */
package com.nokia.mid.appl.chep;

public class PieceCodes {

   public static int PIECE_0 = 0;
	 public static int PIECE_1 = 1;
   public static int PIECE_2 = 2;
   public static int PIECE_3 = 3;
   public static int PIECE_4 = 4;
   public static int PIECE_5 = 5;
   public static int PIECE_6 = 6;
   public static int PIECE_7 = 7;
   public static int PIECE_8 = 8;
   public static int PIECE_9 = 9;
   public static int PIECE_10 = 10;
   public static int PIECE_11 = 11;
   public static int PIECE_12 = 12;
   public static int PIECE_13 = 13;

	public int bitLength;
	/**
	 * The parser compares its gathered bits with code and, on a match, stores pieceType in the
	 * cell.
	 */
	public char code;
  public int pieceType;

	public PieceCodes(int bL, char c, int pT) {
		bitLength = bL;
		code = c;
      pieceType = pT;
	}
}
