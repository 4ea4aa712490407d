/*
 * Folder row that adds reorder, move-up and move-down commands to a FileItem and applies moves
 * both to the stored folder order and to the rows on the form. The three commands are created once
 * in the shared CommandHandler. updateCommands attaches them depending on whether this folder is
 * first or last in SettingsStore.getFolderIds, and removeCommands detaches them. The inherited
 * index is used as the folder id: it is compared with the folder ids and passed to
 * store.moveFolder, whose result plus store.entryCount is taken as the row's form position.
 */
package com.nokia.mid.appl.emcl4.gui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

import com.nokia.mid.appl.emcl4.AppController;
import com.nokia.mid.appl.emcl4.CommandHandler;
import com.nokia.mid.appl.emcl4.Messages;
import com.nokia.mid.appl.emcl4.data.SettingsStore;

/**
 * Folder row with extra commands for reordering the folders
 * 
 */
public final class ReorderItem extends FileItem implements ItemCommandListener {

  public ReorderItem(final String[] labels, final Font[] fonts,
      final Image icon, final AppController controller, final ItemInfo form,
      final int commandType, final Command defaultCommand) {
    super(labels, fonts, icon, controller, form, commandType, defaultCommand,
        true);
    // The commands are attached right after FileItem has set the default command.
    updateCommands();
  }

  public final void updateCommands() {
    final CommandHandler commands = controller.commands;
    // Created only once and then shared by every ReorderItem; a null reorderCommand means none
    // exist yet.
    if (commands.reorderCommand == null) {
      commands.reorderCommand =
          CommandHandler.makeCommand(commands.reorderCommand, Messages.getMessage(175), Command.OK, 1);
      commands.moveUpCommand =
          CommandHandler.makeCommand(commands.moveUpCommand, Messages.getMessage(163), Command.OK, 2);
      commands.moveDownCommand =
          CommandHandler.makeCommand(commands.moveDownCommand, Messages.getMessage(161), Command.OK, 3);
    }

    addCommand(commands.reorderCommand);
    final int[] list = SettingsStore.getFolderIds();
    // Move up is left out for the first folder id and move down for the last, so a lone folder
    // gets only reorder.
    if (list[0] != index) {
      addCommand(commands.moveUpCommand);
    }
    if (list[list.length - 1] != index) {
      addCommand(commands.moveDownCommand);
    }

    // FileItem skips setting its own listener for a ReorderItem, so the listener is set here
    // instead.
    setItemCommandListener(this);
  }

  public final void removeCommands() {
    final CommandHandler commands = controller.commands;
    removeCommand(commands.reorderCommand);
    removeCommand(commands.moveUpCommand);
    removeCommand(commands.moveDownCommand);

    // Detaching the listener as well leaves this row without command handling until updateCommands
    // runs again.
    setItemCommandListener(null);
  }

  public final void commandAction(final Command c, final Item item) {
    final CommandHandler commands = controller.commands;
    if (item == this) {
      if (c == commands.moveUpCommand) {
        // position is the row's new form index while the row still sits one below it. For example,
        // moveFolder giving 2 with entryCount 3 yields position 5, so the row moves from form
        // index 6 to 5.
        final int position = controller.store.moveFolder(index, -1) + controller.store.entryCount;
        controller.store.save(true, false);
        final int move = position + 1;
        final Item folderName = form.get(move);
        form.delete(move);
        form.insert(position, folderName);
        ((ItemInfo) form).refresh();
        ((ItemInfo) form).refresh(position);
      } else if (c == commands.reorderCommand) {
        // Offset 0 only looks up the form index, which is kept in controller.editIndex before event
        // 1533 is queued.
        controller.editIndex = controller.store.moveFolder(index, 0) + controller.store.entryCount;
        controller.enqueue(1533,
            new Object[] {
              new Integer(index)
            });
      } else if (c == commands.moveDownCommand) {
        final int position = controller.store.moveFolder(index, 1) + controller.store.entryCount;
        controller.store.save(true, false);
        // The row is still one above its new index; deleting it first shifts the next row down to
        // position - 1, so inserting at position places this row after it.
        final int move = position - 1;
        final Item folderName = form.get(move);
        form.delete(move);
        form.insert(position, folderName);
        ((ItemInfo) form).refresh();
        ((ItemInfo) form).refresh(position);
      } else if (c == commands.openCommand) {
        controller.commands.commandAction(commands.openCommand, form);
      }
    }
  }
}
