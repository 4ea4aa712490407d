/*
 * Keeps a list of code/handle pairs in two parallel IntArrays and persists them to a file laid out
 * as one int count of deleted objects followed by one (code, handle) int pair per entry. New
 * entries are appended in memory and, if asked, appended to the file; deletions and resets rewrite
 * the whole file. Lookups sort both arrays together on demand and then binary search. findEntry
 * places the shared cursor `current` on the first match, and getNextEntry, setCurrentHandle and
 * deleteCurrentEntry then work from that cursor.
 */
package com.nokia.mid.appl.sa.data.base;

import com.nokia.mid.appl.sa.tool.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

/**
 * Persistent directory mapping codes to handles, stored in a ".fd" file.
 */
public class FileDirectory {

    private final String filename;
    private final FileAccess fileAccess;

    /**
     * Index i in codes and handles forms one entry, so every change to one array must be matched
     * in the other.
     */
    final IntArray codes = new IntArray();
    final IntArray handles = new IntArray();
    /**
     * Cleared on each add and load so that the next findEntry sorts again before its binary
     * search.
     */
    private boolean isSorted = false;
    /**
     * Cursor set by search and advanced by getNextEntry; -1 means no entry has been found yet.
     */
    private int current = -1;
    private int deletedObjects = 0;

    public FileDirectory(String name) {
        // This name is passed to FileConnectionAccess.openFile as its URL, and openFile creates
        // the file if it is missing.
        filename = name + ".fd";
        fileAccess = new FileConnectionAccess();
    }
    
    public final int getDeletedObjects() {
        return deletedObjects;
    }
    
    public final void resetDeletedObjects() throws IOException {
        deletedObjects = 0;
        // The count is the file's header, so the whole file is rewritten to store the new value.
        saveDirectory();
    }

// =============================================================================

    public void addEntry(int code, int handle, boolean save) throws IOException {
        codes.addValue(code);
        handles.addValue(handle);
        if (save) {
            // Appends only this pair to the file instead of rewriting it.
            saveEntry(code, handle);
        }
        isSorted = false;
    }

// =============================================================================

    int getCode(int index) {
        return codes.array[index];
    }

    public int getHandle(int index) {
        return handles.array[index];
    }

// =============================================================================

    public boolean handleExists(int handle) {
        if (handles == null || handles.getSize() == 0) {
            return false;
        }
        for (int i = 0; i < handles.getSize(); i++) {
            if (handle == handles.array[i]) {
                return true;
            }
        }
        return false;
    }

// =============================================================================

    public void setCurrentHandle(int newHandle) {
        // Needs a prior successful findEntry or getNextEntry; while current is still -1 this
        // indexes out of bounds.
        handles.array[current] = newHandle;
    }

// =============================================================================

    public void setHandle(int index, int newHandle) {
        handles.array[index] = newHandle;
    }

// =============================================================================

    public int findEntry(int code) {
        // codes is final and never null, so this only tests whether the directory has any entries.
        if (codes == null || codes.getSize() > 0) {
            if (!isSorted) {
                qsort(0, codes.getSize() - 1);
                isSorted = true;
            }
            // sorted so we can use binary search
            return search(code, 0, codes.getSize() - 1);
        }
        return -1;
    }

// =============================================================================

    public int getNextEntry(int code) {
        // Steps the cursor to the next entry and keeps it only if that entry has the same code.
        // Equal codes sit next to each other after sorting, so repeated calls after findEntry
        // visit every handle for one code.
        current++;
        if (current < codes.getSize() && codes.array[current] == code) {
            return handles.array[current];
        } else {
            current--;
            return -1;
        }
    }

// =============================================================================

    public final void deleteCurrentEntry() throws IOException {
        int size = codes.getSize();
        if (current >= 0 && current < size) {
            // Both arrays drop the same index to keep pairs aligned, and the whole file is
            // rewritten because an appended record cannot express a removal.
            codes.deleteElement(current);
            handles.deleteElement(current);
            deletedObjects++;
            saveDirectory();
            return;
        }
        Log.note("[FileDirectory.deleteCurrentEntry] current index (" + current + ") is out of range! IGNORED!");
    }

// =============================================================================

    public final int getNumberOfEntries() {
        return codes.getSize();
    }

// =============================================================================

    public void deleteDirectory() throws IOException {
        fileAccess.openFile(filename);
        fileAccess.deleteFile();
        current = -1;
        // removeAllElements only resets the size, so later adds reuse the old arrays.
        codes.removeAllElements();
        handles.removeAllElements();
        isSorted = false;
        deletedObjects = 0;
    }

// =============================================================================

