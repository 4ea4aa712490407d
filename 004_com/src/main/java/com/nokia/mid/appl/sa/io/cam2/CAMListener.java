package com.nokia.mid.appl.sa.io.cam2;

/**
 * Callback interface for CAM MIDlet status.
 * @see CAMConnection2#subscribe(CAMListener)
 * @see CAMConnection2#unsubscribe()
 */
public interface CAMListener {
    
    /**
     * Application suspended.
     * @see CAMConnection2#status(String,String,long,ApplicationID)
     */
    public final static String STATUS_SUSPENDED = "Suspended";

    /**
     * Application resumed.
     * @see CAMConnection2#status(String,String,long,ApplicationID)
     */
    public final static String STATUS_RESUMED = "Resumed";
    
    /**
     * Application switched to background.
     * @see CAMConnection2#status(String,String,long,ApplicationID)
     */
    public final static String STATUS_SWITCHED_TO_BG =
            "SwitchedToBackground";
    
    /**
     * Application switched to foreground.
     * @see CAMConnection2#status(String,String,long,ApplicationID)
     */
    public final static String STATUS_SWITCHED_TO_FG =
            "SwitchedToForeground";
    
    /**
     * Application launched.
     * @see CAMConnection2#status(String,String,long,ApplicationID)
     */
    public final static String STATUS_LAUNCHED = "Launched";
    
    /**
     * Application installed.
     * @see CAMConnection2#status(String,String,long,ApplicationID)
     */
    public final static String STATUS_INSTALLED = "Installed";
    
    /**
     * Application uninstalled.
     * @see CAMConnection2#status(String,String,long,ApplicationID)
     */
    public final static String STATUS_UNINSTALLED = "Uninstalled";
    
    /**
     * Application exited.
     * @see CAMConnection2#status(String,String,long,ApplicationID)
     */
    public final static String STATUS_EXITED = "Exited";
    
    /**
     * Application updated.
     * @see CAMConnection2#status(String,String,long,ApplicationID)
     */
    public final static String STATUS_UPDATED = "Updated";
    
    /**
     * Application crashed.
     * @see CAMConnection2#status(String,String,long,ApplicationID)
     */
    public final static String STATUS_CRASHED = "Crashed";
    
    /**
     * Application running.
     * @see CAMConnection2#status(String,String,long,ApplicationID)
     */    
    public final static String STATUS_RUNNING = "Running";
    
    /**
     * Application instance updated.
     * @see CAMConnection2#status(String,String,long,ApplicationID)
     */    
    public final static String STATUS_INSTANCE_UPDATED = "InstanceUpdated";
    
    /**
     * Application details updated.
     * @see CAMConnection2#status(String,String,long,ApplicationID)
     */    
    public final static String STATUS_DETAILS_UPDATED = "DetailsUpdated";
    
    /**
     * Notify status of the MIDlet.
     * @see CAMConnection2#status(String,String,long,ApplicationID)
     * @param uid UID of an application
     * @param instance Instance number of an application
     * @param pid Process id of an application
     * @param properties Application properties update
     */
    public void notifyAppStatus(String uid,
                    long instance,
                    long pid,
                    ApplicationData properties);
}
