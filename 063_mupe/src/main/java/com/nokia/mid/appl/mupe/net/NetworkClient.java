package com.nokia.mid.appl.mupe.net;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.SocketConnection;

/**
 * NetworkClient is responsible for creating MuPe network connections.
 */
public class NetworkClient implements Runnable {

    // True, when network thread should stop
    private volatile boolean aborting = false;
    
    // The client holds here items that are needed to be handled
    private Vector requestQueue;
    
    // This listener will receive network messages.
    private NetworkListener listener;
    
    // Connection related objects for HTTP requests
    private HttpConnection connHttp = null;

    // Connection related objects for TCP push requests and IRC connections    
    private SocketConnection connTcp = null;
    /**
     * inTcp and outTcp belong to connTcp. closeTcpConnection(MUPE) closes and nulls all three
     * together.
     */
    private DataInputStream inTcp = null;
    private OutputStream outTcp = null;
    /**
     * IRC counterpart of the three MUPE fields above, closed together by closeTcpConnection(IRC).
     */
    private SocketConnection connIrc = null;
    private DataInputStream inIrc = null;
    private OutputStream outIrc = null;
    /**
     * Used by doHttpRequest for the HTTP exchange; other methods use locals of the same name.
     */
    private InputStream in = null;
    private OutputStream out = null;
    
    // Previous network connection url
    private String prevUrl;
    
    // Previous IRC network connection url
    private String prevIrcUrl;

    // The current request that we are waiting answer.
    private MupeRequest currentRequest;
    
    // Push TCP connection related buffers
    private byte[] tcpBuffer;
    /**
     * Received text that does not yet form a whole message. Each parser returns the unconsumed
     * tail, which is stored back here.
     */
    private String mupeMessageBuffer;
    private String ircMessageBuffer;
    
    // When request was sent to server
    private long tcpRequestTime = -1;
    /**
     * Set when each HTTP request starts; getRequestTime returns it when the current request is
     * HTTP.
     */
    private long httpRequestTime = -1;
    
    // Idle time
    private long inactiveTime = 0;
    
    /**
     * Values of MupeRequest.type. Anything but HTTP goes to doTcpRequest, where anything but MUPE
     * is handled as IRC.
     */
    public static final int HTTP = 0;
    public static final int MUPE = 1;
    public static final int IRC = 2;
    
    /**
     * Construct network client.
     * @listener is interface that receives messages from network thread.
     */
    public NetworkClient(NetworkListener l) {
        // Create new request queue
        this.requestQueue = new Vector();
        
        // Remember this listener
        this.listener = l;
                
        // The thread is created first but started only at the end, so run() sees the buffers and
        // queue initialised.
        Thread runThread = new Thread(this);
        runThread.setPriority(Thread.NORM_PRIORITY);        
        
        // Create TCP message buffer
        this.tcpBuffer = new byte[4096];
        
        // Set MuPe message buffer strings into empty string
        this.mupeMessageBuffer = "";
        this.ircMessageBuffer = "";
        
        // There is no current request now
        this.currentRequest = null;
        
        // Start this network thread
        runThread.start();
    }    
    
    /** 
      * Post a new request.
      * @obj is implementation object that should get result message from listener.
      * @id is unique id of message request
      * @msg is message string that may be parsed as XML...
      * @url is URL of message
      * @protocol is HTTP, MUPE or IRC
      */        
    public synchronized void sendRequest(Object obj, String id, String msg, 
            String url, int protocol) {
            	
        // Create new MuPe request with obj and id's
    	MupeRequest req = new MupeRequest(obj, id, msg, url, true, protocol);
        
        // Add new request to request queue
        requestQueue.addElement(req);
        
        // This request is urgent! --> Network thread should handle this.
        notify();
    }
    
    /** 
      * Post a new notification.
      * @obj is implementation object that should get result message from listener.
      * @id is unique id of message request
      * @msg is message string that may be parsed as XML...
      * @url is URL of message
      * @protocol is HTTP, MUPE or IRC
      */    
    public synchronized void sendNotification(Object obj, String id, 
            String msg, String url, int protocol) {
        // Create new MuPe request with obj and id's
        MupeRequest req = new MupeRequest(obj, id, msg, url, false, protocol);
        
        // Add new request to request queue
        requestQueue.addElement(req);
        
        // This request is urgent! --> Network thread should handle this.
        notify();
    }
        
