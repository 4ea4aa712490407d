/*
 * Maps one storage name onto a numbered series of RMS record stores (name_1, name_2, …) and hands
 * out record-backed streams over it. Opening an output stream first creates a separate ".lock"
 * store, which releaseLock or deleteAllRecords deletes again. The static helpers split a flat
 * record index into block, slot and offset using sizes from SettingsStore.
 */
package com.nokia.mid.appl.emcl4.storage;

import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

import com.nokia.mid.appl.emcl4.data.SettingsStore;
import com.nokia.mid.appl.emcl4.stream.RecordInputStream;
import com.nokia.mid.appl.emcl4.stream.RecordOutputStream;

public final class RecordStorage
{
  /**
   * Shared by all instances and read by slotIndex; only the constructor sets it, so slotIndex sees
   * zero until a RecordStorage exists.
   */
  private static int blockSizeFactor = 0;

  private RecordInputStream inputStream;
  private RecordOutputStream outputStream;
  private String storeName;
  private long size = 0L;
  private boolean locked = false;

  public RecordStorage(String recordStoreName) {
    this.storeName = recordStoreName.toLowerCase();

    this.storeName = recordStoreName.replace(' ', '_');

    blockSizeFactor = SettingsStore.getStorageFileSize() / SettingsStore.getStoragePageSize();
  }

  public static int blockIndex(int recordIndex)
  {
    // Each page reserves its first two positions, so page size minus 2 indexes fit per page; e.g.
    // page 10, file 40, index 20: 20/8=2, (2+1)*2=6, (20+6)/40=0, giving block 1.
    int result = (recordIndex + (recordIndex / (SettingsStore.getStoragePageSize() - 2) + 1) * 2) / SettingsStore.getStorageFileSize() + 1;

    return result;
  }

  public static int slotIndex(int recordIndex)
  {
    int blockIndex = (recordIndex + (recordIndex / (SettingsStore.getStoragePageSize() - 2) + 1) * 2) / SettingsStore.getStorageFileSize();

    int bStart = blockIndex * (blockSizeFactor * 2);

    // Same example: bStart is 0, 20%40=20, 20/8=2, plus 1 gives slot 3.
    int result = (recordIndex + bStart) % SettingsStore.getStorageFileSize() / (SettingsStore.getStoragePageSize() - 2) + 1;

    return result;
  }

  public static int slotOffset(int recordIndex) {
    // Same example: 2 + 20%8 gives offset 6, just past the two reserved positions.
    return 2 + recordIndex % (SettingsStore.getStoragePageSize() - 2);
  }

  public final void deleteAllRecords() throws StorageException
  {
    boolean doContinue = true;

    String recordStoreGroup = this.storeName + "_";
    int id = 1;

    // Stops at the first store that cannot be deleted, so any store after a gap in the numbering
    // is left in place.
    while (doContinue)
    {
      String recordStoreCurrent = recordStoreGroup + String.valueOf(id);
      try {
        RecordStore.deleteRecordStore(recordStoreCurrent);
      }
      catch (RecordStoreException recordStoreException) {
        doContinue = false;
      }
      id++;
    }
    releaseLock(false);
  }

  private void acquireLock() throws StorageException {
    try {
      RecordStore lockStore = RecordStore.openRecordStore(this.storeName + ".lock", true);
      lockStore.closeRecordStore();
      this.locked = true;
    } catch (RecordStoreException e) {
      throw new StorageException(StorageException.LOCK_ERROR);
    }
  }

  public final void releaseLock(boolean force) throws StorageException
  {
    if ((this.locked) || (force))
      try {
        RecordStore.deleteRecordStore(this.storeName + ".lock");
      } catch (RecordStoreException e) {
        // A lock store that is already gone is not treated as an error.
        if (!(e instanceof RecordStoreNotFoundException))
          throw new StorageException(StorageException.LOCK_ERROR, "Error during delete of lock file");
      }
  }

  public final InputStream openInputStream()
    throws StorageException
  {
    this.inputStream = new RecordInputStream(this.storeName);
    return this.inputStream;
  }

  public final InputStream openInputStreamAt(int pos)
    throws StorageException
  {
    this.inputStream = new RecordInputStream(this.storeName, pos);
    return this.inputStream;
  }

  public final OutputStream openOutputStream()
    throws StorageException
  {
    return openOutputStreamAt(0);
  }

  public final OutputStream openOutputStreamAt(int pos)
    throws StorageException
  {
    // The lock store is created before the stream; if that fails, no stream is opened.
    acquireLock();
    this.outputStream = new RecordOutputStream(this, this.storeName, pos);
    return this.outputStream;
  }

  public final void addSize(long diff) {
    this.size += diff;
  }

  public final long getSize()
    throws StorageException
  {
    // Starts at zero for each instance and changes only through addSize.
    return this.size;
  }
}
