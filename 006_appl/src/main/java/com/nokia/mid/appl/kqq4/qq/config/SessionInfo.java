package com.nokia.mid.appl.kqq4.qq.config;

/**
 * The web session key the mail page takes. The local server gives none, so it is empty (a
 * plain stand-in).
 */
public final class SessionInfo {
    private SessionInfo() {
    }

    public static String getSessionKey() {
        return "";
    }
}
