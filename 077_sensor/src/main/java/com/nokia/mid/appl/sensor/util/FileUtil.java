/*
 * Wraps the JSR-75 FileConnection API with static helpers for the application's storage tree:
 * measuring free and used space, creating, emptying and copying folders, and saving or loading one
 * UTF string per file. Every folder URL comes from getPath, which reads the photos directory
 * property on each call and, as a side effect, sets SensorConfig.useDefaultRoots;
 * getCollectionNames and getCollectionPaths read that flag without setting it, so they see
 * whatever the latest getPath call left. initDirectories creates the root, records in
 * SensorConfig.storageAvailable whether enough space is free, and only then builds the hidden
 * subfolders. saveBuffer pairs with renameWithBackup and restoreFromBackup so that a failed write
 * puts the previous file back.
 */
package com.nokia.mid.appl.sensor.util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Image;

import com.nokia.mid.appl.sensor.SensorConfig;
import com.nokia.mid.appl.sensor.StringResources;

public class FileUtil {
    public static final long getFreeSpace() {
        try {
            // Mode 1 is Connector.READ. Any IOException while opening or querying the root reports
            // 0 free bytes, which initDirectories then treats as too little storage.
            final FileConnection fileConnection = (FileConnection)Connector.open(getPath(9), 1);
            final long availableSize = fileConnection.availableSize();
            fileConnection.close();
            return availableSize;
        }
        catch (IOException ex) {
            return 0L;
        }
    }
    
    public static final long getRootDirectorySize() {
        return getDirectorySize(getPath(9));
    }
    
    public static final long getDirectorySize(final String path) {
        try {
            final FileConnection fileConnection = (FileConnection)Connector.open(path, 1);
            // The true argument counts hidden files too. A -1 result is folded to 0, so callers
            // get 0 both on failure and for an empty folder.
            long directorySize = fileConnection.directorySize(true);
            if (directorySize == -1L) {
                directorySize = 0L;
            }
            fileConnection.close();
            return directorySize;
        }
        catch (IOException ex) {
            return 0L;
        }
    }
    
    /**
     * Returns -1 for a null or empty path, a missing file, a directory or any I/O error, and
     * otherwise the byte size narrowed from long to int, so sizes above Integer.MAX_VALUE do not
     * fit in the result.
     */
    public static final int getFileSize(final String path) {
        int fileSize = -1;
        FileConnection fileConnection= null;
        // A URL built by concatenating a null prefix with String.valueOf begins with the text
        // null, so such paths are rejected here instead of being passed to Connector.open.
        if (path == null || path.length() <= 0 || path.startsWith("null")) {
            fileSize = -1;
        }
        else {
            try {
                fileConnection = (FileConnection)Connector.open(path, 1);
                if (fileConnection.exists() && !fileConnection.isDirectory()) {
                    fileSize = (int)fileConnection.fileSize();
                }
            }
            catch (IOException ex) {
                fileSize = -1;
            }
            finally {
                try {
                    if (fileConnection != null) {
                        fileConnection.close();
                    }
                }
                catch (IOException ignored) {}
            }
        }
        return fileSize;
    }
    
    /**
     * Moves dir+name to dir+name.bak inside the same folder. Mode 3 is READ_WRITE. A stale .bak is
     * deleted first because FileConnection.rename fails when the target name already exists. If
     * the original file is missing, no backup is made and no error is raised.
     */
    public static final void renameWithBackup(final String dir, final String name) throws IOException {
        FileConnection fileConnection = null;
        try {
            fileConnection = (FileConnection)Connector.open(String.valueOf(String.valueOf(dir)) + name + ".bak", 3);
            if (fileConnection.exists()) {
                fileConnection.delete();
            }
            fileConnection.close();
            fileConnection = (FileConnection)Connector.open(String.valueOf(dir) + name, 3);
            if (fileConnection.exists()) {
                // rename takes only the new file name, not a full URL, which is why dir is not
                // prepended here.
                fileConnection.rename(String.valueOf(String.valueOf(name)) + ".bak");
            }
            fileConnection.close();
        }
        catch (Exception ex) {
            try {
                fileConnection.close();
            }
            catch (Exception ignored) {}
            ex.printStackTrace();
            throw new IOException(ex.getMessage());
        }
    }
    
