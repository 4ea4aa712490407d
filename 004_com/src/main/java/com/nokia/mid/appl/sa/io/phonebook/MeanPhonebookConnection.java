/*
 * Sends phonebook requests over a message connection and turns the replies into results or
 * exceptions. The main request methods follow the same steps. writeHeader opens an event struct
 * and adds the method name, client id and a new transaction id. The method adds its own fields.
 * Then, while holding requestMutex, it calls sendAndReceive, reads the reply element by element,
 * and finishes with responseHandled in a finally block. A status other than Ok becomes a
 * PhonebookException, and a ConvBEBException raised while parsing becomes an IOException. Notify
 * messages arrive through handleEvent, which parses contact data as read does and passes each
 * change to the listener and mode stored by subscribe.
 */
package com.nokia.mid.appl.sa.io.phonebook;

import com.nokia.mid.appl.sa.io.ServiceConnection;
import com.nokia.mid.appl.sa.io.convbeb.ConvBEBException;
import com.nokia.mid.appl.sa.io.convbeb.ConvBEBReader;
import com.nokia.mid.appl.sa.io.convbeb.ConvBEBWriter;
import com.nokia.mid.appl.sa.io.convbeb.Element;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * The constructor is private, so instances come only from the openConnection factories. An
 * instance holds at most one listener and one notify mode at a time.
 */
public class MeanPhonebookConnection extends ServiceConnection
{
    //
    // Internal constants
    //

    private static final int
        DELETE_MODE_ONE = 1,
        DELETE_MODE_ALL = 2;

    //
    // Public constants
    //

    /** Write modes. */
    public static final int
        NEW_CONTACT = 1,
        MODIFY_CONTACT = 2,
        ADD_NEW_FIELDS = 3,
        MODIFY_FIELDS = 4;

    /** Read modes. */
    public static final int
        GET_FIRST = 1,
        GET_LAST = 2,
        GET_CURRENT = 3,
        GET_PREVIOUS = 4,
        GET_NEXT = 5;

    /** Search filter values and notification mode bits. */
    public static final long
        ALPHABETICAL = 1,
        SAVED_ORDER = 2,
        ALL = 0,
        WRITE_NEW = 1,
        WRITE_MODIFY = 2,
        DELETE_ONE = 4,
        DELETE_ALL = 8;

    //
    //
    //

    /** Connection string for the phonebook backend interface. */
    private static final String
        LOCAL_NAME = "localmsg://nokia.phonebook";

    /** This constant describe which protocol versions this
     *  implementation can use. */
    private static final String
        SUPPORTED_VERSIONS = "1.0";

    //
    // Instance variables
    //

    /** This instance variable stores a reference to the
     *  applications phonebook listener which is to be called
     *  whenever a phonebook notify event arrives from the backend.
     */
    private PhonebookListener listener = null;

    /**
     * Bit mask set by a successful subscribe and tested in handleEvent. ALL (0) lets every notify
     * operation through, and unsubscribe leaves this value unchanged.
     */
    private long notifyMode;

    /**
     * Last transaction id handed out. It starts at 0, so the first header carries 1, and it
     * changes only through getTransactionId.
     */
    private int transactionId = 0;

    /**
     * Largest transaction id, the top value of one unsigned byte, matching the writeByte that
     * writeHeader uses for trans_id.
     */
    private static final int MAX_TRANS_ID = 0xff;

    //
    // Constructors
    //

    public static MeanPhonebookConnection openConnection(String formatVers)
        throws IOException
    {
        // create the virtual connection and open it
        MeanPhonebookConnection connection = new
            MeanPhonebookConnection(formatVers);
        // open runs before the object is returned, so if it throws, the caller gets only the
        // IOException and never an unopened connection.
        connection.open();
        // return the now open interface connection
        return connection;
    }

    /**
     * Same as the other factory, but uses SUPPORTED_VERSIONS as the format version.
     */
    public static MeanPhonebookConnection openConnection()
        throws IOException
    {
        // create the virtual connection and open it
        MeanPhonebookConnection connection = new
            MeanPhonebookConnection(SUPPORTED_VERSIONS);
        connection.open();
        // return the now open interface connection
        return connection;
    }


    /** Creates a new phonebook connection. */
    private MeanPhonebookConnection(String formatVers)
    {
        // create parent class
        super(LOCAL_NAME, formatVers, new String[] { "Notify" });
    }

