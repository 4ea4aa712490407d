package com.nokia.mid.appl.vira;

import java.util.Vector;

/**
 * Service class implementing the Model or the MVC (Model-View-Controller) pattern.
 *
 */
public class VisualService extends BaseService implements VisualEventListener, Callback {

    /**
     * Reference to the user settings managed by the PreferenceStore
     */
    private final PreferenceStore settings;

    /**
     * Reference to the radio manager.
     */
    private final ServerSession radioState;

    /**
     * Service component for accessing data store
     */
    private final DataStore vol;

    /**
     * Service component for controlling user interaction
     */
    private final ScreenController host;

    /**
     * Service component for the event and control processing
     */
    private final ControlEngine controlEngine;

    /**
     * Service component for the event and content processing
     */
    private final EventDispatcher contentEngine;

    /**
     * Collection of state listeners that will be notified when the model is updated.
     */
    private final Vector listeners;

    private final VisualDisplay visualDisplay;

    /**
     * Boolean flag controlling the engine status as needed by the engine threads.
     */
    private boolean running = true;

    private boolean switching = false;

    /**
     * Status counter for the current state of the model engines.
     */
    private short state = 7;

    /**
     * Flag indicating whether wait pausing is enabled.
     */
    private boolean waitEnabled = true;

    /**
     * This constructor sets the internal structures to the given values and starts
     * the engine threads. Note that this can occur only once.
     */
    public VisualService(final PreferenceStore aSettings, final ScreenController aController,
                         final DataStore aRandomDataManager, final SessionListener hostSession, final MidletHost hostMIDlet) {
        // State starts at 7 and is changed only through setState.
        if (this.state != 7) {
            throw new IllegalStateException("VisualService cannot be initialized more than once");
        }
        this.settings = aSettings;
        this.vol = aRandomDataManager;
        this.radioState = new ServerSession(hostMIDlet);

        // Initialize a new listener queue
        this.listeners = new Vector(1, 1);

        // Initialize the Engine
        final ContentCache cardManager = new ContentCache(hostMIDlet, this.vol);

        this.host = aController;
        this.visualDisplay = new VisualDisplay(this.host, hostSession, hostMIDlet);

        SmsSender smsSender = new SmsSender(hostSession);
        this.visualDisplay.setSmsSender(smsSender);

        this.contentEngine = new EventDispatcher(this.visualDisplay, hostSession, cardManager);
        // The content engine is paused before it is wired; its thread starts only if getState() is
        // not 1.
        this.contentEngine.pause();

        // The operator id defaults to -1 when the setting is missing. The control engine thread
        // below then never starts.
        this.controlEngine = new ControlEngine(aSettings.getInt("com.nokia.mid.impl.isa.visual_radio_operator_id", -1), aSettings.getPath(),
                                               aSettings.getString("visual_radio_terminal_type"));
        this.controlEngine.setContentEngine(this.contentEngine);
        this.controlEngine.setClient(new SocketClient(aSettings.getPath()));
        this.controlEngine.setCallback(this);

        this.visualDisplay.setControlEngine(this.controlEngine);

        if (this.contentEngine.getState() != 1) {
            final Thread EngineThread = new Thread(this.contentEngine, "ContentEngineThread");
            EngineThread.start();
        }
        if (this.controlEngine.getOperatorId() > -1) {
            final Thread controlEngineThread = new Thread(this.controlEngine, "ControlEngineThread");
            controlEngineThread.start();
        }
    }

    /**
     * Returns the display view of the screen.
     *
     * @return a pointer to the current <code>Display2</code> instance
     */
    public Display2 getView() {
        return this.visualDisplay;
    }

    public BrowserCallback getScreen() {
        return this.visualDisplay;
    }

    /**
     * Adds a new listener to this service.
     *
     * @param aListener which implements the <code>StateObserver</code> interface
     */
    public void addListener(final StateObserver aListener) {
        synchronized (this.listeners) {
            // Do not add an existing listener
            if (this.listeners.contains(aListener) == false) {
                this.listeners.addElement(aListener);
            }
        }
    }

    /**
     * Enters state 4, pauses the engines and installs a fresh SocketClient. Then sets the operator
     * from the saved settings, or reports 32765 if there is no client, 32766 if settings are not
     * restored, and 32763 otherwise.
     */
    private void refreshOperator() {

        this.setState((short) 4);
        // The connection state is read before pauseEngines disconnects, which would otherwise
        // always make it false.
        boolean wakeUp = this.controlEngine.isConnected();

        this.pauseEngines();

        this.controlEngine.setClient(new SocketClient(this.settings.getPath()));
        if (wakeUp) {
            synchronized (this)
            {
                try {
                    // Waits at most 2 seconds. wakeUp's notifyAll can end the wait sooner, and
                    // wait releases this monitor meanwhile.
                    this.wait(2000);
                } catch (InterruptedException ie) {
                    ie.printStackTrace();
                }
            }
        }
        this.controlEngine.setCallback(this);

        SavedSettings radio = this.radioState.getSavedSettings();
        if (radio != null) {
            OperatorContact opera = radio.toContact();
            this.controlEngine.setOperator(opera.getId());
        } else {
            short code;
            if (!this.radioState.hasClient()) {
                code = 32765;
            } else if (!this.radioState.isRestored()) {
                code = 32766;
            } else {
                code = 32763;
            }

            this.notifyError(code);
        }
    }

    private void releaseRadio() {
        this.radioState.logout();
    }

