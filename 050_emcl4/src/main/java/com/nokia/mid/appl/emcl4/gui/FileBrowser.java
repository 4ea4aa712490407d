/*
 * Builds file-picker screens over the device's storage roots and their folders, in an open mode
 * (1) or a save mode (2). handleCommand is the entry point. The root commands fill entries with
 * name/path pairs from system properties via addEntry and show them in a FileListForm, while the
 * folder commands list currentPath. pushCurrent and popCurrent keep history, currentPath and
 * parentPath in step, and resolvePath turns a chosen row back into a full path from entries or the
 * top of history.
 */
package com.nokia.mid.appl.emcl4.gui;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import com.nokia.mid.appl.emcl4.ActionController;
import com.nokia.mid.appl.emcl4.CommandSet;
import com.nokia.mid.appl.emcl4.Navigator;
import com.nokia.mid.appl.emcl4.StringTable;
import com.nokia.mid.appl.emcl4.UiFactory;

public final class FileBrowser
{
    // Alternating display name and path for each root.
    private Vector entries;
    // Stack of (current path, parent path) pairs, newest first.
    private Vector history;
    /**
     * Open mode is 1 and save mode is 2; the mode sets the access mode and filter in addEntry,
     * whether rows get a default command, and whether plain files are listed at all.
     */
    private byte mode;
    /**
     * Folder that the folder commands list; each entry name is appended to it directly, so it must
     * end with a separator.
     */
    public String currentPath;
    /**
     * Shown as the title of the folder list form.
     */
    public String parentPath;
    /**
     * Set to 1 when the roots are shown, raised by 1 for each folder list, and lowered by 2 in
     * popCurrent.
     */
    public int depth;
    /**
     * Order matters: indexOfRoot returns a position in this array, and the root list shows icon 21
     * plus that position, so these five roots map to icons 21 to 25.
     */
    private static final String[] rootProperties = { "fileconn.dir.memorycard", "fileconn.dir.photos", "fileconn.dir.videos", "fileconn.dir.music", "fileconn.dir.recordings" };
    private ActionController app;
    
    public FileBrowser(final ActionController app, byte mode) {
        this.mode = mode;
        this.app = app;
        this.entries = new Vector();
        this.history = new Vector();
    }
    
    /**
     * Returns the array position of the root property whose current value equals this path
     * exactly, or -1 for a null path or no match; a path equal to the value of fileconn.dir.photos
     * gives 1.
     */
    private static int indexOfRoot(final String path) {
        int index = -1;
        if (path != null) {
            for (int i = 0; i < FileBrowser.rootProperties.length && index == -1; ++i) {
                final String property;
                if ((property = System.getProperty(FileBrowser.rootProperties[i])) != null && property.compareTo(path) == 0) {
                    index = i;
                }
            }
        }
        return index;
    }
    
    /**
     * Adds one root as a name/path pair and derives the display name from the path when none is
     * given; a repeated path is skipped, and a root that cannot be opened or queried is left out
     * because every exception is swallowed, with the connection still closed in finally.
     */
    private void addEntry(final String path, String displayName) {
        if (displayName == null) {
            displayName = UiFactory.displayName(path);
        }
        if (this.entries.contains(path)) {
            return;
        }
        FileConnection fileConnection = null;
        try {
            // Writable roots need free space in save mode; every root is listed in open mode.
            boolean usable = (fileConnection = (FileConnection)Connector.open(path, (this.mode == 2) ? 3 : 1)).availableSize() > 0L && this.mode == 2 || this.mode == 1;
            if (!fileConnection.isHidden() && usable) {
                this.entries.addElement(displayName);
                this.entries.addElement(path);
            }
        }
        catch (Exception ex) {}
        finally {
            try {
                if (fileConnection != null) {
                    fileConnection.close();
                }
            }
            catch (Exception ex2) {}
        }
    }
    
    /**
     * With a null name, returns the path of root row index, found at element 1 + 2 * index (row 2
     * gives element 5); otherwise appends name to the newest history entry, the current path
     * pushed last, so history must not be empty.
     */
    public final String resolvePath(final int index, final String name) {
        String resolved;
        if (name == null) {
            resolved = (String)this.entries.elementAt(1 + 2 * index);
        }
        else {
            resolved = new StringBuffer().append(this.history.firstElement()).append(name).toString();
        }
        return resolved;
    }
    
    /**
     * Display name for root row index, kept at the even element 2 * index.
     */
    public final String getLabel(final int index) {
        return (String)this.entries.elementAt(index * 2);
    }
    
    /**
     * Inserting the parent first and then the current path at the front leaves current at element
     * 0 and parent at element 1, the order popCurrent and resolvePath read.
     */
    public final void pushCurrent() {
        this.history.insertElementAt(this.parentPath, 0);
        this.history.insertElementAt(this.currentPath, 0);
    }
    
