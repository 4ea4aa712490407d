/*
 * Shows a scrollable two-level contact list: four fixed header rows, each with child rows built
 * from AppCore lists, plus the soft-key menus and yes/no confirmations that act on the selected
 * row. All navigation works on one flat row index that counts every header and the children of
 * expanded headers only; paint, getItemAt, focusItem and setSelection must all walk the tree in
 * that same order. Key presses arrive through handleKey, which routes them to an open popup menu,
 * to a pending confirmation (mode 1 to 5) or to list navigation. Menu choices come back through
 * onCommand, which either acts at once or calls setMode so that the next confirming key press does
 * the work. refreshGroup rebuilds one header's children from AppCore and is synchronized with
 * paint, so a repaint never walks a half-built child list.
 */
package com.nokia.mid.appl.messenger.ui.im;

import com.nokia.mid.appl.kqq4.StringTable;
import com.nokia.mid.appl.kqq4.qq.config.Settings;
import com.nokia.mid.appl.kqq4.ui.library.ActionListener;
import com.nokia.mid.appl.kqq4.ui.library.AvatarRenderer;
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
import com.nokia.mid.appl.messenger.qq.im.AppCore;
import com.nokia.mid.appl.messenger.qq.im.ChatGroup;
import com.nokia.mid.appl.messenger.qq.im.ChatSession;
import com.nokia.mid.appl.messenger.qq.im.ChatThread;
import com.nokia.mid.appl.messenger.qq.im.QueueItem;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * List panel that also receives menu callbacks; it is the listener passed to most of its own
 * MenuItems.
 */
public final class ImListPanel extends GroupList implements ActionListener {
   /**
    * Status text for confirmation mode 5, read once in the static block.
    */
   private static final String settingsTitle;
   private static final String groupLabel;
   private final String friendHint;
   private final String expandedHint;
   private final String profileLabel;
   private final String settingsLabel;
   private final String moreLabel;
   private final String pressHint;
   private final String idleHint;
   private final String tipHint;
   /**
    * Pending confirmation: 0 means plain browsing, 1 to 5 each wait for a left soft key or FIRE to
    * confirm, and the right soft key cancels.
    */
   private int mode;
   /**
    * Last text handed to the host's bubble by setMode; a non-zero mode outside 1 to 5 keeps the
    * previous value.
    */
   private String statusText;
   /**
    * Header labels in display order; index i here is also case i in refreshGroup, so the array and
    * the switch must stay four entries long together.
    */
   public static final String[] groupNames;
   int panelWidth;
   int panelHeight;
   int topMargin;
   int leftMargin;
   /**
    * Number of whole rows that fit in panelHeight, set by layout; paging and scrolling move by
    * this amount.
    */
   int visibleRows;
   /**
    * Flat index of the top visible row; paint draws rows firstRow through firstRow + visibleRows -
    * 1.
    */
   int firstRow;
   /**
    * Flat index of the highlighted row, counting headers and only the children of expanded
    * headers.
    */
   int selectedRow;
   final int fontHeight;
   /**
    * Each row is the font height plus 4 pixels, so a 16-pixel font gives 20-pixel rows.
    */
   final int rowHeight;
   /**
    * Counts consecutive UP moves despite the name; see the UP case in handleKey.
    */
   private int downPresses;
   /**
    * Counts consecutive DOWN moves; see the DOWN case in handleKey.
    */
   private int upPresses;
   ChatScreen screenHost;
   /**
    * Main menu opened by the left soft key; rightMenu is the submenu attached to one of its
    * entries.
    */
   private PopupMenu leftMenu;
   private PopupMenu rightMenu;
   /**
    * When true, refreshGroup leaves level-20 threads out of headers 1 to 3; toggled by the star
    * key.
    */
   private boolean showHidden;
   /**
    * Character offset of the scrolling local-name marquee on the selected thread row.
    */
   private int scrollOffset;
   /**
    * Local name the marquee is scrolling; a different name restarts scrollOffset at 0.
    */
   private String lastHighlight;

   /**
    * Reads all labels from StringTable up front, builds both popup menus on the host canvas and
    * creates one empty header per groupNames entry; child rows appear only after refreshGroup or
    * refreshAll.
    */
   public ImListPanel(Image background, String title, ChatScreen screen) {
      super(background, title);
      this.friendHint = StringTable.get(188);
      this.expandedHint = StringTable.get(160);
      this.profileLabel = StringTable.get(143);
      this.settingsLabel = StringTable.get(178);
      this.moreLabel = StringTable.get(161);
      this.pressHint = StringTable.get(142);
      this.idleHint = StringTable.get(166);
      this.tipHint = StringTable.get(191);
      this.mode = 0;
      this.statusText = "";
      this.panelWidth = 0;
      this.panelHeight = 0;
      this.topMargin = 0;
      this.leftMargin = 4;
      this.visibleRows = 0;
      this.firstRow = 0;
      this.selectedRow = 0;
      // Row geometry depends on the shared TextRenderer font, so that font must be set before any
      // panel is built.
      this.fontHeight = TextRenderer.font.getHeight();
      this.rowHeight = this.fontHeight + 4;
      this.downPresses = 0;
      this.upPresses = 0;
      this.showHidden = false;
      this.scrollOffset = 0;
      this.lastHighlight = "";
      this.screenHost = screen;
      this.leftMenu = new PopupMenu(screen.canvas);
      this.rightMenu = new PopupMenu(screen.canvas, 1);

      // Adds the headers in groupNames order, so header i in groups matches source list i in
      // refreshGroup.
      for(int index = 0; index < groupNames.length; ++index) {
         this.groups.addElement(ListItem.newGroup(groupNames[index], null, null));
      }

   }

