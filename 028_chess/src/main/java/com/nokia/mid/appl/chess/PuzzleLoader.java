/*
 * Reads chess puzzles from the "/puzzles" resource: an 8-byte header of counts, then one block of
 * fixed-size records per mode in the order 0, 1, 2, 3. The constructor reads the header,
 * setPuzzleIndex picks a record, and load computes offsets and decodes that record into rawBoard,
 * which it returns. The board field receives a copy with the record's moves applied, and nextMove
 * and getSideMove hand out those moves; the stream is reopened for each read.
 */
package com.nokia.mid.appl.chess;

import com.nokia.mid.appl.chess.pieces.Piece;

import java.io.IOException;
import java.io.InputStream;

public class PuzzleLoader
{
    // modes 0, 2 and 3 store one move per record (68 bytes),
    // mode 1 stores three moves per record (76 bytes)
    
    InputStream in = null;
    /**
     * Header bytes in file order, each 0 to 255, or -1 if the stream ended early; they stay 0 when
     * the resource cannot be read.
     */
    public int countMode0,countMode1,countMode2,countMode3,
            countLevel1Mode0, countLevel1Mode1, countLevel1Mode2, countLevel1Mode3;
    
    /**
     * Static, so the chosen index is shared by every loader instance.
     */
    public static int puzzleIndex = 0;
    private int offsetMode0 = 0,offsetMode0Level1 = 0,
            offsetMode1= 0,offsetMode1Level1 = 0,
            offsetMode2= 0,offsetMode2Level1 = 0,
            offsetMode3= 0,offsetMode3Level1 = 0;
    
    public int mode;
    private int level;
    /**
     * Counts calls to nextMove and is never reset, so one loader yields at most the two entries of
     * moves.
     */
    private int moveCount;
    
    private Move[] moves = new Move[2];
    private Move sideMove;
    private Piece[][] rawBoard = new Piece[8][8];
    private Piece[][] board = new Piece[8][8];
    
    
    public PuzzleLoader(int m, int l)
    {
        mode = m;
        level = l;
        loadHeader();
    }
    
    public void loadHeader()
    {
        in =  this.getClass().getResourceAsStream("/puzzles");
        // If the resource is missing, getResourceAsStream returns null and the first read throws;
        // the catch leaves all counts at 0.
        try
        {
            countMode0 = in.read();
            countMode1 = in.read();
            countMode2 = in.read();
            countMode3 = in.read();
            countLevel1Mode0 = in.read();
            countLevel1Mode1 = in.read();
            countLevel1Mode2 = in.read();
            countLevel1Mode3 = in.read();
            in.close();
        }
        catch (Exception ex)
        {
        }
    }
    
    public void setPuzzleIndex(int index)
    {
        puzzleIndex = index;
    }
    
    public int getPuzzleIndex()
    {
        return puzzleIndex;
    }
    
    public int getMode()
    {
        return mode;
    }
    
    public int getLevel()
    {
        return level;
    }
    
    public Move nextMove()
    {
        moveCount++;
        return moves[moveCount-1];
    }

    public Move getSideMove()
    {
        return sideMove;
    }
    
    public Piece[][] getBoard()
    {
        return board;
    }
    
    private void computeOffsets()
    {
        // Worked example: with countMode0 = 10 and countLevel1Mode0 = 4, mode 0 starts at 8, its
        // level 1 records at 8 + 4*68 = 280, and mode 1 at 8 + 10*68 = 688. Each level 1 offset is
        // its block start plus countLevel1 records of that block's size.
        offsetMode0 = 8; // header size
        offsetMode0Level1 = offsetMode0 + countLevel1Mode0*68;
        
        offsetMode1 = offsetMode0 + countMode0*68;
        offsetMode1Level1 = offsetMode1 + countLevel1Mode1*76;
        
        offsetMode2 = offsetMode1 + countMode1*76;
        offsetMode2Level1 = offsetMode2 + countLevel1Mode2*68;
        
        offsetMode3 = offsetMode2 + countMode2*68;
        offsetMode3Level1 = offsetMode3 + countLevel1Mode3*68;
    }
    
    private Piece[][] loadBoard()
    {        
        if (mode == 0)
        {
            return loadOneMove();
        }
        else if(mode == 1)
        {
            return loadThreeMoves();
        }
        else if(mode == 2)
        {
            return loadOneMoveAlt();
        }
        else if (mode == 3)
        {
            return loadOneMoveB();
        }
        // A mode outside 0 to 3 yields null and leaves moves and board untouched.
        return null;
    }
    
    /**
     * InputStream.skip may skip fewer bytes than asked, even zero, so this loops; when skip makes
     * no progress one byte is read instead, and the loop stops quietly at end of stream.
     */
    private void skipFully(long n) throws IOException
    {
        while (n > 0)
        {
            long skipped = in.skip(n);
            if (skipped <= 0)
            {
                if (in.read() < 0)
                    return;
                skipped = 1;
            }
            n -= skipped;
        }
    }
    
