package com.nokia.mid.appl.sensor.xml;

import com.nokia.mid.appl.sensor.customui.ItemDataSource;
import com.nokia.mid.appl.sensor.customui.MenuItem;
import com.nokia.mid.appl.sensor.util.FileUtils;

import java.io.IOException;
import java.util.Vector;

/**
 * The message box: the list of messages kept in MessageList.txt in the message folder, one line a
 * message with tab-separated fields (name, title, time, key, id, status, kind). Each message keeps
 * its content in its own folder named by its id. Status: U unread, R read; kind: D draft,
 * I incoming, O sent; X in setStatus leaves a field as it is. The list shows the newest first.
 */
public final class MessageListDocHandler {

    private static final String LIST_FILE = "MessageList.txt";

    private static Vector messages = new Vector();

    public static int getCount() {
        return messages.size();
    }

    public static int count() {
        return getCount();
    }

    public static int getUnreadCount() {
        int unread = 0;
        for (int i = 0; i < messages.size(); i++) {
            if (getStatus((MenuItem) messages.elementAt(i)) == 'U') {
                unread++;
            }
        }
        return unread;
    }

    public static MenuItem getMessage(int index) {
        return (MenuItem) messages.elementAt(index);
    }

    /** The messages in display order (newest first) when display is set, else as stored. */
    public static Vector getMessages(boolean display) {
        Vector result = new Vector();
        for (int i = 0; i < messages.size(); i++) {
            result.addElement(messages.elementAt(display ? toMessageIndex(i) : i));
        }
        return result;
    }

    public static int toMessageIndex(int displayIndex) {
        return messages.size() - 1 - displayIndex;
    }

    public static int toDisplayIndex(int messageIndex) {
        return toMessageIndex(messageIndex);
    }

    /** Field 0 name, 1 title, 2 time, 3 key (the other device's address), 4 id. */
    public static String getField(MenuItem message, int field) {
        return (String) message.options.elementAt(field);
    }

    public static String getId(ItemDataSource message) {
        return getField(message.getModel(), 4);
    }

    public static char getStatus(MenuItem message) {
        return getField(message, 5).charAt(0);
    }

    public static char getKind(MenuItem message) {
        return getField(message, 6).charAt(0);
    }

    public static char getDirection(MenuItem message) {
        return getKind(message);
    }

    public static char getDirectionFromNumber(MenuItem message) {
        return getKind(message);
    }

    public static String getFolder(ItemDataSource message) {
        return FileUtils.getFolderPath(0) + getId(message) + "/";
    }

    public static String getBoxDirectory(ItemDataSource message) {
        return getFolder(message);
    }

    /**
     * Stores a message at index, or adds a new one (index -1) with a new id and folder when id is
     * empty.
     */
    public static synchronized MenuItem put(int index, String id, String name, String title, String key,
            String time, char status, char kind) {
        if (id == null || id.length() == 0) {
            long next = System.currentTimeMillis();
            for (int i = 0; i < messages.size(); i++) {
                next = Math.max(next, Long.parseLong(getId((MenuItem) messages.elementAt(i))) + 1);
            }
            id = String.valueOf(next);
        }
        Vector options = new Vector();
        options.addElement(name == null ? "" : name);
        options.addElement(title == null ? "" : title);
        options.addElement(time == null ? "" : time);
        options.addElement(key == null ? "" : key);
        options.addElement(id);
        options.addElement(String.valueOf(status));
        options.addElement(String.valueOf(kind));
        MenuItem message = new MenuItem(0, 0, 5, options, 0);
        if (index < 0 || index >= messages.size()) {
            messages.addElement(message);
            try {
                FileUtils.createDirectory(getFolder(message), true);
            } catch (Exception e) {
            }
        } else {
            message.setFlags(getMessage(index).getFlags());
            messages.setElementAt(message, index);
        }
        return message;
    }

    public static MenuItem saveMessage(int index, String id, String name, String title, String key,
            String time, char status, char kind) {
        return put(index, id, name, title, key, time, status, kind);
    }

    public static void setStatus(MenuItem message, char status, char kind) {
        if (status != 'X') {
            message.options.setElementAt(String.valueOf(status), 5);
        }
        if (kind != 'X') {
            message.options.setElementAt(String.valueOf(kind), 6);
        }
    }

    public static void setStatusAt(int index, char status, char kind) throws IOException {
        setStatus(getMessage(index), status, kind);
        save();
    }

    public static synchronized void delete(int index) {
        MenuItem message = getMessage(index);
        messages.removeElementAt(index);
        try {
            save();
        } catch (IOException e) {
            messages.insertElementAt(message, index);
            return;
        }
        FileUtils.clearDirectory(getFolder(message));
        FileUtils.deleteFile(getFolder(message));
    }

    /** The indexes come highest first, so each removal leaves the ones still to come in place. */
    public static void deleteAll(Vector indexes) {
        for (int i = 0; i < indexes.size(); i++) {
            delete(((Integer) indexes.elementAt(i)).intValue());
        }
    }

    public static synchronized void clear() {
        messages = new Vector();
    }

    public static synchronized void save() throws IOException {
        StringBuffer list = new StringBuffer();
        for (int i = 0; i < messages.size(); i++) {
            MenuItem message = (MenuItem) messages.elementAt(i);
            for (int f = 0; f < 7; f++) {
                list.append(getField(message, f)).append(f < 6 ? '\t' : '\n');
            }
        }
        FileUtils.writeStringFile(FileUtils.getFolderPath(0), true, LIST_FILE, list);
    }

    public static synchronized void load() throws IOException {
        clear();
        StringBuffer list = FileUtils.readStringFile(FileUtils.getFolderPath(0), LIST_FILE, null);
        if (list == null) {
            return;
        }
        String text = list.toString();
        int start = 0;
        int end;
        while ((end = text.indexOf('\n', start)) >= 0) {
            String[] fields = new String[7];
            int from = start;
            for (int f = 0; f < 7; f++) {
                int to = f < 6 ? text.indexOf('\t', from) : end;
                fields[f] = text.substring(from, to);
                from = to + 1;
            }
            put(-1, fields[4], fields[0], fields[1], fields[3], fields[2], fields[5].charAt(0), fields[6].charAt(0));
            start = end + 1;
        }
    }
}
