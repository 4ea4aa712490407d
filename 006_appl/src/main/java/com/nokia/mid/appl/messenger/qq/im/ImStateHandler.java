/*
 * Keeps the user's own profile up to date through a polling handshake. setAutoRefresh, or
 * getProfile when no info is held yet, ends the idle state. tick then sends a status query on the
 * first tick and every 10th tick after that, until an info reply (command 90, infoType 3) for the
 * own uin arrives. onInfoReceived returns to idle, stores the reply, builds or updates the
 * ContactDetail, and sends a friends query, plus a profile update when autoRefresh was requested.
 * A command 106 reply with sub 3 updates the own name and state.
 */
package com.nokia.mid.appl.messenger.qq.im;

import com.nokia.mid.appl.kqq4.qq.comm.PacketListener;
import com.nokia.mid.appl.kqq4.qq.comm.struct.AckPacket;
import com.nokia.mid.appl.kqq4.qq.comm.struct.Packet;
import com.nokia.mid.appl.kqq4.qq.comm.struct.UpdateAckPacket;

final class ImStateHandler implements PacketListener
{
 //<editor-fold defaultstate="" desc="Member Fields">
    private AckPacket currentInfo = null;
    private ContactDetail profile = null;
    private boolean autoRefresh = false;
    /**
     * While idle is true, tick sends nothing and setAutoRefresh may arm a new request.
     */
    private boolean idle = true;
    private int tickCounter = 0;
 //</editor-fold>

 //<editor-fold defaultstate="" desc="sendStatusQuery()">
    private void sendStatusQuery()
     {
        AppCore.sender.sendTracked(AppCore.account.getUin(), (short) 0x03, this);
     }
 //</editor-fold>

 //<editor-fold defaultstate="" desc="sendFriendsQuery()">
    private void sendFriendsQuery()
     {
        long[] uins = new long[] {AppCore.account.getUin()};

        long[] states = new long[] {AppCore.account.getOnlineState()};

        // Sends single-element parallel arrays: the own uin with its current online state.
        AppCore.sender.sendLongArrays(uins, states, this);
     }
 //</editor-fold>

 //<editor-fold defaultstate="" desc="sendProfileUpdate()">
    private void sendProfileUpdate()
     {
        if (currentInfo == null) return;
        // The pre-increment changes faceId in the stored packet itself, so each call sends a value
        // one higher than the last.
        AppCore.sender.sendComposite(AppCore.account.getUin(),
          (byte) ++currentInfo.faceId, (byte) currentInfo.gender,
          currentInfo.token, AppCore.account.getKey(),
          lookupCode(currentInfo.province.trim()), this);
     }
 //</editor-fold>

 //<editor-fold defaultstate="" desc="lookupCode()">
    // Codes start at 2; 0 means the name is not in the table.
    private static byte lookupCode(String code)
     {
        for (int i=0; i<AppCore.PROVINCES.length; i++)
            if (code.equals(AppCore.PROVINCES[i])) return (byte) (i+0x02);
        return 0;
     }
 //</editor-fold>

 //<editor-fold defaultstate="" desc="onInfoReceived()">
    private synchronized void onInfoReceived(AckPacket packet)
     {
        // Returning to idle stops the tick polling that this reply answers.
        this.resetIdle();
        this.sendFriendsQuery();
        currentInfo = packet; 
        AppCore.account.setInfo(packet);

        // Both this method and getProfile are synchronized on this instance, so their checks and
        // creation of profile cannot interleave.
        if (profile == null)
         { 
            ChatThread contact = AppCore.account.getSelfThread();
            profile = new ContactDetail(contact, packet); 
         }
        else
            profile.updateFrom(packet);

        // autoRefresh is the choice made at the time polling was armed.
        if (autoRefresh) this.sendProfileUpdate();
        AppCore.statusView.refresh();
     }
 //</editor-fold>

 //<editor-fold defaultstate="" desc="handleUpdateAck()">
    private void handleUpdateAck(long[] users, long[] values, String[] names)
     {
        // The three arrays must be parallel and non-empty, and their first entry must be the own
        // uin; only that entry is used.
        if (users.length != values.length) return;
        if (users.length != names.length) return;
        if (users.length <= 0) return;
        if (users[0] != AppCore.account.getUin()) return;

        if (profile != null) profile.groupName = names[0];
        AppCore.account.setNameAndState(names[0], values[0]);
     }
 //</editor-fold>

 //<editor-fold defaultstate="" desc="sendCommand()">
    public final void sendCommand(short command)
     {
        AppCore.sender.sendShort(command, this);
     }
 //</editor-fold>

 //<editor-fold defaultstate="" desc="getProfile()">
    public final synchronized ContactDetail getProfile()
     {
        if ((profile == null) || (currentInfo == null))
         {
            // When no info reply is held yet, this starts polling without an automatic profile
            // update. It has no effect if polling is already armed.
            this.setAutoRefresh(false);
            if (profile == null)
                profile = new ContactDetail(AppCore.account.getSelfThread(), null);
         }
        return profile;
     }
 //</editor-fold>

 //<editor-fold defaultstate="" desc="setAutoRefresh()">
    public final void setAutoRefresh(boolean value)
     {
        // Only the first call after the handler becomes idle takes effect; later calls keep the
        // earlier choice until the next info reply arrives.
        if (!idle) return;
        autoRefresh = value;
        idle = false;
     }
 //</editor-fold>

 //<editor-fold defaultstate="" desc="resetIdle()">
    private void resetIdle()
     {
        idle = true;
        tickCounter = 0;
     }
 //</editor-fold>

 //<editor-fold defaultstate="" desc="tick()">
    public final void tick()
     {
        if (idle) return;
        // The post-increment makes counter 0 send, counters 1 to 9 skip, and 10 send again, so a
        // query goes out on the first tick and every tenth one after it.
        if (tickCounter++ % 10 != 0) return;

        this.sendStatusQuery();
     }
 //</editor-fold>

 //<editor-fold defaultstate="" desc="reset()">
    protected final void reset()
     {
        this.resetIdle();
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

        switch (packet.command)
         {
            case 90:
                switch (packet.replyCode)
                 {
                    case 0:
                        AckPacket info = (AckPacket) packet;

                        switch (info.infoType)
                         {
                            case 1: break;
                            case 2: break;
                            case 3:
                                // Info about any other uin is ignored.
                                if (info.uin == AppCore.account.getUin())
                                 this.onInfoReceived(info);
                                break;
                        } break;
                 } break;
            case 106:
                switch (packet.replyCode)
                 {
                    case 0:
                        UpdateAckPacket packet2 = (UpdateAckPacket) packet;
                        switch (packet2.sub)
                         {
                            case 1: break;
                            case 3:
                                // names[0] becomes the profile's groupName and, together with
                                // values[0], is stored on the account.
                                this.handleUpdateAck(packet2.ids,
                                  packet2.states, packet2.names); break;
                        } break;
                 } break;
        } 
     }
 //</editor-fold>

 //<editor-fold defaultstate="" desc="onCode()">
    public final void onCode(short code)
     {
     }
 //</editor-fold>

}
