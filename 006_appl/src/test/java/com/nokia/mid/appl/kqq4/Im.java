package com.nokia.mid.appl.kqq4;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;

import com.nokia.mid.appl.kqq4.qq.ImServer;

import testkit.Phone;

/** The IM client on the phone (240x320) against a local ImServer with three numbers. */
class Im {
    final ImServer server;
    final Phone phone;

    Im(int port) throws Exception {
        // The previous test's server may still hold a port for a moment.
        ImServer im = null;
        for (long end = System.currentTimeMillis() + 30000; im == null;) {
            try {
                im = new ImServer(port, "10001:pass1:Alice:35:1:5", "10002:pass2:Bob:15:0:0", "10003:pass3:Carol:25:1:0");
            } catch (java.net.BindException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                Thread.sleep(200);
            }
        }
        server = im;
        server.start();
        Map<String, String> props = new HashMap<String, String>();
        props.put("Server-Url", "socket://127.0.0.1:" + port);
        props.put("Picture-Url", "http://127.0.0.1:" + (port + 1) + "/");
        phone = Phone.start(MainMIDlet.class.getName(), 240, 320, props);
    }

    void stop() throws Exception {
        server.server.close();
        server.join();
    }

    /** The view the application's canvas shows (a LoginForm, the ImTabBar of the lists, ...), or null. */
    Object view() {
        Displayable d = phone.current();
        if (d == null || !d.getClass().getSimpleName().equals("GameCanvas")) {
            return null;
        }
        return testkit.Reach.get(d, "current");
    }

    boolean shows(String viewClass) {
        Object v = view();
        return v != null && v.getClass().getSimpleName().equals(viewClass);
    }

    void waitView(String viewClass) {
        Phone.until("view " + viewClass, () -> shows(viewClass));
    }

    /** First start: the info form, Enter. */
    void enter() {
        phone.waitFor(d -> "KQQ".equals(d.getTitle()));
        phone.command("Enter");
        waitView("LoginForm");
    }

    /** Types number and password into the login form's fields and logs in (right soft key). */
    void login(String number, String password) {
        login(number, password, false);
    }

    /** The same, with the option Away checked or not. */
    void login(String number, String password, boolean away) {
        waitView("LoginForm");
        phone.press('0');
        type(number);
        phone.press(Phone.DOWN);
        type(password);
        if (away) {
            phone.press(Phone.DOWN);
            phone.press(Phone.DOWN);
            phone.press(Phone.FIRE);
        }
        phone.press(Phone.SOFT2);
    }

    private void type(String text) {
        phone.press(Phone.FIRE);
        phone.waitFor(d -> d instanceof javax.microedition.lcdui.TextBox);
        phone.enter("", text);
        phone.command("OK");
        waitView("LoginForm");
    }

    Class<?> core() {
        try {
            return phone.current().getClass().getClassLoader()
                    .loadClass("com.nokia.mid.appl.messenger.qq.im.AppCore");
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The texts of a contact's conversation on the phone. */
    List<String> conversation(long number) {
        Object account = testkit.Reach.get(core(), "account");
        Vector items = (Vector) testkit.Reach.call(account, "getItems");
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < items.size(); i++) {
            Object c = items.elementAt(i);
            if (((Long) testkit.Reach.call(c, "getTimestamp")).longValue() == number) {
                Vector history = (Vector) testkit.Reach.call(c, "getHistory");
                for (int j = 0; j < history.size(); j++) {
                    texts.add((String) testkit.Reach.call(history.elementAt(j), "getContent"));
                }
            }
        }
        return texts;
    }

    /** The group chats the account holds: "number text" (the text the group list shows). */
    List<String> groups() {
        Vector sessions = (Vector) testkit.Reach.call(testkit.Reach.get(core(), "account"), "getSessions");
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < sessions.size(); i++) {
            Object g = sessions.elementAt(i);
            rows.add(testkit.Reach.call(g, "getTimestamp") + " " + testkit.Reach.call(g, "describe"));
        }
        return rows;
    }

    /** The texts of the first group chat, newest first. */
    List<String> groupConversation() {
        Vector sessions = (Vector) testkit.Reach.call(testkit.Reach.get(core(), "account"), "getSessions");
        Vector history = (Vector) testkit.Reach.call(sessions.elementAt(0), "snapshotMessages");
        List<String> texts = new ArrayList<String>();
        for (int j = 0; j < history.size(); j++) {
            texts.add((String) testkit.Reach.call(history.elementAt(j), "getContent"));
        }
        return texts;
    }

    /** The contacts the account holds: "number nickname state". */
    List<String> contacts() {
        Object account = testkit.Reach.get(core(), "account");
        Vector items = (Vector) testkit.Reach.call(account, "getItems");
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < items.size(); i++) {
            Object c = items.elementAt(i);
            rows.add(testkit.Reach.call(c, "getTimestamp") + " " + testkit.Reach.call(c, "getNickname") + " "
                    + testkit.Reach.call(c, "getLevel2"));
        }
        return rows;
    }
}
