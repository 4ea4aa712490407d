/*
 * Drives the group-related requests and handles their command 109 replies, all through one
 * PacketListener. onTick runs three independent retry timers, each active only while its flag is
 * false. The friendFlag timer sweeps every visible session through queryNextGroup and ends with
 * syncGroups. The memberFlag timer fetches the selected group's members in batches. The
 * refreshFlag timer resolves pending ids through queryGroupInfo. Opening a group follows a fixed
 * chain: onGroupSelected sends a request, and the sub 4 reply stores the group's info and arms
 * memberFlag. The sub 12 replies then fill currentMembers until every member is present.
 * finishMembers sends a query whose sub 11 reply builds the sorted member list through
 * buildMemberList.
 */
package com.nokia.mid.appl.messenger.qq.im;

import com.nokia.mid.appl.kqq4.qq.comm.PacketListener;
import com.nokia.mid.appl.kqq4.qq.comm.struct.Packet;
import com.nokia.mid.appl.kqq4.qq.comm.struct.SubPacket;
import com.nokia.mid.appl.kqq4.qq.comm.struct.SubPacketA;
import com.nokia.mid.appl.kqq4.qq.comm.struct.SubPacketB;
import com.nokia.mid.appl.kqq4.qq.comm.struct.SubPacketC;
import com.nokia.mid.appl.kqq4.qq.im.util.VectorUtil;

import java.util.Vector;

 //<editor-fold defaultstate="" desc="class ContactListManager">
final class ContactListManager implements PacketListener
{
 //<editor-fold defaultstate="" desc="member fields">
    private boolean friendFlag = true;
    /**
     * Counts ticks during a group sweep. Once it reaches 10, onTick calls queryNextGroup again.
     */
    private int poolIndex = 0;
    /**
     * currentGroup and currentMembers are both non-null only while a member fetch started by
     * onGroupSelected is in progress. buildMemberList and clearCurrent set both back to null.
     */
    private ChatSession currentGroup = null;
    private Vector currentMembers = null;

    /**
     * A countdown that onTick decrements while memberFlag is false. When it reaches 0 or less,
     * queryMembers runs and the countdown restarts at 10.
     */
    private int queryRetry = 0;
    private boolean memberFlag = true;

    /**
     * The same countdown pattern for queryGroupInfo, with a period of 5 ticks, active while
     * refreshFlag is false.
     */
    private int refreshRetry = 0;
    private boolean refreshFlag = true;
    /**
     * Set by openGroup and consumed by the next sub 4 reply that arrives while no member fetch is
     * active.
     */
    private ChatSession pendingGroup = null;
    /** Index in the session list where queryNextGroup resumes the sweep. */
    private int sweepIndex = 0;
 //</editor-fold>

 //<editor-fold defaultstate="" desc="queryNextGroup()">
    private void queryNextGroup()
     {
        ChatSession next = null;

        // This takes the next session, from sweepIndex on, that is not hidden.
        Vector sessions = AppCore.account.getSessions();
        // sweepIndex moves past the chosen session before any reply arrives. A timed retry after a
        // lost reply therefore moves on to the following session instead of resending.
        for (int i=sweepIndex; i < sessions.size(); i++)
         { 
            if (!Account.isHidden((ChatSession)sessions.elementAt(i)))
             {
                next = (ChatSession)sessions.elementAt(i);
                sweepIndex = i + 1;
                break;
             } 
         }  
        // No group left to query: sync the group states and stop.
        if (next == null) 
         {
            // The sweep is finished: all collected session states are saved and sent, and
            // friendFlag is set so onTick stops calling this method.
            this.syncGroups();
            this.markFriendsClean();
            return;
         }

        // The reply comes back as sub 4 and reaches the last branch of onPacket's case 4, which
        // calls this method again for the next session.
        AppCore.sender.sendCounted(next.getTimestamp(), this);
     }
 //</editor-fold>

