/*
 * Keeps an in-memory index over a DataFile as a list of sort keys and a parallel list of file
 * handles. sort builds the index by loading every directory entry and taking its key, then
 * quicksorts the keys while swapping handles in step. add, remove and edit change the file through
 * DataFile and then patch the index. The shared cursor current is set by getFirst, getLargest,
 * getNext and the binary search behind find, so browsing after find continues from the found
 * position.
 */
package com.nokia.mid.appl.sa.data;

import com.nokia.mid.appl.sa.data.base.FileDirectory;
import com.nokia.mid.appl.sa.data.base.IntArray;
import com.nokia.mid.appl.sa.tool.Log;

import java.io.IOException;
import java.util.Vector;

public class DataAccess {

	private final DataFile dataFile;
	private final DataObject dataObject;

	/**
	 * handles[i] is the file offset of the object whose key is keys[i]; every change to one list
	 * is mirrored in the other.
	 */
	private IntArray handles = new IntArray();
	private final Keys keys = new Keys();
	/**
	 * -1 means browsing has not started, so a first getNext reads index 0.
	 */
	private int current = -1;
	private boolean isSorted = false;
	private Comparator comparator = null;

	public DataAccess(DataFile dataFile) {
	    this.dataFile = dataFile;
	    this.dataObject = dataFile.getDataObject();
	 }

	 public void sort(Comparator comparator)	throws IOException {
	    if (comparator == null) {
	    	Log.error("[DataAccess.sort] comparator param NULL! IGNORED!");
	        return;
	    }
	    // Keys are reloaded only when the comparator changes; with the same comparator the
	    // existing list, which may hold keys appended by add, is just re-sorted.
	    if ((this.comparator == comparator) && (isSorted == true)) {
	       return;
	    }

	    if (this.comparator != comparator) {
	        this.comparator = comparator;
	        loadKeys(comparator);
	    }

	    if (keys.size()>0) {
	    	qsort(keys.getElementData(), 0, keys.size() - 1, comparator);
	    }

	    isSorted = true;
	 }

	 public final int getNumberOfEntries() {
	    if (keys == null) {
	        return 0;
	    }
	    return keys.size();
	 }

	 public void add(DataObject dataObject) throws IOException {
	    if (dataObject == null) {
	    	Log.error("[DataAccess.add] dataObject param NULL! IGNORED!");
	        return;
	    }

	    int handle = dataFile.saveDataObject(dataObject, true);

	    // Keys are appended only once a comparator is set, so the index stays empty until sort has
	    // run. The new key goes at the end, which leaves the index unsorted until sort is called
	    // again.
	    if (comparator != null) {
	       Object key = comparator.getKey(dataObject);
	       Log.note("[DataAccess.add] key=" + key);
	       addEntry(key, handle);
	    }
	    isSorted = false;
	 }

	 private void addEntry(Object key, int handle) {
	    keys.addElement(key);
	    handles.addValue(handle);
	 }

	 public boolean remove(DataObject dataObject) throws IOException {
	    if (dataObject == null) {
	    	Log.error("[DataAccess.remove] dataObject param NULL! IGNORED!");
	        return false;
	    }

	    int handle = dataFile.deleteDataObject(dataObject);
	    if (handle==-1) {
	        return false;
	    }
	    int pos = handles.findValue(handle);
	     if (pos != -1) {
	        keys.removeElementAt(pos);
	        handles.deleteElement(pos);
	     }
	     return true;
	 }

	 public void edit(DataObject oldObject, DataObject newObject) throws IOException {
	     if (newObject == null) {
	    	 Log.error("[DataAccess.edit] newObject param NULL! IGNORED!");
	         return;
	     }
	     // The new entry lands at the end of the index rather than in the old object's position.
	     remove(oldObject);
	     add(newObject);
	}

	public DataObject getFirst(DataObject dataObject) throws IOException {
	    if (keys.size() == 0) {
	        return null;
	    }
	    current = 0;
	    int handle = handles.array[current];
	    return dataFile.loadDataObject(handle, dataObject);
	}