    /** 
      * Body of network thread (continuous loop of requests).
      */
    public void run() {	
        MupeRequest req;
        
    	// Continue this thread as long as aborting is false.
        while (!this.aborting) {
        	
            try {
                req = null;
        		
                // Get queue status
                synchronized (this) {
                    // Wait until queue is not empty and client is not waiting reply
                    while (this.requestQueue.size() == 0 ||
                    		currentRequest != null) {
                    	
                        try {
                            // Waits at most 200 ms, so sockets are polled and the timeout and idle
                            // checks run even when nobody calls notify(); wait releases the
                            // monitor meanwhile.
                            this.wait(200);
                        }
                        catch (InterruptedException e) {
                        	// An interrupt ends the thread the same way deinit() does.
                        	this.aborting = true;
                        }
                        
                        // Was deinit called?
                        if (this.aborting)
                            return;
                        
                        // Both sockets are polled on this thread while the monitor is held, so
                        // listener callbacks from parsing also run here.
                        receiveTcpMessages(MUPE);
                        receiveTcpMessages(IRC);
                        
                        long ts = System.currentTimeMillis();
                        
                        // Check if MuPe-server has timed out.
                        if (currentRequest != null && 
                        		ts - tcpRequestTime > 30000) {
                        	
                            // Reply not received within 30000 ms of tcpRequestTime. The request is
                            // kept in req and, after the MUPE socket is closed, sent again below
                            // on a new connection.
                            req = currentRequest;
                            currentRequest = null;
                            closeTcpConnection(MUPE);
                            
                            listener.handleNetworkError("Network Timeout");
                            break;
                        }
                           
                        // 0 means the idle period has not started yet. The first idle pass stamps
                        // it; sending, opening a socket or parsing a message resets it to 0.
                        if (inactiveTime == 0)
                            inactiveTime = ts;
                        
            			// Network has been inactive too long time
            			if (connTcp != null && ts > inactiveTime + 1000 * 60) {
            				// After 60000 ms idle with an open MUPE socket an ACK notification
            				// goes to prevUrl. doTcpRequest resets inactiveTime, so this repeats
            				// at most once a minute.
            				doTcpRequest(new MupeRequest(null, null, "ACK", this.prevUrl, false, MUPE));
            			}
                    }   
                    
                    // req is already set here only when the timeout branch above took it.
                    if (req == null) {
                        // Get first request from the queue
                        req = (MupeRequest)requestQueue.elementAt(0);
                            
                        // Something is in queue - this is not 100% atomic 
                        if (req.isRequest && currentRequest != null)
                            continue;
                            
                        // Removed only once it is actually handled, so a skipped head stays
                        // queued.
                        requestQueue.removeElementAt(0);   
                    }
                        
                    // If HTTP request, do it
                    if (req.type == HTTP) {
                        // Network I/O runs inside the synchronized block, so sendRequest,
                        // sendNotification, notifyReply and closeTcpConnection from other threads
                        // block until it returns.
                        doHttpRequest(req);
                    // Otherwise do a TCP request
                    } else {
                        doTcpRequest(req);
                    }
                }
            }
            catch (Exception ex) {
                // Any unexpected exception is logged and the loop goes on; only aborting ends it.
                ex.printStackTrace();
            }
        }
        
        // Abort was called
    }
    
