package com.nokia.mid.appl.coin.manager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

import com.nokia.mid.appl.coin.misc.CoinSet;
import com.nokia.mid.appl.coin.misc.CoinType;
import com.nokia.mid.appl.coin.misc.Level;
import com.nokia.mid.appl.coin.misc.MusicTrack;
import com.nokia.mid.appl.coin.misc.Tally;
import com.nokia.mid.appl.coin.util.Formatter;
import com.nokia.mid.appl.coin.util.Logger;

/**
 * Manages the access to the persistent data.  The MIDlet data is stored in
 * RecordSet, each piece of data has a fixed position in that RecordSet.  Methods
 * for getting and setting this data are provided.  Reading data will load it into
 * memory, writing data will be stored in memory and persisted in the RecordStore.
 * A history manager is provided which maintains the last ten entries.
 */
public class PersistenceManager
{
   private static final PersistenceManager INSTANCE = new PersistenceManager();
   private static final String RECORD_STORE_NAME = "CoinFlipping";

   /* *** database handling *** */
   private RecordStore recordStore;

   /* *** MIDlet data *** */
   private boolean musicEnabled;
   private boolean soundEnabled;
   private int volumeLevel;
   private MusicTrack animationMusic;
   private Level selectedCoin;
   private Vector history = new Vector();
   private Tally statisticsLevelOne;
   private Tally statisticsLevelTwo;
   private Tally statisticsLevelThree;
   private Tally statisticsLevelFour;

   private PersistenceManager() {}

   public static PersistenceManager getInstance()
   {
      return INSTANCE;
   }

   /**
    * Used for initializing the persistence data, this creates the RecordStore
    * or opens it if already present.  Also writes the initial data to the RecordStore
    * when creating it.
    */
   public synchronized void init()
   {
      try
      {
         // Records in this store are addressed by ID, and RMS numbers them from 1 in the order
         // they are added. Layout: 1 music, 2 sound, 3 volume, 4 animation music, 5 selected coin,
         // 6 history length, 7-16 history slots, 17-20 statistics for levels one to four.
         recordStore = RecordStore.openRecordStore(RECORD_STORE_NAME, true);
         // Only a newly created (or emptied) store has no records, so this is the one chance to
         // lay out all twenty IDs.
         if (recordStore.getNumRecords() == 0)
         {
            // initialize RecordStore
            musicEnabled = true;
            soundEnabled = true;
            volumeLevel = 5;
            animationMusic = MusicTrack.ANIMATION_1;
            selectedCoin = Level.LEVEL_ONE;

            // initialize RecordSet
            writeRecord(booleanToBytes(musicEnabled), -1, true);
            // addRecord hands out IDs in call order, so this write sequence (starting with the
            // music flag above) fixes the layout. Reordering or dropping any write shifts every
            // later ID and breaks the setRecord/getRecord indices used elsewhere.
            writeRecord(booleanToBytes(soundEnabled), -1, true);
            writeRecord(intToBytes(volumeLevel), -1, true);
            writeRecord(intToBytes(animationMusic.getId()), -1, true);
            writeRecord(intToBytes(selectedCoin.getId()), -1, true);
            int historyLength = 0;
            // History length goes into record 6 with the little-endian intToBytes encoding, unlike
            // the DataOutputStream encoding used for history entries and statistics.
            writeRecord(intToBytes(historyLength), -1, true);
            for (int i=0; i<10; i++) // always add ten records to make updating of history easier
            {
               // Empty records reserve IDs 7-16 so a new history entry can be written with
               // setRecord at a known ID instead of being appended.
               writeRecord(new byte[0], -1, true);
            }
            statisticsLevelOne = new Tally(Level.LEVEL_ONE);
            statisticsLevelTwo = new Tally(Level.LEVEL_TWO);
            statisticsLevelThree = new Tally(Level.LEVEL_THREE);
            statisticsLevelFour = new Tally(Level.LEVEL_FOUR);
            // The statistics land on IDs 17-20 only because exactly ten history slots were added
            // before them.
            writeRecord(statisticEntryToBytes(statisticsLevelOne), -1, true);
            writeRecord(statisticEntryToBytes(statisticsLevelTwo), -1, true);
            writeRecord(statisticEntryToBytes(statisticsLevelThree), -1, true);
            writeRecord(statisticEntryToBytes(statisticsLevelFour), -1, true);
         }
         else
         {
            // read data into memory
            musicEnabled = readBoolean(1);
            soundEnabled = readBoolean(2);
            volumeLevel = readInt(3);
            animationMusic = MusicTrack.fromId(readInt(4));
            selectedCoin = Level.fromId(readInt(5));

            // read history into memory
            int historyLength = readInt(6);
            for (int i=0; i<historyLength; i++)
            {
               // Only the first historyLength slots are parsed; the remaining slots may be empty
               // arrays and are never read.
               history.addElement(readHistoryEntry(7+i));
            }
            // read statistics into memory
            statisticsLevelOne = readStatisticEntry(17);
            statisticsLevelTwo = readStatisticEntry(18);
            statisticsLevelThree = readStatisticEntry(19);
            statisticsLevelFour = readStatisticEntry(20);
         }
      }
      catch(RecordStoreFullException ex)
      {
         Logger.getInstance().log(getClass().getName(), "init()", "RecordStore full (" + ex + ")");
      }
      catch (RecordStoreNotFoundException ex)
      {
         Logger.getInstance().log(getClass().getName(), "init()", "RecordStore not found (" + ex + ")");
      }
      catch (RecordStoreException ex)
      {
         Logger.getInstance().log(getClass().getName(), "init()", "RecordStore exception (" + ex + ")");
      }
      // This is logged even when one of the exceptions above interrupted initialisation.
      Logger.getInstance().log(getClass().getName(), "init()", "PersistenceManager initialized");
   }