	public DataObject getLargest(DataObject dataObject) throws IOException {
	    if (keys.size() == 0) {
	        return null;
	    }
	    current = keys.size() - 1;
	    int handle = handles.array[current];
	    return dataFile.loadDataObject(handle, dataObject);
	}

	public DataObject find(DataObject dataObject) throws IOException {
	    if (dataObject == null) {
	        return null;
	    }
	    Object key = comparator.getKey(dataObject);
	    int handle = search(key, keys.getElementData(), 0, keys.size() - 1);
	    if (handle == -1) {
	        return null;
	    }
	    return dataFile.loadDataObject(handle, dataObject);
	}

	public DataObject getNext(DataObject dataObject) throws IOException {
	    if (dataObject == null) {
	    	Log.note("[DataAccess.getNext] dataObject param NULL! IGNORED!");
	        return null;
	    }

	    if (keys.size() == 0) {
	        return null;
	    }
	    // Clamps at the last entry: with 3 entries and current 2, ++ gives 3, so it falls back to
	    // 2 and the last object is loaded again.
	    if (handles == null || ++current >= keys.size()) {
	        current--;
	    }
	    return dataFile.loadDataObject(handles.array[current],	dataObject);
	}

	private void loadKeys(Comparator comparator) throws IOException {
	    if (comparator == null) {
	    	Log.note("[DataAccess.loadKeys] comparator param NULL! IGNORED!");
	        return;
	    }

	    // Rebuilds from scratch, loading the shared dataObject once per directory entry only to
	    // read its key.
	    keys.removeAllElements();
	    handles.removeAllElements();

	    FileDirectory directory = dataFile.getFileDirectory();
	    int number = directory.getNumberOfEntries();
	    for (int i = 0; i < number; i++) {
	        // get handle
	    	int entryHandle = directory.getHandle(i);

	    	// read next data object
	        dataFile.loadDataObject(entryHandle, dataObject);
	        // add key and handle to array
	        Object key = comparator.getKey(dataObject);
	        addEntry(key, entryHandle);
	    }
	}

	/**
	 * Hoare-style quicksort with a middle pivot: it recurses into the left part and loops over the
	 * right part, moving left to i each round until i reaches right. Bounds come from keys.size(),
	 * not the array length, because Vector's backing array may hold spare slots.
	 */
	private void qsort(Object[] keys, int left, int right,
	                                Comparator comparator) {
	        int i = left;
	        int j = right;
	        do {
	                Object pivot = keys[(i + j) >>> 1];
	                for(;;) {
	                        while(comparator.compare(keys[i], pivot) < 0) {
	                            i++;
	                        }
	                        while(comparator.compare(keys[j], pivot) > 0) {
	                            j--;
	                        }
	                        if (i > j)
	                                break;
	                        swapKeys(keys, i, j);
	                        if (++i > --j)
	                                break;
	                }
	                if (j > left) {
	                        qsort(keys, left, j, comparator);
	                }
	                left = i;
	                j = right;
	        } while (i < right);
	}

	private final void swapKeys(Object[] keys, int pos1, int pos2) {
	        Object t = keys[pos1];
	        keys[pos1] = keys[pos2];
	        keys[pos2] = t;
	        // Handles are swapped together with keys so each handle stays paired with its key.
	        handles.swapElements(pos1, pos2);
	}

	private final int search(Object key, Object[] keys, int start, int stop) {
	    while (start <= stop) {
	        current = (start + stop) >>> 1;
	        int result = comparator.compare(key, keys[current]);
	        if (result == 0) {
	            // Steps back to the first of several equal keys: with keys [a, b, b, c] and a hit
	            // at index 2, the loop moves to index 1 and returns handles[1].
	            while ((current > 0) && (comparator.compare(key, keys[current - 1]) == 0)) {
	                current--;
	            }
	            return handles.array[current];
	        }
	        if (result < 0) {
	            stop = current - 1;
	        } else {
	            start = current + 1;
	        }
	    }
	    return -1;
	}

	/**
	 * Exposes Vector's backing array so qsort and search can work on it in place.
	 */
	private static class Keys extends Vector {
	    Object[] getElementData() {
	        return elementData;
	    }
	}
}
