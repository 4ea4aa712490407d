package com.nokia.mid.appl.emcl3;

import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/*
 * File browser used to save a message part to a file or to pick a file to attach.
 */

public class FileBrowserScreen {
  // System property keys of the file system roots:
  private static final String[] ROOT_URLS = new String[] {
    "fileconn.dir.memorycard", "fileconn.dir.photos", "fileconn.dir.videos",
    "fileconn.dir.music", "fileconn.dir.recordings"};

  private PageRecord state;
  private List fileList;
  private TextBox nameBox;
  /**
   * 1 is the part list, 2 the name box, 3 the roots and 4 a directory listing. It is set by
   * buildScreen and dispatched on in handleCommand.
   */
  private byte screenType;
  private byte mode = 0; // 1=save a message part to a file, 2=pick a file to attach

  // Selection indices:
  private int selectedIndex = 0;

  // More than one part to choose from:
  private boolean hasMultipleRoots = false;

  // Fields that are changing:
  private String itemName; // proposed file name
  private String[] rootUrls = null;
  private String[] rootNames = null;
  /**
   * Index depth<<1 holds the current directory path and (depth<<1)+1 holds its title. Depth 0
   * holds the "/" pair.
   */
  private Vector pathStack; // pairs of entries: even index holds the path, odd index the title
  /**
   * depth counts levels below the root list. pathStack always holds depth+1 pairs.
   */
  private int depth, minSize;
  private String currentPath, newName;
  private boolean saveDone = false; // set by saveFile when the part was written

  /**
   *
   * @param mode byte
   */
  public FileBrowserScreen(byte mode, PageRecord state) {
    this.mode = mode;
    this.state = state;
    // Determine the screen to show:
    String[] parts = state.getPartUrls(1);
    // True when the message has more than one part. This decides both Back routing on the name box
    // and the byte offsets in saveFile.
    hasMultipleRoots = (parts != null) && (parts.length > 1);
    switch(mode) {
      // If there are no parts in save mode, no screen is shown.
      case 1: if (hasMultipleRoots) { // 1 for saving a part
          EMCL3.display.setCurrent(buildScreen((byte)1)); // list of parts
        } else if ((parts != null) && (parts.length == 1)) { // only one part to save
          selectedIndex = 0;
          itemName = FileItem.extractFileName(parts[selectedIndex]);
          EMCL3.display.setCurrent(buildScreen((byte)2)); // save as screen
        }
        break;
      case 2: // 2 for attaching a file:
        depth = 0;
        EMCL3.display.setCurrent(buildScreen((byte)3)); // file system roots
        break;
    }
    // Clear garbage:
    System.gc();
  }


