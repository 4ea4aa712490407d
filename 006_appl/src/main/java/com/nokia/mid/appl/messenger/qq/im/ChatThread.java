/*
 * Extends QueueItem with a contact's names, status, avatar and message buffering; the inherited
 * timestamp field holds the contact's uin, as describe and the history calls show. Incoming
 * messages are queued newest first in the inherited payloads vector. flushPending writes them to
 * AppCore.account when enough pile up or before history is read, so loaded history includes queued
 * messages. The write counter is static and counts across all threads.
 */
package com.nokia.mid.appl.messenger.qq.im;

import java.util.Vector;

public final class ChatThread extends QueueItem
{
    private String nickname = "";
    private String remark = "";
    private byte    status;
    private long    lastUpdate;
    private long    groupId;
    private byte    avatarData[] = new byte[0];
    private int        pendingCount = 0;
    protected short    level2 = 20;
    /**
     * Capped at 20 by addMessage and passed as the count to loadMessages.
     */
    private int        unreadCount = 0;
    /**
     * Shared by every ChatThread; addMessage resets it once it passes 50.
     */
    private static int    messageCounter = 0;

    public ChatThread(long l)
    {
        timestamp = l;
        super.setLevel((short)2);
    }

    protected ChatThread(long l, short iLevel)
    {
        timestamp = l;
        super.setLevel(iLevel);
    }

    /**
     * Here the second argument goes to level2, while the constructors taking a nickname put it
     * into the inherited priority field.
     */
    protected ChatThread(long l, short priority, short iLevel)
    {
        timestamp = l;
        level2 = priority;
        super.setLevel(iLevel);
    }

    protected ChatThread(long l, short iPriority, String nick)
    {
        timestamp = l;
        priority = iPriority;
        nickname = nick;
        super.setLevel((short)2);
    }

    protected ChatThread(long l, short iPriority, String nick, short iLevel)
    {
        timestamp = l;
        priority = iPriority;
        nickname = nick;
        super.setLevel(iLevel);
    }

    protected final int getPendingCount()
    {
        return pendingCount;
    }

    protected final void setPendingCount(int iCount)
    {
        pendingCount = iCount;
    }

    /**
     * Returns an empty vector without touching the store when nothing is unread. Otherwise it
     * saves queued messages first, loads with unreadCount as the count, clears active and notifies
     * itemStore.
     */
    public final synchronized Vector loadHistory()
    {
        Vector vector = new Vector();
        if (unreadCount == 0)
            return vector;
        flushPending();
        vector = AppCore.account.loadMessages(this.timestamp, unreadCount);
        active = false;
        AppCore.itemStore.notifyUpdate(this);
        return vector;
    }

    protected final void flushPending()
    {
        if (payloads.size() == 0)
            return;
        AppCore.account.saveMessages(this.timestamp, payloads);
        payloads.removeAllElements();
    }

    /**
     * Unlike loadHistory, always reads back, without a count, after writing out queued messages.
     */
    public final synchronized Vector getHistory()
    {
        if (payloads.size() != 0)
        {
            AppCore.account.saveMessages(this.timestamp, payloads);
            payloads.removeAllElements();
        }
        return AppCore.account.loadMessages(getTimestamp());
    }

    public final byte getStatus()
    {
        return status;
    }

    protected final void setStatus(byte b)
    {
        status = b;
    }

    /**
     * Picks remark, then nickname, then the uin as digits if at least 10000, then the inherited
     * label; empty names with uin 12345 give "12345", while uin 42 gives label.
     */
    public final String describe()
    {
        if (remark != null && remark.length() != 0)
            return remark;
        if (nickname != null && nickname.length() != 0)
            return nickname;
        if (timestamp >= 10000L)
            return timestamp + "";
        return label;
    }

    public final String getRemark()
    {
        return remark;
    }

    public final void setRemark(String s)
    {
        remark = s;
    }

    public final String getNickname()
    {
        return nickname;
    }

    public final void setNickname(String s)
    {
        nickname = s;
    }

    public final short getLevel2()
    {
        return level2;
    }

    public final void setLevel2(short i)
    {
        level2 = i;
    }

    public final String getLocalName()
    {
        return AppCore.account.getName(this.timestamp);
    }

    public final void saveLocalName(String s)
    {
        AppCore.account.rename(s, timestamp);
    }

    public final long getLastUpdate()
    {
        return lastUpdate;
    }

    public final void setLastUpdate(long l)
    {
        lastUpdate = l;
    }

    public final long getGroupId()
    {
        return groupId;
    }

    public final void setGroupId(long l)
    {
        groupId = l;
    }

    public final byte[] getAvatar()
    {
        return avatarData;
    }

    public final void setAvatar(byte data[])
    {
        avatarData = data;
    }

    // Queues the message; pending messages are written out once 20 are queued,
    // and the account store is flushed after every 50 messages.
    protected final synchronized void addMessage(ChatMessage message)
    {
        // The unread count stops at 20. On the 51st call since the last reset the store is flushed
        // instead, and queued messages are not written on that call.
        payloads.insertElementAt(message, 0);
        messageCounter++;
        unreadCount++;
        if (unreadCount >= 20)
            unreadCount = 20;
        if (messageCounter <= 50)
        {
            if (payloads.size() >= 20)
                flushPending();
        } else
        {
            messageCounter = 0;
            AppCore.account.flush();
        }
    }

    // Tests bit number b of the flag array, lowest bit of each byte first.
    public static boolean isFlagSet(byte flags[], byte b)
    {
        if (flags == null || flags.length == 0)
            return false;
        // For b = 10 this reads byte 1 shifted by 2; only the lowest bit after the shift counts,
        // so sign extension of the byte does not change the result.
        int i = b / 8;
        int j = b % 8;
        if (i >= flags.length)
            return false;
        int k = flags[i] >> j & 255;
        if ((k & 1) != 0)
            return true;
        else
            return false;
    }
}
