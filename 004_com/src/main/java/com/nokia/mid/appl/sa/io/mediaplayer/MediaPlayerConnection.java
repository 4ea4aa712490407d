package com.nokia.mid.appl.sa.io.mediaplayer;

import com.nokia.mid.appl.sa.io.ServiceConnection2;
import com.nokia.mid.appl.sa.io.convbeb.ConvBEBException;
import com.nokia.mid.appl.sa.io.convbeb.ConvBEBReader;
import com.nokia.mid.appl.sa.io.convbeb.ConvBEBWriter;
import com.nokia.mid.appl.sa.io.convbeb.Element;
import com.nokia.mid.appl.sa.tool.Log;

import java.io.IOException;

/**
 * Class which implements the media player IPC interface. Use this interface to
 * control the playback state, query for track information and get notifications
 * about the playback status.
 */
public class MediaPlayerConnection extends ServiceConnection2
{
    /** Media Player Server's service URI */
    private static final String URI = "localmsg://nokia.media_player";

    /**
     * The method version this library is compatible with.
     */
    public static final String VERSION = "1.0";

    /** Object used to inform the user of this class about player's events. */
    private MediaPlayerListener listener = null;

    // Methods
    private static final String PLAYBACK_METHOD = "setPlaybackState";
    private static final String GET_PLAYBACK_INFO_METHOD = "getPlaybackInfo";
    private static final String GET_STATE_METHOD = "getPlaybackState";
    private static final String GET_SONG_PROGRESS_METHOD = "getSongProgress";

    // Events
    private static final String PLAYBACK_INFO_EVENT = "PlaybackInfoChange";
    private static final String STATE_CHANGE_EVENT = "PlaybackStateChange";
    private static final String SONG_PROGRESS_EVENT = "SongProgressChange";

    /** List of the supported event types */
    private static final String[] EVENTS = {
        PLAYBACK_INFO_EVENT,
        STATE_CHANGE_EVENT,
        SONG_PROGRESS_EVENT
    };

    /**
     * Next transaction id to use in the IPC messages
     */
    private static int nextTransId = 1;

    /**
     * Opens connection to the server
     *
     * @return opened connection
     *
     * @throws IOException
     */
    public static MediaPlayerConnection openConnection() throws IOException
    {
        MediaPlayerConnection conn = new MediaPlayerConnection();
        // The connection is opened here, after construction, because every request method calls
        // checkConnected first.
        conn.open();
        return conn;
    }

    /**
     * Create a connection object.
     *
     * @throws IOException if connection could not be initialized.
     */
    protected MediaPlayerConnection() throws IOException
    {
        // EVENTS lists every event this connection can receive; the listener mask in addListener
        // decides which ones are actually subscribed.
        super(URI, VERSION, EVENTS);
    }

    /**
     * Open the connection to the server. The other methods are only cable to
     * work after the connection has been opened.
     *
     * @throws IOException if we are unable to open the IPC connection.
     */
    protected void open() throws IOException
    {
        super.open();
    }

    /**
     * Add a listener for media player events. Notice that only one listener is
     * supported, and adding a new listener replaces the previous one.
     *
     * @param newListener Listener object which is notified from all the events.
     * @param mask event mask, bitwise 'or' of the MediaPlayerListener's event
     *        codes.
     * @throws IOException if there was an error in the communication with
     *         Media Player Server.
     * @throws MediaPlayerException if the Media Player Server returned an
     *         error response.
     */
    public void addListener(MediaPlayerListener newListener, int mask)
        throws IOException, MediaPlayerException
    {
        // The listener is replaced before any subscription is sent, so if addEventMethod throws,
        // the new listener stays set. Mask bits other than the three known flags are ignored, and
        // a mask of 0 only stores the listener.
        listener = newListener;

        if ( 0 != (mask & MediaPlayerListener.PLAYBACK_INFO) ) {
            super.addEventMethod(PLAYBACK_INFO_EVENT);
        }
        if ( 0 != (mask & MediaPlayerListener.PLAYBACK_STATE) ) {
            super.addEventMethod(STATE_CHANGE_EVENT);
        }
        if ( 0 != (mask & MediaPlayerListener.SONG_PROGRESS) ) {
            super.addEventMethod(SONG_PROGRESS_EVENT);
        }
    }

