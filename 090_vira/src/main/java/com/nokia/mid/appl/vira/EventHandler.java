/*
 * Callback contract through which an Event is passed to a receiver for handling.
 */
package com.nokia.mid.appl.vira;

public interface EventHandler {
    public void handle(Event event);
}
