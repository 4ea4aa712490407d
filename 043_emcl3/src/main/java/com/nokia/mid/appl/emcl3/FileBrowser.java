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
 * FileBrowser class used for browsing FileSystem.
 */
public class FileBrowser {

    /**
     * Root properties.
     */
    private final static String[] rootProperties = { "fileconn.dir.memorycard",
    "fileconn.dir.photos",
    "fileconn.dir.videos",
    "fileconn.dir.music", "fileconn.dir.recordings"};

    /**
     * State of the FileBrowser.
     */
    private FileState state;

    /**
     * List for the root selection and choosing the folders.
     */
    private List list;

    /**
     * Text box for entering file name for save operation.
     */
    private  TextBox textBox;

    /**
     * Type of the screen currently shown.
     */
    private  byte screenType;

    /**
     * Current mode of the browsing.
     */
    private  byte mode = 0;

    /**
     * Last selection from root list.
     */
    private  int lastSelection = 0;

    /**
     * Indicates whether there are multiple items to choose from.
     */
    private  boolean multiRoot = false;

    /**
     * Name of the article (used as default save name).
     */
    private  String nameText;

    /**
     * Array of visible root paths.
     */
    private  String[] paths = null;

    /**
     * Array for root names.
     */
    private  String[] names = null;

    /**
     * Path navigation stack.
     */
    private Vector pathStack;

    /**
     * Current depth in the path navigation stack.
     */
    private  int depth;

    /**
     * Current path.
     */
    private  String currentPath;

    /**
     * Name of the file to be saved.
     */
    private  String fileName;

    /**
     * Indicates whether root paths have been loaded.
     */
    private  boolean rootsLoaded;

    /**
     * Indicates whether FileBrowser is finished.
     */
    private  boolean finished;

    /**
     * Free space a root must exceed to be listed.
     */
    private int freeSpace;

    /**
     * Creates a FileBrowser object.
     * 
     * @param browserMode
     *          Mode of the browser
     * @param fileState
     *          State information.
     */
    public FileBrowser(byte browserMode, FileState fileState) {

        mode = browserMode;
        state = fileState;
        rootsLoaded = false;
        finished = false;

        String[] items = state.getItems(1);

        // More than one item means an item list is shown first; with one item, the offset
        // arithmetic treats it as the whole data.
        multiRoot = (items != null && items.length > 1);

        // Mode 1 with null or empty items shows nothing here, and finished stays false.
        switch (browserMode) {
        case 1:
            if (multiRoot) {  // Multiple articles: show article list for selection
                EMCL3.display.setCurrent(createScreen((byte) 1));
            } else if (items != null && items.length == 1) {
                // If there is only one item, handle it like root selection
                lastSelection = 0;
                nameText = Utils.displayName(items[0]);
                finished = initSelection();
            }
            break;

        case 2:
            depth = 0;
            // A free space of -1 makes loadRoots() accept any root that reports 0 or more bytes
            // available.
            freeSpace = -1;
            EMCL3.display.setCurrent(createScreen((byte) 3));
            break;

        default:
            break;
        }

        items = null;
        System.gc();
    }

