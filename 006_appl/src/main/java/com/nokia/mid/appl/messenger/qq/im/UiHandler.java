package com.nokia.mid.appl.messenger.qq.im;

/** Told the data messages (pictures and the like) the server pushes. */
public interface UiHandler {
    void onPacket(byte category, byte sequence, String source, byte[] data);
}
