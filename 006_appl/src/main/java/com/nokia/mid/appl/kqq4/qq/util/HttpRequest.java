package com.nokia.mid.appl.kqq4.qq.util;

import java.util.Hashtable;

/**
 * One request for the HttpCommunicator: url, body (null for GET), its listener, whether a WML
 * reply is re-fetched, the extra headers; the communicator fills the id and the progress.
 */
public final class HttpRequest {
    private final String url;
    private final byte[] body;
    private final CommunicatorListener listener;
    private int id;
    public boolean wmlCheck;
    public Hashtable headers = new Hashtable();
    public int contentLength;
    public int bytesRead;

    public HttpRequest(String url, byte[] body, CommunicatorListener listener, boolean wmlCheck) {
        this.url = url;
        this.body = body;
        this.listener = listener;
        this.wmlCheck = wmlCheck;
    }

    public String getUrl() {
        return url;
    }

    public byte[] getBody() {
        return body;
    }

    public String getMethod() {
        return body == null ? "GET" : "POST";
    }

    public CommunicatorListener getListener() {
        return listener;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public long getTotal() {
        return contentLength;
    }

    public long getDownloaded() {
        return bytesRead;
    }
}
