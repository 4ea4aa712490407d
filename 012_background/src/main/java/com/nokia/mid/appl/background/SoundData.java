package com.nokia.mid.appl.background;

/**
 * A position that stores a grid of bytes together with a side,
 * a channel and a state.
 */
final class SoundData
  extends Position
{
  /**
   * The grid is stored as given, not copied, and getGrid returns that same array.
   */
  public SoundData( byte[][] data, byte side, byte channels, byte state )
  {
    this.data = data;
    this.side = side;
    this.channel = channels;
    this.state = state;
  }

  /**
   * Returns the state: <code>0</code> means finished.
   */
  public final byte getState()
  {
    return state;
  }

  public final void setState( byte newState )
  {
    state = newState;
  }

  /**
   * Returns the channel.
   */
  public final byte getChannel()
  {
    return channel;
  }

  /**
   * Returns the side.
   */
  public final byte getSide()
  {
    return side;
  }

  public final byte[][] getGrid()
  {
    return data;
  }

  /**
   * Checks if the state is <code>0</code>, i.e. finished.
   */
  public final boolean isFinished()
  {
    // Only 0 counts as finished. Every other value, negative ones included, is unfinished.
    if( state == 0 ) return true;
    else return false;
  }

  private byte   side;
  private byte   channel;
  private byte   state;
  private byte[][] data;
}
