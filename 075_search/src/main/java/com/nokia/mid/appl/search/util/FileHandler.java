/*
 * Writes a byte array as a file in the device photo folder, whose path is the fileconn.dir.photos
 * system property with the given name appended. A busy flag is raised before the connection opens
 * and lowered after both the stream and the connection are closed. Failures are printed and
 * swallowed, so the flag is also cleared after a failed save.
 */
package com.nokia.mid.appl.search.util;

import java.io.DataOutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public class FileHandler {

    boolean inProgress = false;

    public void saveToGallery(byte[] content, String name) {
        setInProgress(true);
        FileConnection fconn = null;
        DataOutputStream dos = null;
        try {
            fconn = (FileConnection) Connector.open(System.getProperty("fileconn.dir.photos") + name);
        } catch (SecurityException se) {
            se.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (fconn != null) {
                // create() is called only for a missing file; an existing file is opened for
                // writing as it stands.
                if (!fconn.exists()) {
                    fconn.create();
                }
                dos = fconn.openDataOutputStream();
                dos.write(content, 0, content.length);
                dos.flush();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (dos != null) {
                    dos.close();
                }
            } catch (Exception e) {
            }
            try {
                if (fconn != null) {
                    fconn.close();
                }
            } catch (Exception e) {
            }
        }
        setInProgress(false);
    }

    public boolean isInProgress() {
        return inProgress;
    }

    public void setInProgress(boolean inProgress) {
        this.inProgress = inProgress;
    }

}
