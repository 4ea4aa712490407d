package com.nokia.mid.appl.emcl3;

import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * This class is used to navigate file system roots.
 *
 * A mode must be specified in constructor to define required action:
 * - save a message part to a file with a name typed by the user
 * - pick a file to attach
 */
public final class FileBrowser {

    /**
     * System property keys for candidate roots. Each key with ".name" appended gives the root's
     * display name.
     */
    private static final String[] rootKeys = new String[]{
        "fileconn.dir.memorycard",
        "fileconn.dir.photos",
        "fileconn.dir.videos",
        "fileconn.dir.music",
        "fileconn.dir.recordings"
    };
    /** Work mode */
    private byte mode = 0;
    /** Visual component to select file */
    private List fileList;
    /** Visual component to rename a file */
    private TextBox nameBox;
    /** Model - current message */
    private StoredPage model;

    /** Selected entry while file or attachment is selected */
    private int selectedIndex = 0;
    /** Whether any additional parts are available */
    private boolean hasMultipleParts = false;

    /** Current file name without path and extension */
    private String baseName;
    /** Current file name extension */
    private String extension;
    /** Current file name */
    private String fileName;
    /** list of paths to root directories */
    private String[] rootUrls = null;
    /** list of names of root directories */
    private String[] rootNames = null;
    /** The stack to keep a path for navigation */
    private Vector pathStack;
    /** Current "dir" depth: 0 - root level */
    private int depth;
    /** Current directory path */
    private String currentUrl;
    /** File name typed in the text box with the extension appended */
    private String newFileName;
    /** Indicates root directories are obtained */
    private boolean rootsLoaded;
    /** TRUE if operation finished and controller is expecting for another user request, FALSE otherwise */
    private boolean finished;

    /** Current displayable components type */
    private byte screenType;
    /** Minimum free space a root needs to be listed, or -1 when all have to be shown */
    private int rootMinSpace;

    /**
     * Default class constructor, initialises component and shows the first screen.
     * @param mode a work mode
     * @param model a model
     */
    public FileBrowser(byte mode, StoredPage model)
    {
        this.mode = mode;
        this.model = model;
        rootsLoaded = false;
        finished = false;

        /* Check if current attachment has any additional parts and set multipart flag */
        String[] parts = model.getAttachmentUrls(1);
        // A message with a single part skips the part list and goes straight to the name box.
        hasMultipleParts = parts != null && parts.length > 1;

        switch (mode) {
            case MODE_ATTACHMENT_OPEN:
                if (hasMultipleParts) {
                    EMCL3.app.displayController.showAlertThen(null, buildScreen(FILE_OPEN));
                } else if (parts != null && parts.length == 1) {
                    selectedIndex = 0;
                    fileName = MailUtils.extractFileName(parts[0]);

                    // check if we have free space; build next screen if OK, error message if not
                    finished = checkRootsAvailable();
                }
                break;
            case MODE_FILE_OPEN:
                depth = 0; // start form root
                rootMinSpace = -1; // all roots
                // build next screen
                EMCL3.app.displayController.showAlertThen(null, buildScreen(FILE_BROWSER));
                break;
        }
        // tells hidden implementation it can start garbage collection at this very moment
        System.gc();
    }

