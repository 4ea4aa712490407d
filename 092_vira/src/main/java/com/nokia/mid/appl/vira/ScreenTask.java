/*
 * Wraps one BaseScreen.showItem call as a Runnable that post hands to AppHost.postRunnable, so the
 * screen update runs wherever the host runs posted tasks. Any exception from showItem is
 * swallowed.
 */
package com.nokia.mid.appl.vira;

import java.util.Vector;

public final class ScreenTask implements Runnable {
    private BaseScreen screen;
    private Renderable listener;
    private Vector items;
    
    private ScreenTask(BaseScreen screen, Renderable listener, Vector items) {
        super();
        this.screen = screen;
        this.listener = listener;
        this.items = items;
    }
    public static void post(BaseScreen screen, Renderable listener, Vector items, AppHost appHost) {
    	Runnable r = new ScreenTask(screen, listener, items);
    	appHost.postRunnable(r);
    }
	public final void run() {
		try {
			screen.showItem(listener, items);
		} catch (Exception e) {}
	}
}
