/*
 * Loads chess puzzles from the /puzzles resource. readHeader must run first to fill the eight
 * group counts. load then derives section offsets from those counts and, by mode, reads one
 * record: move data followed by a 64-byte board decoded square by square through
 * GameData.gameBoard. The loader keeps the board as read plus a copy with the record's moves
 * applied. The record to read is chosen by the static puzzleIndex, which all instances share.
 */
package com.nokia.mid.appl.chess;

import com.nokia.mid.appl.chess.pieces.Piece;

import java.io.IOException;
import java.io.InputStream;

public class PuzzleLoader {
   InputStream resourceStream;
   public int firstGroupCount;
   public int secondGroupCount;
   public int thirdGroupCount;
   public int fourthGroupCount;
   public int fifthGroupCount;
   public int sixthGroupCount;
   public int seventhGroupCount;
   public int eighthGroupCount;
   /**
    * Static, so setting it on one loader changes which record every loader reads.
    */
   public static int puzzleIndex = 0;
   private int baseOffset = 0;
   private int altBaseOffset = 0;
   private int pairOffset = 0;
   private int altPairOffset = 0;
   private int offsetC = 0;
   private int altOffsetC = 0;
   private int offsetD = 0;
   private int altOffsetD = 0;
   public int mode;
   private int side;
   private int readCount = 0;
   /**
    * Has two slots: mode 1 fills both and the other modes fill only the first. nextPosition walks
    * them in order, so a third call runs past the array.
    */
   private Move[] positions = new Move[2];
   private Move extraPosition;
   private Piece[][] board = new Piece[8][8];
   private Piece[][] convertedBoard = new Piece[8][8];

   public PuzzleLoader(int mode, int side) {
      this.resourceStream = null;
      this.mode = mode;
      this.side = side;
   }

   // Reads the eight puzzle counts from the header of the resource.
   public void readHeader() {
      this.resourceStream = this.getClass().getResourceAsStream("/puzzles");

      try {
         // Each count is one unsigned byte from 0 to 255, or -1 if the stream ends early. An
         // exception leaves the remaining counts at their earlier values.
         this.firstGroupCount = this.resourceStream.read();
         this.secondGroupCount = this.resourceStream.read();
         this.thirdGroupCount = this.resourceStream.read();
         this.fourthGroupCount = this.resourceStream.read();
         this.fifthGroupCount = this.resourceStream.read();
         this.sixthGroupCount = this.resourceStream.read();
         this.seventhGroupCount = this.resourceStream.read();
         this.eighthGroupCount = this.resourceStream.read();
         this.resourceStream.close();
      } catch (Exception e) {
      }

   }

   public void setPuzzleIndex(int index) {
      puzzleIndex = index;
   }

   public int getPuzzleIndex() {
      return puzzleIndex;
   }

   public int getMode() {
      return this.mode;
   }

   public int getSide() {
      return this.side;
   }

   /**
    * Returns the next stored move and advances; readCount is never reset, not even by load.
    */
   public Move nextPosition() {
      ++this.readCount;
      return this.positions[this.readCount - 1];
   }

   public Move getExtraPosition() {
      return this.extraPosition;
   }

   public Piece[][] getConvertedBoard() {
      return this.convertedBoard;
   }

   // Start of each section in the resource: an 8-byte header, then records of 68 or 76 bytes.
   private void computeOffsets() {
      // 68 bytes are 4 move bytes plus 64 squares, and 76 bytes are 12 move bytes plus 64. Example
      // with first 10, second 3, fifth 4: side-0 mode-0 records start at 8 and side-1 records at 8
      // + 4*68 = 280. Mode-1 records start at 8 + 10*68 = 688, and mode-2 records at 688 + 3*76 =
      // 916.
      this.baseOffset = 8;
      this.altBaseOffset = this.baseOffset + this.fifthGroupCount * 68;
      this.pairOffset = this.baseOffset + this.firstGroupCount * 68;
      this.altPairOffset = this.pairOffset + this.sixthGroupCount * 76;
      this.offsetC = this.pairOffset + this.secondGroupCount * 76;
      this.altOffsetC = this.offsetC + this.seventhGroupCount * 68;
      this.offsetD = this.offsetC + this.thirdGroupCount * 68;
      this.altOffsetD = this.offsetD + this.eighthGroupCount * 68;
   }