 //<editor-fold defaultstate="" desc="queryGroupInfo()">
    private void queryGroupInfo()
     {
        long sessions[] = AppCore.itemStore.collectPendingIds();
        // The first element is a session token and the rest are user ids, so at least one user is
        // needed.
        if ((sessions == null) || (sessions.length < 2)) return;

        ChatSession session = findGroupByToken(sessions[0]);
        if (session == null) return;

        // Example: [T, u1, u2] looks up the session whose getSessionId is T, then requests the
        // members [u1, u2].
        long users[] = new long[sessions.length-1];
        System.arraycopy(sessions, 1, users, 0, users.length);
        this.sendGroupMembers(session.getTimestamp(), users);
     }
 //</editor-fold>

 //<editor-fold defaultstate="" desc="queryMembers()">
    private void queryMembers()
     {
        if ((currentMembers == null) || (currentGroup == null)) return;

	    long members[] = currentGroup.getMemberIds();
        // Equal sizes mean every member id already has an entry. Fetching stops, and the final
        // detail query is sent.
        if (currentMembers.size() == members.length) 
         {
            this.markMembersClean();
            this.finishMembers();
            return;
         } 
        // missing can only be negative if currentMembers holds more entries than the group lists.
        // In that case nothing is sent.
        int missing = members.length - currentMembers.size();
        if (missing < 0) return;
        // at most 20 members per request
	    long users[] = new long[Math.min(missing, 20)];

        // Example: 50 member ids and 12 stored entries give missing = 38, so up to 20 ids without
        // an entry are collected in list order.
        int count = 0;
        for (int i=0; i<members.length; i++)
         {
            long uin = members[i];
            CacheEntry e = new CacheEntry(uin);
            if (!currentMembers.contains(e))
             {
                users[count++] = uin;
                if (count == users.length) break;
             } 
         } 

        // A request goes out only when every slot of users was filled.
        if (count == users.length)
            this.sendGroupMembers(currentGroup.getTimestamp(), users);
     }
 //</editor-fold>

 //<editor-fold defaultstate="" desc="finishMembers()">
    private void finishMembers()
     {
        if ((currentGroup == null) || (currentMembers == null)) return;
        // The sub 11 reply to this query is what triggers buildMemberList.
        this.sendGroupDetail(currentGroup);
     }
 //</editor-fold>

 //<editor-fold defaultstate="" desc="openGroup()">
    protected final void openGroup(long uin)
     {
        if (AppCore.isValidUin(uin))
         {
            // The group is only a shell holding the uin; the sub 4 reply fills in its details and
            // passes it to onItemSelected.
            pendingGroup = new ChatSession(uin);
            AppCore.sender.sendCounted(uin, this);
         }
     }
 //</editor-fold>

 //<editor-fold defaultstate="" desc="clearCurrent()">
    protected final void clearCurrent()
     {
		// With both null, queryMembers and finishMembers return at once, and later sub 11, 4 and
		// 12 replies no longer take the current-group path.
		currentGroup = null;
        currentMembers = null;
     }
 //</editor-fold>

 //<editor-fold defaultstate="" desc="sendGroupDetail()">
    private void sendGroupDetail(ChatSession session)
     {
        AppCore.sender.sendQuery(session.getTimestamp(), this);
     }
 //</editor-fold>

 //<editor-fold defaultstate="" desc="sendGroupMembers()">
    private void sendGroupMembers(long uin, long[] users)
     {
        AppCore.sender.sendLongList(uin, users, this);
     }
 //</editor-fold>

 //<editor-fold defaultstate="" desc="addGroup()">
    public final void addGroup(long uin)
     {
        if (!AppCore.isValidUin(uin)) return;
        // A uin that is already present is ignored, so each session id appears in the list at most
        // once.
        if (findGroupById(uin) != null) return;
        AppCore.account.getSessions().addElement(new ChatSession(uin));
     }
 //</editor-fold>

 //<editor-fold defaultstate="" desc="findGroupById()">
    public final static ChatSession findGroupById(long uin)
     {
        ChatSession target = null;
        if (AppCore.isValidUin(uin) == true)
         {
            Vector sessions = AppCore.account.getSessions();

            for (int i=0; i < sessions.size(); i++)
             { 
                ChatSession chatSession = (ChatSession)sessions.elementAt(i); 
                // Matches on getTimestamp; findGroupByToken below does the same linear scan on
                // getSessionId instead. Both return the first match, or null for an invalid id.
                if (chatSession.getTimestamp() == uin) 
                 { 
                    target = chatSession;
                    break;
                 }
             }
         }
        return target;
     }
 //</editor-fold>

