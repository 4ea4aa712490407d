/*
 * Finds nearby phones by inquiry, then searches each device in turn for the chess UUID. For every
 * service record it finds, it keeps one name and one connection URL at the same index.
 * inquiryCompleted and each serviceSearchCompleted call searchNext, which takes the next device
 * until none is left and then sets searchDone. After that the menu reads getDeviceNames,
 * setGameMode stores the pick, and sendInvite opens the matching URL and hands the stream to
 * attach.
 */
package com.nokia.mid.appl.chess.networking;

import java.util.Vector;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * The hosting phone: looks for phones offering the chess service (their players' names), then
 * connects to the one chosen and invites it.
 */
public class BtServerConnection extends BtLink implements DiscoveryListener {

  private DiscoveryAgent agent;
  /**
   * Devices from the inquiry that still wait for a service search; searchNext takes them from the
   * front.
   */
  private final Vector devices = new Vector();
  /**
   * names and urls grow together in servicesDiscovered, so entry i of getDeviceNames belongs to
   * the URL at index i.
   */
  private final Vector names = new Vector();
  private final Vector urls = new Vector();
  private boolean searchDone;
  private int chosen;

  /** Starts the inquiry; the services are searched device by device once it has ended. */
  public BtServerConnection() {
    try {
      agent = LocalDevice.getLocalDevice().getDiscoveryAgent();
      agent.startInquiry(DiscoveryAgent.GIAC, this);
    } catch (Exception e) {
      // With no agent, no discovery callback will come, so the search counts as done at once with
      // an empty list.
      searchDone = true;
    }
  }

  public boolean isSearchDone() {
    return searchDone;
  }

  public String[] getDeviceNames() {
    String[] list = new String[names.size()];
    names.copyInto(list);
    return list;
  }

  public void setGameMode(int index) {
    chosen = index;
  }

  /** Connects to the chosen phone; true once the link stands. */
  public boolean sendInvite() {
    // The bounds check keeps an out-of-range pick, such as 2 when there are two URLs, from opening
    // anything, and a link that is already up is not opened again.
    if (!isConnected() && chosen >= 0 && chosen < urls.size()) {
      try {
        attach((StreamConnection) Connector.open((String) urls.elementAt(chosen)));
      } catch (Exception e) {
      }
    }
    return isConnected();
  }

  public void deviceDiscovered(RemoteDevice device, DeviceClass type) {
    devices.addElement(device);
  }

  public void inquiryCompleted(int discType) {
    searchNext();
  }

  public void servicesDiscovered(int transID, ServiceRecord[] records) {
    for (int i = 0; i < records.length; i++) {
      // A record without attribute 0x0100 still adds an entry, named by the empty string, so names
      // and urls stay aligned.
      String name = records[i].getAttributeValue(0x0100) == null ? ""
          : (String) records[i].getAttributeValue(0x0100).getValue();
      names.addElement(name.trim());
      urls.addElement(records[i].getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false));
    }
  }

  public void serviceSearchCompleted(int transID, int respCode) {
    searchNext();
  }

  private void searchNext() {
    if (devices.isEmpty()) {
      searchDone = true;
      return;
    }
    RemoteDevice device = (RemoteDevice) devices.elementAt(0);
    devices.removeElementAt(0);
    try {
      agent.searchServices(new int[] { 0x0100 }, new UUID[] { new UUID(UUID, false) }, device, this);
    } catch (Exception e) {
      // A device whose search can't start is skipped by going straight on to the next one, so the
      // chain still ends with searchDone.
      searchNext();
    }
  }
}
