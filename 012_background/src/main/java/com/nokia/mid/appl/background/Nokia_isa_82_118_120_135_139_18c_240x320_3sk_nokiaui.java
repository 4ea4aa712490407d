package com.nokia.mid.appl.background;

import java.io.IOException;

/**
 * A midlet that is initialized by asking from the factory classes.
 * The class specifies the included modules.
 */
public class Nokia_isa_82_118_120_135_139_18c_240x320_3sk_nokiaui
  extends BackgammonMidlet
{
  /**
   * All setup happens in the superclass. This subclass only supplies the factories below.
   */
  public Nokia_isa_82_118_120_135_139_18c_240x320_3sk_nokiaui()
  throws Throwable
  {}

  public final BackgroundStore createStorage()
  throws IOException
  {
    return new BackgroundStore();
  }

  public final MessageManager createSession()
  throws IOException
  {
    // The session posts to the midlet's own event queue.
    return new MessageManager( getEventQueue() );
  }
}
