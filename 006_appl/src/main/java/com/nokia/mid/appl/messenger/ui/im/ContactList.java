/*
 * Shows chat sessions from AppCore.getSpecialList as a scrolling list of rows, each with a state
 * icon, a name and an unread count in parentheses. It also routes phone keys to navigation, popup
 * menus and two confirmation modes. loadContacts rebuilds the row data, layout sizes the window of
 * visible rows from the area it is given, and paint draws only the rows inside that window.
 * selectedIndex, scrollOffset and visibleRows are shared by painting, key handling and menu
 * commands, and visibleRows stays 0 until layout runs, so no row is drawn before then. Keys go
 * first to an open submenu, then to the context menu, then to a pending confirmation, and only
 * then move the selection; menu choices come back through onCommand.
 */
package com.nokia.mid.appl.messenger.ui.im;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import com.nokia.mid.appl.kqq4.StringTable;
import com.nokia.mid.appl.messenger.qq.im.AppCore;
import com.nokia.mid.appl.messenger.qq.im.ChatSession;
import com.nokia.mid.appl.kqq4.ui.library.ActionListener;
import com.nokia.mid.appl.kqq4.ui.library.ClipState;
import com.nokia.mid.appl.kqq4.ui.library.Colors;
import com.nokia.mid.appl.kqq4.ui.library.GameCanvas;
import com.nokia.mid.appl.kqq4.ui.library.GraphicsUtil;
import com.nokia.mid.appl.kqq4.ui.library.GroupList;
import com.nokia.mid.appl.kqq4.ui.library.ItemList;
import com.nokia.mid.appl.kqq4.ui.library.ListItem;
import com.nokia.mid.appl.kqq4.ui.library.MenuItem;
import com.nokia.mid.appl.kqq4.ui.library.PopupMenu;
import com.nokia.mid.appl.kqq4.ui.library.TextRenderer;

public final class ContactList extends GroupList implements ActionListener {

    private final Font textFont = TextRenderer.font;
    private final int fontHeight = this.textFont.getHeight();
    /**
     * Text is drawn (rowHeight - fontHeight) / 2 = 4 pixels below the row top, so a 12-pixel font
     * gives 20-pixel rows with 4 pixels above and below.
     */
    private final int rowHeight = this.fontHeight + 8;

    private final String hintText = StringTable.get(142);

    private final String noSelectionStatus = StringTable.get(166);
    private final String selectionStatus = StringTable.get(191);

    private ChatScreen controller;

    // 0: normal list, 1 and 2: waiting for a confirmation key
    private int mode_color = 0;

    private String statusText = "";

    /**
     * Both stay zero until layout runs; panelHeight excludes the 24 pixels below it, where paint
     * asks the controller to draw the tip bar.
     */
    private int panelWidth = 0;
    private int panelHeight = 0;

    /**
     * scrollOffset is the list index shown in the first visible slot, while selectedIndex counts
     * from the top of the whole list, not the window.
     */
    private int scrollOffset = 0;
    private int selectedIndex = 0;

    private int visibleRows = 0;
    private int topPadding = 0;
    private int padding = 4;

    private Image iconOnline = null;
    private Image iconAway = null;
    private Image iconGroup = null;

    private PopupMenu contactMenu;
    private PopupMenu optionsMenu;

    public ContactList(Image backdropImage, String header, ChatScreen controller) {
        super(backdropImage, header);

        this.controller = controller;

        try {
            // one sheet holding three 16x16 state icons side by side
            Image stateMarkers = Image.createImage("/im16.png");
            // Each crop picks a 16-pixel column by x offset: 0 for away, 16 for online, 32 for
            // group. If loading throws, the empty catch leaves any icon not yet assigned as null,
            // and drawIcon skips it.
            this.iconOnline = Image.createImage(stateMarkers, 16, 0, 16, 16, Sprite.TRANS_NONE);
            this.iconAway = Image.createImage(stateMarkers, 0, 0, 16, 16, Sprite.TRANS_NONE);
            this.iconGroup = Image.createImage(stateMarkers, 32, 0, 16, 16, Sprite.TRANS_NONE);
        } catch (Exception ex) {
        }

        // Both menus are bound to the controller's canvas, so the controller must be assigned
        // before this point.
        this.contactMenu = new PopupMenu(this.controller.canvas);
        this.optionsMenu = new PopupMenu(this.controller.canvas, 1);
        this.mode_color = 0;
    }