 //<editor-fold defaultstate="" desc="findGroupByToken()">
    public final static ChatSession findGroupByToken(long token)
     {
        ChatSession target = null;
        if (AppCore.isValidUin(token) == true)
         {
            Vector sessions = AppCore.account.getSessions(); 
            for (int i=0; i < sessions.size(); i++)
             { 
                ChatSession chatSession = (ChatSession)sessions.elementAt(i);
                if (chatSession.getSessionId() == token) 
                 { 
                    target = chatSession;
                    break;
                 }
             }
         }
        return target;
     }
 //</editor-fold>

 //<editor-fold defaultstate="" desc="applyGroupUpdate()">
    private void applyGroupUpdate(SubPacketA packet)
     {
        // Only groups already in the account's session list are updated; replies for unknown ids
        // are dropped.
        ChatSession target = findGroupById(packet.groupId);
        if (target == null) return;
        target.setName(packet.name);
        target.setType((byte) packet.groupType);
        target.setPreview(packet.notice);
        target.setType((byte) packet.category);
        target.setTitle(packet.intro);
        // The group's messages name it by this id (findGroupByToken).
        target.setSessionId(packet.externalId);

        AppCore.account.updateSession(target);
     }
 //</editor-fold>

 //<editor-fold defaultstate="" desc="clearGroupFlags()">
    protected final static void clearGroupFlags()
     {
        Vector sessions = AppCore.account.getSessions(); 
        if (sessions == null || sessions.size() <= 0) return;

        for (int i=0; i < sessions.size(); i++)
         {
            ChatSession chatSession = (ChatSession)sessions.elementAt(i); 
            // Every session's state becomes 0. collectStates reads these states, and syncGroups
            // sends them.
            chatSession.changeState((byte) 0);
         }
     }
 //</editor-fold>

 //<editor-fold defaultstate="" desc="setGroupFlags()">
    protected final static void setGroupFlags()
     {
        Vector sessions = AppCore.account.getSessions(); 
        if (sessions == null || sessions.size() <= 0) return;

        for (int i=0; i < sessions.size(); i++)
         {
            ChatSession chatSession = (ChatSession)sessions.elementAt(i); 
            // Every session's state becomes 1, the counterpart of clearGroupFlags.
            chatSession.changeState((byte) 1);
         }
     }
 //</editor-fold>

 //<editor-fold defaultstate="" desc="syncGroups()">
    protected final void syncGroups()
     { 
        byte[] states = collectStates();
        long[] sessions = collectTokens();

        // Both arrays come from the same session vector in the same order. The length check
        // catches a list that changed between the two collects.
        if ((states == null) || (sessions == null)) return;
        if (states.length != sessions.length) return;

		// The states are saved against the getTimestamp ids, but sent paired with the getSessionId
		// tokens.
		AppCore.account.saveStates(ContactListManager.collectIds(), states);
        AppCore.sender.sendShortBytesLongs((short) states.length, states, sessions, this);
     }
 //</editor-fold>

 //<editor-fold defaultstate="" desc="collectTokens()">
    private static long[] collectTokens()
     {
        Vector sessions = AppCore.account.getSessions(); 
        if (sessions == null || sessions.size() <= 0) return null;

        long sessionIds[] = new long[sessions.size()];
        for (int i=0; i < sessions.size(); i++)
         {
            ChatSession chatSession = (ChatSession)sessions.elementAt(i); 
            sessionIds[i] = chatSession.getSessionId();
         }
        return sessionIds;
     }
 //</editor-fold>

 //<editor-fold defaultstate="" desc="collectIds()">
    public static long[] collectIds()
     {
        Vector sessions = AppCore.account.getSessions(); 
        if (sessions == null || sessions.size() <= 0) return null;

        long timestamps[] = new long[sessions.size()];
        for (int i=0; i < sessions.size(); i++)
         {
            ChatSession chatSession = (ChatSession)sessions.elementAt(i); 
            timestamps[i] = chatSession.getTimestamp();
         } 
        return timestamps;
     }
 //</editor-fold>

