/*
 * Holds one message's fields, filled one setter at a time. There are no getters, so the content
 * leaves only through toString, which joins every field with single spaces.
 */
package com.nokia.mid.appl.sa.io.messaging;

/**
 * A message of the messaging service, as its message list and message entity replies give it.
 */
public class Message {

    private long id;
    private String type;
    private String status;
    private String address;
    private String bodyText;
    private String subject;
    private String displayName;
    private String mailboxName;
    private String location;
    private long date;
    private int attachmentType;

    public void setId(long id) {
        this.id = id;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setBodyText(String bodyText) {
        this.bodyText = bodyText;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setMailboxName(String mailboxName) {
        this.mailboxName = mailboxName;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public void setAttachmentType(int attachmentType) {
        this.attachmentType = attachmentType;
    }

    /**
     * The output order differs from the field order: date comes before subject and bodyText, and
     * attachmentType is last. Unset strings print as null and unset numbers as 0, so a message
     * with only id 5 set starts "5 null null" and ends "0 null null 0".
     */
    public String toString() {
        return id + " " + type + " " + status + " " + address + " " + displayName + " " + mailboxName + " "
                + location + " " + date + " " + subject + " " + bodyText + " " + attachmentType;
    }
}
