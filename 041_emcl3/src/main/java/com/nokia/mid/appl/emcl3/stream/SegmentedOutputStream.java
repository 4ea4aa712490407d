package com.nokia.mid.appl.emcl3.stream;

import com.nokia.mid.appl.emcl3.MailUtils;
import java.io.IOException;
import java.io.OutputStream;

/**
* Buffers output in the shared MailUtils.dataBuffer and sends it on in
* chunks of at most 1460 bytes.
*/
public final class SegmentedOutputStream extends OutputStream{
    public OutputStream out;
    public boolean autoFlush;
    private int written=0;

    public final void write(int data) throws IOException{
        try {
            MailUtils.dataBuffer[written] = (byte)data;
            written++;
            if (autoFlush && written >= 1460)
            {
                flush();
            }
        } catch(IOException ioe) {
           // Clears the connection flag before rethrowing any write failure.
           MailUtils.connecting=false;
           throw new IOException(ioe.getMessage());
        }
    }

    public final void write(byte[] data, int o, int l) {
        // Never flushes, so callers must keep written plus l within dataBuffer's length.
        System.arraycopy(data, o, MailUtils.dataBuffer, written, l);
        written += l;
    }

    public final void write(byte[] data) {
        System.arraycopy(data, 0, MailUtils.dataBuffer, written, data.length);
        written += data.length;
    }

    /**
    * Discards everything buffered so far.
    */
    public final void reset() {
        written = 0;
    }

    public final int getBufferedCount() {
        return (written);
    }

    public final void flush()
    throws IOException {
        if(written > 0){
           // Sends full 1460-byte chunks first, then the remainder. For example, 3000 buffered
           // bytes go out as 1460, 1460 and 80.
           while(written > 1460) {
              emitChunk(1460);
           }
           emitChunk(written);
        }
    }

    /**
    * Removes the first c bytes from the buffer, writing them to the
    * underlying stream when autoFlush is set.
    */
    public final void emitChunk(int c) throws IOException {
        try{
            if (autoFlush)
            {
                out.write(MailUtils.dataBuffer, 0, c);
                out.flush();
            }
            // Moves any bytes past the first c to the front of the buffer. Without autoFlush the
            // first c bytes are dropped unsent.
            System.arraycopy(MailUtils.dataBuffer, c, MailUtils.dataBuffer, 0, written-c);
            written -= c;
        } catch(IOException io) {
            MailUtils.connecting= false;
            throw new IOException(io.getMessage());
        }
    }
}