    /**
     * Creates a Displayable UI object.
     * 
     * @param screen
     *          Type of the screen to create.
     */
    private Displayable createScreen(byte screen) {
        Displayable d = null;
        String[] items = null;
        FileConnection fc = null;

        switch (screen) {
        case 1: // Root selection, multiple articles

            // Load all the articles within selected items
            items = state.getItems(1);

            list = new List(Messages.get(175), 
            Choice.IMPLICIT);

            // List up the articles available as actual objects
            for (int i = 0; i < items.length; i++) {
                list.append(Utils.displayName(items[i]), null);
            }

            list.addCommand(EMCL3.app.backCommand);
            EMCL3.app.okCommand =
                    Utils.createCommand(EMCL3.app.okCommand, Messages.get(192), 
                    Command.OK, 0);
            list.setSelectCommand(EMCL3.app.okCommand);
            list.setCommandListener(EMCL3.app);

            // Index 0 is already the default selection, so the list is only moved for a later
            // position.
            if (lastSelection != 0) {
                list.setSelectedIndex(lastSelection, true);
            }

            d = list;
            break;

        case 2: // Name input

            // A 120-character name becomes 98 characters before sanitizing, which stays under the
            // 99-character box limit.
            if (nameText.length() > 99) {
                nameText = nameText.substring(0, 99 - 1);
            }

            nameText = Utils.sanitize(nameText);

            textBox =
                    new TextBox(Messages.get(41), nameText, 
                    99, TextField.ANY);
            textBox.addCommand(EMCL3.app.saveCommand =
                    Utils.createCommand(EMCL3.app.saveCommand, Messages.get(151), 
                    Command.OK, 0));
            textBox.addCommand(EMCL3.app.backCommand);
            textBox.setCommandListener(EMCL3.app);

            d = textBox;

            break;

        case 3:

            depth = 0;
            System.gc();

            // Reset path stack
            pathStack = new Vector();
            // The stack holds pairs: the path at 2*depth and the title at 2*depth+1. For depth 2,
            // the title is element 5.
            pathStack.addElement(new String("/"));
            pathStack.addElement(new String(Messages.get(7)));
            list =
                    new List((String)pathStack.elementAt((depth << 1) + 1),
            Choice.IMPLICIT);

            if (EMCL3.fileApiAvailable) {
                // The roots are loaded once per browser. initSelection() may already have loaded
                // them filtered by the item size.
                if (!rootsLoaded) {
                    loadRoots();
                    rootsLoaded = true;
                }

                // Rejected roots are null, so list positions skip them; rootIndex() maps a
                // position back to an array index.
                for (int i = 0; i < names.length; i++) {
                    if (names[i] != null && paths[i] != null) {
                        list.append(names[i], EMCL3.icons[10]);
                    }
                }

                list.addCommand(EMCL3.app.backCommand);
                if (list.size() > 0) {
                    EMCL3.app.openCommand =
                            Utils.createCommand(EMCL3.app.openCommand, Messages.get(189), 
                            Command.OK, 0);
                    list.setSelectCommand(EMCL3.app.openCommand);
                }
                list.setCommandListener(EMCL3.app);

                d = list;
            }

            break;

        case 4:
            // Get the list of files and folders at the given path
            String currentItem = null;
            FileConnection fileConn = null;
            list =
                    new List((String)pathStack.elementAt((depth << 1) + 1),
            Choice.IMPLICIT);
            // Row 0 is always "..". handleCommand() treats index 0 at depth > 0 as going up a
            // level.
            list.append("..", EMCL3.icons[10]);

            if (EMCL3.fileApiAvailable) {
                try {
                    fc = (FileConnection)Connector.open(currentPath);
                    // Each entry gets its own connection, which is closed before the next entry is
                    // read.
                    for (Enumeration listEnum = fc.list(); listEnum.hasMoreElements();) {
                        currentItem = (String)listEnum.nextElement();

                        // create a FileConnection object
                        fileConn =
                                (FileConnection)Connector.open(fc.getURL() +
                                currentItem);

                        boolean isHidden = fileConn.isHidden();
                        boolean canRead = fileConn.canRead();
                        boolean canWrite = fileConn.canWrite();
                        boolean isDir = fileConn.isDirectory();

                        // Only entries that are visible, readable and writable are listed.
                        if (!isHidden && canRead && canWrite) {
                            if (isDir) {
                                list.append(currentItem, EMCL3.icons[10]);
                            } else if (mode != 1) {
                                long currentFileSize = 0;

                                if (!isDir) {
                                    currentFileSize = fileConn.fileSize();
                                }

                                // fileSize() returns -1 for a file that is missing or not
                                // accessible, so such entries are skipped.
                                if (currentFileSize > -1) {
                                    list.append(currentItem, null);
                                }
                            }
                        }

                        closeQuietly(fileConn);
                        fileConn = null;
                    }
                } catch (Exception e) {
                    // Entries read before the failure stay in the list.
                    Utils.showError(e.getMessage(), list, AlertType.ERROR, -2);
                } finally {
                    closeQuietly(fileConn);
                    fileConn = null;
                    closeQuietly(fc);
                    fc = null;
                }
            }

            list.addCommand(EMCL3.app.backCommand);
            if (list.size() > 0) {
                EMCL3.app.openCommand =
                        Utils.createCommand(EMCL3.app.openCommand, Messages.get(189), 
                        Command.OK, 0);
                list.setSelectCommand(EMCL3.app.openCommand);
                // Only mode 1 gets the save-here command, and it saves into the folder currently
                // shown.
                if (mode == 1) {
                    EMCL3.app.okCommand =
                            Utils.createCommand(EMCL3.app.okCommand, Messages.get(121), 
                            Command.ITEM, 1);
                    list.addCommand(EMCL3.app.okCommand);
                }
            }
            list.setCommandListener(EMCL3.app);

            d = list;
            break;
        }

        screenType = screen;
        return d;
    }

