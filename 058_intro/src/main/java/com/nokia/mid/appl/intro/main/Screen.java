/*
 * Contract for stacked screens; keyPressed receives either polled key-state bits or raw key codes.
 */
package com.nokia.mid.appl.intro.main;

import javax.microedition.lcdui.Graphics;

public interface Screen {

	public void draw(Graphics g);
	
	public void keyPressed(int key);
	
	public void onEnter(int prevScreen, MainCanvas canvas);
	
	public String getName();
	
	public void drawOverlay(Graphics g);
	
}
