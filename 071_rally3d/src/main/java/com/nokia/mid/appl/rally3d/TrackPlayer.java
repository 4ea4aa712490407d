/*
 * Clears the inherited track list and refills it with six MIDI resources, so onKey indexes 0 to 5
 * map to these paths in order.
 */
package com.nokia.mid.appl.rally3d;

final class TrackPlayer extends MidiPlayer
{

	public TrackPlayer()
	{
	}

	final void update()
	{
		reset2();
		addTrack("/midi/check.mid", "audio/midi");
		addTrack("/midi/plink1.mid", "audio/midi");
		addTrack("/midi/plink2.mid", "audio/midi");
		addTrack("/midi/title.mid", "audio/midi");
		addTrack("/midi/goal.mid", "audio/midi");
		addTrack("/midi/crash.mid", "audio/midi");
		index++;
	}
}
