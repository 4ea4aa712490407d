package com.nokia.mid.appl.chess.networking;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.io.StreamConnection;

/**
 * The Bluetooth link both sides share: frames (a length short, then the bytes) over one btspp
 * stream. receive() gives the next frame that came in, or an empty one when none is new.
 */
abstract class BtLink implements Runnable {

  /** The chess service's UUID, the same on both phones. */
  static final String UUID = "6c6e6f6b69612063686573732d310001";

  private StreamConnection connection;
  private DataOutputStream out;
  private final Vector frames = new Vector();
  private boolean connected;
  private boolean reported;

  /** Takes the opened stream and reads its frames on a thread of its own. */
  synchronized void attach(StreamConnection c) throws java.io.IOException {
    connection = c;
    out = c.openDataOutputStream();
    connected = true;
    new Thread(this).start();
  }

  public void run() {
    try {
      DataInputStream in = connection.openDataInputStream();
      while (true) {
        byte[] frame = new byte[in.readUnsignedShort()];
        in.readFully(frame);
        frames.addElement(frame);
      }
    } catch (Exception e) {
      connected = false;
    }
  }

  public boolean isConnected() {
    return connected;
  }

  /** True once after the link has come up or gone down. */
  public boolean connectionChanged() {
    boolean changed = reported != connected;
    reported = connected;
    return changed;
  }

  public synchronized void send(byte[] data) {
    try {
      out.writeShort(data.length);
      out.write(data);
      out.flush();
    } catch (Exception e) {
      connected = false;
    }
  }

  public synchronized byte[] receive() {
    if (frames.isEmpty()) {
      return new byte[0];
    }
    byte[] frame = (byte[]) frames.elementAt(0);
    frames.removeElementAt(0);
    return frame;
  }

  public void close() {
    connected = false;
    try {
      if (connection != null) {
        connection.close();
      }
    } catch (Exception e) {
    }
  }
}
