/*
 * Writes bytes as quoted-printable to an OutputStream, in body mode with CRLF line breaks or in
 * header mode as an encoded word where spaces become '_' and '?' and '_' are escaped. A space is
 * held back in pendingSpace until the next byte shows whether it ends a line. writeEncoded counts
 * characters on the output line and inserts a soft break past 63, which in header mode also closes
 * the word with "?=" and reopens it after CRLF and TAB with SmtpProtocol.encodedWordPrefix.
 * headerMode is static, so the mode set by the last write call applies to every instance.
 */
package com.nokia.mid.appl.emcl3.stream;

import com.nokia.mid.appl.emcl3.protocol.SmtpProtocol;

import java.io.IOException;
import java.io.OutputStream;

public class QuotedPrintableStream {
    OutputStream out;
    /**
     * Characters written on the current output line, compared against maxLineLength to decide soft
     * breaks.
     */
    private int lineLength;
    private int maxLineLength;
    private boolean pendingSpace;
    /**
     * Lets a CR followed by LF produce one line break instead of two.
     */
    private boolean lastWasCr;
    /**
     * Marks the start of an output line, where a '.' is written twice.
     */
    private boolean atLineStart;
    private static boolean headerMode;
    private static final char[] HEX_DIGITS;
    
    public QuotedPrintableStream(final OutputStream out) {
        this.out = out;
        this.pendingSpace = false;
        this.lastWasCr = false;
        this.maxLineLength = 63;
    }
    
    public void write(final byte[] array, final boolean headerMode) throws IOException {
        this.atLineStart = true;
        QuotedPrintableStream.headerMode = headerMode;
        this.writeBytes(array, 0, array.length);
    }
    
    private void writeBytes(final byte[] array, final int offset, final int count) throws IOException {
        this.atLineStart = true;
        for (int i = 0; i < count; ++i) {
            this.writeByte(array[offset + i]);
        }
        // A space left at the very end of the input is written literally.
        if (this.pendingSpace) {
            this.writeEncoded(32, false);
            this.pendingSpace = false;
        }
    }
    
    private void writeByte(final int value) throws IOException {
        final int unsigned = value & 0xFF;
        if (this.pendingSpace) {
            // a space before a line break must be encoded
            if (unsigned == 13 || unsigned == 10) {
                this.writeEncoded(32, true);
            }
            else {
                this.writeEncoded(32, false);
            }
            this.pendingSpace = false;
        }
        if (unsigned == 32) {
            this.pendingSpace = true;
        }
        else if (unsigned == 13) {
            this.lastWasCr = true;
            this.writeLineBreak();
        }
        else if (unsigned == 10) {
            if (this.lastWasCr) {
                this.lastWasCr = false;
            }
            else {
                this.writeLineBreak();
            }
        }
        else if (unsigned >= 32 && unsigned < 127 && unsigned != 61 && (!QuotedPrintableStream.headerMode || (unsigned != 63 && unsigned != 95))) {
            this.writeEncoded(unsigned, false);
        }
        else {
            this.writeEncoded(unsigned, true);
        }
    }
    
    public void flushOutput(final boolean flushStream) throws IOException {
        if (flushStream) {
            this.out.flush();
        }
    }
    
    public void flush() throws IOException {
        // Writes nothing and does not flush the underlying stream; only close flushes it.
        this.flushOutput(false);
    }
    
    public void close() throws IOException {
        this.flushOutput(true);
        this.out.close();
    }
    
    private void writeLineBreak() throws IOException {
        // In header mode a line break in the input becomes '_' rather than CRLF.
        if (!QuotedPrintableStream.headerMode) {
            this.out.write(13);
            this.out.write(10);
            this.lineLength = 0;
            this.atLineStart = true;
        }
        else {
            this.out.write(95);
        }
    }
    
    protected void writeEncoded(final int value, final boolean encode) throws IOException {
        if (encode) {
            // An escape takes three characters, so with lineLength at 62 the count reaches 65,
            // over 63, and a soft break comes first, leaving the new line at 3.
            if ((this.lineLength += 3) > this.maxLineLength) {
                // soft line break
                if (QuotedPrintableStream.headerMode) {
                    this.out.write(63);
                }
                this.out.write(61);
                this.out.write(13);
                this.out.write(10);
                if (QuotedPrintableStream.headerMode) {
                    this.out.write(9);
                    this.out.write(SmtpProtocol.encodedWordPrefix);
                }
                this.lineLength = 3;
            }
            this.out.write(61);
            this.out.write(QuotedPrintableStream.HEX_DIGITS[value >> 4]);
            this.out.write(QuotedPrintableStream.HEX_DIGITS[value & 0xF]);
            this.atLineStart = false;
        }
        else {
            if (++this.lineLength > this.maxLineLength) {
                if (QuotedPrintableStream.headerMode) {
                    this.out.write(63);
                }
                this.out.write(61);
                this.out.write(13);
                this.out.write(10);
                this.atLineStart = true;
                this.lineLength = 1;
                if (QuotedPrintableStream.headerMode) {
                    this.out.write(9);
                    this.out.write(SmtpProtocol.encodedWordPrefix);
                }
            }
            // double a leading dot
            if (this.atLineStart && value == 46) {
                this.out.write(value);
            }
            // In header mode a literal space goes out as '_', as encoded words require.
            if (QuotedPrintableStream.headerMode && value == 32) {
                this.out.write(95);
            }
            else {
                this.out.write(value);
            }
            this.atLineStart = false;
        }
    }
    
    static {
        HEX_DIGITS = new char[] { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
    }
}
