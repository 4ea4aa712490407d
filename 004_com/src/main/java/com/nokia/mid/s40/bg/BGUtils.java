package com.nokia.mid.s40.bg;

/**
 * Every method returns a fixed value and the setters ignore their arguments, but one: getArgs
 * always returns null, and the load, launch and resident queries always return false.
 * setMIDletProperty keeps the value where the launching side reads it, as a system property
 * (device stand-in), and returns the value it replaces.
 */
public class BGUtils {
    public static String getArgs() {
        return null;
    }
    
    public static boolean loadIEMIDlet(int plRefId, String cmd)	{
        return false;
    }
    
    public static boolean loadIEMIDlet(int plRefId) {
        return false;
    }
    
    public static boolean launchIEMIDlet(String vendor, 
                                                                                                String suiteName, 
                                                                                                int refId, 
                                                                                                String name,
                                                                                                String cmdLineParams) {
        return false;                                                                                    
    }
    
    public static boolean isIEServerResident() {
        return false;
    }

    public static void setIEServerResident(boolean resident) {
        
    }

    public static void setBGMIDletResident(boolean resident) {
           
    }
    
    public static String setMIDletProperty(String key, String value) {
        return System.setProperty(key, value);
    }
            
}
