package com.nokia.mid.appl.sa.io.messaging;

import com.nokia.mid.appl.sa.io.ServiceConnectionS40Codec;
import com.nokia.mid.appl.sa.tool.Log;
import com.nokia.mid.s40.codec.DataDecoder;
import com.nokia.mid.s40.codec.DataEncoder;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Implements an messaging client connection channel to messaging server.
 */
public class
    MessagingConnection
    extends ServiceConnectionS40Codec
{
    // Used server URI
    private static final String SERVER_URI = "localmsg://nokia.messaging";

    // Protocol version
    private static final String VERSION = "2.1";

    // Client -> Server message names
    private static final String SUBSCRIBE_APP_MSG = "SubscribeApplicationMessages";
    private static final String SUBSCRIBE_MSG     = "SubscribeMessages";
    private static final String SUBSCRIBE_CHANGES_TO_MSG = "SubscribeChangesToMessages";
    private static final String UNSUBSCRIBE      = "Unsubscribe";
    private static final String APP_MSG_NOTIFY   = "ApplicationMessageNotify";
    private static final String MESSAGE_NOTIFY   = "MessageNotify";
    private static final String CHANGE_TO_MSG_NOTIFY = "ChangeToMessageNotify";

    private static final String SEND_MESSAGE        = "SendMessage";
    private static final String SEND_MMS_MESSAGE    = "SendMMSMessage";
    private static final String CHANGE_MSG_STATUS   = "ChangeMessageStatus";
    private static final String GET_MSG_ID_LIST     = "GetMessageIdList";
    private static final String GET_MSG_ENTITY      = "GetMessageEntity";
    private static final String GET_MAILBOX_LIST    = "GetMailboxList";
    private static final String DELETE_MAILBOX      = "DeleteMailbox";
    private static final String DELETE_MESSAGES     = "DeleteMessages";

    // Server asynchronous messages
    private static final String[] EVENTS = { APP_MSG_NOTIFY,
                                             MESSAGE_NOTIFY,
                                             CHANGE_TO_MSG_NOTIFY };

    // Success status
    protected static final byte OK   = 0;
    // Failure status
    protected static final byte FAIL = 1;

    // Protocol strings for literal status definitions
    protected static final String  statuses[]  =
    {
        "OK",
        "Fail"
    };

    // Tells which listener listens which subscription id
    protected static Hashtable listeners = null;

    // ----------------------------------------------------------------------

    /**
     * Opens MessagingConnection channel. Raises IOException if opening
     * connection with Messaging Server is not possible.
     *
     * @return Connection channel for messaging.
     *
     * @exception IOException in case of I/O error.
     */
    public static MessagingConnection openConnection() throws IOException
    {
        // The instance is returned only after open succeeded. If open throws, the caller never
        // receives a connection to close.
        MessagingConnection con = new MessagingConnection();
        con.open();
        return con;
    }

    // ----------------------------------------------------------------------

    /**
     * Constructor
     */
    protected MessagingConnection()
    {
        // EVENTS names the methods the server may send unrequested. handleEvent dispatches on
        // exactly these three.
        super( SERVER_URI, VERSION, EVENTS );
    }


    // ----------------------------------------------------------------------

    /**
     * See ServiceConnectionS40Codec.open().
     */
    protected void open() throws IOException
    {
        super.open();
    }

    // ----------------------------------------------------------------------

    /**
     * See ServiceConnectionS40Codec.close().
     */
    public void close()
    {
        super.close();
    }

    // ----------------------------------------------------------------------
    // Client -> Messaging Server Messages

    /**
     * Subscribes Application Messages.
     *
     * @param listener      Listener for Application Messages. This parameter
     *                      must match with subscription id so that event
     *                      handling succeeds correctly.
     *
     * @param destinationPort   Destination port of messages interested in
     *                          subscribing to.
     *
     * @return                  subscriptionId
     *
     * @exception IOException Raised in any kind of communication error.
     */
    public int
    subscribeAppMsg(
        final MessageListener   listener,
        final int   destinationPort )
    throws IOException
    {
        Log.note("[MessagingConnection.subscribeAppMsg]-->");

        // Rejected before any request is encoded, so nothing is subscribed on the server.
        if ( listener == null )
        {
            Log.note(
                "[MessagingConnection.subscribeAppMsg] error:" +
                " Null parameter not allowed!" );

            throw new IllegalArgumentException( "Null parameter not allowed!");
        }

        // Write payload
        DataEncoder encoder =
            new DataEncoder( "Conv-BEB" );

        // Make request and write header
        final short transactionId =
            MessagingConnection.this.writeMessageHeader(
                encoder, SUBSCRIBE_APP_MSG );

        // Adds destination port
        encoder.put(
            5,
            "destination_port",
            destinationPort );

        // Close event
        encoder.putEnd(
            14,
            "event" );

        // Send request
        final DataDecoder decoder =
            this.sendAndReceive(
                encoder.getData(), transactionId );

        // Check status
        MessagingConnection.this.checkStatus(
            decoder, true );

        final int subscriptionId = (int) decoder.getInteger(
            5 );

        decoder.getEnd( 14 );

        // A subscription id of -1 is still returned to the caller, but no listener is registered
        // for it, so no events are dispatched for that id.
        if ( subscriptionId != -1)
        {
            // listeners is static, so every MessagingConnection shares one table keyed by
            // subscription id. It is set back to null when the last subscription is removed, which
            // is why it is recreated lazily here.
            if ( this.listeners == null )
            {
                this.listeners = new Hashtable();
            }

            // The listener is registered only after checkStatus accepted the reply, so a failed
            // subscribe leaves no entry. If the server hands out an id already in the table, the
            // older listener for it is replaced.
            this.listeners.put( new Integer( subscriptionId ), listener );
        }

        return subscriptionId;
    }


    // ----------------------------------------------------------------------

    /**
     * Subscribes New Messages.
     *
     * @param listener      Listener for messages. This parameter
     *                      must match with subscription id so that event
     *                      handling succeeds correctly.
     *
     * @return                  subscriptionId
     *
     * @exception IOException Raised in any kind of communication error.
     * @see MessageListener#handleNewMessage
     */
    public int
    subscribeMessages(
        final MessageListener listener )
    throws IOException
    {
        Log.note("[MessagingConnection.subscribeMessages]-->");

        if ( listener == null )
        {
            Log.note(
                "[MessagingConnection.subscribeMessages] error:" +
                " Null parameter not allowed!" );

            throw new IllegalArgumentException( "Null parameter not allowed!");
        }

        // Write payload
        DataEncoder encoder =
            new DataEncoder( "Conv-BEB" );

        // Make request and write header
        final short transactionId =
            MessagingConnection.this.writeMessageHeader(
                encoder, SUBSCRIBE_MSG );

        // Close event
        encoder.putEnd(
            14,
            "event" );

        // Send request
        final DataDecoder decoder =
            this.sendAndReceive(
                encoder.getData(), transactionId );

        // Check status
        MessagingConnection.this.checkStatus(
            decoder, true );

        final int subscriptionId = (int) decoder.getInteger(
            5 );

        decoder.getEnd( 14 );

        // Same rule as in subscribeAppMsg: -1 is returned but never registered.
        if ( subscriptionId != -1)
        {
            if ( this.listeners == null )
            {
                this.listeners = new Hashtable();
            }

            this.listeners.put( new Integer( subscriptionId ), listener );
        }

        return subscriptionId;
    }

    // ----------------------------------------------------------------------

    /**
     * Subscribes Message Status Changes.
     *
     * @param listener      Listener for messages. This parameter
     *                      must match with subscription id so that event
     *                      handling succeeds correctly.
     * @param messageFilter Message filter object.
     *
     * @return                  subscriptionId
     *
     * @exception IOException Raised in any kind of communication error.
     */
    public int
    subscribeChangesToMsg(
        final MessageListener listener,
        final MessageFilter   messageFilter )
    throws IOException
    {
        Log.note("[MessagingConnection.subscribeChangesToMsg]-->");

        // Both are checked before encoding because every filter field is written into the request.
        if ( messageFilter == null ||
             listener == null )
        {
            Log.note(
                "[MessagingConnection.subscribeChangesToMsg] error:" +
                " Null parameter not allowed!" );

            throw new IllegalArgumentException( "Null parameter not allowed!");
        }

        // Write payload
        DataEncoder encoder =
            new DataEncoder( "Conv-BEB" );

        // Make request and write header
        final short transactionId =
            MessagingConnection.this.writeMessageHeader(
                encoder, SUBSCRIBE_CHANGES_TO_MSG );

        // Adds message filter
        encoder.put(
            10,
            "message_type",
            messageFilter.getType() );
        encoder.put(
            10,
            "message_status",
            messageFilter.getStatus() );
        encoder.put(
            10,
            "address",
            messageFilter.getAddress() );
        encoder.put(
            0,
            "date_included",
            messageFilter.isDateIncluded() );
        encoder.put(
            7,
            "start_date",
            messageFilter.getStartDate() );
        encoder.put(
            7,
            "end_date",
            messageFilter.getEndDate() );

        // Close event
        encoder.putEnd(
            14,
            "event" );

        // Send request
        final DataDecoder decoder =
            this.sendAndReceive(
                encoder.getData(), transactionId );

        // Check status
        MessagingConnection.this.checkStatus(
            decoder, true );

        final int subscriptionId = (int) decoder.getInteger(
            5 );

        decoder.getEnd( 14 );

        if ( subscriptionId != -1)
        {
            if ( this.listeners == null )
            {
                this.listeners = new Hashtable();
            }

            // Registered only after an OK status, and shared with every other connection through
            // the static table.
            this.listeners.put( new Integer( subscriptionId ), listener );
        }

        return subscriptionId;
    }


    // ----------------------------------------------------------------------

    /**
     * Unsubscribes a messaging listener.
     *
     * @param listener      Listener whose registration must be cancelled.
     * @param subscriptionId Subscription id the listener was registered with.
     *
     * @exception IOException Raised in any kind of communication error.
     */
    public void
    unsubscribe(
        final MessageListener listener,
        final int   subscriptionId )
    throws IOException
    {
        Log.note("[MessagingConnection.unsubscribe]-->");

        if ( listener == null )
        {
            Log.note(
                "[MessagingConnection.unsubscribe] error:" +
                " Null parameter not allowed!" );

            throw new IllegalArgumentException( "Null parameter not allowed!");
        }

        // Hashtable.contains searches values, so this only proves that the listener holds some
        // subscription. The next check ties it to this particular id. Both checks run before any
        // request is sent, so a mismatch costs no round trip.
        if ( this.listeners == null ||
             this.listeners.size() <= 0 ||
             this.listeners.contains( listener ) == false )
        {
            Log.note(
                "[MessagingConnection.unsubscribe] error:" +
                " listener not found!" );

            throw new IOException( "listener not found!");
        }
        else if ( this.listeners.get( new Integer( subscriptionId ) ) != listener )
        {
            Log.note(
                "[MessagingConnection.unsubscribe] error:" +
                " subscriptionId and listener don't match!" );

            throw new IOException( "subscriptionId and listener don't match!");
        }

        // Write payload
        DataEncoder encoder =
            new DataEncoder( "Conv-BEB" );

        // Make request and write header
        final short transactionId  =
            MessagingConnection.this.writeMessageHeader(
                encoder, UNSUBSCRIBE );

        // Adds subscription id
        encoder.put(
            5,
            "subscription_id",
            subscriptionId );

        // Close event
        encoder.putEnd(
            14,
            "event" );

        // Send request
        final DataDecoder decoder =
            this.sendAndReceive(
                encoder.getData(), transactionId );

        // Check status
        MessagingConnection.this.checkStatus(
            decoder, true );

        decoder.getEnd( 14 );

        // The entry is removed only after the server confirmed with OK. If unsubscribe fails,
        // events keep reaching the listener.
        this.listeners.remove( new Integer( subscriptionId ) );

        // Dropping the empty table lets handleEvent return at once without decoding anything.
        if ( this.listeners.size() <= 0 )
        {
            this.listeners = null;
        }
    }

    // ----------------------------------------------------------------------

    /**
     * Sends an outgoing SMS
     *
     * @param source_port            Source port.
     *
     * @param destination_port       Destination port.
     *
     * @param address                Address of the recipient.
     *
     * @param message                SMS message text.
     *
     * @exception IOException Raised in any kind of communication error.
     */
    public void
    sendSMS(
        final int    source_port,
        final int    destination_port,
        final String address,
        final String message )
    throws IOException
    {
        Log.note("[MessagingConnection.sendSMS]-->");

        // Ports are sent as given, with no range check.
        if ( address == null ||
             message == null )
        {
            Log.note(
                "[MessagingConnection.sendSMS] error:" +
                " Null parameter not allowed!" );

            throw new IllegalArgumentException( "Null parameter not allowed!");
        }

        // Write payload
        DataEncoder encoder =
            new DataEncoder( "Conv-BEB" );

        // Make request and write header
        final short transactionId  =
            MessagingConnection.this.writeMessageHeader(
                encoder, SEND_MESSAGE );

        // Write message data
        encoder.put(
            5,
            "source_port",
            source_port );

        encoder.put(
            5,
            "destination_port",
            destination_port );

        encoder.put(
            10,
            "address",
            address );

        encoder.put(
            10,
            "message",
            message );

        // Close event
        encoder.putEnd(
            14,
            "event" );

        // Send request
        final DataDecoder decoder =
            sendAndReceive(
                encoder.getData(), transactionId );

        // Check status
        MessagingConnection.this.checkStatus(
            decoder, true );

        decoder.getEnd( 14 );
    }


    // ----------------------------------------------------------------------

    /**
     * Sends an outgoing MMS
     *
     * @param mms_message            MMS Message object.
     *
     * @return                       MMSResponseStatus object
     *
     * @exception IOException Raised in any kind of communication error.
     */
    public MMSResponseStatus
    sendMMSMessage(
        final MMSMessage mms_message )
    throws IOException
    {
        Log.note("[MessagingConnection.sendMMSMessage]-->");

        if ( mms_message == null )
        {
            Log.note(
                "[MessagingConnection.sendMMSMessage] error:" +
                " Null parameter not allowed!" );

            throw new IllegalArgumentException( "Null parameter not allowed!");
        }

        // Write payload
        DataEncoder encoder =
            new DataEncoder( "Conv-BEB" );

        // Make request and write header
        final short transactionId  =
            MessagingConnection.this.writeMessageHeader(
                encoder, SEND_MMS_MESSAGE );

        // Write message data
        mms_message.write( encoder );

        // Close event
        encoder.putEnd(
            14,
            "event" );

        // Send request
        final DataDecoder decoder =
            sendAndReceive(
                encoder.getData(), transactionId, 0L );

        // This reply is not passed through checkStatus. Its first string is kept as is in the
        // returned MMSResponseStatus, so a failure status does not raise an exception here; the
        // caller must inspect it.
        final String response_status =
            decoder.getString( 10 );
        Log.note(
            "[MessagingConnection.sendMMSMessage] response status = " +
            response_status );


        // This 64-bit id is read from the reply and is separate from the 16-bit request
        // transaction id.
        final long transactionid =
            decoder.getInteger ( 7 );

        decoder.getEnd( 14 );

        return new MMSResponseStatus( response_status,
                                      transactionid );
    }


    // ----------------------------------------------------------------------

    /**
     * Change the status of a message
     *
     * @param message_id            Message Id
     *
     * @param message_status        New message status
     *
     * @exception IOException           Raised in any kind of communication
     *                                  error.
     *
     * @exception IllegalArgumentException
     */
    public void
    changeMessageStatus(
        final long   message_id,
        final String message_status )
    throws IOException, IllegalArgumentException
    {
        Log.note("[MessagingConnection.changeMessageStatus]-->");

        if ( message_status == null )
        {
            Log.note(
                "[MessagingConnection.changeMessageStatus] error:" +
                " Null parameter not allowed!" );

            throw new IllegalArgumentException( "Null parameter not allowed!");
        }


        // Write payload
        DataEncoder encoder =
            new DataEncoder( "Conv-BEB" );

        // Make request and write header
        final short transactionId  =
            MessagingConnection.this.writeMessageHeader(
                encoder, CHANGE_MSG_STATUS );

        // Write message data
        encoder.put(
            7,
            "message_id",
            message_id );

        encoder.put(
            10,
            "message_status",
            message_status );

        // Close event
        encoder.putEnd(
            14,
            "event" );

        // Send request
        final DataDecoder decoder =
            this.sendAndReceive(
                encoder.getData(), transactionId );

        // Check status
        MessagingConnection.this.checkStatus(
            decoder, true );

        // The server echoes the id it updated. A different id is treated as an error even though
        // the status was OK.
        final long updatedId = decoder.getInteger(
            7 );
        if ( updatedId != message_id )
        {
            throw new IOException( "Expected message id= " + message_id +
                " while received id= " + updatedId );
        }

        decoder.getEnd( 14 );
    }

    // ----------------------------------------------------------------------

    /**
     * Gets message ids. Use MessageFilter object to filter message list
     * contents. If isDateIncluded in MessageFilter is set to true, both
     * messageId and date are set. Otherwise only messageId is set.
     *
     * @param  messageFilter        Message filter
     *
     * @return                      List of Messages, which include messageId,
     *                              and date object (if isDateIncluded was set
     *                              to true)
     *
     * @exception IOException           Raised in any kind of communication
     *                                  error.
     */

    public Message[]
    getMsgIdList(
        final MessageFilter   messageFilter )
    throws IOException
    {
        Log.note("[MessagingConnection.getMsgIdList]-->");

        if ( messageFilter == null )
        {
            Log.note(
                "[MessagingConnection.getMsgIdList] error:" +
                " Null parameter not allowed!" );

            throw new IllegalArgumentException( "Null parameter not allowed!");
        }

        // Write payload
        DataEncoder encoder =
            new DataEncoder( "Conv-BEB" );

        // Make request and write header
        final short transactionId  =
            MessagingConnection.this.writeMessageHeader(
                encoder, GET_MSG_ID_LIST );

        // Adds message filter
        encoder.put(
            10,
            "message_type",
            messageFilter.getType() );
        encoder.put(
            10,
            "message_status",
            messageFilter.getStatus() );
        encoder.put(
            10,
            "address",
            messageFilter.getAddress() );
        // date_included also decides whether the reply carries a date for every entry.
        encoder.put(
            0,
            "date_included",
            messageFilter.isDateIncluded() );
        encoder.put(
            7,
            "start_date",
            messageFilter.getStartDate() );
        encoder.put(
            7,
            "end_date",
            messageFilter.getEndDate() );

        // Close event
        encoder.putEnd(
            14,
            "event" );

        // Send request
        final DataDecoder decoder =
            this.sendAndReceive(
                encoder.getData(), transactionId );

        // Check status
        MessagingConnection.this.checkStatus(
            decoder, true );

        // The reply wraps its items in a type-16 container, the same type the requests use for
        // entries, and each message sits in its own type-15 block.
        decoder.getStart( 16 );

        final Vector vector = new Vector();

        Message message = null;

        Object tmpObject = null;

        int next = decoder.getType();

        // Reading stops when the next item is the closing container. A decode error also ends the
        // loop, and the messages collected so far are still returned.
        while ( next != 16 )
        {
            try
            {
                decoder.getStart( 15 );
                message = new Message();
                message.setId( decoder.getInteger( 7 ) );

                // A date is read per entry only when the filter asked for one. This check must
                // therefore mirror the date_included value sent in the request, or the id and date
                // reads fall out of step.
                if (messageFilter.isDateIncluded() == true)
                {
                    message.setDate( decoder.getInteger( 7 ) );
                }

                decoder.getEnd( 15 );

                vector.addElement( message );

                next = decoder.getType();
            }
            catch( IOException ioe )
            {
                Log.note( "[MessagingConnection.getMsgIdList] end of array" );
                break;
            }
        }

        Message[]   ret = new Message[ vector.size() ];

        Log.note( "[MessagingConnection.getMsgIdList] copying" );

        vector.copyInto( ret );

        decoder.getEnd( 16 );

        decoder.getEnd( 14 );

        return ret;
    }

    // ----------------------------------------------------------------------

    /**
     * Get complete information for a message
     *
     * @param  messageId          Message id
     *
     * @return                      Message object containing the complete
     *                              message information.
     *
     * @exception IOException           Raised in any kind of communication
     *                                  error.
     */

    public Message
    getMessageEntity(
        final long   messageId )
    throws IOException
    {
        Log.note("[MessagingConnection.getMessageEntity]-->");

        // Write payload
        final DataEncoder encoder =
            new DataEncoder( "Conv-BEB" );

        // Make request and write header
        final short transactionId  =
            this.writeMessageHeader(
                encoder, GET_MSG_ENTITY );

        // Adds message id
        encoder.put(
            7,
            "message_id",
            messageId );


        // entries
        encoder.putStart(
            16,
            "entries" );

        // Each requested element name comes back under the same name and is matched by
        // parseMessage.
        encoder.put(
            10,
            "entity_element",
            "message_type" );

        encoder.put(
            10,
            "entity_element",
            "message_status" );

        encoder.put(
            10,
            "entity_element",
            "attachment" );

        encoder.put(
            10,
            "entity_element",
            "mailbox_name" );

        encoder.put(
            10,
            "entity_element",
            "subject" );

        encoder.put(
            10,
            "entity_element",
            "display_name" );

        encoder.put(
            10,
            "entity_element",
            "body_text" );

        encoder.put(
            10,
            "entity_element",
            "address" );

        encoder.put(
            10,
            "entity_element",
            "date" );

        encoder.put(
            10,
            "entity_element",
            "location" );

        encoder.putEnd(
            16,
            "entries" );


        // Close event
        encoder.putEnd(
            14,
            "event" );

        // Send request
        final DataDecoder decoder =
            this.sendAndReceive(
                encoder.getData(), transactionId );

        // Check status
        MessagingConnection.this.checkStatus(
            decoder, true );

        // parseMessage reads the message id and field list that follow the status.
        final Message message = parseMessage( decoder );

        decoder.getEnd( 14 );
        return message;
    }


    // ----------------------------------------------------------------------

    /**
     * Deletes mailbox
     *
     * @param user_name             User name.
     *
     * @exception IOException       Raised in any kind of communication
     *                              error.
     */

    public void
    deleteMailbox(
        final String user_name)
    throws IOException
    {
        Log.note("[MessagingConnection.deleteMailbox]-->");

        if ( user_name == null )
        {
            Log.note(
                "[MessagingConnection.deleteMailbox] error:" +
                " Null parameter not allowed!" );

            throw new IllegalArgumentException( "Null parameter not allowed!");
        }

        // Write payload
        final DataEncoder encoder =
            new DataEncoder( "Conv-BEB" );

        // Make request and write header
        final short transactionId  =
            this.writeMessageHeader(
                encoder, DELETE_MAILBOX );

        // Adds user_name
        encoder.put(
            10,
            "user_name",
            user_name );

        // Close event
        encoder.putEnd(
            14,
            "event" );

        // Send request
        final DataDecoder decoder =
            this.sendAndReceive(
                encoder.getData(), transactionId );

        // Check status
        MessagingConnection.this.checkStatus(
            decoder, true );

        decoder.getEnd( 14 );
    }

    // ----------------------------------------------------------------------

    /**
     * Lists client's mailboxes.
     *
     * @return                      List of mailboxes, which include user_name,
     *                              and account_name.
     *
     * @exception IOException           Raised in any kind of communication
     *                                  error.
     */
    public Mailbox[]
    getMailboxList()
    throws IOException
    {
        Log.note("[MessagingConnection.getMailboxList]-->");

        // Write payload
        final DataEncoder encoder =
            new DataEncoder( "Conv-BEB" );

        // Make request and write header
        final short transactionId  =
            this.writeMessageHeader(
                encoder, GET_MAILBOX_LIST );

        // Close event
        encoder.putEnd(
            14,
            "event" );

        // Send request
        final DataDecoder decoder =
            this.sendAndReceive(
                encoder.getData(), transactionId );

        // Check status. The type-16 list follows the status.
        MessagingConnection.this.checkStatus(
            decoder, true );

        decoder.getStart( 16 );
        final Vector vector = new Vector();

        Mailbox mailbox = null;

        Object tmpObject = null;

        int next = decoder.getType();

        while ( next != 16 )
        {
            try
            {
                decoder.getStart( 15 );
                mailbox = new Mailbox();

                // Loops through the name-value pairs inside a list
                while( decoder.listHasMoreItems() )
                {
                    // Stores different kind of object data
                    if ( decoder.getName().equalsIgnoreCase( "user_name" ) )
                    {
                        mailbox.setUsername(
                            decoder.getString( 10 ) );
                    }
                    else if ( decoder.getName().equalsIgnoreCase(
                        "account_name" ) )
                    {
                        mailbox.setAccountName(
                            decoder.getString( 11 ) );
                    }
                    else
                    {
                        // This is caught by the loop's own catch, so an unrecognized name ends the
                        // scan. The mailbox in progress is dropped, and those read before it are
                        // still returned.
                        throw new IOException( "Message corrupt!" );
                    }
                }

                decoder.getEnd( 15 );

                vector.addElement( mailbox );

                next = decoder.getType();
            }
            catch( IOException ioe )
            {
                break;
            }
        }

        Mailbox[]   ret = new Mailbox[ vector.size() ];

        vector.copyInto( ret );

        decoder.getEnd( 16 );

        decoder.getEnd( 14 );

        // An empty list is returned as null rather than as a zero-length array, so callers must
        // test for null.
        if ( ret.length < 1 )
        {
            return null;
        }

        return ret;
    }


    // ----------------------------------------------------------------------

    /**
     * Deletes messages
     *
     * @param messageIdList         List of message ids.
     *
     * @return                      List containing the ids of messages
     *                              that could not be deleted
     *
     * @exception IOException           Raised in any kind of communication
     *                                  error.
     */

    public long[]
    deleteMessages(
        final long[] messageIdList )
    throws IOException
    {
        Log.note("[MessagingConnection.deleteMessages]-->");

        // Null and empty id lists are rejected locally and never sent.
        if ( messageIdList == null ||
             messageIdList.length < 1 )
        {
            Log.note(
                "[MessagingConnection.deleteMessages] error:" +
                " Null or empty parameter not allowed!" );

            throw new IllegalArgumentException(
                "Null or empty parameter not allowed!");
        }

        // Write payload
        DataEncoder encoder =
            new DataEncoder( "Conv-BEB" );

        // Make request and write header
        final short transactionId  =
            MessagingConnection.this.writeMessageHeader(
                encoder, DELETE_MESSAGES );

        // entries
        encoder.putStart(
            16,
            "entries" );

        // All ids go into one entries list in array order. Duplicates are sent as given.
        for( int i = 0; i < messageIdList.length; ++i )
        {
            // Adds message id
            encoder.put(
                7,
                "message_id",
                messageIdList[ i ] );
        }
        encoder.putEnd(
            16,
            "entries" );

        // Close event
        encoder.putEnd(
            14,
            "event" );

        // Send request
        final DataDecoder decoder =
            this.sendAndReceive(
                encoder.getData(), transactionId );

        // Check status
        final int status =
            MessagingConnection.this.checkStatus(
                decoder, false );

        // The status is read without throwing, because a FAIL reply still lists the ids that could
        // not be deleted.
        decoder.getStart( 16 );

        final Vector vector = new Vector();

        Long failedId = null;

        Object tmpObject = null;

        int next = decoder.getType();

        while ( next != 16 )
        {
            try
            {
                failedId =
                    new Long( decoder.getInteger( 7 ) );

                vector.addElement( failedId );

                next = decoder.getType();
            }
            catch( IOException ioe )
            {
                break;
            }
        }

        final int failedCount = vector.size();
        // FAIL with some ids returns them as a normal result. FAIL with no ids leaves nothing to
        // report and is raised instead. An unrecognized status (-1) with no ids returns an empty
        // array.
        if ( failedCount < 1 &&
            status == FAIL )
        {
            Log.note(
                "[MessagingConnection.deleteMessages]" +
                " status is FAIL but no failed IDs in message, throwing exception!" );

            throw new IOException( "Response status: " +
                MessagingConnection.statuses[ status ] );
        }

        // For example, failed ids 12 and 40 yield {12, 40}. An empty array together with OK means
        // every id was deleted.
        final long[] failedIdList = new long[ failedCount ];

        for( int i = 0; i < failedCount; ++i )
        {
            // The Vector holds Long objects, which are unboxed into the returned array.
            failedIdList[ i ] = ( (Long) vector.elementAt( i ) ).longValue();
        }

        decoder.getEnd( 16 );

        decoder.getEnd( 14 );

        return failedIdList;
    }

    // ----------------------------------------------------------------------
    // Messaging Server -> Client Events

    /**
     * Handles an asynchronous event sent by the messaging server and
     * dispatches it to the listener of its subscription.
     */
    public void
    handleEvent(
        byte[] msg )
    throws IOException
    {
        Log.note("[MessagingConnection.handleEvent]-->");

        // Events that arrive while nothing is subscribed are discarded without being decoded.
        if ( this.listeners == null ||
             this.listeners.size() == 0 )
        {
            return;
        }

        final DataDecoder msg_read =
            new DataDecoder(
                "Conv-BEB", msg, 0, msg.length );

        // Event fields are read in sequence: the method name, then the subscription id, then the
        // fields of the specific event. Every read below depends on this order.
        msg_read.getStart( 14 );

        // Method
        final String method = msg_read.getString( 13 );

        // Subscription id
        final int subscriptionId =
            (int) msg_read.getInteger( 5 );

        Log.note(
            "[MessagingConnection.handleEvent] received event method: " +
            method + " subscription id: " + subscriptionId );

        final MessageListener listener =
            MessagingConnection.this.getListener( subscriptionId );

        // An event for an unknown or already removed subscription id is dropped after only its
        // header was read.
        if ( listener == null )
        {
            Log.note(
                "[MessagingConnection.handleEvent]" +
                " no listener found, return.");

            return;
        }


        if ( method.equalsIgnoreCase( MESSAGE_NOTIFY ) )
        {
            // MessageNotify
            Log.note(
                "[MessagingConnection.handleEvent]" +
                " MessageNotify" );

            final Message message = new Message();

            // MessageNotify carries type, id and address in this order. Reordering these reads
            // would assign values to the wrong fields or fail on a type mismatch.
            message.setType( msg_read.getString( 10 ) );

            message.setId( msg_read.getInteger( 7 ) );

            message.setAddress( msg_read.getString( 10 ) );

            listener.handleNewMessage(
                message, subscriptionId );
        }
        else if ( method.equalsIgnoreCase( APP_MSG_NOTIFY ) )
        {
            // ApplicationMessageNotify
            Log.note(
                "[MessagingConnection.handleEvent]" +
                " ApplicationMessageNotify" );

            final Message message = new Message();

            // In ApplicationMessageNotify the address comes before the body text.
            message.setAddress( msg_read.getString( 10 ) );
            message.setBodyText( msg_read.getString( 10 ) );

            listener.handleApplicationMessage(
                message, subscriptionId );
        }
        else if ( method.equalsIgnoreCase( CHANGE_TO_MSG_NOTIFY ) )
        {
            // ChangeToMessageNotify
            Log.note(
                "[MessagingConnection.handleEvent]" +
                " ChangeToMessageNotify" );

            // Java evaluates arguments left to right, so the string is read before the integer,
            // matching the event layout.
            listener.handleMessageChange( msg_read.getString( 10 ),
                msg_read.getInteger( 7 ),
                subscriptionId );
        }

        // The closing event marker is consumed only after the branch has read its own fields.
        msg_read.getEnd( 14 );
    }

    // ----------------------------------------------------------------------

    private MessageListener
    getListener(
        final int subscriptionId )
    {
        // This assumes listeners is not null. handleEvent checks that before calling.
        return (MessageListener) this.listeners.get(
            new Integer( subscriptionId ) );
     }

    // ----------------------------------------------------------------------

    /**
     * This method parses a message from DataDecoder
     *
     * @param msgRead       DataDecoder
     *
     * @return              Message object.
     *
     * @exception IOException Raised in any kind of communication error.
     */
    private Message parseMessage( final DataDecoder msgRead )
    throws IOException
    {
        Log.note("[MessagingConnection.parseMessage]-->");

        final Message message = new Message();

        // Message id
        message.setId( msgRead.getInteger( 7 ) );

        // The message id comes before the field list. A message_id entry inside the list
        // overwrites it.
        msgRead.getStart( 15 );

        // Fields may arrive in any order. Each one is matched by name, ignoring case, and a
        // repeated field overwrites the earlier value.
        while( msgRead.listHasMoreItems() )
        {
            final String name = msgRead.getName();

            // Stores different kind of object data
            if ( name.equalsIgnoreCase( "message_type" ) )
            {
                Log.note(
                    "[MessagingConnection.parseMessage] message_type" );

                message.setType( msgRead.getString( 10 ) );
            }
            else if ( name.equalsIgnoreCase( "message_status" ) )
            {
                Log.note(
                    "[MessagingConnection.parseMessage] message_status" );

                message.setStatus( msgRead.getString( 10 ) );
            }
            else if ( name.equalsIgnoreCase( "attachment" ) )
            {
                Log.note(
                    "[MessagingConnection.parseMessage] attachment" );

                message.setAttachmentType(
                    (int) msgRead.getInteger( 5 ) );
            }
            else if ( name.equalsIgnoreCase( "mailbox_name" ) )
            {
                Log.note(
                    "[MessagingConnection.parseMessage] mailbox_name" );

                message.setMailboxName( msgRead.getString( 11 ) );
            }
            else if ( name.equalsIgnoreCase( "subject" ) )
            {
                Log.note(
                    "[MessagingConnection.parseMessage] subject" );

                message.setSubject( msgRead.getString( 11 ) );
            }
            else if ( name.equalsIgnoreCase( "display_name" ) )
            {
                Log.note(
                    "[MessagingConnection.parseMessage] display_name" );

                message.setDisplayName( msgRead.getString( 11 ) );
            }
            else if ( name.equalsIgnoreCase( "body_text" ) )
            {
                Log.note(
                    "[MessagingConnection.parseMessage] body_text" );

                message.setBodyText( msgRead.getString( 11 ) );
            }
            else if ( name.equalsIgnoreCase( "message_id" ) )
            {
                Log.note(
                    "[MessagingConnection.parseMessage] message_id" );

                message.setId( msgRead.getInteger( 7 ) );
            }
            else if ( name.equalsIgnoreCase( "address" ) )
            {
                Log.note(
                    "[MessagingConnection.parseMessage] address" );

                message.setAddress( msgRead.getString( 10 ) );
            }
            else if ( name.equalsIgnoreCase( "date" ) )
            {
                Log.note(
                    "[MessagingConnection.parseMessage] date" );

                message.setDate( msgRead.getInteger( 7 ) );
            }
            else if ( name.equalsIgnoreCase( "location" ) )
            {
                Log.note(
                    "[MessagingConnection.parseMessage] location" );

                message.setLocation( msgRead.getString( 10 ) );
            }
        }
        msgRead.getEnd( 15 );

        return message;
    }


    // ----------------------------------------------------------------------

    /**
     * This method returns the full message (all fields) and changes its
     * status to the given one (provided that status != null)
     *
     * @param messageId         Message id
     *
     * @param status            message status after read.
     *
     * @return                  Message object
     *
     * @exception IOException               Raised in any kind of
     *                                      communication error.
     */


    public Message
    readMessage(
        final long   messageId,
        final String status )
    throws IOException, IllegalArgumentException
    {
        // First get the message
        final Message message = this.getMessageEntity( messageId );

        if ( message == null )
        {
            throw new IOException( "Reading message id=" + messageId +
                " failed" );
        }

        // A null status returns the message without changing its status. The status is changed
        // only after the fetch succeeded, so a failed fetch leaves it untouched.
        if ( status != null )
        {
            this.changeMessageStatus( messageId, status );
        }

        return message;
    }


    // ----------------------------------------------------------------------
    // Helpers

    /**
     * Writes message header.
     *
     * @param encoder   Encoder
     * @param name      Message name
     *
     * @return              transaction id
     *
     * @exception IOException Raised if connection ends mysteriously.
     */
    private short
    writeMessageHeader(
        DataEncoder encoder,
        final String name )
    throws IOException
    {
        // This fails before anything is encoded when the connection is not open. As a result, no
        // request is ever built for a closed channel.
        super.checkConnected();

        // Make request
        encoder.putStart(
            14,
            "event" );
        // Every request starts with the same header: event start, then name, then trans_id.
        encoder.put(
            13,
            "name",
            name );
        // header
        final short transaction_id =
            (short)super.getNextTransactionId();
        // The counter value is cut to 16 bits, so 70000 goes out as 4464. This short is what each
        // caller hands to sendAndReceive alongside the payload, so the header and that call always
        // carry the same value.
        encoder.put(
            5,
            "trans_id",
            transaction_id );

        return transaction_id;
    }

    // ----------------------------------------------------------------------

    /**
     * Checks status of a response.
     *
     * @param  decoder    Decoder containing response
     *
     * @param  failOnError Tells if IOException is thrown on status error
     *
     * @return The status.
     *
     * @exception IOException Raised if FAIL statuses involved
     */
     private static int
     checkStatus(
        final DataDecoder decoder,
        final boolean failOnError )
     throws IOException
     {
        // The status stays -1 when the received text matches no entry in statuses.
        int status = -1;

        final String tmp = decoder.getString( 10 );

        Log.note(
            "[MessagingConnection.checkStatus] status = " + tmp );

        // convert from string messages to internally used integers
        for( int i = 0; i < MessagingConnection.statuses.length; ++i )
        {
            // Matching ignores case, and the matching index becomes the status. statuses must
            // therefore keep "OK" at index 0 and "Fail" at index 1 to line up with OK and FAIL.
            if( MessagingConnection.statuses[ i ].equalsIgnoreCase( tmp ) )
            {
                status = i;
                break;
            }
        }

        // With failOnError set, only OK passes. Both FAIL and unrecognized text throw.
        if ( status != MessagingConnection.OK && failOnError == true )
        {
            Log.note(
                "[MessagingConnection.checkStatus]" +
                " response code=" + status );

            // An unknown status has no entry in the table; report it as received
            throw new IOException( "Response status: " +
                ( status >= 0 ? MessagingConnection.statuses[ status ] : tmp ) );
        }

        return status;
    }

    // ----------------------------------------------------------------------

}
// EOF
