package com.nokia.mid.appl.bkg2;

import java.util.Vector;

/**
 * Data message structure.
 * <pre>
 * The message format
 *
 * 1) In String representation tokens are separated by ':' character
 *
 * 1st : protocol version
 * 2nd : message type
 * 3rd : sender's device id
 * 4th : name that invitor has set on his device
 * 5th : name of sender of this message
 * 6th : challenge
 * 7th : response
 * 8th : old die1
 * 9th : old die2
 * 10th: new die1
 * 11th: new die2
 * 12th: accumulated moves made
 * 13th: chat message
 *
 * ':' and '/' characters in names and chat message are quoted
 * by a preceding '/' character.
 * </pre>
 */
class Message {

//////////
// public static constants

    // Message types:
    public final static byte TYPE__UNKNOWN = -1;
    public final static byte TYPE__INVITATION = 0;
    public final static byte TYPE__INVITATION_DECLINATION = 1;
    public final static byte TYPE__CHAT = 2;
    public final static byte TYPE__INVITATION_ACCEPTANCE = 3;
    public final static byte TYPE__MOVE = 4;
    public final static byte TYPE__CLOSE = 5;

    /**
     * Always written as the first field. Parsing stores it but does not check it.
     */
    private static final String PROTOCOL_VERSION = "1.0";

//////////
// private attributes

    private String protocol;
    private long senderDeviceId;
    private byte type;
    private String invitorName;
    private String senderName;

    private int challenge;
    private int response;

    private byte oldDie1;
    private byte oldDie2;
    private byte newDie1;
    private byte newDie2;

    private String accumulatedMoves;

    private String chatMessage;


    private String source;

//////////
// constructors

    /**
     * Creates an empty data message
     */
    public Message() {
        protocol = PROTOCOL_VERSION;
        // -1 and "" mean "not set". An empty numeric field parses back to -1.
        senderDeviceId = -1;
        type = TYPE__UNKNOWN;
        invitorName = "";
        senderName = "";
        challenge = -1;
        response = -1;
        oldDie1 = -1;
        oldDie2 = -1;
        newDie1 = -1;
        newDie2 = -1;
        accumulatedMoves = "";
        chatMessage = "";
        source = "";
    }

    /**
     * Creates a dataMessage object from the parameter string
     * @param data string to construct object from
     * @param sourceAddr address the message came from
     */
    public Message(String data, String sourceAddr) {
        // '/' takes the next character literally, and ':' ends a field. Text after the last ':' is
        // discarded, which is why toString ends with ':'. For example, "a/:b:" yields the single
        // field "a:b".
        Vector v = new Vector();
        int ix = 0;
        source = sourceAddr;

        StringBuffer sb = new StringBuffer();
        while (ix < data.length()) {
            if (data.charAt(ix) == '/') {
                ix++;
                // A '/' as the last character makes charAt throw StringIndexOutOfBoundsException,
                // not IllegalArgumentException.
                sb.append(data.charAt(ix));
            } else if (data.charAt(ix) == ':') {
                v.addElement(sb.toString());
                ix++;
                sb = new StringBuffer();
                continue;
            } else {
                sb.append(data.charAt(ix));
            }
            ix++;
        }

        // NumberFormatException from the parsing below is a subclass of IllegalArgumentException,
        // so one catch covers both a wrong field count and a bad number.
        if (v.size() != 13) {
            throw new IllegalArgumentException("Malformed data!");
        }

        ix = 0;

        protocol = (String) v.elementAt(ix++);

        String p = (String) v.elementAt(ix++);
        if (p.length() == 0) {
            type = TYPE__UNKNOWN;
        } else {
            // Values outside -128..127 throw NumberFormatException.
            type = Byte.parseByte(p);
        }
        p = (String) v.elementAt(ix++);
        // This field has no empty case, so an empty device id throws NumberFormatException.
        senderDeviceId = Long.parseLong(p);

        invitorName = (String) v.elementAt(ix++);

        senderName = (String) v.elementAt(ix++);

        // random challenge
        p = (String) v.elementAt(ix++);
        if (p.length() == 0) {
            challenge = -1;
        } else {
            challenge = Integer.parseInt(p);
        }

        // response to random challenge
        p = (String) v.elementAt(ix++);
        if (p.length() == 0) {
            response = -1;
        } else {
            response = Integer.parseInt(p);
        }

        p = (String) v.elementAt(ix++);
        if (p.length() == 0) {
            oldDie1 = -1;
        } else {
            oldDie1 = Byte.parseByte(p);
        }
        p = (String) v.elementAt(ix++);
        if (p.length() == 0) {
            oldDie2 = -1;
        } else {
            oldDie2 = Byte.parseByte(p);
        }
        p = (String) v.elementAt(ix++);
        if (p.length() == 0) {
            newDie1 = -1;
        } else {
            newDie1 = Byte.parseByte(p);
        }
        p = (String) v.elementAt(ix++);
        if (p.length() == 0) {
            newDie2 = -1;
        } else {
            newDie2 = Byte.parseByte(p);
        }

        accumulatedMoves = (String) v.elementAt(ix++);
        chatMessage = (String) v.elementAt(ix++);
    }

//////////
// public accessors

    /**
     * Returns the type of this message
     * @return one of the TYPE__ constants
     */
    public byte getType() {
        return type;
    }
    /**
     * Sets the type of this message
     * @param newType new type to be set
     */
    public void setType(byte newType) {
        type = newType;
    }

