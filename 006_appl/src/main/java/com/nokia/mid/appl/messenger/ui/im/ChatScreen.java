/*
 * Builds and drives the main messenger UI: the constructor cuts the tab icons, creates every panel
 * and service, and starts the network cache, the core client and the saved-session restore. Panels
 * call back into this object for shared drawing (bottom title bar, tip bar with clock or scrolling
 * tip, centred bubble and footer), for menu building and for command dispatch through onCommand.
 * Toggle state lives in AppCore page states: state 0 mutes playSound, state 1 mutes vibrate, and
 * state 5 is flipped by command 43. The ready flag decides whether selection and refresh act on
 * the current AppCore task or fall back to the login form.
 */
package com.nokia.mid.appl.messenger.ui.im;

import com.nokia.mid.appl.messenger.qq.im.AppCore;
import com.nokia.mid.appl.messenger.qq.im.ChatGroup;
import com.nokia.mid.appl.messenger.qq.im.ChatMessage;
import com.nokia.mid.appl.messenger.qq.im.ChatSession;
import com.nokia.mid.appl.messenger.qq.im.ChatThread;
import com.nokia.mid.appl.messenger.qq.im.QueueItem;

import com.nokia.mid.appl.kqq4.StringTable;
import com.nokia.mid.appl.kqq4.qq.config.Settings;
import com.nokia.mid.appl.kqq4.qq.util.AppLifecycle;
import com.nokia.mid.appl.kqq4.qq.util.HttpCommunicator;
import com.nokia.mid.appl.kqq4.ui.library.ActionListener;
import com.nokia.mid.appl.kqq4.ui.library.AvatarRenderer;
import com.nokia.mid.appl.kqq4.ui.library.ClipState;
import com.nokia.mid.appl.kqq4.ui.library.Colors;
import com.nokia.mid.appl.kqq4.ui.library.GameCanvas;
import com.nokia.mid.appl.kqq4.ui.library.GraphicsUtil;
import com.nokia.mid.appl.kqq4.ui.library.MenuItem;
import com.nokia.mid.appl.kqq4.ui.library.PopupMenu;
import com.nokia.mid.appl.kqq4.ui.library.ResourceLoader;
import com.nokia.mid.appl.kqq4.ui.library.TextRenderer;

