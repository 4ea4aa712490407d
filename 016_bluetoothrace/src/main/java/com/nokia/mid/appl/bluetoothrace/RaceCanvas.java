/*
 * Full-screen base canvas for the race. Subclasses supply drawGame, onFrame and the key hooks. The
 * caller repeatedly calls tick, which measures the milliseconds since the last tick, smooths them
 * over a five-slot window, passes frameTime and elapsed to onFrame, repaints, then sleeps for 40
 * ms. addCommand and removeCommand are overridden to keep a priority-ordered command list that
 * showMenu turns into menuList. A selected row is forwarded to the listener set by
 * setCommandListener, so initCommands must run before any command is added.
 */
package com.nokia.mid.appl.bluetoothrace;

import com.nokia.mid.ui.FullCanvas;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;

public class RaceCanvas extends FullCanvas implements CommandListener {

	protected GameMIDlet midlet;
	/**
	 * paint draws the game only once started is set; until then it just clears the screen.
	 */
	boolean started = false;

	private boolean paused = true;
	
	/**
	 * Staggered running sums: after a slot is zeroed it collects the next five frame steps before
	 * it is read.
	 */
	private int[] frameTimes = new int[5];
	int frameTime =  20;
	private int frameIndex;
	private int defaultFrameTime = 20;
	/**
	 * Caps one frame step, so a long stall becomes a single 500 ms step.
	 */
	private int maxFrameDelta = 500;
	int elapsed;
	
	
	static Command menuCommand;
	static Command exitCommand;
	static Command resumeCommand;
	static Command helpCommand;
	static Command selectCommand;
	static Command backCommand;
	static Command optionsCommand;
	static boolean soundEnabled = false;
	static List menuList;
	/**
	 * Static and priority-sorted; each initCommands call replaces it with an empty Vector.
	 */
	private static Vector menuCommands;
	private Command closeCommand;
	private CommandListener commandListener;

	long lastTimeMillis;

	int selectedIndex;
	
	public void initCommands()  throws Exception {
		closeCommand = new Command(StringTable.getString(41), Command.BACK, 2);
		menuList = new List(StringTable.getString(1), List.IMPLICIT);
		menuList.setCommandListener(this);
		menuCommands = new Vector();
		
		// The shared commands are created on the first call only; later canvases reuse the same
		// objects.
		if(RaceCanvas.exitCommand == null) {
			backCommand = new Command(StringTable.getString(37), Command.BACK, 2);
			resumeCommand = new Command(StringTable.getString(39), Command.SCREEN, 1);
			menuCommand = new Command(StringTable.getString(5), Command.SCREEN, 2);
			RaceCanvas.exitCommand = new Command(StringTable.getString(46), Command.SCREEN, 3);		
			RaceCanvas.optionsCommand = new Command(StringTable.getString(42), Command.SCREEN, 4);		
			helpCommand = new Command(StringTable.getString(44), Command.SCREEN, 5);
			selectCommand = new Command(StringTable.getString(41), Command.EXIT, 8);
		}
		
		this.addCommand(menuCommand);
		this.addCommand(RaceCanvas.exitCommand);
		this.addCommand(optionsCommand);
		this.addCommand(helpCommand);
		
		this.addCommand(selectCommand);
		
		// Also called from start, so a restart discards old timing.
		resetFrameTimes();
	}
	
	public void setMidlet(GameMIDlet theMidlet) {
		midlet = theMidlet;
	}
	
	public void drawGame(Graphics g) {
	}

	public void onKeyUp(int key, int action) {
	}

	public void onKeyRepeat(int key, int action) {
	}

	public void onKeyDown(int key, int action) {
	}

	public void start() {
		updateResumeCommand();
		started = true;
		paused = false;
		resetFrameTimes();
		lastTimeMillis = System.currentTimeMillis();
	}

	private void resetFrameTimes() {
		elapsed = 0;
		frameIndex = 0;
		for (int i = 0; i < frameTimes.length; i++)
			frameTimes[i] = 0;
		// Slot j receives defaultFrameTime (5 − j) times, giving {100,80,60,40,20}, so the slots
		// are staggered from the first frame. The first advanceFrame(20) then reads slot 0 as 120,
		// and 120/5 gives a frameTime of 24.
		for (int i = frameTimes.length - 1; i >= 0; i--)
			for (int j = i; j >= 0; j--)
				frameTimes[j] += defaultFrameTime;
		frameTime = defaultFrameTime;
	}

	void advanceFrame(int dt) {
		if(dt > maxFrameDelta) {
			dt = maxFrameDelta;
		}
		elapsed += dt;
		for (int i = 0; i < frameTimes.length; i++)
			frameTimes[i] += dt;
		// In steady use the slot read here holds the last five steps; for example, five steps of
		// 30 give 150/5 = 30.
		int ft = frameTimes[frameIndex] / frameTimes.length;
		frameTimes[frameIndex] = 0;
		// Wraps the index from 4 back to 0.
		frameIndex = ++frameIndex % frameTimes.length;
		frameTime = ft;
	}

	public void pause() {
		if (!paused) {
			paused = true;
		}
	}

	public void resume() {
		if (paused) {
			paused = false;
			started = true;
			// Restarting the clock keeps the time spent paused out of the next step.
			lastTimeMillis = System.currentTimeMillis();
		}
		updateResumeCommand();
	}

	public void stop() {
		started = false;
		paused = false;
	}

	public void onGameStart() {

	}

	public void onFrame(int frameTime, int elapsed) {

	}

	public boolean isPaused() {
		return paused;
	}

