/*
 * An abstract CanvasItem whose content a subclass draws by implementing paint(Graphics). Repaint,
 * for the whole item or one rectangle, and the content size queries are declared here.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public abstract class CanvasGraphicsItem extends CanvasItem {

	public CanvasGraphicsItem(int width, int height) throws IllegalArgumentException {
		throw new RuntimeException("Stub!");
	}

	public void setParent(Object parent) {
		throw new RuntimeException("Stub!");
	}

	/**
	 * The only abstract member, so every concrete subclass must supply its own drawing code.
	 */
	protected abstract void paint(Graphics graphics);

	public void repaint() {
		throw new RuntimeException("Stub!");
	}

	public void repaint(int x, int y, int width, int height) {
		throw new RuntimeException("Stub!");
	}

	public int getContentWidth() {
		throw new RuntimeException("Stub!");
	}

	public int getContentHeight() {
		throw new RuntimeException("Stub!");
	}
}