    private Piece[][] loadOneMove()
    {
        in =  this.getClass().getResourceAsStream("/puzzles");
        try
        {
            if (level == 0)
            {
                // Records in this block are 68 bytes, 4 move bytes then 64 board bytes, so puzzle
                // 2 of level 0 starts at offsetMode0 + 136.
                skipFully(offsetMode0 + puzzleIndex*68);
            }
            else
            {
                skipFully(offsetMode0Level1 + puzzleIndex*68);
            }
            
            // Arguments are evaluated left to right, so file bytes 0 and 1 become the destination
            // and bytes 2 and 3 the origin in Move.
            moves[0] = new Move(in.read(),in.read(),in.read(),in.read());
            
            for (int i=0; i<8; i++)
            {
                for (int j=0; j<8; j++)
                {
                    // Board bytes run row by row, each cast to a signed byte before pieceFromCode
                    // decodes it.
                    rawBoard[i][j] = GameStorage.gameCanvas.pieceFromCode((byte)in.read());
                }
            }
            in.close();
            
            board = Board.copyBoard(rawBoard);
            applyMove(board,moves[0]);
        }
        catch (Exception ex)
        {
        }

        // Any exception is swallowed, so rawBoard is returned even when only partly filled, still
        // holding squares from an earlier load.
        return rawBoard;
    }
    
    private Piece[][] loadThreeMoves()
    {
        in =  this.getClass().getResourceAsStream("/puzzles");
        try
        {
            if (level == 0)
            {
                skipFully(offsetMode1 + puzzleIndex*76);
            }
            else
            {
                skipFully(offsetMode1Level1 + puzzleIndex*76);
            }
            
            // the moves are applied to the copy only; the returned board
            // keeps the initial situation
            moves[0] = new Move(in.read(),in.read(),in.read(),in.read());
            moves[1] = new Move(in.read(),in.read(),in.read(),in.read());
            sideMove = new Move(in.read(),in.read(),in.read(),in.read());
            
            for (int i=0; i<8; i++)
            {
                for (int j=0; j<8; j++)
                {
                    rawBoard[i][j] = GameStorage.gameCanvas.pieceFromCode((byte)in.read());
                }
            }
            in.close();
            
            board = Board.copyBoard(rawBoard);
            // apply all three moves
            applyMoves(board,moves);
        }
        catch (Exception ex)
        {
        }
        
        return rawBoard;
    }
    
    private Piece[][] loadOneMoveAlt()
    {
        in =  this.getClass().getResourceAsStream("/puzzles");
        try
        {
            if (level == 0)
            {
                skipFully(offsetMode2 + puzzleIndex*68);
            }
            else
            {
                skipFully(offsetMode2Level1 + puzzleIndex*68);
            }
            
            moves[0] = new Move(in.read(),in.read(),in.read(),in.read());
            
            for (int i=0; i<8; i++)
            {
                for (int j=0; j<8; j++)
                {
                    rawBoard[i][j] = GameStorage.gameCanvas.pieceFromCode((byte)in.read());
                }
            }
            in.close();

            board = Board.copyBoard(rawBoard);
            applyMove(board,moves[0]);
        }
        catch (Exception ex)
        {
        }

        return rawBoard;
    }
    
    private Piece[][] loadOneMoveB()
    {
        in =  this.getClass().getResourceAsStream("/puzzles");
        try
        {
            if (level == 0)
            {
                skipFully(offsetMode3 + puzzleIndex*68);
            }
            else
            {
                skipFully(offsetMode3Level1 + puzzleIndex*68);
            }
            
            moves[0] = new Move(in.read(),in.read(),in.read(),in.read());
            
            for (int i=0; i<8; i++)
            {
                for (int j=0; j<8; j++)
                {
                    rawBoard[i][j] = GameStorage.gameCanvas.pieceFromCode((byte)in.read());
                }
            }
            in.close();
            
            board = Board.copyBoard(rawBoard);
            applyMove(board,moves[0]);
        }
        catch (Exception ex)
        {
        }

        return rawBoard;
    }
    
    public Piece[][] load()
    {
        // Offsets depend only on the header counts read by the constructor; they are recomputed on
        // every call.
        computeOffsets();
        return loadBoard();
    }
    
    /**
     * Copies the piece on the getTo square into the getFrom square and empties the getTo square;
     * given how Move stores its arguments, the piece on the square named by file bytes 0 and 1
     * lands on the one named by bytes 2 and 3.
     */
    private void applyMove(Piece[][] board, Move m)
    {
        int r1 = m.getFromRow();
        int c1 = m.getFromCol();
        
        int r2 = m.getToRow();
        int c2 = m.getToCol();
        
        board[r1][c1] = board[r2][c2];
        board[r2][c2] = null;
    }

    private void applyMoves(Piece[][] board, Move[] m2)
    {
        // Moves are applied in the order moves[0], sideMove, moves[1], each like applyMove; the
        // order matters when a later move reads a square an earlier one changed, and sideMove is
        // set only by loadThreeMoves.
        int r1 = m2[0].getFromRow();
        int c1 = m2[0].getFromCol();
        
        int r2 = m2[0].getToRow();
        int c2 = m2[0].getToCol();
        
        board[r1][c1] = board[r2][c2];
        board[r2][c2] = null;
        
        // apply side move
        int r3 = sideMove.getFromRow();
        int c3 = sideMove.getFromCol();
        
        int r4 = sideMove.getToRow();
        int c4 = sideMove.getToCol();
        
        board[r3][c3] = board[r4][c4];
        board[r4][c4] = null;
        
        int r21 = m2[1].getFromRow();
        int c21 = m2[1].getFromCol();
        
        int r22 = m2[1].getToRow();
        int c22 = m2[1].getToCol();
        
        board[r21][c21] = board[r22][c22];
        board[r22][c22] = null;
    }
}
