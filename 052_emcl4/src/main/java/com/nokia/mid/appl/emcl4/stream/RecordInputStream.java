package com.nokia.mid.appl.emcl4.stream;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

import com.nokia.mid.appl.emcl4.storage.RmsStorage;
import com.nokia.mid.appl.emcl4.storage.StorageException;

/**
 * Input stream on top of RMS record stores
 *
 */
public final class RecordInputStream extends InputStream {

	/**
	 * Position inside storage
	 */
	private int position;
	/**
	 * Mark position inside storage
	 */
	private int markPosition;
	/**
	 * Record offset
	 */
	private int recordOffset;
	/**
	 * Mark offset
	 */
	private int markRecordOffset;
	/**
	 * Length of record
	 */
	private int recordLength;
	/**
	 * Index of loaded record
	 */
	private int currentRecordIndex;
	/**
	 * Record buffer
	 */
	private byte[] buffer;
	/**
	 * Index of store to be loaded
	 */
	private int currentStoreIndex;
	/**
	 * Name of current RecordStore
	 */
	private String storeName;
	/**
	 * Current RecordStore 
	 */
	private RecordStore recordStore;

	/**
	 * Creates input stream
	 * @param aStoreName name of store to read data
	 * @throws com.nokia.mid.appl.emcl4.storage.StorageException
	 */
	public RecordInputStream(final String aStoreName) throws StorageException {
		this(aStoreName, 0);
	}

	/**
	 * Creates input stream
	 * @param aStoreName name of store to read data
	 * @param aStartPosition position as a start of input stream
	 * @throws com.nokia.mid.appl.emcl4.storage.StorageException
	 */
	public RecordInputStream(final String aStoreName, final int aStartPosition) throws StorageException {
		position = aStartPosition;
		storeName = aStoreName;
		// -1 matches no store number, so the first loadRecord always opens a store.
		currentStoreIndex = -1;
		recordStore = null;
		// The record holding the start position is loaded at once, so a missing first store fails
		// here with ERROR_NOT_FOUND.
		try {
			loadRecord();
		} catch (StorageException ex) {
			try {
				closeStore();
			} catch (RecordStoreException ignored) {
			}
			throw ex;
		}
	}

	/**
	 * Opens particular record store with specific index
	 * @param index to store
	 * @throws javax.microedition.rms.RecordStoreException
	 */
	private void openStore(final int index) throws RecordStoreException {
		if (recordStore != null) {
			// A store must be closed before another one is opened.
			throw new RecordStoreException("RecordStore is opened");
		}
		recordStore = RecordStore.openRecordStore(storeName + "_" + index, false);
		currentStoreIndex = index;
	}

	/**
	 * Closes record store
	 * @throws javax.microedition.rms.RecordStoreException
	 */
	private void closeStore() throws RecordStoreException {
		if (recordStore != null) {
			recordStore.closeRecordStore();
		}
		recordStore = null;
		currentStoreIndex = -1;
	}

	/**
	 * Loads the record holding the current position
	 * @throws com.nokia.mid.appl.emcl4.storage.StorageException
	 */
	private void loadRecord() throws StorageException {
		int storeIndex = RmsStorage.storeNumberFor(position); // get current storeIndex
		int recordIndex = RmsStorage.recordNumberFor(position); // get current record number from position
		recordLength = 0;

		try {
			buffer = null;
			// The old record is dropped and collection hinted before the next record is read, to
			// keep only one record buffer in memory.
			System.gc();
			if (currentStoreIndex != storeIndex) {
				closeStore(); // closes Record Store
				openStore(storeIndex); // opens one Record Store
			}

			int numRecords = recordStore.getNumRecords();
			if (numRecords < recordIndex) {
				// This surfaces as ERROR_GENERAL with buffer left null. read treats that as end of
				// stream.
				throw new InvalidRecordIDException("Record does not exist");
			}
			
			buffer = recordStore.getRecord(recordIndex);
			// The first two bytes hold the data length big-endian, so 0x01 0x2C gives 300.
			recordLength = ((buffer[0] << 8) & 0xFF00) | (buffer[1] & 0xFF);
			currentRecordIndex = recordIndex;
		} catch (RecordStoreNotFoundException ex) {
			throw new StorageException(StorageException.ERROR_NOT_FOUND, ex.getMessage());
		} catch (RecordStoreFullException ex) {
			throw new StorageException(StorageException.ERROR_FULL, ex.getMessage());
		} catch (RecordStoreException ex) {
			throw new StorageException(StorageException.ERROR_GENERAL, ex.getMessage());
		} catch (ArrayIndexOutOfBoundsException ex) {
			ex.printStackTrace();
		}

		// The offset counts from the start of the record, including the header.
		recordOffset = (buffer != null) ? RmsStorage.offsetFor(position) : 0;
	}