    /**
     * Releases the UI objects and data when the browser is done.
     * 
     * @param mustCleanup
     *          Whether the references should be cleared.
     */
    public void cleanup(boolean mustCleanup) {
        // The references are dropped only when the browser is done; gc runs either way.
        if (mustCleanup) {
            if (textBox != null) {
                textBox.setCommandListener(null);
            }
            if (list != null) {
                list.setCommandListener(null);
            }

            state = null;
            nameText = null;
            paths = null;
            names = null;
            pathStack = null;
            currentPath = null;
            fileName = null;
            list = null;
            textBox = null;
        }

        System.gc();
    }

    /**
     * Closes a streamable object quietly (does not throw any exceptions).
     * 
     * @param o
     *          File connection or stream to be closed.
     */
    private void closeQuietly(Object o) {
        if (o != null) {
            if (o instanceof FileConnection) {
                try {
                    ((FileConnection)o).close();
                } catch (Exception e) {
                } finally {
                    // Clearing the parameter only affects this local copy.
                    o = null;
                }

            } else if (o instanceof OutputStream) {
                try {
                    ((OutputStream)o).close();
                } catch (Exception e) {
                } finally {
                    o = null;
                }

            }
        }

        o = null;
    }

    /**
     * Handles the commands given in FileBrowser UI.
     * 
     * @param c The command to handle
     * @param d The active displayable object
     * 
     * @return Returns true if FileBrowser state is done, otherwise false (and
     *         more commands should be given).
     */
    public boolean handleCommand(Command c, Displayable d) {
        // Reset on every command. cleanup() below releases state only when this ends up true.
        finished = false;

        switch (screenType) {
        case 1:
            if (c == EMCL3.app.backCommand) {
                finished = true;
            } else if (c == EMCL3.app.okCommand) {
                lastSelection = list.getSelectedIndex();
                nameText = list.getString(lastSelection);
                finished = initSelection();   // Check free space
            }
            break;

        case 2:
            if (c == EMCL3.app.backCommand) {
                if (multiRoot) {      // More roots to show
                    EMCL3.display.setCurrent(createScreen((byte) 1));
                } else {
                    finished = true;
                }
            } else if (c == EMCL3.app.saveCommand) {
                fileName = textBox.getString();
                EMCL3.display.setCurrent(createScreen((byte) 3));
            }
            break;

        case 3:
        case 4:
            // Get the currently selected index
            int nextPanel = 4;
            int cmdIndex = list.getSelectedIndex();

            // An open on the ".." row falls through to the back branch.
            if (c == EMCL3.app.openCommand && !(depth > 0 && cmdIndex == 0)) {
                if (depth == 0) {
                    // The list position is mapped to an array index because rejected roots leave
                    // gaps.
                    currentPath = paths[rootIndex(cmdIndex)];
                    pathStack.addElement(currentPath);
                    pathStack.addElement(names[rootIndex(cmdIndex)]);
                } else {
                    String s = list.getString(cmdIndex);

                    currentPath = currentPath + s;
                    pathStack.addElement(currentPath);
                    pathStack.addElement(s);
                }

                // The depth is raised even when the selection is a file. In mode 2 that ends the
                // browser; otherwise a new listing is built.
                depth ++;

                // Check the file  (get size or find out if directory)
                FileConnection fc = null;
                boolean dir = false;
                long size = 0L;

                if (EMCL3.fileApiAvailable) {
                    try {
                        fc = (FileConnection)Connector.open(currentPath);
                        dir = fc.isDirectory();

                        if (!dir) {
                            size = fc.fileSize();
                        }
                    } catch (Exception e) {
                        Utils.showError(e.getMessage(), list, AlertType.ERROR,
                                -2);
                    } finally {
                        closeQuietly(fc);
                        fc = null;
                    }
                }

                // The budget is 100 KB (102400 bytes). With 90000 bytes used, 12400 remain, so a
                // 15000-byte file is refused. A zero-size file, or one exactly equal to the
                // remaining space, is also refused.
                if (mode == 2 && !dir) {
                    // Check for free space
                    long availableSpace = 102400L - state.usedBytes;
                    if (availableSpace < 0) {
                        availableSpace = 0;
                    }

                    boolean canFit = (size > 0) && (size < availableSpace);
                    
                    if (canFit) {
                        // The budget is counted only for files that are accepted.
                        state.usedBytes += size;
                        EMCL3.recordScreen.addLineToForm(currentPath);
                    } else {
                        Alert alert = Utils.createAlertWithTimeout(Messages.get(40), 3000);
                        Form f = EMCL3.recordScreen.getForm();
                        
                        EMCL3.display.setCurrent(alert, f);
                        
                        while (EMCL3.display.getCurrent() != alert) {
                            Utils.sleep(5);            // Wait till the alert is displayed
                        }
                        
                        long startTime = System.currentTimeMillis();
                        
                        // Waits until the alert has left the display and also its default timeout
                        // has elapsed.
                        while (EMCL3.display.getCurrent() == alert || 
                                (System.currentTimeMillis()- startTime < alert.getDefaultTimeout())) {
                            Utils.sleep(5);            // Wait till the alert dismissed
                        }
                        
                        alert = null;
                        f = null;
                        
                    }

                    // Mode 2 finishes after any file selection, whether the file fitted or not.
                    finished = true;
                }

                if (!finished) {
                    EMCL3.display.setCurrent(createScreen((byte)nextPanel));
                }
            } else if (c == EMCL3.app.okCommand) {  // Save to the selected folder
                // The last pair in the stack holds the folder now shown; its path is at size() -
                // 2.
                String pathStr = (String)pathStack.elementAt(pathStack.size() - 2);
                boolean fileExists = false;
                FileConnection fc = null;

                if (EMCL3.fileApiAvailable) {
                    pathStr += fileName;

                    try {
                        fc = (FileConnection)Connector.open(pathStr);
                        // If the probe throws, fileExists stays false and the save is still
                        // attempted after the error alert.
                        fileExists = fc.exists();
                    } catch (Exception e) {
                        Utils.showError(e.getMessage(), list, AlertType.ERROR,
                                -2);
                    } finally {
                        closeQuietly(fc);
                        fc = null;
                    }

                    if (!fileExists) {
                        saveFile(pathStr);
                        finished = true;
                    } else {
                        Alert alert =
                                Utils.createAlertWithTimeout(Messages.get(135), 3000);

                        // An existing name sends the user back to name entry behind the alert; the
                        // browser stays in progress.
                        Displayable nextScreen = createScreen((byte) 2);
                        EMCL3.display.setCurrent(alert, nextScreen);

                        while (EMCL3.display.getCurrent() != alert) {
                            Utils.sleep(5);            // Wait till the alert is displayed
                        }

                        long startTime = System.currentTimeMillis();
                        
                        while (EMCL3.display.getCurrent() == alert || 
                                (System.currentTimeMillis() - startTime < alert.getDefaultTimeout())) {
                            Utils.sleep(5);            // Wait till the alert dismissed
                        }

                        alert = null;
                        nextScreen = null;
                    }
                }
            } else if (c == EMCL3.app.backCommand || (cmdIndex == 0 && depth > 0)) {
                // If top of the stack
                if (depth > 1) {
                    pathStack.removeElementAt(pathStack.size() - 1);
                    pathStack.removeElementAt(pathStack.size() - 1);
                    depth --;
                    currentPath = (String)pathStack.elementAt(depth << 1);
                } else if (depth == 1) {
                    depth --;
                    nextPanel = 3;
                } else {
                    // At the root list, mode 1 goes back to name entry and other modes finish.
                    if (mode == 1) {
                        nextPanel = 2;
                    } else {
                        finished = true;
                    }
                }

                if (!finished) {
                    EMCL3.display.setCurrent(createScreen((byte)nextPanel));
                }
            }

            break;
        }

        cleanup(finished);
        return finished;
    }

