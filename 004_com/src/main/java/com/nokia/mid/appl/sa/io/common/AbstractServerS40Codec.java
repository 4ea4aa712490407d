package com.nokia.mid.appl.sa.io.common;

import com.nokia.mid.appl.sa.io.serviceregistrys40codec.ServiceData2;
import com.nokia.mid.appl.sa.io.serviceregistrys40codec.ServiceRegistryConnectionS40Codec;
import com.nokia.mid.s40.io.LocalMessageProtocolConnection;
import com.nokia.mid.s40.io.LocalMessageProtocolServerConnection;
import com.nokia.mid.s40.io.ServiceArchitectureServerConnection;

import java.io.IOException;
import java.util.NoSuchElementException;
import java.util.Vector;

import javax.microedition.io.Connection;

import calrimex.nokia.mid.s40.io.Connector;

public abstract class AbstractServerS40Codec implements Runnable {
   public static final int UNLIMITED = -1;
   public LocalMessageProtocolServerConnection conn;
   private final String localName;
   private final int maxConns;
   private final Object sessionCloserMutex;
   private boolean closed;
   private Vector sessions;
   private String supportedVersions;
   private long serverVersion;

   public AbstractServerS40Codec(final String localName, final String supportedVersions, final int maxConns, final long serverVersion) {
      if (localName == null || supportedVersions == null) {
         throw new NullPointerException();
      }
      // The version must fit the unsigned 32-bit range, 0 to 4294967295; -1 or 4294967296 throws
      // IllegalArgumentException.
      if (serverVersion < 0 || serverVersion > 4294967295L) {
         throw new IllegalArgumentException("Invalid server version");
      }
      this.localName = localName;
      this.maxConns = maxConns;
      this.supportedVersions = supportedVersions;
      this.serverVersion = serverVersion;
      // closed starts true, so close() on a server that was never opened does nothing until open()
      // clears it.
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
    * Opens its own registry connection and registers a ServiceData2 built from the local name, the
    * client URI from getConnectionURI(), two fixed strings, and the given id and description. The
    * finally block closes the registry connection even if registration throws.
    */
   protected void registerServiceDirectly(String localName, String instance_id, byte[] service_desc) throws IOException {
      ServiceRegistryConnectionS40Codec c = null;
      try {
         ServiceData2 sd = new ServiceData2(localName, getConnectionURI(), "Active", "Nokia", instance_id, service_desc);
         c = ServiceRegistryConnectionS40Codec.openConnection();
         c.registerService(sd, supportedVersions);
      } finally {
         if (c != null) c.close();
      }
   }

   public void close() throws IOException {
      if (!closed) {
         ((Connection)conn).close();
         closed = true;
         ClientSessionS40Codec session = null;
         // Waking run() lets it see closed and leave instead of waiting for a free slot.
         synchronized (sessionCloserMutex) {
            sessionCloserMutex.notifyAll();
         }
         // Removes sessions one by one under the Vector's lock, because session threads may remove
         // themselves at the same time through notifySessionClosed. The inner size check and the
         // NoSuchElementException catch cover a session leaving between the outer check and the
         // read.
         while (sessions.size() > 0) {
            try {
               synchronized (sessions) {
                  if (sessions.size() > 0) {
                     session = (ClientSessionS40Codec)sessions.firstElement();
                     sessions.removeElementAt(0);
                  }
               }
            }
            catch (NoSuchElementException nse) {
               session = null;
            }
            if (session != null) {
               ((Connection)session.getConnection()).close();
            }
         }
      }
   }

   public abstract ClientSessionS40Codec createNewSession(LocalMessageProtocolConnection conn);

   public void notifySessionClosed(final ClientSessionS40Codec session) {
      sessions.removeElement(session);
      synchronized (sessionCloserMutex) {
         sessionCloserMutex.notifyAll();
      }
   }

   // One thread per session
   public void run() {
      ClientSessionS40Codec newSession;

      // to make sure we loop forever until close is called
      for (;;) {
         if (closed) {
            return;
         }
         try {
            // If we bound to max session then wait here
            if ((maxConns != UNLIMITED) && (sessions.size() >= maxConns)) {
               // For example, with maxConns 3 and three live sessions, the thread waits until
               // notifySessionClosed or close() calls notifyAll. The checks under the mutex keep
               // it from waiting after either has already happened, and continue then re-runs the
               // closed check.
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
            // RuntimeExceptions end the accept thread; IOExceptions are ignored, so only the
            // closed check stops the loop.
            throw re;
         }
      }
   }

   protected Vector getSessions() {
      return sessions;
   }
}
