/*
 * Stand-in for MicroEmulator's file: connection handler (org.microemu.cldc.file.Connection,
 * microemu-jsr-75 2.0.4): the same handler, and a connection's availableSize() is the free space of
 * the phone's file system also for a file not yet created, as JSR-75 specifies. The emulator's asks
 * the missing file itself, which answers 0, so an application that checks the room before it writes
 * a new file finds none.
 */
package org.microemu.cldc.file;

import java.io.IOException;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation {

    public static final String PROTOCOL = "file://";

    public static final int CONNECTIONTYPE_SYSTEM_FS = 0;

    private static int connectionType = CONNECTIONTYPE_SYSTEM_FS;

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException {
        if (!name.startsWith(PROTOCOL)) {
            throw new IOException("Invalid Protocol " + name);
        }
        if (connectionType != CONNECTIONTYPE_SYSTEM_FS) {
            throw new IOException("Invalid connectionType configuration");
        }
        return new FileSystemFileConnection(null, name.substring(PROTOCOL.length()), null) {
            public long availableSize() {
                long size = super.availableSize();
                return size == 0 && !exists() ? getRoot(null).getFreeSpace() : size;
            }
        };
    }

    static int getConnectionType() {
        return connectionType;
    }

    static void setConnectionType(int connectionType) {
        Connection.connectionType = connectionType;
    }
}
