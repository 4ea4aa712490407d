/*
 * Main radio screen that wires soft-key commands and key actions onto a ContainerScreen
 * controller, using storage created once at construction. buildUi makes key -5 a toggle set as the
 * current action, binds key -7 to opening the list, gives the container four commands and shows
 * the options one. A dispatcher listener refreshes the toggle command and repaints the bottom
 * strip on every active-state change. The options command is hidden on key action 2 and shown on
 * system key state 0x7FFC.
 */
package com.nokia.mid.appl.vira;

public final class ScreenMain extends RadioScreen {

	private final ToggleCommand toggleCommand = new ToggleCommand(this, true);

	private final SoftKeyAction refreshCommand = new SoftKeyAction(68) {
		private final RadioScreen screen;

		{
			screen = ScreenMain.this;
		}

		public final void onAction() {
			// Refresh is skipped until a player exists.
			if (screen.player != null) {
				screen.player.refresh();
			}
		}
	};

	private final SoftKeyAction optionsCommand = new SoftKeyAction(59) {
		private final RadioScreen screen;

		{
			screen = ScreenMain.this;
		}

		public final void onAction() {
			// Options open only when the state is ready and not busy; the menu is made visible
			// before the player is asked to open options.
			if (!screen.state.isBusy() && screen.state.isReady()) {
				screen.controller.setMenuVisible(true);
				if (screen.player != null) {
					screen.player.openOptions();
				}
			}
		}
	};

	private ContentStorage source;

	private final SoftKeyAction openListCommand = new SoftKeyAction(67) {
		private final RadioScreen screen;

		{
			screen = ScreenMain.this;
		}

		public final void onAction() {
			screen.navigator.openList();
		}
	};

	protected ScreenMain(VRMIDlet midlet, AppContext app) {
		this(midlet, app, new DataStore2(midlet));
	}

	private ScreenMain(VRMIDlet midlet, AppContext app, ContentStorage source) {
		super(midlet, app);
		this.source = source;
	}

	protected final MediaController createController(AppContext2 owner) {
		return new ContainerScreen(owner, dispatcher, resources, new Handler());
	}

	protected final ContentStorage createStorage() {
		return source;
	}

	protected final void buildUi() {
		// This toggle is built with enabled false, so per ToggleCommand it only flips the
		// dispatcher's active flag, while the soft-key toggleCommand also updates the player.
		TitledAction toggleKey = new TitledAction(this, -5,
				new ToggleCommand(this, false), 47);
		dispatcher.addListener(new ChangeListener() {
			private final ScreenMain screen;

			{
				screen = ScreenMain.this;
			}

			public final void onChange(boolean on) {
				if (screen.controller instanceof ContainerScreen) {
					((ContainerScreen) screen.controller)
							.updateCommand(screen.toggleCommand);
				}
				screen.controller.repaint(0, 280, 240, 40);
			}
		});
		// Per BaseCanvas.setCurrentAction it is bound to -5 only if that id is free, and removing
		// -5 later restores it.
		controller.setCurrentAction(toggleKey);

		controller.addAction(new KeyAction(-7,
				new SoftKeyAction(67) {
					private final RadioScreen screen;

					{
						screen = ScreenMain.this;
					}

					public final void onAction() {
						screen.navigator.openList();
					}
				}, 67));

		if (controller instanceof ContainerScreen) {
			ContainerScreen container = (ContainerScreen) controller;
			SoftKeyAction actions[] = new SoftKeyAction[] { toggleCommand,
					refreshCommand, optionsCommand, openListCommand };
			container.setCommands(actions);
			container.showCommand(optionsCommand);
		}
	}

	protected final Page createView(String uri) {
		return new TextPage(uri);
	}

	public final void onKeyAction(short action) {
		super.onKeyAction(action);
		if (action == 2 && controller instanceof ContainerScreen) {
			ContainerScreen container = (ContainerScreen) controller;
			container.hideCommand(optionsCommand);
		}
	}

	public final void onSystemKey(short state) {
		if (state == 0x7FFC
				&& controller instanceof ContainerScreen) {
			ContainerScreen container = (ContainerScreen) controller;
			container.showCommand(optionsCommand);
		}
		super.onSystemKey(state);
	}

}
