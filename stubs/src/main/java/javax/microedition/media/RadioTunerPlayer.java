/*
 * Stand-in for the phone's FM radio tuner ("capture://radio?f=<kHz>k&st=auto"), which the
 * emulator has no device for: a silent Player with its states and a VolumeControl. The level and
 * mute it holds are what the phone's volume keys set on a real tuner; each change is reported to
 * the listeners as VOLUME_CHANGED, and the state changes as STARTED, STOPPED and CLOSED, on the
 * player's own event thread as MMAPI delivers them.
 */
package javax.microedition.media;

import java.util.Vector;

import javax.microedition.media.control.VolumeControl;

public class RadioTunerPlayer implements Player, VolumeControl, Runnable {

	private final String locator;
	private volatile int state = UNREALIZED;
	private final Vector listeners = new Vector();
	private final Vector events = new Vector();
	private Thread eventThread;
	private int level = 50;
	private boolean muted;
	private long startedAt = -1;
	private long mediaTime;

	public RadioTunerPlayer(String locator) {
		this.locator = locator;
	}

	/** The locator this tuner was opened with, "capture://radio?f=...". */
	public String getLocator() {
		return locator;
	}

	public void realize() throws MediaException {
		check();
		if (state == UNREALIZED) {
			state = REALIZED;
		}
	}

	public void prefetch() throws MediaException {
		realize();
		if (state == REALIZED) {
			state = PREFETCHED;
		}
	}

	public void start() throws MediaException {
		prefetch();
		if (state != STARTED) {
			state = STARTED;
			startedAt = System.currentTimeMillis();
			post(PlayerListener.STARTED, new Long(getMediaTime()));
		}
	}

	public void stop() throws MediaException {
		check();
		if (state == STARTED) {
			mediaTime = getMediaTime();
			startedAt = -1;
			state = PREFETCHED;
			post(PlayerListener.STOPPED, new Long(mediaTime));
		}
	}

	public void deallocate() {
		check();
		if (state == STARTED) {
			try {
				stop();
			} catch (MediaException e) {
			}
		}
		if (state == PREFETCHED) {
			state = REALIZED;
		}
	}

	public void close() {
		if (state != CLOSED) {
			deallocate();
			state = CLOSED;
			post(PlayerListener.CLOSED, null);
		}
	}

	public long setMediaTime(long now) throws MediaException {
		throw new MediaException("the radio can't seek");
	}

	public long getMediaTime() {
		return startedAt < 0 ? mediaTime : mediaTime + (System.currentTimeMillis() - startedAt) * 1000;
	}

	public int getState() {
		return state;
	}

	public long getDuration() {
		return TIME_UNKNOWN;
	}

	public String getContentType() {
		return "audio/x-radio";
	}

	public void setLoopCount(int count) {
	}

	public void addPlayerListener(PlayerListener listener) {
		check();
		if (listener != null && !listeners.contains(listener)) {
			listeners.addElement(listener);
		}
	}

	public void removePlayerListener(PlayerListener listener) {
		check();
		listeners.removeElement(listener);
	}

	public Control getControl(String type) {
		check();
		return "VolumeControl".equals(type) || "javax.microedition.media.control.VolumeControl".equals(type) ? this : null;
	}

	public Control[] getControls() {
		check();
		return new Control[] { this };
	}

	public int setLevel(int value) {
		level = Math.max(0, Math.min(100, value));
		post(PlayerListener.VOLUME_CHANGED, this);
		return level;
	}

	public int getLevel() {
		return muted ? 0 : level;
	}

	public void setMute(boolean mute) {
		if (muted != mute) {
			muted = mute;
			post(PlayerListener.VOLUME_CHANGED, this);
		}
	}

	public boolean isMuted() {
		return muted;
	}

	private void check() {
		if (state == CLOSED) {
			throw new IllegalStateException("player closed");
		}
	}

	private void post(String event, Object data) {
		synchronized (events) {
			events.addElement(new Object[] { event, data });
			if (eventThread == null) {
				eventThread = new Thread(this, "RadioTunerEvents");
				eventThread.setDaemon(true);
				eventThread.start();
			}
			events.notifyAll();
		}
	}

	/** Delivers the events in order, one at a time. */
	public void run() {
		while (true) {
			Object[] event;
			synchronized (events) {
				while (events.isEmpty()) {
					try {
						events.wait();
					} catch (InterruptedException e) {
						return;
					}
				}
				event = (Object[]) events.elementAt(0);
				events.removeElementAt(0);
			}
			PlayerListener[] all;
			synchronized (listeners) {
				all = new PlayerListener[listeners.size()];
				listeners.copyInto(all);
			}
			for (int i = 0; i < all.length; i++) {
				all[i].playerUpdate(this, (String) event[0], event[1]);
			}
		}
	}
}
