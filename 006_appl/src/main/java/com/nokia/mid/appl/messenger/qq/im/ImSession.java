/*
 * Keeps the connection alive and tears it down. tick, called periodically, does nothing while
 * started is true; once start clears it, tick pumps the sender. After pause, it also pings every
 * 30 ticks and counts unanswered pings, which any packet or onReady clears. disconnect stops the
 * sender and resets account, outbox, caches and login flow in a fixed order. It then reconnects
 * once if auto login asked for it, or suspends the app, and finally hides the status view or shows
 * an alert.
 */
package com.nokia.mid.appl.messenger.qq.im;

import com.nokia.mid.appl.kqq4.qq.comm.LoginRequest;
import com.nokia.mid.appl.kqq4.qq.comm.PacketCallback;
import com.nokia.mid.appl.kqq4.qq.comm.PacketListener;
import com.nokia.mid.appl.kqq4.qq.comm.struct.LoginResult;
import com.nokia.mid.appl.kqq4.qq.comm.struct.Packet;
import com.nokia.mid.appl.kqq4.qq.config.Settings;

final class ImSession implements PacketListener, PacketCallback
{
    private String           account;
    private boolean            started = true;
    private boolean            suspended = true;
    /**
     * Cleared by setAutoLogin; while false, each tick counts toward a forced disconnect and
     * non-forced disconnects are skipped.
     */
    private boolean            active = true;
    private int                idleTicks = 0;
    private int             failureCount = 0;
    private int                retryCount = 0;
    private boolean                restartPending = false;

    ImSession()
    {
        account = "";
    }

    /**
     * Any packet resets the failure count, under the object lock shared with tick and onReady.
     */
    public final void onPacket(Packet packet)
    {
        synchronized (this)
        {
            failureCount = 0;
        }
        switch (packet.command)
        {
        default:
            return;

        case 117:
            AppCore.loginFlow.onSocketFailed(((LoginResult)packet).uin,
                    ((LoginResult)packet).token);
            return;

        case 102:
            disconnect(2, false);
            return;

        case 81:
            disconnect(0, true);
            return;
        }
    }

    public final void setAccount(String name)
    {
        account = name;
    }

    /**
     * Also starts the login countdown: on the sixth tick with active still false, tick forces a
     * disconnect.
     */
    public final void setAutoLogin(boolean restart)
    {
        restartPending = restart;
        AppCore.sender.addListener(this);
        markLoginPending();
    }

    // Periodic tick: retries after 30 idle ticks and gives up after too many
    // unanswered retries or while a login stays pending for too long.
    public final void tick()
    {
        if (started)
            return;
        AppCore.sender.pump();
        if (!suspended)
        {
            idleTicks++;
            // With no packets, pings go out at ticks 30 through 180, and the seventh increment, at
            // tick 210, disconnects with reason 1.
            if (idleTicks >= 30)
            {
                synchronized (this)
                {
                    failureCount++;
                    if (failureCount > 6)
                    {
                        disconnect(1, false);
                        return;
                    }
                }
                idleTicks = 0;
                AppCore.sender.sendPing(this);
            }
        }
        if (!active)
        {
            retryCount++;
            // Forced, so it runs although active is false.
            if (retryCount > 5)
                disconnect(0, true);
        }
    }

    private static void shutdownServices()
    {
        AppCore.loginFlow.abort();
        AppCore.account.setOnline(true);
        AppCore.outbox.clearAll();
        AppCore.itemStore.clearAll();
        AppCore.heartbeat.stop();
    }

    private void releaseResources()
    {
        AppCore.loginFlow.retryPending();
        AppCore.outbox.flushQueue();
        AppCore.heartbeat.reset();
        AppCore.itemCache.resetAll();
        AppCore.routing.resetSession();
        AppCore.dispatcher.reset();
        cleanup();
    }

    private static void resetState()
    {
        AppCore.account.clearSession();
        AppCore.account.flush();
    }

    /**
     * Non-forced calls are dropped while active is false. releaseResources ends in cleanup, which
     * stops the sender again, turns keep-alive off and sets active back to true before the
     * reconnect or suspend choice.
     */
    private void disconnect(int reason, boolean force)
    {
        if (!force && !active)
            return;
        AppCore.sender.stop();
        resetState();
        shutdownServices();
        releaseResources();
        if (restartPending)
        {
            AppCore.loginFlow.connect();
            restartPending = false;
        } else
        {
            AppCore.suspend();
        }
        if (force)
        {
            AppCore.statusView.onHide();
            return;
        } else
        {
            Alerts.show(reason);
            return;
        }
    }

    /**
     * The account string, or Settings' default when empty, is passed to the sender as its server
     * address before it starts.
     */
    public final void start()
    {
        if (account == null || account.length() == 0)
            account = Settings.defaultAccount();
        AppCore.sender.setServerAddress(account);
        AppCore.sender.start();
        started = false;
    }

    protected final void stop()
    {
        started = true;
        AppCore.sender.stop();
    }

    private void cleanup()
    {
        stop();
        resume();
        resetCounters();
    }

    public final void pause()
    {
        suspended = false;
    }

    private void resume()
    {
        suspended = true;
    }

    private void markLoginPending()
    {
        active = false;
    }

    private void resetCounters()
    {
        failureCount = 0;
        retryCount = 0;
        active = true;
    }

    /**
     * The login flow handles the error first; only if it declines does a non-forced disconnect
     * follow.
     */
    public final void onError(int errorCode)
    {
        if (!AppCore.loginFlow.handleFailure(errorCode))
            disconnect(errorCode, false);
    }

    public final void onCode(short code)
    {
    }

    public final void onReady()
    {
        synchronized (this)
        {
            failureCount = 0;
        }
    }

    public final void sendLoginRequest(String password)
    {
        if (account == null || account.length() == 0)
            account = Settings.defaultAccount();
        (new LoginRequest()).send(account, password, AppCore.appKey,
                AppCore.sender);
    }
}
