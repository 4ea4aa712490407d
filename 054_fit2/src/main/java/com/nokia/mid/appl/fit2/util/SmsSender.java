/*
 * Holds one message text and sends it as an SMS to given addresses through the wireless messaging
 * API. Creation fails when the device reports no SMS centre or the text is empty. Sending throws
 * only for an empty address and otherwise reports failure by returning false.
 */
package com.nokia.mid.appl.fit2.util;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class SmsSender
{
	private String text = null;

	public SmsSender(String aMessageBody)
		throws InstantiationException, IllegalArgumentException
	{
		text = aMessageBody;
		String smscNum = System.getProperty("wireless.messaging.sms.smsc");
		if(smscNum == null || smscNum.length() == 0)
		{
			throw new InstantiationException("SMS service not available");
		}
		else if(text == null || text.length() == 0)
		{
			throw new IllegalArgumentException("message text required");
		}
	}

	public boolean send(String aAddress)
		throws IllegalArgumentException
	{
		if(aAddress == null || aAddress.length() == 0)
			throw new IllegalArgumentException("number required");

		MessageConnection conn = null;
		boolean success = false;
		try
		{
			conn = (MessageConnection)Connector.open("sms://" + aAddress, Connector.WRITE);
			TextMessage msg = (TextMessage)conn.newMessage(MessageConnection.TEXT_MESSAGE);
			msg.setPayloadText(text);
			conn.send(msg);
			conn.close();

			success = true;
		}
		catch(Exception e) {}
		finally
		{
			// Closes again only when the normal path did not finish, such as a failure after
			// opening.
			if(conn != null && !success)
			{
				try { conn.close(); } catch(Exception e) {}
			}
		}
		return success;
	}
}
