/*
 * Creates and owns a DataSource session, a ViewHandler content engine and a SessionController
 * protocol, starting a thread for each engine that is ready. It is the protocol's listener:
 * handleEvent turns protocol events into state changes, operator resets and reconnects. State
 * changes and broadcast codes go out to registered StateListeners. The operator is held in a
 * ServerCache, and reconnect logs in with its entry or broadcasts an error code. disconnect and
 * reconnect block in timed waits on this object's monitor, which wakeWaiters can end early.
 */
package com.nokia.mid.appl.vira;

import java.util.Vector;

public final class VisualService
    extends ChangeListener
{
    private final ServerCache operatorStore;
    /**
     * Starts at 7; setState notifies listeners only when the value actually changes.
     */
    private short state = 7;
    private boolean active = true;
    private boolean restarting = false;
    private boolean pendingChange = false;
    private final ConfigSource settings;
    private final Vector listeners;
    private boolean restartAllowed = true;
    private final SessionController protocol;
    private final DataSource session;
    private final ViewHandler contentEngine;

    public VisualService(ConfigSource settings,
                         Controller controller,
                         RmsCache storage,
                         ScreenManager scheduler,
                         Display display)
    {
        if (state != 7) {
            throw new IllegalStateException("VisualService cannot be " +
                                              "initialized more than once");
        }

        this.settings = settings;
        this.operatorStore = new ServerCache(display);
        this.listeners = new Vector(1, 1);

        ResourceLoader res = new ResourceLoader(display, storage);
        this.session = new DataSource(controller, scheduler, display);

        session.setSmsSender(new SmsSender(scheduler));
        contentEngine = new ViewHandler(session, scheduler, res);
        // Initialised before its thread is started below.
        contentEngine.init();

        // The operator id defaults to -1 when the setting is missing.
        protocol = new SessionController(settings.getInt("com.nokia.mid.impl.isa.visual_radio_operator_id", -1), 
                           settings.getString("visual_radio_terminal_type"));
        protocol.setViewHandler(contentEngine);
        protocol.setConnection(new ConnectionHandler());
        // Protocol events arrive at this object's handleEvent.
        protocol.setListener(this);
        
        session.setController(protocol);

        // The content thread starts unless the engine's status is 1, and the protocol thread only
        // for a non-negative state.
        if (contentEngine.getStatus() != 1) {
            new Thread(contentEngine, "ContentEngineThread").start();
        }

        if (protocol.getState() > -1) {
            new Thread(protocol, "ControlEngineThread").start();
        }
    }

    public final DataSource getSession()
    {
        return session;
    }

    /**
     * Returns the same session as getSession.
     */
    public final DataSource getMainSession()
    {
        return session;
    }

    /**
     * Duplicate listeners are ignored; adding and notifying both lock the listeners vector.
     */
    public final void addListener(StateListener listener)
    {
        synchronized (listeners) {
            if (!listeners.contains(listener)) {
                listeners.addElement(listener);
            }
        }
    }

    /* Drops the connection and logs in again with the stored operator */
    private void reconnect()
    {
        setState((short)4);

        // Read before disconnect logs out, so the wait below happens only after a real logout.
        boolean isLoggedIn = protocol.isLoggedIn();        
        disconnect();

        protocol.setConnection(new ConnectionHandler());

        // Give the logout time to complete
        if (isLoggedIn) {
            synchronized(this) {
                try {
                    // Waits up to 2 s, releasing the monitor, and can end early through
                    // wakeWaiters.
                    this.wait(2000);
                } catch (InterruptedException ignore) {}
            }
        }

        protocol.setListener(this);

        CacheEntry u;

        if ((u = operatorStore.getEntry()) != null)
        {
            protocol.login(u.getPayload().getName(), operatorStore.getServerId());
        } else {
            int errorEvent;

            // 32765 is sent when no entry exists, or when one was stored while a change is
            // pending; otherwise 32766.
            if (!operatorStore.hasEntry()) {
                errorEvent =  32765;
            } else if (operatorStore.wasStored() &&
                       pendingChange == true) {
                errorEvent =  32765;
            } else {
                errorEvent =  32766;
            }

            broadcastState((short)errorEvent);
            protocol.abort();
        }
    }

    /* Forgets the stored operator */
    private void resetOperator()
    {
        operatorStore.removeEntry();
    }

    /* Stores the operator and reconnects */
    public final void setOperator(String operatorName)
    {
        setState((short)4);

        // The id passed to the cache is read as a string here, unlike the int read in the
        // constructor.
        operatorStore.load(operatorName, settings.getString("com.nokia.mid.impl.isa.visual_radio_operator_id"));

        reconnect();
    }

    /* Stops the protocol, the content engine and the session */
    public final void shutdown()
    {
        // Once false, handleEvent ignores all further events.
        active = false;

        if (protocol != null) {
            protocol.requestLogout();
            protocol.shutdown();
        }

        if (contentEngine != null) {
            contentEngine.stop();
        }

        if (session != null) {
            session.close();
        }
    }

    /* Logs out and pauses the session, unless turned off with setAutoRestart */
    public final void disconnect()
    {
        // When automatic restart is off, the session is left running and only the TaskScheduler is
        // reset.
        if (restartAllowed == true) {
            boolean isLoggedIn = protocol.isLoggedIn();

            synchronized (this) {
                if (isLoggedIn) {
                    setState((short)5);
                    protocol.requestLogout();

                    try {
                        // Waits up to 8 s for the logout, releasing the monitor meanwhile; the
                        // session and engine are paused even if the wait times out.
                        wait(8000);
                    } catch (InterruptedException ignore) {}

                    setState((short)3);
                    session.pause();
                    contentEngine.pause();
                }
            }
        }

        TaskScheduler.getInstance().reset();
    }

    /**
     * Handles an event from the protocol.
     */
    public final void handleEvent(int eventType, int param)
    {
        if (this.active == false) {
            return;
        }

        synchronized (this) {
            switch (eventType) {
            case 1:
                this.setState((short)2);
                protocol.sendMessage(operatorStore.getServerId());
                break;
            case 2:
                // pendingChange stays false only when it was false and param is 4, e.g. param 3
                // sets it to true.
                if (!pendingChange && param == 4) {
                    pendingChange = false;
                } else {
                    pendingChange = true;
                }

                resetOperator();
                // reconnect runs while this monitor is held; its own wait releases it, so
                // wakeWaiters can still run.
                reconnect();
                break;
            case 3:
                // Events 3 and 5 mark a pending change, suspend the session and trim the store;
                // event 5 also sets state 2.
                pendingChange = true;
                session.suspend();
                operatorStore.trimStore();
                break;
            case 4:
                this.setState((short)3);

                if (!pendingChange && param == 4) {
                    pendingChange = false;
                } else {
                    pendingChange = true;
                }

                resetOperator();
                reconnect();
                break;
            case 5:
                pendingChange = true;                    
                session.suspend();
                operatorStore.trimStore();
                this.setState((short)2);
                break;
            case 6:
                this.setState((short)3);

                if (!pendingChange && param == 4)
                {
                    pendingChange = false;
                } else {
                    pendingChange = true;
                }

                resetOperator();
                reconnect();
                break;
            case 9:
                this.setState((short)3);
                break;
            case 10:
                this.setState((short)3);
                break;
            case 11:
                // Output is paused and listeners receive 32764.
                session.pauseOutput();
                broadcastState((short)32764);
                break;
            case 15:
                pendingChange = true;
                resetOperator();
                reconnect();
                break;
            default:
                break;
            }
        }
    }

    /* Sets the state and notifies the listeners when it changes */
    private void setState(short newState)
    {
        // Skips notification when the state has not changed.
        if (newState == state) {
            return;
        }

        state = newState;

        synchronized (listeners) {
            for (int i = 0; i < listeners.size(); i++) {
                ((StateListener)listeners.elementAt(i)).onStateChanged(newState);
            }
        }
    }

    /* Sends an event to all listeners */
    private void broadcastState(short event)
    {
        synchronized (listeners) {
            for (int i = 0; i < listeners.size(); i++) {
                ((StateListener)listeners.elementAt(i)).onBroadcast(event);
            }
        }
    }

    public final boolean isConnected()
    {
        return protocol.isLoggedIn();
    }

    public final void requestRefresh(boolean quiet)
    {
        // The protocol mode is changed only while logged in, but the session is refreshed in both
        // cases.
        if (protocol.isLoggedIn() == true)
        {
            protocol.setMode((byte)2, quiet);
        }

        session.refresh();
    }

    public final void restart(boolean quiet)
    {
        // True only while this call runs.
        restarting = true;

        if (protocol.isLoggedIn() == false) {
            // When not logged in, listeners receive 32764 instead of a restart.
            broadcastState((short)32764);
        } else {
            protocol.setMode((byte)0, quiet);
            session.restart();
        }

        restarting = false;
    }

    public final boolean isRestarting()
    {
        return restarting;
    }

    /**
     * Wakes the threads waiting on this service.
     */
    public final synchronized void wakeWaiters()
    {
        notifyAll();
    }

    /**
     * Checks if controller is ready to start.
     */
    public final boolean isReady()
    {
        return protocol.isReady();
    }

    /**
     * Mode 2 turns the automatic restart off, mode 3 turns it on.
     */
    public final void setAutoRestart(int mode)
    {
        // Any mode other than 2 or 3 leaves the setting unchanged.
        if (mode == 2) {
            restartAllowed = false;
        } else if (mode == 3) {
            restartAllowed = true;
        }
    }
}
