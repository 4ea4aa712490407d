/*
 * Mutable holder for IMAP and SMTP host names and ports. The no-argument constructor keeps the
 * default ports, and the class also carries string constants for IMAP message flags.
 */
package com.nokia.mid.appl.sa.io.email;

/**
 * IMAP and SMTP server information.
 */
public class ServerInfo {
    
    /** IMAP server name. */
    private String imapServer;
    /** SMTP server name. */
    private String smtpServer;
    /**
     * 993 and 465 are the standard ports for IMAP and SMTP over implicit TLS.
     */
    private int imapPort = 993;
    private int smtpPort = 465;
    
    
    // message flags
    public static final String ANSWERED = "\\Answered";
    public static final String FLAGGED = "\\Flagged";
    public static final String DRAFT = "\\Draft";
    public static final String DELETED = "\\Deleted";
    public static final String SEEN = "\\SEEN";
    public static final String UNSEEN = "";


    /**
     * Leaves both host names null and keeps the default ports.
     */
    public ServerInfo() {};

    /**
     * Sets all four values, overriding the default ports.
     */
    public ServerInfo(String imapServer, int imapPort, String smtpServer, int smtpPort) {
        this.imapServer = imapServer;
        this.imapPort = imapPort;
        this.smtpServer = smtpServer;
        this.smtpPort = smtpPort;
    }

    public void setImapServer(String server) {
        imapServer = server;
    }

    public String getImapServer() {
        return imapServer;
    }

    public void setSmtpServer(String server) {
        smtpServer = server;
    }

    public String getSmtpServer() {
        return smtpServer;
    }

    public void setImapPort(int port) {
        imapPort = port;
    }

    public int getImapPort() {
        return imapPort;
    }

    public void setSmtpPort(int port) {
        smtpPort = port;
    }
    
    public int getSmtpPort() {
        return smtpPort;
    }
}
