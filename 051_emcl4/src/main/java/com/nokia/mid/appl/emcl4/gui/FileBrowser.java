/*
 * Builds the file browser screens: a list of root shortcut folders and listings of the current
 * folder, in file-open or folder-open mode. addEntry fills the root list in entries once, from the
 * device's fileconn.dir system properties, storing label/path pairs. onCommand turns each pair, or
 * each child of currentPath, into a FileItem row on an ItemInfo screen and attaches shared
 * commands from the CommandHandler. Navigation state lives in currentPath, previousPath, depth and
 * the history stack. pushPath must run before a relative row path is resolved, because resolvePath
 * prefixes it with the newest saved current path.
 */
package com.nokia.mid.appl.emcl4.gui;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import com.nokia.mid.appl.emcl4.AlertController;
import com.nokia.mid.appl.emcl4.AppController;
import com.nokia.mid.appl.emcl4.AppUtils;
import com.nokia.mid.appl.emcl4.CommandHandler;
import com.nokia.mid.appl.emcl4.Messages;

/**
 * Keeps all generic file browser data that doesn't directly belong to the
 * AppController (current folder etc.)
 * 
 */
public final class FileBrowser {

  /** Files and folders are listed and can be chosen */
  public static final byte MODE_OPEN_FILE = 1;

  /** Only folders are listed */
  public static final byte MODE_OPEN_FOLDER = 2;

  // Labels and paths of the root folders, stored in pairs
  private Vector entries;

  /**
   * Stack of saved paths, newest first, growing by two per pushPath: index 0 holds the current
   * path and index 1 the previous path of the latest save.
   */
  private Vector history;

  /**
   * Browsing mode given to the constructor; compared with MODE_OPEN_FILE and MODE_OPEN_FOLDER to
   * choose the access mode, which rows are listed and which commands are attached.
   */
  private byte mode;

  /**
   * Folder listed by commands 1605 and 1612; child names are appended to it directly, so it needs
   * to end with the path separator.
   */
  public String currentPath;

  /**
   * Used as the title of the folder listing screen and saved together with currentPath by
   * pushPath.
   */
  public String previousPath;

  /**
   * Reset to 1 on the root list, raised by one per folder listing and lowered by two in popPath.
   */
  public int depth;

  /**
   * System property keys of the standard device folders; a folder's position in this array also
   * picks its icon (22 plus the index).
   */
  private static final String[] dirProperties = new String[] {
      "fileconn.dir.memorycard", "fileconn.dir.photos", "fileconn.dir.videos",
      "fileconn.dir.music", "fileconn.dir.recordings"
  };

  private AppController controller;

  public FileBrowser(final AppController controller, final byte mode) {
    this.mode = mode;
    this.controller = controller;
    this.entries = new Vector();
    this.history = new Vector();
  }

  /**
   * Returns the index of the first key whose property value equals path exactly, or -1 when path
   * is null or nothing matches; the loop stops as soon as dir is set. For example, a path equal to
   * the photos property gives 1, so onCommand picks icon 23.
   */
  private final static int findDirIndex(final String path) {
    int i;
    String s;
    int dir = -1;
    if (path != null) {
      for (i = 0; i < dirProperties.length && dir == -1; i++) {
        if ((s = System.getProperty(dirProperties[i])) != null
            && s.compareTo(path) == 0) {
          dir = i;
        }
      }
    }
    return dir;
  }