    /**
     * Undoes renameWithBackup: when dir+name.bak exists, the current file is deleted first so the
     * rename back to name can succeed. Without a backup nothing changes.
     */
    public static final void restoreFromBackup(final String dir, final String name) throws IOException {
        try {
            final FileConnection backupConnection = (FileConnection)Connector.open(String.valueOf(String.valueOf(dir)) + name + ".bak", 3);
            if (backupConnection.exists()) {
                final FileConnection fileConnection = (FileConnection)Connector.open(String.valueOf(dir) + name, 3);
                if (fileConnection.exists()) {
                    fileConnection.delete();
                }
                fileConnection.close();
                backupConnection.rename(name);
            }
            backupConnection.close();
        }
        catch (Exception ex) {
            throw new IOException(ex.getMessage());
        }
    }
    
    /**
     * Removes every file and subfolder under path but keeps path itself, since deleteDirectory is
     * false. Returns false if opening or listing throws; single files that fail to delete are
     * skipped and still yield true.
     */
    public static final boolean clearDirectory(final String path) {
        FileConnection fileConnection = null;
        try {
            fileConnection = (FileConnection)Connector.open(path);
            deleteContents(fileConnection, path, null, false);
            return true;
        }
        catch (Exception ex) {
            return false;
        }
        finally {
            try {
                fileConnection.close();
            }
            catch (Exception ignored) {}
        }
    }
    
    /**
     * path must end with a slash because listed names are appended to it directly; listed
     * subfolder names end with a slash, so recursive child paths keep that form. The filter
     * applies only at this level, since recursion passes null. The true argument to list includes
     * hidden entries. A missing folder returns quietly, and one file that cannot be deleted is
     * printed and skipped, so removal is best effort.
     */
    public static final void deleteContents(final FileConnection fileConnection, final String path, final String filter, final boolean deleteDirectory) throws IOException{
        if (!fileConnection.exists()) {
            return;
        }
        Enumeration list = null;
        if (filter == null) {
            list = fileConnection.list("*", true);
        }
        else {
            list = fileConnection.list(filter, true);
        }
        FileConnection childConnection = null;
        while (list.hasMoreElements()) {
            final String childPath = String.valueOf(path) + (String)list.nextElement();
            childConnection = (FileConnection)Connector.open(childPath);
            if (!childConnection.isDirectory()) {
                try {
                    childConnection.delete();
                    childConnection.close();
                }
                catch (IOException ex) {
                    ex.printStackTrace();
                    try {
                        childConnection.close();
                    }
                    catch (Exception ignored) {}
                }
                continue;
            }

            // Directories are emptied recursively and then removed
            deleteContents(childConnection, childPath, null, true);
        }
        // The folder itself goes last, after its children, because FileConnection.delete fails on
        // a folder that is not empty. Errors here are ignored.
        if (deleteDirectory) {
            try {
            	fileConnection.delete();
            	fileConnection.close();
            }
            catch (Exception ignored) {}
        }
    }
    
    /**
     * A missing file is a no-op and every error is swallowed; the finally block closes the
     * connection even when open failed, with the resulting exception ignored.
     */
    public static final void deleteFile(final String path) {
    	FileConnection fileConnection = null;
        try {
            fileConnection = (FileConnection)Connector.open(path);
            if (fileConnection.exists()) {
            	fileConnection.delete();
            }
        }
        catch (Exception ex) {
            return;
        }
        finally {
            try {
                fileConnection.close();
            }
            catch (Exception ignored) {}
        }
    }
    
    /**
     * Returns true only when this call made the folder; an existing folder returns false
     * unchanged, and copyDirectory and saveBuffer branch on that result.
     */
    public static final boolean createDirectory(final String path, final boolean hidden) throws IOException {
        final FileConnection fileConnection = (FileConnection)Connector.open(path);
        if (!fileConnection.exists()) {
            fileConnection.mkdir();
            fileConnection.setHidden(hidden);
            fileConnection.close();
            return true;
        }
        fileConnection.close();
        return false;
    }
    
