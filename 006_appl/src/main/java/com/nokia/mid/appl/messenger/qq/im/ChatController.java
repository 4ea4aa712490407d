/*
 * Drives contact operations over AppCore.sender and turns the replies arriving in onPacket into
 * updates of the outbox, the status view and one open contact detail. Only one lookup can be
 * pending at a time. openContact records its uin in pendingContact. A command 92 reply, an error
 * reply for 92, onCode(92) or more than 20 idle ticks clears it. openDetail fixes which contact
 * later 90, 106 and 107 packets may refresh, and loadHistory fills the shared items vector that
 * type 2 replies to command 90 update in place.
 */
package com.nokia.mid.appl.messenger.qq.im;

import com.nokia.mid.appl.kqq4.qq.comm.PacketListener;
import com.nokia.mid.appl.kqq4.qq.comm.struct.AckPacket;
import com.nokia.mid.appl.kqq4.qq.comm.struct.ContactInfoPacket;
import com.nokia.mid.appl.kqq4.qq.comm.struct.ListEntryPacket;
import com.nokia.mid.appl.kqq4.qq.comm.struct.ContactListPacket;
import com.nokia.mid.appl.kqq4.qq.comm.struct.ContactStatusPacket;
import com.nokia.mid.appl.kqq4.qq.comm.struct.Packet;
import com.nokia.mid.appl.kqq4.qq.comm.struct.PresencePacket;
import com.nokia.mid.appl.kqq4.qq.comm.struct.StatePacket;

import java.util.Vector;

final class ChatController implements PacketListener
{
    /**
     * Holds at most the one ChatThread placed by loadHistory; the same Vector object is handed to
     * callers, so later updates show through it.
     */
    private Vector            items;
    /**
     * Uin of the lookup started by openContact, or 0 when none is pending; a nonzero value makes
     * openContact refuse new lookups.
     */
    private long            pendingContact;
    private boolean            idle;
    private int                idleCount;
    /**
     * Contact opened by openDetail; updates for other uins leave currentDetail alone.
     */
    private ChatThread        currentContact;
    private ContactDetail    currentDetail;

    ChatController()
    {
        items = new Vector();
        pendingContact = 0L;
        idle = true;
        idleCount = 0;
        currentContact = null;
        currentDetail = null;
    }

    /**
     * With retry set, cmd is raised by 1, a by 1 and b by 2 and sent as bytes; for example cmd 5,
     * a 1, b 2 becomes bytes 10, 2, 6, 4. Otherwise the three values go out unchanged.
     */
    protected final void sendCommand(short cmd, short a, short b, boolean retry)
    {
        if(retry)
        {
            this.dispatchCommand((short)(cmd + 1), (short)(a + 1), (short)(b + 2), this);
        } else
        {
            AppCore.sender.sendTriple(cmd, a, b, this);
        }
    }

    /**
     * Byte order is 10, a, cmd, b, each cut to its low eight bits by the casts.
     */
    private static void dispatchCommand(short cmd, short a, short b, PacketListener listener)
    {
        AppCore.sender.sendFourBytes((byte)10, (byte)a, (byte)cmd, (byte)b, listener);
    }

    /**
     * Returns 2 while a lookup is pending, 4 for the user's own uin, 3 if MessageStore already has
     * a thread, and 0 otherwise. An invalid uin also returns 0 but sends nothing. Only a valid new
     * uin sends a request, records it and starts the idle timeout.
     */
    protected final short openContact(long uin)
    {
        short result;
        if(pendingContact != 0L)
        {
            result = 2;
        } else if(uin == AppCore.account.getSelfUin())
        {
            result = 4;
        } else
        {
            result = 0;
            if(AppCore.isValidUin(uin))
            {
                ChatThread chat;
                if((chat = MessageStore.findItem(uin)) != null)
                {
                    result = 3;
                } else
                {
                    pendingContact = uin;
                    AppCore.sender.sendSimple(uin, this);
                    markBusy();
                }
            }
        }
        return result;
    }

    /**
     * The three senders differ only in the type passed to sendNamed: 2 here, 0 for presence and 1
     * for notices. Invalid uins are dropped silently.
     */
    protected final void sendText(long to, String content)
    {
        if(AppCore.isValidUin(to))
        {
            AppCore.sender.sendNamed(to, (short) 2, content, this);
        }
    }

    protected final void sendPresence(long uin)
    {
        if (AppCore.isValidUin(uin))
        {
            AppCore.sender.sendNamed(uin, (short) 0, null, this);
        }
    }

