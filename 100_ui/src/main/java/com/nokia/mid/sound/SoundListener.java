package com.nokia.mid.sound;

/**
 * Told when a Sound starts (Sound.SOUND_PLAYING) or stops (Sound.SOUND_STOPPED).
 */
public interface SoundListener {
	void soundStateChanged(Sound sound, int event);
}
