package com.nokia.mid.appl.sa.io.activestandby;

/**
 * Listener from ActiveStandby service
 * Interface for listening activated, deactivated and keySelected events.
 */
public interface ActiveStandbyListener {
    
    /**
     * The MSK key was selected.
     */
    public static final int MSK = 1;
    
    /**
     * The LeftScrollKey key was selected.
     */
    public static final int LEFT_SCROLL_KEY = 2;
    
    /**
     * The RightScrollKey key was selected.
     */
    public static final int RIGHT_SCROLL_KEY = 3;
    
    /**
     * Called when an Activated event is received.
     *
     * @param mimeTypes supported MIME types
     * @param rowCount row count
     * @param width resolution width
     * @param height resolution height
     */
    void activated(String clientId, String[] mimeTypes, int rowCount, int width, int height);
        
    /**
     * Called when a Deactivated event is received for this connection's clientId.
     */
    void deactivated(String clientId);
    
    /**
     * keySelected is handled in case when key is pressed.
     *
     * @param key pressed key
     */
    void keySelected(String clientId, int key);

}
