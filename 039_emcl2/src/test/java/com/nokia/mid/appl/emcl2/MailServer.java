package com.nokia.mid.appl.emcl2;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * The local mail server (GreenMail: SMTP, POP3, IMAP on 127.0.0.1) with one account, and the
 * phone's e-mail settings (system properties in the "NAME=value;" form MailSettings reads) that
 * point at it. ./run starts main() with the ports 3025, 3110 and 3143; tests take free ports.
 */
public final class MailServer {

    public static final String USER = "user", PASSWORD = "secret", ADDRESS = "user@localhost";

    private MailServer() {
    }

    /** The server on free ports, for a test. */
    public static GreenMail start() throws java.io.IOException {
        return start(freePort(), freePort(), freePort());
    }

    private static int freePort() throws java.io.IOException {
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    public static GreenMail start(int smtp, int pop3, int imap) {
        ServerSetup[] setups = {
                new ServerSetup(smtp, "127.0.0.1", ServerSetup.PROTOCOL_SMTP),
                new ServerSetup(pop3, "127.0.0.1", ServerSetup.PROTOCOL_POP3),
                new ServerSetup(imap, "127.0.0.1", ServerSetup.PROTOCOL_IMAP) };
        for (ServerSetup setup : setups) {
            // A busy machine starts the servers slower than GreenMail's 2 s default.
            setup.setServerStartupTimeout(testkit.Phone.WAIT);
        }
        GreenMail mail = new GreenMail(setups);
        mail.start();
        mail.setUser(ADDRESS, USER, PASSWORD);
        return mail;
    }

    /** Points the phone's receive (POP3 or IMAP) and send (SMTP with AUTH) settings at the server. */
    public static void phone(GreenMail mail, boolean pop3, String password) {
        int port = pop3 ? mail.getPop3().getPort() : mail.getImap().getPort();
        System.setProperty("com.nokia.mid.settings.email-receive-protocol", "APPLICATION/APPID="
                + (pop3 ? "110" : "143") + ";APPADDR/ADDR=127.0.0.1;PORT/PORTNBR=" + port
                + ";APPAUTH/AAUTHNAME=" + USER + ";APPAUTH/AAUTHSECRET=" + password
                + ";APPLICATION/FROM=" + ADDRESS + ";APPLICATION/RM=ALL");
        System.setProperty("com.nokia.mid.settings.email-send-protocol", "APPADDR/ADDR=127.0.0.1;PORT/PORTNBR="
                + mail.getSmtp().getPort() + ";APPAUTH/AAUTHNAME=" + USER + ";APPAUTH/AAUTHSECRET="
                + password + ";APPAUTH/AAUTHTYPE=LOGIN;APPLICATION/FROM=" + ADDRESS);
    }

    public static void main(String[] args) throws InterruptedException {
        start(3025, 3110, 3143);
        System.out.println("GreenMail on 127.0.0.1: SMTP 3025, POP3 3110, IMAP 3143; account "
                + USER + "/" + PASSWORD + " <" + ADDRESS + ">");
        Thread.currentThread().join();
    }
}