  /**
   * Builds a screen of the corresponding type.
   * @param type byte
   * @return Displayable
   */
  private Displayable buildScreen(byte type) {
    Displayable target = null;
    switch (type) {
      case (byte)1: {
        // List the message parts:
        String[] parts = state.getPartUrls(1);
        fileList = new List(Messages.getMessage(174), List.IMPLICIT);
        for (int i=0; i < parts.length; i++) {
          fileList.append(FileItem.extractFileName(parts[i]), null);
        }
        // Set commands:
        fileList.addCommand(EMCL3.notifier.backCommand);
        // The notifier field is assigned so that handleCommand compares against the same command
        // object.
        fileList.setSelectCommand(EMCL3.notifier.selectCommand = MailUtil.ensureCommand(
            EMCL3.notifier.selectCommand, Messages.getMessage(191), Command.OK, 0));
        fileList.setCommandListener(EMCL3.notifier);
        // Apply settings:
        // Optionally, default selection index:
        if (selectedIndex != 0) fileList.setSelectedIndex(selectedIndex, true);
        target = fileList;
        break;
      }

      case (byte)3:  {
        // Initialize paths:
        depth = 0;
        // Screen 3 re-reads the roots each time, so nulled entries from a previous visit are
        // restored.
        rootUrls = new String[ROOT_URLS.length];
        rootNames = new String[ROOT_URLS.length];

        int size = ROOT_URLS.length;
        for (int i=0; i < size; i++) {
          rootUrls[i] = MailUtil.getSystemProperty(ROOT_URLS[i]);
          rootNames[i] = null;
          if (rootUrls[i] != null) {
            rootNames[i] = MailUtil.getSystemProperty(ROOT_URLS[i]+".name");
            if (rootNames[i]!=null && (rootNames[i].length() > 0) && (rootNames[i].indexOf('/') > -1)) {
              // This keeps the segment between the last two slashes, so "a/Images/" becomes
              // "Images". With a single slash, ppN is -1 and the text before that slash is kept.
              int pN = rootNames[i].lastIndexOf('/', rootNames[i].length());
              int ppN = rootNames[i].lastIndexOf('/', pN - 1);
              rootNames[i] = rootNames[i].substring(ppN + 1, pN);
            }
          }
        }
        System.gc();

        // Set current path:
        pathStack = new Vector();
        pathStack.addElement( new String("/") );
        pathStack.addElement( new String(Messages.getMessage(7)) );

        fileList = new List((String) pathStack.elementAt((depth << 1) + 1), List.IMPLICIT);

        // Pop-up the roots object file list:
        if (EMCL3.hasFileApi) {
          // Fill mount points:
          FileConnection c = null;
          for (int i=0; i < rootNames.length; ++i) {
            try {
              if (rootNames[i] == null) rootUrls[i] = null;
              if (rootNames[i]!=null && rootUrls[i]!=null) {
                c = (FileConnection)Connector.open(rootUrls[i]);
                long available = c.availableSize();
                boolean hidden = c.isHidden();
                boolean readable = c.canRead();
                // Roots that report no free space above minSize, or that are hidden or unreadable,
                // are not offered.
                if ((minSize < available) && (available > -1) && !hidden && readable) {
                  fileList.append(rootNames[i], EMCL3.icons[10]);
                } else {
                  // Nulling the slot keeps mapSelectedIndex in step with the entries actually
                  // listed.
                  rootNames[i] = null;
                  rootUrls[i] = null;
                }
              }
            } catch(Throwable t) {
              rootNames[i] = null;
              rootUrls[i] = null;
            } finally {
              closeStream(c); c = null;
            }
          }

          // Set commands:
          fileList.addCommand(EMCL3.notifier.backCommand);
          // The notifier's delete command object acts as the open action here, and handleCommand
          // compares against it.
          if (fileList.size() > 0) fileList.setSelectCommand(EMCL3.notifier.deleteCommand = MailUtil.ensureCommand(
              EMCL3.notifier.deleteCommand, Messages.getMessage(188), Command.OK, 0));
          // Apply settings:
          fileList.setCommandListener(EMCL3.notifier);
          target = fileList;
        }
        break;
      }

      case (byte)4: {
        // Pop-up the current object file list:
        fileList = new List((String) pathStack.elementAt((depth << 1) + 1), List.IMPLICIT);
        // ".." is always index 0. handleCommand treats index 0 below the roots as going up one
        // level.
        fileList.append("..", EMCL3.icons[10]);

        // Connection:
        if (EMCL3.hasFileApi) {
          FileConnection c = null;
          FileConnection current = null;
          try {
            c = (FileConnection)Connector.open(currentPath);
            Enumeration enumeration = c.list();
            while (enumeration.hasMoreElements()) {
              String item = (String) enumeration.nextElement();
              current = (FileConnection)Connector.open(c.getURL() + item);
              boolean hidden = current.isHidden();
              boolean readable = current.canRead();
              boolean writable = current.canWrite();
              boolean isDir = current.isDirectory();
              if (!hidden && readable && writable) {
                if (isDir) {
                  fileList.append(item, EMCL3.icons[10]);
                } else {
                  // In save mode only directories are listed, since the user chooses a destination
                  // directory.
                  if (mode != 1) { // Files are listed only when picking a file to attach
                    long size = 0;
                    if (!isDir) size = current.fileSize();
                    // Files reporting a negative size are left out.
                    if (size > -1) fileList.append(item, null);
                  }
                }
              }
              closeStream(current); current = null;
            }
          } catch (Exception ex) {
            // After an error the list keeps the entries gathered so far, including "..".
            MailUtil.showAlert(ex.getMessage(), fileList, AlertType.ERROR, -2);
          } finally {
            closeStream(current); current = null;
            closeStream(c); c = null;
          }
        }
        // Set commands:
        fileList.addCommand(EMCL3.notifier.backCommand);
        if (fileList.size() > 0) {
          fileList.setSelectCommand(EMCL3.notifier.deleteCommand = MailUtil.ensureCommand(
              EMCL3.notifier.deleteCommand, Messages.getMessage(188), Command.OK, 0));
          // Save mode adds a second command that saves into the directory being shown.
          if (mode == 1) fileList.addCommand(EMCL3.notifier.selectCommand  = MailUtil.ensureCommand(
              EMCL3.notifier.selectCommand, Messages.getMessage(120), Command.ITEM, 1));
        }
        // Apply settings:
        fileList.setCommandListener(EMCL3.notifier);
        target = fileList;
        break;
      }

      case (byte)2: { // Get the default name for a new resource:
        // Keep the initial text within the TextBox maximum of 99, since a longer initial text is
        // rejected by the TextBox.
        if (itemName.length() > 99) itemName = itemName.substring(0, 98); // Limit the file name length:
        itemName = MailUtil.unescapeSpaces(itemName);
        nameBox = new TextBox(Messages.getMessage(40), itemName, 99, TextField.ANY);
        nameBox.addCommand(EMCL3.notifier.okCommand = MailUtil.ensureCommand(
            EMCL3.notifier.okCommand, Messages.getMessage(150), Command.OK, 0));
        nameBox.addCommand(EMCL3.notifier.backCommand);
        nameBox.setCommandListener(EMCL3.notifier);
        target = nameBox;
        break;
      }

    }

    // Remember the screen type and return the screen:
    screenType = type;
    return target;
  }


