package com.nokia.mid.appl.vira;

/**
 * A single worker thread drains an incoming and an outgoing message queue. The instance's own
 * monitor guards the state, the queues and the flags.
 */
public final class SessionWorker implements Runnable {

    public int getState() {
        return this.state;
    }

    /**
     * run holds the monitor for the whole loop, so other synchronized callers only get in while it
     * is inside wait(). An exception in one pass of the loop is caught and the loop goes on.
     */
    public synchronized void run() {

        try {

            this.state = STATE_INIT;

            while (this.state != SessionWorker.STATE_SHUTTING_DOWN) {
                try {

                // The loop waits when the out queue is empty and the in queue is empty or cannot
                // be dispatched yet. It wakes on notifyAll from enqueue or shutdown, or on
                // timeout; for example, a 30 s interval gives wait(30000).
                if (this.outQueue.isEmpty() && (this.inQueue.isEmpty() ||
                    (this.state != STATE_PAUSED && this.state != STATE_ACTIVE))) {

                    // sleep
                    try {
                        //send event throttle
                        if (this.pollIntervalSec > 0 && this.state == SessionWorker.STATE_ACTIVE) {
                            this.wait(this.pollIntervalSec * 1000);
                        } else {
                            this.wait();
                        }
                    } catch (InterruptedException ex) {}
                }

                //no retries left and nothing queued: send keep alive
                if (this.retriesLeft==0 &&
                    this.inQueue.isEmpty() && 
                    this.outQueue.isEmpty() &&
                    this.state == SessionWorker.STATE_ACTIVE) {
                    
                    // Once the initial retries are used up, an ACTIVE session sends one keep-alive
                    // each time a wait ends with nothing queued.
                    this.sendKeepAlive();
                }

                // handle incoming
                if (!this.inQueue.isEmpty()) {
                    this.dispatchIncoming();
                }

                // handle outgoing
                if (!this.outQueue.isEmpty()) {
                    this.dispatchOutgoing();
                }
                
                //send keep alive 
                if (this.retriesLeft > 0 && this.state == SessionWorker.STATE_ACTIVE) {
                    // The counter starts at 3 after login. Each keep-alive leaves the out queue
                    // non-empty, so the next pass skips the wait and the three go out back to
                    // back.
                    this.retriesLeft--;
                    this.sendKeepAlive();
                }

                } catch (Exception e) {

                }
            }

        } catch (Exception e) {

        }
    }

    /**
     * Outside PAUSED and ACTIVE, messages stay queued, and run waits until it is woken while they
     * remain.
     */
    private synchronized void dispatchIncoming() {

        if (this.state != STATE_PAUSED && 
            this.state != STATE_ACTIVE) {
            return;
        }

        TlvMessage parsed = null;
        
        while (!this.inQueue.isEmpty()) {
            
            parsed = (TlvMessage) this.inQueue.pop();

            // Types not listed below are popped and dropped.
            switch (parsed.getType()) {

                case 2:

                    //processing logon response
                    this.handleLoginReply(parsed);
                    
                    break;
                    
                case 6:

                    //processing authorization result
                    this.handleAuthResult(parsed);
                    
                    break;
                    
                case 12:

                    //processing request result
                    this.handleRequestResult(parsed);
                    
                    break;
                case 18:

                    //session dropped message
                    this.handleClose(parsed);
                    
                    break;
                   
                case 9:
                    
                    //data entry
                    this.handleData(parsed);
                    
                    break;
                    
                case 4:
                    
                    //configuration msg
                    this.handleConfig(parsed);
                    
                    break;  
            }

        }

    }

    /**
     * Messages are popped even when connection is null, so they are discarded in that case.
     */
    private synchronized void dispatchOutgoing() {

        TlvMessage msg = null;

        while (!this.outQueue.isEmpty()) {

            msg = (TlvMessage) this.outQueue.pop();

            // set start time for keep alive messages
            if (msg.getType() == 3) {
                msg.setStartTime(System.currentTimeMillis());
            }

            if (this.connection != null) {
                this.connection.send(msg);
            }
        }
    }

