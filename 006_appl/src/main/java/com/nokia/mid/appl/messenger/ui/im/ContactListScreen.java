/*
 * A scrolling contact list drawn onto the host canvas, in which contacts and followed chat groups
 * are sorted under collapsible group headers. reloadList rebuilds the group vector and its
 * per-group "(a/b)" count strings from AppCore. paint and paintRow flatten headers plus the
 * children of expanded headers into one row index and draw only the window starting at firstRow.
 * handleKey routes each key to a visible submenu, then the main menu, then a pending confirmation
 * mode, and only then to list navigation. Menu picks and some keys end in onCommand. layout must
 * run before painting, because it sets the sizes that every row position uses.
 */
package com.nokia.mid.appl.messenger.ui.im;

import com.nokia.mid.appl.kqq4.StringTable;
import com.nokia.mid.appl.kqq4.qq.config.SessionInfo;
import com.nokia.mid.appl.kqq4.qq.config.Settings;
import com.nokia.mid.appl.messenger.qq.im.AppCore;
import com.nokia.mid.appl.messenger.qq.im.ChatGroup;
import com.nokia.mid.appl.messenger.qq.im.ChatMessage;
import com.nokia.mid.appl.messenger.qq.im.ChatSession;
import com.nokia.mid.appl.messenger.qq.im.ChatThread;
import com.nokia.mid.appl.messenger.qq.im.QueueItem;
import com.nokia.mid.appl.kqq4.ui.library.ActionListener;
import com.nokia.mid.appl.kqq4.ui.library.AvatarRenderer;
import com.nokia.mid.appl.kqq4.ui.library.ClipState;
import com.nokia.mid.appl.kqq4.ui.library.Colors;
import com.nokia.mid.appl.kqq4.ui.library.GameCanvas;
import com.nokia.mid.appl.kqq4.ui.library.GraphicsUtil;
import com.nokia.mid.appl.kqq4.ui.library.GroupList;
import com.nokia.mid.appl.kqq4.ui.library.ItemList;
import com.nokia.mid.appl.kqq4.ui.library.ListItem;
import com.nokia.mid.appl.kqq4.ui.library.MenuItem;
import com.nokia.mid.appl.kqq4.ui.library.PopupMenu;
import com.nokia.mid.appl.kqq4.ui.library.ResourceLoader;
import com.nokia.mid.appl.kqq4.ui.library.TextRenderer;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Menu items built here take this screen as their listener, and the command codes they carry are
 * handled in onCommand.
 */
public final class ContactListScreen extends GroupList implements ActionListener {
	private final String expandHint = StringTable.get(284);
	private final String collapseHint = StringTable.get(188);
	private final String closeHint = StringTable.get(160);
	private final String shareLabel = StringTable.get(143);
	private final String replyLabel = StringTable.get(146);
	/**
	 * Static label for the first group built by reloadList, which holds the followed chat groups.
	 */
	private static final String systemGroupName = StringTable.get(245);
	private final String deleteLabel = StringTable.get(178);
	private final String cancelLabel = StringTable.get(161);
	private final String openLabel = StringTable.get(175);
	private final String strangerHint = StringTable.get(189);
	private final String emptyText = StringTable.get(166);
	private final String listHint = StringTable.get(142);
	private final String pendingHint = StringTable.get(191);
	/**
	 * 0 is normal browsing; 1 to 5 are confirmation states entered through setMode, where the left
	 * soft key or FIRE confirms and the right soft key returns to 0.
	 */
	private int mode;
	private String hintText;
	int width;
	int height;
	int topPadding;
	int leftPadding;
	/**
	 * Number of whole rows that fit in height; set by layout.
	 */
	int visibleRows;
	/**
	 * Flat index of the row drawn at the top of the list window.
	 */
	int firstRow;
	/**
	 * Flat index counting each header, then each child of an expanded header, in group order; it
	 * can be -1 when the list is empty (see setSelection).
	 */
	int selectedIndex;
	private PopupMenu mainMenu;
	private PopupMenu subMenu;
	final int fontHeight;
	/**
	 * Each row is the font height plus 4 px, so text sits 2 px from either edge when centred.
	 */
	final int rowHeight;
	/**
	 * Counts consecutive UP presses; each DOWN press resets it, and the same holds the other way
	 * for downStreak.
	 */
	private int upStreak;
	private int downStreak;
	/**
	 * Parallel to groups by index and rebuilt with it in reloadList, so paintRow can look up a
	 * header's count string by the header's position.
	 */
	String[] counts;
	ChatScreen host;
	/**
	 * When true, reloadList leaves out contacts whose getLevel2() is 20; the star key toggles it.
	 */
	private boolean showAll;
	/**
	 * scrollOffset, scrollTimer and lastTitle drive the marquee of the selected contact's local
	 * name in paintRow.
	 */
	private int scrollOffset;
	private int scrollTimer;
	private String lastTitle;

	public ContactListScreen(Image icon, String title, ChatScreen host) {
		super(icon, title);
		this.mode = 0;
		this.hintText = "";
		this.width = 0;
		this.height = 0;
		this.topPadding = 0;
		this.leftPadding = 4;
		this.visibleRows = 0;
		this.firstRow = 0;
		this.selectedIndex = 0;
		this.fontHeight = TextRenderer.font.getHeight();
		this.rowHeight = this.fontHeight + 4;
		this.upStreak = 0;
		this.downStreak = 0;
		this.showAll = false;
		this.scrollOffset = 0;
		this.scrollTimer = 0;
		this.lastTitle = "";
		this.host = host;
		this.mainMenu = new PopupMenu(host.canvas);
		this.subMenu = new PopupMenu(host.canvas, 1);
		this.mode = 0;
	}