    /** This method closes the phonebook interface connection and
     *  drops the registered listener. */
    public void close()
    {
        super.close();
        // The parent is closed first. The listener is then dropped, so handleEvent finds null and
        // calls nobody.
        listener = null;
    }

    /**
     * Asks for notifications for the operation bits in mode. The listener and mode are stored only
     * after an Ok reply, so a failed subscribe keeps any earlier registration.
     */
    public void subscribe(String intfName,
                          long mode,
                          PhonebookListener listener)
        throws IOException, PhonebookException
    {
        // serialize and send the message
        ConvBEBWriter writer = new ConvBEBWriter();
        int transId = writeHeader("NotifySubscribe", writer, intfName);
        writer.writeULong("notify_mode", mode);
        writer.endStruct();
        byte[] msg = writer.getData();

        // Holding requestMutex for the whole exchange keeps this send, the reading of its reply
        // and responseHandled together against other requests that lock the same object.
        synchronized (requestMutex)
        {
            try
            {
                ConvBEBReader msgReader = sendAndReceive("NotifySubscribe", msg);
                // With isResponse true, parseHeader skips the event start and name and reads only
                // client_id and trans_id.
                parseHeader("NotifySubscribe", transId, msgReader, true, intfName);
                String status = msgReader.readElement("status").getStringValue();
                if (!"Ok".equalsIgnoreCase(status))
                    throw new PhonebookException(status);
                // Requires the closing event element (type -2, the type readContactDataList also
                // treats as an end) directly after status.
                msgReader.readElement("event", -2);
            }
            catch (ConvBEBException e)
            {
                // The ConvBEBException is flattened into the message text, so callers see only
                // IOException or PhonebookException.
                throw new IOException("Message error: " + e);
            }
            finally
            {
                // Runs on every path, including a status other than Ok and a parse failure.
                responseHandled();
            }
        }

        // Set outside the lock, and reached only when nothing above threw.
        notifyMode = mode;
        this.listener = listener;
    }

    /**
     * Sends the same NotifySubscribe request as subscribe. The reply is read as a message named
     * Error with status ProtocolVersionNotNegotiated instead of a header and status field, and
     * neither listener nor mode is stored.
     */
    public void subscribe2(String intfName,
                          long mode,
                          PhonebookListener listener)
        throws IOException, PhonebookException
    {
        // serialize and send the message
        ConvBEBWriter writer = new ConvBEBWriter();
        // The returned transaction id is dropped, since no parseHeader call follows.
        writeHeader("NotifySubscribe", writer, intfName);
        writer.writeULong("notify_mode", mode);
        writer.endStruct();
        byte[] msg = writer.getData();

        synchronized (requestMutex)
        {
            try
            {
                // The reply is received under the name Common rather than under the request's own
                // name.
                ConvBEBReader msgReader = sendAndReceive("Common", msg);
                msgReader.readElement("message", 14);
                msgReader.readElement("name", 13, "Error");
                msgReader.readElement("status", 10, "ProtocolVersionNotNegotiated");
                msgReader.readElement("message", -2);
                msgReader.readElement("event", -2);
            }
            catch (ConvBEBException e)
            {
                throw new IOException("Message error: " + e);
            }
            finally
            {
                responseHandled();
            }
        }
    }

    /**
     * Ends notifications for mode. On an Ok reply only the listener is cleared; notifyMode keeps
     * its old value, but handleEvent then calls nobody.
     */
    public void unsubscribe(String intfName, long mode)
        throws IOException, PhonebookException
    {
        // serialize and send the message
        ConvBEBWriter writer = new ConvBEBWriter();
        int transId = writeHeader("NotifyUnsubscribe", writer, intfName);
        writer.writeULong("notify_mode", mode);
        writer.endStruct();
        byte[] msg = writer.getData();

        String status;

        synchronized (requestMutex)
        {
            try
            {
                ConvBEBReader msgReader = sendAndReceive("NotifyUnsubscribe", msg);
                parseHeader("NotifyUnsubscribe", transId, msgReader, true, intfName);
                status = msgReader.readElement("status").getStringValue();
                if (!"Ok".equalsIgnoreCase(status))
                    throw new PhonebookException(status);
                msgReader.readElement("event", -2);
            }
            catch (ConvBEBException e)
            {
                throw new IOException("Message error: " + e);
            }
            finally
            {
                responseHandled();
            }
        }

        listener = null;

    }