   private Piece[][] loadByMode() {
      if (this.mode == 0) {
         return this.loadLayoutOne();
      } else if (this.mode == 1) {
         return this.loadLayoutTwo();
      } else if (this.mode == 2) {
         return this.loadLayoutThree();
      } else if (this.mode == 3) {
         return this.loadLayoutFour();
      } else {
         // Any mode outside 0 to 3 returns null without opening the resource.
         return (Piece[][])null;
      }
   }

   /**
    * skip may skip fewer bytes than asked, or none. When it skips none, reading one byte either
    * advances by one or reports end of stream, which ends the loop instead of spinning.
    */
   private void skipFully(long n) throws IOException {
      while (n > 0) {
         long skipped = this.resourceStream.skip(n);
         if (skipped <= 0) {
            if (this.resourceStream.read() < 0) {
               return;
            }
            skipped = 1;
         }
         n -= skipped;
      }
   }

   private Piece[][] loadLayoutOne() {
      this.resourceStream = this.getClass().getResourceAsStream("/puzzles");

      try {
         if (this.side == 0) {
            // Example: puzzleIndex 2 on side 0 skips to byte 8 + 2*68 = 144.
            this.skipFully((long)(this.baseOffset + puzzleIndex * 68));
         } else {
            this.skipFully((long)(this.altBaseOffset + puzzleIndex * 68));
         }

         // Java evaluates arguments left to right, so the four bytes become fromRow, fromCol,
         // toRow and toCol in file order.
         this.positions[0] = new Move(this.resourceStream.read(), this.resourceStream.read(), this.resourceStream.read(), this.resourceStream.read());

         for(int row = 0; row < this.board.length; ++row) {
            for(int col = 0; col < this.board[row].length; ++col) {
               this.board[row][col] = GameData.gameBoard.decodePiece((byte)this.resourceStream.read());
            }
         }

         this.resourceStream.close();
         // this.board keeps the position as stored and is what the method returns; the copy gets
         // the record's move applied and is exposed through getConvertedBoard.
         this.convertedBoard = GameData.gameBoard.copyBoard(this.board);
         this.moveRook(this.convertedBoard, this.positions[0]);
      } catch (Exception e) {
      }

      // Returned even after an exception; in that case only the squares read before it hold this
      // record's pieces.
      return this.board;
   }

   private Piece[][] loadLayoutTwo() {
      this.resourceStream = this.getClass().getResourceAsStream("/puzzles");

      try {
         if (this.side == 0) {
            this.skipFully((long)(this.pairOffset + puzzleIndex * 76));
         } else {
            this.skipFully((long)(this.altPairOffset + puzzleIndex * 76));
         }

         // Mode 1 records hold three moves, 12 bytes, before the board: positions[0],
         // positions[1], then extraPosition.
         this.positions[0] = new Move(this.resourceStream.read(), this.resourceStream.read(), this.resourceStream.read(), this.resourceStream.read());
         this.positions[1] = new Move(this.resourceStream.read(), this.resourceStream.read(), this.resourceStream.read(), this.resourceStream.read());
         this.extraPosition = new Move(this.resourceStream.read(), this.resourceStream.read(), this.resourceStream.read(), this.resourceStream.read());

         for(int row = 0; row < this.board.length; ++row) {
            for(int col = 0; col < this.board[row].length; ++col) {
               this.board[row][col] = GameData.gameBoard.decodePiece((byte)this.resourceStream.read());
            }
         }

         this.resourceStream.close();
         this.convertedBoard = GameData.gameBoard.copyBoard(this.board);
         this.moveRooks(this.convertedBoard, this.positions);
      } catch (Exception e) {
      }

      return this.board;
   }