	public final synchronized void paint(Graphics g) {
		// The list is redrawn only when the main menu is hidden, or when PopupMenu reports itself
		// active; the deactivate call at the end of this block clears that again, so an open menu
		// does not force a list repaint on every frame.
		if ((!(this.mainMenu.isVisible())) || (PopupMenu.isActive())) {
			int n = 0;

			g.setFont(TextRenderer.font);
			g.setColor(Colors.background);
			g.fillRect(0, 0, this.width, this.height);

			int m = 0;
			int p = this.groups.size();

			int cnt = 0;

			// Gives 0 on frames 0 and 1 and 1 on frames 2 and 3 of every four, so the icons and
			// text of active items shift by one pixel back and forth.
			int offset = this.host.canvas.getFrameCount() % 4 / 2;
			for (int i = 0; i < p; ++i) {
				ListItem group = (ListItem) this.groups.elementAt(i);
				// n is the flat row index. With firstRow 3 and visibleRows 5, rows 3 to 7 are
				// drawn at display rows 0 to 4, and every other row is only counted.
				if ((n >= this.firstRow) && (n - this.firstRow < this.visibleRows))
					paintRow(group, (n == this.selectedIndex), n - this.firstRow, offset, g);

				++n;

				// Only expanded type-0 headers add their children to the flat order; focusItem and
				// getItemAt-based navigation rely on this same ordering.
				if ((group.type == 0) && (group.expanded)) {
					m = group.children.size();

					for (cnt = 0; cnt < m; ++cnt) {
						ListItem entry = (ListItem) group.children.elementAt(cnt);
						if ((n >= this.firstRow) && (n - this.firstRow < this.visibleRows))
							paintRow(entry, (n == this.selectedIndex), n - this.firstRow, offset, g);
						++n;
					}
				}
			}
			g.setFont(TextRenderer.smallFont);
			// The scroll bar sits in the 5 px strip at the right edge that the row widths in
			// paintRow leave free.
			GameCanvas.drawScrollBar(this.selectedIndex, countItems(), this.visibleRows, this.width - 5, 0, this.height, g);

			PopupMenu.deactivate();
		}

		this.host.drawTipBar(this.height, g);

		// Soft-key labels are set after drawing. While the menu is open they show its own labels,
		// otherwise the right label follows the selection through getHint.
		this.leftLabel = ((this.mainMenu.isVisible()) ? StringTable.get(296) : this.emptyText);

		// The menu's bottom edge lines up with container.getMode(), the same value layout takes as
		// the full height.
		if (this.mainMenu.isVisible())
			this.mainMenu.paintAt(0, this.container.getMode() - this.mainMenu.getHeight(), g);

		this.rightLabel = ((this.mainMenu.isVisible()) ? this.listHint : getHint());

	}

	/**
	 * Picks the right soft-key text from the selected row: entries by data type, headers by
	 * whether they are expanded. Any other row keeps the current rightLabel, so the label stays as
	 * it was.
	 */
	private String getHint() {
		ListItem item = getItemAt(this.selectedIndex);
		if (item == null)
			return "";
		if ((item.data instanceof ChatThread))
			return this.pendingHint;
		if ((item.data instanceof ChatGroup))
			return this.strangerHint;
		if (item.type == 0) {
			if (item.expanded) {
				return this.closeHint;
			}
			return this.collapseHint;
		}

		return this.rightLabel;
	}

