/*
 * A TimeRange that repeats its segments back to back from its start until its end. getSegment and
 * render both lay the segments out by calling advance on each one in turn, looping over the list
 * as often as needed. Both methods therefore overwrite every segment's start and end, and both are
 * synchronized on the track. With no segments, or with start and end still -1, neither loop runs.
 */
package com.nokia.mid.appl.vira;

import java.util.Vector;

public class Track
  extends TimeRange
  implements Timeline
{
  private Vector segments = null;
  private long duration = -1L;
  
  /**
   * advance sets end to start + duration and ignores its end argument. For example, duration 500
   * with advance(1000, x) gives the span 1000 to 1500.
   */
  public Track(long duration)
  {
    this.duration = duration;
    this.segments = new Vector(4, 2);
  }
  
  public void addSegment(ScheduledEvent segment)
  {
    this.segments.addElement(segment);
  }
  
  /**
   * Example: the track spans 0 to 1000 and each segment's advance makes it 300 long. A covers
   * 0-300, B 300-600, A 600-900, and B 900-1000 after clipping, so getSegment(950) returns B.
   */
  public synchronized ScheduledEvent getSegment(long time)
  {
    this.segments.trimToSize();
    ScheduledEvent found = null;
    boolean done = false;
    long position = getStart();
    // Lay segments out one after another, repeating until the track's end
    while ((!done) && (position < getEnd()) && (this.segments.size() > 0))
    {
      for (int i = 0; i < this.segments.size(); i++)
      {
        ScheduledEvent segment = (ScheduledEvent)this.segments.elementAt(i);
        segment.advance(position, -1L);
        if (segment.getEnd() > getEnd()) {
          segment.setEnd(getEnd());
        }
        position = segment.getEnd();
        if ((time >= segment.getStart()) && (time < segment.getEnd()))
        {
          found = segment;
          done = true;
          break;
        }
      }
      if (position >= getEnd()) {
        return found;
      }
    }
    return found;
  }
  
  public void advance(long start, long end)
  {
    setStart(start);
    setEnd(getStart() + this.duration);
  }
  
  public synchronized void render(PlaybackController handler, long time)
  {
    long position = getStart();
    while ((position < getEnd()) && (this.segments.size() > 0))
    {
      for (int i = 0; i < this.segments.size(); i++)
      {
        ScheduledEvent segment = (ScheduledEvent)this.segments.elementAt(i);
        segment.advance(position, -1L);
        // Unlike getSegment, a segment that would overrun the end is not clipped. It is skipped
        // and ends the loop.
        if (segment.getEnd() > getEnd())
        {
          position = getEnd();
          break;
        }
        segment.render(handler, time);
        position = segment.getEnd();
        // Stops after rendering the segment that reaches or passes time.
        if ((position >= getEnd()) || (position >= time)) {
          return;
        }
      }
    }
  }
  
  public Vector getSegments()
  {
    this.segments.trimToSize();
    return this.segments;
  }
  
  public long getDuration()
  {
    return this.duration;
  }
}