    public final synchronized void paint(Graphics g) {
        ListItem entry;
        // When the context menu is open and no popup activity is flagged, the list under it is
        // left as last drawn and only the menu repaints. Otherwise the list is cleared, redrawn,
        // and PopupMenu.deactivate resets the static popup state.
        if (!this.contactMenu.isVisible() || PopupMenu.isActive()) {
            g.setColor(Colors.backgroundColor);
            g.fillRect(0, 0, this.panelWidth, this.panelHeight);
            int i = 0;
            int total = this.groups.size();
            // flashOffset is 0 for frames 0–1 and 1 for frames 2–3 of every four, which nudges
            // pulsing rows by one pixel.
            int flashOffset = (this.controller.canvas.getFrameCount() % 4) / 2;
            for (int j = 0; j < total; j++) {
                entry = (ListItem) this.groups.elementAt(j);
                // Only indexes in [scrollOffset, scrollOffset + visibleRows) are drawn, in slot i
                // - scrollOffset; with offset 3 and 9 rows, items 3–11 fill slots 0–8.
                if (i >= this.scrollOffset && i - this.scrollOffset < this.visibleRows) {
                    paintRow(entry, i == this.selectedIndex, i - this.scrollOffset, flashOffset, g);
                }
                i++;
            }
            PopupMenu.deactivate();
        }
        GameCanvas.drawScrollBar(this.selectedIndex, countItems(), this.visibleRows, this.panelWidth - 5, 0, this.panelHeight, g);
        this.controller.drawTipBar(this.panelHeight, g);

        // Soft key labels are set after drawing, so they reflect this frame's menu state; with no
        // selected entry, the right label is empty.
        if (this.contactMenu.isVisible()) {
            this.leftLabel = StringTable.get(296);
            this.rightLabel = this.hintText;
            this.contactMenu.paint(g);
        } else {
            entry = getItemAt(this.selectedIndex);
            this.leftLabel = this.noSelectionStatus;
            this.rightLabel = (entry == null) ? "" : this.selectionStatus;
        }
    }

    private void paintRow(ListItem entry, boolean highlight, int rowIndex, int flashOffset, Graphics g) {
        ChatSession session;
        // Rows whose data is not a ChatSession draw nothing but still take their slot, leaving a
        // blank row.
        if (!(entry.data instanceof ChatSession)) {
            return;
        }
        session = (ChatSession) entry.data;
        boolean pulse = session.isActive();

        if (highlight) {
            g.setColor(Colors.highlightFill);

            // The highlight leaves 6 pixels plus both paddings free at the right, so it stays
            // clear of the scroll bar drawn at panelWidth - 5.
            g.fillRoundRect(this.padding, this.topPadding + rowIndex * this.rowHeight, this.panelWidth - 6 - this.padding * 2, this.rowHeight, 10, 10);
            g.setColor(Colors.highlightBorder);
            g.drawRoundRect(this.padding, this.topPadding + rowIndex * this.rowHeight, this.panelWidth - 6 - this.padding * 2, this.rowHeight, 10, 10);

            g.setColor(Colors.textColor);
        } else if (session.getType() == 0) {
            // An unselected session of type 0 is drawn in pure red (0xFF0000); a selected row
            // always uses textColor.
            g.setColor(16711680);
        } else if (highlight) {
            g.setColor(Colors.highlightTextColor);
        } else {
            g.setColor(Colors.textColor);
        }

        ClipState clip = GraphicsUtil.saveClip(g);
        // The clip is 2 pixels narrower than the highlight, so names are cut inside it. It is
        // restored before the unread count, so the count is not limited by it.
        g.setClip(this.padding, this.topPadding + rowIndex * this.rowHeight, this.panelWidth - 8 - this.padding * 2, this.rowHeight);

        Image badge = null;
        int badgeX = 0;
        int badgeY = 0;

        // State 0 takes the group icon whatever the type; otherwise type 0 takes the away icon and
        // any other type takes the online icon. Pulsing sessions shift the icon and name right and
        // down by flashOffset.
        if (session.getState() == 0) {
            badge = this.iconGroup;
            badgeX = this.padding + 2 + (pulse ? flashOffset : 0);
            badgeY = this.topPadding + rowIndex * this.rowHeight + this.rowHeight / 2 + (pulse ? flashOffset : 0);
        } else if (session.getType() == 0) {
            badge = this.iconAway;
            badgeX = this.padding + 2 + (pulse ? flashOffset : 0);
            badgeY = this.topPadding + rowIndex * this.rowHeight + this.rowHeight / 2 + (pulse ? flashOffset : 0);
        } else {
            badge = this.iconOnline;
            badgeX = this.padding + 2 + (pulse ? flashOffset : 0);
            badgeY = this.topPadding + rowIndex * this.rowHeight + this.rowHeight / 2 + (pulse ? flashOffset : 0);
        }
        // Anchor 6 is Graphics.VCENTER | Graphics.LEFT, so the icon is centred on the row's middle
        // line at badgeY.
        drawIcon(badge, badgeX, badgeY, 6, g);

        String displayName = session.describe();
        // The name starts 24 pixels in, past the 16-pixel icon at padding + 2; anchor 20 is
        // Graphics.TOP | Graphics.LEFT.
        TextRenderer.drawText(
                displayName,
                this.padding + 24 + (pulse ? flashOffset : 0),
                this.topPadding + rowIndex * this.rowHeight + (this.rowHeight - this.fontHeight) / 2 + (pulse ? flashOffset : 0),
                20,
                this.textFont,
                g);


        GraphicsUtil.restoreClip(clip, g);

        String unreadLabel = null;
        // For example, 3 unread messages give "(3)". Unlike the icon and name, the count does not
        // move with the pulse.
        unreadLabel = new StringBuffer().append("(").append(String.valueOf(session.getUnreadCount())).append(")").toString();
        // Anchor 24 is Graphics.TOP | Graphics.RIGHT, so the count ends 4 pixels left of the
        // highlight's right edge at panelWidth - 6 - padding.
        TextRenderer.drawText(
                unreadLabel,
                this.panelWidth - 6 - this.padding - 4,
                this.topPadding + rowIndex * this.rowHeight + (this.rowHeight - this.fontHeight) / 2,
                24,
                this.textFont,
                g);
    }

