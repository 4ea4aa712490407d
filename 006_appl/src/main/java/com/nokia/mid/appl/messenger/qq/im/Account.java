/*
 * Holds in memory the logged-in account's state for the life of the application: the number,
 * password and status flags, the contact, session and group vectors, and per-contact local names
 * and message lists keyed by Long. setLogin with a different number wipes everything tied to the
 * old one through dropSessionData. clearSession empties only the lists on logout, and
 * clearLoginData forgets the password. Nothing here is written to storage: flush and saveSession
 * only reset the dirty flag.
 */
package com.nokia.mid.appl.messenger.qq.im;

import java.util.Hashtable;
import java.util.Vector;

import com.nokia.mid.appl.kqq4.qq.comm.struct.AckPacket;

/**
 * The account logged in on this phone and what the server told about it, held while the
 * application runs: number, password and status; the contact lists the IM core keeps (all
 * contacts, flagged, hidden, waiting, blocked), the sessions and groups, the system group slots;
 * the local names and the messages of each contact.
 */
public final class Account {
    private long uin;
    private String password = "";
    private boolean rememberPassword;
    /**
     * Starts at 10; getStatus reports it only while online, otherwise 20.
     */
    private short statusCode = 10;
    private boolean online;
    private boolean loginEnabled = true;
    private boolean activated = true;
    private boolean routesLoaded;
    private boolean offlineFlag;
    private boolean dirty;
    private String nickname = "";
    private String key = "";
    private long onlineState;
    private long[] routeIds;
    private byte[] routeStates;
    private final Vector items = new Vector();
    private final Vector flaggedItems = new Vector();
    private final Vector hiddenItems = new Vector();
    private final Vector waitingItems = new Vector();
    private final Vector blockedList = new Vector();
    private final Vector sessions = new Vector();
    private final Vector friendGroups = new Vector();
    private final Vector groups = new Vector();
    /**
     * Thirty-two system group slots; the constructor fills every name with an empty string, so no
     * entry is ever null.
     */
    private final String[] slotNames = new String[32];
    private final int[] slotCounts = new int[32];
    private final Hashtable names = new Hashtable();
    private final Hashtable messages = new Hashtable();

    public Account() {
        for (int i = 0; i < slotNames.length; i++) {
            slotNames[i] = "";
        }
    }

    public void setLogin(long uin, String password, boolean remember) {
        // Switching to another number drops the old account's lists, names and messages; logging
        // in again with the same number keeps them.
        if (uin != this.uin) {
            dropSessionData();
        }
        this.uin = uin;
        // Null is stored as empty, so getSessionKey never returns null.
        this.password = password == null ? "" : password;
        this.rememberPassword = remember;
    }

    public long getUin() {
        return uin;
    }

    public long getSelfUin() {
        return uin;
    }

    /** The password kept for the next login. */
    public String getSessionKey() {
        // The stored password is returned only if remember was set; otherwise the result is empty.
        return rememberPassword ? password : "";
    }

    public String getAccountName() {
        return uin == 0 ? "" : String.valueOf(uin);
    }

    public short getStatusCode() {
        return statusCode;
    }

    public short getStatus() {
        // While offline the reported status is 20 whatever statusCode holds: set to 40 and then
        // offline, it gives 20. statusCode itself is kept for when online is set again.
        return online ? statusCode : 20;
    }