    protected final void sendNotice(long subject, String s)
    {
        if (AppCore.isValidUin(subject))
        {
            AppCore.sender.sendNamed(subject, (short) 1, s, this);
        }
    }

    public final void addContact(ChatThread chat)
    {
        removeContact(chat);
        MessageStore.markDone(chat);
    }

    /**
     * Always returns 0. Level 1 threads also leave the outbox's active set and are acknowledged by
     * uin, which ChatThread keeps in its timestamp field.
     */
    public final short removeContact(ChatThread chat)
    {
        AppCore.outbox.subscribeItem(chat);
        if(chat.getLevel() == 1)
        {
            AppCore.outbox.removeActive(chat);
            AppCore.sender.sendLongAck(chat.getTimestamp(), this);
        }
        return 0;
    }

    /**
     * Returns an empty vector when ids is null or empty or the arrays differ in length. Otherwise
     * levels and names must be non-null, since their lengths are read. Each thread gets level2 10;
     * parseContacts differs only in creating level 3 threads.
     */
    private static Vector buildContacts(long ids[], short levels[], String names[])
    {
        Vector vector = new Vector();
        if(ids == null || ids.length == 0 || ids.length != levels.length || ids.length != names.length)
            return vector;
        for(int i = 0; i < ids.length; i++)
        {
            ChatThread chat;
            (chat = new ChatThread(ids[i], levels[i], names[i]))
                .setLevel2((short)10);
            vector.addElement(chat);
        }

        return vector;
    }

    protected static Vector parseContacts(long ids[], short levels[], String names[])
    {
        Vector vector = new Vector();
        if(ids == null || ids.length == 0 || ids.length != levels.length || ids.length != names.length)
            return vector;
        for(int i = 0; i < ids.length; i++)
        {
            ChatThread chat;
            (chat = new ChatThread(ids[i], levels[i], names[i], (short)3))
                .setLevel2((short)10);
            vector.addElement(chat);
        }

        return vector;
    }

    /**
     * Replaces any previous detail and sends three requests for the contact: a tracked one of type
     * 3, a typed long one, and one pairing the uin with its pending count. The returned object is
     * filled in later by the update handlers while this contact stays current.
     */
    protected final ContactDetail openDetail(ChatThread chat)
    {
        clearCurrent();
        currentContact = chat;
        currentDetail = new ContactDetail(chat, null);
        AppCore.sender.sendTracked(chat.getTimestamp(), (short) 3, this);
        AppCore.sender.sendTypedLong(chat.getTimestamp(), this);
        AppCore.sender.sendLongArrays(new long[] {
            chat.getTimestamp()
        }, new long[] {
            chat.getPendingCount()
        }, this);
        return currentDetail;
    }

    public final short renameContact(ChatThread chat, String remark)
    {
        chat.setRemark(remark);
        sendRemove(chat);
        return 0;
    }

    /**
     * The outbox is updated for every such packet; the detail and status view only when the uin
     * matches the current contact.
     */
    private void onContactUpdate(AckPacket ack)
    {
        AppCore.outbox.applyUpdate(ack.uin, ack.nickname, ack.remark);
        if(currentContact == null)
            return;
        if(ack.uin != currentContact.getTimestamp())
        {
            return;
        } else
        {
            currentDetail.updateFrom(ack);
            AppCore.statusView.refresh();
            return;
        }
    }

    /**
     * Copies the stored local name into the detail only if the outbox reports a change and the
     * packet's first uin is the current contact; onPresenceUpdate copies the remark by the same
     * rule.
     */
    private void onStatusUpdate(ContactStatusPacket st)
    {
        boolean updated = AppCore.outbox.updateItems(st.uins, st.statuses, st.names);
        if(updated && currentContact != null && st.uins.length > 0 && st.uins[0] == currentContact.getTimestamp())
            currentDetail.groupName = currentContact.getLocalName();
    }

    private void onPresenceUpdate(PresencePacket pr)
    {
        boolean updated = AppCore.outbox.applyNames(pr.uins, pr.statuses);
        if(updated && currentContact != null && pr.uins[0] == currentContact.getTimestamp())
            currentDetail.remark = currentContact.getRemark();
    }

    private void sendRemove(ChatThread chat)
    {
        AppCore.sender.sendByteLongText((byte)0, chat.getTimestamp(), chat.getRemark(), this);
    }