    /**
     * Remove the earlier added events from all the subcriptions.
     */
    public void removeListener()
    {
        // Subscriptions are cleared before the listener is dropped; handleEvent ignores any event
        // that arrives while the listener is null.
        super.setEventMethods(null);
        listener = null;
    }

    /**
     * Set request to the player to invoke an operation.
     *
     * @param operation The operation that is invoked at the player.
     *
     * @throws IOException if there was an error in the communication with
     *         Media Player Server.
     * @throws MediaPlayerException if the Media Player Server returned an error
     *         response.
     * @throws NullPointerException if the operation parameter is null.
     */
    public synchronized void requestOperation(String operation)
        throws NullPointerException, IOException, MediaPlayerException
    {
        if ( operation == null ){
            throw new NullPointerException(
                "MediaPlayerConnection.requestOperation: operation cannot be null"
            );
        }

        // Make sure we are connected before sending any data.
        checkConnected();

        int transId = 0;
        byte[] requestBytes = null;

        try {
            ConvBEBWriter requestMsg = new ConvBEBWriter();
            transId = writeMessageHeader(requestMsg, PLAYBACK_METHOD);
            requestMsg.writeString("operation", operation);
            requestMsg.endStruct();
            requestBytes = requestMsg.getData();
        } catch (IOException ioe) {
            // writeRequestError always rethrows, so the send below never runs with null
            // requestBytes or a zero transId.
            writeRequestError(PLAYBACK_METHOD, ioe);
        }

        // This reply carries only a "result" string; any value other than OK is raised as
        // MediaPlayerException.
        sendAndReceive(PLAYBACK_METHOD, requestBytes, transId);
    }

    /**
     * Get the current playback state from the media player
     *
     * @param subscribe If the application needs to subscribe for playback state
     *        change updates, the parameter should be set to true
     *
     * @return Returns current playback state from the player
     *
     * @throws IOException if there was an error in the communication with
     *         Media Player Server.
     * @throws MediaPlayerException if the Media Player Server returned an error
     *         response.
     */
    public synchronized String getPlaybackState(boolean subscribe)
        throws IOException, MediaPlayerException
    {
        // Make sure we are connected before sending any data.
        checkConnected();

        int transId = 0;
        byte[] requestBytes = null;

        try {
            ConvBEBWriter requestMsg = new ConvBEBWriter();
            transId = writeMessageHeader(requestMsg, GET_STATE_METHOD);
            requestMsg.writeBoolean("subscribe", subscribe);
            requestMsg.endStruct();
            requestBytes = requestMsg.getData();
        } catch (IOException ioe) {
            writeRequestError(GET_STATE_METHOD, ioe);
        }

        String returnValue = null;

        try{
            // Unlike setPlaybackState, this reply has no "result" field. The reader is
            // stream-based, so "state" must be read before the end of the event struct.
            ConvBEBReader resp = sendAndReceive(requestBytes, transId);
            Element e = resp.readElement("state");
            returnValue = e.getStringValue();
            // end of the "event" struct
            resp.readElement("event", -2);
        } catch (ConvBEBException cbe) {
            // ConvBEBException is wrapped so callers only deal with the declared IOException and
            // MediaPlayerException.
            throw new IOException(
                "MediaPlayerConnection: " + GET_STATE_METHOD + " failed, " + cbe
            );
        }

        return returnValue;
    }

    /**
     * Get the current playback info from the Media Player.
     *
     * @param subscribe If the application needs to subscribe for playback info
     *        updates, the parameter should be set to true
     *
     * @return Current playback info from the player
     *
     * @throws IOException if there was an error in the communication with
     *         Media Player Server.
     * @throws MediaPlayerException if the Media Player Server returned an error
     *         response.
     */
    public synchronized PlaybackInfo getPlaybackInfo(boolean subscribe)
        throws IOException, MediaPlayerException
    {
        // Make sure we are connected before sending any data.
        checkConnected();

        int transId = 0;
        byte[] requestBytes = null;

        try {
            ConvBEBWriter requestMsg = new ConvBEBWriter();
            transId = writeMessageHeader(requestMsg, GET_PLAYBACK_INFO_METHOD);
            requestMsg.writeBoolean("subscribe", subscribe);
            requestMsg.endStruct();
            requestBytes = requestMsg.getData();
        } catch (IOException ioe) {
            writeRequestError(GET_PLAYBACK_INFO_METHOD, ioe);
        }

        PlaybackInfo returnValue = null;

        try {
            ConvBEBReader resp = sendAndReceive(requestBytes, transId);
            // PlaybackInfo consumes its own struct, which leaves the reader positioned at the end
            // of the enclosing event struct.
            returnValue = new PlaybackInfo(resp);
            // end of the "event" struct
            resp.readElement("event", -2);
        } catch (ConvBEBException cbe) {
            throw new IOException(
               "MediaPlayerConnection: " + GET_PLAYBACK_INFO_METHOD + " failed, " + cbe
            );
        }

        return returnValue;
    }