    /** 
      * Read data from TCP connection and parse messages.
      * @type MUPE or IRC
      */
    private void receiveTcpMessages(int type) {
        DataInputStream in = null;
        int availableSize = 0;
        String content = null;
        
        if (type == MUPE) {
            in = inTcp;
        } else {
            in = inIrc;
        }
        
        if (in == null)
            return;
        
        // Repeats until available() reports 0, so everything that has already arrived is drained
        // in one call.
        while (availableSize == 0) {
        
            try {
                // available() is used so polling never blocks the network thread.
                availableSize = in.available();
            } catch(IOException ex) {
                // Get here when connection was closed (by the server).
                System.out.println(ex.toString());
                closeTcpConnection(type);
                return;
            }
    
            // Have we received any data?
            if (availableSize == 0)
                return;
    
            // Read data
            int toRead = 0;
            
            while (availableSize > 0) {
                // Example: 10000 available bytes are read as 4096, 4096 and 1808.
                if (availableSize > tcpBuffer.length)
                    toRead = tcpBuffer.length;
                else 
                    toRead = availableSize;
    
                try {
                    // Blocks until toRead bytes are read; available() reported that they are
                    // there.
                    in.readFully(tcpBuffer, 0, toRead);
                } catch(Exception ex) {
                    try {
                        ex.printStackTrace();
                        listener.handleNetworkError(ex.toString());
                    } catch(Exception ex2) {
                    }
                    
                    closeTcpConnection(type);
                    return;
                }
    
                availableSize -= toRead;
                
                // Bytes are decoded with the platform default encoding, chunk by chunk.
                content = new String(tcpBuffer, 0, toRead);    
    
                // Append new data to existing buffer
                if (type == MUPE) {
                    mupeMessageBuffer = mupeMessageBuffer + content;
                } else {
                    ircMessageBuffer = ircMessageBuffer + content;
                }
            }
            
            // Parse the message/messages that are is buffer
            if (type == MUPE) {
                try {
                    // If parsing throws, the whole buffer is dropped, including any partial
                    // message.
                    mupeMessageBuffer = parseMupeMessages(mupeMessageBuffer);
                } catch (Exception e) {
                	mupeMessageBuffer = "";
                }
            } else {
                try {
                    ircMessageBuffer = parseIrcMessages(ircMessageBuffer);
                } catch (Exception e) {
                    ircMessageBuffer = "";
                }
            }
        }
    }
    
    /** 
      * Parse dispatched IRC Messages (one per line).
      * When a message is found notifies client object about it.
      * Returns rest of buffer, if there is some data that can't yet be
      * interpret as a message
     * @param msgBuf message buffer to handle
     * @return Message buffer after handling
      */
    private String parseIrcMessages(String msgBuf) {
        // Each '\n'-terminated line is one message, delivered without its '\n'. Example: "A\nB\nC"
        // delivers A and B and returns "C".
        int start = 0;
        String msg;
        int offset = 0;
        int end;
        
        for (;;) {
            offset = start;
            end = msgBuf.indexOf('\n', start);
    
            // No complete line left in buffer
            if (end < 0) {
                break;
            }
    
            msg = msgBuf.substring(offset, end);
            
            try {
                // Listener exceptions are swallowed, so one bad line does not stop the remaining
                // ones.
                listener.receiveIrcMessage(msg);
            } catch (Exception e) {}
            
            if (end >= msgBuf.length()) {
                start = -1;
                break;
            }
            
            start = end + 1;
        }
    
        // Return the start position of rest of message
        if (start == 0)
            return msgBuf;
        else if (start == -1)
            return "";
        else
            return msgBuf.substring(start);
    }
    
    /** 
      * Parse dispatched MuPe Messages.
      * When a message is found notifies client object about it.
      * Returns rest of buffer, if there is some data that can't yet be
      * interpret as a message
     * @param msgBuf message buffer to handle
     * @return Message buffer after handling
      */
    private String parseMupeMessages(String msgBuf) {
        // Frame format is "#TCPMSG#<decimal length>\n<body>", for example "#TCPMSG#5\nhello". The
        // return value is the input unchanged if nothing was consumed, "" if everything was
        // consumed, otherwise the unconsumed tail.
        int start = 0;
        String msg = null;
        String lenStr;
        int len;
        int end = 0;
        int tagPos;
        int lineEnd;
        int bodyStart;
        
        while (start >= 0) {
            tagPos = msgBuf.indexOf("#TCPMSG#", start);
    
            // No message header in buffer
            if (tagPos < 0) {
                break;
            }
    
            lineEnd = msgBuf.indexOf('\n', start+7);
                     
            // Header line is not complete yet
            if (lineEnd < 0) {
                break;
            }
            
            bodyStart = lineEnd + 1;
                                
            try {
                // tagPos+8 skips the 8-character tag, so "#TCPMSG#12\n" yields "12".
                lenStr = msgBuf.substring(tagPos+8, lineEnd);
                len = Integer.parseInt(lenStr);
            } catch (Exception e) {
            	// If the length is unparsable, searching resumes after this header line.
            	start = bodyStart;
                continue;
            }
    
            // Example: bodyStart 10 and len 5 give end 15; a buffer shorter than 15 waits for more
            // data.
            end = bodyStart + len;
    
            msg = null;
    
            // Partial message received, try later
            if (end > msgBuf.length())
                break;
            // All was received, no more messages in buffer
            else if (end >= msgBuf.length()) {
                // The body ends exactly at the buffer end, so nothing is left over.
                msg = msgBuf.substring(bodyStart);
                start = -1;
            } else {
                msg = msgBuf.substring(bodyStart, end);
                // More data follows; the next header search starts right after this body.
                start = end;
            }
    
            // Reset incactive timer
            inactiveTime = 0;
            
            try {
                // Listener exceptions are swallowed, so later frames in the buffer are still
                // delivered.
                listener.receiveNetworkMessage(msg);
            } catch (Exception e) {}
        }
    
        // Return the start position of rest of message
        if (start == 0)
            return msgBuf;
        else if (start == -1)
            return "";
        else
            return msgBuf.substring(start);
    }
    
