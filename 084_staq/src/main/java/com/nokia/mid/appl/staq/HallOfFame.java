/*
 * Holds list_cnt high score lists of entry_cnt name and score pairs in memory and saves them in
 * record 1 of a RecordStore. The constructor loads that record when its header matches the
 * arguments. Otherwise, or on a read failure, it deletes the store, recreates it and fills every
 * slot with the given defaults. store() serializes the arrays through getByteArray and overwrites
 * record 1, so it relies on the constructor having left that record in place. insertScore keeps
 * each list ordered best first and drops the last entry to make room; higher is better when
 * increasing_order is true, lower otherwise.
 */
package com.nokia.mid.appl.staq;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public class HallOfFame
{
    private int m_listCnt;
    private int m_entryCnt;
    private boolean m_increasingOrder;
    /**
     * m_name[list][index] and m_score[list][index] together form one entry, and index 0 holds the
     * best score.
     */
    private String[][] m_name;
    private int[][] m_score;
    private String m_storeName;

    /* NOTE: The arguments are not validated. */
    public HallOfFame(final String store_name,
            final String default_name,
            int default_score,
            int list_cnt,
            int entry_cnt,
            boolean increasing_order) 
    throws Exception {

        m_storeName = store_name;
        RecordStore store = null;
        boolean storeCreated = false;
        // If opening throws, the store is deleted and created anew; storeCreated then forces the
        // default fill below.
        try {
            store = RecordStore.openRecordStore(store_name, true /* create */);
        } catch(Exception e) {
            // Opening failed; recreate the store from scratch.
            RecordStore.deleteRecordStore(store_name);
            store = RecordStore.openRecordStore(store_name, true /* create */);
            storeCreated = true;
        }

        // An existing store is read from record 1: a byte list count, a byte entry count and the
        // order flag, then a name and a score for each entry.
        if(store.getNumRecords() != 0) {
            DataInputStream dis = null;
            byte[] b = store.getRecord(1);
            try {
                dis = new DataInputStream(new ByteArrayInputStream(b));

                byte listCnt = dis.readByte();
                byte entryCnt = dis.readByte();
                boolean increase = dis.readBoolean();

                // The stored data is kept only if all three header values equal the arguments;
                // otherwise the store is deleted, recreated and refilled with defaults further
                // down.
                if(listCnt == list_cnt && entryCnt == entry_cnt && increasing_order == increase) {
                    m_name = new String[list_cnt][];
                    m_score = new int[list_cnt][];
                    int il;
                    int ie;
                    for (il = 0; il < list_cnt; il++) {
                        m_name[il] = new String[entry_cnt];
                        m_score[il] = new int[entry_cnt];
                        for (ie = 0; ie < entry_cnt; ie++) {
                            m_name[il][ie] = dis.readUTF();
                            m_score[il][ie] = dis.readInt();
                        }
                    }
                    dis.close();
                    dis = null;
                } else {
                    /* Stored layout does not match; recreate the store. */
                    dis.close();
                    dis = null;
                    store.closeRecordStore();
                    RecordStore.deleteRecordStore(store_name);
                    store = RecordStore.openRecordStore(store_name, true /* create */);
                    storeCreated = true;
                }
            } catch(Exception e) {
                store.closeRecordStore();
                RecordStore.deleteRecordStore(store_name);
                store = RecordStore.openRecordStore(store_name, true /* create */);
                storeCreated = true;
            } finally {
                // dis is still open here only when the catch ran after it was made, so it is
                // closed just once.
                if(dis != null) {
                    dis.close();
                    dis = null;
                    b = null;
                }
            }
        }
        m_listCnt = list_cnt;
        m_entryCnt = entry_cnt;
        m_increasingOrder = increasing_order;
        // A fresh or recreated store gets every entry set to default_name and default_score,
        // written as its first record so that store() can later overwrite record 1.
        if ((store.getNumRecords() == 0) || (storeCreated == true)) {
            int il;
            int ie;
            m_name = new String[list_cnt][];
            m_score = new int[list_cnt][];
            for (il = 0; il < list_cnt; il++) {
                m_name[il] = new String[entry_cnt];
                m_score[il] = new int[entry_cnt];
                for (ie = 0; ie < entry_cnt; ie++) {
                    m_name[il][ie] = default_name;
                    m_score[il][ie] = default_score;
                }
            }
            byte[] b = getByteArray();
            store.addRecord(b, 0, b.length);
        }
        store.closeRecordStore();
    }
    
    /**
     * Writes the in-memory lists back over record 1; insertScore and setEntry change only memory
     * until this is called.
     */
    public void store() throws Exception
    {
        RecordStore store = RecordStore.openRecordStore(m_storeName, true /* create */);
        try {
            byte[] b = getByteArray();
            store.setRecord(1, b, 0, b.length);
        } finally {
            store.closeRecordStore();
        }
    }
    
    /**
     * The layout matches what the constructor reads: writeByte keeps only the low 8 bits of each
     * count, then comes the boolean, then each list's entries in index order as a writeUTF name
     * and a writeInt score.
     */
    private byte[] getByteArray() throws Exception
    {
        DataOutputStream dos = null;
        byte[] b = null;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);
            
            int il;
            int ie;
            
            dos.writeByte(m_listCnt);
            dos.writeByte(m_entryCnt);
            dos.writeBoolean(m_increasingOrder);
            for (il = 0; il < m_listCnt; il++) {
                for (ie = 0; ie < m_entryCnt; ie++) {
                    dos.writeUTF(m_name[il][ie]);
                    dos.writeInt(m_score[il][ie]);
                }
            }
            b = baos.toByteArray();
        } catch(Exception e) {
            throw e;
        } finally {
            if(dos != null) {
                dos.close();
                dos = null;
            }
        }
        return b;
    }
    
    public int getListCount()
    {
        return m_listCnt;
    }

    public int getListSize()
    {
        return m_entryCnt;
    }

    /**
     * Compares only with the last entry, and ties do not count: with increasing order and a last
     * score of 40, a score of 40 gives false and 41 gives true.
     */
    public boolean isHighscore(int list, int score)
    {
        int lastScore;
        lastScore = m_score[list][m_entryCnt - 1];
        if(m_increasingOrder) {
            return score > lastScore;
        } else {
            return score < lastScore;
        }
    }
    
    public String getName(int list, int index)
    {
        return m_name[list][index];
    }
    
    public int getScore(int list, int index)
    {
        return m_score[list][index];
    }

    /**
     * Overwrites one slot directly and does not keep the list ordered.
     */
    public void setEntry(int list, int index, String name, int score)
    {
        m_name[list][index] = name;
        m_score[list][index] = score;
    }

    /**
     * Walks up from the last entry past every worse score, so a tie lands behind the existing
     * equal scores. For example, with increasing order and scores 90,70,50,30,20,10, inserting 60
     * stops at 70 (index 1) and i becomes 2. Entries 2 to 4 then move down one, 10 falls off, and
     * the list becomes 90,70,60,50,30,20.
     */
    public void insertScore(int list, String name, int score)
    {
        // Null or empty names are stored as one space, so writeUTF in getByteArray never receives
        // null.
        if(name == null || name.equals("")) {
            name = " ";
        }
        int i;
        i = m_entryCnt - 1;
        if(m_increasingOrder) {
            while(i >= 0 && score > m_score[list][i]) { 
                i--;
            }
        } else {
            while(i >= 0 && score < m_score[list][i]) { 
                i--;
            }
        }
        i++;
        for (int k = m_entryCnt - 2; k >= i; k--) {
            m_name[list][k + 1] = m_name[list][k];
            m_score[list][k + 1] = m_score[list][k];
        }
        // A score no better than the last leaves i equal to m_entryCnt, so the shift loop does not
        // run and nothing is inserted.
        if(i < m_entryCnt) {
            m_name[list][i] = name;
            m_score[list][i] = score;
        }
    }

}