    /**
     * Frees the lookup slot but leaves idle unchanged; resetSession also restores idle.
     */
    private void resetContact()
    {
        pendingContact = 0L;
        idleCount = 0;
    }

    private void clearCurrent()
    {
        currentContact = null;
        currentDetail = null;
    }

    protected final void cancelPending()
    {
        resetSession();
    }

    /**
     * Counts only after markBusy; the 21st tick without a reset ends the lookup.
     */
    public final void onIdleTick()
    {
        if(!idle)
        {
            idleCount++;
            if(idleCount > 20)
                resetSession();
        }
    }

    public void resetSession()
    {
        resetContact();
        idle = true;
    }

    private void markBusy()
    {
        idleCount = 0;
        idle = false;
    }

    /**
     * Reply code 1 shows an alert and stops here, freeing the lookup slot for command 92. Other
     * nonzero codes are skipped by each case.
     */
    public final void onPacket(Packet packet)
    {
        if(packet.replyCode == 1)
        {
            Alerts.show(packet.command, packet.errorText);
            if(packet.command == 92)
                resetContact();
            return;
        }
        switch(packet.command)
        {
        default:
            break;

        case 91:
            if(packet.replyCode != 0)
            {
                break;
            }
            ListEntryPacket info = (ListEntryPacket)packet;
            Vector vector = buildContacts(info.uins, info.faces, info.nicks);
            AppCore.statusView.onItems(vector);
            break;
        case 107:
            if(packet.replyCode != 0)
            {
                break;
            }
            PresencePacket pr = (PresencePacket)packet;
            switch(pr.kind)
            {
            default:
                break;
            case 3:
                onPresenceUpdate(pr);
                break;
            case 0:
            case 1:
            case 2:
            }
            break;
        case 106:
            if(packet.replyCode != 0)
            {
                break;
            }
            ContactStatusPacket st = (ContactStatusPacket)packet;
            switch(st.kind)
            {
            default:
                break;
            case 1:
                break;
            case 3:
                onStatusUpdate(st);
                break;
            }
            break;
        // Ignored when no lookup is pending. Kind 0 maps to status code 2 and requests the item
        // from the outbox. Kind 1 maps to 4, kind 2 to 3 and any other kind to 5. The slot is then
        // freed.
        case 92:
            if(pendingContact == 0L)
            {
                return;
            }

            if(packet.replyCode != 0)
            {
                break;
            }
            StatePacket state = (StatePacket)packet;
            short stateCode;
            StatusView view;
            switch(state.kind)
            {
            case 0:
                AppCore.outbox.requestItem(pendingContact);
                view = AppCore.statusView;
                stateCode = (short)2;
                break;

            case 1:
                view = AppCore.statusView;
                stateCode = (short)4;
                break;

            case 2:
                view = AppCore.statusView;
                stateCode = (short)3;
                break;

            default:
                view = AppCore.statusView;
                stateCode = (short)5;
                break;
            }
            view.onDelay(stateCode, pendingContact);
            resetContact();
            break;

        case 111:
            if(packet.replyCode != 0)
            {
                break;
            }
            ContactListPacket list = (ContactListPacket)packet;
            Vector vector1 = parseContacts(list.uins, list.levels, list.names);
            AppCore.statusView.onItems(vector1);
            break;

        case 90:
            if(packet.replyCode != 0)
            {
                break;
            }
            AckPacket ack = (AckPacket)packet;
            switch(ack.infoType)
            {
            default:
                break;

            case 1:
                break;

            case 3:
                onContactUpdate(ack);
                break;

            // Applies only when the uin matches the thread placed by loadHistory; its remark and
            // nickname are copied and the view refreshed.
            case 2:
                ChatThread chat;
                if(items == null || items.size() <= 0 || (chat = (ChatThread)items.elementAt(0)) == null || ack == null || ack.uin != chat.getTimestamp())
                {
                    break;
                }
                chat.setRemark(ack.remark);
                chat.setNickname(ack.nickname);
                chat.setLevel2((short)10);
                AppCore.statusView.refresh();
                break;
            }
            break;

        case 93:
            break;

        case 94:
            break;
        }
    }

    public final void onCode(short code)
    {
        if(code == 92)
            resetContact();
    }

    /**
     * Clears and reuses the same vector on each call, so a vector returned earlier changes too.
     */
    public final Vector loadHistory(long chatId)
    {
        items.removeAllElements();
        ChatThread chat = new ChatThread(chatId);
        items.addElement(chat);
        AppCore.sender.sendTracked(chatId, (short)2, this);
        return items;
    }
}
