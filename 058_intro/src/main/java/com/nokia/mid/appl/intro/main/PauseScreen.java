/*
 * Shows a pause panel over the screen beneath it until fire is pressed. It then shows a resume
 * image for 600 ms and removes itself. Creating it hides the hud, and leaving restores the hud and
 * queues music again.
 */
package com.nokia.mid.appl.intro.main;

import com.nokia.mid.appl.intro.util.ElapsedTimer;
import com.nokia.mid.appl.intro.util.ImageLoader;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class PauseScreen implements Screen {

	private MainCanvas canvas;

	private int elapsed = 0;

	private Image pauseBackground;

	private Image pauseIcon;
	
	private Image resumeIcon;
	
	private Image pauseIndicator;
	
	private int state = 0;

	private ElapsedTimer timer;
	
	public PauseScreen(MainCanvas canvas) {
		this.canvas = canvas;
		timer = new ElapsedTimer();
		
		pauseIcon = ImageLoader.loadImage( "navi/pause_1.png" );
		resumeIcon = ImageLoader.loadImage( "navi/pause_2.png" );
		pauseIndicator = ImageLoader.loadImage( "navi/pauseInd.png" );
		pauseBackground = ImageLoader.loadImage( "navi/pauseBkg.png" );
		
		canvas.hud.hideHud();
	}

	public void draw(Graphics g) {
		// Paints the screen just below this one in the stack through drawOverlay, so the frozen
		// scene stays behind the panel.
		Screen previous = canvas.previousScreen(this);
		previous.drawOverlay(g);
		
		g.drawImage(pauseBackground, 30, 32, 0);

		switch ( state ) {
			case 0:
				g.drawImage(pauseIcon, 30, 32, 0);
				g.drawImage(pauseIndicator, 61, 116, 0);
				break;
			case 1:
				g.drawImage(resumeIcon, 30, 32, 0);
				// Once the 600 ms started in keyPressed runs out, the pause is undone: the hud
				// returns, track 0 is queued only if music was created, and this screen is popped.
				if ( timer.isExpired() ) {
					state = 1;
					canvas.hud.showHud();
					if ( canvas.midlet.music != null ) {
						canvas.midlet.music.queueTrack(0, -1);
					}
					canvas.popScreen();
				}
				break;
		}
	}

	public void keyPressed(int key) {
		System.out.println("pauseMenu: key="+key);
		// FIRE_PRESSED is the key state polled in MainCanvas.paint. Only the first press
		// in state 0 counts.
		if ( state==0 && key == GameCanvas.FIRE_PRESSED ) {
			state = 1;
			timer.start(600);
		}
	}

	public void onEnter(int prevScreen, MainCanvas canvas) {
		
	}

	public String getName() {
		return "pauseMenu";
	}

	public void drawOverlay(Graphics g) {
		
	}
	
}
