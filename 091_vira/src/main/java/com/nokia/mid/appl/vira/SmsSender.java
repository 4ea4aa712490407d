package com.nokia.mid.appl.vira;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsSender {

	private final AppContext2 owner;

	public SmsSender(AppContext2 owner) {
		this.owner = owner;
	}

	/**
	 * Synchronized, so only one send runs at a time. Any Throwable reports onSmsFailed and returns
	 * false. An opened connection is closed on both paths.
	 */
	public final synchronized boolean sendSms(String number, String message) {
		MessageConnection connection = null;
		boolean sent = true;
		try {
			String networkId = new String("sms://" + number);
			connection = (MessageConnection) Connector.open(networkId);
			TextMessage msg = (TextMessage) (connection
					.newMessage(MessageConnection.TEXT_MESSAGE));
			msg.setAddress(networkId);
			msg.setPayloadText(message);
			connection.send(msg);
		} catch (Throwable e) {
			owner.onSmsFailed();
			sent = false;
		}
		if (connection != null) {
			try {
				connection.close();
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		return sent;
	}

}
