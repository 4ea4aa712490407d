package com.nokia.mid.appl.sensor.bluetooth;

import java.util.Vector;

import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;

/**
 * A discovered remote device with up to two service records (slot 0 and slot 1). The static
 * devices vector holds the shared list of peers, addressed by position.
 */
public final class BluetoothPeer {
    
////// <constructor>
    public BluetoothPeer (RemoteDevice device, int serviceCode) {
        this.device = device;
        // The address is read once here, and getAddress returns this stored value. A null device
        // throws at this point.
        address = this.device.getBluetoothAddress();
        // This is fixed at construction and is true only for service code 12 exactly.
        audioCapable = (serviceCode == 12);
    }
/////// </constructor>


////////////////////////// <variabledefs>
    private RemoteDevice device;
    /**
     *   the ID by which the BluetoothPeer got initialised, a Bluetooth mac-address.
     */
    private String address;
    /**
     *   the primary service record (slot 0) of this peer.
     */
    private ServiceRecord primaryRecord;
    /**
     *   the secondary service record (slot 1) of this peer.
     */
    private ServiceRecord secondaryRecord;
    /**
     *   how often could not get service-record.
     */
    private int retryCount = 0;
    /**
     *   true if the peer was created with service code 12.
     */
    private boolean audioCapable;
    /**
     *   the peer's display label.
     */
    String label;
//////////////////////////// </variabledefs>
    
/////////////////////////////// <methoddefs>
    public final synchronized String getLabel () {
        return label;
    }
    /**
     * Label reads and writes through these accessors are synchronized on this peer.
     */
    public final synchronized void setLabel (String peerLabel) {
        label = peerLabel;
    }
    /**
     *   retrieves this peer's Bluetooth address.
     *   @return BT-mac-address
     */
    public final String getAddress () {
        return address;
    }
    /**
     *   retrieves this Peer's RemoteDevice object, as initiated by BT subsystem.
     *   @return Remote Device instance
     */
    public final RemoteDevice getDevice () {
        return device;
    }
    /**
     *   returns a servicRecord, either that of the primaryRecord (slot=0),
     *   or that of a secondaryRecord.
     *   @param slot index/slot  to discriminate if secondary (slot=1) or 
     *   primary (slot=0) service record should be obtained here.
     *   @return the servicerecord or null, if the record has not yet
     *   been discovered.
     */
    public final ServiceRecord getServiceRecord (byte slot) {
        // Any slot other than 0 selects the secondary record, so 1, 2 and -1 all return the same
        // record.
        return (slot == 0)? primaryRecord: secondaryRecord;
    }
    /**
     *   returns the connection URL of either the primary (index=0) or
     *   the secondary service record; L2CAP URLs get MTU parameters appended.
     *   @param index 0 for the primary, otherwise the secondary record.
     *   @return the connection URL or null, if the record has not yet
     *   been discovered.
     */
    public final String getConnectionUrl (byte index) {
        String outstr = null; ServiceRecord sr/*temp var*/;
        // An index other than 0 selects the secondary record. An empty slot gives a null URL.
        if ((sr = (index == 0)? primaryRecord: secondaryRecord) != null) {
            outstr = sr.getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
            if (outstr.toLowerCase().startsWith("btl2cap")) {
                outstr = outstr + ";ReceiveMTU=" + 628 + ";TransmitMTU=" + 628;
            }
        }
        return outstr;
    }
    /**
     *   checks if this peer has a servicerecord (either secondary or the primary one).
     *   @return true if this peer has a servicerecord (either secondary or the primary one).
     *   otherwise false
     */
    public final boolean hasServiceRecord () {
        // True as soon as either slot is filled.
        return (primaryRecord == null && secondaryRecord == null)? false: true;
    }
    /**
     *   @return true if the peer was created with service code 12.
     */
    public final boolean isAudioCapable () {
        return audioCapable;
    }
    /**
     *   sets a servicerecord to eighter primeary or secondary slot.
     */
    public final void setServiceRecord (ServiceRecord sr, byte index) {
        // Any index other than 0 writes the secondary slot. Passing null empties the slot.
        if (index == 0)
            primaryRecord = sr;
        else
            secondaryRecord = sr;
    }
    /**
     *   re-initializes this peers primary/secondary service-record to null,
     *   after 3 retries, or at once if mustDiscard is set.
     */
    public final void discardRecord (byte index, boolean mustDiscard) {
        // retryCount is shared by both slots and is never reset in this class. Calls 1 to 3 only
        // count up. Call 4 and every later call clear the slot at once.
        if (retryCount < 3 && !mustDiscard) { // only discard the record after third unsuccessful retry:
            retryCount++;
            return;
        }
        if (index == 0) primaryRecord = null; else secondaryRecord = null;
    }
////////////////////////////// </methoddefs>
    
////////////////////////// <arraydefs>
    public static Vector devices = new Vector();
////////////////////////// </arraydefs>
    
//////////////////////////////// <arraymethods>
    /**
     *   save a BluetoothPeer item at index place, or add to vector's end in case
     *   index is negative.
     */
    public static void putDevice (BluetoothPeer peer, int index) {
        // devices is public and not final, so it can be null by the time this runs.
        if (devices == null) {
            devices = new Vector();
        }
        // A negative index appends. Otherwise setElementAt replaces an existing entry, never grows
        // the vector, and throws for index >= size().
        if (index < 0) {
            devices.addElement(peer);
        } else {
            devices.setElementAt(peer, index);
        }
    }
    /**
     *   returns the n.th BluetoothPeer item with index no.
     */
    public static BluetoothPeer deviceAt (int index) {
        // Throws ArrayIndexOutOfBoundsException when the index is out of range.
        return (BluetoothPeer) devices.elementAt(index);
    }
    /**
     *   counts the peers that have a service record.
     *   @return count of peers with a service record.
     */
    public static int countConnected () {
        // Uses the same test as hasServiceRecord: a record in either slot counts.
        if (devices == null) { return 0; }
        int count = 0; BluetoothPeer peer;
        for (int index = 0, limit = devices.size(); index < limit; index++) {
            if ((peer = deviceAt(index)).secondaryRecord != null || peer.primaryRecord != null) {
                count++;
            }
        }
        return count;
    }
    /**
     *   fetch the devices-array-index of a device identified by it's address.
     *   @param deviceAddress Bluetooth mac-address.
     *   @return it's index in devices-vector, or -1 if not existent.
     */
    public static int indexOfAddress (String deviceAddress) {
        // The match is exact and case-sensitive, unlike findDevices, and the first match wins.
        if (devices == null)return -1; BluetoothPeer peer;
        for (int index = 0, limit = devices.size(); index < limit; index++) {
            if ((peer = BluetoothPeer.deviceAt(index)).getAddress().equals(deviceAddress)) {
                return index;
            }
        }
        return -1;
    }
    /**
     *   returns all index-number of peers in devices-array, which
     *   also appear in a given filtervector. Vector wilLcontain 
     *   boxed integer index values.
     *   @return a vector containing all index-numbers, eventually
     *   emtpy! Never returns null!
     */
    public static Vector findDevices (Vector peersToFind, boolean filterServices) {
        // The indices are positions in devices at the time of this call.
        Vector indices = new Vector(); // To contain only boxed int's!
        if (devices == null)return indices;
        for (int index = 0, limit = devices.size(); index < limit; index++) {
            BluetoothPeer peer = deviceAt(index);
            // With no filter, every peer that has a record is returned, whatever filterServices
            // says.
            if (peersToFind == null) { // No filter: all peers with a service record
                if (peer.hasServiceRecord()) indices.addElement(new Integer(index));
                continue;
            }
            String test = null;
            for (int innerIndex = 0, innerLimit1 = peersToFind.size(); 
                    innerIndex < innerLimit1; innerIndex++) {
                // Filter entries must be Strings and are compared ignoring case. The break adds
                // each peer at most once, even when its address appears several times in the
                // filter.
                if (
                (test = (String) peersToFind.elementAt(innerIndex))
                                    .equalsIgnoreCase(
                                    peer.getAddress())) {
                    // filterServices additionally requires the matched peer to hold a service
                    // record.
                    if (filterServices) {
                        if (peer.hasServiceRecord()) {
                            indices.addElement(new Integer(index));
                        }
                    } else {
                        indices.addElement(new Integer(index));
                    }
                    break;
                }
            }
        }
        return indices;
    }
//////////////////////////////// </arraymethods>
}
