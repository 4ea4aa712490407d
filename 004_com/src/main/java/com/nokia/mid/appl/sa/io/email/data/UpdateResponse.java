package com.nokia.mid.appl.sa.io.email.data;

import com.nokia.mid.appl.sa.io.convbeb.ConvBEBWriter;

import java.io.IOException;
import java.util.Vector;

/**
 *	UpdateResponse contains the response information of a message UpdateMessage
 *	request using the already created response types.
 */
public class UpdateResponse extends Response {
	
	/**
	 *	Vector of the resetted mail UIDs represented as Strings.
	 */
	private Vector mailUidStrings;
	
	/**
	 *	Vector of the resetted mail UIDs represented as Integers.
	 */
	private Vector mailUidInts;
	
	/**
	 *	Creates a new UpdateResponse.
	 *	@param checkAmount Used check amount for response status checking.
	 */
	public UpdateResponse(int checkAmount) {
		
		super(checkAmount);
		mailUidStrings = new Vector();
		mailUidInts = new Vector();
	}
	
	/** 
	 *	Adds uid of the mail that is affected this operation. 
	 */
	public void addMailUid(String uid) {
		
		mailUidStrings.addElement(uid);
	}
	
	/** 
	 *	Adds uid of the mail that is affected this operation. 
	 */
	public void addMailUid(int uid) {
		
		// Numeric UIDs are kept in a separate vector, wrapped as Integer because Vector holds only
		// objects.
		mailUidInts.addElement(new Integer(uid));
	}
	
	/**
	 *	Creates a response according to the contained data and transaction ID.
	 *	@param aTransId Transaction ID value.
	 *	@return A formatted byte array.
	 */
	public byte[] createMessage(int aTransId) {
		
		ConvBEBWriter writer = new ConvBEBWriter();
		try {
			writer.startStruct("event");
			writer.writeMethod("name", "UpdateMessage");
			writer.writeUShort("trans_id", aTransId);
			
			// Append response status (check amount)
			super.appendStatus(writer);
			
			// Append UIDs of the mails that this message affects
			writer.startList("mail_uids");
			// All string UIDs are written before all numeric ones, whatever order addMailUid was
			// called in. Adding 5 and then "a" writes "a" first, then 5.
			for (int i = 0; i < mailUidStrings.size(); i++) {
				writer.writeString("mail_uid",
					(String)mailUidStrings.elementAt(i));
			}
			for (int i = 0; i < mailUidInts.size(); i++) {
				// The int UID is widened to long for writeULong, so a negative int stays negative.
				writer.writeULong("mail_uid",
					((Integer)mailUidInts.elementAt(i)).intValue());
			}
			// With no UIDs added, an empty mail_uids list is still opened and closed.
			writer.endList();
			
			writer.endStruct();
		} catch (IOException e) {}
		
		return writer.getData();
	}
}