    private static void drawIcon(Image icon, int x, int y, int anchor, Graphics g) {
        if (icon == null) {
            return;
        }
        g.drawImage(icon, x, y, anchor);
    }

    /**
     * Each session is wrapped in a ListItem labelled with describe() and carrying the session as
     * data. The new vector replaces groups wholesale and the old selection is clamped to the new
     * size, all under paint's lock so the swap happens between frames.
     */
    public final synchronized void loadContacts() {
        int count = 0;

        Vector items = new Vector();
        Vector specials = AppCore.getSpecialList();
        for (int i = 0; i < specials.size(); i++) {
            ChatSession s = (ChatSession) specials.elementAt(i);
            ListItem listItem = ListItem.create(s.describe(), null, s);
            items.addElement(listItem);
        }
        this.groups = items;
        setSelectedIndex(this.selectedIndex);
    }

    /**
     * Clamps the index to [0, total - 1]; with an empty list this leaves -1. The offset changes
     * only when the selection falls outside the window: it becomes the selection, capped at total
     * - visibleRows, or 0 if everything fits. For example, 20 items, 9 rows and index 15 at offset
     * 0 give min(15, 11) = 11, showing items 11–19.
     */
    private void setSelectedIndex(int index) {
        int total = countItems();
        if (index < 0) {
            index = 0;
        }
        if (index > total - 1) {
            index = total - 1;
        }
        this.selectedIndex = index;
        if (this.selectedIndex < this.scrollOffset || this.selectedIndex > this.scrollOffset + this.visibleRows) {
            int newOffset = (countItems() <= this.visibleRows) ? 0 : Math.min(this.selectedIndex, total - this.visibleRows);
            this.scrollOffset = newOffset;
        }
    }

    /**
     * getEventType and getMode are used as width and full height. For example, height 208 with
     * 20-pixel rows gives panelHeight 184, 9 visible rows and topPadding (184 - 180) / 2 = 2,
     * which centres the rows. The scroll position and selection are reset to the top.
     */
    protected final void layout(ItemList dataList) {
        super.layout(dataList);
        this.panelWidth = dataList.getEventType();
        this.panelHeight = dataList.getMode() - 24;
        this.visibleRows = this.panelHeight / this.rowHeight;
        this.topPadding = (this.panelHeight - this.visibleRows * this.rowHeight) / 2;
        this.scrollOffset = 0;
        this.selectedIndex = 0;
    }

