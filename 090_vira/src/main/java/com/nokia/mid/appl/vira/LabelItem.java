/*
 * Holds one label's text, color and highlight state and hands drawing to a LayoutProvider. The
 * setters store a value and ask the host Display3 to repaint, while the progress and completion
 * callbacks only record the layout and offset passed to the next paint.
 */
package com.nokia.mid.appl.vira;

import javax.microedition.lcdui.Graphics;

/**
 * A text item drawn by a LayoutProvider on a display.
 */
public class LabelItem implements PlayerObserver, ProgressListener {

	private LayoutProvider drawable;

	private String text = null;

	private int color = 0;

	private ItemSelector font = null;

	private int layout = -1;

	private int offset = 0;

	boolean highlighted = false;

	private Display3 host;

	public LabelItem(String text, Display3 host) {
		this.host = host;
		this.drawable = LayoutProvider.create(text);
	}

	public void paint(Graphics g) {
		drawable.draw(g, text, highlighted, color, layout, offset);
	}

	public void setText(String text) {
		this.text = text;
		host.repaint();
	}
	
	public void setColor(int color) {
		this.color  = color;
		host.repaint();
	}

	public void onValueChanged(int value) {
	}

	public void onComplete(int finalLength) {
		offset = finalLength;
	}

	/**
	 * Neither callback repaints, so a new value shows up on the next paint.
	 */
	public void onProgress(int offset) {
		layout = offset;

	}

	public void setHighlighted(boolean sel) {
		highlighted = sel;
		host.refreshLayout();
		host.repaint();
	}

}
