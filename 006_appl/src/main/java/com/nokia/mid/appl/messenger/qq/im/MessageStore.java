/*
 * Keeps the account's contact lists in step with the server and handles the server's replies.
 * Local vectors hold pending, remote and chat-group slot entries, plus a comparator-sorted active
 * view. Most methods move a ChatThread between these and the account's item, waiting, flagged and
 * hidden vectors, updating heartbeat counts and status-view tabs as they go. Requests go through
 * AppCore.sender with this object as listener, and onPacket dispatches each reply by command
 * number to the apply methods. tick does nothing until resume has run; after that, each request
 * family repeats only while its boolean flag is false, and start clears most of those flags.
 */
package com.nokia.mid.appl.messenger.qq.im;

import com.nokia.mid.appl.kqq4.StringTable;
import com.nokia.mid.appl.kqq4.qq.comm.PacketListener;
import com.nokia.mid.appl.kqq4.qq.comm.struct.AckPacket;
import com.nokia.mid.appl.kqq4.qq.comm.struct.ContactListPacket;
import com.nokia.mid.appl.kqq4.qq.comm.struct.PairPacket;
import com.nokia.mid.appl.kqq4.qq.comm.struct.ContactsPacket;
import com.nokia.mid.appl.kqq4.qq.comm.struct.GroupPacket;
import com.nokia.mid.appl.kqq4.qq.comm.struct.Packet;
import com.nokia.mid.appl.kqq4.qq.comm.struct.PresencePacket;
import com.nokia.mid.appl.kqq4.qq.comm.struct.ProfilePacket;
import com.nokia.mid.appl.kqq4.qq.comm.struct.RouteEntryPacket;
import com.nokia.mid.appl.kqq4.qq.comm.struct.StatusPacket;
import com.nokia.mid.appl.kqq4.qq.config.Settings;
import com.nokia.mid.appl.kqq4.qq.im.util.VectorUtil;

import java.util.Vector;

final class MessageStore implements PacketListener {

    /**
     * Shared string-table text, passed with 10000L to each timer ChatGroup built here.
     */
    public static final String tag = StringTable.get(209);
    /**
     * Threads added by markRetry; lookupItem searches them after the account items, and
     * resetStates sets them to state 20.
     */
    private Vector pendingItems = new Vector();
    /**
     * Replaced wholesale by each command 111 reply; lookupItem searches it last and command 90
     * acks edit its entries.
     */
    private Vector remoteItems = new Vector();
    /**
     * Account items kept in comparator order; removeActive and setState find entries by binary
     * search, so every insert must use the same comparator.
     */
    private Vector activeItems = new Vector();
    /**
     * ChatGroups built from Settings, followed by the timer group; rebuilt by reloadSlots.
     */
    private Vector slots = new Vector();
    private static ContactComparator comparator = new ContactComparator();
    /**
     * reloadSlots replaces this object each time and appends the new one as the last slot.
     */
    public static ChatGroup timer = new ChatGroup(10000L, tag);
    /**
     * While true, tick returns at once; reset sets it and resume clears it.
     */
    private boolean suspended = true;
    /**
     * While false, tick clears queue and asks for route entries from zero about every 180 ticks.
     */
    private boolean counterEnabled = true;
    private int counter = 0;
    /**
     * Only ever set to 0, so sendSyncB always requests from 0.
     */
    private long lastSeq = 0;
    // holds triples of (uins, states, stamps) until the next resync
    private Vector queue = new Vector();
    /**
     * Flags A to F share one rule: while a flag is false, tick repeats its request. The start
     * methods set a flag true and zero its counter; the stop methods set it false.
     */
    private boolean flagA = true;
    private int counterA = 0;
    /**
     * Position of the last contact page accepted in command 105; sendSyncA sends it. It is
     * negative after the last page.
     */
    private short seqShort = 0;
    private boolean flagB = true;
    private int counterB = 0;
    /**
     * Index into the account items where the next pageSync batch begins; only reset zeroes it.
     */
    private int offset = 0;
    private boolean flagC = true;
    private int counterC = 0;
    /**
     * Sent by sendSyncC and incremented after each send; as a byte it wraps from 127 to -128.
     */
    private byte seqByte = 0;
    private boolean flagD = true;
    private int counterD = 0;
    /**
     * Sequence of the last presence page accepted in command 114; sendSyncD sends it.
     */
    private short stateShort = 0;
    private boolean flagE = true;
    private int counterE = 0;
    /**
     * Contacts from a command 111 reply that had no name; tick sends a tracked request for the
     * head entry once per six counted ticks.
     */
    private Vector retryQueue = new Vector();
    private boolean flagF = true;
    /**
     * Advances only while flagF is false and retryQueue is non-empty; it is never zeroed.
     */
    private int counterF = 0;

