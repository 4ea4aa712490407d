package com.nokia.mid.appl.messenger.qq.im;

import java.util.Vector;

/**
 * Group chat session.
 */
public final class ChatSession extends QueueItem {

    /**
     * Session id.
     */
    private long sessionId;

    /**
     * State of the session.
     */
    private byte state = 0;

    /**
     * The type of session.
     */
    private byte type = 1;

    /**
     * Text returned by describe().
     */
    private String lastMessage = "";

    private long lastActiveTime;

    /**
     * Title of the session.
     */
    private String title;

    /**
     * Name of the session.
     */
    private String name;

    /**
     * Ids of the members of this session.
     */
    private long[] memberIds;

    protected boolean visible = false;

    /**
     * Number of unread messages, capped at 20.
     */
    private int unreadCount = 0;

    /**
     * Cached entries, least recently used first; holds at most 100.
     */
    static Vector cacheEntries = new Vector(101);

    /**
     * Session constructor.
     *
     * @param id the item's timestamp value.
     */
    protected ChatSession(long id) {
        // MessageDispatcher passes this timestamp, not sessionId, when sending to and recording
        // messages for the session.
        this.timestamp = id;
        super.setLevel((short) 5);
    }

    /**
     * Get session ID.
     *
     * @return session id.
     */
    public final long getSessionId() {
        return this.sessionId;
    }

    /**
     * Set session id.
     *
     * @param id session id.
     */
    protected final void setSessionId(long id) {
        this.sessionId = id;
    }

    /**
     * Get session's name.
     *
     * @return session name, or "" if none.
     */
    public final String getName() {
        if (this.name == null) {
            return "";
        }
        return name;
    }

    /**
     * Set session's name.
     *
     * @param name session name.
     */
    protected final void setName(String name) {
        this.name = name;
    }

    /**
     * Returns the title of the session.
     *
     * @return title, or "" if none.
     */
    public final String getTitle() {
        if (this.title == null) {
            return "";
        }
        return title;
    }

    /**
     * Set session's title.
     *
     * @param title session title.
     */
    protected final void setTitle(String title) {
        this.title = title;
    }

    public final String describe() {
        // setPreview may store null or an empty string; both read back as "".
        if (lastMessage == null || lastMessage.length() == 0) {
            return "";
        }
        return this.lastMessage;
    }

    /**
     * Sets the text returned by describe().
     *
     * @param mesg the new text.
     */
    protected final void setPreview(String mesg) {
        this.lastMessage = mesg;
    }

    /**
     * Returns the session type.
     *
     * @return the session type.
     */
    public final byte getType() {
        return type;
    }

    /**
     * Set session type.
     *
     * @param state session type.
     */
    protected final void setType(byte state) {
        this.type = state;
    }

    /**
     * Get the session's state.
     *
     * @return session state.
     */
    public final byte getState() {
        return state;
    }

    /**
     * Change session state.
     *
     * @param state New session state.
     * @return true if state actually changed, false if it did not
     */
    protected final boolean changeState(byte state) {
        if (this.state == state) {
            return false;
        }
        this.state = state;
        return true;
    }

    /**
     * Adds a message at the front, dropping the oldest beyond 20.
     *
     * @param mesg message to be added
     */
    protected final void addMessage(ChatMessage mesg) {
        // Same lock as snapshotMessages, so a snapshot never sees a half-done trim and insert.
        // Newest is index 0; at 20 messages the last one is removed first, keeping the size at 20.
        synchronized (payloads) {
            if (payloads.size() >= 20) {
                payloads.removeElementAt(payloads.size() - 1);
            }
            payloads.insertElementAt(mesg, 0);
        }
    }

    /**
     * {@inheritDoc}
     */
    public final synchronized void setActive(boolean active) {
        // Every call, whatever the argument, counts one more unread message; the count saturates
        // at 20.
        super.setActive(active);
        unreadCount++;
        if (unreadCount >= 20) {
            unreadCount = 20;
        }
    }

    public final Vector snapshotMessages() {
        Vector buffer = null;
        // Prevents the length of array from changing when you're looking at it.
        synchronized (payloads) {
            // Mark it as not having any new messages
            active = false;
            unreadCount = 0;
            AppCore.itemStore.moveToFront(this);
            // Shallow copy: the Vector is new but the ChatMessage objects are shared with
            // payloads.
            buffer = new Vector(payloads.size());
            for (int i = 0; i < payloads.size(); i++) {
                buffer.addElement(payloads.elementAt(i));
            }
        }
        return buffer;
    }

    /**
     * Get the number of unread messages
     *
     * @return the number of unread messages, or 0 when not active
     */
    public final int getUnreadCount() {
        // active is cleared by snapshotMessages, so a session that has been read reports 0.
        return this.active ? this.unreadCount : 0;
    }

    public final long getLastActiveTime() {
        return lastActiveTime;
    }

    protected final void setLastActiveTime(long value) {
        this.lastActiveTime = value;
    }

    /**
     * Stores an entry in the cache, replacing one with the same id.
     *
     * @param id entry id.
     * @param rawKind the entry kind.
     * @param intermed the entry text; null is stored as "".
     */
    public static synchronized void addToCache(long id, short rawKind, String intermed) {
        // Equality is by id only, so this entry finds an older one with different text or kind.
        CacheEntry e = new CacheEntry(id);
        e.text = intermed == null ? "" : intermed;
        e.kind = rawKind;
        // Removing and then appending makes a replaced entry the newest instead of keeping its old
        // place.
        if (cacheEntries.contains(e)) {
            cacheEntries.removeElement(e);
        }
        // At 100 entries the oldest, at index 0, is dropped, so at most 100 remain and the initial
        // capacity of 101 is never exceeded.
        if (cacheEntries.size() >= 100) {
            cacheEntries.removeElementAt(0);
        }
        // Newest entries go last
        cacheEntries.addElement(e);
        AppCore.account.onCacheChanged();
    }

    /**
     * Returns the cached entry for an id, if present.
     *
     * @param id entry id.
     * @return cache entry, or null.
     */
    public static synchronized CacheEntry findInCache(long id) {
        // The probe only carries the id; it is never stored.
        CacheEntry dummy = new CacheEntry(id);
        int index = cacheEntries.indexOf(dummy);
        if (index == -1) {
            return null;
        }
        // Move the hit to the end so it is evicted last.
        CacheEntry e = (CacheEntry) cacheEntries.elementAt(index);
        cacheEntries.removeElementAt(index);
        cacheEntries.addElement(e);
        return e;
    }

    public final long[] getMemberIds() {
        // Never returns null; a set array is returned itself, not a copy.
        if (memberIds == null) {
            return new long[0];
        }
        return memberIds;
    }

    public final void setMemberIds(long[] members) {
        this.memberIds = members;
    }
}
