/*
 * Stand-in for MicroEmulator 2.0.4's sampled-audio player, the class its Manager creates for
 * "audio/x-wav", "audio/basic" and "audio/mpeg" (stubs come before the emulator's jars, so this
 * one is loaded). The emulator's plays through a Java Sound Clip and, on a machine with no sound
 * line, throws IllegalArgumentException ("No line matching interface Clip") where MMAPI plays or
 * gives a MediaException. This one reads the sound's length and plays it on a Clip where one
 * opens, else in silence on the clock (a sound Java Sound can't read lasts no time), with its
 * states, media time, loops, end of media, the listeners' STARTED, STOPPED, END_OF_MEDIA and
 * CLOSED events, and a VolumeControl that holds the level set (the sound is not changed by it).
 * Its StopTimeControl stops the player at the media time set (STOPPED_AT_TIME), then is reset.
 */
package javax.microedition.media;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.media.control.StopTimeControl;
import javax.microedition.media.control.VolumeControl;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;

import org.microemu.MIDletBridge;

class SampledAudioPlayer implements Player, VolumeControl, StopTimeControl, Runnable {

	private int state = CLOSED;
	private String type;
	private Clip clip;
	private final Vector listeners = new Vector();
	private long duration;
	/** Media time (microseconds) when the clock last started or was set. */
	private long position;
	private long startedAt;
	private Thread clock;
	private int loops = 1;
	private int level = 100;
	private boolean muted;
	private long stopTime = RESET;

	/** Reads the sound; the player is UNREALIZED after. */
	public boolean open(InputStream in, String type) {
		this.type = type;
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0;) {
				bytes.write(buffer, 0, n);
			}
			AudioInputStream sound = AudioSystem.getAudioInputStream(new ByteArrayInputStream(bytes.toByteArray()));
			duration = (long) (sound.getFrameLength() * 1000000L / sound.getFormat().getFrameRate());
			try {
				clip = AudioSystem.getClip();
				clip.open(sound);
			} catch (Exception e) {
				// No sound line: the sound plays in silence.
				clip = null;
			}
		} catch (Exception e) {
			// A sound Java Sound can't read plays nothing.
		}
		state = UNREALIZED;
		return true;
	}

	private void check() {
		if (state == CLOSED) {
			throw new IllegalStateException("closed");
		}
	}

	private void tell(String event, Object data) {
		for (int i = 0; i < listeners.size(); i++) {
			((PlayerListener) listeners.elementAt(i)).playerUpdate(this, event, data);
		}
	}

	public synchronized void realize() {
		check();
		if (state < REALIZED) {
			state = REALIZED;
		}
	}

	public synchronized void prefetch() {
		realize();
		if (state < PREFETCHED) {
			state = PREFETCHED;
		}
	}

	public synchronized void start() {
		prefetch();
		if (state == STARTED) {
			return;
		}
		if (position >= duration) {
			position = 0;
		}
		state = STARTED;
		startedAt = System.currentTimeMillis();
		if (clip != null) {
			clip.setMicrosecondPosition(position);
			clip.start();
		}
		clock = new Thread(this);
		clock.start();
		tell(PlayerListener.STARTED, new Long(position));
	}

	/**
	 * The clock: stops at the stop time; at the sound's end plays it again while loops remain, else
	 * ends the media.
	 */
	public synchronized void run() {
		Thread me = Thread.currentThread();
		while (clock == me) {
			long left = Math.min(duration, stopTime) - getMediaTime();
			if (left > 0) {
				try {
					wait(left / 1000 + 1);
				} catch (InterruptedException e) {
					return;
				}
			} else if (stopTime < duration || getMediaTime() >= stopTime) {
				position = stopTime;
				stopTime = RESET;
				halt();
				tell(PlayerListener.STOPPED_AT_TIME, new Long(position));
			} else if (--loops != 0) {
				position = 0;
				startedAt = System.currentTimeMillis();
				if (clip != null) {
					clip.setMicrosecondPosition(0);
					clip.start();
				}
			} else {
				position = duration;
				halt();
				tell(PlayerListener.END_OF_MEDIA, new Long(duration));
			}
		}
	}

	private void halt() {
		state = PREFETCHED;
		clock = null;
		notifyAll();
		if (clip != null) {
			clip.stop();
		}
	}

	public synchronized void stop() {
		check();
		if (state == STARTED) {
			position = getMediaTime();
			halt();
			tell(PlayerListener.STOPPED, new Long(position));
		}
	}

	public synchronized void deallocate() {
		stop();
		if (state == PREFETCHED) {
			state = REALIZED;
		}
	}

	public synchronized void close() {
		if (state == CLOSED) {
			return;
		}
		if (state == STARTED) {
			halt();
		}
		state = CLOSED;
		if (clip != null) {
			clip.close();
		}
		MIDletBridge.removeMediaPlayer(this);
		tell(PlayerListener.CLOSED, null);
	}

	public synchronized long setMediaTime(long now) {
		check();
		position = Math.max(0, Math.min(duration, now));
		startedAt = System.currentTimeMillis();
		if (clip != null) {
			clip.setMicrosecondPosition(position);
		}
		notifyAll();
		return position;
	}

	public synchronized long getMediaTime() {
		if (state != STARTED) {
			return position;
		}
		return Math.min(duration, position + (System.currentTimeMillis() - startedAt) * 1000L);
	}

	public int getState() {
		return state;
	}

	public long getDuration() {
		return duration;
	}

	public String getContentType() {
		return type;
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

	public Control getControl(String name) {
		return name.equals("VolumeControl") || name.equals("javax.microedition.media.control.VolumeControl")
				|| name.equals("StopTimeControl") || name.equals("javax.microedition.media.control.StopTimeControl") ? this : null;
	}

	public Control[] getControls() {
		return new Control[] { this };
	}

	public synchronized void setStopTime(long stopTime) {
		this.stopTime = stopTime;
		notifyAll();
	}

	public long getStopTime() {
		return stopTime;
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
}
