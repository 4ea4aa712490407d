/*
 * An abstract radio screen that wires a media controller, a header list item, a player and content
 * storage together, and reacts to key, system-key and state events. Subclasses supply the view,
 * the controller, the UI and the storage. createSession must run before initialize, because
 * initialize and createPlayer use the controller it sets. initialize must run before
 * hasEnoughSpace or createPlayer, because those use the storage it creates. A state change resets
 * the dispatcher and checks free storage, which can exit the application, offer the operator
 * station, or tune to it.
 */
package com.nokia.mid.appl.vira;

import javax.microedition.lcdui.Displayable;

public abstract class RadioScreen extends ScreenBase {
	// default media controller component
	protected MediaController controller = null;
	// event propagation/dispatch
	protected ScreenDispatcher dispatcher;
	// local storage thresholds
	private final long minimumSpace;
	/**
	 * Byte thresholds read from the MIDlet settings and compared with free storage in
	 * hasEnoughSpace.
	 */
	private final long recommendedSpace;
	// storage service
	protected ContentStorage storage;

	protected RadioScreen (VRMIDlet dlet, AppContext context) {
		super(dlet, context);

		// Defaults are 512000 bytes recommended and 307200 bytes minimum.
		recommendedSpace = dlet.getLong("storage_recommended_space", 500 * 1024L);
		minimumSpace = dlet.getLong("storage_minimum_space", 300 * 1024L);
		dispatcher = new ScreenDispatcher(dlet);
	}

	protected abstract Page createView (String defaultBlock);

	protected abstract MediaController createController (AppContext2 context);

	/**
	 * Builds the context first so the controller can be created against it, then links the
	 * controller back into the context.
	 */
	protected final AppContext2 createSession() {
		AppContext2 context = new AppContext2(screenManager);
		controller = createController(context);
		context.setController(controller);
		return context;
	}

	protected abstract void buildUi();

	protected abstract ContentStorage createStorage();

	protected final void initialize() {
		buildUi();

		// The header wraps the subclass view and uses the controller as its repaint host; the
		// dispatcher and the controller share this same item.
		ListItem view = new ListItem(createView(appContext.getDefaultBlock()), controller);
		dispatcher.setHeader(view);
		controller.setHeader(view);
		long timer = System.currentTimeMillis();

		storage = createStorage();
	}

	/**
	 * Returns true only when free space reaches the recommended level. With the defaults, 400 KB
	 * free is below 500 KB but above 300 KB, so the method returns false and offers the
	 * operator-tuning command. Below 300 KB the application exits.
	 */
	protected final boolean hasEnoughSpace() {
		// query how much memory is available currently
		long freeSpace = storage.getFreeSpace();

		boolean result = true;
		if (freeSpace < recommendedSpace) {
			result = false;
			if (freeSpace < minimumSpace) {
				// not enough space for operation,
				// the controller must exit the application!
				appController.exit();
			} else {
				// offer tuning to the operator's station
				appController.showCommand(new ActionCommand(strings.get(70), 4, 0) {
					public final void execute() {
						tuneToOperator();
					}
				});
			}
		}

		return result;

	}

	protected final PlayerComponent createPlayer() {
		PlayerComponent player = new PlayerComponent(appContext, controller, storage, appController, screenManager);
		dispatcher.setPlayer(player);
		controller.setPlayer(player);
		controller.attachView(player.getView(), screenManager);
		controller.addListener(player.getListener());
		return player;
	}

	protected final void releaseResources() {
		// clear the display and remove the player
		screenManager.show((Displayable) null);
		Thread.yield();

		if (activeView != null) {
			dispatcher.removePlayer((PlayerComponent) activeView);
		}
	}

	/**
	 * If the operator station property is set, clears the current station and unregisters that
	 * station when the registry holds it, then starts a station change; otherwise the screen goes
	 * back.
	 */
	protected final void tuneToOperator() {
		// get the network id. to tune to mobile network
		// operator...
		String stationId = appContext.getProperty("com.nokia.mid.impl.isa.visual_radio_operator_id");
		if (stationId != null) {
			if (RadioStationRegistry.getInstance().contains(stationId)) {
				// remove it from the station registry
				appController.clearStation();
				RadioStationRegistry.getInstance().remove(stationId);
			}

			// start the station change
			startRadioChange();
		} else {
			appController.goBack();
		}
	}

	public void onKeyAction (short action) {
		// Only action 2, which unpauses, and action 4, which activates, have any effect; all other
		// actions are ignored.
		switch (action) {
			case 0: {
				break;
			}

			case 1: {
				break;
			}

			case 2: {
				appController.setPaused(false);
				break;
			}

			case 3: {
				break;
			}

			case 4: {
				appController.setActive(true);
				break;
			}

			case 5: {
				break;
			}

			case 6: {
				break;
			}
		}
	}

	public void onSystemKey (short event) {
		switch (event) {
			case 32763: {
				appController.showMenu();
				break;
			}

			case 32764: {
				// Minimizes only when no view is open, then waits on this monitor for up to two
				// seconds; an interrupt ends the wait early and is ignored.
				if (activeView == null || !activeView.isOpen()) {
					appController.minimize();
				}
				// allow time for the application
				// to snap off screen
				synchronized (this) {
					try {
						wait(2000L);

					} catch (InterruptedException iex) {
					}
				}

				if (activeView == null || !activeView.isOpen()) {
					appController.setActive(false);
				}
				// A station change starts when no view is open or when the open view is enabled.
				if (activeView == null || !activeView.isOpen() || activeView.isEnabled()) {
					startRadioChange();
				}
				break;
			}

			case 32765: {
				appController.close();
				break;
			}

			case 32766: {
				appController.goBack();
				break;
			}
		}
	}

	public final void onStateChanged (Object source) {
		// Only StateEvent sources reset the dispatcher and trigger the space check.
		if (source instanceof StateEvent) {
			// reset the dispatch
			dispatcher.reset();

			checkSpace();
		}
	}

	/**
	 * Tunes to the operator only when space is sufficient; the low-space paths are handled inside
	 * hasEnoughSpace.
	 */
	private void checkSpace() {
		if (hasEnoughSpace()) {
			tuneToOperator();
		}
	}

	protected final String getStationId() {
		return appContext.getProperty("com.nokia.mid.impl.isa.visual_radio_station_id");
	}

	/**
	 * Runs changeStation on a thread started through Threads, then refreshes the active view if it
	 * is open. Any exception is dropped, so a failed change leaves the view untouched.
	 */
	private void startRadioChange() {
		Threads.start(new Runnable() {
			public final void run() {
				try {
					changeStation(getStationId());

					if (activeView != null && activeView.isOpen()) {
						activeView.update(true);
					}
				} catch (Exception ex) {
				}

			}
		}, "RadioStationChanger");
	}
}
