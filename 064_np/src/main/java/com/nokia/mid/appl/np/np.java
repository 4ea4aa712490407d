/*
 * Runs the game as a MIDlet. On start it reads one record from the "score" record store into a
 * five-row high score table and into the GameState, then shows that GameState as the screen. The
 * table and the game's progress share that one record: saveScores writes it as a '}'-separated
 * string, and parseScores reads it back field by field, so the two must keep the same field order.
 * Each store operation needs openRecordStore first and closeStore after, as startApp does. The
 * static date helpers zero-pad the month and day and fill a text template taken from Strings.
 */
package com.nokia.mid.appl.np;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class np extends MIDlet
{
      /**
       * Set by parseScores to the higher of the table's top score and the saved state score, or to
       * 0 when the store has no records.
       */
      public int bestScore;
      public int []scores;
      public int []levels;
      /**
       * Three strings per table row. They stay null until they are loaded, or until saveScores
       * fills them with placeholders.
       */
      public String names[][];
      public GameState state;
      public Display display;


      private RecordStore store;
      /**
       * Id of the record last written or read. It is derived from getNextRecordID rather than kept
       * between runs.
       */
      private int recordId;
  
  public np()
  {
     bestScore = 0;
     scores = new int [5];
     levels = new int [5];
     names = new String [5][3];
     for (int i=0; i<5; i++)
     {
       scores[i]=0;
       levels[i]=1;
     } 
     // GameState gets this MIDlet. It is both the game data that saveScores writes and the screen
     // that startApp shows.
     state = new GameState( this );
  }
  
  
    public void startApp()
    {
      // The store is opened, read and closed again right here, so no open store is left behind
      // after startup.
      openRecordStore( "score" );
      loadScores();
      closeStore();
      
      state.paused = false;
      
      // The Display is fetched only on the first start and reused when the app resumes.
      if (display==null)
          display = Display.getDisplay(this);
          
      showScreen( state );
    }
  
    public void pauseApp() { 
      state.paused = true;
    }
  
    public void destroyApp( boolean unconditional ) throws MIDletStateChangeException {
      
      // Levels 2 to 74 record savedLevel, and levels 11 to 74 also mark the game as saved and call
      // saveGame(false). For example, level 5 only sets savedLevel, while level 1 or 75 changes
      // nothing.
      if (state.level > 1 && state.level < 75)
        state.savedLevel = state.level;
      if (state.level > 10 && state.level < 75)
      {
        state.savedGame = 1;
        state.saveGame( false );
      }
    }
  
    public final void showScreen( Displayable screen ) {
      display.setCurrent( screen );
    }
  
    public final void openRecordStore( String RSName )
    {
      try
      {
        store = RecordStore.openRecordStore( RSName, true );
      }
      catch ( RecordStoreException e ) { e.printStackTrace(); }
    } 
    
    // Writes the high score table and the game state as one '}'-separated record.
    public final void saveScores()
    {
      ByteArrayOutputStream byteArrayOS = new ByteArrayOutputStream();
      DataOutputStream dataOS = new DataOutputStream(byteArrayOS);
      byte [] bytes;
      
      String line = "";
      
      // A null first name means the row was never filled. The placeholders keep every field
      // non-empty between separators, so parseScores finds five fields per row.
      for( int i = 0; i < 5; i++ )
        if (names[i][0]==null)
        {
          names[i][0]="----";
          names[i][1]="--";
          names[i][2]="--";
        }

      // Every value ends with '}', and parseScores splits on that character, so no name or number
      // may contain '}'.
      line = new String(   scores[0]+"}"+levels[0]+"}"+names[0][0]+"}"+names[0][1]+"}"+names[0][2]+"}"
                        +scores[1]+"}"+levels[1]+"}"+names[1][0]+"}"+names[1][1]+"}"+names[1][2]+"}"
                        +scores[2]+"}"+levels[2]+"}"+names[2][0]+"}"+names[2][1]+"}"+names[2][2]+"}"
                        +scores[3]+"}"+levels[3]+"}"+names[3][0]+"}"+names[3][1]+"}"+names[3][2]+"}"
                        +scores[4]+"}"+levels[4]+"}"+names[4][0]+"}"+names[4][1]+"}"+names[4][2]+"}"
						+state.score+"}"
                        +state.option+"}"                        
                        +state.savedGame+"}"+ state.level+"}"+state.position[0]+"}"+state.position[1]+"}"+state.gridString()+state.setsString()+state.totals[0]+"}"+state.totals[1]+"}");
                          
    for ( int i=0; i<2; i++)
        for ( int j=0; j<3; j++)
            line += state.counts[i][j]+"}";
    
    for ( int i=0; i<13; i++)
        for ( int j=0; j<2; j++)
            line += state.pairs[i][j]+"}";                

      // current is written twice and parseScores reads both copies into the same field. active is
      // stored as 1 or 0.
      line +=     state.current+"}"+(state.active?1:0)+"}"+state.current+"}"+state.counter+"}";

      // On a successful write this array is replaced by the stream's bytes.
      bytes = new byte [line.length()];
            
      try
      {
        // writeUTF puts a two-byte length before the modified UTF-8 text, which is what readUTF in
        // loadScores expects. The encoded text is limited to 65535 bytes.
        dataOS.writeUTF(line);
        bytes = byteArrayOS.toByteArray();
        dataOS.close();
        byteArrayOS.close();
      }
      catch (IOException e){}

      try
      {
        // In an empty store a new record is added and its id is kept.
        if (store.getNumRecords()<=0)
        {
          recordId = store.addRecord( bytes, 0, bytes.length );
          return;
        }
        if (store.getNumRecords() > 0)
        {
          // Otherwise the record with id getNextRecordID()-1, the most recently added one, is
          // overwritten. For example, a next id of 2 rewrites record 1. loadScores reads the same
          // id.
          recordId = store.getNextRecordID(); 
          store.setRecord(recordId-1, bytes, 0, bytes.length); 
        }
      }
      catch (RecordStoreException e) { e.printStackTrace(); }                         
    }
    
    
    public final void loadScores()
    {
      String line = "";
      
      try  
      {
        // With no records, the table keeps the defaults set in the constructor.
        if (store.getNumRecords()==0)
        {
          bestScore = 0;
          return;
        }
        // The same id rule as saveScores: the record just below the next id is read.
        recordId = store.getNextRecordID();  
 
        if (recordId > 0)      
        {         
          recordId--;      
          byte [] bytes = store.getRecord(recordId);      
          ByteArrayInputStream byteArrayIS;      

          if (bytes != null)      
          {        
            byteArrayIS = new ByteArrayInputStream(bytes);        
            DataInputStream dataIs = new DataInputStream(byteArrayIS);        
            try        
            {        
              line = (new String(dataIs.readUTF()));        
              parseScores(line);  
              dataIs.close();        
              byteArrayIS.close();        
            }
            catch (IOException e){}        
          }
        }
      }
      catch (RecordStoreException e) { }
    }//end of void loadScores()



    public final void closeStore()
    {
      try
      {
        // An empty store is closed and then deleted, because deleteRecordStore needs the store
        // closed. The next openRecordStore, which passes true, creates it again.
        if (store.getNumRecords()<=0)
        {
          String s = store.getName();

          store.closeRecordStore();

          RecordStore.deleteRecordStore(s);
        }
        else
          store.closeRecordStore();
      }
      catch(Exception e) {}
    }
    
    
 
  /**
   * Reads fields with a cursor. to starts at -1, so the first field begins at 0, and each field is
   * the text from from up to the next '}'. For example, "120}3}" gives 120 and then 3. The text
   * must match the layout from saveScores, since a missing '}' makes indexOf return -1 and
   * substring throw.
   */
  private void parseScores(String line)
  {
    int from = -1;
    int to = -1;
    

    for (int n = 0; n < 5; n++)
    {    
      from = to+1;
      to = line.indexOf('}', from);
      scores[n] = Integer.parseInt(line.substring(from, to)); 

      from = to+1;
      to = line.indexOf('}', from);
      levels[n] = Integer.parseInt(line.substring(from, to)); 

      from = to+1;
      to = line.indexOf('}', from);
      names[n][0] = line.substring(from, to); 
      from = to+1;
      to = line.indexOf('}', from);
      names[n][1] = line.substring(from, to); 
      from = to+1;
      to = line.indexOf('}', from);
      names[n][2] = line.substring(from, to); 
    }      

	  from = to+1;
      to = line.indexOf('}', from);
      state.score = Integer.parseInt(line.substring(from, to)); 
      // The larger of the saved state score and the top table score becomes bestScore.
      if (state.score > scores[0])
          bestScore = state.score;
      else
          bestScore = scores[0];

          
          from = to+1;
          to = line.indexOf('}', from);
          state.option = Integer.parseInt(line.substring(from, to)); 
          
          from = to+1;
          to = line.indexOf('}', from);
          state.savedGame = Integer.parseInt(line.substring(from, to)); 

          // The progress fields are read only when savedGame is 1. Otherwise the rest of the text
          // is ignored and the state keeps its current values.
          if (state.savedGame==1)
          {
              from = to+1;
              to = line.indexOf('}', from);
              // The value saved from state.level is read back here as savedLevel.
              state.savedLevel = Integer.parseInt(line.substring(from, to));

              from = to+1;
              to = line.indexOf('}', from);
              state.position[0] = Integer.parseInt(line.substring(from, to));
              from = to+1;
              to = line.indexOf('}', from);
              state.position[1] = Integer.parseInt(line.substring(from, to));

              // 6 times 13 gives 78 values, so gridString must have written exactly that many
              // '}'-terminated integers.
              for (int i=0; i<6; i++)
                  for (int j=0; j<13; j++)
                  {
                    from = to+1;
                    to = line.indexOf('}', from);
                    state.grid[i][j] = Integer.parseInt(line.substring(from, to)); 
                  }

              // 2 times 3 times 3 gives 18 values, which must all come from setsString's text.
              for (int i=0; i<2; i++)
                  for (int j=0; j<3; j++)
                      for (int k=0; k<3; k++)
                      {
                        from = to+1;
                        to = line.indexOf('}', from);
                        state.sets[i][j][k] = Integer.parseInt(line.substring(from, to)); 
                      }

              for (int i=0; i<2; i++)
              {
                from = to+1;
                to = line.indexOf('}', from);
                state.totals[i] = Integer.parseInt(line.substring(from, to)); 
              }

              for (int i=0; i<2; i++)
                for (int j=0; j<3; j++)
                {
                  from = to+1;
                  to = line.indexOf('}', from);
                  state.counts[i][j] = Integer.parseInt(line.substring(from, to)); 
                }

              for (int i=0; i<13; i++)
                for (int j=0; j<2; j++)
                {
                  from = to+1;
                  to = line.indexOf('}', from);
                  state.pairs[i][j] = Integer.parseInt(line.substring(from, to)); 
                }

              from = to+1;
              to = line.indexOf('}', from);
              state.current = Integer.parseInt(line.substring(from, to)); 

              from = to+1;
              to = line.indexOf('}', from);
              state.active = (Integer.parseInt(line.substring(from, to)))==1?true:false;

              // This second copy of current overwrites the value read above.
              from = to+1;
              to = line.indexOf('}', from);
              state.current = Integer.parseInt(line.substring(from, to)); 

              from = to+1;
              to = line.indexOf('}', from);
              state.counter = Integer.parseInt(line.substring(from, to)); 

          }
  }

  // Replaces the first occurance of a particular substring 
  // found in a string.  
  private static String replaceFirst( String original, String pattern, String replace) {
    // Track the location of the first character of the 
    // substring in the String.
    int location = -1;  
           
    // Find the first occurance of the pattern.
    location = original.indexOf(pattern); 
           
       // If the location is valid..
       if (location >= 0) {      
          // Obtain the section of the String that appears 
          // before the search string.
          String firstSection = original.substring(0, location);    
           
          // Replace the search string with a substitute string 
          // and add it to the first section.
          String changedString = firstSection + replace;    
       
          // Obtain the section of the String that 
          // appears after the string in the input.
          String secondSection = 
             original.substring(location + pattern.length());      
     
          // Attach the changed string and the second section 
          // of the inputted string that follows the replaced 
          // seguence of characters and return the
          // changed string.
          return changedString + secondSection;
       }
       else

          // If the string was not found in the String 
          // then return the origianl String.
          return original;
  }
  
/**
 * Returns the current year.
 *
 * @return      The date.
 */
public static String currentYear()
{
   Calendar today = Calendar.getInstance();

   int year = today.get(Calendar.YEAR);

   String date = Integer.toString(year);

   return date;
}

/**
 * Returns the current month.
 *
 * @return      The date.
 */
public static String currentMonth()
{
   Calendar today = Calendar.getInstance();

   // Calendar.MONTH counts from 0, so January gives 0 + 1 = 1, which becomes "01".
   int month = today.get(Calendar.MONTH) + 1;

   String ds_month = new String();

   // Pads to two digits so the result always fills an MM placeholder with two characters.
   if (month < 10)
      ds_month = "0".concat(Integer.toString(month));
   else
      ds_month = Integer.toString(month);

   return ds_month;
}

/**
 * Returns the current day.
 *
 * @return      The date.
 */
public static String currentDay() 
{

   Calendar today = Calendar.getInstance();

   // Calendar.DATE is the day of the month, from 1 to 31. For example, 7 becomes "07" below.
   int day = today.get(Calendar.DATE);

   String ds_day = new String();

   if (day < 10)
      ds_day = "0".concat(Integer.toString(day));
   else
      ds_day = Integer.toString(day);

   return ds_day;

}

/**
 * Takes the template from Strings.get(7) and replaces only the first YYYY, MM and DD. A
 * placeholder that is missing from the template leaves the text unchanged.
 */
public static String formatDate(String year, String month, String day)
{
   String date = Strings.get( 7 );

   date = replaceFirst(date, "YYYY", year);
   date = replaceFirst(date, "MM", month);
   date = replaceFirst(date, "DD", day);
   
   return date;
}




}
