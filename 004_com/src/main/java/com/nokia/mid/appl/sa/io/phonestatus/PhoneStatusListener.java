package com.nokia.mid.appl.sa.io.phonestatus;

/**
 * The listener interface for receiving phoneStatus events. The class that is
 * interested in processing a phoneStatus event implements this interface.
 */
public interface PhoneStatusListener {
    
    /**
     * Battery status changed.
     * 
     * @param status
     *            the status
     */
    public void batteryStatusChanged(BatteryStatus status);
    
    /**
     * Signal strength changed.
     * 
     * @param strength
     *            the strength
     */
    public void signalStrChanged(int strength);
    
    /**
     * Network status changed.
     * 
     * @param status
     *            the status
     */
    public void networkStatusChanged(String status);
    
    /**
     * Sim status changed.
     * 
     * @param status
     *            the status
     */
    public void simStatusChanged(String status);

	/**
	 * Called on Cell ID value change.
	 *
	 * @param cellId the cell id
	 */
	public void cellIdChanged(long cellId);
	
	
	/**
	 * WiFi Strength changed.
	 * 
	 * @param strength
	 *            the strength
	 */
	public void wifiStrengthChanged(String strength);
	
	/**
	 * WiFi status changed.
	 * 
	 * @param status
	 *            the status
	 */
	public void wifiStatusChanged(String status);
	
	/**
	 * Uma Strength changed.
	 * 
	 * @param mode
	 *            the strength
	 */
	public void umaStrengthChanged(String mode);

	/**
	 * Uma status changed.
	 * 
	 * @param status
	 *            the status
	 */
	public void umaStatusChanged(String status);
	
	/**
	 * Additional network type changed.
	 */
	public void networkTypeChanged(String addNetworkType);
	
	
	/**
	 * The USB charging mode arrives as a string and is passed on unchanged.
	 */
	public void usbStatusChanged(String usbChargingMode);
	
	/**
	 * Carries only the enabled flag; a change in pairing comes through bluetoothPairingChanged
	 * instead.
	 */
	public void bluetoothStatusChanged(boolean isEnabled);
	
	/**
	 * The parameter is an Integer object rather than an int, so an implementation must be prepared
	 * for null.
	 */
	public void bluetoothPairingChanged(Integer paired);
}
