/*
 * Stand-in for MMAPI's (JSR-135) StopTimeControl, which MicroEmulator 2.0.4 lacks: the stop time
 * of a player (microseconds of media time); the stubs' sampled-audio player implements it.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface StopTimeControl extends Control {

	long RESET = Long.MAX_VALUE;

	void setStopTime(long stopTime);

	long getStopTime();
}