    /**
     * Same NotifyUnsubscribe request as unsubscribe, but expects an Error reply with status
     * ProtocolVersionNotNegotiated and leaves the listener in place.
     */
    public void unsubscribe2(String intfName, long mode)
        throws IOException, PhonebookException
    {
        // serialize and send the message
        ConvBEBWriter writer = new ConvBEBWriter();
        writeHeader("NotifyUnsubscribe", writer, intfName);
        writer.writeULong("notify_mode", mode);
        writer.endStruct();
        byte[] msg = writer.getData();

        synchronized (requestMutex)
        {
            try
            {
                ConvBEBReader msgReader = sendAndReceive("Common", msg);
                msgReader.readElement("message", 14);
                msgReader.readElement("name", 13, "Error");
                msgReader.readElement("status", 10, "ProtocolVersionNotNegotiated");
                msgReader.readElement("message", -2);
                msgReader.readElement("event", -2);
            }
            catch (ConvBEBException e)
            {
                throw new IOException("Message error: " + e);
            }
            finally
            {
                responseHandled();
            }
        }

    }


    /**
     * curData takes precedence: when it is non-null, its toXML output is sent and data is ignored.
     * When curData is null, data is sent as given.
     */
    public void write(String intfName, int writeMode,
                      ContactData curData, byte[] data)
        throws IOException, PhonebookException
    {
        // serialize and send the message
        ConvBEBWriter writer = new ConvBEBWriter();
        int transId = writeHeader("wRiTe", writer, intfName);
        // The write mode constants (1 to 4) fit in the single byte written here.
        writer.writeByte("write_mode", writeMode);
        if (curData == null)
        {
            writer.writeBinaryArray("contact_data", data);
        }
        else
        {
            writer.writeBinaryArray("contact_data", curData.toXML());
        }
        writer.endStruct();
        byte[] msg = writer.getData();

        synchronized (requestMutex)
        {
            try
            {
                ConvBEBReader msgReader = sendAndReceive("Write", msg);
                parseHeader("Write", transId, msgReader, true, intfName);
                String status = msgReader.readElement("status").getStringValue();
                if (!"Ok".equalsIgnoreCase(status))
                    throw new PhonebookException(status);
                msgReader.readElement("event", -2);
            }
            catch (ConvBEBException e)
            {
                throw new IOException("Message error: " + e);
            }
            finally
            {
                responseHandled();
            }
        }

    }

    /**
     * Builds the same kind of write request, but reads the reply as an Error message with status
     * ProtocolVersionNotNegotiated. No status field is checked.
     */
    public void write2(String intfName, int writeMode,
                      ContactData curData, byte[] data)
        throws IOException, PhonebookException
    {
        // serialize and send the message
        ConvBEBWriter writer = new ConvBEBWriter();
        writeHeader("Write", writer, intfName);
        writer.writeByte("write_mode", writeMode);
        if (curData == null)
        {
            writer.writeBinaryArray("contact_data", data);
        }
        else
        {
            writer.writeBinaryArray("contact_data", curData.toXML());
        }
        writer.endStruct();
        byte[] msg = writer.getData();

        synchronized (requestMutex)
        {
            try
            {
                ConvBEBReader msgReader = sendAndReceive("Common", msg);
                msgReader.readElement("message", 14);
                msgReader.readElement("name", 13, "Error");
                msgReader.readElement("status", 10, "ProtocolVersionNotNegotiated");
                msgReader.readElement("message", -2);
                msgReader.readElement("event", -2);
            }
            catch (ConvBEBException e)
            {
                throw new IOException("Message error: " + e);
            }
            finally
            {
                responseHandled();
            }
        }

    }


