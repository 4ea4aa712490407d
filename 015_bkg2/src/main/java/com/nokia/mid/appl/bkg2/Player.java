package com.nokia.mid.appl.bkg2;

/**
 * This class encapsulates the specification of a Backgammon
 * player. The successors of this class produce the moves
 * for the game.
 * 
 * @see ComputerPlayer
 * @see HumanPlayer
 * @see RemotePlayer
 */
abstract class Player {
	
	/**
	 * The color has not been specified (or does not need to be specified from this player's perspective)
	 */
    public final static byte COLOR__UNSPECIFIED=0;

    /**
     * The byte value for player color black
     */
    public final static byte COLOR__BLACK=1;

   /**
    * The byte value for player color white
    */
    public final static byte COLOR__WHITE=2;

    /**
     * Unspecified role
     */
    public final static byte ROLE__UNSPECIFIED=0;

	/**
	 * The role of the player is invitor
	 */
	public final static byte ROLE__INVITOR=1;
	
	/**
	 * The role of the player is invitee
	 */
	public final static byte ROLE__INVITEE=2;

	/**
	 * The type of the player is remote
	 */
	public final static byte TYPE__REMOTE=1;
	
	/**
	 * The type of the player is human
	 */
	public final static byte TYPE__HUMAN=2;
	
	/**
	 * The type of the player is computer
	 */
	public final static byte TYPE__COMPUTER=3;
	
	/**
     * The model of the game where the player belongs
     */
    protected Model model;
    
    /**
     * The color of the player
     */
    private byte color;
    
    /**
     * Instantiates a player
     * 
     * @param model The model where the player belongs
     * @param color The color of the player
     */
    public Player(Model model,byte color) {
        this.model=model;
        this.color=color;
    }
    
	/**
	 * This method instantiates a player for the specified type
	 *
     * @param model The model where the player belongs
     * @param cycler The base-reference to the current event manager instance
     * @param type The type of the player
     * @param color The initial color of the player
	 */
	public static Player getInstance(Model model,EventManager cycler,int type,byte color) throws FatalErrorException {
		Player player;
		switch (type) {
			case TYPE__REMOTE:
				player=new RemotePlayer(model,color);
				break;
			case TYPE__HUMAN:
				player=new HumanPlayer(model,cycler,color);
				break;
			case TYPE__COMPUTER:
				player=new ComputerPlayer(model,cycler,color,BackgammonMIDlet.getPersistanceManager().getDefaultComputerPlayerLevel());
				break;
			default:
				throw new FatalErrorException("Player.getInstance(): Unknown player type!");
		}
		return player;
	}
	
	/**
	 * Returns the type of the player
	 * 
     * @return The type constant of the player 
     */
	public abstract byte getType();

    /**
     * Gives the color of this player
     * 
     * @return The color as byte value, which will be one of the static fields
     */
    public byte getColor() {
    	return color;
    }
    
	/**
	 * This method is called when the player is asked to make its move.
	 * 
	 * @throws FatalErrorException The player can throw fatal errors on non-recoverable breaks
	 */
	public abstract void requestMove() throws FatalErrorException;

	/**
	 * This method is called with the move to be executed
	 * 
	 * @param moves A byte array specifying the move
	 */
	public abstract void manualMove(byte[] moves);
	
	/**
	 * This method is called when the opponent offers a double.
     * 
     * @param barfields The current configuration
     * @param cube The current value of the doubling cube
     * 
	 * @return Whether the player is accepting an opponent's offer
	 */
	public abstract boolean isAcceptingDouble(byte[][] barfields,int cube);
	
	/**
	 * Determines whether the player wants to offer a double.
     * 
     * @param barfields The current configuration
	 * @param cube The current value of the doubling cube
	 * 
	 * @return True if the offering is desired
	 */
	public abstract boolean isOfferingDouble(byte[][] barfields,int cube);

    /**
     * This method is called when the opponent answered the offered double.
     * 
     * @param accepted True if the offered double is accepted
     */
    public abstract void opponentAcceptedDouble(boolean accepted);
}
