/*
 * Base for records stored through ResourceStore under the type from getRecordType and a record id.
 * Each saved record is the record id as an int followed by the subclass's writeData output, and
 * load reads the same layout back through readData. insert takes a new id and adds a record,
 * update rewrites the current id, and load, delete and markDirty call onReset to clear subclass
 * state. An IOException during a save or load sets the state to STATE_ERROR instead of being
 * thrown.
 */
package com.nokia.mid.appl.fit2.dao;

import com.nokia.mid.appl.fit2.ResourceStore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public abstract class PersistentRecord
{
    private int     recordId = 0;
    /**
     * One of STATE_HIT, STATE_NOHIT or STATE_ERROR, reflecting the last save, load or delete.
     */
    private int     state = STATE_NOHIT;
    /**
     * Last value returned by the store on add or write; it stays -1 until one succeeds and is
     * returned unchanged when a write fails.
     */
    private transient int resultId= -1;

    abstract void   writeData(DataOutputStream data) throws IOException;
    abstract void   readData(DataInputStream data) throws IOException;
    abstract int    getRecordType();

    PersistentRecord()
    {
    }

    public int      getState()
    {
        return state;
    }
    protected void  setState(int state)
    {
        this.state = state;
    }
    void            onReset()
    {
    }
    /**
     * Asks the store to recycle this type's store, then clears in-memory state through onReset.
     */
    void            markDirty()
    {
        ResourceStore.getInstance().recycleStore(getRecordType(), 1);
        onReset();
    }
    /**
     * Static and synchronized on the class, so it takes no instance's lock.
     */
    synchronized static void storeRecordState(int storeType, int storeIndex)
    {
        ResourceStore.getInstance().deleteRecord(storeType, storeIndex);
    }
    /**
     * The state is set to hit first, so it ends as STATE_ERROR only if serializing or the store
     * call throws an IOException.
     */
    synchronized int    insert()
    {
        state = STATE_HIT;
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        DataOutputStream      data  = new DataOutputStream(saved);
        try
        {
            // A new id is taken on every call, so inserting the same object twice stores two
            // records.
            recordId = ResourceStore.getInstance().nextRecordId(getRecordType());
            data.writeInt(recordId);
            writeData(data);
            saved.flush();
            data.flush();
            resultId =  ResourceStore.getInstance().addRecord(saved.toByteArray(), getRecordType());
        }
        catch(IOException io)
        {
            state = STATE_ERROR;
        }
        finally
        {
            try
            {
                saved.close();
                data.close();
            }
            catch(Exception f)
            {
            }
        }
        return resultId;
    }
    /**
     * Writes under the current recordId, which is 0 unless insert, load or setRecordId has changed
     * it.
     */
    public synchronized int update()
    {
        state = STATE_HIT;
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        DataOutputStream      data  = new DataOutputStream(saved);
        try
        {
            data.writeInt(recordId);
            writeData(data);
            //save it
            saved.flush();
            data.flush();
            resultId = ResourceStore.getInstance().writeRecord(saved.toByteArray(), getRecordType(), recordId);
        }
        catch(IOException io)
        {
            state = STATE_ERROR;
        }
        finally
        {
            try
            {
                saved.close();
                data.close();
            }
            catch(Exception f)
            {
            }
        }
        return resultId;
    }
    /**
     * The first int of the record replaces recordId. With no stored record, the state becomes
     * STATE_NOHIT and subclass data is reset; errors from closing the streams are ignored.
     */
    public synchronized void load()
    {
        ByteArrayInputStream reader = null;
        DataInputStream      data   = null;
        byte[] value = ResourceStore.getInstance().readRecord(getRecordType(), recordId);
        state = STATE_HIT;
        if(value == null)
        {
            state = STATE_NOHIT;
            onReset();
        }
        else
        {
            try
            {
                reader = new ByteArrayInputStream(value);
                data = new DataInputStream(reader);
                recordId = data.readInt();
                readData(data);
            }
            catch(IOException io)
            {
                state = STATE_ERROR;
            }
            finally
            {
                try
                {
                    reader.close();
                    data.close();
                }
                catch(Exception f)
                {
                }
            }
        }
    }
    synchronized void storeEntry(int bulkId, int newRecordId)
    {
        ResourceStore.getInstance().ensureStore(bulkId, newRecordId);
    }
    /**
     * Clears the stored record under the current id, then resets the state and subclass data.
     */
    synchronized void delete()
    {
        ResourceStore.getInstance().clearRecord(getRecordType(), recordId);
        state = STATE_NOHIT;
        onReset();
    }
    public int getRecordId()
    {
        return recordId;
    }

    public void setRecordId(int recordId)
    {
        this.recordId = recordId;
    }
    /**
     * Type codes passed to ResourceStore; Journal stores itself under 3 and enumerates samples
     * under 4.
     */
    public static  final int         RECORD_TYPE_LOG        = 3;
    public static  final int         RECORD_TYPE_APPLICATION= 4;

    /**
     * Values held in state.
     */
    public static  final int         STATE_HIT = 1;
    public static  final int         STATE_ERROR = -1;
    public static  final int         STATE_NOHIT = 0;
}
