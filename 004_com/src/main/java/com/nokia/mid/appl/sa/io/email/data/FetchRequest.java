package com.nokia.mid.appl.sa.io.email.data;

import com.nokia.mid.appl.sa.io.convbeb.ConvBEBException;
import com.nokia.mid.appl.sa.io.convbeb.ConvBEBReader;

import java.io.IOException;

/**
 *	FetchRequest contains information about an requested message body or 
 *	other body related view.
 */
public class FetchRequest {
	
	/** 
	 *	Mode value for the FetchMessage message that indicates the fetch mode.
	 */
	public static final int HEADER = 1;
	
	/** 
	 *	Mode value for the FetchMessage message that indicates the fetch mode.
	 */
	public static final int BODY_STRUCTURE = 2;
	
	/** 
	 *	Mode value for the FetchMessage message that indicates the fetch mode.
	 */
	public static final int BODY_ONLY = 3;
	
	/**
	 *	Mode value for the FetchMessage message that indicates the fetch mode.
	 */
	public static final int WHOLE_MESSAGE = 4;
	
	/**
	 *	Mode type of message to be fetched.
	 */
	private int fetchMode;
	
	/**
	 *	UID of the mail to be fetched.
	 */
	private String mailUid;
	
	/**
	 *	Body ID.
	 */
	private String bodyId;
	
	/**
	 *	Create a new FetchRequest according to given parameters.
	 *	@param aFetchMode Mode type of message to be fetched.
	 *	@param aMailUid UID of the mail to be fetched.
	 */
	public FetchRequest(int aFetchMode, String aMailUid) {
		// Requests built with this constructor never set bodyId, so getBodyId returns null for
		// them.
		this.fetchMode = aFetchMode;
		this.mailUid = aMailUid;
	}
	
	/** 
	 *	Reads the FetchMessage message contents from the given stream. 
	 *	@param reader ConvBEBReader in the position right before the 
	 *         "mode" element of the message.
	 */
	FetchRequest(ConvBEBReader reader) throws IOException, ConvBEBException {
		
		// Read mode
		fetchMode = reader.readElement("mode").getByteValue();
		
		// Read message's mail UID (list open 15, list close -2)
		reader.readElement("mail_uid", 15);
		// The single UID sits inside its own mail_uid list, so the list open (15) has to be
		// consumed first and the close (-2) right after. readMailUid yields null if the element is
		// neither a ULong nor a string.
		mailUid = UpdateRequest.readMailUid(reader);
		// The stream order is mode, the mail_uid list, then body_id. Reading in any other order
		// misaligns the reader.
		reader.readElement("mail_uid", -2);
		
		// Read body ID
		bodyId = reader.readElement("body_id").getStringValue();
	}
	
	/** 
	 *	Gets the mode of the fetch operation. 
	 *	@return The mode of the fetch operation, one of HEADER, BODY_STRUCTURE,
	 *          BODY_ONLY or WHOLE_MESSAGE values defined in this class.
	 */
	public int getFetchMode() {
		
		// The mode comes from getByteValue and is not checked against the four mode constants.
		return fetchMode;
	}
	
	/**
	 *	Gets mail UID of the mail to be fetched.
	 *	@return The mail UID of the mail to be fetched.
	 */
	public String getMailUid() {
		
		return mailUid;
	}
	
	/** 
	 *	Gets the body ID of the message to be fetched. The returned body ID has
	 *	meaning only in the BODY_ONLY mode.
	 *	@return The body ID, or null if not available.
	 */
	public String getBodyId() {
		
		return bodyId;
	}
}