    /**
     * Drops the newest pair and, when another pair remains, makes it current again; with no pair
     * left the fields keep their last values.
     */
    public final void popCurrent() {
        if (this.history.size() >= 2) {
            this.history.removeElementAt(0);
            this.history.removeElementAt(0);
            if (this.history.size() >= 2) {
                this.parentPath = (String) this.history.elementAt(1);
                this.currentPath = (String)this.history.elementAt(0);
            }
        }
        // Depth drops by 2 on every call, even when history held fewer than two entries.
        this.depth -= 2;
    }
    
    /**
     * Returns a file's size in bytes, or -1 if it cannot be opened or read; the one-argument
     * Connector.open asks for read-write access.
     */
    public static long fileSize2(final String path) {
        long fileSize = -1L;
        FileConnection fileConnection = null;
        try {
            fileSize = (fileConnection = (FileConnection)Connector.open(path)).fileSize();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            try {
                if (fileConnection != null) {
                    fileConnection.close();
                }
            }
            catch (Exception ex2) {}
        }
        return fileSize;
    }
    
    /**
     * Handles folders as well as files; a folder's size includes its subdirectories because
     * directorySize is called with true, and any failure gives -1.
     */
    private static long sizeOf(final String path) {
        long size = -1L;
        FileConnection fileConnection = null;
        try {
            fileConnection = (FileConnection)Connector.open(path);
            if (fileConnection.isDirectory()) {
                size = fileConnection.directorySize(true);
            }
            else {
                size = fileConnection.fileSize();
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            try {
                if (fileConnection != null) {
                    fileConnection.close();
                }
            }
            catch (Exception ex2) {}
        }
        return size;
    }
    
    /**
     * Builds and shows the screen for a command: 1604 and 1611 list the roots, 1605 and 1612 list
     * the contents of currentPath, and 1613 shows an info screen; other codes do nothing.
     */
    public final boolean handleCommand(final int command) {
        final Navigator screens = this.app.screens;
        final CommandSet commands = this.app.commands;
        // Plain system fonts for the two lines of each row, medium size for the name and small for
        // the size.
        final Font[] fonts = { Font.getFont(0, 0, 0), Font.getFont(0, 0, 8)};
        switch (command) {
            case 1604:
            case 1611: {
                screens.setTitle(StringTable.text(53));
                // Roots are gathered only while entries is empty, so later calls reuse the first
                // result.
                if (this.entries.size() == 0) {
                    for (int i = 0; i < FileBrowser.rootProperties.length; ++i) {
                        final String property = System.getProperty(FileBrowser.rootProperties[i]);
                        final String nameProperty = System.getProperty(new StringBuffer().append(FileBrowser.rootProperties[i]).append(".name").toString());
                        // A root is offered only when both its path property and its .name
                        // property are set and non-empty.
                        if (property != null && nameProperty != null && property.length() > 0 && nameProperty.length() > 0) {
                            this.addEntry(property, UiFactory.displayName(nameProperty));
                        }
                    }
                }
                // Showing the roots restarts navigation with depth 1 and an empty history.
                this.depth = 1;
                this.history.removeAllElements();
                commands.openCommand = CommandSet.createCommand(commands.openCommand, StringTable.text(367), 2, 0);
                commands.enterCommand = CommandSet.createCommand(commands.enterCommand, StringTable.text(167), 4, 0);
                final String title = StringTable.text((command == 1611) ? 214 : 251);
                final FileListForm list = new FileListForm(title, screens, 3);
                for (int size = this.entries.size(), j = 0; j < size; j += 2) {
                    final String path = (String)this.entries.elementAt(1 + j);
                    final long entrySize = sizeOf(path);
                    final int rootIndex = indexOfRoot(path);
                    // Known roots get their own icon; any other path gets icon 8, the one folder
                    // rows use.
                    final Image icon = UiFactory.icon((rootIndex > -1) ? (21 + rootIndex) : 8);
                    String sizeText = "";
                    // A size of -1 means sizeOf failed and leaves the size text empty; 3000 bytes
                    // shift to 2 and show as kilobytes, while 700 bytes shift to 0 and show as
                    // bytes.
                    if (entrySize > -1L) {
                        // Whole kilobytes once the size reaches 1 KB, bytes below that.
                        final long kilobytes = entrySize >> 10;
                        if (kilobytes > 0L) {
                            sizeText = StringTable.text(106, new String[] { String.valueOf(kilobytes) });
                        }
                        else {
                            sizeText = StringTable.text(107, new String[] { String.valueOf(entrySize) });
                        }
                    }
                    // In open mode rows get index 0 and the enter command as default; in save mode
                    // index -1 leaves them with no default command or listener.
                    final FileItem fileItem = (this.mode == 1) ? new FileItem(new String[] { (String)this.entries.elementAt(j), sizeText }, fonts, icon, this.app, list, 0, commands.enterCommand, true) : new FileItem(new String[] { (String)this.entries.elementAt(j), sizeText }, fonts, icon, this.app, list, -1, null, true);
                    // Root rows keep their full path, unlike folder rows, which keep only the
                    // entry name.
                    fileItem.path = path;
                    list.append(fileItem);
                }
                list.addCommand(commands.openCommand);
                // Delete and rename are offered only in save mode and only when at least one root
                // made it into the list.
                if (list.size() > 0 && this.mode == 2) {
                    commands.deleteCommand = CommandSet.createCommand(commands.deleteCommand, StringTable.text(178), 4, 0);
                    list.addCommand(commands.deleteCommand);
                    commands.renameCommand = CommandSet.createCommand(commands.renameCommand, StringTable.text(168), 4, 1);
                    list.addCommand(commands.renameCommand);
                }
                list.setCommandListener(commands);
                screens.show(list);
                break;
            }
            case 1605:
            case 1612: {
                screens.setTitle(StringTable.text(53));
                ++this.depth;
                // The form is titled with parentPath, not currentPath.
                final FileListForm list2 = new FileListForm(this.parentPath, screens, 3);
                commands.openCommand = CommandSet.createCommand(commands.openCommand, StringTable.text(367), 2, 0);
                commands.enterCommand = CommandSet.createCommand(commands.enterCommand, StringTable.text(167), 4, 0);
                commands.unlinkCommand = CommandSet.createCommand(commands.unlinkCommand, StringTable.text(373), 4, 0);
                FileConnection fileConnection = null;
                try {
                    // The folder is opened read-only, while each child below is opened read-write.
                    fileConnection = (FileConnection)Connector.open(this.currentPath, 1);
                    final Enumeration names = fileConnection.list();
                    while (names.hasMoreElements()) {
                        final String entryName = (String)names.nextElement();
                        final String entryPath = new StringBuffer().append(this.currentPath).append(entryName).toString();
                        FileConnection entry = null;
                        try {
                            // A child that fails to open or be queried is logged, closed and
                            // skipped, and the loop goes on with the next name.
                            entry = (FileConnection)Connector.open(entryPath, 3);
                            if (!entry.isHidden()) {
                                long fileSize = -1L;
                                String sizeText = "";
                                String name = entry.getName();
                                Image icon = null;
                                boolean listed = false;
                                Command itemCommand = null;
                                // Folders are listed in both modes, with the enter command in open
                                // mode; plain files appear only in open mode, with the unlink
                                // command.
                                if (entry.isDirectory()) {
                                    listed = true;
                                    fileSize = entry.directorySize(true);
                                    name = UiFactory.displayName(name);
                                    icon = UiFactory.icon(8);
                                    if (this.mode == 1) {
                                        itemCommand = commands.enterCommand;
                                    }
                                }
                                else if (this.mode == 1) {
                                    listed = true;
                                    icon = UiFactory.icon(UiFactory.iconIndex(entryPath));
                                    fileSize = entry.fileSize();
                                    name = UiFactory.shortName(name);
                                    itemCommand = commands.unlinkCommand;
                                }
                                if (listed) {
                                    if (fileSize > -1L) {
                                        // Whole kilobytes once the size reaches 1 KB, bytes below that.
                                        final long kilobytes = fileSize >> 10;
                                        if (kilobytes > 0L) {
                                            sizeText = StringTable.text(106, new String[] { String.valueOf(kilobytes) });
                                        }
                                        else {
                                            sizeText = StringTable.text(107, new String[] { String.valueOf(fileSize) });
                                        }
                                    }
                                    final FileItem fileItem = (this.mode == 1) ? new FileItem(new String[] { name, sizeText }, fonts, icon, this.app, list2, 0, itemCommand, true) : new FileItem(new String[] { name, sizeText }, fonts, icon, this.app, list2, -1, null, true);
                                    // Only the entry name is kept as the row path; resolvePath
                                    // later joins it to the newest history entry.
                                    fileItem.path = entry.getName();
                                    list2.append(fileItem);
                                }
                            }
                            entry.close();
                        }
                        catch (Exception ex2) {
                            ex2.printStackTrace();
                            try {
                                if (entry != null) {
                                    entry.close();
                                }
                            }
                            catch (Exception ex4) {}
                        }
                    }
                    fileConnection.close();
                }
                catch (Exception ex3) {
                    // If the folder cannot be opened or listed, the error is logged and the form
                    // is still shown with whatever rows were added.
                    ex3.printStackTrace();
                    try {
                        if (fileConnection != null) {
                            fileConnection.close();
                        }
                    }
                    catch (Exception ex5) {}
                }
                if (list2.size() > 0 && this.mode == 2) {
                    commands.deleteCommand = CommandSet.createCommand(commands.deleteCommand, StringTable.text(178), 4, 0);
                    list2.addCommand(commands.deleteCommand);
                    commands.renameCommand = CommandSet.createCommand(commands.renameCommand, StringTable.text(168), 4, 1);
                    list2.addCommand(commands.renameCommand);
                }
                list2.addCommand(commands.openCommand);
                list2.setCommandListener(commands);
                screens.show(list2);
                break;
            }
            case 1613: {
                final Command infoCommand = commands.infoCommand = CommandSet.createCommand(commands.infoCommand, StringTable.text(368), 2, 0);
                screens.show(UiFactory.createInfoScreen(StringTable.text(219), commands, infoCommand));
                break;
            }
        }
        // Returns false for every command.
        return false;
    }
}
