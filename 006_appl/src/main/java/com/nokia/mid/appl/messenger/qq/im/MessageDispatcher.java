package com.nokia.mid.appl.messenger.qq.im;

import com.nokia.mid.appl.kqq4.qq.comm.PacketListener;
import com.nokia.mid.appl.kqq4.qq.comm.struct.AckPacket;
import com.nokia.mid.appl.kqq4.qq.comm.struct.DetailPacket;
import com.nokia.mid.appl.kqq4.qq.comm.struct.GroupMessagePacket;
import com.nokia.mid.appl.kqq4.qq.comm.struct.Packet;
import com.nokia.mid.appl.kqq4.qq.comm.struct.RelayPacket;
import com.nokia.mid.appl.kqq4.qq.comm.struct.ResponsePacket;
import com.nokia.mid.appl.kqq4.qq.config.Settings;
import com.nokia.mid.appl.kqq4.qq.util.ByteUtil;
import com.nokia.mid.appl.kqq4.qq.im.util.VectorUtil;

import java.util.Date;
import java.util.Vector;

/**
 * Receives and handles incoming message events.
 */
final class MessageDispatcher implements PacketListener {

    /**
     * Items with recent activity, most recent first; at most 20.
     */
    private Vector recentItems = new Vector();

    /**
     * Sequence number of the last handled notice, to skip repeats.
     */
    private int lastStatus = -1;

    /**
     * Set by notice code 43; while null or empty, notifyIfNeeded sends nothing.
     */
    private String pendingKey = null;

    /**
     * Group messages waiting for their sender's cache entry, newest first; at most 50.
     */
    private Vector messageBuffer = new Vector(51);

    /**
     * Sends a text message to a uin given as a string.
     *
     * @param uin the receiver's uin.
     * @param message the text.
     */
    protected static void handleTextMessage(String uin, String message) {
        long id = 0L;
        String stripped = "";
        try {
            id = Long.parseLong(uin);
            stripped = ByteUtil.decode(message);
        } catch (NumberFormatException NFEx) {
            NFEx.printStackTrace();
        }
        AppCore.sender.sendPayload(id, stripped, null);
    }

    /**
     * Sends a message to a direct chat and adds it to the thread.
     *
     * @param session the thread the message was submitted to.
     * @param message the actual text message.
     */
    protected final void sendTextMessage(ChatThread session, String message) {
        // The message is recorded locally right after the send is issued, without waiting for any
        // reply. Type 0 is used for direct threads, 2 for group sessions.
        AppCore.sender.sendPayload(session.getTimestamp(), message, this);
        ChatMessage cm = new ChatMessage(0, AppCore.account.getUin(), session.getTimestamp(), message);
        applyAndNotify(session, cm);
    }

    /**
     * Adds an outgoing message to a thread and refreshes the view.
     *
     * @param session the thread.
     * @param message the message to store in its history.
     */
    private static void applyAndNotify(ChatThread session, ChatMessage message) {
        // The target name must be set before the message is stored in the history.
        message.setTargetName(session.describe());
        session.addMessage(message);
        MessageStore.clearFlagged((QueueItem) session);
        AppCore.statusView.refresh();
    }

    /**
     * Posts a text message to a group chat.
     *
     * @param session the session the message was submitted to.
     * @param message the actual text message.
     */
    public final void sendGroupText(ChatSession session, String message) {
        AppCore.sender.sendStringWithHeader(session.getTimestamp(), message, this);
        ChatMessage cm = new ChatMessage(2, AppCore.account.getUin(), session.getTimestamp(), message);
        appendToChat(session, cm);
    }

    /**
     * Adds an outgoing message to a group session and refreshes.
     *
     * @param cgroup the group session.
     * @param msg the message to store in its history.
     */
    private static void appendToChat(ChatSession cgroup, ChatMessage msg) {
        cgroup.addMessage(msg);
        MessageStore.clearFlagged(cgroup);
        AppCore.callback.onRefresh();
    }

