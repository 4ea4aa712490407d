/*
 * Paints a scrollable list of chat threads as a canvas component with a title, a two-column
 * header, clipped rows, a scroll bar, a popup overlay and a bottom title bar, and moves a
 * selection in response to keys. The item Vector belongs to the caller and is emptied by dispose.
 * onLayout checks keys in a fixed order: the pending-hint flag, the open overlay, the menu key,
 * the exit keys, then navigation. selectedIndex and scrollOffset together keep the selected row
 * inside the visibleRows window that paint draws.
 */
package com.nokia.mid.appl.messenger.ui.im;

import com.nokia.mid.appl.kqq4.StringTable;
import com.nokia.mid.appl.messenger.qq.im.ChatThread;
import com.nokia.mid.appl.kqq4.ui.library.AvatarRenderer;
import com.nokia.mid.appl.kqq4.ui.library.ClipState;
import com.nokia.mid.appl.kqq4.ui.library.Colors;
import com.nokia.mid.appl.kqq4.ui.library.Component;
import com.nokia.mid.appl.kqq4.ui.library.GameCanvas;
import com.nokia.mid.appl.kqq4.ui.library.GraphicsUtil;
import com.nokia.mid.appl.kqq4.ui.library.PopupMenu;
import com.nokia.mid.appl.kqq4.ui.library.TextRenderer;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class ContactListScreen2 extends Component {

    private ChatScreen owner;

    /**
     * Vector of ChatThread elements, held by reference; dispose empties it, which also empties the
     * caller's list.
     */
    private Vector items;

    // ---- UI components ----
    private PopupMenu overlay;

    // ---- label strings (table indices) ----
    private final String leftLabel = StringTable.get(116);
    private final String rightLabel = StringTable.get(198);
    private final String footerText = StringTable.get(142);
    private final String emptyText = StringTable.get(166);

    // ---- runtime fields ----
    private String header;
    /**
     * While true, navigation and the menu key are ignored, the bubble is drawn and the title bar's
     * left label is blank.
     */
    private boolean inputVisible;
    /**
     * Set by setPendingHint so the next key press is swallowed; until then paint keeps drawing the
     * bubble.
     */
    private boolean skipKey;
    private boolean alive;
    private String hintText;
    final int lineHeight;
    private int padding;
    private int iconMargin;
    private int rowHeight;
    private int headerHeight;
    private int selectedIndex;
    private int scrollOffset;
    private int visibleRows;

    public ContactListScreen2(ChatScreen chatScreen, String title, PopupMenu popup, Vector chatList) {
        super(chatScreen.canvas);
        this.inputVisible = false;
        this.skipKey = false;
        this.hintText = "";
        this.lineHeight = TextRenderer.listFont.getHeight();
        this.padding = 4;
        this.iconMargin = 2;
        // Each row is one list-font line plus padding above and below; for example, a 14-pixel
        // font gives 14 + 4*2 = 22.
        this.rowHeight = this.lineHeight + this.padding * 2;
        this.headerHeight = 24;
        this.selectedIndex = 0;
        this.scrollOffset = 0;
        this.setVisible(true);
        this.owner = chatScreen;
        this.header = title;
        this.overlay = popup;
        this.items = chatList;
        // The list area is the height minus a 24-pixel title strip, a 24-pixel bottom bar and the
        // header; for example, height 208 with rowHeight 22 gives (208-24-24-24)/22 = 6 rows.
        this.visibleRows = (bounds.height - 24 - 24 - headerHeight) / rowHeight;
        setHintText(StringTable.get(121));
        this.alive = true;
    }

    public final boolean isAlive() {
        return this.alive;
    }

    /**
     * Unlike setPendingHint, this pushes the text to the owner's bubble at once and swallows no
     * key.
     */
    public final void setHintText(String text) {
        this.hintText = text;
        this.owner.setBubbleText(this.hintText);
    }

    public final void setInputVisible(boolean visible) {
        this.inputVisible = visible;
    }

    public final void setPendingHint(String text) {
        this.hintText = text;
        this.skipKey = true;
    }

    /**
     * Returns the canvas to the previous screen, then empties and drops the Vector; afterwards
     * isAlive is false, paint skips the rows, and selectedItem returns null.
     */
    public final void dispose() {
        this.screen.goBack();
        this.inputVisible = false;
        if (this.items != null) {
            this.items.removeAllElements();
        }
        this.items = null;
        this.alive = false;
    }

    public final void setItems(Vector items) {
        this.items = items;
    }

    /**
     * Layers are drawn bottom to top: background, title at y 0, header strip at y 24, clipped
     * rows, scroll bar, bubble, optional overlay, and the title bar last.
     */
    protected final void paint(Graphics g) {
        g.setColor(Colors.background);
        g.fillRect(0, 0, this.bounds.width, this.bounds.height);
        owner.drawAlignedText(header, 0, g);
        if (headerHeight > 0) {
            int headerY = 24;
            g.setColor(Colors.headerBackground);
            g.fillRect(0, headerY, this.bounds.width, headerHeight);
            g.setColor(Colors.textColor);
            // A divider at mid-width splits the header; the right label uses anchor 17
            // (HCENTER|TOP), centring it on three quarters of the width.
            g.drawLine(this.bounds.width / 2, headerY + 2, this.bounds.width / 2, headerY + headerHeight - 2);
            g.setColor(Colors.textColor);
            TextRenderer.drawString(leftLabel, iconMargin, headerY + padding, 20, g);
            TextRenderer.drawString(rightLabel, this.bounds.width * 3 / 4, headerY + padding, 17, g);
        }
        g.setFont(TextRenderer.listFont);
        if (this.items != null) {
            // Only rows from scrollOffset on that fit the window are drawn; for example, 10 items
            // at offset 6 with 6 visible rows gives min(6, 4) = 4.
            int visibleCount = Math.min(visibleRows, this.items.size() - this.scrollOffset);
            ClipState oldClip = GraphicsUtil.saveClip(g);
            // The clip stops 6 pixels short of the right edge, leaving room for the scroll bar
            // drawn at width - 5.
            g.setClip(0, 24 + headerHeight, this.bounds.width - 5 - 1, this.bounds.height - 24 - 24 - headerHeight);

            for (int i = 0; i < visibleCount; i++) {
                ChatThread chatThread = (ChatThread) this.items.elementAt(i + this.scrollOffset);
                boolean selected = (i + this.scrollOffset == this.selectedIndex);
                paintItem(chatThread, i, selected, g);
            }

            GraphicsUtil.restoreClip(oldClip, g);
            GameCanvas.drawScrollBar(this.selectedIndex, this.items.size(), this.visibleRows, this.bounds.width - 5,
                    24 + headerHeight, this.bounds.height - 24 - 24 - headerHeight, g);
        }
        g.setFont(TextRenderer.defaultFont);

        if (this.inputVisible || this.skipKey) {
            owner.drawBubble(g);
        }
        if (this.overlay.isVisible()) {
            // The overlay sits just above the 24-pixel bottom bar, and while it is open the left
            // label stays emptyText even when input is visible.
            this.overlay.paintAt(0, this.bounds.height - 24 - this.overlay.getHeight(), g);
            owner.drawTitleBar(false, emptyText, footerText, g);
        } else {
            owner.drawTitleBar(false, this.inputVisible ? "" : emptyText, footerText, g);
        }
    }

    /**
     * The index counts from the top of the visible window, so y is the list top plus index times
     * rowHeight.
     */
    private void paintItem(ChatThread chatThread, int index, boolean selected, Graphics g) {
        int y = 24 + headerHeight + index * rowHeight;

        // ---- row highlight ----
        if (selected) {
            g.setColor(Colors.selectionFill);
            g.fillRoundRect(0, y, bounds.width - 6, rowHeight, 5, 5);
            g.setColor(Colors.selectionBorder);
            g.drawRoundRect(0, y, bounds.width - 7, rowHeight - 1, 5, 5);
        }

        // ---- avatar ----
        AvatarRenderer.draw(chatThread.getPriority(), chatThread.getStatus(),
                16 / 2 + iconMargin, y + rowHeight / 2, 3, g);

        // ---- text ----
        g.setColor(Colors.textColor);

        String displayText;
        // With a header, the name is cut to 8 characters and centred under the right label while
        // the timestamp goes on the left; without one, the name goes left and the timestamp is
        // used only when the name is empty.
        if (headerHeight > 0) {
            String nickname = chatThread.describe();
            if (nickname.length() > 8) {
                nickname = nickname.substring(0, 8);
            }
            TextRenderer.drawString(nickname, 3 * bounds.width / 4, y + padding, 17, g);
            displayText = chatThread.getTimestamp() + "";
        } else {
            String nickname = chatThread.describe();
            displayText = nickname.length() > 0 ? nickname : chatThread.getTimestamp() + "";
        }

        // Text starts after two margins and the 16-pixel icon column, at x = 2*2 + 16 = 20.
        TextRenderer.drawString(displayText, iconMargin * 2 + 16, y + padding, 20, g);
    }

    /**
     * Returns null for a missing or empty list, which turns off navigation in onLayout.
     */
    public final ChatThread selectedItem() {
        if (this.items == null || this.items.size() == 0) {
            return null;
        }
        return (ChatThread) this.items.elementAt(this.selectedIndex);
    }

    public final void onLayout(int keyCode) {
        // A pending hint consumes exactly one key press and clears its flag.
        if (this.skipKey) {
            this.skipKey = false;
            return;
        }

        // While the overlay is open it takes every key, including back and cancel.
        if (this.overlay.isVisible()) {
            this.overlay.handleKey(keyCode);
            return;
        }

        // ---- open overlay on menu key ----
        if (keyCode == Colors.menuKey() && !this.inputVisible) {
            this.overlay.setVisible(true);
            return;
        }

        ChatThread currentItem = selectedItem();

        // ---- exit keys -> dispose ----
        if (keyCode == Colors.backKey() || keyCode == Colors.cancelKey()) {
            if (this.inputVisible) {
            }
            // Back or cancel closes the list whether or not input is visible.
            this.dispose();
            return;
        }

        // Navigation needs the input hidden and at least one item.
        if (!this.inputVisible && currentItem != null) {
            switch (this.screen.getGameAction(keyCode)) {
                case Canvas.UP:
                    // ---- UP: move selection up ----
                    if (this.selectedIndex > 0) {
                        this.selectedIndex--;
                        // Moving above the window's top row scrolls the window up by one.
                        if (this.selectedIndex < this.scrollOffset) {
                            this.scrollOffset--;
                        }
                    }
                    break;
                case Canvas.DOWN:
                    // ---- DOWN: move selection down ----
                    if (this.selectedIndex < this.items.size() - 1) {
                        this.selectedIndex++;
                        // For example, with offset 0 and 6 visible rows, moving to index 6 exceeds
                        // 0+6-1 = 5, so the offset becomes 1.
                        if (this.selectedIndex > this.scrollOffset + this.visibleRows - 1) {
                            this.scrollOffset++;
                        }
                    }
                    break;
                case Canvas.FIRE:
                    // Fire hands the selected thread to the owner's settings panel; selection and
                    // scroll stay unchanged.
                    owner.settingsPanel.bindContact(currentItem);
                    break;
            }
        }
    }
}
