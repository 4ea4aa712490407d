package com.nokia.mid.appl.sa.io.convbeb;

/**
* An exception class to raise if something goes wrong in ConvBEB functions.
*/
public class ConvBEBException extends Exception {
    public ConvBEBException() {
    }
    /**
     * The reader puts the failing method name in brackets at the start of the message.
     */
    public ConvBEBException(String detailMessage) {
        super(detailMessage);
    }
}