    public MessageStore() {
    }

    /**
     * Builds one ChatGroup per Settings index, then appends a fresh timer group last. With no
     * settings, only the timer slot remains. The status view cache is cleared when a view exists.
     */
    protected final void reloadSlots() {
        slots.removeAllElements();
        timer = new ChatGroup(10000L, tag);
        ChatGroup c = null;
        if (AppCore.settings != null) {
            for (int i = 0, n = Settings.slotCount(); i < n; i++) {
                c = new ChatGroup(Settings.slotId(i), Settings.slotName(i), Settings.slotValue(i), i);
                slots.addElement(c);
            }
        }
        slots.addElement(timer);
        if (AppCore.statusView != null) {
            AppCore.statusView.clearCache();
        }
    }

    /**
     * Sorted-inserts each account item into the emptied activeItems, so its order follows the
     * comparator whatever the account order is. Expects AppCore.statusView to be set, since the
     * tab refresh is not null-checked here.
     */
    protected final void rebuildActive() {
        Vector vector = AppCore.account.getItems();
        activeItems.removeAllElements();
        ChatThread c = null;
        for (int i = 0; i < vector.size(); i++) {
            c = (ChatThread) vector.elementAt(i);
            VectorUtil.addSortedWith(activeItems, c, comparator);
        }
        AppCore.statusView.showTabZero();
    }

    /**
     * Finds the thread by binary search with the shared comparator. A negative index means it is
     * absent and nothing is removed; tab zero is refreshed either way.
     */
    public void removeActive(final ChatThread chatThread) {
        final int n;
        if ((n = VectorUtil.binarySearchWith(activeItems, chatThread, comparator)) >= 0) {
            activeItems.removeElementAt(n);
        }
        AppCore.statusView.showTabZero();
    }

    /**
     * Promotes a uin into the account items and returns at once if it is already there. A pending
     * thread with that uin is reused: its states are set to 10 and 1 and it leaves pending.
     * Otherwise the new probe thread is used. The thread is also taken out of the waiting list
     * before insertIfMissing adds it and raises the heartbeat count, and is then handed to the
     * outbox.
     */
    protected final void requestItem(final long uin) {
        int index = 0;
        // Serves both as the indexOf probe and as the fallback thread; its states match those
        // given to a reused pending thread below.
        ChatThread chatThread = new ChatThread(uin, (short) 10, (short) 1);
        if ((index = VectorUtil.indexOf(AppCore.account.getItems(), chatThread)) >= 0) {
            return;
        }
        if ((index = VectorUtil.indexOf(pendingItems, chatThread)) >= 0) {
            final ChatThread chatThread2 = (ChatThread) pendingItems.elementAt(index);
            chatThread = chatThread2;
            chatThread2.setLevel2((short) 10);
            chatThread.setLevel((short) 1);
            pendingItems.removeElementAt(index);
        }
        if ((index = VectorUtil.indexOf(AppCore.account.getWaitingItems(), chatThread)) >= 0) {
            AppCore.account.getWaitingItems().removeElementAt(index);
        }
        insertIfMissing(chatThread);
        AppCore.outbox.removeFromActive(chatThread);
        AppCore.outbox.insertIfMissing(chatThread);
    }

    protected final void subscribeItem(final ChatThread chatThread) {
        // Sends three requests keyed by the thread's timestamp, all answered through onPacket. The
        // middle one is a one-entry form of the page that pageSync sends.
        AppCore.sender.sendTracked(chatThread.getTimestamp(), (short) 2, this);
        AppCore.sender.sendLongArrays(new long[]{
                    chatThread.getTimestamp()
                }, new long[]{
                    chatThread.getLastUpdate()
                }, this);
        AppCore.sender.sendByteShortLong((byte) 2, (short) 0, chatThread.getTimestamp(), this);
    }

    /**
     * Acts only on a thread present in the account list: it is removed there and from activeItems,
     * and its heartbeat count is lowered. An unknown thread changes nothing.
     */
    public final void dropItem(final ChatThread chatThread) {
        int n = 0;
        if ((n = VectorUtil.indexOf(AppCore.account.getItems(), chatThread)) >= 0) {
            AppCore.account.getItems().removeElementAt(n);
            removeActive(chatThread);
            AppCore.heartbeat.decreaseCount(chatThread);
        }
    }

