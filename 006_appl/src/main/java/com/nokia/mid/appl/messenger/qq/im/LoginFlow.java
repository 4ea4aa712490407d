/*
 * Each odd state sends a request and moves to the next even state, where tick() counts toward a
 * resend; onPacket advances on replies. Command 73 answers the hello and command 80 the login
 * request. A validated, activated account skips to the token check; otherwise key exchange repeats
 * on each command-84 reply until the position is 0 or less. The token check repeats on command 113
 * until a nonzero result ends the flow through onLoginFailed. Redirect replies reconnect
 * elsewhere; error codes abort with an alert.
 */
package com.nokia.mid.appl.messenger.qq.im;

import com.nokia.mid.appl.kqq4.qq.comm.PacketListener;
import com.nokia.mid.appl.kqq4.qq.comm.struct.AckPacket2;
import com.nokia.mid.appl.kqq4.qq.comm.struct.EntryPacket;
import com.nokia.mid.appl.kqq4.qq.comm.struct.Packet;
import com.nokia.mid.appl.kqq4.qq.comm.struct.RouteEntryPacket;
import com.nokia.mid.appl.kqq4.qq.comm.struct.SessionPacket;
import com.nokia.mid.appl.kqq4.qq.config.Settings;
import com.nokia.mid.appl.kqq4.qq.util.ByteUtil;

// Drives the login sequence as a state machine with the steps 1 to 8.
// tick() is called every second by AppCore.run(); each request is resent
// every 20 ticks and the step gives up after three retries.
final class LoginFlow implements PacketListener {
    private long uin;
    private String password;
    private short flags;
    /**
     * Position and key from the latest accepted command-84 reply, sent back with the next key
     * exchange request.
     */
    private long serverTime;
    private long serverKey;
    /**
     * Last number of the latest command-113 reply, sent with the next token check.
     */
    private long lastSeq;
    /**
     * While true, tick() does nothing and command-80 replies are ignored. connect() clears it, and
     * abort() and onLoginFailed set it.
     */
    private boolean idle;
    /**
     * Counts redirects across connects; only clearKeys resets it.
     */
    private int failCount;
    private boolean loggedIn;
    private byte[] keyBytes;
    /**
     * Set when login was asked for before a server was configured, so that retryPending can
     * connect later with the stored credentials.
     */
    private boolean needsRetry;
    private int state;
    private int stepTicks;
    private int retries;
    private boolean paused;

    LoginFlow() {
        this.serverTime = 0;
        this.serverKey = 0;
        this.lastSeq = 0;
        this.idle = true;
        this.failCount = 0;
        this.loggedIn = false;
        this.keyBytes = new byte[0];
        this.needsRetry = false;
        this.state = 0;
        this.stepTicks = 0;
        this.retries = 0;
        this.paused = false;
    }

    public final void tick() {
        if (idle || paused) {
            return;
        }
        switch (state) {
            case 0:
                return;
            case 1:
                sendHello();
                setState(2);
                return;
            case 2:
                // Example: setState(2) zeroes both counters. After 20 ticks the hello is resent
                // (retry 1), after 40 it is resent again (retry 2), and at 60 the third timeout
                // gives up.
                stepTicks++;
                if (stepTicks < 20) {
                    return;
                }
                retries++;
                stepTicks = 0;
                if (retries >= 3) {
                    handleFailure(10);
                } else {
                    sendHello();
                }
                return;
            case 3:
                sendLoginPacket();
                setState(4);
                return;
            case 4:
                stepTicks++;
                if (stepTicks < 20) {
                    return;
                }
                retries++;
                stepTicks = 0;
                if (retries >= 3) {
                    handleFailure(13);
                } else {
                    sendLoginPacket();
                }
                return;
            case 5:
                sendKeyExchange();
                setState(6);
                return;
            case 6:
                stepTicks++;
                if (stepTicks < 20) {
                    return;
                }
                retries++;
                stepTicks = 0;
                if (retries >= 3) {
                    // The state is 6 here, so the state > 4 guard in handleFailure returns false
                    // and this branch always aborts and shows alert 17.
                    if (!handleFailure(17)) {
                        abort();
                        Alerts.showAlert(17);
                    }
                } else {
                    sendKeyExchange();
                }
                return;
            case 7:
                sendTokenCheck();
                setState(8);
                return;
            case 8:
                stepTicks++;
                if (stepTicks < 20) {
                    return;
                }
                retries++;
                stepTicks = 0;
                if (retries >= 3) {
                    onLoginFailed();
                } else {
                    sendTokenCheck();
                }
                return;
            default:
                return;
        }
    }