    /**
     * Reads up to maxContacts contacts selected by mode, searchFilter and uid, and returns them in
     * the order the reply lists them.
     */
    public ContactData[] read(String intfName, int mode, long searchFilter,
                              long uid, int maxContacts)
        throws IOException, PhonebookException
    {
        ContactData result[] = null;
        // serialize and send the message
        ConvBEBWriter writer = new ConvBEBWriter();
        int transId = writeHeader("Read", writer, intfName);
        writer.writeByte("read_mode", mode);
        // searchFilter is narrowed with an int cast before writeByte. ALPHABETICAL (1) and
        // SAVED_ORDER (2) fit in a byte.
        writer.writeByte("search_filter", (int)searchFilter);
        writer.writeUShort("max_num_contacts_read", maxContacts);
        writer.writeULong("uid", uid);
        writer.endStruct();
        byte[] msg = writer.getData();

        String status;
        Vector data;

        synchronized (requestMutex)
        {
            try
            {
                ConvBEBReader msgReader = sendAndReceive("Read", msg);
                parseHeader("Read", transId, msgReader, true, intfName);
                status = msgReader.readElement("status").getStringValue();

                // The list is parsed before the status check, so a failing reply must still carry
                // read_resp_data to reach the PhonebookException; otherwise it ends as an
                // IOException.
                data = readContactDataList(msgReader, "read_resp_data");

                if (!"Ok".equalsIgnoreCase(status))
                    throw new PhonebookException(status);
                msgReader.readElement("event", -2);

                // readContactDataList returns null when no entry yielded a contact, so an Ok reply
                // with zero contacts is reported by this IOException.
                if(data == null)
                {
                    throw new IOException("Received invalid contact data");
                }
            }
            catch (ConvBEBException e)
            {
                throw new IOException("Message error: " + e);
            }
            finally
            {
                responseHandled();
            }
        }

        // Copies the vector into an array of exactly its size. For example, three parsed contacts
        // give a length-3 array in reply order.
        if (data != null && data.size() != 0)
        {
            result = new ContactData[data.size()];
            data.copyInto(result);
        }
        return result;
    }

    /**
     * Reads the list start named listElementName (type 15), then its entries up to the matching
     * end element of type -2. Every entry must be a contact_data element of type 16. Returns null
     * rather than an empty Vector when no entry produced a stream, so callers test for null.
     */
    private Vector readContactDataList(ConvBEBReader msgReader,
                                       String listElementName)
        throws ConvBEBException, IOException
    {
        Vector data = null;
        Element element = null;
        InputStream in = null;

        // list start, then binary "contact_data" elements up to the list end
        element = msgReader.readElement(listElementName, 15);

        element = msgReader.readElement();
        // The end test needs both the type and the name. An end element with another name does not
        // stop the loop; it fails the type check below and raises ConvBEBException.
        while (!(element.getType() == -2 &&
                 element.getName().equals(listElementName)))
        {
            if (element.getType() != 16 ||
                !element.getName().equals("contact_data"))
            {
                throw new ConvBEBException("Phonebook: unknown list element");
            }

            try
            {
                in = element.getInputStream(2);
                // An entry whose stream is null is skipped and adds nothing to the result.
                if (in != null)
                {
                    ContactData contactData = new ContactData(in);
                    // The Vector is created only on the first contact, which is why the method can
                    // return null.
                    if (data == null) data = new Vector();
                    data.addElement(contactData);
                }
            }
            finally
            {
                // Closes the stream even when the ContactData constructor throws, then clears in
                // before the next entry.
                if(in!=null)
                {
                    in.close();
                    in = null;
                }
            }

            // Advances to the next entry or to the list end, which the loop condition tests.
            element = msgReader.readElement();
        }

        return data;
    }

    /**
     * Asks for at most one contact and returns the first array element, or null when the array is
     * null.
     */
    public ContactData read(String intfName, int mode, long searchFilter,
                            long uid)
        throws IOException, PhonebookException
    {
        ContactData[] result = null;
        result = read(intfName, mode, searchFilter,
                          uid, 1);
        if (result == null) return null;
        else return result[0];
    }

    /**
     * Sends a one-contact Read request like the single-contact read, but expects an Error reply
     * with status ProtocolVersionNotNegotiated and returns nothing.
     */
    public void read2(String intfName, int mode, long searchFilter, long uid)
        throws IOException, PhonebookException
    {
        // serialize and send the message
        ConvBEBWriter writer = new ConvBEBWriter();
        writeHeader("Read", writer, intfName);
        writer.writeByte("read_mode", mode);
        writer.writeByte("search_filter", (int)searchFilter);
        // Fixed at 1, the same limit the single-contact read passes.
        int maxNumContactsRead = 1;
        writer.writeUShort("max_num_contacts_read", maxNumContactsRead);
        writer.writeULong("uid", uid);
        writer.endStruct();
        byte[] msg = writer.getData();

        synchronized (requestMutex)
        {
            try
            {
                ConvBEBReader msgReader = sendAndReceive("Common", msg);
                msgReader.readElement("message", 14);
                msgReader.readElement("name", 13, "Error");
                msgReader.readElement("status", 10, "ProtocolVersionNotNegotiated");
                msgReader.readElement("message", -2);
                msgReader.readElement("event", -2);
            }
            catch (ConvBEBException e)
            {
                throw new IOException("Message error: " + e);
            }
            finally
            {
                responseHandled();
            }
        }

    }

