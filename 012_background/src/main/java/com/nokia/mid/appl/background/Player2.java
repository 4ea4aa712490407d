package com.nokia.mid.appl.background;

/**
 * A hierarchy for specifying what a player does. The super class is
 * abstract and must be subclassed. The <code>getType()</code> method
 * returns the type identifier.
 */
abstract class Player2
{
  /** Creates a player attached to the given game. */
  public Player2( BackgammonModel c, byte color )
  {
    context = c;
  }

  /**
   * Instantiates a new player.
   * @param context    the game to which the player is attached.
   * @param eventQueue the event queue for posting input.
   * @param type       the type of the new player: 1 for an idle player,
   *                   2 for a human player and 3 for a data player.
   * @param param      A byte passed on to the new player.
   */
  public static
  Player2 create( BackgammonModel context,
                  EventQueue eventQueue,
                  int type, byte param )
  throws AppException
  {
    // Each case must agree with the getType value of the class it creates: 1 idle, 2 human, 3
    // data.
    switch( type ) {
      case 1:
        return new IdlePlayer( context, param );

      case 2:
        return new HumanPlayer( context, eventQueue, param );

      case 3:
        // A data player gets the stored computer level as its kind. param becomes its type byte.
        byte su = BackgammonMidlet.getGameStore().getLevel();
        return new DataPlayer( context, eventQueue, param, su );

      default:
        // Any other type is an error, not a fallback player.
        throw new AppException( "Player.getInstance(): Unknown player type!" );
      
    }
  }

  /**
   * Executes the player's function. Typically called by the
   * control code that controls the players for each turn.
   */
  public abstract void execute() throws AppException;

  /**
   * Returns the player's type.
   */
  public abstract byte getType();

  protected BackgammonModel context;
}