 //<editor-fold defaultstate="" desc="collectStates()">
    public static byte[] collectStates()
     {
        Vector sessions = AppCore.account.getSessions(); 
        boolean _offline = true;
        boolean _online = true;

        if (sessions == null || sessions.size() <= 0) return null;

        byte states[] = new byte[sessions.size()];
        for (int i=0; i < sessions.size(); i++)
         {
            ChatSession chatSession = (ChatSession)sessions.elementAt(i);  
            states[i] = chatSession.getState();
            // If every state is 0, setFlag(true) runs; if every state is 1, setFlag(false) runs.
            // Example: [0, 0] sets true, while a mixed [1, 0] leaves the flag unchanged.
            if (_offline && states[i] == 1) 
                 { _offline = false; }
            if (_online && states[i] == 0)   
                { _online = false; }
         }

        if (_offline) { AppCore.account.setFlag(true);  }
        if (_online)  { AppCore.account.setFlag(false); }
        return states;
     }
 //</editor-fold>

 //<editor-fold defaultstate="" desc="storeMembers()">
    private void storeMembers(long[] users, String[] names, short[] types)
     {
        // Does nothing for empty or mismatched parallel arrays.
        if (currentGroup == null || users == null || names == null || types == null)
            return;
        if (users.length == 0 || users.length != names.length || users.length != types.length)
            return;
        for (int i=0; i < users.length; i++)
         {
            CacheEntry entry = new CacheEntry(users[i]);
            // A member received twice has its old entry removed before the new one is appended.
            // The list stays at one entry per member, which queryMembers' size comparison relies
            // on.
            int index = currentMembers.indexOf(entry);
            if (index >= 0)
                currentMembers.removeElementAt(index);
            entry.kind = types[i];
            entry.text = (names[i] == null ? "" : names[i]);
            currentMembers.addElement(entry);
         }
     }
 //</editor-fold>

 //<editor-fold defaultstate="" desc="storeGroupNames()">
    private static void storeGroupNames(long[] users, String[] names, short[] types)
     {
        if (users == null || names == null || types == null) return;
        if (users.length == 0 || users.length != names.length || users.length != types.length) return;

        for (int i=0; i < users.length; i++)
         {
             // Members of groups other than the current one go into ChatSession's shared cache,
             // with a null name stored as "".
             ChatSession.addToCache(users[i], types[i], (names[i] == null ? "" : names[i]));
         }
     }
 //</editor-fold>

 //<editor-fold defaultstate="" desc="buildMemberList()">
    private void buildMemberList(long[] ids)
     {
        if ((currentMembers == null) || (currentGroup == null) || (ids == null)) return;

        Vector contacts = new Vector();
        ChatThread contact = null;
        CacheEntry entry = null;

        // The list is built from the group's own member ids. The reply's ids only mark which
        // members get level 0x0A.
        long[] group_ids = currentGroup.getMemberIds();
        for (int i=0; i<group_ids.length; i++)
         {
            CacheEntry key = new CacheEntry(group_ids[i]);
            int index = currentMembers.indexOf(key);
            entry = (index < 0) ? null : (CacheEntry) currentMembers.elementAt(index);

            contact = new ChatThread(group_ids[i]);
            if (entry != null)
             {
                // Members without a cached entry keep ChatThread's defaults for status and
                // nickname.
                contact.setStatus((byte) entry.kind);
                contact.setNickname(entry.text);
             } 
            for (int j=0; j<ids.length; j++)
             {
                if (group_ids[i] == ids[j])
                 {
                    contact.setLevel2((short) 0x0A);
                    break;
                 } 
             }
            // Each contact is inserted in sorted position, using the comparator from
            // MessageStore.getComparator.
            VectorUtil.addSortedWith(contacts, contact, MessageStore.getComparator());
         }
        AppCore.callback.onListLoaded(0, contacts);
        // Clearing both ends the fetch, so repeated sub 11 or sub 12 replies for this group are
        // ignored.
        currentGroup = null;
        currentMembers = null;
     }
 //</editor-fold>

