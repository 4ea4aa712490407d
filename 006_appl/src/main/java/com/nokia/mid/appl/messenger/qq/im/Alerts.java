package com.nokia.mid.appl.messenger.qq.im;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;

import com.nokia.mid.appl.kqq4.StringTable;
import com.nokia.mid.appl.kqq4.ui.library.GameCanvas;

/**
 * Alerts of the IM core on the application's canvas: a server's error text for a command, or a
 * text of the string table by its id.
 */
public final class Alerts {
    private Alerts() {
    }

    private static void alert(String text) {
        GameCanvas canvas = GameCanvas.instance;
        if (canvas != null && text != null && text.length() > 0) {
            canvas.showAlert(new Alert("", text, null, AlertType.ERROR));
        }
    }

    /** A string table text by id. */
    public static void showAlert(int id) {
        alert(StringTable.get(id));
    }

    public static void show(int id) {
        alert(StringTable.get(id));
    }

    /** The server's error text of a command's reply. */
    public static void showAlert(int command, String text) {
        alert(text);
    }

    public static void show(int command, String text) {
        alert(text);
    }

    public static void showError(int command, String text) {
        alert(text);
    }

    public static void report(int command, String text) {
        alert(text);
    }

    public static void reportSessionError(int command, int subCommand, int subResult, String message) {
        alert(message);
    }
}
