/*
 * Supplies the texts, flags and numbers a status display shows for the current ItemStore session,
 * choosing each by one of four modes: title, message, warning and busy. Most getters switch on the
 * mode, then on the session's selected kind, and look strings up by number through Strings.get. A
 * getter returns null where a mode or kind has no text. The twelve-entry flags array is reused
 * across calls: title mode fills it from progress, and busy mode advances it one step per call.
 */
package com.nokia.mid.appl.fit2;

import com.nokia.mid.appl.fit2.dao.ActivityRecord;
import com.nokia.mid.appl.fit2.dao.ItemStore;

public class InfoPanel {
  final static int TITLE_MODE = 0;
  
  final static int MESSAGE_MODE = 1;
  
  final static int WARN_MODE = 2;
  
  final static int BUSY_MODE = 3;
  
  private ItemStore session;
  
  private int mode;
  
  /**
   * Starts past the last flag, so the first advanceFlags call clears the array and lights flag 0.
   */
  private int busyStep = 100;
  
  /**
   * One entry per indicator segment; getFlags returns this same array, so callers see later
   * updates.
   */
  private boolean[] flags;
  
  /**
   * Defaults to BUSY_MODE.
   */
  InfoPanel(ItemStore session) { this(session, 3); }
  
  InfoPanel(ItemStore session, int mode) {
    this.session = session;
    this.mode = mode;
    flags =
        new boolean[] {
              true, true, true, true, true, true, true, true, true, true, true,
              true };
  }
  
  public String getTitle() {
    String s = null;
    switch (getMode()) {
      case TITLE_MODE -> s = session.currentRecord().getDescription();
      
      case MESSAGE_MODE ->
            s = Strings.get(session.currentRecord().getCodeFromType());
        
      case WARN_MODE -> s = Strings.get(322);
      
      case BUSY_MODE -> s = session.getNote();
    }
    return s;
  }
  
  public String getSubtitle() {
    String s = null;
    switch (getMode()) {
      // Only kind 4 has a subtitle in these modes, and WARN_MODE gets null.
      case MESSAGE_MODE, TITLE_MODE -> {
        switch (session.getSelectedKind()) {
          case 4 -> s = Strings.get(25);
        }
      }
      
      case BUSY_MODE -> s = Strings.get(145);
    }
    return s;
  }
  
  public String getStatus() {
    String s = null;
    switch (getMode()) {
      case TITLE_MODE -> {
        switch (session.getSelectedKind()) {
          case 1 -> s = Strings.get(150);
          
          case 2 -> s = Strings.get(146);
          
          case 3 -> s = Strings.get(147);
          
          case 4 -> s = Strings.get(153);
        }
      }
      
      case MESSAGE_MODE -> {
        if (session.getSelectedKind() == 4)
          s = Strings.get(153);
        else if (session.getSelectedKind() == 1) {
          ActivityRecord ar = session.currentRecord();
          // For kind 1 the status is string 147 once the selected level equals the record's level
          // count, otherwise 148.
          if ( ar != null && ar.getLevelCount() == session.getSelectedLevel())
            s = Strings.get(147);
          else
            s = Strings.get(148);
        }
      }
    }
    return s;
  }
  
  public String getWarning() {
    String s = null;
    switch (getMode()) {
      case TITLE_MODE, MESSAGE_MODE -> {
        if (session.getSelectedKind() != 3)
          s = Strings.get(149);
      }
    }
    return s;
  }
  
  /**
   * Modes map to 1, 2 and 4, and a mode outside 0 to 3 yields -1.
   */
  public byte getLevelCode() {
    int mark = -1;
    switch (getMode()) {
      case TITLE_MODE -> mark = 1;
      
      case MESSAGE_MODE -> mark = 2;
      
      case WARN_MODE, BUSY_MODE -> mark = 4;
    }
    return (byte) mark;
  }
  