    /** 
      * Opens socket connections.
      * @url is URL of the connection
      * @type is TCP MUPE or TCP IRC
      */
    private void openTcpConnection(String url, int type) throws Exception {
        SocketConnection con;
        OutputStream out;
        DataInputStream in;
        
        con = (SocketConnection)Connector.open("socket://" + url);
        // DELAY 0 disables Nagle buffering so small messages go out at once. LINGER is 10 s on
        // close, and a nonzero KEEPALIVE enables keep-alive.
        con.setSocketOption(SocketConnection.DELAY, 0);
        con.setSocketOption(SocketConnection.LINGER, 10);
        con.setSocketOption(SocketConnection.KEEPALIVE, 2);

        out = con.openOutputStream();
        in = con.openDataInputStream();
        
        // Reset incactive timer
        inactiveTime = 0;

        // The fields are assigned only after both streams have opened.
        if (type == MUPE) {
            connTcp = con;
            outTcp = out;
            inTcp = in;
        } else {
            connIrc = con;
            outIrc = out;
            inIrc = in;
        }
    }
    
    /** 
      * Do a MuPe TCP request with parameters.
      * @req Contains parameters for this request
      */    
    private void doTcpRequest(MupeRequest req) {
        OutputStream out;
        boolean error = false;
        String errMsg = null;
        String msg;
        
        // Reset incactive timer
        inactiveTime = 0;
        
        try {
            out = null;
            
            // MuPe message
            if (req.type == MUPE) {
                // If previous request was done to other destination than this,
                // close previous connection and open a new one
                if (connTcp != null && prevUrl != null &&
                		!req.url.equals(prevUrl)) {
                    // A different destination replaces the open connection.
                    closeTcpConnection(MUPE);
                }
                
                if (connTcp == null) {
                    openTcpConnection(req.url, MUPE);
                }
                
                // Append content length header to request    
                out = outTcp;
                // The length counts characters of req.msg; for example "hello" is sent as
                // "#TCPMSG#5\nhello".
                msg = "#TCPMSG#" + req.msg.length() + "\n" + req.msg;
            // IRC message 
            } else {
                // If previous request was done to other destination than this,
                // close previous connection and open a new one
                if (connIrc != null && prevIrcUrl != null &&
        				!req.url.equals(prevIrcUrl)) {
        	        closeTcpConnection(IRC);
        	    }
                
                if(connIrc == null){
                    openTcpConnection(req.url, IRC);
                }
                
                out = outIrc;
                // IRC messages are plain newline-terminated lines with no length header.
                msg = req.msg + "\n";
            }
            
            try {        
	            // Write data
	            byte[] array = msg.getBytes();
	
	            // Upload progress
	            if(array.length >= 2048d && req.type != IRC){
	            	// MUPE payloads of 2048 bytes or more are written in 2048-byte segments with
	            	// progress callbacks. Example: 5000 bytes go out as 2048, 2048 and 904,
	            	// reporting 40, 81 and 100.
	            	listener.handleStartUpload(req.obj);
	            	int browsed = 0;
	            	int percent = 0;
	            	int oldPercent = 0;
	            	int uploadSize = 2048;
	            	listener.handleUploading(req.obj, 0);
	            	while(browsed < array.length){
	            		// Last upload segment's size
	            		if((array.length - browsed) < uploadSize){
	            			uploadSize = array.length - browsed;
	            		}
	            		out.write(array, browsed, uploadSize);
	            		out.flush();
	            		// Tell upload progress to parent object
	            		browsed += uploadSize;
	            		percent = browsed * 100 / array.length;
	            		// Reported only when the integer percentage changes.
	            		if(oldPercent != percent){
	            			oldPercent = percent;
	            			listener.handleUploading(req.obj, oldPercent);
	            		}
	            	}
	            	listener.handleFinishUpload(req.obj);
	            }
	            else {
	            	// No upload progress is needed for messages under 2048 bytes.
	            	out.write(array);
	            	out.flush();
	            }
            }
            catch (Exception e) {
            	// Close the broken connection.
                closeTcpConnection(req.type);
            	
                // Try to send the request for one more time / peer may have closed connection
                try {
	                // Exactly one retry on a fresh connection (retryCount 0 to 1). The recursive
	                // call does its own bookkeeping, so this call returns at once; IRC is never
	                // retried.
	                if (req.type == MUPE && req.retryCount < 1) {
	                    req.retryCount++;
	                    doTcpRequest(req);
	                    return;
	                // Second fail
	                } else {
	                    closeTcpConnection(req.type);
	                	listener.handleNetworkError(e.toString());
	                    e.printStackTrace();
	                    return;
	                }
                }
                catch (Exception ex) {
	                closeTcpConnection(req.type);
                    listener.handleNetworkError(ex.toString());
                    ex.printStackTrace();
                    return;
                }
            }
            
            // Remember previous url        
            if (req.type == MUPE)
                prevUrl = req.url;
            else 
                prevIrcUrl = req.url;        
                
            // Only MUPE requests that expect a reply hold the queue. The 30 s timeout in run() is
            // measured from tcpRequestTime.
            if (req.isRequest) {
            	if (req.type == MUPE) {
	                currentRequest = req;
	                tcpRequestTime = System.currentTimeMillis();
            	}
            }
        }
        catch (Exception e) {
            // Connection to network failed.
            error = true;
            // Reached when opening the connection or building the message fails.
            errMsg = "No connection.";
            currentRequest = null;
        
            e.printStackTrace();
    
            closeTcpConnection(req.type);
        }
        
        if(error)
            listener.handleNetworkError(errMsg);
    }
    
