package com.nokia.mid.appl.vira;

/**
 * The radio application: the status bar model, the main screen with its soft keys (Options, Exit
 * and the mute toggle on select), the content store and the visual service.
 */
final class AppController extends RadioScreenBase {

    AppController(VRMIDlet midlet, AppHost host) {
        super(midlet, host);
    }

    protected final RegionPainter createModel() {
        return new RadioStatusBar();
    }

    protected final BaseScreen createView(ScreenNavigator navigator) {
        return new MainScreen(super.midlet, navigator, new TickerRotator());
    }

    /**
     * Select toggles the sound; its label follows the toggle. Options lists the mute toggle,
     * refresh, help, instructions and exit.
     */
    protected final void initUi() {
        screenModel.setCurrentBinding(new ItemWrapper(this, -5, new ToggleItem(this, false), 47));
        final IndexedItem[] options = new IndexedItem[] {
            new ToggleItem(this, true),
            new IndexedItem(68) {
                public final void reset() {
                    navigator.goBack();
                    checkOperatorSelection();
                }
            },
            new IndexedItem(23) {
                public final void reset() {
                    navigator.showHelpForm();
                }
            },
            new IndexedItem(69) {
                public final void reset() {
                    navigator.showMenu();
                }
            },
            new IndexedItem(67) {
                public final void reset() {
                    host.exit();
                }
            }
        };
        screenModel.onItemAdded(new KeyBinding(-6, new Resettable() {
            public final void reset() {
                navigator.showItems(options);
            }
        }, 59));
        screenModel.onItemAdded(new KeyBinding(-7, new Resettable() {
            public final void reset() {
                host.exit();
            }
        }, 67));
    }

    /**
     * The JSR-75 file store where the suite names its base folder, else the record store cache.
     */
    protected final RmsCache createStore() {
        return midlet.getSetting("storage_jsr75_rms_base") != null ? new FileSystemStorage(midlet) : new RmsCache(midlet);
    }

    protected final void initViews() {
        closeView();
    }

    protected final RadioVisualService createView() {
        return createVisualService();
    }
}