 //<editor-fold defaultstate="" desc="onTick()">
    public final void onTick()
     {
        if (!friendFlag)
         {
            // Example: after beginRefresh, poolIndex counts up to 10 over ten ticks, and the
            // eleventh tick queries. Later queries come every 10 ticks, unless a sub 4 reply
            // resets poolIndex sooner.
            if (poolIndex >= 10) { poolIndex = 0; this.queryNextGroup(); }
            poolIndex++;
         }

        if (!memberFlag)
         {
            // Starting from 0, the first tick queries at once; the countdown then waits 10 ticks
            // before the next timed query.
            if (queryRetry <= 0) { queryRetry = 10; this.queryMembers(); }
            queryRetry--;
         }

        if (!refreshFlag)
         {
            if (refreshRetry <= 0) { refreshRetry = 5; this.queryGroupInfo(); }
            refreshRetry--;
         }
     }
 //</editor-fold>

 //<editor-fold defaultstate="" desc="onGroupSelected()">
    public final void onGroupSelected(ChatSession session)
     {
        long uin = session.getTimestamp();
        // The group starts with only its uin. The sub 4 reply fills in its name, member ids and
        // other fields.
        currentGroup = new ChatSession(uin);
        currentMembers = new Vector();
        // For an invalid uin, the fetch state is still set up but no request is sent, so the
        // member timer stays idle.
        if (AppCore.isValidUin(uin))
            AppCore.sender.sendCounted(uin, this);
     }
 //</editor-fold>

 //<editor-fold defaultstate="" desc="markMembersClean()">
    private void markMembersClean()
     {
         memberFlag = true;
     }
 //</editor-fold>

 //<editor-fold defaultstate="" desc="markFriendsClean()">
    private void markFriendsClean()
     {
        friendFlag = true; 
     }
 //</editor-fold>

 //<editor-fold defaultstate="" desc="beginRefresh()">
    public final void beginRefresh()
     {
        // Restarts the group sweep from the first session, with its tick counter at zero.
        friendFlag = false;
        poolIndex = 0;
        sweepIndex = 0;
        // Clears refreshFlag and its countdown, so the next tick also runs queryGroupInfo.
        this.stopInfoRefresh();
     }
 //</editor-fold>

 //<editor-fold defaultstate="" desc="stopInfoRefresh()">
    private void stopInfoRefresh()
     {
        refreshFlag = false;
        refreshRetry = 0;
     }
 //</editor-fold>

 //<editor-fold defaultstate="" desc="markInfoClean()">
    private void markInfoClean()
     {
        refreshFlag = true;
     }
 //</editor-fold>

 //<editor-fold defaultstate="" desc="resetAll()">
    protected final void resetAll()
     {
        // Setting all three flags makes onTick do nothing until one of them is cleared again.
        this.markFriendsClean();
        this.markMembersClean();
        this.markInfoClean();
     }
 //</editor-fold>

