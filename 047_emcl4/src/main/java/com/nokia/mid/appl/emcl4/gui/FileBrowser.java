/*
 * Builds the folder-browsing screens on top of the JSR-75 file API. handleCommand with 1604 or
 * 1611 lists the storage roots named by the fileconn.dir system properties, and with 1605 or 1612
 * lists the contents of currentPath. Each case fills a new ItemForm with FileItem rows showing a
 * name, a size and an icon, attaches commands from the dispatcher and shows the form. Roots are
 * cached in entries as alternating label and path strings, and history is a stack of currentPath
 * and parentPath pairs kept by pushHistory and popHistory. In mode 1 files are listed as well as
 * folders and rows get default commands; in mode 2 roots are opened for writing and copy and
 * move-up commands are added.
 */
package com.nokia.mid.appl.emcl4.gui;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import com.nokia.mid.appl.emcl4.Alerts;
import com.nokia.mid.appl.emcl4.CommandDispatcher;
import com.nokia.mid.appl.emcl4.CommandDispatcher2;
import com.nokia.mid.appl.emcl4.Messages;
import com.nokia.mid.appl.emcl4.Navigator;

public final class FileBrowser {
    public String currentPath;
    public String parentPath;
    /**
     * Set to 1 when the root list is shown and raised by one for each folder listing; popHistory
     * lowers it by two.
     */
    public int depth;
    /**
     * Alternating label and path strings: entry n has its label at 2n and its path at 2n + 1.
     */
    private Vector entries;
    /**
     * Stack with the newest pair at the front: element 0 is a currentPath and element 1 is its
     * parentPath.
     */
    private Vector history;
    private CommandDispatcher owner;
    /**
     * With a value other than 1 or 2, addEntry accepts no roots and folder listings show folders
     * without item commands.
     */
    private byte mode;

    /**
     * Property keys probed in this order; a root's position in this array also picks its icon, 21
     * plus the position.
     */
    private static final String[] ROOT_KEYS = {
        "fileconn.dir.memorycard",
        "fileconn.dir.photos",
        "fileconn.dir.videos",
        "fileconn.dir.music",
        "fileconn.dir.recordings"
    };

    public FileBrowser(CommandDispatcher owner, byte mode) {
        this.mode = mode;
        this.owner = owner;
        this.entries = new Vector();
        this.history = new Vector();
    }

    /**
     * Returns the position of the first key whose property value equals path exactly, or -1 for a
     * null or unmatched path; a path equal to the fileconn.dir.photos value gives 1.
     */
    private static int findRootIndex(String path) {
        int result = -1;
        if (path != null) {
            for (int i = 0; i < ROOT_KEYS.length && result == -1; ++i) {
                String value = System.getProperty(ROOT_KEYS[i]);
                if (value != null && value.compareTo(path) == 0) {
                    result = i;
                }
            }
        }
        return result;
    }

