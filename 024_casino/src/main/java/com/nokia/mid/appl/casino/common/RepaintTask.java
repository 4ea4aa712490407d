/*
 * Timer task that repaints one canvas on each run, printing any exception instead of letting it
 * end the Timer thread.
 */
package com.nokia.mid.appl.casino.common;

import com.nokia.mid.ui.FullCanvas;

import java.util.TimerTask;

public class RepaintTask extends TimerTask
{
        private FullCanvas canvas;
        public RepaintTask(FullCanvas canvas) {
                this.canvas = canvas;
        } 
        public final void run() {
	        try {
		        canvas.repaint();
	        } catch (Exception e) {
	      	  e.printStackTrace();
	        }
        }
}