  /**
   * Adds an entry to the list of shortcuts
   * 
   * @param path the name of a physical file or folder
   * @param label the required label, or null to derive it from path
   */
  private void addEntry(final String path, final String label) {
    String l;
    boolean canRead, isHidden, isValid;
    FileConnection fc = null;
    l = (label == null) ? AppUtils.getParentFolderName(path) : label;
    // A path already present in entries is not added a second time.
    if (!entries.contains(path)) {
      try {
        // In open folder mode the folder is opened with write access
        fc =
            (FileConnection) Connector.open(path, mode == MODE_OPEN_FOLDER ? Connector.READ_WRITE
                : Connector.READ);

        // Free space only counts in folder mode; in file mode canRead stays false and the hidden
        // flag alone decides.
        canRead = fc.availableSize() > 0 && mode == MODE_OPEN_FOLDER;
        isHidden = fc.isHidden();
        // Worked cases: a visible folder with free space is kept in either mode, a visible full
        // folder only in file mode, and a hidden one never.
        isValid = !isHidden
            && (canRead || mode == MODE_OPEN_FILE);

        // Label and path go in as a pair, so the label of row n sits at 2n and its path at 2n+1.
        if (isValid) {
          entries.addElement(l);
          entries.addElement(path);
        }
      } catch (final Exception ex) {
      } finally {
        // Any failure while opening or querying just leaves the entry out; if open failed, fc is
        // still null and the exception from close is swallowed here.
        try {
          fc.close();
        } catch (final Exception ex) {
        }
      }
    }
  }

  /**
   * Retrieves the path to a file/folder.
   * 
   * @param id index in the respective list of files
   * @param path optional path relative to the current folder; if null,
   *          the row's own path is used
   * 
   * @return the file path
   */
  public final String resolvePath(final int id, final String path) {
    // With no relative path, the row's root path comes from entries (row 2 reads element 5).
    // Otherwise path is appended to the current path saved by the latest pushPath, which must
    // exist or firstElement throws.
    return (path == null) ? (String) entries.elementAt(id * 2 + 1)
        : (String) history.firstElement() + path;
  }

  /**
   * Retrieves the label for a file entry
   */
  public final String getEntryName(final int id) {
    // Row n's label is at the even index 2n, matching the pairs written by addEntry.
    return (String) entries.elementAt(id * 2);
  }

  /**
   * Saves the previous and current paths to the history
   */
  public final void pushPath() {
    // The previous path goes in first, so the current path ends up on top at index 0.
    history.insertElementAt(previousPath, 0);
    history.insertElementAt(currentPath, 0);
  }

  public final void popPath() {
    // Pops only a whole pair; with fewer than two saved entries the history is left alone.
    if (history.size() >= 2) {
      history.removeElementAt(0);
      history.removeElementAt(0);

      // Paths are restored from the pair below only if one remains; after popping the last pair,
      // currentPath and previousPath keep their values.
      if (history.size() >= 2) {
        previousPath = (String) history.elementAt(1);
        currentPath = (String) history.elementAt(0);
      }
    }

    // Depth drops by two even when nothing was popped.
    depth -= 2;
  }

  /**
   * @return the file size in bytes
   */
  public static final long getFileSize(final String path) {
    return AppUtils.getFileSize(path);
  }

  /**
   * @return sum of all file sizes contained within folders and subfolders
   */
  private static final long getPathSize(final String path) {
    // Stays -1 when the path can't be opened or measured, which onCommand reads as no size to
    // show.
    long size = -1;
    FileConnection fc = null;
    try {
      fc = (FileConnection) Connector.open(path);
      // Folders report their total including subfolders (directorySize(true)), files their own
      // size.
      size = fc.isDirectory() ? fc.directorySize(true) : fc.fileSize();
    } catch (final Exception ex) {
      ex.printStackTrace();
    } finally {
      try {
        fc.close();
      } catch (final Exception ex) {
      }
    }
    return size;
  }