    /**
     * Adds an incoming message to the sender's thread, creating the thread if needed.
     * Messages from uins in the account's blocked list are dropped.
     */
    private void receiveMessage(long id, ChatMessage message) {
        // Blocked senders are dropped before any thread is looked up or created.
        int index = VectorUtil.indexOf(AppCore.account.getBlockedList(), new ChatThread(id));
        if (index >= 0) {
            return;
        }
        ChatThread thread = MessageStore.findItem(id);
        // Received messages get the local clock time, unlike group messages, which use the packet
        // time.
        message.setCreatedTime(new Date().getTime());
        // A thread not in MessageStore is taken from the outbox or created with level 2 and
        // subscribed; either way it is marked for retry.
        if (thread == null) {
            index = VectorUtil.indexOf(AppCore.outbox.getActiveList(), new ChatThread(id));
            if (index >= 0) {
                thread = (ChatThread) AppCore.outbox.getActiveList().elementAt(index);
            } else {
                thread = new ChatThread(id, (short) 2);
                AppCore.outbox.subscribeItem(thread);
            }
            AppCore.outbox.markRetry(thread);
        }
        if (thread.getLevel2() != 10) {
            AppCore.outbox.setState(id, (short) 10);
        }
        thread.addMessage(message);
        MessageStore.clearFlagged((QueueItem) thread);

        // When the status view does not show the message itself, the thread moves to the top of
        // the recent items and counts an unread message.
        if (!AppCore.statusView.handleResult(thread, message)) {
            moveToFront(thread);
            thread.setActive(true);
        }
        // Type 4 messages, those built from command 101, never trigger a notice.
        if (message.getMsgType() != 4) {
            notifyIfNeeded(thread);
        }
    }

    /**
     * Delivers a group message at once if its sender is cached, else buffers it.
     * When the buffer is full the oldest message is delivered with its sender's uin as name.
     *
     * @param e the group message
     */
    private void cacheIncoming(GroupMessagePacket e) {
        if (e == null) {
            return;
        }
        // A sender already in the cache is delivered at once and bypasses the buffer.
        CacheEntry cache = ChatSession.findInCache(e.senderUin);
        if (cache != null) {
            processIncoming(e, cache.text);
            return;
        }
        synchronized (messageBuffer) {
            // Full buffer: the oldest message, at the end, is delivered under its sender's uin
            // before the new one goes in front, so the size never exceeds 50.
            if (messageBuffer.size() == 50) {
                GroupMessagePacket se = (GroupMessagePacket) messageBuffer.lastElement();
                messageBuffer.removeElement(se);
                processIncoming(se, String.valueOf(se.senderUin));
            }
            messageBuffer.insertElementAt(e, 0);
        }
    }

    /**
     * Adds a group message to its session.
     *
     * @param e the group message
     * @param node the sender's display name
     */
    private void processIncoming(GroupMessagePacket e, String node) {
        ChatSession groupEntry = ContactListManager.findGroupByToken(e.groupId);
        // Messages for a group not found by token are dropped.
        if (groupEntry == null) {
            return;
        }
        ChatMessage msg = null;
        if (e.marked == 0) {
            msg = new ChatMessage(2, e.senderUin, groupEntry.getTimestamp(), e.text);
        }
        if (e.marked == 1) {
            msg = new ChatMessage(2, e.senderUin, groupEntry.getTimestamp(), 3, e.text);
        }
        // The packet time is in seconds
        msg.setCreatedTime(e.sendTime * 1000L);
        msg.setExtraText(node);
        groupEntry.addMessage(msg);
        MessageStore.clearFlagged(groupEntry);
        // If the callback does not take the message, the session moves to the top and counts an
        // unread message.
        if (!AppCore.callback.onItemMessage(groupEntry, msg)) {
            moveToFront(groupEntry);
            groupEntry.setActive(true);
        }
    }