    /** 
      * Do a MuPe HTTP request with parameters.
      * @req Contains parameters for this request
      */
    private void doHttpRequest(MupeRequest req) {
        boolean error = false;
        String errMsg = null;
        int total;
        int ch;
        Object obj = null;
        String data = "";
        // Stamped before connecting, so connect time counts toward the request time.
        httpRequestTime = System.currentTimeMillis();
        
        try {
            // Open a http connection
            connHttp = (HttpConnection)Connector.open("http://" + req.url + "/cgi-bin/mupe");
    
            // Set method
            connHttp.setRequestMethod(HttpConnection.POST);
    
            // Open output stream
            out = connHttp.openOutputStream();
            out.write(req.msg.getBytes());
            out.close();
            out = null;
    
            // Notifications only POST; no response is read or reported.
            if (req.isRequest) {
                // Read response
                in = connHttp.openInputStream();
                // Get size of response
                int size = (int)connHttp.getLength();
                // Test values for reading
                long sizeT = size;
                long startTime = System.currentTimeMillis();
                
                // If size was known, read appropriate amount of data
                if (size > 0) {   
                    // Content length is known, so exactly that many bytes are read, at most 1024
                    // per read.
                    ByteArrayOutputStream dta = new ByteArrayOutputStream();
                    byte[] chunk = new byte[1024];
                    total = 0;
    
                    // Content length was set, try to read exactly that mush
                    while (true) {
                        // Reading stops at the declared length or at end of stream, whichever
                        // comes first.
                        if (total >= sizeT)
                            break;
    
                        int toRead = (int)Math.min(chunk.length, sizeT - total);
                        int bytesRead = in.read(chunk, 0, toRead);
                        if (bytesRead != -1){
                            dta.write(chunk, 0, bytesRead);
                            total += bytesRead;
                        }
                        else
                            break;
                        
                	    if (System.currentTimeMillis() - startTime > 30000){
	                       	// timeout
	                      	errMsg = "message timeout!";
	                       	error = true;
	                       	// As there was a timeout, reading stops here
		                    // and the request is reported as failed
		                    break;
		                }
	                } 
                    // Build string from data - no encoding in midp2???
                    data = new String(dta.toByteArray());
                // No content length - read until the end (dont recommend)
                } else {
                    // Length unknown (0 or -1): reads byte by byte to end of stream, and each byte
                    // is cast straight to a char.
                    StringBuffer str = new StringBuffer();
                    
                    // Reads one byte at time (dont recommend!)
                    while ((ch = in.read()) != -1) {
                        str.append((char)ch);
                    }
                    
                    // Parse string from buffer
                    data = str.toString();
                }
                    
                // Store current request
                if (!error)
                    currentRequest = req;
                // Marks the HTTP request as awaiting a reply. The run loop takes nothing more
                // until notifyReply clears it or its 30 s check, which uses tcpRequestTime, fires.
                tcpRequestTime = System.currentTimeMillis();

            }
        } catch (Exception e) {
            error = true;
            // getMessage() may return null, so a fixed text is used instead.
            errMsg = e.getMessage();
            if(errMsg == null)
            	errMsg = "no connection";
            currentRequest = null;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e1) {    
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e1) {
                }
            }
            if (connHttp != null) {
                try {
                    connHttp.close();
                } catch (IOException e1) {
                }
            }
        }
    
        try {
            // The listener is called only after the connection is closed. For notifications
            // nothing is reported, not even errors.
            if (req.isRequest) {
                if (error)
                    listener.handleNetworkError(errMsg);
                else                
                    listener.receiveNetworkMessage(data);
            }
        }
        catch (Exception e) {
        }
		
        obj = null;
    }
    
    /** 
      * Aborts the network thread.
      */
    public void deinit() {
        // The thread stops within one 200 ms wait, or once the current request is done; sockets
        // are not closed here.
        this.aborting = true;
    }
    
    /** 
      * Close socket connection.
      */    
    public synchronized void closeTcpConnection(int type) {
        // Each close is tried on its own and its errors are ignored, so null or already-closed
        // objects are tolerated. The nulled fields make the next request reopen the socket.
        if(type == MUPE){
	        inactiveTime = 0;
	        mupeMessageBuffer = "";
	        // Closing MUPE also drops the wait for a pending reply; closing IRC does not touch it.
	        currentRequest = null;
	        
	        try {
	            outTcp.close();
	        } catch(Exception e) {}
	
	        try {
	            inTcp.close();
	        } catch(Exception e) { }
	
	        try {
	            connTcp.close();
	        } catch(Exception e) { }
	        
	        prevUrl = null;
	        connTcp = null;
	        outTcp = null;
	        inTcp = null;
        } else {
        	ircMessageBuffer = "";
        	
	        try {
	            this.outIrc.close();
	        } catch(Exception e) {}
	
	        try {
	            this.inIrc.close();
	        } catch(Exception e) {}
	
	        try {
	            this.connIrc.close();
	        } catch(Exception e) {}
	        
	        this.prevIrcUrl = null;
	        this.connIrc = null;
	        this.outIrc = null;
	        this.inIrc = null;
        } 
    }
    
    /** 
      * This method can be used when the client is notified that 
      * the network request reply has arrived.
      */    
    public synchronized MupeRequest notifyReply() {
        // Clearing currentRequest lets the run loop take the next queued item and disarms the 30 s
        // timeout for this request.
        MupeRequest req = currentRequest;
        
        currentRequest = null;
        
        return req;
    }
    
    /** 
      * Returns last tcp/http request time or -1 if there is not
      * any tcp/http request active.
      */
    public synchronized long getRequestTime() {
    	// -1 when no request is awaiting a reply.
    	if( currentRequest == null)
    		return -1;
    	if (currentRequest.type == HTTP)
            return httpRequestTime;
    	else
            return tcpRequestTime;
    }
}
