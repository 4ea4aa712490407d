package com.nokia.mid.appl.sa.io.common;

import com.nokia.mid.appl.sa.io.convbeb.ConvBEBException;
import com.nokia.mid.appl.sa.tool.General;
import com.nokia.mid.appl.sa.tool.Log;
import com.nokia.mid.s40.io.LocalMessageProtocolConnection;
import com.nokia.mid.s40.io.LocalMessageProtocolMessage;

import java.io.IOException;

/**
 * Abstract client session at a server side.
 * This class can handle version message, error messages, sending
 * (to provide synchronized send method) and closing.
 * Sub-classes must provide message handling if version is already negotiated.
 * The handidca client is told about the version of server in the
 * version request (and response).
 * This session is closed if the handler link with client is lost.
 */
public abstract class ClientSession2 implements Runnable {

    private LocalMessageProtocolConnection conn;
    private AbstractServer2 server;
    private String versionNumber;
    /**
     * Cleared by close(), by a failed negotiation or by an I/O error. The receive loop checks it
     * only between messages.
     */
    private boolean active;
    /**
     * The persistent handler thread; it is created in run() and stopped in close().
     */
    private RequestHandler reqHandler;

    /**
     * Creates a client session.
     * @param conn Message Protocol Connection to the client
     * @param server The server in control of this session.
     */
    public ClientSession2(LocalMessageProtocolConnection conn,
                         AbstractServer2 server) {
        this.conn = conn;
        this.server = server;
        this.versionNumber = null;
    }

    /**
     * Gets the message connection associated with this session.
     * @return MessageProtocolConnection
     */
    public LocalMessageProtocolConnection getConnection() {
        return this.conn;
    }

    /**
     * Gets the negotiated version number.
     * @return version number in use or null if not negotiated.
     */
    public String getVersionNumber() {
        return this.versionNumber;
    }

    /**
     * Callback method to handle messages from the client.
     * The version number has been negotiated already.
     * @param msg Message from the client.
     */
    protected abstract void handleMessage(byte[] msg) throws IOException, ConvBEBException,
        MethodNotRecognizedException;

    /**
     * Synchronized because both a handler thread and run()'s finally block can call it. The server
     * is nulled after notifying, so notifySessionClosed happens at most once per session.
     */
    protected synchronized void close() {
        this.active = false;
        General.closeLocalMsgConn(this.conn);
        if(this.reqHandler!=null) {
            this.reqHandler.stop();
            this.reqHandler = null;
        }
        if (this.server != null) {
            this.server.notifySessionClosed(this);
            this.server = null;
        }
    }

    /**
     * Takes a negotiated version number and returns it modified
     * so that it also contains the version number of the server.
     * @param version Version that was negotiated by the handshake protocol.
     * @return Version in form "common.server" where the common is
     *    the results of the handskae negotiation and server is the server
     *    version taken from the server.
     */
    private String getVersionResponseVersion(String version) {
        if (version != null && version.length() != 0) {
            return version + "." +
                Long.toString(this.server.getServerVersion());
        } else {
            return version;
        }
    }

    /**
     * Sends given data in a synchronized way.
     * @throws IOException
     */
    public synchronized void send(byte[] data, int offset, int length) throws
        IOException {
        Log.note("ClientSession2 OUTGOING", data, data.length);        
        // Synchronized because the receive loop and every handler thread reply through this
        // method, and frames must not interleave.
        this.conn.send(data, offset, length);
    }

    /**
     * Main thread loop.
     */
    public void run() {
        this.active = true;
        byte[] result = null;
        String[] parsedElements = null;
        LocalMessageProtocolMessage message =
            this.conn.newMessage(null);
        byte[] msg;

        // The handler's thread starts at once and waits until the first request after negotiation.
        this.reqHandler = new RequestHandler();

        try {
            while (this.active) {
                try {
                    this.conn.receive(message);
                    // The request is copied out of the reused message buffer because it is handed
                    // to another thread while the next receive reuses that message.
                    msg = new byte[message.getLength()];
                    System.arraycopy(message.getData(), 0, msg, 0, msg.length);
                    
                    Log.note("ClientSession2.run: INCOMING", msg, msg.length);

                    if (this.versionNumber == null) {
                        // Handshake protocol negotiation
                        String requestedVersion = null;
                        try {
                            parsedElements = CommonMessages.parseCommonMessage
                                (msg, 0, msg.length);
                            if (parsedElements[0].equalsIgnoreCase(CommonMessages.
                                     METHOD_PROTOCOL_VERSION)) {
                                requestedVersion = parsedElements[1];
                            }
                        } catch (IllegalArgumentException iae) {
                            requestedVersion = null;
                        }
                        if (requestedVersion == null) {
                            // Not common message or not version request
                            result = CommonMessages.createErrorMessage
                                (CommonMessages
                                 .PROTOCOL_VERSION_NOT_NEGOTIATED);
                        } else {
                            this.versionNumber = CommonMessages.compareVersions
                                (requestedVersion,
                                 this.server.getSupportedVersions());
                            result = CommonMessages.createVersionResponse
                                (getVersionResponseVersion(this.
                                                           versionNumber));
                            if (this.versionNumber == null) {
                                // With no common version, the response (empty version) is still
                                // sent below before the loop exits.
                                this.active = false;
                            }
                        }
                    } else {
                        // Hand the request to the idle handler thread, or to
                        // a new one-shot handler if that one is still busy
                        RequestHandler handler = this.reqHandler;
                        if(handler == null) {
                            // close() already ran on a handler thread; the session is over.
                            this.active = false;
                        } else if(!handler.isProcessing()) {
                            // Only this loop thread submits to the persistent handler, and only
                            // the handler clears processing. So the handler cannot become busy
                            // between the check and this call, and handleRequest will not throw.
                            handler.handleRequest(msg);
                        } else {
                            // The constructor starts its own thread, which ends after this one
                            // request. No reference is kept, so close() does not stop it.
                            new RequestHandler(msg);
                        }
                    }
                    
                    if (result != null) {
                        this.send(result, 0, result.length);
                        result = null;
                    }
                } catch (IOException xe) {
                    // Any I/O error ends the loop; close() in the finally block stops the
                    // persistent handler.
                    this.active = false;
                }                
            }
        } catch (RuntimeException e) {
            throw e;
        } finally {
            this.close();
        }
    }
    