    /**
     * Delivers buffered group messages whose senders are now cached, then collects
     * the ids still to be looked up.
     *
     * @return the group id of the oldest buffered message followed by the senders of
     *         the buffered messages in that group, or null if nothing is buffered.
     */
    final long[] collectPendingIds() {
        // Buffered messages are delivered while the buffer lock is held, so cacheIncoming waits
        // until this pass ends.
        synchronized (messageBuffer) {
            // Walking from the end keeps removals from shifting entries not yet visited.
            for (int i = messageBuffer.size() - 1; i > -1; i--) {
                GroupMessagePacket pe = (GroupMessagePacket) messageBuffer.elementAt(i);
                CacheEntry entry = ChatSession.findInCache(pe.senderUin);
                if (entry != null) {
                    messageBuffer.removeElementAt(i);
                    processIncoming(pe, entry.text);
                }
            }
            int size = messageBuffer.size();
            if (size == 0) {
                return null;
            }
            GroupMessagePacket last = (GroupMessagePacket) messageBuffer.lastElement();
            // One slot for the group id plus up to 50 senders, which the buffer limit of 50
            // guarantees is enough.
            long[] keys = new long[51];
            int index = 0;
            long groupId = last.groupId;
            long senderUin = last.senderUin;
            keys[index++] = groupId;
            keys[index++] = senderUin;
            // Senders are not deduplicated. Worked example: buffer [c(g1,u3), b(g2,u2), a(g1,u1)]
            // gives {g1, u1, u3}.
            for (int i = messageBuffer.size() - 2; i > -1; i--) {
                GroupMessagePacket e = (GroupMessagePacket) messageBuffer.elementAt(i);
                if (e.groupId == groupId) {
                    keys[index++] = e.senderUin;
                }
            }
            // Copy the used part of the array
            long[][] largestKeys = new long[1][index];
            System.arraycopy(keys, 0, largestKeys[0], 0, index);
            return largestKeys[0];
        }
    }

    /**
     * Adds a system message to the item for a uin, or to the fallback item.
     *
     * @param msgType the status of the system message.
     * @param uin id.
     * @param payload the message text.
     */
    private void addSystemMessage(int msgType, long uin, String payload) {
        if (payload == null || payload.length() == 0) {
            payload = "";
        }
        // A uin without its own system item falls back to MessageStore.timer.
        ChatGroup session = AppCore.outbox.findSlot(uin);
        // Type 1 marks a system message; the uin is the sender and the account's own uin the
        // receiver.
        ChatMessage scm = new ChatMessage(1, uin, AppCore.account.getUin(), payload);
        scm.setCreatedTime(new Date().getTime());
        scm.setStatus(msgType);
        if (session == null) {
            session = MessageStore.timer;
        }
        scm.setExtraText(session.describe());
        session.addMessage(scm);
        if (!AppCore.statusView.onKey(msgType)) {
            session.setActive(true);
            moveToFront(session);
        }
    }

    /**
     * Adds a message to an existing thread; does nothing if there is no thread for the uin.
     */
    private void receiveUpdate(long uin, ChatMessage message) {
        // Unlike receiveMessage, there is no blocked-list check and no thread is created.
        ChatThread session = MessageStore.findItem(uin);
        if (session == null) {
            return;
        }
        message.setCreatedTime(new Date().getTime());
        message.setExtraText(session.describe());
        if (session.getLevel2() != 10) {
            AppCore.outbox.setState(uin, (short) 10);
        }
        session.addMessage(message);
        MessageStore.clearFlagged((QueueItem) session);

        if (!AppCore.statusView.handleResult(session, message)) {
            moveToFront(session);
            session.setActive(true);
        }
        if (message.getMsgType() != 4) {
            notifyIfNeeded(session);
        }
    }

    /**
     * Returns the most recent item.
     *
     * @return the head item, or null if there is none.
     */
    public final QueueItem getFirstItem() {
        QueueItem head = null;
        if (recentItems.size() != 0) {
            head = (QueueItem) recentItems.elementAt(0);
        }
        return head;
    }

    /**
     * Removes an item from the recent items.
     *
     * @param existing the item to remove.
     */
    public final void removeItem(QueueItem existing) {
        int index = indexOfItem(existing);
        if (index >= 0) {
            recentItems.removeElementAt(index);
        }
    }

    protected final void setPendingKey(String key) {
        this.pendingKey = key;
    }

    /**
     * Sends a notice for the thread when a key is set and the account status is 30.
     *
     * @param session message thread.
     */
    private void notifyIfNeeded(ChatThread session) {
        // Notices are sent only with a non-empty key and account status 30.
        if (pendingKey == null || pendingKey.length() <= 0 || AppCore.account.getStatus() != 30) {
            return;
        }
        notifyUpdate(session);
    }

    /**
     * Sends a notice with the pending key for the thread.
     *
     * @param session the thread.
     */
    public void notifyUpdate(ChatThread session) {
        AppCore.sender.sendFile(session.getTimestamp(), (byte) 2, pendingKey, null, this);
    }

