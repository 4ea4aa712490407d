/*
 * Base controller whose methods do nothing; getStatus always returns -1.
 */
package com.nokia.mid.appl.rally3d;

class Controller {
   int index;
   boolean enabled = true;
   boolean paused = false;

   void init() {
   }

   void setMode(int mode) {
   }

   void stop() {
   }

   int getStatus() {
      return -1;
   }
}
