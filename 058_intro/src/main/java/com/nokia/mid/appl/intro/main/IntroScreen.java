/*
 * Plays the opening slideshow. Ten scenes of one or two image sprites are loaded into one
 * LayerManager. Once music is ready they are revealed one after another on timers and then held,
 * after which the screen replaces itself with MainMenu. Each draw call both paints and advances
 * the phase state machine, so progress depends on MainCanvas repainting. drawOverlay paints the
 * current picture without advancing anything, for screens stacked on top.
 */
package com.nokia.mid.appl.intro.main;

import com.nokia.mid.appl.intro.util.ElapsedTimer;
import com.nokia.mid.appl.intro.util.ImageLoader;
import com.nokia.mid.appl.intro.util.IntroConfig;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;

public class IntroScreen implements Screen {

	private int sceneCount = 10;

	/**
	 * Per-scene hold in milliseconds; showNextScene adds 20 before each use, so the scenes hold
	 * 70, 90 and so on up to 250 ms.
	 */
	private int holdTime = 50;

	private int finalHold = 2000;

	private LayerManager layers;
	
	private MainCanvas canvas;

	private ElapsedTimer sceneTimer;

	// -1=waiting for music, 0=scenes, 1=start final hold, 2=final hold
	private int phase;

	private boolean skipping = false;

	private boolean autoplay = true;

	private int sceneIndex = 0;

	private Sprite[][] sprites;

	private ElapsedTimer fadeTimer;

	private boolean waitForSound;
	
	public IntroScreen(MainCanvas canvas, boolean waitForSound) {
		this.canvas = canvas;
		this.waitForSound = waitForSound;
		
		sprites = new Sprite[this.sceneCount][];
		
		// positions[n][k] is the x, y of sprite k in scene n and must match files[n] in shape.
		int[][][] positions = {
				 {{7, 37}}, {{85, 0}}, {{41, 42}}, {{85, 0}}, // 0, 1, 2, 3
				 {{0, 0}, {85, 40}}, {{40, 0}, {0, 37}}, {{84, 84}}, // 4, 5, 6
				 {{0, 37}, {0, 85}}, {{18, 37}}, {{0, 0}} // 7, 8, 9
		};
		
		String[][] files = {
				{"0.png"}, {"1.jpg"}, {"2.jpg"}, {"3.jpg"}, // 0, 1, 2, 3
				{"4_1.jpg", "4_2.jpg"}, {"5_1.jpg", "5_2.jpg"}, {"6.jpg"}, // 4, 5, 6
				{"7_1.jpg", "7_2.jpg"}, {"8_1.jpg"}, {"9.jpg"} // 7, 8, 9
		};
		
		this.layers = new LayerManager();
		
		// Scenes are built from 9 down to 0, and LayerManager.append puts each new layer further
		// back, so scene 9 is painted over all others and scene 0 sits at the back. Only scene 0
		// starts visible.
		for ( int i=0; i<sceneCount; i++ ) {
			int num = sceneCount-i-1;
			
			int spriteCount = files[num].length;
			sprites[num] = new Sprite[spriteCount];
			
			for ( int j=0; j<spriteCount; j++ ) {
				String path = files[num][j];
				System.out.println("path="+path+", i="+i+", j="+j+", num="+num);
				Sprite sprite = new Sprite(ImageLoader.loadImage( "intro/"+path ));
				layers.append(sprite);
				if ( num != 0 ) {
					sprite.setVisible(false);
				}
				sprites[num][j] = sprite;
				sprite.setPosition(positions[num][j][0], positions[num][j][1]);
			}
		}
		
		this.sceneTimer = new ElapsedTimer();
		// This timer decides how long scene 0 holds before the first showNextScene in phase 0.
		sceneTimer.start(3000);
		
		this.fadeTimer = new ElapsedTimer();
		
		phase = -1;
	}

	private void hideScene() {
		// Mirrored index: sceneIndex 0 hides scene 9, sceneIndex 5 hides scene 4.
		int num = sceneCount-sceneIndex-1;
		for ( int i=0; i<sprites[num].length; i++ ) {
			sprites[num][i].setVisible(false);
		}
	}
	
	/**
	 * For sceneIndex 0 to 5 this first hides scenes 9 down to 4. It then shows scene sceneIndex,
	 * restarts the timer with the longer hold and moves on; after scene 9 is shown, phase becomes
	 * 1.
	 */
	private void showNextScene() {
		switch (sceneIndex) {
		case 0:
			hideScene();
			break;
		case 1:
			hideScene();
			break;
		case 2:
			hideScene();
			break;
		case 3:
			hideScene();
			break;
        case 4:
			hideScene();
			break;
        case 5:
			hideScene();
			break;
		}

		// Show next scene
		this.holdTime += 20;
		
		int num = sceneIndex;
		for ( int i=0; i<sprites[num].length; i++ ) {
			sprites[num][i].setVisible(true);
		}
		
		sceneTimer.start(holdTime);
		this.sceneIndex++;

		if (this.sceneIndex == sceneCount) {
			phase = 1;
		}
	}
	
	/**
	 * Phase 100 matches no case in draw, so the black fill and layers are painted but no timer or
	 * phase changes. The real phase is restored afterwards.
	 */
	public void drawOverlay(Graphics g) {
		int tmp = phase;
		phase = 100;
		this.draw(g);
		phase = tmp;
	}

	public void draw(Graphics g) {
		if ( phase > -1 ) {
			g.setColor(0, 0, 0);
			g.fillRect(0, 0, IntroConfig.defaultWidth,
					IntroConfig.defaultHeight);
			layers.paint(g, 0, 0);
		}
		
		switch (phase) {
			case -1:
				// Waits for music to finish loading
				if ( canvas.midlet.music.isReady() ) {
					phase = 0;
				}
				break;
			
			case 0:
				if ( sceneTimer.isExpired() ) {
					showNextScene();
				}
				break;
	
			case 1:
				
				sceneTimer.start(this.finalHold);
				fadeTimer.start(1000);
				phase = 2;
				break;
	
			case 2:
				if ( sceneTimer.isExpired() ) {
					// Reads as (waitForSound and music stopped) or not waiting, so with
					// waitForSound the menu only appears once the track has finished.
					if ( waitForSound && !canvas.midlet.music.isPlaying() || !waitForSound ) {
						// Removes this screen before pushing MainMenu, so the intro is no longer
						// on the stack.
						canvas.popScreen();
						MainMenu mainMenu = new MainMenu(canvas);
						canvas.pushScreen(mainMenu, 0);
					}
				}
				
				// Runs once: stopping the fade timer after its 1000 ms keeps pauseInput from being
				// called again on later frames.
				if ( fadeTimer.isRunning() && fadeTimer.isExpired() ) {
					canvas.hud.pauseInput();
					fadeTimer.stop();
				}
				
				break;
		}

	}

	public void keyPressed(int key) {
		if (key == -6) {
			// Sound menu
			if ( !canvas.midlet.music.hasFailed() && canvas.midlet.music.hasPlayed() ) {
				canvas.openSoundMenu();
			}
		} else if (key == -7) {
			// Exit
			canvas.midlet.destroyApp( true );
		}
	}

	public void onEnter(int prevScreen, MainCanvas canvas) {
		
	}

	public String getName() {
		return "intro";
	}

}
