/*
 * Stand-in for the phone's "btspp:" connection handler (JSR-82 serial port profile): MicroEmulator
 * opens a protocol through org.microemu.cldc.<protocol>.Connection and has none for btspp. This
 * one hands the URL to BlueCove (net.sf.bluecove:bluecove), which opens it on its Bluetooth stack
 * (on this machine the emulated one, bluecove.stack=emulator, from bluecove-emu).
 */
package org.microemu.cldc.btspp;

import java.io.IOException;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection {

    public javax.microedition.io.Connection open(String name) throws IOException {
        return com.intel.bluetooth.MicroeditionConnector.open(name);
    }
}
