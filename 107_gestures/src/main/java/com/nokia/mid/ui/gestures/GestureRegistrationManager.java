package com.nokia.mid.ui.gestures;

/**
 * No-op stand-in for the gesture registration API: nothing is stored and no
 * gesture events are ever delivered.
 */
public class GestureRegistrationManager
{
    

    /**
     * Zero, because register keeps no zones even though it reports success.
     */
    public static final int MAX_SUPPORTED_GESTURE_INTERACTIVE_ZONES =0;

    /**
     * The listener is dropped and never called.
     */
    public static void setListener(Object game, GestureListener listener) {}

    /**
     * @return always <code>true</code>
     */
    public static boolean register(Object game, GestureInteractiveZone zone) { return true; }

    public static void unregister(Object game, GestureInteractiveZone zone) {}

    /**
     * Does nothing for any argument, null included.
     */
    public static void unregisterAll(Object game) {}

    /**
     * @return always <code>null</code>
     */
    public static GestureInteractiveZone getInteractiveZone(Object gesturePoint) { return null; }
}
