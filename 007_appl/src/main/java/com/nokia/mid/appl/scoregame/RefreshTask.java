package com.nokia.mid.appl.scoregame;

import java.util.TimerTask;

// timer task that triggers a periodic refresh of the game canvas
public class RefreshTask extends TimerTask {
	private GameCanvas target = null;
	//CONSTRUCTOR
	public RefreshTask(GameCanvas target_) {
		target = target_;
	}
	//=========================================================================
	//RUN - timer task
	//=========================================================================
	public void run() {
		// Runs on the Timer's thread, not the UI thread; target must be set before the task is
		// scheduled.
		target.refresh();
	}
}
