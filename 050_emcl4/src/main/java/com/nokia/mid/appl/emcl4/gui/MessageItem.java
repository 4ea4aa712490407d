/*
 * Represents one message row in a folder list. It is built either from fields or from a fixed-size
 * record read from a DataInputStream, and writeTo emits the same layout in the same order, so the
 * two must change together. bind must run before the item draws or handles commands: it stores the
 * folder model and controller, picks a left-to-right or mirrored layout and sets ready, which
 * paint checks. addCommands and removeCommands choose the item's commands from the view mode, the
 * folder's position relative to entry.baseIndex and the flag bits. commandAction then either
 * updates the folder model directly or hands a numeric request and its arguments to the
 * controller.
 */
package com.nokia.mid.appl.emcl4.gui;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

import com.nokia.mid.appl.emcl4.ActionController;
import com.nokia.mid.appl.emcl4.CommandSet;
import com.nokia.mid.appl.emcl4.StringTable;
import com.nokia.mid.appl.emcl4.UiFactory;
import com.nokia.mid.appl.emcl4.data.Document;
import com.nokia.mid.appl.emcl4.data.FolderListModel;
import com.nokia.mid.appl.emcl4.data.SettingsStore;
import com.nokia.mid.appl.emcl4.protocol.ProtocolException;