   /**
    * Sets the music setting, will be written to RecordStore.
    * @param e    music setting to be stored
    */
   public synchronized void setMusicEnabled(boolean e)
   {
      // Memory is updated before the write; writeRecord only logs failures, so memory and store
      // can disagree after a failed write.
      musicEnabled = e;
      writeRecord(booleanToBytes(e), 1, false);
      Logger.getInstance().log(getClass().getName(), "setMusicEnabled()", "\"musicEnabled\" set to \"" + e + "\"");
   }

   /**
    * Gets music setting.
    * @return    music setting
    */
   public synchronized boolean isMusicEnabled()
   {
      return musicEnabled;
   }

   /**
    * Sets the sound setting, will be written to RecordStore.
    * @param e    sound setting to be stored
    */
   public synchronized void setSoundEnabled(boolean e)
   {
      soundEnabled = e;
      writeRecord(booleanToBytes(e), 2, false);
      Logger.getInstance().log(getClass().getName(), "setSoundEnabled()", "\"soundEnabled\" set to \"" + e + "\"");
   }

   /**
    * Gets sound setting.
    * @return    sound setting
    */
   public synchronized boolean isSoundEnabled()
   {
      return soundEnabled;
   }

   /**
    * Sets the volume level setting, will be written to RecordStore
    * @param l    volume level to be stored
    */
   synchronized void setVolume(int l)
   {
      // No range check; any int is stored as given.
      volumeLevel = l;
      writeRecord(intToBytes(l), 3, false);
      Logger.getInstance().log(getClass().getName(), "setVolume()", "\"volumeLevel\" set to \"" + l + "\"");
   }

   /**
    * Gets volume level setting
    * @return     current volume level
    */
   public synchronized int getVolume()
   {
      return volumeLevel;
   }

   /**
    * Sets the AnimationMusic, will be written to RecordStore
    * @param music to be stored
    */
   public synchronized void setAnimationMusic(MusicTrack music)
   {
      // A null track is ignored: neither memory nor record 4 changes.
      if (music == null)
      {
         Logger.getInstance().log(getClass().getName(), "setAnimationMusic()", "\"animationMusic\" not set");
         return;
      }
      animationMusic = music;
      writeRecord(intToBytes(music.getId()), 4, false);
      Logger.getInstance().log(getClass().getName(), "setAnimationMusic()", "\"animationMusic\" set to \"" + music.getName() + "\"");
   }

   /**
    * Gets the AnimationMusic
    * @return    set AnimationMusic
    */
   public synchronized MusicTrack getAnimationMusic()
   {
      return animationMusic;
   }

