/*
 * Runs the application. The constructor builds a game canvas and a title canvas, and one worker
 * thread in run() ticks whichever screen currentScreen selects: 0 is the title, 1 is the game, and
 * -1 means startApp has not run yet. Screen switches go through pendingAction. The worker offers 1
 * when the title reports a selection and 0 when the game reports it is finished, setResumeGame
 * posts 1 from another thread, and processPending applies the request on the worker thread.
 * Quitting through requestQuit or destroyApp ends the loop, which stops the current screen and
 * then saves both screens.
 */
package com.nokia.mid.appl.disco;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet implements Runnable {

	private Display display;
	private DiscoCanvas gameScreen;
	private TitleCanvas titleScreen;

	private boolean firstLaunch;
	private int currentScreen;
	private volatile boolean quitRequested;
	private boolean finished;

	private Thread thread;
	private volatile int pendingAction;
	private boolean resumeGame;
	private boolean destroying;

	public GameMIDlet() {
		try {
			firstLaunch = true;
			currentScreen = -1;
			quitRequested = false;
			finished = false;
			pendingAction = -1;
			destroying = false;
			gameScreen = new DiscoCanvas();
			gameScreen.setMidlet(this);
			gameScreen.initialize();
			display = Display.getDisplay(this);
			titleScreen = new TitleCanvas();
			titleScreen.setMidlet(this);
			titleScreen.initialize();
			// The title canvas handles commands for both screens, so game-screen commands also
			// reach TitleCanvas.commandAction.
			titleScreen.setCommandListener(titleScreen);
			gameScreen.setCommandListener(titleScreen);
			HighScoreCanvas.setOptionVisible(gameScreen.isGameInProgress());
		} catch (Exception e) {
			e.printStackTrace();
			// If building either screen fails, the MIDlet ends at once.
			notifyDestroyed();
		}
	}

	public void startApp() {
		try {
			if (firstLaunch) {
				titleScreen.begin();
				display.setCurrent(titleScreen);
				pendingAction = -1;
				currentScreen = 0;
			} else if (currentScreen == 0) {
				titleScreen.pause();
			} else {
				gameScreen.pause();
			}
			// The worker thread is started once and keeps running across pauses.
			if (thread == null || !thread.isAlive()) {
				thread = new Thread(this);
				thread.start();
			}
		} catch (Exception e) {
			e.printStackTrace();
			notifyDestroyed();
		}
	}

	public void pauseApp() {
		if (currentScreen == 0) {
			titleScreen.resume();
		} else {
			gameScreen.resume();
		}
	}

	public void destroyApp(boolean unconditional) {
		// Stops run() from calling notifyDestroyed itself.
		destroying = true;
		quitRequested = true;
		try {
			if (thread != null) {
				// The join waits until both screens have been saved.
				thread.join();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * This overwrites any pending request, unlike offerAction, so a choice from the title menu
	 * always leads to showGame. With true, showGame starts a fresh game at the selected level;
	 * with false, it keeps an unfinished game and starts a new one only if the old one is
	 * finished.
	 */
	public synchronized void setResumeGame(boolean resume) {
		resumeGame = resume;
		pendingAction = 1;
	}

	/**
	 * Returning to a title that is already shown does nothing. Otherwise the game screen is
	 * stopped, resumed or left running depending on its state, and the HighScoreCanvas option is
	 * set to match isGameInProgress.
	 */
	private void showTitle() {
		if (currentScreen == 0) {
			return;
		}
		currentScreen = 0;
		int selection = 0;
		// A finished game that no longer reports isGameInProgress is stopped, and its option is hidden.
		if (gameScreen.isFinished() && !gameScreen.isGameInProgress()) {
			gameScreen.stop();
			HighScoreCanvas.setOptionVisible(false);
		} else if (!gameScreen.isRunning()) {
			gameScreen.resume();
			HighScoreCanvas.setOptionVisible(gameScreen.isGameInProgress());
		} else {
			HighScoreCanvas.setOptionVisible(gameScreen.isGameInProgress());
		}
		titleScreen.begin();
		titleScreen.showMenu(selection);
	}

	private void processPending() {
		int action;
		// Taken and cleared at once, so a request set meanwhile is kept for the next pass.
		synchronized (this) {
			action = pendingAction;
			pendingAction = -1;
		}
		switch (action) {
		case 0:
			showTitle();
			break;
		case 1:
			showGame();
			break;
		}
	}

	/**
	 * This only fills an empty request, so a request already posted, such as one from
	 * setResumeGame, is not replaced by the worker's own offer.
	 */
	private synchronized void offerAction(int action) {
		if (pendingAction == -1) {
			pendingAction = action;
		}
	}

	public void requestQuit() {
		quitRequested = true;
	}

	private void showGame() {
		HighScoreCanvas.setOptionVisible(true);
		titleScreen.stop();
		currentScreen = 1;
		if (resumeGame) {
			// The old game is stopped before starting over, except when it has already finished or
			// when no game has been shown yet.
			if (!gameScreen.isFinished() && !firstLaunch) {
				gameScreen.stop();
			}
			gameScreen.repaint();
			gameScreen.setLevel(titleScreen.getSelectedLevel());
			gameScreen.begin();
			display.setCurrent(gameScreen);
		} else {
			if (gameScreen.isFinished()) {
				gameScreen.setLevel(titleScreen.getSelectedLevel());
				gameScreen.begin();
			} else {
				gameScreen.pause();
			}
			display.setCurrent(gameScreen);
		}
		firstLaunch = false;
	}

	public void run() {
		// Holds the last visibility pushed to HighScoreCanvas, so setOptionVisible is called only
		// when isGameInProgress changes.
		boolean optionRunning = gameScreen.isGameInProgress();
		while (!finished) {
			boolean pendingReady = false;
			if (currentScreen == 0) {
				titleScreen.tick();
				pendingReady = titleScreen.isSelectionMade();
				if (pendingReady) {
					offerAction(1);
				}
			} else if (currentScreen == 1) {
				gameScreen.tick();
				pendingReady = gameScreen.isFinished();
				if (pendingReady) {
					offerAction(0);
				}
			}
			// Option visibility follows isGameInProgress only on passes with no screen change.
			if (!pendingReady && pendingAction == -1) {
				if (optionRunning != gameScreen.isGameInProgress()) {
					optionRunning = gameScreen.isGameInProgress();
					HighScoreCanvas.setOptionVisible(optionRunning);
				}
			} else {
				processPending();
			}
			// The loop ends after the pass that sees quitRequested, and only the screen that is
			// current at that moment is stopped.
			if (quitRequested) {
				if (currentScreen == 0) {
					titleScreen.stop();
				} else {
					gameScreen.stop();
				}
				finished = true;
			}
		}
		gameScreen.save();
		titleScreen.save();
		if (!destroying) {
			notifyDestroyed();
		}
	}
}
