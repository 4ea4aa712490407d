/*
 * Builds and drives the visual content session. The constructor creates a PlaybackController, a
 * LoaderThread for content and a SessionWorker for control, links them, and starts each one on its
 * own thread when its state allows. With this object registered as the worker's listener, events
 * reach handleEvent, which updates a short state code and, for some events, drops the stored
 * operator page and reconnects. reconnect pauses the worker, installs a new ControlConnection and
 * logs in with the stored page or reports an error code. State changes go to registered
 * KeyListeners through onPress and error codes through onRelease.
 */
package com.nokia.mid.appl.vira;

import java.util.Vector;

public final class RadioVisualService extends EmptyListener {
    private final SessionWorker controlEngine;
    private boolean busy = false;
    private final LoaderThread contentEngine;
    private final PlaybackController playbackSession;
    private boolean running = true;
    private final Vector listeners;
    /**
     * Current state code pushed to listeners by setState; it starts at 7.
     */
    private short state = 7;
    /**
     * When false, stopPlayback skips suspending the worker; onIndexChanged sets it from indexes 2
     * and 3.
     */
    private boolean autoRestart = true;
    private final VRMIDlet midlet;
    private final CacheManager operatorSettings;
    /**
     * Sticky flag set by several events; reconnect uses it to choose between two error codes when
     * no stored page exists. Nothing here clears it.
     */
    private boolean userInterrupted = false;

    public RadioVisualService(VRMIDlet announcer, BaseScreen ui, RmsCache store, ScreenNavigator comp, AppHost attributes) {
        super();
        if (state != 7) {
            throw new IllegalStateException("VisualService cannot be initialized more than once");
        }

        this.midlet = announcer;
        this.operatorSettings = new CacheManager(attributes);
        this.listeners = new Vector(1, 1);
        ContentLoader loader = new ContentLoader(attributes, store);
        this.playbackSession = new PlaybackController(ui, comp, attributes);
        SmsSender sender = new SmsSender(comp);
        this.playbackSession.setRequestSender(sender);
        this.contentEngine = new LoaderThread(playbackSession, comp, loader);
        contentEngine.cancel();
        this.controlEngine = new SessionWorker(announcer.getIntProperty("com.nokia.mid.impl.isa.visual_radio_operator_id", -1),
                announcer.getSetting("visual_radio_terminal_type"));
        // The control worker feeds the content loader and reports to this service, and the
        // playback session reports to the control worker.
        this.controlEngine.setSink(this.contentEngine);
        ControlConnection connection = new ControlConnection();
        this.controlEngine.setConnection(connection);
        this.controlEngine.setListener(this);
        this.playbackSession.setListener(controlEngine);

        // The content thread is not started when the content engine is in state 1, and the control
        // thread is not started when the worker's state is negative.
        if (contentEngine.getState() != 1) {
            (new Thread(contentEngine, "ContentEngineThread")).start();
        }

        if (controlEngine.getState() > -1) {
            (new Thread(controlEngine, "ControlEngineThread")).start();
        }
    }

    public final PlaybackController getSession() {
        return this.playbackSession;
    }

    /**
     * Returns the same object as getSession.
     */
    public final PlaybackController getDataSession() {
        return this.playbackSession;
    }

    /**
     * A listener already present is not added twice, so it gets each notification once.
     */
    public final void addListener(KeyListener listener) {
        synchronized (listeners) {
            if (!listeners.contains(listener)) {
                listeners.addElement(listener);
            }
        }
    }

    /**
     * If the worker was active, it waits up to 2 s on this object after swapping the connection,
     * and wakeUp ends the wait early. It then logs in with the stored page's connection info and
     * key. Without a stored page it reports 32765 when there is no lookup, or when the lookup is
     * stale and userInterrupted is set, otherwise 32766, and then disconnects.
     */
    private void reconnect() {
        setState((short) 4);
        boolean wasActive = controlEngine.isActive();
        this.stopPlayback();
        ControlConnection connection = new ControlConnection();
        controlEngine.setConnection(connection);

        if (wasActive) {
            synchronized (this) {
                try {
                    // wait releases this monitor, so other synchronized calls can run during the
                    // pause even when handleEvent called reconnect while holding it.
                    this.wait(2000);
                } catch (InterruptedException ex) {
                }
            }
        }
        this.controlEngine.setListener(this);

        SessionRecord stored;
        if ((stored = this.operatorSettings.getPage()) != null) {
            this.controlEngine.login(stored.getConnectionInfo().createInfo(), this.operatorSettings.getPageKey());
        } else {
            this.notifyError(
                    (!this.operatorSettings.hasLookup()
                    || (this.operatorSettings.isStale()
                    && this.userInterrupted))
                    ? (short) 32765
                    : (short) 32766);
            this.controlEngine.disconnect();
        }
    }

    /**
     * With the page removed, the next reconnect reports an error instead of logging in, unless
     * changeOperator loads a page first.
     */
    private void resetOperator() {
        operatorSettings.removePage();
    }

