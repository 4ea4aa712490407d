package com.nokia.mid.appl.emcl3;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * The local mail server (GreenMail: SMTP, POP3, IMAP on 127.0.0.1) with one account, and the
 * phone's e-mail settings (system properties in the "NAME=value;" form AccountSettings reads) that
 * point at it. ./run starts main() with the ports 4025, 4110 and 4143; tests take free ports.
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

    /**
     * The phone's memory: a fresh home whose JSR-75 root "root1" (all fileconn.dir.* folders) holds
     * the files of the part's phone/root1 folder; the file browser lists it as "Memory".
     */
    public static java.nio.file.Path memory() throws java.io.IOException {
        java.nio.file.Path home = java.nio.file.Files.createTempDirectory("emcl3");
        java.nio.file.Path root = home.resolve(".microemulator/filesystem/root1");
        java.nio.file.Files.createDirectories(root);
        java.nio.file.Files.copy(java.nio.file.Paths.get("phone/root1/note.txt"), root.resolve("note.txt"));
        System.setProperty("user.home", home.toString());
        for (String dir : new String[] {"memorycard", "photos", "videos", "music", "recordings"}) {
            System.setProperty("fileconn.dir." + dir, "file:///root1/");
        }
        System.setProperty("fileconn.dir.memorycard.name", "Memory");
        return root;
    }

    public static void main(String[] args) throws InterruptedException {
        start(4025, 4110, 4143);
        System.out.println("GreenMail on 127.0.0.1: SMTP 4025, POP3 4110, IMAP 4143; account "
                + USER + "/" + PASSWORD + " <" + ADDRESS + ">");
        Thread.currentThread().join();
    }
}
