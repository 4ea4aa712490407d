/*
 * Keeps a single shared instance that sends Events to an EventManager. An event goes out at once,
 * or through a Ticker after a random delay when delay bounds are set. The mode value is stored and
 * returned for callers, and sending never reads it.
 */
package com.nokia.mid.appl.bkg2;

import java.util.Random;

class Robot {
    public static final int ROBOT_MODE__DISABLED = 0;
    public static final int ROBOT_MODE__INVITOR = 1;
    public static final int ROBOT_MODE__INVITEE = 2;
    private static Robot instance = null;
    private Random random = new Random();
    private int robotMinDelays;
    private int robotMaxDelays;
    private int mode;

    /**
     * Synchronized, so two first calls made at the same time cannot create two instances.
     */
    public static synchronized Robot getInstance() {
        if (instance == null) {
            instance = new Robot();
        }

        return instance;
    }

    public void setMinDelays(int robotMinDelays) {
        this.robotMinDelays = robotMinDelays;
    }

    public void setMaxDelays(int robotMaxDelays) {
        this.robotMaxDelays = robotMaxDelays;
    }

    public boolean isEventsDelayed() {
        // Delays count as on whenever the two bounds do not sum to zero. With both left at 0,
        // every event is added directly.
        return this.robotMinDelays + this.robotMaxDelays != 0;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getMode() {
        return this.mode;
    }

    /**
     * Same as the four-argument form, with no data attached to the event.
     */
    public void sendEvent(EventManager manager, String reason, int eventId) {
        this.sendEvent(manager, reason, eventId, null);
    }

    public void sendEvent(EventManager manager, String reason, int eventId, Object data) {
        Event event = new Event(eventId, data);
        // The delay lies in [min, max), or is min when both are equal. With min 500 and max 1500 it falls between 500 and 1499
        // ms, and the event is handed to a Ticker with that delay.
        if (this.isEventsDelayed()) {
            // random delay between the configured minimum and maximum
            int range = this.robotMaxDelays - this.robotMinDelays;
            int delay = (range == 0 ? 0 : (int)(Math.abs(this.random.nextLong()) % range)) + this.robotMinDelays;
            Tools.log(11, new StringBuffer().append("Robot: Sending ").append(event.getName()).append(" in ").append(delay).append("msecs").append(" (").append(reason).append(')').toString());
            new Ticker(manager, delay, event, false).resume();
        } else {
            Tools.log(11, new StringBuffer().append("Robot: Sending ").append(event.getName()).append(" (").append(reason).append(')').toString());
            // Without delays, the event reaches the manager within this call, so it is added
            // before sendEvent returns.
            manager.addEvent(event, false);
        }

    }

    /**
     * Private, so instances come only from getInstance.
     */
    private Robot() {
    }
}