public final class MessageItem extends BaseItem implements
        ItemCommandListener {
    public long accessed;
    private String detail;
    private long created;
    /**
     * Bit set read through hasFlag; its bits choose the icons, the title font and which commands
     * are offered.
     */
    private int flags;
    private String title;
    /**
     * Graphics anchor for the main icon and text, set in bind: 20 (TOP|LEFT) or 24 (TOP|RIGHT).
     */
    private int anchor;
    private int textX;
    /**
     * Set to 2 by both constructors and subtracted from widths so the icon and text keep off the
     * edge.
     */
    private int padding;
    private int iconX;
    private FolderListModel entry;
    private ActionController host;
    /**
     * Not set by any constructor and not copied by the copy constructor; it is passed to Document
     * and to the details request.
     */
    public int itemId;
    public long modified;
    public long size;
    private int textWidth;
    /**
     * False until bind has run; paint draws nothing while it is false.
     */
    public boolean ready;
    private CommandSet commandSet;

    /**
     * paint reads these in pairs: 0 and 1 give a plain medium title with a plain small detail, and
     * 2 and 3 give a bold medium title with a plain small detail.
     */
    private static final Font[] fonts = {
    Font.getFont(0, 0, 0),
    Font.getFont(0, 0, 8),
    Font.getFont(0, 1, 0),
    Font.getFont(0, 0, 8) };

    /**
     * Copies flags, texts, timestamps and size through the main constructor, so itemId, host and
     * entry are not copied and the copy starts with ready false.
     */
    public MessageItem(MessageItem message) {
        this(message.flags, message.title, message.detail, message.created,
                message.modified, message.accessed, message.size);
    }

    // Text fields are stored as a length byte followed by a 40-byte padded block
    public MessageItem(DataInputStream stream) throws IOException {
        super(null, null);
        this.padding = 2;
        this.flags = 0;
        // flags starts at 0 so that addFlags leaves exactly the stored bits.
        this.addFlags(stream.readInt());
        byte[] text = new byte[stream.readByte()];
        stream.read(text);
        this.detail = new String(text, "UTF-8");
        stream.skip(40 - text.length);
        text = new byte[stream.readByte()];
        stream.read(text);
        this.title = new String(text, "UTF-8");
        stream.skip(40 - text.length);
        // Four 8-byte longs close the record, so it is 4 + 2 * (1 + 40) + 32 = 118 bytes long.
        this.created = stream.readLong();
        this.modified = stream.readLong();
        this.accessed = stream.readLong();
        this.size = stream.readLong();
    }

    /**
     * Takes title before detail, while the stream order is detail then title.
     */
    public MessageItem(int flags, String title, String detail, long created,
            long modified, long accessed, long size) {
        super(null, null);
        this.padding = 2;
        this.flags = 0;
        this.addFlags(flags);
        this.title = title;
        this.detail = detail;
        this.created = created;
        this.modified = modified;
        this.accessed = accessed;
        this.size = size;
        this.ready = false;
    }

    public final void bind(ActionController host, FolderListModel entry) {
        // Hands the controller's screens and the folder's list screen to BaseItem before any
        // layout is computed, since the widths below come from it.
        attach(host.screens, entry.listScreen);
        this.entry = entry;
        this.host = host;
        // Arabic style puts the icon at the left edge, puts the text 27 pixels in and anchors both
        // TOP|LEFT (16|4 = 20). Otherwise both are anchored TOP|RIGHT (16|8 = 24) from the right:
        // with a content width of 176 the icon's right edge is at 174 and the text's right edge is
        // at 147.
        if (SettingsStore.isArabicStyle()) {
            this.iconX = 0;
            this.textX = 27;
            this.anchor = 20;
        } else {
            this.iconX = this.getMinContentWidth() - this.padding;
            this.textX = this.getMinContentWidth() - 25 - 2 - this.padding;
            this.anchor = 24;
        }
        this.commandSet = this.host.commands;
        // The view mode is copied only from a FileListForm; otherwise the item keeps BaseItem's
        // mode.
        if (this.entry.listScreen != null
                && this.entry.listScreen instanceof FileListForm) {
            setViewMode(this.entry.listScreen.viewMode);
        }

        // Both mark commands are removed first so that addCommands leaves only the one that
        // matches the current checked state.
        removeCommand(this.commandSet.markCommand);
        removeCommand(this.commandSet.unmarkCommand);
        addCommands();
        setItemCommandListener(this);

        // Set last, so paint draws only after layout and commands are in place.
        this.ready = true;
        this.repaint();
    }

    public final void paint(Graphics g, int w, int h) {
        if (ready) {
            super.paint(g, w, h);
            // From here on, w and h hold the position of the overlay icons; the parameter values
            // are no longer used.
            h = (w = 0);
            textWidth = getMinimumWidth() - padding;
            Image image;
            // Main icon: 11 when bit 0x2000 is set, else 12 when bit 8 is set, else 13.
            int i = 13;
            if (hasFlag(0x2000)) {
                i = 11;
            } else if (hasFlag(8)) {
                i = 12;
            }
            image = UiFactory.getIcon(i);
            // Subtraction binds before the shift, so the icon is centred: a content height of 40
            // with a 16-pixel icon gives y 12.
            g.drawImage(image, iconX,
                    getMinContentHeight() - image.getHeight() >> 1, anchor);
            // Overlay icons use fixed top-left coordinates with anchor 20 in both layouts; bit 512
            // wins over 128, and bit 32 wins over 64.
            i = -1;
            if (hasFlag(512)) {
                i = 16;
                w = 3;
                h = 7;
            } else if (hasFlag(128)) {
                i = 17;
                w = 2;
                h = 15;
            }
            if (i != -1) {
                g.drawImage(UiFactory.getIcon(i), w, h, 20);
            }
            i = -1;
            if (hasFlag(32)) {
                i = 14;
                w = 12;
                h = 2;
            } else if (hasFlag(64)) {
                i = 15;
                w = 11;
                h = 2;
            }
            if (i != -1) {
                g.drawImage(UiFactory.getIcon(i), w, h, 20);
            }
            if (hasFlag(4)) {
                g.drawImage(UiFactory.getIcon(18), 11, 13, 20);
            }
            // Bit 8 or 0x1000 switches to fonts 2 and 3, making the title bold; i++ then steps
            // from the title font to the detail font.
            i = 0;
            if (hasFlag(8) || hasFlag(0x1000)) {
                i = 2;
            }
            UiFactory.drawText(g, fonts[i++], title, textX, 2,
                    getMinContentWidth() - 12, true, anchor);
            // The detail line starts at 4 plus the medium plain font's height even when the bold
            // title font is used, and it gets textWidth rather than the title's width.
            UiFactory.drawText(g, fonts[i], detail, textX, 4 + fonts[0].getHeight(),
                    textWidth, true, anchor);
            // The selection is drawn last, over the content.
            super.paintSelection(g);
        }
    }

    public final void addCommands() {
        int index = entry.folderIndex;
        // The range test picks out the folders at baseIndex, baseIndex + 1 and baseIndex + 2;
        // baseIndex + 3 and every other folder take the general message branch.
        if (super.viewMode == 3) {
            if (index >= entry.baseIndex && index != entry.baseIndex + 3
                    && index < entry.baseIndex + 1 + 3) {
                if (index == entry.baseIndex + 0) {
                    addCommand(commandSet.sendCommand);
                    addCommand(commandSet.retrieveCommand);
                    addCommand(commandSet.deleteCommand);
                    addCommand(commandSet.detailsCommand);
                } else if (index == entry.baseIndex + 1) {
                    addCommand(commandSet.retrieveCommand);
                    addCommand(commandSet.sendCommand);
                    addCommand(commandSet.deleteCommand);
                    addCommand(commandSet.detailsCommand);
                } else if (index == entry.baseIndex + 2) {
                    addCommand(commandSet.openCommand);
                    addCommand(commandSet.deleteCommand);
                    addCommand(commandSet.markItemCommand);
                    addCommand(commandSet.detailsCommand);
                    addCommand(commandSet.markAllItemsCommand);
                }
            } else {
                // Bit 0x2000 offers edit instead of open and also drops reply.
                if (hasFlag(0x2000)) {
                    addCommand(commandSet.editCommand);
                } else {
                    addCommand(commandSet.openCommand);
                }
                addCommand(commandSet.markItemCommand);
                addCommand(commandSet.deleteCommand);
                if (!hasFlag(0x2000)) {
                    addCommand(commandSet.replyCommand);
                }
                // Bit 16 is checked first, so with both 16 and 8 set only mark unread is offered.
                if (hasFlag(16)) {
                    addCommand(commandSet.markUnreadCommand);
                } else if (hasFlag(8)) {
                    addCommand(commandSet.markReadCommand);
                }
                // The folder at baseIndex + 3 offers restore in place of move.
                if (index == entry.baseIndex + 3) {
                    addCommand(commandSet.restoreCommand);
                } else {
                    addCommand(commandSet.moveCommand);
                }
                addCommand(commandSet.detailsCommand);
                addCommand(commandSet.markAllItemsCommand);
            }
        } else if (super.viewMode == 2) {
            // In mode 2, of the first three folders only baseIndex + 2 gets commands; the other
            // two get none.
            if (index >= entry.baseIndex && index != entry.baseIndex + 3
                    && index < entry.baseIndex + 1 + 3) {

                if (index == entry.baseIndex + 2) {
                    // Offers mark or unmark depending on the item's current checked state.
                    addCommand( !super.checked ? commandSet.markCommand : commandSet.unmarkCommand);
                    addCommand(commandSet.sendMarkedCommand);
                    addCommand(commandSet.markAllCommand);
                    addCommand(commandSet.unmarkAllCommand);
                } else {
                    return;
                }
            } else {
                addCommand( !super.checked ? commandSet.markCommand : commandSet.unmarkCommand);
                addCommand(commandSet.moveMarkedCommand);
                addCommand(commandSet.sendMarkedCommand);
                addCommand(commandSet.forwardMarkedCommand);
                addCommand(commandSet.deleteMarkedCommand);
                addCommand(commandSet.purgeMarkedCommand);
                addCommand(commandSet.markAllCommand);
                addCommand(commandSet.unmarkAllCommand);
            }
        } else {
            // Any view mode other than 2 or 3 adds nothing.
            return;
        }
    }

    /**
     * Removes the set that addCommands would add for the current viewMode and folderIndex, so it
     * must run before either of them changes. Both members of the state-dependent pairs
     * (edit/open, read/unread, move/restore, mark/unmark) are removed, so flag changes made since
     * adding leave nothing behind.
     */
    public final void removeCommands() {
        int index = entry.folderIndex;
        if (super.viewMode == 3) {
            if (index >= entry.baseIndex && index != entry.baseIndex + 3
                    && index < entry.baseIndex + 1 + 3) {
                if (index == entry.baseIndex + 0) {
                    removeCommand(commandSet.detailsCommand);
                    removeCommand(commandSet.deleteCommand);
                    removeCommand(commandSet.retrieveCommand);
                    removeCommand(commandSet.sendCommand);
                } else if (index == entry.baseIndex + 1) {
                    removeCommand(commandSet.detailsCommand);
                    removeCommand(commandSet.deleteCommand);
                    removeCommand(commandSet.sendCommand);
                    removeCommand(commandSet.retrieveCommand);
                } else if (index == entry.baseIndex + 2) {
                    removeCommand(commandSet.markAllItemsCommand);
                    removeCommand(commandSet.detailsCommand);
                    removeCommand(commandSet.markItemCommand);
                    removeCommand(commandSet.deleteCommand);
                    removeCommand(commandSet.openCommand);
                } else {
                    return;
                }
            } else {
                removeCommand(commandSet.markAllItemsCommand);
                removeCommand(commandSet.detailsCommand);
                removeCommand(commandSet.markReadCommand);
                removeCommand(commandSet.markUnreadCommand);
                removeCommand(commandSet.replyCommand);
                removeCommand(commandSet.moveCommand);
                removeCommand(commandSet.restoreCommand);
                removeCommand(commandSet.markItemCommand);
                removeCommand(commandSet.deleteCommand);
                removeCommand(commandSet.editCommand);
                removeCommand(commandSet.openCommand);
            }
        } else {
            // Unlike addCommands, this branch covers every mode other than 3, not only mode 2.
            if (index >= entry.baseIndex && index != entry.baseIndex + 3
                    && index < entry.baseIndex + 1 + 3) {

                if (index == entry.baseIndex + 2) {
                    removeCommand(commandSet.unmarkAllCommand);
                    removeCommand(commandSet.markAllCommand);
                    removeCommand(commandSet.sendMarkedCommand);
                    removeCommand(commandSet.unmarkCommand);
                    removeCommand(commandSet.markCommand);
                }
            } else {
                removeCommand(commandSet.unmarkAllCommand);
                removeCommand(commandSet.markAllCommand);
                removeCommand(commandSet.purgeMarkedCommand);
                removeCommand(commandSet.deleteMarkedCommand);
                removeCommand(commandSet.forwardMarkedCommand);
                removeCommand(commandSet.sendMarkedCommand);
                removeCommand(commandSet.moveMarkedCommand);
                removeCommand(commandSet.unmarkCommand);
                removeCommand(commandSet.markCommand);
            }
        }
    }

    public final void commandAction(Command command, Item item) {
        // Commands are handled only when they are aimed at this item.
        if (item == this) {
            Object[] args = null;
            int id = -1;

            // Branches that set id fall through to the single host.enqueue at the end; the others
            // return after acting locally or posting directly.
            if (command == commandSet.openCommand) {
                // Most branches first copy the list screen's lastIndex into entry.focusIndex.
                entry.focusIndex = entry.listScreen.lastIndex;
                id = 1515;
                args = null;
            } else if (command == commandSet.sendCommand) {
                entry.focusIndex = entry.listScreen.lastIndex;
                try {
                    // On ProtocolException nothing is queued: the reason is shown in an alert
                    // created with 3000, focus returns to this item and the controller's commands
                    // are refreshed.
                    UiFactory.connect(host.store, host.currentState, true, false, false);
                    host.markStackBase();
                    host.enqueue(26, new Object[] { new Integer(1) });

                } catch (ProtocolException pe) {
                    Alert error = UiFactory.createAlert(pe.reason, 3000);
                    host.screens.showAlert(error);
                    host.screens.focus(this);
                    host.commands.refresh();
                }
                return;
            } else if (command == commandSet.retrieveCommand) {
                entry.focusIndex = entry.listScreen.lastIndex;
                host.markStackBase();
                // host.document is replaced before the folder is tested, and size is narrowed to
                // int for it.
                host.document = new Document(itemId, (int) size);
                if (entry.folderIndex == entry.baseIndex + 0) {
                    try {
                        // A load failure is only printed; isLoaded then chooses between request
                        // 1540 and 1539.
                        host.document.load();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    id = (host.document.isLoaded()) ? 1540 : 1539;
                } else if (entry.folderIndex == entry.baseIndex + 1) {
                    // If the store has no room for the size, request 1541 is queued instead of
                    // request 12.
                    if (!host.store.hasRoomFor((int) size)) {
                        id = 1541;
                    } else {
                        host.markStackBase();
                        id = 12;
                        args = new Object[] { new Integer( 10 ), this };
                    }
                } else {
                    return;
                }
            } else if (command == commandSet.moveMarkedCommand) {
                entry.focusIndex = entry.listScreen.lastIndex;
                // Move marked and edit both set host.dirty and queue request 12; they differ only
                // in the first argument, 15 or 14.
                host.dirty = entry;
                host.markStackBase();
                id = 12;
                args = new Object[] { new Integer(15), this };
            } else if (command == commandSet.editCommand) {
                entry.focusIndex = entry.listScreen.lastIndex;
                host.dirty = entry;
                host.markStackBase();
                id = 12;
                args = new Object[] { new Integer(14), this };
            } else if (command == commandSet.markCommand) {
                // Mark and unmark swap the item's command so that it offers the opposite action
                // next.
                entry.setItemChecked(this, true);
                removeCommand(commandSet.markCommand);
                addCommand(commandSet.unmarkCommand);
                return;
            } else if (command == commandSet.unmarkCommand) {
                entry.setItemChecked(this, false);
                removeCommand(commandSet.unmarkCommand);
                addCommand(commandSet.markCommand);
                // When the selected count drops to zero or below, list item 3 is cleared.
                if (entry.selectedCount <= 0) {
                    entry.clearListItem(3);
                }
                return;
            } else if (command == commandSet.markAllCommand) {
                // Mark all checks every item and sets list item 2 checked, whereas mark all items
                // below clears list item 2.
                entry.checkAll(true);
                entry.setListItemChecked(2, true);
                return;
            } else if (command == commandSet.unmarkAllCommand) {
                entry.checkAll(false);
                entry.clearListItem(3);
                return;
            } else if (command == commandSet.markItemCommand) {
                entry.setItemChecked(this, true);
                entry.clearListItem(2);
                return;
            } else if (command == commandSet.markAllItemsCommand) {
                entry.checkAll(true);
                entry.clearListItem(2);
                return;
            } else if (command == commandSet.deleteCommand) {
                entry.focusIndex = entry.listScreen.lastIndex;
                id = 1506;
                args = null;
            } else if (command == commandSet.replyCommand) {
                entry.focusIndex = entry.listScreen.lastIndex;
                id = 1531;
                args = null;
            } else if (command == commandSet.sendMarkedCommand) {
                entry.focusIndex = entry.listScreen.lastIndex;
                id = 1513;
                args = null;
            } else if (command == commandSet.markReadCommand) {
                entry.focusIndex = entry.listScreen.lastIndex;
                // Passes 0x10 and 0x1008 to applyFlags, swaps in mark unread and calls loadWindow
                // with this item's position.
                entry.applyFlags(this, 0x10, 0x1008);
                removeCommand(commandSet.markReadCommand);
                addCommand(commandSet.markUnreadCommand);
                entry.loadWindow(position, -1);
                return;
            } else if (command == commandSet.markUnreadCommand) {
                entry.focusIndex = entry.listScreen.lastIndex;
                // The reverse of mark read: it passes 8 and 16 and swaps mark read back in.
                entry.applyFlags(this, 8, 16);
                removeCommand(commandSet.markUnreadCommand);
                addCommand(commandSet.markReadCommand);
                entry.loadWindow(position, -1);
                return;
            } else if (command == commandSet.deleteMarkedCommand) {
                entry.focusIndex = entry.listScreen.lastIndex;
                id = 1508;
                // The confirmation text is string 229 formatted with the selected count, so 3
                // marked items pass "3".
                args = new Object[] { StringTable.format(229, new String[] { String
                        .valueOf(entry.selectedCount) }) };
            } else if (command == commandSet.purgeMarkedCommand) {
                entry.focusIndex = entry.listScreen.lastIndex;
                id = 1510;
                args = new Object[] { StringTable.format(230, new String[] { String
                        .valueOf(entry.selectedCount) }) };
            } else if (command == commandSet.forwardMarkedCommand) {
                entry.focusIndex = entry.listScreen.lastIndex;
                id = 1511;
                args = null;
            } else if (command == commandSet.moveCommand) {
                entry.focusIndex = entry.listScreen.lastIndex;
                // Move and restore go through host.post instead of enqueue and set no id.
                host.post(29, null);
                return;
            } else if (command == commandSet.restoreCommand) {
                entry.focusIndex = entry.listScreen.lastIndex;
                host.post(28, null);
                return;
            } else if (command == commandSet.detailsCommand) {
                entry.focusIndex = entry.listScreen.lastIndex;
                id = 1504;
                // Details passes this item's itemId as its only argument.
                args = new Object[] { new Integer(itemId) };
            } else {
                // Any other command is ignored.
                return;
            }
            host.enqueue(id, args);
        }
    }

    /**
     * ORs bits in: flags 0x08 followed by addFlags(0x10) gives 0x18.
     */
    public final void addFlags(int flag) {
        this.flags |= flag;
    }

    /**
     * Clears the given bits: flags 0x18 followed by clearFlags(0x08) gives 0x10.
     */
    public final void clearFlags(int flag) {
        this.flags &= ~flag;
    }

    /**
     * True only when every bit of the argument is set, so hasFlag(0x1008) needs both 0x1000 and
     * 0x08, and hasFlag(0) is always true.
     */
    public final boolean hasFlag(int flag) {
        if ((this.flags & flag) == flag) {
            return true;
        } else {
            return false;
        }

    }

    // Text fields longer than 40 bytes are cut to 40 bytes
    public final void writeTo(DataOutputStream stream) throws IOException {
        byte[] buffer;
        // Fields go out in the order the stream constructor reads them: flags, detail, title, then
        // the four longs.
        stream.writeInt(flags);

        buffer = detail.getBytes("UTF-8");
        // A text of 40 bytes or fewer is written whole and followed by zero filler: 12 bytes get
        // 28 zeros after them.
        if (buffer.length <= 40) {
            byte[] filler = new byte[40 - buffer.length];
            stream.writeByte(buffer.length);
            stream.write(buffer);
            stream.write(filler);
        } else {
            // Cut to 40 bytes at a whole character, padded so the record keeps its fixed size.
            int cut = utf8Cut(buffer);
            stream.writeByte(cut);
            stream.write(buffer, 0, cut);
            stream.write(new byte[40 - cut]);
        }

        buffer = title.getBytes("UTF-8");
        if (buffer.length <= 40) {
            byte[] filler = new byte[40 - buffer.length];
            stream.writeByte(buffer.length);
            stream.write(buffer);
            stream.write(filler);
        } else {
            int cut = utf8Cut(buffer);
            stream.writeByte(cut);
            stream.write(buffer, 0, cut);
            stream.write(new byte[40 - cut]);
        }

        stream.writeLong(created);
        stream.writeLong(modified);
        stream.writeLong(accessed);
        stream.writeLong(size);
    }

    /**
     * Needs more than 40 bytes, because bytes[40] is read. Starting at index 40, it steps back
     * over continuation bytes (10xxxxxx) so the cut lands on a character start. A three-byte
     * character at indexes 39 to 41 gives 39, so bytes 0 to 38 are kept and one filler byte
     * follows.
     */
    private static int utf8Cut(byte[] bytes) {
        int n = 40;
        while (n > 0 && (bytes[n] & 0xC0) == 0x80) {
            n--;
        }
        return n;
    }
}