  /**
   * For clean up purposes, should be called whenever appropriate:
   */
  public void release(boolean full) {
    if (full) {
      if (nameBox != null) nameBox.setCommandListener(null);
      if (fileList != null) fileList.setCommandListener(null);
      state = null;
      itemName = null;
      rootUrls = null;
      rootNames = null;
      pathStack = null;
      currentPath = null;
      newName = null;
      fileList = null;
      nameBox = null;
    }
    System.gc();
  }


  /**
   * Closes resources without throwing exceptions.
   */
  private void closeStream(Object resource) {
    if (resource != null) {
      if (resource instanceof FileConnection) {
        // Close failures are ignored, so cleanup never interrupts the caller.
        try { try { ((FileConnection)resource).close(); } finally { resource = null; } } catch (Exception ignored) { resource = null; }
      } else if (resource instanceof OutputStream) {
        try { try { ((OutputStream)resource).close(); } finally { resource = null; } } catch (Exception ignored) { resource = null; }
      }
    }
  }


  /**
   * User action listening device.
   * @param c Command
   * @param d Displayable
   * @return boolean
   */
  public boolean handleCommand(Command c, Displayable d) {
    boolean confirmed = false;
    switch (screenType) {

      // Choose a part:
      case (byte)1: {
        if (c == EMCL3.notifier.backCommand) {
          // Done:
          confirmed = true;
          break;
        }
        if (c == EMCL3.notifier.selectCommand) {
          // Retrieve the file name:
          selectedIndex = fileList.getSelectedIndex();
          itemName = fileList.getString(selectedIndex);
          // Show the file name screen:
          EMCL3.display.setCurrent(buildScreen((byte)2));
        }
        break;
      }


      // Choose a filename:
      case (byte)2: {
        if (c == EMCL3.notifier.backCommand) {
          if (hasMultipleRoots) {
            // Return to the part list screen:
            EMCL3.display.setCurrent(buildScreen((byte)1));
          } else {
            // Done:
            confirmed = true;
          }
          break;
        }
        if (c == EMCL3.notifier.okCommand) {
          // Retrieve the file name:
          newName = nameBox.getString();
          // Show the root item file list:
          EMCL3.display.setCurrent(buildScreen((byte)3));
        }
        break;
      }

      // Choose a destination directory or file:
      case (byte)3:
      case (byte)4: {
        int targetScreenType = 4;
        int index = fileList.getSelectedIndex();

        // Open the selected root, directory or file:
        if ((c == EMCL3.notifier.deleteCommand) && ((depth <= 0) || (index != 0))) {
          if (depth == 0) {
            index = mapSelectedIndex(index);
            // The selected index 'index' refers to the original root arrays:
            currentPath = rootUrls[index];
            pathStack.addElement(currentPath);
            pathStack.addElement(rootNames[index]);
          } else {
            String file = fileList.getString(index);
            // Directory names returned by list() end with '/', so plain concatenation forms the
            // child URL.
            currentPath = currentPath + file;
            // Add the new path/name to the path stack:
            pathStack.addElement(currentPath);
            pathStack.addElement(file);
          }
          // Depth is raised before the entry type is known. In attach mode a chosen file closes
          // the browser.
          depth++;

          // Retrieve the file size of the selected entry:
          FileConnection c2 = null;
          boolean isDir = false;
          long size = 0;
          if (EMCL3.hasFileApi) {
            try {
              c2 = (FileConnection)Connector.open(currentPath);
              isDir = c2.isDirectory();
              if (!isDir) size = c2.fileSize();
            } catch (Exception ex) {
              MailUtil.showAlert(ex.getMessage(), fileList, AlertType.ERROR, -2);
            } finally {
              closeStream(c2); c2 = null;
            }
          }

          if (mode == 2) {// attach
            // Attach the chosen file if it fits into the remaining size limit:
            if (!isDir) {

              // state.timestamp serves as the running total of attached bytes, capped at 102400.
              // With 60000 already attached, freeRAM is 42400, so a 50000-byte file is refused.
              // Empty files are refused as well.
              long freeRAM = Math.max(0, 102400L - state.timestamp);
              if ((size > 0) && (size < freeRAM)) {
                // Add the file size to the running total:
                state.timestamp += size;
                // Append the url of the file to the current message:
                EMCL3.currentListScreen.appendLine(currentPath);
              } else {
                Alert a = MailUtil.createInfoAlert(Messages.getMessage(39), 3000);
                Form f = EMCL3.currentListScreen.getForm();
                EMCL3.display.setCurrent(a, f);
                while (EMCL3.display.getCurrent() != a) MailUtil.sleep(5);
                long start = System.currentTimeMillis();
                while ((EMCL3.display.getCurrent() == a) || (System.currentTimeMillis() - start < a.getDefaultTimeout())) MailUtil.sleep(5);
                a = null;
                f = null;
              }
              // The browser closes even when the file was refused, so the user returns to the
              // message form.
              confirmed = true; // return with positive status:
            }
          }

          // Otherwise show the contents of the chosen directory:
          if (!confirmed) {
            // Present the new file list:
            EMCL3.display.setCurrent(buildScreen((byte)targetScreenType));
          }
        }

        // Save into the current directory:
        else if (c == EMCL3.notifier.selectCommand) {
          // Retrieve the current directory path:
          String parent = (String) pathStack.elementAt(pathStack.size() - 2);
          if (EMCL3.hasFileApi) {
            // Append the chosen file name to the path:
            String pathAndFile = parent + newName;

            // Check if the file already exists:
            FileConnection c2 = null;
            boolean exists = false;
            try {
              c2 = (FileConnection)Connector.open(pathAndFile);
              exists = c2.exists();
            } catch (Exception ex) {
              MailUtil.showAlert(ex.getMessage(), fileList, AlertType.ERROR, -2);
            } finally {
              closeStream(c2); c2 = null;
            }

            // Back to the name box. buildScreen sets screenType to 2, so the next command is
            // handled there.
            if (exists) {
              Alert a = MailUtil.createInfoAlert(Messages.getMessage(134), 3000);
              // Present the previous file name screen:
              Displayable fileNameTextBox = buildScreen((byte)2);
              EMCL3.display.setCurrent(a, fileNameTextBox);
              while (EMCL3.display.getCurrent() != a) MailUtil.sleep(5);
              long start = System.currentTimeMillis();
              while ((EMCL3.display.getCurrent() == a) || (System.currentTimeMillis() - start < a.getDefaultTimeout())) MailUtil.sleep(5);
              a = null;
              fileNameTextBox = null;
            } else {

              // Save part:
              saveFile(pathAndFile);

              // Return with positive status when saved:
              confirmed = saveDone;
            }
          }
        }

        // Leave current directory to parent directory:
        else if ((c == EMCL3.notifier.backCommand) || ((index == 0) && (depth > 0))) {
          // Determine clear or backward:
          if (depth > 1) {
            // Remove the tail items of the path vector:
            pathStack.removeElementAt(pathStack.size() - 1);
            pathStack.removeElementAt(pathStack.size() - 1);
            depth--;
            // Set current path:
            currentPath = (String) pathStack.elementAt(depth << 1);
          } else if (depth == 1) {
            // From sub-directory back to root items:
            depth--;
            // Screen 3 rebuilds pathStack from scratch, dropping the root pair.
            targetScreenType = 3;
          } else {
            // At the root list, save mode returns to the name box and attach mode closes the
            // browser.
            if (mode == 1) { // save
              // From the root item list back to the previous file name screen:
              targetScreenType = 2;
            } else { // attach
              confirmed = true;
            }
          }
          // Present the updated file list:
          if (!confirmed) EMCL3.display.setCurrent(buildScreen((byte)targetScreenType));
        }

        break;
      }

    }

    // Garbage collect:
    release(confirmed);

    // Return command status:
    return confirmed;
  }