   /**
    * Synchronized with refreshGroup so the walk over group children never sees a list while it is
    * being cleared and refilled.
    */
   public final synchronized void paint(Graphics g) {
      String hintText;
      ImListPanel target;
      // The list body is redrawn unless the left menu is open and PopupMenu is not active, in
      // which case the previous frame stays under the menu.
      if (!this.leftMenu.isVisible() || PopupMenu.isActive()) {
         g.setFont(TextRenderer.font);
         g.setColor(Colors.background);
         g.fillRect(0, 0, this.panelWidth, this.panelHeight);
         // flatIndex follows the same order as getItemAt: each header, then its children only if
         // it is expanded.
         int flatIndex = 0;
         int size = this.groups.size();
         // Frame counter modulo 4, halved, gives 0,0,1,1: a one-pixel bob that drawRow applies to
         // active entries every other pair of frames.
         int highlightPhase = this.screenHost.canvas.getFrame() % 4;
         int scrollFrame = highlightPhase / 2;

         for(int groupIdx = 0; groupIdx < size; ++groupIdx) {
            ListItem group = (ListItem)this.groups.elementAt(groupIdx);
            int visibleIdx;
            // Only rows whose flat index lies inside the visible window are drawn; with firstRow 3
            // and visibleRows 8, flat rows 3 to 10 land in screen slots 0 to 7.
            if (flatIndex >= this.firstRow && flatIndex - this.firstRow < this.visibleRows) {
               visibleIdx = flatIndex - this.firstRow;
               this.drawRow(group, flatIndex == this.selectedRow, visibleIdx, scrollFrame, g);
            }

            ++flatIndex;
            // Collapsed headers still take one flat index, but their children take none, matching
            // getItemAt and focusItem.
            if (group.type == 0 && group.expanded) {
               int childCount = group.children.size();

               for(int childIdx = 0; childIdx < childCount; ++childIdx) {
                  ListItem child = (ListItem)group.children.elementAt(childIdx);
                  if (flatIndex >= this.firstRow && flatIndex - this.firstRow < this.visibleRows) {
                     visibleIdx = flatIndex - this.firstRow;
                     this.drawRow(child, flatIndex == this.selectedRow, visibleIdx, scrollFrame, g);
                  }

                  ++flatIndex;
               }
            }
         }

         g.setFont(TextRenderer.boldFont);
         // The scroll bar sits 5 pixels inside the right edge and uses the selected row, not
         // firstRow, as its position.
         GameCanvas.drawScrollBar(this.selectedRow, this.countItems(), this.visibleRows, this.panelWidth - 5, 0, this.panelHeight, g);
         // Clears the popup active flag after the body is drawn, so the next frame drawn with the
         // left menu open skips the body unless PopupMenu becomes active again.
         PopupMenu.deactivate();
      }

      // The tip bar is drawn at y = panelHeight, in the strip that layout keeps below the list.
      this.screenHost.drawTipBar(this.panelHeight, g);
      // The left soft label shows a close text while the left menu is open and idleHint otherwise.
      this.leftLabel = this.leftMenu.isVisible() ? StringTable.get(296) : this.idleHint;
      if (this.leftMenu.isVisible()) {
         this.leftMenu.paintAt(0, this.display.getHeight() - this.leftMenu.getHeight(), g);
         target = this;
         hintText = this.pressHint;
      } else {
         // With no menu open, the right soft label follows the selected row: thread and session
         // rows share tipHint, headers show expandedHint or friendHint by their expanded state.
         ListItem currentItem = this.getItemAt(this.selectedRow);
         if (currentItem == null) {
            target = this;
            hintText = "";
         } else if (currentItem.data instanceof ChatThread) {
            target = this;
            hintText = this.tipHint;
         } else if (currentItem.data instanceof ChatSession) {
            target = this;
            hintText = this.tipHint;
         } else {
            // A child row holding neither a ChatThread nor a ChatSession returns here, leaving
            // rightLabel as it was on the previous frame.
            if (currentItem.type != 0) {
               return;
            }

            if (currentItem.expanded) {
               target = this;
               hintText = this.expandedHint;
            } else {
               target = this;
               hintText = this.friendHint;
            }
         }
      }

      // target is always this; every branch above sets it so that this one assignment publishes
      // the chosen hint.
      target.rightLabel = hintText;
   }

