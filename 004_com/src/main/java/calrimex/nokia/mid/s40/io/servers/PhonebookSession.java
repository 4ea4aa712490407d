/*
 * Serves one client connection to the phonebook. Each incoming message is decoded and dispatched
 * by method name to the shared Phonebook. The reply echoes the method, client id and transaction
 * id and adds a status. The session also keeps its own list of named subscribers with operation
 * masks. While it has any subscribers it stays registered with the Phonebook, so the notifier
 * calls notifyUpdate, which sends a Notify message to each subscriber whose mask matches.
 */
package calrimex.nokia.mid.s40.io.servers;

import com.nokia.mid.appl.sa.io.common.ClientSession2;
import com.nokia.mid.appl.sa.io.common.CommonMessages;
import com.nokia.mid.appl.sa.io.common.MethodNotRecognizedException;
import com.nokia.mid.appl.sa.io.convbeb.ConvBEBException;
import com.nokia.mid.appl.sa.io.convbeb.ConvBEBReader;
import com.nokia.mid.appl.sa.io.convbeb.ConvBEBWriter;
import com.nokia.mid.appl.sa.io.phonebook.ContactData;
import com.nokia.mid.s40.io.LocalMessageProtocolConnection;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public class PhonebookSession extends ClientSession2 {

    private static final int WRITE = 0;

    private static final int READ = 1;

    private static final int DELETE = 2;

    private static final int MEMORY_SIZE = 3;

    private static final int NOTIFY_SUBSCRIBE = 4;

    private static final int NOTIFY_UNSUBSCRIBE = 5;

    private static final int RESET_PRESENCE = 6;

    /**
     * The order matches the constants above; handleMessage compares the index from checkMethod
     * against these positions.
     */
    private static final String[] VALID_METHODS = {"Write", "Read", "Delete", "MemorySize", "NotifySubscribe", "NotifyUnsubscribe", "ResetPresence"};

    /**
     * Held while a request is decoded and its reply built and while notifications go out, so
     * notification delivery waits for a request in progress.
     */
    private Object requestLock;

    /**
     * Each entry is {String subscriber, Long mask}, and a mask of 0 means every operation.
     */
    private Vector listeners;

    private Phonebook phonebook;

    protected ContactData notifyData;

    protected long notifyOperation;

    /**
     * The first client id seen on this session; later requests must repeat it.
     */
    private String clientId;

    public PhonebookSession(LocalMessageProtocolConnection connection, PhonebookServer server) {
        super(connection, server);
        listeners = new Vector();
        phonebook = Phonebook.getInstance();
        requestLock = new Object();
    }

    /**
     * Also removes the session from the phonebook so the notifier stops calling it.
     */
    protected void close() {
        super.close();
        phonebook.removeSession(this);
    }

    /**
     * Runs on the notifier thread and takes requestLock before listeners, the same order the
     * subscribe and unsubscribe paths use while handling a request.
     */
    void notifyUpdate(ContactData data, long operation) {
        synchronized (requestLock) {
            synchronized (listeners) {
                for (int i = 0; i < listeners.size(); i++) {
                    Object[] entry = (Object[]) listeners.elementAt(i);
                    String subscriber = (String) entry[0];
                    long mask = (Long) entry[1];
                    // Sends when the mask is 0 or contains every bit of the operation; mask 5
                    // matches operations 1 and 4 but not 2 or 8.
                    if (mask == 0 || (mask & operation) == operation) {
                        sendNotifyMessage(subscriber, data, operation);
                    }
                }
            }
        }
    }

    private void sendNotifyMessage(String subscriber, ContactData data, long operation) {
        byte[] message = null;
        try {
            byte[] xmlData = null;
            // Operation 8 (delete all) carries no contact, so an empty payload is sent instead of
            // calling toXML on null.
            if (operation != 8) {
                xmlData = data.toXML();
            } else {
                xmlData = new byte[0];
            }
            message = createNotifyMessage(subscriber, xmlData, operation);
            getConnection().send(message, 0, message.length);
        } catch (IOException e) {
        }
    }

    private byte[] createNotifyMessage(String subscriber, byte[] xmlData, long operation) throws IOException {
        ConvBEBWriter writer = new ConvBEBWriter();
        // Notifications use transaction id 1 and the subscriber name as client id.
        writeHeader(writer, "Notify", subscriber, 1);
        writer.writeULong("notify_operation", operation);
        writer.startList("notify_data");
        writer.writeBinaryArray("contact_data", xmlData);
        writer.endList();
        writer.endStruct();
        return writer.getData();
    }

    /**
     * Reads the event fields in wire order: name, client_id, trans_id, then the method's own
     * fields, then the closing event element. Each branch reads its fields even when status is
     * already set, which keeps the reader aligned up to that closing element.
     */
    protected void handleMessage(byte[] msg) throws IOException, ConvBEBException, MethodNotRecognizedException {
        ConvBEBWriter writer = new ConvBEBWriter();
        String status = null;
        synchronized (requestLock) {
            ConvBEBReader reader = new ConvBEBReader(msg, 0, msg.length);
            reader.readElement("event", 14);
            String methodValue = reader.readElement("name").getMethodValue();
            int checkMethod = MethodNotRecognizedException.checkMethod(methodValue, VALID_METHODS);
            String clientIdValue = reader.readElement("client_id").getStringValue();
            int transId = reader.readElement("trans_id").getByteValue();
            boolean invalid = false;
            // A client id longer than 128 characters, or one that differs from the id this session
            // first recorded, sets CauseInvalidParams while the method's fields are still read.
            if (clientIdValue.length() > 128) {
                invalid = true;
            }
            if (!setClientId(clientIdValue)) {
                invalid = true;
            }
            if (invalid) {
                status = "CauseInvalidParams";
            }
            writeHeader(writer, methodValue, clientIdValue, transId);
            Object[] result = null;
            if (checkMethod == 0) {
                long writeMode = reader.readElement("write_mode").getByteValue();
                InputStream inputStream = reader.readElement("contact_data", 16).getInputStream(2);
                ContactData data = null;
                try {
                    data = new ContactData(inputStream);
                } catch (Exception e) {
                    // The ContactData parser's message for an unsupported number element maps to
                    // the field-limit cause, and any other parse failure maps to invalid params.
                    if ("Unsupported number element".equals(e.getMessage())) {
                        status = "CauseFieldLimitExceeded";
                    } else {
                        status = "CauseInvalidParams";
                    }
                }
                // The stream is closed whether or not parsing succeeded, and the write runs only
                // with parsed data and no earlier error.
                inputStream.close();
                inputStream = null;
                if (data != null && status == null) {
                    status = handleWrite(writeMode, data);
                }
                writer.writeString("status", status);
            } else if (checkMethod == 1) {
                long readMode = reader.readElement("read_mode").getByteValue();
                long searchFilter = reader.readElement("search_filter").getByteValue();
                int maxContacts = reader.readElement("max_num_contacts_read").getUShortValue();
                long uid = reader.readElement("uid").getULongValue();
                // The read runs even after an earlier check has failed, but its status only fills
                // a null one. Each returned contact becomes a contact_data entry in
                // read_resp_data.
                result = handleRead(readMode, searchFilter, uid, maxContacts);
                byte[][] contactsData = (byte[][]) result[0];
                if (status == null) {
                    status = (String) result[1];
                }
                writer.writeString("status", status);
                writer.startList("read_resp_data");
                for (int k = 0; k < contactsData.length; k++) {
                    writer.writeBinaryArray("contact_data", contactsData[k]);
                }
                writer.endList();
                result = null;
            } else if (checkMethod == 2) {
                long deleteMode = reader.readElement("delete_mode").getByteValue();
                long uid = reader.readElement("uid").getULongValue();
                if (status == null) {
                    status = handleDelete(deleteMode, uid);
                }
                writer.writeString("status", status);
            } else if (checkMethod == 3) {
                int[] memory = new int[2];
                if (status == null) {
                    status = handleMemorySize(memory);
                }
                writer.writeString("status", status);
                // When status was already set, memory is never filled, so both counts go out as 0.
                writer.writeUShort("num_free_contacts", memory[0]);
                writer.writeUShort("currently_saved_contacts", memory[1]);
            } else if (checkMethod == 4) {
                long notifyMode = reader.readElement("notify_mode").getULongValue();
                if (status == null) {
                    status = handleSubscribe(notifyMode, clientIdValue);
                }
                writer.writeString("status", status);
            } else if (checkMethod == 5) {
                long notifyMode = reader.readElement("notify_mode").getULongValue();
                if (status == null) {
                    status = handleUnsubscribe(clientIdValue, notifyMode);
                }
                writer.writeString("status", status);
            } else if (checkMethod == 6) {
                // Resets presence and replies Ok without looking at the earlier status.
                int presence = reader.readElement("presence").getByteValue();
                phonebook.resetPresence(presence);
                writer.writeString("status", "Ok");
            }
            // Reads the closing event element; the reply struct is ended and sent after
            // requestLock is released.
            reader.readElement("event", -2);
        }
        writer.endStruct();
        send(writer.getData(), 0, writer.getData().length);
    }

    private void writeHeader(ConvBEBWriter writer, String methodValue, String clientIdValue, int transId) throws IOException {
        CommonMessages.writeCommonMessageHeader(writer, methodValue, clientIdValue);
        writer.writeByte("trans_id", transId);
    }

    private String handleWrite(long writeMode, ContactData data) {
        return phonebook.write(writeMode, data);
    }

    private Object[] handleRead(long readMode, long searchFilter, long uid, int maxContacts) throws IOException {
        return phonebook.read(readMode, searchFilter, uid, maxContacts);
    }

    private String handleDelete(long deleteMode, long uid) {
        return phonebook.delete(deleteMode, uid);
    }

    private String handleMemorySize(int[] memory) {
        phonebook.getMemoryStatus(memory);
        return "Ok";
    }

    /**
     * The first subscriber registers the session with the phonebook. Subscribing again under a
     * listed name replaces its mask rather than adding a second entry.
     */
    private String handleSubscribe(long notifyMode, String subscriber) {
        synchronized (listeners) {
            int indexOfSubscriber = indexOfSubscriber(subscriber);
            if (listeners.size() == 0) {
                phonebook.addSession(this);
            }
            if (indexOfSubscriber != -1) {
                Object[] entry = (Object[]) listeners.elementAt(indexOfSubscriber);
                entry[1] = new Long(notifyMode);
            } else {
                listeners.addElement(new Object[]{subscriber, new Long(notifyMode)});
            }
        }
        return "Ok";
    }

    /**
     * An unknown name changes nothing, but the session still deregisters when no subscribers
     * remain.
     */
    private String handleUnsubscribe(String subscriber, long notifyMode) {
        synchronized (listeners) {
            int indexOfSubscriber = indexOfSubscriber(subscriber);
            if (indexOfSubscriber != -1) {
                Object[] entry = (Object[]) listeners.elementAt(indexOfSubscriber);
                long mask = (Long) entry[1];
                long base = 0;
                // a zero mode drops the whole subscription, otherwise the given bits are cleared
                if (notifyMode == base) {
                    base = notifyMode;
                } else {
                    // For example, mask 7 with mode 2 leaves 5, and mask 7 with mode 7 gives 0,
                    // which removes the subscriber. A mask of 0 stands for all four operations.
                    base = (mask == 0 ? 0x0F : mask) & ~notifyMode;
                }
                if (base == 0) {
                    listeners.removeElementAt(indexOfSubscriber);
                } else {
                    entry[1] = new Long(base);
                }
            }
            if (listeners.size() == 0) {
                phonebook.removeSession(this);
            }
        }
        return "Ok";
    }

    /**
     * Names match ignoring case, so Foo and foo are the same subscriber.
     */
    private int indexOfSubscriber(String subscriber) {
        for (int i = 0; i < listeners.size(); i++) {
            Object[] entry = (Object[]) listeners.elementAt(i);
            String value = (String) entry[0];
            if (value.equalsIgnoreCase(subscriber)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Records the first id, then accepts only an exact, case-sensitive match.
     */
    private boolean setClientId(String clientId) {
        if (this.clientId == null) {
            this.clientId = clientId;
            return true;
        } else if (!this.clientId.equals(clientId)) {
            return false;
        }
        return true;
    }
}