    /**
     * Copies only the entries listed directly under source into target; equal paths, compared
     * ignoring case, are a no-op. An existing target is emptied first, and a new one gets the
     * hidden flag, while every copied file is always marked hidden. Both paths must end with a
     * slash since file names are appended to them.
     */
    public static final void copyDirectory(final String source, final String target, final boolean hidden) throws Exception {
        if (source.equalsIgnoreCase(target)) {
            return;
        }
        if (!createDirectory(target, hidden)) {
            final FileConnection targetDirConnection = (FileConnection)Connector.open(target);
            try {
                deleteContents(targetDirConnection, target, null ,false);
            }
            finally {
                targetDirConnection.close();
            }
        }
        FileConnection fileConnection = (FileConnection)Connector.open(source);
        // Names, hidden ones included, are collected before the source connection is closed; each
        // entry is then opened separately by full URL.
        final Enumeration list = fileConnection.list("*", true);
        fileConnection.close();
        fileConnection = null;
        FileConnection targetConnection = null;
        DataInputStream dataInputStream = null;
        DataOutputStream dataOutputStream = null;
        final byte[] buffer = new byte[4096];
        try {
            while (list.hasMoreElements()) {
                final String fileName = (String)list.nextElement();
                fileConnection = (FileConnection)Connector.open(String.valueOf(source) + fileName);
                dataInputStream = fileConnection.openDataInputStream();
                targetConnection = (FileConnection)Connector.open(String.valueOf(target) + fileName);
                targetConnection.create();
                targetConnection.setHidden(true);
                dataOutputStream = targetConnection.openDataOutputStream();
                int read = 0;
                // Only the count actually read is written, so the last block is not padded: a
                // 10000-byte file goes out as 4096, 4096 and 1808 bytes through the one shared
                // 4096-byte buffer.
                while ((read = dataInputStream.read(buffer, 0, buffer.length)) != -1) {
                    dataOutputStream.write(buffer, 0, read);
                }
                dataOutputStream.close();
                dataInputStream.close();
                fileConnection.close();
                targetConnection.close();
            }
        }
        catch (IOException ex) {
            try {
                dataOutputStream.close();
            }
            catch (Exception ignored) {}
            try {
                dataInputStream.close();
            }
            catch (Exception ignored) {}
            try {
                fileConnection.close();
            }
            catch (Exception ignored) {}
            try {
                targetConnection.close();
            }
            catch (Exception ignored) {}
            throw ex;
        }
    }
    
