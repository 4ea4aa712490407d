package com.nokia.mid.appl.sa.io.email.data;

import com.nokia.mid.appl.sa.io.convbeb.ConvBEBException;
import com.nokia.mid.appl.sa.io.convbeb.ConvBEBReader;
import com.nokia.mid.appl.sa.io.convbeb.Element;

import java.io.IOException;
import java.util.Vector;

/**
 *	UpdateRequest contains information about requested message update.
 */
public class UpdateRequest {
	
	/**
	 *	Mail flag value to indicate unread message.
	 */
	public static final int UNREAD_FLAG = 0;
	
	/**
	 *	Mail flag value to indicate read message.
	 */
	public static final int READ_FLAG = 1;
	
	/**
	 *	Mail flag value to indicate deleted message.
	 */
	public static final int DELETED_FLAG = 2;
	
	/**
	 *	Type of message flag operation to be performed.
	 */
	private int mailFlag;
	
	/**
	 *	UIDs of the mails to be updated.
	 */
	private String[] mailUids;
	
	/** 
	 *	Reads the UpdateMessage message contents from the given stream. 
	 *	@param reader ConvBEBReader in the position right before the 
	 *         "operation" element of the message.
	 */
	UpdateRequest(ConvBEBReader reader) throws IOException, ConvBEBException {
		
		// Read mail flag
		mailFlag = reader.readElement("operation").getUShortValue();
		
		// Read all the mail UIDs of the message
		mailUids = readMailUids(reader);
	}
	
	/** 
	 *	Creates a new UpdateRequest.
	 */
	public UpdateRequest(String[] aMailUids, int aMailFlag) {
		// The array is stored by reference, so later changes made by the caller show through
		// getMailUids.
		this.mailUids = aMailUids;
		this.mailFlag = aMailFlag;
	}
	
	/** 
	 *	Returns the type of flag resetting operation.
	 *	@return A operation, one of the operation types defined in this class.
	 */
	public int getMailFlag() {
		
		// The value is whatever ushort the stream held. It is not checked against UNREAD_FLAG,
		// READ_FLAG or DELETED_FLAG.
		return mailFlag;
	}
	
	/**
	 *	Returns the mail UIDs defined by this message. 
	 *	@return MailUids that this request affects.
	 */
	public String[] getMailUids() {
		
		// Returns the internal array itself. It is null when a parsed mail_uids list held no UIDs.
		return mailUids;
	}
	
	/** 
	 *	Reads the mail UID elements from the stream, extracted from the mail_uids 
	 *	element list. 
	 *	@param reader ConvBEBReader in the position right before the "mail_uids" 
     *         list open element.
	 *	@return The read UIDs, or null if the list was empty.
	 */
	static String[] readMailUids(ConvBEBReader reader) 
		throws IOException, ConvBEBException {
			
		// Start reading the UIDs, open the mail_uids element list (list open 15)
		reader.readElement("mail_uids", 15);
		
		// Read all UIDs contained in the list body
		Vector uids = new Vector();
		// Collection stops at the first readMailUid call that returns null, meaning an element of
		// neither type 7 nor type 10. UIDs keep their stream order.
		String uid = readMailUid(reader);
		while (uid != null) {
			uids.addElement(uid);
			uid = readMailUid(reader);
		}
		
		// Read over the list close element that marks the end of the list
		reader.readElement("mail_uids", -2);
		
		// An empty list gives null rather than a zero-length array. Three UIDs give an array of
		// length 3.
		if (uids.size() == 0) {
			return null;
		} else {
			String[] result = new String[uids.size()];
			uids.copyInto(result);
			return result;
		}
	}
	
	/**
	 *	Reads a single mail UID element from the stream, extracted from a single 
    *	mail_uid element. 
    *	@param reader ConvBEBReader in the position right before a single mail 
    *              _uid element.
    *	@return The UID, or null if the element is neither a ULong nor a string.
    */
	static String readMailUid(ConvBEBReader reader) 
		throws IOException, ConvBEBException {
		
		String uid = null;
		Element element = reader.readElement("mail_uid");
		// Type 7 is turned into decimal text, e.g. 42 becomes "42". Type 10 is taken as a string,
		// and any other type leaves uid null, which ends the list loop in readMailUids.
		if (element.isType(7)) {
			
			// the mail UID is numeric
			uid = Long.toString(element.getULongValue());
		} else if (element.isType(10)) {
			
			// the mail UID is a string
			uid = element.getStringValue();
		} 
		
		return uid;
	}
}
