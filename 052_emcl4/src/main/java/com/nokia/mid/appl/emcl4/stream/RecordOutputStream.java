package com.nokia.mid.appl.emcl4.stream;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import com.nokia.mid.appl.emcl4.data.SettingsStore;
import com.nokia.mid.appl.emcl4.storage.RmsStorage;

/**
 * Output stream on top of RMS record stores 
 *
 */
public final class RecordOutputStream extends OutputStream {

	/**
	 * This holds one whole record, and its first two bytes are the length header.
	 */
	private byte[] buffer;
	/**
	 * Offset inside buffer
	 */
	private int bufferOffset;
	/**
	 * Position inside storage
	 */
	private int position;
	/**
	 * Number index of storage
	 */
	private int storeIndex;
	/**
	 * Id of record
	 */
	private int recordId;
	/**
	 * Name of storage
	 */
	private String storeName;
	/**
	 * Record store to write to
	 */
	private RecordStore recordStore;
	/**
	 * Owner of this steam
	 */
	private RmsStorage owner;
	/**
	 * This is the length of the record in the store (loaded or last flushed), or 0 when there is none.
	 */
	private int existingLength = 0;

	/**
	 * Creates output stream
	 * @param anOwner owner of this stream
	 * @param aStoreName name of storage
	 * @param aStartPosition start position
	 */
	public RecordOutputStream(final RmsStorage anOwner, final String aStoreName, final int aStartPosition) {
		owner = anOwner;
		position = aStartPosition;
		storeName = aStoreName;
		// Writing begins after the header of the record holding the start position.
		bufferOffset = RmsStorage.offsetFor(position);
		recordStore = null;
	}

	/**
	 * Opens record store with the given index, closing the current one
	 * @param index index of record store
	 * @throws javax.microedition.rms.RecordStoreException
	 */
	private void openStore(final int index) throws RecordStoreException {
		closeStore();

		// Create is set, so new numbered stores appear as position grows past a store's capacity.
		recordStore = RecordStore.openRecordStore(storeName + "_" + index, true);
	}

	/**
	 * Loads buffer based on position
	 * @throws javax.microedition.rms.RecordStoreException
	 */
	private void loadBuffer() throws RecordStoreException {
		int storeIdx = RmsStorage.storeNumberFor(position);
		int recordIdx = RmsStorage.recordNumberFor(position);

		// storeIndex starts at 0 and store numbers start at 1, so the first load always opens a
		// store.
		if (storeIndex != storeIdx) {
			openStore(storeIdx);
			storeIndex = storeIdx;
		}

		if (buffer == null){
			buffer = new byte[SettingsStore.getStoragePageSize()];
		}

		// Clear buffer
		for (int i = 0; i < buffer.length; i++) {
			// The value -1 marks unused bytes. write counts a byte as new only when it lies past
			// existingLength.
			buffer[i] = -1;
		}

		//Get the record from the RecordStore with id = 'recordIdx'
		int numRecords = recordStore.getNumRecords();
		if (numRecords >= recordIdx) {
			byte[] record = recordStore.getRecord(recordIdx);
			// The existing record is copied so that writing into the middle of it keeps its
			// remaining bytes.
			System.arraycopy(record, 0, buffer, 0, record.length);
			existingLength = record.length;
			recordId = recordIdx;
		} else {
			// A recordId of -1 makes flush add a new record instead of updating one.
			recordId = -1;
			existingLength = 0;
		}
	}

	/**
	 * Closes store
	 * @throws javax.microedition.rms.RecordStoreException
	 */
	private void closeStore() throws RecordStoreException {
		if (recordStore != null) {
			recordStore.closeRecordStore();
		}
		recordStore = null;
	}

	/**
	 * Writes to storage
	 * @param value byte to write
	 * @throws IOException
	 */
	public void write(int value) throws IOException {
		// load the next record when the buffer is full or no store is open
		if (bufferOffset >= SettingsStore.getStoragePageSize() || recordStore == null) {
			// On the first write no store is open, so flush does nothing and only loadBuffer runs.
			flush();

			try {
				loadBuffer();
			} catch (RecordStoreException ex) {
				throw new IOException(ex.toString());
			}
		}
		boolean newByte = (bufferOffset >= existingLength);

		buffer[bufferOffset] = (byte) value;

		if (newByte && owner != null) {
			owner.addBytesWritten(1L);
		}

		bufferOffset++;
		position++;
	}

	/**
	 * Flushes data
	 * @throws IOException
	 */
	public void flush() throws IOException {
		try {
			if (recordStore != null) {
				// The stored length excludes the 2 header bytes.
				int length = bufferOffset - 2;

				// A partial overwrite keeps the full existing record so it is not cut short. With
				// existingLength 100 and bufferOffset 40, all 100 bytes are stored with length 98.
				if (recordId != -1 && bufferOffset < existingLength) {
					length = existingLength - 2;
					bufferOffset = existingLength;
				}

				// The header is big-endian to match how RecordInputStream reads it.
				buffer[0] = (byte) ((length & 0x0000FF00) >> 8);
				buffer[1] = (byte) (length & 0x000000FF);

				int numRecords = recordStore.getNumRecords();

				if (recordId == -1) {
					// The returned id is kept, so a later flush of the same buffer updates the
					// record instead of adding another.
					recordId = recordStore.addRecord(buffer, 0, bufferOffset);
				} else {
					if (numRecords >= recordId) {
						recordStore.setRecord(recordId, buffer, 0, bufferOffset);
					} else {
						throw new RecordStoreException("Number of records is < that record id needed.");
					}
				}
				// The record now holds bufferOffset bytes: a second flush (close after flush) keeps them.
				existingLength = bufferOffset;
			}
		} catch (RecordStoreException ex) {
			throw new IOException(ex.toString());
		}

		// At a record boundary this resets to offset 2 of the next record. With record size 100, a
		// full buffer has offset 100, and flush sets it back to 2.
		bufferOffset = RmsStorage.offsetFor(position);
	}

	/**
	 * Closes stream with all related stores
	 * @throws IOException
	 */
	public void close() throws IOException {
		// The last partial record is flushed before the store closes, or it would be lost.
		try {
			flush();
		} finally {
			try {
				closeStore();
			} catch (RecordStoreException ex) {
				throw new IOException(ex.toString());
			}
		}
		buffer = null;
		storeIndex = -1;
		position = -1;
		bufferOffset = 0;
		System.gc();
	}
}