 //<editor-fold defaultstate="" desc="onPacket()">
    public final void onPacket(Packet packet)
     {
        // kind 1: the request failed
        if (packet.replyCode == 1)
         {
             Alerts.report(packet.command, packet.errorText);
             return;
         }

        // Only command 109 with replyCode 0 is handled. Its subResult 0 dispatches by subCommand,
        // subResults 1 to 5 are reported as errors, and everything else is dropped.
        switch (packet.command)
         {
            case 109:
                switch (packet.replyCode)
                 {
                    case 0:
                        SubPacket packet2 = (SubPacket) packet;
                        switch (packet2.subResult)
                         {
                            case 0:
                                SubPacketA packet3 = null;
                                SubPacketB packet4 = null;

                                switch (packet2.subCommand)
                                 {
                                    case 11:
                                        packet4 = (SubPacketB) packet2;
                                        ChatSession group = findGroupById(packet4.groupId);
                                        if (group == null) break;
                                        // Member lists for any group other than the selected one
                                        // are ignored.
                                        if (group.equals(currentGroup))
                                         {
                                            this.buildMemberList(packet4.memberIds);
                                         } 
                                       break;

                                    case 4:
                                        packet3 = (SubPacketA) packet2;

                                        // The selected group's fetch takes precedence over a
                                        // pending openGroup, and both take precedence over the
                                        // sweep.
                                        if ((currentGroup != null) && (currentMembers != null))
                                         {
                                            ChatSession target = findGroupById(packet3.groupId);
                                            if (target == null) break;
                                            this.applyGroupUpdate(packet3);

                                            currentGroup.setName(packet3.name);
                                            currentGroup.setType((byte) packet3.groupType);
                                            currentGroup.setPreview(packet3.notice);
                                            currentGroup.setType((byte) packet3.category);
                                            currentGroup.setTitle(packet3.intro);
                                            currentGroup.setLastActiveTime(packet3.creatorId);
					                        currentGroup.setSessionId(packet3.externalId);

                                            // The member ids are copied, so the group does not
                                            // share the packet's array.
                                            long memberIds[] = new long[packet3.memberIds.length];
                                            System.arraycopy(packet3.memberIds, 0, memberIds, 0, memberIds.length);
                                            currentGroup.setMemberIds(memberIds);

                                            // Arms the member timer. Since queryRetry is 0, the
                                            // next tick calls queryMembers at once.
                                            memberFlag = false;
                                            queryRetry = 0;
                                            break;
                                         }
                                        if (pendingGroup != null)
                                         {
                                            ChatSession target = findGroupById(packet3.groupId);
                                            if (target != null)
                                             {
                                                this.applyGroupUpdate(packet3);
                                                pendingGroup.setName(packet3.name);
                                                pendingGroup.setType((byte) packet3.groupType);
                                                pendingGroup.setPreview(packet3.notice);
                                                pendingGroup.setType((byte) packet3.category);
                                                pendingGroup.setTitle(packet3.intro);
                                                pendingGroup.setLastActiveTime(packet3.creatorId);
		                                        pendingGroup.setSessionId(packet3.externalId);

                                                long members[] = new long[packet3.memberIds.length];
                                                System.arraycopy(packet3.memberIds, 0, members, 0, members.length);
                                                pendingGroup.setMemberIds(members);
                                                AppCore.callback.onItemSelected(pendingGroup);
                                             }
                    		                // pendingGroup is cleared even when the group is not
                    		                // in the session list, in which case no selection is
                    		                // reported.
                    		                pendingGroup = null;
                                            break;
                                         }

                                        this.applyGroupUpdate(packet3);
                                        // Resetting poolIndex restarts the 10-tick wait before a
                                        // timed retry, because the next request goes out right
                                        // now.
                                        poolIndex = 0;
                                        this.queryNextGroup();
                                        break;

                                    case 12:
                                        SubPacketC packet5 = (SubPacketC) packet2;
                                        ChatSession session = findGroupById(packet5.groupId);
                                        if (session != null && session.equals(currentGroup))
                                         {
                                            this.storeMembers(packet5.memberIds, packet5.nicks, packet5.faces);
                                            // This reply triggers the next batch directly, so the
                                            // timer is pushed 10 ticks away to avoid an immediate
                                            // duplicate.
                                            queryRetry = 10;
                                            this.queryMembers(); break;
                                         }
                                        ContactListManager.storeGroupNames(packet5.memberIds, packet5.nicks, packet5.faces);
                                        // Restarts the 5-tick countdown and asks at once for any
                                        // further pending ids.
                                        refreshRetry = 5;
                                        this.queryGroupInfo();
                                        break;

                                    case 16: break;
                                    case 26: break;
                                } break;
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                            case 5:
                                // Any failed subResult from 1 to 5 is reported along with its
                                // sub-command and message.
                                Alerts.reportSessionError(packet2.command, packet2.subCommand, packet2.subResult, packet2.subMessage);
                                break;
                        } break;
                 } break;
         }
     }
     // </editor-fold>
     
 //<editor-fold defaultstate="" desc="onCode()">
    public final void onCode(short code)
     {
     }
 //</editor-fold>
}
// </editor-fold>
