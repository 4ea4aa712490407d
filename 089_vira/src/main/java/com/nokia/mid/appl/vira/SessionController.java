/*
 * Runs a client session over a ConnectionHandler on a worker thread: callers queue outbound
 * messages and post inbound ones, and run wakes to dispatch responses and flush sends. The state
 * field is set to 1 by run and reset, 2 while connecting, 3 after connecting, 4 after a logout
 * request, and -1 by shutdown, which ends the loop. Each enqueue happens under this object's
 * monitor and calls notifyAll, which is what wakes run from its wait. Responses update the session
 * token, timing data, listener and view handler, and most failures end in reset.
 */
package com.nokia.mid.appl.vira;

public final class SessionController implements Runnable {
    /**
     * Various heartbeat vars
     */
    private int retries = 3;

    /**
     * setMode only changes this while connected, and isReady is true only for mode 2.
     */
    private byte mode = 0;

    /**
     * Seconds between timed wakeups of run while state is 3; 0 means run waits until it is
     * notified. It is set from login responses.
     */
    private int pollDelay = 0;

    private VisualService listener = null;

    private ConnectionHandler connection = null;

    /**
     *  MVC: View handler.
     */
    private ViewHandler viewHandler = null;

    /**
     * Credentials
     */
    private final int clientId;
    private boolean connected = false;
    private String sessionId = "";
    private String login = "";

    private final String clientKey;

    /**
     * Various internal vars
     */
    private int state = 0;

    /**
     * Both queues are touched only inside synchronized methods, so run, which holds the monitor
     * except while waiting, sees consistent contents.
     */
    private MessageQueue outQueue = new MessageQueue(2, 2);
    private MessageQueue inQueue = new MessageQueue(2, 2);

    /**
     * Payload of the last successful login or auth response, which is passed to the view handler.
     */
    private String pending;

    public SessionController(final int _clientId, final String _clientKey) {
        clientId = _clientId;
        clientKey = _clientKey;
    }

    /**
     * Exposes current state
     * @return int State of client
     */
    public final int getState() {
        return state;
    }

    /**
     * run holds the monitor throughout and releases it only inside wait, so synchronized calls
     * from other threads, such as post or sendPing, get in only while the loop is waiting.
     */
    public final synchronized void run() {
        // An exception in one pass of the loop is caught and the loop goes on.
        try {
            state = 1;

            while (state != -1) {
                try {
                // It waits only when both queues are empty, so messages queued while a pass was
                // running are handled without a further notify.
                if (outQueue.isEmpty() && inQueue.isEmpty()) {
                    try {
                        // In state 3 with a poll delay the wait times out; for example, pollDelay
                        // 30 wakes the loop every 30000 ms, and once retries is 0 that wakeup
                        // finds the queues empty and sends a ping.
                        if (pollDelay > 0 && state == 3) {
                            wait(pollDelay * 1000);
                        } else {
                            wait();
                        }
                    } catch (InterruptedException i) {
                    }
                }

                if (retries == 0 && inQueue.isEmpty() && outQueue.isEmpty() && state == 3) {
                    sendPing();
                }
                if (!inQueue.isEmpty()) {
                    processInbound();
                }
                if (!outQueue.isEmpty()) {
                    flushOutbound();
                }
                // After login sets retries to 3, the next three passes in state 3 each send a
                // ping; after that, pings come only from the empty-queue check above.
                if (retries > 0 && state == 3 ) {
                    retries--;
                    sendPing();
                }
                } catch (Exception e) {}
            }
        } catch (Exception e) {}
    }

    private synchronized void processInbound() {
        // Inbound messages are acted on only in states 3 and 4; in any other state they are
        // dropped unread.
        if (state != 4 && state != 3) {
            inQueue.clear();
            return;
        }

        Message m = null;

        while (!inQueue.isEmpty()) {
            m = (Message)inQueue.dequeue();

            // Types not listed here are dequeued and discarded.
            switch (m.getType()) {
                case 2:  onLoginResponse (m); break;
                case 6:  onAuthResponse  (m); break;
                case 12: onPingResponse  (m); break;
                case 18: onLogoutResponse(m); break;
            	case 4: onSettingsResponse (m); break;
                case 9: onTaskResponse (m); break;
            }
        }
    }

    private synchronized void flushOutbound() {
        Message m = null;

        while (!outQueue.isEmpty()) {
            m = (Message)outQueue.dequeue();
        
            // Pings (type 3) are stamped with their send time just before they are handed to the
            // connection.
            if (m.getType() == 3) {
                m.setSendTime(System.currentTimeMillis());
            }

            // Without a connection the message has still been dequeued, so it is lost.
            if (connection != null) {
                connection.send(m);
            }
        }
    }