	/**
	 * Draws one row at displayRow within the window. Type-1 entries are indented 6 px from
	 * headers. The clip set for each row is restored at the end, so long text cannot spill into
	 * neighbouring rows or the scroll bar.
	 */
	private void paintRow(ListItem oItem, boolean selected, int displayRow, int iconOffset, Graphics g)
  {
    if (oItem.type == 1)
    {
      if (selected) {
        g.setColor(Colors.selectionFill);
        // Highlight width leaves 6 px for the scroll bar, padding on both sides and the 6 px
        // indent; with width 176 and leftPadding 4 the box runs from x 10 with width 156.
        g.fillRoundRect(this.leftPadding + 6, this.topPadding + displayRow * this.rowHeight, 
          this.width - 6 - this.leftPadding * 2 - 6, this.rowHeight - 1, 10, 
          10);
        g.setColor(Colors.selectionBorder);
        g.drawRoundRect(this.leftPadding + 6, this.topPadding + displayRow * this.rowHeight, this.width - 6 - 
          this.leftPadding * 2 - 6, this.rowHeight - 1, 10, 10);
      }
      ClipState clip = GraphicsUtil.saveClip(g);
      g.setClip(this.leftPadding + 6, this.topPadding + displayRow * this.rowHeight, this.width - 8 - 
        this.leftPadding * 2 - 6, this.rowHeight - 1);
      if ((oItem.data instanceof ChatThread))
      {

        ChatThread oContact = (ChatThread)oItem.data;
        // Active entries get the animated iconOffset added to both icon and text, so the whole row
        // jiggles.
        boolean isOnline = oContact.isActive();

        // The icon is centred 11 px into the indented area, and the text starts 24 px in, just
        // past the icon.
        AvatarRenderer.drawFace(oContact.getPriority(), oContact.getLevel2(), this.leftPadding + 6 + 11 + (isOnline ? iconOffset : 0), 
          this.topPadding + displayRow * this.rowHeight + this.rowHeight / 2 + (isOnline ? iconOffset : 0), 3, 
          g);
        long flags = oContact.getLastUpdate();
        // The badge strip is read as five equal frames of ulw/5 px each; with ulw 60 each frame is
        // 12 px wide and frame k starts at x 12*k.
        Image uinLevelImage = ResourceLoader.loadImage("/uinlevel.png");
        int ulw = uinLevelImage.getWidth();
        int ulh = uinLevelImage.getHeight();
        // Bit 4 of the update flags, together with level 10 or 30, switches the name to a fixed
        // colour; every other case uses the normal or selected text colour.
        if ((flags & 4L) != 0L) {
          if ((oContact.getLevel2() == 10) || (oContact.getLevel2() == 30)) {
            g.setColor(16711680);
          }
          else {
            g.setColor(selected ? Colors.selectedText : Colors.text);
          }
        }
        else {
          g.setColor(selected ? Colors.selectedText : Colors.text);
        }

        TextRenderer.drawString(oContact.describe(), this.leftPadding + 6 + 24 + (isOnline ? iconOffset : 0), this.topPadding + 
          displayRow * this.rowHeight + (this.rowHeight - this.fontHeight) / 2 + 
          (isOnline ? iconOffset : 0), 20, g);

        // Marquee for the local name: it is drawn 10 px after the describe() text and clipped so
        // that 2*ulw/5 px stay free for the badge.
        if (selected)
        {
          String markName = oContact.getLocalName();
          if (markName.trim().length() != 0)
          {
            int stringWidth = g.getFont().stringWidth(oContact.describe());
            int markNameWidth = g.getFont().stringWidth(markName);

            // When the selected name differs from the one last seen, the else branch only records
            // it and resets the scroll. Drawing and scrolling start on the next frame.
            if (markName.equals(this.lastTitle)) {
              int markX = this.leftPadding + 6 + 24 + stringWidth + 10;
              g.setColor(selected ? Colors.selectedText : Colors.text);
              int avaliableWidth = this.width - 6 - this.leftPadding * 2 - 6 - 8 - 2 * ulw / 5;
              g.setClip(this.leftPadding + 6, this.topPadding + displayRow * this.rowHeight, avaliableWidth, 
                this.rowHeight);
              TextRenderer.drawString(markName.substring(this.scrollOffset), markX, this.topPadding + displayRow * this.rowHeight + (this.rowHeight - this.fontHeight) / 2, 20, g);
              // Widens the clip to the full screen so the overflow test below is unaffected. The
              // row's own clip comes back only at restoreClip.
              g.setClip(0, 0, this.width, this.container.getMode());

              // Scrolling runs only when the name is wider than the space left, on even frames,
              // and while the timer is non-negative. After 11 counted frames the offset grows by
              // one per counted frame. For a 5-character name, offsets 1 to 4 are shown; then the
              // offset returns to 0 and the timer goes to -1, which stops scrolling until a
              // different name is selected.
              if ((avaliableWidth + this.leftPadding + 6 - markX < markNameWidth) && 
                (this.host.canvas.getFrameCount() % 2 == 0) && (this.scrollTimer >= 0)) {
                this.scrollTimer += 1;
                if (this.scrollTimer > 10) {
                  this.scrollOffset += 1;
                  if (this.scrollOffset > markName.length() - 1) {
                    this.scrollOffset = 0;
                    this.scrollTimer = -1;
                  }
                }
              }
            }
            else
            {
              this.lastTitle = markName;
              this.scrollOffset = 0;
              this.scrollTimer = 0;
            }
          } 
        }

        // Only one badge is drawn, chosen in this order: bit 0x80 (frame 2), then avatar flag 14
        // (frame 3, or a separate image when the group id is 1), then bit 0x20 (frame 0), then bit
        // 0x40 (frame 1).
        if ((flags & 0x80L) != 0L) {
          GraphicsUtil.drawImageAligned(uinLevelImage, this.width - 6 - this.leftPadding - 4 - ulw / 5, 
            this.topPadding + displayRow * this.rowHeight + (this.rowHeight - ulh) / 2 + 
            (isOnline ? iconOffset : 0), ulw / 5 * 2, 0, ulw / 5, 
            ulh, 20, g);
        }
        else if (ChatThread.isFlagSet(oContact.getAvatar(), (byte)14))
        {
          if (oContact.getGroupId() == 1L) {
            // The separate image is placed 2 px left of and above the strip badge position.
            // onCommand 51 resets the group id to 0, after which this row falls back to strip
            // frame 3.
            g.drawImage(ResourceLoader.loadImage("/qzonenew.png"), this.width - 6 - this.leftPadding - 4 - ulw / 5 - 2, 
              this.topPadding + displayRow * this.rowHeight + (this.rowHeight - ulh) / 2 + 
              (isOnline ? iconOffset : 0) - 2, Graphics.TOP | Graphics.LEFT);
          }
          else {
            GraphicsUtil.drawImageAligned(uinLevelImage, this.width - 6 - this.leftPadding - 4 - ulw / 5, 
              this.topPadding + displayRow * this.rowHeight + (this.rowHeight - ulh) / 2 + 
              (isOnline ? iconOffset : 0), ulw / 5 * 3, 0, ulw / 5, 
              ulh, 20, g);
          }

        }
        else if ((flags & 0x20L) != 0L)
        {
          GraphicsUtil.drawImageAligned(uinLevelImage, this.width - 6 - this.leftPadding - 4 - ulw / 5, 
            this.topPadding + displayRow * this.rowHeight + (this.rowHeight - ulh) / 2 + 
            (isOnline ? iconOffset : 0), 0, 0, ulw / 5, 
            ulh, 20, g);
        }
        else if ((flags & 0x40L) != 0L)
        {
          GraphicsUtil.drawImageAligned(uinLevelImage, this.width - 6 - this.leftPadding - 4 - ulw / 5, 
            this.topPadding + displayRow * this.rowHeight + (this.rowHeight - ulh) / 2 + 
            (isOnline ? iconOffset : 0), ulw / 5, 0, ulw / 5, 
            ulh, 20, g);
        }
      } else if ((oItem.data instanceof ChatGroup)) {
        ChatGroup msgGroup = (ChatGroup)oItem.data;
        boolean isOnline = msgGroup.isActive();

        // Chat group icons follow getPriority(): -1 uses the group's own image if it has one, -4,
        // -3, -5 and -2 use fixed icons, and any other value is passed to drawFace as a face
        // index.
        if (msgGroup.getPriority() == -1) {
          Image groupIcon = msgGroup.getIcon();
          if (groupIcon != null) {
            g.drawImage(groupIcon, this.leftPadding + 6 + 11 + (isOnline ? iconOffset : 0), 
              this.topPadding + displayRow * this.rowHeight + this.rowHeight / 2 + (isOnline ? iconOffset : 0), Graphics.HCENTER | Graphics.VCENTER);
          }

        }
        else if (msgGroup.getPriority() == -4)
        {
          AvatarRenderer.drawIcon(10, this.leftPadding + 6 + 11 + (isOnline ? iconOffset : 0), 
            this.topPadding + displayRow * this.rowHeight + this.rowHeight / 2 + (isOnline ? iconOffset : 0), 3, 
            g);
        }
        else if (msgGroup.getPriority() == -3)
        {
          Image tipImage = ResourceLoader.loadImage("/tabico.png");
          // The tab icon strip is read as square frames whose side is the image height, so
          // priority -3 takes frame 1 and priority -5 frame 8.
          int subImageSize = tipImage.getHeight();
          GraphicsUtil.drawImageAligned(tipImage, this.leftPadding + 6 + 11 + (isOnline ? iconOffset : 0), 
            this.topPadding + displayRow * this.rowHeight + this.rowHeight / 2 + (isOnline ? iconOffset : 0), subImageSize, 0, subImageSize, 
            subImageSize, 3, g);
        }
        else if (msgGroup.getPriority() == -5)
        {
          Image tipImage = ResourceLoader.loadImage("/tabico.png");
          int subImageSize = tipImage.getHeight();
          GraphicsUtil.drawImageAligned(tipImage, this.leftPadding + 6 + 11 + (isOnline ? iconOffset : 0), 
            this.topPadding + displayRow * this.rowHeight + this.rowHeight / 2 + (isOnline ? iconOffset : 0), subImageSize * 8, 0, subImageSize, 
            subImageSize, 3, g);
        }
        else if (msgGroup.getPriority() == -2)
        {
          AvatarRenderer.drawIcon(4, this.leftPadding + 6 + 11 + (isOnline ? iconOffset : 0), 
            this.topPadding + displayRow * this.rowHeight + this.rowHeight / 2 + (isOnline ? iconOffset : 0), 3, 
            g);
        }
        else
        {
          AvatarRenderer.drawFace(msgGroup.getPriority(), 10, this.leftPadding + 6 + 11 + (isOnline ? iconOffset : 0), 
            this.topPadding + displayRow * this.rowHeight + this.rowHeight / 2 + (isOnline ? iconOffset : 0), 3, 
            g);
        }
        g.setColor(selected ? Colors.selectedText : Colors.text);

        TextRenderer.drawString(msgGroup.describe(), this.leftPadding + 6 + 24 + (isOnline ? iconOffset : 0), this.topPadding + 
          displayRow * this.rowHeight + (this.rowHeight - this.fontHeight) / 2 + 
          (isOnline ? iconOffset : 0), 20, g);
      }

      GraphicsUtil.restoreClip(clip, g);
    }
    else
    {
      //kinds of items for contact groups
      if (selected) {
        // Header highlight spans the full width minus the scroll bar strip and padding, with no
        // indent.
        g.setColor(Colors.selectionFill);
        g.fillRoundRect(this.leftPadding, this.topPadding + displayRow * this.rowHeight, 
          this.width - 6 - this.leftPadding * 2, this.rowHeight - 1, 10, 
          10);
        g.setColor(Colors.selectionBorder);
        g.drawRoundRect(this.leftPadding, this.topPadding + displayRow * this.rowHeight, 
          this.width - 6 - this.leftPadding * 2, this.rowHeight - 1, 10, 10);
      }

      ClipState clip = GraphicsUtil.saveClip(g);
      g.setClip(this.leftPadding, this.topPadding + displayRow * this.rowHeight, 
        this.width - 8 - this.leftPadding * 2, this.rowHeight - 1);
      g.setColor(selected ? Colors.selectedText : Colors.text);
      // If any child of the header is active, that child's icon is drawn at leftPadding+33 and the
      // title moves 22 px right to leftPadding+44; otherwise the title starts at leftPadding+22,
      // after the expand arrow.
      QueueItem activeItem = findActiveItem(oItem);
      if (activeItem == null) {
        TextRenderer.drawString(oItem.label, this.leftPadding + 22, this.topPadding + displayRow * this.rowHeight + (this.rowHeight - this.fontHeight) / 2, 20, g);
      }
      else
      {
        String groupTitle;
        int titleOffset;
        if ((activeItem instanceof ChatThread)) {
          AvatarRenderer.drawFace(((ChatThread)activeItem).getPriority(), ((ChatThread)activeItem).getLevel2(), this.leftPadding + 33 + iconOffset, 
            this.topPadding + displayRow * this.rowHeight + this.rowHeight / 2 + iconOffset, 3, g);
          groupTitle = oItem.label; titleOffset = this.leftPadding + 22;
        } else if ((activeItem instanceof ChatSession)) {
          ChatScreen.drawIcon(((ChatSession)activeItem).getType(), this.leftPadding + 33 + iconOffset, 
            this.topPadding + displayRow * this.rowHeight + this.rowHeight / 2 + iconOffset, 3, g);
          groupTitle = oItem.label; titleOffset = this.leftPadding + 22;
        } else if ((activeItem instanceof ChatGroup)) {
          // Same priority choice as for entries, except that -4 draws icon 0 here, where the entry
          // row draws icon 10.
          ChatGroup msgGroup = (ChatGroup)activeItem;
          if (msgGroup.getPriority() == -1) {
            Image activeIcon = msgGroup.getIcon();
            if (activeIcon != null) {
              g.drawImage(activeIcon, this.leftPadding + 33 + iconOffset, 
                this.topPadding + displayRow * this.rowHeight + this.rowHeight / 2 + iconOffset, Graphics.HCENTER | Graphics.VCENTER);
            }
          } else if (msgGroup.getPriority() == -4) {
            AvatarRenderer.drawIcon(0, this.leftPadding + 33 + iconOffset, 
              this.topPadding + displayRow * this.rowHeight + this.rowHeight / 2 + iconOffset, 3, g);
          } else if (msgGroup.getPriority() == -3) {
            Image tipImage = ResourceLoader.loadImage("/tabico.png");
            int subImageSize = tipImage.getHeight();
            GraphicsUtil.drawImageAligned(tipImage, this.leftPadding + 33 + iconOffset, 
              this.topPadding + displayRow * this.rowHeight + this.rowHeight / 2 + iconOffset, subImageSize, 0, subImageSize, 
              subImageSize, 3, g);
          } else if (msgGroup.getPriority() == -5) {
            Image tipImage = ResourceLoader.loadImage("/tabico.png");
            int subImageSize = tipImage.getHeight();
            GraphicsUtil.drawImageAligned(tipImage, this.leftPadding + 33 + iconOffset, 
              this.topPadding + displayRow * this.rowHeight + this.rowHeight / 2 + iconOffset, subImageSize * 8, 0, subImageSize, 
              subImageSize, 3, g);
          } else if (msgGroup.getPriority() == -2) {
            AvatarRenderer.drawIcon(4, this.leftPadding + 33 + iconOffset, 
              this.topPadding + displayRow * this.rowHeight + this.rowHeight / 2 + iconOffset, 3, g);
          }
          else {
            AvatarRenderer.drawFace(msgGroup.getPriority(), 10, this.leftPadding + 33 + iconOffset, 
              this.topPadding + displayRow * this.rowHeight + this.rowHeight / 2 + iconOffset, 3, g);
          }
          groupTitle = oItem.label; titleOffset = this.leftPadding + 22;
        }
        else {
          groupTitle = oItem.label; titleOffset = this.leftPadding + 22;
        }

        TextRenderer.drawString(groupTitle, titleOffset + 22, this.topPadding + displayRow * this.rowHeight + 
          (this.rowHeight - this.fontHeight) / 2, 20, g);
      }

      // Count text is right-aligned (anchor 24 is TOP|RIGHT) against the scroll bar margin. Its
      // index comes from the header's position in groups, so counts must be built from the same
      // vector.
      TextRenderer.drawString(this.counts[this.groups.indexOf(oItem)], this.width - 6 - this.leftPadding - 4, this.topPadding + 
        displayRow * this.rowHeight + (this.rowHeight - this.fontHeight) / 2, 
        24, g);

      if (oItem.type == 0)
      {

        // Icon 7 marks an expanded header and 6 a collapsed one; the arrow is drawn 8 px above the
        // row centre.
        ChatScreen.drawIcon(oItem.expanded ? 7 : 6, this.leftPadding + 2, this.topPadding + 
          displayRow * this.rowHeight + this.rowHeight / 2 - 8, 20, g);
      }

      GraphicsUtil.restoreClip(clip, g);
    }
  }

