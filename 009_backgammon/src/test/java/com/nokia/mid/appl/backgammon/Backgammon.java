package com.nokia.mid.appl.backgammon;

import static testkit.Phone.until;
import static testkit.Reach.*;

import java.io.File;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.MIDletBridge;

import testkit.Phone;

/** The backgammon phone of a test: its start, its main menu and what its board holds. */
class Backgammon {

    static final String START = "com.nokia.mid.appl.backgammon.Nokia_isa_82_118_120_135_139_18c_128x160_3sk_nokiaui";

    /** Board slots: 24 is white's bar (25 black's), 26 and 27 the checkers white and black bore off. */
    static final int WHITE_BAR = 24, BLACK_BAR = 25, WHITE_OFF = 26, BLACK_OFF = 27;

    /** The phone numbers of the application and of the other phones a test plays (one a test). */
    static final String NUMBER = "5550242", OTHER = "5550243", THIRD = "5550244";

    final Phone phone;

    /** The key that picks up and drops a checker: select, or 5 in SMS games (select opens the chat). */
    int pick = Phone.FIRE;

    Backgammon() throws Exception {
        for (String n : new String[] { NUMBER, OTHER, THIRD }) {
            File[] old = new File(System.getProperty("java.io.tmpdir"), "sms/" + n + "/56300").listFiles();
            for (int i = 0; old != null && i < old.length; i++) {
                old[i].delete();
            }
        }
        System.setProperty("sms.number", NUMBER);
        phone = Phone.start(START, 128, 160);
    }

    /** The main menu; a key cuts the splash short. */
    List mainMenu() {
        if (phone.current() instanceof Canvas && "Splash screen".equals(screen())) {
            phone.press('1');
        }
        return (List) phone.waitFor(d -> d instanceof List && "Backgammon".equals(phone.title()));
    }

    /** The name of the application's top screen. */
    String screen() {
        return (String) call(get(midlet(), "screens"), "getCurrentTitle");
    }

    static Object midlet() {
        return MIDletBridge.getCurrentMIDlet();
    }

    Object model() {
        return get(midlet(), "engine");
    }

    int state() {
        return (Integer) call(model(), "getProgress");
    }

    /** The type of the player whose turn it is: 1 remote, 2 human on this phone, 3 computer. */
    int playerType() {
        return (Byte) call(model(), "getLeaderScore");
    }

    /** Checkers on a slot, and their owner (1 black, 2 white). */
    int count(int slot) {
        return ((byte[][]) get(model(), "points"))[slot][0];
    }

    int owner(int slot) {
        return ((byte[][]) get(model(), "points"))[slot][1];
    }

    /** The board's popup: 1 colours, 2 who starts, 3 cannot move, 4 move received, 5 none, 6 winner. */
    int popup() {
        return (Integer) get(get(midlet(), "canvas"), "state");
    }

    /** Sets the board (if given) and the coming dice before a game (the first pair: who starts). */
    void arrange(int[][] slots, int... dice) {
        Object model = model();
        if (slots != null) {
            byte[][] position = new byte[28][2];
            for (int[] s : slots) {
                position[s[0]] = new byte[] { (byte) s[1], (byte) s[2] };
            }
            set(model, "points", position);
        }
        Vector predictions = (Vector) get(model, "dicePairs");
        for (int i = 0; i < dice.length; i += 2) {
            predictions.addElement(new byte[] { (byte) dice[i], (byte) dice[i + 1] });
        }
    }

    /** Moves a checker of the player on turn with the keys: RIGHT steps the cursor, pick lifts and drops. */
    void move(int from, int to) {
        until("turn of a human", () -> state() == 5 && popup() == 5);
        for (int i = 0; i < 30 && cursor("getSelectedPoint") != from; i++) {
            phone.press(Phone.RIGHT);
        }
        if (cursor("getSelectedPoint") != from) {
            throw new AssertionError("no movable checker on " + from);
        }
        phone.press(pick);
        until("picked up", () -> state() == 6);
        for (int i = 0; i < 30 && cursor("getPendingPoint") != to; i++) {
            phone.press(Phone.RIGHT);
        }
        if (cursor("getPendingPoint") != to) {
            throw new AssertionError("no move from " + from + " to " + to);
        }
        phone.press(pick);
        until("dropped", () -> state() != 6);
    }

    int cursor(String getter) {
        return (Byte) call(model(), getter);
    }

    /** Any key on a board popup (who has which colour, who starts, cannot move, move received). */
    void dismiss(int popup) {
        until("popup " + popup, () -> popup() == popup);
        phone.press('1');
    }

    /** The other phone, played at the SMS level: its messages' fields, split at the unescaped ':'. */
    static class OtherPhone {

        final MessageConnection connection;

        final BlockingQueue<String[]> inbox = new LinkedBlockingQueue<>();

        OtherPhone() throws Exception {
            this(OTHER);
        }

        OtherPhone(String number) throws Exception {
            System.setProperty("sms.number", number);
            connection = (MessageConnection) Connector.open("sms://:56300");
            System.setProperty("sms.number", NUMBER);
            connection.setMessageListener(c -> {
                try {
                    TextMessage m = (TextMessage) c.receive();
                    String[] fields = m.getPayloadText().split("(?<!/):", -1);
                    fields[fields.length - 1] = m.getAddress();
                    inbox.add(fields);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
        }

        /** The next message from the application: 13 fields, then the sender's address. */
        String[] next() throws InterruptedException {
            String[] m = inbox.poll(Phone.WAIT, TimeUnit.MILLISECONDS);
            if (m == null) {
                throw new AssertionError("no SMS from the application");
            }
            return m;
        }

        void send(String text) throws Exception {
            TextMessage m = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
            m.setAddress("sms://" + NUMBER + ":56300");
            m.setPayloadText(text);
            connection.send(m);
        }
    }
}
