package com.nokia.mid.appl.search.cm;

/**
 *	An interface for designating Runnables which can be be stopped
 */
public interface WorkerRunnable extends Runnable
{
	/** Stops a runnable
	 *
     */
	void stop();

	/** Executes the core logic of implementing WorkerRunnables
	 */
	public void run();
}