    /**
     * Acts only while active and before key exchange, that is at state 4 or lower, and returns
     * false otherwise. With a configured server address it reconnects there instead of alerting,
     * so a timed-out hello or login starts again at state 1.
     */
    public final boolean handleFailure(int code) {
        if (idle || state > 4) {
            return false;
        }
        abort();
        String server;
        if ((server = Settings.getServerAddress()) != null && server.length() > 0) {
            AppCore.connector.setAccount(server);
            connect();
        } else {
            Alerts.showAlert(code);
        }
        return true;
    }

    /**
     * Clears only the step state and stops the connection. Credentials, key data and failCount are
     * kept.
     */
    public final void abort() {
        markIdle();
        resetState();
        AppCore.connector.stop();
    }

    private synchronized void setState(int n) {
        state = n;
        stepTicks = 0;
        retries = 0;
    }

    protected final synchronized void resetState() {
        state = 0;
        stepTicks = 0;
        retries = 0;
        serverTime = 0;
        serverKey = 0;
        lastSeq = 0;
        needsRetry = false;
    }

    protected final void clearKeys() {
        failCount = 0;
        loggedIn = false;
        keyBytes = new byte[0];
    }

    protected final boolean isLoggedIn() {
        return loggedIn;
    }

    protected final byte[] getKeyBytes() {
        return keyBytes;
    }

    protected final void retryPending() {
        if (needsRetry) {
            needsRetry = false;
            connect();
        }
    }

    /**
     * Returns 0, or -1 for an invalid number, -2 for an empty password, or -3 when no server is
     * set. The credentials are stored before the server check so that the -3 case can still
     * connect later through retryPending.
     */
    private int startWithCredentials(long uin, String msg, short flags) {
        if (!AppCore.isValidUin(uin)) {
            return -1;
        }
        if (msg == null || msg.length() == 0) {
            return -2;
        }
        this.uin = uin;
        password = msg;
        this.flags = flags;
        if (!Settings.isServerSet()) {
            AppCore.statusView.setStatusText((short) 8);
            needsRetry = true;
            return -3;
        }
        return 0;
    }

    protected final int login(long uin, String msg, short flags) {
        int kind;
        if ((kind = startWithCredentials(uin, msg, flags)) == 0) {
            connect();
        }
        return kind;
    }

    /**
     * resetState clears the previous attempt's positions, markStarted lets tick() run, and state 1
     * makes the next tick send the hello over the connection started here.
     */
    protected final void connect() {
        paused = false;
        AppCore.statusView.setStatusText((short) 1);
        resetState();
        markStarted();
        setState(1);
        AppCore.connector.start();
    }

    private void sendHello() {
        AppCore.sender.sendMessage(uin, AppCore.appKey, this);
    }

    private void sendLoginPacket() {
        int status = 0;
        // Login flag 2 asks for status 40; otherwise the request carries 0.
        if ((flags & 2) != 0) {
            status = 40;
        }
        AppCore.sender.sendCommand(uin, password, (short) status, (short) 0, AppCore.appKey, null, this);
    }

    private void sendKeyExchange() {
        AppCore.sender.sendLongPair(serverTime, serverKey, this);
    }

    private void sendTokenCheck() {
        AppCore.sender.sendByteLong((byte) 2, lastSeq, this);
    }

    private void onHelloAck() {
        setState(3);
        AppCore.statusView.setStatusText((short) 2);
    }

    /**
     * The account takes the login flags before its validated and activated checks. If either is
     * missing, login is disabled and key exchange (state 5) comes next.
     */
    private void onLoginResult() {
        applyAccountSettings();
        AppCore.account.prepareLogin();
        if (AppCore.account.isValidated() && AppCore.account.isActivated()) {
            onLoginSuccess();
        } else {
            AppCore.account.setLoginEnabled(false);
            setState(5);
        }
        AppCore.statusView.setStatusText((short) 3);
    }

