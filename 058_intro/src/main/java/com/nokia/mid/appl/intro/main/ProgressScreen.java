/*
 * Draws the start-up loading bar: a grey track centred on a black screen, with a white fill sized
 * by progress. MainCanvas sets progress after each intro step.
 */
package com.nokia.mid.appl.intro.main;

import com.nokia.mid.appl.intro.util.IntroConfig;

import javax.microedition.lcdui.Graphics;

public class ProgressScreen implements Screen {

	private int[] trackColor = {119, 119, 119};
	private int[] fillColor = {255, 255, 255};
	
	private int barWidth = 70;
	private int barHeight = 4;
	private int barY = IntroConfig.defaultHeight / 2 - 7;
	
	private MainCanvas canvas;
	private int progress;
	
	public ProgressScreen(MainCanvas canvas) {
		this.canvas = canvas;
	}
	
	public void drawOverlay(Graphics g) {}

	public void draw(Graphics g) {
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, IntroConfig.defaultWidth, IntroConfig.defaultHeight);
		g.setColor(trackColor[0], trackColor[1], trackColor[2]);
		int x = IntroConfig.defaultWidth/2 - barWidth/2;
		g.fillRect(x, barY, barWidth, barHeight);
		
		// At 0 no fill is drawn.
		if ( progress > 0 ) {
			// Percent to pixels: 40 gives 40 * 70 / 100 = 28 pixels, and 100 fills all 70.
			int progressWidth = progress * barWidth / 100;
			g.setColor(fillColor[0], fillColor[1], fillColor[2]);
			g.fillRect(x, barY, progressWidth, barHeight);
		}
	}
	
	public void setProgress(int progress) {
		this.progress = progress;
	}

	public void keyPressed(int key) {
	}

	public void onEnter(int prevScreen, MainCanvas canvas) {
	}

	public String getName() {
		return null;
	}

}
