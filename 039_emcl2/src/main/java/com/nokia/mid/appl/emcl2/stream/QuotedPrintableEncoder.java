package com.nokia.mid.appl.emcl2.stream;

import com.nokia.mid.appl.emcl2.protocol.SmtpClient;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Quoted-Printable (QP) stream encoder.
 * <p>
 * Encodes byte streams for MIME body parts (standard QP) and MIME header
 * encoded words (header variant where spaces become '_' and '?' and '_' are escaped).
 * Soft line breaks ("=\r\n") are inserted to keep lines at most 63 characters.
 * CRLF sequences in the input are written as hard line breaks.
 */
public class QuotedPrintableEncoder {

    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /** Destination stream. */
    OutputStream out;

    /**
     * Shared flag toggling header mode.
     * When true, spaces are written as '_' and '?' and '_' are hex-encoded.
     * Set via {@link #encode(byte[],boolean)}; shared by all encoder instances.
     */
    private static boolean headerMode;

    private int maxLineLength;
    private int lineLength;

    private boolean lastWasCr;
    private boolean atLineStart;
    private boolean pendingSpace;

    public QuotedPrintableEncoder(OutputStream out) {
        this.out = out;
        this.pendingSpace = false;
        this.lastWasCr = false;
        this.maxLineLength = 63;
    }

    /**
     * Encodes a byte array using quoted-printable.
     *
     * @param bytes            array to encode
     * @param isHeaderEncoding true for header mode (spaces→'_', '?' and '_' escaped)
     * @throws IOException on write failure
     */
    public void encode(byte[] bytes, boolean isHeaderEncoding) throws IOException {
        this.atLineStart = true;
        // This field is static, so it sets the mode for every encoder instance.
        headerMode = isHeaderEncoding;
        encodeRange(bytes, 0, bytes.length);
    }

    private void encodeRange(byte[] bytes, int offset, int length) throws IOException {
        this.atLineStart = true;
        for (int i = 0; i < length; i++) {
            encodeByte(bytes[offset + i]);
        }
        // A space at the very end of the input is written unescaped, or as '_' in header mode.
        if (this.pendingSpace) {
            writeChar(32, false);
            this.pendingSpace = false;
        }
    }

    private void encodeByte(int value) throws IOException {
        // Masks the sign-extended byte to 0..255 so it can index HEX_DIGITS. Byte -61 becomes 195
        // and is written as "=C3".
        value &= 255;
        if (this.pendingSpace) {
            // a space right before a line break is encoded
            if (value == 13 || value == 10) {
                writeChar(32, true);
            } else {
                writeChar(32, false);
            }
            this.pendingSpace = false;
        }
        // The space is held back so the next byte decides how it is written.
        if (value == 32) {
            this.lastWasCr = false;
            this.pendingSpace = true;
            return;
        }
        if (value == 13) {
            this.lastWasCr = true;
            writeLineBreak();
            return;
        }
        // An LF right after a CR is dropped, so "\r\n" gives one break. A lone LF or lone CR also
        // gives one.
        if (value == 10) {
            if (this.lastWasCr) {
                this.lastWasCr = false;
                return;
            }
            writeLineBreak();
            return;
        }
        this.lastWasCr = false;
        if (value < 32 || value >= 127 || value == '=' ||
            (headerMode && (value == '?' || value == '_'))) {
            writeChar(value, true);
        } else {
            writeChar(value, false);
        }
    }

    public void close() throws IOException {
        out.close();
    }

    private void writeLineBreak() throws IOException {
        if (!headerMode) {
            out.write(13); // CR
            out.write(10); // LF
            this.lineLength = 0;
            this.atLineStart = true;
        } else {
            // In header mode a line break becomes '_' and does not advance lineLength.
            out.write('_');
        }
    }

    protected void writeChar(int value, boolean needsEncoding) throws IOException {
        if (needsEncoding) {
            // An escape takes three columns. At lineLength 62 the next escape reaches 65, which is
            // over 63, so a soft break comes first.
            this.lineLength += 3;
            if (this.lineLength > this.maxLineLength) {
                // In header mode the soft break closes the encoded word with "?=" and starts a
                // folded line with a tab and a new encoded-word prefix.
                if (headerMode) {
                    out.write('?');
                }
                out.write('=');
                out.write(13);
                out.write(10);
                if (headerMode) {
                    out.write('\t');
                    out.write(SmtpClient.encodedWordPrefix);
                }
                this.lineLength = 3;
            }
            out.write('=');
            out.write(HEX_DIGITS[value >> 4]);
            out.write(HEX_DIGITS[value & 15]);
            this.atLineStart = false;
            return;
        }
        this.lineLength++;
        if (this.lineLength > this.maxLineLength) {
            if (headerMode) {
                out.write('?');
            }
            out.write('=');
            out.write(13);
            out.write(10);
            this.atLineStart = true;
            this.lineLength = 1;
            if (headerMode) {
                out.write(9);
                out.write(SmtpClient.encodedWordPrefix);
            }
        }
        // a '.' at the start of a line is doubled
        if (!headerMode && this.atLineStart && value == 46) {
            // A doubled dot keeps a line that begins with '.' from being taken as the SMTP
            // end-of-data marker.
            out.write(value);
        }
        if (headerMode && value == 32) {
            out.write('_');
        } else {
            out.write(value);
        }
        this.atLineStart = false;
    }
}
