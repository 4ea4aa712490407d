/*
 * Runs a background loop that takes CacheEntry requests from a queue, has ContentLoader download
 * and parse them, and hands finished sequences to the PlaybackController. The queue and the
 * running flag are guarded by the static lock; its wait and notify also park the loop while the
 * queue is empty. startLogoLoad installs the request context, sets running and queues the first
 * entry; until then enqueue drops everything. shutdown ends the loop, and the loader is then
 * closed and released.
 */
package com.nokia.mid.appl.vira;

public final class LoaderThread implements Runnable {
   /**
    * 1 while run is looping; shutdown sets it to -1.
    */
   private int state = 0;
   private PlaybackController dataSource = null;
   private ContentLoader contentLoader = null;
   private final ObjectQueue requestQueue;
   private boolean running = false;
   private ScreenNavigator listener = null;
   /**
    * Static, so every instance shares the same monitor for queue access and waiting.
    */
   private static final int[] lock = new int[0];

   public LoaderThread(PlaybackController dataSource, ScreenNavigator listener, ContentLoader contentLoader) {
      this.requestQueue = new ObjectQueue(2, 2);
      this.dataSource = dataSource;
      this.listener = listener;
      this.contentLoader = contentLoader;
   }

   /**
    * Stops accepting entries and clears any queued ones; the loop itself keeps running.
    */
   public final void cancel() {
      synchronized(lock) {
         this.running = false;
         this.wakeQueue();
      }
   }

   public final void reset() {
      synchronized(lock) {
         this.running = false;
         this.wakeQueue();
      }
   }

   public final int getState() {
      return this.state;
   }

   /**
    * Queues the entry and wakes the loop only if accepts allows it; otherwise the entry is dropped
    * silently.
    */
   public final void enqueue(CacheEntry entry) {
      synchronized(lock) {
         if (this.accepts(entry)) {
            this.requestQueue.push(entry);
            lock.notify();
         }

      }
   }

   /**
    * Refuses entries while not running, expired entries, and flagged entries for which the data
    * source already has a slot.
    */
   private boolean accepts(CacheEntry entry) {
      boolean accepted = true;
      if (!this.running
         || entry.isExpired()
         || entry.isFlagged() && this.dataSource.containsSlotFor(entry)) {
         accepted = false;
      }

      return accepted;
   }

   /**
    * Clears old requests, installs the new context and starts accepting entries. It then queues a
    * logoblock entry with state 110 and no end time. The context takes the arguments in the order
    * first, third, second, fourth.
    */
   public final void startLogoLoad(String first, String second, String third, String fourth) {
      synchronized(lock) {
         RequestContext context = new RequestContext(first, third, second, fourth);
         this.contentLoader.setRequestContext(context);
         // running must be true before enqueue, or accepts would drop the logo entry.
         this.running = true;
         this.wakeQueue();
         CacheEntry entry;
         (entry = CacheEntry.create("logoblock", 0L, 0L, Long.MAX_VALUE, (byte)0, null, 0, 0, true)).setState(110);
         this.enqueue(entry);
      }
   }

   private void wakeQueue() {
      synchronized(lock) {
         this.requestQueue.clear();
      }
   }

   public final void run() {
      try {
         // Loops while state is 1; shutdown's -1 ends it after the current entry.
         for(this.state = 1; this.state == 1; ) {
            CacheEntry entry;
            synchronized(lock) {
               entry = (CacheEntry)this.requestQueue.pop();
            }

            if (entry != null) {
               this.processSafely(entry);
            } else {
               try {
                  // The pop is repeated under the lock before waiting, because enqueue pushes and
                  // notifies under that same lock; an entry added since the first pop is therefore
                  // taken instead of being missed.
                  synchronized(lock) {
                     entry = (CacheEntry)this.requestQueue.pop();
                     if (entry == null && this.state == 1) {
                        lock.wait();
                     }
                  }
                  if (entry != null) {
                     this.processSafely(entry);
                  }
               } catch (InterruptedException ex) {
               }
            }
         }
      } catch (Exception ex) {
      } finally {
         // Runs however the loop ends, closing the loader; the field is then nulled.
         this.contentLoader.close();
         this.contentLoader = null;
      }

   }

   /**
    * A runtime failure while processing is reported to the navigator as a failed load, and the
    * loop continues.
    */
   private void processSafely(CacheEntry entry) {
      try {
         this.processRequest(entry);
      } catch (RuntimeException ex) {
         this.listener.saveAndReturn(false);
      }
   }

   private void processRequest(CacheEntry entry) {
      boolean loaded = this.contentLoader.loadRequest(entry);
      if (!entry.isCached()) {
         // Entries that are not cached report their outcome to their source: mode 0 on success, 5
         // on failure, together with the entry width.
         int mode = loaded ? 0 : 5;
         if (entry.source != null) {
            entry.source.sendCommand((byte)mode, entry.width);
         }
      }

      // Content is only built for entries that are still accepted and either flagged and not
      // cached, or cached and not flagged. A loaded entry that fails this check returns quietly.
      if (loaded && this.accepts(entry) && (entry.isFlagged() && !entry.isCached() || entry.isCached() && entry.isNotFlagged())) {
         Sequence sequence;
         if ((sequence = this.contentLoader.getContent(entry)) != null) {
            sequence.setStartTime(entry.startTime);
            sequence.setEndTime(entry.endTime);
            sequence.setLevel(entry.height);
            this.dataSource.handleBlock(sequence);
            return;
         }

         // When building the sequence fails, only a cached entry goes on to report failure.
         if (!entry.isCached()) {
            return;
         }
      } else if (loaded) {
         return;
      }

      // Reached when loading failed, or when a cached entry's sequence could not be built.
      this.listener.saveAndReturn(false);
   }

   /**
    * State is set before notifyAll, so a waiting loop wakes and sees -1 when it checks the loop
    * condition.
    */
   public final void shutdown() {
      this.state = -1;
      synchronized(lock) {
         lock.notifyAll();
      }
   }
}