    /**
     * Removes the thread from the flagged, pending, waiting and hidden lists, refreshing a tab for
     * each of the first three where it was found. It returns the stored object from flagged or,
     * when also pending, from pending, because that check runs later. It returns null when the
     * thread was in neither.
     */
    public final ChatThread takeItem(final ChatThread chatThread) {
        ChatThread chatThread2 = null;
        int n = 0;
        if ((n = VectorUtil.indexOf(AppCore.account.getFlaggedItems(), chatThread)) >= 0) {
            chatThread2 = (ChatThread) AppCore.account.getFlaggedItems().elementAt(n);
            AppCore.account.getFlaggedItems().removeElementAt(n);
            AppCore.statusView.showTabOne();
        }
        if ((n = VectorUtil.indexOf(pendingItems, chatThread)) >= 0) {
            chatThread2 = (ChatThread) pendingItems.elementAt(n);
            pendingItems.removeElementAt(n);
            AppCore.statusView.showListTab();
        }
        if ((n = VectorUtil.indexOf(AppCore.account.getWaitingItems(), chatThread)) >= 0) {
            AppCore.account.getWaitingItems().removeElementAt(n);
            AppCore.statusView.showTabThree();
        }
        if ((n = VectorUtil.indexOf(AppCore.account.getHiddenItems(), chatThread)) >= 0) {
            AppCore.account.getHiddenItems().removeElementAt(n);
        }
        return chatThread2;
    }

    /**
     * Inserts the thread into activeItems in comparator order and refreshes tab zero only when
     * addSortedWith reports true. setState uses it to put a thread back after its state changed.
     */
    private boolean removeFromActive(final ChatThread chatThread) {
        if (VectorUtil.addSortedWith(activeItems, chatThread, comparator)) {
            AppCore.statusView.showTabZero();
            return true;
        }
        return false;
    }

    /**
     * Falls back to the account items while activeItems is null or empty, for example before the
     * first rebuildActive.
     */
    public final Vector getActiveList() {
        return (activeItems != null && activeItems.size() != 0) ? activeItems : AppCore.account.getItems();
    }

    protected static ContactComparator getComparator() {
        return comparator;
    }

    /**
     * Adds the item to the account's flagged list through addRecent with a bound of 20, refreshing
     * tab one only on a true result.
     */
    public static void clearFlagged(final QueueItem queueItem) {
        if (VectorUtil.addRecent(AppCore.account.getFlaggedItems(), queueItem, 20)) {
            AppCore.statusView.showTabOne();
        }
    }

    /**
     * Adds the thread to the waiting list with a bound of 10. Only on a true result are its states
     * set to 20 and 4 and tab three refreshed.
     */
    public static boolean markDone(final ChatThread chatThread) {
        if (VectorUtil.addRecent(AppCore.account.getWaitingItems(), chatThread, 10)) {
            chatThread.setLevel2((short) 20);
            chatThread.setLevel((short) 4);
            AppCore.statusView.showTabThree();
            return true;
        }
        return false;
    }

    /**
     * The heartbeat count rises only when addSorted reports an insert into the account items.
     */
    public static boolean insertIfMissing(final ChatThread chatThread) {
        if (VectorUtil.addSorted(AppCore.account.getItems(), chatThread)) {
            AppCore.heartbeat.increaseCount(chatThread);
            return true;
        }
        return false;
    }

    /**
     * Adds the thread to pending with a bound of 20. Only on success are its states set to 10 and
     * 2 and the list tab refreshed.
     */
    public final boolean markRetry(final ChatThread chatThread) {
        if (VectorUtil.addRecent(pendingItems, chatThread, 20)) {
            chatThread.setLevel2((short) 10);
            chatThread.setLevel((short) 2);
            AppCore.statusView.showListTab();
            return true;
        }
        return false;
    }

    /**
     * Linear scan that returns the first slot whose timestamp equals n, or null.
     */
    public final ChatGroup findSlot(final long n) {
        ChatGroup chatGroup = null;
        for (int i = 0; i < slots.size(); i++) {
            if (((ChatGroup) slots.elementAt(i)).getTimestamp() == n) {
                chatGroup = (ChatGroup) slots.elementAt(i);
                break;
            }
        }
        return chatGroup;
    }

