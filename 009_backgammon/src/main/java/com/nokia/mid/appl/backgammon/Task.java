package com.nokia.mid.appl.backgammon;

/**
 * A unit of work whose failure is reported as a GameException.
 */
interface Task
{
	// Invoked to perform this task
	void perform()
	throws GameException;
}
