/*
 * Loads and saves the whole portfolio as one serialized record in a record store. load rebuilds
 * PortfolioEntry's static list and selection from the record, and save writes them back in the
 * same field order. Record-store and I/O errors are swallowed, leaving whatever state was reached.
 */
package com.nokia.mid.appl.pmgr;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The PortfolioManager storage.
 */
public class PortfolioStore {
    public PortfolioStore() {
        
    }
    
    public void load() {
        // The list is replaced before the store is opened, so any failure still leaves an empty
        // list rather than null.
        PortfolioEntry.entries = new Vector();
        
        try {
            RecordStore rs = RecordStore.openRecordStore("pmgrrms", true);
            // Only the first record (ID 1) is read, matching the single record that save keeps.
            if (rs.getNumRecords() != 0) {
                try {
                    byte[] data = rs.getRecord(1);
                    ByteArrayInputStream bais = new ByteArrayInputStream(data);
                    DataInputStream dis = new DataInputStream(bais);

                    // Record layout: an int count, then for each entry three UTF strings and five
                    // longs (quantity, start and end millis, buy and current price in cents), then
                    // the selected index only when the count is nonzero.
                    int size = dis.readInt();
                    for (int i = 0; i < size; i++) {
                        PortfolioEntry entry = new PortfolioEntry(
                            dis.readUTF(),  // name
                            dis.readUTF(),  // code
                            dis.readUTF(),  // tag
                            dis.readLong(), // quantity
                            new Date(dis.readLong()),  // start date
                            new Date(dis.readLong()),  // end date
                            dis.readLong(), // buy price
                            dis.readLong()  // price
                        );
                        // If reading stops partway with an IOException, the entries added so far
                        // are kept and the selection keeps its previous value.
                        PortfolioEntry.entries.addElement(entry);
                    }
                    if (size > 0)
                        PortfolioEntry.selected = dis.readInt();
                    
                } catch (IOException e) {
                    // do nothing
                }
            }
            rs.closeRecordStore();
        } catch (RecordStoreException e) {
            // do nothing
        }
    }
    
    /**
     * The store holds a single record, added once and then overwritten in place, so it keeps ID 1,
     * which is where load reads from.
     */
    public void save() {
        try {
            RecordStore rs = RecordStore.openRecordStore("pmgrrms", true);
            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);

                // The write order here must stay in step with the read order in load, or fields
                // will be read into the wrong slots.
                int size = PortfolioEntry.entries.size();
                dos.writeInt(size);
                for (int i = 0; i < size; i++) {
                    PortfolioEntry entry = (PortfolioEntry)PortfolioEntry.entries.elementAt(i);

                    dos.writeUTF(entry.getName());
                    dos.writeUTF(entry.getCode());
                    dos.writeUTF(entry.getTag());
                    dos.writeLong(entry.getQuantity());
                    dos.writeLong(entry.getStartDate().getTime());
                    dos.writeLong(entry.getEndDate().getTime());
                    dos.writeLong(entry.getBuyPrice());
                    dos.writeLong(entry.getCurrentPrice());
                }
                // An empty list writes no selection, matching load, which reads one only when size
                // > 0.
                if (size > 0) {
                    dos.writeInt(PortfolioEntry.selected);
                }
                byte[] data = baos.toByteArray();
                if (rs.getNumRecords() != 0) {
                    rs.setRecord(1, data, 0, baos.size());
                } else {
                    rs.addRecord(data, 0, baos.size());
                }

            } catch (IOException e) {
                // do nothing
            } finally {
                // Closing in finally releases the store even when serialization fails.
                rs.closeRecordStore();
            }
        } catch (RecordStoreException e) {
            // do nothing
        }
    }
}
