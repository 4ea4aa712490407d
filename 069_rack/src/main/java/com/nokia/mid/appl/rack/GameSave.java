/*
 * Persists one game snapshot as record 1 of a named record store. Writes are buffered in memory
 * between writeBegin and writeEnd and committed in one record update, and reads copy the record
 * into memory between readBegin and readEnd. is_available reports whether the snapshot exists, and
 * delete removes the whole store.
 */
package com.nokia.mid.appl.rack;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public class GameSave {

  private String filename;
  private RecordStore rs;

  public GameSave(String filename){
    this.filename = filename;
  }

  public void destructor(){
    try{
      readEnd();
      writeEnd();
      close();
    }
    catch(Exception e){
    }
  }

  private void open()
  throws RecordStoreException {
    // Opens lazily and creates the store if it is absent; the handle is reused until close.
    if(rs == null)
      rs = RecordStore.openRecordStore(filename, true);
  }

  private void close()
  throws RecordStoreNotOpenException,
         RecordStoreException {
    if(rs != null){
      rs.closeRecordStore();
      rs = null;
    }
  }

  private ByteArrayInputStream in;
  private DataInputStream dis;

  public DataInputStream readBegin(){
    try{
      open();
      byte[] data = new byte[rs.getRecordSize(1)];
      rs.getRecord(1, data, 0);
      in = new ByteArrayInputStream(data);
      dis = new DataInputStream(in);
    }
    catch(Exception e){
    }
    // Returns null when opening or reading fails and no earlier stream is pending.
    return dis;
  }

  public void readEnd(){
    if(in != null){
      try{
        dis.close();
        in.close();
      }
      catch(Exception e){
      }
      in = null;
      dis = null;
    }
  }

  private ByteArrayOutputStream out;
  private DataOutputStream dos;

  public DataOutputStream writeBegin(){
    out = new ByteArrayOutputStream();
    dos = new DataOutputStream(out);
    return dos;
  }

  public void writeEnd(){
    if(out != null){
      byte[] data = out.toByteArray();
      try{
        dos.close();
        out.close();
      }
      catch(Exception e){
      }
      out = null;
      dos = null;
      try{
        open();
        // A store holding one record is updated in place; otherwise a new record is added, which
        // gets id 1 in a new or emptied store.
        if(rs.getNumRecords() == 1)
          rs.setRecord(1, data, 0, data.length);
        else
          rs.addRecord(data, 0, data.length);
        close();
      }
      catch(Exception e){
      }
    }
  }

  /**
   * True only when the store holds exactly one record; the store is left open.
   */
  public boolean is_available(){
    try{
      open();
      if(rs.getNumRecords() == 1)
        return true;
    }
    catch(Exception e){
    }
    return false;
  }

  public void delete(){
    try{
      // Closed first because an open record store cannot be deleted; all errors are ignored.
      close();
      RecordStore.deleteRecordStore(filename);
    }
    catch(Exception e){
    }
  }

}
