/*
 * Stand-in for MicroEmulator's file: connection handler (org.microemu.cldc.file.Connection,
 * microemu-jsr-75 2.0.4): the same handler, and a connection's availableSize() is the free space of
 * the phone's file system also for a file not yet created, as JSR-75 specifies. The emulator's asks
 * the missing file itself, which answers 0, so an application that checks the room before it writes
 * a new file finds none. And list(filter, includeHidden) gives only the names that match the filter
 * ('*' any characters, as JSR-75 specifies): the emulator's ignored the filter and listed every
 * file, so an application deleting its "*.tmp" files deleted all.
 */
package org.microemu.cldc.file;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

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

            public Enumeration list(String filter, boolean includeHidden) throws IOException {
                if (filter == null) {
                    // list() without a filter comes here with none
                    return super.list(filter, includeHidden);
                }
                Vector names = new Vector();
                String pattern = "\\Q" + filter.replace("*", "\\E.*\\Q") + "\\E/?";
                for (Enumeration all = super.list(filter, includeHidden); all.hasMoreElements();) {
                    String name = (String) all.nextElement();
                    if (name.matches(pattern)) {
                        names.addElement(name);
                    }
                }
                return names.elements();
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
