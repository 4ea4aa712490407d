/*
 * Keeps a rows-by-columns table of name and score pairs, with each row ranked on its own, and
 * persists it as record 1 of an RMS record store. The constructor loads the stored table when its
 * header matches the requested shape and order. Otherwise it recreates the store filled with the
 * blank name and score. Entries change only in memory through insertEntry, and save rewrites
 * record 1 from serialize. The stored layout is rows and columns as bytes, then the ascending
 * flag, then each name as UTF and each score as int, row by row.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public class HighScoreTable {   
    private int rows;   
    private int columns;    
    /**
     * When true, higher scores rank first: insertEntry moves larger scores toward column 0 and
     * qualifies compares with greater-than.
     */
    private boolean ascending;    
    private String[][] names;    
    private int[][] scores;  
    private String storeName;  
    
    /**
     * A failure to open, read or match the stored table wipes the store instead of being thrown,
     * so stored scores are lost when different arguments are passed. writeByte keeps only the low
     * 8 bits and readByte is signed, so rows or columns above 127 never match on reload. For
     * example, 200 is read back as -56 and the table resets on every start.
     */
    public HighScoreTable(String storeName, String blankName, int blankScore,               int rows, int columns, boolean ascending)               throws Exception {        
        this.storeName = storeName;      
        RecordStore recordStore = null;  
        DataInputStream inStream = null;          
            
        boolean reset=false;
        try
        {               
            recordStore = RecordStore.openRecordStore(storeName, true);  
        }
        catch(Exception e)
        {
            // A store that fails to open is deleted and recreated empty; reset forces the blank
            // table to be written below.
            RecordStore.deleteRecordStore(storeName);
            recordStore = RecordStore.openRecordStore(storeName, true);  
            reset=true;
        }
        if (recordStore.getNumRecords() != 0) {            
            // Only record 1 is read; it is the first record added to a freshly created store and
            // the only one ever written.
            byte[] array = recordStore.getRecord(1);            
            byte tempRows, tempColumns;            
            boolean tempAscending;                
            try
            {
                inStream = new DataInputStream(new ByteArrayInputStream(array));            
                tempRows = inStream.readByte();                
                tempColumns = inStream.readByte();                
                tempAscending = inStream.readBoolean();                  
                // The header must equal the requested shape and order exactly, or the stored table
                // is discarded.
                if ((tempRows == rows) &&(tempColumns==columns) && (ascending == tempAscending)) {                    
                    this.names = new String[rows][];                    
                    this.scores = new int[rows][];                    
                    for (int row = 0; row < rows; row++) 
                    {                        
                        names[row] = new String[columns];                        
                        scores[row] = new int[columns];                            
                        for (int column = 0; column < columns; column++) 
                        {                      
                            names[row][column] = inStream.readUTF();                            
                            scores[row][column] = inStream.readInt();                        
                        }                    
                    }
                    inStream.close();
                    inStream = null;                      
                } else 
                {
                    inStream.close();
                    inStream = null;
                    recordStore.closeRecordStore();
                    RecordStore.deleteRecordStore(storeName);
                    recordStore = RecordStore.openRecordStore(storeName, true);  
                    reset=true;
                }
            }
            catch(Exception e)
            {
                // A truncated or unreadable record also resets the store; names and scores partly
                // filled above are replaced with blanks below.
                recordStore.closeRecordStore();
                RecordStore.deleteRecordStore(storeName);
                recordStore = RecordStore.openRecordStore(storeName, true);  
                reset=true;
            }
            finally
            {
                if (inStream != null)
                {
                    inStream.close();
                    inStream = null;
                }
            }
        }        
        
        // serialize reads rows and columns from the fields, so they are assigned before it runs.
        this.rows = rows;        
        this.columns = columns;        
        this.ascending = ascending;    

        // In a new or reset store, addRecord gives id 1, which save later overwrites.
        if ((recordStore.getNumRecords() == 0)||(reset==true)) 
        {            
            this.names = new String[rows][];            
            this.scores = new int[rows][];         
            for (int row = 0; row < rows; row++) 
            {                
                names[row] = new String[columns];                    
                scores[row] = new int[columns]; 
                for (int column = 0; column < columns; column++) 
                {                  
                    names[row][column] = blankName;

                    scores[row][column] = blankScore;
                }            
            }            

            byte[] array = serialize();            
            recordStore.addRecord(array, 0, array.length);        
        }                
                  
        recordStore.closeRecordStore();        
    }
    /**
     * Needs record 1 to exist, which the constructor ensures by adding it whenever the store is
     * empty.
     */
    public void save() throws Exception 
    {        
        RecordStore recordStore = RecordStore.openRecordStore(storeName, true);        
        byte[] array = serialize();        
        recordStore.setRecord(1, array, 0, array.length);    
        recordStore.closeRecordStore();
    }
    
    private byte[] serialize() throws Exception          
    {        
        ByteArrayOutputStream byteOutStream = null;       
        DataOutputStream outStream = null;
        try
        {
            byteOutStream = new ByteArrayOutputStream();    
            outStream = new DataOutputStream(byteOutStream);       
            outStream.writeByte(rows);        
            outStream.writeByte(columns);        
            outStream.writeBoolean(ascending);        
            for (int row = 0; row < rows; row++) 
            {            
                for (int column = 0; column < columns; column++) 
                {                
                    outStream.writeUTF(names[row][column]);                 
                    outStream.writeInt(scores[row][column]);            
                }        
            }        
            // DataOutputStream writes straight through to the byte stream, so the array is
            // complete without a flush.
            return byteOutStream.toByteArray();   
        }
        finally
        {
            if (byteOutStream != null)
            {
                byteOutStream.close();
            }
            byteOutStream = null;
        }
    }
            
    public int getRows() {        
        return rows;    
    }
     public int getColumns() {  
        return columns;   
     }
    /**
     * Compares only with the row's last column, its lowest-ranked entry. A score equal to it does
     * not qualify, which matches insertEntry placing ties after existing entries.
     */
    public boolean qualifies(int row, int score) {
        int lowScore = scores[row][columns - 1];      
        if (ascending)      { 
            return (score > lowScore); 
        }          
        else        {  
            return (score < lowScore); 
        }   
    }   
    public String getName(int row, int column) {    
        return names[row][column];    
    }
    public int getScore(int row, int column) {  
        return scores[row][column];    
    }   
    /**
     * Scans from the last column toward the front while the new score beats each entry, then
     * shifts the rest right by one and drops the last. With ascending true and a row of 90,70,50,
     * inserting 80 stops at i = 0, so i becomes 1; 70 moves to column 2 and 80 goes to column 1,
     * giving 90,80,70. A score that beats nothing leaves i equal to columns, so the row stays
     * unchanged.
     */
    public void insertEntry(int row, String name, int score) 
    {   
        int i = columns - 1;        
        if (ascending)  
        {   
            while ((i >= 0) && (score > scores[row][i]))       
            {            
                i--;       
            }    
        }       
        else         
        {    
            while ((i >= 0) && (score < scores[row][i]))           
            {                 
                i--;        
            }        
        }        
        // i now points one past the last entry the new score did not beat, which is the slot where
        // the new entry belongs.
        i++;        
        for (int j = columns - 2; j >= i; j--)          
        {            
            names[row][j + 1] = names[row][j];           
            scores[row][j + 1] = scores[row][j];        
        }        
        if (i < columns) 
        {            
            names[row][i] = name;            
            scores[row][i] = score;       
        }    
    }
}