    /**
     * Returns {total, saved, free}, with total computed here as saved plus free. For example, 60
     * saved and 40 free give {100, 60, 40}.
     */
    public long[] getMemorySize(String intfName) throws IOException,
                                                        PhonebookException
    {
        long[] result;
        // serialize and send the message
        ConvBEBWriter writer = new ConvBEBWriter();
        int transId = writeHeader("MemorySize", writer, intfName);
        writer.endStruct();
        byte[] msg = writer.getData();

        long current, free;
        String status;

        synchronized (requestMutex)
        {
            try
            {
                ConvBEBReader msgReader = sendAndReceive("MemorySize", msg);
                parseHeader("MemorySize", transId, msgReader, true, intfName);
                status = msgReader.readElement("status").getStringValue();
                // Both counts are read before the status check, so a failing reply must still
                // carry them. They are unsigned shorts widened to long, so their sum cannot
                // overflow.
                free = msgReader.readElement("num_free_contacts").getUShortValue();
                current = msgReader.readElement("currently_saved_contacts").getUShortValue();
                if (!"Ok".equalsIgnoreCase(status))
                    throw new PhonebookException(status);
                msgReader.readElement("event", -2);
                result = new long[3];
                result[0] = current + free;
                result[1] = current;
                result[2] = free;
            }
            catch (ConvBEBException e)
            {
                throw new IOException("Message error: " + e);
            }
            finally
            {
                responseHandled();
            }
        }

        return result;
    }

    /**
     * MemorySize request without a result; the reply must be an Error message with status
     * ProtocolVersionNotNegotiated.
     */
    public void getMemorySize2(String intfName) throws IOException,
                                                        PhonebookException
    {
        // serialize and send the message
        ConvBEBWriter writer = new ConvBEBWriter();
        writeHeader("MemorySize", writer, intfName);
        writer.endStruct();
        byte[] msg = writer.getData();

        synchronized (requestMutex)
        {
            try
            {
                ConvBEBReader msgReader = sendAndReceive("Common", msg);
                msgReader.readElement("message", 14);
                msgReader.readElement("name", 13, "Error");
                msgReader.readElement("status", 10, "ProtocolVersionNotNegotiated");
                msgReader.readElement("message", -2);
                msgReader.readElement("event", -2);
            }
            catch (ConvBEBException e)
            {
                throw new IOException("Message error: " + e);
            }
            finally
            {
                responseHandled();
            }
        }
    }

    public void deleteContact(String intfName, long uid)
        throws IOException, PhonebookException
    {
        // DELETE_MODE_ONE removes the single contact named by uid.
        delete(intfName, DELETE_MODE_ONE, uid);
    }

    public void deleteAll(String intfName)
        throws IOException, PhonebookException
    {
        // This call names no contact, so 0 is passed as the uid.
        delete(intfName, DELETE_MODE_ALL, 0);
    }

    /**
     * deleteContact and deleteAll pass the private values 1 and 2. mode is narrowed to int and
     * written as a byte.
     */
    public void delete(String intfName, long mode, long uid)
        throws IOException, PhonebookException
    {
        // serialize and send the message
        ConvBEBWriter writer = new ConvBEBWriter();
        int transId = writeHeader("DELETE", writer, intfName);
        writer.writeByte("delete_mode", (int)mode);
        writer.writeULong("uid", uid);
        writer.endStruct();
        byte[] msg = writer.getData();

        String status;

        synchronized (requestMutex)
        {
            try
            {
                ConvBEBReader msgReader = sendAndReceive("Delete", msg);
                parseHeader("Delete", transId, msgReader, true, intfName);
                status = msgReader.readElement("status").getStringValue();
                // CauseMemoryEmpty counts as success only with DELETE_MODE_ALL. Deleting all
                // contacts from an empty phonebook therefore returns normally, while deleting one
                // contact with that status throws PhonebookException.
                if ("Ok".equalsIgnoreCase(status) ||
                    (mode == DELETE_MODE_ALL &&
                     "CauseMemoryEmpty".equalsIgnoreCase(status)))
                {
                    // this ok
                }
                else
                    throw new PhonebookException(status);
                msgReader.readElement("event", -2);
            }
            catch (ConvBEBException e)
            {
                throw new IOException("Message error: " + e);
            }
            finally
            {
                responseHandled();
            }
        }
    }

