/*
 * A time-indexed sequence of ScheduledEvent segments with lookup by time and a total duration.
 */
package com.nokia.mid.appl.vira;

import java.util.Vector;

public abstract interface Timeline
{
  public abstract ScheduledEvent getSegment(long time);
  
  public abstract Vector getSegments();
  
  public abstract long getDuration();
}