    /**
     * Performs saving the file as the given name.
     * 
     * @param s Name to store the attachment file.
     */
    private void saveFile(String s) {
        // The progress alert lasts up to 30 seconds, shown over the list while writing.
        EMCL3.display.setCurrent(Utils.createAlert(Messages.get(176), 30000), list);

        OutputStream os = null;
        int size = 0, start = 0;
        FileConnection fc = null;

        try {
            state.select(0);
            if (!multiRoot) {
                // Single item - use all data
                int rootIndex = state.getIndex();

                start = 0;
                // With a single item, the item's length from offset 0 is written.
                size = state.offsets[rootIndex + 1] - state.offsets[rootIndex];
            } else {
                // Multi-item
                int rootIndex = state.getIndex();

                // Start and length are relative to the item's base offset. With base offset 100,
                // lastSelection 1, and offsets 400 and 700 after it, the start is 300 and the size
                // is 300.
                start = state.offsets[rootIndex + lastSelection] - state.offsets[rootIndex];
                size =
                        state.offsets[rootIndex + 1 + lastSelection] - state.offsets[rootIndex + lastSelection];
            } 

            fc = (FileConnection)Connector.open(s);
            fc.create();
            os = fc.openOutputStream();
            os.write(Utils.data, start, size);

            state.select(0, true);
        } catch (Exception e) {
            Utils.showError(e.getMessage(),
                    EMCL3.itemListScreen.showScreen((byte) 3, 0, -1), AlertType.ERROR, -2);
            return;
        } finally {
            closeQuietly(os);
            os = null;
            closeQuietly(fc);
            fc = null;
        }

        // This is reached only after a successful write. The title at 2*depth+1 is the current folder
        // name.
        Alert alert =
                Utils.createInfoAlert(Messages.get(174, new String[] {(String)pathStack.elementAt((depth << 1) + 1)}), 1500);
        Displayable nextScreen =
                EMCL3.itemListScreen.showScreen((byte) 3, 0, -1);

        EMCL3.display.setCurrent(alert, nextScreen);
        while (EMCL3.display.getCurrent() != alert) {
            Utils.sleep(5);            // Wait till the alert is displayed
        }

        long startTimeStamp = System.currentTimeMillis();
        // Unlike the waits in handleCommand(), this stops as soon as the alert leaves or its
        // default timeout passes.
        while (EMCL3.display.getCurrent() == alert &&
                (System.currentTimeMillis() - startTimeStamp < alert.getDefaultTimeout())) {
            Utils.sleep(5);            // Wait till the alert dismissed
        }

        alert = null;
        nextScreen = null;
    }

