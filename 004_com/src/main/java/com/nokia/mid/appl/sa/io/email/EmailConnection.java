/*
 * Serves one client connection of the email protocol. Each incoming message is decoded as a
 * ConvBEB "event" struct holding a method name and a transaction id, and is turned into a Request.
 * The request type selects an EmailServer callback, and the reply is an "event" struct that echoes
 * the method and transaction id and adds a status. A successful login opens an EmailStreamSession
 * whose local stream carries bulk data: message lists are written to it and outgoing mail bodies
 * are read from it, and logout and close shut it down. Sending mail (type 13) runs on a background
 * thread that waits up to TIMEOUT for the client's send status (type 14), using readyForResponse
 * and this object's monitor.
 */
package com.nokia.mid.appl.sa.io.email;

import com.nokia.mid.appl.sa.io.common.ClientSession;
import com.nokia.mid.appl.sa.io.convbeb.ConvBEBException;
import com.nokia.mid.appl.sa.io.convbeb.ConvBEBReader;
import com.nokia.mid.appl.sa.io.convbeb.ConvBEBWriter;
import com.nokia.mid.appl.sa.io.convbeb.Element;
import com.nokia.mid.appl.sa.io.email.data.LoginResponse;
import com.nokia.mid.appl.sa.io.email.data.MailboxStatus;
import com.nokia.mid.appl.sa.io.email.data.Request;
import com.nokia.mid.appl.sa.io.email.data.Response;
import com.nokia.mid.appl.sa.io.email.data.UpdateResponse;
import com.nokia.mid.appl.sa.tool.General;
import com.nokia.mid.s40.io.LocalMessageProtocolConnection;
import com.nokia.mid.s40.io.LocalMessageProtocolMessage;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

final class EmailConnection extends ClientSession {

    /** Reference to enclosing server for sending cancel notification etc. */
    EmailServer server;
    /**
     * Stream session created on a successful login and set to null at logout; while it is null,
     * GetMessageList answers with status Failed.
     */
    EmailStreamSession streamSession = null;
    /** True once the client has sent the send status and the response may be sent. */
    boolean readyForResponse = false;
    /**
     * Time in milliseconds the send thread waits for the client's send status before replying
     * anyway.
     */
    private static final long TIMEOUT = 5000L;
    /** Transaction ID of incoming message. */
    private int transId = -1;
    /**
     * URI prefix; the login user name is appended to it to form a stream URI for each user.
     */
    private final String streamingUri;
    /** Request that is currently being processed. */
    Request currRequest = null;

    /**
     * Creates a session object with the given LMS connection.
     * 
     * @param conn Connection for data transfer.
     */
    EmailConnection(LocalMessageProtocolConnection conn, EmailServer server) {
        super(conn, server);
        this.server = server;
        this.streamingUri = "localstream://" + server.getAddress() + '.';
    }