  /**
   * Write the file to the currently selected path/filename.
   * @param pathAndFile String
   */
  private void saveFile(String pathAndFile) {
    Alert a = MailUtil.createProgressAlert(Messages.getMessage(175), 30000);
    EMCL3.display.setCurrent(a, fileList);

    // Create the file and save the current message part in it:
    FileConnection c = null;
    OutputStream output = null;
    int start = 0;
    int size = 0;
    saveDone = false;
    try {
      state.loadPart(0);
      // Determine the byte range of the part to save:
      if (!hasMultipleRoots) { // Single part
        // Determine the last text part index of the buffer:
        int index = state.findLastTextIndex();
        start = 0;
        // With a single part, the bytes are written from offset 0, and the size is the length of
        // the part that follows the last text part.
        size = state.partEnds[index + 1] - state.partEnds[index];
      } else { // Part chosen from the list
        // Determine the last text part index of the buffer:
        int index = state.findLastTextIndex();
        // partEnds holds end offsets, and start is measured from the end of the last text part.
        // For example, with partEnds[index]=500, [index+1]=1200 and [index+2]=3000, and
        // selectedIndex 1, start = 1200-500 = 700 and size = 3000-1200 = 1800.
        int part = index + selectedIndex + 1;
        start = state.partEnds[part - 1] - state.partEnds[index];
        size = state.partEnds[part] - state.partEnds[part - 1];
      }

      // Write the part (bytes) to the file:
      c = (FileConnection)Connector.open(pathAndFile);
      // create() fails if the file exists, which is why existence is checked before saving.
      c.create();
      output = c.openOutputStream();
      output.write(MailUtil.buffer, start, size);

      // Restore the original message state:
      state.loadText(0, true);
      saveDone = true;

    } catch (Exception ex) {
      try { state.loadText(0, true); } catch (Exception ignored) { }
      MailUtil.showAlert(ex.getMessage(), fileList, AlertType.ERROR, -2);
    } finally {
      closeStream(output); output = null;
      closeStream(c); c = null;
    }
    if (!saveDone) return;

    // Inform about the completed operation:
    a = MailUtil.createConfirmAlert(Messages.getMessage(173, new String[] {(String) pathStack.elementAt((depth << 1) + 1)}), 1500);
    Displayable parent = EMCL3.currentPanel.open((byte)3, 0, -1);
    EMCL3.display.setCurrent(a, parent);
    // Wait until the alert is visible on display:
    while (EMCL3.display.getCurrent() != a) MailUtil.sleep(5);
    long start2 = System.currentTimeMillis();
    while ((EMCL3.display.getCurrent() == a) && (System.currentTimeMillis() - start2 < a.getDefaultTimeout())) MailUtil.sleep(5);
    a = null;
    parent = null;
  }