   /**
    * Sets the Coin to be used for the game, will be written to RecordStore.
    * @param c    new Coin for the game
    */
   public synchronized void setSelectedCoin(Level c)
   {
      if (c == null)
      {
         Logger.getInstance().log(getClass().getName(), "setSelectedCoin()", "\"selectedCoin\" not set");
         return;
      }
      selectedCoin = c;
      writeRecord(intToBytes(c.getId()), 5, false);
      Logger.getInstance().log(getClass().getName(), "setSelectedCoin()", "\"selectedCoin\" set to \"" + c.getLabel() + "\"");
   }

   /**
    * Gets Coin used for the game
    * @return    Coin used for the game
    */
   public synchronized Level getSelectedCoin()
   {
      return selectedCoin;
   }

   /**
    * Adds the new HistoryEntry to the history through  the given arguments, removes
    * oldest HistoryEntry if History is "full".  RecordSet is updated.
    * @param set     coins for the new HistoryEntry
    */
   public synchronized void addHistoryEntry(CoinType[] set)
   {
      if (set == null)
      {
         Logger.getInstance().log(getClass().getName(), "addHistoryEntry()", "HistoryEntry not added");
         return;
      }
      // The entry snapshots the current Formatter values and the currently selected coin at the
      // moment of the call.
      CoinSet element = new CoinSet();
      element.setCoins(set);
      element.setLevel(getSelectedCoin());
      element.setTotal(Formatter.getInstance().getTotal());
      element.setCollected(Formatter.getInstance().getCollected());
      element.setMissed(Formatter.getInstance().getMissed());
      element.setBonus(Formatter.getInstance().getBonus());
      element.setRemaining(Formatter.getInstance().getRemaining());

      // The cap of 10 matches the ten reserved slots 7-16.
      if (history.size() >= 10)
      {
         // delete oldest entry and move rest
         history.removeElementAt(0);
         history.addElement(element);
         // Every slot is rewritten because each entry moved down one position. Record 6 is not
         // rewritten since the count stays at 10.
         for (int i=0; i<10; i++)
         {
            writeRecord(historyEntryToBytes((CoinSet)history.elementAt(i)), 7+i, false);
         }
         Logger.getInstance().log(getClass().getName(), "addHistoryEntry()", "Oldest HistoryEntry removed");
      }
      else
      {
         // add element
         history.addElement(element);
         // The new entry goes to record 6 + size, e.g. size 3 -> record 9.
         int size = history.size();
         writeRecord(intToBytes(size), 6, false);
         if (size == 1)
         {
            writeRecord(historyEntryToBytes(element), 7, false);
         }
         else if (size == 2)
         {
            writeRecord(historyEntryToBytes(element), 8, false);
         }
         else if (size == 3)
         {
            writeRecord(historyEntryToBytes(element), 9, false);
         }
         else if (size == 4)
         {
            writeRecord(historyEntryToBytes(element), 10, false);
         }
         else if (size == 5)
         {
            writeRecord(historyEntryToBytes(element), 11, false);
         }
         else if (size == 6)
         {
            writeRecord(historyEntryToBytes(element), 12, false);
         }
         else if (size == 7)
         {
            writeRecord(historyEntryToBytes(element), 13, false);
         }
         else if (size == 8)
         {
            writeRecord(historyEntryToBytes(element), 14, false);
         }
         else if (size == 9)
         {
            writeRecord(historyEntryToBytes(element), 15, false);
         }
         else if (size == 10)
         {
            writeRecord(historyEntryToBytes(element), 16, false);
         }
      }
      Logger.getInstance().log(getClass().getName(), "addHistoryEntry()", "HistoryEntry added");
   }

   /**
    * Removes all HistoryEntry elements from the History
    */
   public synchronized void clearHistory()
   {
      // Skips ten needless record writes when there is nothing to clear.
      if (history.size() == 0)
      {
         Logger.getInstance().log(getClass().getName(), "clearHistory()", "History already empty");
         return;
      }
      history.removeAllElements();
      // With the count at 0, init parses no slots, so blanking them keeps the store consistent
      // with an empty history.
      writeRecord(intToBytes(0), 6, false);
      for (int i=0; i<10; i++)
      {
         writeRecord(new byte[0], 7+i, false);
      }
      Logger.getInstance().log(getClass().getName(), "clearHistory()", "History cleared");
   }

