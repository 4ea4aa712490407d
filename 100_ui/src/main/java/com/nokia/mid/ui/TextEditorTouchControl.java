/*
 * Touch controls for a text editor: the input panel's mode, position and size, enabling touch, and
 * setting the caret by offset and length.
 */
package com.nokia.mid.ui;

public interface TextEditorTouchControl {

	/**
	 * Panel modes, for setPanelMode and getPanelMode.
	 */
	public static final int PANEL_OFF = 1;
	public static final int PANEL_FIXED_POSITION = 2;
	public static final int PANEL_FLOATING = 3;
	/**
	 * 268435456 is 1 << 28, a single bit.
	 */
	public static final int ACTION_PANEL_MOVED = 268435456;

	void setPanelMode(int mode);

	int getPanelMode();

	void setPanelPosition(int x, int y);

	int getPanelWidth();

	int getPanelHeight();

	int getPanelX();

	int getPanelY();

	void setTouchEnabled(boolean enabled);

	boolean isTouchEnabled();

	void setCaret(int offset, int length);
}