    /**
     * Delete request whose reply must be an Error message with status
     * ProtocolVersionNotNegotiated; no status field is checked.
     */
    public void delete2(String intfName, long mode, long uid)
        throws IOException, PhonebookException
    {
        // serialize and send the message
        ConvBEBWriter writer = new ConvBEBWriter();
        writeHeader("Delete", writer, intfName);
        writer.writeByte("delete_mode", (int)mode);
        writer.writeULong("uid", uid);
        writer.endStruct();
        byte[] msg = writer.getData();

        synchronized (requestMutex)
        {
            try
            {
                ConvBEBReader msgReader = sendAndReceive("Common", msg);
                msgReader.readElement("message", 14);
                msgReader.readElement("name", 13, "Error");
                msgReader.readElement("status", 10, "ProtocolVersionNotNegotiated");
                msgReader.readElement("message", -2);
                msgReader.readElement("event", -2);
            }
            catch (ConvBEBException e)
            {
                throw new IOException("Message error: " + e);
            }
            finally
            {
                responseHandled();
            }
        }
    }

    /**
     * Sends an event with method UnknownMethodX and a status string but no client_id or trans_id.
     * Reads an Error reply with status MethodNotRecognized. Like the sendCorrupt methods, it locks
     * this instance as well as requestMutex.
     */
    public synchronized void sendUnknownMethod() throws IOException
    {
        // serialize and send the message
        ConvBEBWriter writer = new ConvBEBWriter();
        writer.startStruct("event");
        writer.writeMethod("name", "UnknownMethodX");
        writer.writeString("status", "wuzuuup");
        writer.endStruct();
        byte[] msg = writer.getData();

        synchronized (requestMutex)
        {
            try
            {
                ConvBEBReader msgReader = sendAndReceive("Common", msg);
                msgReader.readElement("message", 14);
                msgReader.readElement("name", 13, "Error");
                msgReader.readElement("status", 10, "MethodNotRecognized");
                msgReader.readElement("message", -2);
                msgReader.readElement("event", -2);
            }
            catch (ConvBEBException e)
            {
                throw new IOException("Message error: " + e);
            }
            finally
            {
                responseHandled();
            }
        }
    }

    /**
     * NotifySubscribe request whose notify_mode is written as a byte, where subscribe writes an
     * unsigned long.
     */
    public synchronized void sendCorrupt1() throws IOException
    {
        // serialize and send the message
        ConvBEBWriter writer = new ConvBEBWriter();
        writeHeader("NotifySubscribe", writer, "clientID102");
        writer.writeByte("notify_mode", 0x01);
        writer.endStruct();
        byte[] msg = writer.getData();

        readMsgError(msg);
    }


    /**
     * NotifyUnsubscribe event with name and trans_id only, lacking client_id and notify_mode.
     */
    public synchronized void sendCorrupt2() throws IOException
    {
        // serialize and send the message
        ConvBEBWriter writer = new ConvBEBWriter();
        writer.startStruct("event");
        writer.writeMethod("name", "NotifyUnsubscribe");
        writer.writeByte("trans_id", 1);

        writer.endStruct();
        byte[] msg = writer.getData();

        readMsgError(msg);
    }

    /**
     * Read fields in reverse order with the name last, and with uid, search_filter and read_mode
     * all written as unsigned longs where read writes bytes for the modes.
     */
    public synchronized void sendCorrupt3() throws IOException
    {
        // serialize and send the message
        ConvBEBWriter writer = new ConvBEBWriter();
        writer.startStruct("event");
        writer.writeULong("uid", 1);
        writer.writeULong("search_filter", 2);
        writer.writeULong("read_mode", 3);
        writer.writeByte("trans_id", 56);
        writer.writeString("client_id", "ReverseClient");
        writer.writeMethod("name", "Read");
        writer.endStruct();
        byte[] msg = writer.getData();

        readMsgError(msg);
    }

    /**
     * The whole message is a single byte holding 0, built without a writer.
     */
    public synchronized void sendCorrupt4() throws IOException
    {

        byte[] msg = new byte[1];

        readMsgError(msg);
    }

