/*
 * Keeps one save record, record ID 1, in a named RMS record store. For reading, openInput wraps a
 * copy of record 1 in a DataInputStream. For writing, openOutput hands out a DataOutputStream over
 * a memory buffer, and writeRecord (or commit) copies that buffer into record 1, replacing it if
 * present or adding it otherwise, then closes the store. Errors are swallowed: openInput may
 * return null and hasRecord returns false.
 */
package com.nokia.mid.appl.rack;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public class RecordStorage
{
    private String recordName;
    private RecordStore store;
    private ByteArrayInputStream inputBuffer;
    private DataInputStream input;
    private ByteArrayOutputStream outputBuffer;
    private DataOutputStream output;
    
    public RecordStorage(String name)
    {
        recordName = name;
    }
    
    private void closeStore() throws RecordStoreNotOpenException, RecordStoreException
    {
        if (store != null)
        {
            store.closeRecordStore();
            store = null;
        }
    }
    
    public void deleteStore()
    {
        try
        {
            // The store is closed first, because RMS refuses to delete a store that is still open.
            closeStore();
            RecordStore.deleteRecordStore(recordName);
        }
        catch (Exception ex)
        {
        }
    }
    
    public void commit()
    {
        try
        {
            // Releases the read stream, writes any pending output, and leaves the store closed.
            closeInput();
            writeRecord();
            closeStore();
        }
        catch (Exception ex)
        {
        }
    }
    
    public boolean hasRecord()
    {
        try
        {
            // Opens the store and creates it if absent; it stays open. True only with exactly one
            // record.
            openStore();
            if (store.getNumRecords() == 1)
            {
                return true;
            }
        }
        catch (Exception ex)
        {
        }
        return false;
    }
    
    private void openStore() throws RecordStoreException
    {
        if (store == null)
        {
            store = RecordStore.openRecordStore(recordName, true);
        }
    }
    
    public DataInputStream openInput()
    {
        try
        {
            openStore();
            byte[] buffer = new byte[store.getRecordSize(1)];
            store.getRecord(1, buffer, 0);
            inputBuffer = new ByteArrayInputStream(buffer);
            input = new DataInputStream(inputBuffer);
        }
        catch (Exception ex)
        {
        }
        // On failure this returns whatever input already holds, which is null after closeInput.
        return input;
    }
    
    public void closeInput()
    {
        if (inputBuffer != null)
        {
            try
            {
                input.close();
                inputBuffer.close();
            }
            catch (Exception ex)
            {
            }
            input = null;
            inputBuffer = null;
        }
    }
    
    public DataOutputStream openOutput()
    {
        outputBuffer = new ByteArrayOutputStream();
        output = new DataOutputStream(outputBuffer);
        return output;
    }
    
    public void writeRecord()
    {
        // Does nothing unless openOutput was called since the last write.
        if (outputBuffer != null)
        {
            byte[] buffer = outputBuffer.toByteArray();
            try
            {
                output.close();
                outputBuffer.close();
            }
            catch (Exception ex)
            {
            }
            output = null;
            outputBuffer = null;
            try
            {
                openStore();
                if (store.getNumRecords() == 1)
                {
                    store.setRecord(1, buffer, 0, buffer.length);
                }
                else
                {
                    // In an empty store the first added record gets ID 1, the ID the other methods
                    // read and overwrite.
                    store.addRecord(buffer, 0, buffer.length);
                }
                closeStore();
            }
            catch (Exception ex)
            {
            }
        }
    }
}
