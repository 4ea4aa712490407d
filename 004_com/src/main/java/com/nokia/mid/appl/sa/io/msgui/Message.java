/*
 * Describes a message for the messaging UI: a type string plus an optional sender account,
 * recipient, text and attachment. The constructor is private, so instances come only from the
 * static factories. MessagingUIConnection writes the type itself and then calls writeObjectsList
 * to add the rest to the request.
 */
package com.nokia.mid.appl.sa.io.msgui;

import com.nokia.mid.appl.sa.io.convbeb.ConvBEBWriter;

import java.io.IOException;

public class Message {

    public static final String TYPE_NONE = "None";
    public static final String TYPE_SMS = "SMS";
    public static final String TYPE_MMS = "MMS";
    public static final String TYPE_EMAIL = "Email";
    public static final String TYPE_AUDIO = "Audio";
    public static final String TYPE_POSTCARD = "Postcard";
    public static final String TYPE_BLOG = "Blog";

    /**
     * One of the TYPE_ constants, fixed by the factory used, and sent as the "type" field of the
     * request.
     */
    private final String type;

    private final String fromEmailAccount;
    private final String recipient;
    private final String messageText;
    private final Attachment attachment;

    private Message(String type, String fromEmailAccount, String recipient, String messageText, Attachment attachment) {
        this.type = type;

        //Objects list
        this.fromEmailAccount = fromEmailAccount;
        this.recipient = recipient;
        this.messageText = messageText;
        this.attachment = attachment;
    }

    public String getType() {
        return type;
    }

    /**
     * Writes an "objects" list with one entry for each field that is not null, in a fixed order,
     * so a message from getNone yields a list holding at most the text. The text goes out as a
     * wide string and the other strings as plain ones.
     */
    void writeObjectsList(ConvBEBWriter writer) throws IOException {
        writer.startList("objects");
        if (fromEmailAccount != null) {
            writer.writeString("from_email_account", fromEmailAccount);
        }
        if (recipient != null) {
            writer.writeString("recipient", recipient);
        }
        if (messageText != null) {
            writer.writeWString("message_text", messageText);
        }
        if (attachment != null) {
            attachment.writeFileStruct(writer);
        }
        writer.endList();
    }

    /**
     * A null recipient skips the check and is kept, and writeObjectsList then leaves it out.
     */
    public static final Message getSMS(String recipient, String messageText) {
        if (recipient != null && !isValidPhoneNumber(recipient)) {
            throw new IllegalArgumentException("Invalid phonenumber");
        }
        return new Message(TYPE_SMS, null, recipient, messageText, null);
    }

    public static final Message getMMS(String recipient, String messageText, Attachment attachment) {
        // A non-null recipient is rejected only if it passes neither the phone-number check nor
        // the e-mail check.
        if (recipient != null && !isValidPhoneNumber(recipient) && !isValidEmailAddress(recipient)) {
            throw new IllegalArgumentException("Invalid phone number");
        }
        return new Message(TYPE_MMS, null, recipient, messageText, attachment);
    }

    public static Message getEmail(String fromEmailAccount, String recipient, String messageText, Attachment attachment) {
        if (recipient != null && !isValidEmailAddress(recipient)) {
            throw new IllegalArgumentException("Invalid e-mail address");
        }
        return new Message(TYPE_EMAIL, fromEmailAccount, recipient, messageText, attachment);
    }

    /**
     * Builds a message with no sender, recipient or attachment, carrying only the text.
     */
    public static Message getNone(String messageText) {
        return new Message(TYPE_NONE, null, null, messageText, null);
    }

    /**
     * Verifies if an e-mail address is valid.
     */
    private static final boolean isValidEmailAddress(String address) {
        return true; //TODO: implement
    }

    /**
     * Verifies if a phone number (for a mobile) is valid.
     */
    private static final boolean isValidPhoneNumber(String phoneNumber) {
        return true; //TODO: implement
    }
}
