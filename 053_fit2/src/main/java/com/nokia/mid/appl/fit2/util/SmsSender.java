package com.nokia.mid.appl.fit2.util;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Sends the text message provided in the constructor. After creation,
 * the message can be sent repeatedly to one or more recipients by repeated calls to 
 * the <tt>send()</tt> method.
 */
public class SmsSender {

    /** Contents of the text message to send henceforth. */
    private String text = null;

    /**
     * Creates a new sender instance for the supplied message.
     * @param text message contents to be sent
     * @throws InstantiationException if SMS service is unavailable
     * @throws IllegalArgumentException if the text is missing or empty
     */
    public SmsSender(String text) throws InstantiationException, IllegalArgumentException {
        super();
        this.text = text;
        // SMS availability is judged only by this property; it is checked before the text, so an
        // unavailable service wins over empty text.
        String smsc = System.getProperty("wireless.messaging.sms.smsc");
        if (smsc == null || smsc.length() == 0) {
            throw new InstantiationException("SMS service not available");
        }
        if (text == null || text.length() == 0) {
            throw new IllegalArgumentException("message text required");
        }
    }

    /**
     * Sends the message supplied to <tt>SmsSender()</tt> to a given phone number.
     * @param phone phone number to send the message to
     * @return <tt>true</tt> if the message was sent without an exception
     */
    public boolean send(String phone) throws IllegalArgumentException {
        if (phone == null || phone.length() == 0) {
            throw new IllegalArgumentException("number required");
        }
        boolean result = false;
        MessageConnection connection = null;
        try {
            connection = (MessageConnection)Connector.open("sms://" + phone, Connector.WRITE);
            TextMessage message = (TextMessage)connection.newMessage(MessageConnection.TEXT_MESSAGE);
            message.setPayloadText(text);
            connection.send(message);
            result = true;
        } catch (Exception ex) {
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (Exception ex) {
                }
            }
        }
        return result;
    }

}
