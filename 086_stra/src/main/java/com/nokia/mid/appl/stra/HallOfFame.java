/*
 * Keeps a fixed-shape table of name and score lists, m_listCnt lists of m_entryCnt entries each,
 * and saves it as record 1 of an RMS record store. The constructor loads that record when its
 * header (list count, entry count, order flag) matches the arguments; otherwise it deletes and
 * recreates the store and fills every entry with the default name and score. Callers read and
 * change the in-memory arrays through the accessors, isHighscore and insertScore, and then call
 * store() to write the whole table back over record 1. getByteArray defines the record layout that
 * the constructor reads.
 */
package com.nokia.mid.appl.stra;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * Hall of fame lists kept in a record store.
 */

public class HallOfFame
{
    private String    m_storeName;
    private int       m_listCnt;
    private int       m_entryCnt;
    /**
     * True when a larger score ranks higher; each list is kept best-first in that order.
     */
    private boolean   m_increasingOrder;
    
    /**
     * Both arrays are indexed [list][entry], and entry 0 is the best score.
     */
    private String    m_name[][];
    private int       m_score[][];

    public HallOfFame( String storeName,
                       String defaultname,
                       int defaultscore,                       
                       int listCount,
                       int entryCount,
                       boolean scoreIncreases
                     )
        throws Exception        
    {
        m_storeName = storeName;
    	  
        RecordStore rs = null;
        DataInputStream stream = null;
        boolean init = false;
        
        try
        {
            // If the store cannot be opened, it is deleted and recreated empty, and init marks
            // that defaults must be written.
            rs = RecordStore.openRecordStore( m_storeName, true );
        } 
        catch( Exception e )
        {
            RecordStore.deleteRecordStore( m_storeName );
            
            rs = RecordStore.openRecordStore( m_storeName, true );
            init = true;
        }

        // Does our record store have any records?
        if ( rs.getNumRecords() != 0 ) {
            // Yes, get our score array from the first record
            byte[] data = rs.getRecord( 1 );
            
            try
            {
                // Record layout: list count byte, entry count byte, order boolean, then a UTF name
                // and an int score for each entry, list by list.
                stream = new DataInputStream( new ByteArrayInputStream( data ) );
                
                // The counts come back as signed bytes, so a stored shape matches only for counts
                // up to 127; for example, entryCount 3 reads back as 3.
                byte readListCnt = stream.readByte();
                byte readEntryCnt = stream.readByte();
                boolean readIncreasingOrder = stream.readBoolean();
                
                // Any mismatch in shape or order throws the stored scores away instead of
                // converting them.
                if ( readListCnt == listCount && 
                     readEntryCnt == entryCount &&
                     scoreIncreases == readIncreasingOrder 
                   ) 
                {
                    // Create the high scores array
                    m_name = new String[listCount][];
                    m_score = new int[listCount][];
                    
                    for( int i = 0; i <  listCount; ++i )
                    {
                        m_name[i] = new String[entryCount];
                        m_score[i] = new int[entryCount];
                        
                        for( int j = 0; j < entryCount; ++j )
                        {
                            // Reads must follow the write order in getByteArray; a short record
                            // throws EOFException, and the catch rebuilds the store.
                            m_name[i][j] = stream.readUTF();
                            m_score[i][j] = stream.readInt();
                        }
                    }
                    
                    stream.close();
                    stream = null;
                }
                else
                {
                    stream.close();
                    stream = null;
                    
                    // The store is closed before deleteRecordStore, because RMS refuses to delete
                    // an open store.
                    rs.closeRecordStore();
                    
                    RecordStore.deleteRecordStore( m_storeName );
                    
                    rs = RecordStore.openRecordStore( m_storeName, true );
                    init = true;
                }
            }
            catch( Exception e )
            {
                // Any read failure is treated like a header mismatch: the stored scores are
                // discarded and replaced by defaults.
                rs.closeRecordStore();
                
                RecordStore.deleteRecordStore( m_storeName );
                
                rs = RecordStore.openRecordStore( m_storeName, true );
                init = true;
            }
            finally
            {
                if( stream != null )
                {
                    stream.close();
                    stream = null;
                }
            }
        }

        // These are set on every path, so getByteArray always writes the shape given by the
        // arguments.
        m_listCnt = listCount;
        m_entryCnt = entryCount;
        m_increasingOrder = scoreIncreases;

        // If the record store was just created, init the array
        if( rs.getNumRecords() == 0 || init )
        {
            // Create the high scores array
            m_name = new String[listCount][];
            // Reached for a new, empty or rebuilt store; every entry gets defaultname and
            // defaultscore.
            m_score = new int[listCount][];
            
            for( int i = 0; i <  listCount; ++i )
            {
                m_name[i] = new String[entryCount];
                m_score[i] = new int[entryCount];
                
                for( int j = 0; j < entryCount; ++j )
                {
                    m_name[i][j] = defaultname;
                    m_score[i][j] = defaultscore;
                }
            }

            // Create a new record
            byte[] data = getByteArray();
            // The first record added to a fresh store gets ID 1, which the loader and store() both
            // use.
            rs.addRecord( data, 0, data.length );
        }
        
        // Close the record store
        rs.closeRecordStore();
    }
    
