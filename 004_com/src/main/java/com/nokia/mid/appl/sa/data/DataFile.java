/*
 * Stores DataObjects one after another in a single file, with a FileDirectory mapping key codes to
 * handles, where a handle is the byte offset at which an object begins. Saves write through an
 * output stream and add a directory entry; loads open an input stream and seek to the handle.
 * Deletes remove only the directory entry, while the object's bytes remain until
 * discardDeletedObjects copies the live objects to a new file and rewrites their handles. close
 * saves the directory when it is marked stale.
 */
package com.nokia.mid.appl.sa.data;

import com.nokia.mid.appl.sa.data.base.FileAccess;
import com.nokia.mid.appl.sa.data.base.FileConnectionAccess;
import com.nokia.mid.appl.sa.data.base.FileDirectory;
import com.nokia.mid.appl.sa.tool.General;
import com.nokia.mid.appl.sa.tool.Log;

import java.io.DataOutputStream;
import java.io.IOException;

public class DataFile {

	private final String filename;
	private final String shortname;
	private final FileAccess fileAccess;
	private DataOutputStream dos = null;
	private DataFileInputStream dfis = null;
	private FileDirectory directory = null;
	/**
	 * Scratch object reused for loading and copying records, and lent to DataAccess for key
	 * extraction.
	 */
	private final DataObject tmpDataObject;

	/**
	 * Threshold for automatic compaction: a count when absoluteDiscardInterval is true, otherwise
	 * a percentage of live entries; disableAutomaticDiscard sets it to -1.
	 */
	private int deletedObjectsAllowed = 10;
	private boolean absoluteDiscardInterval = false;

	private boolean directoryUpToDate = false;
	private boolean autoDiscard = false;

	public DataFile(String filename, DataObject tmpDataObject) {
	    this.filename = filename;

	    this.fileAccess = new FileConnectionAccess();
	    this.directory = new FileDirectory(filename);
	    this.shortname = General.extractPath(filename)[1];
	    this.tmpDataObject = tmpDataObject;

	    init();
	}

	/**
	 * Position in directory order, advanced only by readDataObject.
	 */
	private int currIndex = 0;

	private void init() {
		try {
	      directory.loadDirectory();
	    } catch (IOException ioe) {
	    	Log.note("[DataFile.init] " + ioe);
	    }
	}

	public final int getNumberOfEntries() {
	    return directory.getNumberOfEntries();
	}

	public final FileDirectory getFileDirectory() {
	    return directory;
	}

	public final int findDataObject(DataObject dataObject) throws IOException {
	    int handle = getFileDirectory().findEntry(dataObject.getKeyCode());
	    if (handle != -1) {
	        loadDataObject(handle, dataObject);
	    }
	    return handle;
	}

	public int deleteDataObject(DataObject dataObject) throws IOException {
	    if (dataObject == null) {
	    	Log.note("[DataFile.deleteDataObject] dataObject param NULL! IGNORED!");
	        return -1;
	    }
	    int handle = getFileDirectory().findEntry(dataObject.getKeyCode());
	    if (handle != -1) {
	        try {
	        	directory.deleteCurrentEntry();
	        } catch (IOException ioe) {
	        	Log.note("[DataFile.deleteDataObject] " + ioe);
	            throw ioe;
	        } catch (Exception e) {
	        	Log.note("[DataFile.deleteDataObject] other exception " + e);
	            return -1;
	        }
	    	// Compaction runs only when autoDiscard is set and the allowance is positive. In
	    	// percent mode an allowance of 10 with 50 remaining entries gives 10*50/100 = 5, so a
	    	// sixth deleted object triggers discardDeletedObjects.
	    	if (deletedObjectsAllowed > 0 && autoDiscard) {
	    		int largestInterval = deletedObjectsAllowed;
	    		if (absoluteDiscardInterval == false) {
	    		    largestInterval = (deletedObjectsAllowed * directory.getNumberOfEntries()) / 100;
	    		}
	    		if (largestInterval < directory.getDeletedObjects()) {
	    			discardDeletedObjects();
	    		}
	    	}
	    }
	    return handle;
	}

