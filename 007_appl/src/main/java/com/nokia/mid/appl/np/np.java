/*
 * Runs the game as a MIDlet and persists its high score table plus a resumable game in one record
 * store. On start it opens the store, loads and parses the stored record, closes the store and
 * shows the GameCanvas. On destroy it may ask the canvas to save. saveScores flattens the table
 * and many GameCanvas fields into one string of fields, each ended by '}', and parseScores reads
 * them back in the same order, so the two must change together. The store handle is shared:
 * openStore must run before saveScores or loadScores, and closeStore after.
 */
package com.nokia.mid.appl.np;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;

import com.nokia.mid.appl.scoregame.GameCanvas;
import com.nokia.mid.appl.scoregame.LocaleStrings;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

// Keeps the high score table and the saved game in the "score" record store.
 
public class np extends MIDlet
{
   /**
    * Fetched on the first startApp and reused afterwards; setScreen needs it to be set.
    */
   public Display display;
   public GameCanvas gameCanvas;
   /**
    * Holds the handle from openStore until closeStore; saveScores and loadScores use it without
    * opening it themselves.
    */
   private RecordStore recordStore;
   /**
    * Last record id used; always derived from getNextRecordID() minus one rather than from the id
    * that addRecord returns.
    */
   private int recordId;

/*	High score table: a score, a level and a three-part entry for each of five places.
	"topScore" is the higher of the best saved score and the saved current score.
	*/
 
   public int topScore;
   public int[] scores = {0,0,0,0,0};
   public int[] levels = {1,1,1,1,1};
   /**
    * Parts stay null until parseScores fills them or saveScores puts dashes in.
    */
   public String[][] entries = new String[5][3];	
   
// Constructor and "run" methods
 
	public np()
	{
		topScore = 0;
		// The canvas gets this MIDlet, so it can reach the score table and saving methods.
		gameCanvas = new GameCanvas(this);
	}
 
	public void startApp()
	{
		// The store is opened, read and closed right away, so no handle stays open while the game
		// runs.
		openStore("score");
		loadScores();
		closeStore();
		gameCanvas.paused = false;
		if (display == null)
		{
			display = Display.getDisplay(this);
		}
 
		setScreen(gameCanvas);
	}
 
	public void pauseApp()
	{
		gameCanvas.paused = true;
	}
 
	public void destroyApp(boolean unconditional) throws MIDletStateChangeException
	{
		// States 2 to 74 are copied to savedState. For example, state 5 is remembered here but is
		// not saved by the next check.
		if (gameCanvas.state > 1 && gameCanvas.state < 75)
		{
			gameCanvas.savedState = gameCanvas.state;
		}
		// Only states 11 to 74 mark the game as resumable (resumeFlag 1) and trigger a save.
		if (gameCanvas.state > 10 && gameCanvas.state < 75)
		{
			gameCanvas.resumeFlag = 1;
			gameCanvas.saveGame(false);
		}
	}
 

	public void setScreen(Displayable nextDisplayable)
	{
		display.setCurrent(nextDisplayable);
	}

	public void openStore(String key)
	{
		try
		{
			recordStore = RecordStore.openRecordStore(key, true);
		}
		catch (RecordStoreException error)
		{
			error.printStackTrace();
		}
	}
 
