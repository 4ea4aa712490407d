/*
 * Runnable that, on its own thread, calls the MIDlet's resetConnection and logs its start and
 * exit.
 */
package com.nokia.mid.appl.bluetoothrace;

class CleanupTask implements Runnable {
	private GameMIDlet midlet = null;
	
	public CleanupTask(GameMIDlet midlet) {
		this.midlet = midlet;
	}
	
	public void run() {
		System.out.println("Cleanup thread started");
		midlet.resetConnection();
		System.out.println("Cleanup thread exiting.");
	}
}