    /**
     * Get the current song progress from the Media Player.
     *
     * @param subscribe If the application needs to subscribe for song progress
     *        updates, the parameter should be set to true
     *
     * @return Current song progress, or null if the server sent no progress data
     *
     * @throws IOException if there was an error in the communication with
     *         Media Player Server.
     * @throws MediaPlayerException if the Media Player Server returned an error
     *         response.
     */
    public synchronized SongProgress getSongProgress(boolean subscribe)
        throws IOException, MediaPlayerException
    {
        // Make sure we are connected before sending any data.
        checkConnected();

        int transId = 0;
        byte[] requestBytes = null;

        try {
            ConvBEBWriter requestMsg = new ConvBEBWriter();
            transId = writeMessageHeader(requestMsg, GET_SONG_PROGRESS_METHOD);
            requestMsg.writeBoolean("subscribe", subscribe);
            requestMsg.endStruct();
            requestBytes = requestMsg.getData();
        } catch (IOException ioe) {
            writeRequestError(GET_SONG_PROGRESS_METHOD, ioe);
        }

        SongProgress returnValue = null;

        try{
            ConvBEBReader resp = sendAndReceive(requestBytes, transId);
            // This returns null when the server sent neither elapsed nor duration, and that null
            // is passed straight to the caller.
            returnValue = parseSongProgress(resp);
            // end of the "event" struct
            resp.readElement("event", -2);
        } catch (ConvBEBException cbe) {
            throw new IOException(
                "MediaPlayerConnection: " + GET_SONG_PROGRESS_METHOD + " failed, " + cbe
            );
        }

        return returnValue;
    }

    /**
     * Get supported MIME types from the platform
     *
     * @return Array of supported MIME types. If encoding is not Conv-BEB or
     * is missing, null is returned.
     *
     * @throws IOException
     * @throws ConvBEBException
     */
    public synchronized String[] getSupportedMimeTypes()
        throws IOException, ConvBEBException
    {
        String enc = getMetadataEncoding();
        byte[] meta = getMetadata();

        // Returns null when there is no metadata encoding or the metadata is empty.
        if ( enc == null || meta == null || meta.length == 0 ) {
            return null;
        }

        // Only Conv-BEB metadata is parsed; any other encoding also yields null.
        if (!enc.equalsIgnoreCase("Conv-BEB")) {
            return null;
        }

        ConvBEBReader msg = new ConvBEBReader(getMetadata());
        // array of string elements
        return (String[])msg.readElement().getArray(10);
    }

    /**
     * Close the IPC connection
     */
    public void close()
    {
        super.close();
    }

    /**
     * Shared by requests whose reply contains nothing but a status. Parse errors are turned into
     * IOException, naming the failing method.
     */
    private synchronized void sendAndReceive(
        String methodName, byte[] data, int transId
    ) throws IOException, MediaPlayerException
    {
        try {
            ConvBEBReader response = sendAndReceive(data, transId);
            parseBasicResponse(response);
        } catch (ConvBEBException e) {
            throw new IOException(
                "MediaPlayerConnection: " + methodName + " failed, " + e
            );
        }
    }

    /**
     * Helper function to parse the received transaction identifier
     * and validate it.
     *
     * @param  msg     stream-based reader of the message
     * @param  transId expected transaction id
     */
    private void parseTransId(
        ConvBEBReader msg, int transId
    ) throws IOException, ConvBEBException, MediaPlayerException
    {
        Element elem = msg.readElement("trans_id");
        int received = elem.getUShortValue();

        if (received != transId) {
            String message = "[MediaPlayerConnection.parseTransId] " +
                "server's response has wrong trans_id=" + received +
                ", should be " + transId;
            Log.error(message);
            throw new MediaPlayerException(message);
        }
    }

