package com.nokia.mid.appl.sensor.util;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import com.nokia.mid.appl.sensor.Messages;
import com.nokia.mid.appl.sensor.SensorApp;

/*
 * This class extends List and provides the ability to browser through the
 * devices file structure.
 */
public class FileBrowser extends List {

    /**
     * The parent Displayable
     */
    private Displayable parent;
    /**
     * The current depth in the stack of path names
     */
    private int depth;
    /**
     * The minimum free space a file system root needs to be listed
     */
    private int minFreeSize;
    /**
     * The display names of the file system roots
     */
    private Vector entryNames;
    /**
     * The URLs of the file system roots
     */
    private Vector paths;
    /**
     * A stack used to keep track of current location in the file system
     */
    private Vector pathStack;
    /**
     * The current path
     */
    private String currentPath;
    private String title;
    private Image folderIcon;
    private Image imageIcon;

    /**
     * Constructor taking in the parent Displayable, the minimum amount of space
     * to list, a title and the browsing mode
     *
     * @param parent - Parent Displayable
     * @param minFreeSize - Minimum amount of space to show
     * @param title
     * @param mode
     */
    public FileBrowser(Displayable parent, int minFreeSize, String title, int mode) {
        super(Messages.get(215), List.IMPLICIT);
        this.minFreeSize = minFreeSize;
        this.title = title;
        this.parent = parent;
        this.folderIcon = SensorApp.images[17];
        this.imageIcon = SensorApp.images[27];

        pathStack = new Vector();
        pathStack.addElement("/");
        currentPath="/";
        paths = FileStore.listRoots();
        entryNames = FileStore.getDisplayNames(paths);
        reload(mode);
    }

    public String getCurrentName() {

        String name;
        if (depth == 0) {
            name = Messages.get(215);
        } else {
            // pathStack holds "/" at index 0 and the current path at index depth, so depth always
            // equals pathStack.size() - 1.
            name = (String) pathStack.elementAt(depth);
            if (name.indexOf('/') > -1) {
                int sepIndex = name.lastIndexOf('/', name.length());
                sepIndex = name.lastIndexOf('/', sepIndex - 1);
                name = name.substring(sepIndex + 1, name.lastIndexOf('/', name.length()));
            }

        }
        return name;
    }

