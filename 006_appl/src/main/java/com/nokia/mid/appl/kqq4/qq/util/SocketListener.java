package com.nokia.mid.appl.kqq4.qq.util;

/** Told the bytes a SocketConnection reads, and its failures. */
public interface SocketListener {
    void onData(byte[] data, int length, SocketConnection connection);

    void onError(int code, String message, SocketConnection connection);
}