    /**
     * Gets the sender's device id
     * @return sender's device id
     */
    public long getSenderDeviceId() {
        return senderDeviceId;
    }

    /**
     * Sets the sender's device id
     * @param newDeviceId new device id
     */
    public void setSenderDeviceId(long newDeviceId) {
        senderDeviceId = newDeviceId;
    }

    /**
     * Gets the name that invitor of game has set to this in
     * his contacts.
     * @return invitor's name
     */
    public String getInvitorName() {
        return invitorName;
    }
    /**
     * Sets the name that invitor has set to this device in
     * his contacts
     * @param newInvitor new invitor
     */
    public void setInvitorName(String newInvitor) {
        invitorName = newInvitor;
    }

    /**
     * Gets the senders name in string form
     * @return senders name
     */
    public String getSenderName() {
        return senderName;
    }
    /**
     * Sets the senders name in string format
     * @param newSender new sender's name
     */
    public void setSenderName(String newSender) {
        senderName = newSender;
    }

    /**
     * @return challenge, -1 if not set
     */
    public int getChallenge() {
        return challenge;
    }
    public void setChallenge(final int chal) {
        challenge = chal;
    }


    /**
     * @return response
     */
    public int getResponse() {
        return response;
    }
    public void setResponse(final int resp) {
        response = resp;
    }


    /**
     * Gets value for the former die number 1
     * @return first die number value in former throw
     */
    public byte getOldDie1() {
        return oldDie1;
    }
    /**
     * Sets value for the former die number 1
     * @param newOldNumber new value
     */
    public void setOldDie1(byte newOldNumber) {
        oldDie1 = newOldNumber;
    }

    /**
     * Gets value for the former die number 2
     * @return second die number value in former throw
     */
    public byte getOldDie2() {
        return oldDie2;
    }
    /**
     * Sets value for the former die number 2
     * @param newOldNumber new value
     */
    public void setOldDie2(byte newOldNumber) {
        oldDie2 = newOldNumber;
    }

    /**
     * Gets value for the first die number
     * @return first die number
     */
    public byte getNewDie1() {
        return newDie1;
    }
    /**
     * Sets value for the first die number
     * @param newNewDie1 new value
     */
    public void setNewDie1(byte newNewDie1) {
        newDie1 = newNewDie1;
    }

    /**
     * Gets value for the second die number
     * @return second die number
     */
    public byte getNewDie2() {
        return newDie2;
    }
    /**
     * Sets value for the second die number
     * @param newNewDie2 new value
     */
    public void setNewDie2(byte newNewDie2) {
        newDie2 = newNewDie2;
    }


    /**
     * Returns previously played moves in new throw
     * @return previously made moves in game
     */
    public String getAccumulatedMoves() {
        return accumulatedMoves;
    }
    /**
     * Sets accumulated moves in this new game
     * @param moves previously made moves
     */
    public void setAccumulatedMoves(String moves) {
        accumulatedMoves = moves;
    }


    /**
     * Gets chat message.
     * @return chat message
     */
    public String getChatMessage() {
        return chatMessage;
    }
    /**
     * Sets chat message
     * @param message chat message
     */
    public void setChatMessage(String message) {
        chatMessage = message;
    }

    /**
     * Interpret the originator's phone number from the source address.
     * @return phone number
     */
    public String getSourcePhoneNumber() {
        int start = source.indexOf("//") + 2;
        int finish = source.indexOf(':', start);
        return source.substring(Math.min(start, source.length()), finish < 0 ? source.length() : finish);
    }

//////////
// conversion

    /**
     * Returns a string quoted with '/' character representing
     * a special character defined by '/' or ':'
     */
    static private String encode(String s) {
        // null is treated as "". For example, "a:b/c" becomes "a/:b//c".
        StringBuffer sb = new StringBuffer();

        if (s == null) {
            s = "";
        }
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == ':' || c == '/') {
                // append a quoting character
                sb.append('/');
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Constructs a string that can be used in data messages to
     * another device
     * @return the data message's members in string, each followed
     * by a ':' character.
     */
    public String toString() {
        // Every field, including the last, is followed by ':', because the parser stores a field
        // only when it reaches a ':'. This produces the 13 fields the parser requires.
        StringBuffer gameData = new StringBuffer();

        gameData.append(protocol);
        gameData.append(':');
        gameData.append(type);
        gameData.append(':');
        gameData.append(senderDeviceId);

        // :name of invitor encoded
        gameData.append(':');
        gameData.append(encode(invitorName));

        // :name of sender encoded
        gameData.append(':');
        gameData.append(encode(senderName));

        gameData.append(':');
        gameData.append(challenge);
        gameData.append(':');
        gameData.append(response);

        gameData.append(':');
        gameData.append(oldDie1);
        gameData.append(':');
        gameData.append(oldDie2);
        gameData.append(':');
        gameData.append(newDie1);
        gameData.append(':');
        gameData.append(newDie2);

        gameData.append(':');
        // Written without encode, so the moves text must not contain ':' or '/' for the message to
        // parse back.
        gameData.append(accumulatedMoves);

        // :chat message encoded
        gameData.append(':');
        gameData.append(encode(chatMessage));
        gameData.append(':');

        return gameData.toString();
    }

//////////
// bookkeeping related methods

    public String getSource() {
        return source;
    }

} // Message