    /**
     * Order matters: the root must exist before its free space is measured, and subfolders are
     * created only when that check passes. Any exception stops the remaining steps silently.
     */
    public static final void initDirectories() {
        try {
            FileConnection fileConnection = (FileConnection)Connector.open(getPath(9));
            if (!fileConnection.exists()) {
                fileConnection.mkdir();
            }
            fileConnection.close();
            // Below 100000 free bytes, including the 0 that getFreeSpace returns on error, storage
            // is flagged unavailable and no subfolders are created.
            if (getFreeSpace() < 100000L) {
            	SensorConfig.storageAvailable = false;
                return;
            }
            SensorConfig.storageAvailable = true;
            fileConnection = (FileConnection)Connector.open(getPath(5));
            if (!fileConnection.exists()) {
                fileConnection.mkdir();
            }
            fileConnection.setHidden(true);
            fileConnection.close();
            // The frames folder is filled only when it is newly made: each image named by string
            // resources 238 to 252 is loaded from the application's own resources and saved under
            // the same name. One failed image stops the rest, but the folder is still kept and
            // hidden.
            fileConnection = (FileConnection)Connector.open(getPath(7));
            if (!fileConnection.exists()) {
                fileConnection.mkdir();
                try {
                    String name = StringResources.get(238);
                    Image image = Image.createImage("/" + name);
                    MessageUtil.saveImage(image, null, image.getWidth(), image.getHeight(), getPath(7) + name);
                    name = StringResources.get(239);
                    image = Image.createImage("/" + name);
                    MessageUtil.saveImage(image, null, image.getWidth(), image.getHeight(), getPath(7) + name);
                    name = StringResources.get(240);
                    image = Image.createImage("/" + name);
                    MessageUtil.saveImage(image, null, image.getWidth(), image.getHeight(), getPath(7) + name);
                    name = StringResources.get(241);
                    image = Image.createImage("/" + name);
                    MessageUtil.saveImage(image, null, image.getWidth(), image.getHeight(), getPath(7) + name);
                    name = StringResources.get(242);
                    image = Image.createImage("/" + name);
                    MessageUtil.saveImage(image, null, image.getWidth(), image.getHeight(), getPath(7) + name);
                    name = StringResources.get(243);
                    image = Image.createImage("/" + name);
                    MessageUtil.saveImage(image, null, image.getWidth(), image.getHeight(), getPath(7) + name);
                    name = StringResources.get(244);
                    image = Image.createImage("/" + name);
                    MessageUtil.saveImage(image, null, image.getWidth(), image.getHeight(), getPath(7) + name);
                    name = StringResources.get(245);
                    image = Image.createImage("/" + name);
                    MessageUtil.saveImage(image, null, image.getWidth(), image.getHeight(), getPath(7) + name);
                    name = StringResources.get(246);
                    image = Image.createImage("/" + name);
                    MessageUtil.saveImage(image, null, image.getWidth(), image.getHeight(), getPath(7) + name);
                    name = StringResources.get(247);
                    image = Image.createImage("/" + name);
                    MessageUtil.saveImage(image, null, image.getWidth(), image.getHeight(), getPath(7) + name);
                    name = StringResources.get(248);
                    image = Image.createImage("/" + name);
                    MessageUtil.saveImage(image, null, image.getWidth(), image.getHeight(), getPath(7) + name);
                    name = StringResources.get(249);
                    image = Image.createImage("/" + name);
                    MessageUtil.saveImage(image, null, image.getWidth(), image.getHeight(), getPath(7) + name);
                    name = StringResources.get(250);
                    image = Image.createImage("/" + name);
                    MessageUtil.saveImage(image, null, image.getWidth(), image.getHeight(), getPath(7) + name);
                    name = StringResources.get(251);
                    image = Image.createImage("/" + name);
                    MessageUtil.saveImage(image, null, image.getWidth(), image.getHeight(), getPath(7) + name);
                    name = StringResources.get(252);
                    image = Image.createImage("/" + name);
                    MessageUtil.saveImage(image, null, image.getWidth(), image.getHeight(), getPath(7) + name);
                }
                catch (Exception ignored) {
                }
            }
            fileConnection.setHidden(true);
            fileConnection.close();
            // When this folder is first created it also receives a frame.png copy through
            // createFrameImage.
            fileConnection = (FileConnection)Connector.open(getPath(4));
            if (!fileConnection.exists()) {
                fileConnection.mkdir();
                createFrameImage();
            }
            fileConnection.setHidden(true);
            fileConnection.close();
            fileConnection = (FileConnection)Connector.open(getPath(6));
            if (!fileConnection.exists()) {
                fileConnection.mkdir();
            }
            fileConnection.setHidden(true);
            fileConnection.close();
            fileConnection = (FileConnection)Connector.open(getPath(0));
            if (!fileConnection.exists()) {
                fileConnection.mkdir();
            }
            fileConnection.setHidden(true);
            fileConnection.close();
            fileConnection = (FileConnection)Connector.open(getPath(8));
            if (!fileConnection.exists()) {
                fileConnection.mkdir();
            }
            fileConnection.setHidden(true);
            fileConnection.close();
        }
        catch (Exception ignored) {}
    }
    
    /**
     * Loads the image named by string resource 238, the same first image placed in the frames
     * folder, and saves it as frame.png in the getPath(4) folder; every failure is ignored.
     */
    public static final void createFrameImage() {
        try {
        	String name = StringResources.get(238);
            Image image = Image.createImage("/" +name);
            MessageUtil.saveImage(image, null, image.getWidth(), image.getHeight(), getPath(4) + "frame.png");
        }
        catch (Exception ignored) {
        }
    }
    
