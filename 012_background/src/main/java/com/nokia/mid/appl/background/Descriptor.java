package com.nokia.mid.appl.background;

/**
 * A super class for descriptors.
 */
abstract class Descriptor
{
  /**
   * Creates a new descriptor for the given game.
   */
  public Descriptor( Game game, byte color )
  {}
}
