/*
 * Runs a one-to-one or group chat screen on a MIDP canvas. The screen has a header, a scrollable
 * list of message blocks, a toolbar row, a one-line draft input, a tip bar and a soft-key footer.
 * showContact, showGroup and reloadContact reset the list and fill it from the chat's history
 * vector through addMessages. Incoming messages come in through handleContactMessage or
 * handleGroupMessage and are appended at the bottom. Keys arrive in onLayout, which sends them to
 * an open popup or to a handler picked by viewState; menu items and LCDUI commands end in
 * onCommand or commandAction. items, itemOffsets, scrollOffset and selectedIndex together describe
 * the list in text rows, so each insert, append and scroll updates them together.
 */
package com.nokia.mid.appl.messenger.ui.im;

import com.nokia.mid.appl.kqq4.StringTable;
import com.nokia.mid.appl.messenger.qq.im.AppCore;
import com.nokia.mid.appl.messenger.qq.im.ChatMessage;
import com.nokia.mid.appl.messenger.qq.im.ChatSession;
import com.nokia.mid.appl.messenger.qq.im.ChatThread;
import com.nokia.mid.appl.kqq4.ui.library.ActionListener;
import com.nokia.mid.appl.kqq4.ui.library.ClipState;
import com.nokia.mid.appl.kqq4.ui.library.Colors;
import com.nokia.mid.appl.kqq4.ui.library.Component;
import com.nokia.mid.appl.kqq4.ui.library.GraphicsUtil;
import com.nokia.mid.appl.kqq4.ui.library.MenuItem;
import com.nokia.mid.appl.kqq4.ui.library.PopupMenu;
import com.nokia.mid.appl.kqq4.ui.library.TextRenderer;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.Sprite;

/**
 * Acts as CommandListener for the draft text box and the quick-reply List. Popup menu items are
 * built with this screen as their listener, and their numeric ids are handled in onCommand.
 */