   /**
    * Draws one row into screen slot rowIdx; type 1 rows are children indented 6 pixels, all others
    * are drawn as headers with a count and an expand icon.
    */
   private void drawRow(ListItem item, boolean selected, int rowIdx, int bobPhase, Graphics g) {
      if (item.type == 1) {
         // The selection box spans from leftMargin + 6 to 6 pixels short of the scroll-bar gutter,
         // with 10-pixel rounded corners.
         if (selected) {
            g.setColor(Colors.selectedFill);
            g.fillRoundRect(this.leftMargin + 6, this.topMargin + rowIdx * this.rowHeight, this.panelWidth - 6 - this.leftMargin * 2 - 6, this.rowHeight - 1, 10, 10);
            g.setColor(Colors.selectedBorder);
            g.drawRoundRect(this.leftMargin + 6, this.topMargin + rowIdx * this.rowHeight, this.panelWidth - 6 - this.leftMargin * 2 - 6, this.rowHeight - 1, 10, 10);
         }

         String label;
         if (item.data instanceof ChatThread) {
            // The level image is a strip of five equal cells, each iconW / 5 wide; the status icon
            // at the row's right end picks one cell.
            Image levelIcon = ResourceLoader.loadImage("/uinlevel.png");
            int iconW = levelIcon.getWidth();
            int iconH = levelIcon.getHeight();
            ChatThread thread = (ChatThread)item.data;
            // Only active entries bob; bobOff is 0 or 1 and shifts the avatar and text together.
            boolean hasBob = thread.isActive();
            int bobOff = hasBob ? bobPhase : 0;
            int avatarX = this.leftMargin + 6 + 11 + bobOff;
            int avatarY = this.topMargin + rowIdx * this.rowHeight + this.rowHeight / 2 + bobOff;
            AvatarRenderer.drawAvatar(thread.getPriority(), thread.getLevel2(), avatarX, avatarY, 3, g);
            // The bits of getLastUpdate decide the name colour and which status cell is drawn.
            long updateFlags = thread.getLastUpdate();
            // 16711680 is 0xFF0000, pure red, used when bit 4 is set and level2 is 10 or 30.
            if ((updateFlags & 4L) != 0L && (thread.getLevel2() == 10 || thread.getLevel2() == 30)) {
               g.setColor(16711680);
            } else {
               g.setColor(selected ? Colors.selectedText : Colors.normalText);
            }

            // Anchor 20 is Graphics.TOP | LEFT; the name starts 24 pixels after the box edge,
            // leaving room for the avatar centred 11 pixels in.
            TextRenderer.drawText(thread.describe(), this.leftMargin + 6 + 24 + bobOff, this.topMargin + rowIdx * this.rowHeight + (this.rowHeight - this.fontHeight) / 2 + bobOff, 20, g);
            String localName;
            int nameWidth;
            int available;
            // Only the selected thread row shows the local name, and only when it is not blank
            // after trimming.
            if (selected && (localName = thread.getLocalName()).trim().length() != 0) {
               nameWidth = g.getFont().stringWidth(thread.describe());
               available = g.getFont().stringWidth(localName);
               // The first frame that sees a new local name only records it and resets the offset,
               // so the marquee starts drawing on the next frame.
               if (localName.equals(this.lastHighlight)) {
                  int textStart = this.leftMargin + 6 + 24 + nameWidth + 10;
                  g.setColor(selected ? Colors.selectedText : Colors.normalText);
                  // Despite the name, this value is used as the clip width below; with panelWidth
                  // 176, leftMargin 4 and a 50-pixel strip it is 176 - 6 - 8 - 6 - 8 - 20 = 128.
                  int clipEndX = this.panelWidth - 6 - this.leftMargin * 2 - 6 - 8 - 2 * iconW / 5;
                  // The clip keeps the marquee text off the status icon at the right end of the
                  // row.
                  g.setClip(this.leftMargin + 6, this.topMargin + rowIdx * this.rowHeight, clipEndX, this.rowHeight);
                  TextRenderer.drawText(localName.substring(this.scrollOffset), this.leftMargin + 6 + 24 + nameWidth + 10, this.topMargin + rowIdx * this.rowHeight + (this.rowHeight - this.fontHeight) / 2, 20, g);
                  // Restores a full-panel clip before the status icon and later rows are drawn.
                  g.setClip(0, 0, this.panelWidth, this.display.getHeight());
                  // Scrolls only when the space after the name is narrower than the local name;
                  // with the numbers above and a 40-pixel name, 10 + 128 - 84 = 54 pixels are
                  // free, and a step is taken on every fifth frame.
                  if (this.leftMargin + 6 + clipEndX - textStart < available && this.screenHost.canvas.getFrame() % 5 == 0) {
                     ++this.scrollOffset;
                     // Wraps back to the first character once the offset passes the last one, so a
                     // 6-character name shows offsets 0 to 5 and then restarts.
                     if (this.scrollOffset > localName.length() - 1) {
                        this.scrollOffset = 0;
                     }
                  }
               } else {
                  this.lastHighlight = localName;
                  this.scrollOffset = 0;
               }
            }

            // The status cell is chosen by precedence: bit 128 gives cell 2, avatar flag 14 gives
            // cell 3, bit 32 gives cell 0, bit 64 gives cell 1, and none of these draws nothing;
            // nameWidth and available are reused here as the cell's source x and y.
            if (((updateFlags & 128L) != 0L)) {
               nameWidth = iconW / 5 * 2;
               available = 0;
               GraphicsUtil.drawImageAligned(levelIcon, this.panelWidth - 6 - this.leftMargin - 4 - iconW / 5, this.topMargin + rowIdx * this.rowHeight + (this.rowHeight - iconH) / 2 + bobOff, nameWidth, available, iconW / 5, iconH, 20, g);
            } else if (ChatThread.isFlagSet(thread.getAvatar(), (byte)14)) {
               nameWidth = iconW / 5 * 3;
               available = 0;
               GraphicsUtil.drawImageAligned(levelIcon, this.panelWidth - 6 - this.leftMargin - 4 - iconW / 5, this.topMargin + rowIdx * this.rowHeight + (this.rowHeight - iconH) / 2 + bobOff, nameWidth, available, iconW / 5, iconH, 20, g);
            } else if ((updateFlags & 32L) != 0L) {
               GraphicsUtil.drawImageAligned(levelIcon, this.panelWidth - 6 - this.leftMargin - 4 - iconW / 5, this.topMargin + rowIdx * this.rowHeight + (this.rowHeight - iconH) / 2 + bobOff, 0, 0, iconW / 5, iconH, 20, g);
            } else if ((updateFlags & 64L) != 0L) {
               GraphicsUtil.drawImageAligned(levelIcon, this.panelWidth - 6 - this.leftMargin - 4 - iconW / 5, this.topMargin + rowIdx * this.rowHeight + (this.rowHeight - iconH) / 2 + bobOff, iconW / 5, 0, iconW / 5, iconH, 20, g);
            }
         } else if (item.data instanceof ChatSession) {
            ChatSession session = (ChatSession)item.data;
            boolean hasBob = session.isActive();
            int bobOff = hasBob ? bobPhase : 0;
            byte sessionType = session.getType();
            // Session icon 2 is used when the state is 0; every other state uses icon 1, whatever
            // the session type.
            if (session.getState() == 0) {
               ChatScreen.drawIcon(2, this.leftMargin + 6 + 11 + bobOff, this.topMargin + rowIdx * this.rowHeight + this.rowHeight / 2 + bobOff, 3, g);
            } else if (sessionType == 0) {
               ChatScreen.drawIcon(1, this.leftMargin + 6 + 11 + bobOff, this.topMargin + rowIdx * this.rowHeight + this.rowHeight / 2 + bobOff, 3, g);
            } else {
               ChatScreen.drawIcon(1, this.leftMargin + 6 + 11 + bobOff, this.topMargin + rowIdx * this.rowHeight + this.rowHeight / 2 + bobOff, 3, g);
            }

            // Sessions of type 0 are written in red, others in the normal or selected colour.
            g.setColor(session.getType() == 0 ? 16711680 : (selected ? Colors.selectedText : Colors.normalText));
            label = session.describe();
            TextRenderer.drawText(label, this.leftMargin + 6 + 24 + bobOff, this.topMargin + rowIdx * this.rowHeight + (this.rowHeight - this.fontHeight) / 2 + bobOff, 20, g);
         } else if (item.data instanceof ChatGroup) {
            ChatGroup group = (ChatGroup)item.data;
            boolean hasBob = group.isActive();
            int bobOff = hasBob ? bobPhase : 0;
            // Group icons by priority: -1 uses the group's own image if it has one, -4 and -2 use
            // fixed avatars 10 and 4, -3 uses the second cell of the tab strip, and any other
            // value is drawn as an avatar with that priority.
            if (group.getPriority() == -1) {
               Image iconImg;
               if ((iconImg = group.getIcon()) != null) {
                  g.drawImage(iconImg, this.leftMargin + 6 + 11 + bobOff, this.topMargin + rowIdx * this.rowHeight + this.rowHeight / 2 + bobOff, Graphics.HCENTER | Graphics.VCENTER);
               }
            } else if (group.getPriority() == -4) {
               AvatarRenderer.drawAvatar(10, this.leftMargin + 6 + 11 + bobOff, this.topMargin + rowIdx * this.rowHeight + this.rowHeight / 2 + bobOff, 3, g);
            } else if (group.getPriority() == -3) {
               // The tab strip's cells are square, as wide as the image is tall, and the source x
               // of tabSize picks the second cell.
               Image tabIcon = ResourceLoader.loadImage("/tabico.png");
               int tabSize = tabIcon.getHeight();
               GraphicsUtil.drawImageAligned(tabIcon, this.leftMargin + 6 + 11 + bobOff, this.topMargin + rowIdx * this.rowHeight + this.rowHeight / 2 + bobOff, tabSize, 0, tabSize, tabSize, 3, g);
            } else if (group.getPriority() == -2) {
               AvatarRenderer.drawAvatar(4, this.leftMargin + 6 + 11 + bobOff, this.topMargin + rowIdx * this.rowHeight + this.rowHeight / 2 + bobOff, 3, g);
            } else {
               AvatarRenderer.drawAvatar(group.getPriority(), 10, this.leftMargin + 6 + 11 + bobOff, this.topMargin + rowIdx * this.rowHeight + this.rowHeight / 2 + bobOff, 3, g);
            }

            g.setColor(selected ? Colors.selectedText : Colors.normalText);
            label = group.describe();
            TextRenderer.drawText(label, this.leftMargin + 6 + 24 + bobOff, this.topMargin + rowIdx * this.rowHeight + (this.rowHeight - this.fontHeight) / 2 + bobOff, 20, g);
         }
      } else {
         // Header rows fill from leftMargin across to the scroll-bar gutter, wider than child
         // rows, which start 6 pixels further in.
         if (selected) {
            g.setColor(Colors.selectedFill);
            g.fillRoundRect(this.leftMargin, this.topMargin + rowIdx * this.rowHeight, this.panelWidth - 6 - this.leftMargin * 2, this.rowHeight - 1, 10, 10);
            g.setColor(Colors.selectedBorder);
            g.drawRoundRect(this.leftMargin, this.topMargin + rowIdx * this.rowHeight, this.panelWidth - 6 - this.leftMargin * 2, this.rowHeight - 1, 10, 10);
         }

         g.setColor(selected ? Colors.selectedText : Colors.normalText);
         String itemLabel;
         int labelX;
         QueueItem activeObj;
         // A header with an active entry inside draws that entry's icon at leftMargin + 33 and
         // moves its label 22 pixels right to make room.
         if ((activeObj = ContactListScreen.findActiveItem(item)) == null) {
            itemLabel = item.label;
            labelX = this.leftMargin;
         } else {
            if (activeObj instanceof ChatThread) {
               ChatThread threadObj = (ChatThread)activeObj;
               AvatarRenderer.drawAvatar(threadObj.getPriority(), threadObj.getLevel2(), this.leftMargin + 33 + bobPhase, this.topMargin + rowIdx * this.rowHeight + this.rowHeight / 2 + bobPhase, 3, g);
            } else if (activeObj instanceof ChatGroup) {
               ChatGroup groupObj = (ChatGroup)activeObj;
               if (groupObj.getPriority() == -1) {
                  Image headerIcon;
                  if ((headerIcon = groupObj.getIcon()) != null) {
                     g.drawImage(headerIcon, this.leftMargin + 33 + bobPhase, this.topMargin + rowIdx * this.rowHeight + this.rowHeight / 2 + bobPhase, Graphics.HCENTER | Graphics.VCENTER);
                  }
               } else if (groupObj.getPriority() == -4) {
                  AvatarRenderer.drawAvatar(0, this.leftMargin + 33 + bobPhase, this.topMargin + rowIdx * this.rowHeight + this.rowHeight / 2 + bobPhase, 3, g);
               } else if (groupObj.getPriority() == -3) {
                  Image tabIcon = ResourceLoader.loadImage("/tabico.png");
                  int tabSize = tabIcon.getHeight();
                  GraphicsUtil.drawImageAligned(tabIcon, this.leftMargin + 33 + bobPhase, this.topMargin + rowIdx * this.rowHeight + this.rowHeight / 2 + bobPhase, tabSize, 0, tabSize, tabSize, 3, g);
               } else if (groupObj.getPriority() == -2) {
                  AvatarRenderer.drawAvatar(4, this.leftMargin + 33 + bobPhase, this.topMargin + rowIdx * this.rowHeight + this.rowHeight / 2 + bobPhase, 3, g);
               } else {
                  AvatarRenderer.drawAvatar(groupObj.getPriority(), 10, this.leftMargin + 33 + bobPhase, this.topMargin + rowIdx * this.rowHeight + this.rowHeight / 2 + bobPhase, 3, g);
               }
            } else if (activeObj instanceof ChatSession) {
               ChatSession sessionObj = (ChatSession)activeObj;
               byte sessionType = sessionObj.getType();
               // Here the session type selects the icon directly, unlike child session rows, which
               // choose by state.
               ChatScreen.drawIcon(sessionType, this.leftMargin + 33 + bobPhase, this.topMargin + rowIdx * this.rowHeight + this.rowHeight / 2 + bobPhase, 3, g);
            }

            itemLabel = item.label;
            labelX = this.leftMargin + 22;
         }

         // Labels begin 22 pixels after labelX, so a plain header label starts at leftMargin + 22,
         // clear of the expand icon at leftMargin + 2.
         TextRenderer.drawText(itemLabel, labelX + 22, this.topMargin + rowIdx * this.rowHeight + (this.rowHeight - this.fontHeight) / 2, 20, g);
         // Only type 0 rows get the expand icon and child count; other header-drawn rows stop
         // after the label.
         if (item.type != 0) {
            return;
         }

         // Icon 7 marks an expanded header and icon 6 a collapsed one.
         int toggleIcon = item.expanded ? 7 : 6;
         int iconX = this.leftMargin + 2;
         // Subtracting 8 centres a 16-pixel-tall icon on the row's midline.
         int iconY = this.topMargin + rowIdx * this.rowHeight + this.rowHeight / 2 - 8;
         ChatScreen.drawIcon(toggleIcon, iconX, iconY, 20, g);
         // The count covers all children, expanded or not, and anchor 24 (TOP | RIGHT) pins it to
         // the right edge before the scroll bar.
         String count = "(" + String.valueOf(item.children.size()) + ")";
         TextRenderer.drawText(count, this.panelWidth - 6 - this.leftMargin - 4, this.topMargin + rowIdx * this.rowHeight + (this.rowHeight - this.fontHeight) / 2, 24, g);
      }

   }

