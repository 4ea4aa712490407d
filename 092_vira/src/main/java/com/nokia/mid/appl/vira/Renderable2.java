package com.nokia.mid.appl.vira;

import javax.microedition.lcdui.Graphics;

/**
 * Abstract class for all components (texts, etc. ) that could be displayed to a
 * player's screen.
 * 
 *  
 */

public abstract class Renderable2 {
	/**
	 * draws Renderable on graphics g
	 * 
	 * @param x1
	 *            int argument specify x coordinate of Renderable2 on the screen
	 *            device where top-left corner of Renderable2 should be drawn
	 * @param y1
	 *            int argument specify y coordinate of Renderable2 on the screen
	 *            device where top-left corner of Renderable2 should be drawn
	 * @param width
	 *            int argument width of area on the screen device where
	 *            Renderable2 should be drawn
	 * @param height
	 *            int argument height of area on the screen device where
	 *            Renderable2 should be drawn
	 * @param g
	 *            Graphics argument that represent the shape of the screen
	 *            device where Renderable2 should be drawn
	 * @param r
	 *            repaintable screen that will be repainted when need to
	 *            redisplay component
	 */
	public abstract void draw(int x1, int y1, int width, int height,
			Graphics g, Refreshable r);

	/**
	 * applies the style sheet to Renderable. Enables components to
	 * process style sheet specifications
	 * 
	 * @param style
	 *            ResourceRegistry
	 */
	public void applyStyleSheet(ResourceRegistry style) {
		// Implemented and used in child classe.
	}
	
	/**
	 * Does nothing by default; subclasses that need clipping override it.
	 */
	public void applyClipRect(Rect clip) {
	}
	/**
	 * Returns this Renderable.
	 * 
	 * @return self to Renderable
	 */
	public final Renderable2 self() {
		return this;
	}
}