    /**
     * {@inheritDoc}
     * 
     * @see ClientSession#handleMessage(LocalMessageProtocolMessage)
     */
    protected byte[] handleMessage(LocalMessageProtocolMessage msg) throws IOException,
            ConvBEBException {
        // Decodes the message bytes from offset 0 up to the length the message reports.
        ConvBEBReader rd = new ConvBEBReader(msg.getData(), 0, msg.getLength());

        // the first element must always be a struct
        rd.readElement("event", Element.TYPE_STRUCT);
        // The header fields are read in a fixed order, method name and then transaction id. The id
        // is kept in transId so that every reply built by createResponseHeader echoes it.
        String method = rd.readElement("name").getMethodValue();
        transId = rd.readElement("trans_id").getUShortValue();

        // Default status for every branch that breaks out of the switch, so unknown methods and
        // GetMessageList without a stream session answer Failed.
        String status = Status.FAILED;
        String stringResult = null;
        boolean boolResult = false;
        ConvBEBWriter wr = null;
        // Request reads the remaining fields from the same reader, and its type selects the switch
        // branch.
        Request request = new Request(rd, method);

        switch (request.getType()) {

        case 0:
            stringResult = server.createAccount(request.getEmailAddress());
            wr = createResponseHeader("CreateAccount");
            // A result that matches none of the Status strings, ignoring case, is taken as the
            // user name and sent with status OK. A match is sent as the status with an empty
            // user_name, so a result of "busy" gives status "busy" and user_name "".
            if (General.findStringIgnoreCase(stringResult, Status.STATUS_STRINGS) == -1) {
                wr.writeString("status", "OK");
                wr.writeString("user_name", stringResult);
            } else {
                wr.writeString("status", stringResult);
                wr.writeString("user_name", "");
            }

            wr.endStruct();
            return wr.getData();

        case 1:
            stringResult = server.changeAccount(request.getUsername());
            wr = createResponseHeader("ChangeAccount");
            // Same rule as CreateAccount: a non-status result is the user name.
            if (General.findStringIgnoreCase(stringResult, Status.STATUS_STRINGS) == -1) {
                wr.writeString("status", "OK");
                wr.writeString("user_name", stringResult);
            } else {
                wr.writeString("status", stringResult);
                wr.writeString("user_name", "");
            }

            wr.endStruct();
            return wr.getData();

        case 2:
            status = server.isPasswordQueryNeeded(request.getUsername());
            wr = createResponseHeader("GetAccountInfo");
            stringResult = "OK";
            // YES and NO give status OK with password_query true or false. Any other string
            // becomes the status, and password_query stays false.
            if (status.equalsIgnoreCase(EmailServer.YES)) {
                boolResult = true;
            } else if (status.equalsIgnoreCase(EmailServer.NO)) {
                boolResult = false;
            } else {
                stringResult = status;
            }
            wr.writeString("status", stringResult);
            wr.writeBoolean("password_query", boolResult);

            wr.endStruct();
            return wr.getData();

        case 3:
            status = server.removeAccount(request.getUsername());
            wr = createResponseHeader("RemoveAccount");
            wr.writeString("status", status);
            wr.endStruct();
            return wr.getData();

        case 4:
            status = server.clearPassword(request.getPassword());
            wr = createResponseHeader("ClearPassword");
            wr.writeString("status", status);
            wr.endStruct();
            return wr.getData();

        case 5:
            status = server.editSettings(request.getPassword());
            wr = createResponseHeader("EditSettings");
            wr.writeString("status", status);
            wr.endStruct();
            return wr.getData();

        case 6:
            LoginResponse loginResp = server.login(request.getUsername(), request.getPassword());

            // Any earlier stream session is closed before a new one is made, so this connection
            // listens on at most one stream URI. A failed login leaves an existing session in
            // place, and its URI is still reported.
            if (loginResp.isAllOk()) {
                if (streamSession != null) {
                    streamSession.close();
                }
                // create streaming uri for new login
                streamSession = new EmailStreamSession();
                // Only the part of the user name before '@' is used in the URI.
                streamSession.create(streamingUri + extractUsername(request.getUsername()));
            }

            wr = createResponseHeader("Login");
            loginResp.appendStatus(wr);
            wr.writeString("bearer", loginResp.getBearer());
            // An empty URI is sent when no session exists, for example after a failed first login.
            wr.writeURI("streaming_uri", streamSession != null ? streamSession.getUri() : "");

            wr.endStruct();
            return wr.getData();

        case 7:
            // The stream session is dropped whatever status server.logout reports.
            Response logoutResp = server.logout(request.getUsername());
            if (streamSession != null) {
                streamSession.close();
            }
            streamSession = null;
            wr = createResponseHeader("Logout");
            logoutResp.appendStatus(wr);
            wr.endStruct();
            return wr.getData();

        case 8:
            // These replies build their whole message themselves from transId, without
            // createResponseHeader.
            return server.getCapabilities().createMessage(transId);

        case 9:
            MailboxStatus mbStat = server.getMailboxStatus(request.getFolder());
            return mbStat.createMessage(transId);

        case 10:
            // With no stream there is nowhere to write the list, so the branch breaks to the
            // common tail, which sends status Failed.
            if (streamSession == null) {
                wr = createResponseHeader("GetMessageList");
                break;
            }
            // The list itself travels over the stream, and this reply carries only the status.
            // openOutputStream first closes any earlier output stream.
            OutputStream outputStream = streamSession.openOutputStream();
            Response listResp = server.getMessageList(request.getFolder(),
                    request.getMessageRange(), outputStream);
            wr = createResponseHeader("GetMessageList");
            listResp.appendStatus(wr);
            wr.endStruct();
            return wr.getData();

        case 11:
            // no confirmation sent to this event
            server.syncStatusNotify(request.getStatus());
            return null;

        case 13:
            // Reset before the thread starts, so a status left over from an earlier send cannot
            // release the new thread early. currRequest must be set before sendEmail, because the
            // thread reads it.
            readyForResponse = false;
            currRequest = request;
            sendEmail();
            return null;

        case 14:
            // A "Cancel" status, in any case, informs the server. In every case the waiting send
            // thread is released.
            if (request.getStatus().equalsIgnoreCase("Cancel")) {
                server.sendEmailCancelled();
            }
            // The flag is set before notify, so a send thread that has not reached its wait yet
            // sees it and skips waiting.
            readyForResponse = true;
            synchronized (this) {
                this.notify();
            }
            return null;

        case 15:

            UpdateResponse updResp = server.updateMessage(request.getUpdateRequest());
            return updResp.createMessage(transId);

        default:
            // Unknown methods echo their own name and fall through to status Failed.
            wr = createResponseHeader(method);
            break;
        }

        // Common tail for the branches that break: writes the status chosen above and closes the
        // event struct.
        wr.writeString("status", status);
        wr.endStruct();
        return wr.getData();
    }