   /**
    * Gets the HistoryEntry of a desired place/index.  The older a HistoryEntry
    * is, the lesser its index.  That means a History always starts with index 0.
    * @param index      index/place of HistoryEntry
    * @return           desired HistoryElement, or null if the index is out of range
    */
   public synchronized CoinSet getHistoryEntry(int index)
   {
      // Index 0 is the oldest entry. Out-of-range indices return null instead of throwing.
      if (index < 0 || index >= history.size())
         return null;
      else
         return (CoinSet)history.elementAt(index);
   }

   /**
    * Returns the size of the History (to avoid exceptions with an empty History).
    * @return     size of History
    */
   public synchronized int getHistorySize()
   {
      return history.size();
   }

   /**
    * Records the given value in the statistics of the selected coin.
    * @param heads   value to be recorded
    */
   public synchronized void recordResult(int heads)
   {
      // Only the tally of the currently selected coin changes. Any other value of selectedCoin
      // records nothing.
      if (selectedCoin == Level.LEVEL_ONE)
      {
         statisticsLevelOne.addScore(heads);
         writeRecord(statisticEntryToBytes(statisticsLevelOne), 17, false);
      }
      else if (selectedCoin == Level.LEVEL_TWO)
      {
         statisticsLevelTwo.addScore(heads);
         writeRecord(statisticEntryToBytes(statisticsLevelTwo), 18, false);
      }
      else if (selectedCoin == Level.LEVEL_THREE)
      {
         statisticsLevelThree.addScore(heads);
         writeRecord(statisticEntryToBytes(statisticsLevelThree), 19, false);
      }
      else if (selectedCoin == Level.LEVEL_FOUR)
      {
         statisticsLevelFour.addScore(heads);
         writeRecord(statisticEntryToBytes(statisticsLevelFour), 20, false);
      }
   }

   /**
    * Logs tails for the statistics of the selected coin.
    */
   public synchronized void removeResult(int tails)
   {
      // Mirrors recordResult but adds to the streak value, which getTailsCount reports.
      if (selectedCoin == Level.LEVEL_ONE)
      {
         statisticsLevelOne.addStreak(tails);
         writeRecord(statisticEntryToBytes(statisticsLevelOne), 17, false);
      }
      else if (selectedCoin == Level.LEVEL_TWO)
      {
         statisticsLevelTwo.addStreak(tails);
         writeRecord(statisticEntryToBytes(statisticsLevelTwo), 18, false);
      }
      else if (selectedCoin == Level.LEVEL_THREE)
      {
         statisticsLevelThree.addStreak(tails);
         writeRecord(statisticEntryToBytes(statisticsLevelThree), 19, false);
      }
      else if (selectedCoin == Level.LEVEL_FOUR)
      {
         statisticsLevelFour.addStreak(tails);
         writeRecord(statisticEntryToBytes(statisticsLevelFour), 20, false);
      }
   }

   public synchronized void clearStatistics()
   {
      // All tallies already have zero steps, so the four record writes are skipped.
      if (statisticsLevelOne.getSteps() == 0 && statisticsLevelTwo.getSteps() == 0 && statisticsLevelThree.getSteps() == 0 && statisticsLevelFour.getSteps() == 0)
      {
         Logger.getInstance().log(getClass().getName(), "clearStatistics()", "Statistics already empty");
         return;
      }
      statisticsLevelOne.reset();
      statisticsLevelTwo.reset();
      statisticsLevelThree.reset();
      statisticsLevelFour.reset();
      writeRecord(statisticEntryToBytes(statisticsLevelOne), 17, false);
      writeRecord(statisticEntryToBytes(statisticsLevelTwo), 18, false);
      writeRecord(statisticEntryToBytes(statisticsLevelThree), 19, false);
      writeRecord(statisticEntryToBytes(statisticsLevelFour), 20, false);
      Logger.getInstance().log(getClass().getName(), "clearStatistics()", "Statistics cleared");
   }