   /**
    * Keys go first to an open submenu, then the left menu, then a pending confirmation, then list
    * navigation. Number keys are raw MIDP key codes; other keys go through game actions.
    */
   public final void handleKey(int keyCode) {
      if (this.rightMenu.isVisible()) {
         this.rightMenu.handleKey(keyCode);
      } else if (this.leftMenu.isVisible()) {
         this.leftMenu.handleKey(keyCode);
      } else {
         // Modes 1 and 2 act on the selected row only if it is a thread child, take it out of its
         // parent's children and show a 5-second tip; any other row just leaves the mode.
         if (this.mode == 1) {
            if (keyCode == Colors.leftSoftKey() || this.screenHost.canvas.getGameAction(keyCode) == Canvas.FIRE) {
               ListItem targetItem = this.getItemAt(this.selectedRow);
               if (targetItem != null && targetItem.type == 1 && targetItem.data instanceof ChatThread) {
                  ChatThread targetChat = (ChatThread)targetItem.data;
                  AppCore.getRoutingStatus(targetChat);
                  // The row is removed from the view at once, without waiting for a refresh from
                  // AppCore.
                  targetItem.parent.children.removeElement(targetItem);
                  this.screenHost.showTip(StringTable.get(248), 5000L);
               }

               this.setMode(0);
            } else if (keyCode == Colors.rightSoftKey()) {
               this.setMode(0);
            }
         } else if (this.mode == 2) {
            if (keyCode == Colors.leftSoftKey() || this.screenHost.canvas.getGameAction(keyCode) == Canvas.FIRE) {
               ListItem activeItem = this.getItemAt(this.selectedRow);
               if (activeItem != null && activeItem.type == 1 && activeItem.data instanceof ChatThread) {
                  ChatThread activeChat = (ChatThread)activeItem.data;
                  AppCore.dispatchFrame(activeChat);
                  activeItem.parent.children.removeElement(activeItem);
                  this.screenHost.showTip(StringTable.get(254), 5000L);
               }

               this.setMode(0);
            } else if (keyCode == Colors.rightSoftKey()) {
               this.setMode(0);
            }
         } else if (this.mode == 3) {
            // Modes 3 to 5 run one action on confirm; keys other than confirm or the right soft
            // key are ignored and the mode stays.
            if (keyCode != Colors.leftSoftKey() && this.screenHost.canvas.getGameAction(keyCode) != Canvas.FIRE) {
               if (keyCode == Colors.rightSoftKey()) {
                  this.setMode(0);
               }

            } else {
               // Hides the chat view after the mode is reset, so the tab bar details are already
               // cleared.
               AppCore.clearSession();
               this.setMode(0);
               this.screenHost.messageMenu.hideChat();
            }
         } else if (this.mode == 4) {
            if (keyCode != Colors.leftSoftKey() && this.screenHost.canvas.getGameAction(keyCode) != Canvas.FIRE) {
               if (keyCode == Colors.rightSoftKey()) {
                  this.setMode(0);
               }

            } else {
               // Reloads the contact loader after the account flag is cleared so the list is
               // rebuilt from the new state.
               AppCore.clearAccountFlag();
               this.screenHost.contactLoader.reload();
               this.setMode(0);
            }
         } else if (this.mode == 5) {
            if (keyCode != Colors.leftSoftKey() && this.screenHost.canvas.getGameAction(keyCode) != Canvas.FIRE) {
               if (keyCode == Colors.rightSoftKey()) {
                  this.setMode(0);
               }

            } else {
               this.screenHost.showStartupNotice();
               this.setMode(0);
            }
         } else if (keyCode == Colors.leftSoftKey()) {
            this.showItemMenu();
            this.leftMenu.setVisible(true);
         } else {
            // The right soft key opens the thread's settings panel, a session's notice panel, or
            // toggles a header through the same path as the menu command 19.
            if (keyCode == Colors.rightSoftKey()) {
               ListItem currentItem = this.getItemAt(this.selectedRow);
               if (currentItem != null && currentItem.type == 1) {
                  if (currentItem.data instanceof ChatThread) {
                     this.screenHost.settingsPanel.bindContact((ChatThread)currentItem.data);
                  } else if (currentItem.data instanceof ChatSession) {
                     this.screenHost.noticePanel.show((ChatSession)currentItem.data);
                  }
               } else if (currentItem != null && currentItem.type == 0) {
                  this.onCommand(19);
               }

               return;
            }

            // Number keys are tested as raw key codes before game actions, so 5 and 0 reach the
            // host even on devices that also map them to FIRE.
            if (keyCode == Canvas.KEY_NUM5) {
               this.screenHost.handleSelection();
               return;
            }

            if (keyCode == Canvas.KEY_NUM0) {
               this.screenHost.toggleOption();
               return;
            }

            int totalItems;
            ListItem newItem;
            // Key 1 pages up by one screen, stopping at row 0; setSelection then moves the window
            // if the new row is off-screen.
            if (keyCode == Canvas.KEY_NUM1) {
               this.selectedRow -= this.visibleRows;
               if (this.selectedRow < 0) {
                  this.selectedRow = 0;
               }

               this.setSelection(this.selectedRow);
               return;
            }

            // Key 4 pages down by one screen; with 30 rows, 8 visible and row 25 selected it stops
            // at row 29.
            if (keyCode == Canvas.KEY_NUM4) {
               this.selectedRow += this.visibleRows;
               totalItems = this.countItems();
               if (this.selectedRow > totalItems - 1) {
                  this.selectedRow = totalItems - 1;
               }

               this.setSelection(this.selectedRow);
               return;
            }

            // Key 2 jumps to the row holding AppCore's current task; focusItem expands its header
            // if needed, and nothing moves if the task is not in the list.
            if (keyCode == Canvas.KEY_NUM2) {
               QueueItem currentTask = AppCore.getCurrentTask();
               if (currentTask != null && (newItem = this.findItem(currentTask)) != null) {
                  this.focusItem(newItem);
               }

               return;
            }

            if (keyCode == Canvas.KEY_NUM3) {
               this.setSelection(0);
               return;
            }

            // Key 6 goes to the last flat row; if that is a header with children, its last child
            // is focused instead, which also expands the header.
            if (keyCode == Canvas.KEY_NUM6) {
               totalItems = this.countItems() - 1;
               newItem = this.getItemAt(totalItems);
               if (newItem != null) {
                  if (newItem.type == 0 && newItem.children.size() > 0) {
                     newItem = (ListItem)newItem.children.lastElement();
                  }

                  this.focusItem(newItem);
               }

               return;
            }

            // The pound key toggles a header, or from a child toggles its parent and moves the
            // selection to the parent so it stays on a row that exists.
            if (keyCode == Canvas.KEY_POUND) {
               ListItem toggleItem = this.getItemAt(this.selectedRow);
               if (toggleItem != null) {
                  if (toggleItem.type == 0) {
                     toggleItem.expanded = !toggleItem.expanded;
                  } else if (toggleItem.type == 1) {
                     toggleItem.parent.expanded = !toggleItem.parent.expanded;
                     this.focusItem(toggleItem.parent);
                  }

                  // Collapsing can shorten the list below the window, so the top row is pulled
                  // back to keep the window full.
                  this.clampScroll();
               }

               return;
            } else if (keyCode == Canvas.KEY_STAR) {
               this.showHidden = !this.showHidden;
               this.refreshAll();
               this.setSelection(0);
               return;
            }

            switch(this.screenHost.canvas.getGameAction(keyCode)) {
            // UP moves one row and scrolls the window by one when the row leaves the top.
            case Canvas.UP:
               if (this.selectedRow > 0) {
                  --this.selectedRow;
                  if (this.selectedRow < this.firstRow) {
                     --this.firstRow;
                  }

                  // Counting resets in the other direction, so the tip with 10-second duration
                  // appears on the fourth straight move up and the count restarts.
                  ++this.downPresses;
                  this.upPresses = 0;
                  if (this.downPresses > 3) {
                     this.downPresses = 0;
                     this.screenHost.showTip(StringTable.get(253), 10000L);
                  }
               }
               break;
            case Canvas.DOWN:
               // DOWN moves one row and scrolls by one when it passes the bottom of the window;
               // the fourth straight move down shows the same tip.
               if (this.selectedRow < this.countItems() - 1) {
                  ++this.selectedRow;
                  if (this.selectedRow > this.firstRow + this.visibleRows - 1) {
                     ++this.firstRow;
                  }

                  this.downPresses = 0;
                  ++this.upPresses;
                  if (this.upPresses > 3) {
                     this.upPresses = 0;
                     this.screenHost.showTip(StringTable.get(253), 10000L);
                  }
               }
               break;
            // FIRE toggles a header, opens a thread or session in the message menu, or makes a
            // group release its icon.
            case Canvas.FIRE:
               ListItem currentItem = this.getItemAt(this.selectedRow);
               if (currentItem != null) {
                  if (currentItem.type == 0) {
                     currentItem.expanded = !currentItem.expanded;
                     return;
                  }

                  if (currentItem.type == 1) {
                     if (currentItem.data instanceof ChatThread) {
                        ChatThread selectedChat = (ChatThread)currentItem.data;
                        // Threads with level 3 or 4 do not open on FIRE.
                        if (selectedChat.getLevel() != 3 && 4 != selectedChat.getLevel()) {
                           this.screenHost.messageMenu.showContact(selectedChat);
                        }
                     } else if (currentItem.data instanceof ChatSession) {
                        this.screenHost.messageMenu.showGroup((ChatSession)currentItem.data);
                     } else if (currentItem.data instanceof ChatGroup) {
                        ((ChatGroup)currentItem.data).releaseIcon();
                     }
                  }
               }
            default:
            }
         }
      }
   }

