package com.nokia.mid.appl.sa.io.upload_1_1;

import com.nokia.mid.appl.sa.io.convbeb.ConvBEBException;
import com.nokia.mid.appl.sa.io.convbeb.ConvBEBReader;
import com.nokia.mid.appl.sa.tool.General;

import java.io.IOException;

/**
 * Defines client's launch mode and file list
 */
public class UploadParameters {

    public static final int SETTINGS = 0;
    public static final int UPLOAD = 1;
    public static final int STAND_ALONE = 2;
    public static final int BLOG = 3;

    /**
     * Indexed by the mode constants above, so the order must stay aligned: "Blog" sits at index 3,
     * matching BLOG.
     */
    public static final String[] MODES = {"Settings", "Upload", "StandAlone", "Blog"};

    private final int launchMode;
    private final String[] files;
    private final String accountID;

    /**
     * Constructor
     *
     * @param launchMode int Client's launch mode
     * @param files String[] List of files to be proceesed by the client
     * @param accountID String Account ID
     */
    public UploadParameters(int launchMode, String[] files,
	    		            String accountID) {
        // The array is kept as given; getFiles returns this same array, not a copy.
        this.launchMode = launchMode;
        this.files = files;
        this.accountID = accountID;
	}

    //parsing
    UploadParameters(ConvBEBReader r)
    throws IOException, ConvBEBException
    {
        // Elements are read in message order: launch_mode, files, the ext_params group holding
        // account_id, then event.
        launchMode = General.findString(
            r.readElement("launch_mode").getStringValue(), MODES);
        // findString gives -1 for an unknown mode name, which rejects the message.
        if(launchMode == -1) {
            throw new IOException("bad launch mode");
        }

        files = (String[])r.readElement("files").getArray(11);
        // Relative names get a leading slash in place, e.g. "a.jpg" becomes "/a.jpg"; a null list
        // is kept as null.
        if(files != null) {
            for(int i = 0; i < files.length; i++) {
                if(files[i].length() == 0) {
                    throw new IOException("bad file name");
                }
                if(files[i].charAt(0) != '/') {
                    files[i] = "/" + files[i];
                }
            }
        }

        r.readElement("ext_params", 15);
        accountID = r.readElement("account_id").getStringValue();
        // A blank account ID such as "  " rejects the message.
        if(accountID.trim().length() == 0) {
            throw new IOException("bad account ID");
        }

        r.readElement("ext_params", -2);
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
    
    /**
     * Returns accountID 
     *
     * @return accountID String
     */
    public final String getAccountID() {
        return accountID;
    }    

    /*
     * @param obj Object to be compared against
     * @return boolean 
     */
	public boolean equals(Object obj) {
		if(obj == this) {
			return true;
		}
		if(obj == null || !(obj instanceof UploadParameters)) {
			return false;
		}
		UploadParameters p = (UploadParameters)obj;

		// Files are compared in order, and the account ID must match as well.
		if(this.launchMode != p.launchMode
        || (this.files == null) != (p.files == null)
        || (this.files != null && this.files.length != p.files.length)) {
            return false;
		}
        for(int i = 0; this.files != null && i < this.files.length; i++) {
    		if(!this.files[i].equals(p.files[i])) {
                return false;
    		}
        }
		if(!this.accountID.equals(p.accountID)) {
			return false;
		}
        return true;
	}

}