import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.TimerTask;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public final class ChatScreen implements ActionListener, PlayerListener {
    /**
     * Resolved once, when the class loads; used by both the startup and the exit notice.
     */
    private static final String statusText = StringTable.get(0x89);
    private static final String tabLabel = StringTable.get(0xf2);
    private static final String historyLabel = StringTable.get(0x9c);
    private static final String clearLabel = StringTable.get(0x8c);
    /**
     * Wrapped text shown by drawBubble and drawFooter; it stays null until setBubbleText runs, and
     * both draw methods do nothing while it is null.
     */
    private TextBlock tipBubble = null;
    /**
     * Width of the footer box, set to the canvas width each time setBubbleText runs.
     */
    private int tipWidth = 0;
    public GameCanvas canvas;
    ImTabBar chatPanel;
    ContactListScreen sendButton;
    ImListPanel emojiButton;
    ContactList moreButton;
    LoginForm contactLoader;
    ChatScreen2 messageMenu;
    MessageViewPanel settingsPanel;
    ImProfilePanel noticePanel;
    ChatListView replyPanel;
    ImScreen statusPanel;
    ProfileSettingsForm historyPanel;
    ImContactsScreen forwardPanel;
    SoundPlayer soundPlayer;
    AppCore imClient;
    SessionState localStore;
    Settings configStore;
    /**
     * Cached from TextRenderer.font in the constructor and used to centre text vertically inside
     * 24-pixel bars.
     */
    final int fontHeight;
    /**
     * Current tip; null makes drawTipBar show the clock instead.
     */
    private String tipText;
    private int tipTextWidth;
    /**
     * Marquee position, kept at zero or below and lowered by 3 on each frame that scrolls.
     */
    private int scrollOffset;
    private long tipStartTime;
    /**
     * Lifetime of the tip in milliseconds, measured from tipStartTime; -1 means it never expires.
     */
    private long tipDuration;
    Random random;
    private Player messagePlayer;
    private Player globalPlayer;
    /**
     * False until login completes; handleSelection then returns false and refresh reloads the
     * login form instead of showing the tab bar.
     */
    public boolean ready;
    public boolean flagged;
    /** Groups without a name are listed too (off: they are left out of the contact list). */
    boolean showUnnamedGroups;
    public int lastMode;
    HttpCommunicator dataCache;
    ChatInputScreen keepAliveTask;
    /**
     * Selects theme 1 when true and theme 0 when false; also picks the label of menu item 34.
     */
    private boolean optionOn;

    public ChatScreen(MIDlet midlet) {
        fontHeight = TextRenderer.font.getHeight();
        random = new Random();
        ready = false;
        flagged = false;
        optionOn = false;
        canvas = new GameCanvas(midlet);
        canvas.setViewport(0, 0, 240, 320);
        Image resources;
        // The strip's height is used as the side of each square tile, so a 16-pixel-high strip
        // gives 16x16 icons read from x = 0, 16, 32 and so on.
        int widthHint = (resources = ResourceLoader.loadImage("/tabico.png")).getHeight();
        int[] pixels = new int[widthHint * widthHint];
        Image[] icons = new Image[9];
        int index = 0;
        // the strip holds nine square icons side by side
        for (; index < 9; index++) {
            resources.getRGB(pixels, 0, widthHint, index * widthHint, 0, widthHint, widthHint);
            // The pixels buffer is reused for every tile, which is fine because createRGBImage
            // builds a separate image from the array each time.
            icons[index] = Image.createRGBImage(pixels, widthHint, widthHint, true);
        }

        // Only tiles 4, 5 and 6 are used, as the icons of the three tab panels.
        sendButton = new ContactListScreen(icons[5], tabLabel, this);
        emojiButton = new ImListPanel(icons[4], StringTable.get(0xf4), this);
        moreButton = new ContactList(icons[6], StringTable.get(0xf3), this);
        contactLoader = new LoginForm(this);
        chatPanel = new ImTabBar(canvas, this);
        messageMenu = new ChatScreen2(this);
        settingsPanel = new MessageViewPanel(this);
        replyPanel = new ChatListView(this);
        noticePanel = new ImProfilePanel(this);
        statusPanel = new ImScreen(this);
        historyPanel = new ProfileSettingsForm(this);
        forwardPanel = new ImContactsScreen(this);
        soundPlayer = new SoundPlayer(this);
        keepAliveTask = new ChatInputScreen(this);
        // Theme 0 is set before AppCore is built, because AppCore receives Colors.shared.
        Colors.setTheme(0);
        // The cache starts before Settings is created, since Settings receives it along with this
        // screen and the client.
        dataCache = new HttpCommunicator(4, 20);
        dataCache.start();
        canvas.init();
        imClient = new AppCore(Colors.shared, false);
        configStore = new Settings(dataCache, this, imClient);
        localStore = new SessionState();
        canvas.activate();
        contactLoader.reload();
        Settings.load();
        // A saved session is handed to AppCore as its session key, then the local copy is reset so
        // it is consumed only once.
        if (localStore.isLoaded()) {
            AppCore.setSessionKey(localStore.serialize());
            localStore.reset();
        }

    }

    /**
     * Both lifecycle hooks only close any open popup menu.
     */
    public static void pauseLibrary() {
        PopupMenu.deactivate();
    }

    public static void resumeLibrary() {
        PopupMenu.deactivate();
    }

    /**
     * Goes offline, stops every lifecycle task and the client, then blocks the calling thread for
     * two seconds before returning; an interrupt just ends the wait early. Both exit paths call
     * this before notifyDestroyed.
     */
    public final void shutdown() {
        AppCore.goOffline();
        AppLifecycle.stopAll();
        imClient.stop();
        try {
            Thread.sleep(2000L);
        } catch (InterruptedException _ex) {
            return;
        }
        return;
    }

    /**
     * Paints a 24-pixel bar along the bottom of the canvas bounds: two edge lines, a fill, left-
     * and right-anchored texts, and a blinking centre icon chosen by the type of AppCore's current
     * task. With no task, the client's own status icon is drawn and does not blink. If the task is
     * none of the three known types, nothing is drawn in the centre.
     */
    public final void drawTitleBar(boolean showIcon, String leftText, String rightText, javax.microedition.lcdui.Graphics out) {
        int height;
        ClipState clip;
        int iconY = (clip = canvas.getBounds()).height - (height = 24);
        int textY = (height - fontHeight) / 2;
        out.setColor(Colors.barEdge);
        out.drawLine(0, iconY, canvas.getWidth(), iconY);
        out.setColor(Colors.barHighlight);
        out.drawLine(0, iconY + 1, canvas.getWidth(), iconY + 1);
        out.setColor(Colors.barFill);
        out.fillRect(0, iconY + 2, clip.width, height - 2);
        out.setColor(Colors.textColor);
        TextRenderer.drawString(leftText, 2, iconY + textY, 20, out);
        TextRenderer.drawString(rightText, clip.width - 2, iconY + textY, 24, out);
        // blinks between the item icon and the press hint
        int frame = canvas.getTick() % 8 / 4;
        Image pressIcon = ResourceLoader.loadImage("/press5.png");
        QueueItem task;
        short iconType;
        if ((task = AppCore.getCurrentTask()) != null) {
            if (task instanceof ChatThread) {
                ChatThread thread = (ChatThread) task;
                if (frame == 0) {
                    AvatarRenderer.drawFace(thread.getPriority(), thread.getLevel2(), clip.width / 2, iconY + height / 2, 3, out);
                    return;
                }
                // On the second phase the press hint is drawn only when showIcon is set; otherwise
                // the centre is left blank.
                if (showIcon) {
                    out.drawImage(pressIcon, clip.width / 2, iconY + height / 2, Graphics.HCENTER | Graphics.VCENTER);
                }
                return;
            } else if (task instanceof ChatSession) {
                ChatSession session = (ChatSession) task;
                if (frame == 0) {
                    drawIcon(session.getType(), clip.width / 2, iconY + height / 2, 3, out);
                    return;
                }
                if (showIcon) {
                    out.drawImage(pressIcon, clip.width / 2, iconY + height / 2, Graphics.HCENTER | Graphics.VCENTER);
                }
                return;
            } else if (!(task instanceof ChatGroup)) {
                return;
            }
            if (frame != 0) {
                if (showIcon) {
                    out.drawImage(pressIcon, clip.width / 2, iconY + height / 2, Graphics.HCENTER | Graphics.VCENTER);
                }
                return;
            }
            // A chat group shows status icon 4 on the first phase, drawn by the shared call below.
            iconType = 4;
        } else {
            iconType = imClient.getStatus();
        }
        AvatarRenderer.drawStatus(iconType, clip.width / 2, iconY + height / 2, 3, out);
    }

    public final void drawTitleBarDefault(String leftText, String rightText, Graphics out) {
        drawTitleBar(true, leftText, rightText, out);
    }

    /**
     * Flags the tab bar with pendingSwitch, shows the status text in the bubble, then asks AppCore
     * to go online; showExitNotice follows the same steps with busy and goOffline.
     */
    public final void showStartupNotice() {
        chatPanel.pendingSwitch = true;
        String text = statusText;
        canvas.getBounds();
        setBubbleText(text);
        AppCore.goOnline();
    }

    private void showExitNotice() {
        chatPanel.busy = true;
        String text = statusText;
        canvas.getBounds();
        setBubbleText(text);
        AppCore.goOffline();
    }

    /**
     * Dispatches command ids from menu items built by buildMenu and from other panels; unknown ids
     * are ignored. Ids 38 and 39 never reach here, because buildMenu routes them to the caller's
     * listener.
     */
    public final void onCommand(int commandId) {
        switch (commandId) {
            case 20:
                {
                    AppCore.setOnlineStatus((short) 10);
                    break;
                }
            case 21:
                {
                    AppCore.setOnlineStatus((short) 40);
                    break;
                }
            case 22:
                {
                    forwardPanel.showMainList(AppCore.getPageItems(6), false);
                    break;
                }
            case 37:
                {
                    forwardPanel.showMainList(AppCore.getPageItems(6), true);
                    break;
                }
            case 36:
                {
                    forwardPanel.showEntryList(messageMenu.getQuickReplies());
                    break;
                }
            case 28:
                {
                    statusPanel.showNumberInput();
                    break;
                }
            case 29:
                {
                    historyPanel.show();
                    break;
                }
            case 30:
                {
                    // Toggle: a state of 0 becomes 1, and any other value resets to 0. Cases 32
                    // and 43 work the same way on page states 1 and 5.
                    if (AppCore.getPageState(0) == 0) {
                        AppCore.setPageState(0, (short) 1);
                        break;
                    }
                    AppCore.setPageState(0, (short) 0);
                    break;
                }
            case 32:
                {
                    if (AppCore.getPageState(1) == 0) {
                        AppCore.setPageState(1, (short) 1);
                        break;
                    }
                    AppCore.setPageState(1, (short) 0);
                    break;
                }
            case 34:
                {
                    toggleOption();
                    break;
                }
            case 43:
                {
                    if (AppCore.getPageState(5) == 0) {
                        AppCore.setPageState(5, (short) 1);
                        break;
                    }
                    AppCore.setPageState(5, (short) 0);
                    break;
                }
            case 15:
                {
                    showExitNotice();
                    break;
                }
            // Four ids share the accept action.
            case 104:
            case 16:
            case 6:
            case 1:
                {
                    soundPlayer.accept();
                    break;
                }
            case 2:
                {
                    soundPlayer.decline();
                    break;
                }
            case 3:
                {
                    // Same steps as exitApp.
                    shutdown();
                    canvas.getMidlet().notifyDestroyed();
                }
        }
    }

    /**
     * Rebuilds the menu for the given mode, clearing it first, so an unknown mode leaves it empty.
     * Nearly all items send their command back to this object; only the two extra items in mode 14
     * go to the caller's listener, and they are left out when forChild is true.
     */
    public final void buildMenu(PopupMenu menu, int mode, ActionListener listener, boolean forChild) {
        menu.clear();
        switch (mode) {
            default:
                return;
            case 11:
                {
                    menu.addItem(new MenuItem(StringTable.get(0xb9), 20, this, 0));
                    menu.addItem(new MenuItem(StringTable.get(0xb8), 21, this, 0));
                    menu.addItem(new MenuItem(StringTable.get(0xb7), 22, this, 0));
                    return;
                }
            case 13:
                {
                    menu.addItem(new MenuItem(clearLabel, 28, this, 0));
                    menu.addItem(new MenuItem(StringTable.get(0x9e), 29, this, 0));
                    return;
                }
            case 14:
                {
                    // Labels are picked from the current toggle state, so each item names the
                    // action its command will take next.
                    menu.addItem(new MenuItem(StringTable.get((AppCore.getPageState(0) == 0) ? 0x96 : 0xac), 30, this, 0));
                    menu.addItem(new MenuItem(StringTable.get((AppCore.getPageState(1) == 0) ? 0x97 : 0xad), 32, this, 0));
                    if (optionOn) {
                        menu.addItem(new MenuItem(StringTable.get(0xa8), 34, this, 0));
                    } else {
                        menu.addItem(new MenuItem(StringTable.get(0xa9), 34, this, 0));
                    }
                    menu.addItem(new MenuItem(historyLabel, 36, this, 0));
                    menu.addItem(new MenuItem(StringTable.get(0x99), 37, this, 0));
                    if (!forChild) {
                        menu.addItem(new MenuItem(StringTable.get(0x94), 38, listener, 0));
                        menu.addItem(new MenuItem(StringTable.get(0x93), 39, listener, 0));
                    }
                    return;
                }
        }
    }

    /**
     * Opens the detail view for AppCore's current task and returns whether the selection was
     * consumed. It returns false when not ready, when there is no task, or on any Throwable. It
     * returns true for every other case, including unknown task types and groups with no last
     * message, where nothing is shown.
     */
    public final boolean handleSelection() {
        try {
            QueueItem task;
            if (!ready || (task = AppCore.getCurrentTask()) == null) {
                return false;
            }
            if (task instanceof ChatThread) {
                ChatThread thread = (ChatThread) task;
                messageMenu.showContact(thread);
                return true;
            } else if (task instanceof ChatSession) {
                ChatSession session = (ChatSession) task;
                messageMenu.showGroup(session);
                return true;
            } else if (!(task instanceof ChatGroup)) {
                return true;
            }
            ChatGroup group;
            ChatMessage msg;
            if ((msg = (group = (ChatGroup) task).peekLastMessage()) != null) {
                if (msg.getSubType() == 9) {
                    replyPanel.showMessage(msg);
                    return true;
                }
                // For subtype 10, a message that is a phone number opens nothing but still counts
                // as handled.
                if (msg.getSubType() == 10) {
                    if (!msg.isPhoneNumber()) {
                        replyPanel.showMessage(msg);
                    }
                    return true;
                }
                // Any other subtype goes to the status panel.
                statusPanel.onMessage(msg);
                return true;
            }
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * A null text clears the tip and leaves the timing fields unchanged. Passing -1 as the
     * duration keeps the tip until it is replaced.
     */
    public final void showTip(String text, long durationMillis) {
        tipText = text;
        if (text == null) {
            return;
        }
        tipTextWidth = TextRenderer.font.stringWidth(text);
        scrollOffset = 0;
        tipStartTime = System.currentTimeMillis();
        tipDuration = durationMillis;
    }

    /**
     * Draws the 24-pixel tip bar at top, showing either the clock or the tip clipped to the width
     * minus 20, then restores the caller's clip and draws the toggle icon in the free 20 pixels on
     * the right. The icon is 3 while sound is on, 4 while sound is off and vibration on, and 5
     * when both are off.
     */
    public final void drawTipBar(int top, Graphics out) {
        int clipX = out.getClipX();
        int clipY = out.getClipY();
        int clipHeight = out.getClipHeight();
        int clipWidth = out.getClipWidth();
        int textWidth = canvas.getWidth() - 20;
        out.setColor(Colors.tipBarFill);
        out.fillRect(0, top, canvas.getWidth(), 24);
        out.setClip(0, top, textWidth, 24);
        int textY = top + (24 - fontHeight) / 2;
        long currentTimeStamp = System.currentTimeMillis();
        if (tipText == null) {
            out.setColor(Colors.textColor);
            // With no tip, the bar shows the current time as month-day hour:minute, centred.
            TextRenderer.drawString(formatDateTime(currentTimeStamp), textWidth / 2, textY, 17, out);
        } else {
            // A duration of -1 keeps the tip until showTip replaces it. Once it expires, the tip
            // is cleared and this frame draws no tip text; from the next frame the bar shows the clock
            // again.
            if (tipDuration != -1L && currentTimeStamp - tipStartTime > tipDuration) {
                tipText = null;
            } else if (tipTextWidth < textWidth) {
                out.setColor(Colors.textColor);
                TextRenderer.drawString(tipText, textWidth / 2, textY, 17, out);
            } else {
                // marquee: two copies 50px apart scroll left by 3px per frame
                out.setColor(Colors.textColor);
                // The negated offset modulo the period (text width plus 50), negated again, stays
                // in the range from -(period-1) to 0. For example, width 200 gives period 250; an
                // offset of -260 gives scroll -10, and the second copy is drawn at 240.
                int scroll = -(-scrollOffset % (tipTextWidth + 50));
                TextRenderer.drawString(tipText, scroll, textY, 20, out);
                TextRenderer.drawString(tipText, scroll + tipTextWidth + 50, textY, 20, out);
                // The offset is reset just above Integer.MIN_VALUE so the subtraction by 3 can
                // never wrap around.
                if (scrollOffset < -2147483548) {
                    scrollOffset = 0;
                }
                scrollOffset -= 3;
            }
        }
        out.setClip(clipX, clipY, clipWidth, clipHeight);
        int iconIndex = (AppCore.getPageState(0) == 0) ? 3 : ((AppCore.getPageState(1) == 0) ? 4 : 5);
        drawIcon(iconIndex, canvas.getWidth() - 10, top + 24 / 2, 3, out);
    }

    /**
     * Paints a header strip 24 pixels high from x to the right edge of the canvas: a top line, a
     * fill and a bottom line.
     */
    public final void drawDivider(int x, int y, Graphics out) {
        int height;
        out.setColor(Colors.headerTop);
        out.drawLine(x, y, canvas.getWidth(), y);
        out.setColor(Colors.headerFill);
        height = 24;
        out.fillRect(x, y + 1, canvas.getWidth(), y + height - 2);
        out.setColor(Colors.headerBottom);
        out.drawLine(x, y + height - 1, canvas.getWidth(), y + height - 1);
    }

    /**
     * Draws a header strip at the top, then its text: alignment 1 centres it, 2 anchors it 5
     * pixels in from the right, and any other value starts it 5 plus 16 pixels in from the left.
     */
    public final void drawAlignedText(String text, int alignment, Graphics out) {
        ClipState clip = canvas.getBounds();
        drawDivider(0, 0, out);
        out.setColor(Colors.textColor);
        out.setFont(TextRenderer.font);
        int height = TextRenderer.font.getHeight();
        String drawText;
        int x;
        int y;
        int flags;
        if (alignment == 1) {
            drawText = text;
            x = clip.x + clip.width / 2;
            y = clip.y + (24 - height) / 2;
            flags = 17;
        } else if (alignment == 2) {
            drawText = text;
            x = clip.x + clip.width - 5;
            y = clip.y + (24 - height) / 2;
            flags = 24;
        } else {
            drawText = text;
            x = clip.x + 5 + 16;
            y = clip.y + (24 - height) / 2;
            flags = 20;
        }
        TextRenderer.drawString(drawText, x, y, flags, out);
    }

    /**
     * Returns "HH:mm" in 24-hour form, using Calendar fields 11 (HOUR_OF_DAY) and 12 (MINUTE) in
     * the default time zone.
     */
    public static String formatTime(long millis) {
        Date timestamp = new Date(millis);
        Calendar cal;
        (cal = Calendar.getInstance()).setTime(timestamp);
        StringBuffer sb;
        (sb = new StringBuffer()).append(padNumber(cal.get(11), 2)).append(':').append(padNumber(cal.get(12), 2));
        return sb.toString();
    }

    /**
     * Returns "MM-dd HH:mm". Calendar month (field 2) counts from zero, hence the +1; field 5 is
     * DAY_OF_MONTH.
     */
    private static String formatDateTime(long millis) {
        Date timestamp = new Date(millis);
        Calendar cal;
        (cal = Calendar.getInstance()).setTime(timestamp);
        StringBuffer sb;
        (sb = new StringBuffer()).append(padNumber(cal.get(2) + 1, 2)).append('-').append(padNumber(cal.get(5), 2)).append(' ').append(padNumber(cal.get(11), 2)).append(':').append(padNumber(cal.get(12), 2));
        return sb.toString();
    }

    /**
     * Left-pads the decimal form of value with '0' characters up to length; longer values are
     * returned as they are. For example, 7 with length 2 gives "07", while 123 stays "123".
     */
    private static String padNumber(int value, int length) {
        StringBuffer sb = new StringBuffer();
        sb.append(value);
        int pad = length - sb.length();

        for (int i = 0; i < pad; i++) {
            // insert(0, 0) inserts the int 0, which appears as the character '0'.
            sb.insert(0, 0);
        }

        return sb.toString();
    }

    /**
     * Wraps text to the canvas width minus 10 pixels, for drawBubble and drawFooter, and sets the
     * footer box to the full canvas width.
     */
    public final void setBubbleText(String text) {
        Font font = TextRenderer.font;
        tipBubble = new TextBlock("", text, font, canvas.getWidth() - (6 + 2 * 2), 0, -1, 0, true);
        tipWidth = canvas.getWidth();
    }

    /**
     * Centres the text block on the canvas bounds with a 5-pixel filled and bordered margin on
     * every side; the rectangle's width is the widest line plus 10, and its height is the lines
     * times the line height plus 10.
     */
    public final void drawBubble(Graphics out) {
        if (tipBubble == null) {
            return;
        }
        int blockHeight = tipBubble.totalLines * tipBubble.lineHeight;
        ClipState clip = canvas.getBounds();
        out.setColor(Colors.bubbleFill);
        out.fillRect(clip.x + (clip.width - tipBubble.maxWidth - 2 * 5) / 2, clip.y + (clip.height - blockHeight - 2 * 5) / 2, tipBubble.maxWidth + 2 * 5, blockHeight + 2 * 5);
        out.setColor(Colors.bubbleBorder);
        out.drawRect(clip.x + (clip.width - tipBubble.maxWidth - 2 * 5) / 2, clip.y + (clip.height - blockHeight - 2 * 5) / 2, tipBubble.maxWidth + 2 * 5 - 1, blockHeight + 2 * 5 - 1);
        if (tipBubble.bodyLineCount == 1) {
        }
        tipBubble.draw(clip.x + (clip.width - tipBubble.maxWidth) / 2, clip.y + (clip.height - blockHeight) / 2, out);
    }

    /**
     * Draws the bubble text inside a rounded box anchored to the bottom of the bounds, with
     * leftText and rightText along the bottom edge. The box height adds 5 + font height + 5 for
     * the soft-key row, the text height plus 10, and 15 above and below. The box is pushed 15
     * pixels below the bottom edge.
     */
    public final void drawFooter(String leftText, String rightText, Graphics out) {
        if (tipBubble == null) {
            return;
        }
        int totalHeight = tipBubble.totalLines * tipBubble.lineHeight + 10;
        Font font;
        int fontHeight = (font = TextRenderer.font).getHeight();
        int boxHeight = 5 + fontHeight + 5 + totalHeight + 2 * 15;
        ClipState clip = canvas.getBounds();
        ClipState box = new ClipState(clip.x + (clip.width - tipWidth) / 2, clip.y + clip.height - boxHeight + 15, tipWidth, boxHeight);
        out.setColor(Colors.bubbleFill);
        out.fillRoundRect(box.x, box.y, box.width, box.height, 15, 15);
        out.setColor(Colors.bubbleBorder);
        out.drawRoundRect(box.x, box.y, box.width - 1, box.height - 1, 15, 15);
        TextBlock bubble = tipBubble;
        int bubbleX;
        int bubbleY;
        // A single line is centred across the box; longer text starts 5 pixels in from its left
        // edge.
        if (tipBubble.bodyLineCount == 1) {
            bubbleX = box.x + (box.width - tipBubble.maxWidth) / 2;
            bubbleY = box.y + 15;
        } else {
            bubbleX = box.x + 5;
            bubbleY = box.y + 15;
        }
        bubble.draw(bubbleX, bubbleY, out);
        out.setColor(Colors.textColor);
        TextRenderer.drawString(leftText, box.x + 5, clip.y + clip.height - fontHeight - 5, 20, out);
        TextRenderer.drawString(rightText, box.x + box.width - 5, clip.y + clip.height - fontHeight - 5, 24, out);
    }

    /**
     * Plays the message tune for type 1 or the global tune for type 2, unless page state 0 is
     * non-zero. Both players are stopped and deallocated first, so a new sound cuts off the other
     * one. Any other type just stops both.
     */
    public final void playSound(int type) {
        try {
            if (AppCore.getPageState(0) != 0) {
                return;
            }
            if (messagePlayer != null) {
                messagePlayer.stop();
                messagePlayer.deallocate();
            }
            if (globalPlayer != null) {
                globalPlayer.stop();
                globalPlayer.deallocate();
            }
            switch (type) {
                case 1:
                    // Each player is created once, on first use, and kept; prefetch re-acquires
                    // the resources that deallocate released.
                    if (messagePlayer == null) {
                        messagePlayer = Manager.createPlayer(this
                          .getClass().getResourceAsStream("/msg.mid"), "audio/midi");
                        messagePlayer.addPlayerListener(this);
                    }
                    messagePlayer.prefetch();
                    messagePlayer.start();
                    break;
                case 2:
                    if (globalPlayer == null) {
                        globalPlayer = Manager.createPlayer(this
                          .getClass().getResourceAsStream("/Global.mid"), "audio/midi");
                        globalPlayer.addPlayerListener(this);
                    }
                    globalPlayer.prefetch();
                    globalPlayer.start();
                    break;
            }
        } catch (Exception e) {
            if (messagePlayer != null) {
                messagePlayer.close();
                messagePlayer = null;
            }
            if (globalPlayer != null) {
                globalPlayer.close();
                globalPlayer = null;
            }
        }
    }

    /**
     * At the end of a tune the player is stopped and deallocated but kept, so playSound can
     * restart it.
     */
    public final void playerUpdate(Player p, String event, Object data) {
        if (event.equals("endOfMedia")) {
            try {
                p.stop();
                p.deallocate();
                return;
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
        }
    }

    /**
     * Runs only while page state 1 is 0; vibrate(0) first stops any vibration still running, then
     * the new one starts.
     */
    public final void vibrate(int duration) {
        if (AppCore.getPageState(1) == 0) {
            canvas.getDisplay().vibrate(0);
            canvas.getDisplay().vibrate(duration);
        }
    }

    /**
     * Records the mode and clears the screen stack, then shows the login form when not ready or
     * the tab bar with the first tab selected.
     */
    private void refresh(int mode) {
        lastMode = mode;
        canvas.resetScreens();
        if (!ready) {
            contactLoader.reload();
        } else {
            chatPanel.selectItem(sendButton);
            canvas.show(chatPanel, true);
        }
    }

    public final void refreshView() {
        refresh(0);
    }

    /**
     * platformRequest returns true when the MIDlet has to exit before the request can be handled;
     * in that case an info alert is shown. A refused request is only logged.
     */
    public final void dialNumber(String number) {
        try {
            boolean mustExit;
            if (mustExit = canvas.getMidlet().platformRequest("tel:" + number)) {
                canvas.showAlert(new Alert("", StringTable.get(0x10c), (javax.microedition.lcdui.Image) null, AlertType.INFO));
            }
        } catch (ConnectionNotFoundException e) {
            e.printStackTrace();
        }
    }

    public final void sendMessage(String recipient, String body) {
        forwardPanel.queueSms(recipient, body);
    }

    /**
     * When sanitize is set, the address is first passed through Settings.resolveUrl; the platform
     * request then follows the same steps as dialNumber.
     */
    public final void openUrl(String url, boolean sanitize) {
        String target = sanitize ? Settings.resolveUrl(url) : url;
        try {
            boolean mustExit;
            if (mustExit = canvas.getMidlet().platformRequest(target)) {
                canvas.showAlert(new Alert("", StringTable.get(0x10c), (javax.microedition.lcdui.Image) null, AlertType.INFO));
            }
        } catch (ConnectionNotFoundException e) {
            e.printStackTrace();
        }
    }

    public final void exitApp() {
        shutdown();
        canvas.getMidlet().notifyDestroyed();
    }

    public final void refreshScreen() {
        canvas.repaintAll();
    }

    public final void showScreen(Displayable displayable, boolean replace) {
        canvas.show(displayable, replace);
    }

    public final void scheduleTask(TimerTask task, long interval, boolean clearCache) {
        canvas.schedule(task, interval, clearCache);
    }

    /**
     * Flips the option and switches between themes 1 and 0, then has the canvas apply the new
     * colours.
     */
    public final void toggleOption() {
        optionOn = !optionOn;
        Colors.setTheme(optionOn ? 1 : 0);
        canvas.applyTheme();
    }

    /**
     * Draws a 12-pixel rounded box with a dark border (0x000F0F) and a white fill; when checked,
     * two red lines meeting at (x + 4, y + 9) form a tick.
     */
    public static void drawCheckbox(boolean checked, int x, int y, javax.microedition.lcdui.Graphics out) {
        short boxSize = 12;
        out.setColor(3855);
        out.drawRoundRect(x, y, boxSize, boxSize, 4, 4);
        out.setColor(16777215);
        out.fillRoundRect(x + 1, y + 1, boxSize - 1, boxSize - 1, 4, 4);
        if (checked) {
            out.setColor(16711680);
            out.drawLine(x + 1, y + 6, x + 4, y + 9);
            out.drawLine(x + 11, y + 2, x + 4, y + 9);
        }
    }

    /**
     * Draws one 16x16 cell from the im16.png strip, cell index starting at x = index * 16.
     */
    public static void drawIcon(int index, int x, int y, int anchor, Graphics out) {
        GraphicsUtil.drawImageAligned(ResourceLoader.loadImage("/im16.png"), x, y, index * 16, 0, 16, 16, anchor, out);
    }
}
