package com.nokia.mid.appl.sa.io.common;

import com.nokia.mid.appl.sa.io.serviceregistry.ServiceData;
import com.nokia.mid.appl.sa.io.serviceregistry.ServiceRegistryConnection;
import com.nokia.mid.s40.io.LocalMessageProtocolConnection;
import com.nokia.mid.s40.io.LocalMessageProtocolServerConnection;
import com.nokia.mid.s40.io.ServiceArchitectureServerConnection;

import java.io.IOException;
import java.util.NoSuchElementException;
import java.util.Vector;

import javax.microedition.io.Connection;

import calrimex.nokia.mid.s40.io.Connector;

public abstract class AbstractServer implements Runnable {
   public static final int UNLIMITED = -1;
   public LocalMessageProtocolServerConnection conn;
   private final String localName;
   private final int maxConns;
   private final Object sessionCloserMutex;
   /**
    * Starts true, so close() on a server that was never opened does nothing; open() clears it and
    * close() sets it again.
    */
   private boolean closed;
   private Vector sessions;
   private String supportedVersions;
   private long serverVersion;

   public AbstractServer(final String localName, final String supportedVersions, final int maxConns, final long serverVersion) {
      if (localName == null || supportedVersions == null) {
         throw new NullPointerException();
      }
      // The version must lie in the unsigned 32-bit range, 0 to 4294967295; 4294967296 or -1
      // throws.
      if (serverVersion < 0 || serverVersion > 4294967295L) {
         throw new IllegalArgumentException("Invalid server version");
      }
      this.localName = localName;
      this.maxConns = maxConns;
      this.supportedVersions = supportedVersions;
      this.serverVersion = serverVersion;
      this.closed = true;
      this.sessions = new Vector();
      this.sessionCloserMutex = new Object();
   }

   public boolean isClosed() {
      return closed;
   }

   public String getSupportedVersions() {
      return supportedVersions;
   }

   public long getServerVersion() {
      return serverVersion;
   }

   protected String getLocalName() {
      return localName;
   }

   protected String getConnectionURI() {
      return "localmsg://" + getLocalName();
   }

   public void open() throws IOException {
      this.closed = false;
      final String url = "localmsg://:" + getLocalName();
      try {
         // Uses the calrimex Connector when that class is present, and otherwise the standard one.
         Class.forName("calrimex.nokia.mid.s40.io.Connector");
         conn = (LocalMessageProtocolServerConnection)Connector.open(url);
      } catch (ClassNotFoundException e) {
         // fall back to the standard connector
         conn = (LocalMessageProtocolServerConnection)javax.microedition.io.Connector.open(url);
      }
      new Thread(this).start();
   }

   protected void registerService(String localName, String instance_id, byte[] service_desc) throws IOException {
      ((ServiceArchitectureServerConnection)conn).registerWithServiceRegistry(localName, supportedVersions, instance_id, service_desc);
   }

   /**
    * Opens its own registry connection and sends the client URI from getConnectionURI(). The
    * finally block closes that connection even if registration throws.
    */
   protected void registerServiceDirectly(String localName, String instance_id, byte[] service_desc) throws IOException {
      ServiceRegistryConnection c = null;
      try {
         ServiceData sd = new ServiceData(localName, getConnectionURI(), instance_id, service_desc);
         c = ServiceRegistryConnection.openConnection();
         c.registerService(sd, supportedVersions);
      } finally {
         if (c != null) c.close();
      }
   }

   public void close() throws IOException {
      if (!closed) {
         ((Connection)conn).close();
         closed = true;
         ClientSession session = null;
         // Waking run() lets it see closed and return instead of waiting for a free slot.
         synchronized (sessionCloserMutex) {
            sessionCloserMutex.notifyAll();
         }
         // Removes sessions one at a time under the Vector's lock, because session threads may
         // remove themselves at the same time through notifySessionClosed. The inner size check
         // and the NoSuchElementException catch cover a session leaving between the outer check
         // and the read.
         while (sessions.size() > 0) {
            try {
               synchronized (sessions) {
                  if (sessions.size() > 0) {
                     session = (ClientSession)sessions.firstElement();
                     sessions.removeElementAt(0);
                  }
               }
            }
            catch (NoSuchElementException nse) {
               session = null;
            }
            // A session closing itself meanwhile has already let its connection go (null).
            Connection connection = session == null ? null : (Connection)session.getConnection();
            if (connection != null) {
               connection.close();
            }
         }
      }
   }
   
   public abstract ClientSession createNewSession(LocalMessageProtocolConnection conn);

   public void notifySessionClosed(final ClientSession session) {
      sessions.removeElement(session);
      synchronized (sessionCloserMutex) {
         sessionCloserMutex.notifyAll();
      }
   }

   // One thread per session
   public void run() {
      ClientSession newSession;

      // to make sure we loop forever until close is called
      for (;;) {
         if (closed) {
            return;
         }
         try {
            // If we bound to max session then wait here
            if ((maxConns != UNLIMITED) && (sessions.size() >= maxConns)) {
               // With maxConns 2 and two live sessions, the thread waits here until
               // notifySessionClosed or close() calls notifyAll, then loops back to check closed
               // and the count again. Re-checking under the mutex keeps it from waiting after a
               // close or session end that already happened.
               synchronized (sessionCloserMutex) {
                  try {
                     if (!closed && sessions.size() >= maxConns) {
                        sessionCloserMutex.wait();
                     }
                  } catch (InterruptedException e) {}
               }
               continue;
            }

            // stack will block until new client connected
            newSession = createNewSession(conn.acceptAndOpen());
            sessions.addElement(newSession);
            new Thread(newSession).start();
         } catch (IOException e) {
            // ignoring
         } catch (RuntimeException re) {
            // RuntimeExceptions, for example from createNewSession, end the accept thread.
            // IOExceptions from accepting are ignored, so the loop ends only through the closed
            // check.
            throw re;
         }
      }
   }

   protected Vector getSessions() {
      return sessions;
   }
}
