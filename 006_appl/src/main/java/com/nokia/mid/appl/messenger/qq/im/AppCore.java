/*
 * Builds the messaging handlers in its constructor and publishes them through static fields, so
 * the UI and the handlers reach each other through this class. start() installs the status view
 * and listener, using no-op ones for null, and schedules a timer that calls run() every second.
 * While the static stopped flag is false, run() ticks the handlers in a fixed order. Most other
 * static methods forward to a single handler, some after range or online checks. The constructor
 * has to run before those methods, because until then the handler fields are null.
 */
package com.nokia.mid.appl.messenger.qq.im;

import com.nokia.mid.appl.kqq4.qq.comm.PacketChannel;
import com.nokia.mid.appl.kqq4.qq.config.Settings;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

// Central application core. Creates the IM handlers, keeps them in static
// fields and drives them once a second from a timer.
public final class AppCore extends TimerTask {
    public static final String[] PROVINCES = new String[]{"江苏", "湖南", "广东",
            "四川", "辽宁", "湖北", "浙江", "河南", "河北", "北京", "吉林", "黑龙江",
            "安徽", "山东", "福建", "重庆", "上海", "江西", "陕西", "天津", "广西",
            "内蒙", "山西", "贵州", "云南", "香港", "新疆", "甘肃", "海南", "宁夏",
            "青海", "澳门", "台湾", "西藏"};
    protected static StatusView statusView;
    protected static ChatListener callback;
    protected static UiHandler uiHandler;
    public static SyncState pageStore;
    protected static Account account;
    protected static PacketChannel sender;
    protected static Settings settings;
    protected static MessageDispatcher itemStore;
    protected static MessageStore outbox;
    protected static ImStateHandler dispatcher;
    protected static ChatController routing;
    protected static HeartbeatSender heartbeat;
    protected static LoginFlow loginFlow;
    protected static ImSession connector;
    protected static ContactListManager itemCache;
    /**
     * Set by the constructor and sent by LoginFlow with both the hello and the login request.
     */
    public static String appKey = "";
    /**
     * Starts true, so run() does nothing until start() clears it. suspend() sets it again without
     * touching the timer, while stop() cancels the timer but leaves this flag as it was.
     */
    private static boolean stopped = true;
    /**
     * Created by the first start() and set back to null by stop(), so a start() after stop()
     * builds a fresh Timer, since a cancelled java.util.Timer cannot schedule again.
     */
    private Timer timer = null;

    /**
     * Each call replaces every shared handler and the key, so a second instance discards the first
     * one's state. The PacketChannel is built last because it takes the dispatcher and the session
     * created just before it.
     */
    public AppCore(String key, boolean enabled) {
        appKey = key;
        pageStore = new SyncState();
        account = new Account();
        itemStore = new MessageDispatcher();
        outbox = new MessageStore();
        dispatcher = new ImStateHandler();
        routing = new ChatController();
        heartbeat = new HeartbeatSender();
        loginFlow = new LoginFlow();
        connector = new ImSession();
        itemCache = new ContactListManager();
        sender = new PacketChannel(itemStore, connector);
    }

    public static void setStatusView(StatusView view) {
        statusView = view;
    }

    public static void setUiHandler(UiHandler handler) {
        uiHandler = handler;
    }

    private static void setCallback(ChatListener listener) {
        callback = listener;
    }

    public static void setSettings(Settings cfg) {
        settings = cfg;
    }

    /**
     * The login state machine ticks first, then the message store, session, heartbeat, contact
     * list, chat routing and state handler. Each handler decides for itself whether this tick has
     * work.
     */
    public final void run() {
        if (stopped) {
            return;
        }
        loginFlow.tick();
        outbox.tick();
        connector.tick();
        heartbeat.tick();
        itemCache.onTick();
        routing.onIdleTick();
        dispatcher.tick();
    }

    /**
     * View and listener are replaced on every call, but the timer is scheduled only while none
     * exists. After suspend(), calling start() again just clears the flag. The first tick comes
     * one second after scheduling.
     */
    public final void start(StatusView view, ChatListener listener) {
        if (view == null) {
            view = new EmptyImListener();
        }
        if (listener == null) {
            listener = new NullCallback();
        }
        setCallback(listener);
        setStatusView(view);
        stopped = false;
        if (timer == null) {
            timer = new Timer();
            // A separate wrapper task is scheduled instead of this object, because a TimerTask can
            // be scheduled only once (a second attempt throws IllegalStateException). This lets
            // start() after stop() schedule again.
            timer.schedule(new TimerTask() {
                public void run() {
                    AppCore.this.run();
                }
            }, 1000L, 1000L);
        }
    }

