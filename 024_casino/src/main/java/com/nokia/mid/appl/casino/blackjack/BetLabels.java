/*
 * Builds and animates a vertical list of Seat labels for a betting menu. addLabelsForFlags turns a
 * bitmask into labels in a fixed order and remembers where two of them land, and updateItems,
 * called once per tick, moves each label toward its row below the origin and draws it. Row
 * positions come from the offsets table, which covers ten rows.
 */
package com.nokia.mid.appl.casino.blackjack;

import com.nokia.mid.appl.casino.Localizer;
import com.nokia.mid.appl.casino.common.Seat;

import java.util.Vector;

public class BetLabels {
   /**
    * Row distances below originY, from (i + 1) * 23 - i, which gives a 22-pixel pitch: row 0 is at
    * 23, row 1 at 45, row 9 at 221.
    */
   private int offsets[]; 
   private Vector items;
   int originX;
   int originY;
   public int firstMarker;
   public int secondMarker;
   private boolean active = false;
   
   public BetLabels(int x, int y){
	   offsets = new int[10];
	   secondMarker = 0;
	   firstMarker = 0;
	   originX = x;
	   originY = y;
	   // The origin is also written into Seat's static defaults, which every Seat shares.
	   Seat.defaultX = x;
	   Seat.defaultY = y;
	   active = false;
	   items = new Vector();
	   secondMarker = 0;
	   firstMarker = 0;
	   for( int i = 0; i < offsets.length; i++ ) 
	      offsets[i] = ((i + 1) * 23) - (i);
   }
   
   public void addItem(Seat item)
   {
      items.addElement(item);   
   }
   
   public void addLabel(String label)
   {
      // Each label's id is the list size when it is added, so ids run 0, 1, 2 in insertion order.
      addItem(new Seat((short)items.size(), label));
   }
   
   private boolean hasFlag(int flags, int flagMask)
   {
      // True only when every bit of the mask is set, e.g. flags 6 with mask 2 gives 2 == 2.
      return (flags & flagMask) == flagMask;   
   }
   
   /**
    * Labels are appended in the order checked, not in bit order: the amounts for bits 1 to 16 come
    * first, then 0x1000 and 0x2000, then 32 upward. For example, flags 0x201 adds "$ 5" and then
    * string 118, and firstMarker becomes 2.
    */
   public void addLabelsForFlags(int flags)
   {
      if( hasFlag(flags, 1) ) 
         addLabel("$ 5");
      if( hasFlag(flags, 2) ) 
         addLabel("$ 10");
      if( hasFlag(flags, 4) )
         addLabel("$ 25");
      if( hasFlag(flags, 8) )
         addLabel("$ 50");
      if( hasFlag(flags, 16) )
         addLabel("$ 100");         
      if( hasFlag(flags, 0x1000) )
         addLabel("+" + Localizer.getString(71) + "?");      
      if( hasFlag(flags, 0x2000) )
         addLabel(Localizer.getString(21));                  
      if( hasFlag(flags, 32) )
         addLabel(Localizer.getString(64));
      if( hasFlag(flags, 64) )
         addLabel(Localizer.getString(122));
      if( hasFlag(flags, 128) )
         addLabel(Localizer.getString(85));
      if( hasFlag(flags, 256) )
         addLabel(Localizer.getString(108));
      if( hasFlag(flags, 512) ) {
         addLabel(Localizer.getString(118));
         // Markers hold the list size right after their label is added, which is the label's
         // 1-based position; they stay 0 when the flag is absent.
         firstMarker = items.size();
      }
      if( hasFlag(flags, 1024) )   
         addLabel(Localizer.getString(87));
      if( hasFlag(flags, 2048) ) {
         addLabel(Localizer.getString(46));
         secondMarker = items.size();
      }
   }   
   
   public int count()
   {
      if( items == null )
         return 0;
      return items.size();
   }
   
   public void updateItems()
   {
      for( int index = 0; index < items.size(); index++ ) {
         Seat slot = (Seat)items.elementAt(index);
         boolean dirty = true;
         if( slot != null )
            slot.moveTowards(originX, originY + offsets[index]);
         else
            dirty = !slot.moveTowards(originX, originY);
         if( dirty )
            slot.draw();
      }
   }
};