    protected void close() {
        // The base session is closed first, then the stream session, and then the server reference
        // is released.
        super.close();
        if (streamSession != null) {
            streamSession.close();
        }

        server = null;
    }

    /**
     * Sends the email in a separate thread and then sends the SendMessage
     * response to the protocol client.
     * 
     * @throws IOException if something fails.
     */
    private void sendEmail() throws IOException {
        // Captured now because transId is overwritten by the next incoming message, such as the
        // type 14 status, before this thread replies.
        final int sendTransId = transId;
        new Thread() {

            public void run() {
                Response sendResp = new Response();

                try {
                    // The mail body is read from the stream socket. If an IOException occurs,
                    // sendResp keeps the state it was constructed with.
                    InputStream inputStream = streamSession.openInputStream();
                    sendResp.setErrorCode(server.sendEmail(currRequest.getEmailAddress(),
                            inputStream));
                } catch (IOException e) {
                    // ignore
                }

                // wait for the send status from the client, at most TIMEOUT
                synchronized (EmailConnection.this) {
                    try {
                        // The flag is checked under the monitor, and the wait is bounded by
                        // TIMEOUT so the reply still goes out if the client never sends its
                        // status. It waits only once.
                        if (!readyForResponse) {
                            EmailConnection.this.wait(EmailConnection.TIMEOUT);
                        }
                    } catch (InterruptedException e) {
                        // ignore
                    }
                }

                // send sendEmail response
                try {
                    // The header is built by hand with sendTransId, because createResponseHeader
                    // would use the current, possibly newer, transId.
                    ConvBEBWriter wr = new ConvBEBWriter();
                    wr.startStruct("event");
                    wr.writeMethod("name", "SendMessage");
                    wr.writeUShort("trans_id", sendTransId);
                    sendResp.appendStatus(wr);

                    wr.endStruct();
                    byte[] data = wr.getData();
                    // Sent directly on the connection, because this thread runs outside
                    // handleMessage and cannot return the data.
                    getConnection().send(data, 0, data.length);

                } catch (IOException e) {
                    // can't send... pc client has to time out..
                }

                // Closes the stream socket after the reply so the stream session can accept a
                // fresh connection.
                notifyResponseSent();
            }

        }.start();
    }

    /**
     * Initializes the event in a ConvBEB writer.
     * 
     * @param method Method name.
     * @return ConvBEBWriter with the event already in place.
     */
    final ConvBEBWriter createResponseHeader(String method) {
        // IOExceptions while writing the header are swallowed, and the writer is returned in
        // whatever state it reached.
        ConvBEBWriter wr = new ConvBEBWriter();

        try {
            wr.startStruct("event");
            wr.writeMethod("name", method);
            wr.writeUShort("trans_id", transId);

        } catch (IOException e) {
            // never mind
        }
        return wr;
    }

    /**
     * {@inheritDoc}
     * 
     * @see ClientSession#notifyResponseSent()
     */
    protected void notifyResponseSent() {
        // Closes only the accepted client socket and its streams; the listening stream connection
        // stays open.
        if (streamSession != null) {
            streamSession.closeSocket();
        }
    }

    private String extractUsername(String requestString) {
        // "user@host" gives "user", and a string with no '@' is returned unchanged.
        int index = requestString.indexOf('@');
        if (index == -1) {
            return requestString;
        }
        return requestString.substring(0, index);
    }
}