  public String getDescription() {
    String s = null;
    switch (getMode()) {
      case TITLE_MODE -> {
        switch (session.getSelectedKind()) {
          case 1:
            // 245 is the default for kind 1 and is replaced when the current record's kind is 1.
            s = Strings.get(245);
            if (session.currentRecord().getKind()
             == 1) {
              if (session.isForced())
                s = Strings.get(168);
              else {
                s = Strings.get(167, new String[] { session.getUnits() + "" });
              }
            }
            break;
          
          case 2:
          case 4:
            if (session.currentRecord().getKind()
             == 1)
              s = Strings.get(61);
            else
              s = Strings.get(245);
            break;
          
          case 3:
            s = Strings.get(91);
            break;
        }
      }
      
      case MESSAGE_MODE -> {
        String word = "";
        // Phase 0 chooses word 193 and any other phase 240; the word goes into string 349 after
        // the ratio.
        if (session.getPhase() == 0)
          word = Strings.get(193);
        else
          word = Strings.get(240);
        s = Strings.get(349,
          new String[] {
                Float.toString(session.getRatio()), word });
      }
        
      case BUSY_MODE -> s = Strings.get(236);
    }
    return s;
  }
  
  public boolean[] getFlags() {
    switch (getMode()) {
      case TITLE_MODE -> {
        // progress: 0-1000
        int n = 2 * 6;
        // Lit flags shrink as progress rises: progress 500 gives 12 - 6000 / 1000 = 6, so flags 0
        // to 5 are true; progress 1000 clears them all and 0 lights them all.
        int n2 = n - session.getProgress() * n / 1000;
        for (byte index = 0; index < n; ++index) {
          flags[index] = n2 > index;
        }
      }
      
      case BUSY_MODE -> advanceFlags();
    }
    return flags;
  }
  
  public int getMode() { return mode; }
  
  public int getCount() { return session.getSize(); }
  
  public byte getTimeout() {
    // Busy mode reports -1 and every other mode 20.
    if (getMode() == BUSY_MODE)
      return -1;
    else
      return 20;
  }
  
  // busy indicator: lights one more flag per step, clearing all after the last
  private void advanceFlags() {
    // When busyStep 11 becomes 12 here, it wraps to 0 and all flags clear, then flag 0 is lit on
    // the same call.
    if (++busyStep >= 12) {
      busyStep = 0;
      for (int index = 0; index < 12; index++)
        flags[index] = false;
    }
    flags[busyStep] = true;
  }
  
  public String getPlaceholder() {
    if (getMode() == BUSY_MODE)
      return "";
    else
      return "";
  }
  
  public String getRoundText() {
    ActivityRecord ar = session.currentRecord();
    // Expects a current record and formats the selected level against its level count.
    return Strings.get(292,
      new String[] {
            Integer.toString(session.getSelectedLevel()),
            Integer.toString(ar.getLevelCount()) });
  }
  
  public String getSeatText() {
    ActivityRecord ar = session.currentRecord();
    String seatText;
    
    // Kind 1 shows the value at the selected level, and every other kind shows the value at index
    // 1.
    if (session.getSelectedKind() == 1) {
      seatText =
          Strings.get(275,
            new String[] {
                  Integer.toString(ar.getValue(session.getSelectedLevel())) });
    } else {
      seatText =
          Strings.get(275,
            new String[] {
                  Integer.toString(ar.getValue(1)) });
    }
    
    return seatText;
  }
  
  public long getElapsed() { return session.getTotalTime(); }
  
  public boolean[] getSelection() {
    boolean[] list = new boolean[4];
    // The variant must be 0 to 3 or the index falls out of bounds; exactly one entry is true.
    list[getIndex()] = true;
    return list;
  }
  
  public String[] getLabels() {
    String[] labels = new String[4];
    labels[0] = Strings.get(200);
    labels[1] = Strings.get(201);
    labels[2] = Strings.get(202);
    labels[3] = Strings.get(203);
    // The label at the selected index is replaced by string 271, filled with the item count and
    // total.
    labels[getIndex()] =
        Strings.get(271,
          new String[] {
                Integer.toString(session.getItemCount()),
                Integer.toString(session.getTotal()) });
    return labels;
  }
  
  public int getIndex() { return session.getVariant(); }
  
  public boolean isSpecial() {
    return session.getSelectedKind() == 2;
  }
}