public final class ChatScreen2 extends Component implements CommandListener,
        ActionListener {

    private final String softKeyLabel = StringTable.get(166);

    private final String footerText = StringTable.get(142);

    private final String typeHintText = StringTable.get(258);

    private final String listHintText = StringTable.get(257);

    private final String scrollHintText = StringTable.get(255);

    /**
     * Hint drawn in the toolbar row; paintHint picks it again from viewState on each repaint.
     */
    private String statusText = "";

    private Font statusFont = TextRenderer.defaultFont;

    private final String placeholderText = StringTable.get(256);

    private final String cancelLabel = StringTable.get(171);

    public static final String emptyInputMessage = StringTable.get(283);

    private static final String loadingText = StringTable.get(274);

    public static final String quickRepliesLabel = StringTable.get(174);

    public static final String[] defaultReplies = {
            StringTable.get(210),
            StringTable.get(211),
            StringTable.get(212),
            StringTable.get(213),
            StringTable.get(214),
            StringTable.get(215),
            StringTable.get(216),
            StringTable.get(217), };

    private ChatScreen appController;

    /**
     * Focus state used by the key and paint code: 0 is the draft line, 1 the toolbar icons, 2 list
     * selection, 3 the full-text detail view, and 5 the system text box.
     */
    private int viewState;

    private boolean active;

    private final Font itemFont = TextRenderer.defaultFont;

    /**
     * Filled from AppCore.getCurrentUin; buildItem and getSenderLabel compare it with a message's
     * peer id to mark this account's own messages.
     */
    private long sessionTime;

    /**
     * Sender label written in the headers of this account's messages.
     */
    private String accountId;

    private ChatThread currentContact;

    private ChatSession currentGroup;

    /**
     * 200 while a contact chat is open, 201 for a group chat. It picks the history source, toolbar
     * icons, menu entries and sender labels.
     */
    private int chatMode;

    /**
     * At most 20 TextBlock entries, with the oldest at index 0; itemOffsets holds the starting row
     * of each one.
     */
    private Vector items;

    /**
     * History vector of the open chat. addMessages puts its first elements at the bottom of the
     * list, and selectPrevious reads further back from index size - pendingCount.
     */
    private Vector messages;

    /** Number of history messages not yet loaded into the list. */
    private int pendingCount;

    /**
     * Index into items of the selected entry; the scroll code keeps it in view.
     */
    private int selectedIndex;

    /**
     * Number of text rows the list area holds; set once by initComponents.
     */
    private int visibleRows;

    /** Row offset of each list item from the top of the list. */
    private int[] itemOffsets;

    /**
     * Row shown at the top of the list area, in the same units as itemOffsets.
     */
    private int scrollOffset;

    /**
     * While set, pressing down on the last item moves focus from the list to the toolbar.
     */
    private boolean atLatest;

    /**
     * Set when a message arrives while the user is browsing and it reaches below the view; it
     * shows a marker icon and switches the hint text.
     */
    private boolean hasUnread;

    private ClipState headerRect;

    private ClipState listRect;

    private ClipState iconRect;

    private ClipState inputRect;

    private ClipState footerRect;

    private ClipState messageRect;

    private ClipState statusRect;

    private ClipState detailRect;

    private String chatTitle;

    /**
     * Rendered form of the draft, rebuilt from inputText whenever the draft changes.
     */
    private TextBlock inputItem;

    private String inputText;

    private TextBox inputBox;

    private List quickReplyList;

    private Command sendCommand;

    private Command confirmCommand;

    private Command backCommand;

    private Command quickRepliesCommand;

    private Command selectCommand;

    private PopupMenu menu;

    private PopupMenu quickReplyMenu;

    private EmoticonPicker mainMenu;

    private Image toolbarIcon;

    /**
     * Toolbar slot highlighted in state 1, kept below menuCount (2 for contacts, 1 for groups).
     */
    private int menuIndex;

    private int menuCount;

    private String emptyListText;

    /**
     * First line of detailItem drawn in the detail view.
     */
    private int detailScroll;

    /**
     * List item whose full text the detail view shows; loadDetailItem sets it from the selection.
     */
    private TextBlock detailItem;

    private int detailVisibleRows;

    /**
     * Strings offered as quick replies. Their vector index is encoded in menu ids as 1001 + index.
     */
    private Vector quickReplies;

    /**
     * While set, paint draws the bubble and counts blinkTicks down once per repaint; any key
     * clears it.
     */
    private boolean blinkActive;

    private int blinkTicks;

    private Command okCommand;

    /**
     * Only plain defaults are set here before initComponents builds the commands, menus and layout
     * that depend on the inherited bounds and screen. okCommand must exist before
     * showQuickReplyList attaches it to the List.
     */
    public ChatScreen2(ChatScreen appController) {
        super(appController.canvas);
        viewState = 0;
        active = false;
        sessionTime = 0L;
        accountId = "";
        chatMode = 0;
        pendingCount = 0;
        selectedIndex = 0;
        visibleRows = 0;
        scrollOffset = 0;
        atLatest = true;
        hasUnread = false;
        headerRect = null;
        listRect = null;
        iconRect = null;
        inputRect = null;
        footerRect = null;
        messageRect = null;
        statusRect = null;
        detailRect = null;
        chatTitle = "";
        inputItem = null;
        inputText = "";
        toolbarIcon = null;
        menuIndex = 0;
        menuCount = 0;
        emptyListText = StringTable.get(95);
        detailScroll = 0;
        detailVisibleRows = 0;
        blinkActive = false;
        blinkTicks = 0;
        okCommand = new Command(StringTable.get(292), Command.BACK, 1);
        setVisible(true);
        this.appController = appController;
        initComponents();
    }

    /**
     * Resets the list, scroll and selection, then loads the contact's history. The draft survives
     * only when the same contact (by equals) is reopened. currentContact is assigned before
     * addMessages because buildItem reads it for sender labels.
     */
    public final void showContact(ChatThread contact) {
        setVisible(AppCore.getPageState(7) != 0);
        menuIndex = 0;
        items.removeAllElements();
        selectedIndex = 0;
        atLatest = true;
        hasUnread = false;
        scrollOffset = 0;
        itemOffsets = new int[20];
        // Refreshed on every open so own-message detection and header labels follow the current
        // account.
        sessionTime = getCurrentTime();
        accountId = getAccountId();
        chatMode = 200;
        chatTitle = contact.describe();
        if (currentContact == null || !currentContact.equals(contact)) {
            inputItem = new TextBlock();
            inputText = "";
            currentContact = null;
        }
        currentGroup = null;
        messages = contact.loadHistory();
        currentContact = contact;
        addMessages(messages);
        viewState = 0;
        // Two toolbar slots in contact mode, matching the two icons paintModeIcon draws.
        menuCount = 2;
        active = true;
        appController.showTip("", 0L);
        screen.show(this, true);
    }

    /**
     * Rebuilds the list of the contact already open, without pushing the screen. Unlike
     * showContact, it always discards the draft. It does nothing while currentContact is null, as
     * after showGroup.
     */
    public final void reloadContact() {
        if (currentContact != null) {
            chatTitle = currentContact.describe();
            menuIndex = 0;
            items.removeAllElements();
            selectedIndex = 0;
            atLatest = true;
            hasUnread = false;
            scrollOffset = 0;
            itemOffsets = new int[20];
            sessionTime = getCurrentTime();
            accountId = getAccountId();
            chatMode = 200;
            inputItem = new TextBlock();
            inputText = "";
            currentGroup = null;
            messages = currentContact.loadHistory();
            addMessages(messages);
            viewState = 0;
            menuCount = 2;
            active = true;
        }
    }

    /**
     * Group counterpart of showContact. The draft is kept only when the same group is reopened.
     * currentContact is cleared in both branches so buildItem uses group sender labels.
     * snapshotMessages supplies the history.
     */
    public final void showGroup(ChatSession group) {
        setVisible(AppCore.getPageState(7) != 0);
        menuIndex = 0;
        items.removeAllElements();
        selectedIndex = 0;
        atLatest = true;
        hasUnread = false;
        scrollOffset = 0;
        itemOffsets = new int[20];
        sessionTime = getCurrentTime();
        accountId = getAccountId();
        chatMode = 201;
        chatTitle = group.describe();
        if (currentGroup == null || !currentGroup.equals(group)) {
            inputItem = new TextBlock();
            inputText = "";
            currentContact = null;
            currentGroup = null;
        } else {
            currentContact = null;
        }
        messages = group.snapshotMessages();
        currentGroup = group;
        addMessages(messages);
        viewState = 0;
        // A single toolbar slot in group mode, because only one icon is drawn.
        menuCount = 1;
        active = true;
        appController.showTip("", 0L);
        screen.show(this, true);
    }

    /**
     * Sets the quick replies; an empty or missing list falls back to the defaults.
     */
    public final void setQuickReplies(Vector replies) {
        // The fallback copies the default strings into a new Vector. A non-empty caller vector is
        // stored as is, so later changes to it appear in the quick-reply menus.
        if (replies == null || replies.size() == 0) {
            quickReplies = new Vector();
            for (int i = 0; i < defaultReplies.length; i++) {
                quickReplies.addElement(defaultReplies[i]);
            }
        } else {
            quickReplies = replies;
        }
    }

    public final Vector getQuickReplies() {
        setVisible(AppCore.getPageState(7) != 0);
        return quickReplies;
    }

    private void initComponents() {
        // Row height is the font height but at least 20 px; it also sizes the input line and sets
        // visibleRows.
        int statusHeight = itemFont.getHeight() > 20 ? itemFont.getHeight()
                : 20;
        mainMenu = new EmoticonPicker(this, appController);
        setQuickReplies((Vector) null);
        inputItem = new TextBlock();
        inputText = "";
        items = new Vector(20);
        // A missing or unreadable toolbar image is ignored and leaves toolbarIcon null.
        try {
            InputStream is = getClass().getResourceAsStream(
                    "/toolbar.png");
            byte[] iconData = GraphicsUtil.readAll(is);
            toolbarIcon = Image.createImage(iconData, 0, iconData.length);
            is.close();
        } catch (Exception e) {
        }
        // The text box holds at most 190 characters; appendText and appendQuickReply apply the
        // same limit to the draft.
        inputBox = new TextBox(StringTable.get(106), "",
                190, TextField.ANY);
        sendCommand = new Command(StringTable.get(292), Command.BACK, 1);
        confirmCommand = new Command(StringTable.get(72), Command.OK,
                1);
        backCommand = new Command(StringTable.get(65), Command.SCREEN, 2);
        quickRepliesCommand = new Command(quickRepliesLabel, Command.SCREEN, 2);
        selectCommand = new Command(cancelLabel, Command.SCREEN, 1);
        inputBox.addCommand(sendCommand);
        inputBox.addCommand(confirmCommand);
        inputBox.addCommand(backCommand);
        inputBox.addCommand(quickRepliesCommand);
        inputBox.setCommandListener(this);
        menu = new PopupMenu(screen);
        quickReplyMenu = new PopupMenu(screen, 1);
        // Bands stack from the bottom up: footer, tip bar, input line and toolbar. The message
        // area fills the space between them and the 24 px header.
        headerRect = new ClipState(bounds.x, bounds.y, bounds.width, 24);
        footerRect = new ClipState(bounds.x, ((bounds.y + bounds.height) - 24), bounds.width,
                24);
        statusRect = new ClipState(bounds.x, (footerRect.y - 24), bounds.width,
                24);
        inputRect = new ClipState(bounds.x + 1, ((statusRect.y
                - statusHeight - 2)), bounds.width - 2, statusHeight + 2);
        iconRect = new ClipState(bounds.x, inputRect.y - 26, bounds.width, 26);
        // Example: bounds height 320 with 20 px rows gives an input line of 22 and a message area
        // of 320-24-26-22-24-24 = 200 px; listRect is then 196 px tall.
        messageRect = new ClipState(bounds.x, bounds.y + headerRect.height,
                bounds.width, (bounds.height - headerRect.height
                        - iconRect.height - inputRect.height)
                        - footerRect.height
                        - statusRect.height);
        listRect = new ClipState(messageRect.x + 7, messageRect.y + 2,
                messageRect.width - 14, messageRect.height - 4);
        detailRect = new ClipState(headerRect.x + 7, headerRect.y
                + headerRect.height + 2, headerRect.width - 14,
                (bounds.height - headerRect.height
                        - footerRect.height)
                        - 4);
        // Integer division; with the example above, 196 / 20 = 9 visible rows.
        visibleRows = listRect.height / statusHeight;
        itemOffsets = new int[20];
    }

    /**
     * Rebuilds the popup for the current state and places it just above the footer. The detail
     * view offers only entry 219. List selection adds 220 for collapsible items (padding 0).
     * Otherwise, send (202) appears only for a non-blank draft, followed by entries that depend on
     * chatMode.
     */
    private void showMenu() {
        menu.clear();
        if (viewState == 3) {
            menu.addItem(new MenuItem(StringTable.get(179), 219,
                    this, 0));
        } else if (viewState == 2) {
            loadDetailItem();
            if (detailItem.padding == 0) {
                menu.addItem(new MenuItem(StringTable.get(190),
                        220, this, 0));
            }
            menu.addItem(new MenuItem(StringTable.get(179), 219,
                    this, 0));
        } else {
            if (inputText != null && inputText.trim().length() != 0) {
                menu.addItem(new MenuItem(StringTable.get(181),
                        202, this, 0));
            }
            menu.addItem(new MenuItem(StringTable.get(155),
                    219, this, 0));
            menu.addItem(new MenuItem(StringTable.get(65), 201,
                    this, 0));
            menu.addItem(new MenuItem(quickRepliesLabel, 203, this, 0));
            if (chatMode == 200) {
                menu.addItem(new MenuItem(StringTable.get(145),
                        207, this, 0));
                menu.addItem(new MenuItem(StringTable.get(191),
                        213, this, 0));
            } else {
                menu.addItem(new MenuItem(StringTable.get(192),
                        211, this, 0));
                menu.addItem(new MenuItem(StringTable.get(193),
                        212, this, 0));
            }
        }
        menu.setPosition(0, footerRect.y
                - menu.getHeight());
        menu.setVisible(true);
    }

    /**
     * Fills the submenu with ids 1001 + index, which onCommand turns back into a reply index.
     * Entries are added only when parentId is 203.
     */
    private void showQuickReplyMenu(int parentId) {
        quickReplyMenu.clear();
        if (parentId == 203) {
            for (int i = 0; i < quickReplies.size(); i++) {
                quickReplyMenu.addItem(new MenuItem((String) quickReplies
                        .elementAt(i), 1001 + i, this, 0));
            }
        }
        quickReplyMenu.setPosition(0, footerRect.y
                - quickReplyMenu.getHeight());
        menu.attachSubMenu(quickReplyMenu, parentId);
    }

    /**
     * Builds a fresh implicit List on each call. Choosing an entry, or selectCommand, appends that
     * reply in commandAction.
     */
    private void showQuickReplyList() {
        quickReplyList = new List("", List.IMPLICIT);
        for (int i = 0; i < quickReplies.size(); i++) {
            quickReplyList.append((String) quickReplies.elementAt(i),
                    (Image) null);
        }
        quickReplyList.addCommand(okCommand);
        quickReplyList.addCommand(selectCommand);
        quickReplyList.setCommandListener(this);
        screen.show(quickReplyList, true);
    }

    public final boolean isActive() {
        return active;
    }

    public final int getChatMode() {
        return chatMode;
    }

    /**
     * Adds an incoming message if it belongs to the open contact chat.
     *
     * @return whether the message was shown here
     */
    public final boolean handleContactMessage(ChatThread contact,
            ChatMessage message) {
        if (message == null || contact == null || !active) {
            return false;
        }
        // Only the chat that is open takes the message. Outside list browsing, the view jumps to
        // the new item. While browsing, the selection stays put and hasUnread is raised if the new
        // item reaches below the view.
        if (chatMode == 200 && contact.equals(currentContact)) {
            addMessage(message);
            if (viewState != 2) {
                scrollToEnd();
            } else if (getItemTop(items.size() - 1) > 0) {
                hasUnread = true;
            }
            return true;
        }
        return false;
    }

    /**
     * Adds an incoming message if it belongs to the open group chat.
     *
     * @return whether the message was shown here
     */
    public final boolean handleGroupMessage(ChatSession group,
            ChatMessage message) {
        if (message == null || group == null || !active) {
            return false;
        }
        // Same rule as handleContactMessage, keyed on the open group.
        if (chatMode == 201 && group.equals(currentGroup)) {
            addMessage(message);
            if (viewState != 2) {
                scrollToEnd();
            } else if (getItemTop(items.size() - 1) > 0) {
                hasUnread = true;
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Pops this screen and clears active, so both message handlers refuse messages until the next
     * show call.
     */
    public void hideChat() {
        screen.back();
        active = false;
    }

    private String getAccountId() {
        return AppCore.getUinText();
    }

    /**
     * Returns AppCore.getCurrentUin widened to long. The result is stored in sessionTime and
     * compared with message peer ids.
     */
    private static long getCurrentTime() {
        return AppCore.getCurrentUin();
    }

    /**
     * Rows by which the item at the given index reaches below the visible area.
     */
    private int getItemTop(int index) {
        // Indices past the last item count as fully visible.
        if (index > items.size() - 1) {
            return 0;
        }
        TextBlock item = (TextBlock) items.elementAt(index);
        int height = getItemRows(item);
        int top = (height + itemOffsets[index]) - scrollOffset;
        return top - visibleRows;
    }

    /**
     * Each history element is inserted at the top, so element 0 ends up at the bottom. Loading
     * stops once the bottom item's offset reaches visibleRows. Example: 9 visible rows and two-row
     * messages stop after six inserts (offset 10). pendingCount keeps the rest for selectPrevious.
     */
    public void addMessages(Vector messages) {
        if (messages == null) {
            return;
        }
        if (messages.size() <= 0) {
            return;
        }
        pendingCount = messages.size();
        for (int i = 0; i < messages.size(); i++) {
            insertFirstItem((ChatMessage) messages.elementAt(i));
            pendingCount--;
            if (itemOffsets[items.size() - 1] >= visibleRows) {
                break;
            }
        }
        // Selects the bottom item and scrolls it into view.
        scrollToEnd();
    }

    protected final void paint(Graphics g) {
        if (viewState == 3) {
            paintDetail(detailItem, g);
        } else {
            // The chat body is repainted only when no popup is visible or PopupMenu.isActive()
            // holds, and PopupMenu.deactivate is called after each such repaint.
            if (!menu.isVisible() || PopupMenu.isActive()) {
                g.setColor(Colors.background);
                g.fillRect(bounds.x, bounds.y, bounds.width,
                        bounds.height);
                paintMessages(g);
                // Marker at the list's lower-right corner while a new message is out of view.
                if (hasUnread) {
                    ChatScreen.drawIcon(8, ((listRect.x
                            + listRect.width - 2) - 16),
                            (listRect.y + listRect.height) - 16,
                            20, g);
                }
                appController.drawAlignedText(chatTitle, 0, g);
                paintModeIcon(g);
                paintHint(g);
                paintInputLine(g);
                PopupMenu.deactivate();
            }
            g.setFont(TextRenderer.tipFont);
            appController.drawTipBar(statusRect.y, g);
            // The bubble lasts for blinkTicks repaints.
            if (blinkActive) {
                appController.drawBubble(g);
                blinkTicks--;
                if (blinkTicks <= 0) {
                    blinkActive = false;
                }
            }
            // The left soft-key label changes while the popup menu is open.
            appController.drawTitleBar(false,
                    menu.isVisible() ? StringTable.get(296)
                            : softKeyLabel, footerText, g);
        }
        // Painted last so the menu sits on top of either the chat or the detail view.
        if (menu.isVisible()) {
            menu.paint(g);
        }
    }

    /**
     * Toolbar slots are 22 px apart starting at x + 4, and each shows a 20x20 region of the
     * toolbar image. Contact mode draws the regions at strip x 0 and 80; group mode draws only the
     * first. In state 1 the slot at menuIndex gets a fill and a rounded border; for example,
     * menuIndex 1 puts the fill at iconRect.x + 27.
     */
    private void paintModeIcon(Graphics g) {
        g.setColor(Colors.toolbarBackground);
        g.fillRect(iconRect.x, iconRect.y,
                iconRect.width, iconRect.height);
        g.setColor(0);
        if (viewState == 1) {
            g.setColor(Colors.selectionFill);
            g.fillRect((((iconRect.x + 4) + 22 * menuIndex) + 1),
                    iconRect.y + 4, 18, 18);
            g.setColor(Colors.selectionBorder);
            g.drawRoundRect(
                    ((((iconRect.x + 4) + 22 * menuIndex) - 2) + 1),
                    (iconRect.y + 4) - 2, 21, 21, 3, 3);
        }

        if (chatMode == 200) {
            g.drawRegion(toolbarIcon, 0, 0, 20, 20, Sprite.TRANS_NONE,
                    iconRect.x + 4 + 0, iconRect.y + 3, Graphics.TOP | Graphics.LEFT);
            g.drawRegion(toolbarIcon, 80, 0, 20, 20, Sprite.TRANS_NONE,
                    iconRect.x + 4 + 22, iconRect.y + 3, Graphics.TOP | Graphics.LEFT);
        } else {
            if (chatMode == 201) {
                g.drawRegion(toolbarIcon, 0, 0, 20, 20, Sprite.TRANS_NONE,
                        iconRect.x + 4 + 0, iconRect.y + 3, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    private void paintInputLine(Graphics g) {
        g.setColor(Colors.inputBackground);
        g.fillRect(inputRect.x, inputRect.y,
                inputRect.width, inputRect.height);
        if (viewState == 0) {
            // The cursor sits right after the draft's widest line and is clamped to the box's
            // right edge.
            int cursorX = inputItem.maxWidth >= inputRect.width ? (inputRect.x
                    + inputRect.width - 1) : ((inputRect.x + 2) + inputItem.maxWidth);
            // blinking cursor
            if (screen.getTicks() % 8 < 4) {
                g.setColor(Colors.text);
                g.drawLine(cursorX, inputRect.y + 2, cursorX, (inputRect.y
                        + inputRect.height)
                        - 4);
            }
        } else if (inputText.length() == 0) {
            g.setColor(8421504);
            g.setFont(itemFont);
            TextRenderer.drawText(placeholderText, inputRect.x, inputRect.y
                    + (inputRect.height - itemFont.getHeight()) / 2,
                    20, g);
        }

        g.setColor(Colors.border);
        g.drawRect(inputRect.x - 1, inputRect.y, inputRect.width + 1,
                inputRect.height - 1);
        inputItem.drawRange(inputRect.x, inputRect.y + 1, 0, 0, g);
    }

    private void paintMessages(Graphics g) {
        // Runs first so the selected item is scrolled into view before anything is drawn.
        scrollToSelected();
        if (viewState == 2) {
            paintSelection(g);
        }
        paintItems(g);
        // Counts unloaded older messages so the bar covers the whole history. Example: 10 items, 5
        // pending and selection 9 give position 14 of 15.
        screen.drawScrollBar(selectedIndex + pendingCount, items.size() + pendingCount,
                ((messageRect.x + messageRect.width) - 5), messageRect.y,
                messageRect.height, g);
    }

    private void paintSelection(Graphics g) {
        TextBlock block = null;
        if (items.size() == 0) {
            return;
        }
        int oldColor = g.getColor();
        ClipState oldClip = new ClipState(g.getClipX(), g.getClipY(),
                g.getClipWidth(), g.getClipHeight());
        // Clipped to the message column so a highlight straddling the edge does not spill over the
        // toolbar or header.
        g.setClip(messageRect.x, listRect.y, messageRect.width,
                listRect.height);
        block = (TextBlock) items.elementAt(selectedIndex);
        g.setColor(Colors.highlight);
        // y comes from the item's row offset relative to scrollOffset. The height comes from
        // getItemHeight, so a collapsed item is highlighted at four lines.
        g.fillRoundRect(listRect.x - 2, listRect.y
                + (itemOffsets[selectedIndex] - scrollOffset) * block.lineHeight,
                listRect.width + 3, getItemHeight(block), 5,
                5);
        g.setColor(Colors.border);
        g.drawRoundRect(listRect.x - 2, listRect.y
                + (itemOffsets[selectedIndex] - scrollOffset) * block.lineHeight,
                listRect.width + 2, getItemHeight(block) - 1, 5,
                5);
        // Colour and clip are restored for the rest of the paint.
        g.setColor(oldColor);
        g.setClip(oldClip.x, oldClip.y, oldClip.width,
                oldClip.height);
    }

    private void paintHint(Graphics g) {
        // States 3 and 5 keep whichever hint was set last.
        if (viewState == 0) {
            statusText = typeHintText;
        } else if (viewState == 2) {
            statusText = hasUnread ? scrollHintText : listHintText;
        } else if (viewState == 1) {
            if (menuIndex == 0) {
                statusText = StringTable.get(65);
            } else if (menuIndex == 1) {
                statusText = StringTable.get(145);
            }
        }
        g.setColor(Colors.text);
        // Anchor 24 is Graphics.TOP | Graphics.RIGHT, so the hint is right-aligned 7 px inside the
        // toolbar row.
        TextRenderer.drawText(statusText, iconRect.x + iconRect.width - 7,
                iconRect.y + (iconRect.height - statusFont.getHeight()) / 2,
                24, statusFont, g);
    }

    private void paintDetail(TextBlock item, Graphics g) {
        int savedClipX = g.getClipX();
        int savedClipY = g.getClipY();
        int savedClipWidth = g.getClipWidth();
        int savedClipHeight = g.getClipHeight();
        g.setColor(Colors.background);
        g.fillRect(bounds.x, bounds.y, bounds.width,
                bounds.height);
        appController.drawAlignedText(emptyListText, 0, g);
        g.setClip(detailRect.x, detailRect.y, detailRect.width,
                detailRect.height);
        // Draws lines detailScroll through detailScroll + detailVisibleRows - 1, clipped to the
        // area between header and footer.
        item.drawRange(detailRect.x, detailRect.y, detailScroll, detailScroll
                + detailVisibleRows - 1, g);
        g.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
        // The scrollbar appears only when the text is longer than the view. Example: 10 lines with
        // 6 visible gives 5 positions, 0 to 4.
        if (detailItem.totalLines > detailVisibleRows) {
            screen.drawScrollBar(detailScroll, detailItem.totalLines
                    - detailVisibleRows + 1,
                    (bounds.x + bounds.width) - 5, 24, bounds.height
                            - 24 - 24,
                    g);
        }
        appController.drawTitleBar(false,
                menu.isVisible() ? StringTable.get(296)
                        : softKeyLabel, footerText, g);
    }

    /**
     * Key entry point. Any key ends the bubble. An open quick-reply submenu takes keys before the
     * main popup, and only with no popup open does viewState choose the handler. State 5 has no
     * case because the text box is then the displayed screen.
     */
    protected final void onLayout(int keyCode) {
        if (blinkActive) {
            blinkActive = false;
        }
        if (quickReplyMenu.isVisible()) {
            quickReplyMenu.handleKey(keyCode);
        } else if (menu.isVisible()) {
            menu.handleKey(keyCode);
        } else {
            switch (viewState) {
                case 0:
                    handleInputKey(keyCode);
                    break;
                case 1:
                    handleListKey(keyCode);
                    break;
                case 2:
                    handleChatKey(keyCode);
                    break;
                case 3:
                    handleMenuKey(keyCode);
                    break;
            }
        }
    }

    /**
     * Keys while the draft line is focused. The codes 48 to 57 are the keys 0 to 9; they open the
     * full text box with the current draft.
     */
    private void handleInputKey(int keyCode) {
        int gameAction = screen.getGameAction(keyCode);
        if (keyCode == Colors.clearKey()) {
            inputItem = new TextBlock();
            inputText = "";
        } else if (gameAction == Canvas.FIRE) {
            if (inputText == null) {
                return;
            }
            // FIRE on a blank draft opens the text box instead of sending.
            if (inputText.trim().length() == 0) {
                openTextBox();
                return;
            }
            // Same sequence as onCommand(202). The list item shows the basic emoticon encoding,
            // while sendInputText passes the full encoding to AppCore.
            appendOutgoing(EmoticonPicker.encodeBasicEmoticons(inputText),
                    System.currentTimeMillis(), accountId, 1);
            scrollToEnd();
            sendInputText();
            inputItem = new TextBlock();
            inputText = "";
            menu.setVisible(false);
        } else if (gameAction == Canvas.UP) {
            viewState = 1;
        } else if (keyCode >= 48 && keyCode <= 57) {
            openTextBox();
        } else if (keyCode == Colors.menuKey()) {
            showMenu();
        } else if (keyCode == Colors.backKey()
                || keyCode == Colors.endKey()) {
            onCommand(200);
        }
    }

    /**
     * Keys while the toolbar is focused: LEFT and RIGHT move within menuCount slots, and FIRE runs
     * the highlighted slot.
     */
    private void handleListKey(int keyCode) {
        int gameAction = screen.getGameAction(keyCode);
        if (keyCode == Colors.menuKey()) {
            showMenu();
        } else if (keyCode == Colors.backKey()
                || keyCode == Colors.endKey()) {
            onCommand(200);
        } else if (gameAction == Canvas.DOWN) {
            menuIndex = 0;
            viewState = 0;
        } else if (gameAction == Canvas.UP) {
            // The list state is entered only when there are items, since its code reads items at
            // selectedIndex.
            if (items.size() > 0) {
                menuIndex = 0;
                viewState = 2;
            }
        } else if (gameAction == Canvas.LEFT) {
            if (menuIndex > 0) {
                menuIndex--;
            }
        } else if (gameAction == Canvas.RIGHT) {
            if (menuIndex < menuCount - 1) {
                menuIndex++;
            }
        } else if (gameAction == Canvas.FIRE) {
            runMenuAction(menuIndex);
        } else if (keyCode >= 48 && keyCode <= 57) {
            openTextBox();
        }
    }

    private void handleChatKey(int keyCode) {
        int gameAction = screen.getGameAction(keyCode);
        if (keyCode == Colors.menuKey()) {
            showMenu();
        } else if (keyCode == Colors.backKey()
                || keyCode == Colors.endKey()) {
            onCommand(200);
        } else if (gameAction == Canvas.UP) {
            selectPrevious();
        } else if (gameAction == Canvas.DOWN) {
            // Checked before selectNext: down on the last item leaves the list for the toolbar,
            // and selectNext then changes nothing.
            if (atLatest && selectedIndex == items.size() - 1) {
                viewState = 1;
            }
            selectNext();
            // Reaching the newest item clears the unread marker.
            if (atLatest && selectedIndex == items.size() - 1) {
                hasUnread = false;
            }
        } else if (gameAction == Canvas.FIRE) {
            handleSelectKey(keyCode);
        } else if (keyCode >= 48 && keyCode <= 57) {
            openTextBox();
        }
    }

    /**
     * Keys in the detail view. The back and end keys return to list selection. UP and DOWN are
     * tested even after a menu or back key.
     */
    private void handleMenuKey(int keyCode) {
        if (keyCode == Colors.menuKey()) {
            showMenu();
        } else if (keyCode == Colors.backKey()
                || keyCode == Colors.endKey()) {
            viewState = 2;
        }
        int gameAction = screen.getGameAction(keyCode);
        if (gameAction == Canvas.DOWN) {
            scrollDetail(1);
        } else if (gameAction == Canvas.UP) {
            scrollDetail(0);
        }
    }

    private void handleSelectKey(int keyCode) {
        // Loads first so detailItem matches the current selection; only items with padding 0 open
        // the detail view.
        loadDetailItem();
        if (screen.getGameAction(keyCode) == Canvas.FIRE) {
            if (detailItem.padding == 0) {
                onCommand(220);
            }
        }
    }

    /**
     * Slot 0 shows the emoticon picker screen; slot 1 runs action 207, which exists only in
     * contact mode.
     */
    private void runMenuAction(int menuIndex) {
        if (menuIndex == 0) {
            screen.show(mainMenu, true);
        } else if (menuIndex == 1) {
            onCommand(207);
        }
    }

    /**
     * Moves down one item and scrolls just enough to show its last row. Example: offset 12, 3
     * rows, scrollOffset 5 and 9 visible rows give delta 1, so scrollOffset becomes 6.
     */
    private void selectNext() {
        int delta = 0;
        if (items.size() == 0) {
            return;
        }
        if (selectedIndex == items.size() - 1) {
            return;
        }
        selectedIndex++;
        TextBlock item = (TextBlock) items.elementAt(selectedIndex);
        int height = getItemRows(item);
        delta = (itemOffsets[selectedIndex] + height) - scrollOffset
                - visibleRows;
        if (delta > 0) {
            scrollOffset += delta;
        }
    }

    private void selectPrevious() {
        if (items.size() == 0) {
            return;
        }
        // At the top, one older message is read from history at index size - pendingCount.
        // insertFirstItem places it at index 0, and because selectedIndex stays 0, the new item
        // becomes selected.
        if (selectedIndex == 0) {
            // at the top: pull in the next older message, if any
            if (pendingCount <= 0) {
                return;
            }
            insertFirstItem((ChatMessage) messages.elementAt(messages.size()
                    - pendingCount));
            if (scrollOffset > itemOffsets[selectedIndex]) {
                scrollOffset = itemOffsets[selectedIndex];
            }
            pendingCount--;
        } else {
            selectedIndex--;
            // Scrolls up so the selected item's first row is visible.
            if (scrollOffset > itemOffsets[selectedIndex]) {
                scrollOffset = itemOffsets[selectedIndex];
            }
        }
    }

    private void paintItems(Graphics g) {
        ClipState oldClip = new ClipState(g.getClipX(), g.getClipY(),
                g.getClipWidth(), g.getClipHeight());
        g.setClip(listRect.x, listRect.y, listRect.width,
                listRect.height);
        for (int i = 0; i < items.size(); i++) {
            TextBlock item = (TextBlock) items.elementAt(i);
            int rows = getItemRows(item);
            // Skips items that have no row inside [scrollOffset, scrollOffset + visibleRows - 1].
            // Rows of partly visible items are then drawn one at a time against the same bounds.
            if ((rows + itemOffsets[i]) - 1 >= scrollOffset
                    && itemOffsets[i] <= (scrollOffset
                            + visibleRows)
                    - 1) {
                int j;
                for (j = 0; j < rows; j++) {
                    if (j + itemOffsets[i] >= scrollOffset
                            && j + itemOffsets[i] <= (scrollOffset
                                    + visibleRows)
                                    - 1) {
                        item.drawRangeColored(listRect.x, listRect.y
                                + (j + itemOffsets[i] - scrollOffset)
                                * item.lineHeight, j, j, Colors.messageText,
                                g);
                    }
                }

                // Items that are complete and no longer than four lines get no marker. Others get
                // icon 8 near their lower-right corner, placed from j, which equals the item's row
                // count after the loop.
                if (item.complete && item.totalLines <= 4) {
                    continue;
                }
                ChatScreen.drawIcon(8, (listRect.x + listRect.width) - 2 - 16,
                        (listRect.y + (j + itemOffsets[i] - scrollOffset)
                                * item.lineHeight)
                                - 2 - 16, 20, g);
            }
        }
        g.setClip(oldClip.x, oldClip.y, oldClip.width,
                oldClip.height);
    }

    /**
     * Scrolls down only, by the number of rows the selected item reaches below the view.
     */
    private void scrollToSelected() {
        int top = getItemTop(selectedIndex);
        if (top > 0) {
            scrollOffset += top;
        }
    }

    /**
     * Only for collapsed (padding 0) blocks: replaces the block's text with the full message under
     * a "label time" header.
     */
    private static void appendTimedLine(TextBlock target, String text,
            long timestamp, String label) {
        if (target.padding != 0) {
            return;
        }
        String timeText = ChatScreen.formatTime(timestamp);
        target.setText(label + " " + timeText, text);
    }

    /**
     * Own messages get the account label, contact chats the contact's description, and group chats
     * the message's extra text. Any other mode gives an empty label.
     */
    private String getSenderLabel(ChatMessage message) {
        String label = "";
        if (sessionTime == message.getPeerId()) {
            label = getAccountId();
        } else if (chatMode == 200) {
            label = currentContact.describe();
        } else {
            if (chatMode != 201) {
                return label;
            }
            label = message.getExtraText();
        }

        return label;
    }

    /**
     * Role 1 marks own messages and 2 everyone else's. Subtype 1 builds a four-line-capped block
     * with a "label time" header, and subtype 3 a loading placeholder. Other subtypes return null,
     * which getItemRows counts as zero rows. scrollToSelected runs first as a side effect.
     */
    private TextBlock buildItem(ChatMessage message) {
        String label = "";
        TextBlock item = null;
        int role = 0;
        scrollToSelected();
        if (sessionTime == message.getPeerId()) {
            label = getAccountId();
            role = 1;
        } else if (chatMode == 200) {
            label = currentContact.describe();
            role = 2;
        } else if (chatMode == 201) {
            label = message.getExtraText();
            role = 2;
        }
        if (message.getSubType() == 1) {
            String timeText = ChatScreen.formatTime(message.getCreatedTime());
            String header = label + " " + timeText;
            item = new TextBlock(header, message.getContent(), itemFont, listRect.width,
                    20, 4, role, false);
        } else if (message.getSubType() == 3) {
            item = new TextBlock("", loadingText, itemFont,
                    listRect.width, 20);
        }
        return item;
    }

    /**
     * Shifts every offset down by the new item's rows and puts it at row 0. Example: offsets
     * [0,3,5] and a 2-row item become [0,2,5,7]. Nothing is added once 20 items are held.
     */
    private void insertFirstItem(ChatMessage message) {
        TextBlock item = buildItem(message);
        if (items.size() < 20) {
            int height = getItemRows(item);
            for (int i = items.size(); i > 0; i--) {
                itemOffsets[i] = itemOffsets[i - 1] + height;
            }
            itemOffsets[0] = 0;
            items.insertElementAt(item, 0);
        }
    }

    /**
     * Appends an item; when the list is full the oldest item is dropped.
     */
    private void appendItem(TextBlock item) {
        // With room left, the new item starts right after the previous last item. Example: last
        // offset 7 with 4 rows puts the new item at 11.
        if (items.size() < 20) {
            if (items.size() > 0) {
                TextBlock previous = (TextBlock) items
                        .elementAt(items.size() - 1);
                int previousHeight = getItemRows(previous);
                itemOffsets[items.size()] =
                        itemOffsets[items.size() - 1] + previousHeight;
            } else {
                itemOffsets[0] = 0;
            }
            items.addElement(item);
        } else {
            // Full list: the oldest item is dropped and every offset moves up by its row count,
            // keeping row 0 at the top.
            TextBlock removed = (TextBlock) items.elementAt(0);
            int removedHeight = getItemRows(removed);
            for (int i = 1; i < 20; i++) {
                itemOffsets[i - 1] = itemOffsets[i] - removedHeight;
            }
            // The view moves up with the content, unless the top item is selected, and is clamped
            // at 0.
            if (selectedIndex != 0) {
                scrollOffset -= removedHeight;
                if (scrollOffset < 0) {
                    scrollOffset = 0;
                }
            }
            items.removeElementAt(0);
            // The new item's offset is computed from what is now the last item, after the removal.
            removed = (TextBlock) items.elementAt(items.size() - 1);
            removedHeight = getItemRows(removed);
            itemOffsets[items.size()] = itemOffsets[items.size() - 1]
                    + removedHeight;
            items.addElement(item);
            // Every index moved down by one, so selectPrevious keeps the selection on the same
            // message.
            if (selectedIndex > 0) {
                selectPrevious();
            }
        }
    }

    /**
     * Builds a block with a "label time" header and appends it to the list at once; own messages
     * use role 1.
     */
    private void appendOutgoing(String content, long timestamp,
            String senderLabel, int role) {
        String timeText = ChatScreen.formatTime(timestamp);
        String header = senderLabel + " " + timeText;
        TextBlock item = new TextBlock(header, content,
                itemFont, listRect.width, 20,
                4, role, false);
        appendItem(item);
    }

    private void addMessage(ChatMessage message) {
        TextBlock item = buildItem(message);
        appendItem(item);
    }

    /**
     * Pixel height of an item in the list; collapsed items show at most four lines.
     */
    private static int getItemHeight(TextBlock item) {
        if (item == null) {
            return 0;
        }
        if (item.padding != 0) {
            return item.totalLines * item.lineHeight;
        }
        if (item.totalLines < 4) {
            return item.totalLines * item.lineHeight;
        }
        return 4 * item.lineHeight;
    }

    /**
     * Row count of an item in the list; collapsed items show at most four lines.
     */
    private static int getItemRows(TextBlock item) {
        if (item == null) {
            return 0;
        }
        if (item.padding != 0) {
            return item.totalLines;
        }
        if (item.totalLines < 4) {
            return item.totalLines;
        }
        return 4;
    }

    private void scrollToEnd() {
        selectIndex(items.size() - 1);
    }

    /**
     * The guard tests the previous selection, not the new index. If the selected item ends below
     * the view, the scroll is set so its last row is the bottom row. Example: offset 14, 4 rows,
     * scrollOffset 5 and 9 visible rows give scrollOffset 9.
     */
    private void selectIndex(int index) {
        if (selectedIndex < 20) {
            selectedIndex = index;
            TextBlock selected = (TextBlock) items.elementAt(selectedIndex);
            int rows = getItemRows(selected);
            if (scrollOffset + visibleRows < rows + itemOffsets[selectedIndex]) {
                scrollOffset = (rows + itemOffsets[selectedIndex])
                        - visibleRows;
            }
        }
    }

    /**
     * Adds text to whichever draft is active: the text box in state 5, otherwise inputText. Text
     * that would push the draft past 190 characters is dropped whole rather than cut.
     */
    public final void appendText(String text) {
        if (viewState == 5) {
            String current = inputBox.getString();
            if (text.length() + current.length() > 190) {
                return;
            }
            inputBox.setString(current + text);
        } else {
            if (text.length() + inputText.length() > 190) {
                return;
            }
            inputText += text;
            inputItem = new TextBlock("", EmoticonPicker
                    .encodeBasicEmoticons(inputText), itemFont,
                    inputRect.width, 20, -1,
                    0, true);
        }
    }

    /**
     * Only the first ten replies can be appended. In the inline case the text box is also updated,
     * so the next openTextBox starts from the same text.
     */
    private void appendQuickReply(int index) {
        if (index > 9) {
            return;
        }
        String reply = (String) quickReplies.elementAt(index);
        if (viewState == 5) {
            String current = inputBox.getString();
            if (reply.length() + current.length() > 190) {
                return;
            }
            inputBox.setString(current + reply);
        } else {
            if (reply.length() + inputText.length() > 190) {
                return;
            }
            inputText += reply;
            inputBox.setString(inputText);
            inputItem = new TextBlock("", EmoticonPicker
                    .encodeBasicEmoticons(inputText), itemFont,
                    inputRect.width, 20, -1,
                    0, true);
        }
    }

    /**
     * Sends the draft with full emoticon encoding to AppCore for the open contact or group; other
     * modes do nothing.
     */
    private void sendInputText() {
        if (chatMode == 200) {
            AppCore.setItemName(currentContact, EmoticonPicker.encodeEmoticons(
                    inputText));
        } else if (chatMode == 201) {
            AppCore.setEntryName(currentGroup, EmoticonPicker.encodeEmoticons(
                    inputText));
        }
    }

    /**
     * Copies the draft into the text box so editing continues where the inline draft stopped.
     */
    private void openTextBox() {
        inputBox.setString(inputText);
        viewState = 5;
        screen.show(inputBox, true);
    }

    /**
     * Scrolls the detail view one line; direction 0 is up, anything else down.
     */
    private void scrollDetail(int direction) {
        if (detailItem.totalLines * detailItem.lineHeight <= detailRect.height) {
            return;
        }
        if (direction == 0) {
            if (detailScroll <= 0) {
                return;
            }
            detailScroll--;
        } else {
            if (detailScroll + detailVisibleRows >= detailItem.totalLines) {
                return;
            }
            detailScroll++;
        }
    }

    /**
     * Collapsed items are refilled from the chat history, counting back from the newest entry.
     * Example: with 5 items and selection 3, history element 5-1-3 = 1 is used.
     */
    private void loadDetailItem() {
        detailItem = (TextBlock) items.elementAt(selectedIndex);
        if (detailItem.padding == 0) {
            if (!detailItem.complete) {
                Vector history = null;
                if (chatMode == 200) {
                    history = currentContact.getHistory();
                } else if (chatMode == 201) {
                    history = currentGroup.snapshotMessages();
                }
                ChatMessage message = (ChatMessage) history.elementAt(items
                        .size()
                        - 1 - selectedIndex);
                appendTimedLine(detailItem, message.getContent(),
                        message.getSendTime(), getSenderLabel(message));
            }
            detailScroll = 0;
            // Lines that fit the detail area for this item's line height.
            detailVisibleRows = detailRect.height / detailItem.lineHeight;
        }
    }

    public final void commandAction(Command command, Displayable displayable) {
        // Confirm takes the box text and, if it is not empty, returns to the chat and sends it
        // through action 202. Empty text raises an alert and keeps the box open.
        if (command == confirmCommand) {
            inputText = inputBox.getString();
            if (inputText.length() > 0) {
                inputItem = new TextBlock("", EmoticonPicker
                        .encodeBasicEmoticons(inputText), itemFont,
                        inputRect.width, 20, -1, 0, true);
                screen.back();
                viewState = 0;
                onCommand(202);
            } else {
                Alert alert = new Alert("");
                alert.setString(emptyInputMessage);
                screen.showAlert(alert);
            }
        } else if (command == sendCommand) {
            inputText = inputBox.getString();
            inputItem = new TextBlock("", EmoticonPicker
                    .encodeBasicEmoticons(inputText), itemFont,
                    inputRect.width, 20, -1, 0, true);
            screen.back();
            viewState = 0;
        } else if (command == backCommand) {
            inputText = inputBox.getString();
            screen.show(mainMenu, true);
        } else if (command == okCommand) {
            screen.back();
        } else if (command == quickRepliesCommand) {
            showQuickReplyList();
        } else if (command == selectCommand || command == List.SELECT_COMMAND) {
            appendQuickReply(quickReplyList.getSelectedIndex());
            screen.back();
        }
    }

    /**
     * Handles popup item ids and internal actions. 200 closes the chat and 202 sends a non-blank
     * draft. 219 opens the text box, and 220 opens the detail view for a collapsed item. Ids 1001
     * and above select a quick reply, and other ids below 1001 are ignored.
     */
    public final void onCommand(int actionId) {
        if (actionId == 200) {
            hideChat();
        } else if (actionId == 201) {
            screen.show(mainMenu, true);
        } else if (actionId == 202) {
            if (inputText == null) {
                return;
            }
            if (inputText.trim().length() == 0) {
                return;
            }
            appendOutgoing(EmoticonPicker.encodeBasicEmoticons(inputText), System
                    .currentTimeMillis(), accountId, 1);
            scrollToEnd();
            sendInputText();
            inputItem = new TextBlock();
            inputText = "";
            menu.setVisible(false);
        } else if (actionId == 219) {
            openTextBox();
        } else if (actionId == 203) {
            showQuickReplyList();
        } else if (actionId == 207) {
            appController.replyPanel.showChat(currentContact);
        } else if (actionId == 208) {
            showQuickReplyMenu(208);
        } else if (actionId == 211) {
            appController.noticePanel.show(currentGroup);
        } else if (actionId == 212) {
            appController.chatPanel.openChat(currentGroup);
        } else if (actionId == 209) {
            return;
        } else if (actionId == 210) {
            return;
        } else if (actionId == 217) {
            // Clears the shown list only; messages and pendingCount are left as they were.
            items.removeAllElements();
            viewState = 0;
            selectedIndex = 0;
            scrollOffset = 0;
        } else if (actionId == 213) {
            appController.settingsPanel.bindContact(currentContact);
        } else if (actionId == 218) {
            appController.statusPanel.showList(currentContact.getTimestamp());
        } else if (actionId == 220) {
            if (detailItem != null && detailItem.padding == 0) {
                viewState = 3;
            }
        } else if (actionId < 1001) {
            return;
        } else {
            // Turns the menu id back into a reply index, then closes both popups.
            appendQuickReply(actionId - 1001);
            quickReplyMenu.setVisible(false);
            menu.setVisible(false);
        }
    }
}
