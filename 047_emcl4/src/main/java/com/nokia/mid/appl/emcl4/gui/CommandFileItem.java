/*
 * Builds a file-list row for a folder that carries three extra item commands and handles them
 * itself. cmdPaste is always added, while cmdNew and cmdOverwrite are added only when this row's
 * index is not the first, or not the last, entry of MailSettings.getFolderOrder(). cmdNew and
 * cmdOverwrite shift the folder one place back or forward in the store, save it and enqueue event
 * 8; cmdPaste enqueues event 1533 carrying the index.
 */
package com.nokia.mid.appl.emcl4.gui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

import com.nokia.mid.appl.emcl4.CommandDispatcher;
import com.nokia.mid.appl.emcl4.CommandDispatcher2;
import com.nokia.mid.appl.emcl4.Messages;
import com.nokia.mid.appl.emcl4.data.MailSettings;

public final class CommandFileItem extends FileItem implements ItemCommandListener {
    public CommandFileItem(String[] texts, Font[] fonts, Image icon, CommandDispatcher context, ItemForm form, int index, Command defaultCommand) {
        super(texts, fonts, icon, context, form, index, defaultCommand, true);
        // The commands live on the shared dispatcher and getOrCreateCommand builds each one only
        // once, so all rows reuse the same Command objects and commandAction can compare them by
        // identity.
        CommandDispatcher2 commands = super.context2.commands;
        commands.cmdPaste =
            CommandDispatcher2.getOrCreateCommand(commands.cmdPaste, Messages.get(170), Command.OK, 1);
        commands.cmdNew =
            CommandDispatcher2.getOrCreateCommand(commands.cmdNew, Messages.get(158), Command.OK, 2);
        commands.cmdOverwrite =
            CommandDispatcher2.getOrCreateCommand(commands.cmdOverwrite, Messages.get(156), Command.OK, 3);
        addCommand(commands.cmdPaste);
        int[] folderOrder = MailSettings.getFolderOrder();
        int firstFolderIndex = folderOrder[0];
        if (firstFolderIndex != index2) {
            addCommand(commands.cmdNew);
        }
        int lastFolderIndex = folderOrder[folderOrder.length - 1];
        if (lastFolderIndex != index2) {
            addCommand(commands.cmdOverwrite);
        }
        // FileItem's constructor skips registering a listener for this subclass, so it is
        // registered here, after the commands are added.
        setItemCommandListener(this);
    }

    public final void commandAction(Command command, Item item) {
        CommandDispatcher2 commands = this.context2.commands;
        if (item == this) {
            if (command == commands.cmdNew) {
                // Offset -1 moves the folder one step toward the start of the order; it is the
                // same folder order that decides whether cmdNew is shown.
                context2.store.moveFolder(index2, -1);
                context2.store.save(true);
                context2.enqueue(8, null);
            } else if (command == commands.cmdPaste) {
                // The index is boxed into an Integer because the event carries an Object array.
                context2.enqueue(1533, new Object[] {
                    new Integer(index2)
                });
            } else if (command == commands.cmdOverwrite) {
                // Offset +1 moves the folder one step toward the end of the order, and the store
                // is saved before event 8 is queued.
                context2.store.moveFolder(index2, 1);
                context2.store.save(true);
                context2.enqueue(8, null);
            } else if (command == commands.cmdStart) {
                context2.commands.commandAction(commands.cmdStart, this.form);
            }
        }
    }
}
