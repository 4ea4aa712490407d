package com.nokia.mid.appl.bckg;

/**
 * Interface for those by whom player's moves are to be redrawn
 * (view-classes).
 */

interface MoveListener {

    /**
     * Player has made a move.
     * 
     * @param fromPoint the point the move starts from
     * @param toPoint the point the move ends at
     * @param numberOfRollsLeft the number of rolls left in the turn
     * @param thrownAway true if the move was canceled.
     */

    public void movePerformed(byte fromPoint,
                              byte toPoint,
                              byte numberOfRollsLeft,
                              boolean thrownAway);

}
