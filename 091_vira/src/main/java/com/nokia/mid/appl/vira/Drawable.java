/*
 * Base for items painted into a given rectangle; the style and bounds hooks do nothing unless
 * overridden.
 */
package com.nokia.mid.appl.vira;

import javax.microedition.lcdui.Graphics;

public abstract class Drawable {

	public abstract void paint(int x, int y, int w, int h, Graphics g,
			DrawContext ctx);

	public final Drawable self() {
		return this;
	}

	public void applyStyle(ContentRegistry registry) {
	}

	public void setBounds(Rect rect) {
	}

}