    /**
     * Converts a list position to a root index.
     * 
     * @param pos List position
     * @return Root index
     */
    private int rootIndex(int pos) {
        // With paths [a, null, c, d] and pos 1, the loop counts a and c and returns 2. If paths is
        // null or pos exceeds its length, it returns -1.
        int count = -1;
        int index = 0;

        if (paths != null && pos <= paths.length) {
            while (count < pos && index < paths.length) {
                if (paths[index++] != null) {
                    count++;
                }
            }
        }

        return index - 1;
    }

    /**
     * Determines the free space of the photos directory.
     * @return Free size of photos directory.
     */
    public static long getPhotosFreeSize() {
        long availableSpace = 0;

        if (EMCL3.fileApiAvailable) {
            FileConnection fc = null;

            try {
                // Returns 0 when the file API is unavailable or any step fails. A failed open
                // leaves fc null, and the exception from close() is swallowed.
                String photosDir = System.getProperty("fileconn.dir.photos");
                fc = (FileConnection)Connector.open(photosDir);
                availableSpace = fc.availableSize();   
            } catch (Exception e) {
            } finally {
                try {
                    fc.close();
                } catch (Exception ex) {
                } finally {
                    fc = null;
                }
            }
        }

        return availableSpace;
    }

    /**
     * Retrieves size of file at list position.
     * 
     * @param pos
     *            List position of root.
     * @return Size in bytes of original file for selected root.
     */
    private long fileSizeAt(int pos) {
        // Get the size and matching index for the selected root
        int rootIndex = state.getIndex();
        long fileSize = -1;

        // With one item, its size is its length, up to offsets[rootIndex + 1].
        if (!multiRoot) { // Setting only one so the size is the full size
            fileSize = state.offsets[rootIndex + 1] - state.offsets[rootIndex];
        } else {
            // Find the size for the selected article and set the selected index
            int articleIndex = rootIndex + pos + 1;
            fileSize =
                    state.offsets[articleIndex] - state.offsets[articleIndex - 1];
        }

        return fileSize;
    }

