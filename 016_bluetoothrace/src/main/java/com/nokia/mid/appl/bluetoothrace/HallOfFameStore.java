/*
 * Keeps several ranked lists of names with int scores in a single record of an RMS record store.
 * The constructor loads that record, or fills every entry with defaults and writes it back, so
 * record 1 exists afterwards. addScore changes only the in-memory arrays; save must be called to
 * persist them. The arrays m_name and m_score run in parallel, indexed by list and then by entry,
 * and entry 0 is the best.
 */
package com.nokia.mid.appl.bluetoothrace;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * Best-time lists kept in record 1 of a record store: list count byte, entry count byte, order
 * boolean, then for each list and entry a UTF name and an int value.
 */
public class HallOfFameStore
{
    private String    m_storeName;
    /**
     * The list count, entry count and order fix the sizes of both arrays and the record header; a
     * stored record is used only if all three match.
     */
    private int       m_listCnt;
    private int       m_entryCnt;
    private boolean   m_increasingOrder;

    private String    m_name[][];
    private int       m_score[][];

    /**
     * Loads the lists. A store that cannot be read, or was saved with other counts or order, is
     * made again with every entry set to defaultname and defaultscore.
     */
    public HallOfFameStore( String storeName, String defaultname, int defaultscore,
                            int listCount, int entryCount, boolean scoreIncreases )
        throws Exception
    {
        m_storeName = storeName;
        m_listCnt = listCount;
        m_entryCnt = entryCount;
        m_increasingOrder = scoreIncreases;
        m_name = new String[listCount][entryCount];
        m_score = new int[listCount][entryCount];

        // The create flag makes the store if it is absent; a new store has no records and so takes
        // the default path.
        RecordStore rs = RecordStore.openRecordStore( m_storeName, true );
        boolean loaded = false;
        if ( rs.getNumRecords() != 0 )
        {
            try
            {
                DataInputStream stream = new DataInputStream( new ByteArrayInputStream( rs.getRecord( 1 ) ) );
                // The && chain reads each header field only if the one before it matched.
                if ( stream.readByte() == listCount && stream.readByte() == entryCount
                     && stream.readBoolean() == scoreIncreases )
                {
                    for( int i = 0; i < listCount; ++i )
                        for( int j = 0; j < entryCount; ++j )
                        {
                            m_name[i][j] = stream.readUTF();
                            m_score[i][j] = stream.readInt();
                        }
                    // Set only after every entry has been read; an exception from a short record
                    // leaves it false, so the defaults overwrite any entries that were read.
                    loaded = true;
                }
            }
            catch( Exception e )
            {
            }
        }

        if ( !loaded )
        {
            for( int i = 0; i < listCount; ++i )
                for( int j = 0; j < entryCount; ++j )
                {
                    m_name[i][j] = defaultname;
                    m_score[i][j] = defaultscore;
                }
            try
            {
                byte[] data = getByteArray();
                // The first record added to an RMS store gets ID 1, which is the ID that save and
                // the reader use.
                if ( rs.getNumRecords() == 0 )
                    rs.addRecord( data, 0, data.length );
                else
                    rs.setRecord( 1, data, 0, data.length );
            }
            catch( Exception e )
            {
                // Closes the store before rethrowing; the normal path closes it below.
                rs.closeRecordStore();
                throw e;
            }
        }
        rs.closeRecordStore();
    }

    /** Overwrites record 1, which the constructor ensures exists. */
    public void save() throws Exception
    {
        RecordStore rs = RecordStore.openRecordStore( m_storeName, true );
        try
        {
            byte[] data = getByteArray();
            rs.setRecord( 1, data, 0, data.length );
        }
        finally
        {
            rs.closeRecordStore();
        }
    }

    /**
     * Writes the same layout the constructor reads: the header, then each list's entries in order.
     */
    private byte[] getByteArray() throws Exception
    {
        ByteArrayOutputStream bstream = new ByteArrayOutputStream();
        DataOutputStream stream = new DataOutputStream( bstream );
        stream.writeByte( m_listCnt );
        stream.writeByte( m_entryCnt );
        stream.writeBoolean( m_increasingOrder );
        for( int i = 0; i < m_listCnt; ++i )
            for( int j = 0; j < m_entryCnt; ++j )
            {
                stream.writeUTF( m_name[i][j] );
                stream.writeInt( m_score[i][j] );
            }
        return bstream.toByteArray();
    }

    /**
     * Entries per list, not the number of lists.
     */
    public int size()
    {
        return m_entryCnt;
    }

    public String getName( int listIndex, int entryIndex )
    {
        return m_name[listIndex][entryIndex];
    }

    public int getValue( int listIndex, int entryIndex )
    {
        return m_score[listIndex][entryIndex];
    }

    public int getTime( int listIndex, int entryIndex )
    {
        return m_score[listIndex][entryIndex];
    }

    /**
     * Inserts below every entry it does not beat (a tie lands below); the last entry drops out.
     * With lower-is-better, 150 into {100, 200, 300} gives {100, 150, 200}.
     */
    public void addScore( int listIndex, String name, int score )
    {
        // writeUTF cannot write null, so null or empty names become a single space.
        if( name == null || name.equals( "" ) )
            name = " ";

        int startmove;
        // Walks up from the last entry while the new score beats it; after ++ startmove is the
        // insertion index. Lower is better, 400 into {100, 200, 300}: it stops at 2 (400 < 300
        // fails) and becomes 3, past the end.
        for ( startmove = m_entryCnt - 1; startmove >= 0
              && ( m_increasingOrder ? score > m_score[listIndex][startmove]
                                     : score < m_score[listIndex][startmove] ); --startmove );
        ++startmove;

        // Shifts entries down from the second-to-last, overwriting the last; when startmove equals
        // m_entryCnt nothing moves.
        for ( int i = m_entryCnt - 2; i >= startmove; --i )
        {
            m_name[listIndex][i + 1] = m_name[listIndex][i];
            m_score[listIndex][i + 1] = m_score[listIndex][i];
        }
        // A score that beats no entry (startmove == m_entryCnt) is dropped.
        if ( startmove < m_entryCnt )
        {
            m_name[listIndex][startmove] = name;
            m_score[listIndex][startmove] = score;
        }
    }
}
