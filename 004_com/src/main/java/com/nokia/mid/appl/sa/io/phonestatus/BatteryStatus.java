package com.nokia.mid.appl.sa.io.phonestatus;

/**
 * The Class BatteryStatus.
 */
public class BatteryStatus {
    /**
     * Values are set only by the constructor and there are no setters, so each instance is a fixed
     * snapshot of one battery reading.
     */
    private int batteryLevel;
    private boolean charging;
    
    /**
     * Instantiates a new battery status.
     * 
     * @param batteryLevel
     *            the battery level
     * @param isCharging
     *            is battery charging
     */
    public BatteryStatus(int batteryLevel, boolean isCharging) {
        this.batteryLevel = batteryLevel;
        this.charging = isCharging;
    }
    
    /**
     * Gets the battery level.
     * 
     * @return the battery level
     */
    public int getBatteryLevel() {
        return batteryLevel;
    }
    
    /**
     * Checks if battery is charging.
     * 
     * @return true, if is charging
     */
    public boolean isCharging() {
        return charging;
    }
    
}