	/**
	 * Returns the data of the first child whose isActive() is true, or null for an empty or fully
	 * inactive group. Every child's data has to be a QueueItem, or the cast throws
	 * ClassCastException.
	 */
	public static QueueItem findActiveItem(ListItem item) {
		int m = item.children.size();
		for (int i = 0; i < m; ++i) {
			ListItem entry = (ListItem) item.children.elementAt(i);
			QueueItem e = (QueueItem) entry.data;
			if (e.isActive())
				return e;
		}

		return null;
	}

	public final void handleKey(int key) {
		// Open menus take every key first, with the submenu ahead of the main menu, so list state
		// cannot change while a menu is shown.
		if (this.subMenu.isVisible()) {
			this.subMenu.handleKey(key);
			return;
		}
		if (this.mainMenu.isVisible()) {
			this.mainMenu.handleKey(key);
			return;
		}

		// Mode 1: confirming acts on the selected entry. A thread with routing status 0 is removed
		// from its parent header; status 1 and other values show different five-second tips; a
		// chat group has its icon released. The mode then returns to 0, and keys other than
		// confirm or cancel are ignored.
		if (this.mode == 1) {
			if ((key != Colors.leftSoftKey()) && (this.host.canvas.getGameAction(key) != Canvas.FIRE)) {
				if (key == Colors.rightSoftKey()) {
					setMode(0);
					return;
				}

			} else {
				ListItem item = getItemAt(this.selectedIndex);
				if (item != null) {
					if (item.type == 1) {
						if ((item.data instanceof ChatThread)) {
							short status = 0;
							status = AppCore.getRoutingStatus((ChatThread) item.data);
							if (status == 0)
								item.parent.children.removeElement(item);
							else if (status == 1)
								this.host.showTip(StringTable.get(249), 5000L);
							else
								this.host.showTip(StringTable.get(246), 5000L);
						}
						else if ((item.data instanceof ChatGroup)) {
							((ChatGroup) item.data).releaseIcon();
						}
					}

				}

				setMode(0);

				return;
			}
		}
		else if (this.mode == 2) {
			if ((key != Colors.leftSoftKey()) && (this.host.canvas.getGameAction(key) != Canvas.FIRE)) {
				if (key == Colors.rightSoftKey()) {
					setMode(0);
					return;
				}

			} else {
				ListItem item = getItemAt(this.selectedIndex);
				if (item != null) {
					if ((item.type == 1) && ((item.data instanceof ChatThread))) {
						AppCore.dispatchFrame((ChatThread) item.data);
						item.parent.children.removeElement(item);
						this.host.showTip(StringTable.get(254), 5000L);
					}
				}

				setMode(0);

				return;
			}
		} else if (this.mode == 3) {
			if ((key == Colors.leftSoftKey()) || (this.host.canvas.getGameAction(key) == Canvas.FIRE)) {
				AppCore.clearSession();
				setMode(0);
				this.host.messageMenu.reloadContact();
				return;
			}

			if (key == Colors.rightSoftKey()) {
				setMode(0);
				return;
			}
		} else if (this.mode == 4) {
			if ((key == Colors.leftSoftKey()) || (this.host.canvas.getGameAction(key) == Canvas.FIRE)) {
				AppCore.clearAccountFlag();
				this.host.contactLoader.reload();
				setMode(0);
				return;
			}

			if (key == Colors.rightSoftKey()) {
				setMode(0);
				return;
			}
		} else if (this.mode == 5) {
			if ((key == Colors.leftSoftKey()) || (this.host.canvas.getGameAction(key) == Canvas.FIRE)) {
				this.host.showStartupNotice();
				setMode(0);
				return;
			}

			if (key == Colors.rightSoftKey()) {
				setMode(0);
				return;
			}
		} else if (this.mode == 0) {
			// The main menu is rebuilt for the current selection every time it opens, so its
			// entries match the selected row's type.
			if (key == Colors.leftSoftKey()) {
				showItemMenu();
				this.mainMenu.setVisible(true);
				return;
			}

			// Right soft key: a thread is bound in the settings panel, a chat group opens through
			// command 9, and a header toggles through command 19.
			if (key == Colors.rightSoftKey()) {
				ListItem item = getItemAt(this.selectedIndex);
				if ((item != null) && (item.type == 1)) {
					if ((item.data instanceof ChatThread)) {
						this.host.settingsPanel.bindContact((ChatThread) item.data);
					} else {
						if (!(item.data instanceof ChatGroup)) {
							return;
						}
						onCommand(9);
					}
				} else if ((item != null) && (item.type == 0)) {
					onCommand(19);

					return;
				}

			} else {
				int group;
				QueueItem entry;
				ListItem item;
				switch (key) {
					case Canvas.KEY_NUM5:
						// The host may consume key 5; when it returns false, nothing else happens
						// here.
						if (this.host.handleSelection())
							return;
						break;
					case Canvas.KEY_NUM0:
						this.host.toggleOption();
						break;
					case Canvas.KEY_NUM1:
						// Key 1 pages up by a window height and stops at 0; with selection 3 and 8
						// visible rows it lands on 0. Key 4 pages down and stops at the last row.
						// setSelection then moves the window if needed.
						this.selectedIndex -= this.visibleRows;
						if (this.selectedIndex < 0) {
							this.selectedIndex = 0;
						}
						setSelection(this.selectedIndex);
						break;
					case Canvas.KEY_NUM4:
						this.selectedIndex += this.visibleRows;
						group = countItems();
						if (this.selectedIndex > group - 1) {
							this.selectedIndex = (group - 1);
						}
						setSelection(this.selectedIndex);
						break;
					case Canvas.KEY_NUM2:
						entry = null;
						// Key 2 jumps to the row of the current task, but only if it is a thread
						// that findItem can locate; focusItem expands its group when needed.
						if (((entry = AppCore.getCurrentTask()) != null) && (entry instanceof ChatThread) && (
							(item = findItem((ChatThread) entry)) != null)) {
							focusItem(item);
							return;
						}

						break;
					case Canvas.KEY_NUM3:
						setSelection(0);
						break;
					case Canvas.KEY_NUM6:
						group = countItems();
						// Key 6 goes to the last flat row; if that is a header with children, the
						// selection goes to its last child, and focusItem expands the header to
						// reveal it.
						item = getItemAt(group - 1);
						if (item != null) {
							if ((item.type == 0) && (item.children.size() > 0)) {
								item = (ListItem) item.children.lastElement();
							}

							focusItem(item);
							return;
						}
						break;
					case Canvas.KEY_POUND:
						item = getItemAt(this.selectedIndex);
						if (item != null) {
							// A header toggles itself. On an entry the parent toggles and the
							// selection moves to the parent, so it does not stay on a row that
							// collapsing hid.
							if (item.type == 0)
								item.expanded = (!item.expanded);
							else if (item.type == 1) {
								item.parent.expanded = (!item.parent.expanded);
								focusItem(item.parent);
							}

							clampScroll();
							return;
						}
						break;
					case Canvas.KEY_STAR:
						// After the rebuild with the new filter, the selection returns to the top,
						// because the old index may now point to a different row.
						this.showAll = (!this.showAll);
						reloadList();
						setSelection(0);
						break;
					default:
						switch (this.host.canvas.getGameAction(key)) {
							case Canvas.UP:
								if (this.selectedIndex > 0) {
									this.selectedIndex -= 1;
									// The window scrolls by one row only when the selection leaves
									// its top edge.
									if (this.selectedIndex < this.firstRow) {
										this.firstRow -= 1;
									}

									this.upStreak += 1;
									this.downStreak = 0;
									// On the fourth consecutive press a ten-second tip appears and
									// the streak restarts; the selection has already moved by
									// then.
									if (this.upStreak > 3) {
										this.upStreak = 0;
										this.host.showTip(StringTable.get(253), 10000L);
										return;
									}

								}

								break;
							case Canvas.DOWN:
								if (this.selectedIndex < countItems() - 1) {
									this.selectedIndex += 1;
									if (this.selectedIndex > this.firstRow + this.visibleRows - 1) {
										this.firstRow += 1;
									}

									this.upStreak = 0;
									this.downStreak += 1;
									if (this.downStreak > 3) {
										this.downStreak = 0;
										this.host.showTip(StringTable.get(253), 10000L);
										return;
									}
								}

								break;
							case Canvas.FIRE:
								// FIRE toggles a header, or opens a thread or chat group entry
								// through command 9.
								item = getItemAt(this.selectedIndex);
								if (item != null)
									if (item.type == 0)
										onCommand(19);
									else if ((item.type == 1) && ((
									  (item.data instanceof ChatThread) || (
									  (item.data instanceof ChatGroup))))) {
										onCommand(9);
									}

						}
				}
			}
		}
	}

