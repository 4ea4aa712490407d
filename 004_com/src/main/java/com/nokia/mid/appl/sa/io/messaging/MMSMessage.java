/*
 * Holds an outgoing multimedia message's type, subject, body texts, recipients, attachments and a
 * save flag, and serialises them into a DataEncoder. Callers fill the fields through the setters
 * and then call write. write emits the message type, then a message_data group holding attachment
 * entries, recipient entries, subject and body texts in that order, and finally the save flag.
 * Each attachment and recipient writes its own fields into the group that is open at that moment.
 */
package com.nokia.mid.appl.sa.io.messaging;

import com.nokia.mid.appl.sa.tool.Log;
import com.nokia.mid.s40.codec.DataEncoder;

import java.io.IOException;

public class MMSMessage {

	public final static String MESSAGE_TYPE_MMS = "MMS";
	public final static String MESSAGE_TYPE_MMS_SMIL = "MMS_SMIL";

	/**
	 * Starts as MESSAGE_TYPE_MMS; setMessageType accepts any string and does not limit it to the
	 * two constants.
	 */
	private String messageType = MESSAGE_TYPE_MMS;
	private AttachmentData[] attachmentEntries;
	private RecipientData[] recipientEntries;
	private String subject = "";
	/**
	 * The three arrays start as null and write reads their length, so each must be set, even to an
	 * empty array, before write is called.
	 */
	private String[] bodyTextEntries;
	private boolean saveToSentItems;

	public MMSMessage() {

	}

	public String getMessageType() {
		return messageType;
	}

	public void setMessageType(String messageType) {
		this.messageType = messageType;
	}

	public AttachmentData[] getAttachmentEntries() {
		return attachmentEntries;
	}

	public void setAttachmentEntries(AttachmentData[] attachmentEntries) {
		this.attachmentEntries = attachmentEntries;
	}

	public RecipientData[] getRecipientEntries() {
		return recipientEntries;
	}

	public void setRecipientEntries(RecipientData[] recipientEntries) {
		this.recipientEntries = recipientEntries;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String[] getBodyTextEntries() {
		return bodyTextEntries;
	}

	public void setBodyTextEntries(String[] bodyTextEntries) {
		this.bodyTextEntries = bodyTextEntries;
	}

	public boolean getSaveToSentItems() {
		return saveToSentItems;
	}

	public void setSaveToSentItems(boolean saveToSentItems) {
		this.saveToSentItems = saveToSentItems;
	}

	public void write(DataEncoder encoder) throws IOException {
		Log.note("[MMSMessage.write]-->");
		// encode MMS message structure to DataEncoder
		encoder.put(10, "message_type", messageType); //$NON-NLS-1$
		// Each putStart below is closed by a putEnd with the same number and name, innermost
		// first, so the subject and all three lists end up inside message_data.
		encoder.putStart(15, "message_data"); //$NON-NLS-1$

		// attachment entries
		encoder.putStart(16, "attachment_entries"); //$NON-NLS-1$
		Log.note("[MMSMessage.write] writing attachment entries");
		for (int i = 0; i < attachmentEntries.length; i++) {
			attachmentEntries[i].write(encoder);
		}
		encoder.putEnd(16, "attachment_entries"); //$NON-NLS-1$

		// recipient entries
		encoder.putStart(16, "recipient_entries"); //$NON-NLS-1$
		Log.note("[MMSMessage.write] writing recipient entries");
		for (int i = 0; i < recipientEntries.length; i++) {
			recipientEntries[i].write(encoder);
		}
		encoder.putEnd(16, "recipient_entries"); //$NON-NLS-1$

		encoder.put(11, "subject", subject); //$NON-NLS-1$

		// body text entries
		encoder.putStart(16, "bodytext_entries"); //$NON-NLS-1$
		Log.note("[MMSMessage.write] writing bodytext entries");
		for (int i = 0; i < bodyTextEntries.length; i++) {
			encoder.put(11, "body_text", bodyTextEntries[i]); //$NON-NLS-1$
		}
		encoder.putEnd(16, "bodytext_entries"); //$NON-NLS-1$

		encoder.putEnd(15, "message_data"); //$NON-NLS-1$
		// Written after message_data is closed, so the flag sits beside message_type rather than
		// inside the data group.
		encoder.put(0, "save_to_sent_items", //$NON-NLS-1$
				saveToSentItems);
	}

}
