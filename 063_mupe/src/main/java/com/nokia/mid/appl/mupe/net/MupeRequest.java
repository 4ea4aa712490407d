package com.nokia.mid.appl.mupe.net;

/**
 * This class is used to pass MuPe messages between classes.
 */
public class MupeRequest {
    
    public String msg;
    public String url;
    public Object obj;
    public String id;
    public boolean isRequest;
    public int retryCount;
    public int type;
    
    // A MuPe request holds all necessary info for doing a MuPe request.
    
    public MupeRequest(Object obj, String id, String msg, 
            String url, boolean isRequest, int type) {
        // retryCount starts at 0; doTcpRequest resends a failed MUPE write once, while retryCount
        // is still below 1.
        this.retryCount = 0;
        this.obj = obj;
        this.id = id;
        this.url = url;
        this.msg = msg;
        this.isRequest = isRequest;
        this.type = type;
    }
}