    private synchronized void enqueueInbound(Message m) {
        // Type 4 messages get their arrival time here; onSettingsResponse passes it to
        // TaskScheduler.updateOffset together with the hour, minute and second carried in the
        // message.
        if (m.getType() == 4) {
            m.setReceiveTime(System.currentTimeMillis());
        }
        inQueue.enqueue(m);
        notifyAll();
    }

    private synchronized void enqueueOutbound(Message m) {
        outQueue.enqueue(m);
        notifyAll();
    }

    /**
     * Drops all queued traffic, closes the connection and marks the session disconnected; the
     * state returns to 1 unless shutdown has already set -1, so a reset never revives a stopped
     * loop.
     */
    private synchronized void reset() {
        outQueue.clear();
        inQueue.clear();

        if (connection != null) {
            connection.close();
        }

        connected = false;

        if (state != -1) {
            state = 1;
        }
    }

    /**
     * Queues an incoming message for processing.
     */
    public final void post(final Message body) {
        enqueueInbound(body);
    }

    /**
     * Registers the listener of session events; resets an existing connection.
     * @param v listener of session events
     */
    public final void setListener(final VisualService v) {
        listener = v;

        if (connected && connection != null) {
            reset();
        }
    }

    /**
     * Registers MVC view handler in sender controller.
     * @param v model_view binder
     */
    public final void setViewHandler(final ViewHandler v) {
        viewHandler = v;
    }

    public final void setConnection(final ConnectionHandler _connection) {
        connection = _connection;
    }

    public final synchronized void shutdown() {
        reset();

        connection = null;

        // This is set after reset, which would otherwise have turned it into 1; notifyAll then
        // wakes run, so its loop test sees -1 and exits.
        state = -1;
        notifyAll();
    }

    /**
     * Logs in. Connects and queues the login message; on failure resets and
     * notifies the listener.
     */
    public final void login(final String login, final String reconnectData) {
        synchronized (this) {
            if (connected && connection != null) {
                reset();
            }

            // Only state 1 may start a login: a concurrent second call sees 2 and returns, and so
            // does a call made before run has set state 1.
            if (state != 1) {
                return;
            }

            state = 2;
        }

        // connect runs outside the monitor, so a slow connection attempt does not block post, run
        // or other synchronized calls.
        boolean result = connection.connect(login, this);

        synchronized (this) {
            connected = result;
            // Restarting the count makes run send three pings right after connecting.
            retries = 3;

            if (connected) {
                state = 3;
                Message m = new Message();
                m.setType(1);
                m.setToken(Session.getInstance().getToken());
                m.setClientKey(clientKey);
                m.setClientId(clientId);

                // Reconnect data goes in the text field only when it is non-empty; an empty string
                // is treated like null.
                if (reconnectData != null && reconnectData.length() > 0) {
                    m.setText(reconnectData);
                }

                m.setClientInfo(Session.getInstance().getClientInfo());
                enqueueOutbound(m);
            } else {
                reset();
                listener.handleEvent(15, 0);
            }
        }
    }

    /**
     * Processes response to login attempt
     */
    private synchronized void onLoginResponse(final Message m) {
        // A response with a session id completes a full login. One without a session id only
        // stores the login, payload, token and poll delay and reports event 1, leaving sessionId
        // unchanged and the view handler uncalled.
        if (m.getSessionId() != null && m.getSessionId().length() > 0) {
            if (m.getResultCode() == 0
                && m.getPayload() != null && m.getPayload().length() > 0) {
                sessionId = m.getSessionId();
                login = m.getLogin();
                pending = m.getPayload();
                Session.getInstance().setToken(m.getToken());
                
                /** Update time scheduling related properties */
                TaskScheduler.getInstance().updateLatency(m.getLatency());
                pollDelay = m.getPollDelay();

                // If a logout was requested in the meantime (state 4), the data is stored but
                // nobody is notified.
                if (state == 3) {
                    listener.handleEvent(5, 0);
                    viewHandler.onLogin(m.getLogin(), pending, m.getSessionId(), m.getToken());
                    return;
                }
            } else {
                reset();
                listener.handleEvent(6, m.getResultCode());
            }
        } else {
            if (m.getResultCode() == 0
                && m.getPayload() != null
                && m.getPayload().length() > 0) {
                login = m.getLogin();
                pending = m.getPayload();
                Session.getInstance().setToken(m.getToken());
                pollDelay = m.getPollDelay();

                listener.handleEvent(1, m.getResultCode());
                return;
            }
        
            reset();
            listener.handleEvent(2, m.getResultCode());
        }
    }