    /**
     * Creates and returns displayable component depending on current mode
     * @param scrn Screen type ordinal
     * @return Displayable instance
     */
    private Displayable buildScreen(byte scrn)
    {
        Displayable displayable = null;
        switch (scrn) {
            case FILE_OPEN:
                {
                    String[] parts = model.getAttachmentUrls(1);
                    fileList = new List(Strings.get(183),
                            Choice.IMPLICIT);
                    for (int i = 0; i < parts.length; i++) {
                        fileList.append(MailUtils.extractFileName(parts[i]), null);
                    }
                    fileList.addCommand(EMCL3.app.backCommand);
                    EMCL3.app.okCommand = MailUtils.ensureCommand(EMCL3.app.okCommand, Strings.get(200), Command.OK, 0);
                    fileList.setSelectCommand(EMCL3.app.okCommand);
                    fileList.setCommandListener(EMCL3.app);
                    // Restores the previous choice when coming back from the name box.
                    if (selectedIndex != 0) {
                        fileList.setSelectedIndex(selectedIndex, true);
                    }
                    displayable = fileList;
                    break;
                }
            case FILE_RENAME:
                {
                    /*  Name text is built from file name truncated to MAX FILE NAME and then extension appended to it. */
                    fileName = MailUtils.decodeSpaces(fileName);
                    int dot;
                    // A dot at index 0, as in ".profile", is not treated as an extension
                    // separator.
                    if ((dot = fileName.lastIndexOf('.')) > 0) {
                        baseName = fileName.substring(0, dot);
                        extension = fileName.substring(dot, fileName.length());
                    } else {
                        baseName = fileName;
                        extension = "";
                    }
                    int dotLen = extension.length();
                    // The limit covers the name including its extension, so only the base is cut.
                    // A 140-character name ending ".jpeg" keeps 123 base characters, and the box
                    // accepts at most 123.
                    if (fileName.length() > MAX_FILE_NAME_LEN) {
                        baseName = baseName.substring(0, MAX_FILE_NAME_LEN - dotLen);
                    }
                    nameBox = new TextBox(Strings.get(47), baseName, MAX_FILE_NAME_LEN - dotLen, TextField.ANY);
                    EMCL3.app.helpCommand = MailUtils.ensureCommand(EMCL3.app.helpCommand, Strings.get(159), Command.OK, 0);
                    nameBox.addCommand(EMCL3.app.helpCommand);
                    nameBox.addCommand(EMCL3.app.backCommand);
                    nameBox.setCommandListener(EMCL3.app);
                    displayable = nameBox;
                    break;
                }
            case FILE_BROWSER:
                depth = 0;
                System.gc();
                pathStack = new Vector();
                pathStack.addElement(new String("/"));
                pathStack.addElement(new String(Strings.get(13)));
                // pathStack holds one pair per level: the directory URL at index depth*2 and its
                // title at depth*2+1. At depth 0 that is "/" and the roots title; at depth 2 the
                // entries are elements 4 and 5.
                fileList = new List((String) (pathStack.elementAt((depth << 1) + 1)), Choice.IMPLICIT);
                // Without file connection support, no list is built and null is returned.
                if (EMCL3.fileConnectionSupported) {
                    // Roots are loaded once per instance. In save mode checkRootsAvailable has
                    // already loaded them, filtered by the part size, so that filter stays in
                    // force here.
                    if (!rootsLoaded) {
                        loadRoots();
                        rootsLoaded = true;
                    }
                    for (int i = 0; i < rootNames.length; i++) {
                        if (rootNames[i] != null && rootUrls[i] != null) {
                            fileList.append(rootNames[i], EMCL3.icons[10]);
                        }
                    }
                    fileList.addCommand(EMCL3.app.backCommand);
                    if (fileList.size() > 0) {
                        EMCL3.app.selectCommand = MailUtils.ensureCommand(EMCL3.app.selectCommand, Strings.get(197), Command.OK, 0);
                        fileList.setSelectCommand(EMCL3.app.selectCommand);
                    }
                    fileList.setCommandListener(EMCL3.app);
                    displayable = fileList;
                }
                break;
            case FILES:
                {
                    fileList = new List((String) (pathStack.elementAt((depth << 1) + 1)),
                            Choice.IMPLICIT);
                    fileList.append("..", EMCL3.icons[10]);
                    if (EMCL3.fileConnectionSupported) {
                        FileConnection f = null;
                        FileConnection entry = null;
                        try {
                            f = (FileConnection) Connector.open(currentUrl);
                            // iterate through all files and directories
                            for (Enumeration e = f.list(); e.hasMoreElements();) {
                                String fname = (String) e.nextElement();
                                entry = (FileConnection) Connector.open(f.getURL() + fname);
                                boolean fHidden = entry.isHidden();
                                boolean fRead = entry.canRead();
                                boolean fWrite = entry.canWrite();
                                boolean fDir = entry.isDirectory();
                                // Only entries that are visible, readable and writable are listed.
                                if (fHidden == false && fRead && fWrite) {
                                    if (fDir) {
                                        // add the subdirectory to the file listing
                                        fileList.append(fname, EMCL3.icons[10]);
                                    } else {
                                        /* When saving an attachment only directories are listed */
                                        if (mode != MODE_ATTACHMENT_OPEN) {
                                            long fSize = 0;
                                            if (fDir == false) {
                                                fSize = entry.fileSize();
                                            }
                                            // Files reporting a negative size are left out.
                                            if (fSize > -1) {
                                                fileList.append(fname, null);
                                            }
                                        }
                                    }
                                }
                                // Each entry needs its own connection to query its attributes, and
                                // it is closed before the next one is opened.
                                closeQuietly(entry);
                            }
                        } catch (Exception e) {
                            MailUtils.showAlertFor(e.getMessage(), fileList,
                                    AlertType.ERROR, Alert.FOREVER);
                        } finally {
                            closeQuietly(entry);
                            closeQuietly(f);
                        }
                    }
                    fileList.addCommand(EMCL3.app.backCommand);
                    // Always true on this screen because ".." is appended first. In save mode a
                    // second command saves into the directory shown.
                    if (fileList.size() > 0) {
                        EMCL3.app.selectCommand = MailUtils.ensureCommand(EMCL3.app.selectCommand, Strings.get(197), Command.OK, 0);
                        fileList.setSelectCommand(EMCL3.app.selectCommand);
                        if (mode == MODE_ATTACHMENT_OPEN) {
                            EMCL3.app.okCommand = MailUtils.ensureCommand(EMCL3.app.okCommand, Strings.get(129), Command.ITEM, 1);
                            fileList.addCommand(EMCL3.app.okCommand);
                        }
                    }
                    fileList.setCommandListener(EMCL3.app);
                    displayable = fileList;
                    break;
                }
        }
        screenType = scrn;
        return displayable;
    }