    public static void goOnline() {
        Account.resetLoginState();
        connector.setAutoLogin(true);
    }

    /**
     * Cancels the timer outright, whereas suspend() only makes run() skip its work, and closes the
     * connection (the server then takes the number offline).
     */
    public final void stop() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        connector.stop();
    }

    /**
     * Idles the login flow and turns off automatic login, but unlike stop() it leaves the
     * connection open.
     */
    public static void goOffline() {
        loginFlow.markIdle();
        connector.setAutoLogin(false);
    }

    public static void abortLogin() {
        loginFlow.abort();
    }

    public static void suspend() {
        stopped = true;
    }

    /**
     * Accepts 10001 through 999999999999: 10000 gives false, 10001 true. LoginFlow refuses a login
     * with -1 when this fails.
     */
    public static boolean isValidUin(long uin) {
        if (uin <= 10000L) {
            return false;
        }
        if (uin > 999999999999L) {
            return false;
        }
        return true;
    }

    public static long getUin() {
        if (account.isOnline()) {
            return account.getUin();
        }
        return 0L;
    }

    public static String getSessionKey() {
        if (account.isOnline()) {
            return account.getSessionKey();
        }
        return "";
    }

    /**
     * Gives 20 until LoginFlow reports a completed login, whatever code the account holds. getUin
     * and getSessionKey ask the account's online state instead.
     */
    public final short getStatus() {
        if (isLoggedIn()) {
            return account.getStatusCode();
        }
        return 20;
    }

    /**
     * Falls back to the number as decimal text when the account has no name, so 123456 becomes
     * "123456". This holds online or not.
     */
    public static String getUinText() {
        String s;
        if ((s = account.getAccountName()) == null || s.length() == 0) {
            s = new StringBuffer().append(account.getUin()).append("")
                    .toString();
        }
        return s;
    }

    private static ContactDetail getSelfProfile() {
        return dispatcher.getProfile();
    }

    public static boolean isLoggedIn() {
        return loginFlow.isLoggedIn();
    }

    /**
     * Packs four bits: 1 for automatic routing, 2 for status code 40, 4 when online and 8 when
     * page field 0 holds 1. Example: online with status 40 and nothing else gives 2 | 4 = 6.
     */
    public static int getStatusFlags() {
        int onlineFlag = 0;
        int statusFlags = 0;
        int pageFlag = pageStore.getShortField(0) == 1 ? 8 : 0;
        if (account.getStatusCode() == 40) {
            statusFlags = 2;
        }
        if (account.isOnline()) {
            onlineFlag = 4;
        }
        if (account.isAutoRouting()) {
            statusFlags |= 1;
        }
        return ((statusFlags | onlineFlag) | pageFlag);
    }

    public static Vector getContacts() {
        return outbox.getActiveList();
    }

    public static int startLogin(long uin, String password, short flags) {
        return loginFlow.login(uin, password, flags);
    }

    /**
     * Only 10, 20, 30 and 40 pass (otherwise -1), and the current code returns -2 without sending.
     * Otherwise the command goes out and the local code changes at once, without waiting for a
     * reply.
     */
    public static short setOnlineStatus(short status) {
        if (status != 30 && status != 40 && status != 20 && status != 10) {
            return -1;
        }
        if (status == account.getStatusCode()) {
            return -2;
        }
        dispatcher.sendCommand(status);
        account.setStatusCode(status);
        return status;
    }

    public static String getSlotName(int code) {
        if (code >= 16) {
            return null;
        }
        return account.getSlotNames()[code];
    }

    /**
     * Makes two passes over slots 1 to 15, so slot 0 is never reported. The first pass counts
     * slots with a name or a nonzero count, and the second fills an array of exactly that size.
     * Example: only slots 2 and 5 in use gives {2, 5}. Returns null, not an empty array, when no
     * slot qualifies.
     */
    public static int[] getActiveSlots() {
        int count = 0;
        int i = 1;
        while (i < 16) {
            if (account.getSlotNames()[i].length() != 0
                    || account.getSlotCounts()[i] != 0) {
                ++count;
            }
            ++i;
        }
        if (count == 0) {
            return null;
        }
        int[] slots = new int[count];
        int next = 0;
        int j = 1;
        while (j < 16) {
            if (account.getSlotNames()[j].length() != 0
                    || account.getSlotCounts()[j] != 0) {
                slots[next] = j;
                ++next;
            }
            ++j;
        }
        return slots;
    }

    public static QueueItem getCurrentTask() {
        return itemStore.getFirstItem();
    }

    /**
     * A thread whose timestamp equals the account's own number is answered from the state
     * handler's own profile. Every other thread goes to the chat controller.
     */
    public final ContactDetail getProfileFor(ChatThread thread) {
        if (thread == null) {
            return null;
        }
        if (thread.getTimestamp() == account.getUin()) {
            return getSelfProfile();
        }
        return routing.openDetail(thread);
    }

    public static void setItemName(ChatThread item, String text) {
        itemStore.sendTextMessage(item, text);
    }

    public static short getRoutingStatus(ChatThread sender) {
        return routing.removeContact(sender);
    }

    public static void dispatchFrame(ChatThread sender) {
        routing.addContact(sender);
    }

    public static void configureRouting(short loadFriends, short loadGroups,
            short loadFollows, boolean manual) {
        routing.sendCommand(loadFriends, loadGroups, loadFollows, manual);
    }

    public static short getRouteStatus(long uin) {
        return routing.openContact(uin);
    }

    public static void bindName(long sender, String text) {
        routing.sendText(sender, text);
    }

    public static void removeRoute(long sender) {
        routing.sendPresence(sender);
    }

    public static void updateName(long sender, String signature) {
        routing.sendNotice(sender, signature);
    }

    public static void removeEntry(ChatSession session) {
        if (session == null) {
            return;
        }
        itemCache.onGroupSelected(session);
    }

    public static short sendFrame(ChatThread sender, String text) {
        if (sender != null) {
            return routing.renameContact(sender, text);
        }
        return -1;
    }

    public static void setSessionKey(String msg) {
        itemStore.setPendingKey(msg);
    }

    public static short getPageState(int page) {
        return pageStore.getShortField(page);
    }

    public static Vector getPageItems(int page) {
        return pageStore.getVectorField(page);
    }

    public static void setPageItems(int page, Vector users) {
        pageStore.setVectorField(page, users);
    }

    public static void clearAccountFlag() {
        account.setAccountFlag(false);
    }

    public static void setPageState(int page, short state) {
        pageStore.setShortField(page, state);
    }

    /**
     * Tests the account for null rather than for being online, so it returns 0 only before any
     * instance has been constructed.
     */
    public static long getCurrentUin() {
        if (account != null) {
            return account.getUin();
        }
        return 0L;
    }

    public static Vector getFriendGroups() {
        return account.getFriendGroups();
    }

    public static Vector getGroupList() {
        return account.getGroups();
    }

    public static Vector getPendingList() {
        return outbox.getPendingItems();
    }

    public static Vector getBlockedList() {
        return outbox.getRemoteItems();
    }

    public static Vector getFollowList() {
        return outbox.getSlots();
    }

    public static Vector getSpecialList() {
        return account.getSpecialGroups();
    }

    /**
     * The state changes first so that the ids and states collected next already include it. The
     * account keeps that snapshot, and then the contact list manager syncs its groups.
     */
    public static void applyEntryFlag(ChatSession session, byte type) {
        session.changeState(type);
        account.setContacts(ContactListManager.collectIds(),
                ContactListManager.collectStates());
        itemCache.syncGroups();
    }

    public static void addEntry(ChatSession session) {
        if (session == null) {
            return;
        }
        itemCache.openGroup(session.getTimestamp());
    }

    public static void setEntryName(ChatSession session, String msg) {
        itemStore.sendGroupText(session, msg);
    }

    public static void clearSession() {
        account.clearSessionData();
    }

    public static void dropSession() {
        account.dropSessionData();
    }

    public static void flushEntries() {
        itemCache.clearCurrent();
    }

    /**
     * Connects only if an earlier startLogin stopped with -3 because no server was set; otherwise
     * nothing happens.
     */
    public static void finishLogin() {
        loginFlow.retryPending();
    }

    public static void pauseLogin() {
        loginFlow.pause();
    }

    public static void resumeLogin() {
        loginFlow.resume();
    }

    public static void storeSetting(String key, String value) {
        MessageDispatcher.handleTextMessage(key, value);
    }

    public static byte[] getPendingData() {
        return loginFlow.getKeyBytes();
    }

    public static void setItemNameByType(byte type, String name) {
        itemStore.sendEvent(type, name);
    }

    public static boolean isLoginInProgress() {
        return loginFlow.isLoggingIn();
    }

    public static boolean isLoginPaused() {
        return loginFlow.isPaused();
    }

    public static Vector getRouteItems(long uin) {
        return routing.loadHistory(uin);
    }

    public static void openSocket(String msg) {
        connector.sendLoginRequest(msg);
    }
}
