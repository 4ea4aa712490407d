/*
 * Resets the inherited player, registers six MIDI resources from /midi in a fixed order, each
 * typed "audio/midi", then increments the inherited count.
 */
package com.nokia.mid.appl.rally3d;

final class SoundBank extends SoundPlayer
{
    public SoundBank() throws Exception {
    }

    final void init() {
        this.reset();
        this.addTrack("/midi/check.mid", "audio/midi");
        this.addTrack("/midi/plink1.mid", "audio/midi");
        this.addTrack("/midi/plink2.mid", "audio/midi");
        this.addTrack("/midi/title.mid", "audio/midi");
        this.addTrack("/midi/goal.mid", "audio/midi");
        this.addTrack("/midi/crash.mid", "audio/midi");
        ++this.count;
    }
}
