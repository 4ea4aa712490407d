/*
 * A player whose execute does nothing; Player2.create builds it for type 1.
 */
package com.nokia.mid.appl.background;

/**
 * A player that does nothing.
 */
final class IdlePlayer
  extends Player2
{
  public IdlePlayer( BackgammonModel context, byte param )
  {
    super( context, param );
  }

  public final byte getType()
  {
    return 1;
  }

  public final void execute()
  {}
}