    /**
     * Delete header and fields with no endStruct call, and delete_mode written as an unsigned long
     * where delete writes a byte.
     */
    public synchronized void sendCorrupt5() throws IOException
    {
        // serialize and send the message
        ConvBEBWriter writer = new ConvBEBWriter();
        writeHeader("Delete", writer, "MissingEndStruct");
        writer.writeULong("delete_mode",8);
        writer.writeULong("uid",1);
        byte[] msg = writer.getData();

        readMsgError(msg);
    }


    /**
     * Shared reply check for the sendCorrupt methods. It sends msg, reads an Error message with
     * status MessageDataError, and wraps parse failures into IOException like the other requests.
     */
    private void readMsgError(byte[] msg) throws IOException
    {
        synchronized (requestMutex)
        {
            try
            {
                ConvBEBReader msgReader = sendAndReceive("Common", msg);
                msgReader.readElement("message", 14);
                msgReader.readElement("name", 13, "Error");
                msgReader.readElement("status", 10, "MessageDataError");
                msgReader.readElement("message", -2);
                msgReader.readElement("event", -2);
            }
            catch (ConvBEBException e)
            {
                throw new IOException("Message error: " + e);
            }
            finally
            {
                responseHandled();
            }
        }
    }

    /**
     * Parses one Notify message from data and forwards at most one contact to the listener. No
     * requestMutex is taken, since it builds its own reader over the whole array.
     */
    protected void handleEvent(byte[] data)
        throws IOException, ConvBEBException
    {
        ConvBEBReader msgReader = new ConvBEBReader(data, 0, data.length);
        // With isResponse false, parseHeader also reads the event start and the Notify name. -1 is
        // passed as the expected transaction id.
        parseHeader("Notify", -1, msgReader, false, null);
        long notifyOperation = msgReader.readElement("notify_operation").
                               getULongValue();

        // Uses the same list parsing as read, so a malformed entry raises ConvBEBException to the
        // caller.
        Vector contacts = readContactDataList(msgReader, "notify_data");

        // only the first contact data of the list is passed on
        ContactData contact = null;
        if (contacts != null && contacts.size() > 0)
        {
            contact = (ContactData)contacts.elementAt(0);
        }

        msgReader.readElement("event", -2);

        // The field is read once into a local, so a close or unsubscribe that nulls it between the
        // test and the call cannot make the call fail.
        PhonebookListener current = listener;
        // For example, notifyMode 5 (WRITE_NEW | DELETE_ONE) passes operation 4, because 4 & 5 ==
        // 4, but drops operation 2, because 2 & 5 == 0. notifyMode ALL (0) passes every operation.
        if (current != null && (notifyMode == MeanPhonebookConnection.ALL ||
            (notifyOperation & notifyMode) == notifyOperation))
        {
            // contact may be null in in some cases
            current.phonebookModified(notifyOperation, contact);
        }
    }

    /**
     * Leaves the event struct open for the caller's fields, so every caller must end it with
     * endStruct. Returns the transaction id it wrote so the caller can hand it to parseHeader.
     */
    private int writeHeader(String methodName, ConvBEBWriter writer,
        String intefaceName) throws IOException
    {
        writer.startStruct("event");
        writer.writeMethod("name", methodName);
        writer.writeString("client_id", intefaceName);
        int transId = getTransactionId();
        writer.writeByte("trans_id", transId);
        return transId;
    }

    /**
     * Shared header reader for replies (isResponse true) and for incoming notify events (false).
     */
    private void parseHeader(String methodName, int transIdExp, ConvBEBReader msgReader,
        boolean isResponse, String intefaceName) throws IOException, ConvBEBException
    {
        if (!isResponse)
        {
            msgReader.readElement("event", 14);
            msgReader.readElement("name", 13, methodName);
        }
        // client id and transaction id are read but not checked
        msgReader.readElement("client_id", 10);
        msgReader.readElement("trans_id", 2).getByteValue();
    }

    /**
     * Synchronized on this, so concurrent callers never share one increment. Ids run 1, 2, ...,
     * 255, then 0 and 1 again, because 256 exceeds MAX_TRANS_ID and is reset to 0.
     */
    private synchronized int getTransactionId()
    {
        transactionId++;
        if (transactionId > MAX_TRANS_ID) transactionId = 0;
        return transactionId;
    }

}