    public final void handleKey(int keyCode) {
        // An open options submenu takes keys ahead of the context menu it was attached to, and
        // whichever menu handles a key consumes it entirely.
        if (this.optionsMenu.isVisible()) {
            this.optionsMenu.handleKey(keyCode);
            return;
        }
        if (this.contactMenu.isVisible()) {
            this.contactMenu.handleKey(keyCode);
            return;
        }
        // In mode 1, the left soft key or FIRE confirms: it clears the session, leaves the mode
        // and reloads through messageMenu. The right soft key cancels, and any other key is
        // swallowed.
        if (this.mode_color == 1) {
            if (keyCode != Colors.leftSoftKey() && this.controller.canvas.getGameAction(keyCode) != Canvas.FIRE) {
                if (keyCode == Colors.rightSoftKey()) {
                    setMode(0);
                }
                return;
            }
            AppCore.clearSession();
            setMode(0);
            this.controller.messageMenu.reloadContact();
            return;
        }
        // Mode 2 works the same way, but confirming clears the account flag and reloads the
        // contact loader.
        if (this.mode_color == 2) {
            boolean exit = false;
            if (keyCode != Colors.leftSoftKey() && this.controller.canvas.getGameAction(keyCode) != Canvas.FIRE) {
                if (keyCode == Colors.rightSoftKey()) {
                    exit = true;
                }
            } else {
                AppCore.clearAccountFlag();
                this.controller.contactLoader.reload();
                exit = true;
            }
            if (exit) {
                setMode(0);
            }
            return;
        }
        // The game action is read up front because the switch below still runs after the branches
        // that don't return, for example KEY_NUM5 when handleSelection returns false.
        int action = this.controller.canvas.getGameAction(keyCode);
        if (keyCode == Canvas.KEY_NUM5) {
            if (this.controller.handleSelection()) {
                return;
            }
        } else if (keyCode == Canvas.KEY_NUM0) {
            this.controller.toggleOption();
            return;
        } else if (keyCode == Colors.rightSoftKey()) {
            ListItem entry = getItemAt(this.selectedIndex);
            if (entry != null && (entry.data instanceof ChatSession)) {
                this.controller.noticePanel.show((ChatSession) entry.data);
            }
        } else if (keyCode == Colors.leftSoftKey()) {
            ListItem entry = getItemAt(this.selectedIndex);
            if (entry != null) {
                if (entry.data instanceof ChatSession) {
                    showContactMenu((ChatSession) entry.data);
                }
            } else {
                showDefaultMenu();
            }
        }

        // Moving past the window edge scrolls the view by one row so the selection stays visible.
        switch (action) {
            case Canvas.UP:
                if (this.selectedIndex > 0) {
                    this.selectedIndex--;
                    if (this.selectedIndex < this.scrollOffset) {
                        this.scrollOffset--;
                    }
                }
                break;
            // DOWN scrolls once the selection passes the last visible slot, scrollOffset +
            // visibleRows - 1; with 9 rows at offset 0, moving from 8 to 9 makes the offset 1.
            case Canvas.DOWN:
                if (this.selectedIndex < countItems() - 1) {
                    this.selectedIndex++;
                    if (this.selectedIndex > this.scrollOffset + this.visibleRows - 1) {
                        this.scrollOffset++;
                    }
                }
                break;
            case Canvas.FIRE:
                ListItem current = getItemAt(this.selectedIndex);
                if (current != null && (current.data instanceof ChatSession)) {
                    this.controller.messageMenu.showGroup((ChatSession) current.data);
                }
                break;
        }
    }

