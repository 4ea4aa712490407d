/*
 * Sends nothing until start() is called, which LoginFlow does when its final step ends for an
 * account that is not new. A successful 108 reply stops the repeat, writes each received name into
 * the account's slot table and redraws the status view. The increase, change and decrease methods
 * keep two tallies per group index 0 to 15. One is the private counts array, which counts only
 * contacts at 10 or 30. The other is the account's slot counts, which counts every contact;
 * changeCount leaves it alone.
 */
package com.nokia.mid.appl.messenger.qq.im;

import com.nokia.mid.appl.kqq4.qq.comm.PacketListener;
import com.nokia.mid.appl.kqq4.qq.comm.struct.NameListPacket;
import com.nokia.mid.appl.kqq4.qq.comm.struct.Packet;

// Repeats a request every ten ticks until the reply (command 108) with the
// group names arrives, and keeps a per-group count of contacts whose status
// is 10 or 30.
final class HeartbeatSender implements PacketListener {
    private int[] counts;
    /**
     * Inverted meaning: true means idle. It starts true, start() clears it, and stop() sets it
     * again.
     */
    private boolean running;
    private int ticks;

    public HeartbeatSender() {
        counts = new int[16];
        running = true;
        ticks = 0;
        resetCounts();
    }

    private void resetCounts() {
        for (int i = 0; i < counts.length; i++) {
            counts[i] = 0;
        }
    }

    private void sendHeartbeat() {
        AppCore.sender.sendHeaderLong((byte) 1, (byte) 2, 0L, this);
    }

    // Called every second by AppCore.run(); once started, sends the request
    // every ten ticks until stopped.
    protected final void tick() {
        if (running) {
            return;
        }
        // Because ticks is 0 right after construction or stop(), the first request goes out on the
        // first tick after start(), and then on ticks 10, 20 and so on.
        if (ticks % 10 == 0) {
            sendHeartbeat();
        }
        ticks++;
    }

    protected final void start() {
        running = false;
    }

    public void stop() {
        running = true;
        ticks = 0;
    }

    /**
     * The arrays are parallel; null, empty or differing lengths drop the whole reply. Types
     * outside 0 to 15 are skipped one by one in setSlotName.
     */
    private void applyNames(byte[] types, String[] names) {
        if (names == null) {
            return;
        }
        if (types == null) {
            return;
        }
        if (names.length != types.length || names.length == 0) {
            return;
        }
        for (int i = 0; i < names.length; i++) {
            setSlotName(types[i], names[i].trim());
        }
        AppCore.statusView.refreshAll();
    }

    // Clears the per-group counts.
    protected final void reset() {
        resetCounts();
    }

    protected final void halt() {
        stop();
    }

    private static void setSlotName(int code, String name) {
        if (code < 0) {
            return;
        }
        if (code >= 16) {
            return;
        }
        AppCore.account.getSlotNames()[code] = name;
    }

    public final void increaseCount(ChatThread thread) {
        if (thread == null) {
            return;
        }
        byte group;
        if ((group = thread.getStatus()) < 0) {
            return;
        }
        if (group >= 16) {
            return;
        }
        // Every contact adds to the account's slot count, but only one at 10 or 30 also adds to
        // counts.
        if (thread.getLevel2() == 30 || thread.getLevel2() == 10) {
            counts[group]++;
        }
        AppCore.account.getSlotCounts()[group]++;
    }

    // Updates the group's count after a contact's status changed from the
    // given previous status.
    public final void changeCount(short previous, ChatThread thread) {
        if (thread == null) {
            return;
        }
        if (thread.getLevel2() == previous) {
            return;
        }
        byte group;
        if ((group = thread.getStatus()) < 0) {
            return;
        }
        if (group >= 16) {
            return;
        }
        // Example: going from 20 to 10 adds one, from 30 to 20 removes one, and from 10 to 30
        // changes nothing because both values are counted.
        if (previous != 30 && previous != 10 && (thread.getLevel2() == 30 || thread
                .getLevel2() == 10)) {
            counts[group]++;
        }
        if ((previous == 30 || previous == 10) && thread.getLevel2() != 30 && thread
                .getLevel2() != 10) {
            counts[group]--;
        }
    }

    public final void decreaseCount(ChatThread thread) {
        byte group;
        if (thread == null) {
            return;
        }
        if ((group = thread.getStatus()) < 0) {
            return;
        }
        if (group >= 16) {
            return;
        }
        if (thread.getLevel2() == 30 || thread.getLevel2() == 10) {
            counts[group]--;
        }
        AppCore.account.getSlotCounts()[group]--;
    }

    public final void onCode(short code) {
    }

    public final void onPacket(Packet packet) {
        // An error reply for any command is shown as an alert and leaves the repeat running.
        if (packet.replyCode == 1) {
            Alerts.showAlert(packet.command, packet.errorText);
            return;
        }
        switch (packet.command) {
            case 108:
                switch (packet.replyCode) {
                    case 0:
                        stop();
                        NameListPacket nameList = (NameListPacket) packet;
                        applyNames(nameList.types, nameList.names);
                        AppCore.account.markDirty();
                        return;
                    default:
                        return;
                }
            default:
                return;
        }
    }
}
