package com.nokia.mid.appl.mupe.net;

/**
 * Network listener is used to notify the MIDlet when messages arrive.
 */
public interface NetworkListener {
    /**
     * This method is called, when a file upload was started.
     */
	public void handleStartUpload(Object obj);
	/**
     * This method is called, when a file upload was finished.
     */
	public void handleFinishUpload(Object obj);
	/**
     * This method is called, when a file upload is in progress.
     */
	public void handleUploading(Object obj, int percent);
	/**
     * This method is called when network client receives a message.
     */    
    public void receiveNetworkMessage(String msg);
    
    /**
     * This method is called when network client receives an IRC message.
     */    
    public void receiveIrcMessage(String msg);    
    
    /**
     * This method is called when an error is detected in network client.
     */    
    public void handleNetworkError(String errorMsg);
    
    /**
     * This method is called when network client receives push data.
     */    
    public void notifyPushData();
    
    /**
     * Logger
     */
    public void debug(String msg, boolean status);

}
