package com.nokia.mid.appl.sa.io.email;

import com.nokia.mid.appl.sa.io.common.AbstractServer;
import com.nokia.mid.appl.sa.io.common.ClientSession;
import com.nokia.mid.appl.sa.io.email.data.Capabilities;
import com.nokia.mid.appl.sa.io.email.data.FetchRequest;
import com.nokia.mid.appl.sa.io.email.data.LoginResponse;
import com.nokia.mid.appl.sa.io.email.data.MailboxStatus;
import com.nokia.mid.appl.sa.io.email.data.Response;
import com.nokia.mid.appl.sa.io.email.data.UpdateRequest;
import com.nokia.mid.appl.sa.io.email.data.UpdateResponse;
import com.nokia.mid.s40.io.LocalMessageProtocolConnection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Base for email services. Subclasses implement the account and mail operations, and
 * EmailConnection calls them once per request event.
 */
public abstract class EmailServer extends AbstractServer {

    /** Service name. */
    public static final String SERVICE_NAME = "email-protocol";
    /**
     * Passed to AbstractServer together with the service name.
     */
    public static final String VERSION = "1.0";
    /**
     * EmailConnection compares the YES and NO answers ignoring case.
     */
    public static final String YES = "YES";
    public static final String NO = "NO";

    /**
     * Creates server object with the given service name.
     * 
     * @param serviceName Service name.
     * @param timeout Timeout value.
     */
    public EmailServer(String serviceName, long timeout) {
        super(serviceName, VERSION, 1, timeout);
    }

    /**
     * Creates new account associated with this mobile.
     * 
     * @param username Email address of the user.
     * @return User name or error code to send.
     * @see Status for error codes.
     */
    protected abstract String createAccount(String username);

    /**
     * Asks to change account to an existing user associated with the mobile.
     * 
     * @param username Email address associated with the mobile.
     * @return User name or error to send.
     * @see Status for error codes.
     */
    protected abstract String changeAccount(String username);

    /**
     * Tells whether a password query is needed for the account.
     * 
     * @param username Email address of the user.
     * @return YES, NO or a status string to send.
     */
    protected abstract String isPasswordQueryNeeded(String username);

    /**
     * Should remove the account associated with the mobile.
     * 
     * @param username Email address of the user.
     * @return Remove status to send.
     * @see Status for error codes.
     */
    protected abstract String removeAccount(String username);

    /**
     * Should remove the password from the secure storage.
     * 
     * @param username Email address of the user.
     * @return Clear password status to send.
     * @see Status for error codes.
     */
    protected abstract String clearPassword(String username);

    /**
     * Edit email service settings requested by user.
     * 
     * @param username Email address of the user.
     * @return Edit settings status to send.
     * @see Status for error codes.
     */
    protected abstract String editSettings(String username);

    /**
     * Login to email service asked by protocol client application.
     * 
     * @param username Email address of the user.
     * @return Login status to send.
     * @see Status for error codes.
     */
    protected abstract LoginResponse login(String username, String password);

    /**
     * Logout from email service asked by protocol client application.
     * 
     * @param username Email address of the user.
     * @return Logout status to send.
     * @see Status for error codes.
     */
    protected abstract Response logout(String username);

    /**
     * Asks the capabilities of email server.
     * 
     * @return Email server capabilities.
     */
    protected abstract Capabilities getCapabilities();

    /**
     * Asks mailbox status and unread messages count.
     * 
     * @param folderName
     * @return Mailbox status.
     */
    protected abstract MailboxStatus getMailboxStatus(String folderName);

    /**
     * Asks a list of email headers from the mailbox.
     * 
     * @param folderName Folder name in mailbox.
     * @param messageRange Message range to query.
     * @param outputStream Stream where message list will be written.
     * @return Response of the finished task.
     */
    protected abstract Response getMessageList(String folderName, String messageRange,
            OutputStream outputStream);

    /**
     * Protocol client notifies sync status.
     * 
     * @param status Sync status.
     */
    protected abstract void syncStatusNotify(String status);

    /**
     * Asks additional data related to a mail.
     * 
     * @param request Fetch request.
     * @param outputStream Stream where the data will be written.
     * @return Response with the end status.
     * 
     */
    protected abstract Response fetchMessage(FetchRequest request, OutputStream outputStream);

    /**
     * Sends an email request.
     * 
     * @param emailAddress
     * @return Error code.
     */
    protected abstract int sendEmail(String emailAddress, InputStream inputStream);

    /**
     * User cancels sending of email.
     */
    protected abstract void sendEmailCancelled();

    /**
     * Asks for update of a message.
     * 
     * @param update Update request containing all needed information.
     * @return Update response to send.
     */
    protected abstract UpdateResponse updateMessage(UpdateRequest update);

    /**
     * {@inheritDoc}
     * 
     * @see com.nokia.mid.appl.sa.io.common.AbstractServer#open()
     */
    public void open() throws IOException {
        // The base server must be open before the service is registered under SERVICE_NAME.
        super.open();
        registerService(SERVICE_NAME, null, null);
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.nokia.mid.appl.sa.io.common.AbstractServer#createNewSession(com.nokia.mid.s40.io.LocalMessageProtocolConnection)
     */
    public ClientSession createNewSession(LocalMessageProtocolConnection conn) {
        // Each accepted connection gets its own EmailConnection bound to this server.
        return new EmailConnection(conn, this);
    }

    /**
     * Returns the address of this server. The address can be used to pass
     * information about the server between client and server applications.
     * 
     * @return Server address as a string.
     */
    public String getAddress() {
        // EmailConnection uses this name to build the streaming URI prefix.
        return super.getLocalName();
    }
}
