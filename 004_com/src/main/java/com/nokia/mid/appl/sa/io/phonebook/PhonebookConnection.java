/*
 * Client side of a phonebook message service, covering subscription, contact writes, reads, memory
 * counts, deletes and presence reset. Each request builds a binary message with ConvBEBWriter: a
 * common header with clientId, a fresh transaction id, then the operation's fields. The message
 * goes out through sendAndReceive, and the reply's status comes back through readStatus. A status
 * other than Ok becomes a PhonebookException, a ConvBEBException becomes an IOException, and the
 * closing event element is consumed last. subscribe stores the listener and notifyMode that
 * handleEvent uses to filter incoming Notify messages.
 */
package com.nokia.mid.appl.sa.io.phonebook;

import com.nokia.mid.appl.sa.io.ServiceConnection2;
import com.nokia.mid.appl.sa.io.common.CommonMessages;
import com.nokia.mid.appl.sa.io.convbeb.ConvBEBException;
import com.nokia.mid.appl.sa.io.convbeb.ConvBEBReader;
import com.nokia.mid.appl.sa.io.convbeb.ConvBEBWriter;
import com.nokia.mid.appl.sa.io.convbeb.Element;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public class PhonebookConnection
extends ServiceConnection2 {

    // Class constants
  private static final int DELETE_MODE_ONE = 1;
  private static final int DELETE_MODE_ALL = 2;

  /**
   * Write modes sent as the write_mode byte; NEW_CONTACT and MODIFY_CONTACT require a valid
   * ContactData, while the two field modes skip that check.
   */
  public static final int NEW_CONTACT = 1;
  public static final int MODIFY_CONTACT = 2;
  public static final int ADD_NEW_FIELDS = 3;
  public static final int MODIFY_FIELDS = 4;

  /**
   * Read modes for read; GET_CURRENT is limited to one contact per request.
   */
  public static final int GET_FIRST = 1;
  public static final int GET_LAST = 2;
  public static final int GET_CURRENT = 3;
  public static final int GET_PREVIOUS = 4;
  public static final int GET_NEXT = 5;

  /**
   * The only two values iterator accepts as order and read accepts as searchFilter.
   */
  public static final long ALPHABETICAL =  0x01L;
  public static final long SAVED_ORDER =  0x02L;
  /**
   * Notification bit flags to be ORed into a subscribe mode; ALL is zero, and a zero notifyMode
   * lets every operation through the filter in handleEvent.
   */
  public static final long ALL =  0x00L;
  public static final long WRITE_NEW =  0x01L;
  public static final long WRITE_MODIFY =  0x02L;
  public static final long DELETE_ONE =  0x04L;
  public static final long DELETE_ALL =  0x08L;

  /**
   * Equals 0x0F, the highest notifyMode subscribe accepts.
   */
  private static final long VALID_MODES = WRITE_NEW | WRITE_MODIFY | DELETE_ONE | DELETE_ALL;

  private static final String LOCAL_NAME = "localmsg://nokia." + "phonebook";
  private static final String SUPPORTED_VERSIONS = "1." + "0";

  /**
   * While null, readStatus accepts any vendor_id in a reply.
   */
  protected String vendorId = null;

  // Local state
  protected String clientId;
  private PhonebookListener listener;
  /**
   * Set together with listener, and only after a successful subscribe.
   */
  private long notifyMode;
  /**
   * Last id issued by getTransactionId, always between 0 and 255.
   */
  private int transactionId;

  private static final int MAX_TRANS_ID = 255;

  public static final int  MAX_CLIENT_ID_LEN = 128;

  /**
   * Inclusive bounds on maxContacts in read.
   */
  private final static int MIN_MAX_CONTACTS = 1;
  private final static int MAX_MAX_CONTACTS = 10;

  /**
   * Builds the connection and opens it before returning it; open failures propagate as
   * IOException.
   */
  public static PhonebookConnection openConnection(String clientId)
      throws java.io.IOException {

    PhonebookConnection pc = new PhonebookConnection(clientId);
    pc.open();
    return pc;
  }

  protected PhonebookConnection(String clientId) {
    // The one-element array names Notify, the event that handleEvent parses.
    super(LOCAL_NAME, SUPPORTED_VERSIONS, new String[] {"Notify"});
    // A null clientId fails here with NullPointerException; length is counted in chars, so 128 is
    // accepted and 129 is not.
    if (clientId.length() > MAX_CLIENT_ID_LEN) {
      throw new IllegalArgumentException("Client identifier too long");
    }
    this.clientId = clientId;
    listener = null;
    transactionId = 0;
  }

  public void close() {
    // Clearing listener makes handleEvent drop any message that arrives after close.
    super.close();
    listener = null;
  }

  public synchronized void subscribe(long notifyMode,
                                     PhonebookListener listener) throws
      IOException, PhonebookException {
    ConvBEBException ex;

    if (listener == null) throw new NullPointerException();
    // Any value from 0 to 15 passes, so each combination of the four flags is allowed, and so is
    // zero.
    if (notifyMode < 0 || notifyMode > VALID_MODES) throw new
        IllegalArgumentException("Unsupported notifyMode");

    ConvBEBWriter writer = new ConvBEBWriter();
    int transId = writeHeader("NotifySubscribe", writer);
    writer.writeULong("notify_mode", notifyMode);
    writer.endStruct();
    byte[] message = writer.getData();
    ConvBEBReader reader;
    try {
        // The transaction id from writeHeader goes along with the message so the reply can be
        // matched to it.
        reader = sendAndReceive(message, transId);
        String status = readStatus(reader);
        if (!"Ok".equalsIgnoreCase(status)) {
            throw new PhonebookException(status);
        }
        // The reply ends with the closing event element; reading it consumes the whole message.
        reader.readElement("event", -2);
    } catch (ConvBEBException cbe) {
        ex = cbe;
        throw new IOException("Message error: " + ex);
    }
    // The new mode and listener are stored only after an Ok reply, so a failed request leaves any
    // earlier subscription in place.
    this.notifyMode = notifyMode;
    this.listener = listener;
  }

  public synchronized void unsubscribe(long notifyMode) throws IOException,
      PhonebookException {
    // A null listener means no subscription, so nothing is sent.
    if (listener == null) {
      return; // Not subscribed
    }

    ConvBEBWriter writer = new ConvBEBWriter();
    int transId = writeHeader("NotifyUnsubscribe", writer);
    writer.writeULong("notify_mode", notifyMode);
    writer.endStruct();
    byte[] message = writer.getData();
    ConvBEBReader reader;

    try {
        reader = sendAndReceive(message, transId);
        String status = readStatus(reader);
        if (!"Ok".equalsIgnoreCase(status)) {
            throw new PhonebookException(status);
        }
        reader.readElement("event", -2);
    } catch (ConvBEBException cbe) {
        throw new IOException("Message error: " + cbe);
    }
    // The listener is kept if the request throws, so notifications continue.
    listener = null;
  }

  public synchronized void addContact(ContactData cd) throws IOException,
      PhonebookException {

    write(NEW_CONTACT, cd);
  }

  public synchronized void modifyContact(int modifyMode, ContactData cd) throws
      IOException, PhonebookException {
    switch (modifyMode) {
       case MODIFY_CONTACT:
       case ADD_NEW_FIELDS:
       case MODIFY_FIELDS:
         write(modifyMode, cd);
         break;
       default:
         throw new IllegalArgumentException("Invalid modification mode: " + modifyMode);
     }
  }

  public synchronized void write(int writeMode, ContactData cd) throws IOException,
      PhonebookException {

    switch (writeMode) {
      case NEW_CONTACT:
      case MODIFY_CONTACT:
      case ADD_NEW_FIELDS:
      case MODIFY_FIELDS:
        break;
      default:
        throw new IllegalArgumentException("Invalid writeMode: " + writeMode);
    }

    // For ADD_NEW_FIELDS and MODIFY_FIELDS the first operand is true and isValid is never called;
    // for NEW_CONTACT and MODIFY_CONTACT the contact must pass isValid. A null cd throws
    // NullPointerException at isValid or toXML.
    if ((writeMode != NEW_CONTACT) && (writeMode != MODIFY_CONTACT)
        || (cd.isValid())) {

      ConvBEBWriter writer = new ConvBEBWriter();
      int transId = writeHeader("Write", writer);
      // The mode fits one byte because only values 1 to 4 get past the switch.
      writer.writeByte("write_mode", writeMode & 0xFF);
      writer.writeBinaryArray("contact_data", cd.toXML());
      writer.endStruct();
      byte[] message = writer.getData();
      ConvBEBReader reader;

      try {
        reader = sendAndReceive(message, transId);
        String status = readStatus(reader);
        if (!"Ok".equalsIgnoreCase(status)) {
            throw new PhonebookException(status);
        }
        reader.readElement("event", -2);
      } catch (ConvBEBException cbe) {
          throw new IOException("Message error: " + cbe);
        }
      }
    else {
      throw new IllegalArgumentException("Invalid contact data");
    }
  }

  public synchronized ContactData readContact(long uid) throws IOException,
      PhonebookException {
    // Reads the single contact with this uid, in saved order.
    return read(GET_CURRENT, SAVED_ORDER, uid);
  }

  public ContactIterator iterator(long order, long uid) {
    // Allows -1 and any unsigned 32-bit uid up to 0xFFFFFFFF.
    if (uid < -1 || uid > 0xFFFFFFFFL) {
     throw new IllegalArgumentException("Invalid UID value");
    }
    if ((order != ALPHABETICAL) && (order != SAVED_ORDER)) {
      throw new IllegalArgumentException("Invalid sortOrder");
    }

    return new ContactIterator(this, uid, order);
  }

  public synchronized ContactData[] read(int readMode, long searchFilter,
      long uid, int maxContacts) throws IOException,
      PhonebookException {
    byte[] message = null;
    ConvBEBReader reader;
    Vector contactData = null;

    switch (readMode) {
      case GET_FIRST:
        // Fall through
      case GET_LAST:
        // Fall through
      case GET_PREVIOUS:
        // Fall through
      case GET_NEXT:
        break;
      case GET_CURRENT:
        // GET_CURRENT addresses one contact, so only maxContacts of 1 gets past the range check
        // below.
        if (maxContacts > 1) {
          throw new
              IllegalArgumentException("Only one contact can be read in this mode");
        }
        break;
      default:
        throw new IllegalArgumentException("Invalid readMode");
    }
    if ((searchFilter != ALPHABETICAL) && (searchFilter != SAVED_ORDER)) {
      throw new IllegalArgumentException("Invalid searchFilter");
    }
    if ((maxContacts < MIN_MAX_CONTACTS) || (maxContacts >
                                             MAX_MAX_CONTACTS)) {
      throw new IllegalArgumentException("Parameter maxContacts out of range");
    }

    String status = null;
    // Write binary message
    ConvBEBWriter writer = new ConvBEBWriter();
    int transId = writeHeader("Read", writer);
    writer.writeByte("read_mode", readMode & 0xFF);
    // searchFilter is 1 or 2 at this point, so masking to a byte keeps its value.
    writer.writeByte("search_filter", (int) (searchFilter & 0xFF));
    writer.writeUShort("max_num_contacts_read", maxContacts);
    writer.writeULong("uid", uid);
    writer.endStruct();
    message = writer.getData();

    try {
      reader = sendAndReceive(message, transId);
      status = readStatus(reader);
      // Reply fields are read in message order, so the list is parsed before the status is acted
      // on.
      contactData = readContactDataList(reader, "read_resp_data");
      if (!"Ok".equalsIgnoreCase(status)) {
         throw new PhonebookException(status);
       }
      reader.readElement("event", -2);
      // The list helper returns null when there are no entries, so an Ok reply with an empty list
      // ends in an IOException.
      if (contactData == null) {
          throw new IOException("Received invalid contact data");
      }
    } catch (ConvBEBException cbe) {
      throw new IOException("Message error: " + cbe);
    }
    if (contactData == null || contactData.size() == 0) {
      return null;
    }
    ContactData[] result = new ContactData[contactData.size()];
    contactData.copyInto(result);
    return result;
  }

  private Vector readContactDataList(ConvBEBReader reader,
                                     String listName) throws
      ConvBEBException, IOException {

    Vector vect = null;
    Element element;

    // Type 15 opens the named list; the loop below runs until the matching end element of type -2.
    reader.readElement(listName, 15);
    element = reader.readElement();
    while (!(element.getType() == -2 &&
             element.getName().equals(listName))) {
      // Only contact_data entries of type 16 may appear in the list, and anything else aborts
      // parsing.
      if (element.getType() != 16 ||
          !element.getName().equals("contact_data")) {
        throw new ConvBEBException("Phonebook: unknown list element");
      }
      InputStream is = null;
      try {
        is = element.getInputStream(2);
        // An entry without a stream is skipped rather than added.
        if (is != null) {
          ContactData cd = new ContactData(is);
          if (vect == null) {
            vect = new Vector();
          }
          vect.addElement(cd);
        }
      } finally {
        // The stream is closed even when the ContactData constructor throws.
        if (is != null) {
          is.close();
          is = null;
        }
      }
      element = reader.readElement();
    }
    // Null, not an empty Vector, when the list had no usable entries.
    return vect;
  }

  public synchronized ContactData read(int readMode, long searchFilter,
      long uid) throws IOException, PhonebookException {

    // -1, which the four-argument read and iterator accept, is refused here along with other
    // negatives.
    if (uid < 0) {
      throw new IllegalArgumentException("Negative UID");
    }
    ContactData[] cds = read(readMode, searchFilter, uid, 1);
    // With maxContacts 1, a non-null result holds exactly the first contact.
    return cds == null ? null : cds[0];
  }

  public synchronized long[] getMemorySize() throws IOException,
      PhonebookException {

    ConvBEBException ex;

    // Write binary message
    ConvBEBWriter writer = new ConvBEBWriter();
    int transId = writeHeader("MemorySize", writer);
    writer.endStruct();
    byte[] message = writer.getData();
    ConvBEBReader reader;
    long[] result = null;
    try {
      reader = sendAndReceive(message, transId);
      String status = readStatus(reader);
      // Both counts are read before the status is checked, matching the reply's field order.
      long freeSlots = reader.readElement("num_free_contacts").getUShortValue();
      long occupiedSlots = reader.readElement("currently_saved_contacts").
          getUShortValue();
      if (!"Ok".equalsIgnoreCase(status)) {
           throw new PhonebookException(status);
       }
      reader.readElement("event", -2);
      // Layout is total, used, free; for example, 40 free and 60 saved give {100, 60, 40}.
      result = new long[3];
      result[0] = freeSlots + occupiedSlots;
      result[1] = occupiedSlots;
      result[2] = freeSlots;
    } catch (ConvBEBException cbe) {
      ex = cbe;
      throw new IOException("Message error: " + ex);
    }
    return result;
  }

  public synchronized void deleteContact(long uid) throws IOException,
      PhonebookException {
    delete(DELETE_MODE_ONE, uid);
  }

  public synchronized void deleteAll() throws IOException,
      PhonebookException {
    // The uid is sent but has no role when all contacts are deleted.
    delete(DELETE_MODE_ALL, 0);
  }

  private void delete(long deleteMode, long uid) throws IOException,
      PhonebookException {
    ConvBEBException ex;

    if ((deleteMode != DELETE_MODE_ONE) && (deleteMode != DELETE_MODE_ALL)) {
      throw new IllegalArgumentException("Invalid delete mode");
    }

    // Write binary message
    ConvBEBWriter writer = new ConvBEBWriter();
    int transId = writeHeader("Delete", writer);
    writer.writeByte("delete_mode", (int) (deleteMode & 0xFF));
    writer.writeULong("uid", uid);
    writer.endStruct();
    byte[] message = writer.getData();
    ConvBEBReader reader;

    try {
      reader = sendAndReceive(message, transId);
      String status = readStatus(reader);
      // Deleting all entries of an already empty phonebook counts as success; for a single delete,
      // CauseMemoryEmpty is still thrown.
      if (!"Ok".equalsIgnoreCase(status) &&
          !("CauseMemoryEmpty".equalsIgnoreCase(status) &&
            deleteMode == DELETE_MODE_ALL)) {
            throw new PhonebookException(status);
      }
      reader.readElement("event", -2);
    } catch (ConvBEBException cbe) {
      ex = cbe;
      throw new IOException("Message error: " + ex);
    }
  }

  public synchronized void resetPresence(int presence) throws IOException,
      PhonebookException {
    ConvBEBException ex;

    // Write binary message
    ConvBEBWriter writer = new ConvBEBWriter();
    int transId = writeHeader("ResetPresence", writer);
    writer.writeByte("presence", presence);
    writer.endStruct();
    byte[] message = writer.getData();
    ConvBEBReader reader;

    try {
      reader = sendAndReceive(message, transId);
      String status = readStatus(reader);
      if (!"Ok".equalsIgnoreCase(status)) {
          throw new PhonebookException(status);
      }
      reader.readElement("event", -2);
    } catch (ConvBEBException cbe) {
      ex = cbe;
      throw new IOException("Message error: " + ex);
    }
  }

  protected void handleEvent(byte[] message) throws IOException,
      ConvBEBException {
    // Messages are ignored unless a subscription is active.
    if (listener == null) {
      return; // Not subscribed - ignore
    }

    // Read the event data from the message
    ConvBEBReader reader = new ConvBEBReader(message,
                                             0, message.length);

    // An expected id of -1 turns off the transaction check, since a notification answers no
    // request.
    parseHeader("Notify", -1, reader, false);
    long notifyOperation = reader.readElement("notify_operation").
        getULongValue();
    // Only the first contact in the notification is passed on; cd stays null if there is none.
    Vector contactData = readContactDataList(reader, "notify_data");
    ContactData cd = null;
    if (contactData != null && contactData.size() > 0) {
        cd = (ContactData) contactData.elementAt(0);
    }
    reader.readElement("event", -2);

    // Taking a local copy means a close or unsubscribe that clears the field after this point
    // cannot cause a call on null.
    PhonebookListener current = listener;
    // The operation must be a subset of the subscribed bits; with mode 0x05, operation 0x04 is
    // delivered and 0x02 is dropped.
    if (current != null &&
        (notifyMode == 0 || (notifyOperation & notifyMode) == notifyOperation)) {
      current.phonebookModified(notifyOperation, cd);
    }
  }

  protected int writeHeader(String eventName, ConvBEBWriter writer) throws
      IOException {
    // trans_id must follow the common header, and parseHeader reads it in that order.
    CommonMessages.writeCommonMessageHeader(writer, eventName, clientId);
    int trans_id = getTransactionId();
    writer.writeByte("trans_id", trans_id);
    return trans_id;
  }

  protected String readStatus(ConvBEBReader reader)
      throws PhonebookException, ConvBEBException, IOException {

    String status = reader.readElement("status").getStringValue();
    // vendor_id is optional after the status. When present, it must match vendorId, ignoring case,
    // unless this client has no vendorId to match.
    if (reader.peekElement().getName().equalsIgnoreCase("vendor_id")) {
        String vendorIdCurr = reader.readElement().getWStringValue();
        // Null vendorId accepts any vendor, and otherwise a case-insensitive match is needed.
        if (vendorId == null || vendorId.equalsIgnoreCase(vendorIdCurr)) {
            return status;
        }
        else {
            throw new PhonebookException("Wrong vendor id");
        }
    }
    else {
        return status; //vendorId is not required in response message
    }
  }

  protected void parseHeader(String eventName, int expectedTransId,
      ConvBEBReader reader, boolean initialErrorChecked) throws IOException,
      ConvBEBException {

    // When true, the caller has already read the event start and the name elements.
    if (!initialErrorChecked) {
      reader.readElement("event", 14);
      reader.readElement("name", 13, eventName);
    }
    String receivedClientId;

    receivedClientId = reader.readElement("client_id").getStringValue();
    if (receivedClientId != null &&
        !receivedClientId.equalsIgnoreCase(clientId)) {
      // A mismatching client id is tolerated
    }
    int receivedTransId = reader.readElement("trans_id", 2).
        getByteValue();
    // An id of -1 skips the check; otherwise a mismatched reply is rejected.
    if (expectedTransId != -1 && receivedTransId != expectedTransId) {
      throw new IOException("Invalid transaction id: " + receivedTransId);
    }
  }

  protected synchronized int getTransactionId() {
    // Cycles through 1 to 255 and then wraps to 0, so from 255 the next id is 0, then 1.
    transactionId++;
    if (transactionId > MAX_TRANS_ID) {
          transactionId = 0;
      }
      return transactionId;
  }

}