	public void discardDeletedObjects() throws IOException {
	    // copy the objects to a new file
	    FileAccess fa = new FileConnectionAccess();
	    fa.openFile(filename+".new");
	    DataOutputStream dos = fa.openDataOutputStream(false);

	    int count = directory.getNumberOfEntries();
	    for (int i = 0; i < count; i++) {
	    	int handle = directory.getHandle(i);
	        loadDataObject(handle, tmpDataObject);
	        // The new handle is the size of the new file before this object is written, which is
	        // the offset where it begins.
	        handle = fa.getFileSize();
	        directory.setHandle(i, handle);
	        tmpDataObject.write(dos);
	    }

	    // delete old files
	    fileAccess.openFile(filename);
	    // The old file is deleted before the new one is renamed to the short name, so between
	    // these steps the data exists only in the .new file.
	    fileAccess.deleteFile();
	    fileAccess.close();
	    dos.close();
	    dos = null;

	    // rename new files
	    fa.renameFile(shortname);
	    fa.close();
	    fa = null;

	    //reset counter
	    directory.resetDeletedObjects();
	}

	public void enableAutomaticDiscard(int deletedObjectsAllowed,	boolean absoluteDiscardInterval) {
	    this.deletedObjectsAllowed = deletedObjectsAllowed;
	    this.absoluteDiscardInterval = absoluteDiscardInterval;
	}

	public void disableAutomaticDiscard() {
	    this.deletedObjectsAllowed = -1;
	}

	public int saveDataObject(DataObject dataObject, boolean deferDirWrite) throws IOException {
		openDataOutputStream();
	    // The size before writing is the offset where this object starts, and it is returned as
	    // the handle.
	    int handle = fileAccess.getFileSize();
	    dataObject.write(dos);
	    getFileDirectory().addEntry(dataObject.getKeyCode(), handle, deferDirWrite);
	    directoryUpToDate = deferDirWrite;
	    return handle;
	}

	/**
	 * Writes the directory only when a save has left it marked stale.
	 */
	public void saveFileDirectory() throws IOException {
	    if (directoryUpToDate) return;
	    getFileDirectory().saveDirectory();
	    directoryUpToDate = true;
	}

	public DataObject loadDataObject(int handle, DataObject dataObject) throws IOException {
		openDataFileInputStream();
		dfis.seek(handle);
	    dataObject.read(dfis);
	    return dataObject;
	}

	public DataObject readDataObject(DataObject dataObject) throws IOException {

	    if (currIndex >= getNumberOfEntries()) {
	        return null;
	    }

	    openDataFileInputStream();

	    int handle = directory.getHandle(currIndex++);
	    return loadDataObject(handle, dataObject);
	}

	public void close() throws IOException {
	    if (directoryUpToDate == false) {
	    	directory.saveDirectory();
	    }
	    dfis = null;
	    dos = null;
	    fileAccess.close();

	    directory.close();
	}

	public void deleteDataFile() throws IOException {
		fileAccess.openFile(filename);
	    fileAccess.deleteFile();
	    directory.deleteDirectory();
	    // Marking the directory as saved keeps close from writing the deleted directory back.
	    directoryUpToDate = true;
	}

	private void openDataOutputStream() throws IOException {
	    fileAccess.openFile(filename);
	    dos = fileAccess.openDataOutputStream(true);
	}

	private void openDataFileInputStream() throws IOException {
	    fileAccess.openFile(filename);
	    dfis = fileAccess.openDataFileInputStream();
	}

	 DataObject getDataObject() {
	    return tmpDataObject;
	 }

	 /**
	 * Returns autoDiscard.
	 * @return boolean
	 */
	 public boolean isAutoDiscard() {
	    return autoDiscard;
	 }

	 /**
	 * Sets autoDiscard.
	 * @param autoDiscard The autoDiscard to set
	 */
	 public void setAutoDiscard(boolean autoDiscard) {
	    this.autoDiscard = autoDiscard;
	 }
}