   /**
    * Gets flip count for one level or all levels combined (null).
    * @param level  level to get the count for
    * @return       flip count for the given level
    */
   public synchronized int getFlipCount(Level level)
   {
      // Null, or any level other than the four, returns the sum over all four tallies.
      if (level == Level.LEVEL_ONE)
      {
         return statisticsLevelOne.getSteps();
      }
      else if (level == Level.LEVEL_TWO)
      {
         return statisticsLevelTwo.getSteps();
      }
      else if (level == Level.LEVEL_THREE)
      {
         return statisticsLevelThree.getSteps();
      }
      else if (level == Level.LEVEL_FOUR)
      {
         return statisticsLevelFour.getSteps();
      }
      else
      {
         return statisticsLevelOne.getSteps() + statisticsLevelTwo.getSteps() + statisticsLevelThree.getSteps() + statisticsLevelFour.getSteps();
      }
   }

   /**
    * Gets heads count for one level or all levels combined (null).
    * @param level  level to get the count for
    * @return       heads count for the given level
    */
   public synchronized int getHeadsCount(Level level)
   {
      if (level == Level.LEVEL_ONE)
      {
         return statisticsLevelOne.getScore();
      }
      else if (level == Level.LEVEL_TWO)
      {
         return statisticsLevelTwo.getScore();
      }
      else if (level == Level.LEVEL_THREE)
      {
         return statisticsLevelThree.getScore();
      }
      else if (level == Level.LEVEL_FOUR)
      {
         return statisticsLevelFour.getScore();
      }
      else
      {
         return statisticsLevelOne.getScore() + statisticsLevelTwo.getScore() + statisticsLevelThree.getScore() + statisticsLevelFour.getScore();
      }
   }

   /**
    * Gets tails count for one level or all levels combined (null).
    * @param level  level to get the count for
    * @return       tails count for the given level
    */
   public synchronized int getTailsCount(Level level)
   {
      if (level == Level.LEVEL_ONE)
      {
         return statisticsLevelOne.getStreak();
      }
      else if (level == Level.LEVEL_TWO)
      {
         return statisticsLevelTwo.getStreak();
      }
      else if (level == Level.LEVEL_THREE)
      {
         return statisticsLevelThree.getStreak();
      }
      else if (level == Level.LEVEL_FOUR)
      {
         return statisticsLevelFour.getStreak();
      }
      else
      {
         return statisticsLevelOne.getStreak() + statisticsLevelTwo.getStreak() + statisticsLevelThree.getStreak() + statisticsLevelFour.getStreak();
      }
   }

   public synchronized boolean hasStatistics()
   {
      // True as soon as any level has at least one recorded step.
      if (statisticsLevelOne.getSteps() > 0 || statisticsLevelTwo.getSteps() > 0 || statisticsLevelThree.getSteps() > 0 || statisticsLevelFour.getSteps() > 0)
         return true;
      else
         return false;
   }

   /*
    * ///////////////////////////////////////////////////////////////////
    * UTILITY METHODS
    */
   /**
    * Writes the given byte[] to a specific index in the RecordStore or adds it if
    * the boolean parameters says so (overwrites boolean).
    * @param bytes      byte representation of String/int/boolean.
    * @param index      index in the RecordStore where to write.
    * @param b          boolean indicating if a new record should be added or an
    *                   existing one updated.
    */
   private void writeRecord(byte[] bytes, int index, boolean b)
   {
      try
      {
         // When appending, index is ignored and the store picks the next ID. When updating, index
         // must be an existing record ID.
         if(b)
         {
            recordStore.addRecord(bytes, 0, bytes.length);
         }
         else
         {
            recordStore.setRecord(index, bytes, 0, bytes.length);
         }
      }
      catch (RecordStoreNotOpenException ex)
      {
         // Failures are logged and swallowed. Callers never see an exception, and the record keeps
         // its previous contents.
         Logger.getInstance().log(getClass().getName(), "setRecord()", "Couldn't open RecordStore (" + ex + ")");
      }
      catch (InvalidRecordIDException ex)
      {
         Logger.getInstance().log(getClass().getName(), "setRecord()", "Invalid RecordSet ID (" + ex + ")");
      }
      catch (RecordStoreFullException ex)
      {
         Logger.getInstance().log(getClass().getName(), "setRecord()", "RecordStore full (" + ex + ")");
      }
      catch (RecordStoreException ex)
      {
         Logger.getInstance().log(getClass().getName(), "setRecord()", "RecordStore exception (" + ex + ")");
      }
   }

