/*
 * Represents one stored record as a row in a list: a flag bitmask, a title and a body string, and
 * four long values. The row reads and writes a fixed 118-byte record: the int flags, then two
 * fields of one length byte plus 40 bytes (body first), then four longs. A row is built from a
 * stream or from values, and bind then attaches it to an AppController and a FolderList, lays out
 * icon and text, installs its commands and sets ready; paint draws nothing until that has
 * happened. The flags decide which icons paint draws, whether the text is bold, and, together with
 * the folder index and display mode, which commands addCommands offers. commandAction turns each
 * command into selection changes on the model or events queued or dispatched on the controller,
 * and shows a timed alert when a precondition fails.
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

import com.nokia.mid.appl.emcl4.AppController;
import com.nokia.mid.appl.emcl4.AppUtils;
import com.nokia.mid.appl.emcl4.CommandHandler;
import com.nokia.mid.appl.emcl4.Messages;
import com.nokia.mid.appl.emcl4.data.FolderList;
import com.nokia.mid.appl.emcl4.data.MailAccount;
import com.nokia.mid.appl.emcl4.data.MimeMessage;
import com.nokia.mid.appl.emcl4.data.SettingsStore;
import com.nokia.mid.appl.emcl4.protocol.ProtocolException;

/**
 * The item is its own ItemCommandListener, so every command added to it reaches commandAction
 * below.
 */
