/*
 * An unchecked exception with a reason string, declared by PopupList's operations.
 */
package com.nokia.mid.ui;

public class PopupListException extends RuntimeException {

    public PopupListException(String reason) {
    	throw new RuntimeException("Stub!");
    }
}
