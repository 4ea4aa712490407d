/*
 * Sends one SMS text message through the Wireless Messaging API, tells the session listener when
 * sending fails, and returns whether it succeeded.
 */
package com.nokia.mid.appl.vira;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class SmsSender {
    private final SessionListener listener;

    public SmsSender(SessionListener listener) {
        this.listener = listener;
    }

    /**
     * Synchronized, so one instance runs one send at a time.
     */
    public synchronized boolean sendSms(String destAddress, String text) {
        MessageConnection connection = null;
        boolean success = true;
        try {
            String address = new StringBuffer().append("sms://").append(destAddress).toString();
            connection = (MessageConnection) Connector.open(address);
            TextMessage textMessage = (TextMessage) connection.newMessage("text");
            textMessage.setAddress(address);
            textMessage.setPayloadText(text);
            connection.send(textMessage);
        } catch (Throwable t) {
            // Any Throwable, including a failed cast or open, ends up here.
            this.listener.showDetails();
            success = false;
        }
        // Null only when Connector.open failed, so an opened connection is closed whether or not
        // sending worked.
        if (connection != null) {
            try {
                connection.close();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        return success;
    }
}