    /**
     * Loads the page for the given id first, so the reconnect that follows logs in with it.
     */
    public final void changeOperator(String id) {
        this.setState((short) 4);
        this.operatorSettings.loadPage(id, this.midlet.getSetting("com.nokia.mid.impl.isa.visual_radio_operator_id"));
        this.reconnect();
    }

    /**
     * Clearing running makes handleEvent ignore later events; the worker is suspended before it is
     * shut down.
     */
    public final void shutdown() {
        this.running = false;
        if (this.controlEngine != null) {
            this.controlEngine.suspend();
            this.controlEngine.shutdown();
        }

        if (this.contentEngine != null) {
            this.contentEngine.shutdown();
        }

        if (this.playbackSession != null) {
            this.playbackSession.shutdown();
        }
    }

    /**
     * The suspend and the wait of up to 8 s happen only when autoRestart is set and the worker is
     * active; after the wait it sets state 3 and resets the session and the content engine. The
     * EventScheduler is reset in every case.
     */
    public final void stopPlayback() {
        if (autoRestart) {
            boolean wasActive = this.controlEngine.isActive();
            synchronized (this) {
                if (wasActive) {
                    this.setState((short) 5);
                    controlEngine.suspend();
                    try {
                        this.wait(8000L);
                    } catch (InterruptedException ex) {
                    }
                    this.setState((short) 3);
                    playbackSession.reset();
                    contentEngine.reset();
                }
            }
        }
        EventScheduler.getInstance().reset();
    }

    /**
     * Runs under this object's monitor, so events are handled one at a time. Events 2, 4, 6 and 15
     * drop the stored page and reconnect; 3 and 5 resume playback and evict the oldest cached
     * page; event types not listed are ignored.
     */
    public final void handleEvent(int eventType, int reason) {

        if (running) {

            synchronized (this) {
                switch (eventType) {
                    case 1:
                        this.setState((short) 2);
                        controlEngine.sendMessage(operatorSettings.getPageKey());
                        break;

                    case 2:
                        // For example, reason 4 leaves the flag as it was, and any other reason
                        // sets it to true.
                        this.userInterrupted = this.userInterrupted || reason != 4;
                        this.resetOperator();
                        this.reconnect();
                        break;

                    case 3:
                        userInterrupted = true;
                        playbackSession.onResume();
                        operatorSettings.evictOldest();
                        break;

                    case 4:
                        this.setState((short) 3);
                        this.userInterrupted = this.userInterrupted || reason != 4;
                        this.resetOperator();
                        this.reconnect();
                        break;

                    case 5:
                        this.userInterrupted = true;
                        playbackSession.onResume();
                        operatorSettings.evictOldest();
                        this.setState((short) 2);
                        break;

                    case 6:
                        this.setState((short) 3);
                        this.userInterrupted = this.userInterrupted || reason != 4;
                        this.resetOperator();
                        this.reconnect();
                        break;

                    case 9:
                        this.setState((short) 3);
                        break;

                    case 10:
                        this.setState((short) 3);
                        break;

                    case 11:
                        playbackSession.reset();
                        this.notifyError((short) 32764);
                        break;

                    case 15:
                        this.userInterrupted = true;
                        this.resetOperator();
                        this.reconnect();
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Notifies listeners only when the code changes, so two calls with 3 in a row fire once.
     */
    private void setState(short state) {
        if (state != this.state) {
            this.state = state;
            synchronized (this.listeners) {
                for (int i = 0; i < listeners.size(); ++i) {
                    KeyListener lst = (KeyListener) listeners.elementAt(i);
                    lst.onPress(state);
                }
            }
        }
    }

    /**
     * Unlike setState, every error code is delivered, even the same one repeated.
     */
    private void notifyError(short code) {
        synchronized (this.listeners) {
            for (int i = 0; i < listeners.size(); ++i) {
                KeyListener lst = (KeyListener) listeners.elementAt(i);
                lst.onRelease(code);
            }
        }
    }

    public final boolean isPlaying() {
        return this.controlEngine.isActive();
    }

    /**
     * The worker is switched to mode 2 only while active, but the session is paused in either
     * case.
     */
    public final void pausePlayback(boolean wait) {
        if (controlEngine.isActive()) {
            controlEngine.setMode((byte) 2, wait);
        }
        playbackSession.pause();
    }

    /**
     * busy is true for the duration of the call. When the worker is not active, error 32764 is
     * reported instead of resuming.
     */
    public final void resumePlayback(boolean wait) {
        busy = true;

        if (!controlEngine.isActive()) {
            this.notifyError((short) 32764);
        } else {
            controlEngine.setMode((byte) 0, wait);
            playbackSession.resume();
        }
        busy = false;
    }

    public final boolean isBusy() {
        return this.busy;
    }

    public final synchronized void wakeUp() {
        this.notifyAll();
    }

    public final boolean isConnected() {
        return this.controlEngine.isPaused();
    }

    /**
     * Indexes other than 2 and 3 leave autoRestart unchanged.
     */
    public final void onIndexChanged(int index) {
        switch (index) {
            case 2:
                this.autoRestart = false;
                return;
            case 3:
                this.autoRestart = true;
                return;
        }
    }
}
