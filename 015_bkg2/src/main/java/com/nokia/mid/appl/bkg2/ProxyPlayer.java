package com.nokia.mid.appl.bkg2;

/**
 * Base class of players that compute moves on a proxy board.
 * The default implementations can be overridden in the
 * derived classes.
 * 
 * @see Player
 * @see ComputerPlayer
 */
abstract class ProxyPlayer {

	/**
	 * The proxy reference to the "board" or the playing field
	 * of the player
	 */
    protected ProxyBoard board;

    /**
     * The set color of the player
     */
    protected byte color;

    /**
     * Instantiates a proxy player
     * 
     * @param board The proxy board of the player
     * @param color The color of the player
     */
    public ProxyPlayer(ProxyBoard board,byte color) {
        this.board=board;
        this.color=color;
    }

    /**
     * Generates the moves for the specified roll.
     *
     * @param model The initial configuration
     * @param roll The roll for which the player has to generate the moves
     * 
     * @return Returns the moves in byte array presentation
     */
    abstract public byte[][] getMoves(byte[][] model, ProxyRoll roll);

    /**
     * This method is called with the moves the opponent made during the last round.
     * The default implementation does nothing.
     *
     * @param fromPoint The beginning point of the first move
     * @param toPoint The final point of the first move
     * @param moves The movements of all moves the opponent did
     * @param die1 The first die
     * @param die2 The second die
     */
    public void opponentMove(byte fromPoint,byte toPoint, byte[] moves,byte die1,byte die2) {
    }

    /**
     * Determines whether an offered double is accepted.
     * The default implementation always accepts.
     *
     * @param model The current barfields of the model
     * @param cube The value of the cube
     * 
     * @return True if the offered double is accepted
     */
    public boolean isAcceptingDouble(byte[][] model, int cube)
        throws FatalErrorException {

        return true;
    }

    /**
     * Determines whether the player wants to offer a double.
     * The default implementation never offers.
     *
     * @param model The barfields
     * @param cube The number on the cube
     */
    public boolean isOfferingDouble(byte[][] model, int cube)
        throws FatalErrorException {

        return false;
    }

    /**
     * This method is called when the opponent answered the offered double.
     * The default implementation does nothing.
     * 
     * @param accepted True if the offered double is accepted
     */
    public void opponentAcceptedDouble(boolean accepted) {
    }

    /**
     * This method is called when the move computation is to be
     * immediately cancelled.
     */
    public void cancelGetMoves() {
    }

    /**
     * This method is invoked whenever new parameters for the player
     * have arrived.
     * 
     * @param parameters the array of parameters to be used
     */
    public void setParameters(Object[] parameters) {
        
    }
    
    /**
     * Gives the color of this player
     * 
     * @return The color as byte value, which will be one of the static fields
     */
    public byte getColor() {
    	return color;
    }
}