    /**
     * Cleans up component for reuse.
     * @param clearReferences true to release all references held by the component
     */
    public final void reset(boolean clearReferences)
    {
        if (clearReferences) {
            if (nameBox != null) {
                nameBox.setCommandListener(null);
            }
            if (fileList != null) {
                fileList.setCommandListener(null);
            }
            model = null;
            fileName = null;
            baseName = null;
            extension = null;
            rootUrls = null;
            rootNames = null;
            pathStack = null;
            currentUrl = null;
            newFileName = null;
            fileList = null;
            nameBox = null;
        }
        /* Always clean memory */
        System.gc();
    }

    /**
     * Closes JSR 75 file connection or output stream while ignoring any exceptions.
     * @param closeable object to close
     */
    private void closeQuietly(Object closeable)
    {
        if (closeable != null) {
            if (closeable instanceof FileConnection) {
                try {
                    ((FileConnection) closeable).close();
                } catch (Exception ignored) {
                }
            } else if (closeable instanceof OutputStream) {
                try {
                    ((OutputStream) closeable).close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Process user actions and makes corresponding changes, creates new components
     * and shows them in order to move forward.
     *
     * @param c selected command
     * @param d current displayable
     * @return TRUE if action finished, FALSE otherwise
     */
    public final synchronized boolean handleCommand(Command c, Displayable d)
    {
        // isActive reports busy until a command sets this to true.
        finished = false;
        switch (screenType) {
            case FILE_OPEN:
                if (c == EMCL3.app.backCommand) {
                    // go back to message menu
                    finished = true;
                } else if (c == EMCL3.app.okCommand) {
                    selectedIndex = fileList.getSelectedIndex();
                    fileName = fileList.getString(selectedIndex);

                    // check if we have free space; build next screen if OK, error message if not
                    finished = checkRootsAvailable();
                }
                break;
            case FILE_RENAME:
                if (c == EMCL3.app.backCommand) {
                    if (hasMultipleParts) {
                        // back to the part list
                        EMCL3.app.displayController.showAlertThen(null, buildScreen(FILE_OPEN));
                    } else {
                        finished = true;
                    }
                } else if (c == EMCL3.app.helpCommand) {
                    String newName = nameBox.getString();
                    // The user edits only the base name; the original extension is always
                    // re-appended.
                    newFileName = nameBox.getString() + extension;
                    // name is correct?
                    if (newName != null && newName.length() > 0) {
                        // yes! choose the target directory
                        EMCL3.app.displayController.showAlertThen(null, buildScreen(FILE_BROWSER));
                    } else {
                        // no! show error message
                        Alert alert = MailUtils.createInfoAlert(Strings.get(48), 3 * 1000);
                        Displayable renameScreen = buildScreen(FILE_RENAME);
                        EMCL3.app.displayController.showAlertThen(alert, renameScreen);
                    }
                }
                break;
            case FILE_BROWSER:
            case FILES:
                {
                    boolean isDir = false;
                    int targetScreenType = FILES;
                    int index = fileList.getSelectedIndex();
                    // On a FILES screen, index 0 is the ".." entry. Selecting it falls through to
                    // the back branch below, which also accepts index 0 whenever depth > 0.
                    if ((c == EMCL3.app.selectCommand) && ((depth <= 0) || (index != 0))) {
                        if (depth == 0) {
                            // we are in Roots screen!
                            // select name and url for root directory
                            index = mapListIndex(index);
                            currentUrl = rootUrls[index];
                            pathStack.addElement(currentUrl);
                            pathStack.addElement(rootNames[index]);
                        } else {
                            String fname = fileList.getString(index);
                            // Directory names returned by FileConnection.list() end with '/', so
                            // appending one gives a valid URL for the next level down.
                            currentUrl = currentUrl + fname;
                            pathStack.addElement(currentUrl);
                            pathStack.addElement(fname);
                        }
                        ++depth;
                        FileConnection f = null;
                        Alert e = null;
                        long fSize = 0;
                        if (EMCL3.fileConnectionSupported) {
                            try {
                                f = (FileConnection) Connector.open(currentUrl);
                                isDir = f.isDirectory();
                                if (!isDir) {
                                    fSize = f.fileSize();
                                }
                            } catch (Exception ioException) {
                                e = MailUtils.createErrorAlert(
                                        ioException.getMessage(),
                                        Alert.FOREVER);
                                EMCL3.app.displayController.showAlert(e);
                            } finally {
                                closeQuietly(f);
                            }
                        }

                        // a file was picked for attaching
                        if (mode == MODE_FILE_OPEN && !isDir) {
                            // check file size
                            long availableSize = 102400L - model.timestamp;
                            if (availableSize < 0) {
                                availableSize = 0;
                            }
                            // Zero-length files are rejected, and so are files exactly the size of
                            // the remaining room. If opening failed, fSize stays 0, so the pick is
                            // rejected here too.
                            if (fSize > 0 && fSize < availableSize) {
                                model.timestamp += fSize;
                                EMCL3.menu.addFileName(currentUrl);
                            } else {
                                Alert alert = MailUtils.createInfoAlert(Strings.get(46), 3 * 1000);
                                Form editorForm = EMCL3.menu.getForm();
                                EMCL3.app.displayController.showAlertThen(alert, editorForm);
                            }
                            finished = true;
                        }
                        if (!finished) {
                            EMCL3.app.displayController.showAlertThen(null, buildScreen((byte) targetScreenType));
                        }
                    } else if (c == EMCL3.app.okCommand) {
                        // get directory path
                        String currentPath = (String) pathStack.elementAt(pathStack.size() - 2);

                        if (EMCL3.fileConnectionSupported) {
                            FileConnection f = null;
                            // construct file name
                            String newFilePath = currentPath + newFileName;
                            Alert alert = null;
                            boolean exists = false;
                            try {
                                f = (FileConnection) Connector.open(newFilePath);
                                exists = f.exists();
                            } catch (IllegalArgumentException e) {
                                alert = MailUtils.createErrorAlert(e.getMessage(), 3 * 1000);
                                Displayable renameScreen = buildScreen(FILE_RENAME);
                                EMCL3.app.displayController.showAlertThen(alert, renameScreen);
                            } catch (Exception ioException) {
                                alert = MailUtils.createErrorAlert(ioException.getMessage(), Alert.FOREVER);
                                EMCL3.app.displayController.showAlert(alert);
                                finished = true;
                            } finally {
                                closeQuietly(f);
                            }
                            if (alert == null) {
                                // An existing file is never overwritten; the user must pick
                                // another name.
                                if (exists) {
                                    alert = MailUtils.createInfoAlert(Strings.get(143), 3 * 1000);
                                    Displayable renameScreen = buildScreen(FILE_RENAME);
                                    EMCL3.app.displayController.showAlertThen(alert, renameScreen);
                                } else {
                                    // save file to the new path
                                    finished = saveFile(newFilePath);
                                }
                            }
                        }
                    } else if (c == EMCL3.app.backCommand || (index == 0 && depth > 0)) {
                        // Pops one URL/title pair and returns to the parent directory.
                        if (depth > 1) {
                            pathStack.removeElementAt(pathStack.size() - 1);
                            pathStack.removeElementAt(pathStack.size() - 1);
                            --depth;
                            currentUrl = (String) pathStack.elementAt(depth << 1);
                        } else if (depth == 1) {
                            --depth;
                            targetScreenType = FILE_BROWSER;
                        } else {
                            // At root level, Back returns to the name box when saving, and ends
                            // the operation when picking a file.
                            if (mode == MODE_ATTACHMENT_OPEN) {
                                targetScreenType = FILE_RENAME;
                            } else {
                                finished = true;
                            }
                        }
                        if (!finished) {
                            EMCL3.app.displayController.showAlertThen(null, buildScreen((byte) targetScreenType));
                        }
                    }
                    break;
                }
        }
        // References are released only once the operation has finished; otherwise the instance
        // keeps its state for the next command.
        reset(finished);
        return finished;
    }

    /**
     * Saves current attachment part to specified path
     *
     * @param newFilePath target path and file name
     */
    private boolean saveFile(String newFilePath)
    {
        FileConnection f = null;
        OutputStream os = null;
        Alert alert = null;
        boolean error = false;
        boolean success = false;
        try {
            f = (FileConnection) Connector.open(newFilePath);
            f.create();
            // show the wait screen
            EMCL3.app.displayController.showMessage(Strings.get(184));

            model.readAttachments(0);
            int startOffset;
            int blockLen;
            // find offsets in file for selected part.
            if (!hasMultipleParts) {
                int lastTextIndex = model.getLastTextPart();
                startOffset = 0;
                blockLen = model.segmentEnds[lastTextIndex + 1] - model.segmentEnds[lastTextIndex];
            } else {
                int lastTextIndex = model.getLastTextPart();
                int partIndex = lastTextIndex + selectedIndex + 1;
                startOffset = (model.segmentEnds[partIndex - 1] - model.segmentEnds[lastTextIndex]);
                blockLen = (model.segmentEnds[partIndex] - model.segmentEnds[partIndex - 1]);
            }

            // open an output stream to write to
            os = f.openOutputStream();
            os.write(MailUtils.dataBuffer, startOffset, blockLen);
            // Runs only after the part has been written from dataBuffer, which loadFrom(0) filled.
            model.readBody(0, true);
            success = true;
        } catch (IllegalArgumentException e) {
            alert = MailUtils.createErrorAlert(e.getMessage(), 3 * 1000);
        } catch (Exception e) {
            error = true;
            alert = MailUtils.createErrorAlert(e.getMessage(), Alert.FOREVER);
        } finally {
            closeQuietly(os);
            closeQuietly(f);
        }
        if (!error) {
            if (success) {
                String path = (String) pathStack.elementAt((depth << 1) + 1);
                alert = MailUtils.createConfirmAlert(Strings.format(182, new String[]{path}), 1500);
                EMCL3.app.displayController.showAlert(alert);
            } else {
                Displayable renameScreen = buildScreen(FILE_RENAME);
                EMCL3.app.displayController.showAlertThen(alert, renameScreen);
            }
        } else {
            EMCL3.app.displayController.showAlert(alert);
        }

        // Returns false only when the name was rejected by an IllegalArgumentException. Both
        // success and other errors end the operation.
        if (!success && !error) {
            // the name was rejected, stay on the rename screen
            return false;
        } else {
            return true;
        }
    }

    /**
     * Converts list index to index related to rootUrls array (which may have
     * empty entries if roots with too less memory is available).
     *
     * @param listIndex Index from root list selection
     * @return Index related to array
     */
    private int mapListIndex(int listIndex)
    {
        int mappedIndex = 0;
        int count = -1;

        if (rootUrls != null && listIndex <= rootUrls.length) {
            while (count < listIndex && mappedIndex < rootUrls.length) {
                if (rootUrls[mappedIndex++] != null && rootNames[mappedIndex - 1] != null) {
                    ++count;
                }
            }
        }

        // The loop stops one past the matching entry, hence the minus one.
        return mappedIndex - 1;
    }

    /**
     * Returns free space on first accessible archive.
     *
     * @return the free space on first accessible archive, 0 if none found
     */
    public static final long getFreeSpace()
    {
        long fsize = 0;
        if (EMCL3.fileConnectionSupported) {
            FileConnection f = null;
            // Starts at index 1, so the memory card key is never queried. The first root reporting
            // positive free space wins.
            for (int i = 1; i < rootKeys.length; i++) {
                if (fsize <= 0) {
                    try {
                        String url = MailUtils.getSystemProperty(rootKeys[i]);
                        f = (FileConnection) Connector.open(url);
                        fsize = f.availableSize();
                    } catch (Exception ioException) {
                        // nothing, try next root
                    } finally {
                        try {
                            f.close();
                            f = null;
                        } catch (Exception ignored) {
                            // nothing, try next root
                        }
                    }
                }
            }
        }

        return fsize;
    }


    /**
     * Returns size of currently selected part or the entire message if no parts exist
     * @param partIndex index of the selected part
     * @return the size of currently selected part or the entire message if no parts exist
     */
    private long getPartSize(int partIndex)
    {
        int lastTextIndex = model.getLastTextPart();

        long partSize = 0;
        if (!hasMultipleParts) {
            partSize = model.segmentEnds[lastTextIndex + 1] - model.segmentEnds[lastTextIndex];
        } else {
            int partIdx = lastTextIndex + partIndex + 1;
            partSize = (model.segmentEnds[partIdx] - model.segmentEnds[partIdx - 1]);
        }
        return partSize;
    }


    /**
     * Finds available root directories with more free space than rootMinSpace.
     *
     * @return true if any matching directory is available
     */
    private boolean loadRoots()
    {
        boolean available = false;

        // check which roots are available
        rootUrls = new String[rootKeys.length];
        rootNames = new String[rootKeys.length];

        if (!EMCL3.fileConnectionSupported) {
            return available;
        }

        for (int i = 0; i < rootKeys.length; i++) {
            // try to get a value for particular member first
            rootUrls[i] = MailUtils.getSystemProperty(rootKeys[i]);
            rootNames[i] = null;
            if (rootUrls[i] != null) {
                // if we have found directory, try to get it's name
                rootNames[i] = MailUtils.getSystemProperty(rootKeys[i] + ".name");
                if ((rootNames[i] != null) && (rootNames[i].length() > 0)
                        && (rootNames[i].indexOf('/') > -1)) {
                    // get last element of path
                    int lastSlash = rootNames[i].lastIndexOf('/', rootNames[i].length());
                    // find the slash before it
                    int prevSlash = rootNames[i].lastIndexOf('/', lastSlash - 1);
                    // get name of the path
                    rootNames[i] = rootNames[i].substring(prevSlash + 1, lastSlash);
                }
            }
            FileConnection fc = null;
            try {
                // Roots without a ".name" property value are never opened. They are left out of
                // the roots list.
                if ((rootNames[i] != null) && (rootUrls[i] != null)) {
                    fc = (FileConnection) Connector.open(rootUrls[i]);
                    long fSize = fc.availableSize();
                    boolean fHidden = fc.isHidden();
                    boolean fRead = fc.canRead();
                    // A root is kept only if it is visible, readable and has availableSize above
                    // rootMinSpace. A value of -1 admits any root reporting zero or more bytes.
                    if ((rootMinSpace < fSize) && (fSize > -1) && (fHidden == false) && (fRead)) {
                        // found directory with appropriate free space !
                        available = true;
                    } else {
                        rootNames[i] = null;
                        rootUrls[i] = null;
                    }
                }
            } catch (Throwable security) {
                // root is not accessible
                rootNames[i] = null;
                rootUrls[i] = null;
            } finally {
                closeQuietly(fc);
            }
        }
        return available;
    }

    /**
     * Checks if at least one root is available matching required parameters
     * by calling method loadRoots().
     *
     * If so - go to FILE_RENAME screen, otherwise - show error message and
     * go to the message menu.
     */
    private boolean checkRootsAvailable()
    {
        // Returns true when no root has room for the part. The user is then sent to the message
        // menu instead of the name box.
        boolean finished = false;

        rootMinSpace = -1; // all good roots

        // check if we have free space; build next screen if OK, error message if not
        if (mode == MODE_ATTACHMENT_OPEN) {
            // The roots offered must have more free space than the part being saved. The
            // comparison in loadRoots is strict.
            rootMinSpace = (int) getPartSize(selectedIndex);
            boolean success = loadRoots();
            rootsLoaded = true;
            if (!success) {
                // no root with enough free space
                Alert alert = MailUtils.createInfoAlert(Strings.get(15), 3 * 1000);
                Displayable listScreen = EMCL3.listMenu.createScreen((byte) 3, 0, -1);
                EMCL3.app.displayController.showAlertThen(alert, listScreen);
                finished = true;
            }
        }

        if (!finished) {
            EMCL3.app.displayController.showAlertThen(null, buildScreen(FILE_RENAME));
        }

        return finished;
    }

    /**
     * Checks state and returns information about work progress.
     *
     * @return TRUE if component is busy and another request cannot be accepted
     */
    public final boolean isActive()
    {
        boolean active = true;
        if (!finished) {
            active = true;
        } else {
            // action was finished
            active = false;
        }
        return active;
    }


    /**
     * Work modes passed to the constructor.
     */
    private static final byte MODE_ATTACHMENT_OPEN = 1;
    private static final byte MODE_FILE_OPEN = 2;

    /**
     * Screen types stored in screenType to route handleCommand.
     */
    private static final byte FILES = 4;
    private static final byte FILE_BROWSER = 3;
    private static final byte FILE_RENAME = 2;
    private static final byte FILE_OPEN = 1;

    /**
     * Maximum length of a saved file name including its extension.
     */
    private static final int MAX_FILE_NAME_LEN = 128;
}