   /**
    * Converts boolean into byte representation.
    * @param b   boolean for conversion
    * @return    byte presentation of boolean
    */
   private byte[] booleanToBytes(boolean b)
   {
      byte[] bytes = new byte[1];
      // One byte per flag. readBoolean treats any non-zero byte as true.
      bytes[0] = b ? (byte) 1 : (byte) 0;
      return bytes;
   }

   /**
    * Convert an integer to 4 byte array.
    * @param i integer to convert
    * @return byte array of integer
    */
    private byte[] intToBytes(int i)
    {
      // Little-endian: the lowest byte comes first, e.g. 5 -> {5, 0, 0, 0} and 258 -> {2, 1, 0,
      // 0}.
      byte[] bytes = new byte[4];
      for(int j=0; j<4; j++)
      {
         bytes[j] = (byte)((i >> j*8) & 0xff);
      }
      return bytes;
   }

    /**
     * Converts a HistoryEntry into a byte array.
     * @param element HistoryEntry
     * @return        byte array representation of HistoryEntry
     */
   private byte[] historyEntryToBytes(CoinSet element)
   {
      // DataOutputStream writes big-endian ints, not the intToBytes order. Returns null if writing
      // fails.
      byte[] bytes = null;
      ByteArrayOutputStream byteArray = new ByteArrayOutputStream();
      DataOutputStream stream = new DataOutputStream(byteArray);
      CoinType[] set = element.getCoins();
      int setSize = set.length;

      try
      {
         // Layout: coin count, one id per coin, level id, total, collected, missed, bonus,
         // remaining, each as 4 bytes. Three coins give (1 + 3 + 6) * 4 = 40 bytes.
         stream.writeInt(setSize);
         for (int i=0; i<setSize; i++)
         {
            stream.writeInt(set[i].getId());
         }
         stream.writeInt(element.getLevel().getId());
         stream.writeInt(element.getTotal());
         stream.writeInt(element.getCollected());
         stream.writeInt(element.getMissed());
         stream.writeInt(element.getBonus());
         stream.writeInt(element.getRemaining());
         bytes = byteArray.toByteArray();
      }
      catch (IOException ex)
      {
         Logger.getInstance().log(getClass().getName(), "writeHistoryEntryToByteArray()", "Couldn't write String to stream (" + ex + ")");
      }

      try
      {
         stream.close();
      }
      catch (IOException ex)
      {
         Logger.getInstance().log(getClass().getName(), "writeHistoryEntryToByteArray()", "Couldn't close streams (" + ex + ")");
      }
      return bytes;
   }

    /**
    * Converts a StatisticEntry into a byte array.
    * @param element StatisticEntry
    * @return        byte array representation of StatisticEntry
    */
   private byte[] statisticEntryToBytes(Tally element)
   {
      byte[] bytes = null;
      ByteArrayOutputStream byteArray = new ByteArrayOutputStream();
      DataOutputStream stream = new DataOutputStream(byteArray);

      try
      {
         // A tally without a level is stored with id 0.
         if (element.getLevel() == null)
         {
            stream.writeInt(0); // for all coins
         }
         else
         {
            stream.writeInt(element.getLevel().getId());
         }
         // Layout: level id, steps, score, streak, 4 big-endian bytes each, 16 bytes in total.
         stream.writeInt(element.getSteps());
         stream.writeInt(element.getScore());
         stream.writeInt(element.getStreak());
         bytes = byteArray.toByteArray();
      }
      catch (IOException ex)
      {
         Logger.getInstance().log(getClass().getName(), "writeStatisticEntryToByteArray()", "Couldn't write String to stream (" + ex + ")");
      }

      try
      {
         stream.close();
      }
      catch (IOException ex)
      {
         Logger.getInstance().log(getClass().getName(), "writeStatisticEntryToByteArray()", "Couldn't close streams (" + ex + ")");
      }
      return bytes;
   }

