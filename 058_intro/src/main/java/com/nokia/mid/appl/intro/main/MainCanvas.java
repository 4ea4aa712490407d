/*
 * Hosts the app's screen stack and drives it. A background thread requests a repaint every 15 ms,
 * and each paint polls keys and draws the top Screen. It then either advances the start-up
 * sequence or paints the NavigationHud. Screens push and pop each other through this canvas, and
 * only the top one receives input and draw calls. Start-up work is spread over five frames so the
 * ProgressScreen can show a growing bar while fonts, navigation and music are created.
 */
package com.nokia.mid.appl.intro.main;

import com.nokia.mid.appl.intro.font.OutlineFont;
import com.nokia.mid.appl.intro.util.ElapsedTimer;
import com.nokia.mid.appl.intro.util.MusicPlayer;
import com.nokia.mid.ui.DeviceControl;

import java.util.Stack;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public class MainCanvas extends GameCanvas implements Runnable {
	    
    public int tabCount = 4;
    
    public int[] colors = new int[] {0xd1, 0xea, 0xf0};

	public Main midlet;

	public NavigationHud hud;

	private Thread thread;

	private boolean running = true;

	private Stack screens;

	private int keyCount = 0;

	/** Whether the canvas is active */
	private boolean active = true;

	private ElapsedTimer frameTimer;

	public OutlineFont font;
	
    long lastLightTime = 0;

	private int keyRepeatDelay = 300;

	private int frameDelay = 15;

	private long lastKeyTime = -1;

	private long lastKeyState = -1;

	private int introStep = 0;

	private ProgressScreen loader;

	private boolean introRunning = true;

	public FontHolder status;

	public MainCanvas(Main midlet) {
		super(true);
		
		setFullScreenMode(true);

		this.midlet = midlet;

		screens = new Stack();
		
		status = new FontHolder();
		
		loader = new ProgressScreen(this);
		pushScreen(loader, 0);
		
		hud = new NavigationHud();

		thread = new Thread(this);
		running = true;
		thread.start();
		
		frameTimer = new ElapsedTimer();
	}

	public void pushScreen(Object screen, int prevScreen) {
		// onEnter runs after the push, so the new screen is already on top when it is told which
		// screen came before.
		screens.push(screen);
		((Screen)screen).onEnter(prevScreen, this);
	}

	/**
	 * Linear scan from the bottom that returns the entry just below current. If current is not in
	 * the stack, the result is the topmost entry scanned, or null when the stack is empty.
	 */
	public Screen previousScreen(Screen current) {
		Screen screen = null;
		for ( int i=0; i<screens.size(); i++ ) {
			screen = (Screen)screens.elementAt(i);
			if ( screen == current ) {
				screen = (Screen)screens.elementAt(i-1);
				break;
			}
		}
		
		return screen;
	}
	
	public void popScreen() {
		screens.pop();
	}
	
	public Screen currentScreen() {
		return (Screen)screens.peek();
	}

	public void paint(Graphics g) {
		long now = System.currentTimeMillis();

		Screen screen = (Screen)screens.peek();
		int keyState = getKeyStates();
		// Key states are forwarded when they change, or every 300 ms while held. A zero state is
		// not forwarded but still resets the repeat clock, so the next press goes out at once.
		if(now > lastKeyTime + keyRepeatDelay || keyState != lastKeyState) {
			if (keyState != 0)
				screen.keyPressed(keyState);
			lastKeyTime = now;
			lastKeyState = keyState;
		}
		
		screen.draw(g);
		
		// The hud is not painted during start-up because it is only initialised at intro step 2.
		if ( introRunning ) {
			
			this.runIntroStep();
			
		} else {
		
			hud.paint(g);
			
		}
		
		// Keep the backlight on
    	if ( now-lastLightTime > 7000 ) {
        	// Calls DeviceControl.setLights at most once every 7 seconds, and only while frames
        	// keep painting.
        	DeviceControl.setLights(0, 100);
        	lastLightTime = now;
        }
		
	}
	
	/**
	 * Steps run on successive frames: 0 does nothing, 1 creates the font, 2 the hud, 3 the music,
	 * and 4 swaps the loader for IntroScreen. The order matters because IntroScreen polls
	 * midlet.music and HeadingPanel needs the font.
	 */
	public void runIntroStep() {
		int maxStep = 5;
		
		switch (introStep) {

			case 1:
				// Fonts
				font = new OutlineFont();
				break;
			case 2:
				// Navigation
				hud.init(this);
				break;				
			case 3:
				// Music
				midlet.music = new MusicPlayer(hud);
			    midlet.music.initSounds();
				
			    frameTimer.start(1000);
				break;
			case 4:
				// Pops the ProgressScreen pushed in the constructor.
				popScreen();
				IntroScreen intro = new IntroScreen(this, true);
				pushScreen(intro, 0);
				midlet.music.queueTrack(1, 1);
				break;
		}
		
		introStep++;
		
		if ( introStep == maxStep ) {
			introRunning = false;
			loader = null;
		} else {
			// The bar shows the step about to run. After step 0, introStep is 1, giving
			// (1+1)*100/5 = 40; the next steps give 60, 80 and 100.
			int progress = (introStep+1)*100/(maxStep);
			loader.setProgress(progress);
		}
		
	}
	
	public void openSoundMenu() {
		pushScreen(new SoundMenu(this), 0);
	}
	
	public void goBack() {
		popScreen();
	}
	
    /** 
     * @return <code>true</code> if the canvas is active, <code>false</code>
     * otherwise.
     */
    public boolean isActive() {
        return active;
    }

	public void run() {
		while ( running ) {
			try {
				repaint();
				Thread.sleep(frameDelay);
				Thread.yield();
			} catch (Exception e) {

			}

		}
	}
	
	/**
	 * Key-code path, separate from the key-state polling in paint. KEY_NUM0 is dropped and every
	 * other code goes to the top screen.
	 */
	public void keyPressed(int key) {
		System.out.println("MainCanvas: key="+key+", size="+screens.size());
		if ( screens.size() > 0 ) {
			Screen current = (Screen)screens.peek();
			
			if ( key != Canvas.KEY_NUM0 ) {
				if ( current != null ) {
					current.keyPressed(key);
				}
			} 
		}
		
	}
	
    /* Called when the application loses the focus. */
	public void hideNotify() {
		// Acts only once music exists. It closes a sound menu, pushes a PauseScreen unless one is
		// already on top, and stops playback; PauseScreen queues music again when dismissed.
		if ( midlet.music != null ) {
        	if ( currentScreen().getName().equals("soundMenu") ) {
        		popScreen();
        	}
        	
        	if ( !currentScreen().getName().equals("pauseMenu") ) {
        		pushScreen(new PauseScreen(this), 0);
        	}
        	
        	midlet.music.stopPlayback();
        	
        }
	}
	
	public void showNotify() {
		System.out.println("showNotify");
	}
}
