package com.nokia.mid.appl.messenger.qq.im;

import com.nokia.mid.appl.kqq4.qq.config.Settings;

import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * A queue item whose messages all live in one shared store slot keyed by MessageStore.timer's
 * timestamp; unreadCount, capped at 20, indexes into the filtered list.
 */
public final class ChatGroup extends QueueItem
{
    private String    title;
    private int        unreadCount;
    private int        iconIndex;

    protected ChatGroup(long l, String s, short i, int j)
    {
        title = "";
        unreadCount = 0;
        iconIndex = 0;
        iconIndex = j;
        timestamp = l;
        title = s;
        priority = i;
    }

    /**
     * Builds a group without an icon: iconIndex -1 makes releaseIcon() do nothing.
     */
    protected ChatGroup(long l, String s)
    {
        title = "";
        unreadCount = 0;
        iconIndex = 0;
        timestamp = l;
        title = s;
        iconIndex = -1;
        priority = -2;
        super.setLevel((short)7);
    }

    public final String describe()
    {
        if (title != null && title.length() != 0)
            return title;
        else
            return timestamp + "";
    }

    public final Image getIcon()
    {
        return Settings.getIcon(iconIndex);
    }

    /**
     * Returns false when there is no icon to release.
     */
    public final boolean releaseIcon()
    {
        if (iconIndex == -1)
            return false;
        Settings.releaseIcon(iconIndex);
        return true;
    }

    public static Vector loadMessages()
    {
        return loadAllMessages();
    }

    protected final void addMessage(ChatMessage message)
    {
        storeMessage(message);
        unreadCount++;
        if (unreadCount >= 20)
            unreadCount = 20;
    }

    public final ChatMessage popMessage()
    {
        ChatMessage message = null;
        // Reads backwards from the newest unread position: with unreadCount 3 it returns filtered
        // element 2 and leaves 2 unread.
        if (unreadCount > 0)
        {
            message = peekLastMessage();
            unreadCount--;
            if (unreadCount <= 0)
            {
                unreadCount = 0;
                AppCore.itemStore.moveToFront(this);
            }
        }
        return message;
    }

    public ChatMessage peekLastMessage()
    {
        Vector vector = filterMessages();
        ChatMessage message = null;
        // An empty filtered list zeroes the count and the call returns null.
        if (vector.size() <= 0)
            unreadCount = 0;
        else
            message = (ChatMessage)vector.elementAt(unreadCount - 1);
        return message;
    }

    // Keeps messages from this peer; the shared item also takes messages from
    // peers that have no pending entry of their own.
    private Vector filterMessages()
    {
        Vector vector = loadAllMessages();
        Vector vector1 = new Vector();
        for (int i = 0; i < vector.size(); i++)
        {
            ChatMessage message = (ChatMessage)vector.elementAt(i);
            if (message.getPeerId() == getTimestamp() || getTimestamp() == MessageStore.timer.getTimestamp() && AppCore.outbox.findSlot(message.getPeerId()) == null)
                vector1.addElement(message);
        }

        return vector1;
    }

    private static void storeMessage(ChatMessage message)
    {
        // Every group writes to the same slot, so filterMessages has to pick out this peer's
        // messages when reading.
        AppCore.account.saveMessage(MessageStore.timer.getTimestamp(), message);
    }

    private static Vector loadAllMessages()
    {
        return AppCore.account.loadMessages(MessageStore.timer.getTimestamp());
    }

    public final synchronized boolean isActive()
    {
        if (unreadCount > 0)
            return true;
        else
            return false;
    }

    public final synchronized void setActive(boolean b)
    {
        active = b;
    }
}
