package com.nokia.mid.appl.adreply;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import testkit.Phone;
import testkit.Reach;

/** The IM client on the phone against a local ImServer, and a second account on a plain socket. */
class Im {
    final ImServer server;
    final Phone phone;

    Im(int port) throws Exception {
        server = new ImServer(port, "10001:pass1:Alice", "10002:pass2:Bob", "10003:pass3:Carol");
        server.start();
        phone = Phone.start(KQQMIDlet.class.getName(), 176, 208,
                Collections.singletonMap("Server-Url", "socket://127.0.0.1:" + port));
    }

    void stop() throws Exception {
        server.server.close();
        server.join();
    }

    /** Fills the login form and logs in. */
    void login(String account, String password) {
        phone.waitFor(d -> "Login".equals(d.getTitle()));
        phone.enter("Account", account);
        phone.enter("Password", password);
        phone.command("Login");
    }

    /** Waits for the main list (the welcome box closed by a key) with this row ("name status"). */
    void listShows(String row) {
        phone.waitFor(d -> isList(d));
        if (phone.drawnTexts(176, 208).isEmpty() && (Integer) Reach.get(phone.current(), "popupState") == 1) {
            phone.press('1');
        }
        Phone.until("main list shows " + row, () -> isList(phone.current()) && rows().contains(row));
    }

    /** The rows of the main list's tab: each contact's name and status (10 online, 20 offline). */
    java.util.List<String> rows() {
        Object list = phone.current();
        Object store = Reach.get(midlet(), "dataStore");
        int[] ids = (int[]) Reach.get(list, "itemIds");
        int tab = (Integer) Reach.get(list, "currentTab");
        java.util.List<String> rows = new java.util.ArrayList<String>();
        for (int i = 0; i < (Integer) Reach.get(list, "itemCount"); i++) {
            rows.add(Reach.call(store, "getName", tab, ids[i]) + " " + Reach.call(store, "getStatus", tab, ids[i]));
        }
        return rows;
    }

    /** The running MIDlet's class (its own class loader's). */
    Class<?> midlet() {
        try {
            return phone.current().getClass().getClassLoader().loadClass(KQQMIDlet.class.getName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    static boolean isList(Object d) {
        return d != null && d.getClass().getSimpleName().equals("ListCanvas");
    }

    /** An account logged in on a plain socket; its lines in order. */
    static class Buddy {
        final Socket socket;
        final OutputStream out;
        final BlockingQueue<String> lines = new LinkedBlockingQueue<String>();

        Buddy(int port, String account, String password) throws Exception {
            socket = new Socket("127.0.0.1", port);
            out = socket.getOutputStream();
            final BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
            new Thread(() -> {
                try {
                    for (String line; (line = in.readLine()) != null;) {
                        lines.add(line);
                    }
                } catch (Exception e) {
                }
            }).start();
            send("CMD=LOGIN&UN=" + account + "&PW=" + ImServer.md5(password));
            expect("CMD=LOGIN");
        }

        void send(String line) throws Exception {
            out.write((line + "\r\n").getBytes("UTF-8"));
            out.flush();
        }

        /** The next line starting with start (others skipped). */
        String expect(String start) throws Exception {
            while (true) {
                String line = lines.poll(Phone.WAIT, TimeUnit.MILLISECONDS);
                if (line == null) {
                    throw new AssertionError("no " + start);
                }
                if (line.startsWith(start)) {
                    return line;
                }
            }
        }
    }
}