    private final int search(int code, int low, int high) {
        while (low <= high) {
            // The unsigned shift halves the sum without turning negative if low + high overflows;
            // for example, low 0 and high 4 give 2.
            current = (low + high) >>> 1;
            if (codes.array[current] == code) {
                // Walks back so the cursor lands on the first of any equal codes, which
                // getNextEntry relies on.
                while (current > 0 && codes.array[current - 1] == code) {
                    current--;
                }
                return handles.array[current];
            } else if (code < codes.array[current])
                high = current - 1;
            else
                low = current + 1;
        }
        return -1;
    }

// =============================================================================

    // Sorts the left partition recursively and loops over the right one.
    void qsort(int lo, int hi) {
        if (lo >= hi) {
            return;
        }
        int i = lo;
        int j = hi;
        do {
            // Hoare partition around the middle code; codes and handles are swapped together so
            // each handle stays with its code.
            int x = codes.array[(i+j)>>>1];
            while (true) {
                while (codes.array[i] < x) {
                    i++;
                }
                while (codes.array[j] > x) {
                    j--;
                }
                if (i > j)
                    break;
                codes.swapElements(i, j);
                handles.swapElements(i, j);
                i++;
                j--;
                if (i > j)
                    break;
            }
            if (j > lo)
                qsort(lo, j);
            // The right part [i, hi] is handled by the next pass of the loop instead of a second
            // recursive call.
            lo = i;
            j = hi;
        } while (i < hi);
    }

// =============================================================================

    /**
     * Writes the deleted object count and all entries to the directory file.
     */
    public void saveDirectory() throws IOException {
        DataOutputStream dos = null;
        int numberOfItems = 0;
        try {
            fileAccess.openFile(filename);
            // Overwrite mode truncates the file to zero bytes before writing.
            dos = fileAccess.openDataOutputStream(false);
        } catch (IOException e) {
            Log.note("[FileDirectory.saveDirectory] opening: " + e);
            throw e;
        }

        try {
            // write the deleted objects first
            try {
                dos.writeInt(deletedObjects);
            } catch (IOException e) {
                Log.note("[FileDirectory.saveDirectory] writeInt: " + e);
                throw e;
            }

            numberOfItems = codes.getSize();
            try {
                for (int i = 0; i < numberOfItems; i++) {
                    dos.writeInt(codes.array[i]);
                    dos.writeInt(handles.array[i]);
                }
            } catch (IOException e) {
                Log.note("[FileDirectory.saveDirectory] writeEntry: " + e);
                throw e;
            }
        } finally {
            dos.close();
            fileAccess.close();
        }

    }
    
// =============================================================================
    
    void saveEntry(int code, int handle) throws IOException {
        fileAccess.openFile(filename);
        DataOutputStream dos = fileAccess.openDataOutputStream(true);
        try {
            // An empty file still lacks its header, so the deleted-object count is written before
            // the first pair.
            if (fileAccess.getFileSize()==0) {
                dos.writeInt(deletedObjects);
            }
            dos.writeInt(code);
            dos.writeInt(handle);
        } finally {
            dos.close();
            fileAccess.close();
        }
    }

// =============================================================================

    public void loadDirectory() throws IOException {
        DataInputStream dis = null;

        fileAccess.openFile(filename);
        dis = fileAccess.openDataInputStream();
        try {
            try {
                // An empty file ends the load here. The return leaves the in-memory entries,
                // isSorted and current as they were, though the finally block still closes the
                // streams.
                deletedObjects = dis.readInt();
            } catch (EOFException e) {
                return;
            }
            // The file holds 4 header bytes plus 8 per pair, so integer division drops the header:
            // 3 pairs make 28 bytes, and 28 / 8 = 3.
            int items = fileAccess.getFileSize() / 8;
            int[] tmpCodes = new int[items];
            int[] tmpHandles = new int[items];
            for (int i = 0; i < items; i++) {
                tmpCodes[i] = dis.readInt();
                tmpHandles[i] = dis.readInt();
            }
            // setArray replaces the arrays rather than merging them, so entries added before
            // loading are discarded.
            codes.setArray(tmpCodes);
            handles.setArray(tmpHandles);
        } finally {
            dis.close();
            fileAccess.close();
            dis = null;
        }
        isSorted = false;
        current = -1;
    }

// =============================================================================

    public void close() throws IOException {
        fileAccess.close();
    }

}
