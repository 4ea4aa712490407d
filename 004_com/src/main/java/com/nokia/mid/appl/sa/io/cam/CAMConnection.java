/*
 * Client for a service reached at a local message URI. Each request method starts a ConvBEBWriter
 * message with writeHeader, writes its body, closes the struct, and sendAndReceive returns a
 * reader for the reply. checkStatus verifies the reply status before the result fields are read in
 * order. subscribe stores a listener that handleEvent later notifies for incoming status
 * notifications. ConvBEBException from parsing is rethrown as IOException.
 */
package com.nokia.mid.appl.sa.io.cam;

import com.nokia.mid.appl.sa.io.ServiceConnection2;
import com.nokia.mid.appl.sa.io.convbeb.ConvBEBException;
import com.nokia.mid.appl.sa.io.convbeb.ConvBEBReader;
import com.nokia.mid.appl.sa.io.convbeb.ConvBEBWriter;

import java.io.IOException;

public class CAMConnection extends ServiceConnection2 {

  public static final int MAX_PARAMETERS = 20;

  private static final int MAX_TRANS_ID = 65535;

  private static final String METHOD_LAUNCH = 
      "Launch";
  private static final String METHOD_SUBSCRIBE = 
      "StatusSubscribe";
  private static final String METHOD_UNSUBSCRIBE =
      "StatusUnsubscribe";
  private static final String METHOD_STATUS_NOTIFICATION = 
      "StatusNotification";
  
  private static final String[] EVENTS =
    {METHOD_STATUS_NOTIFICATION};

  private static final String SUPPORTED_VERSIONS = "1.0";
  private static final String URI = "localmsg://nokia.service-cam";

  private static final String STATUS_OK = "OK";

  // Last transaction id
  private int transactionId;

  // Application status listener
  private CAMListener listener;
  /**
   * Returned by the service on subscribe and sent back on unsubscribe.
   */
  private long subscriptionId;

  /**
   * The constructor is private, so instances come from here, already open.
   */
  public static CAMConnection openConnection() throws IOException {
    CAMConnection cc = new CAMConnection();
    cc.open();
    return cc;
  }

  private CAMConnection() {
    super(URI, SUPPORTED_VERSIONS, EVENTS);
  }

  public void close() {
    super.close();
  }

  public synchronized LaunchData launchApplication(
      ApplicationID appId,
      String[] parameters)
    throws CAMException, IOException {
    if (appId == null)
      throw new NullPointerException();
    
    // A null array is allowed and sends an empty app_params array; more than 20 entries is
    // rejected before anything is sent.
    if (parameters != null && parameters.length > MAX_PARAMETERS)
      throw new IllegalArgumentException("Too many parameters");

    try {
      ConvBEBWriter w = new ConvBEBWriter();

      int tid = writeHeader(METHOD_LAUNCH,w);

      w.startList("app_identifier");
      appId.write(w);
      w.endList();

      w.startCollectionArray("app_params",(byte) 10);
      if (parameters != null) {
        for (int i = 0; i < parameters.length; i++) {
          w.writeString("app_param",parameters[i]);
        }
      }
      w.endCollectionArray();

      w.endStruct();

      ConvBEBReader r = sendAndReceive(w.getData(),tid,0L);

      // Launch replies carry a reason element, so true makes checkStatus consume it and use it as
      // the exception message.
      checkStatus(r,true);

      // Parse parameters from the result
      long instanceId = r.readElement("instance_id").
        getULongValue();
      long uaid = r.readElement("uaid").
        getULongValue();
      ApplicationData appData = new ApplicationData(r);

      // Consumes the end marker of the reply's outer struct after ApplicationData has read its
      // nested struct.
      r.readElement("event", -2);

      return new LaunchData(instanceId,uaid,appData);
    } catch (ConvBEBException e) {
      throw new IOException("Message error: " + e);
    }

  }

  public synchronized void subscribe(CAMListener listener) 
    throws CAMException, IOException {

    if (listener == null)
      throw new NullPointerException();

    // Only one listener at a time; it is set only after an OK status and a subs_id, so a failed
    // subscribe leaves it unset.
    if (this.listener != null)
      throw new IllegalStateException("Already subscribed");

    try {
      ConvBEBWriter w = new ConvBEBWriter();

      int tid = writeHeader(METHOD_SUBSCRIBE,w);

      w.endStruct();

      ConvBEBReader r = sendAndReceive(w.getData(),tid,0L);

      checkStatus(r,false);

      // Parse parameters from the result
      subscriptionId = r.readElement("subs_id").
        getULongValue();

      this.listener = listener;

      // Read the remaining
      r.readElement("event", -2);

    } catch (ConvBEBException e) {
      throw new IOException("Message error: " + e);
    }
  }

  public synchronized void unsubscribe()
    throws CAMException, IOException {

    if (listener == null)
      throw new IllegalStateException("Not subscribed");

    try {
      ConvBEBWriter w = new ConvBEBWriter();

      int tid = writeHeader(METHOD_UNSUBSCRIBE,w);

      w.writeULong("subs_id", subscriptionId);

      w.endStruct();

      ConvBEBReader r = sendAndReceive(w.getData(),tid,0L);

      // A non-OK status throws before listener is cleared, so the subscription stays recorded and
      // unsubscribe can be retried.
      checkStatus(r,false);

      listener = null;

      // Read the remaining
      r.readElement("event", -2);
    } catch (ConvBEBException e) {
      throw new IOException("Message error: " + e);
    }
  }

  protected void handleEvent(byte[] data)
    throws IOException, ConvBEBException {
    
    // Copying to a local keeps a concurrent unsubscribe from nulling the field between the check
    // and the call, since this method is not synchronized.
    CAMListener l = listener;
    if (l == null)
      return;
    
    ConvBEBReader r = 
      new ConvBEBReader(data,0,data.length);

    // event
    r.readElement("event", 14);

    String method = r.readElement("name").getMethodValue();

    // Other event methods are ignored; the listener is called only after the whole message has
    // parsed.
    if (METHOD_STATUS_NOTIFICATION.equalsIgnoreCase(method)) {

      String status = r.readElement("app_status").getStringValue();
      long instanceId = r.readElement("instance_id").getULongValue();
      long uaid = r.readElement("uaid").getULongValue();
      ApplicationData appData = new ApplicationData(r);

      r.readElement("event", -2);

      l.notifyAppStatus(status,instanceId,uaid,appData);
    }
  }

  /**
   * Pre-increments, so the first id is 1, and after 65535 the next is 0, which keeps ids within
   * the unsigned short written as trans_id.
   */
  protected synchronized int getTransactionId() {
    transactionId++;
    if (transactionId > MAX_TRANS_ID)
      transactionId = 0;
    return transactionId;
  }

  protected int writeHeader(String eventType, ConvBEBWriter w)
    throws IOException {

    int tid = getTransactionId();
    
    w.startStruct("event");
    w.writeMethod("name",eventType);
    w.writeUShort("trans_id",tid);
    
    return tid;
  }

  private static final void checkStatus(ConvBEBReader reader, boolean getReason)
    throws ConvBEBException, CAMException, IOException {

    String status = reader.readElement("status").getStringValue();

    // The reason defaults to the status text; with getReason it is read before the status test, so
    // the reader moves past it either way.
    String reason = status;
    if (getReason) {
      reason = reader.readElement("reason").getStringValue();
    }

    if (!STATUS_OK.equalsIgnoreCase(status)) {
      throw new CAMException(reason);
    }
  }

}
