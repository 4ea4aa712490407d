/*
 * Holds a title and pending and busy flags for a renderable request; all default to null or false.
 */
package com.nokia.mid.appl.vira;

public abstract class RequestState extends Renderable2 {
   private String title = null;
   private boolean pending = false;
   private boolean busy = false;

   /**
    * Not final, unlike the other setters, so subclasses can override it.
    */
   public void setPending(boolean pending) {
      this.pending = pending;
   }

   public final void setBusy(boolean busy) {
      this.busy = busy;
   }

   public final boolean isBusy() {
      return this.busy;
   }

   public final void setTitle(String title) {
      this.title = title;
   }

   public final boolean isPending() {
      return this.pending;
   }

   public final String getTitle() {
      return this.title;
   }
}