    /**
     * Reads RecordStore at a specified index and returns it as a byte array.
     * @param index      index in RecordSet where to read from
     * @return           byte array of RecordStore
     */
   private byte[] readRecord(int index)
   {
      byte[] bytes = null;
      try
      {
         // Returns null when the record cannot be read; the cause is only logged.
         bytes = recordStore.getRecord(index);
      }
      catch (RecordStoreNotOpenException ex)
      {
         Logger.getInstance().log(getClass().getName(), "readRecord()", "Couldn't open RecordStore (" + ex + ")");
      }
      catch (InvalidRecordIDException ex)
      {
         Logger.getInstance().log(getClass().getName(), "readRecord()", "Invalid RecordSet ID (" + ex + ")");
      }
      catch (RecordStoreException ex)
      {
         Logger.getInstance().log(getClass().getName(), "readRecord()", "RecordStore exception (" + ex + ")");
      }
      return bytes;
   }

    /**
     * Retrieves boolean from RecordSet.
     * @param index      index of boolean in RecordSet
     * @return           boolean
     */
   private boolean readBoolean(int index)
   {
      if(readRecord(index)[0] == 0)
         return false;
      else
         return true;
   }

    /**
     * Retrieves int from RecordSet.
     * @param index      index of int in RecordSet
     * @return           int
     */
   private int readInt(int index)
   {
      byte[] b = readRecord(index);
      int myInt = 0;
      // Rebuilds the int from b[3] down to b[0], matching the little-endian order of intToBytes,
      // e.g. {5, 0, 0, 0} -> 5.
      myInt = b[3];
      for (int i=2; i>=0; i--)
      {
         myInt = myInt << 8 | b[i];
      }
      return myInt;
   }

    /**
     * Retrieves HistoryEntry from RecordSet.
     * @param index      index of HistoryEntry in RecordSet
     * @return           HistoryElement
     */
   private CoinSet readHistoryEntry(int index)
   {
      byte[] b = readRecord(index);
      ByteArrayInputStream byteArray = new ByteArrayInputStream(b);
      DataInputStream stream = new DataInputStream(byteArray);
      CoinSet element = new CoinSet();

      try
      {
         // Fields must be read in exactly the order historyEntryToBytes writes them. If reading
         // fails partway, a partly filled entry is returned.
         int length = stream.readInt();
         CoinType[] coins = new CoinType[length];
         for (int i=0; i<length; i++)
         {
            coins[i] = CoinType.fromId(stream.readInt());
         }
         element.setCoins(coins);
         element.setLevel(Level.fromId(stream.readInt()));
         element.setTotal(stream.readInt());
         element.setCollected(stream.readInt());
         element.setMissed(stream.readInt());
         element.setBonus(stream.readInt());
         element.setRemaining(stream.readInt());
      }
      catch (IOException ex)
      {
         Logger.getInstance().log(getClass().getName(), "readHistoryEntry()", "Couldn't read HistoryEntry from stream (" + ex + ")");
      }

      try
      {
         stream.close();
      }
      catch (IOException ex)
      {
         Logger.getInstance().log(getClass().getName(), "readHistoryEntry()", "Couldn't close streams (" + ex + ")");
      }
      return element;
   }

    /**
     * Retrieves StatisticEntry from RecordSet.
     * @param index      index of StatisticEntry in RecordSet
     * @return           StatisticEntry
     */
   private Tally readStatisticEntry(int index)
   {
      Tally element = null;
      byte[] b = readRecord(index);
      ByteArrayInputStream byteArray = new ByteArrayInputStream(b);
      DataInputStream stream = new DataInputStream(byteArray);

      try
      {
         // When fromId yields null, the tally is created without a level, as when the id 0 written
         // for a levelless tally is read back.
         Level coin = Level.fromId(stream.readInt());
         if (coin == null)
         {
            element = new Tally(null);
         }
         else
         {
            element = new Tally(coin);
         }
         element.setSteps(stream.readInt());
         element.setScore(stream.readInt());
         element.setStreak(stream.readInt());
      }
      catch (IOException ex)
      {
         Logger.getInstance().log(getClass().getName(), "readStatisticEntry()", "Couldn't read HistoryEntry from stream (" + ex + ")");
      }

      try
      {
         stream.close();
      }
      catch (IOException ex)
      {
         Logger.getInstance().log(getClass().getName(), "readStatisticEntry()", "Couldn't close streams (" + ex + ")");
      }
      return element;
   }

}
