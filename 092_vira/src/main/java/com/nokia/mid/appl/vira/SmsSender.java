package com.nokia.mid.appl.vira;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Sends SMS messages.
 */
public final class SmsSender {

	/**
	 * Callback to show error display if operation fails.
	 */
	private final ScreenNavigator callback;

	/**
	 * Constructor.
	 * 
	 * @param callback
	 */
	public SmsSender(ScreenNavigator callback) {
		this.callback = callback;
	}

	/**
	 * Sends a text message.
	 * 
	 * @param port
	 *            port to be used for sms sending
	 * @param data
	 *            message content
	 * @return true if operation competed successfully or false otherwise
	 */
	public synchronized boolean sendSms(String port, String data) {
		/** Message connection to get operation result. */
		MessageConnection connection = null;
		/** Created text message. */
		TextMessage msg = null;
		/** Default return value is success. */
		boolean operationResultSucc = true;
		// The method is synchronized, so one sender sends one message at a time.
		try {
			// open connection
			String address = new String("sms://" + port);
			connection = (MessageConnection) Connector.open(address);
			// create and send message
			msg = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
			msg.setAddress(address);
			msg.setPayloadText(data);
			connection.send(msg);
		} catch (Throwable e) {
			// report an error and reset result flag
			callback.showErrorAlert();
			// Any Throwable, including runtime errors from a malformed address, shows the alert
			// and makes the result false.
			operationResultSucc = false;
		}
		// close connection
		try {
			// The connection is closed whether or not sending worked; a failed close is only
			// printed and does not change the result.
			if (connection != null) {
				connection.close();
			}
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
		return operationResultSucc;
	}

}
