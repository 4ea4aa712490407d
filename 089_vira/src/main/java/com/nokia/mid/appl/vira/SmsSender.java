package com.nokia.mid.appl.vira;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/** 
 * Class used to send SMS messages to supplied address 
 */
public final class SmsSender {
    /** In case of SMS-sending error, shows alert box */
    private final ScreenManager errorHandler;
 
    /** 
     * Creates sender instance 
     * @param _errorHandler In case of SMS-sending error, shows alert box
     */
    public SmsSender(final ScreenManager _errorHandler) {
        errorHandler = _errorHandler;
    }

    /** 
     * Send an SMS Message 
     * @param address Address of SMS recipient
     * @param payload Text to be delivered to recipient as an SMS message
     */
    public synchronized final boolean sendSms(final String address, final String payload) {
       String url = null;
       boolean res = true;
       MessageConnection msgConn = null;
                
       try {     
           url = new String("sms://" + address);
           msgConn = (MessageConnection)Connector.open(url);

           final TextMessage sndMsg =
               (TextMessage)msgConn.newMessage(MessageConnection.TEXT_MESSAGE);
           sndMsg.setAddress(url);                   
           sndMsg.setPayloadText(payload); 	

           msgConn.send(sndMsg);
       } catch (Throwable t) {
           // Any failure, including unchecked ones, shows the alert and returns false.
           errorHandler.showErrorAlert();
           res = false;
       }
       
       // The connection is closed whether or not sending succeeded; a close failure is only
       // printed and leaves the result unchanged.
       if (msgConn != null) {
           try {
               msgConn.close();
           } catch (IOException e) {
               e.printStackTrace();
           }
       }
       
       return res;
    }
}
