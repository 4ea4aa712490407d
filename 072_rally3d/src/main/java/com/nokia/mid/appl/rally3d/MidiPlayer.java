/*
 * Each timer tick calls reset2, then registers the same six MIDI resources in fixed order and
 * increments counter.
 */
package com.nokia.mid.appl.rally3d;

class MidiPlayer extends MusicPlayer {
	public MidiPlayer() throws Exception {
	}

	void onTimer(int i) {
		reset2();
		addTrack("/midi/check.mid", "audio/midi");
		addTrack("/midi/plink1.mid", "audio/midi");
		addTrack("/midi/plink2.mid", "audio/midi");
		addTrack("/midi/title.mid", "audio/midi");
		addTrack("/midi/goal.mid", "audio/midi");
		addTrack("/midi/crash.mid", "audio/midi");
		counter++;
	}
}