   private Piece[][] loadLayoutThree() {
      this.resourceStream = this.getClass().getResourceAsStream("/puzzles");

      try {
         if (this.side == 0) {
            this.skipFully((long)(this.offsetC + puzzleIndex * 68));
         } else {
            this.skipFully((long)(this.altOffsetC + puzzleIndex * 68));
         }

         this.positions[0] = new Move(this.resourceStream.read(), this.resourceStream.read(), this.resourceStream.read(), this.resourceStream.read());

         for(int row = 0; row < this.board.length; ++row) {
            for(int col = 0; col < this.board[row].length; ++col) {
               this.board[row][col] = GameData.gameBoard.decodePiece((byte)this.resourceStream.read());
            }
         }

         this.resourceStream.close();
         this.convertedBoard = GameData.gameBoard.copyBoard(this.board);
         this.moveRook(this.convertedBoard, this.positions[0]);
      } catch (Exception e) {
      }

      return this.board;
   }

   private Piece[][] loadLayoutFour() {
      this.resourceStream = this.getClass().getResourceAsStream("/puzzles");

      try {
         if (this.side == 0) {
            this.skipFully((long)(this.offsetD + puzzleIndex * 68));
         } else {
            this.skipFully((long)(this.altOffsetD + puzzleIndex * 68));
         }

         this.positions[0] = new Move(this.resourceStream.read(), this.resourceStream.read(), this.resourceStream.read(), this.resourceStream.read());

         for(int row = 0; row < this.board.length; ++row) {
            for(int col = 0; col < this.board[row].length; ++col) {
               this.board[row][col] = GameData.gameBoard.decodePiece((byte)this.resourceStream.read());
            }
         }

         this.resourceStream.close();
         this.convertedBoard = GameData.gameBoard.copyBoard(this.board);
         this.moveRook(this.convertedBoard, this.positions[0]);
      } catch (Exception e) {
      }

      return this.board;
   }

   /**
    * computeOffsets runs on every load, so a later readHeader takes effect. Without readHeader,
    * every count is 0 and every offset is 8.
    */
   public Piece[][] load() {
      this.computeOffsets();
      return this.loadByMode();
   }

   /**
    * Puts the source piece on the target, replacing anything there, then empties the source. If
    * the source and target are the same square, that square ends up empty.
    */
   private void moveRook(Piece[][] pieces, Move move) {
      int toRow = move.getToRow();
      int toCol = move.getToCol();
      int fromRow = move.getFromRow();
      int fromCol = move.getFromCol();
      pieces[toRow][toCol] = pieces[fromRow][fromCol];
      pieces[fromRow][fromCol] = null;
   }

   /**
    * Applies moves[0], then extraPosition, then moves[1], which differs from their order in the
    * record. Each step moves whatever stands on its source square, so a later step can move a
    * piece an earlier step placed.
    */
   private void moveRooks(Piece[][] pieces, Move[] moves) {
      int toRow = moves[0].getToRow();
      int toCol = moves[0].getToCol();
      int fromRow = moves[0].getFromRow();
      int fromCol = moves[0].getFromCol();
      pieces[toRow][toCol] = pieces[fromRow][fromCol];
      pieces[fromRow][fromCol] = null;
      toRow = this.extraPosition.getToRow();
      toCol = this.extraPosition.getToCol();
      fromRow = this.extraPosition.getFromRow();
      fromCol = this.extraPosition.getFromCol();
      pieces[toRow][toCol] = pieces[fromRow][fromCol];
      pieces[fromRow][fromCol] = null;
      toRow = moves[1].getToRow();
      toCol = moves[1].getToCol();
      fromRow = moves[1].getFromRow();
      fromCol = moves[1].getFromCol();
      pieces[toRow][toCol] = pieces[fromRow][fromCol];
      pieces[fromRow][fromCol] = null;
   }
}