    public void setStatusCode(short status) {
        statusCode = status;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public long getOnlineState() {
        return onlineState;
    }

    public String getKey() {
        return key;
    }

    public void setInfo(AckPacket info) {
        // A reply without a nickname keeps the current one.
        if (info.nickname != null) {
            nickname = info.nickname;
        }
    }

    public void setNameAndState(String name, long state) {
        nickname = name;
        onlineState = state;
    }

    public ChatThread getSelfThread() {
        // A new thread is built on each call, so changes made to it do not reach this account.
        ChatThread self = new ChatThread(uin);
        self.setNickname(nickname);
        return self;
    }

    /**
     * These getters return the live vectors, so a caller's additions and removals change the
     * account's lists directly, and clearSession empties those same objects.
     */
    public Vector getItems() { return items; }
    public Vector getFlaggedItems() { return flaggedItems; }
    public Vector getHiddenItems() { return hiddenItems; }
    public Vector getWaitingItems() { return waitingItems; }
    public Vector getBlockedList() { return blockedList; }
    public Vector getSessions() { return sessions; }
    public Vector getFriendGroups() { return friendGroups; }
    public Vector getGroups() { return groups; }
    /** The group chats (the sessions), as the group list shows them. */
    public Vector getSpecialGroups() { return sessions; }
    public String[] getSlotNames() { return slotNames; }
    public int[] getSlotCounts() { return slotCounts; }

    /**
     * Whether the group sweep passes a session over: hidden (state 2), or already described by
     * the server (its message id set).
     */
    public static boolean isHidden(ChatSession session) {
        // A state-0 session with id 0 is not passed over; the same session with id 5 is.
        return session.getState() == 2 || session.getSessionId() != 0;
    }

    /** The name the user gave a contact on this phone ("" if none). */
    public String getName(long contact) {
        // Keys are boxed Long, so two lookups for the same number match by equals.
        String name = (String) names.get(new Long(contact));
        return name == null ? "" : name;
    }

    public void rename(String name, long contact) {
        // A null or empty name removes the entry, after which getName returns empty.
        if (name == null || name.length() == 0) {
            names.remove(new Long(contact));
        } else {
            names.put(new Long(contact), name);
        }
    }

    public Vector loadMessages(long contact) {
        Vector list = (Vector) messages.get(new Long(contact));
        // An unknown contact gets a fresh empty vector that is not stored, so adding to it saves
        // nothing; saveMessage is the way to store.
        return list == null ? new Vector() : list;
    }

    /** The latest count messages of a contact. */
    public Vector loadMessages(long contact, int count) {
        Vector all = loadMessages(contact);
        Vector last = new Vector();
        // The start index clamps at 0: with 3 messages and count 5, all three are copied; with 10
        // messages and count 4, indices 6 to 9. A count of 0 or less yields an empty vector.
        for (int i = Math.max(0, all.size() - count); i < all.size(); i++) {
            last.addElement(all.elementAt(i));
        }
        return last;
    }

    public void saveMessage(long contact, ChatMessage message) {
        Vector list = (Vector) messages.get(new Long(contact));
        if (list == null) {
            list = new Vector();
            // The list is created on the first save for a contact and kept in the table from then
            // on.
            messages.put(new Long(contact), list);
        }
        list.addElement(message);
    }

    public void saveMessages(long contact, Vector list) {
        for (int i = 0; i < list.size(); i++) {
            saveMessage(contact, (ChatMessage) list.elementAt(i));
        }
    }

    public long[] getRouteIds() {
        return routeIds;
    }

    public void setContacts(long[] ids, byte[] states) {
        // Both arrays are kept by reference as given.
        routeIds = ids;
        routeStates = states;
    }

    public void saveStates(long[] ids, byte[] states) {
        setContacts(ids, states);
    }

    public void setRoutesLoaded(boolean loaded) {
        routesLoaded = loaded;
    }

    public boolean isAutoRouting() {
        return routesLoaded;
    }

    public void setFlag(boolean flag) {
        offlineFlag = flag;
    }

    public void setAccountFlag(boolean flag) {
        activated = flag;
    }

    public boolean isActivated() {
        return activated;
    }

    /** No contact list is kept between starts, so every login fetches it (key exchange). */
    public boolean isValidated() {
        return false;
    }

    public boolean isNewAccount() {
        // True while items is empty, so it is true again after clearSession.
        return items.isEmpty();
    }

    public boolean isSyncEnabled() {
        return loginEnabled;
    }

    public void setLoginEnabled(boolean enabled) {
        loginEnabled = enabled;
    }

    public void updateSession(ChatSession session) {
        // contains compares by equals, so a session equal to one already held is not added twice.
        if (!sessions.contains(session)) {
            sessions.addElement(session);
        }
    }

    public void markDirty() {
        dirty = true;
    }

    public void onCacheChanged() {
        dirty = true;
    }

    public void flush() {
        dirty = false;
    }

    public void saveSession() {
        dirty = false;
    }

    public void prepareLogin() {
        online = false;
    }

    public void onSyncStarted() {
    }

    public void onItemSyncDone() {
    }

    public void onNameSyncDone() {
    }

    public void onPresenceSyncDone() {
    }

    public static void resetLoginState() {
    }

    /** Logging out: the lists are emptied, the number and password stay. */
    public void clearSession() {
        online = false;
        items.removeAllElements();
        flaggedItems.removeAllElements();
        hiddenItems.removeAllElements();
        waitingItems.removeAllElements();
        sessions.removeAllElements();
        friendGroups.removeAllElements();
        groups.removeAllElements();
    }

    public void clearSessionData() {
        clearSession();
    }

    public void dropSessionData() {
        // Beyond clearSession, this also forgets blocked contacts, local names and message
        // history; the number and password stay.
        clearSession();
        blockedList.removeAllElements();
        names.clear();
        messages.clear();
    }

    public void clearLoginData() {
        password = "";
        rememberPassword = false;
    }
}
