package com.nokia.mid.appl.sa.io.maps;

import com.nokia.mid.appl.sa.io.maps.data.MapHandle;
import com.nokia.mid.appl.sa.io.maps.data.TrackingPosition;

/**
 * Callback for tracking updates, each paired with the handle it belongs to.
 */
public interface MapsEventListener {
    

    /** Called on receiving Tracking data.
     * 
     * @param handle Handle associated with tracking event
     * @param trackingPosition the relevant Position 
     */
    void handleTrackingData(MapHandle handle, TrackingPosition trackingPosition);
}
