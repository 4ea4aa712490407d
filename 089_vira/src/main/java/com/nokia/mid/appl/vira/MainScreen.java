/*
 * Main screen built on Form2, holding four key actions, a data model and the view setup. The model
 * defaults to a DefaultDataModel over the settings. createView wraps the Form2 controller and
 * homeProxy in a ScreenView, and setupView then registers a header command, a back Poller, a
 * controller listener and the ScreenView key set. onStatus hides the action key when it gets
 * status 2, and onStatusEnd shows it again when it gets 32764.
 */
package com.nokia.mid.appl.vira;

public final class MainScreen extends Form2 {
    /**
     * Auto-mode toggle whose key code follows controller state; the listener in setupView pushes
     * it to the view on each state change.
     */
    private final ToggleKey toggleKey = new ToggleKey(this, true);

    private final KeyAction infoKey = new KeyAction(68) {
        private final Form2 screen = MainScreen.this;

        public final void execute() {
            if (screen.screenManager != null)
                screen.screenManager.showOptionsMenu();
        }

    };
    private final KeyAction actionKey = new KeyAction(59) {
        private final Form2 screen = MainScreen.this;

        public final void execute() {
            // Acts only while settings has no state set and reports preset, and it closes the
            // current screen before showing the notice.
            if (!screen.settings.isStateSet() && screen.settings.isPreset()) {
                screen.currentScreen.closeScreen(true);
                if (screen.screenManager != null) {
                    screen.screenManager.showInfoNotice();
                }
            }
        }

    };
    private final KeyAction backKey = new KeyAction(67) {
        private final Form2 screen = MainScreen.this;

        public final void execute() {
            screen.navigator.goBack();
        }

    };
    private RmsCache model;

    protected MainScreen(ConfigSource settings, Environment env) {
        this(settings, env, new DefaultDataModel(settings));
    }

    protected MainScreen(ConfigSource settings, Environment env,
            RmsCache newModel) {
        super(settings, env);
        model = newModel;
    }

    protected final BaseScreen createView(ScreenManager sm) {
        ScreenView view = new ScreenView(sm, controller, homeProxy,
            new Renderer());
        return view;
    }

    protected final RmsCache getModel() {
        return model;
    }

    /**
     * Reads currentScreen and controller, so both must already be set when this runs.
     */
    protected final void setupView() {
        // The header uses a non-auto ToggleKey, so its status text follows the 62/47 codes through
        // TitledCommand.getStatusText.
        TitledCommand header = new TitledCommand(this, -5, new ToggleKey(this,
            false), 47);
        controller.addListener(new ChangeListener() {
            private final MainScreen screen = MainScreen.this;

            public final void stateChanged(boolean status) {
                if (screen.currentScreen instanceof ScreenView) {
                    ((ScreenView)screen.currentScreen).updateKey(screen.toggleKey);
                }
                // Repaints the 240x40 strip at y 280, the same area ItemCanvas.addItem repaints.
                screen.currentScreen.repaint(0, 280, 240, 40);
            }

        });
        currentScreen.setCurrentItem(header);
        // Back Poller registered under id -7; its action does the same as backKey.
        currentScreen.addItem(new Poller(-7, new KeyAction(67) {
            private final Form2 screen = MainScreen.this;

            public final void execute() {
                screen.navigator.goBack();
            }

        }, 67));

        // Only actionKey is shown at first; the other keys are just handed to the view.
        if (currentScreen instanceof ScreenView) {
            KeyAction keys[] = new KeyAction[4];
            keys[0] = toggleKey;
            keys[1] = infoKey;
            keys[2] = actionKey;
            keys[3] = backKey;

            ScreenView view = (ScreenView)currentScreen;
            view.setKeys(keys);
            view.showKey(actionKey);
        }
    }

    protected final Item2 createItem(String text) {
        HudOverlay label = new HudOverlay(text);
        return label;
    }

    public final void onStatus(short status) {
        super.onStatus(status);

        if (status == 2 &&
            (currentScreen instanceof ScreenView)) {
            ((ScreenView)currentScreen).hideKey(actionKey);
        }
    }

    public final void onStatusEnd(short status) {

        if (status == 32764 &&
            (currentScreen instanceof ScreenView)) {
            ((ScreenView)currentScreen).showKey(actionKey);
        }
        super.onStatusEnd(status);
    }

}
