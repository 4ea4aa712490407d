/*
 * Makes the phone discoverable, registers a serial-port service under the player's name and hands
 * the first incoming connection to BtLink.
 */
package com.nokia.mid.appl.chess.networking;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnectionNotifier;

/**
 * The joining phone: offers the chess service under the player's name and waits until the host
 * connects.
 */
public class BtClientConnection extends BtLink {

  private StreamConnectionNotifier notifier;

  public BtClientConnection(final String playerName) {
    // The accept blocks until the host connects, so it runs off the caller's thread.
    new Thread() {
      public void run() {
        try {
          LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.GIAC);
          notifier = (StreamConnectionNotifier) Connector.open("btspp://localhost:" + UUID + ";name=" + playerName);
          attach(notifier.acceptAndOpen());
        } catch (Exception e) {
        }
      }
    }.start();
  }

  public void close() {
    super.close();
    try {
      // Null until the thread has opened the service.
      if (notifier != null) {
        notifier.close();
      }
    } catch (Exception e) {
    }
  }
}