	/**
	 * Read one byte
	 * @throws IOException
	 */
	public int read() throws IOException {
		if (buffer == null)
			return -1;

		// The data ends at recordLength + 2 because the header takes the first two bytes. After
		// that, the record for the new position is loaded.
		if (recordOffset >= recordLength + 2) {
			try {
				loadRecord();
			} catch (StorageException ex) {
				// Only ERROR_IO becomes an IOException. Any other failure leaves buffer null, and
				// the read returns -1.
				if (ex.errorCode == StorageException.ERROR_IO) {
					throw new IOException(ex.getMessage());
				}
			}
		}
		// no further record, end of stream
		if (buffer == null || recordOffset >= recordLength + 2)
			return -1;
		byte ref = buffer[recordOffset];
		position++;
		recordOffset++;
		// The mask keeps byte 0xFF as 255 so it cannot be mistaken for end of stream.
		return ref & 0xFF;
	}

	/**
	 * Skips particular of bytes
	 * @throws IOException
	 */
	public long skip(long bytesToSkip) throws IOException {
		// A negative count moves backwards. The requested count is always returned, even past the
		// end of the data.
		position = (int) (position + bytesToSkip);
		recordOffset = RmsStorage.offsetFor(position);
		if (RmsStorage.recordNumberFor(position) != currentRecordIndex
				|| RmsStorage.storeNumberFor(position) != currentStoreIndex) {
			try {
				loadRecord();
			} catch (StorageException ex) {
				if (ex.errorCode == StorageException.ERROR_IO) {
					throw new IOException(ex.getMessage());
				}
			}
		}
		return bytesToSkip;
	}

	/**
	 * Returns number of not read bytes
	 */
	public int available() {
		// This counts only the bytes left in the loaded record, not in later ones.
		return (buffer != null) ? recordLength + 2 - recordOffset : 0;
	}

	/**
	 * Closes stream and <u>store</u>
	 * @throws IOException
	 */
	public void close() throws IOException {
		try {
			closeStore();
		} catch (RecordStoreException ex) {
			throw new IOException(ex.toString());
		} finally {
			// After close, position is back at 0.
			position = 0;
			recordOffset = 0;
			buffer = null;
			System.gc();
		}
	}

	/**
	 * Indicates that stream supports mark at this moment
	 */
	public boolean markSupported() {
		return true;
	}

	/**
	 * Mark current position
	 */
	public void mark(int readLimit) {
		// readLimit is ignored, so the mark stays valid however much is read.
		markPosition = position;
		markRecordOffset = recordOffset;
	}

	/**
	 * Reset at to previous mark position
	 */
	public void reset() throws IOException {
		position = markPosition;
		recordOffset = markRecordOffset;
		if (buffer == null || RmsStorage.recordNumberFor(position) != currentRecordIndex
				|| RmsStorage.storeNumberFor(position) != currentStoreIndex) {
			try {
				loadRecord();
			} catch (StorageException ex) {
				if (ex.errorCode == StorageException.ERROR_IO) {
					throw new IOException(ex.getMessage());
				}
			}
		}
		// A mark can be used once. Another reset needs a new mark first.
		markRecordOffset = markPosition = -1;
	}
}
