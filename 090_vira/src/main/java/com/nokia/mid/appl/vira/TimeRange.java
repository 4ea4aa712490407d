package com.nokia.mid.appl.vira;

/**
 * A span whose start and end are both -1 until set. Each subclass decides in advance how the end
 * follows the start.
 */
public abstract class TimeRange
{
  private long start = -1L;
  private long end = -1L;
  
  public abstract void advance(long start, long end);
  
  public abstract void render(PlaybackController handler, long time);
  
  public long getStart()
  {
    return this.start;
  }
  
  public void setStart(long start)
  {
    this.start = start;
  }
  
  public long getEnd()
  {
    return this.end;
  }
  
  public void setEnd(long end)
  {
    this.end = end;
  }
}
