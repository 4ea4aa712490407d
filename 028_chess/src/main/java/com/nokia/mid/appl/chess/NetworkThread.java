/*
 * Runs a background polling loop over one of three links, chosen by mode: 0 reads an inbox
 * ServerConnection2, 1 a ClientConnection, 2 a ServerConnection. Every 2 seconds the loop reads
 * once. Recognised inbox messages open a SavedGameForm, and link messages build a Board or update
 * the game canvas. The send methods build byte messages as a type byte, one length byte per text
 * field, the field bytes, then any payload, and hasFields checks that layout on receipt before
 * slicing. The link fields are static, so other code reaches the current links through the class.
 */
package com.nokia.mid.appl.chess;

import com.nokia.mid.appl.chess.networking.ClientConnection;
import com.nokia.mid.appl.chess.networking.ReceivedMessage;
import com.nokia.mid.appl.chess.networking.ServerConnection;
import com.nokia.mid.appl.chess.networking.ServerConnection2;

public class NetworkThread implements Runnable{
    private int mode;
    /**
     * Copy of up to 160 bytes of the previous link read, used by processReceived to skip a read
     * that matches it.
     */
    private byte[] lastMessage = new byte[10*16];
    /**
     * Cleared only in the constructor, just before the thread starts. sendJoin, sendGameData and
     * processReceived return early while it is true.
     */
    public boolean stopped = true;
    private Thread t;
    /**
     * outbox is created by sendRelay and reused afterwards. sendLogin, sendInvite and sendMessage
     * need it to exist already.
     */
    public static ServerConnection2 inbox = null, outbox = null;
    public static ServerConnection serverLink = null;
    private MoveHistory moveHistory = new MoveHistory();
    public static ClientConnection clientLink = null;
    /**
     * This instance's own client, checked against the static clientLink on exit.
     */
    private ClientConnection myClient;
    public NetworkThread(int mode){
        this.mode = mode;
        if (mode == 0) {
            inbox = new ServerConnection2("",1);
        }else if (mode == 1) {
            clientLink = myClient = new ClientConnection(Globals.deviceName, false);
        }else if (mode == 2) {
            serverLink = new ServerConnection();
        }
        // Cleared before start, so the loop test in run sees a live thread on its first pass.
        stopped = false;
        t = new Thread(this);
        t.start();
    }
    public void run() {
        while(!stopped){
            try {
                // Sleeps the polling thread itself. An interrupt only ends the wait early, and the
                // loop carries on.
                t.sleep(2000);
            } catch (Exception ex) {
            }
            if (mode == 0) {
                receive();
            }else if (mode == 1) {
                // A link is read only once it reports ready. A closed link makes the canvas
                // read-only, but its data is still passed to processReceived.
                if (clientLink.isReady()){
                    if (clientLink.isClosed() && Globals.gameCanvas != null) {
                        Globals.gameCanvas.setReadOnly();
                    }
                    processReceived();
                }
            }else if (mode == 2) {
                if (serverLink.isReady()){
                    if (serverLink.isClosed() && Globals.gameCanvas != null) {
                        Globals.gameCanvas.setReadOnly();
                    }
                    processReceived();
                }
            }
        }
        // Only the client and server links are released on exit, the client link only while it is
        // still this instance's. inbox and outbox stay set.
        if (mode == 1) {
          if (clientLink == myClient) {
            clientLink = null;
          }
        }else if (mode == 2) {
          serverLink = null;
        }
    }
    /**
     * Closes the link in modes 1 and 2 (mode 0 has nothing to close) and then sets stopped. If
     * close throws, the exception is swallowed and stopped stays false. The loop otherwise ends at
     * its next wake-up, up to 2 seconds later.
     */
    public void shutdown(){
        try {
            if (mode == 1) {
                clientLink.close();
            }else if (mode == 2) {
                serverLink.close();
            }
            stopped = true;
        } catch (Exception ex) {
        }
    }
    public int getMode(){return mode;}
    public void sendLogin(){
        int p = 0;
        // Layout: type 0, tag length, tag bytes, then the Globals.lastSave bytes to the end. For
        // example, tag "ab" with lastSave "x" gives the 5 bytes {0, 2, 'a', 'b', 'x'}. The
        // receiver takes everything after the name as the second field.
        byte msg[] = new byte[2+Globals.tag.getBytes().length+Globals.lastSave.getBytes().length];
        msg[p] = 0;p++;
        // The length is cast to byte, so a 200-byte tag stores -56, which hasFields on the
        // receiving side rejects.
        msg[p] = (byte)Globals.tag.getBytes().length;p++;
        int m;
        byte nameBytes[] = Globals.tag.getBytes();
        for (m = 0; m < nameBytes.length; m++)
            msg[p+m] = nameBytes[m];
        p += m;
        byte addrBytes[] = Globals.lastSave.getBytes();
        for (m = 0; m < addrBytes.length; m++)
            msg[p+m] = addrBytes[m];
        outbox.send(msg);
    }
    public void sendInvite(){
        int p = 0;
        // Layout: type 3, savedTitle length, savedTitle, then Globals.label to the end. receive
        // shows both parts in a SavedGameForm.
        byte msg[] = new byte[2+Globals.savedTitle.length()+Globals.label.length()];
        msg[p] = 3;p++;
        msg[p] = (byte)Globals.savedTitle.length();p++;
        int m;
        byte nameBytes[] = Globals.savedTitle.getBytes();
        for (m = 0; m < nameBytes.length; m++)
            msg[p+m] = nameBytes[m];
        p += m;
        byte addrBytes[] = Globals.label.getBytes();
        for (m = 0; m < addrBytes.length; m++)
            msg[p+m] = addrBytes[m];
        outbox.send(msg);
    }
    public void sendMessage(byte [] sgf, boolean needsRespose){
        int p = 0;
        // Layout: type 7 when a response is wanted, else type 1, then two length bytes,
        // savedTitle, contactName and the sgf payload. receive stores the first field in
        // contactName and the second in savedTitle, so the two names swap roles on the receiving
        // device.
        byte msg[] = new byte[3+Globals.savedTitle.length()+Globals.contactName.length()+sgf.length];
        if (needsRespose) {
            msg[p] = 7;p++;
        }else {
            msg[p] = 1;p++;
        }
        msg[p] = (byte)Globals.savedTitle.length();p++;
        msg[p] = (byte)Globals.contactName.length();p++;
        int m;
        byte nameBytes[] = Globals.savedTitle.getBytes();
        for (m = 0; m < nameBytes.length; m++)
            msg[p+m] = nameBytes[m];
        p += m;
        byte addrBytes[] = Globals.contactName.getBytes();
        for (m = 0; m < addrBytes.length; m++)
            msg[p+m] = addrBytes[m];
        p += m;
        for (m = 0; m < sgf.length; m++)
            msg[p+m] = sgf[m];
        outbox.send(msg);
    }
    public void sendJoin(){
        if (stopped) {
            return;
        }
        int p = 0;
        // Layout: type 4, name length, deviceName. It is always sent over serverLink, and
        // processReceived on the other side stores the name in Globals.deviceAddress.
        byte msg[] = new byte[2+Globals.deviceName.length()];
        msg[p] = 4;p++;
        msg[p] = (byte)Globals.deviceName.length();p++;
        int m;
        byte nameBytes[] = Globals.deviceName.getBytes();
        for (m = 0; m < nameBytes.length; m++)
            msg[p+m] = nameBytes[m];
        serverLink.send(msg);
    }
    public void sendGameData(byte[] myMove, boolean needsRespose) {
        if (stopped) {
            return;
        }
        int pos = 0;
        byte[] message = new byte[2 + Globals.deviceName.getBytes().length + myMove.length];
        // vibrateOn takes precedence over needsRespose: the type is 10, else 8 when a response is
        // wanted, else 5.
        if (Globals.vibrateOn) {
            message[pos] = 10;pos++;
        }else if (needsRespose) {
            message[pos] = 8;pos++;
        }else {
            message[pos] = 5;pos++;
        }
        message[pos] = (byte) Globals.deviceName.getBytes().length;
        pos++;
        int z;
        byte[] bytes = Globals.deviceName.getBytes();
        for (z = 0; z < bytes.length; z++) {
            message[pos + z] = bytes[z];
        }
        pos += z;
        // The receiver takes exactly 68 bytes after the name, so a shorter move fails hasFields
        // and bytes past the 68th are ignored.
        for (z = 0; z < myMove.length; z++) {
            message[pos + z] = myMove[z];
        }
        try {
            // In mode 0 neither branch runs, so nothing is sent. Send failures are swallowed.
            if (mode == 1)
                clientLink.send(message);
            else if (mode == 2)
                serverLink.send(message);
        } catch (Exception ex) {
        }
    }
    public void sendRelay(byte[] sgf){
        int p = 0;
        byte msg[] = new byte[2+Globals.savedTitle.length()+sgf.length];
        msg[p] = 6;p++;
        msg[p] = (byte)Globals.savedTitle.length();p++;
        int m;
        byte nameBytes[] = Globals.savedTitle.getBytes();
        for (m = 0; m < nameBytes.length; m++)
            msg[p+m] = nameBytes[m];
        p += m;
        for (m = 0; m < sgf.length; m++)
            msg[p+m] = sgf[m];
        // Creates the outbox on first use and readdresses it to Globals.contactNumber on each
        // relay. Later sendLogin, sendInvite and sendMessage calls go to whatever address it last
        // received.
        if (outbox == null) {
            outbox = new ServerConnection2(""+Globals.contactNumber,0);
        }else {
            outbox.setAddress(""+Globals.contactNumber);
        }
        outbox.send(msg);
    }
    /**
     * Last message taken from the inbox; only receive uses it.
     */
    ReceivedMessage received;
    private void receive(){
        try {
            // A null result means there is nothing to handle on this poll.
            received = inbox.receive();
            if (received != null) {
                String address,name, body;
                // Each branch checks the type byte first and then the field lengths. A message
                // that matches no branch is ignored, and an empty payload throws at index 0 and is
                // dropped by the catch below.
                if (received.getData()[0] == 0 && hasFields(received.getData(), 2, 0)) {
                    Globals.contactNumber = received.getAddress();
                    name = new String(received.getData(),2,received.getData()[1]);
                    Globals.contactName = name;
                    // Only the part of the sender address before the first ':' is kept, so
                    // "12345:5000" becomes "12345".
                    if (Globals.contactNumber.indexOf(':') != -1) {
                        Globals.contactNumber = Globals.contactNumber.substring(0,Globals.contactNumber.indexOf(':'));
                    }
                    address = new String(received.getData(),2+received.getData()[1],received.getData().length-(2+received.getData()[1]));
                    body = "("+Globals.contactNumber+") "+name+": "+address;
                    Globals.midlet.show(new SavedGameForm(Strings.get(1),body));
                }else if (received.getData()[0] == 1 && hasFields(received.getData(), 3, 0)) {
                    // Types 1 and 7 store their type code in Globals.searchDepth and copy
                    // everything after the two text fields into Globals.settings.
                    Globals.searchDepth = 1;
                    Globals.contactNumber = received.getAddress();
                    name = new String(received.getData(),3,received.getData()[1]);
                    address = new String(received.getData(),3+received.getData()[1],received.getData()[2]);
                    if (Globals.contactNumber.indexOf(':') != -1) {
                        Globals.contactNumber = Globals.contactNumber.substring(0,Globals.contactNumber.indexOf(':'));
                    }
                    Globals.contactName=name;Globals.savedTitle=address;
                    // The payload size is the total length minus the 3 header bytes and both
                    // fields. For example, 30 bytes with fields of 4 and 5 bytes leave 30 - 12 =
                    // 18 settings bytes.
                    Globals.settings = new byte[received.getData().length-(3+received.getData()[1]+received.getData()[2])];
                    for (int q=0; q<received.getData().length-(3+received.getData()[1]+received.getData()[2]); q++) {
                        Globals.settings[q] = received.getData()[3+received.getData()[1]+received.getData()[2]+q];
                    }
                    body = "("+Globals.contactNumber+") "+name+": "+Strings.get(49);
                    Globals.midlet.show(new SavedGameForm(Strings.get(113),body));
                }else if (received.getData()[0] == 7 && hasFields(received.getData(), 3, 0)) {
                    Globals.searchDepth = 7;
                    Globals.contactNumber = received.getAddress();
                    name = new String(received.getData(),3,received.getData()[1]);
                    address = new String(received.getData(),3+received.getData()[1],received.getData()[2]);
                    if (Globals.contactNumber.indexOf(':') != -1) {
                        Globals.contactNumber = Globals.contactNumber.substring(0,Globals.contactNumber.indexOf(':'));
                    }
                    Globals.contactName=name;Globals.savedTitle=address;
                    Globals.settings = new byte[received.getData().length-(3+received.getData()[1]+received.getData()[2])];
                    for (int q=0; q<received.getData().length-(3+received.getData()[1]+received.getData()[2]); q++) {
                        Globals.settings[q] = received.getData()[3+received.getData()[1]+received.getData()[2]+q];
                    }
                    body = "("+Globals.contactNumber+") "+name+": "+Strings.get(49);
                    Globals.midlet.show(new SavedGameForm(Strings.get(113),body));
                }else if (received.getData()[0] == 3 && hasFields(received.getData(), 2, 0)) {
                    Globals.contactNumber = received.getAddress();
                    name = new String(received.getData(),2,received.getData()[1]);
                    if (Globals.contactNumber.indexOf(':') != -1) {
                        Globals.contactNumber = Globals.contactNumber.substring(0,Globals.contactNumber.indexOf(':'));
                    }
                    Globals.contactName = name;
                    address = new String(received.getData(),2+received.getData()[1],received.getData().length-(2+received.getData()[1]));
                    body = "("+Globals.contactNumber+") "+name+": "+address;
                    Globals.midlet.show(new SavedGameForm(Strings.get(31),body));
                }else if (received.getData()[0] == 6 && hasFields(received.getData(), 2, 0)) {
                    // Type 6 comes from sendRelay: one name, then the rest of the message becomes
                    // Globals.settings.
                    Globals.contactNumber = received.getAddress();
                    name = new String(received.getData(),2,received.getData()[1]);
                    if (Globals.contactNumber.indexOf(':') != -1) {
                        Globals.contactNumber = Globals.contactNumber.substring(0,Globals.contactNumber.indexOf(':'));
                    }
                    Globals.contactName = name;
                    Globals.settings = new byte[received.getData().length-(2+received.getData()[1])];
                    for (int q=0; q<received.getData().length-(2+received.getData()[1]); q++) {
                        Globals.settings[q] = received.getData()[2+received.getData()[1]+q];
                    }
                    body = "("+Globals.contactNumber+") "+name+": "+Strings.get(128);
                    Globals.midlet.show(new SavedGameForm(Strings.get(113),body));
                }
            }
        } catch (Exception ex) {
        }
    }
    /**
     * Validates a header made of the type byte plus length bytes. The data must hold at least
     * header bytes, each length byte from index 1 to header-1 must be non-negative, and header
     * plus those lengths plus trailing must fit in the data. For example, header 2, trailing 68
     * and a name length of 6 need at least 76 bytes. The type byte itself is not checked.
     */
    private static boolean hasFields(byte[] data, int header, int trailing) {
        if (data == null || data.length < header) {
            return false;
        }
        int end = header + trailing;
        for (int i = 1; i < header; i++) {
            if (data[i] < 0) {
                return false;
            }
            end += data[i];
        }
        return end <= data.length;
    }
    private void processReceived(){
        byte[] received = null;
        if (stopped) {
            return;
        }
        // A labelled block, so an unchanged read can leave with break changed and skip all
        // dispatch.
        changed:{
            if (mode == 2)
                received = serverLink.read();
            else if (mode == 1)
                received = clientLink.read();
            boolean changed = false;
            // The whole overlap is copied even after a difference is found, so lastMessage matches
            // the latest read over the compared length. Two identical messages in a row are
            // handled once.
            for (int p=0; p<received.length && p<lastMessage.length; p++) {
                if (!changed && received[p] != lastMessage[p])
                    changed = true;
                lastMessage[p] = received[p];
            }
            if (!changed) {
                break changed;
            }
            if (received[0] == 4 && hasFields(received, 2, 0)) { //join request
                // While paused, the sender's name is not stored, but the Board is still built.
                // Globals.started chooses the first boolean passed to Board.
                if (!Globals.paused) {
                    Globals.deviceAddress = new String(received, 2, received[1]);
                }
                if (Globals.started) {
                    Board f = new Board(new MenuSlot("", 0), new MenuSlot("", 1), 5, true, true, false);
                }else {
                    Board f = new Board(new MenuSlot("", 0), new MenuSlot("", 1), 5, false, true, false);
                }
            }else if (received[0] == 5 && hasFields(received, 2, 68)) { //game data
                // Types 5, 8 and 10 are handled alike except for the code stored in searchDepth.
                // inGame is true only while the 68 settings bytes are copied, saved to the "bt"
                // store and applied.
                Globals.searchDepth = 5;
                Globals.inGame = true;
                Globals.deviceAddress = new String(received, 2, received[1]);
                Globals.settings = new byte[68];
                for (int k=0; k<68; k++) {
                    Globals.settings[k] = received[k+2+received[1]];
                }
                Globals.saveGame("bt");
                // When settings[1] is 0, a new Board is built; otherwise the existing
                // Globals.gameCanvas is told to hide hints, which needs it to be set.
                if (Globals.settings[1] == 0) {
                    Board f = new Board(new MenuSlot("", 0), new MenuSlot("", 1), 5, false, true, false);
                }else {
                    Globals.gameCanvas.hideHints();
                }
                Globals.inGame = false;
            }
            else if (received[0] == 8 && hasFields(received, 2, 68)) { //game data, response expected
                Globals.searchDepth = 8;
                Globals.inGame = true;
                Globals.deviceAddress = new String(received, 2, received[1]);
                Globals.settings = new byte[68];
                for (int k=0; k<68; k++) {
                    Globals.settings[k] = received[k+2+received[1]];
                }
                Globals.saveGame("bt");
                if (Globals.settings[1] == 0) {
                    Board f = new Board(new MenuSlot("", 0), new MenuSlot("", 1), 5, false, true, false);
                }else {
                    Globals.gameCanvas.hideHints();
                }
                Globals.inGame = false;
            }
            else if (received[0] == 10 && hasFields(received, 2, 68)) { //game data, vibrate on
                Globals.searchDepth = 10;
                Globals.inGame = true;
                Globals.deviceAddress = new String(received, 2, received[1]);
                Globals.settings = new byte[68];
                for (int k=0; k<68; k++) {
                    Globals.settings[k] = received[k+2+received[1]];
                }
                Globals.saveGame("bt");
                if (Globals.settings[1] == 0) {
                    Board f = new Board(new MenuSlot("", 0), new MenuSlot("", 1), 5, false, true, false);
                }else {
                    Globals.gameCanvas.hideHints();
                }
                Globals.inGame = false;
            }
        }
    }
}
