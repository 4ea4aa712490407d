package com.nokia.mid.appl.backgammon;

/**
 * Position representation that is passed to the move table builder of
 * Planner.
 */
class BoardState extends BoardPosition
{    
    private byte[][] grid;
    private byte side;
    private byte position;
    private byte steps;
    
    /**
     * Creates a state with the given grid, side, distance and steps.
     */
    public BoardState(byte[][] grid, byte side, byte position, byte steps)
    {        
        // The grid array is kept, not copied, so later changes show through getBoardPoints.
        this.grid = grid;
        this.side = side;
        this.position = position;
        this.steps = steps;
    }
    
    /**
     * Returns the number of remaining steps.
     */
    public byte getSteps()
    {
        return steps;
    }    
    
    public void setSteps(byte steps)
    {
        this.steps = steps;
    }

    public byte getOwnerSide()
    {
        return side;
    }    
    
    public byte[][] getBoardPoints()
    {
        return grid;
    } 
    
    /**
     * @post returned boolean <=> steps == 0.
     */
    public boolean isFinished()
    {        
        // With no steps left, Planner returns a table of -1 entries only.
        return steps == 0;
    } 
    
    /**
     * Planner uses this value as the move distance.
     */
    public byte getPosition()
    {
        return position;
    }    
}
