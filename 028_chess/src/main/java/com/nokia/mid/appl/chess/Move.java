/*
 * Holds one board move as origin and destination row and column.
 */
package com.nokia.mid.appl.chess;

public class Move
{
    private int fromRow;
    private int fromCol;
    private int toRow;
    private int toCol;
    
    /**
     * The first pair of arguments sets the destination square, the second pair the origin.
     */
    public Move(int r1, int c1, int r2, int c2)
    {
        toRow = r1;
        toCol = c1;
        fromRow = r2;
        fromCol = c2;
    }
    
    public int getFromRow()
    {
        return fromRow;
    }
    
    public int getFromCol()
    {
        return fromCol;
    }
    
    public int getToRow()
    {
        return toRow;
    }
    
    public int getToCol()
    {
        return toCol;
    }
}
