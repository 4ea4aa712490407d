/*
 * Draws a block of heading text chosen by section, one outlined line per row from a fixed start
 * point, and reports the block's height so callers can lay out content below it. The text comes
 * from Strings and is split on newlines by TextUtil; when Main.direction is -1 the start point is
 * mirrored and lines are right-aligned.
 */
package com.nokia.mid.appl.intro.main;

import com.nokia.mid.appl.intro.Strings;
import com.nokia.mid.appl.intro.util.ElapsedTimer;
import com.nokia.mid.appl.intro.util.IntroConfig;

import javax.microedition.lcdui.Graphics;

public class HeadingPanel implements Screen {
	
	private ElapsedTimer timer;

	private MainCanvas canvas;

	private String[] lines;

	private int widthLimit = 100;

	private int heightLimit = 100;

	private int x;

	private int y;
	
	private int lineHeight;
	
	private boolean ready = false;
	
	private int scrollPos = 0;
	
	public HeadingPanel(MainCanvas canvas, int section, int x, int y) {
		System.out.println("Heading");
		this.canvas = canvas;
		this.timer = new ElapsedTimer();
		this.x = x;
		if ( Main.direction == -1 ) {
			// x becomes a distance from the right edge, so x 10 lands 10 pixels left of
			// IntroConfig.defaultWidth, which matches the RIGHT anchor used in draw.
			this.x = IntroConfig.defaultWidth - this.x;
		}
		this.y = y;
		
		// Two pixels of spacing per row; canvas.font must already exist, so the panel can only be
		// built after MainCanvas's font step.
		lineHeight = canvas.font.getHeight(0) + 2;

		// Only sections 0 to 3 assign lines; any other value leaves it null.
		switch ( section ) {
			case 0:
				lines = TextUtil.splitLines(Strings.getString(12));
				break;
			case 1:
				lines = TextUtil.splitLines(Strings.getString(13));
				break;
			case 2:
				lines = TextUtil.splitLines(Strings.getString(14));
				break;
			case 3:
				lines = TextUtil.splitLines(Strings.getString(15));
				break;
		}
	}
	
	/**
	 * For example, 3 lines with a font height of 10 give 3 * 12 = 36.
	 */
	public int getHeight() {
		return lines.length * lineHeight;
	}
	
	public void draw(Graphics g) {
		int lineY = y;
		for ( int i=0; i<lines.length; i++ ) {
			int anchor = Graphics.LEFT | Graphics.TOP;
			if ( Main.direction == -1 ) {
				anchor = Graphics.RIGHT | Graphics.TOP;
			}
			canvas.font.drawOutlined(lines[i], 1, x, lineY, g, anchor);
			lineY += lineHeight;
		}
		
	}
	
	public void drawOverlay(Graphics g) {}
	
	public void keyPressed(int key) {
	}

	public void onEnter(int prevScreen, MainCanvas canvas) {
		this.canvas = canvas;
	}

	public String getName() {
		return null;
	}

}
