package com.nokia.mid.appl.vira;

import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * This class implements app-specific key bindings.
 * 
 *  
 */
public abstract class BaseCanvas extends Canvas implements Repaintable {
	/**
	 * Collection of key bindings to associate fired codes with commands. Keys
	 * are stored as Integer objects using key codes for operations, values
	 * are stored as KeyBindings.
	 * 
	 */
	protected final Hashtable bindings;

	/**
	 * A symbolic reference for last command.
	 */
	protected KeyBinding currentBinding = null;
/**
	 * Creates a new Canvas and initializes its bindings hashtable.
	 */
	public BaseCanvas() {
		super();
		// Holds one binding per key code; putting another binding for the same code replaces the
		// first.
		bindings = new Hashtable(8);
	}

	/**
	 * Clips rect and returns original one
	 * 
	 * @param rect
	 *            to be clipped
	 * @param g
	 *            graphics to be clipped
	 * @return clip
	 */
	public static Rect applyClip(Rect rect, Graphics g) {
		Rect temp = rect;

		// Returns the rect that was passed in, not the earlier clip; call getClip first if the old
		// clip must be restored.
		g.setClip(temp.x, temp.y, temp.width, temp.height);
		return temp;
	}

	/**
	 * Retrieves current clip of specified Graphics object.
	 * 
	 * @param g
	 *            Graphics object
	 * @return current clip
	 */
	public static Rect getClip(Graphics g) {
		// Returns a new Rect each time, so it stays unchanged when the clip changes later.
		return new Rect(g.getClipX(), g.getClipY(), g
				.getClipWidth(), g.getClipHeight());
	}

	/**
	 * Returns the text label of the binding for the given key code.
	 * 
	 * @param keyCode
	 *            key code of interest
	 * 
	 * @return label bound to the key code or an empty string if no label is
	 *         defined
	 */
	protected final String labelFor(int keyCode) {
		KeyBinding binding = null;
		if ((binding = findBinding(keyCode)) == null) {
			// A missing binding gives an empty string, while a binding with no text index gives
			// "NA".
			return "";
		}
		return binding.getText();
	}

	/**
	 * Finds a key binding for a given key code in the private hashtable.
	 * 
	 * @param keyCode
	 *            the key code for which a binding is searched.
	 * 
	 * @return the KeyBinding object associated with the key code or null if no
	 *         such binding exists.
	 */
	protected final KeyBinding findBinding(int keyCode) {
		// get the KeyBinding for the key
		KeyBinding binding = (KeyBinding) bindings
				.get(new Integer(keyCode));
		// Integer keys compare by value, so a freshly boxed code finds the stored entry.
		return binding;
	}

	/**
	 * Handles a key press. Fires the binding of the key, or the fallback
	 * binding if the key has none, then the any-key binding, and finally
	 * calls the superclass method
	 * {@link javax.microedition.lcdui.Canvas#keyPressed Canvas.keyPressed}.
	 * 
	 * @param keyCode
	 *            key actually pressed
	 */
	public void keyPressed(int keyCode) {
		// fall back to the default binding
		if (!fireKey(keyCode, true)) {
			// The fallback code, Integer.MIN_VALUE + 1, fires only when the key has no binding of
			// its own; the any-key binding fires on every press.
			fireKey(-2147483647, true);
		}
		// Fires the special any-key binding.
		fireKey(Integer.MIN_VALUE, true);

		// The superclass is called after all bindings have run.
		super.keyPressed(keyCode);
	}

	/**
	 * Performs the press or release actions associated with a key.
	 * 
	 * @param keyCode
	 *            key being pressed or released
	 * @param press
	 *            true if this event comes from a key press, false otherwise
	 * 
	 * @return true if a action for the key exists, false otherwise
	 */
	private boolean fireKey(int keyCode, boolean press) {
		KeyBinding action = null;

		if ((action = findBinding(keyCode)) != null) {
			if (press) {
				action.press();
			} else {
				action.release();
			}
		}
		return (action != null) ? true : false;
	}

	/**
	 * Processes a key release. Same as
	 * {@link #keyPressed(int keyCode) keyPressed}, except with actions for key
	 * release events.
	 * 
	 * @param keyCode
	 *            key actually released
	 */
	public void keyReleased(int keyCode) {
		// fall back to the default binding
        if (!fireKey(keyCode, false)) {
        	// Same order as a press: the key or the fallback first, then the any-key binding.
        	fireKey(-2147483647, false);
        }
        // Fires the special any-key binding.
        fireKey(Integer.MIN_VALUE, false);

        super.keyReleased(keyCode);
	}
	/**
	 * @see {@link javax.microedition.lcdui.Canvas#hideNotify}
	 */
	protected void hideNotify() {
		// Stops any key repeat while the canvas is hidden, so a held key does not keep firing.
		KeyBinding.cancelRepeat();
		super.hideNotify();
	}

	/**
	 * adds a new binding to the internal hashtable. The binding's key code is
	 * used as key in the hashtable.
	 * 
	 * @param b
	 *            KeyBinding to add
	 */
	public final void onItemAdded(KeyBinding b) {
		// Null is ignored.
		if (b != null) {
			bindings.put(new Integer(b.getKeyCode()), b);
			repaint(0, 142, 128, 18);
		}
	}

	/**
	 * Removes a key from the bindings hashtable.
	 * 
	 * @param b
	 *            KeyBinding to remove
	 */
	public final void onItemRemoved(KeyBinding b) {
		bindings.remove(new Integer(b.getKeyCode()));
		if (currentBinding != null
				&& (currentBinding.getKeyCode() == b.getKeyCode())) {
			// If the removed code belongs to the current binding, that binding is put back, so
			// removal never drops it.
			bindings.put(new Integer(b.getKeyCode()), currentBinding);
		}
	}

	/**
	 * Sets last command for future use.
	 * 
	 * @param binding
	 *            to be set
	 */
	public final void setCurrentBinding(KeyBinding binding) {
		currentBinding = binding;

		// An existing binding for the code is kept; the current binding only fills an empty slot.
		// The argument must not be null.
		if (findBinding(currentBinding.getKeyCode()) == null) {
			// Put the new binding in the map
			bindings.put(new Integer(currentBinding.getKeyCode()),
					currentBinding);
		}
	}

	
}