    /**
     * Loads root names.
     * 
     * @return Returns true if at least one root was not empty and could be listed.
     */
    private boolean loadRoots() {
        boolean goodRoot = false;

        paths = new String[rootProperties.length];
        names = new String[rootProperties.length];

        if (EMCL3.fileApiAvailable) {
            for (int i = 0; i < rootProperties.length; i++) {
                // Read path
                paths[i] = Utils.readProperty(rootProperties[i]);
                names[i] = null;

                if (paths[i] != null) {
                    names[i] = Utils.readProperty(rootProperties[i] + ".name");

                    // If the name contains / use the folder name
                    if (names[i] != null && names[i].length() > 0 &&
                            names[i].indexOf('/') > -1) {
                        // Takes the segment before the last '/': "a/b/c/" gives "c", and "x/y"
                        // gives "x".
                        int k1 = names[i].lastIndexOf('/', names[i].length());
                        int k2 = names[i].lastIndexOf('/', k1 - 1);

                        names[i] = names[i].substring(k2 + 1, k1);
                    }
                }
                if (names[i] == null) paths[i] = null;

                FileConnection fileConn = null;

                try {
                    if (names[i] != null && paths[i] != null) {
                        fileConn = (FileConnection) Connector.open(paths[i]);

                        long availableSpace = fileConn.availableSize();
                        boolean isHidden = fileConn.isHidden();
                        boolean canRead = fileConn.canRead();

                        // Root is good only if it has more free space than required
                        // and is visible and readable.
                        if ((freeSpace >= availableSpace || availableSpace <= -1) 
                                || isHidden || !canRead) {
                            names[i] = null;
                            paths[i] = null;
                        } else {
                            goodRoot = true;
                        }
                    }
                } catch (Throwable t) {
                    // Any failure while probing a root removes it from the list.
                    names[i] = null;
                    paths[i] = null;
                } finally {
                    // close the FileConnection object
                    closeQuietly(fileConn);
                    fileConn = null;
                }
            }
        }

        return goodRoot;
    }

    /**
     * Initializes selection.
     * 
     * @return Returns true if the browser is finished because no root has
     *         enough room for the file.
     */
    private boolean initSelection() {
        boolean finished = false;

        freeSpace = -1;

        if (mode == 1) {
            // The selected item's size becomes the minimum free space. The roots are reloaded so
            // the filter matches this item.
            freeSpace = (int)fileSizeAt(lastSelection);

            // Check to see if there is room for the file in the
            // folders available on the device.
            boolean goodRoot = loadRoots();
            rootsLoaded = true;

            // When no root can take the file, an alert is shown and the item list returns; the
            // browser then reports finished.
            if (!goodRoot) {
                // If not, show error
                Alert alert =
                        Utils.createAlertWithTimeout(Messages.get(9), 3000);
                Displayable nextScreen =
                        EMCL3.itemListScreen.showScreen((byte) 3, 0, -1);
                EMCL3.display.setCurrent(alert, nextScreen);
                while (EMCL3.display.getCurrent() != alert) {
                    Utils.sleep(5);
                }
                
                long startTimeStamp = System.currentTimeMillis();

                while (EMCL3.display.getCurrent() == alert &&
                        (System.currentTimeMillis() - startTimeStamp < alert.getDefaultTimeout())) {

                    Utils.sleep(5);
                }
                finished = true;
            }
        }

        // Mode 2 also reaches name entry here, since only mode 1 can set finished.
        if (!finished) {  // Ask user for name to save
            EMCL3.display.setCurrent(createScreen((byte) 2));
        }

        return finished;
    }

    /**
     * Checks if the file browser is currently active.
     * 
     * @return True if FileBrowser is in progress, otherwise false;
     */
    public boolean isInProgress() {
        return !(finished);
    }
}