    private final void parseBasicResponse(ConvBEBReader resp)
        throws IOException, ConvBEBException, MediaPlayerException
    {
        // The whole reply, including the end of the struct, is consumed before the status is
        // checked, so a non-OK result still leaves the reader at the end of the message.
        Element e = resp.readElement("result");
        String result = e.getStringValue();
        // end of the "event" struct
        resp.readElement("event", -2);
        checkStatus(result);
    }

    private SongProgress parseSongProgress(ConvBEBReader reader)
        throws IOException, ConvBEBException, MediaPlayerException
    {
        // If only one field arrives, the other stays 0. For example, elapsed=30 alone gives
        // SongProgress(30, 0), whose getProgress is 0.
        boolean foundData = false;
        int elapsedTime = 0;
        int duration = 0;

        // start of the "songProgress" struct
        reader.readElement("songProgress", 15);

        // Reads until the end-of-struct marker (type -2). Field names are matched
        // case-insensitively, and unknown fields are skipped.
        for(;;)
        {
            Element e = reader.readElement();

            // end of the struct
            if (e.getType() == -2) {
                break;
            }

            String name = e.getName();

            if ("elapsed".equalsIgnoreCase(name)) {
                elapsedTime = e.getLongValue();
                foundData = true;
            } else if("duration".equalsIgnoreCase(name)) {
                duration = e.getLongValue();
                foundData = true;
            }
        }

        SongProgress returnValue = null;

        if (foundData) {
            returnValue = new SongProgress(elapsedTime, duration);
        }

        return returnValue;
    }

    /**
     * This function is called when an event is received from the server.
     * Any error while parsing the event is ignored.
     *
     * @param data Event message sent by the server
     */
    protected void handleEvent(byte[] data) throws IOException, ConvBEBException
    {
        // Events are dropped without parsing while no listener is registered.
        if (listener == null) {
            // No listener registered so cannot call the observer.
            return;
        }

        ConvBEBReader msg = new ConvBEBReader(data);

        try {
            // "event" struct start, method name and transaction id
            msg.readElement("event", 14);
            String name = msg.readElement("name", 13).getMethodValue();
            msg.readElement("trans_id", 5);

            // Event names are matched case-insensitively.
            if (PLAYBACK_INFO_EVENT.equalsIgnoreCase(name)) {
                PlaybackInfo info = new PlaybackInfo(msg);
                // The listener is read again here because removeListener may clear it while the
                // event is being parsed.
                if ( listener != null ) {
                    listener.playbackInfo(info);
                }
            } else if(STATE_CHANGE_EVENT.equalsIgnoreCase(name)) {
                String state = msg.readElement("state").getStringValue();
                if ( listener != null ) {
                    listener.playbackState(state);
                }
            } else if(SONG_PROGRESS_EVENT.equalsIgnoreCase(name)) {
                SongProgress sp = parseSongProgress(msg);

                // A progress event carrying neither elapsed nor duration produces no callback.
                if ( listener != null && sp != null) {
                    listener.songProgress(sp);
                }
            } else {
                // This exception is caught below along with all parse errors, so an unknown event
                // is dropped without notice.
                throw new MediaPlayerException(
                    "Media Player server sent an unknown event '" + name + "'"
                );
            }

            // end of the "event" struct
            msg.readElement("event", -2);
        } catch(Exception ex) {
        }
    }

    private static final void checkStatus(String result) throws MediaPlayerException
    {
        // Any result other than "OK", in any case, fails. This includes a null result, which
        // produces an exception with a null message.
        if (!"OK".equalsIgnoreCase(result)) {
            throw new MediaPlayerException(result);
        }
    }

    /**
     * The counter is shared by every connection of this class and starts at 1.
     */
    private static int getNextTransId() {
        return nextTransId++;
    }

    public static final int writeMessageHeader(ConvBEBWriter msg, String methodName)
        throws IOException
    {
        // Opens the "event" struct. The caller writes its parameters and then closes it with
        // endStruct.
        msg.startStruct("event");
        msg.writeMethod("name", methodName);
        int transId = getNextTransId();
        // Only the low 16 bits are sent, while the full int is returned; for example, a counter of
        // 65537 goes on the wire as 1.
        msg.writeUShort("trans_id", (short) transId);
        return transId;
    }

    private final void writeRequestError(String methodName, IOException ioe)
        throws IOException
    {
        Log.error(
            "[MediaPlayerConnection.writeRequestError] Failed to create " +
            methodName + " request", ioe
        );
        throw ioe;
    }
}
