/*
 * Base for the radio screen. After the splash it checks storage, confirms the operator setting and
 * starts tuning to the configured station on a pool thread. Subclasses supply the painter, the
 * view, the UI setup and the record store. createController and onStarted wire these together with
 * the RadioPlayer, which feeds both the overlay and the visual service. Key press and release
 * codes map to navigator pages and returns.
 */
package com.nokia.mid.appl.vira;

import javax.microedition.lcdui.Displayable;

public abstract class RadioScreenBase extends SplashScreenBase {
    protected BaseScreen screenModel = null;
    protected RadioPlayer commandHandler;
    private final long recommendedSpace;
    private final long minimumSpace;
    protected RmsCache resourceStore;

    protected RadioScreenBase(VRMIDlet midlet, AppHost host) {
        super(midlet, host);
        // Defaults are 512000 bytes recommended and 307200 minimum.
        this.recommendedSpace = midlet.getLongSetting("storage_recommended_space", 512000L);
        this.minimumSpace = midlet.getLongSetting("storage_minimum_space", 307200L);
        this.commandHandler = new RadioPlayer(midlet);
    }

    protected abstract RegionPainter createModel();

    protected abstract BaseScreen createView(ScreenNavigator navigator);

    /**
     * The view is created with the new navigator and then set back on it, so the two refer to each
     * other before the navigator is returned.
     */
    protected final ScreenNavigator createController() {
        ScreenNavigator navigator = new ScreenNavigator(super.host);
        this.screenModel = this.createView(navigator);
        navigator.setScreen(this.screenModel);
        return navigator;
    }

    protected abstract void initUi();

    protected abstract RmsCache createStore();

    /**
     * The overlay is registered with the player so its values reach the painter, with the view as
     * the repaint host. The store is created last; hasEnoughSpace needs it.
     */
    protected final void onStarted() {
        this.initUi();
        super.midlet.notifyStarted();
        OverlayPainter overlay = new OverlayPainter(this.createModel(), this.screenModel);
        this.commandHandler.addListener(overlay);
        this.screenModel.setOverlay(overlay);
        System.currentTimeMillis();
        this.resourceStore = this.createStore();
    }

    /**
     * Returns false when the used size is below the recommended value. If it is also below the
     * minimum, the empty form is shown; otherwise a message offers a command that continues with
     * the operator check. With the defaults the minimum is below the recommended value, so both
     * branches can be reached.
     */
    protected final boolean hasEnoughSpace() {
        boolean enough = true;
        long space;
        if ((space = this.resourceStore.getUsedSize()) < this.recommendedSpace) {
            enough = false;
            if (space < this.minimumSpace) {
                super.navigator.showEmptyForm();
            } else {
                // Command type 4 is OK. When the command runs, its reset() continues with the
                // operator check, so the user can go on despite the low-space notice.
                super.navigator.showMessageWithCommand(new ActionCommand(StringTable.get(70), 4, 0) {
                    private final RadioScreenBase radio;

                    {
                        this.radio = RadioScreenBase.this;
                    }

                    public final void reset() {
                        this.radio.checkOperatorSelection();
                    }
                });
            }
        }

        return enough;
    }

    /**
     * Registers the new service with the player and gives the view the service, its data session
     * as data source and its session as error handler. createController must already have made the
     * view.
     */
    protected final RadioVisualService createVisualService() {
        RadioVisualService service = new RadioVisualService(super.midlet, this.screenModel,
                this.resourceStore, super.navigator, super.host);
        this.commandHandler.addListener(service);
        this.screenModel.setVisualService(service);
        this.screenModel.setDataSource(service.getDataSession());
        this.screenModel.setErrorHandler(service.getSession());
        return service;
    }

    /**
     * The display is cleared and the thread yields before the view stops listening to the player.
     */
    protected final void closeView() {
        super.host.showScreen((Displayable) null);
        Thread.yield();
        if (this.view != null) {
            this.commandHandler.removeListener(this.view);
        }
    }

    /**
     * With no operator id configured, error page 31 is shown and no station change starts. An
     * operator seen for the first time gets an info alert and is saved, so the alert appears only
     * once per new operator.
     */
    protected final void checkOperatorSelection() {
        String operatorId;
        if ((operatorId = super.midlet.getSetting("com.nokia.mid.impl.isa.visual_radio_operator_id"))
                != null) {
            if (RecordSettings.getInstance().isUnknownNetwork(operatorId)) {
                super.navigator.showInfoAlert();
                RecordSettings.getInstance().saveNetwork(operatorId);
            }

            this.startStationChange();
        } else {
            super.navigator.showErrorPage31();
        }
    }

    /**
     * Only codes 2 and 4 act: 2 closes and returns false, 4 refreshes and returns true. Every
     * other code is ignored.
     */
    public final void onPress(short code) {
        switch (code) {
            case 0:
            case 1:
            case 3:
            case 5:
            case 6:
            default:
                break;
            case 2:
                super.navigator.closeAndReturn(false);
                break;
            case 4:
                super.navigator.refreshAndReturn(true);
        }

    }

    public final void onRelease(short code) {
        switch (code) {
            case 32763:
                super.navigator.showErrorPage55();
                break;
            case 32764:
                // For code 32764, an alert is shown when there is no connected view, and then up
                // to two seconds pass before connection is checked again.
                if (this.view == null || !this.view.isConnected()) {
                    super.navigator.showBriefAlert();
                }

                synchronized (this) {
                    try {
                        this.wait(2000L);
                    } catch (InterruptedException ex) {
                    }
                }

                // Still unconnected after the wait leads to refresh-and-return, but the station
                // change below still starts.
                if (this.view == null || !this.view.isConnected()) {
                    super.navigator.refreshAndReturn(false);
                }

                // A connected view that is not busy needs no station change.
                if (this.view != null && this.view.isConnected() && !this.view.isBusy()) {
                    return;
                }

                this.startStationChange();
                break;
            case 32765:
                // Falls through to the default break.
                super.navigator.showErrorPage56();
            default:
                break;
            case 32766:
                super.navigator.showErrorPage31();
        }

    }

    /**
     * Only a SplashScreen event acts: the saved channel is restored, then storage and the operator
     * are checked.
     */
    public final void accept(Object event) {
        if (event instanceof SplashScreen) {
            this.commandHandler.restoreChannel();
            this.checkAndRefresh();
        }

    }

    /**
     * The operator check runs only when enough storage is in use; otherwise hasEnoughSpace has
     * already shown its form or message.
     */
    private void checkAndRefresh() {
        if (this.hasEnoughSpace()) {
            this.checkOperatorSelection();
        }

    }

    protected final String getStationId() {
        return super.midlet.getSetting("com.nokia.mid.impl.isa.visual_radio_station_id");
    }

    /**
     * Navigation runs on a pooled thread named RadioStationChanger, so the caller is not blocked.
     * Playback resumes only if the view is connected afterwards. Any exception is swallowed.
     */
    private void startStationChange() {
        ThreadPool.execute(new Runnable() {
            private final RadioScreenBase radio;

            {
                this.radio = RadioScreenBase.this;
            }

            public final void run() {
                try {
                    this.radio.navigate(this.radio.getStationId());
                    if (this.radio.view != null && this.radio.view.isConnected()) {
                        this.radio.view.resumePlayback(true);
                    }

                } catch (Exception ex) {
                }
            }
        }, "RadioStationChanger");
    }
}
