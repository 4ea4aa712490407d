/*
 * Holds one immutable attachment (MIME type, file name, raw bytes) and writes it as a "file"
 * struct into a ConvBEBWriter, which Message does while writing its objects list.
 */
package com.nokia.mid.appl.sa.io.msgui;

import com.nokia.mid.appl.sa.io.convbeb.ConvBEBWriter;

import java.io.IOException;

public class Attachment {
    private final String mimeType;
    private final String filename;
    private final byte[] content;

    public Attachment(String mimeType, String filename, byte[] content) {
        // All three values are required; any null fails with NullPointerException before a field
        // is set.
        if (mimeType != null && filename != null && content != null) {
            this.mimeType = mimeType;
            this.filename = filename;
            this.content = content;
        } else {
            throw new NullPointerException();
        }
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getFilename() {
        return filename;
    }

    /**
     * Returns the stored array itself, so changes the caller makes show up in what writeFileStruct
     * later writes.
     */
    public byte[] getContent() {
        return content;
    }

    void writeFileStruct(ConvBEBWriter writer) throws IOException {
        writer.startStruct("file");
        writer.writeString("mimetype", mimeType);
        writer.writeString("filename", filename);
        writer.writeBinaryArray("content", content);
        writer.endStruct();
    }
}