   /**
    * Works out the flat index of target and selects it; returns false and leaves the selection
    * alone if target is neither a header nor any header's child.
    */
   private boolean focusItem(ListItem target) {
      int flatIndex = 0;
      int totalGroups = this.groups.size();
      boolean found = false;

      for(int groupIdx = 0; groupIdx < totalGroups; ++groupIdx) {
         ListItem group = (ListItem)this.groups.elementAt(groupIdx);
         // Headers are matched with equals, and since flatIndex has not been advanced yet it is
         // the header's own index.
         if (group.equals(target)) {
            found = true;
            break;
         }

         // flatIndex now points at the header's first child slot, so adding the child's position
         // gives that child's flat index.
         ++flatIndex;
         if (group.type == 0) {
            // A found child forces its header open so that the computed index names a visible row;
            // with header A expanded over 3 children and the target second under collapsed B, B
            // sits at 4 and the target becomes row 6.
            int childIdx = group.children.indexOf(target);
            if (childIdx != -1) {
               group.expanded = true;
               flatIndex += childIdx;
               found = true;
               break;
            }

            // Only expanded headers add their children to the count, matching paint and getItemAt.
            if (group.expanded) {
               flatIndex += group.children.size();
            }
         }
      }

      if (found) {
         this.setSelection(flatIndex);
         return true;
      } else {
         return false;
      }
   }