    private void addEntry(String path, String label) {
        FileConnection conn = null;
        // Without a label, the folder name is formatted from the path itself.
        if (label == null) {
            label = Alerts.formatFolderName(path);
        }
        // Skips a path that is already cached; contains searches labels and paths alike.
        if (!this.entries.contains(path)) {
            try {
                // Mode 2 needs write access, so a root that cannot be opened for writing throws
                // and is left out.
                conn = (FileConnection) Connector.open(path, mode == 2 ? Connector.READ_WRITE : Connector.READ);
                // In mode 2 a root is kept only if it reports free space; mode 1 keeps every root
                // that is not hidden.
                boolean valid = conn.availableSize() > 0L && mode == 2;
                if (mode == 1) {
                    valid = true;
                }
                if (!conn.isHidden() && valid) {
                    // Label first and path second, keeping the pairing that getEntryName and
                    // resolvePath rely on.
                    this.entries.addElement(label);
                    this.entries.addElement(path);
                }
            } catch (Exception e) {
            } finally {
                // Any error, including close on a connection that never opened, is ignored so one
                // failing root does not stop the scan.
                try {
                    conn.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * With no name it returns the cached path of root entry index; otherwise it appends name to
     * the newest currentPath in history, so pushHistory must have run first or firstElement
     * throws.
     */
    public final String resolvePath(int index, String name) {
        return name == null
            ? (String) entries.elementAt(index * 2 + 1)
            : (String) history.firstElement() + name;
    }

    public final String getEntryName(int index) {
        return (String) entries.elementAt(index * 2);
    }

    public final void pushHistory() {
        // The parent goes in first so that after both inserts currentPath sits at index 0 and
        // parentPath at index 1.
        history.insertElementAt(parentPath, 0);
        history.insertElementAt(currentPath, 0);
    }

    public final void popHistory() {
        // Removes the newest pair, then restores both paths from the pair beneath it if there is
        // one; with fewer than two elements left, the fields keep their values.
        if (history.size() >= 2) {
            history.removeElementAt(0);
            history.removeElementAt(0);
            if (history.size() >= 2) {
                parentPath = (String) history.elementAt(1);
                currentPath = (String) history.elementAt(0);
            }
        }
        // depth drops by two even when nothing was removed.
        depth -= 2;
    }

    /**
     * Returns the file's size in bytes, or -1 when it cannot be opened or read.
     */
    public static long getFileSize(String path) {
        FileConnection conn = null;
        long size = -1L;
        try {
            conn = (FileConnection) Connector.open(path);
            size = conn.fileSize();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                conn.close();
            } catch (Exception e) {
            }
        }
        return size;
    }

    private static long getSizeOf(String path) {
        FileConnection conn = null;
        long size = -1L;
        try {
            conn = (FileConnection) Connector.open(path);
            // A directory reports its total size with subdirectories included; -1 means the size
            // could not be read.
            size = conn.isDirectory() ? conn.directorySize(true) : conn.fileSize();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                conn.close();
            } catch (Exception e) {
            }
        }
        return size;
    }

    public final boolean handleCommand(int id) {
        Navigator display = owner.display;
        CommandDispatcher2 cmds = owner.commands;
        Font[] fonts = new Font[] {
            Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM),
            Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL)
        };
        // Mode 1 gives rows a default command and lists plain files too; other modes show folders
        // only, without item commands.
        boolean moveMode = (mode == 1);

        switch (id) {
        case 1611:
        case 1604: {
            display.showWaitScreen(Messages.get(50));
            // Roots are probed only while the cache is empty, so later visits reuse the first
            // scan; a key is used only when both its path and its .name property are non-empty.
            if (entries.size() == 0) {
                for (int i = 0; i < ROOT_KEYS.length; i++) {
                    String path = System.getProperty(ROOT_KEYS[i]);
                    String label = System.getProperty(ROOT_KEYS[i] + ".name");
                    if (path != null && label != null && path.length() > 0 && label.length() > 0) {
                        addEntry(path, Alerts.formatFolderName(label));
                    }
                }
            }
            // Back at the root list, depth restarts at 1 and the folder history is discarded.
            depth = 1;
            history.removeAllElements();
            cmds.cmdBack = CommandDispatcher2.getOrCreateCommand(cmds.cmdBack, Messages.get(347), Command.BACK, 0);
            cmds.cmdMove = CommandDispatcher2.getOrCreateCommand(cmds.cmdMove, Messages.get(165), Command.OK, 0);
            ItemForm form = null;
            // The same list is titled with message 208 for command 1611 and message 242 for 1604.
            String title = Messages.get(id == 1611 ? 208 : 242);
            form = new ItemForm(title, display, 3);
            int count = entries.size();
            for (int i = 0; i < count; i += 2) {
                String path = (String) entries.elementAt(i + 1);
                // Each root's size is computed again on every visit, with subdirectories included.
                long size = getSizeOf(path);
                int rootIndex = findRootIndex(path);
                // Known roots get icon 21 plus their ROOT_KEYS position; other paths get icon 8,
                // the same one used for subfolders.
                Image icon = Alerts.getIcon(rootIndex > -1 ? 21 + rootIndex : 8);
                String sizeText = "";
                if (size > -1L) {
                    // Shifting by 10 gives whole kilobytes: 5000 bytes becomes 4 and is shown with
                    // message 103, while 800 bytes becomes 0 and is shown in bytes with message
                    // 104.
                    long kilobytes = size >> 10;
                    if (kilobytes > 0L) {
                        sizeText = Messages.format(103, new String[] {
                            String.valueOf(kilobytes)
                        });
                    } else {
                        sizeText = Messages.format(104, new String[] {
                            String.valueOf(size)
                        });
                    }
                }
                // Root rows store the full root path in FileItem.path, whereas folder listings
                // store only the entry name.
                BaseItem item = null;
                // Index 0 makes FileItem install cmdMove as the default command and register
                // itself as listener; index -1 leaves the row with no item commands.
                if (moveMode) {
                    item = new FileItem(
                        new String[] {
                            (String) entries.elementAt(i), sizeText
                        },
                        fonts, icon, owner, form, 0, cmds.cmdMove, true
                    );
                } else {
                    item = new FileItem(
                        new String[] {
                            (String) entries.elementAt(i), sizeText
                        },
                        fonts, icon, owner, form, -1, null, true
                    );
                }
                ((FileItem) item).path = path;
                form.append(item);
            }
            form.addCommand(cmds.cmdBack);
            // Copy and move-up commands are offered only in mode 2 and only when at least one root
            // passed addEntry.
            if (form.size() > 0 && mode == 2) {
                cmds.cmdCopy = CommandDispatcher2.getOrCreateCommand(cmds.cmdCopy, Messages.get(176), Command.OK, 0);
                form.addCommand(cmds.cmdCopy);
                cmds.cmdMoveUp = CommandDispatcher2.getOrCreateCommand(cmds.cmdMoveUp, Messages.get(166), Command.OK, 1);
                form.addCommand(cmds.cmdMoveUp);
            }
            form.setCommandListener(cmds);
            display.setCurrent(form);
            } break;
        case 1605:
        case 1612: {
            display.showWaitScreen(Messages.get(50));
            // Each folder listing adds one level, and the form is titled with parentPath rather
            // than currentPath.
            depth = depth + 1;
            ItemForm form = new ItemForm(parentPath, display, 3);
            cmds.cmdBack = CommandDispatcher2.getOrCreateCommand(cmds.cmdBack, Messages.get(347), Command.BACK, 0);
            cmds.cmdMove = CommandDispatcher2.getOrCreateCommand(cmds.cmdMove, Messages.get(165), Command.OK, 0);
            cmds.cmdUpload = CommandDispatcher2.getOrCreateCommand(cmds.cmdUpload, Messages.get(353), Command.OK, 0);
            FileConnection fc = null;
            try {
                // currentPath and parentPath must be set before this case runs; names from list()
                // are appended straight onto currentPath, so it has to end with a slash.
                fc = (FileConnection) Connector.open(currentPath, Connector.READ);
                Enumeration contents = fc.list();
                while (contents.hasMoreElements()) {
                    String entry = (String) contents.nextElement();
                    String path = currentPath + entry;
                    FileConnection innerConn = null;
                    try {
                        // Each entry is opened for writing, so an entry that cannot be opened that
                        // way is skipped, like a hidden one.
                        innerConn = (FileConnection) Connector.open(path, Connector.READ_WRITE);
                        if (!innerConn.isHidden()) {
                            boolean include = false;
                            Image icon = null;
                            Command cmd = null;
                            long size = -1L;
                            String sizeText = "";
                            String label = innerConn.getName();
                            // Folders are always listed with their recursive size; plain files
                            // appear only in mode 1, where they get cmdUpload as the default
                            // command while folders get cmdMove.
                            if (innerConn.isDirectory()) {
                                include = true;
                                size = innerConn.directorySize(true);
                                label = Alerts.formatFolderName(label);
                                icon = Alerts.getIcon(8);
                                if (moveMode) {
                                    cmd = cmds.cmdMove;
                                }
                            } else if (moveMode) {
                                include = true;
                                icon = Alerts.getIcon(Alerts.getIconIdForFile(path));
                                size = innerConn.fileSize();
                                label = Alerts.formatFileName(label);
                                cmd = cmds.cmdUpload;
                            }
                            if (include) {
                                if (size > -1L) {
                                    long kilobytes = size >> 10;
                                    if (kilobytes > 0L) {
                                        sizeText = Messages.format(103, new String[] {
                                            String.valueOf(kilobytes)
                                        });
                                    } else {
                                        sizeText = Messages.format(104, new String[] {
                                            String.valueOf(size)
                                        });
                                    }
                                }
                                BaseItem item = null;
                                if (moveMode) {
                                    item = new FileItem(new String[] {
                                        label, sizeText
                                    }, fonts, icon, owner, form, 0, cmd, true);
                                } else {
                                    item = new FileItem(new String[] {
                                        label, sizeText
                                    }, fonts, icon, owner, form, -1, null, true);
                                }
                                ((FileItem) item).path = innerConn.getName();
                                form.append(item);
                            }
                        }
                    } catch (Exception e) {
                        // A failure on one entry is printed and the loop moves on to the next.
                        e.printStackTrace();
                    } finally {
                        try {
                            innerConn.close();
                        } catch (Exception e) {
                        }
                    }
                }
            } catch (Exception e) {
                // If the folder itself cannot be listed, the form is still shown with whatever
                // rows were added, possibly none.
                e.printStackTrace();
            } finally {
                try {
                    fc.close();
                } catch (Exception e) {
                }
            }
            if (form.size() > 0 && mode == 2) {
                cmds.cmdCopy = CommandDispatcher2.getOrCreateCommand(cmds.cmdCopy, Messages.get(176), Command.OK, 0);
                form.addCommand(cmds.cmdCopy);
                cmds.cmdMoveUp = CommandDispatcher2.getOrCreateCommand(cmds.cmdMoveUp, Messages.get(166), Command.OK, 1);
                form.addCommand(cmds.cmdMoveUp);
            }
            form.addCommand(cmds.cmdBack);
            form.setCommandListener(cmds);
            display.setCurrent(form);
            } break;
        }
        // Both cases end by showing their form; the result is false for every id, including ids
        // that are not handled.
        return false;
    }
}
