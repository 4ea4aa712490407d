/*
 * Opens a service connection to the local messaging UI and asks it to start a message composer.
 * startComposer builds a request with writeHeader, which opens the "event" struct and stamps a
 * fresh transaction id. It then adds the message's type and objects, closes the struct, sends the
 * data and reads back a status and a UI cause. The transaction counter is the only mutable state,
 * and it is guarded by synchronisation.
 */
package com.nokia.mid.appl.sa.io.msgui;

import com.nokia.mid.appl.sa.io.ServiceConnection2;
import com.nokia.mid.appl.sa.io.convbeb.ConvBEBException;
import com.nokia.mid.appl.sa.io.convbeb.ConvBEBReader;
import com.nokia.mid.appl.sa.io.convbeb.ConvBEBWriter;

import java.io.IOException;

public class MessagingUIConnection extends ServiceConnection2 {

    public static final int UI_CAUSE_OK = 0;
    public static final int UI_CAUSE_BACK = 1;
    public static final int UI_CAUSE_EXIT = 2;

    private static final String SUPPORTED_VERSIONS = "1.0";
    private static final String URI = "localmsg://nokia.ui-messaging";

    private static final int MAX_TRANS_ID = 65535;

    private static final String METHOD_START_COMPOSER_DATA = "StartComposerData";
    private static final String STATUS_OK = "OK";
    private static final String[] UI_CAUSES = {STATUS_OK, "Back", "Exit"};

    private int transactionId;

    private MessagingUIConnection() {
        super(URI, SUPPORTED_VERSIONS);
    }

    public static MessagingUIConnection openConnection()
            throws IOException {
        MessagingUIConnection connection = new MessagingUIConnection();
        connection.open();
        return connection;
    }

    public void close() {
        super.close();
    }

    public int startComposer(Message message)
            throws MessagingUIException, IOException {
        if (message == null) {
            throw new NullPointerException();
        }

        ConvBEBWriter writer = new ConvBEBWriter();
        int transactionId = writeHeader(METHOD_START_COMPOSER_DATA, writer);

        //Message data
        writer.writeString("type", message.getType());
        message.writeObjectsList(writer);


        // Closes the "event" struct that writeHeader opened, so the two calls must stay paired.
        writer.endStruct();
        byte[] data = writer.getData();

        try {
            ConvBEBReader reader = sendAndReceive(data, transactionId, 0L
            );

            //Read response
            String status = reader.readElement("status").getStringValue();
            // Any status other than OK, ignoring case, becomes a MessagingUIException whose
            // constructor maps the text to an error code.
            if (!STATUS_OK.equalsIgnoreCase(status)) {
                throw new MessagingUIException(status);
            }
            String uiCause = reader.readElement("ui_cause").getStringValue();
            reader.readElement("event", -2);

            // Maps the cause to 0, 1 or 2 to match the UI_CAUSE_ constants; for example "back"
            // gives UI_CAUSE_BACK.
            return uiCauseStringToCode(uiCause);
        } catch (ConvBEBException e) {
            // Decoding failures are rethrown as IOException, so callers only handle the declared
            // checked types.
            throw new IOException("Message error: " + e);
        }
    }

    protected int writeHeader(String name, ConvBEBWriter writer) throws IOException {
        //Method
        int transactionId = getTransactionId();
        writer.startStruct("event");
        writer.writeMethod("name", name);
        writer.writeUShort("trans_id", transactionId);
        return transactionId;
    }

    /**
     * Starting from 0, ids run 1, 2, ... 65535. The next call sees 65536, resets to 0 and returns
     * 0, so every id fits the unsigned short written in the header.
     */
    protected synchronized int getTransactionId() {
        //It is possible that wrap-around occurs
        transactionId++;
        if (transactionId > MAX_TRANS_ID) {
            transactionId = 0;
        }
        return transactionId;
    }

    private static int uiCauseStringToCode(String cause) throws IOException {
        for (int i = 0; i < UI_CAUSES.length; i++) {
            if (cause.equalsIgnoreCase(UI_CAUSES[i])) {
                return i;
            }
        }
        throw new IOException("Invalid UI cause string");
    }
}