    /**
     * Searches only the account items, using a probe thread built from the uin for indexOf. An
     * invalid uin returns null without searching.
     */
    public static ChatThread findItem(final long uin) {
        if (!AppCore.isValidUin(uin)) {
            return null;
        }
        int index = 0;
        if ((index = VectorUtil.indexOf(AppCore.account.getItems(), new ChatThread(uin))) >= 0) {
            return (ChatThread) AppCore.account.getItems().elementAt(index);
        }
        return null;
    }

    /**
     * Like findItem, but also searches pending and then remote. The first list that holds the uin
     * wins, so an account item hides any pending or remote copy.
     */
    private ChatThread lookupItem(final long uin) {
        if (!AppCore.isValidUin(uin)) {
            return null;
        }
        int index = 0;
        if ((index = VectorUtil.indexOf(AppCore.account.getItems(), new ChatThread(uin))) >= 0) {
            return (ChatThread) AppCore.account.getItems().elementAt(index);
        }
        if ((index = VectorUtil.indexOf(pendingItems, new ChatThread(uin))) >= 0) {
            return (ChatThread) pendingItems.elementAt(index);
        }
        if ((index = VectorUtil.indexOf(remoteItems, new ChatThread(uin))) >= 0) {
            return (ChatThread) remoteItems.elementAt(index);
        }
        return null;
    }

    /**
     * Returns false and changes nothing unless all three arrays have the same length. Uins that
     * are not found are skipped, and the call still returns true. Each level is cast to short, so
     * values outside the short range wrap.
     */
    protected final boolean updateItems(final long[] uins, final long[] levels, final String[] remarks) {
        if (uins.length != levels.length) {
            return false;
        }
        if (uins.length != remarks.length) {
            return false;
        }
        ChatThread item = null;
        for (int i = 0; i < uins.length; i++) {
            item = lookupItem(uins[i]);
            if (item != null) {
                item.setRemark(remarks[i]);
                item.setLevel((short) levels[i]);
            }
        }
        return true;
    }

    /** A contact's changed nickname and remark (a contact info reply). */
    protected final void applyUpdate(final long uin, final String nickname, final String remark) {
        int n = VectorUtil.indexOf(AppCore.account.getItems(), new ChatThread(uin));
        if (n >= 0) {
            ChatThread item = (ChatThread) AppCore.account.getItems().elementAt(n);
            item.setNickname(nickname);
            item.setRemark(remark);
        }
    }

    /**
     * Updates an existing thread in place. A new one is not stored in any list, so lookupItem will
     * not find it later unless the caller adds it.
     */
    protected final ChatThread getOrCreateItem(final long uin, final String nickname, final short priority) {
        ChatThread chatThread;
        if ((chatThread = lookupItem(uin)) != null) {
            chatThread.setPriority(priority);
            chatThread.setNickname(nickname);
        } else {
            chatThread = new ChatThread(uin, priority, nickname);
        }
        return chatThread;
    }

    /**
     * Stamps are optional, so with null stamps only states change. Empty or mismatched uin and
     * state arrays are ignored.
     */
    protected final void applyStates(final long[] uins, final short[] states, final long[] stamps) {
        if (uins == null || states == null) {
            return;
        }
        if (uins.length != states.length || uins.length == 0) {
            return;
        }
        ChatThread item = null;
        for (int i = 0; i < uins.length; i++) {
            // Only account items are updated; uins held only in pending or remote are skipped.
            if ((item = findItem(uins[i])) != null) {
                if (item.getLevel2() != states[i]) {
                    item.setLevel2(states[i]);
                }
                if (stamps != null) {
                    item.setLastUpdate(stamps[i]);
                }
            }
        }
    }

    /**
     * Each pass reads three entries, because i moves once for each of the two pre-increments and
     * once in the loop, and Java evaluates arguments left to right. Entries must come in whole
     * triples of long[], short[], long[] for the casts and elementAt to succeed. The queue is then
     * emptied.
     */
    public void flushQueue() {
        for (int i = 0; i < queue.size(); ++i) {
            applyStates((long[]) queue.elementAt(i), (short[]) queue.elementAt(++i), (long[]) queue.elementAt(++i));
        }
        queue.removeAllElements();
    }

    /**
     * Order matters: every state is first set to 20, then queued states overwrite the uins the
     * server reported, then the sorted view is rebuilt. Uins absent from the queue stay at 20.
     */
    private void resync() {
        resetStates();
        flushQueue();
        rebuildActive();
    }