    /**
     * Config messages carry their arrival time, which handleConfig later passes on as the base
     * time.
     */
    private synchronized void enqueueIncoming(TlvMessage msg) {

        //set time stamp for config messages
        if (msg.getType() == 4) {
            msg.setTime(System.currentTimeMillis());
        }

        this.inQueue.push(msg);

        this.notifyAll();

    }

    private synchronized void enqueueOutgoing(TlvMessage msg) {

        this.outQueue.push(msg);

        this.notifyAll();
    }


    /**
     * Clears both queues and drops to INIT. SHUTTING_DOWN is kept, so a shutdown cannot be undone
     * by a reset.
     */
    private synchronized void reset() {
        this.outQueue.clear();
        this.inQueue.clear();

        if (this.connection != null) {
            this.connection.stop();
        }

        this.connected = false;

        if (this.state != STATE_SHUTTING_DOWN) {
            this.state = SessionWorker.STATE_INIT;
        }
    }

    /**
     * The connection calls this with the worker it received in connect().
     */
    public void receive(TlvMessage msg) {

        enqueueIncoming(msg);
    }

    /**
     * Set engine listener.
     *
     * @param listener engine listener
     */
    public void setListener(RadioVisualService listener) {

        this.listener = listener;

        if (this.connected) {
            if (this.connection != null) {
                this.reset();
            }
        }
    }

    /**
     * Set communication destination/sink
     *
     * @param sink communication sink
     */
    public void setSink(LoaderThread sink) {
        this.sink = sink;
    }

    /**
     * Set communication backend
     *
     * @param connection comm backend
     */
    public void setConnection(ControlConnection connection) {
        this.connection = connection;
    }

    /**
     * Immediate internal request for shutdown.
     */
    public synchronized void shutdown() {
        this.reset();
        this.connection = null;
        this.state = SessionWorker.STATE_SHUTTING_DOWN;
        this.notifyAll();
    }

    /**
     * Request login. Creates message and enqueues it
     */
    public void login(String accId, String clientUuid) {

        // Only a worker in INIT may log in. Moving to AUTH makes a concurrent login return early.
        // After shutdown the state never returns to INIT, so the null connection is never reached.
        synchronized (SessionWorker.this) {

            if (this.connected && this.connection != null) {
                this.reset();
            }

            if (this.state != SessionWorker.STATE_INIT) {
                return;
            }

            this.state = SessionWorker.STATE_AUTH;
        }

        // connect runs outside the monitor so that receive() and the worker loop are not blocked
        // while it is in progress.
        boolean conn =
            this.connection.connect(accId,
                this); // worker


        synchronized (SessionWorker.this) {

            this.connected = conn;

            // Retries are restored whether or not the connection succeeded.
            this.retriesLeft = SessionWorker.KEEPALIVE_RETRIES;

            if (this.connected) {
                
                this.state = SessionWorker.STATE_ACTIVE;

                TlvMessage msg = new TlvMessage();
                msg.setType(1);
                msg.setSubject(RecordSettings.getInstance().getValue());
                msg.setTitle(this.endpoint);
                msg.setPriority(this.clientId);

                //note: we only append the uid when specified
                if (clientUuid != null && clientUuid.length() > 0) {
                    msg.setAddress(clientUuid);
                }
                
                //set version info
                msg.setKind(RecordSettings.getInstance().getVersion());
                
                this.enqueueOutgoing(msg);

            } else {
                // set back state to init
                this.reset();
                // notify failure
                this.listener.handleEvent(15, 0);

            }

        }

    }

    /**
     * A reply with an address is a full login and stores userName. One without an address only
     * refreshes the session and credential. Success needs rate 0 and a non-empty title, and a
     * failure resets and reports the rate.
     */
    private synchronized void handleLoginReply(TlvMessage message) {

        if (message.getAddress() != null && 
            message.getAddress().length() > 0) {

            if (message.getRate() == 0 && 
                message.getTitle() != null && 
                message.getTitle().length() > 0) {

                this.userName = message.getAddress();
                this.sessionId = message.getReference();
                this.credential = message.getTitle();
                
                //flush login
                RecordSettings.getInstance().setValue(message.getSubject());
                
                //set session expiry
                EventScheduler.getInstance().setLatency(message.getExpiry());
                
                //request interval - module level
                this.pollIntervalSec = message.getIndex();

                //notify logged in event
                if (this.state == SessionWorker.STATE_ACTIVE) {
                    // In PAUSED the session data is still stored, but no event is raised and no
                    // logo load starts.
                    this.listener.handleEvent(5, 0);
                   
                     //start loading logo
                    this.sink.startLogoLoad(message.getReference(), this.credential,
                                            message.getAddress(), message.getSubject());
                }
               

            } else {
                this.reset();
                this.listener.handleEvent(6, message.getRate());
            }

        } else {
            if (message.getRate() == 0 && 
                message.getTitle() != null && 
                message.getTitle().length() > 0) {

                this.sessionId = message.getReference();
                this.credential = message.getTitle();
                
                //flush login
                RecordSettings.getInstance().setValue(message.getSubject());
                this.pollIntervalSec = message.getIndex();
                this.listener.handleEvent(1, message.getRate());

            } else {
                this.reset();
                this.listener.handleEvent(2, message.getRate());
            }

        }

    }

