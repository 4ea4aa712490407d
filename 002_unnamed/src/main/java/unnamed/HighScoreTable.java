package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;

import javax.microedition.rms.RecordStore;

public class HighScoreTable
{

	/**
	 * The names of the table entries, organized as a two-dimensional array.
	 * The first dimension indicates the table row (i.e. level) where
	 * the entry should be placed. The second dimension represents the
	 * position in the high score table, with lower indices meaning
	 * better scores.
	 */
	private String[][] names;

	/**
	 * The high scores, organized as a two-dimensional array.
	 * The first dimension indicates the table row (i.e. level) where
	 * the entry should be placed. The second dimension represents the
	 * position in the high score table, with lower indices meaning
	 * better scores.
	 */
	private int[][] values;

	/**
	 * The name of the record store.
	 */
	private String storeName;
	
	/**
	 * The number of rows in the table.
	 */
	private int rowCount;

	/**
	 * The number of entries in each row.
	 */
	private int entryCount;

	/**
	 * Whether a greater score is better.
	 */
	private boolean higherIsBetter;

	/**
	 * Creates a new high score table.
	 * 
	 * @param storeName the name of the record store where the scores should
	 *   be stored
	 * @param defaultName the default name of the high scorers
	 * @param defaultValue the default value of the high scores
	 * @param rowCount the number of rows in the table
	 * @param cntEntries the number of entries in each row
	 * @param higherIsBetter whether a higher score is better
	 * @throws Exception if accessing the record store fails
	 */
	public HighScoreTable(String storeName, String defaultName, int defaultValue,
			int rowCount, int cntEntries, boolean higherIsBetter)
	throws Exception
	{

		// Save the store name
		this.storeName = storeName;

		// Open the record store
		RecordStore recordStore = null;
		boolean setDefaultScores = false;
		try
		{
			recordStore = RecordStore.openRecordStore(storeName, true);
		} catch (Exception e)
		{
			// Delete the record store and recreate it to clear up any discrepancies
			RecordStore.deleteRecordStore(storeName);
			recordStore = RecordStore.openRecordStore(storeName, true);
			setDefaultScores = true;
		}

		// Read the stored data if there is any
		if (recordStore.getNumRecords() != 0)
		{
			// Read the contents
			byte[] data = recordStore.getRecord(1);
			DataInputStream dis = null;
			try
			{
				dis = new DataInputStream(new ByteArrayInputStream(data));

				byte tablex = dis.readByte();
				byte tabley = dis.readByte();
				
				boolean readSettings = dis.readBoolean();
				
				// Check that the row count matches and column count matches
				if (tablex != rowCount || tabley != cntEntries ||
						higherIsBetter != readSettings)
				{
					// Use the default contents
					setDefaultScores = true;

					// Close the input stream and delete the store
					dis.close();
					dis = null;
					recordStore.closeRecordStore();
					RecordStore.deleteRecordStore(storeName);
					recordStore = RecordStore.openRecordStore(storeName, true);
				}
				else
				{
					// Read the entry values
					names = new String[rowCount][];
					values = new int[rowCount][];
					for (int ii = 0; ii < rowCount; ii++)
					{
						names[ii] = new String[cntEntries];
						values[ii] = new int[cntEntries];
						for (int jj = 0; jj < cntEntries; jj++)
						{
							names[ii][jj] = dis.readUTF();
							values[ii][jj] = dis.readInt();
						}
					}

					// Close the input stream
					dis.close();
					dis = null;
				}
			} catch (Exception e)
			{
				// Use the default contents
				setDefaultScores = true;

				// Close and delete the store
				recordStore.closeRecordStore();
				RecordStore.deleteRecordStore(storeName);
				recordStore = RecordStore.openRecordStore(storeName, true);
			} finally
			{
				// Ensure that the input stream is closed
				if (dis != null)
				{
					dis.close();
				}
			}
		}

		// Fill the table with default values if there is no data
		if (recordStore.getNumRecords() == 0 || setDefaultScores)
		{
			names = new String[rowCount][];
			values = new int[rowCount][];
			for (int ii = 0; ii < rowCount; ii++)
			{
				names[ii] = new String[cntEntries];
				values[ii] = new int[cntEntries];
				for (int jj = 0; jj < cntEntries; jj++)
				{
					names[ii][jj] = defaultName;
					values[ii][jj] = defaultValue;
				}
			}

			// Store the default contents in the record store
			this.rowCount = rowCount;
			this.entryCount = cntEntries;
			this.higherIsBetter = higherIsBetter;
			byte[] data = serialize();
			recordStore.addRecord(data, 0, data.length);
		}

		// Close the record store
		recordStore.closeRecordStore();

		// Save the dimensions and other settings
		this.rowCount = rowCount;
		this.entryCount = cntEntries;
		this.higherIsBetter = higherIsBetter;
	}

