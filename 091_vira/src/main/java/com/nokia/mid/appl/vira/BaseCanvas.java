/*
 * Canvas base that keeps KeyAction objects in a table keyed by action id and routes each key press
 * and release to them before the Canvas default handler. setCurrentAction registers its action
 * only if that id is free, and removeAction puts currentAction back when its id is removed.
 */
package com.nokia.mid.appl.vira;

import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public abstract class BaseCanvas extends Canvas implements Interface {

	protected final Hashtable keyActions;

	protected KeyAction currentAction = null;

	public BaseCanvas() {
		keyActions = new Hashtable(8);
	}

	/**
	 * Applies the rectangle as the graphics clip and returns the same Rect object it was given.
	 */
	public static Rect setClip(Rect clip, Graphics gr) {
		gr.setClip(clip.x, clip.y, clip.width, clip.height);
		return clip;
	}

	/**
	 * Copies the current clip into a new Rect, which a caller can later pass to setClip to restore
	 * it.
	 */
	public static Rect getClip(Graphics gr) {
		return new Rect(gr.getClipX(), gr.getClipY(), gr.getClipWidth(),
				gr.getClipHeight());
	}

	/**
	 * Returns the action bound to that id, or null when none is.
	 */
	protected final KeyAction findAction(int keyCode) {
		Object actionObj;
		actionObj = keyActions.get(new Integer(keyCode));
		return (KeyAction) actionObj;
	}

	public void keyPressed(int keyCode) {
		// Unbound keys fall back to -2147483647; Integer.MIN_VALUE gets every key.
		if (!dispatchKey(keyCode, true)) {
			dispatchKey(-2147483647, true);
		}
		dispatchKey(Integer.MIN_VALUE, true);
		super.keyPressed(keyCode);
	}

	/**
	 * The result is true only when an action is bound to the code, and that result decides whether
	 * the callers try the -2147483647 action.
	 */
	private boolean dispatchKey(int keyCode, boolean pressed) {
		KeyAction action;
		if ((action = findAction(keyCode)) != null) {
			if (pressed) {
				action.press();
			} else {
				action.release();
			}
		}
		return (action != null) ? true : false;
	}

	public void keyReleased(int keyCode) {
		if (!dispatchKey(keyCode, false)) {
			dispatchKey(-2147483647, false);
		}
		dispatchKey(Integer.MIN_VALUE, false);
		super.keyReleased(keyCode);
	}

	protected void hideNotify() {
		// Stops any key repeat in progress.
		KeyAction.cancelRepeat();
		super.hideNotify();
	}

	public void addAction(KeyAction action) {
		if (action != null) {
			keyActions.put(new Integer(action.getId()), action);
			// Repaints only the 240 by 40 strip starting at y 280, not the whole canvas.
			repaint(0, 280, 240, 40);
		}
	}

	public void removeAction(KeyAction action) {
		keyActions.remove(new Integer(action.getId()));
		// If the removed id belongs to currentAction, currentAction is bound again, so it replaces
		// whatever was under that id and cannot be unbound this way.
		if (currentAction != null && currentAction.getId() == action.getId()) {
			keyActions.put(new Integer(action.getId()), currentAction);
		}
	}

	public void setCurrentAction(KeyAction action) {
		currentAction = action;
		// An action already bound to the same id keeps its slot, and currentAction is then stored
		// but not dispatched for that key; a null action throws here.
		if (findAction(currentAction.getId()) == null) {
			keyActions.put(new Integer(currentAction.getId()), currentAction);
		}
	}

}
