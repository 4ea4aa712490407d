package com.nokia.mid.appl.background;

/**
 * Receives ticks from a Heartbeat, such as the one MessageManager starts.
 */
interface Callback{

  /**
   * Implemented by the class to be called when timer timeouts.
   * 
   * @param timer The timer which just timeouted
   */
  void onTick(Heartbeat timer);
}