   /**
    * Clamps the index to the list and scrolls only when the new row is outside the window; with an
    * empty list both clamps leave the selection at -1.
    */
   private void setSelection(int newIndex) {
      int totalItems = this.countItems();
      if (newIndex < 0) {
         newIndex = 0;
      }

      if (newIndex > totalItems - 1) {
         newIndex = totalItems - 1;
      }

      this.selectedRow = newIndex;
      // Rows already in view leave firstRow alone, so moving inside the window never scrolls.
      if (this.selectedRow < this.firstRow || this.selectedRow > this.firstRow + this.visibleRows - 1) {
         if (this.countItems() <= this.visibleRows) {
            this.firstRow = 0;
         } else {
            // The selected row goes to the top of the window unless that would leave blank rows at
            // the end; with 20 rows, 8 visible and row 17 chosen, firstRow becomes min(17, 12) =
            // 12.
            this.firstRow = Math.min(this.selectedRow, totalItems - this.visibleRows);
         }
      }

   }

   /**
    * Takes the panel size from the container, fits whole rows into it and resets scroll and
    * selection to the top.
    */
   protected final void layout(ItemList group) {
      super.layout(group);
      // The width comes from getEventType and the height from getMode minus 24, the strip that
      // paint passes to drawTipBar.
      this.panelWidth = group.getEventType();
      this.panelHeight = group.getMode() - 24;
      // With a 184-pixel height and 20-pixel rows this gives 9 rows.
      this.visibleRows = this.panelHeight / this.rowHeight;
      // Spare pixels are split above and below, so 184 - 180 = 4 leaves a 2-pixel top margin.
      this.topMargin = (this.panelHeight - this.visibleRows * this.rowHeight) / 2;
      this.firstRow = 0;
      this.selectedRow = 0;
   }

   /**
    * Rebuilds the children of header groupIdx from its AppCore list; an index outside 0 to 3 or a
    * null list leaves the tree untouched.
    */
   public final synchronized void refreshGroup(int groupIdx) {
      Vector sourceList;
      switch(groupIdx) {
      case 0:
         sourceList = AppCore.getGroupList();
         break;
      case 1:
         sourceList = AppCore.getPendingList();
         break;
      case 2:
         sourceList = AppCore.getFriendGroups();
         break;
      case 3:
         sourceList = AppCore.getBlockedList();
         break;
      default:
         return;
      }

      if (sourceList == null) {
         return;
      } else {
         int entryIdx;
         // Recreates the headers if the group vector has been emptied, so elementAt(groupIdx)
         // below finds a header.
         if (this.groups.size() == 0) {
            for(entryIdx = 0; entryIdx < groupNames.length; ++entryIdx) {
               this.groups.addElement(ListItem.newGroup(groupNames[entryIdx], null, null));
            }
         }

         ListItem groupItem = (ListItem)this.groups.elementAt(groupIdx);
         // Children are replaced wholesale each time; rows removed by a confirmation are only
         // restored if AppCore still lists them.
         groupItem.children.removeAllElements();

         for(entryIdx = 0; entryIdx < sourceList.size(); ++entryIdx) {
            QueueItem listItem = (QueueItem)sourceList.elementAt(entryIdx);
            // Header 0 takes every entry; headers 1 to 3 keep only threads and groups, so sessions
            // and other entries never appear there.
            if (groupIdx != 0) {
               if (listItem instanceof ChatThread) {
                  // level-20 threads are left out while the toggle is on
                  if (((ChatThread)listItem).getLevel2() == 20 && this.showHidden) {
                     continue;
                  }
               } else if (!(listItem instanceof ChatGroup)) {
                  continue;
               }
            }

            groupItem.children.addElement(ListItem.newItem((String)null, (Image)null, sourceList.elementAt(entryIdx), groupItem));
         }

         // Re-clamps the selection because the group may have shrunk, then asks for a repaint.
         this.setSelection(this.selectedRow);
         this.screenHost.canvas.repaint();
      }
   }