    /**
     * Moves the item to the top of the recent items, dropping the last one beyond 20.
     *
     * @param item the item to move.
     */
    public void moveToFront(QueueItem item) {
        int index = indexOfItem(item);
        // Already first: no reordering and nothing dropped.
        if (index == 0) {
            return;
        }
        if (index > 0) {
            recentItems.removeElementAt(index);
        }
        // Only reached at 20 items when the item was not already present; the last one is dropped
        // to keep at most 20.
        if (recentItems.size() >= 20) {
            recentItems.removeElementAt(19);
        }
        recentItems.insertElementAt(item, 0);
    }

    /**
     * Returns the index of an item in the recent items.
     *
     * @param item the item to look up.
     * @return the index, -1 if it is not there or null.
     */
    private int indexOfItem(QueueItem item) {
        if (item == null) {
            return -1;
        }
        for (int i = 0; i < recentItems.size(); i++) {
            // Matching uses the item's own equals, not identity.
            if (item.equals(recentItems.elementAt(i))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Applies an acknowledgement code to the uin's outbox item.
     *
     * @param uin the buddy identifier.
     * @param notificationCode the code.
     */
    private static void handleAck(long uin, short notificationCode) {
        // Acks for invalid uins are ignored; only code 10 refreshes the thread in the status view.
        if (AppCore.isValidUin(uin)) {
            ChatThread session = AppCore.outbox.setState(uin, notificationCode);
            if (session != null) {
                if (notificationCode == 10) {
                    AppCore.statusView.showContactInfo(session);
                }
            }
        }
    }

    /**
     * Sets the group id of the uin's outbox item to 1 and updates the view.
     *
     * @param header0 the uin.
     * @param header1 the code (not used).
     */
    private static void handleRead(long header0, short header1) {
        ChatThread thread = null;
        if (AppCore.isValidUin(header0) && (thread = AppCore.outbox.getItem(header0)) != null) {
            // Any read notice for a known valid uin sets the group id to 1; the code is not
            // consulted.
            thread.setGroupId(1L);
            AppCore.statusView.notifyOk();
        }
    }

    /**
     * Maps a notice code to a system message.
     *
     * @param messageCode the notice code.
     * @param dataNode the uin.
     * @param text contents of the event.
     */
    private void dispatchByCode(short messageCode, long dataNode, String text) {
        // Notice codes map to system message types: 1→7, 2→6, 3→0, 4→1, 5→8, 6/9/10→9, 18→11,
        // 513→10; 96 is handled as a read notice and other codes are ignored.
        switch (messageCode) {
            default:
                return;
            case 18:
                addSystemMessage(11, dataNode, text);
                return;
            case 96:
                handleRead(dataNode, (short) 1);
                return;
            case 1:
                addSystemMessage(7, dataNode, text);
                return;
            case 2:
                addSystemMessage(6, dataNode, text);
                return;
            case 3:
                // Code 3 also requests the item for the uin before adding the message.
                AppCore.outbox.requestItem(dataNode);
                addSystemMessage(0, dataNode, text);
                return;
            case 4:
                addSystemMessage(1, dataNode, text);
                return;
            case 5:
                addSystemMessage(8, dataNode, text);
                return;
            case 6:
            case 9:
            case 10:
                addSystemMessage(9, dataNode, text);
                return;
            case 513:
                // Skipped when the setting keyed by the text is on; false is the default.
                if (Settings.getFlag(text, false)) {
                    return;
                }
                addSystemMessage(10, dataNode, text);
                return;
        }
    }

    /**
     * Routes incoming event.
     *
     * @param pkt_ the incoming packet.
     */
    public final void onPacket(Packet pkt_) {
        // Error replies go to the alert handler
        if (pkt_.replyCode == 1) {
            Alerts.showError(pkt_.command, pkt_.errorText);
            return;
        }
        switch (pkt_.command) {
            case 86: {
                // Skip a notice with the same sequence number as the last one
                if (pkt_.sequence == lastStatus) {
                    return;
                }
                // lastStatus is shared with command 88 and holds only the last sequence, so only
                // an immediate repeat is skipped, across both commands.
                lastStatus = pkt_.sequence;
                DetailPacket info = (DetailPacket) pkt_;
                switch (info.messageType) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6: {
                        dispatchByCode(info.messageType, info.senderUin, info.text);
                        return;
                    }
                    case 7:
                    case 8: {
                        return;
                    }
                    case 9: {
                        // With an invalid uin, codes 9 and 10 become a type 9 system message
                        // instead of a chat message.
                        if (!AppCore.isValidUin(info.senderUin)) {
                            dispatchByCode(info.messageType, info.senderUin, info.text);
                            return;
                        }
                        ChatMessage message = null;
                        int invType = info.filterResult;
                        // Format 1 passes the extra value 3 to ChatMessage; format 0 builds a
                        // plain message.
                        if (invType == 1) {
                            message = new ChatMessage(0, info.senderUin, AppCore.account.getUin(), 3, info.text);
                        } else if (invType == 0) {
                            message = new ChatMessage(0, info.senderUin, AppCore.account.getUin(), info.text);
                        }
                        // Code 9 may create a new thread; code 10 below only reaches an existing
                        // one.
                        receiveMessage(info.senderUin, message);
                        return;
                    }
                    case 10: {
                        if (!AppCore.isValidUin(info.senderUin)) {
                            dispatchByCode(info.messageType, info.senderUin, info.text);
                            return;
                        }
                        ChatMessage message = null;
                        int invType = info.filterResult;
                        if (invType == 1) {
                            message = new ChatMessage(0, info.senderUin, AppCore.account.getUin(), 3, info.text);
                        } else if (invType == 0) {
                            message = new ChatMessage(0, info.senderUin, AppCore.account.getUin(), info.text);
                        }
                        receiveUpdate(info.senderUin, message);
                        return;
                    }
                    case 11:
                    case 12:
                    case 13:
                    case 14: {
                        return;
                    }
                    case 18: {
                        dispatchByCode(info.messageType, info.senderUin, info.text);
                        return;
                    }
                    case 32:
                    case 33:
                    case 34:
                    case 35:
                    case 36:
                    case 37:
                    case 38:
                    case 39:
                    case 40:
                    case 41:
                    case 42: {
                        return;
                    }
                    case 43: {
                        // A group message: delivered once its sender's name is known.
                        cacheIncoming(info.groupMessage);
                        return;
                    }
                    case 96: {
                        dispatchByCode(info.messageType, info.senderUin, info.text);
                        return;
                    }
                    case 513: {
                        dispatchByCode(info.messageType, info.senderUin, info.text);
                        return;
                    }
                    default: {
                        return;
                    }
                }
            }
            case 88: {
                if (pkt_.sequence == lastStatus) {
                    return;
                }
                lastStatus = pkt_.sequence;
                AckPacket ps = (AckPacket) pkt_;
                handleAck(ps.uin, ps.code);
                return;
            }
            case 101: {
                ResponsePacket rpe = (ResponsePacket) pkt_;
                // Command 101 replies use type 4, so receiveMessage adds them without sending a
                // notice; there is no sequence check here.
                ChatMessage msg = new ChatMessage(4, rpe.fromUin, AppCore.account.getUin(), rpe.text);
                receiveMessage(rpe.fromUin, msg);
                return;
            }
            case 119: {
                RelayPacket epkt = (RelayPacket) pkt_;
                forwardToNetwork(epkt.type, epkt.subType, epkt.name, epkt.data);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Passes the packet contents to the UI handler.
     */
    private static void forwardToNetwork(byte pack, byte type, String username, byte[] slab) {
        AppCore.uiHandler.onPacket(pack, type, username, slab);
    }

    /**
     * {@inheritDoc}
     */
    public final void onCode(short tag) {
    }

    /**
     * Sends a command.
     *
     * @param pid the command type.
     * @param responseChecksum the command text.
     */
    public final void sendEvent(byte pid, String responseChecksum) {
        AppCore.sender.sendTypedText(pid, responseChecksum, this);
    }

    /**
     * Clears the recent items, the pending key and the buffered messages.
     */
    public final void clearAll() {
        recentItems.removeAllElements();
        // Drops buffered group messages without delivering them.
        pendingKey = null;
        messageBuffer.removeAllElements();
    }

}