	public void saveScores()
	{
		
		StringBuffer buffer = new StringBuffer();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream outStream = new DataOutputStream(baos);

// Places without an entry get placeholder text
		for (int e = 0; e< 5; e++)
		{
			// All three parts are set together, so the saved string never carries a null part. The
			// dashes also stay in entries afterwards.
			if (entries[e][0] == null)
			{
				entries[e][0] = "----";
				entries[e][1] = "--";
				entries[e][2] = "--";
			}
		}
		
		// Every field is followed by '}'. For example, scores[0]=500 and levels[0]=2 begin
		// "500}2}". The string holds five places of five fields, then score, level, resumeFlag,
		// state and position. The grid, stock, selection, slots, the 13 block pairs, enemyLives,
		// haveBeat as 0 or 1, and enemyLives again follow, before playerLives is appended.
		String saveString = new String(
		scores[0] + "}" + levels[0] + "}" + entries[0][0] + "}" + entries[0][1] + "}" + entries[0][2] + "}" + 
		scores[1] + "}" + levels[1] + "}" + entries[1][0] + "}" + entries[1][1] + "}" + entries[1][2] + "}" + 
		scores[2] + "}" + levels[2] + "}" + entries[2][0] + "}" + entries[2][1] + "}" + entries[2][2] + "}" + 
		scores[3] + "}" + levels[3] + "}" + entries[3][0] + "}" + entries[3][1] + "}" + entries[3][2] + "}" + 
		scores[4] + "}" + levels[4] + "}" + entries[4][0] + "}" + entries[4][1] + "}" + entries[4][2] + "}" + 
		gameCanvas.score + "}" + gameCanvas.level + "}" + gameCanvas.resumeFlag + "}" + gameCanvas.state + "}" +
		gameCanvas.position[0] + "}" + gameCanvas.position[1] + "}" +
		gameCanvas.gridToString() + gameCanvas.stockToString() +
		gameCanvas.selection[0] + "}" + gameCanvas.selection[1] + "}" +
		gameCanvas.slots[0][0] + "}" + gameCanvas.slots[0][1] + "}" + gameCanvas.slots[0][2] + "}" +
		gameCanvas.slots[1][0] + "}" + gameCanvas.slots[1][1] + "}" + gameCanvas.slots[1][2] + "}" +
		
		gameCanvas.blocks[0][0] + "}" + gameCanvas.blocks[0][1] + "}" +
		gameCanvas.blocks[1][0] + "}" + gameCanvas.blocks[1][1] + "}" +
		gameCanvas.blocks[2][0] + "}" + gameCanvas.blocks[2][1] + "}" +
		gameCanvas.blocks[3][0] + "}" + gameCanvas.blocks[3][1] + "}" +
		gameCanvas.blocks[4][0] + "}" + gameCanvas.blocks[4][1] + "}" +
		gameCanvas.blocks[5][0] + "}" + gameCanvas.blocks[5][1] + "}" +
		gameCanvas.blocks[6][0] + "}" + gameCanvas.blocks[6][1] + "}" +
		gameCanvas.blocks[7][0] + "}" + gameCanvas.blocks[7][1] + "}" +
		gameCanvas.blocks[8][0] + "}" + gameCanvas.blocks[8][1] + "}" +
		gameCanvas.blocks[9][0] + "}" + gameCanvas.blocks[9][1] + "}" +
		gameCanvas.blocks[10][0] + "}" + gameCanvas.blocks[10][1] + "}" +
		gameCanvas.blocks[11][0] + "}" + gameCanvas.blocks[11][1] + "}" +
		gameCanvas.blocks[12][0] + "}" + gameCanvas.blocks[12][1] + "}" +
				
		gameCanvas.enemyLives + "}" +
		(gameCanvas.haveBeat ? 1 : 0) + "}" + // "0 or 1"
		gameCanvas.enemyLives + "}");
		
		buffer.append(gameCanvas.playerLives + "}");

		// data starts as a zero-filled array sized by character count. It is replaced by the
		// encoded bytes only if writeUTF succeeds.
		byte[] data = new byte[(saveString.length() + buffer.length())];
		try
		{
			// writeUTF puts a two-byte length before the encoded text. It throws an IOException
			// when the encoding exceeds 65535 bytes.
			outStream.writeUTF(saveString + buffer);
			data = baos.toByteArray();
			outStream.close();
			baos.close();
		}
		catch (IOException error)
		{
		}
		try
		{
			// An empty store gets its first record. Otherwise the record just below the next id is
			// overwritten; after one add with id 1, the next id is 2 and record 1 is replaced.
			if (recordStore.getNumRecords() <= 0)
			{
				recordId = recordStore.addRecord(data, 0, data.length);
			}
			else if (recordStore.getNumRecords() > 0)
			{
				recordId = recordStore.getNextRecordID();
				recordStore.setRecord((recordId - 1), data, 0, data.length);
			}
		}
		catch (RecordStoreException error)
		{
			error.printStackTrace();
		}
	}
 
	public void loadScores()
	{
		try
		{
			// With no record, the table keeps its initial values and only topScore is reset.
			if (recordStore.getNumRecords() == 0)
			{
				topScore = 0;
			}
			else
			{
				recordId = recordStore.getNextRecordID();
				if (recordId > 0)
				{
					// Reads the same record that saveScores overwrites, the one just below the
					// next id.
					recordId--;
					byte[] data = recordStore.getRecord(recordId);
					if (data != null)
					{
						ByteArrayInputStream bais = new ByteArrayInputStream(data);
						DataInputStream dis = new DataInputStream(bais);
						try
						{
							// readUTF mirrors writeUTF, so the length prefix is consumed here.
							String rawString = new String(dis.readUTF());
							parseScores(rawString);		
							dis.close();
							bais.close();
						}
						catch (IOException io)
						{
							
						}
					}
				}
			}
		}
		catch (RecordStoreException error)
		{
			
		}
	}
  