    public void reload(int mode) {
        String title = "";
        if (depth == 1) {
            String selectedPath = (String) pathStack.elementAt(depth);
            for (int x = 0; x < paths.size(); x++) {
                // Reference comparison: this matches only because navigate assigned currentPath
                // from this same paths element.
                if (currentPath == (String) paths.elementAt(x)) {
                    try {
                        title = System.getProperty(FileStore.rootPropertyPrefixes[x] + ".name");

                    } catch (ArrayIndexOutOfBoundsException ie) {
                        // Roots beyond rootPropertyPrefixes fall back to the generic title.
                        title = Messages.get(215);
                    }
                }
            }
            if (title != null && title.indexOf('/') > -1) {
                int sepIndex = title.lastIndexOf('/', title.length());
                sepIndex = title.lastIndexOf('/', sepIndex - 1);
                title = title.substring(sepIndex + 1, title.lastIndexOf('/', title.length()));


            } else if (title == null || title.length() == 0) {
                title = getCurrentName();
            }
        } else {
            title = getCurrentName();
        }
        super.setTitle(title);
        deleteAll();

        long freeSpace = 0;

        FileConnection con = null;
        if (depth == 0) {

            //List the file system roots that have enough free space
            int entries = entryNames.size();
            int count = 0;
            // Runs once per original root, since entries is read before any removal. Count only
            // advances when a root is kept, because removing shifts the next root into the same
            // index. This keeps list item i matched to paths element i, which navigate relies on.
            for (int i = 0; i < entries; i++) {
                try {
                    con = (FileConnection) Connector.open((String) paths.elementAt(count));
                    freeSpace = con.availableSize();
                            

                    // Strictly greater, so a root with exactly minFreeSize bytes free is dropped
                    // too.
                    if (minFreeSize < freeSpace) {
                        append((String) entryNames.elementAt(count), folderIcon);
                        count++;
                    } else {
                        //The file system is smaller than the min free space so
                        //remove it from the drop down
                        entryNames.removeElementAt(count);
                        // The removal is permanent for this browser, so later reloads at depth 0
                        // only retry the roots that passed before.
                        paths.removeElementAt(count);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    entryNames.removeElementAt(count);
                    paths.removeElementAt(count);

                }finally {
                    try {
                        con.close();
                    } catch (Exception e) {
                    }
                }
            }


        } else {

            try {

                con = (FileConnection) Connector.open(currentPath);
                // Hidden files are not listed. Folders keep their trailing '/', so navigate can
                // append them directly to currentPath.
                Enumeration files = con.list("*", false);
                // ".." is always item 0 below the root level, and navigate treats index 0 as going
                // back.
                append("..", folderIcon);
                while (files.hasMoreElements()) {
                    String f = (String) files.nextElement();
                    if (f.charAt(f.length() - 1) == '/') {
                        //this is a folder
                        append(f, folderIcon);
                    } else {
                        String tmpFile = f.toLowerCase();

                        // The extension check is case-insensitive, and other files are not shown
                        // at all.
                        if (tmpFile.endsWith(".jpg") || tmpFile.endsWith(".jpeg") || tmpFile.endsWith(".gif") || tmpFile.endsWith(".png") || tmpFile.endsWith(".bmp") || tmpFile.endsWith(".jfif")) {
                            append(f, imageIcon);
                        }
                    }
                }



            } catch (Exception ex) {
                ex.printStackTrace();
            }finally {
                try {
                    con.close();
                } catch (Exception e) {
                }
            }
        }
        addCommand(SensorApp.backCommand);
        // Select is only offered when something is listed. Mode 3 also gets the confirm command.
        if (size() > 0) {
            setSelectCommand(SensorApp.selectCommand);
            if (mode == 3) {
                addCommand(SensorApp.confirmCommand);
            }
        }
    }

    /**
     * Navigates to the selected item; returns an open connection when a file
     * has been selected, otherwise null
     */
    public FileConnection navigate(int mode) {
        FileConnection con = null;
        // With no selection this is -1, and the lookup throws. The outer catch swallows that, so
        // null is returned.
        int index = getSelectedIndex();

        try {
            switch (mode) {
                case 2:
                case 3:

                    if (depth > 0) {

                        // Item 0 is "..", so this pops one level.
                        if (index == 0) {
                            //navigate back
                            pathStack.removeElementAt(pathStack.size() - 1);
                            depth--;
                            currentPath = (String) pathStack.elementAt(depth);

                        } else {
                            //navigate forward or open the file
                            FileConnection tmpCon = null;
                            String tmpPath = currentPath + getString(index);

                            try {
                                tmpCon = (FileConnection) Connector.open(tmpPath);

                                if (tmpCon.isDirectory()) {
                                    currentPath = tmpPath;

                                    pathStack.addElement(tmpPath);

                                    depth++;

                                } else {
                                    //a file has been selected, returns the tmpCon
                                    con = tmpCon;
                                }


                            } catch (IOException e) {
                                e.printStackTrace();
                            } finally {
                                // The connection is closed unless it is handed to the caller, who
                                // then owns and must close it.
                                if (con == null && tmpCon != null) {
                                    tmpCon.close();
                                }
                            }

                        }
                    } else {
                        //navigate forward
                        currentPath = (String) paths.elementAt(index);
                        pathStack.addElement(currentPath);
                        depth++;
                    }
                    // Selecting a file leaves the list as it is. Only moving between folders
                    // rebuilds it.
                    if (con == null) {
                        reload(mode);
                    }
                    break;
                default:
                    break;
            }

        } catch (Exception e) {
        }
        return con;
    }

    public Displayable getParent() {
        return this.parent;
    }

    public void dispose() {
        // After this, reload and navigate can no longer be called.
        pathStack = null;
        entryNames = null;
        paths = null;

    }
}
