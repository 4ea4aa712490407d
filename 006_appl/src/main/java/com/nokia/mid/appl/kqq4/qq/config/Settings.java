package com.nokia.mid.appl.kqq4.qq.config;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import com.nokia.mid.appl.kqq4.qq.util.HttpCommunicator;
import com.nokia.mid.appl.kqq4.ui.library.ResourceLoader;
import com.nokia.mid.appl.messenger.qq.im.AppCore;
import com.nokia.mid.appl.messenger.ui.im.ChatScreen;

/**
 * The client's settings, from the suite's descriptor: the IM server (Server-Url, socket://), the
 * contact picture base (Picture-Url, http://), the web pages (Web-Url, Profile-Url). No address is
 * built into the code.
 */
public final class Settings {
    private static MIDlet midlet;
    private static String serverUrl;
    private static String pictureUrl;
    private static String webUrl;
    private static String profileUrl;

    public Settings(HttpCommunicator communicator, ChatScreen screen, AppCore core) {
        midlet = screen.canvas.getMidlet();
        AppCore.setSettings(this);
    }

    public static void load() {
        serverUrl = property("Server-Url");
        pictureUrl = property("Picture-Url");
        webUrl = property("Web-Url");
        profileUrl = property("Profile-Url");
    }

    private static String property(String key) {
        String value = midlet == null ? null : midlet.getAppProperty(key);
        return value == null ? "" : value.trim();
    }

    public static boolean isServerSet() {
        return serverUrl != null && serverUrl.length() > 0;
    }

    public static String getServerAddress() {
        return serverUrl;
    }

    public static String defaultAccount() {
        return serverUrl;
    }

    public static String getBaseUrl() {
        return pictureUrl;
    }

    public static String getUrl() {
        return webUrl;
    }

    public static String getProfileUrl() {
        return profileUrl;
    }

    public static String resolveUrl(String url) {
        return url;
    }

    /** A yes/no setting by name (none are set in the descriptor: the default). */
    public static boolean getFlag(String name, boolean defaultValue) {
        String value = property(name);
        return value.length() == 0 ? defaultValue : "true".equals(value);
    }

    /** Configured system groups: none beyond the built-in one. */
    public static int slotCount() {
        return 0;
    }

    public static long slotId(int slot) {
        return 0;
    }

    public static String slotName(int slot) {
        return "";
    }

    public static short slotValue(int slot) {
        return 0;
    }

    public static Image getIcon(int index) {
        return ResourceLoader.loadImage("/im16.png");
    }

    public static void releaseIcon(int index) {
    }
}