    /**
     * The first item depends on getState: 176 with id 100 for state 0, otherwise 177 with id 101.
     * It is followed by 192 (103), 167 (11) and 193 (102), and the null branch passes 2 instead of
     * 0 as the last argument. Ids 11, 13 and 14 return to onCommand to open a submenu, while 15,
     * 16 and 3 go to the controller as listener.
     */
    private void showContactMenu(ChatSession contact) {
        this.contactMenu.clear();
        if (contact != null) {
            if (contact.getState() == 0) {
                this.contactMenu.addItem(new MenuItem(StringTable.get(176), 100, this, 0));
            } else {
                this.contactMenu.addItem(new MenuItem(StringTable.get(177), 101, this, 0));
            }
            this.contactMenu.addItem(new MenuItem(StringTable.get(192), 103, this, 0));
            this.contactMenu.addItem(new MenuItem(StringTable.get(167), 11, this, 1));
            this.contactMenu.addItem(new MenuItem(StringTable.get(193), 102, this, 0));
        } else {
            this.contactMenu.addItem(new MenuItem(StringTable.get(176), 100, this, 2));
            this.contactMenu.addItem(new MenuItem(StringTable.get(192), 103, this, 2));
            this.contactMenu.addItem(new MenuItem(StringTable.get(167), 11, this, 1));
            this.contactMenu.addItem(new MenuItem(StringTable.get(193), 102, this, 2));
        }


        this.contactMenu.addItem(new MenuItem(StringTable.get(159), 13, this, 1));
        this.contactMenu.addItem(new MenuItem(StringTable.get(186), 14, this, 1));
        this.contactMenu.addItem(new MenuItem(StringTable.get(165), 15, this.controller, 0));
        this.contactMenu.addItem(new MenuItem(StringTable.get(162), 16, this.controller, 0));
        this.contactMenu.addItem(new MenuItem(StringTable.get(157), 3, this.controller, 0));

        // panelHeight + 24 is the full height given to layout, so the menu's bottom edge lines up
        // with the bottom of that area, over the tip bar strip.
        this.contactMenu.setPosition(0, this.panelHeight + 24 - this.contactMenu.getHeight());
        this.contactMenu.setVisible(true);
    }

    /**
     * Holds only the three controller-handled items, with the same bottom alignment as the contact
     * menu.
     */
    public void showDefaultMenu() {
        this.contactMenu.clear();
        this.contactMenu.addItem(new MenuItem(StringTable.get(165), 15, this.controller, 0));
        this.contactMenu.addItem(new MenuItem(StringTable.get(162), 16, this.controller, 0));
        this.contactMenu.addItem(new MenuItem(StringTable.get(157), 3, this.controller, 0));
        this.contactMenu.setPosition(0, this.panelHeight + 24 - this.contactMenu.getHeight());
        this.contactMenu.setVisible(true);
    }

    /**
     * Entering mode 1 or 2 loads its prompt into statusText, while mode 0 leaves statusText
     * unchanged before it goes to setBubbleText. setDetails is told whether a confirmation is
     * pending, along with two fixed strings.
     */
    private void setMode(int targetMode) {
        this.mode_color = targetMode;
        if (this.mode_color == 1) {
            this.statusText = StringTable.get(270);
        } else if (this.mode_color == 2) {
            this.statusText = StringTable.get(269);
        }

        this.controller.chatPanel.setDetails(
                this.mode_color != 0,
                StringTable.get(171),
                StringTable.get(144));
        this.controller.setBubbleText(this.statusText);
    }

    /**
     * The contact is taken from the current selection. While a menu is open, handleKey sends keys
     * only to it, so the selection is still the row the menu was opened for.
     */
    public final void onCommand(int actionId) {
        ListItem entry = getItemAt(this.selectedIndex);
        if (!(entry.data instanceof ChatSession)) {
            return;
        }
        ChatSession contact = (ChatSession) entry.data;
        switch (actionId) {
            // For ids 11, 13 and 14 the controller fills the options menu for that id with this as
            // listener, and the menu is then hung off the context menu under the same id.
            case 11:
            case 13:
            case 14:
                this.controller.buildMenu(this.optionsMenu, actionId, this, false);
                this.contactMenu.attachSubMenu(this.optionsMenu, actionId);
                break;
            case 100:
                // Ids 100 and 101 set the entry flag to 1 or 0; showContactMenu offers 100 for
                // state 0 and 101 otherwise.
                AppCore.applyEntryFlag(contact, (byte) 1);
                break;
            case 101:
                AppCore.applyEntryFlag(contact, (byte) 0);
                break;
            case 102:
                this.controller.chatPanel.openChat(contact);
                break;
            case 103:
                this.controller.noticePanel.show(contact);
                break;
            // Ids 38 and 39 are not among the items this class adds itself; they start
            // confirmation modes 1 and 2, which handleKey then resolves.
            case 38:
                setMode(1);
                break;
            case 39:
                setMode(2);
                break;
        }
    }

    /**
     * True while any menu is shown or a confirmation is pending, that is, whenever handleKey would
     * not treat keys as list navigation.
     */
    public final boolean isMenuOpen() {
        return this.contactMenu.isVisible() || this.optionsMenu.isVisible() || this.mode_color != 0;
    }
}