	/**
	 * Walks the groups in the same flat order as paint to find the item's row index. A header
	 * match gives its own row; a child match expands its header and gives the header row + 1 +
	 * position. With A expanded with 3 children, then B, the second child of B is row 6. Returns
	 * false and leaves the selection unchanged if the item is not found.
	 */
	private boolean focusItem(ListItem item) {
		int cntGroups = this.groups.size();
		boolean found = false;
		int row = 0;

		for (int i = 0; i < cntGroups; ++i) {
			ListItem group = (ListItem) this.groups.elementAt(i);
			if (group.equals(item)) {
				found = true;
				break;
			}

			++row;

			if (group.type == 0) {
				int pos = group.children.indexOf(item);
				if (pos != -1) {
					group.expanded = true;
					row += pos;
					found = true;
					break;
				}if (group.expanded)
					row += group.children.size();
			}
		}
		if (found) {
			setSelection(row);
			return true;
		}

		return false;
	}

	/**
	 * Clamps p to [0, size-1], so an empty list leaves -1. If the result is outside the window,
	 * the window is moved so the selection is at the top unless that would go past the end: with
	 * 20 rows and 8 visible, selecting 15 sets firstRow to 12.
	 */
	private void setSelection(int p) {
		int size = countItems();
		if (p < 0)
			p = 0;
		if (p > size - 1)
			p = size - 1;
		this.selectedIndex = p;
		if ((this.selectedIndex < this.firstRow) || (this.selectedIndex > this.firstRow + this.visibleRows - 1))
			this.firstRow = ((countItems() <= this.visibleRows) ? 0 : Math.min(this.selectedIndex, size - this.visibleRows));
	}