  /**
   * Displays a screen in the file browser for selecting files.
   * 
   * @param commandId id of the command invoked by the UI
   *          
   * @return always false
   */
  public final boolean onCommand(final int commandId) {
    FileItem li;
    ItemInfo sf;
    Image icon;
    String entry, name, offset, parent, size;
    FileConnection fc = null;
    Enumeration list;
    Command listener;
    int iconType, count;
    boolean canAdd;
    long filesize;
    final AlertController screenManager = controller.screenManager;
    final CommandHandler commands = controller.commands;
    // Medium font for each row's name line, small font for its size line.
    final Font[] fonts =
        new Font[] {
            Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM),
            Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL)
        };

    // 1604 and 1611 show the root list, 1605 and 1612 list currentPath, and 1613 shows a progress
    // form; any other id does nothing.
    switch (commandId) {
    case 1604:
    case 1611:
      screenManager.showInfo(Messages.getMessage(56));
      // Shortcuts are read from system properties only while entries is empty, so later calls
      // reuse them. A folder is offered only when both its path property and its .name property
      // are non-empty.
      if (entries.size() == 0) {
        for (int i = 0; i < dirProperties.length; i++) {
          entry = System.getProperty(dirProperties[i]);
          parent = System.getProperty(dirProperties[i] + ".name");
          if (entry != null && parent != null && entry.length() > 0
              && parent.length() > 0) {
            addEntry(entry, AppUtils.getParentFolderName(parent));
          }
        }
      }

      // Opening the root list restarts navigation with depth 1 and an empty history.
      depth = 1;
      history.removeAllElements();
      commands.cancelCommand =
          CommandHandler.makeCommand(commands.cancelCommand, Messages.getMessage(
              370), Command.BACK, 0);
      commands.applyCommand =
          CommandHandler.makeCommand(commands.applyCommand,
              Messages.getMessage(170), Command.OK,
              0);
      // The screen title depends on which of the two root commands was used.
      parent =
          Messages.getMessage(commandId == 1611 ? 217
              : 254);
      sf = new ItemInfo(parent, screenManager, 3);
      count = entries.size();

      // Steps over label/path pairs; each pair becomes one row.
      for (int i = 0; i < count; i += 2) {
        parent = (String) entries.elementAt(i + 1);
        filesize = getPathSize(parent);
        iconType = findDirIndex(parent);
        icon =
            AppUtils.getImage((iconType > -1) ? 22
                + iconType : 9, -1);
        size = "";
        // Sizes of 1024 or more are shown in whole units of 1024 with message 109, smaller ones
        // with message 110. For example, 5000 gives 5000>>10 = 4, so message 109 with 4, while 800
        // gives 0 and uses message 110 with 800.
        if (filesize > -1) {
          size =
              (filesize >> 10) > 0 ? Messages.getMessage(
                  109, new String[] {
                    String.valueOf(filesize >> 10)
                  }) : Messages.getMessage(
                  110, new String[] {
                    String.valueOf(filesize)
                  });
        }

        // In file mode rows get id 0 and applyCommand as default; in folder mode id -1, so
        // FileItem adds no default command.
        li =
            mode == MODE_OPEN_FILE ? new FileItem(new String[] {
                (String) entries.elementAt(i), size
            }, fonts, icon, controller, sf, 0,
                commands.applyCommand, true)
                : new FileItem(new String[] {
                    (String) entries.elementAt(i), size
                }, fonts, icon, controller, sf, -1, null, true);
        // Root rows keep their full path.
        li.path = parent;
        sf.append(li);
      }

      sf.addCommand(commands.cancelCommand);
      // Attach and apply-all are offered only in folder mode and only when at least one row
      // exists.
      if (sf.size() > 0 && mode == MODE_OPEN_FOLDER) {
        commands.attachCommand =
            CommandHandler.makeCommand(commands.attachCommand, Messages.getMessage(181), Command.OK, 0);
        sf.addCommand(commands.attachCommand);

        commands.applyAllCommand =
            CommandHandler.makeCommand(commands.applyAllCommand, Messages.getMessage(171), Command.OK, 1);
        sf.addCommand(commands.applyAllCommand);
      }
      sf.setCommandListener(commands);
      screenManager.showScreen(sf);
      break;

    case 1605:
    case 1612:
      screenManager.showInfo(Messages.getMessage(56));
      // One level deeper each time a folder is listed.
      depth++;

      name = previousPath;
      sf = new ItemInfo(name, screenManager, 3);
      commands.cancelCommand =
          CommandHandler.makeCommand(commands.cancelCommand, Messages.getMessage(370), Command.BACK, 0);
      commands.applyCommand =
          CommandHandler.makeCommand(commands.applyCommand,
              Messages.getMessage(170), Command.OK,
              0);
      commands.menuCommand =
          CommandHandler.makeCommand(commands.menuCommand, Messages.getMessage(376), Command.OK, 0);

      try {
        // The folder itself is opened read-only, while each child below is opened with write
        // access.
        fc = (FileConnection) Connector.open(currentPath, Connector.READ);
        list = fc.list();

        while (list.hasMoreElements()) {
          entry = (String) list.nextElement();
          offset = currentPath + entry;
          FileConnection subentry = null;
          try {
            // A child that can't be opened with write access throws and is skipped; hidden
            // children are skipped as well.
            subentry =
                (FileConnection) Connector.open(offset, Connector.READ_WRITE);
            if (!subentry.isHidden()) {
              filesize = -1;
              parent = "";
              canAdd = false;
              icon = null;
              name = subentry.getName();
              listener = null;

              // Folders are listed in both modes and get applyCommand as default in file mode;
              // plain files are listed only in file mode, with menuCommand as default.
              if (subentry.isDirectory()) {
                canAdd = true;
                filesize = subentry.directorySize(true);
                name = AppUtils.getParentFolderName(name);
                icon = AppUtils.getImage(9, -1);
                if (mode == MODE_OPEN_FILE) {
                  listener = commands.applyCommand;
                }
              } else if (mode == MODE_OPEN_FILE) {
                canAdd = true;
                icon =
                    AppUtils.getImage(AppUtils.getFileIconId(offset), -1);
                filesize = subentry.fileSize();
                name = AppUtils.removeExtension(name);
                listener = commands.menuCommand;
              }

              if (canAdd) {
                // Same size text rule as the root list; a size of -1 leaves the text empty.
                parent =
                    (filesize > -1) ? ((filesize >> 10) > 0 ? Messages.getMessage(
                        109, new String[] {
                          String.valueOf(filesize >> 10)
                        }) : Messages.getMessage(
                        110, new String[] {
                          String.valueOf(filesize)
                        }))
                        : "";

                li =
                    mode == MODE_OPEN_FILE ? new FileItem(new String[] {
                        name, parent
                    }, fonts, icon, controller, sf, 0, listener, true)
                        : new FileItem(new String[] {
                            name, parent
                        }, fonts, icon, controller, sf, -1, null, true);
                // Only the child name is stored, so resolvePath later prefixes it with the saved
                // current path.
                li.path = subentry.getName();
                sf.append(li);
              }
            }
          } catch (final Exception ex) {
            // A failure on one child skips only that row, and the loop goes on.
            ex.printStackTrace();
          } finally {
            try {
              subentry.close();
            } catch (final Exception ex) {
            }
          }
        }
      } catch (final Exception ex) {
        // If the folder can't be opened or listed, the screen is still shown with whatever rows
        // were added before the failure.
        ex.printStackTrace();
      } finally {
        try {
          fc.close();
        } catch (final Exception ex) {
        }
      }

      // Same rule as the root list: attach and apply-all only for a non-empty folder-mode listing.
      if (sf.size() > 0 && mode == MODE_OPEN_FOLDER) {
        commands.attachCommand =
            CommandHandler.makeCommand(commands.attachCommand, Messages.getMessage(181), Command.OK, 0);
        sf.addCommand(commands.attachCommand);

        commands.applyAllCommand =
            CommandHandler.makeCommand(commands.applyAllCommand, Messages.getMessage(171), Command.OK, 1);
        sf.addCommand(commands.applyAllCommand);
      }

      sf.addCommand(commands.cancelCommand);
      sf.setCommandListener(commands);
      screenManager.showScreen(sf);
      break;
    case 1613:
      commands.helpCommand =
          CommandHandler.makeCommand(commands.helpCommand, Messages.getMessage(371), Command.BACK, 0);
      // The progress form for message 222 gets helpCommand, a BACK command labeled with message
      // 371.
      screenManager.showScreen(AppUtils.createProgressForm(Messages.getMessage(222), commands, commands.helpCommand));
      break;
    }

    return false;
  }
}