    /**
     * Send message to a user
     *
     * @param mac client ID
     */
    public void sendMessage(String mac) {

        if (this.connected) {
            TlvMessage msg = new TlvMessage();
            msg.setType(5);
            msg.setSubject(RecordSettings.getInstance().getValue());
            msg.setTitle(this.endpoint);
            msg.setAddress(mac);
            this.enqueueOutgoing(msg);
        } else {
            //set back state to init
            this.reset();
        }
    }

    /**
     * Ask disconnect from server. Used upon shutdown.
     */
    public synchronized void disconnect() {
        // reset - disconnect to release channel
        this.reset();
    }

    /**
     * The logo load reuses the sessionId stored by an earlier login reply.
     */
    private synchronized void handleAuthResult(TlvMessage parsed) {
        //handle auth result
        if (parsed.getRate() == 0 && parsed.getTitle() != null && parsed.getTitle().length() > 0) {
            this.userName = parsed.getAddress();
            this.credential = parsed.getTitle();
            
            //set session expiry
            EventScheduler.getInstance().setLatency(parsed.getExpiry());

            //load as auth + logo
            this.listener.handleEvent(3, parsed.getRate());

            //start loading logo
            this.sink.startLogoLoad(this.sessionId, this.credential, 
                        parsed.getAddress(), RecordSettings.getInstance().getValue());

        } else {
            this.reset();
            this.listener.handleEvent(4, parsed.getRate());
        }
    }

    /**
     * Notify suspended, meaning UI is not in the foreground from now on
     */
    public synchronized void suspend() {

        // Pausing only applies to a connected ACTIVE session. Otherwise the worker is reset.
        if (this.connected && this.state == SessionWorker.STATE_ACTIVE) {
            this.state = this.STATE_PAUSED;
            TlvMessage _msg = new TlvMessage();
            _msg.setType(17);
            _msg.setSubject(RecordSettings.getInstance().getValue());

            this.enqueueOutgoing(_msg);
        } else {
            this.reset();
        }
    }

    public boolean isActive() {
        if (this.connected && this.state == SessionWorker.STATE_ACTIVE) {
            return true;
        }
        return false;
    }

    /**
     * This is called from dispatchIncoming under the monitor, so the block below re-enters it.
     * reset also empties the incoming queue, so any later messages in the same batch are dropped.
     */
    private void handleClose(TlvMessage msg) {
        if (msg.getRate() == 0) {
            this.listener.handleEvent(9, msg.getRate());
        } else {
            this.listener.handleEvent(10, msg.getRate());
        }

        if (this.connection != null) {
            this.reset();
        }

        //wake up listener
        synchronized (SessionWorker.this) {
            this.listener.wakeUp();
        }

    }

    /*
     * Set receiver mode.
     */
    public void setMode(byte mode, boolean userChanged) {
        // Unless the user asked for it, a new mode only replaces INIT or UNICAST. Once the mode is
        // PAUSED, automatic changes are ignored.
        if (this.connected) {

            // if userChanged - change no matter what
            if (!userChanged) {
                if (this.mode != SessionWorker.MODE_INIT && this.mode != SessionWorker.MODE_UNICAST) {
                    return;
                }
            }

            this.mode = mode;
            TlvMessage _msg = new TlvMessage();
            _msg.setType(11);
            _msg.setSubject(RecordSettings.getInstance().getValue());
            _msg.setAddress(this.userName);
            _msg.setFlags(mode);

            this.enqueueOutgoing(_msg);

        }
    }

