package com.nokia.mid.appl.kqq4.qq;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the IM service of the kqq4 client (006_appl): a small local server on 127.0.0.1
 * written from the client's frames. Frame: marker, u2 length, u2 version, u2 command, u2 sequence,
 * u4 number, u1 reply code, body, end marker; bodies after the hello are ciphered with the
 * session key as the client's Codec does (XOR with the key and the position). It answers the
 * hello (73) with a fresh key, checks number and password (80: error text on a wrong one), gives
 * the contact list (84, 113 with states, 105 with names), the own state (87: 10 online, 40 away), a contact search (91: the other numbers whose profile has the asked age range, gender and category), a number's profile (90, kinds 1 to 3, with the remark the asking number gave it by 107), delivers a message (85: u4 receiver,
 * u2 length, UTF-16 text and a 16-byte trailer; or 101 as the client builds it) to the receiver
 * (pushed as 101 with reply code 2, the 46-byte header naming the sender; kept for a number not
 * logged in), and answers the rest with an empty OK. Every number is a member of one group
 * (number 20001, "Friends"; its messages name it 30001): listed in 84 as a type-4 entry, described
 * by 109's sub-commands (4 the group, 11 the members online, 12 the members' names), and a group
 * message (109 sub-command 26) is pushed to the other members online (86, type 43) and kept
 * ("20001/sender: text"). The port after the IM port serves
 * each number's contact picture over HTTP (a PNG).
 * Usage: ImServer port number:password:name[:age:gender:category] ... (a profile, by the search
 * form's entries: age in years, gender and category as their list positions)
 */
public class ImServer extends Thread {
    public final ServerSocket server;
    private final HttpServer pictures;
    private final Map<Long, String[]> accounts = new LinkedHashMap<Long, String[]>();
    private final Map<Long, Session> online = new LinkedHashMap<Long, Session>();
    private final Map<Long, java.util.List<String>> delivered = new LinkedHashMap<Long, java.util.List<String>>();
    /** Each number's remarks on its contacts (107), by the contact's number. */
    private final Map<Long, Map<Long, String>> remarks = new LinkedHashMap<Long, Map<Long, String>>();
    private final SecureRandom random = new SecureRandom();
    /** The one group: its number and the id its messages carry. */
    static final long GROUP = 20001, GROUP_ID = 30001;

    public ImServer(int port, String... accountSpecs) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        try {
            pictures = new HttpServer(port + 1);
        } catch (IOException e) {
            server.close();
            throw e;
        }
        for (String spec : accountSpecs) {
            String[] parts = spec.split(":");
            accounts.put(Long.valueOf(parts[0]), java.util.Arrays.copyOfRange(parts, 1, parts.length));
        }
        setDaemon(true);
    }

    public static void main(String[] args) throws Exception {
        String[] specs = new String[args.length - 1];
        System.arraycopy(args, 1, specs, 0, specs.length);
        ImServer im = new ImServer(Integer.parseInt(args[0]), specs);
        im.start();
        im.join();
    }

    public void run() {
        pictures.start();
        try {
            while (true) {
                new Session(server.accept()).start();
            }
        } catch (IOException e) {
            pictures.close();
        }
    }

    /** The numbers logged in now. */
    public synchronized boolean isOnline(long number) {
        return online.containsKey(number);
    }

    /** A number's state: 10 online, 40 away (as its client set it), 20 not logged in. */
    public synchronized int stateOf(long number) {
        Session s = online.get(number);
        return s == null ? 20 : s.status;
    }

    /** The texts delivered to a number so far ("sender: text"). */
    public synchronized java.util.List<String> messagesTo(long number) {
        java.util.List<String> list = delivered.get(number);
        return list == null ? new java.util.ArrayList<String>() : new java.util.ArrayList<String>(list);
    }

    /** A message from one number to another, as that number's client sends it. */
    public void send(long from, long to, String text) throws IOException {
        deliver(from, to, utf16(text));
    }

    private void deliver(long from, long to, byte[] text) throws IOException {
        Session target;
        synchronized (this) {
            delivered.computeIfAbsent(to, k -> new java.util.ArrayList<String>()).add(from + ": " + new String(text, StandardCharsets.UTF_16BE));
            target = online.get(to);
        }
        if (target != null) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            put4(b, from);
            put2(b, 0x603);
            put2(b, 0);
            put4(b, to);
            put4(b, to);
            b.write(new byte[16], 0, 16);
            put2(b, 11);
            put2(b, 0);
            put4(b, System.currentTimeMillis() / 1000L);
            put2(b, 0);
            put4(b, 0);
            put4(b, 0);
            b.write(1);
            b.write(text, 0, text.length);
            target.push(101, to, b.toByteArray());
        }
    }

    /** A group message from a member, as that member's client sends it. */
    public void sendToGroup(long from, String text) throws IOException {
        toGroup(from, utf16(text));
    }

    private void toGroup(long from, byte[] text) throws IOException {
        for (long member : accounts.keySet()) {
            if (member != from) {
                groupMessage(from, member, text);
            }
        }
    }

    /** A group message to one member: kept, and pushed as 86 type 43 when the member is online. */
    private void groupMessage(long from, long to, byte[] text) throws IOException {
        Session target;
        synchronized (this) {
            delivered.computeIfAbsent(to, k -> new java.util.ArrayList<String>()).add(GROUP + "/" + from + ": " + new String(text, StandardCharsets.UTF_16BE));
            target = online.get(to);
        }
        if (target != null) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            put2(b, 43);
            put4(b, from);
            put2(b, 33 + text.length);
            put4(b, GROUP_ID);
            b.write(0);
            put4(b, from);
            put4(b, 0);
            put4(b, System.currentTimeMillis() / 1000L);
            put4(b, 0);
            put2(b, 10 + text.length);
            b.write(new byte[10], 0, 10);
            b.write(text, 0, text.length);
            target.send(86, target.pushSequence++, to, 0, b.toByteArray(), true);
        }
    }

    private static void text(ByteArrayOutputStream out, String text) {
        byte[] t = utf16(text);
        put2(out, t.length);
        out.write(t, 0, t.length);
    }

    private static int u2(byte[] b, int at) {
        return ((b[at] & 0xff) << 8) | (b[at + 1] & 0xff);
    }

    private static long u4(byte[] b, int at) {
        return ((long) (b[at] & 0xff) << 24) | ((b[at + 1] & 0xff) << 16) | ((b[at + 2] & 0xff) << 8) | (b[at + 3] & 0xff);
    }

    private static void put2(ByteArrayOutputStream out, int v) {
        out.write(v >> 8);
        out.write(v);
    }

    private static void put4(ByteArrayOutputStream out, long v) {
        out.write((int) (v >> 24));
        out.write((int) (v >> 16));
        out.write((int) (v >> 8));
        out.write((int) v);
    }

    private static byte[] utf16(String text) {
        return text.getBytes(StandardCharsets.UTF_16BE);
    }

    /** The client's session cipher (Codec): XOR with the key, cycled, and the byte position. */
    static byte[] cipher(byte[] data, int offset, int length, byte[] key) {
        byte[] out = new byte[length];
        for (int i = 0; i < length; i++) {
            byte k = key == null ? 0 : key[i % key.length];
            out[i] = (byte) (data[offset + i] ^ k ^ i);
        }
        return out;
    }

    private final class Session extends Thread {
        private final Socket socket;
        private final OutputStream out;
        private byte[] key;
        private long number;
        private int status;
        private int pushSequence = 1;

        Session(Socket socket) throws IOException {
            this.socket = socket;
            this.out = socket.getOutputStream();
            setDaemon(true);
        }

        public void run() {
            try {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                while (true) {
                    byte[] head = new byte[3];
                    in.readFully(head);
                    int length = u2(head, 1);
                    byte[] frame = new byte[length];
                    System.arraycopy(head, 0, frame, 0, 3);
                    in.readFully(frame, 3, length - 3);
                    handle(frame);
                }
            } catch (IOException e) {
                // the client went away
            } finally {
                synchronized (ImServer.this) {
                    if (number != 0 && online.get(number) == this) {
                        online.remove(number);
                    }
                }
                try {
                    socket.close();
                } catch (IOException e) {
                    // closed
                }
            }
        }

        private void handle(byte[] frame) throws IOException {
            int command = u2(frame, 5);
            int sequence = u2(frame, 7);
            long uin = u4(frame, 9);
            byte[] body = command == 73 || frame.length <= 15 ? new byte[0] : cipher(frame, 14, frame.length - 15, key);
            switch (command) {
                case 73:
                    key = new byte[16];
                    random.nextBytes(key);
                    send(73, sequence, uin, 0, key, false);
                    return;
                case 80:
                    login(sequence, uin, body);
                    return;
                case 84:
                    contacts(sequence, uin);
                    return;
                case 113:
                    states(sequence, uin);
                    return;
                case 105:
                    names(sequence, uin);
                    return;
                case 87:
                    if (body.length >= 2) {
                        status = u2(body, 0);
                    }
                    send(87, sequence, uin, 0, new byte[0], true);
                    return;
                case 91:
                    search(sequence, uin, body);
                    return;
                case 92:
                    addContact(sequence, uin, body);
                    return;
                case 90:
                    info(sequence, uin, body);
                    return;
                case 107:
                    // a remark: u1 1, u1 type, u4 contact, u1 0, u2 length, text
                    if (body.length >= 9) {
                        synchronized (ImServer.this) {
                            remarks.computeIfAbsent(uin, k -> new LinkedHashMap<Long, String>()).put(u4(body, 2),
                                    new String(body, 9, Math.min(u2(body, 7), body.length - 9), StandardCharsets.UTF_16BE));
                        }
                    }
                    send(107, sequence, uin, 0, new byte[0], true);
                    return;
                case 85:
                    if (body.length >= 6) {
                        int length = u2(body, 4);
                        byte[] text = new byte[Math.max(0, Math.min(length, body.length - 6) - 16)];
                        System.arraycopy(body, 6, text, 0, text.length);
                        deliver(uin, u4(body, 0), text);
                    }
                    send(85, sequence, uin, 0, new byte[0], true);
                    return;
                case 109:
                    send(109, sequence, uin, 0, group(uin, body), true);
                    return;
                case 101:
                    relay(uin, body);
                    send(101, sequence, uin, 0, new byte[0], true);
                    return;
                default:
                    send(command, sequence, uin, 0, new byte[0], true);
            }
        }

        private void login(int sequence, long uin, byte[] body) throws IOException {
            String[] account = accounts.get(uin);
            int end = 24;
            while (end < 40 && end < body.length && body[end] != 0) {
                end++;
            }
            String password = new String(body, 24, Math.max(0, end - 24), StandardCharsets.UTF_8);
            if (account == null) {
                send(80, sequence, uin, 1, utf16("Unknown number"), true);
                return;
            }
            if (!account[0].equals(password)) {
                send(80, sequence, uin, 1, utf16("Wrong password"), true);
                return;
            }
            number = uin;
            status = u2(body, 6) == 40 ? 40 : 10;
            Session old;
            synchronized (ImServer.this) {
                old = online.put(uin, this);
            }
            if (old != null && old != this) {
                old.socket.close();
            }
            // the reply body: 14 bytes, then 32 key bytes and 4 more, as the client parses it
            byte[] reply = new byte[50];
            random.nextBytes(reply);
            send(80, sequence, uin, 0, reply, true);
        }

        /** 84: result 0, no further key exchange, then {u4 number, u1 type 1 contact, u1 group 0} each. */
        private void contacts(int sequence, long uin) throws IOException {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            b.write(0);
            put4(b, 0);
            put4(b, 0);
            for (long other : accounts.keySet()) {
                if (other != uin) {
                    put4(b, other);
                    b.write(1);
                    b.write(0);
                }
            }
            put4(b, GROUP);
            b.write(4);
            b.write(0);
            send(84, sequence, uin, 0, b.toByteArray(), true);
        }

        /** 113: result 1 (the last page), then each contact with its state (10 online, 40 away, 20 offline). */
        private void states(int sequence, long uin) throws IOException {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            b.write(1);
            put2(b, accounts.size() - 1);
            for (long other : accounts.keySet()) {
                if (other == uin) {
                    continue;
                }
                int state = stateOf(other);
                put4(b, other);
                b.write(state);
                put4(b, 0x7f000001L);
                put2(b, 0);
                put2(b, 1);
                put2(b, state);
                b.write(new byte[16], 0, 16);
                put4(b, System.currentTimeMillis() / 1000L);
                put2(b, 0);
                b.write(0);
            }
            send(113, sequence, uin, 0, b.toByteArray(), true);
        }

        /** 105: the last page (position -1), each contact's number, face, state and name. */
        private void names(int sequence, long uin) throws IOException {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            put2(b, -1);
            put2(b, accounts.size() - 1);
            for (Map.Entry<Long, String[]> e : accounts.entrySet()) {
                if (e.getKey() == uin) {
                    continue;
                }
                byte[] name = utf16(e.getValue()[1]);
                put4(b, e.getKey());
                put4(b, System.currentTimeMillis() / 1000L);
                put2(b, 0);
                b.write(stateOf(e.getKey()));
                b.write(1);
                b.write(name.length);
                b.write(name, 0, name.length);
            }
            send(105, sequence, uin, 0, b.toByteArray(), true);
        }

        /**
         * 91 (search: u2 age range as the form lists them, < 16, 16 - 22, 22 - 30, 30 - 40, > 40;
         * u2 gender; u2 category): the other numbers whose profile matches all three, {u4 number,
         * u2 face, u2 age, u2 gender, u2 length, name, u2 length, place}.
         */
        private void search(int sequence, long uin, byte[] body) throws IOException {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            for (Map.Entry<Long, String[]> e : accounts.entrySet()) {
                String[] profile = e.getValue();
                if (e.getKey() == uin || profile.length < 5 || body.length < 6) {
                    continue;
                }
                int age = Integer.parseInt(profile[2]);
                int gender = Integer.parseInt(profile[3]);
                int range = age < 16 ? 0 : age < 22 ? 1 : age < 30 ? 2 : age <= 40 ? 3 : 4;
                if (range != u2(body, 0) || gender != u2(body, 2) || Integer.parseInt(profile[4]) != u2(body, 4)) {
                    continue;
                }
                byte[] name = utf16(profile[1]);
                byte[] place = utf16("Local");
                put4(b, e.getKey());
                put2(b, 0);
                put2(b, age);
                put2(b, gender);
                put2(b, name.length);
                b.write(name, 0, name.length);
                put2(b, place.length);
                b.write(place, 0, place.length);
            }
            send(91, sequence, uin, 0, b.toByteArray(), true);
        }

        /** 92 (add a contact: u4 number): u4 number, u2 kind 0 (added) for a number the server has; else the error text. */
        private void addContact(int sequence, long uin, byte[] body) throws IOException {
            long wanted = body.length >= 4 ? u4(body, 0) : 0;
            if (!accounts.containsKey(wanted)) {
                send(92, sequence, uin, 1, utf16("Unknown number"), true);
                return;
            }
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            put4(b, wanted);
            put2(b, 0);
            send(92, sequence, uin, 0, b.toByteArray(), true);
        }

        /**
         * 90 (u2 kind, u4 number): a number's profile, u2 kind and u4 number first; kind 1 its name;
         * kind 2 u2 face, u2 age, u2 gender, name, place; kind 3 the whole profile (name, age and
         * gender where the client reads them, the asking number's remark on it (107), its other
         * texts empty). Else an empty body, which the client leaves unparsed (its 90 matching takes
         * every reply for a profile).
         */
        private void info(int sequence, long uin, byte[] body) throws IOException {
            String[] profile = body.length >= 6 ? accounts.get(u4(body, 2)) : null;
            int kind = body.length >= 6 ? u2(body, 0) : 0;
            if (profile == null || kind < 1 || kind > 3) {
                send(90, sequence, uin, 0, new byte[0], true);
                return;
            }
            int age = profile.length > 3 ? Integer.parseInt(profile[2]) : 0;
            int gender = profile.length > 3 ? Integer.parseInt(profile[3]) : 0;
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            put2(b, kind);
            put4(b, u4(body, 2));
            if (kind == 2) {
                put2(b, 0);
                put2(b, age);
                put2(b, gender);
            }
            text(b, profile[1]);
            if (kind == 2) {
                text(b, "");
            } else if (kind == 3) {
                // country, province, postcode, address, phone; age, gender; real name, e-mail,
                // four pager texts, pager type, occupation, homepage, authentication, remark; face;
                // mobile, mobile type, introduction, city, college, contact; 3 bytes; signature;
                // horoscope, zodiac, blood type
                for (int i = 0; i < 5; i++) {
                    text(b, "");
                }
                put2(b, age);
                put2(b, gender);
                for (int i = 0; i < 10; i++) {
                    text(b, "");
                }
                synchronized (ImServer.this) {
                    text(b, remarks.getOrDefault(uin, new LinkedHashMap<Long, String>()).getOrDefault(u4(body, 2), ""));
                }
                put2(b, 0);
                for (int i = 0; i < 6; i++) {
                    text(b, "");
                }
                b.write(new byte[3], 0, 3);
                text(b, "");
                b.write(new byte[3], 0, 3);
            }
            send(90, sequence, uin, 0, b.toByteArray(), true);
        }

        /** 109: sub-command, u4 group, ...; the reply: sub-command, result 0, then its fields. */
        private byte[] group(long uin, byte[] body) throws IOException {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            int op = body.length > 0 ? body[0] : 0;
            b.write(op);
            if (body.length < 5 || u4(body, 1) != GROUP) {
                b.write(1);
                return b.toByteArray();
            }
            b.write(0);
            put4(b, GROUP);
            if (op == 4) {
                put4(b, GROUP_ID);
                b.write(1);
                put4(b, accounts.keySet().iterator().next());
                b.write(new byte[9], 0, 9);
                // name, category 1, notice, introduction
                text(b, "Friends");
                put2(b, 1);
                text(b, "Friends");
                text(b, "All numbers");
                for (long member : accounts.keySet()) {
                    put4(b, member);
                    b.write(0);
                }
            } else if (op == 11) {
                b.write(0);
                for (long member : accounts.keySet()) {
                    if (isOnline(member)) {
                        put4(b, member);
                    }
                }
            } else if (op == 12) {
                for (int at = 5; at + 4 <= body.length; at += 4) {
                    String[] account = accounts.get(u4(body, at));
                    byte[] nick = utf16(account == null ? "" : account[1]);
                    // number, u2 state (the client's face field), age, gender, name, flags
                    put4(b, u4(body, at));
                    put2(b, stateOf(u4(body, at)));
                    b.write(0);
                    b.write(0);
                    put2(b, nick.length);
                    b.write(nick, 0, nick.length);
                    put4(b, 0);
                }
            } else if (op == 26 && body.length >= 33) {
                byte[] text = new byte[body.length - 33];
                System.arraycopy(body, 17, text, 0, text.length);
                toGroup(uin, text);
            }
            return b.toByteArray();
        }

        /** 101: the message (46-byte header with the receiver at 8, counter, type, text at 51). */
        private void relay(long uin, byte[] body) throws IOException {
            if (body.length >= 51) {
                byte[] text = new byte[body.length - 51];
                System.arraycopy(body, 51, text, 0, text.length);
                deliver(uin, u4(body, 8), text);
            }
        }

        void push(int command, long uin, byte[] body) throws IOException {
            send(command, pushSequence++, uin, 2, body, true);
        }

        private synchronized void send(int command, int sequence, long uin, int code, byte[] body, boolean ciphered) throws IOException {
            byte[] payload = ciphered ? cipher(body, 0, body.length, key) : body;
            ByteArrayOutputStream f = new ByteArrayOutputStream();
            f.write(2);
            put2(f, 15 + payload.length);
            put2(f, 0x603);
            put2(f, command);
            put2(f, sequence);
            put4(f, uin);
            f.write(code);
            f.write(payload, 0, payload.length);
            f.write(3);
            out.write(f.toByteArray());
            out.flush();
        }
    }

    /** The contact pictures: GET /&lt;number&gt;/10/00/ answers a small PNG. */
    private final class HttpServer extends Thread {
        private final ServerSocket socket;

        HttpServer(int port) throws IOException {
            socket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
            setDaemon(true);
        }

        void close() {
            try {
                socket.close();
            } catch (IOException e) {
                // closed
            }
        }

        public void run() {
            try {
                while (true) {
                    Socket client = socket.accept();
                    try {
                        InputStream in = client.getInputStream();
                        StringBuilder request = new StringBuilder();
                        int c;
                        while (!request.toString().endsWith("\r\n\r\n") && (c = in.read()) >= 0) {
                            request.append((char) c);
                        }
                        String path = request.toString().split(" ")[1];
                        long wanted = Long.parseLong(path.substring(1).split("/")[0]);
                        OutputStream out = client.getOutputStream();
                        if (accounts.containsKey(wanted)) {
                            byte[] png = picture();
                            out.write(("HTTP/1.0 200 OK\r\nContent-Type: image/png\r\nContent-Length: " + png.length
                                    + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                            out.write(png);
                        } else {
                            out.write("HTTP/1.0 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                        }
                        out.flush();
                    } catch (Exception e) {
                        // a bad request: dropped
                    } finally {
                        client.close();
                    }
                }
            } catch (IOException e) {
                // server closed
            }
        }

        private byte[] picture() throws IOException {
            java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(48, 48, java.awt.image.BufferedImage.TYPE_INT_RGB);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            javax.imageio.ImageIO.write(image, "png", png);
            return png.toByteArray();
        }
    }
}
