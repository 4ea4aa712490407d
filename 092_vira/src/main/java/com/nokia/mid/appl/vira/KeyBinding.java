package com.nokia.mid.appl.vira;

import java.util.Timer;
import java.util.TimerTask;

/**
 * A representation of a key binding. Stores symbolic label for the key, a
 * command to execute when the key is pressed and another command to execute
 * when the key is released.
 * 
 *  
 */
public class KeyBinding {

	/**
	 * Key code of this binding.
	 */
	protected final int keyCode;

	/**
	 * Commands to execute on key press.
	 */
	protected final Resettable pressAction;

	/**
	 * Commands to execute on key release.
	 */
	protected final Resettable releaseAction;

	/**
	 * Index to string table for representation of this key binding.
	 */
	protected int textIndex;

	/**
	 * indicates if this key should support push and hold functionality.
	 */
	protected final boolean repeating;

	/** Shared repeat timer used for button repeat. */
	private static Timer timer = null;

	/** Task for the repeat functionality. */
	private static TimerTask repeatTask = null;

	/** Shared lock for the repeatTask. */
	private static final int[]	repeatLock			= new int[0];

	/**
	 * if the key was pressed.
	 */
	private boolean pressed;

	/**
	 * Creates a new key binding without label.
	 * 
	 * @param code
	 *            key code to bind
	 * @param action
	 *            Resettable action object to execute
	 */
	public KeyBinding(int code, Resettable action) {
		// With no text index, getText returns "NA".
		this(code, action, false);
	}

	/**
	 * Creates a new key binding without label.
	 * 
	 * @param code
	 *            key code to bind
	 * @param action
	 *            Resettable action object to execute
	 * @param r
	 *            is it a repeatable key binding
	 */
	public KeyBinding(int code, Resettable action, boolean r) {
		this(code, action, null, -1, r);
	}

	/**
	 * Creates a new key binding with existing label using the text index.
	 * 
	 * @param code
	 *            key code to bind
	 * @param action
	 *            Resettable action object to execute
	 * @param textIdx
	 *            String table index of key's text
	 */
	public KeyBinding(int code, Resettable action, int textIdx) {
		this(code, action, null, textIdx, false);
	}

	/**
	 * Initializes the key binding. Constructors access this function to
	 * initialize the object.
	 * 
	 * @param code
	 *            key code to bind
	 * @param rel
	 *            release action to execute
	 * @param press
	 *            press action to execute
	 * @param idx
	 *            index to string table
	 * @param rpt
	 *            if the key is a repeatable key
	 */
	public KeyBinding(int code, Resettable rel, Resettable press,
			int idx, boolean rpt) {
		// Note the order: rel comes before press. The shorter constructors pass their one action
		// as rel, so it runs on press and on each repeat, and pressAction stays null.
		keyCode = code;
		pressAction = press;
		releaseAction = rel;
		pressed = false;
		textIndex = idx;
		repeating = rpt;
	}

	/**
	 * Returns key's text.
	 * 
	 * @return text to display or "NA" if index is invalid
	 */
	public String getText() {
		if (textIndex >= 0) {
			// A negative index, which is the default for unlabeled bindings, gives "NA".
			return (StringTable.get(textIndex));
		}

		return "NA";
	}

	/**
	 * Returns associated key code for this binding.
	 * 
	 * @return a key code
	 */
	public final int getKeyCode() {
		return keyCode;
	}

	/**
	 * Cancels repeating and executes the press action if the key was pressed.
	 */
	public final void release() {
		// Stops the repeat first, then runs pressAction only if a press was seen, so a release
		// without a press does nothing.
		cancelRepeat();
		if (this.pressAction != null && pressed) {
			this.pressAction.reset();
		}
		pressed = false;
	}

	/**
	 * Executes the release action if it is set.
	 */
	private void fireReleaseAction() {
		if (releaseAction != null) {
			releaseAction.reset();
		}
	}

	/**
	 * Calls command execution for key pressed.
	 */
	public final void press() {
		pressed = true;
		// The fallback and any-key codes fire after a real key's own binding in the same press, so
		// cancelling here would stop the repeat that key has just started.
		if ((keyCode != Integer.MIN_VALUE)
				&& (keyCode != -2147483647)) {
			cancelRepeat();
		}
		// releaseAction runs immediately on press, and again on every repeat tick.
		fireReleaseAction();
		if (repeating) {
			synchronized (repeatLock) {
				if (repeatTask != null) {
					repeatTask.cancel();
				}
				repeatTask = new TimerTask() {
					private final KeyBinding binding;
					/**
					 * Construct task with reference to self binding.
					 */
					{
						binding = KeyBinding.this;						
					}
					public final void run() {
						repeatTick(binding);
					}					
				};
				if (timer == null)
				{
					// Created lazily and shared by all bindings; only tasks are cancelled, never
					// the timer itself.
					timer = new Timer ();
				}
				// The first repeat comes after 800 ms, then one every 200 ms. Holding for 2000 ms
				// runs the action at press and at 800, 1000 and so on up to 2000: eight runs in
				// all.
				timer.scheduleAtFixedRate(repeatTask, 800, 200);
			}
		}
	}
	/**
	 * Cancel repeat timer if it exists.
	 */
	public static void cancelRepeat(){
		// Static, so it cancels whichever binding's repeat is running.
		synchronized (repeatLock) {
			if (repeatTask != null)
			{
				repeatTask.cancel();
				repeatTask = null;
			}
		}
	}
	/**
	 * Fires release action of the given binding.
	 * 
	 * @param binding
	 *            just binding
	 */
	static void repeatTick(KeyBinding binding)
	{
		// Called on the Timer thread, not the UI event thread.
		binding.fireReleaseAction();
	}
}