    /**
     * True if paused
     *
     @return
     */
    public boolean isPaused() {
        // This reflects the receive mode, not the session state.
        return (this.mode == SessionWorker.MODE_PAUSED);
    }

    private void handleRequestResult(TlvMessage parsed) {
       
        if (parsed.getRate() == 0) {
            
            this.listener.handleEvent(7, parsed.getRate());
        } else {
            
            this.listener.handleEvent(8, parsed.getRate());
        }

    }

    private synchronized void sendKeepAlive() {

        if (this.connected) {

            TlvMessage _msg = new TlvMessage();
            _msg.setType(3);
            _msg.setSubject(RecordSettings.getInstance().getValue());

            this.enqueueOutgoing(_msg);

        }
    }

    /**
     * This acts only on rate 0, and the last argument is the time stamped by enqueueIncoming.
     */
    private static void handleConfig(TlvMessage msg) {

        if (msg.getRate() == 0) {

            // set event scheduling internal variables: start, end intervals, retry interval and base time
            EventScheduler.getInstance().updateOffset(msg.getStartTime(),
                msg.getEndTime(),
                msg.getOffset(),
                msg.getTime());
        }
    }

    private void handleData(TlvMessage msg) {

        if (msg.getRate() == 0) {
            //prepare entry
            CacheEntry entry = CacheEntry.fromRecord(msg,this);
            //write & notify flag
            
            this.sink.enqueue(entry);

        }

    }

    /**
     * Command 0 enables, 5 disables with rate 5, and every other id disables.
     */
    public void sendCommand(byte iCommandId, int sequence) {
        if (this.connected) {

            TlvMessage _msg = new TlvMessage();
            _msg.setType(10);
            // Only the low 8 bits are kept, so 300 becomes 44.
            TlvMessage.setSequence(sequence & 255);

            _msg.setSubject(RecordSettings.getInstance().getValue());

            switch (iCommandId) {
                case 0:
                    _msg.setEnabled(true);

                    break;

                case 2:
                    _msg.setEnabled(false);
                    break;

                case 5:
                    _msg.setEnabled(false);
                    _msg.setRate(5);
                    break;

                default:
                    _msg.setEnabled(false);
                    break;
            }

            this.enqueueOutgoing(_msg);

        }

    }

    public synchronized void resetAndNotify() {

        if (this.connection != null) {
            this.reset();
        }

        this.listener.handleEvent(11, 0);

    }
   
    //Constructor
    public SessionWorker(int clientId, String clientName) {

        this.clientId = clientId;
        this.endpoint = clientName;
    }

    private int retriesLeft = KEEPALIVE_RETRIES;//keep alive related

    //Session/engine vars
    private byte mode = SessionWorker.MODE_INIT;//receive mode
    /**
     * 0 makes an idle ACTIVE worker wait untimed.
     */
    private int pollIntervalSec = 0; //poll (inbound event) interval in seconds
    
    private RadioVisualService listener = null; //event listener
    
    private ControlConnection connection = null; //communication backend
    
    private LoaderThread sink = null; //loader sink

    //Status/Flag variables
    private boolean connected = false; //connected / disconnected flag

    //Identification variables:
    private final String endpoint; // client name
    private final int clientId; // client identifier
    private String userName = ""; // user identifier
    private String sessionId = ""; // session reference
    private String credential; // server credential

    //Execution status - engine shared
    private int state = 0; // not started yet
    private ObjectQueue outQueue = new ObjectQueue(2,2);
    private ObjectQueue inQueue= new ObjectQueue(2,2);

    //Constants
    private static final int MODE_UNICAST = 1;
    private static final int MODE_PAUSED = 2;
    private static final int MODE_INIT = 0;
    private static final int STATE_INIT = 1;
    private static final int STATE_AUTH = 2;
    private static final int STATE_ACTIVE = 3;
    private static final int STATE_PAUSED = 4;
    /**
     * Negative and sticky: reset leaves it in place, and run exits once it is set.
     */
    private static final int STATE_SHUTTING_DOWN = -1;
    private static final int KEEPALIVE_RETRIES = 3;//keep alives sent before relying on the poll interval
}