    /**
     * Returns the account item, or null when the uin is unknown; nothing changes when its state
     * already equals c. The item leaves activeItems before setLevel2 and re-enters after it, which
     * keeps the view sorted if the comparator reads the state. changeCount receives the old state.
     */
    public final ChatThread setState(final long uin, final short c) {
        ChatThread item = null;
        item = findItem(uin);
        if (item != null && item.getLevel2() != c) {
            int index;
            if (activeItems != null && (index = VectorUtil.binarySearchWith(activeItems, item, comparator)) >= 0) {
                activeItems.removeElementAt(index);
            }
            AppCore.heartbeat.changeCount(item.getLevel2(), item);
            item.setLevel2(c);
            if (activeItems != null) {
                removeFromActive(item);
            }
        }
        return item;
    }

    public final ChatThread getItem(final long n) {
        return findItem(n);
    }

    /**
     * Re-requests contact pages from the position stored by command 105.
     */
    private void sendSyncA() {
        AppCore.sender.sendDirect(seqShort, this);
    }

    /**
     * Zeroes lastSeq and asks for route entries from the start. Each command 113 reply with result
     * 0 then asks for the next page by its last uin.
     */
    private void sendSyncB() {
        lastSeq = 0;
        AppCore.sender.sendByteLong((byte) 2, lastSeq, this);
    }

    private void sendSyncC() {
        AppCore.sender.sendByte(seqByte, this);
        seqByte++;
    }

    /**
     * Re-requests presence pages using the sequence stored by command 114.
     */
    private void sendSyncD() {
        AppCore.sender.sendByteShortLong((byte) 1, stateShort, 0L, this);
    }

    /**
     * Fixed request with byte 20 and three zero bytes; tick repeats it until a command 111 reply
     * calls startSyncE.
     */
    private void sendSyncE() {
        AppCore.sender.sendFourBytes((byte) 20, (byte) 0, (byte) 0, (byte) 0, this);
    }

    // sends the uins in pieces of at most 70 entries
    private void sendInChunks(long[] uins, short[] states) {
        // Null arrays or arrays of unequal length send nothing.
        if (uins == null || states == null || uins.length != states.length) {
            return;
        }
        int remaining = uins.length;
        int i = 0;
        int batchSize = 0;
        while (remaining > 0) {
            // For 150 uins this sends 70, 70 and 10, and an empty uins sends nothing.
            batchSize = (remaining >= 70) ? 70 : remaining;
            final long[] batchUins = new long[batchSize];
            final short[] batchStates = new short[batchSize];
            // i is the start of the current piece in both arrays. Each piece is copied into fresh
            // arrays, so sendArrays receives exactly batchSize entries.
            System.arraycopy(uins, i, batchUins, 0, batchSize);
            System.arraycopy(states, i, batchStates, 0, batchSize);
            AppCore.sender.sendArrays(batchUins, batchStates, this);
            i += batchSize;
            remaining -= batchSize;
        }
    }

    /**
     * Sends up to 10 items from offset with their timestamps and last updates, then advances
     * offset. With 23 items, three calls send items 0-9, 10-19 and 20-22. The fourth call finds
     * offset equal to the size, so it sets flagB to stop paging and tells the account.
     */
    private void pageSync() {
        final Vector items;
        if ((items = AppCore.account.getItems()) != null && items.size() > offset) {
            int count;
            if ((count = items.size() - offset) >= 10) {
                count = 10;
            }
            final long[] timestamps = new long[count];
            final long[] lastUpdates = new long[count];
            ChatThread chatThread = null;
            for (int i = 0; i < timestamps.length; i++) {
                chatThread = (ChatThread) items.elementAt(i + offset);
                timestamps[i] = chatThread.getTimestamp();
                lastUpdates[i] = chatThread.getLastUpdate();
            }
            offset += timestamps.length;
            AppCore.sender.sendLongArrays(timestamps, lastUpdates, this);
        } else {
            startSyncB();
            AppCore.account.onItemSyncDone();
        }
    }

    /**
     * count must equal all four array lengths. A zero or mismatched batch returns without rebuilding
     * the active list.
     */
    private void applyBatch(final short count, final long[] uins, final long[] lastUpdates, final String[] nicknames, final short[] priorities) {
        if (count == 0 || uins == null || lastUpdates == null || nicknames == null || priorities == null) {
            return;
        }
        if (count != uins.length || count != lastUpdates.length || count != nicknames.length || count != priorities.length) {
            return;
        }
        ChatThread item = null;
        for (int i = 0; i < count; i++) {
            if ((item = findItem(uins[i])) != null) {
                item.setPriority(priorities[i]);
                item.setNickname(nicknames[i]);
                item.setLastUpdate(lastUpdates[i]);
            }
        }
        // Runs once per accepted batch, after all matching items have been updated.
        rebuildActive();
    }

