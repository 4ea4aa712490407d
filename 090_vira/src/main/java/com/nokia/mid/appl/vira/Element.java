package com.nokia.mid.appl.vira;

import javax.microedition.lcdui.Graphics;

/**
 * Base class for paintable elements.
 */
public abstract class Element {

	public abstract void paint( int left, int top, int availWidth,
	        int availHeight, Graphics gc, Refreshable peer );

	/**
	 * Any references to other elements should be resolved here.
	 */
	public Element resolve() {
		// By default there is nothing to resolve, so the element returns itself.
		return this;
	}

	/**
	 * Apply styling to this element.
	 */
	public void applyStyle( ThemeRegistry themeRegistry ) {
	}

}
