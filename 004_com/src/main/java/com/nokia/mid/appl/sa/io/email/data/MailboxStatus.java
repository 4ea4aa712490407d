package com.nokia.mid.appl.sa.io.email.data;

import com.nokia.mid.appl.sa.io.convbeb.ConvBEBWriter;

import java.io.IOException;

/**
 *	MailboxStatus contains information about an mailbox folder. It is used 
 *	mainly to return information about the mailbox's inbox folder. The MailboxStatus
 *	contains information about the mailbox's last UID and the amount of messages 
 *	in the mailbox.
 */
public class MailboxStatus extends Response {
	
	/** 
	 *	Last mail UID value.
	 */
	private long lastUid;
	
	/**
	 *	Amount of messages in the mailbox.
	 */
	private int messageAmount;
	
	/**
	 *	Creates a new MailboxStatus.
	 *	@param checkAmount Check amount for the response header.
	 */
	public MailboxStatus(int checkAmount) {
		super(checkAmount);
	}
	
	/**
	 *	Creates a new MailboxStatus.
	 */
	private MailboxStatus(long aLastUid, int aMessageAmount) {
		// This constructor calls no super(int), so it uses Response's no-argument constructor and
		// no check amount is given.
		this.lastUid = aLastUid;
		this.messageAmount = aMessageAmount;
	}
	
	/** 
	 *	Returns the last UID value of the mailbox.  
	 *	@return The mailbox's last UID.
	 */ 
	public long getLastUid() {
		
		return lastUid;
	}
	
	/** 
	 *	Sets the last UID value of the mailbox.  
	 *	@param aLastUid The new  mailbox's last UID.
	 */ 
	public void setLastUid(long aLastUid) {
		
		lastUid = aLastUid;
	}
	
	/** 
	 *	Returns the amount of messages in the status folder.  
	 *	@return The amount of messages.
	 */ 
	public int getMessageAmount() {
		
		return messageAmount;
	}
	
	/** 
	 *	Sets the amount of messages in the status folder.  
	 */ 
	public void setMessageAmount(int aMessageAmount) {
		
		messageAmount = aMessageAmount;
	}

	/**
	 *	Creates a GetMailboxStatus response according to contained data and 
	 *	given transaction ID.
	 *	@param transId Transaction ID value.
	 *	@return A formatted byte array.
	 */
	public byte[] createMessage(int transId) {
		
		// Element order: event struct, name, trans_id, the status written by Response, last_uid,
		// then msg_amount.
		ConvBEBWriter writer = new ConvBEBWriter();
		try {
			writer.startStruct("event");
			writer.writeMethod("name", "GetMailboxStatus");
			writer.writeUShort("trans_id", transId);
			
			// Append response status (check amount)
			super.appendStatus(writer);
			
			// Append contained data
			writer.writeULong("last_uid", lastUid);
			// messageAmount is an int widened to long for writeULong. A negative count stays
			// negative, e.g. -1 becomes -1L.
			writer.writeULong("msg_amount", messageAmount);
			
			writer.endStruct();
		} catch (IOException e) {}
		
		return writer.getData();
	}
}
