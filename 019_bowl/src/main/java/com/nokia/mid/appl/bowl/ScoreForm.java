/*
 * Keeps the bowling game's five-entry high score table and the per-frame scores of the game in
 * progress, and paints the score sheet onto a Graphics. The high scores live in static arrays
 * shared by every instance: loadRecords fills them from the "bowl" record store, recordScore slots
 * pendingScore in, and saveRecords writes them back. The constructor turns the table into form
 * items, so loadRecords has to run first for stored values to show. setFirstRoll and setSecondRoll
 * turn the canvas's pinKnocked array into pin counts and strike or spare flags. drawScores then
 * recomputes every total up to the given frame index (0 to 9) and hands off to drawGrid, which
 * draws the grid, roll marks and settled totals.
 */
package com.nokia.mid.appl.bowl;

import java.util.Calendar;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

  /**
   * As a Form it lists one StringItem per table entry, labelled with the formatted date and
   * showing the score; its only command is borrowed from the owning canvas.
   */
  public class ScoreForm extends Form
    implements CommandListener
  {
    /**
     * Kept in descending order by recordScore, with entry 0 the best; a freshly created store
     * leaves every score and date at 0.
     */
    protected static int[] scores = new int[5];
    // Dates encoded as yyyymmdd
    protected static int[] dates = new int[5];

    /**
     * Score waiting to enter the table; recordScore resets it to 0 only when it beats some entry,
     * so a score that beats none stays here.
     */
    protected static int pendingScore = 0;
    private BowlingCanvas owner;

    /**
     * Pin counts indexed by frame: firstRolls holds the first roll's pins, secondRolls the extra
     * pins of the second, and bonusRolls is read only for the tenth frame at index 9.
     */
    public int[] firstRolls;
    public int[] secondRolls;
    public int[] bonusRolls;

    /**
     * Pins scored in the frame itself, first plus second roll and for index 9 the bonus roll too.
     */
    public int[] frameTotals;
    /**
     * Total through this frame counting its own pins but not yet any strike or spare bonus it is
     * owed.
     */
    public int[] cumulativeTotals;
    /**
     * Total through this frame once its bonus is known; drawGrid prints these, and for an open
     * frame it equals cumulativeTotals.
     */
    public int[] runningTotals;

    /**
     * Set to 1 by setFirstRoll for all ten pins on the first roll, and by setSecondRoll when ten
     * pins are down after the second; neither method ever clears them.
     */
    public int[] strikes;
    public int[] spares;

    protected int[] frameFlags;

    public ScoreForm(BowlingCanvas paramBowlingCanvas)
    {
      super(Bowling.scoresTitle);
      this.firstRolls = new int[11];
      this.secondRolls = new int[11];
      this.bonusRolls = new int[11];
      this.frameTotals = new int[11];
      this.cumulativeTotals = new int[11];
      this.runningTotals = new int[11];
      this.strikes = new int[11];
      this.spares = new int[11];
      this.frameFlags = new int[11];

      // The item texts are built once from the static table here, so later changes to scores or
      // dates do not show in an existing form.
      for (int i = 0; i < 5; i++) {
        append(new StringItem(formatDate(dates[i]), String.valueOf(scores[i])));
      }
      // Reuses the canvas's reset command; commandAction reacts to any command the same way.
      addCommand(paramBowlingCanvas.resetCommand);
      setCommandListener(this);

      this.owner = paramBowlingCanvas;
    }

    public void show() {
      this.owner.display.setCurrent(this);
    }

    public void commandAction(Command paramCommand, Displayable paramDisplayable)
    {
      // Which command fired is ignored; null is passed on to the canvas handler.
      this.owner.handleCommand(null);
    }

    // Record 1 holds the canvas state bytes, record 2 holds score/date pairs of 8 bytes each
    protected void loadRecords() {
      try {
        byte[] arrayOfByte1 = new byte[8 * scores.length];

        // Created if absent; any RecordStoreException is caught by the outer handler and dropped,
        // and the finally block still closes a store that was opened.
        RecordStore localRecordStore = RecordStore.openRecordStore("bowl", true);
        try {
        // Fewer than two records means a new or incomplete store: record 1 gets 4 zero bytes and
        // record 2 gets 8 zero bytes per slot (40 for five slots); on a fresh store addRecord
        // hands out ids 1 and 2 in that order, the ids read below and written by saveRecords.
        if (localRecordStore.getNumRecords() < 2) {
          // writeInt takes buffer, value, offset, so this puts the int 1 big-endian into the first
          // four bytes of the canvas's scratchBytes.
          writeInt(BowlingCanvas.scratchBytes, 1, 0);
          for (int i = arrayOfByte1.length - 1; i >= 0; i--) {
            arrayOfByte1[i] = 0;
          }
          localRecordStore.addRecord(arrayOfByte1, 0, 4);
          localRecordStore.addRecord(arrayOfByte1, 0, arrayOfByte1.length);
        } else {
          // Replaces the canvas's scratchBytes array outright, so its length becomes that of
          // record 1.
          BowlingCanvas.scratchBytes = localRecordStore.getRecord(1);
          byte[] arrayOfByte2 = localRecordStore.getRecord(2);
          // Slot j is 8 bytes, score at 8*j and date at 8*j+4; slot 2 reads bytes 16-19 and 20-23.
          for (int j = 0; j < scores.length; j++) {
            scores[j] = readInt(arrayOfByte2, 8 * j + 0);
            dates[j] = readInt(arrayOfByte2, 8 * j + 4);
          }
        }
        } finally {
          localRecordStore.closeRecordStore();
        }
      }
      catch (RecordStoreException localRecordStoreException)
      {
      }
    }

    protected void saveRecords() {
      // Any pending score is merged into the table before it is written out.
      recordScore();
      try {
        byte[] arrayOfByte = new byte[8 * scores.length];

        // Opened without create: a missing store raises a RecordStoreException that is caught, so
        // nothing is saved unless loadRecords created the store earlier.
        RecordStore localRecordStore = RecordStore.openRecordStore("bowl", false);
        try {
        for (int i = 0; i < scores.length; i++) {
          writeInt(arrayOfByte, scores[i], 8 * i + 0);
          writeInt(arrayOfByte, dates[i], 8 * i + 4);
        }
        // Records 1 and 2 are overwritten in place with the ids loadRecords reads.
        localRecordStore.setRecord(1, BowlingCanvas.scratchBytes, 0, BowlingCanvas.scratchBytes.length);
        localRecordStore.setRecord(2, arrayOfByte, 0, arrayOfByte.length);
        } finally {
          localRecordStore.closeRecordStore();
        }
      }
      catch (RecordStoreException localRecordStoreException)
      {
      }
    }

    // Inserts the pending score into the sorted high score table, shifting lower entries down
    protected void recordScore() {
      // Stops at the first entry strictly lower than pendingScore, so a tie lands below the equal
      // score. Example: 200,150,120,90,0 with pendingScore 130 stops at i=2, moves 120 and 90 to
      // slots 3 and 4, drops the 0 and gives 200,150,130,120,90.
      for (int i = 0; i < scores.length; i++)
        if (scores[i] < pendingScore) {
          // At the last slot nothing shifts and the old entry is overwritten; elsewhere the
          // length-1-i entries from i on move down one place in both arrays and the old last entry
          // is lost.
          if (scores.length - 1 != i) {
            int[] arrayOfInt1 = new int[scores.length - 1 - i];

            System.arraycopy(scores, i, arrayOfInt1, 0, arrayOfInt1.length);
            System.arraycopy(arrayOfInt1, 0, scores, i + 1, arrayOfInt1.length);
            System.arraycopy(dates, i, arrayOfInt1, 0, arrayOfInt1.length);
            System.arraycopy(arrayOfInt1, 0, dates, i + 1, arrayOfInt1.length);
          }
          scores[i] = pendingScore;
          // Score and date are written as a pair so later shifts keep them together.
          dates[i] = today();
          pendingScore = 0;
          return;
        }
    }

    private int today() {
      Calendar localCalendar = Calendar.getInstance();
      // Calendar fields 1, 2 and 5 are YEAR, MONTH and DAY_OF_MONTH; MONTH is zero-based, hence
      // +1, and packing as year*10000 + month*100 + day makes a larger value a later date.
      return localCalendar.get(1) * 10000 + (localCalendar.get(2) + 1) * 100 + localCalendar.get(5);
    }

    private static String formatDate(int paramInt)
    {
      // The YYYY, MM and DD placeholders of Bowling.dateFormat are filled in turn, each at its
      // first occurrence only.
      String str = Bowling.dateFormat;

      // A date of 0 or less, as in a never-used slot, shows dashes of the same widths.
      if (paramInt <= 0) {
        str = replaceField(str, "YYYY", "----");
        str = replaceField(str, "MM", "--");
        str = replaceField(str, "DD", "--");
      } else {
        str = replaceField(str, "YYYY", String.valueOf(paramInt / 10000));
        // Month is (value/100)%100 and day value%100, each padded to two digits: month 7 becomes
        // 07, month 11 stays 11.
        str = replaceField(str, "MM", (paramInt / 100 % 100 < 10 ? "0" : "") + paramInt / 100 % 100);

        str = replaceField(str, "DD", (paramInt % 100 < 10 ? "0" : "") + paramInt % 100);
      }

      return str;
    }

    /**
     * Only the first match is swapped; with no match the string comes back unchanged.
     */
    private static String replaceField(String paramString1, String paramString2, String paramString3) {
      int i = paramString1.indexOf(paramString2);
      if (i >= 0) {
        return paramString1.substring(0, i) + paramString3 + paramString1.substring(i + paramString2.length());
      }

      return paramString1;
    }

    /**
     * Big-endian, most significant byte at the offset; masking with 0xFF stops negative bytes from
     * sign-extending. Bytes 0,0,1,44 read back as 300.
     */
    private int readInt(byte[] paramArrayOfByte, int paramInt) {
      return (paramArrayOfByte[(paramInt + 0)] & 0xFF) << 24 | (paramArrayOfByte[(paramInt + 1)] & 0xFF) << 16 | (paramArrayOfByte[(paramInt + 2)] & 0xFF) << 8 | paramArrayOfByte[(paramInt + 3)] & 0xFF;
    }

    /**
     * Big-endian counterpart of readInt, taking buffer, value, offset and needing four bytes from
     * the offset; 300 becomes 0,0,1,44.
     */
    private void writeInt(byte[] paramArrayOfByte, int paramInt1, int paramInt2)
    {
      paramArrayOfByte[(paramInt2 + 0)] = (byte)(paramInt1 >>> 24 & 0xFF);
      paramArrayOfByte[(paramInt2 + 1)] = (byte)(paramInt1 >>> 16 & 0xFF);
      paramArrayOfByte[(paramInt2 + 2)] = (byte)(paramInt1 >>> 8 & 0xFF);
      paramArrayOfByte[(paramInt2 + 3)] = (byte)(paramInt1 & 0xFF);
    }

    /**
     * Counts pins whose pinKnocked entry is positive over indexes 1 to 10 (index 0 is not read);
     * all ten flags a strike.
     */
    public void setFirstRoll(int paramInt) {
      int i = 0;
      for (int j = 10; j >= 1; j--) {
        if (this.owner.pinKnocked[j] > 0) {
          i++;
        }
      }
      if (i == 10) {
        this.strikes[paramInt] = 1;
      }
      this.firstRolls[paramInt] = i;
    }

    public void setSecondRoll(int paramInt)
    {
      int i = 0;
      for (int j = 10; j >= 1; j--) {
        if (this.owner.pinKnocked[j] > 0) {
          i++;
        }
      }
      if (i == 10) {
        this.spares[paramInt] = 1;
      }
      // pinKnocked is counted again from scratch, so the count includes the first roll and that
      // roll is subtracted. Example: 6 first and 9 down now gives secondRolls 3; 10 down flags a
      // spare and gives 4.
      this.secondRolls[paramInt] = (i - this.firstRolls[paramInt]);
    }

    /**
     * paramInt is the latest frame index; every frame from 0 up to it is recomputed on each call
     * because a new roll can settle the bonus of up to two earlier frames.
     */
    public void drawScores(Graphics paramGraphics, int paramInt)
    {
      for (int i = 0; i <= paramInt; i++) {
        // The tenth frame overrides this below to add its bonus roll.
        this.frameTotals[i] = (this.firstRolls[i] + this.secondRolls[i]);
        if (i == 0) {
          // Frame 0's runningTotals entry is set here only by later frames' bonus steps, or by
          // drawGrid when frame 0 is open; an open frame 1 after an open frame 0 reads that
          // drawGrid value, so a call for frame 0 must come before the call for frame 1.
          this.cumulativeTotals[i] = (0 + this.frameTotals[i]);
        }
        else if ((1 <= i) && (i <= 8)) {
          // Frames 1 to 8 branch on this frame (strike, spare, open) and the previous one. When
          // frame i-1 was a strike or spare its bonus becomes known here: runningTotals[i-1] is
          // its cumulative total plus the owed roll(s) from this frame, and cumulativeTotals[i]
          // builds on that.
          if (this.strikes[i] == 1) {
            if (this.strikes[(i - 1)] == 1) {
              if (i >= 2) {
                // A strike at i-2 is rescored with the two rolls after it and a spare with one,
                // then cumulativeTotals[i-1] is rebuilt from the corrected value; an open frame at
                // i-2 keeps its earlier runningTotals.
                if (this.strikes[(i - 2)] == 1) {
                  // Three strikes in a row: frame i-2 earns the 10 of frame i-1 plus the 10 of
                  // this frame.
                  this.runningTotals[(i - 2)] = (this.cumulativeTotals[(i - 2)] + this.frameTotals[(i - 1)] + this.frameTotals[i]);
                }
                else if (this.spares[(i - 2)] == 1) {
                  this.runningTotals[(i - 2)] = (this.cumulativeTotals[(i - 2)] + this.frameTotals[(i - 1)]);
                }
                this.cumulativeTotals[(i - 1)] = (this.runningTotals[(i - 2)] + this.frameTotals[(i - 1)]);
              }
              this.runningTotals[(i - 1)] = (this.cumulativeTotals[(i - 1)] + this.frameTotals[i]);
              this.cumulativeTotals[i] = (this.runningTotals[(i - 1)] + this.frameTotals[i]);
            } else if (this.spares[(i - 1)] == 1) {
              if (i >= 2) {
                if (this.strikes[(i - 2)] == 1) {
                  this.runningTotals[(i - 2)] = (this.cumulativeTotals[(i - 2)] + this.frameTotals[(i - 1)]);
                }
                else if (this.spares[(i - 2)] == 1) {
                  this.runningTotals[(i - 2)] = (this.cumulativeTotals[(i - 2)] + this.firstRolls[(i - 1)]);
                }
                this.cumulativeTotals[(i - 1)] = (this.runningTotals[(i - 2)] + this.frameTotals[(i - 1)]);
              }
              this.runningTotals[(i - 1)] = (this.cumulativeTotals[(i - 1)] + this.frameTotals[i]);
              this.cumulativeTotals[i] = (this.runningTotals[(i - 1)] + this.frameTotals[i]);
            } else {
              // Previous frame open: nothing is owed, so this strike adds only its own pins and
              // its final total waits for later frames.
              this.cumulativeTotals[i] = (this.runningTotals[(i - 1)] + this.frameTotals[i]);
            }

          }
          else if (this.spares[i] == 1) {
            if (this.strikes[(i - 1)] == 1) {
              if (i >= 2) {
                if (this.strikes[(i - 2)] == 1) {
                  this.runningTotals[(i - 2)] = (this.cumulativeTotals[(i - 2)] + this.frameTotals[(i - 1)] + this.firstRolls[i]);
                }
                else if (this.spares[(i - 2)] == 1) {
                  this.runningTotals[(i - 2)] = (this.cumulativeTotals[(i - 2)] + this.frameTotals[(i - 1)]);
                }
                this.cumulativeTotals[(i - 1)] = (this.runningTotals[(i - 2)] + this.frameTotals[(i - 1)]);
              }
              this.runningTotals[(i - 1)] = (this.cumulativeTotals[(i - 1)] + this.frameTotals[i]);
              this.cumulativeTotals[i] = (this.runningTotals[(i - 1)] + this.frameTotals[i]);
            } else if (this.spares[(i - 1)] == 1) {
              if (i >= 2) {
                if (this.strikes[(i - 2)] == 1) {
                  this.runningTotals[(i - 2)] = (this.cumulativeTotals[(i - 2)] + this.frameTotals[(i - 1)]);
                }
                else if (this.spares[(i - 2)] == 1) {
                  this.runningTotals[(i - 2)] = (this.cumulativeTotals[(i - 2)] + this.firstRolls[(i - 1)]);
                }
                this.cumulativeTotals[(i - 1)] = (this.runningTotals[(i - 2)] + this.frameTotals[(i - 1)]);
              }
              // Spare after a spare: the earlier spare's bonus is only this frame's first roll.
              this.runningTotals[(i - 1)] = (this.cumulativeTotals[(i - 1)] + this.firstRolls[i]);
              this.cumulativeTotals[i] = (this.runningTotals[(i - 1)] + this.frameTotals[i]);
            } else {
              this.cumulativeTotals[i] = (this.runningTotals[(i - 1)] + this.frameTotals[i]);
            }
          } else if (this.strikes[(i - 1)] == 1) {
            if (i >= 2) {
              if (this.strikes[(i - 2)] == 1) {
                // Example: strikes in frames 0 and 1, then 3,4: running[0] = 10+10+3 = 23, cum[1]
                // = 33, running[1] = 33+7 = 40, cum[2] = 47.
                this.runningTotals[(i - 2)] = (this.cumulativeTotals[(i - 2)] + this.frameTotals[(i - 1)] + this.firstRolls[i]);
              }
              else if (this.spares[(i - 2)] == 1) {
                this.runningTotals[(i - 2)] = (this.cumulativeTotals[(i - 2)] + this.frameTotals[(i - 1)]);
              }
              this.cumulativeTotals[(i - 1)] = (this.runningTotals[(i - 2)] + this.frameTotals[(i - 1)]);
            }
            // Open frame after a strike: the strike earns both rolls. Example: strike then 3,4
            // gives running[0] = 10+7 = 17, cum[1] = 24.
            this.runningTotals[(i - 1)] = (this.cumulativeTotals[(i - 1)] + this.frameTotals[i]);
            this.cumulativeTotals[i] = (this.runningTotals[(i - 1)] + this.frameTotals[i]);
            // An open frame owes no bonus, so its total is final at once.
            this.runningTotals[i] = this.cumulativeTotals[i];
          } else if (this.spares[(i - 1)] == 1) {
            if (i >= 2) {
              if (this.strikes[(i - 2)] == 1) {
                this.runningTotals[(i - 2)] = (this.cumulativeTotals[(i - 2)] + this.frameTotals[(i - 1)]);
              }
              else if (this.spares[(i - 2)] == 1) {
                this.runningTotals[(i - 2)] = (this.cumulativeTotals[(i - 2)] + this.firstRolls[(i - 1)]);
              }
              this.cumulativeTotals[(i - 1)] = (this.runningTotals[(i - 2)] + this.frameTotals[(i - 1)]);
            }
            // Open frame after a spare: the spare earns only the first roll. Example: 6,4 then 3,2
            // gives running[0] = 10+3 = 13 and cum[1] = 18.
            this.runningTotals[(i - 1)] = (this.cumulativeTotals[(i - 1)] + this.firstRolls[i]);
            this.cumulativeTotals[i] = (this.runningTotals[(i - 1)] + this.frameTotals[i]);
            this.runningTotals[i] = this.cumulativeTotals[i];
          } else {
            this.cumulativeTotals[i] = (this.runningTotals[(i - 1)] + this.frameTotals[i]);
            this.runningTotals[i] = this.cumulativeTotals[i];
          }
        }
        else if (i == 9) {
          // The tenth frame counts its bonus roll in its own total; with i fixed at 9, frames i-1
          // and i-2 always exist, so no i >= 2 guard is needed.
          this.frameTotals[i] = (this.firstRolls[i] + this.secondRolls[i] + this.bonusRolls[i]);
          if (this.strikes[(i - 1)] == 1) {
            if (this.strikes[(i - 2)] == 1) {
              this.runningTotals[(i - 2)] = (this.cumulativeTotals[(i - 2)] + this.frameTotals[(i - 1)] + this.firstRolls[i]);
            }
            else if (this.spares[(i - 2)] == 1) {
              this.runningTotals[(i - 2)] = (this.cumulativeTotals[(i - 2)] + this.frameTotals[(i - 1)]);
            }
            this.cumulativeTotals[(i - 1)] = (this.runningTotals[(i - 2)] + this.frameTotals[(i - 1)]);
            // A strike in frame 8 earns the tenth frame's first two rolls.
            this.runningTotals[(i - 1)] = (this.cumulativeTotals[(i - 1)] + this.firstRolls[i] + this.secondRolls[i]);
            this.cumulativeTotals[i] = (this.runningTotals[(i - 1)] + this.frameTotals[i]);
          } else if (this.spares[(i - 1)] == 1) {
            if (this.strikes[(i - 2)] == 1) {
              this.runningTotals[(i - 2)] = (this.cumulativeTotals[(i - 2)] + this.frameTotals[(i - 1)]);
            }
            else if (this.spares[(i - 2)] == 1) {
              this.runningTotals[(i - 2)] = (this.cumulativeTotals[(i - 2)] + this.firstRolls[(i - 1)]);
            }
            this.cumulativeTotals[(i - 1)] = (this.runningTotals[(i - 2)] + this.frameTotals[(i - 1)]);
            // A spare in frame 8 earns only the tenth frame's first roll.
            this.runningTotals[(i - 1)] = (this.cumulativeTotals[(i - 1)] + this.firstRolls[i]);
            this.cumulativeTotals[i] = (this.runningTotals[(i - 1)] + this.frameTotals[i]);
          } else {
            this.cumulativeTotals[i] = (this.runningTotals[(i - 1)] + this.frameTotals[i]);
          }
          // Nothing follows the tenth frame, so its running total is final.
          this.runningTotals[i] = this.cumulativeTotals[i];
        }
      }

      drawGrid(paramGraphics, paramInt);
    }

    /**
     * Clears and redraws the whole sheet on each call: a 96x43 black box with white inside, frames
     * 0-4 on the top row and 5-9 on the bottom, ordinary cells 17 pixels wide and the rightmost
     * cell wider.
     */
    private void drawGrid(Graphics paramGraphics, int paramInt)
    {
      // Font.getFont(64, 0, 8) is proportional face, plain style, small size; digits come from
      // etcImage through drawDigit.
      paramGraphics.setFont(Font.getFont(64, 0, 8));

      paramGraphics.setColor(0);
      paramGraphics.fillRect(0, 14, 96, 43);
      paramGraphics.setColor(16777215);
      paramGraphics.fillRect(2, 16, 92, 39);
      paramGraphics.setColor(0);

      // For the first four columns: a frame separator at x=18+17i across both rows, and a small
      // roll box in each cell's top right, x 10+17i to 18+17i, on each row.
      for (int i = 0; i < 4; i++) {
        paramGraphics.drawLine(18 + 17 * i, 15, 18 + 17 * i, 55);
        paramGraphics.drawLine(10 + 17 * i, 15, 10 + 17 * i, 25);
        paramGraphics.drawLine(10 + 17 * i, 35, 10 + 17 * i, 45);
        paramGraphics.drawLine(10 + 17 * i, 25, 10 + 17 * i + 8, 25);
        paramGraphics.drawLine(10 + 17 * i, 45, 10 + 17 * i + 8, 45);
      }

      // The y=35 line splits the rows; the rest draw one roll box at x 86-94 in the top-right cell
      // and two boxes at 78-86 and 86-94 in the bottom-right cell, giving the tenth frame three
      // roll slots.
      paramGraphics.drawLine(0, 35, 95, 35);
      paramGraphics.drawLine(86, 15, 86, 25);
      paramGraphics.drawLine(78, 35, 78, 45);
      paramGraphics.drawLine(86, 35, 86, 45);
      paramGraphics.drawLine(86, 25, 94, 25);
      paramGraphics.drawLine(78, 45, 94, 45);

      // k is the y of roll marks and m the y of totals; declared outside the loops so the
      // tenth-frame code after the second loop reuses the bottom-row values 37 and 47.
      int k = 0; int m = 0;

      // Before the tenth frame a total is printed only once final, so an earlier strike or spare
      // total is printed from the iteration of the frame that settles it.
      if (paramInt < 9)
      {
        for (int i = 0; i <= paramInt; i++) {
          int j;
          // j is the x offset of the frame's column; frame 6, for example, gets j = 17 on the
          // bottom row.
          if (i < 5) {
            j = i * 17;
            k = 17;
            m = 27;
          } else {
            j = (i - 5) * 17;
            k = 37;
            m = 47;
          }

          // Frame 4 sits in the wider top-right cell, so its marks move 8 pixels right to line up
          // with that cell's roll box.
          if (i == 4) {
            j += 8;
          }

          // A strike draws the etcImage region at x 50; a spare draws its first roll, or the
          // region at x 66 for zero pins, then the region at x 58; otherwise both rolls are drawn,
          // using the x 66 region for any zero.
          if (this.strikes[i] == 1) {
            this.owner.drawClippedImage(paramGraphics, 11 + j, k, this.owner.etcImage, 50, 0, 7, 7);
          } else if (this.spares[i] == 1) {
            if (this.firstRolls[i] == 0) {
              this.owner.drawClippedImage(paramGraphics, 4 + j, k, this.owner.etcImage, 66, 0, 5, 7);
            }
            else {
              drawNumber(paramGraphics, this.firstRolls[i], 4 + j, k);
            }

            this.owner.drawClippedImage(paramGraphics, 11 + j, k + 1, this.owner.etcImage, 58, 0, 7, 7);
          }
          else
          {
            if (this.firstRolls[i] == 0) {
              this.owner.drawClippedImage(paramGraphics, 4 + j, k, this.owner.etcImage, 66, 0, 5, 7);
            }
            else {
              drawNumber(paramGraphics, this.firstRolls[i], 4 + j, k);
            }

            if (this.secondRolls[i] == 0) {
              this.owner.drawClippedImage(paramGraphics, 12 + j, k, this.owner.etcImage, 66, 0, 5, 7);
            }
            else {
              drawNumber(paramGraphics, this.secondRolls[i], 12 + j, k);
            }
          }

          // Open frame: its own total is final. For frame 0 runningTotals is filled here because
          // drawScores only sets its cumulative total.
          if ((this.strikes[i] == 0) && (this.spares[i] == 0)) {
            if (i == 0) {
              this.runningTotals[i] = this.cumulativeTotals[i];
            }

            drawNumber(paramGraphics, this.runningTotals[i], 3 + j, m);
            // The previous frame's total became final with this frame and is printed back in its
            // cell: 17 pixels left, 25 for frame 4 because of its extra 8, and for frame 5 on the
            // top row at x 78, m-20 turning y 47 into 27.
            if ((i > 0) && ((this.spares[(i - 1)] == 1) || (this.strikes[(i - 1)] == 1)))
            {
              if (i == 4)
              {
                drawNumber(paramGraphics, this.runningTotals[(i - 1)], 3 + j - 25, m);
              }
              else if (i == 5)
              {
                drawNumber(paramGraphics, this.runningTotals[(i - 1)], 3 + j + 75, m - 20);
              }
              else {
                drawNumber(paramGraphics, this.runningTotals[(i - 1)], 3 + j - 17, m);
              }

              // After two strikes the frame two back also settles, printed 34 pixels left or, when
              // this is frame 5, at its top-row spot.
              if ((i > 1) && (this.strikes[(i - 1)] == 1) && (this.strikes[(i - 2)] == 1))
              {
                if (i == 4)
                {
                  drawNumber(paramGraphics, this.runningTotals[(i - 2)], 3 + j - 42, m);
                }
                else if (i == 5)
                {
                  drawNumber(paramGraphics, this.runningTotals[(i - 2)], 3 + j + 51, m - 20);
                }
                else
                {
                  drawNumber(paramGraphics, this.runningTotals[(i - 2)], 3 + j - 34, m);
                }
              }
            }
          } else if (this.spares[i] == 1) {
            // A spare's own total waits for the next roll, but it settles a previous spare or
            // strike and, after two strikes, the frame two back.
            if ((i > 0) && ((this.spares[(i - 1)] == 1) || (this.strikes[(i - 1)] == 1)))
            {
              if (i == 4)
              {
                drawNumber(paramGraphics, this.runningTotals[(i - 1)], 3 + j - 25, m);
              }
              else if (i == 5)
              {
                drawNumber(paramGraphics, this.runningTotals[(i - 1)], 3 + j + 75, m - 20);
              }
              else {
                drawNumber(paramGraphics, this.runningTotals[(i - 1)], 3 + j - 17, m);
              }
            }

            if ((i > 1) && (this.strikes[(i - 1)] == 1) && (this.strikes[(i - 2)] == 1)) {
              if (i == 4)
              {
                drawNumber(paramGraphics, this.runningTotals[(i - 2)], 3 + j - 42, m);
              }
              else if (i == 5)
              {
                drawNumber(paramGraphics, this.runningTotals[(i - 2)], 3 + j + 51, m - 20);
              }
              else
              {
                drawNumber(paramGraphics, this.runningTotals[(i - 2)], 3 + j - 34, m);
              }
            }

          }
          else if (this.strikes[i] == 1) {
            // A strike settles a previous spare, and after two earlier strikes the strike two
            // back; a lone earlier strike still waits for one more roll. From frame 6 the frame
            // two back is frame 4, printed on the top row at x 79.
            if ((i > 0) && (this.spares[(i - 1)] == 1))
            {
              if (i == 4)
              {
                drawNumber(paramGraphics, this.runningTotals[(i - 1)], 3 + j - 25, m);
              }
              else if (i == 5)
              {
                drawNumber(paramGraphics, this.runningTotals[(i - 1)], 3 + j + 75, m - 20);
              }
              else {
                drawNumber(paramGraphics, this.runningTotals[(i - 1)], 3 + j - 17, m);
              }
            }

            if ((i > 1) && (this.strikes[(i - 1)] == 1) && (this.strikes[(i - 2)] == 1))
            {
              if (i == 4)
              {
                drawNumber(paramGraphics, this.runningTotals[(i - 2)], 3 + j - 42, m);
              }
              else if (i == 5)
              {
                drawNumber(paramGraphics, this.runningTotals[(i - 2)], 3 + j + 51, m - 20);
              }
              else if (i == 6)
              {
                drawNumber(paramGraphics, this.runningTotals[(i - 2)], 3 + j + 59, m - 20);
              }
              else
              {
                drawNumber(paramGraphics, this.runningTotals[(i - 2)], 3 + j - 34, m);
              }

            }

          }

        }

      }
      else if (paramInt == 9) {
        // After this loop i equals paramInt, the tenth frame
        int i;
        // Every frame before the tenth prints its current runningTotals value unconditionally,
        // since drawScores has recomputed them all.
        for (i = 0; i < paramInt; i++) {
          int j;
          if (i < 5) {
            j = i * 17;
            k = 17;
            m = 27;
          } else {
            j = (i - 5) * 17;
            k = 37;
            m = 47;
          }

          if (i == 4) {
            j += 9;
          }

          if (this.strikes[i] == 1) {
            this.owner.drawClippedImage(paramGraphics, 11 + j, k, this.owner.etcImage, 50, 0, 7, 7);
          } else if (this.spares[i] == 1) {
            if (this.firstRolls[i] == 0) {
              this.owner.drawClippedImage(paramGraphics, 4 + j, k, this.owner.etcImage, 66, 0, 5, 7);
            }
            else {
              drawNumber(paramGraphics, this.firstRolls[i], 4 + j, k);
            }

            this.owner.drawClippedImage(paramGraphics, 11 + j, k + 1, this.owner.etcImage, 58, 0, 7, 7);
          }
          else
          {
            if (this.firstRolls[i] == 0) {
              this.owner.drawClippedImage(paramGraphics, 4 + j, k, this.owner.etcImage, 66, 0, 5, 7);
            }
            else {
              drawNumber(paramGraphics, this.firstRolls[i], 4 + j, k);
            }

            if (this.secondRolls[i] == 0) {
              this.owner.drawClippedImage(paramGraphics, 12 + j, k, this.owner.etcImage, 66, 0, 5, 7);
            }
            else {
              drawNumber(paramGraphics, this.secondRolls[i], 12 + j, k);
            }
          }
          // Totals for frames 0 to 8 go under each cell, at y 27 or 47 depending on the row.
          drawNumber(paramGraphics, this.runningTotals[i], 3 + j, m);
        }

        // The tenth frame uses fixed x positions 71, 79/80 and 87/88 in the bottom-right boxes,
        // with the k left from frame 8; its own total is printed at x 75 only when
        // owner.rollNumber is 4.
        if (this.firstRolls[paramInt] == 10) {
          this.owner.drawClippedImage(paramGraphics, 71, k, this.owner.etcImage, 50, 0, 7, 7);
          if (this.secondRolls[paramInt] == 10) {
            this.owner.drawClippedImage(paramGraphics, 79, k, this.owner.etcImage, 50, 0, 7, 7);

            if (this.bonusRolls[paramInt] == 10) {
              this.owner.drawClippedImage(paramGraphics, 87, k, this.owner.etcImage, 50, 0, 7, 7);
            } else if (this.owner.rollNumber != 3)
            {
              // After two strikes, a third roll under 10 is drawn unless rollNumber is 3.
              if (this.bonusRolls[i] == 0) {
                this.owner.drawClippedImage(paramGraphics, 88, k, this.owner.etcImage, 66, 0, 5, 7);
              }
              else {
                drawNumber(paramGraphics, this.bonusRolls[paramInt], 88, k);
              }
            }
          } else if (this.owner.rollNumber == 4)
          {
            // A strike then a non-strike: the second and third rolls are drawn only when
            // rollNumber is 4, and if they add up to 10 the third box gets the spare mark.
            if (this.secondRolls[i] == 0) {
              this.owner.drawClippedImage(paramGraphics, 80, k, this.owner.etcImage, 66, 0, 5, 7);
            }
            else
            {
              drawNumber(paramGraphics, this.secondRolls[paramInt], 80, k);
            }
            if (this.secondRolls[paramInt] + this.bonusRolls[paramInt] == 10) {
              this.owner.drawClippedImage(paramGraphics, 87, k + 1, this.owner.etcImage, 58, 0, 7, 7);
            }
            else if (this.bonusRolls[i] == 0) {
              this.owner.drawClippedImage(paramGraphics, 88, k, this.owner.etcImage, 66, 0, 5, 7);
            }
            else {
              drawNumber(paramGraphics, this.bonusRolls[paramInt], 88, k);
            }
          }
        } else {
          // No first-roll strike: the first roll is always drawn, then either the spare mark with
          // the bonus roll under the same rules as above, or the second roll as a number.
          if (this.firstRolls[i] == 0) {
            this.owner.drawClippedImage(paramGraphics, 71, k, this.owner.etcImage, 66, 0, 5, 7);
          }
          else {
            drawNumber(paramGraphics, this.firstRolls[paramInt], 71, k);
          }

          if (this.firstRolls[paramInt] + this.secondRolls[paramInt] == 10) {
            this.owner.drawClippedImage(paramGraphics, 79, k + 1, this.owner.etcImage, 58, 0, 7, 7);
            if (this.bonusRolls[paramInt] == 10) {
              this.owner.drawClippedImage(paramGraphics, 87, k, this.owner.etcImage, 50, 0, 7, 7);
            } else if (this.owner.rollNumber != 3)
            {
              if (this.bonusRolls[i] == 0) {
                this.owner.drawClippedImage(paramGraphics, 88, k, this.owner.etcImage, 66, 0, 5, 7);
              }
              else {
                drawNumber(paramGraphics, this.bonusRolls[paramInt], 88, k);
              }
            }
          } else if (this.secondRolls[i] == 0) {
            this.owner.drawClippedImage(paramGraphics, 80, k, this.owner.etcImage, 66, 0, 5, 7);
          }
          else {
            drawNumber(paramGraphics, this.secondRolls[paramInt], 80, k);
          }
        }if (this.owner.rollNumber == 4) drawNumber(paramGraphics, this.runningTotals[i], 75, m); 
      }
    }

    /**
     * Values 0 to 999 are drawn without leading zeros, one digit per 5 pixels from x: 7 takes one
     * slot, 147 draws 1, 4 and 7 at x, x+5 and x+10.
     */
    void drawNumber(Graphics paramGraphics, int paramInt1, int paramInt2, int paramInt3)
    {
      if (paramInt1 < 10) {
        drawDigit(paramGraphics, paramInt1, paramInt2, paramInt3);
      } else if ((10 <= paramInt1) && (paramInt1 < 100)) {
        drawDigit(paramGraphics, paramInt1 / 10, paramInt2, paramInt3);
        drawDigit(paramGraphics, paramInt1 % 10, paramInt2 + 5, paramInt3);
      }
      else if (100 <= paramInt1) {
        drawDigit(paramGraphics, paramInt1 / 100, paramInt2, paramInt3);
        drawDigit(paramGraphics, paramInt1 % 100 / 10, paramInt2 + 5, paramInt3);
        drawDigit(paramGraphics, paramInt1 % 10, paramInt2 + 10, paramInt3);
      }
    }

    // Digit glyphs sit side by side in the image strip, 5 pixels apart
    void drawDigit(Graphics paramGraphics, int paramInt1, int paramInt2, int paramInt3)
    {
      // The 4x7 source region starts at x = 5*digit, so digit 3 comes from x 15; digits 0 to 9 all
      // start below x 50, where the strike region begins.
      this.owner.drawClippedImage(paramGraphics, paramInt2, paramInt3, this.owner.etcImage, 0 + 5 * paramInt1, 0, 4, 7);
    }
  }