    /**
     * Helper class that handles clients requests concurrently
     */
    private class RequestHandler implements Runnable {
        
        /**
         * With no initial request, the handler is persistent and waits for handleRequest. With a
         * request given to the constructor, it is one-shot and handles only that request.
         */
        private byte[] request;
        private boolean active = true;
        private boolean processing;
        private boolean oneShot;
        
        public RequestHandler() {
            this(null);
        }
        
        public RequestHandler(byte[] request) {
           this.request = request;
           if(request==null) {
               this.oneShot = false;
           } else {
               this.oneShot = true;
               // The request is set before the thread starts, so run() finds processing already
               // true and never waits.
               this.handleRequest(request);
           }
           (new Thread(this)).start();
        }
        
        public synchronized void handleRequest(byte[] request) {
            if(this.processing) {
                // Callers must check isProcessing first; a second request is never queued.
                throw new IllegalStateException("Already processing a request");
            }
            this.processing = true;
            this.request = request;
            // Wakes run() if it is blocked in wait().
            notifyAll();            
        }
        
        public void stop() {
            // active is cleared before the notify, so the woken thread sees it and leaves without
            // handling a pending request.
            this.active = false;
            this.request = null;
            synchronized(this) {
                notifyAll();
            }
        }
                
        public synchronized boolean isProcessing() {
            return this.processing;
        }
        
        public void run() {
            byte[] request;            

            while(active) {
            //if there is queued message to handle
                synchronized(this) {
                    // Waits only while idle. If handleRequest already ran, processing is true and
                    // the wait is skipped, so an earlier notify is not lost.
                    if(!this.oneShot && !this.processing) {
                        try {
                            wait();
                        } catch (InterruptedException e) {
                        }
                    }
                    request = this.request;
                    this.request = null;                    
                }
                // request can be null after a wakeup from stop() or an interrupt; the loop then
                // checks active again.
                if(this.active && request != null) {
                    byte[] result = null;
                    boolean sendError = false;
                    // Defaults to true so that any handler failure, including an unrecognized
                    // method, closes the whole session after the error reply.
                    boolean close = true;
                    try {
                        // The reply is not returned; subclasses send their responses themselves
                        // through send().
                        handleMessage(request);
                        close = false;
                    } catch (MethodNotRecognizedException err) {
                        result = CommonMessages.createErrorMessage
                            (CommonMessages.METHOD_NOT_RECOGNIZED);
                    } catch (IOException xee) {
                        sendError = true;                                          
                    } catch (ConvBEBException xee) {
                        sendError = true;
                    } catch (RuntimeException xee) {
                        throw xee;
                    }
                    if (sendError) {
                        result = CommonMessages.createErrorMessage
                            (CommonMessages.MESSAGE_DATA_ERROR);
                    }
                    
                    if (result != null) {
                        try {
                            // A send failure is ignored here; the session is still closed below.
                            send(result, 0, result.length);
                        } catch (IOException xe) {                            
                        } catch (RuntimeException e) {
                            throw e;
                        }
                            
                        result = null;
                    }
                    if(close) {
                        ClientSession2.this.close();
                    }
                    // Cleared only after the request is done, so the receive loop meanwhile passes
                    // new requests to one-shot handlers.
                    this.processing = false;
                }
                //close thread if not used many times
                if(this.oneShot) {
                   // A one-shot handler exits after its single pass, whether or not it handled a
                   // request.
                   active = false; 
                }
            }
        }        
    }
}