    /**
     * Sets avatars only when b is false. Command 114 passes false; command 116 passes true, so
     * that call changes no item. Null, empty or unequal arrays are ignored.
     */
    private void applyBytes(final long[] uins, final byte[][] avatars, final boolean b) {
        if (uins == null || avatars == null) {
            return;
        }
        if (uins.length != avatars.length || uins.length == 0) {
            return;
        }
        ChatThread item = null;
        for (int i = 0; i < uins.length; i++) {
            if ((item = findItem(uins[i])) != null && !b) {
                item.setAvatar(avatars[i]);
            }
        }
    }

    /**
     * Returns false for null, empty or unequal arrays. Otherwise it returns true, even when no uin
     * matched an account item.
     */
    public final boolean applyNames(final long[] uins, final String[] names) {
        if (uins == null || names == null) {
            return false;
        }
        if (uins.length != names.length || uins.length == 0) {
            return false;
        }
        ChatThread item = null;
        for (int i = 0; i < uins.length; i++) {
            if ((item = findItem(uins[i])) != null) {
                item.saveLocalName(names[i]);
            }
        }
        return true;
    }

    /**
     * Leaves queue, retryQueue, the flags, the counters and the sequences unchanged; reset zeroes
     * the sequences and some of the flags.
     */
    public final void clearAll() {
        pendingItems.removeAllElements();
        remoteItems.removeAllElements();
        activeItems.removeAllElements();
        slots.removeAllElements();
    }

    // called periodically; each enabled request is repeated after its tick count
    public final void tick() {
        if (suspended) {
            return;
        }
        // Starting from counterA 0, the first resend comes on the eleventh tick, because the check
        // runs before the increment; later resends come every ten ticks.
        if (!flagA) {
            if (counterA >= 10) {
                counterA = 0;
                sendSyncA();
            }
            ++counterA;
        }
        if (!flagC) {
            if (counterC >= 10) {
                counterC = 0;
                sendSyncC();
            }
            ++counterC;
        }
        if (!flagE) {
            // E and B wait 20 ticks between sends; A, C and D wait 10.
            if (counterE >= 20) {
                counterE = 0;
                sendSyncE();
            }
            ++counterE;
        }
        if (!flagD) {
            if (counterD >= 10) {
                counterD = 0;
                sendSyncD();
            }
            ++counterD;
        }
        if (!flagB) {
            if (counterB >= 20) {
                counterB = 0;
                pageSync();
            }
            ++counterB;
        }
        // The queue is cleared before the new route request, so a later resync applies only
        // triples from the new round.
        if (!counterEnabled) {
            if (counter >= 180) {
                counter = 0;
                queue.removeAllElements();
                sendSyncB();
            }
            ++counter;
        }
        if (!flagF) {
            final int size;
            if ((size = retryQueue.size()) > 0) {
                // Pre-increment: with counterF at 0, the sixth tick with a non-empty queue sends.
                // Entries go out in arrival order, one per send.
                if (++counterF % 6 == 0) {
                    final ChatThread item = (ChatThread) retryQueue.elementAt(0);
                    retryQueue.removeElementAt(0);
                    AppCore.sender.sendTracked(item.getTimestamp(), (short) 1, this);
                }
            }
        }
    }

    public final void resume() {
        suspended = false;
    }

    private void suspend() {
        suspended = true;
    }

    /**
     * Sets state 20 on every pending, waiting and account item; resync calls this before applying
     * queued states.
     */
    private void resetStates() {
        for (int i = 0; i < pendingItems.size(); ++i) {
            ((ChatThread) pendingItems.elementAt(i)).setLevel2((short) 20);
        }
        Vector vector = AppCore.account.getWaitingItems();
        for (int i = 0; i < vector.size(); ++i) {
            ((ChatThread) vector.elementAt(i)).setLevel2((short) 20);
        }
        Vector vector2 = AppCore.account.getItems();
        for (int i = 0; i < vector2.size(); ++i) {
            ((ChatThread) vector2.elementAt(i)).setLevel2((short) 20);
        }
    }

