/*
 * Holds the navigation overlay: volume and exit icons painted each frame by MainCanvas, plus tab
 * sprites whose highlight is switched by selectTab and clearTab. Icons load in the constructor,
 * but init must run before paint or any tab call because it supplies the canvas and builds the
 * tabs.
 */
package com.nokia.mid.appl.intro.main;

import com.nokia.mid.appl.intro.util.ImageLoader;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;

public class NavigationHud {
	
	private Image volumeIcon;

	private Image volumeDisabledIcon;
	
	private Image exitIcon;

	private LayerManager layers;

	private int selectedTab = -1;

	private Sprite[] tabSprites;
	
	private MainCanvas canvas;

	private boolean paused = false;

	private boolean hudVisible = true;
	
	private boolean finished = false;

	public NavigationHud() {
		volumeIcon = ImageLoader.loadImage( "navi/volume.png" );
		volumeDisabledIcon = ImageLoader.loadImage( "navi/volume_disabled.png" );
		exitIcon = ImageLoader.loadImage( "navi/exit.png" );
	}

	public void init(MainCanvas canvas) {
		this.canvas = canvas;
		tabSprites = new Sprite[this.canvas.tabCount];
		layers = new LayerManager();
		
		// One x, y per tab; alternatePositions is used when Main.direction is -1.
		int[][] defaultPositions = { {110, 4}, {104, 8}, {109, 17}, {115, 13} };
		int[][] alternatePositions = { {9, 4}, {3, 8}, {14, 13}, {8, 17} };
		
		Image tabsImage = ImageLoader.loadImage( "navi/tabs.png" );
		for (int i=0; i<this.canvas.tabCount; i++) {
			// Each tab cuts tabs.png into 10 by 7 frames: frame 0 is the plain tab and frame 1 the
			// highlighted one.
			Sprite sprite = new Sprite(tabsImage, 10, 7);
			int x = defaultPositions[i][0];
			int y = defaultPositions[i][1];
			
			if ( Main.direction == -1 ) {
				x = alternatePositions[i][0];
				y = alternatePositions[i][1];
			} 
			
			sprite.setPosition(x, y);
			layers.insert(sprite, i);
			tabSprites[i] = sprite;
		}
	}

	public void paint(Graphics g) {		
		if ( hudVisible ) {
			canvas.status.text = "s="+canvas.midlet.music.hasFailed();
			// The volume icon appears only once music has played without failing, the same test
			// IntroScreen uses before opening the sound menu.
			if ( !canvas.midlet.music.hasFailed() && canvas.midlet.music.hasPlayed() ) {
				g.drawImage(volumeIcon, 7, 114, 0);
			}
			g.drawImage(exitIcon, 115, 115, 0);
		}
		
		if ( paused ) {
			
		}
	}
	
	/**
	 * Resets the previous tab first, so at most one tab shows frame 1.
	 */
	public void selectTab(int num) {
		if ( this.selectedTab != -1 ) {
			tabSprites[selectedTab].setFrame(0);
		}
		selectedTab = num;
		tabSprites[selectedTab].setFrame(1);
	}
	
	public void clearTab() {
		tabSprites[selectedTab].setFrame(0);
		selectedTab = -1;
	}
	
	public void pauseInput() {
		paused = true;
	}
	
	public void resumeInput() {
		paused = false;
	}
	
	public void showHud() {
		hudVisible = true;
	}
	
	public void hideHud() {
		hudVisible = false;
	}
	
	public void markFinished() {
		finished = true;
	}
	
}