public final class RecordItem extends BaseItem implements ItemCommandListener {
    /**
     * Even indexes hold the title font and the following index the body font, so adding 2 switches
     * both lines to bold.
     */
    private static final Font[] fontTable = {
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM),
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM),
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL)
    };

    /**
     * Bitmask read only through hasFlag; the bits tested in this class are 4, 8, 16, 32, 64, 128,
     * 512, 4096 and 8192.
     */
    private int flags;
    private String body;
    private String title;
    private long createdTime;
    public long startTime;
    public long endTime;
    /**
     * Narrowed to int when commandAction uses it as a message, folder or account id.
     */
    public long recordId;
    /**
     * Not part of the stream record; commandAction passes it to MimeMessage and sends it with the
     * close event.
     */
    public int type;
    private FolderList model;
    private CommandHandler commands;
    private AppController controller;
    /**
     * Stays false until bind has set the layout fields and commands that paint and commandAction
     * rely on.
     */
    public boolean ready;
    private int padding = 2;
    /**
     * Recomputed on every paint from the minimum width, so it is zero before the first paint.
     */
    private int textWidth;

    /**
     * Graphics anchor shared by the status icon and both text lines, so iconX and textX are left
     * edges or right edges to match it.
     */
    private int anchor;
    private int iconX;
    private int textX;

    /**
     * Reads fields in exactly the order writeTo writes them, so a change to one must be made in
     * the other too.
     */
    public RecordItem(DataInputStream in) throws IOException {
        super(null, null);
        flags = 0;

        int flagsValue = in.readInt();
        // flags was just zeroed, so setFlag here amounts to plain assignment.
        setFlag(flagsValue);

        // Each string is stored as a length byte followed by a fixed 40-byte field.
        int bodyLength = in.readByte();
        // The length comes from a signed byte; writeTo only writes 0 to 40, which keeps the array
        // and the later skip non-negative.
        byte[] bodyBytes = new byte[bodyLength];
        in.read(bodyBytes);
        body = new String(bodyBytes, "UTF-8");
        // Skips the zero padding so the next length byte is read at its fixed offset; a body of 12
        // bytes skips 28.
        in.skip(40 - bodyLength);

        int titleLength = in.readByte();
        byte[] titleBytes = new byte[titleLength];
        in.read(titleBytes);
        title = new String(titleBytes, "UTF-8");
        in.skip(40 - titleLength);

        // The four longs begin at byte 86 of the record: 4 for flags plus two 41-byte string
        // fields.
        createdTime = in.readLong();
        startTime = in.readLong();
        endTime = in.readLong();
        recordId = in.readLong();
    }

    /**
     * Builds an unbound row; ready is false, so it must go through bind before it paints or
     * handles commands.
     */
    public RecordItem(int initialFlags, String title, String body, long createdTime, long startTime, long endTime, long recordId) {
        super(null, null);
        flags = 0;
        setFlag(initialFlags);
        this.title = title;
        this.body = body;
        this.createdTime = createdTime;
        this.startTime = startTime;
        this.endTime = endTime;
        this.recordId = recordId;
        ready = false;
    }

    /**
     * Must run before the row is shown, because it sets the model, the controller, the layout
     * fields and the command set that the other methods read.
     */
    public final void bind(AppController controller, FolderList folderList) {
        // Takes the screen manager and the folder's list view from the arguments, so
        // folderList.listView is expected to be set already.
        init(controller.screenManager, folderList.listView);
        model = folderList;
        this.controller = controller;

        // In the second branch iconX and textX are right edges. With a content width of 176 and
        // padding 2, the icon ends at 174 and the text at 123, which leaves the same 51 px as textX
        // in the Arabic branch.
        if (SettingsStore.isArabicStyle()) {
            iconX = 0;
            textX = 51;
            anchor = Graphics.TOP | Graphics.LEFT;
        } else {
            iconX = getMinContentWidth() - padding;
            textX = getMinContentWidth() - 48 - 3 - padding;
            anchor = Graphics.TOP | Graphics.RIGHT;
        }

        commands = this.controller.commands;

        // The display mode is copied from the list view only when that view is an ItemInfo;
        // otherwise the mode held by BaseItem stays.
        if (model.listView != null && model.listView instanceof ItemInfo) {
            setDisplayMode(model.listView.mode);
        }

        // Both mark commands are removed first because addCommands adds only one of them, so a
        // second bind cannot leave both on the item.
        removeCommand(commands.markCommand);
        removeCommand(commands.unmarkCommand);
        addCommands();
        setItemCommandListener(this);
        // Set last so a paint started by the repaint below sees a fully bound row.
        ready = true;
        repaint();
    }

    public final void paint(Graphics g, int width, int height) {
        if (ready) {
            super.paint(g, width, height);
            // The text width is taken from the current minimum width minus padding; with a width
            // of 176 the body may use 174 px and the title 156.
            textWidth = getMinimumWidth() - padding;

            int h = 0;
            int y = 0;
            int iconId = 14;

            // Flag 8192 is checked first, so a record with both 8192 and 8 gets icon 12, and icon
            // 14 is used when neither bit is set.
            if (hasFlag(8192)) {
                iconId = 12;
            } else if (hasFlag(8)) {
                iconId = 13;
            }

            Image iconImg = AppUtils.getImage(iconId, 0xffffffff);
            // Centres the icon vertically, since the shift binds after the subtraction: a content
            // height of 40 and an icon height of 16 give a top of 12.
            g.drawImage(iconImg, iconX, y + (getMinContentHeight() - iconImg.getHeight() >> 1), anchor);

            // From here on y holds the x coordinate and h the y coordinate of each overlay icon,
            // as the drawImage calls show.
            iconId = -1;
            if (hasFlag(512)) {
                iconId = 17;
                y = 4;
                h = 13;
            } else if (hasFlag(128)) {
                iconId = 18;
                y = 1;
                h = 19;
            }

            if (iconId != -1) {
                // Overlay positions are fixed left-based offsets and do not change with anchor;
                // 512 wins over 128 when both are set.
                g.drawImage(AppUtils.getImage(iconId, 0xffffffff), y, h, Graphics.TOP | Graphics.LEFT);
            }

            // Second overlay slot: 32 wins over 64, drawing icon 15 at 18,6 or icon 16 at 25,5.
            iconId = -1;
            if (hasFlag(32)) {
                iconId = 15;
                y = 18;
                h = 6;
            } else if (hasFlag(64)) {
                iconId = 16;
                y = 25;
                h = 5;
            }

            if (iconId != -1) {
                g.drawImage(AppUtils.getImage(iconId, 0xffffffff), y, h, Graphics.TOP | Graphics.LEFT);
            }

            // Icon 19 at 21,23 is independent of the other overlays and can be drawn alongside
            // them.
            if (hasFlag(4)) {
                g.drawImage(AppUtils.getImage(19, 0xffffffff), 21, 23, Graphics.TOP | Graphics.LEFT);
            }

            int fontIndex = 0;
            if (hasFlag(8) || hasFlag(4096)) {
                // Index 2 picks the bold pair from fontTable; flags 8 or 4096 make both lines
                // bold.
                fontIndex = 2;
            }

            // The post-increment makes the title use the medium font of the chosen pair and the
            // body the small one; the title gets 18 px less width than the body.
            AppUtils.drawString(g, fontTable[fontIndex++], title, textX, 3, textWidth - 18, true, anchor);
            // The body's top always uses the plain medium font's height plus 6, even when the
            // title is bold.
            AppUtils.drawString(g, fontTable[fontIndex], body, textX, 6 + fontTable[0].getHeight(), textWidth, true, anchor);
            super.paintIcon(g);
        }
    }

    /**
     * Adds nothing unless displayMode is 3 or 2, and removeCommands must see the same mode and
     * folder index to take these commands off again.
     */
    public final void addCommands() {
        int folderIndex = model.folderIndex;

        if (super.displayMode == 3) {
            // True only for SPECIAL_BASE+0, +1 and +2; SPECIAL_BASE+3 and every other index fall
            // through to the general record command set.
            if (folderIndex >= FolderList.SPECIAL_BASE && folderIndex != FolderList.SPECIAL_BASE + 3 && folderIndex < FolderList.SPECIAL_BASE + 1 + 3) {
                if (folderIndex == FolderList.SPECIAL_BASE + 0) {
                    addCommand(commands.fetchCommand);
                    addCommand(commands.showCommand);
                    addCommand(commands.deleteCommand);
                    addCommand(commands.closeCommand);
                } else if (folderIndex == FolderList.SPECIAL_BASE + 1) {
                    addCommand(commands.showCommand);
                    addCommand(commands.fetchCommand);
                    addCommand(commands.deleteCommand);
                    addCommand(commands.closeCommand);
                } else if (folderIndex == FolderList.SPECIAL_BASE + 2) {
                    addCommand(commands.openCommand);
                    addCommand(commands.deleteCommand);
                    addCommand(commands.startMarkingCommand);
                    addCommand(commands.closeCommand);
                    addCommand(commands.startMarkAllCommand);
                }
            } else {
                // Flag 8192 swaps open for edit and also drops reply below.
                if (hasFlag(8192)) {
                    addCommand(commands.editCommand);
                } else {
                    addCommand(commands.openCommand);
                }

                addCommand(commands.startMarkingCommand);
                addCommand(commands.deleteCommand);

                if (!hasFlag(8192)) {
                    addCommand(commands.replyCommand);
                }

                // Flag 16 wins over 8, so a record with neither bit gets no read-state command.
                if (hasFlag(16)) {
                    addCommand(commands.markUnreadCommand);
                } else if (hasFlag(8)) {
                    addCommand(commands.markReadCommand);
                }

                // SPECIAL_BASE+3 is the only index in this branch that gets restore instead of
                // move.
                if (folderIndex == FolderList.SPECIAL_BASE + 3) {
                    addCommand(commands.restoreCommand);
                } else {
                    addCommand(commands.moveCommand);
                }

                addCommand(commands.closeCommand);
                addCommand(commands.startMarkAllCommand);
            }
        } else if (super.displayMode == 2) {
            if (folderIndex >= FolderList.SPECIAL_BASE && folderIndex != FolderList.SPECIAL_BASE + 3 && folderIndex < FolderList.SPECIAL_BASE + 1 + 3) {
                if (folderIndex == FolderList.SPECIAL_BASE + 2) {
                    // iconVisible chooses between mark and unmark, the same choice the mark and
                    // unmark handlers later swap by hand.
                    if (!super.iconVisible) {
                        addCommand(commands.markCommand);
                    } else {
                        addCommand(commands.unmarkCommand);
                    }

                    addCommand(commands.deleteMarkedCommand);
                    addCommand(commands.markAllCommand);
                    addCommand(commands.unmarkAllCommand);
                }
            } else {
                if (!super.iconVisible) {
                    addCommand(commands.markCommand);
                } else {
                    addCommand(commands.unmarkCommand);
                }

                addCommand(commands.sendMarkedCommand);
                addCommand(commands.deleteMarkedCommand);
                addCommand(commands.copyMarkedCommand);
                addCommand(commands.moveMarkedCommand);
                addCommand(commands.removeMarkedCommand);
                addCommand(commands.markAllCommand);
                addCommand(commands.unmarkAllCommand);
            }
        }
    }

    /**
     * Removes commands in the reverse order of addCommands, using the same tests on displayMode
     * and model.folderIndex, so both must be unchanged since the commands were added.
     */
    public final void removeCommands() {
        int folderIndex = model.folderIndex;

        if (super.displayMode == 3) {
            if (folderIndex >= FolderList.SPECIAL_BASE && folderIndex != FolderList.SPECIAL_BASE + 3 && folderIndex < FolderList.SPECIAL_BASE + 1 + 3) {
                if (folderIndex == FolderList.SPECIAL_BASE + 0) {
                    removeCommand(commands.closeCommand);
                    removeCommand(commands.deleteCommand);
                    removeCommand(commands.showCommand);
                    removeCommand(commands.fetchCommand);
                } else if (folderIndex == FolderList.SPECIAL_BASE + 1) {
                    removeCommand(commands.closeCommand);
                    removeCommand(commands.deleteCommand);
                    removeCommand(commands.fetchCommand);
                    removeCommand(commands.showCommand);
                } else if (folderIndex == FolderList.SPECIAL_BASE + 2) {
                    removeCommand(commands.startMarkAllCommand);
                    removeCommand(commands.closeCommand);
                    removeCommand(commands.startMarkingCommand);
                    removeCommand(commands.deleteCommand);
                    removeCommand(commands.openCommand);
                }
            } else {
                // Removes both alternatives of each flag-dependent pair (edit or open, read or
                // unread, move or restore), so it works whatever the flags were when the commands
                // were added.
                removeCommand(commands.startMarkAllCommand);
                removeCommand(commands.closeCommand);
                removeCommand(commands.markReadCommand);
                removeCommand(commands.markUnreadCommand);
                removeCommand(commands.replyCommand);
                removeCommand(commands.moveCommand);
                removeCommand(commands.restoreCommand);
                removeCommand(commands.startMarkingCommand);
                removeCommand(commands.deleteCommand);
                removeCommand(commands.editCommand);
                removeCommand(commands.openCommand);
            }
        } else {
            if (folderIndex >= FolderList.SPECIAL_BASE && folderIndex != FolderList.SPECIAL_BASE + 3 && folderIndex < FolderList.SPECIAL_BASE + 1 + 3) {
                if (folderIndex == FolderList.SPECIAL_BASE + 2) {
                    removeCommand(commands.unmarkAllCommand);
                    removeCommand(commands.markAllCommand);
                    removeCommand(commands.deleteMarkedCommand);
                    removeCommand(commands.unmarkCommand);
                    removeCommand(commands.markCommand);
                }
            } else {
                removeCommand(commands.unmarkAllCommand);
                removeCommand(commands.markAllCommand);
                removeCommand(commands.removeMarkedCommand);
                removeCommand(commands.moveMarkedCommand);
                removeCommand(commands.copyMarkedCommand);
                removeCommand(commands.deleteMarkedCommand);
                removeCommand(commands.sendMarkedCommand);
                removeCommand(commands.unmarkCommand);
                removeCommand(commands.markCommand);
            }
        }
    }

    /**
     * Acts only on commands fired for this item; nearly every branch copies the list view's focus
     * index into the model before handing work to the controller.
     */
    public final void commandAction(Command command, Item item) {
        if (item == this) {
            if (command == commands.openCommand) {
                try {
                    if (hasFlag(8)) {
                        // The space check runs only for records with flag 8 and before the focus
                        // copy and the enqueue, so a ProtocolException skips both.
                        AppUtils.checkSpace(controller.store, controller.currentState, false, false, false, true);
                    }

                    model.focusIndex = model.listView.focusIndex;
                    controller.enqueue(1515, null);
                } catch (ProtocolException e) {
                    // On failure the message is shown for 3000 ms, the row is shown again and
                    // pending commands are cleared; the other failure paths below follow the same
                    // steps.
                    Alert alert = AppUtils.createTimedInfoAlert(e.message, 3000);
                    controller.screenManager.enqueueAlert(alert);
                    controller.screenManager.showItem(this);
                    controller.commands.clearPending();
                }
            } else if (command == commands.fetchCommand) {
                // Unlike open, fetch records the focus before the space check, so the model keeps
                // it even when the check fails.
                model.focusIndex = model.listView.focusIndex;

                try {
                    AppUtils.checkSpace(controller.store, controller.currentState, true, false, false, false);
                    controller.markStackBase();
                    // markStackBase is called before the event is queued; the show, send and edit
                    // paths below do the same.
                    controller.enqueue(26, new Object[]{new Integer(1)});
                } catch (ProtocolException e) {
                    Alert alert = AppUtils.createTimedInfoAlert(e.message, 3000);
                    controller.screenManager.enqueueAlert(alert);
                    controller.screenManager.showItem(this);
                    controller.commands.clearPending();
                }
            } else {
                int event;
                if (command == commands.showCommand) {
                    model.focusIndex = model.listView.focusIndex;
                    controller.markStackBase();
                    // The document is created for every folder, but events are queued only for
                    // SPECIAL_BASE+0 and +1.
                    controller.document = new MimeMessage(type, (int)recordId);
                    if (model.folderIndex == FolderList.SPECIAL_BASE + 0) {
                        try {
                            // Load errors are only printed, so hasRecipients is still asked on a
                            // document that may not have loaded.
                            controller.document.loadIndex();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Event 1540 carries the value 10 and this row, while 1539 carries no
                        // arguments.
                        if (controller.document.hasRecipients()) {
                            event = 1540;
                            controller.enqueue(event, new Object[]{new Integer(10), this});
                        } else {
                            event = 1539;
                            controller.enqueue(event, null);
                        }
                    } else if (model.folderIndex == FolderList.SPECIAL_BASE + 1) {
                        // Event 12 is used only when the store knows the record id; otherwise 1541
                        // is queued with no arguments.
                        if (controller.store.hasFolderId((int)recordId)) {
                            event = 12;
                            controller.enqueue(event, new Object[]{new Integer(10), this});
                        } else {
                            event = 1541;
                            controller.enqueue(event, null);
                        }
                    }
                } else if (command == commands.sendMarkedCommand) {
                    // Same id check as show; the model also becomes the controller's current
                    // folder before event 12 is queued with 15 and this row.
                    if (controller.store.hasFolderId((int)recordId)) {
                        model.focusIndex = model.listView.focusIndex;
                        controller.folder = model;
                        controller.markStackBase();
                        event = 12;
                        controller.enqueue(event, new Object[]{new Integer(15), this});
                    } else {
                        // Message 45 is shown when the store does not hold the record's id.
                        Alert alert = AppUtils.createTimedInfoAlert(Messages.getMessage(45), 3000);

                        controller.screenManager.enqueueAlert(alert);
                        controller.screenManager.showItem(this);
                        controller.commands.clearPending();
                    }
                } else if (command == commands.editCommand) {
                    if (controller.store.hasFolderId((int)recordId)) {
                        try {
                            model.focusIndex = model.listView.focusIndex;
                            controller.folder = model;
                            // A failed account load takes the catch path and shows the same
                            // message 47 as an unknown id.
                            controller.currentItem = MailAccount.loadAccount((int)recordId);
                            controller.markStackBase();
                            event = 12;
                            controller.enqueue(event, new Object[]{new Integer(14), this});
                        } catch (Exception e) {
                            e.printStackTrace();
                            Alert alert = AppUtils.createTimedInfoAlert(Messages.getMessage(47), 3000);
                            controller.screenManager.enqueueAlert(alert);
                            controller.screenManager.showItem(this);
                            controller.commands.clearPending();
                        }
                    } else {
                        Alert alert = AppUtils.createTimedInfoAlert(Messages.getMessage(47), 3000);

                        controller.screenManager.enqueueAlert(alert);
                        controller.screenManager.showItem(this);
                        controller.commands.clearPending();
                    }
                } else if (command == commands.markCommand) {
                    // Selecting the row and swapping mark for unmark keeps the menu in step with
                    // the row's mark state.
                    model.setItemSelected(this, true);
                    removeCommand(commands.markCommand);
                    addCommand(commands.unmarkCommand);
                } else if (command == commands.unmarkCommand) {
                    model.setItemSelected(this, false);
                    removeCommand(commands.unmarkCommand);
                    addCommand(commands.markCommand);
                    // Once the last marked row is unmarked, row state 3 is cleared on the model.
                    if (model.selectedCount <= 0) {
                        model.clearRowState(3);
                    }
                } else if (command == commands.markAllCommand) {
                    // markAll sets row state 2, while the two start commands below clear it.
                    model.selectAll(true);
                    model.setRowState(2, true);
                } else if (command == commands.unmarkAllCommand) {
                    model.selectAll(false);
                    model.clearRowState(3);
                } else if (command == commands.startMarkingCommand) {
                    model.setItemSelected(this, true);
                    model.clearRowState(2);
                } else if (command == commands.startMarkAllCommand) {
                    model.selectAll(true);
                    model.clearRowState(2);
                } else if (command == commands.deleteCommand) {
                    model.focusIndex = model.listView.focusIndex;
                    event = 1506;
                    controller.enqueue(event, null);
                } else if (command == commands.replyCommand) {
                    model.focusIndex = model.listView.focusIndex;
                    event = 1531;
                    controller.enqueue(event, null);
                } else if (command == commands.deleteMarkedCommand) {
                    model.focusIndex = model.listView.focusIndex;
                    event = 1513;
                    controller.enqueue(event, null);
                } else if (command == commands.markReadCommand) {
                    model.focusIndex = model.listView.focusIndex;
                    // The value 4104 is 8 | 4096, the two flags that make paint use the bold
                    // fonts, and 16 is the flag that makes addCommands offer mark unread.
                    model.applyItemFlags(this, 16, 4104);
                    removeCommand(commands.markReadCommand);
                    addCommand(commands.markUnreadCommand);
                    try {
                        // The row reloads from its own index inherited from BaseItem; errors are
                        // only printed, so the flag and command change stay even when the reload
                        // fails.
                        model.loadRange(index, -1);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (command == commands.markUnreadCommand) {
                    model.focusIndex = model.listView.focusIndex;
                    // Mirrors mark read with the arguments 8 and 16, then swaps the command back.
                    model.applyItemFlags(this, 8, 16);
                    removeCommand(commands.markUnreadCommand);
                    addCommand(commands.markReadCommand);
                    try {
                        model.loadRange(index, -1);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (command == commands.moveMarkedCommand) {
                    model.focusIndex = model.listView.focusIndex;
                    event = 1508;
                    // The prompt text is message 232 filled in with the current selected count,
                    // e.g. 3 marked rows give the argument 3.
                    controller.enqueue(event, new Object[]{Messages.getMessage(232, new String[]{String.valueOf(model.selectedCount)})});
                } else if (command == commands.removeMarkedCommand) {
                    model.focusIndex = model.listView.focusIndex;
                    event = 1510;
                    controller.enqueue(event, new Object[]{Messages.getMessage(233, new String[]{String.valueOf(model.selectedCount)})});
                } else if (command == commands.copyMarkedCommand) {
                    model.focusIndex = model.listView.focusIndex;
                    event = 1511;
                    controller.enqueue(event, null);
                } else if (command == commands.moveCommand) {
                    model.focusIndex = model.listView.focusIndex;
                    // Move and restore call dispatch with 29 and 28 instead of enqueue, and pass
                    // no arguments.
                    controller.dispatch(29, null);
                } else if (command == commands.restoreCommand) {
                    model.focusIndex = model.listView.focusIndex;
                    controller.dispatch(28, null);
                } else if (command == commands.closeCommand) {
                    model.focusIndex = model.listView.focusIndex;
                    event = 1504;
                    // The close event carries the row's type.
                    controller.enqueue(event, new Object[]{new Integer(type)});
                }
            }
        }
    }

    /**
     * ORs bits in and never clears any; clearFlag does that.
     */
    public final void setFlag(int flag) {
        flags |= flag;
    }

    public final void clearFlag(int flag) {
        flags &= ~flag;
    }

    /**
     * Needs every bit of the mask: with flags 24 (8 | 16), hasFlag(24) is true but hasFlag(12) is
     * false.
     */
    public final boolean hasFlag(int flag) {
        return (flags & flag) == flag;
    }

    /**
     * Writes the same 118-byte layout the stream constructor reads: flags, body field, title
     * field, then the four longs.
     */
    public final void writeTo(DataOutputStream out) throws IOException {
        out.writeInt(flags);
        // Strings longer than 40 bytes are truncated to fit the fixed field.
        byte[] bodyBytes = body.getBytes("UTF-8");
        if (bodyBytes.length <= 40) {
            // Zero padding fills the field to 40 bytes, so a 12-byte body is followed by 28 zero
            // bytes.
            byte[] padding = new byte[40 - bodyBytes.length];
            out.writeByte(bodyBytes.length);
            out.write(bodyBytes);
            out.write(padding);
        } else {
            // The kept length is at most 40 and never splits a UTF-8 sequence, so the stored bytes
            // still decode.
            int cut = utf8Cut(bodyBytes);
            out.writeByte(cut);
            out.write(bodyBytes, 0, cut);
            // Pads by 40 minus the kept length, so the field stays 40 bytes even when bytes were
            // dropped to avoid splitting a character.
            out.write(new byte[40 - cut]);
        }

        byte[] titleBytes = title.getBytes("UTF-8");
        if (titleBytes.length <= 40) {
            byte[] padding = new byte[40 - titleBytes.length];
            out.writeByte(titleBytes.length);
            out.write(titleBytes);
            out.write(padding);
        } else {
            int cut = utf8Cut(titleBytes);
            out.writeByte(cut);
            out.write(titleBytes, 0, cut);
            out.write(new byte[40 - cut]);
        }

        out.writeLong(createdTime);
        out.writeLong(startTime);
        out.writeLong(endTime);
        out.writeLong(recordId);
    }

    /**
     * Only called with arrays longer than 40, so index 40 always exists; it returns the number of
     * leading bytes that end on a whole character.
     */
    private static int utf8Cut(byte[] bytes) {
        int n = 40;
        // Steps back over UTF-8 continuation bytes (top bits 10) to the start of the character
        // that covers index 40: if bytes 38 to 40 form one three-byte character, it stops at 38
        // and 38 bytes are kept.
        while (n > 0 && (bytes[n] & 0xC0) == 0x80) {
            n--;
        }
        return n;
    }
}
