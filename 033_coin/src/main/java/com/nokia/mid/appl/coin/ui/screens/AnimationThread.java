/*
 * A background loop that advances the owning canvas's coin renderer and requests a repaint. It
 * then waits up to 3 s or until the canvas notifies it after a coin change. The stop flag and the
 * wait share this thread's monitor.
 */
package com.nokia.mid.appl.coin.ui.screens;

import com.nokia.mid.appl.coin.util.Logger;

class AnimationThread extends Thread {
    
    /**
     * Read and written only through the synchronized accessors below, so the flag is seen across
     * threads.
     */
    private boolean stopped;
    private final CoinAnimationCanvas owner;
    
    AnimationThread(CoinAnimationCanvas owner) {
        this.owner = owner;
    }
    
    public void run() {
        Logger.getInstance().log(getClass().getName(), "run()", 
			"Animation thread started");
		
        // stop2 only sets a flag, so the loop ends after the current wait, up to 3 s later unless
        // notified.
        while (!isStopped()) {
            // The renderer is private to the canvas, so it is reached through the static accessor.
            CoinAnimationCanvas.getRenderer(owner).advance();
            owner.repaint();
            synchronized (this) {
                try {
                    // wait releases this monitor. A notify from prevState or nextState cuts the 3
                    // s delay short, so a coin change is drawn at once.
                    wait(3000);
                } catch (InterruptedException ex) {
                    // An interrupt is only logged; the loop continues and checks the flag again.
                    Logger.getInstance().log(getClass().getName(), "run()",
                        "wait() failed (" + ex + ")");
                }
            }
        }
        Logger.getInstance().log(getClass().getName(), "run()",
			"Animation thread stopped");
    }

    public synchronized void stop2() {
        stopped = true;
    }
    
    private synchronized boolean isStopped() {
        return stopped;
    }
}