	/**
	 * Saves the changes in the high score table in the record store.
	 * 
	 * @throws Exception if the high score record could not be saved.
	 */
	public void save() throws Exception
	{
		// Open the record store
		RecordStore recordStore = RecordStore.openRecordStore(storeName, true);
		try
		{
			// Serialize the data
			byte[] data = serialize();
			
			// Store the data
			recordStore.setRecord(1, data, 0, data.length);
		} finally
		{
			// Close the record store
			recordStore.closeRecordStore();
		}
	}

	/**
	 * Serializes this high score table to a byte array.
	 * 
	 * @return the serialized data
	 */
	private byte[] serialize() throws Exception
	{
		ByteArrayOutputStream baos = null;
		byte[] data = null;
		try
		{
			baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			
			// Write the settings
			dos.writeByte(rowCount);
			dos.writeByte(this.entryCount);
			
			dos.writeBoolean(higherIsBetter);
			
			// Write the entries
			for (int ii = 0; ii < rowCount; ii++)
			{
				for (int jj = 0; jj < this.entryCount; jj++)
				{
					dos.writeUTF(names[ii][jj]);
					dos.writeInt(values[ii][jj]);
				}
			}
			data = baos.toByteArray();
		} catch (Exception e)
		{
			// Simply rethrow the exception
			throw e;
		} finally
		{
			// Ensure that the output stream is closed
			if (baos != null)
			{
				baos.close();
			}
		}
		return data;
	}

	/**
	 * Returns the number of entries in the high score table.
	 * 
	 * @return the number of entries in the high score table
	 */
	public int getEntryCount()
	{
		return this.entryCount;
	}

	/**
	 * Returns whether a score qualifies for the high score table.
	 * 
	 * @param rowIndex the index of the row (level) where the check should
	 *   be performed
	 * @param score a score
	 * @return true if the score qualifies for the high score table
	 */
	public boolean qualifies(int rowIndex, int score)
	{
		int worstScore = values[rowIndex][this.entryCount - 1];

		if (higherIsBetter)
		{
			return score > worstScore;
		}
		else
		{
			return score < worstScore;
		}
	}

	/**
	 * Returns the name of a high scorer.
	 * 
	 * @param rowIndex the index of the row (level) where the entry
	 *   should be searched for
	 * @param scoreIndex the position of the score (0 means the best score)
	 * @return the name of the high scorer
	 */
	public String getName(int rowIndex, int scoreIndex)
	{
		return names[rowIndex][scoreIndex];
	}

	/**
	 * Returns the value of a high score.
	 * 
	 * @param rowIndex the index of the row (level) where the entry
	 *   should be searched for
	 * @param nameIndex the position of the entry (0 means the best score)
	 * @return the value of the high score
	 */
	public int getValue(int rowIndex, int nameIndex)
	{
		return values[rowIndex][nameIndex];
	}

	/**
	 * Adds a high score to the table.
	 * 
	 * @param rowIndex the index of the row (level) where the new entry
	 *   should be placed
	 * @param score the new score
	 */
	public void addScore(int rowIndex, int score)
	{
		// Get the current date
		String date = currentDate();
		if (date == null || date.equals(""))
			date = " ";
		
		// Find the correct position in the ranking list
		int ii = this.entryCount - 1;
		if (higherIsBetter)
		{
			while (ii >= 0 && score > values[rowIndex][ii])
			{
				ii--;
			}
		}
		else
		{
			while (ii >= 0 && score < values[rowIndex][ii])
			{
				ii--;
			}
		}
		
		// Store the entry on the correct position
		ii++;
		
		// Shift the scores
		for (int jj = this.entryCount - 2; jj >= ii; jj--)
		{
			names[rowIndex][jj + 1] = names[rowIndex][jj];
			values[rowIndex][jj + 1] = values[rowIndex][jj];
		}
		if (ii < entryCount)
		{
			names[rowIndex][ii] = date;
			values[rowIndex][ii] = score;
		}
	}
	
	/**
	 * Returns the current date in DDMMYYYY form.
	 * 
	 * @return the current date
	 */
	private String currentDate()
	{
		Calendar now = Calendar.getInstance();
		int day = now.get(Calendar.DAY_OF_MONTH);
		int month = now.get(Calendar.MONTH) + 1;
		int year = now.get(Calendar.YEAR);
		
		String dayStr = Integer.toString(day);
		if (day < 10)
		{
			dayStr = "0" + dayStr;
		}
		
		String monthStr = Integer.toString(month);
		if (month < 10)
		{
			monthStr = "0" + monthStr;
		}

		String yearStr = Integer.toString(year);
		
		return dayStr + monthStr + yearStr;
	}
}
