/*
 * Shows the messages of a chat thread or a chat group as a scrollable list of text blocks, with a
 * detail view for one entry, a popup menu and confirmation modes. showChat, showGroup and
 * showMessage load the data, size the rows and show the view. Key presses arrive in onLayout,
 * which sends them to the menu or to the handler for the current mode. Those handlers scroll or
 * page the list or call onCommand, and paint draws whatever the mode selects. The list is a window
 * of at most visibleCount TextBlock rows over the full messages vector, tracked by firstIndex and
 * selectedIndex.
 */
package com.nokia.mid.appl.messenger.ui.im;

import com.nokia.mid.appl.kqq4.StringTable;
import com.nokia.mid.appl.kqq4.ui.library.ActionListener;
import com.nokia.mid.appl.kqq4.ui.library.ClipState;
import com.nokia.mid.appl.kqq4.ui.library.Colors;
import com.nokia.mid.appl.kqq4.ui.library.Component;
import com.nokia.mid.appl.kqq4.ui.library.MenuItem;
import com.nokia.mid.appl.kqq4.ui.library.PopupMenu;
import com.nokia.mid.appl.kqq4.ui.library.TextRenderer;
import com.nokia.mid.appl.messenger.qq.im.AppCore;
import com.nokia.mid.appl.messenger.qq.im.ChatGroup;
import com.nokia.mid.appl.messenger.qq.im.ChatMessage;
import com.nokia.mid.appl.messenger.qq.im.ChatThread;
import com.nokia.mid.appl.messenger.qq.im.QueueItem;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ChatListView extends Component implements ActionListener
{
    /**
     * Labels looked up once per instance; the static labels below are shared by all instances and
     * loaded in the static initializer.
     */
    private final String emptyText;
    private final String backLabel;
    private final String listHint;
    private final String leftKeyLabel;
    private final String rightKeyLabel;
    private static final String emptyMessage;
    private static final String systemName;
    private static final String replyLabel;
    private static final String statusText;
    private static final String pictureText;
    private ChatScreen owner;
    private String currentUser;
    private long currentSenderId;
    private String title;
    private boolean hasItems;
    /**
     * Current mode: 0 is the list, 1 is the detail view of selectedItem, and 2 and 3 draw the list
     * with a footer and wait for a confirm or cancel key.
     */
    private int mode;
    /**
     * Full source list for the open thread or group; items holds only the visible window of it.
     */
    private Vector messages;
    /**
     * Rows are stored newest-first: items[0] is the top row and shows messages[firstIndex +
     * visibleCount - 1], and the last row shows messages[firstIndex].
     */
    private Vector items;
    /**
     * Row index within items, where 0 is the top row; paintList multiplies it by itemHeight to
     * place the highlight.
     */
    private int selectedIndex;
    /**
     * Index in messages of the message shown in the bottom row.
     */
    private int firstIndex;
    private int visibleCount;
    private int itemHeight;
    private QueueItem chatSource;
    /**
     * First line of selectedItem drawn in the detail view; pageSize is how many lines fit in
     * listRect.
     */
    private int contentOffset;
    private TextBlock selectedItem;
    private int pageSize;
    private Image previewImage;
    /**
     * Horizontal extent and vertical start of the picture content; scrollPictureByKey compares
     * them with listRect to bound scrollX and dragX.
     */
    private int contentX;
    private int contentStartX;
    /**
     * scrollX and dragX are offsets of zero or less, moved in steps of one line height.
     */
    private int scrollX;
    private int dragX;
    private PopupMenu menu;
    private ClipState titleRect;
    private ClipState listRect;
    private ClipState scrollBarRect;
    private ClipState softKeyRect;
    Font font;
    /**
     * Set only by showMessage, so the back key in detail mode closes the whole view instead of
     * returning to the list.
     */
    private boolean hasPendingAction;

    public ChatListView(ChatScreen owner)
    {
        super(owner.canvas);
        this.emptyText = StringTable.get(201);
        this.backLabel = StringTable.get(142);
        this.listHint = StringTable.get(166);
        this.leftKeyLabel = StringTable.get(171);
        this.rightKeyLabel = StringTable.get(144);
        this.currentUser = "";
        this.currentSenderId = 0L;
        this.title = "";
        this.hasItems = false;
        this.mode = 0;
        this.selectedIndex = 0;
        this.firstIndex = 0;
        this.visibleCount = 0;
        this.itemHeight = 0;
        this.contentOffset = 0;
        this.pageSize = 0;
        this.previewImage = null;
        this.contentX = 0;
        this.contentStartX = 0;
        this.scrollX = 0;
        this.dragX = 0;
        // The font must be assigned before layoutRects, which reads its height to size the rows.
        this.font = TextRenderer.defaultFont;
        this.hasPendingAction = false;
        this.owner = owner;
        this.items = new Vector();
        this.menu = new PopupMenu(this.screen);
        this.layoutRects();
        this.setVisible(true);
    }

    /**
     * Opens a one-to-one thread: clears the previous state, loads the thread history and selects
     * the bottom row, which holds messages[0].
     */
    public final void showChat(ChatThread thread)
    {
        this.resetState();
        this.currentUser = AppCore.getUinText();
        this.currentSenderId = AppCore.getCurrentUin();
        this.title = thread.describe();
        this.owner.setBubbleText(StringTable.get(270));
        this.chatSource = thread;
        // Rows are three text lines tall, or 62 pixels for fonts up to 20 pixels high; the second
        // division spreads the leftover pixels, e.g. list height 200 gives 3 rows of 66.
        this.itemHeight = (this.font.getHeight() > 20) ? (2 + 3 * this.font.getHeight()) : 62;
        this.visibleCount = this.listRect.height / this.itemHeight;
        this.itemHeight = this.listRect.height / this.visibleCount;
        this.messages = ((ChatThread)this.chatSource).getHistory();
        this.fillVisibleItems();
        // Runs after fillVisibleItems, which may have shrunk visibleCount to the number of
        // messages, so this always selects the bottom row.
        this.selectedIndex = this.visibleCount - 1;
        this.setMode(0);
        this.screen.showView(this, true);
    }

    /**
     * Same flow as showChat, but the list comes from ChatGroup.loadMessages and the title is the
     * shared system name.
     */
    public final void showGroup(ChatGroup group)
    {
        this.resetState();
        this.currentUser = AppCore.getUinText();
        this.currentSenderId = AppCore.getCurrentUin();
        this.title = ChatListView.systemName;
        this.chatSource = group;
        this.itemHeight = (this.font.getHeight() > 20) ? (2 + 3 * this.font.getHeight()) : 62;
        this.owner.setBubbleText(ChatListView.statusText);
        this.visibleCount = this.listRect.height / this.itemHeight;
        this.itemHeight = this.listRect.height / this.visibleCount;
        this.messages = ChatGroup.loadMessages();
        this.fillVisibleItems();
        this.selectedIndex = this.visibleCount - 1;
        this.setMode(0);
        this.screen.showView(this, true);
    }

    /**
     * Opens one message straight into the detail view without calling resetState, so existing rows
     * are kept and the message is added only if a row is free.
     */
    public final void showMessage(ChatMessage message)
    {
        if (message == null)
        {
            return;
        }
        this.title = ChatListView.systemName;
        this.currentUser = AppCore.getUinText();
        this.currentSenderId = AppCore.getCurrentUin();
        this.itemHeight = (this.font.getHeight() > 20) ? (2 + 3 * this.font.getHeight()) : 62;
        this.visibleCount = this.listRect.height / this.itemHeight;
        this.itemHeight = this.listRect.height / this.visibleCount;
        this.addItem(message, true);
        // addItem inserts at the top, so row 0 is the new message whenever it was added.
        this.selectedIndex = 0;
        this.selectCurrentItem();
        this.setMode(1);
        // Marks the view so the back key in mode 1 calls exitView instead of returning to the
        // list.
        this.hasPendingAction = true;
        this.hasItems = true;
        this.screen.showView(this, true);
    }

    /**
     * Closes the view first and then clears all state, so the next show call starts from an empty
     * list.
     */
    private void exitView()
    {
        this.screen.closeView();
        this.resetState();
    }

    /**
     * Resets mode and data without touching the layout rectangles; messages becomes an empty
     * vector, so the scroll methods compare against size 0 rather than null.
     */
    private void resetState()
    {
        this.hasItems = false;
        this.mode = 0;
        this.messages = new Vector();
        this.items.removeAllElements();
        this.selectedIndex = 0;
        this.firstIndex = 0;
        this.visibleCount = 0;
        this.itemHeight = 0;
        // chatSource is cleared here, so callers that need it after exitView must read it before
        // calling.
        this.chatSource = null;
        this.hasPendingAction = false;
        this.owner.showTip("", 0L);
    }

    /**
     * Splits the bounds into a 24-pixel title strip, a 24-pixel soft-key strip at the bottom, a
     * 24-pixel tip strip above that, and the list between them. For example, a height of 208
     * leaves a list 136 pixels high, inset 3 pixels on the left and narrowed by 11 in total.
     */
    private void layoutRects()
    {
        this.titleRect = new ClipState(super.bounds.x, super.bounds.y, super.bounds.width, 24);
        this.softKeyRect = new ClipState(super.bounds.x, super.bounds.y + super.bounds.height - 24, super.bounds.width, 24);
        this.scrollBarRect = new ClipState(super.bounds.x, this.softKeyRect.y - 24, super.bounds.width, 24);
        this.listRect = new ClipState(3 + super.bounds.x, super.bounds.y + this.titleRect.height, super.bounds.width - 5 - 6, super.bounds.height - this.titleRect.height - this.softKeyRect.height - this.scrollBarRect.height);
        // Two-line rows here, 42 pixels for small fonts; the show methods later recompute the rows
        // at three lines.
        this.itemHeight = (this.font.getHeight() > 20) ? (2 + 2 * this.font.getHeight()) : 42;
        this.visibleCount = this.listRect.height / this.itemHeight;
        this.itemHeight = this.listRect.height / this.visibleCount;
    }

    /**
     * Fills the window from the start of messages; an empty or null list leaves hasItems false, so
     * paint shows the empty text.
     */
    private void fillVisibleItems()
    {
        if (this.messages == null)
        {
            this.hasItems = false;
            return;
        }
        if (this.messages.size() == 0)
        {
            this.hasItems = false;
            return;
        }
        // With fewer messages than rows, visibleCount shrinks to the message count, so paging and
        // the scroll bar see a full window.
        if (this.visibleCount > this.messages.size())
        {
            for (int i = 0; i < this.messages.size(); ++i)
            {
                // Each message is inserted at the top, so messages 0,1,2 end up as rows [2,1,0].
                this.addItem((ChatMessage)this.messages.elementAt(i), true);
            }
            this.visibleCount = this.messages.size();
        }
        else
        {
            for (int i = 0; i < this.visibleCount; ++i)
            {
                this.addItem((ChatMessage)this.messages.elementAt(i), true);
            }
        }
        this.hasItems = true;
    }

    // Builds the list entry shown for one message.
    private TextBlock createItem(final ChatMessage message) {
        TextBlock item = null;
        if (message.getMsgType() == 1)
        {
            final String time = ChatScreen.formatTime(message.getCreatedTime());
            final String extra = message.getExtraText();
            final String header = extra + " " + time;
            final int status = message.getStatus();
            String body;
            if (status == 1)
            {
                String[] args = new String[1];
                args[0] = String.valueOf(message.getPeerId());
                body = (StringTable.format(49, args) + message.getContent());
            }
            else if (status == 0)
            {
                String[] args = new String[1];
                args[0] = String.valueOf(message.getPeerId());
                body = (StringTable.format(48, args) + message.getContent());
            }
            else if (status == 6)
            {
                String[] args = new String[1];
                args[0] = String.valueOf(message.getPeerId());
                body = (StringTable.format(262, args) + message.getContent());
            }
            else if (status == 8)
            {
                body = ChatListView.pictureText;
            }
            else if (status == 10)
            {
                body = message.getExtraText();
            }
            else if (status == 2)
            {
                String[] args = new String[1];
                args[0] = String.valueOf(message.getPeerId());
                body = StringTable.format(11, args);
            }
            else if (status == 3)
            {
                String[] args = new String[1];
                args[0] = String.valueOf(message.getPeerId());
                body = StringTable.format(9, args);
            }
            else if (status == 4)
            {
                String[] args = new String[1];
                args[0] = String.valueOf(message.getPeerId());
                body = StringTable.format(197, args);
            }
            else if (status == 7)
            {
                String[] args = new String[1];
                args[0] = String.valueOf(message.getPeerId());
                body = StringTable.format(199, args);
            }
            else
            {
                body = message.getContent();
            }
            item = new TextBlock(header, body, this.font, this.listRect.width, 20, message);
        }
        else
        {
            String sender;
            int side;
            // Messages whose peer id is the signed-in user's id are shown under the user's own
            // text and on side 1; all others are shown under the chat source's description on side
            // 2.
            if (this.currentSenderId == message.getPeerId())
            {
                sender = this.currentUser;
                side = 1;
            }
            else
            {
                sender = this.chatSource.describe();
                side = 2;
            }
            if (message.getSubType() == 1)
            {
                final String time = ChatScreen.formatTime(message.getCreatedTime());
                final String header = sender + " " + time;
                item = new TextBlock(header, message.getContent(), this.font, this.listRect.width, 20, -1, side, false);
            }
            else if (message.getSubType() == 3)
            {
                item = new TextBlock("", ChatListView.emptyMessage, this.font, this.listRect.width, 20);
            }
        }
        return item;
    }

    /**
     * Adds a row only while the window has fewer than visibleCount rows, so callers that slide the
     * window must remove a row first.
     */
    private void addItem(final ChatMessage message, final boolean insertAtTop) {
        if (this.items.size() < this.visibleCount)
        {
            final TextBlock item = this.createItem(message);
            if (insertAtTop)
            {
                this.items.insertElementAt(item, 0);
            }
            else
            {
                this.items.addElement(item);
            }
        }
    }

    /**
     * Moves the window one message toward higher indexes: the bottom row is dropped and the next
     * newer message goes in at the top. It does nothing once the top row shows the last message.
     */
    private void scrollForward()
    {
        if (this.firstIndex + this.visibleCount < this.messages.size())
        {
            ++this.firstIndex;
            this.items.removeElementAt(this.items.size() - 1);
            // Example: with visibleCount 4 and firstIndex now 1, messages[4] is inserted as the
            // top row.
            this.addItem((ChatMessage)this.messages.elementAt(this.firstIndex + this.visibleCount - 1), true);
        }
    }

    /**
     * Moves the window one message toward index 0: the top row is dropped and messages[firstIndex]
     * is appended as the new bottom row.
     */
    private void scrollBackward()
    {
        if (this.firstIndex != 0)
        {
            --this.firstIndex;
            this.items.removeElementAt(0);
            this.addItem((ChatMessage)this.messages.elementAt(this.firstIndex), false);
        }
    }

    /**
     * Jumps the window by a whole page toward index 0 and rebuilds all rows. Near the start it
     * clamps firstIndex to 0 and selects the bottom row, which then holds messages[0].
     */
    private void pageUp()
    {
        if (this.firstIndex == 0)
        {
            return;
        }
        if (this.firstIndex - this.visibleCount >= 0)
        {
            this.firstIndex -= this.visibleCount;
        }
        else
        {
            this.firstIndex = 0;
            this.selectedIndex = this.visibleCount - 1;
        }
        // A new vector is built so that addItem's size check starts from zero rows.
        this.items = new Vector();
        for (int i = 0; i < this.visibleCount; ++i)
        {
            this.addItem((ChatMessage)this.messages.elementAt(this.firstIndex + i), true);
        }
    }

    /**
     * Jumps the window by a page toward higher indexes. For example, with 10 messages and 4 rows,
     * firstIndex goes from 0 to 4 and then to 6 rather than 8, with the top row selected, so the
     * last page is always full.
     */
    private void pageDown()
    {
        if (this.firstIndex + this.visibleCount < this.messages.size())
        {
            if (this.firstIndex + 2 * this.visibleCount > this.messages.size())
            {
                this.firstIndex = this.messages.size() - this.visibleCount;
                this.selectedIndex = 0;
            }
            else
            {
                this.firstIndex += this.visibleCount;
            }
            this.items = new Vector();
            for (int i = 0; i < this.visibleCount; ++i)
            {
                this.addItem((ChatMessage)this.messages.elementAt(this.firstIndex + i), true);
            }
        }
    }

    /**
     * Scrolls the detail text by one line; direction 0 moves up. For example, 12 lines with a page
     * size of 8 allow offsets 0 to 4, and text that fits in the list never scrolls.
     */
    private void scrollPicture(final int direction) {
        if (this.selectedItem.totalLines * this.selectedItem.lineHeight <= this.listRect.height)
        {
            return;
        }
        if (direction == 0)
        {
            if (this.contentOffset <= 0)
            {
                return;
            }
            --this.contentOffset;
        }
        else
        {
            if (this.contentOffset + this.pageSize >= this.selectedItem.totalLines)
            {
                return;
            }
            ++this.contentOffset;
        }
    }

    /**
     * In list mode, group sources always get the same three entries and return early. Other
     * sources get the open entry only for blocks with padding 0, then command 407, then 405 for
     * threads, then back. The second argument of each MenuItem is a command id that onCommand
     * handles.
     */
    private void showMenu() {
        this.menu.clear();
        if (this.mode == 0)
        {
            // Refreshes selectedItem so the padding test below applies to the highlighted row.
            this.selectCurrentItem();
            if (this.chatSource instanceof ChatGroup)
            {
                this.menu.addItem(new MenuItem(StringTable.get(190), 403, this, 0));
                this.menu.addItem(new MenuItem(ChatListView.replyLabel, 408, this, 0));
                this.menu.addItem(new MenuItem(this.backLabel, 400, this, 0));
                this.menu.setPosition(this.listRect.x, this.softKeyRect.y - this.menu.getHeight());
                this.menu.setVisible(true);
                return;
            }
            if (this.selectedItem.padding == 0)
            {
                this.menu.addItem(new MenuItem(StringTable.get(190), 403, this, 0));
            }
            this.menu.addItem(new MenuItem(StringTable.get(179), 407, this, 0));
            if (this.chatSource instanceof ChatThread)
            {
                this.menu.addItem(new MenuItem(StringTable.get(148), 405, this, 0));
            }
            else if (this.chatSource instanceof ChatGroup)
            {
                this.menu.addItem(new MenuItem(ChatListView.replyLabel, 408, this, 0));
            }
            this.menu.addItem(new MenuItem(this.backLabel, 400, this, 0));
        }
        else if (this.chatSource instanceof ChatGroup)
        {
            return;
        }
        this.menu.setPosition(this.listRect.x, this.softKeyRect.y - this.menu.getHeight());
        this.menu.setVisible(true);
    }

    /**
     * Hiding the menu here means each mode change also closes any open popup.
     */
    private void setMode(final int newMode) {
        this.menu.setVisible(false);
        this.mode = newMode;
        // A tip is shown in every mode other than the detail mode, but only while the list has
        // items; otherwise the tip is cleared.
        if (this.mode != 1 && this.hasItems)
        {
            this.owner.showTip(StringTable.get(247), -1L);
        }
        else
        {
            this.owner.showTip("", 0L);
        }
    }

    // Routes a key press to the open menu or to the handler of the current mode.
    protected final void onLayout(final int key) {
        // An open menu takes every key, so mode handlers see no keys until it closes.
        if (this.menu.isVisible())
        {
            this.menu.handleKey(key);
        }
        else if (this.mode == 0)
        {
            this.handleModeZeroKey(key);
        }
        else if (this.mode == 1)
        {
            this.handleModeOneKey(key);
        }
        else if (this.mode == 2)
        {
            this.handleModeTwoKey(key);
        }
        else if (this.mode == 3)
        {
            this.handleModeThreeKey(key);
        }
    }

    /**
     * Confirm keys call AppCore.dropSession and mark the list as empty, so paint shows the empty
     * text; cancel keys only return to list mode.
     */
    private void handleModeThreeKey(final int key) {
        if (key == Colors.leftSoftKey() || this.owner.canvas.getGameAction(key) == Canvas.FIRE)
        {
            AppCore.dropSession();
            this.hasItems = false;
            this.setMode(0);
        }
        else if (key == Colors.rightSoftKey() || key == Colors.clearKey())
        {
            this.setMode(0);
        }
    }

    /**
     * Same as mode 3, but the confirm key calls AppCore.clearSession and then asks the message
     * menu to reload its contacts.
     */
    private void handleModeTwoKey(final int key) {
        if (key == Colors.leftSoftKey() || this.owner.canvas.getGameAction(key) == Canvas.FIRE)
        {
            AppCore.clearSession();
            this.hasItems = false;
            this.setMode(0);
            this.owner.messageMenu.reloadContact();
        }
        else if (key == Colors.rightSoftKey() || key == Colors.clearKey())
        {
            this.setMode(0);
        }
    }

    /**
     * UP and DOWN move the highlight, and at the top or bottom edge they slide the window by one
     * message. LEFT pages toward newer messages and RIGHT toward older ones, matching the
     * newest-first row order.
     */
    private void handleModeZeroKey(final int key) {
        final int gameAction = this.screen.getGameAction(key);
        if (key == Colors.leftSoftKey())
        {
            if (this.hasItems)
            {
                this.showMenu();
            }
        }
        else if (key == Colors.rightSoftKey() || key == Colors.clearKey())
        {
            this.exitView();
        }
        else if (gameAction == Canvas.FIRE)
        {
            if (this.hasItems)
            {
                // Fire opens the selected row in the same way as the menu's open command.
                this.onCommand(403);
            }
        }
        else if (gameAction == Canvas.UP)
        {
            if (this.selectedIndex > 0)
            {
                --this.selectedIndex;
            }
            else
            {
                this.scrollForward();
            }
        }
        else if (gameAction == Canvas.DOWN)
        {
            if (this.selectedIndex < this.items.size() - 1)
            {
                ++this.selectedIndex;
            }
            else
            {
                this.scrollBackward();
            }
        }
        else if (gameAction == Canvas.LEFT)
        {
            this.pageDown();
        }
        else if (gameAction == Canvas.RIGHT)
        {
            this.pageUp();
        }
    }

    /**
     * The left soft key opens the menu only for blocks with padding 0. The back key drops the
     * preview image and either closes the view or returns to the list, depending on
     * hasPendingAction.
     */
    private void handleModeOneKey(final int key) {
        final int gameAction = this.screen.getGameAction(key);
        if (key == Colors.leftSoftKey())
        {
            if (this.selectedItem != null)
            {
                if (this.selectedItem.padding == 0)
                {
                    this.showMenu();
                }
            }
        }
        else if (key == Colors.rightSoftKey() || key == Colors.clearKey())
        {
            this.previewImage = null;
            if (this.hasPendingAction)
            {
                this.exitView();
            }
            else
            {
                this.setMode(0);
            }
        }
        else if (this.selectedItem.padding == 0 || this.selectedItem.padding == 4)
        {
            if (gameAction == Canvas.UP)
            {
                this.scrollPicture(0);
            }
            else if (gameAction == Canvas.DOWN)
            {
                this.scrollPicture(1);
            }
        }
        else if (this.selectedItem.padding == 1 && this.previewImage != null)
        {
            this.scrollPictureByKey(key);
        }
    }

    private void scrollPictureByKey(final int key) {
        final int gameAction;
        // Down is allowed while the bottom of the content, shifted by dragX, still lies below the
        // list height.
        if ((gameAction = this.screen.getGameAction(key)) == Canvas.DOWN)
        {
            if (this.contentStartX + this.selectedItem.headerLineCount * this.selectedItem.lineHeight + this.dragX > this.listRect.height)
            {
                this.dragX -= this.selectedItem.lineHeight;
            }
        }
        else if (gameAction == Canvas.UP)
        {
            if (this.dragX < 0)
            {
                // Clamps to 0, so, with a line height of 14, dragX -10 goes to 0 rather than +4.
                this.dragX += this.selectedItem.lineHeight;
                if (this.dragX > 0)
                {
                    this.dragX = 0;
                }
            }
        }
        else if (gameAction == Canvas.LEFT)
        {
            if (this.scrollX < 0)
            {
                this.scrollX += this.selectedItem.lineHeight;
                if (this.scrollX > 0)
                {
                    this.scrollX = 0;
                }
            }
        }
        else if (gameAction == Canvas.RIGHT && this.contentX + this.scrollX > this.listRect.width)
        {
            this.scrollX -= this.selectedItem.lineHeight;
        }
    }

    /**
     * Drawing order: background, title, title bar, tip strip, then the list or detail content, and
     * the popup menu last so that it covers everything else. With no items, only the empty text is
     * drawn and the method returns before the menu is painted.
     */
    protected final void paint(final Graphics g) {
        g.setColor(Colors.backgroundColor);
        g.fillRect(super.bounds.x, super.bounds.y, super.bounds.width, super.bounds.height);
        this.owner.drawAlignedText(this.title, 0, g);
        if (this.hasItems && 0 == this.mode)
        {
            // In list mode the left soft-key label switches to another string while the menu is
            // open.
            this.owner.drawTitleBar(false, this.menu.isVisible() ? StringTable.get(296) : this.listHint, this.backLabel, g);
        }
        else
        {
            if (!this.hasItems || this.mode == 1)
            {
                this.owner.drawTitleBar(false, "", this.backLabel, g);
            }
        }
        this.owner.drawTipBar(this.scrollBarRect.y, g);
        if (!this.hasItems)
        {
            g.setColor(Colors.textColor);
            TextRenderer.drawString(this.emptyText, this.listRect.x, this.listRect.y, 20, g);
            return;
        }
        switch (this.mode)
        {
            case 0:
            {
                this.paintList(g);
                break;
            }
            case 1:
            {
                this.paintPicture(g);
                break;
            }
            case 2:
            {
                this.paintList(g);
                this.owner.drawFooter(this.leftKeyLabel, this.rightKeyLabel, g);
                break;
            }
            case 3:
            {
                this.paintList(g);
                this.owner.drawFooter(this.leftKeyLabel, this.rightKeyLabel, g);
                break;
            }
        }
        if (this.menu.isVisible())
        {
            this.menu.paint(g);
        }
    }

    private void paintPicture(final Graphics g) {
        final int clipX = g.getClipX();
        final int clipY = g.getClipY();
        final int clipWidth = g.getClipWidth();
        final int clipHeight = g.getClipHeight();
        if (this.selectedItem.padding == 0 || this.selectedItem.padding == 4)
        {
            g.setClip(this.listRect.x, this.listRect.y, this.listRect.width, this.listRect.height);
            this.selectedItem.drawRange(this.listRect.x, this.listRect.y, this.contentOffset, this.contentOffset + this.pageSize - 1, g);
            // The original clip is restored so that later drawing, such as the menu, is not
            // confined to the list.
            g.setClip(clipX, clipY, clipWidth, clipHeight);
            if (this.selectedItem.totalLines > this.pageSize)
            {
                // The scroll bar has one position per possible offset, e.g. 12 lines and a page
                // size of 8 give 5 positions for offsets 0 to 4.
                this.screen.drawScrollBar(this.contentOffset, this.selectedItem.totalLines - this.pageSize + 1, super.bounds.x + super.bounds.width - 5, 24, super.bounds.height - 24 - 24, g);
            }
        }
        else if (this.selectedItem.padding == 2)
        {
            this.selectedItem.draw(this.listRect.x, this.listRect.y, g);
        }
    }

    /**
     * Draws the highlight behind the selected row, then at most the first three lines of each row.
     * A marker icon is added to rows that have more than three lines.
     */
    private void paintList(final Graphics g) {
        if (this.items.size() == 0)
        {
            return;
        }
        g.setColor(Colors.highlightColor);
        g.fillRoundRect(this.listRect.x - 1, this.listRect.y + this.selectedIndex * this.itemHeight, this.listRect.width + 2, this.itemHeight - 1, 5, 5);
        g.setColor(Colors.highlightBorderColor);
        g.drawRoundRect(this.listRect.x - 2, this.listRect.y + this.selectedIndex * this.itemHeight, this.listRect.width + 3, this.itemHeight - 2, 5, 5);
        int offsetY = 0;
        for (int i = 0; i < this.visibleCount && i <= this.items.size() - 1; ++i)
        {
            final TextBlock item = (TextBlock) this.items.elementAt(i);
            final ClipState rect = new ClipState(this.listRect.x, this.listRect.y + offsetY, this.listRect.width, this.itemHeight - 1);
            item.drawRangeColored(rect.x, rect.y, 0, 2, Colors.itemTextColor, g);
            if (item.totalLines > 3)
            {
                ChatScreen.drawIcon(8, rect.x + rect.width - 1 - 16, rect.y + rect.height - 2 - 16, 20, g);
            }
            offsetY += this.itemHeight;
        }
        if (this.visibleCount != this.messages.size())
        {
            // The position counts from the newest message: the message at index k gives size-1-k.
            // For example, with 10 messages, firstIndex 0, 4 rows and the bottom row selected, the
            // position is 9.
            this.screen.drawScrollBar(this.messages.size() - this.firstIndex - (this.visibleCount - this.selectedIndex), this.messages.size(), super.bounds.width - 5, this.listRect.y, this.listRect.height, g);
        }
    }

    /**
     * Must run before the detail view is painted or scrolled, because it resets contentOffset and
     * derives pageSize from the line height, e.g. 136 / 14 gives 9.
     */
    private void selectCurrentItem()
    {
        this.selectedItem = (TextBlock) this.items.elementAt(this.selectedIndex);
        this.contentOffset = 0;
        this.pageSize = this.listRect.height / this.selectedItem.lineHeight;
    }

    /**
     * Handles the command ids from the menu and from the key handlers: 400 closes the view, 401
     * and 402 move the selection and reopen, 403 opens the selected row, 404, 405 and 408 switch
     * modes, and 407 opens the contact.
     */
    public final void onCommand(final int commandId) {
        switch (commandId)
        {
            case 400:
            {
                this.exitView();
                break;
            }
            case 401:
            {
                if (this.selectedIndex < this.items.size() - 1)
                {
                    ++this.selectedIndex;
                }
                else
                {
                    this.scrollBackward();
                }
                // After moving the selection, the new row is opened through the same path as 403.
                this.onCommand(403);
                break;
            }
            case 402:
            {
                if (this.selectedIndex > 0)
                {
                    --this.selectedIndex;
                }
                else
                {
                    this.scrollForward();
                }
                this.onCommand(403);
                break;
            }
            case 403:
            {
                this.selectCurrentItem();
                // For group sources, blocks with padding other than 4 open in detail mode. Blocks
                // with padding 4 branch on the status of the message held in
                // selectedItem.scrollable, and statuses not listed leave the mode unchanged.
                if (this.chatSource instanceof ChatGroup)
                {
                    if (this.selectedItem.padding != 4)
                    {
                        this.setMode(1);
                        break;
                    }
                    switch (this.selectedItem.scrollable.getStatus())
                    {
                        case 6:
                        {
                            this.owner.statusPanel.onMessage(this.selectedItem.scrollable);
                            break;
                        }
                        case 4:
                        {
                            this.owner.statusPanel.showStatusForm(this.selectedItem.scrollable.getPeerId());
                            break;
                        }
                        case 10:
                        {
                            // Status 10 opens in detail mode unless the message reports that it is
                            // a phone number, in which case nothing happens.
                            if (!this.selectedItem.scrollable.isPhoneNumber())
                            {
                                this.setMode(1);
                                break;
                            }
                            break;
                        }
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        case 5:
                        case 7:
                        case 8:
                        case 9:
                        {
                            this.setMode(1);
                            break;
                        }
                    }
                    break;
                }
                if (this.selectedItem.padding == 0)
                {
                    this.setMode(1);
                }
                else if (this.selectedItem.padding == 4)
                {
                    break;
                }
                break;
            }
            case 404:
            {
                this.setMode(0);
                break;
            }
            case 405:
            {
                this.setMode(2);
                break;
            }
            case 406:
            {
                break;
            }
            case 407:
            {
                // The thread is read into a local before exitView, because resetState sets
                // chatSource to null. The contact is shown only when the view left on top is not a
                // ChatScreen2.
                if (this.chatSource instanceof ChatThread)
                {
                    final ChatThread thread = (ChatThread)this.chatSource;
                    this.exitView();
                    if (!(this.screen.getCurrentView() instanceof ChatScreen2))
                    {
                        this.owner.messageMenu.showContact(thread);
                    }
                }
                break;
            }
            case 408:
            {
                this.setMode(3);
                break;
            }
        }
    }

    /**
     * Shared labels are loaded once when the class is initialized, before any instance exists.
     */
    static
    {
        emptyMessage = StringTable.get(274);
        systemName = StringTable.get(113);
        replyLabel = StringTable.get(149);
        statusText = StringTable.get(271);
        pictureText = StringTable.get(200);
    }
}
