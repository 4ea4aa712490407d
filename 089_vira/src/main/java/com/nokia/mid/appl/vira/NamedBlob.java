/*
 * Holds a name, an optional description and a byte array, and converts it to and from a stream
 * laid out as a UTF description (empty when null), a UTF name, an int length and the raw bytes.
 * Accessors synchronize on the instance; the static helpers read or write the whole record, or
 * only the name.
 */
package com.nokia.mid.appl.vira;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class NamedBlob
{
    private final String name;
    private byte[] data;
    private String description;

    public NamedBlob(String name)
    {
        this.name = name;
    }

    public final synchronized String getName()
    {
        return this.name;
    }

    public final synchronized byte[] getData()
    {
        return this.data;
    }

    public final synchronized void setData(byte[] data)
    {
        this.data = data;
    }

    public final synchronized void setDescription(String description)
    {
        this.description = description;
    }

    public final synchronized String getDescription()
    {
        return this.description;
    }

    static final NamedBlob fromBytes(byte[] data)
        throws IOException
    {
        NamedBlob blob = null;

        // A null or zero-length array yields null without parsing.
        if (data != null && data.length > 0) {
            blob = NamedBlob.read(new ByteArrayInputStream(data));
        }

        return blob;
    }

    static final NamedBlob read(InputStream is)
        throws IOException
    {
        NamedBlob blob = null;

        if (is != null) {
            DataInputStream dis = new DataInputStream(is);

            String description = dis.readUTF();

            // Maps the empty string back to null, matching how write stores a missing description.
            if ("".equals(description)) {
                description = null;
            }

            String name = dis.readUTF();

            int byteSize = dis.readInt();
            byte[] data = new byte[byteSize];
            dis.read(data, 0, data.length);

            // Closing the DataInputStream also closes the stream that was passed in.
            dis.close();

            blob = new NamedBlob(name);
            blob.setData(data);
            blob.setDescription(description);
        }

        return blob;
    }

    static final String readNameFromBytes(byte[] data)
        throws IOException
    {
        return NamedBlob.readName(new ByteArrayInputStream(data));
    }

    /**
     * Reads only the first two fields, so the name is obtained without allocating the data array.
     */
    static final String readName(InputStream is)
        throws IOException
    {
        String name = null;

        if (is != null) {
            DataInputStream dis = new DataInputStream(is);

            dis.readUTF(); // Skip the description
            name = dis.readUTF();

            dis.close();
        }

        return name;
    }

    static final byte[] toBytes(NamedBlob blob)
        throws IOException
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        NamedBlob.write(blob, baos);

        // The bytes are copied out before the stream is closed.
        byte[] data = baos.toByteArray();
        baos.flush();
        baos.close();

        return data;
    }

    /**
     * The stream is neither flushed nor closed here; the caller keeps ownership of os.
     */
    static final void write(NamedBlob blob, OutputStream os)
        throws IOException
    {
        DataOutputStream dos = new DataOutputStream(os);

        // A null description is written as the empty string, which read turns back into null.
        if (blob.getDescription() == null)
        {
            dos.writeUTF("");
        } else {
            dos.writeUTF(blob.getDescription());
        }

        dos.writeUTF(blob.getName());

        // Data must be non-null, because its length is written before the bytes.
        byte[] data = blob.getData();

        dos.writeInt(data.length);
        dos.write(data, 0, data.length);
    }
}