	public void paint(Graphics g) {
		if (started) {
			drawGame(g);
		} else {
			// Before the game starts the screen is filled black on colour displays and white on
			// others.
			if(Display.getDisplay(midlet).isColor()) {
				g.setColor(0, 0, 0);
			} else {
				g.setColor(0xff, 0xff, 0xff);
			}
			g.fillRect(0, 0, getWidth(), getHeight());
		}
	}
	
	// The soft keys are not passed on to the game
	protected void keyReleased(int key) {
		if(key != KEY_SOFTKEY1 && key != KEY_SOFTKEY2 && key != KEY_SOFTKEY3) {
			onKeyUp(key, getGameAction(key));
		}
	}
	
	protected void keyRepeated(int key) {
		if(key != KEY_SOFTKEY1 && key != KEY_SOFTKEY2 && key != KEY_SOFTKEY3) {
			onKeyRepeat(key, getGameAction(key));
		}
	}


	/**
	 * Hiding the canvas pauses it. Showing it again resumes only a game that has already started.
	 */
	public void hideNotify() {
		if (started && !isPaused()) {
			pause();
		}
	}

	public void showNotify() {
		if (started && isPaused()) {
			resume();
		}
	}

	/**
	 * Performs one step; the 40 ms sleep also happens while paused. Exceptions are only logged, so
	 * one failing frame does not reach the caller.
	 */
	public void tick() {
		try {
			if (!isPaused()) {
				long timeMillis = System.currentTimeMillis();
				advanceFrame((int) (timeMillis - lastTimeMillis));
				lastTimeMillis = timeMillis;
				onFrame(frameTime, elapsed);
				// Repainting is skipped while another screen, such as menuList, is current.
				if (Display.getDisplay(midlet).getCurrent() == this) {
					this.repaint();
					this.serviceRepaints();
				}
			}
			Thread.sleep(40);
		} catch (Exception e) {
			System.out.println("EXCEPTION: " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Removed first and then re-added only when sound is enabled, so the Resume entry follows
	 * soundEnabled.
	 */
	void updateResumeCommand() {
		this.removeCommand(RaceCanvas.resumeCommand);
		if (RaceCanvas.soundEnabled) {
			this.addCommand(RaceCanvas.resumeCommand);
		}
	}

	public static void setSoundEnabled(boolean enabled) {
		RaceCanvas.soundEnabled = enabled;
	}

	public static boolean isSoundEnabled() {
		return RaceCanvas.soundEnabled;
	}

	public void addCommand(Command command) {

		// selectCommand is attached to menuList as a real command and never enters menuCommands.
		if (command == RaceCanvas.selectCommand) {
			menuList.addCommand(RaceCanvas.selectCommand);
		} else {
			if (menuCommands.contains(command)) {
				return;
			}

			// Add the command based on priority:

			int index = -1;

			// The new command goes before the first entry with a larger priority number, so equal
			// priorities keep their insertion order. For example, adding priority 3 to [1,2,4]
			// puts it at index 2.
			for (int i = 0; i < menuCommands.size(); i++) {
				Command other = (Command) menuCommands.elementAt(i);
				if (other.getPriority() > command.getPriority()) {
					index = i;
					break;
				}
			}

			if (index == -1) {
				// Add to the end:
				menuCommands.addElement(command);
			} else {
				// Add to the proper place:
				menuCommands.insertElementAt(command, index);
			}
		}
	}

	public void removeCommand(Command command) {

		if (command == RaceCanvas.selectCommand) {
			menuList.removeCommand(RaceCanvas.selectCommand);
		} else {
			menuCommands.removeElement(command);
		}
	}

	public void setCommandListener(CommandListener listener) {
	 	commandListener = listener;
	}
	
	public void showMenu(int cursorPos) {
		Display display = Display.getDisplay(midlet);		

		// Returns early if the menu is already showing, so its rows and selection are left
		// unchanged.
		if(display.getCurrent() == menuList) {
			return;
		}
		
		updateResumeCommand();
		if(menuList.size() > 0){
			while(menuList.size() > 0) {
				menuList.delete(0);
			}
		}

		// Rows are built in menuCommands order, so a row index is also a Vector index, which
		// commandAction relies on.
		for(int i=0; i <menuCommands.size(); i++){
			Command curCommand = (Command)menuCommands.elementAt(i);			
			menuList.append(curCommand.getLabel(), null);
		}
		
		// cursorPos is applied only if the list has that many rows.
		if(menuList.size() > cursorPos) {
			menuList.setSelectedIndex(cursorPos, true);
		}
		display.setCurrent(menuList);
	}

	public void refreshMenu() {
		updateResumeCommand();
		if(menuList.size() > 0){
			while(menuList.size() > 0) {
				menuList.delete(0);
			}
		}
		
		for(int i=0; i <menuCommands.size(); i++){
			Command curCommand = (Command)menuCommands.elementAt(i);			
			menuList.append(curCommand.getLabel(), null);
		}		
	}
	
	public void onMenuClosed() {
	}
	
	public void commandAction(Command action, Displayable displayable) {
		// && binds tighter than ||, so closeCommand and selectCommand are handled whichever screen
		// sent them.
		if (displayable == menuList && action == List.SELECT_COMMAND || action == closeCommand || action == RaceCanvas.selectCommand) {
			if(action == closeCommand) {
				onMenuClosed();
				Display.getDisplay(midlet).setCurrent(this);
				while(menuList.size() > 0) {
					menuList.delete(0);
				}
				return;
			}
			
			if(action == RaceCanvas.selectCommand) {
				midlet.requestExit();
			}else {
				selectedIndex = menuList.getSelectedIndex();
				
				// The chosen row's Command is passed to the listener with this canvas as the
				// source, as if the canvas had issued it.
				commandListener.commandAction((Command)menuCommands.elementAt(menuList.getSelectedIndex()), this);
			}
		}
	}
}