    /**
     * Sets flagA so sendSyncA stops repeating. Clears flags C, B, D and E and counterEnabled, so
     * tick repeats those requests until a completion reply or the end of paging sets a flag again.
     * Then notifies the connector and the account.
     */
    public final void start() {
        startSyncA();
        stopSyncC();
        stopSyncB();
        stopSyncD();
        AppCore.connector.onReady();
        stopCounter();
        stopSyncE();
        AppCore.account.onSyncStarted();
    }

    private void stopCounter() {
        counterEnabled = false;
    }

    private void startCounter() {
        counterEnabled = true;
        counter = 0;
    }

    private void stopSyncC() {
        flagC = false;
    }

    private void startSyncC() {
        flagC = true;
        counterC = 0;
    }

    private void stopSyncE() {
        flagE = false;
    }

    private void startSyncE() {
        flagE = true;
        counterE = 0;
    }

    private void stopSyncD() {
        flagD = false;
    }

    private void startSyncD() {
        flagD = true;
        counterD = 0;
    }

    public final void stopSyncA() {
        flagA = false;
    }

    private void startSyncA() {
        flagA = true;
        counterA = 0;
    }

    private void stopSyncB() {
        flagB = false;
    }

    private void startSyncB() {
        flagB = true;
        counterB = 0;
    }

    /**
     * Zeroes offset and the sequences and suspends tick until resume. Sets flags A, B and C and
     * counterEnabled true with zero counters, so none of them repeats. D, E and F keep whatever
     * values they had.
     */
    protected final void reset() {
        offset = 0;
        seqShort = 0;
        seqByte = 0;
        lastSeq = 0L;
        suspend();
        startSyncB();
        startCounter();
        startSyncC();
        startSyncA();
    }

    /**
     * Returns the live vector, not a copy; a command 111 reply replaces it, so a reference held
     * from before goes stale.
     */
    public final Vector getRemoteItems() {
        return remoteItems;
    }

    public final Vector getSlots() {
        return slots;
    }

    public final Vector getPendingItems() {
        return pendingItems;
    }