    /**
     * Maps a folder type from 0 to 10 to a URL ending with a slash; any other type returns null.
     * Types 4 and 6 resolve to the same folder. Each call re-reads the photos property and updates
     * SensorConfig.useDefaultRoots, so the mode follows the device at that moment.
     */
    public static final String getPath(final int type) {
        final String systemProperty = MessageUtil.getSystemProperty(FileUtil.DIR_PROPERTY_KEYS[0]);
        if (systemProperty != null && systemProperty.length() != 0) {
        	SensorConfig.useDefaultRoots = false;
        }
        else {
        	SensorConfig.useDefaultRoots = true;
        }
        String path = null;
        if (SensorConfig.useDefaultRoots) {
            switch (type) {
                case 0: {
                    path = "file:///Sensor/Messages/";
                    break;
                }
                case 1: {
                    path = "file:///Sensor/Messages/I/";
                    break;
                }
                case 2: {
                    path = "file:///Sensor/Messages/O/";
                    break;
                }
                case 3: {
                    path = "file:///Sensor/Messages/D/";
                    break;
                }
                case 4: {
                    path = "file:///Sensor/MyFolio/";
                    break;
                }
                case 5: {
                    path = "file:///Sensor/Collection/";
                    break;
                }
                case 6: {
                    path = "file:///Sensor/MyFolio/";
                    break;
                }
                case 7: {
                    path = "file:///Sensor/Frames/";
                    break;
                }
                case 8: {
                    path = "file:///Sensor/Temp/";
                    break;
                }
                case 9: {
                    path = "file:///Sensor/";
                    break;
                }
                case 10: {
                    path = "file:///Sensor/MyFolio.bak/";
                    break;
                }
            }
        }
        else {
            switch (type) {
                case 0: {
                    path = String.valueOf(MessageUtil.getSystemProperty(FileUtil.DIR_PROPERTY_KEYS[0])) + "Sensor/" + "Messages" + "/";
                    break;
                }
                case 1: {
                    path = String.valueOf(MessageUtil.getSystemProperty(FileUtil.DIR_PROPERTY_KEYS[0])) + "Sensor/" + "Messages" + "/" + 'I' + "/";
                    break;
                }
                case 2: {
                    path = String.valueOf(MessageUtil.getSystemProperty(FileUtil.DIR_PROPERTY_KEYS[0])) + "Sensor/" + "Messages" + "/" + 'O' + "/";
                    break;
                }
                case 3: {
                    path = String.valueOf(MessageUtil.getSystemProperty(FileUtil.DIR_PROPERTY_KEYS[0])) + "Sensor/" + "Messages" + "/" + 'D' + "/";
                    break;
                }
                case 4: {
                    path = String.valueOf(MessageUtil.getSystemProperty(FileUtil.DIR_PROPERTY_KEYS[0])) + "Sensor/" + "MyFolio" + "/";
                    break;
                }
                case 5: {
                    path = String.valueOf(MessageUtil.getSystemProperty(FileUtil.DIR_PROPERTY_KEYS[0])) + "Sensor/" + "Collection" + "/";
                    break;
                }
                case 6: {
                    path = String.valueOf(MessageUtil.getSystemProperty(FileUtil.DIR_PROPERTY_KEYS[0])) + "Sensor/" + "MyFolio" + "/";
                    break;
                }
                case 7: {
                    path = String.valueOf(MessageUtil.getSystemProperty(FileUtil.DIR_PROPERTY_KEYS[0])) + "Sensor/" + "Frames" + "/";
                    break;
                }
                case 8: {
                    path = String.valueOf(MessageUtil.getSystemProperty(FileUtil.DIR_PROPERTY_KEYS[0])) + "Sensor/" + "Temp" + "/";
                    break;
                }
                case 9: {
                    path = String.valueOf(MessageUtil.getSystemProperty(FileUtil.DIR_PROPERTY_KEYS[0])) + "Sensor/";
                    break;
                }
                case 10: {
                    path = String.valueOf(MessageUtil.getSystemProperty(FileUtil.DIR_PROPERTY_KEYS[0])) + "Sensor/" + "MyFolio" + ".bak" + "/";
                    break;
                }
            }
        }
        return path;
    }
    
    /**
     * Type 12 gives the collection folder plus name and a slash, type 11 the same with a tmp_
     * prefix, for example .../Collection/tmp_a/ for name a; any other type returns null.
     */
    public static final String getCollectionSubPath(final int type, final String name) {
        String path = null;
        if (type == 12) {
            path = String.valueOf(getPath(5)) + name + "/";
        }
        else if (type == 11) {
            path = String.valueOf(getPath(5)) + "tmp_" + name + "/";
        }
        return path;
    }
    
    /**
     * Builds one display name per entry in DIR_PROPERTY_KEYS, reading each key with .name appended
     * as its property. The mode comes from SensorConfig.useDefaultRoots as left by the latest
     * getPath call; empty names are skipped.
     */
    public static final Vector getCollectionNames(final Vector vector) {
        final int length = FileUtil.DIR_PROPERTY_KEYS.length;
        final Vector<String> names = new Vector<String>();
        for (int i = 0; i < length; ++i) {
            String name = null;
            if (SensorConfig.useDefaultRoots) {
                name = "file:///Test" + i + "/";
            }
            else {
                name = MessageUtil.getSystemProperty(String.valueOf(FileUtil.DIR_PROPERTY_KEYS[i]) + ".name");
            }
            if (name != null && name.length() > 0) {
                // Keep only the last path segment
                if (name.indexOf(47) > -1) {
                    final int lastIndexOf = name.lastIndexOf(47, name.length());
                    name = name.substring(name.lastIndexOf(47, lastIndexOf - 1) + 1, lastIndexOf);
                }
                names.addElement(name);
            }
        }
        return names;
    }
    
