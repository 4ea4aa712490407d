/*
 * Binds a key id to a hold action fired on press and an optional release action fired on release
 * after a press. Repeating actions refire the hold action from one shared Timer, first after 800
 * ms and then every 200 ms. repeatTask is guarded by lock and holds the single repeat that all
 * instances share.
 */
package com.nokia.mid.appl.vira;

import java.util.Timer;
import java.util.TimerTask;

public class KeyAction {
	protected final int keyId;
	protected final Resettable releaseAction;
	protected final Resettable holdAction;
	protected int textIndex;
	protected final boolean repeating;
	private static Timer repeatTimer;
	private static TimerTask repeatTask = null;
	private static final int lock[] = new int[0];
	private boolean pressed;

	public KeyAction(int id, Resettable holdAction) {
		this(id, holdAction, false);
	}

	public KeyAction(int id, Resettable holdAction, boolean repeating) {
		this(id, holdAction, null, -1, repeating);
	}

	public KeyAction(int id, Resettable holdAction, int textIndex) {
		this(id, holdAction, null, textIndex, false);
	}

	public KeyAction(int id, Resettable holdAction, Resettable releaseAction,
			int textIndex, boolean repeating) {
		keyId = id;
		this.releaseAction = releaseAction;
		this.holdAction = holdAction;
		pressed = false;
		this.textIndex = textIndex;
		this.repeating = repeating;
	}

	/**
	 * The shorter constructors pass -1 as the text index, so their label is NA.
	 */
	public String getText() {
		if (textIndex >= 0) {
			return StringTable.get(textIndex);
		}
		return "NA";
	}

	public final int getId() {
		return keyId;
	}

	/**
	 * Cancels the shared repeat whichever action started it; releaseAction fires only when this
	 * action saw a press, so a stray release does nothing.
	 */
	public final void release() {
		cancelRepeat();
		if (releaseAction != null && pressed) {
			releaseAction.reset();
		}
		pressed = false;
	}

	private void fireHold() {
		if (holdAction != null) {
			holdAction.reset();
		}
	}

	public final void press() {
		pressed = true;

		// The catch-all key ids leave a running repeat untouched.
		if (keyId != Integer.MIN_VALUE && keyId != -2147483647) {
			cancelRepeat();
		}
		fireHold();

		if (repeating) {
			// repeatTimer is created once and reused, while each repeat gets a fresh TimerTask
			// because a TimerTask can be scheduled only once.
			synchronized (lock) {
				repeatTask = new TimerTask() {
					public final void run() {
						fireHold();
					}
				};
				if (repeatTimer == null) {
					repeatTimer = new Timer();
				}
				repeatTimer.scheduleAtFixedRate(repeatTask, 800L, 200L);
			}
		}
	}

	public static void cancelRepeat() {
		synchronized (lock) {
			if (repeatTask != null) {
				repeatTask.cancel();
				repeatTask = null;
			}
		}
	}
}
