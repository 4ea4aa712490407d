package com.nokia.mid.appl.sa.io.upload;

import com.nokia.mid.appl.sa.io.common.CommonMessages;
import com.nokia.mid.appl.sa.io.convbeb.ConvBEBException;
import com.nokia.mid.appl.sa.io.convbeb.ConvBEBReader;
import com.nokia.mid.appl.sa.io.convbeb.ConvBEBWriter;
import com.nokia.mid.appl.sa.tool.General;

import java.io.IOException;

/**
 * Defines client's launch mode and file list
 */
public class UploadParameters {

    public static final int SETTINGS = 0;
    public static final int UPLOAD = 1;
    public static final int STAND_ALONE = 2;

    /**
     * Indexed by the mode constants above, so the order must stay aligned: "Upload" sits at index
     * 1, matching UPLOAD.
     */
    public static final String[] MODES = {"Settings", "Upload", "StandAlone"};

    private final int launchMode;
    private final String[] files;

    /**
     * Constructor
     *
     * @param launchMode int Client's launch mode
     * @param files String[] List of files to be proceesed by the client
     */
    public UploadParameters(int launchMode, String[] files) {
        // The array is kept as given; getFiles returns this same array, not a copy.
        this.launchMode = launchMode;
        this.files = files;
    }

    // parsing
    UploadParameters(ConvBEBReader r)
            throws IOException, ConvBEBException {
        // The reads must follow the element order of the message: launch_mode, files, then event.
        this.launchMode = General.findString(
                r.readElement("launch_mode").getStringValue(), MODES);
        // findString gives -1 when the name is not in MODES, which rejects the whole message.
        if (launchMode == -1) {
            throw new IOException("bad launch mode");
        }

        this.files = (String[]) r.readElement("files").getArray(11);
        // Relative names get a leading slash in place, e.g. "img/a.jpg" becomes "/img/a.jpg";
        // names already starting with '/' and a null list are left as they are.
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                if (files[i].length() == 0) {
                    throw new IOException("bad file name");
                }
                if (files[i].charAt(0) != '/') {
                    files[i] = "/" + files[i];
                }
            }
        }

        r.readElement("event", -2);
    }

    /**
     * Returns launch mode
     *
     * @return int Launch mode
     */
    public final int getLaunchMode() {
        return launchMode;
    }

    /**
     * Returns files to be proceesed by the client
     *
     * @return String[] Files to be processed by the client (path:filename)
     */
    public final String[] getFiles() {
        return files;
    }

    // protocol messages =======================================================
    byte[] createConvBEBMessage(String clientId)
            throws IOException {
        ConvBEBWriter w = new ConvBEBWriter();

        CommonMessages.writeCommonMessageHeader(w, "SendParams", clientId);

        // launchMode must be 0 to 2 here, because it indexes MODES directly.
        w.writeString("launch_mode", MODES[launchMode]);
        w.writeWStringArray("files", files);

        w.endStruct();
        return w.getData();
    }

    /*
     * @param obj Object to be compared against
     * @return boolean 
     */
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj == null || !(obj instanceof UploadParameters)) {
            return false;
        }
        UploadParameters p = (UploadParameters) obj;

        // Files are compared in order, so the same names in a different order are not equal.
        if (this.files == null || p.files == null) {
            return this.launchMode == p.launchMode && this.files == p.files;
        }
        if (this.launchMode != p.launchMode
                || this.files.length != p.files.length) {
            return false;
        }
        for (int i = 0; i < this.files.length; i++) {
            if (!this.files[i].equals(p.files[i])) {
                return false;
            }
        }
        return true;
    }
}