  /**
   * Maps the index of a listed root back to its index in the original array.
   */
  private int mapSelectedIndex(int indexInFiltered) {
    // Keep current:
    int count = -1;
    // Determine index:
    int max = 0;
    // This counts only the non-null roots, because roots that were dropped while listing were
    // nulled. With rootUrls [null, A, null, B], list index 1 maps to 3.
    if (rootUrls != null) if (indexInFiltered <= rootUrls.length) {
      while ((count < indexInFiltered) && (max < rootUrls.length)) if (rootUrls[max++] != null) count++;
    }
    // Return found:
    return max - 1;
  }


  /**
   * Determine the free space byte size from the file system.
   * @return long
   */
  public static long getPhotoFreeSize() {
    long size = 0;
    if (EMCL3.hasFileApi) {
      FileConnection c = null;
      try {
        // Only the photos root is checked. The result is 0 without the file API or on any failure.
        c = (FileConnection)Connector.open(System.getProperty(FileBrowserScreen.ROOT_URLS[1]));
        size = c.availableSize();
      } catch (Exception ex) {
        // No access to the file system, keep the current size.
      } finally {
        // If open failed, c is null, and the resulting exception is swallowed here.
        try { try { c.close(); } finally { c = null; } } catch (Exception ignored) { c = null; }
      }
    }
    return size;
  }

}
