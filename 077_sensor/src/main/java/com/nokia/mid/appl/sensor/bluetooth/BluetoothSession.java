package com.nokia.mid.appl.sensor.bluetooth;

import com.nokia.mid.appl.sensor.SensorScreens;

import java.util.Vector;

/**
 * One incoming connection of the Bluetooth service (BluetoothSearch, its owner).
 */
public class BluetoothSession extends BluetoothDataTransfer {

    BluetoothSearch owner;

    public BluetoothSession(SensorScreens dispatcher, BluetoothSearch owner) {
        super(dispatcher);
        this.owner = owner;
    }

    /** A received diary item changes the own folio: the service publishes it again. */
    public static void updateDiary(BluetoothSearch owner, Vector content) {
        BluetoothSearch.publishFolio(owner.connections, content);
    }
}
