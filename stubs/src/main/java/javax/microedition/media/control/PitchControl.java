/*
 * Stand-in for MMAPI's (JSR-135) PitchControl, which MicroEmulator 2.0.4 lacks: raises or lowers
 * the playback pitch without changing the speed. Pitch in milli-semitones. Called members only.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface PitchControl extends Control {

	/** Sets the pitch, kept within getMinPitch()..getMaxPitch(); returns the pitch set. */
	int setPitch(int millisemitones);

	int getMinPitch();

	int getMaxPitch();
}
