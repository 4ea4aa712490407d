/*
 * Shows a MIDP list for browsing the device file system: the root level lists storage roots from
 * FileUtils whose free space exceeds a given minimum, and deeper levels list subfolders plus image
 * files chosen by extension. The constructor seeds the path stack with "/" and builds the root
 * list. Each selectEntry call either moves one level down or up, updating currentPath, pathStack
 * and depth together before rebuilding the list through load, or returns an open connection for a
 * chosen file. Root entries that are not shown are also removed from the paths and titles vectors,
 * so list positions keep matching vector indices.
 */
package com.nokia.mid.appl.sensor.util;

import com.nokia.mid.appl.sensor.Messages;
import com.nokia.mid.appl.sensor.Sensor;
import com.nokia.mid.appl.sensor.SensorScreens;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public final class FileBrowser extends List {

    private Displayable parent;
    // 0 for the root list, one more for each opened folder
    private int depth;
    /**
     * Minimum free space a root needs; a root whose availableSize is not greater than this is
     * removed from the root list.
     */
    private int MIN_FILESIZE;
    /**
     * Display names of the roots, index-parallel with paths; load removes entries from both in
     * pairs, so an index into one fits the other.
     */
    private Vector titles;
    private Vector paths;
    /**
     * One path per level: element 0 is "/" for the root list, and while navigating the element at
     * index depth equals currentPath, because every push or pop changes depth in the same step.
     */
    private Vector pathStack;
    private String currentPath;
    private Image folderIcon;
    private Image imageIcon;

    /**
     * size sets MIN_FILESIZE, parent is kept only for getParentDisplay, and type is passed to
     * load, where 3 adds the abort command; title is not read.
     */
    public FileBrowser(Displayable parent, int size, String title, final int type) {
        super(Messages.get(214), List.IMPLICIT);
        this.MIN_FILESIZE = size;
        this.parent = parent;

        folderIcon = SensorScreens.images[17];
        imageIcon = SensorScreens.images[27];

        currentPath = "/";
        pathStack = new Vector();
        pathStack.addElement(currentPath);
        paths = FileUtils.getDirectoryUrls();
        titles = FileUtils.getDirectoryNames();
        load(type);

    }

    private String currentFolderName() {

        // we're at top level?
        if (depth == 0) {
            return Messages.get(214);
        }
        String path = (String) pathStack.elementAt(depth);

        if (path.indexOf('/') > -1) {
            int last = path.lastIndexOf('/', path.length());
            int secondLast = path.lastIndexOf('/', last - 1);
            path = path.substring(secondLast + 1, last);
        }
        return path;
    }

    /**
     * Rebuilds the list for the current depth: sets the title, clears all items, appends the
     * entries, then adds commands, with the select and abort commands only when the list is not
     * empty.
     */
    private void load(int type) {
        FileConnection fc = null;
        String title = "";
        // are we at the first level
        if (depth == 1) {
            // look up path in paths, and get a user-friendly name
            for (int i = 0; i < this.paths.size(); i++) {
                if (currentPath == (String) paths.elementAt(i)) {
                    try {
                        // The index into fileConnDirs is shifted by one when the private directory
                        // is present; an index past the end falls back to the root caption.
                        title = SensorUtils.getSystemProperty(FileUtils.fileConnDirs[Sensor.privateDirAvailable ? (1 + i) : i] + ".name");
                    } catch (ArrayIndexOutOfBoundsException e) {
                        title = Messages.get(214);
                    }
                }
            }
            // A name containing '/' is cut to its last segment, as in currentFolderName; a null or
            // empty name falls back to the folder name.
            if (title != null && title.indexOf('/') > -1) {
                int last = title.lastIndexOf('/', title.length());
                int secondLast = title.lastIndexOf('/', last - 1);
                title = title.substring(secondLast + 1, last);
            } else if (title == null || title.length() == 0) {
                title = currentFolderName();
            }
        } else {
            title = currentFolderName();
        }

        super.setTitle(title);
        deleteAll();

        if (depth == 0) {

            int fileCount = titles.size();
            int notAccess = 0;

            // notAccess counts the entries already removed, so i - notAccess is where root i now
            // sits in the shrinking vectors; e.g. if root 0 is dropped, root 1 is read at index 0.
            for (int i = 0; i < fileCount; i++) {

                try {

                    fc = (FileConnection) Connector.open((String) paths.elementAt(i - notAccess));
                    long availableSize = fc.availableSize();

                    // A root with too little free space, like one that fails to open, is removed
                    // rather than shown, which lets selectEntry index paths by list position.
                    if (this.MIN_FILESIZE < availableSize) {
                        append((String) titles.elementAt(i - notAccess), folderIcon);
                    } else {
                        titles.removeElementAt(i - notAccess);
                        paths.removeElementAt(i - notAccess);
                        notAccess += 1;
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                    titles.removeElementAt(i - notAccess);
                    paths.removeElementAt(i - notAccess);
                    notAccess += 1;
                } finally {
                    try {
                        fc.close();
                    } catch (Exception e) {
                    }
                }
            }
        } else {

            try {

                fc = (FileConnection) Connector.open(currentPath);
                // The false argument leaves hidden entries out of the listing.
                Enumeration e = fc.list("*", false);

                // append special directory indicating parent
                append("..", folderIcon);

                // ".." sits at index 0, which selectEntry reads as the step up; names ending in
                // '/' are folders, and other files appear only with an image extension, compared
                // case-insensitively.
                while (e.hasMoreElements()) {
                    String fileName = (String) e.nextElement();

                    if (fileName.charAt(fileName.length() - 1) == '/') {
                        append(fileName, folderIcon);
                    } else {
                        String lowerName = fileName.toLowerCase();
                        if (lowerName.endsWith(".jpg") || lowerName.endsWith(".jpeg")
                                || lowerName.endsWith(".gif") || lowerName.endsWith(".png")
                                || lowerName.endsWith(".bmp") || lowerName.endsWith(".jfif")) {
                            append(fileName, imageIcon);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (fc != null) {
                    try {
                        fc.close();
                    } catch (Exception ex) {
                    }
                }
            }
        }
        // In MIDP, adding a command the screen already has does nothing, so repeated loads do not
        // duplicate these.
        addCommand(SensorScreens.homeCommand);
        if (size() > 0) {
            setSelectCommand(SensorScreens.nextCommand);
            if (type == 3) {
                addCommand(SensorScreens.abortCommand);
            }

        }
    }

    /**
     * Commands 2 and 3 navigate; any other command changes nothing and returns null. When a file
     * is chosen, its open FileConnection is returned and the list is not reloaded, and the caller
     * then owns and must close it. Any exception, such as index -1 from an empty list, is
     * swallowed and null is returned.
     */
    public final FileConnection selectEntry(final int command) {
        FileConnection ret = null;

        int selected = getSelectedIndex();
        try {

            switch (command) {
                case 2:
                case 3:
                    // Navigate within filesystem
                    if (depth > 0) {
                        if (selected == 0) {
                            // Display parent
                            pathStack.removeElementAt(pathStack.size() - 1);
                            currentPath = (String) pathStack.elementAt(--depth);

                        } else {
                            // Folder names from the list end with '/', so appending one to
                            // currentPath yields the next folder's URL.
                            String path = currentPath + getString(selected);
                            FileConnection fc = null;
                            try {
                                fc = (FileConnection) Connector.open(path);
                                if (fc.isDirectory()) {
                                    currentPath = path;
                                    pathStack.addElement(path);
                                    depth += 1;
                                } else {
                                    ret = fc;
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            } finally {
                                // The connection is closed unless it is being returned; if opening
                                // failed, the state is unchanged and load below redraws the same
                                // folder.
                                if (ret == null && fc != null) {
                                    fc.close();
                                }
                            }
                        }
                    } else {
                        // The root list
                        currentPath = (String) paths.elementAt(selected);
                        // The selected position is used directly as an index into paths, which
                        // matches because load removed every root it did not append.
                        pathStack.addElement(currentPath);
                        depth += 1;
                    }
                    // Only navigation reloads the list; when a file is returned, the current list
                    // stays as it is.
                    if (ret == null) {
                        load(command);
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
        }
        return ret;
    }

    /**
     * @return the parent
     */
    public final Displayable getParentDisplay() {
        return parent;
    }

    /**
     * Drops the vectors; afterwards navigation would reach null vectors, so this belongs only to a
     * browser that is being discarded.
     */
    public final void release() {
        pathStack = null;
        titles = null;
        paths = null;
    }
}
