/*
 * Represents one mail list entry as a custom LCDUI item. It loads from and saves to a fixed-size
 * binary record, and draws an icon, status overlays, a title and a summary. An item is built
 * first, from a stream or from separate values. Then bind attaches it to the dispatcher and folder
 * model, fixes the layout, takes the display mode and installs commands, and paint draws nothing
 * until bind has run. Which commands are offered depends on the display mode, the folder index
 * relative to FolderList.specialBase, and the flag bits. commandAction either changes selection,
 * swaps toggle commands, or queues an operation code with parameters on the owner.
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

import com.nokia.mid.appl.emcl4.Alerts;
import com.nokia.mid.appl.emcl4.CommandDispatcher;
import com.nokia.mid.appl.emcl4.CommandDispatcher2;
import com.nokia.mid.appl.emcl4.Messages;
import com.nokia.mid.appl.emcl4.data.FolderList;
import com.nokia.mid.appl.emcl4.data.ItemTransfer;
import com.nokia.mid.appl.emcl4.data.MailSettings;
import com.nokia.mid.appl.emcl4.protocol.ProtocolException;

public final class MessageItem extends BaseItem implements ItemCommandListener
{

    /**
     * Used by paint in pairs: entry 0 or 2 draws the title and the entry after it draws the
     * summary, so the summary always uses a small plain font.
     */
    private static final Font[] fonts =
    {
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM),
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM),
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL)
    };
    
    /**
     * Slot index of this item in its list, assigned outside this class; it is passed to
     * ItemTransfer and is the parameter of the stop operation.
     */
    public int position;
    
    /**
     * Stored as 64 bits, but narrowed to int when handed to ItemTransfer and hasAccountId, so only
     * the low 32 bits count there.
     */
    public long messageId;
    
    private String summary;
    
    private String title;
    
    private long createdTime;
    
    public long folderId;
    
    public long sizeBytes;
    /**
     * Bit set tested by hasFlag; it chooses the icons, the title font and some of the commands,
     * and it is written whole at the start of each record.
     */
    private int flags = 0;
    
    /**
     * False until bind runs; paint draws nothing while it is false, because the layout fields and
     * the list model are set only in bind.
     */
    public boolean initialized;
    
    private FolderList listModel;
    
    private CommandDispatcher2 commandBank;
    
    private CommandDispatcher owner;
    
    /**
     * Anchor for the main icon and both text lines; with RIGHT, iconX and textX are the right
     * edges of what is drawn.
     */
    private int anchor;
    
    /**
     * 0 when left-anchored; when right-anchored it is the minimum content width, so the icon sits
     * flush with the right edge.
     */
    private int iconX;
    
    /**
     * 27 px when left-anchored, which clears the icon strip; otherwise 27 px in from the right
     * edge (width - 25 - 2).
     */
    private int textX;

    /**
     * Reads the record layout that write produces: an int of flags, a length byte and a 40-byte
     * summary slot, a length byte and a 40-byte title slot, then four longs. That makes 118 bytes
     * in all. The item cannot be drawn until bind is called.
     */
    public MessageItem(DataInputStream stream) throws IOException
    {
        // No label or owner is known yet; bind supplies the display and the list later through
        // init.
        super(null, null);
        // Flags start at zero, so OR-ing in the stored value simply copies it.
        addFlags(stream.readInt());
        
        // read summary in UTF-8 encoding, stored in a 40 byte slot
        byte[] temp = new byte[stream.readByte()];
        stream.read(temp);
        summary = new String(temp, "UTF-8");
        // The slot is always 40 bytes wide, so the unused tail is skipped to reach the next field;
        // for example, a 12-byte summary leaves 28 bytes to skip.
        stream.skip(40 - temp.length);
        
        // read title in UTF-8 encoding, stored in a 40 byte slot
        temp = new byte[stream.readByte()];
        stream.read(temp);
        title = new String(temp, "UTF-8");
        stream.skip(40 - temp.length);
        
        // additional metadata
        createdTime = stream.readLong();
        folderId = stream.readLong();
        sizeBytes = stream.readLong();
        messageId = stream.readLong();
    }
    
    /**
     * Builds an item from separate values; as with the stream form, bind must follow before the
     * item can be shown.
     */
    public MessageItem(int flags, String title, String summary,
    long createdTime, long folderId, long sizeBytes, long messageId)
    {
        super(null, null);
        addFlags(flags);
        this.title = title;
        this.summary = summary;
        this.createdTime = createdTime;
        this.folderId = folderId;
        this.sizeBytes = sizeBytes;
        this.messageId = messageId;
        this.initialized = false;
    }
    
    /**
     * Must run before paint or any command handling, because listModel, owner and commandBank stay
     * null until it does.
     */
    public final void bind(CommandDispatcher owner, FolderList model)
    {
        // Hands the owner's display and the model's item list to the base class.
        super.init(owner.display, model.itemList);
        this.listModel = model;
        this.owner = owner;
        if (MailSettings.isArabicStyle())
        {
            anchor = Graphics.TOP|Graphics.LEFT;
            iconX = 0;
            textX = 27;
        }
        else
        {
            anchor = Graphics.TOP|Graphics.RIGHT;
            iconX = super.getMinContentWidth();
            // For example, with a 176 px content width, the text is right-anchored at 149, which
            // leaves a 27 px strip for the icon.
            textX = super.getMinContentWidth()-25-2;
        }
        commandBank = owner.commands;
        
        // inherit the view mode of the tabbed form
        if (listModel.itemList!=null && listModel.itemList instanceof ItemForm)
        {
            super.setDisplayMode(listModel.itemList.displayMode);
        }
        
        // Both toggle commands are dropped first, so that addCommands adds back only the one that
        // matches the current iconVisible state.
        super.removeCommand(commandBank.cmdImport);
        super.removeCommand(commandBank.cmdZoom);
        
        addCommands();
        super.setItemCommandListener(this);
        
        // trigger the component to paint itself
        initialized = true;
        super.repaint();
    }
    
    /**
     * The base class paints first, then the icons and text are drawn on top of it.
     */
    public final void paint(Graphics g, int width, int height)
    {
        if (initialized)
        {
            super.paint(g, width, height);
            
            // main icon, chosen by the item flags
            int iconIndex = 13;
            if (hasFlag(8192))
                iconIndex = 11;
            else if (hasFlag(8))
                iconIndex = 12;
            final Image tempIcon = Alerts.getIcon(iconIndex);
            // Centres the icon vertically: a content height of 30 and an icon height of 16 give
            // (30-16)>>1 = 7.
            g.drawImage(tempIcon, iconX, (super.getMinContentHeight()-tempIcon.getHeight())>>1, anchor);
            
            // first status overlay icon
            iconIndex = -1;
            int x = 0;
            int y = 0;
            if (hasFlag(512))
            {
                iconIndex = 16;
                x = 3;
                y = 7;
            }
            else if (hasFlag(128))
            {
                iconIndex = 17;
                x = 2;
                y = 15;
            }
            if (iconIndex != -1)
                g.drawImage(Alerts.getIcon(iconIndex), x, y, Graphics.LEFT|Graphics.TOP);
            
            // second status overlay icon
            iconIndex = -1;
            x = 0;
            y = 0;
            if (hasFlag(32))
            {
                iconIndex = 14;
                x = 12;
                y = 2;
            }
            else if (hasFlag(64))
            {
                iconIndex = 15;
                x = 11;
                y = 2;
            }
            if (iconIndex != -1)
                g.drawImage(Alerts.getIcon(iconIndex), x, y, Graphics.LEFT|Graphics.TOP);
            
            // Icon 18 for flag 4 is drawn independently of the other overlays.
            if (hasFlag(4))
                g.drawImage(Alerts.getIcon(18), 11, 13, Graphics.LEFT|Graphics.TOP);
            
            // flagged items use the bold font for the title
            int fontPosition = 0;
            if (hasFlag(8) || hasFlag(4096))
                fontPosition = 2;
            // The post-increment makes the summary use the font just after the title's: 1 after 0,
            // or 3 after 2. The title gets 12 px less width than the summary.
            Alerts.drawText(g, fonts[fontPosition++], title, textX, 2, super.getMinContentWidth()-12, true, anchor);
            // The summary sits 4 px plus the medium plain font height down, whichever font the
            // title used.
            Alerts.drawText(g, fonts[fontPosition], summary, textX, 4+fonts[0].getHeight(), super.getMinContentWidth(), true, anchor);
            // The base class icon is drawn last, over everything else.
            super.paintIcon(g);
        }
    }
    
    /**
     * Only folders specialBase, specialBase+1 and specialBase+2 are special; every other index,
     * including specialBase+3, gets the ordinary set. Display modes other than 2 and 3 get no
     * commands here. In mode 2, folders specialBase and specialBase+1 get none either.
     */
    public final void addCommands()
    {
        final int folder = listModel.folderIndex;
        // folders specialBase to specialBase+2 have their own command sets
        if (super.displayMode==2)
        {
            if (folder<FolderList.specialBase ||
            folder==FolderList.specialBase+3 ||
            folder>=FolderList.specialBase+1+3)
            {
                // Only one of the toggle pair is added: cmdImport when iconVisible is false,
                // cmdZoom when it is true. commandAction swaps them later.
                if (!super.iconVisible)
                    super.addCommand(commandBank.cmdImport);
                else
                    super.addCommand(commandBank.cmdZoom);
                super.addCommand(commandBank.cmdTransfer);
                super.addCommand(commandBank.cmdUpdate);
                super.addCommand(commandBank.cmdVerify);
                super.addCommand(commandBank.cmdWrite);
                super.addCommand(commandBank.cmdExport);
                super.addCommand(commandBank.cmdAbout);
                super.addCommand(commandBank.cmdBrowse);
            }
            else if (folder==FolderList.specialBase+2)
            {
                if (!super.iconVisible)
                    super.addCommand(commandBank.cmdImport);
                else
                    super.addCommand(commandBank.cmdZoom);
                super.addCommand(commandBank.cmdUpdate);
                super.addCommand(commandBank.cmdAbout);
                super.addCommand(commandBank.cmdBrowse);
            }
        }
        else if (super.displayMode==3)
        {
            if (folder<FolderList.specialBase ||
            folder==FolderList.specialBase+3 ||
            folder>=FolderList.specialBase+1+3)
            {
                // Flag 8192 offers cmdSettings in place of cmdStart.
                if (hasFlag(8192))
                    super.addCommand(commandBank.cmdSettings);
                else
                    super.addCommand(commandBank.cmdStart);
                super.addCommand(commandBank.cmdCreate);
                super.addCommand(commandBank.cmdDelete);
                super.addCommand(commandBank.cmdEdit);
                // Flag 16 offers cmdUndo, otherwise flag 8 offers cmdSearch, and neither appears
                // when both flags are clear; commandAction swaps the two.
                if (hasFlag(16))
                    super.addCommand(commandBank.cmdUndo);
                else if (hasFlag(8))
                    super.addCommand(commandBank.cmdSearch);
                // Folder specialBase+3 gets cmdRename where the other ordinary folders get
                // cmdOpen.
                if (folder==FolderList.specialBase+3)
                    super.addCommand(commandBank.cmdRename);
                else
                    super.addCommand(commandBank.cmdOpen);
                super.addCommand(commandBank.cmdStop);
                super.addCommand(commandBank.cmdDetach);
            }
            else if (folder==FolderList.specialBase)
            {
                super.addCommand(commandBank.cmdConfirm);
                super.addCommand(commandBank.cmdFilter);
                super.addCommand(commandBank.cmdDelete);
                super.addCommand(commandBank.cmdStop);
            }
            else if (folder==FolderList.specialBase+1)
            {
                super.addCommand(commandBank.cmdFilter);
                super.addCommand(commandBank.cmdConfirm);
                super.addCommand(commandBank.cmdDelete);
                super.addCommand(commandBank.cmdStop);
            }
            else if (folder==FolderList.specialBase+2)
            {
                super.addCommand(commandBank.cmdStart);
                super.addCommand(commandBank.cmdDelete);
                super.addCommand(commandBank.cmdCreate);
                super.addCommand(commandBank.cmdStop);
                super.addCommand(commandBank.cmdDetach);
            }
        }
    }
    
    /**
     * Must be called while displayMode and folderIndex still hold the values that addCommands
     * used, or the wrong set is removed. In mode 3 both members of each variant pair are removed,
     * since which one was added is not recorded. Every mode other than 3 is treated like mode 2.
     */
    public final void removeCommands()
    {
        final int folder = listModel.folderIndex;
        if (super.displayMode!=3)
        {
            if (folder<FolderList.specialBase ||
            folder==FolderList.specialBase+3 ||
            folder>=FolderList.specialBase+1+3)
            {
                super.removeCommand(commandBank.cmdBrowse);
                super.removeCommand(commandBank.cmdAbout);
                super.removeCommand(commandBank.cmdExport);
                super.removeCommand(commandBank.cmdWrite);
                super.removeCommand(commandBank.cmdVerify);
                super.removeCommand(commandBank.cmdUpdate);
                super.removeCommand(commandBank.cmdTransfer);
            }
            else if (folder==FolderList.specialBase+2)
            {
                super.removeCommand(commandBank.cmdBrowse);
                super.removeCommand(commandBank.cmdAbout);
                super.removeCommand(commandBank.cmdUpdate);
            }
            else
                return;
            // Both toggles are removed, since either one may be present.
            super.removeCommand(commandBank.cmdZoom);
            super.removeCommand(commandBank.cmdImport);
        }
        else
        {
            if (folder<FolderList.specialBase ||
            folder==FolderList.specialBase+3 ||
            folder>=FolderList.specialBase+1+3)
            {
                super.removeCommand(commandBank.cmdDetach);
                super.removeCommand(commandBank.cmdStop);
                super.removeCommand(commandBank.cmdSearch);
                super.removeCommand(commandBank.cmdUndo);
                super.removeCommand(commandBank.cmdEdit);
                super.removeCommand(commandBank.cmdOpen);
                super.removeCommand(commandBank.cmdRename);
                super.removeCommand(commandBank.cmdCreate);
                super.removeCommand(commandBank.cmdDelete);
                super.removeCommand(commandBank.cmdSettings);
                super.removeCommand(commandBank.cmdStart);
            }
            else if (folder==FolderList.specialBase)
            {
                super.removeCommand(commandBank.cmdStop);
                super.removeCommand(commandBank.cmdDelete);
                super.removeCommand(commandBank.cmdFilter);
                super.removeCommand(commandBank.cmdConfirm);
            }
            else if (folder==FolderList.specialBase+1)
            {
                super.removeCommand(commandBank.cmdStop);
                super.removeCommand(commandBank.cmdDelete);
                super.removeCommand(commandBank.cmdConfirm);
                super.removeCommand(commandBank.cmdFilter);
            }
            else if (folder==FolderList.specialBase+2)
            {
                super.removeCommand(commandBank.cmdDetach);
                super.removeCommand(commandBank.cmdStop);
                super.removeCommand(commandBank.cmdCreate);
                super.removeCommand(commandBank.cmdDelete);
                super.removeCommand(commandBank.cmdStart);
            }
        }
    }

    /**
     * Acts only on commands aimed at this item; unknown commands are ignored. Most branches first
     * record the focused index as the model's selected position. A branch then either changes
     * selection or commands locally and returns, or sets an operation code and optional parameters
     * for the final enqueue.
     */
    public final void commandAction(final Command command, final Item item)
    {
        if (item == this)
        {
            int operation = 0;
            Object[] parameters = null;
            if (command==commandBank.cmdStart)
            {
                listModel.selectedPosition = listModel.itemList.focusIndex;
                operation = 1515;
            }
            else 
            if (command==commandBank.cmdConfirm)
            {
                listModel.selectedPosition = listModel.itemList.focusIndex;
                try
                {
                    // If setStoreState throws, neither markStateDepth nor enqueue runs, and
                    // control goes to the catch block.
                    Alerts.setStoreState(owner.store, true, false);
                    owner.markStateDepth();
                    owner.enqueue(26, new Object[]{new Integer(1)});
                    return;
                }
                catch (ProtocolException e)
                {
                    // report the error to the user
                    Alert alert = Alerts.createAlert(e.msg, 3000);
                    // After the alert, the item is shown again and the command bank is reset.
                    owner.display.showAlert(alert);
                    owner.display.showItem(this);
                    owner.commands.reset();
                    return;
                }
            }
            else 
            if (command==commandBank.cmdFilter)
            {
                listModel.selectedPosition = listModel.itemList.focusIndex;
                owner.markStateDepth();
                // The transfer is stored on the owner before the folder check, so it is set even
                // when neither folder branch matches and nothing is queued.
                owner.transfer = new ItemTransfer(this.position, (int)messageId);
                if (listModel.folderIndex==FolderList.specialBase+0)
                {
                    try
                    {
                        // Runs synchronously and any exception is only printed; isSuccessful then
                        // chooses 1540 or 1539.
                        owner.transfer.execute();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    if (owner.transfer.isSuccessful())
                        operation = 1540;
                    else
                        operation = 1539;
                }
                else
                if (listModel.folderIndex==FolderList.specialBase+1)
                {
                    // The low 32 bits of messageId are looked up as an account id, choosing 10 or
                    // 1541.
                    if (owner.store.hasAccountId((int)messageId))
                        operation = 10;
                    else
                        operation = 1541;
                }
                else
                    return;
                
            }
            else 
            if (command==commandBank.cmdTransfer)
            {
                listModel.selectedPosition = listModel.itemList.focusIndex;
                // The folder model itself is the single parameter.
                parameters = new Object[]{listModel};
                operation = 14;
            }
            else
            if (command==commandBank.cmdSettings)
            {
                listModel.selectedPosition = listModel.itemList.focusIndex;
                parameters = new Object[]{listModel};
                operation = 13;
            }
            else
            if (command==commandBank.cmdImport)
            {
                // Import selects this item and swaps in cmdZoom; the zoom branch reverses both.
                listModel.setItemSelected(this, true);
                super.removeCommand(commandBank.cmdImport);
                super.addCommand(commandBank.cmdZoom);
                return;
            }
            else
            if (command==commandBank.cmdZoom)
            {
                listModel.setItemSelected(this, false);
                super.removeCommand(commandBank.cmdZoom);
                super.addCommand(commandBank.cmdImport);
                // When deselecting leaves no item selected, focus mode 3 is set.
                if (listModel.selectedCount<=0)
                    listModel.setFocusMode(3);
                return;
            }
            else
            if (command==commandBank.cmdAbout)
            {
                // cmdAbout selects every item; cmdBrowse below deselects every item and sets focus
                // mode 3.
                listModel.selectAll(true);
                return;
            }
            else
            if (command==commandBank.cmdBrowse)
            {
                listModel.selectAll(false);
                listModel.setFocusMode(3);
                return;
            }
            else
            if (command==commandBank.cmdCreate)
            {
                // Create and detach both enter focus mode 2: create selects only this item, detach
                // selects all items.
                listModel.setItemSelected(this, true);
                listModel.setFocusMode(2);
                return;
            }
            else
            if (command==commandBank.cmdDetach)
            {
                listModel.selectAll(true);
                listModel.setFocusMode(2);
                return;
            }
            else
            if (command==commandBank.cmdDelete)
            {
                listModel.selectedPosition = listModel.itemList.focusIndex;
                operation = 1506;
            }
            else
            if (command==commandBank.cmdEdit)
            {
                listModel.selectedPosition = listModel.itemList.focusIndex;
                operation = 1531;
            }
            else
            if (command==commandBank.cmdUpdate)
            {
                listModel.selectedPosition = listModel.itemList.focusIndex;
                operation = 1513;
            }
            else
            if (command==commandBank.cmdSearch)
            {
                listModel.selectedPosition = listModel.itemList.focusIndex;
                // The flag change goes through the model; the command is then swapped for cmdUndo
                // and the range is reloaded with the item's context and -1.
                listModel.applyFlags(this, 16, 4104);
                super.removeCommand(commandBank.cmdSearch);
                super.addCommand(commandBank.cmdUndo);
                listModel.loadRange(super.context, -1);
                return;
            }
            else
            if (command==commandBank.cmdUndo)
            {
                listModel.selectedPosition = listModel.itemList.focusIndex;
                listModel.applyFlags(this, 8, 16);
                super.removeCommand(commandBank.cmdUndo);
                super.addCommand(commandBank.cmdSearch);
                listModel.loadRange(super.context, -1);
                return;
            }
            else
            if (command==commandBank.cmdWrite)
            {
                listModel.selectedPosition = listModel.itemList.focusIndex;
                operation = 1508;
                // The parameter is message 222 filled with the current selected count, for example
                // "3" when three items are selected.
                parameters = new Object[]{Messages.getString(222, new String[]{String.valueOf(listModel.selectedCount)})};
            }
            else
            if (command==commandBank.cmdExport)
            {
                listModel.selectedPosition = listModel.itemList.focusIndex;
                operation = 1510;
                parameters = new Object[]{Messages.getString(223, new String[]{String.valueOf(listModel.selectedCount)})};
            }
            else
            if (command==commandBank.cmdVerify)
            {
                listModel.selectedPosition = listModel.itemList.focusIndex;
                operation = 1511;
            }
            else
            if (command==commandBank.cmdOpen)
            {
                listModel.selectedPosition = listModel.itemList.focusIndex;
                // Open and rename go straight to dispatch, so no operation is queued.
                owner.dispatch(29, null);
                return;
            }
            else
            if (command==commandBank.cmdRename)
            {
                listModel.selectedPosition = listModel.itemList.focusIndex;
                owner.dispatch(28, null);
                return;
            }
            else
            if (command==commandBank.cmdStop)
            {
                listModel.selectedPosition = listModel.itemList.focusIndex;
                operation = 1504;
                // The item's slot index is boxed as the only parameter.
                parameters = new Object[]{new Integer(position)};
            }
            else return;
            // Reached only by branches that set an operation; parameters stay null unless the
            // branch set them.
            owner.enqueue(operation, parameters);
        }
    }
    
    /**
     * ORs the bits in, keeping any bits already set.
     */
    public final void addFlags(int flags)
    {
        this.flags |= flags;
    }

    /**
     * Clears exactly the given bits and leaves the others.
     */
    public final void clearFlags(int flags)
    {
        this.flags &= ~flags;
    }
    
    /**
     * True only when every bit of the mask is set, so a multi-bit argument requires all of its
     * bits.
     */
    public final boolean hasFlag(int flag)
    {
        return (flags&flag)==flag;
    }
    
    /**
     * Always writes exactly 118 bytes, in the order the stream constructor reads them; each text
     * becomes a length byte, its bytes, and zero padding up to 40.
     */
    public final void write(DataOutputStream stream) throws IOException
    {
        stream.writeInt(flags);
        
        // write summary in UTF-8, padded to 40 bytes
        byte[] temp = summary.getBytes("UTF-8");
        // For example, a 10-byte summary writes length 10, its 10 bytes, then 30 zero bytes.
        if (temp.length<=40)
        {
            byte[] padding = new byte[40-temp.length];
            stream.writeByte(temp.length);
            stream.write(temp);
            stream.write(padding);
        }
        else
        {
            // truncate summary to 40 bytes, at a whole character
            int cut = utf8Cut(temp);
            stream.writeByte(cut);
            stream.write(temp, 0, cut);
            stream.write(new byte[40 - cut]);
        }
        
        // write title in UTF-8, padded to 40 bytes
        temp = title.getBytes("UTF-8");
        if (temp.length<=40)
        {
            byte[] padding = new byte[40-temp.length];
            stream.writeByte(temp.length);
            stream.write(temp);
            stream.write(padding);
        }
        else
        {
            // truncate title to 40 bytes, at a whole character
            int cut = utf8Cut(temp);
            stream.writeByte(cut);
            stream.write(temp, 0, cut);
            stream.write(new byte[40 - cut]);
        }
        
        stream.writeLong(createdTime);
        stream.writeLong(folderId);
        stream.writeLong(sizeBytes);
        stream.writeLong(messageId);
    }

    /**
     * Called only with arrays longer than 40 bytes, so bytes[40] exists. Starting at 40, it steps
     * back over UTF-8 continuation bytes (10xxxxxx) until it reaches a character's lead byte, so
     * no character is split. If a three-byte character starts at index 38, indices 40 and 39 are
     * continuations, so 38 is returned: 38 bytes are kept and 2 bytes are padding.
     */
    private static int utf8Cut(byte[] bytes)
    {
        int n = 40;
        while (n > 0 && (bytes[n] & 0xC0) == 0x80)
        {
            n--;
        }
        return n;
    }
}
