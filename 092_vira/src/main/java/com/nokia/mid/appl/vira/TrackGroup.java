/*
 * Plays its children one after another: schedule lays them end to end from a start time, and
 * render defers to the superclass unless looping. It also records a second name and a parent
 * sequence.
 */
package com.nokia.mid.appl.vira;

public final class TrackGroup extends MediaSequence {
	
	private String name2 = null;
	
	private boolean looping = false;
	private MediaSequence parent = null;
	
	public TrackGroup(String name1, String name2){
		super(name1);
		this.name2 = name2;
	}
	
	public final void setLooping(boolean looping) {
		this.looping = looping;
	}
	
	public final boolean isLooping(){ return looping; }
	
	public final String getName2(){ return name2; }
	
	public final void schedule(long startTime, long duration) {
		super.setStartTime(startTime);
		for(int i = 0; i < children.size(); ++i) {
			Resource timeline = (Resource) children.elementAt(i);			
			// Without looping each child is bounded by duration and its end clamped to it;
			// startTime takes the unclamped end, so with duration 100 and a child ending at 150,
			// the next child starts at 150.
			timeline.schedule(startTime, !looping ? duration : -1);

			long endTime = timeline.getEndTime();			
			if(endTime > duration && !looping)
				timeline.setEndTime(duration);
			
			startTime = endTime;
		}
		
		super.setEndTime(startTime);
	}
	
	public final void render(PlaybackController d, long time) {
		if(!looping) {
			super.render(d, time);
			return;
		}
		
		// When looping, the time argument is unused: every child renders at the group start plus
		// the sum of the children's current times, taken from a snapshot of the children.
		long total = totalDuration();
		Resource[] timelines = new Resource[children.size()];
		children.copyInto(timelines);
		
		for(int i = 0; i < timelines.length; ++i) {
			Resource timeline = timelines[i];
			timeline.render(d, super.getStartTime() + total);
		}
	}
	
	private long totalDuration() {
		long res = 0;
		Resource[] timelines = new Resource[children.size()];
		children.copyInto(timelines);
		for(int i = 0; i < timelines.length; ++i) {
			// Children of a looping group must be Timelines, or this cast throws
			// ClassCastException.
			Timeline timeline = (Timeline) timelines[i];
			res += timeline.getCurrentTime();
		}
		
		return res;
	}

	public final MediaSequence getParent() {
		return parent;
	}

	public final void setParent(MediaSequence parent) {
		this.parent = parent;
	}
}
