/*
 * Runs the messenger's main tabbed view and receives its status, chat and UI callbacks. A strip at
 * the top shows at most four tabs, and the selected item's content is painted below it. Three
 * items owned by the ChatScreen (emojiButton, sendButton, moreButton) are inserted at positions 0
 * to 2 in onEnter and removed in onClose and onHide. busy, pendingSwitch, owner.ready and
 * contactLoader.loggingIn track that cycle. Most callbacks pass work to panels held by the owner,
 * often adding a sound, a vibration and a timed tip. openChat opens a contact list; its menu
 * commands return through onCommand and its loaded data through onListLoaded.
 */
package com.nokia.mid.appl.messenger.ui.im;

import com.nokia.mid.appl.kqq4.StringTable;
import com.nokia.mid.appl.messenger.qq.im.AppCore;
import com.nokia.mid.appl.messenger.qq.im.ChatListener;
import com.nokia.mid.appl.messenger.qq.im.ChatMessage;
import com.nokia.mid.appl.messenger.qq.im.ChatSession;
import com.nokia.mid.appl.messenger.qq.im.ChatThread;
import com.nokia.mid.appl.messenger.qq.im.StatusView;
import com.nokia.mid.appl.messenger.qq.im.UiHandler;
import com.nokia.mid.appl.kqq4.ui.library.ActionListener;
import com.nokia.mid.appl.kqq4.ui.library.ClipState;
import com.nokia.mid.appl.kqq4.ui.library.Colors;
import com.nokia.mid.appl.kqq4.ui.library.GameCanvas;
import com.nokia.mid.appl.kqq4.ui.library.ItemList;
import com.nokia.mid.appl.kqq4.ui.library.ListItem2;
import com.nokia.mid.appl.kqq4.ui.library.MenuItem;
import com.nokia.mid.appl.kqq4.ui.library.PopupMenu;
import com.nokia.mid.appl.kqq4.ui.library.TextRenderer;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class ImTabBar extends ItemList implements StatusView, ChatListener, ActionListener, UiHandler {
    /**
     * Index of the first visible tab. The strip shows tabs scrollIndex through scrollIndex + 3,
     * and selectIndex moves it to keep the selection in range.
     */
    private int scrollIndex = 0;
    private final String title = StringTable.get(136);
    ChatScreen owner;
    final int fontHeight = TextRenderer.defaultFont.getHeight();
    private final int listWidth;
    private final int listHeight;
    private boolean hasDetails = false;
    private String detailName;
    private String detailText;
    private ContactListScreen2 listPanel;
    private ChatSession contact;
    private PopupMenu menu;
    /**
     * While true, keys are ignored and the bubble is drawn. onHide uses it to choose the teardown
     * that leaves loggingIn false.
     */
    public boolean busy = false;
    /**
     * Also draws the bubble. In onHide it selects the teardown that sets loggingIn back to true.
     */
    public boolean pendingSwitch = false;

    public ImTabBar(GameCanvas canvas, ChatScreen owner) {
        super(canvas);
        this.owner = owner;
        this.setVisible(true);
        new ClipState(2, 1, 36, 25);
        new ClipState((this.bounds.width - 127) / 2, 1, 127, 25);
        new ClipState(this.bounds.width - 2 - 36, 1, 36, 25);
        this.listWidth = this.bounds.width;
        // The list area is the bounds minus the 28 px tab strip and the 24 px bottom bar, e.g. 320
        // - 28 - 24 = 268.
        this.listHeight = this.bounds.height - 28 - 24;
    }

    /**
     * The footer is drawn only while shown is true. The two strings are passed to owner.drawFooter
     * as given.
     */
    public final void setDetails(boolean shown, String name, String text) {
        hasDetails = shown;
        detailName = name;
        detailText = text;
    }

    /**
     * Order matters: the tabs come first, then the selected item inside the list clip. The
     * translation and clip are undone before the owner draws the soft-key bar, footer and bubble, so
     * those can land outside the list area.
     */
    @Override
    protected final void paint(Graphics g) {
        ListItem2 selectedItem;
        drawTabs(g);
        if ((selectedItem = getSelectedItem()) == null) {
            return;
        }
        // Sets the origin just below the 28 px strip and clips to the list area, so the item draws
        // in its own coordinates.
        g.translate(this.bounds.x, 28);
        g.setClip(0, 0, this.listWidth, this.listHeight);
        selectedItem.paint(g);
        g.translate(-this.bounds.x, -28);
        g.setClip(this.bounds.x, this.bounds.y, this.bounds.width, this.bounds.height);
        owner.drawTitleBarDefault(selectedItem.leftLabel, selectedItem.rightLabel, g);
        if (hasDetails) {
            owner.drawFooter(detailName, detailText, g);
        }
        if (busy || pendingSwitch) {
            owner.drawBubble(g);
        }
    }

    // Draws the tab strip; at most four tabs starting at scrollIndex are shown.
    private void drawTabs(Graphics g) {
        g.setColor(Colors.borderColor);
        g.drawLine(0, 0, this.bounds.width, 0);
        g.setColor(Colors.titleBarColor);
        g.fillRect(0, 1, this.bounds.width, 26);
        g.setColor(Colors.dividerColor);
        g.drawLine(0, 27, this.bounds.width, 27);
        g.setColor(Colors.arrowColor);
        g.fillTriangle(1, 14, 5, 10, 5, 18);
        g.fillTriangle(this.bounds.width - 1, 14, this.bounds.width - 5, 10, this.bounds.width - 5, 18);
        int selectedIndex = getSelectedIndex();
        // If the selected tab lies outside the visible window, only the empty strip and its arrows
        // are drawn.
        if (selectedIndex < this.scrollIndex || selectedIndex > this.scrollIndex + 4 - 1) {
            return;
        }
        int itemCount = getItemCount();
        // 208 px is one 130 px selected tab plus three 26 px slots, so four tabs end up centred; a
        // 240 px width gives a margin of 16.
        int marginLeft = (this.bounds.width - 208) / 2;
        int tabX = marginLeft;
        for (int i = this.scrollIndex; i < this.scrollIndex + 4 && i < itemCount; i++) {
            ListItem2 tab = getItem(i);
            if (tab != null) {
                if (i == selectedIndex) {
                    int activeWidth = 130;
                    g.setColor(Colors.selectedBorderColor);
                    g.drawLine(tabX, 1, (tabX + activeWidth) - 1, 1);
                    g.drawLine(tabX, 2, (tabX + activeWidth) - 1, 2);
                    g.drawLine(tabX, 1, tabX, 27);
                    g.drawLine((tabX + activeWidth) - 1, 1, (tabX + activeWidth) - 1, 27);
                    g.setColor(Colors.selectedHighlightColor);
                    g.drawLine(tabX + 2, 2, (tabX + activeWidth) - 3, 2);
                    g.drawLine(tabX + 1, 3, tabX + 1, 27);
                    g.drawLine((tabX + activeWidth) - 2, 3, (tabX + activeWidth) - 2, 27);
                    g.setColor(Colors.selectedFillColor);
                    g.fillRect(tabX + 2, 3, activeWidth - 4, 25);
                    if (tab.icon != null) {
                        // The icon is centred at x = tabX + 13, y = 15.
                        g.drawImage(tab.icon, (tabX + 2) + 11, 15, Graphics.HCENTER | Graphics.VCENTER);
                    }
                    g.setColor(0);
                    // The label is centred at tabX + 75 (anchor 17 is HCENTER | TOP), with its top
                    // at 28 - (27 + fontHeight) / 2, e.g. 28 - 21 = 7 for a 16 px font.
                    TextRenderer.drawText(tab.getLabel(), tabX + 77 - 2, 28 - ((27 + fontHeight) / 2), 17, g);
                    tabX += activeWidth + 4;
                } else {
                    if (tab.icon != null) {
                        g.drawImage(tab.icon, tabX + 11, 14, Graphics.HCENTER | Graphics.VCENTER);
                    } else {
                        g.setColor(12632256);
                        g.drawRect(tabX, 3, 22, 22);
                    }
                    // An unselected tab is a 22 px slot plus a 4 px gap.
                    tabX += 26;
                }
            }
        }
    }

    public final void openChat(ChatSession session) {
        // Commands 301 and 53 on this menu come back to onCommand, because this is passed as their
        // listener.
        this.menu = new PopupMenu(this.owner.canvas);
        this.menu.addItem(new MenuItem(StringTable.get(139), 301, this, 0));
        this.menu.addItem(new MenuItem(StringTable.get(191), 53, this, 0));
        this.contact = session;
        // The list starts empty with its input shown. A category 0 result in onListLoaded fills it
        // and hides the input.
        this.listPanel = new ContactListScreen2(this.owner, StringTable.get(93), this.menu, new Vector<>());
        this.listPanel.setInputVisible(true);
        this.owner.canvas.showScreen(this.listPanel, true);
        AppCore.removeEntry(session);
    }

    @Override
    protected final void onLayout(int keyCode) {
        int action = this.screen.getGameAction(keyCode);
        // While busy, every key is swallowed, soft keys included.
        if (this.busy) {
            return;
        }
        ListItem2 item = getSelectedItem();
        if (action == Canvas.LEFT) {
            // Left and right change tabs unless the selected item handles keys itself; in that
            // case the item gets the key instead.
            if (item == null || !item.handlesKey()) {
                selectPrevious();
                return;
            }
            item.handleKey(keyCode);
            return;
        }
        if (action == Canvas.RIGHT) {
            if (item == null || !item.handlesKey()) {
                selectNext();
                return;
            }
            item.handleKey(keyCode);
            return;
        }
        if (item == null) {
            return;
        }
        item.handleKey(keyCode);
    }

    /**
     * Returns listHeight, the height of the list area.
     */
    public final int getMode() {
        return this.listHeight;
    }

    /**
     * Returns listWidth, the width of the list area.
     */
    public final int getEventType() {
        return this.listWidth;
    }

    public final void showListTab() {
        this.owner.emojiButton.setMode(2);
    }

    public final void showContactInfo(ChatThread contactInfo) {
        this.owner.playSound(2);
        this.owner.vibrate(500);
        // The tip is the contact description followed by formatted string 251 holding the
        // timestamp, shown for 3000 ms.
        this.owner.showTip(contactInfo.describe() + StringTable.format(251, new String[]{String.valueOf(contactInfo.getTimestamp())}), 3000L);
    }

    public final void showTabThree() {
        this.owner.emojiButton.setMode(3);
    }

    public final void onClose(StringBuffer statusMessage, boolean hasError) {
        // The teardown runs only when there is no error; with hasError true nothing changes.
        if (!hasError) {
            removeItem(this.owner.emojiButton);
            removeItem(this.owner.sendButton);
            removeItem(this.owner.moreButton);
            this.owner.emojiButton.clampScroll();
            this.owner.sendButton.clampScroll();
            this.owner.moreButton.showDefaultMenu();
            this.busy = false;
            this.pendingSwitch = false;
            this.owner.contactLoader.loggingIn = false;
            this.owner.ready = false;
            this.owner.contactLoader.showMessage(statusMessage.toString());
            this.owner.canvas.refresh();
            this.owner.contactLoader.reload();
        }
    }

    public final void showTabZero() {
        this.owner.emojiButton.setMode(0);
    }

    public final void showTabOne() {
        this.owner.emojiButton.setMode(1);
    }

    public final void refreshAll() {
        this.owner.sendButton.reloadList();
        this.owner.emojiButton.refreshAll();
    }

    public final void onEnter() {
        // Acts only while contactLoader.loggingIn is true, which is the state the pendingSwitch
        // branch of onHide leaves behind.
        if (this.owner.contactLoader.loggingIn) {
            this.owner.ready = true;
            this.owner.sendButton.reloadList();
            this.owner.emojiButton.refreshAll();
            this.owner.moreButton.loadContacts();
            insertItem(this.owner.emojiButton, 0);
            insertItem(this.owner.sendButton, 1);
            insertItem(this.owner.moreButton, 2);
            // Selects sendButton, the middle of the three inserted tabs.
            selectItem(this.owner.sendButton);
            this.owner.canvas.refresh();
            // This view is brought to the front only when owner.lastMode is 0.
            switch(this.owner.lastMode) {
                case 0:
                    this.owner.canvas.showScreen(this, true);
                    break;
                default:
                    break;
            }
            // Saves the current account's uin to local storage as its sequence.
            this.owner.localStore.sequence = AppCore.getCurrentUin();
            this.owner.localStore.save();
        }
    }

    public final boolean handleResult(ChatThread status, ChatMessage session) {
        this.owner.playSound(1);
        this.owner.vibrate(500);
        boolean ok;
        // The failure tip appears only when the message menu rejects the message; the result is
        // passed back unchanged.
        if (!(ok = this.owner.messageMenu.handleContactMessage(status, session))) {
            this.owner.showTip(StringTable.get(250), 3000L);
        }
        return ok;
    }

    public final void notifyOk() {
        // The tip appears only while the message menu is active in chat mode 200; onRefresh does
        // the same for mode 201.
        if (this.owner.messageMenu.isActive() && this.owner.messageMenu.getChatMode() == 200) {
            this.owner.showTip(StringTable.get(252), 5000L);
        }
    }

    public final void onRefresh() {
        if (this.owner.messageMenu.isActive() && this.owner.messageMenu.getChatMode() == 201) {
            this.owner.showTip(StringTable.get(252), 5000L);
        }
    }

    public final void onListLoaded(int cat, Vector entries) {
        // Results that arrive after the list panel is gone are dropped. Category 0 entries apply
        // only while a contact is set, and command 300 clears it.
        if (!this.listPanel.isAlive()) {
            return;
        }
        switch(cat) {
            case 0:
                if (this.contact != null) {
                    this.listPanel.setItems(entries);
                    this.listPanel.setInputVisible(false);
                    break;
                }
                break;
            case 1:
                this.listPanel.setHintText(StringTable.get(282));
                break;
            case 2:
                this.listPanel.setHintText(StringTable.get(278));
                break;
        }
    }

    public final void onDelay(short quality, long ping) {
        this.owner.statusPanel.handleEvent(quality, ping);
    }

    public final void onItems(Vector items) {
        this.owner.historyPanel.showResults(items);
    }

    public final boolean onItemMessage(ChatSession users, ChatMessage session) {
        this.owner.playSound(1);
        this.owner.vibrate(500);
        this.owner.showTip(StringTable.get(250), 3000L);
        // The tip is shown first, whatever the group handler returns.
        return this.owner.messageMenu.handleGroupMessage(users, session);
    }

    public final void onItemSelected(ChatSession status) {
        this.owner.noticePanel.show(status);
    }

    public final void onCommand(int cmd) {
        if (cmd == 301) {
            ChatThread contactInfo;
            if ((contactInfo = this.listPanel.selectedItem()) != null) {
                // Contacts at level 1 get a hint instead of the edit form.
                if (contactInfo.getLevel() == 1) {
                    this.listPanel.setPendingHint(StringTable.get(267));
                    return;
                }
                this.owner.statusPanel.showEditForm(contactInfo.getTimestamp());
                return;
            }
        } else {
            if (cmd == 300) {
                // Command 300 closes the list and clears contact, so any later category 0 result
                // is ignored.
                AppCore.flushEntries();
                this.listPanel.dispose();
                this.contact = null;
                return;
            }
            if (cmd == 53) {
                ChatThread contactInfo;
                if ((contactInfo = this.listPanel.selectedItem()) != null) {
                    this.owner.settingsPanel.bindContact(contactInfo);
                    return;
                }
            }
        }
    }

    public final void onHide() {
        // Both branches remove the three tabs and reload. The busy branch ends with loggingIn
        // false, so onEnter will not add the tabs back. The pendingSwitch branch sets loggingIn to
        // true after the reload, so the next onEnter adds them again.
        if (this.busy) {
            removeItem(this.owner.emojiButton);
            removeItem(this.owner.sendButton);
            removeItem(this.owner.moreButton);
            this.owner.emojiButton.clampScroll();
            this.owner.sendButton.clampScroll();
            this.owner.moreButton.showDefaultMenu();
            this.owner.canvas.refresh();
            this.owner.contactLoader.loggingIn = false;
            this.owner.contactLoader.reload();
            this.owner.ready = false;
            this.busy = false;
            return;
        }
        if (this.pendingSwitch) {
            removeItem(this.owner.emojiButton);
            removeItem(this.owner.sendButton);
            removeItem(this.owner.moreButton);
            this.owner.emojiButton.clampScroll();
            this.owner.sendButton.clampScroll();
            this.owner.moreButton.showDefaultMenu();
            this.owner.ready = false;
            this.owner.canvas.refresh();
            this.owner.contactLoader.reload();
            this.owner.contactLoader.loggingIn = true;
            this.pendingSwitch = false;
        }
    }

    public final boolean onKey(int cmd) {
        this.owner.playSound(1);
        this.owner.vibrate(500);
        // Always returns false; only cmd 9 skips the tip.
        if (cmd == 9) {
            return false;
        }
        this.owner.showTip(StringTable.get(250), 3000L);
        return false;
    }

    public final void setStatusText(short status) {
        String text = "";
        // A status outside 0 to 7 sends empty text. Status 1 also clears owner.flagged, which
        // onShow sets.
        switch(status) {
            case 0:
                text = StringTable.get(128);
                break;
            case 1:
                text = StringTable.get(123);
                this.owner.flagged = false;
                break;
            case 2:
                text = StringTable.get(129);
                break;
            case 3:
                text = StringTable.get(125);
                break;
            case 4:
                text = StringTable.get(127);
                break;
            case 5:
                text = StringTable.get(124);
                break;
            case 6:
                text = StringTable.get(126);
                break;
            case 7:
                text = this.title;
                break;
        }
        this.owner.contactLoader.setStatusText(text);
    }

    public final void onShow() {
        this.owner.flagged = true;
        this.owner.sendButton.reloadList();
    }

    public final boolean selectIndex(int index) {
        boolean result;
        // Moves the window only when the selection leaves it. From scrollIndex 0, selecting 5
        // gives 5 - 4 + 1 = 2, so tabs 2 to 5 show; selecting below the window makes that tab the
        // first one.
        if ((result = super.selectIndex(index))) {
            int sel = getSelectedIndex();
            if (sel < this.scrollIndex) {
                this.scrollIndex = sel;
            } else {
                if (sel <= this.scrollIndex + 4 - 1) {
                    return result;
                }
                this.scrollIndex = (sel - 4) + 1;
            }
        }
        return result;
    }

    public final void onPacket(byte category, byte msgSequence, String msgSource, byte[] message) {
        // Passes category, sequence and payload on; msgSource is not forwarded.
        this.owner.keepAliveTask.onImageData(category, msgSequence, message);
    }

    public final void clearCache() {
        // Resets the settings panel, then refreshes the status panel's members.
        this.owner.settingsPanel.reset();
        this.owner.statusPanel.refreshMembers();
    }

    public final void refresh() {
        // Reloads the send button's list, then notifies the settings panel of new data.
        this.owner.sendButton.reloadList();
        this.owner.settingsPanel.onDataUpdated();
    }
}