    /**
     * State 7 is set first so the token check goes out on the next tick. loggedIn becomes true
     * here, before the token check has finished.
     */
    private void onLoginSuccess() {
        setState(7);
        applyRoutes();
        AppCore.outbox.reloadSlots();
        loggedIn = true;
        AppCore.outbox.rebuildActive();
        AppCore.statusView.onEnter();
        AppCore.statusView.setStatusText((short) 4);
    }

    /**
     * Ends the flow both after the state-8 timeout and on a nonzero 113 result. The machine goes
     * idle; an account that is not new starts the heartbeat's repeated request, while a new one
     * only redraws. Sync starts or stops according to the account setting.
     */
    private void onLoginFailed() {
        markIdle();
        resetState();
        AppCore.outbox.rebuildActive();
        if (AppCore.account.isNewAccount()) {
            AppCore.statusView.refreshAll();
        } else {
            AppCore.heartbeat.start();
        }
        AppCore.dispatcher.setAutoRefresh(true);
        AppCore.outbox.resume();
        if (!AppCore.account.isSyncEnabled()) {
            AppCore.outbox.stopSyncA();
        } else {
            AppCore.outbox.start();
        }
        AppCore.itemCache.beginRefresh();
    }

    private void applyRoutes() {
        boolean routesFlag = false;
        if ((flags & 1) != 0) {
            routesFlag = true;
        }
        long[] ids = AppCore.account.getRouteIds();
        // When login flag 1 differs from the account's stored setting, or nothing is stored, all
        // groups are reset at once instead of restoring each group's state.
        if (routesFlag != AppCore.account.isAutoRouting() || ids == null) {
            if (routesFlag) {
                ContactListManager.clearGroupFlags();
            } else {
                ContactListManager.setGroupFlags();
            }
        } else {
            // Each entry holds the group id in the low 32 bits and its state
            // in the next byte.
            for (int idx = 0; idx < ids.length; ++idx) {
                // Example: 0x0000000300001234 gives group id 0x1234 and state 3.
                long id = ids[idx] & 0xffffffffL;
                byte state = (byte) (ids[idx] >> 32 & 0xffL);
                ChatSession entry;
                if ((entry = ContactListManager.findGroupById(id)) != null) {
                    entry.changeState(state);
                }
            }
        }
        AppCore.account.setContacts(ContactListManager.collectIds(),
                ContactListManager.collectStates());
        AppCore.account.setRoutesLoaded(routesFlag);
    }

    private void applyAccountSettings() {
        boolean loginOption = false;
        if ((flags & 4) != 0) {
            loginOption = true;
        }
        AppCore.account.setLogin(uin, password, loginOption);
        if ((flags & 2) != 0) {
            AppCore.account.setStatusCode((short) 40);
        } else {
            AppCore.account.setStatusCode((short) 10);
        }
        if ((flags & 8) != 0) {
            AppCore.pageStore.setShortField(0, (short) 1);
        } else {
            AppCore.pageStore.setShortField(0, (short) 0);
        }
    }

    /**
     * Type 4 entries become groups, and type 1 entries become contacts with their status taken
     * from states, added only if missing. Other types are skipped.
     */
    private static void applyPendingItems(long[] items, byte[] types,
            byte[] states) {
        if (items == null) {
            return;
        }
        if (types == null) {
            return;
        }
        if (states == null) {
            return;
        }
        if (items.length != types.length || items.length != states.length) {
            return;
        }
        if (items.length == 0) {
            return;
        }
        for (int i = 0; i < items.length; i++) {
            if (types[i] == 4) {
                AppCore.itemCache.addGroup(items[i]);
            } else if (types[i] == 1) {
                ChatThread item = new ChatThread(items[i], (short) 1);
                item.setStatus(states[i]);
                MessageStore.insertIfMissing(item);
            }
        }
    }

    protected final void onSocketFailed(long ip, byte[] port) {
        failCount++;
        if (failCount > 3) {
            abort();
            Alerts.showAlert(3);
            return;
        }
        abort();
        String host = ByteUtil.ipToString(ip);
        String portText = ByteUtil.portToString(port);
        AppCore.connector.setAccount(new StringBuffer().append("socket://")
                .append(host).append(":").append(portText).toString());
        connect();
    }