	protected final void layout(ItemList dk) {
		super.layout(dk);
		// The bottom 24 px of the container are left for the tip bar, which paint draws at y =
		// height.
		this.width = dk.getEventType();
		this.height = (dk.getMode() - 24);
		this.visibleRows = (this.height / this.rowHeight);
		// Leftover height is split equally above and below the rows; a height of 184 with 18 px
		// rows gives 10 rows and a topPadding of 2.
		this.topPadding = ((this.height - this.visibleRows * this.rowHeight) / 2);
		this.firstRow = 0;
		// Selection and scroll restart at the top, because old indices may not fit the new window.
		this.selectedIndex = 0;
	}

	/**
	 * Synchronized like paint, so a repaint cannot run while the groups are being replaced.
	 */
	public final synchronized void reloadList()
  {
    Integer statusIndex = null;

    // Index 0 holds followed chat groups (data -1) and index 1 (data 0) is the catch-all for
    // contacts. Then come one header per active slot with a name, or every slot when
    // showUnnamedGroups is set.
    ListItem othersGroup = ListItem.createGroup(systemGroupName, null, new Integer(-1));
    ListItem systemGroup = ListItem.createGroup(StringTable.get(97), null, new Integer(0));
    ListItem miscGroup = null;
    Vector gps = new Vector();
    gps.addElement(othersGroup);
    gps.addElement(systemGroup);
    int[] sps = AppCore.getActiveSlots();
    if (sps != null) {
      for (int i = 0; i < sps.length; i++) {
        String st = AppCore.getSlotName(sps[i]);
        if ((st != null) && ((this.host.showUnnamedGroups) || (st.trim().length() != 0)))
          gps.addElement(ListItem.createGroup(st, null, new Integer(sps[i])));
      }
    }
    // cnts counts every contact placed under a header; ocnts leaves out those with getLevel2() 20.
    // Together they form the "(ocnts/cnts)" strings.
    int[] cnts = new int[gps.size()];
    int[] ocnts = new int[gps.size()];

    Vector groups = AppCore.getFollowList();
    for (int i = 0; i < groups.size(); i++) {
      QueueItem item = (QueueItem)groups.elementAt(i);
      if ((item instanceof ChatGroup)) {
        othersGroup.children.addElement(ListItem.createEntry(null, null, groups.elementAt(i), 
          othersGroup));
        cnts[0] += 1;
        ocnts[0] += 1;
      }

    }

    Vector contacts = AppCore.getContacts();
    ChatThread contact;
    // At most Colors.maxContacts contacts are read, even if AppCore holds more.
    for (int i = 0; (i < contacts.size()) && (i < Colors.maxContacts); i++) {
      contact = (ChatThread)contacts.elementAt(i);
      boolean placed = false;
      // Matching starts at index 1, so no contact lands in the chat group header. A contact whose
      // status is 0 matches the data-0 header at index 1, and the first header with an equal slot
      // number wins.
      for (int j = 1; j < gps.size(); j++) {
        statusIndex = (Integer)((ListItem)gps.elementAt(j)).data;
        if (statusIndex.intValue() == contact.getStatus()) {
          placed = true;
          cnts[j] += 1;

          miscGroup = (ListItem)gps.elementAt(j);
          if (contact.getLevel2() != 20) {
            miscGroup.children.addElement(ListItem.createEntry(contact.describe(), null, contact, miscGroup));

            ocnts[j] += 1;
          } else if (!this.showAll) {
            miscGroup.children.addElement(ListItem.createEntry(contact.describe(), null, contact, miscGroup));
          }
          break;
        }

      }

      // Contacts with a status matching no header fall into index 1, counted the same way as
      // matched ones.
      if (!placed) {
        if ((contact.getLevel2() != 20) || (!this.showAll)) {
          systemGroup.children.addElement(ListItem.createEntry(contact.describe(), null, contact, systemGroup));
        }

        if (contact.getLevel2() != 20) {
          ocnts[1] += 1;
          cnts[1] += 1;
        } else {
          cnts[1] += 1;
        }
      }

    }

    this.counts = new String[cnts.length];
    for (int i = 0; i < cnts.length; i++) {
      this.counts[i] = new StringBuffer().append("(").append(ocnts[i]).append("/").append(cnts[i]).append(")").toString();
    }

    // The new headers start collapsed; then expanded flags are copied from the previous groups by
    // position, not by name, so open headers stay open across reloads.
    othersGroup.expanded = false;
    systemGroup.expanded = false;

    for (int i = 0; i < Math.min(this.groups.size(), gps.size()); i++) {
      ((ListItem)gps.elementAt(i)).expanded = ((ListItem)this.groups.elementAt(i)).expanded;
    }

    this.groups = gps;
    // Clamps the old selection, since the rebuilt list may have fewer rows.
    setSelection(this.selectedIndex);
    this.host.canvas.repaint();
  }