    /**
     * Send an instant message.
     */
    public final void sendMessage(final String _message) {
        Message m = null;

        // Unlike sendCommand, which silently drops its message when disconnected, this method
        // resets the session.
        if (connected == true) {
            m = new Message();
            m.setType(5);
            m.setToken(Session.getInstance().getToken());
            m.setClientKey(clientKey);
            m.setText(_message);

            enqueueOutbound(m);
        } else {
            /**
             * Do not even try to send the message and reset the connection.
             */
            reset();
        }
    }

    public final synchronized void abort() {
        reset();
    }

    private synchronized void onAuthResponse(final Message m) {
        // Success needs result code 0 and a non-empty payload; otherwise the session is reset and
        // event 4 carries the result code.
        if (m.getResultCode() != 0
            || m.getPayload() == null
            || m.getPayload().length() <= 0) {
            reset();

            listener.handleEvent(4, m.getResultCode());
        } else {
            sessionId = m.getSessionId();

            pending = m.getPayload();
            TaskScheduler.getInstance().updateLatency(m.getLatency());

            listener.handleEvent(3, m.getResultCode());
            // Uses the login saved from the earlier login response and the token already held by
            // Session, because this response does not update either of them.
            viewHandler.onLogin(login, pending, m.getSessionId(), Session.getInstance().getToken());
        }
    }

    public final synchronized void sendPing() {
        if (connected) {
            final Message m = new Message();
            m.setType(3);
            m.setToken(Session.getInstance().getToken());
            enqueueOutbound(m);
        }
    }    

    /** Settings processing */
    private void onSettingsResponse(final Message mSettings) {
        if (mSettings.getResultCode() == 0) {
            TaskScheduler.getInstance().updateOffset(mSettings.getHour(), mSettings.getMinute(),
                mSettings.getSecond(), mSettings.getReceiveTime());
        }
    }

    /** Tasks processing */ 
    private void onTaskResponse(final Message mTask) {
        if (mTask.getResultCode() == 0) {
            final ScheduledItem task = ScheduledItem.fromRecord(
                mTask, this);
            viewHandler.onTask(task);
        }
    }

    /**
     * Send command to the server
     * @param command command code
     * @param value volume value
     */
    public final void sendCommand(byte command, int value) {
        /**
         * Do not even try to send the command if client isn't connected
         */
        if (connected == true) {
            /**
             * Create message with command
             */
            final Message m = new Message();
            m.setType(10);
            /**
             * Set value to the low byte
             */
            Message.setCommandValue(value & 0xFF);
            m.setToken(Session.getInstance().getToken());
            // Command 0 sets the toggle, command 5 also sets the command field, and every other
            // code sends toggle false.
            switch (command) {
                case 0:
                    m.setToggle(true);
                    break;
                case 2:
                    m.setToggle(false);
                    break;
                case 5:
                    m.setToggle(false);
                    m.setCommand(5);
                    break;
                default:
                    m.setToggle(false);
                break;
            }

            enqueueOutbound(m);
        }
    }

    public final synchronized void notifyClosed() {
        if (connection != null) {
            reset();
        }

        listener.handleEvent(11, 0);
    }

    /**
     * Sets user client Mode
     * @param newMode Client mode
     * @param force Flag of forcing Mode changing
     */
    public final void setMode(final byte newMode, boolean force) {
        if (connected) {
            if (!force) {
				// Without force, a change is allowed only from modes 0 and 1; from mode 2 or any
				// other value it needs force.
				if (mode != 0 && mode != 1) {
					return;
				}
			}

            mode = newMode;

            final Message m = new Message();
            m.setType(11);
            m.setToken(Session.getInstance().getToken());
            m.setText(sessionId);
            m.setMode(newMode);

            enqueueOutbound(m);
        }
    }

    public final boolean isReady() {
        if (mode == 2) {
            return true;
        }

        return false;
    }

    private void onLogoutResponse(Message m) {
        if(m.getResultCode() == 0) {
            listener.handleEvent(9, m.getResultCode());
        } else {
            listener.handleEvent(10, m.getResultCode());
        }

        if (connection != null) {
            reset();
        }

        // This runs from processInbound, which already holds this monitor, so the block re-enters
        // it.
        synchronized (this) {
            listener.wakeWaiters();
        }
    }

    private void onPingResponse(Message m) {
        if (m.getResultCode() == 0) {
            listener.handleEvent(7, m.getResultCode());
        } else {
            listener.handleEvent(8, m.getResultCode());
        }
    }    

    public final synchronized void requestLogout() {
        // Only a session with state 3 sends the logout message (type 17) and moves to state 4, in
        // which processInbound still accepts the reply; otherwise it just resets.
        if(connected && state == 3) {
            state = 4;
            Message m = new Message();
            m.setType(17);
            m.setToken(Session.getInstance().getToken());
            enqueueOutbound(m);
        } else {
            reset();
        }
    }

    public final boolean isLoggedIn() {
        return (connected && state == 3);
    }
}
