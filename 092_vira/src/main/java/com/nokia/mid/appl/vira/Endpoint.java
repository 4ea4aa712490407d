package com.nokia.mid.appl.vira;

import java.util.Vector;

/**
 * An address the client talks to: an HTTP URL with its query parameters, or a radio server's
 * host with its control port.
 */
public final class Endpoint {
    private final String url;
    private final Vector parameters = new Vector(4, 2);
    private String controlPort;

    public Endpoint(String url) {
        this.url = url;
    }

    public final void addParameter(String name, String value) {
        parameters.addElement(new String[] { name, value });
    }

    /**
     * The URL with its parameters as a URL-encoded query string, e.g. "http://h/ns?networkid=24405".
     */
    public final String getUrl() {
        StringBuffer buf = new StringBuffer(url);
        for (int i = 0; i < parameters.size(); i++) {
            String[] p = (String[]) parameters.elementAt(i);
            buf.append(i == 0 && url.indexOf('?') < 0 ? '?' : '&');
            buf.append(UrlEncoder.encode(p[0], "UTF-8")).append('=');
            buf.append(UrlEncoder.encode(p[1], "UTF-8"));
        }
        return buf.toString();
    }

    public final void setControlPort(String port) {
        this.controlPort = port;
    }

    /**
     * The control connection's address, "host:port".
     */
    public final String createInfo() {
        return controlPort == null ? url : url + ':' + controlPort;
    }
}
