/*
 * Keeps Region objects ordered by layer, lowest first, together with an index, a priority, a value
 * range and a key. A region can be found by name.
 */
package com.nokia.mid.appl.vira;

import java.util.Vector;

public final class SortedEntryList {
   private int index = 0;
   private int priority = 0;
   /**
    * Both bounds are -1 until setRange is called.
    */
   private int minValue = -1;
   private int maxValue = -1;
   private String key = null;
   private Vector entries = null;

   public SortedEntryList() {
      this.entries = new Vector(10, 2);
   }

   public final int getIndex() {
      return this.index;
   }

   public final void setIndex(int index) {
      this.index = index;
   }

   public final int getPriority() {
      return this.priority;
   }

   public final void setPriority(int priority) {
      this.priority = priority;
   }

   public final void setRange(int minValue, int maxValue) {
      this.minValue = minValue;
      this.maxValue = maxValue;
   }

   public final int getMinValue() {
      return this.minValue;
   }

   public final int getMaxValue() {
      return this.maxValue;
   }

   /**
    * Inserts before the first region with a strictly higher layer, so equal layers keep insertion
    * order. For example, with layers [1, 3, 3], a new layer 3 goes to index 3 and a layer 2 goes
    * to index 1.
    */
   public final void addEntry(Region region) {
      for(int i = 0; i < this.entries.size(); ++i) {
         if (region.getLayer() < ((Region)this.entries.elementAt(i)).getLayer()) {
            this.entries.insertElementAt(region, i);
            return;
         }
      }

      this.entries.addElement(region);
   }

   /**
    * Linear search that returns the first region with the given name; a null name matches nothing
    * and gives null.
    */
   public final Region findEntry(String name) {
      for(int i = 0; i < this.entries.size(); ++i) {
         if (((Region)this.entries.elementAt(i)).getName().equals(name)) {
            return (Region)this.entries.elementAt(i);
         }
      }

      return null;
   }

   /**
    * Trims spare capacity, then returns the list itself, so changes made by the caller affect this
    * object.
    */
   public final Vector getEntries() {
      this.entries.trimToSize();
      return this.entries;
   }

   public final String getKey() {
      return this.key;
   }

   public final void setKey(String key) {
      this.key = key;
   }
}