   /**
    * Rebuilds all four headers in order; the monitor is re-entered by each refreshGroup call, so
    * no repaint runs between them.
    */
   public final synchronized void refreshAll() {
      this.refreshGroup(0);
      this.refreshGroup(1);
      this.refreshGroup(2);
      this.refreshGroup(3);
   }

   /**
    * Rebuilds the left menu for the selected row: six fixed entries, then entries inserted at
    * fixed positions by row kind; does nothing when no row is selected.
    */
   private void showItemMenu() {
      ListItem selectedItem = this.getItemAt(this.selectedRow);
      if (selectedItem == null) {
         return;
      }

      // Listener this sends the choice back to onCommand; the three entries given screenHost are
      // handled by the host instead.
      this.leftMenu.clear();
      this.leftMenu.addItem(new MenuItem(StringTable.get(167), 11, this, 1));
      this.leftMenu.addItem(new MenuItem(StringTable.get(159), 13, this, 1));
      this.leftMenu.addItem(new MenuItem(StringTable.get(186), 14, this, 1));
      this.leftMenu.addItem(new MenuItem(StringTable.get(165), 15, this.screenHost, 0));
      this.leftMenu.addItem(new MenuItem(StringTable.get(162), 16, this.screenHost, 0));
      this.leftMenu.addItem(new MenuItem(StringTable.get(157), 3, this.screenHost, 0));
      // Headers get an expand or collapse entry matching their state at position 0, and the more
      // entry at position 3, after the first two fixed ones.
      if (selectedItem.type == 0) {
         if (selectedItem.expanded) {
            this.leftMenu.insertItem(new MenuItem(StringTable.get(160), 19, this, 0), 0);
         } else {
            this.leftMenu.insertItem(new MenuItem(StringTable.get(188), 18, this, 0), 0);
         }

         this.leftMenu.insertItem(new MenuItem(this.moreLabel, 12, this, 2), 3);
      } else {
         short level;
         // Levels 1 to 4 get entry 9 at the top, with the last MenuItem argument 2 for levels 3
         // and 4 and 0 for levels 1 and 2.
         if ((level = ((QueueItem)selectedItem.data).getLevel()) == 1 || level == 4 || level == 2 || level == 3) {
            if (level == 4) {
               this.leftMenu.insertItem(new MenuItem(StringTable.get(182), 9, this, 2), 0);
            } else if (level == 3) {
               this.leftMenu.insertItem(new MenuItem(StringTable.get(182), 9, this, 2), 0);
            } else {
               this.leftMenu.insertItem(new MenuItem(StringTable.get(182), 9, this, 0), 0);
            }

            this.leftMenu.insertItem(new MenuItem(this.moreLabel, 12, this, 1), 3);
         } else if (level == 5) {
            ChatSession chatObject;
            if ((chatObject = (ChatSession)selectedItem.data).getState() == 0) {
               this.leftMenu.insertItem(new MenuItem(StringTable.get(176), 100, this, 0), 0);
            } else {
               this.leftMenu.insertItem(new MenuItem(StringTable.get(177), 101, this, 0), 0);
            }

            this.leftMenu.insertItem(new MenuItem(StringTable.get(192), 103, this, 0), 1);
            this.leftMenu.insertItem(new MenuItem(StringTable.get(193), 102, this, 0), 3);
         }

      }
   }

   /**
    * Stores the mode and updates the shared bubble text and tab bar details; mode 0 clears the tab
    * bar details.
    */
   public void setMode(int newMode) {
      this.mode = newMode;
      boolean showText;
      String hintText;
      String modeTitle;
      // Every non-zero mode gets the same title and hint on the tab bar; only the bubble text
      // differs.
      if (this.mode != 0) {
         if (this.mode == 1) {
            this.statusText = StringTable.get(272);
         } else if (this.mode == 2) {
            this.statusText = StringTable.get(286);
         } else if (this.mode == 3) {
            this.statusText = StringTable.get(270);
         } else if (this.mode == 4) {
            this.statusText = StringTable.get(269);
         } else if (this.mode == 5) {
            this.statusText = settingsTitle;
         }

         // The bubble is only updated when entering a confirmation mode, not when leaving one.
         this.screenHost.setBubbleText(this.statusText);
         showText = true;
         modeTitle = StringTable.get(171);
         hintText = StringTable.get(144);
      } else {
         showText = false;
         modeTitle = "";
         hintText = "";
      }

      ImTabBar tabPanel = this.screenHost.chatPanel;
      tabPanel.setDetails(showText, modeTitle, hintText);
   }

