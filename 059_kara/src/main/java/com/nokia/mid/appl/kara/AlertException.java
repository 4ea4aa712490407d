/*
 * Checked exception whose toString gives only the message, without the class name.
 */
package com.nokia.mid.appl.kara;

public class AlertException extends Exception
{
   
   	AlertException() {
	    	super(); 
    	}

    	AlertException(java.lang.String message) {
	    	super(message); 
    	}

	public java.lang.String toString() {
		return super.getMessage();
	}

}
