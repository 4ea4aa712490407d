/*
 * Searches moves for side 2 on the model's board, last dice and last bonus, then posts them all in
 * one event with code 63, without debouncing. execute reads the model and changes it only by
 * selecting the first end in state 5.
 */
package com.nokia.mid.appl.background;

/**
 * A player that searches its moves and posts them all at once.
 */
final class DataPlayer
  extends Player2
{
  public DataPlayer( BackgammonModel context,
                     EventQueue queue,
                     byte type,
                     byte subType )
  {
    super( context, type );
    this.queue = queue;
    this.subType = subType;
  }

  public final void execute()
  throws AppException
  {
    Game g = new Game( context );
    MoveSearch s = new MoveSearch( g, ( byte )2 );
    // subType is the only search option; Player2.create fills it with the stored computer level.
    Object[] filter = new Object[]{ new Byte( subType ) };
    s.setOptions( filter );
    
    byte[][]    board = context.getBoard();
    byte[]      dice  = context.getLastDice();
    Position    p     = Position.create
      ( board, ( byte )2, dice[ 0 ], dice[ 1 ], context.getLastBonus() );
    byte[][]    moves = s.findMoves( p );
    Object[][]  data  = new Object[ moves.length][];
    // Each move becomes an array of true, byte 1 and byte 2; byte 0 is not passed on.
    for( int i = 0; i < moves.length; i++ ) {
      Object[] move = new Object[ 3 ];
      move[ 0 ] = new Boolean    ( true     );
      move[ 1 ] = new Byte       ( moves[ i ][ 1 ] );
      move[ 2 ] = new Byte       ( moves[ i ][ 2 ] );
      data[ i ] = move;
    }

    // in state 5, also select the first end.
    if( context.getState() == 5 ) {
      context.selectFirstEnd();
    }
    
    GameEvent event = new GameEvent( 63, data );
    queue.enqueue( event, false );
  }

  public final byte getType()
  {
    return 3;
  }

  public final byte getKind()
  {
    return subType;
  }

  private byte subType;
  private EventQueue queue;
}