    /**
     * A replyCode of 1 shows an alert for the command and stops. Each handled command acts only on
     * replyCode 0 and casts the packet to that command's type; unknown commands are ignored.
     */
    public final void onPacket(final Packet packet) {
        if (packet.replyCode == 1) {
            Alerts.show(packet.command, packet.errorText);
            return;
        }
        switch (packet.command) {
            case 105: {
                switch (packet.replyCode) {
                    case 0: {
                        final PairPacket contactListPacket = (PairPacket) packet;
                        // ignore pages that were already handled
                        if (contactListPacket.position >= 0 && contactListPacket.position <= seqShort) {
                            return;
                        }
                        // A negative position always passes the check above and marks the last
                        // page, so start runs after that batch. Example: with seqShort 3, position
                        // 3 is dropped, 4 is taken, and -1 is taken and calls start.
                        seqShort = contactListPacket.position;
                        // By position, addresses become last-update times and ports become
                        // priorities.
                        applyBatch(contactListPacket.count, contactListPacket.uins, contactListPacket.addresses, contactListPacket.nicks, contactListPacket.ports);
                        if (seqShort > -1) {
                            break;
                        }
                        start();
                        break;
                    }
                }
                break;
            }
            case 106: {
                switch (packet.replyCode) {
                    case 0: {
                        final StatusPacket statusPacket = (StatusPacket) packet;
                        switch (statusPacket.type) {
                            case 1: {
                                break;
                            }
                            case 3: {
                                // Type 3 updates remarks and levels; type 1 and any other type
                                // change nothing.
                                updateItems(statusPacket.uins, statusPacket.levels, statusPacket.notes);
                                break;
                            }
                        }
                        break;
                    }
                }
                break;
            }
            case 113: {
                switch (packet.replyCode) {
                    case 0: {
                        final RouteEntryPacket routeEntryPacket = (RouteEntryPacket) packet;
                        // The three arrays are queued for resync instead of applied now, in the
                        // order flushQueue reads them.
                        queue.addElement(routeEntryPacket.uins);
                        queue.addElement(routeEntryPacket.flags);
                        queue.addElement(routeEntryPacket.addresses);
                        sendInChunks(routeEntryPacket.uins, routeEntryPacket.versions);
                        // Result 0 asks for the page after this page's last uin; any other result
                        // ends the round with resync.
                        if (routeEntryPacket.result == 0) {
                            AppCore.sender.sendByteLong((byte) 2, routeEntryPacket.uins[routeEntryPacket.uins.length - 1], this);
                            break;
                        }
                        resync();
                        break;
                    }
                }
                break;
            }
            case 116: {
                switch (packet.replyCode) {
                    case 0: {
                        final ProfilePacket profilePacket = (ProfilePacket) packet;
                        applyBytes(profilePacket.uins, profilePacket.data, true);
                        break;
                    }
                }
                break;
            }
            case 107: {
                switch (packet.replyCode) {
                    case 0: {
                        final GroupPacket groupPacket = (GroupPacket) packet;
                        switch (groupPacket.type) {
                            case 0: {
                                applyNames(groupPacket.uins, groupPacket.aliases);
                                // A done value of 1 ends name sync and sets flagC, which stops
                                // tick repeating sendSyncC.
                                if (groupPacket.done == 1) {
                                    AppCore.account.onNameSyncDone();
                                    startSyncC();
                                }
                                break;
                            }
                        }
                        break;
                    }
                }
                break;
            }
            case 90: {
                switch (packet.replyCode) {
                    case 0: {
                        final AckPacket ackPacket = (AckPacket) packet;
                        switch (ackPacket.infoType) {
                            case 1: {
                                // Only while retrying (flagF false) is the ack matched by
                                // timestamp against remoteItems, first match only. Once retryQueue
                                // has drained, flagF is set so tick stops retrying.
                                if (!flagF) {
                                    if (remoteItems != null) {
                                        for (int i = 0; i < remoteItems.size(); ++i) {
                                            final ChatThread chatThread = (ChatThread) remoteItems.elementAt(i);
                                            if (ackPacket.uin == chatThread.getTimestamp()) {
                                                chatThread.setNickname(ackPacket.nickname);
                                                chatThread.setPriority(ackPacket.face);
                                                break;
                                            }
                                        }
                                    }
                                    AppCore.statusView.onShow();
                                    if (retryQueue.size() == 0) {
                                        resumeRetry();
                                        break;
                                    }
                                    break;
                                }
                                break;
                            }
                            case 2: {
                                // Type 2 updates or builds a thread from the ack; the result is
                                // not stored here.
                                getOrCreateItem(ackPacket.uin, ackPacket.nickname, ackPacket.face);
                                break;
                            }
                            case 3:
                                break;
                        }
                        break;
                    }
                }
                break;
            }
            case 111: {
                switch (packet.replyCode) {
                    case 0: {
                        final ContactsPacket contactsPacket = (ContactsPacket) packet;
                        // remoteItems is replaced, not merged; startSyncE stops tick repeating
                        // sendSyncE.
                        remoteItems = ChatController.parseContacts(contactsPacket.uins, contactsPacket.infos, contactsPacket.names);
                        AppCore.statusView.onShow();
                        startSyncE();
                        if (contactsPacket.uins != null) {
                            // entries without a name are queried again later
                            for (int j = 0; j < contactsPacket.uins.length; ++j) {
                                if (contactsPacket.names == null || contactsPacket.names[j] == null || contactsPacket.names[j].length() == 0) {
                                    retryQueue.addElement(new ChatThread(contactsPacket.uins[j], (short) 3));
                                }
                            }
                        }
                        // A non-empty queue clears flagF, so tick starts sending. New entries are
                        // appended behind any left from earlier replies.
                        if (retryQueue.size() > 0) {
                            pauseRetry();
                            break;
                        }
                        break;
                    }
                }
                break;
            }
            case 114: {
                switch (packet.replyCode) {
                    case 0: {
                        final PresencePacket presencePacket = (PresencePacket) packet;
                        // Same rule as command 105: a non-negative seq not above stateShort is a
                        // repeat and is dropped. A negative seq marks the last page, which ends
                        // presence sync and sets flagD.
                        if (presencePacket.seq >= 0 && presencePacket.seq <= stateShort) {
                            return;
                        }
                        stateShort = presencePacket.seq;
                        applyBytes(presencePacket.uins, presencePacket.data, false);
                        if (presencePacket.seq > -1) {
                            break;
                        }
                        AppCore.account.onPresenceSyncDone();
                        startSyncD();
                        break;
                    }
                }
                break;
            }
        }
    }

    public final void onCode(final short n) {
    }

    /**
     * Clearing flagF lets tick drain retryQueue.
     */
    private void pauseRetry() {
        flagF = false;
    }

    /**
     * Setting flagF stops the retry sends in tick.
     */
    private void resumeRetry() {
        flagF = true;
    }
}
