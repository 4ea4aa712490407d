package com.nokia.mid.appl.sa.io.messaging;

import com.nokia.mid.s40.codec.DataEncoder;
import java.io.IOException;

/**
 * An attachment of an outgoing MMS: the file it is taken from and its MIME type, written as one
 * attachment_data block.
 */
public class AttachmentData {

    private final String fileName;
    private final String mimeType;

    public AttachmentData(String fileName, String mimeType) {
        this.fileName = fileName;
        this.mimeType = mimeType;
    }

    public void write(DataEncoder encoder) throws IOException {
        encoder.putStart(14, "attachment_data");
        encoder.put(11, "file_name", fileName);
        encoder.put(10, "mime_type", mimeType);
        encoder.putEnd(14, "attachment_data");
    }
}
