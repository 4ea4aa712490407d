/*
 * Stand-in for MicroEmulator 2.0.4's MIDI player, the class its Manager creates for "audio/midi"
 * (stubs come before the emulator's jars, so this one is loaded). The emulator's ties Java
 * Sound's sequencer to the synthesizer and, on a machine with no sound line, is left without a
 * sequencer: its media time stays 0 and the song never ends; its getControl knows only
 * "VolumeControl". This one runs the sequencer on its own and ties it to the synthesizer where
 * one opens, so without a sound line the song still runs, in silence, with its states, media time
 * and end of media. It hands out its VolumeControl and PitchControl (short or full name), which
 * hold the level and the pitch set; the sound itself is not changed by them.
 */
package javax.microedition.media;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.media.control.PitchControl;
import javax.microedition.media.control.VolumeControl;
import javax.sound.midi.MetaEventListener;
import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Receiver;
import javax.sound.midi.Sequencer;

import org.microemu.MIDletBridge;

class MidiAudioPlayer implements Player, VolumeControl, PitchControl, MetaEventListener {

	private static final String PACKAGE = "javax.microedition.media.control.";
	private static final int END_OF_TRACK = 47;
	private static final int MIN_PITCH = -12000;
	private static final int MAX_PITCH = 12000;

	private volatile int state = CLOSED;
	private Sequencer sequencer;
	private Receiver synth;
	private final Vector listeners = new Vector();
	private int loops = 1;
	private int level = 100;
	private boolean muted;
	private int pitch;

	/** Reads the song; the player is UNREALIZED after, CLOSED where the song can't be read. */
	public boolean open(InputStream in, String type) {
		try {
			sequencer = MidiSystem.getSequencer(false);
			sequencer.open();
			try {
				synth = MidiSystem.getReceiver();
				sequencer.getTransmitter().setReceiver(synth);
			} catch (MidiUnavailableException e) {
				// No sound line: the song runs in silence.
			}
			sequencer.setSequence(in);
			sequencer.addMetaEventListener(this);
			state = UNREALIZED;
			return true;
		} catch (Exception e) {
			close();
			return false;
		}
	}

	private void check() {
		if (state == CLOSED) {
			throw new IllegalStateException("closed");
		}
	}

	public void realize() {
		check();
		if (state < REALIZED) {
			state = REALIZED;
		}
	}

	public void prefetch() {
		realize();
		if (state < PREFETCHED) {
			state = PREFETCHED;
		}
	}

	public void start() {
		prefetch();
		if (state != STARTED) {
			state = STARTED;
			sequencer.start();
		}
	}

	public void stop() {
		check();
		if (state == STARTED) {
			sequencer.stop();
			state = PREFETCHED;
		}
	}

	public void deallocate() {
		stop();
		if (state == PREFETCHED) {
			state = REALIZED;
		}
	}

	public void close() {
		if (state == CLOSED && sequencer == null) {
			return;
		}
		state = CLOSED;
		MIDletBridge.removeMediaPlayer(this);
		if (sequencer != null) {
			sequencer.close();
			sequencer = null;
		}
		if (synth != null) {
			synth.close();
			synth = null;
		}
	}

	/** At the song's end: plays it again while loops remain, else stops and tells the listeners. */
	public void meta(MetaMessage message) {
		if (message.getType() != END_OF_TRACK || state != STARTED) {
			return;
		}
		if (--loops != 0) {
			sequencer.setMicrosecondPosition(0);
			sequencer.start();
			return;
		}
		state = PREFETCHED;
		Long time = new Long(getMediaTime());
		for (int i = 0; i < listeners.size(); i++) {
			((PlayerListener) listeners.elementAt(i)).playerUpdate(this, PlayerListener.END_OF_MEDIA, time);
		}
	}

	public long setMediaTime(long now) {
		check();
		sequencer.setMicrosecondPosition(now);
		return getMediaTime();
	}

	public long getMediaTime() {
		Sequencer s = sequencer;
		return s == null ? TIME_UNKNOWN : s.getMicrosecondPosition();
	}

	public int getState() {
		return state;
	}

	public long getDuration() {
		Sequencer s = sequencer;
		return s == null ? TIME_UNKNOWN : s.getMicrosecondLength();
	}

	public String getContentType() {
		return "audio/midi";
	}

	public void setLoopCount(int count) {
		loops = count;
	}

	public void addPlayerListener(PlayerListener listener) {
		listeners.addElement(listener);
	}

	public void removePlayerListener(PlayerListener listener) {
		listeners.removeElement(listener);
	}

	public Control getControl(String type) {
		String name = type.startsWith(PACKAGE) ? type.substring(PACKAGE.length()) : type;
		return name.equals("VolumeControl") || name.equals("PitchControl") ? this : null;
	}

	public Control[] getControls() {
		return new Control[] { this };
	}

	public int setLevel(int level) {
		this.level = Math.max(0, Math.min(100, level));
		return this.level;
	}

	public int getLevel() {
		return level;
	}

	public void setMute(boolean mute) {
		muted = mute;
	}

	public boolean isMuted() {
		return muted;
	}

	public int setPitch(int millisemitones) {
		pitch = Math.max(MIN_PITCH, Math.min(MAX_PITCH, millisemitones));
		return pitch;
	}

	public int getMinPitch() {
		return MIN_PITCH;
	}

	public int getMaxPitch() {
		return MAX_PITCH;
	}
}