    private void markStarted() {
        idle = false;
    }

    public final void markIdle() {
        idle = true;
    }

    public final void onCode(short code) {
    }

    public final void onPacket(Packet packet) {
        if (packet.replyCode == 1) {
            abort();
            Alerts.showAlert(packet.command, packet.errorText);
            return;
        }
        switch (packet.command) {
            case 73:
                SessionPacket sessionPacket = (SessionPacket) packet;
                switch (packet.replyCode) {
                    case 0:
                        onHelloAck();
                        return;
                    case 2:
                        onSocketFailed(sessionPacket.redirectIp, sessionPacket.redirectPort);
                        setState(1);
                        return;
                    case 10:
                        abort();
                        Alerts.showAlert(31);
                        return;
                    case 11:
                        abort();
                        Alerts.showAlert(32);
                        return;
                    case 13:
                        abort();
                        Alerts.showAlert(33);
                        return;
                    default:
                        return;
                }
            case 80:
                // Login replies are ignored once key exchange has begun or the flow is idle, so a
                // late reply to a resend cannot run onLoginResult again.
                if (idle || state > 4) {
                    return;
                }
                EntryPacket entryPacket = (EntryPacket) packet;
                switch (packet.replyCode) {
                    case 0:
                    case 12:
                    case 14:
                        // Codes 0, 12 and 14 are all accepted, and the reply's key data is kept
                        // for getKeyBytes.
                        keyBytes = entryPacket.keyData;
                        onLoginResult();
                        return;
                    case 2:
                        onSocketFailed(entryPacket.redirectIp, entryPacket.redirectPort);
                        setState(1);
                        return;
                    case 10:
                        abort();
                        Alerts.showAlert(31);
                        return;
                    case 11:
                        abort();
                        Alerts.showAlert(32);
                        return;
                    case 13:
                        abort();
                        Alerts.showAlert(33);
                        return;
                    default:
                        return;
                }
            case 84:
                switch (packet.replyCode) {
                    case 0:
                        AckPacket2 ackPacket = (AckPacket2) packet;
                        if (ackPacket.resultCode != 0) {
                            return;
                        }
                        // A positive position no greater than the current one is dropped as a
                        // repeat. Example: with serverTime 100, a reply at 80 is ignored, while
                        // one at 150 is accepted and the next request carries 150.
                        if (ackPacket.startPosition > 0 && ackPacket.startPosition <= serverTime) {
                            return;
                        }
                        serverTime = ackPacket.startPosition;
                        serverKey = ackPacket.endPosition;
                        // A position of 0 or less marks the last round: items are applied, login
                        // data is cleared and success is handled before the session is saved.
                        if (serverTime <= 0) {
                            applyPendingItems(ackPacket.ids, ackPacket.types, ackPacket.groupIndexes);
                            AppCore.account.clearLoginData();
                            onLoginSuccess();
                            AppCore.account.saveSession();
                            return;
                        }
                        // Returning to state 5 sends the next round with the new position and key
                        // on the next tick.
                        setState(5);
                        applyPendingItems(ackPacket.ids, ackPacket.types, ackPacket.groupIndexes);
                        return;
                    default:
                        return;
                }
            case 113:
                switch (packet.replyCode) {
                    case 0:
                        RouteEntryPacket routePacket = (RouteEntryPacket) packet;
                        // The reply's last number becomes the cursor for the next token check.
                        // Result 0 asks for more, and any other result marks the final batch.
                        lastSeq = routePacket.uins[routePacket.uins.length - 1];
                        if (routePacket.result == 0) {
                            setState(7);
                            AppCore.outbox.updateItems(routePacket.uins, routePacket.addresses, routePacket.names);
                            return;
                        } else {
                            AppCore.outbox.updateItems(routePacket.uins, routePacket.addresses, routePacket.names);
                            onLoginFailed();
                            return;
                        }
                    default:
                        return;
                }
            default:
                return;
        }
    }

    public final void resume() {
        paused = false;
    }

    public final void pause() {
        paused = true;
    }

    public final boolean isLoggingIn() {
        return state >= 1 && state <= 4;
    }

    public final boolean isPaused() {
        return paused;
    }
}
