/*
 * Callbacks that HttpCommunicator fires for a request's state changes, its received body, or its
 * failure.
 */
package com.nokia.mid.appl.kqq4.qq.util;

public interface CommunicatorListener {
    public void onStateChanged(HttpRequest request, int state);

    public void onData(HttpRequest request, byte[] data);

    public void onFailed(HttpRequest request);
}