	public void closeStore()
	{
		try
		{
			// A store left without records is deleted after closing, so the next openStore creates
			// it again.
			if (recordStore.getNumRecords() <= 0)
			{
				String name = recordStore.getName();
				recordStore.closeRecordStore();
				RecordStore.deleteRecordStore(name);
			}
			else
			{
				recordStore.closeRecordStore();
			}
		}
		catch (Exception error)
		{
		}
	}
 	
 
 	// Reads the fields back in the order saveScores writes them
 	private void parseScores(String rawString)
 	{
		int lastBrace = -1;	// Position of the last '}' read, so the first field starts at 0

		for (int sc = 0; sc < 5; sc++)
		{
			// Each field is the text from just after the previous '}' to the next '}'. For
			// "500}2}", the first pass reads 500 from indexes 0 to 3, and lastBrace moves to 3.
			scores[sc] = Integer.parseInt(rawString.substring(lastBrace + 1, rawString.indexOf('}', (lastBrace + 1))));
			lastBrace = rawString.indexOf('}', (lastBrace + 1));
			levels[sc] = Integer.parseInt(rawString.substring(lastBrace + 1, rawString.indexOf('}', (lastBrace + 1))));
			lastBrace = rawString.indexOf('}', (lastBrace + 1));
			entries[sc][0] = (rawString.substring(lastBrace + 1, rawString.indexOf('}', (lastBrace + 1))));
			lastBrace = rawString.indexOf('}', (lastBrace + 1));
			entries[sc][1] = (rawString.substring(lastBrace + 1, rawString.indexOf('}', (lastBrace + 1))));
			lastBrace = rawString.indexOf('}', (lastBrace + 1));
			entries[sc][2] = (rawString.substring(lastBrace + 1, rawString.indexOf('}', (lastBrace + 1))));
			lastBrace = rawString.indexOf('}', (lastBrace + 1));
		}

		gameCanvas.score = Integer.parseInt(rawString.substring(lastBrace + 1, rawString.indexOf('}', (lastBrace + 1))));
		lastBrace = rawString.indexOf('}', (lastBrace + 1));
		// A tie keeps scores[0].
		if (gameCanvas.score > scores[0])
		{
			topScore = gameCanvas.score;
		}
		else
		{
			topScore = scores[0];
		}
		gameCanvas.level = Integer.parseInt(rawString.substring(lastBrace + 1, rawString.indexOf('}', (lastBrace + 1))));
		lastBrace = rawString.indexOf('}', (lastBrace + 1));
		gameCanvas.resumeFlag = Integer.parseInt(rawString.substring(lastBrace + 1, rawString.indexOf('}', (lastBrace + 1))));
		lastBrace = rawString.indexOf('}', (lastBrace + 1));
		// When resumeFlag is not 1, parsing stops here and the grid, stock, selection and other
		// canvas fields keep their current values.
		if (gameCanvas.resumeFlag == 1)
		{
			// The field written from state is read into savedState, not state.
			gameCanvas.savedState = Integer.parseInt(rawString.substring(lastBrace + 1, rawString.indexOf('}', (lastBrace + 1))));
			lastBrace = rawString.indexOf('}', (lastBrace + 1));
			gameCanvas.position[0] = Integer.parseInt(rawString.substring(lastBrace + 1, rawString.indexOf('}', (lastBrace + 1))));
			lastBrace = rawString.indexOf('}', (lastBrace + 1));
			gameCanvas.position[1] = Integer.parseInt(rawString.substring(lastBrace + 1, rawString.indexOf('}', (lastBrace + 1))));
			lastBrace = rawString.indexOf('}', (lastBrace + 1));
			// Expects 6 by 13 grid values, 78 in all, each ended by '}'.
			for (int c=0; c<6; c++)
			{
				for(int cb=0; cb<13; cb++)
				{
					gameCanvas.grid[c][cb] = Integer.parseInt(rawString.substring(lastBrace + 1, rawString.indexOf('}', (lastBrace + 1))));
					lastBrace = rawString.indexOf('}', (lastBrace + 1));
				}
			}
			// Reads 2 by 3 by 3 stock values, 18 in all.
			for (int fi = 0; fi < 2; fi++)
			{
				for (int fj = 0; fj < 3; fj++)
				{
					for (int fk = 0; fk < 3; fk++)
					{
						gameCanvas.stock[fi][fj][fk] = Integer.parseInt(rawString.substring(lastBrace + 1, rawString.indexOf('}', (lastBrace + 1))));
						lastBrace = rawString.indexOf('}', (lastBrace + 1));
					}
				}
			}

			for (int sel = 0; sel < 2; sel++)
			{
				gameCanvas.selection[sel] = Integer.parseInt(rawString.substring(lastBrace + 1, rawString.indexOf('}', (lastBrace + 1))));
				lastBrace = rawString.indexOf('}', (lastBrace + 1));
			}

			for (int ac = 0; ac < 2; ac++)
			{
				for (int acan = 0; acan < 3; acan++)
				{
					// Reads the two rows of three slot values in the order they were written.
					gameCanvas.slots[ac][acan] = Integer.parseInt(rawString.substring(lastBrace + 1, rawString.indexOf('}', (lastBrace + 1))));
					lastBrace = rawString.indexOf('}', (lastBrace + 1));
				}
			}
			// Reads 13 pairs of block values, 26 in all.
			for (int zSave = 0; zSave < 13; zSave++)
			{
				for (int z = 0; z < 2; z++)
				{
					gameCanvas.blocks[zSave][z] = Integer.parseInt(rawString.substring(lastBrace + 1, rawString.indexOf('}', (lastBrace + 1))));
					lastBrace = rawString.indexOf('}', (lastBrace + 1));
				}
			}
			// The two enemyLives fields are read in the same order they were written; the later
			// one is the value kept.
			gameCanvas.enemyLives = Integer.parseInt(rawString.substring(lastBrace + 1, rawString.indexOf('}', (lastBrace + 1))));
		lastBrace = rawString.indexOf('}', (lastBrace + 1));
			// Any stored value other than 1 reads as false.
			if (Integer.parseInt(rawString.substring(lastBrace + 1, rawString.indexOf('}', (lastBrace + 1)))) == 1)
			{
				gameCanvas.haveBeat = true;
			}
			else
			{
				gameCanvas.haveBeat = false;
			}
		lastBrace = rawString.indexOf('}', (lastBrace + 1));
		gameCanvas.enemyLives = Integer.parseInt(rawString.substring(lastBrace + 1, rawString.indexOf('}', (lastBrace + 1))));
		lastBrace = rawString.indexOf('}', (lastBrace + 1));
			// The final field is playerLives, which saveScores appends after the main string.
			gameCanvas.playerLives = Integer.parseInt(rawString.substring(lastBrace + 1, rawString.indexOf('}', (lastBrace + 1))));
		}
 	}
 