    /**
     * Logs in with the frequency and the operator id setting, then rebuilds the operator
     * connection.
     */
    public void selectOperator(final String aFrequency) {
        this.setState((short) 4);
        this.radioState.login(aFrequency, this.settings.getString("com.nokia.mid.impl.isa.visual_radio_operator_id"));
        this.refreshOperator();
    }

    public void shutdown() {
        // Cleared first so that handleKey ignores keys while the engines shut down.
        this.running = false;
        if (this.controlEngine != null) {
            // Disconnects before shutting the control engine down.
            this.controlEngine.disconnect();
            this.controlEngine.shutdown();
        }
        if (this.contentEngine != null) {
            this.contentEngine.shutdown();
        }
        if (this.visualDisplay != null) {
            this.visualDisplay.close();
        }
    }

    /**
     * Pauses the content and control engines.
     */
    public void pauseEngines() {
        // Only when waiting is enabled and the control engine is connected: enter state 5,
        // disconnect, wait up to 8 seconds or until wakeUp, enter state 3, then pause the display
        // and stop the content engine.
        if (this.waitEnabled) {
            boolean wakeUp = this.controlEngine.isConnected();

            synchronized (this)
            {
                if (wakeUp) {
                    this.setState((short) 5);
                    this.controlEngine.disconnect();
                    try {
                        this.wait(8000);
                    } catch (InterruptedException ie) {
                        ie.printStackTrace();
                    }

                    this.setState((short) 3);


                    // Pause the Process engines.
                    this.visualDisplay.pause();
                    this.contentEngine.stop();
                }
            }
        }
        // The flush always runs, even when waiting is disabled or nothing was connected.
        EngineManager.getInstance().flush();
    }

    /**
     * Updates the model based on the given event code.
     *
     * @param aspectCode code of the user interaction event occurred
     */
    public void handleKey(final int aspectCode) {

        // Runs under the same monitor as pauseEngines and wakeUp. Codes not listed are ignored.
        if (this.running == true) {
            synchronized (this)
            {
                switch (aspectCode) {
                case 1:
                    this.setState((short) 2);
                    this.controlEngine.openSession(this.radioState.getUsername());
                    break;
                case 3:
                    this.visualDisplay.stopRadio();
                    this.radioState.trimCache();
                    this.setState((short) 2);
                    break;
                case 4:
                    this.controlEngine.disconnect();
                    this.notifyError((short) 32766);
                    this.setState((short) 3);
                    break;
                case 5:
                    this.visualDisplay.stopRadio();
                    this.setState((short) 2);
                    break;
                case 9:
                case 10:
                    this.setState((short) 3);
                    break;
                case 2:
                case 6:
                case 15:
                    // Codes 2, 6 and 15 log out and rebuild the operator. This may block for up to
                    // 2 plus 8 seconds of waiting.
                    this.releaseRadio();
                    this.refreshOperator();
                    break;
                case 11:
                    this.visualDisplay.markUnavailable();
                    this.notifyError((short) 32764);
                    break;
                default:
                    break;
                }
            }
        }
    }

    /**
     * Set another state for the Model.
     *
     * @param aNewState the id of the new state
     */
    private void setState(final short aNewState) {
        // Listeners are notified only on an actual change, so repeating a state is silent.
        if (aNewState != this.state) {
            this.state = aNewState;
            synchronized (this.listeners)
            {
                for (int i = 0; i < this.listeners.size(); i++) {
                    final StateObserver observer = (StateObserver) this.listeners.elementAt(i);
                    observer.stateChanged(aNewState);
                }
            }
        }
    }

    /**
     * Unlike setState, every call notifies, even if the same code repeats.
     */
    private void notifyError(final short aStateId) {
        synchronized (this.listeners)
        {
            for (int i = 0; i < this.listeners.size(); i++) {
                final StateObserver observer = (StateObserver) this.listeners.elementAt(i);
                observer.errorOccurred(aStateId);
            }
        }
    }

    /**
     * @return <code>boolean</code> <code>true</code> if radio is ON, <code>false</code> otherwise
     */
    public boolean isRadioOn() {
        return this.controlEngine.isConnected();
    }

    public void setAudio(final boolean aAudioState) {
        if (this.controlEngine.isConnected()) {
            // The command is sent only when connected, but the display is refreshed either way.
            this.controlEngine.sendCommand((byte) 2, aAudioState);
        }
        this.visualDisplay.update();
    }

    /**
     * Set the radio mode.
     *
     * @param aNewState new radio state to be applied
     */
    public void setRadioMode(final boolean aNewState) {
        // True only for the duration of this call.
        this.switching = true;

        if (!controlEngine.isConnected()) {
            this.notifyError((short) 32764);
        } else {
            controlEngine.sendCommand((byte) 0, aNewState);
            visualDisplay.startRadio();
        }
        switching = false;

    }

    public boolean isSwitching() {
        return this.switching;
    }

    /**
     * Ends a wait in refreshOperator or pauseEngines early.
     */
    public synchronized void wakeUp() {
        this.notifyAll();
    }

    public boolean isReady() {
        return this.controlEngine.isReady();
    }

    /**
     * 2 disables the wait in pauseEngines, 3 enables it, and any other value leaves it unchanged.
     */
    public void setWaitEnabled(final int aCredits) {

        if (aCredits == 2) {
            this.waitEnabled = false;
        } else if (aCredits == 3) {
            this.waitEnabled = true;
        }
    }
}