	/**
	 * Any mode other than 0 shows its prompt in the host bubble and switches the chat panel into
	 * details mode with the same two labels; mode 0 switches that display off.
	 */
	private void setMode(int m) {
		this.mode = m;
		if (this.mode != 0) {
			if (this.mode == 1)
				this.hintText = StringTable.get(272);
			else if (this.mode == 2)
				this.hintText = StringTable.get(286);
			else if (this.mode == 3)
				this.hintText = StringTable.get(270);
			else if (this.mode == 4)
				this.hintText = StringTable.get(269);
			else if (this.mode == 5) {
				this.hintText = this.expandHint;
			}

			this.host.chatPanel.setDetails(true, StringTable.get(171), StringTable.get(144));
			this.host.setBubbleText(this.hintText);
		} else {
			this.host.chatPanel.setDetails(false, StringTable.get(171), StringTable.get(144));
		}
	}

	/**
	 * Handles menu and key commands for the selected row, and does nothing when no row is
	 * selected. Codes 26, 27, 38, 39 and 23 enter confirmation modes 1, 2, 3, 4 and 5; the action
	 * then happens in handleKey.
	 */
	public final void onCommand(int cmd)
  {
    ListItem item = getItemAt(this.selectedIndex);
    if (item == null) {
      return;
    }
    ChatThread oContact = null;
    switch (cmd) {
    case 23:
      setMode(5);
      break;
    case 45:
      if ((item.data instanceof ChatThread)) {
        this.host.settingsPanel.bindContact((ChatThread)item.data);
      }
      break;
    case 46:
      if ((item.data instanceof ChatThread)) {
        this.host.settingsPanel.showContactImage((ChatThread)item.data);
      }
      break;
    // Builds a compose address from the session key and the contact's timestamp value, then opens
    // it through the host.
    case 61:
      if ((item.data instanceof ChatThread)) {
        oContact = (ChatThread)item.data;
        this.host.openUrl(new StringBuffer().append("http://mail.3g.qq.com/write/low.jsp?g_key=").append(SessionInfo.getSessionKey()).append("&sb=1&to=").append(oContact.getTimestamp()).append("@qq.com").toString(), false);
      }

      break;
    case 51:
      if ((item.data instanceof ChatThread)) {
        oContact = (ChatThread)item.data;
        this.host.openUrl(new StringBuffer().append(Settings.getProfileUrl()).append("&B_UID=").append(oContact.getTimestamp()).toString(), false);

        // After the profile page opens, the group id is reset and the list rebuilt, so the row's
        // badge switches away from the group-id-1 image.
        oContact.setGroupId(0L);
        reloadList();
      }
      break;
    case 39:
      setMode(4);
      break;
    case 38:
      setMode(3);
      break;
    case 27:
      setMode(2);
      break;
    case 26:
      setMode(1);
      break;
    case 52:
      if ((item.data instanceof ChatThread)) {
        this.host.forwardPanel.showContactInfo((ChatThread)item.data);
      }
      break;
    case 10:
      if ((item.data instanceof ChatThread)) {
        this.host.replyPanel.showChat((ChatThread)item.data);
        return;
      }
      if (!(item.data instanceof ChatGroup)) break;
      this.host.replyPanel.showGroup((ChatGroup)item.data);
      return;
    case 18:
    case 19:
      // Toggles the selected row's expanded flag, then pulls the window up if the list became
      // shorter than the space below firstRow.
      item.expanded = (!item.expanded);
      clampScroll();
      return;
    case 9:
      if ((item.data instanceof ChatThread)) {
        this.host.messageMenu.showContact((ChatThread)item.data);
      } else if ((item.data instanceof ChatGroup)) {
        ChatMessage message = null;
        ChatGroup group = (ChatGroup)item.data;
        // For an active chat group, one message is popped and sent by status: 9 goes to the reply
        // panel, 10 too unless it is a phone number, and others to the status panel. An inactive
        // group opens only when releaseIcon returns false.
        if (group.isActive()) {
          if ((message = group.popMessage()) == null) {
            return;
          }
          if (message.getStatus() == 9) {
            this.host.replyPanel.showMessage(message);
          } else if (message.getStatus() == 10)
          {
            if (!message.isPhoneNumber())
              this.host.replyPanel.showMessage(message);
          } else this.host.statusPanel.onMessage(message);

        }
        else if (!group.releaseIcon()) {
          this.host.replyPanel.showGroup(group);
        }

      }

      break;
    default:
      // Codes 11 to 14 open the submenu and attach it to the main menu entry with the same code.
      if ((cmd == 11) || (cmd == 12) || (cmd == 13) || (cmd == 14)) {
        showSubMenu(cmd);
        this.subMenu.setVisible(true);
        this.mainMenu.attachSubMenu(this.subMenu, cmd);
      }break;
    }
  }
	