	// Replaces the first occurrence of sSearch in sOld with sNew
	private static String replace(String sOld, String sSearch, String sNew)
	{
		// Only the first match is replaced. For example, replace("MM-MM", "MM", "03") gives
		// "03-MM".
		int i = sOld.indexOf(sSearch);
		if(i < 0) return sOld;
		else return sOld.substring(0, i) + sNew + sOld.substring(i + sSearch.length());
	}

	public String getYear()
	{
		return Integer.toString(Calendar.getInstance().get(Calendar.YEAR));
	}

	public String getMonth()
	{
		// Calendar.MONTH counts from 0, so March gives 2+1=3, which pads to "03".
		int myMonth = Calendar.getInstance().get(Calendar.MONTH) + 1;
		String finalMonth = new String();
		if(myMonth < 10)
		{
			finalMonth = "0" + Integer.toString(myMonth);
		}
		else
		{
			finalMonth = Integer.toString(myMonth);
		}
		return finalMonth;
	}

	public String getDay()
	{
		// Days below 10 get a leading zero, so the 7th gives "07" and the result is always two
		// digits.
		int myDay = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
		String finalDay = new String();
		if(myDay < 10)
		{
			finalDay = "0" + Integer.toString(myDay);
		}
		else
		{
			finalDay = Integer.toString(myDay);
		}
		return finalDay;
	}

	public String formatDate(String year, String month, String day)
	{
		// Locale text number 4 is used as a template whose YYYY, MM and DD placeholders receive
		// the given parts.
		String out = LocaleStrings.getString(4);
		out = replace(out, "YYYY", year);
		out = replace(out, "MM", month);
		return replace(out, "DD", day);
	}

 }
