/*
 * A FileItem row for a folder whose place in the folder order can change, with edit, move up and
 * move down commands. Its index field identifies the folder in SettingsStore.getFolderOrder() and
 * in the store's moveFolder. Its form row is the folder position returned by moveFolder plus
 * store.mailCount. After a move the store is saved, the row is moved in the FileListForm, and
 * refreshItems renews the commands on every ReorderItem, so the first and last folders lose the
 * move that would go past an end.
 */
package com.nokia.mid.appl.emcl4.gui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

import com.nokia.mid.appl.emcl4.ActionController;
import com.nokia.mid.appl.emcl4.CommandSet;
import com.nokia.mid.appl.emcl4.StringTable;
import com.nokia.mid.appl.emcl4.data.SettingsStore;

public final class ReorderItem extends FileItem implements ItemCommandListener
{
    public ReorderItem(final String[] texts, final Font[] fonts, final Image icon, final ActionController app, final FileListForm list, final int index, final Command command) {
        super(texts, fonts, icon, app, list, index, command, true);
        this.addCommands();
    }
    
    public final void addCommands() {
        final CommandSet commands;
        // The three commands are created once and then shared through CommandSet, since creation
        // happens only while editCommand is still null.
        if ((commands = super.app.commands).editCommand == null) {
            commands.editCommand = CommandSet.createCommand(commands.editCommand, StringTable.text(172), 4, 1);
            commands.moveUpCommand = CommandSet.createCommand(commands.moveUpCommand, StringTable.text(160), 4, 2);
            commands.moveDownCommand = CommandSet.createCommand(commands.moveDownCommand, StringTable.text(158), 4, 3);
        }
        this.addCommand(commands.editCommand);
        final int[] folderOrder = SettingsStore.getFolderOrder();
        // The first folder in the stored order gets no move up, and the last gets no move down.
        if (folderOrder[0] != super.index) {
            this.addCommand(commands.moveUpCommand);
        }
        if (folderOrder[folderOrder.length - 1] != super.index) {
            this.addCommand(commands.moveDownCommand);
        }
        this.setItemCommandListener(this);
    }
    
    /**
     * Undoes addCommands, the listener included, so refreshItems can add a fresh set.
     */
    public final void removeCommands() {
        final CommandSet commands;
        this.removeCommand((commands = super.app.commands).editCommand);
        this.removeCommand(commands.moveUpCommand);
        this.removeCommand(commands.moveDownCommand);
        this.setItemCommandListener(null);
    }
    
    public final void commandAction(final Command command, final Item item) {
        final CommandSet commands = super.app.commands;
        if (item == this) {
            if (command == commands.moveUpCommand) {
                // With mailCount 3 and the folder moved to position 1, the new row is 4 and the
                // row to move is 5; it is deleted and reinserted at 4.
                final int position = super.app.store.moveFolder(super.index, -1) + super.app.store.mailCount;
                super.app.store.save(true, false);
                // The moved item sat one row below its new position.
                final int oldPosition = position + 1;
                final Item moved = super.form.get(oldPosition);
                super.form.delete(oldPosition);
                super.form.insert(position, moved);
                ((FileListForm)super.form).refreshItems();
                ((FileListForm)super.form).selectItem(position);
                return;
            }
            if (command == commands.editCommand) {
                // Calling moveFolder with a step of 0 gives the row stored in focusIndex, and
                // action 1533 is queued with the folder index boxed as an Integer.
                final int position = super.app.store.moveFolder(super.index, 0) + super.app.store.mailCount;
                super.app.focusIndex = position;
                super.app.enqueue(1533, new Object[] { new Integer(super.index) });
                return;
            }
            if (command == commands.moveDownCommand) {
                final int position = super.app.store.moveFolder(super.index, 1) + super.app.store.mailCount;
                super.app.store.save(true, false);
                // The moved item sat one row above its new position.
                final int oldPosition = position - 1;
                final Item moved = super.form.get(oldPosition);
                super.form.delete(oldPosition);
                super.form.insert(position, moved);
                ((FileListForm)super.form).refreshItems();
                ((FileListForm)super.form).selectItem(position);
                return;
            }
            if (command == commands.backCommand) {
                super.app.commands.commandAction(commands.backCommand, super.form);
            }
        }
    }
}