   /**
    * Fills rightMenu for submenu ids 11 to 14; it must run before attachSubMenu so the submenu
    * shows the current row's entries.
    */
   private void buildMenu(int menuType) {
      ListItem selectedItem = this.getItemAt(this.selectedRow);
      if (selectedItem == null) {
         return;
      }

      QueueItem queueItem;
      switch(menuType) {
      // These three ids are built by the host, which is handed rightMenu, the id and this panel.
      case 11:
      case 13:
      case 14:
         this.screenHost.buildMenu(this.rightMenu, menuType, this, false);
         break;
      // Id 12 lists actions by the selected row's level; other levels leave rightMenu empty after
      // clear.
      case 12:
         this.rightMenu.clear();
         queueItem = (QueueItem)selectedItem.data;
         switch(queueItem.getLevel()) {
         case 0:
         case 2:
            this.rightMenu.addItem(new MenuItem(StringTable.get(146), 10, this, 0));
            this.rightMenu.addItem(new MenuItem(this.settingsLabel, 23, this, 0));
            this.rightMenu.addItem(new MenuItem(StringTable.get(139), 40, this, 0));
            this.rightMenu.addItem(new MenuItem(StringTable.get(187), 27, this, 0));
            break;
         case 1:
            this.rightMenu.addItem(new MenuItem(StringTable.get(191), 45, this, 0));
            this.rightMenu.addItem(new MenuItem(this.settingsLabel, 23, this, 0));
            this.rightMenu.addItem(new MenuItem(StringTable.get(154), 52, this, 0));
            this.rightMenu.addItem(new MenuItem(StringTable.get(194), 46, this, Colors.isTouch() ? 0 : 2));
            ChatThread chatThread;
            // The profile entry takes last argument 0 when avatar flag 14 is set and 2 otherwise;
            // the same flag picks status cell 3 in drawRow.
            if ((chatThread = (ChatThread)queueItem) != null && ChatThread.isFlagSet(chatThread.getAvatar(), (byte)14)) {
               this.rightMenu.addItem(new MenuItem(this.profileLabel, 51, this, 0));
            } else {
               this.rightMenu.addItem(new MenuItem(this.profileLabel, 51, this, 2));
            }

            this.rightMenu.addItem(new MenuItem(StringTable.get(152), 26, this, 0));
            this.rightMenu.addItem(new MenuItem(StringTable.get(187), 27, this, 0));
            break;
         case 3:
         case 4:
            this.rightMenu.addItem(new MenuItem(StringTable.get(191), 45, this, 0));
            this.rightMenu.addItem(new MenuItem(this.settingsLabel, 23, this, 0));
            this.rightMenu.addItem(new MenuItem(StringTable.get(139), 40, this, 0));
            break;
         default:
            break;
         }
         break;
      default:
         break;
      }

   }

   /**
    * True while either popup menu is visible or a confirmation is pending.
    */
   public final boolean isMenuOpen() {
      return !this.leftMenu.isVisible() && !this.rightMenu.isVisible() && this.mode == 0 ? false : true;
   }

   /**
    * Runs a menu choice against the currently selected row; with no row selected every command is
    * ignored.
    */
   public final void onCommand(int commandId) {
      ListItem targetItem = this.getItemAt(this.selectedRow);
      if (targetItem == null) {
         return;
      }

      ChatSession targetSession;

      switch(commandId) {
      case 9:
         if (targetItem.data instanceof ChatThread) {
            ChatThread targetChat = (ChatThread)targetItem.data;
            this.screenHost.messageMenu.showContact(targetChat);
            return;
         }

         if (targetItem.data instanceof ChatSession) {
            targetSession = (ChatSession)targetItem.data;
            this.screenHost.messageMenu.showGroup(targetSession);
         }
         break;
      case 10:
         if (targetItem.data instanceof ChatThread) {
            ChatThread selectedChat = (ChatThread)targetItem.data;
            this.screenHost.replyPanel.showChat(selectedChat);
         }
         break;
      // Submenu ids build rightMenu first and then attach it to the left menu under the same id.
      case 11:
      case 12:
      case 13:
      case 14:
         this.buildMenu(commandId);
         this.leftMenu.attachSubMenu(this.rightMenu, commandId);
         break;
      // Toggling a header can shorten the list, so the window is clamped afterwards.
      case 18:
      case 19:
         targetItem.expanded = !targetItem.expanded;
         this.clampScroll();
         break;
      // These ids only enter a confirmation mode; handleKey carries out the action when the next
      // left soft key or FIRE arrives.
      case 23:
         this.setMode(5);
         break;
      case 26:
         this.setMode(1);
         break;
      case 27:
         this.setMode(2);
         break;
      case 38:
         this.setMode(3);
         break;
      case 39:
         this.setMode(4);
         break;
      case 40:
         if (targetItem.data instanceof ChatThread) {
            ChatThread chatThread = (ChatThread)targetItem.data;
            this.screenHost.statusPanel.showStatusForm(chatThread.getTimestamp());
         }
         break;
      case 45:
         if (targetItem.data instanceof ChatThread) {
            this.screenHost.settingsPanel.bindContact((ChatThread)targetItem.data);
         }
         break;
      case 46:
         if (targetItem.data instanceof ChatThread) {
            this.screenHost.settingsPanel.bindContact((ChatThread)targetItem.data);
         }
         break;
      case 51:
         if (targetItem.data instanceof ChatThread) {
            ChatThread activeChat = (ChatThread)targetItem.data;
            // The thread's timestamp value is appended to the base URL as the B_UID query
            // parameter.
            String profileUrl = Settings.getBaseUrl() + "&B_UID=" + activeChat.getTimestamp();
            this.screenHost.openUrl(profileUrl, false);
            // After the page opens, the thread's group id is set to 0.
            activeChat.setGroupId(0L);
         }
         break;
      case 52:
         if (targetItem.data instanceof ChatThread) {
            ChatThread forwardChat = (ChatThread)targetItem.data;
            this.screenHost.forwardPanel.showContactInfo(forwardChat);
         }
         break;
      // Ids 100 and 101 set the session's entry flag to 1 and 0 respectively; showItemMenu offers
      // 100 only when the state is 0.
      case 100:
         if (targetItem.data instanceof ChatSession) {
            targetSession = (ChatSession)targetItem.data;
            AppCore.applyEntryFlag(targetSession, (byte)1);
         }
         break;
      case 101:
         if (targetItem.data instanceof ChatSession) {
            targetSession = (ChatSession)targetItem.data;
            AppCore.applyEntryFlag(targetSession, (byte)0);
         }
         break;
      case 102:
         if (targetItem.data instanceof ChatSession) {
            targetSession = (ChatSession)targetItem.data;
            this.screenHost.chatPanel.openChat(targetSession);
         }
         break;
      case 103:
         if (targetItem.data instanceof ChatSession) {
            targetSession = (ChatSession)targetItem.data;
            this.screenHost.noticePanel.show(targetSession);
         }
         break;
      default:
         break;
      }

   }

   /**
    * Pulls firstRow back when fewer than visibleRows rows remain below it; with 10 rows, 8 visible
    * and firstRow 5 it becomes 2, and a firstRow at or past the row count is left as it is.
    */
   public void clampScroll() {
      int totalItems = this.countItems();
      if (this.firstRow >= 0 && this.firstRow < totalItems && totalItems - this.firstRow < this.visibleRows) {
         this.firstRow = Math.max(totalItems - this.visibleRows, 0);
      }
   }

   static {
      // Labels are read once at class load, so StringTable must be usable before this class is
      // first used.
      settingsTitle = StringTable.get(284);
      groupLabel = StringTable.get(195);
      // Four headers: three fixed labels and groupLabel last, matching refreshGroup cases 0 to 3.
      groupNames = new String[]{StringTable.get(219), StringTable.get(241), StringTable.get(50), groupLabel};
   }
}