    public void store() throws Exception
    {
        // Creates the store if it is missing; the finally block closes it even when the write
        // throws.
        RecordStore rs = RecordStore.openRecordStore( m_storeName, true );
    	
        try
        {
            // Update our record store with the score data
            byte[] data = getByteArray();
            rs.setRecord( 1, data, 0, data.length );
        }
        finally
        {
            rs.closeRecordStore();
        }
    }
    
    private byte[] getByteArray()
        throws Exception
    {
        DataOutputStream stream = null;
        ByteArrayOutputStream bstream = null;
        byte[] data = null;
        
        // Open a byte output stream to save our "Data Blob" to the record store
        try
        {
            bstream = new ByteArrayOutputStream();
            stream = new DataOutputStream( bstream );
            
            // The counts are written as single bytes, matching the readByte calls in the
            // constructor.
            stream.writeByte( m_listCnt );
            stream.writeByte( m_entryCnt );
            stream.writeBoolean( m_increasingOrder );
            
            for( int i = 0; i < m_listCnt; ++i )
            {
                for( int j = 0; j < m_entryCnt; ++j )
                {
                    stream.writeUTF( m_name[i][j] );
                    stream.writeInt( m_score[i][j] );
                }
            }
            data = bstream.toByteArray();
        }
        catch( Exception e )
        {
            // Rethrows so callers see the failure; the finally block still closes the byte stream.
            throw e;
        }
        finally
        {
            if( bstream != null )
            {
                bstream.close();
                bstream = null;
            }
        }
      
        return data;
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
     * Compares only with the last (worst) entry, and the comparison is strict: with
     * lower-is-better and a last score of 300000, 299999 qualifies and 300000 does not.
     */
    public boolean isHighscore( int listIndex, int score )
    {
        int lastScorePos = m_score[listIndex][m_entryCnt-1];
        return (m_increasingOrder ? (score > lastScorePos) : (score < lastScorePos ) );
    }
    
    public String getName( int listIndex, int entryIndex )
    {
        return m_name[listIndex][entryIndex];
    }

    public int getScore( int listIndex, int entryIndex )
    {
        return m_score[listIndex][entryIndex];
    }
    
    /**
     * Writes in place without reordering, so the caller decides where the entry belongs.
     */
    public void setEntry( int listIndex, int entryIndex, String name, int score )
    {
        m_name[listIndex][entryIndex] = name;
        m_score[listIndex][entryIndex] = score;
    }
    
    public void insertScore( int listIndex, String name, int score ) 
    {
    	// Null or empty names become a single space.
    	if( name == null || name.equals( "" ) )
    	{
    		name = " ";
    	}
    	
    	int startmove, endmove;
    	if(m_increasingOrder)
    	{
          // Walks up from the worst entry past every score the new one beats; equal scores stay
          // above the new entry.
          for ( startmove = m_entryCnt-1; startmove >= 0 && score > m_score[listIndex][startmove]; --startmove );
    	} 
    	else
    	{
          for ( startmove = m_entryCnt-1; startmove >= 0 && score < m_score[listIndex][startmove]; --startmove );
    	} 	
    	
        // Turns the last index not beaten into the insertion index; if nothing is beaten, it
        // equals m_entryCnt and no insert happens.
        ++startmove;
        endmove = m_entryCnt - 1;
        

        // Move the upper records down to make room for the new score
        for ( int i = endmove-1; i >= startmove; --i ) 
        {
            // Shifting from the bottom drops the old worst entry; for example, lower-is-better
            // [100, 200, 300] with 150 gives startmove 1 and the list [100, 150, 200].
            m_name[listIndex][i+1] = m_name[listIndex][i];
            m_score[listIndex][i+1] = m_score[listIndex][i];
        }
        
        // Insert the new high score
        if ( startmove < m_entryCnt )
        {
        	m_name[listIndex][startmove] = name;
        	m_score[listIndex][startmove] = score;
        }
    }	
}