    public static final Vector getCollectionPaths() {
        final int length = FileUtil.DIR_PROPERTY_KEYS.length;
        final Vector<String> paths = new Vector<String>();
        for (int i = 0; i < length; ++i) {
            if (SensorConfig.useDefaultRoots) {
                paths.addElement("file:///Test" + i + "/");
            }
            else {
                final String systemProperty = MessageUtil.getSystemProperty(FileUtil.DIR_PROPERTY_KEYS[i]);
                if (systemProperty != null && systemProperty.length() > 0) {
                    paths.addElement(systemProperty);
                }
            }
        }
        return paths;
    }

    /**
     * Synchronized on the class, so only one save or load runs at a time. writeUTF stores a
     * two-byte length prefix and fails with an IOException when the encoded text exceeds 65535
     * bytes, which then triggers the restore below.
     */
    public static final synchronized void saveBuffer(final String dir, final boolean hidden, final String name, final StringBuffer buffer) throws IOException {
        FileConnection fileConnection = null;
        DataOutputStream dataOutputStream = null;
        boolean backedUp = false;
        boolean written = false;
        try {
            final boolean created = createDirectory(dir, hidden);
            // An existing file is kept as .bak until the new content is written
            if (!created) {
                renameWithBackup(dir, name);
                backedUp = true;
            }
            fileConnection = (FileConnection)Connector.open(String.valueOf(dir) + name);
            // create fails when the file already exists; the earlier rename to .bak is what frees
            // the name when the folder existed.
            fileConnection.create();
            fileConnection.setHidden(true);
            dataOutputStream = fileConnection.openDataOutputStream();
            dataOutputStream.writeUTF(buffer.toString());
            // Set only after writeUTF returns, so the catch block can tell a write that finished
            // from one that failed.
            written = true;
            if (!created) {
                // The backup is dropped only after the new content is written, leaving at least
                // one copy on disk at every step.
                deleteFile(String.valueOf(dir) + name + ".bak");
            }
        }
        catch (IOException ex) {
            // The old file is restored only when a backup was taken and the write did not finish;
            // a failed restore is ignored and the original exception is rethrown.
            if (backedUp & !written) {
                try {
                    restoreFromBackup(dir, name);
                }
                catch (IOException ignored) {}
            }
            throw ex;
        }
        finally {
            try {
                dataOutputStream.close();
            }
            catch (Exception ignored) {}
            try {
                fileConnection.close();
            }
            catch (Exception ignored) {}
        }
    }
    
    /**
     * Reads back one string stored with writeUTF. Returns null when the file does not exist;
     * otherwise the passed buffer is reused, or a new one is made when it is null. Read errors
     * propagate, and the finally block closes both resources with errors ignored.
     */
    public static final synchronized StringBuffer loadBuffer(final String dir, final String name, StringBuffer sb) throws IOException {
        FileConnection fileConnection= null;
        DataInputStream dataInputStream = null;
        try {
            fileConnection = (FileConnection)Connector.open(String.valueOf(dir) + name);
            if (fileConnection.exists()) {
                dataInputStream = fileConnection.openDataInputStream();
                if (sb == null) {
                    sb = new StringBuffer(dataInputStream.readUTF());
                }
                else {
                    // Clearing first means the returned buffer holds only the file contents, not
                    // what the caller left in it.
                    if (sb.length() > 0) {
                        sb.delete(0, sb.length());
                    }
                    sb.append(dataInputStream.readUTF());
                }
                return sb;
            }
            return null;
        }
        finally {
            try {
                dataInputStream.close();
            }
            catch (Exception ignored) {}
            try {
                fileConnection.close();
            }
            catch (Exception ignored) {}
        }
    }

    /**
     * System property names for the device folders. Index 0, the photos folder, alone decides the
     * root mode in getPath, and the array length of four sets how many collections
     * getCollectionNames and getCollectionPaths examine.
     */
    public static final String[] DIR_PROPERTY_KEYS;
    static {
        DIR_PROPERTY_KEYS = new String[] { "fileconn.dir.photos", "fileconn.dir.videos", "fileconn.dir.music", "fileconn.dir.memorycard" };
    }
}
