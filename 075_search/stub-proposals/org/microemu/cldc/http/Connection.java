/*
 * Stand-in for MicroEmulator's http: connection (org.microemu.cldc.http.Connection, microemu-javase
 * 2.0.4) over java.net.HttpURLConnection: the same connection, and close() leaves a stream opened
 * from it readable until the stream itself is closed, as MIDP's Connection.close specifies
 * (MicroEmulator's disconnects at once, so a reply read after close() fails: "stream is closed").
 */
package org.microemu.cldc.http;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import javax.microedition.io.HttpConnection;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements HttpConnection, ConnectionImplementation {

    protected URLConnection cn;
    protected boolean connected;
    protected static boolean allowNetworkConnection = true;
    /** A stream was opened: close() leaves the connection to it. */
    private boolean streamOpened;

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException {
        if (!isAllowNetworkConnection()) {
            throw new IOException("No network");
        }
        URL url;
        try {
            url = new URL(name);
        } catch (MalformedURLException e) {
            throw new IOException(e.toString());
        }
        cn = url.openConnection();
        cn.setDoOutput(true);
        if (cn instanceof HttpURLConnection) {
            ((HttpURLConnection) cn).setInstanceFollowRedirects(false);
        }
        return this;
    }

    public void close() throws IOException {
        if (cn == null) {
            return;
        }
        if (cn instanceof HttpURLConnection && !streamOpened) {
            ((HttpURLConnection) cn).disconnect();
        }
        cn = null;
    }

    private URLConnection open() throws IOException {
        if (cn == null) {
            throw new IOException();
        }
        return cn;
    }

    public String getURL() {
        return cn == null ? null : cn.getURL().toString();
    }

    public String getProtocol() {
        return "http";
    }

    public String getHost() {
        return cn == null ? null : cn.getURL().getHost();
    }

    public String getFile() {
        return cn == null ? null : cn.getURL().getPath();
    }

    public String getRef() {
        return cn == null ? null : cn.getURL().getRef();
    }

    public String getQuery() {
        return cn == null ? null : cn.getURL().getQuery();
    }

    public int getPort() {
        if (cn == null) {
            return -1;
        }
        int port = cn.getURL().getPort();
        return port == -1 ? 80 : port;
    }

    public String getRequestMethod() {
        return cn instanceof HttpURLConnection ? ((HttpURLConnection) cn).getRequestMethod() : null;
    }

    public void setRequestMethod(String method) throws IOException {
        if (open() instanceof HttpURLConnection) {
            if (connected) {
                throw new IOException("connection already open");
            }
            ((HttpURLConnection) cn).setRequestMethod(method);
        }
    }

    public String getRequestProperty(String key) {
        return cn == null ? null : cn.getRequestProperty(key);
    }

    public void setRequestProperty(String key, String value) throws IOException {
        if (open() == null || connected) {
            throw new IOException("connection already open");
        }
        cn.setRequestProperty(key, value);
    }

    public int getResponseCode() throws IOException {
        connected = true;
        return open() instanceof HttpURLConnection ? ((HttpURLConnection) cn).getResponseCode() : -1;
    }

    public String getResponseMessage() throws IOException {
        connected = true;
        return open() instanceof HttpURLConnection ? ((HttpURLConnection) cn).getResponseMessage() : null;
    }

    public long getExpiration() throws IOException {
        connected = true;
        return open().getExpiration();
    }

    public long getDate() throws IOException {
        connected = true;
        return open().getDate();
    }

    public long getLastModified() throws IOException {
        connected = true;
        return open().getLastModified();
    }

    public String getHeaderField(String name) throws IOException {
        connected = true;
        return open().getHeaderField(name);
    }

    public int getHeaderFieldInt(String name, int def) throws IOException {
        connected = true;
        return open().getHeaderFieldInt(name, def);
    }

    public long getHeaderFieldDate(String name, long def) throws IOException {
        connected = true;
        return open().getHeaderFieldDate(name, def);
    }

    /** The n-th header; java.net's 0 is the status line, which MIDP leaves out. */
    public String getHeaderField(int n) throws IOException {
        connected = true;
        return open().getHeaderField(n + 1);
    }

    public String getHeaderFieldKey(int n) throws IOException {
        connected = true;
        return open().getHeaderFieldKey(n + 1);
    }

    public InputStream openInputStream() throws IOException {
        connected = true;
        InputStream in = open().getInputStream();
        streamOpened = true;
        return in;
    }

    public DataInputStream openDataInputStream() throws IOException {
        return new DataInputStream(openInputStream());
    }

    public OutputStream openOutputStream() throws IOException {
        connected = true;
        OutputStream out = open().getOutputStream();
        streamOpened = true;
        return out;
    }

    public DataOutputStream openDataOutputStream() throws IOException {
        return new DataOutputStream(openOutputStream());
    }

    public String getType() {
        try {
            return getHeaderField("content-type");
        } catch (IOException e) {
            return null;
        }
    }

    public String getEncoding() {
        try {
            return getHeaderField("content-encoding");
        } catch (IOException e) {
            return null;
        }
    }

    public long getLength() {
        try {
            return getHeaderFieldInt("content-length", -1);
        } catch (IOException e) {
            return -1;
        }
    }

    public static boolean isAllowNetworkConnection() {
        return allowNetworkConnection;
    }

    public static void setAllowNetworkConnection(boolean allow) {
        allowNetworkConnection = allow;
    }
}