	/**
	 * Builds the six shared entries first, then inserts the type-specific first entry at 0 and
	 * entry 12 at 3. The final order is first entry, 11, 13, 12, 14, 15, 16, 3. Entries 15, 16 and
	 * 3 go to the host instead of this screen.
	 */
	private void showItemMenu() {
		ListItem item = getItemAt(this.selectedIndex);
		if (item == null) {
			return;
		}
		this.mainMenu.clear();

		this.mainMenu.addItem(new MenuItem(StringTable.get(167), 11, this, 1));

		this.mainMenu.addItem(new MenuItem(StringTable.get(159), 13, this, 1));

		this.mainMenu.addItem(new MenuItem(StringTable.get(186), 14, this, 1));

		this.mainMenu.addItem(new MenuItem(StringTable.get(165), 15, this.host, 0));

		this.mainMenu.addItem(new MenuItem(StringTable.get(162), 16, this.host, 0));

		this.mainMenu.addItem(new MenuItem(StringTable.get(157), 3, this.host, 0));

		if (item.type == 0) {
			if (item.expanded) {
				this.mainMenu.insertItem(new MenuItem(StringTable.get(160), 19, this, 0), 0);
			} else {
				this.mainMenu.insertItem(new MenuItem(StringTable.get(188), 18, this, 0), 0);
			}

			this.mainMenu.insertItem(new MenuItem(this.cancelLabel, 12, this, 2), 3);
		}
		else if ((item.data instanceof ChatThread)) {
			this.mainMenu.insertItem(new MenuItem(StringTable.get(182), 9, this, 0), 0);
			this.mainMenu.insertItem(new MenuItem(this.cancelLabel, 12, this, 1), 3);
		} else if ((item.data instanceof ChatGroup)) {
			ChatGroup group = (ChatGroup) item.data;
			if (!group.isActive()) {
				this.mainMenu.insertItem(new MenuItem(this.openLabel, 9, this, 2), 0);
			} else {
				this.mainMenu.insertItem(new MenuItem(this.openLabel, 9, this, 0), 0);
			}

			this.mainMenu.insertItem(new MenuItem(this.cancelLabel, 12, this, 2), 3);
		}
	}

	private void showSubMenu(int cmd)
  {
    boolean hasFileItem = false;

    ListItem item = getItemAt(this.selectedIndex);

    switch (cmd) {
    case 11:
      // Codes 11, 13 and 14 are built by the host, with the file-item option passed as false.
      this.host.buildMenu(this.subMenu, cmd, this, hasFileItem);
      return;
    case 13:
      this.host.buildMenu(this.subMenu, cmd, this, hasFileItem);
      return;
    case 14:
      this.host.buildMenu(this.subMenu, cmd, this, hasFileItem);
      return;
    case 12:
      // Code 12 builds the contact action list here; oContact stays null for headers and chat
      // groups.
      ChatThread oContact = null;
      if ((item.data instanceof ChatThread)) {
        oContact = (ChatThread)item.data;
      }

      this.subMenu.clear();

      this.subMenu.addItem(new MenuItem(this.replyLabel, 10, this, 0));

      this.subMenu.addItem(new MenuItem(this.deleteLabel, 23, this, 0));

      this.subMenu.addItem(new MenuItem(StringTable.get(154), 52, this, 0));
      this.subMenu.addItem(new MenuItem(StringTable.get(194), 46, this, Colors.isExtendedMenuEnabled() ? 0 : 2));

      // The state passed to the share entry depends on avatar flag 14, the same flag that picks
      // the badge in paintRow.
      if ((oContact != null) && (ChatThread.isFlagSet(oContact.getAvatar(), (byte)14)))
        this.subMenu.addItem(new MenuItem(this.shareLabel, 51, this, 0));
      else {
        this.subMenu.addItem(new MenuItem(this.shareLabel, 51, this, 2));
      }

      this.subMenu.addItem(new MenuItem(StringTable.get(152), 26, this, 0));

      this.subMenu.addItem(new MenuItem(StringTable.get(187), 27, this, 0));

      return;
    } }

	/**
	 * True while any menu is open or a confirmation is pending, when keys do not reach list
	 * navigation.
	 */
	public final boolean isBusy() {
		if ((this.mainMenu.isVisible()) || (this.subMenu.isVisible()) || (this.mode != 0)) {
			return true;
		}

		return false;
	}

	/**
	 * If the rows from firstRow to the end no longer fill the window, the window moves up; with 10
	 * rows, 8 visible and firstRow 5 it becomes 2. The selection itself is left unchanged.
	 */
	public void clampScroll() {
		int count = countItems();
		if ((this.firstRow >= 0) && (this.firstRow < count) && (count - this.firstRow < this.visibleRows))
			this.firstRow = Math.max(count - this.visibleRows, 0);
	}
}
