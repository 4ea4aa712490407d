/*
 * Turns an array of packed ARGB ints into the bytes of a PNG file: signature, IHDR, a PLTE chunk
 * when the image is indexed, one IDAT chunk and IEND. Pixel rows use filter type 0 and are
 * compressed into a zlib stream made only of fixed-Huffman deflate blocks, with back-references
 * found through a hash table of earlier positions. A single shared instance carries the bit
 * buffer, the Adler-32 and CRC-32 state and the lazily built tables through one encode call, and
 * reset clears the tables afterwards, so encode calls must not overlap. Every chunk passes through
 * writeChunk, which adds the length and the CRC.
 */
package com.nokia.mid.appl.sensor.util;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.Hashtable;

public final class PngEncoder {
    
    /**
     * Created on the first encode and reused; its fields hold state only for the duration of one
     * call.
     */
    private static PngEncoder instance;
    /**
     * Pending output bits, least significant first, and how many of them are valid; writeBits
     * fills them and flushBits drains them.
     */
    private int bitBuffer = 0;
    private int bitCount = 0;
    /**
     * Fixed deflate code tables built by initFixedTables: each code is stored bit-reversed, with
     * its length in the matching array.
     */
    private short[] fixedLitCodes = null;
    private byte[] fixedLitLengths = null;
    private short[] fixedDistCodes = null;
    private byte[] fixedDistLengths = null;
    /**
     * Maps the sum of two bytes to a MatchList of earlier positions with that sum; it persists
     * across the batches of one image until reset.
     */
    private Hashtable matchTable = null;
    
    private int adler;
    private int crc = 0;
    private int[] crcTable = null;
    
    private PngEncoder() {
    }
    
    /**
     * Drops the tables and match history so the next encode rebuilds them; bit and checksum state
     * are reset by the methods that use them.
     */
    private void reset() {
        fixedLitCodes = null;
        fixedLitLengths = null;
        fixedDistCodes = null;
        fixedDistLengths = null;
        crcTable = null;
        matchTable = null;
        System.gc();
    }
    
    /**
     * colortype uses PNG's colour type codes and fixes the bytes per pixel; any other value
     * throws. Bit depth is always 8. For type 3 the pixels are replaced by the output of
     * PaletteQuantizer.quantize(256), and the palette is written before the image data. Any
     * failure is rethrown as a plain Exception that carries only the message, and the finally
     * block clears the tables either way.
     */
    public static byte[] encode(final int[] inputImg, final int width, final int height, final byte colortype) throws Exception {
        if (instance == null) {
            instance = new PngEncoder();
        }
        int outputImg[] = null;
        int bitdepth = 8;
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        PaletteQuantizer quantizer = null;
        int bpp = 0;
        try {
            outputImg = inputImg;
            switch (colortype) {
                case 0: // greyscale
                case 3: // indexed
                    bpp = 1;
                    break;
                case 2: // truecolor
                    bpp = 3;
                    break;
                case 4: // greyscale with alpha
                    bpp = 2;
                    break;
                case 6: // truecolor with alpha
                    bpp = 4;
                    break;
                default:
                    throw new Exception("" + colortype + "");
            }
            if (colortype == 3) {
                quantizer = new PaletteQuantizer(inputImg, width, height);
                outputImg = quantizer.quantize(256);
            }
            
            // PNG file signature, required as the first eight bytes.
            out.write(new byte[] {(byte) 137, 'P', 'N', 'G', 13, 10, 26, 10});
            instance.writeHeader(out, width, height, (byte) bitdepth, colortype);
            
            // write the palette
            if (colortype == 3) {
                final byte[] pal = quantizer.getPalette();
                instance.writePalette(out, pal);
            }
            
            instance.writeImageData(out, outputImg, width, height, bpp);
            
            instance.writeEnd(out);
            
            return out.toByteArray();
        } catch (Exception e) {
            throw new Exception(e.getMessage());
        } finally {
            instance.reset();
            out.close();
        }
    }
    
    /**
     * data starts with the four type bytes; the length field counts only what follows them, while
     * the CRC, restarted for each chunk, covers type and data together, and both are written
     * big-endian. For IEND the data is just the type, so the length is 0.
     */
    private void writeChunk(final OutputStream out, final byte[] data) throws Exception {
        final int size = data.length - 4; // the chunk length excludes the type bytes
        final byte[] temp = new byte[4];
        
        temp[0] = (byte) ((size & 0xFF000000) >>> 24 & 0xFF);
        temp[1] = (byte) ((size & 0x00FF0000) >>> 16 & 0xFF);
        temp[2] = (byte) ((size & 0x0000FF00) >>> 8 & 0xFF);
        temp[3] = (byte) ((size & 0x000000FF) & 0xFF);
        
        // write the data size
        out.write(temp);
        
        // write the data
        out.write(data);
        
        resetCrc();
        updateCrc(data, 0, data.length);
        final long crc = getCrc();
        
        temp[0] = (byte) ((crc & 0xFF000000) >>> 24 & 0xFF);
        temp[1] = (byte) ((crc & 0x00FF0000) >>> 16 & 0xFF);
        temp[2] = (byte) ((crc & 0x0000FF00) >>> 8 & 0xFF);
        temp[3] = (byte) ((crc & 0x000000FF) & 0xFF);
        
        // write the crc
        out.write(temp);
    }
    
    /**
     * IHDR holds 13 bytes after the type: width and height big-endian, then bit depth and colour
     * type, then zero for compression, filter and interlace; e.g. width 640 is written as 00 00 02
     * 80.
     */
    private void writeHeader(final OutputStream out,
            final int width,
            final int height,
            final byte bitdepth,
            final byte colortype)
            throws Exception {
        
        final byte[] data = new byte[17];
        
        data[0] = 'I';
        data[1] = 'H';
        data[2] = 'D';
        data[3] = 'R';
        // width
        data[4] = (byte) ((width & 0xFF000000) >>> 24 & 0xFF);
        data[5] = (byte) ((width & 0x00FF0000) >>> 16 & 0xFF);
        data[6] = (byte) ((width & 0x0000FF00) >>> 8 & 0xFF);
        data[7] = (byte) ((width & 0x000000FF) & 0xFF);
        // height
        data[8] = (byte) ((height & 0xFF000000) >>> 24 & 0xFF);
        data[9] = (byte) ((height & 0x00FF0000) >>> 16 & 0xFF);
        data[10] = (byte) ((height & 0x0000FF00) >>> 8 & 0xFF);
        data[11] = (byte) ((height & 0x000000FF) & 0xFF);
        
        data[12] = bitdepth;
        
        data[13] = colortype;
        
        // compression method
        data[14] = 0;
        // filter method
        data[15] = 0;
        // Interlacing
        data[16] = 0;
        
        writeChunk(out, data);
    }
    
    /**
     * Builds the whole zlib stream in memory and emits it as one IDAT chunk. Rows are processed in
     * batches that fit in 32768 bytes, each batch becoming one or more deflate blocks, and the
     * Adler-32 of all uncompressed bytes, filter bytes included, follows the last block.
     */
    private void writeImageData(final OutputStream out,
            final int[] img,
            final int width,
            final int height,
            final int bpp)
            throws Exception {
        int bytestowrite = 0;
        int pos = 0;
        int pixel = 0;
        // Bit state left from an earlier image is cleared, so the stream starts on a byte
        // boundary.
        bitBuffer = 0;
        bitCount = 0;
        int linesPerBatch = height; // lines still to encode
        
        byte[] buffer = null, tmpBuf;
        // buffer for the dataStream
        final ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
        
        resetAdler();
        
        dataStream.write(new byte[] {'I', 'D', 'A', 'T'});
        
        // build the fixed Huffman tables
        initFixedTables();
        pos = 0;
        
        // write zlib header (32K window) with check-bits
        dataStream.write(0x78);
        // 0x78 then 0x5E: deflate with a 32K window, and 0x785E = 30814 = 31 × 994, the multiple
        // of 31 that the zlib check bits require.
        dataStream.write(0x5E);
        
        // compress in blocks of up to 32K
        final int blockSize = 2 << 14;
        int len = 0;
        int len2 = 0;
        
        while (linesPerBatch > 0) {
            // Rows per batch: how many rows of width*bpp bytes plus one filter byte fit in 32768;
            // e.g. width 176 at 3 bytes gives 529-byte rows and 61 rows. A row longer than 32768
            // bytes gives 0, which is raised to 1.
            int curBatchHeight = Math.min(blockSize / (width * bpp + 1), linesPerBatch);
            if (curBatchHeight < 1) {
                curBatchHeight = 1;
            }
            
            len = 0;
            len2 = 0;
            
            // first do the filtering for this line (extra byte for filter type)
            buffer = new byte[width * curBatchHeight * bpp + curBatchHeight];
            pos = 0;
            
            // pixel only ever advances by whole rows, so i % width == 0 marks each row start,
            // where a filter byte of 0 precedes that row's samples.
            for (int i = pixel; i < pixel + (width * curBatchHeight); i++) {
                // filter byte
                if (i % width == 0) {
                    buffer[pos++] = (byte) 0;
                }
                // Samples come from the packed int: grey or palette index from the low byte, red,
                // green and blue from bits 16, 8 and 0, and alpha from the top byte, written last.
                if (bpp == 1) {
                    buffer[pos++] = (byte) (img[i] & 0xFF);
                } else if (bpp == 2) {
                    // grey and alpha
                    buffer[pos++] = (byte) (img[i] & 0xFF);
                    buffer[pos++] = (byte) ((img[i] & 0xFF000000) >>> 24 & 0xFF);
                } else if (bpp >= 3) {
                    // RGB
                    buffer[pos++] = (byte) ((img[i] & 0x00FF0000) >>> 16 & 0xFF);
                    buffer[pos++] = (byte) ((img[i] & 0x0000FF00) >>> 8 & 0xFF);
                    buffer[pos++] = (byte) ((img[i] & 0x000000FF) & 0xFF);
                    
                    if (bpp > 3) {
                        // alpha
                        buffer[pos++] = (byte) ((img[i] & 0xFF000000) >>> 24 & 0xFF);
                    }
                }
            }
            
            pixel += (width * curBatchHeight);
            linesPerBatch -= curBatchHeight;
            bytestowrite = buffer.length;
            pos = 0;
            // len2 marks the end of the current deflate block within buffer and grows by 32768 per
            // block, so a buffer shorter than that becomes a single block.
            len2 = blockSize;
            
            while (pos < bytestowrite) {
                len = Math.min(len2, bytestowrite);

                // 1. write the header: may be the final block, and uses fixed
                // blocks:
                final int header = 2 + (len == bytestowrite && linesPerBatch == 0 ? 1 : 0);
                // The three header bits go out least significant first: bit 0 is BFINAL and bits
                // 1-2 are BTYPE, so 2 is a fixed-code block and 3 also marks it final, which
                // happens only for the last block of the last batch.
                writeBits(dataStream, header, 3);

                // 2. write the compressed data using Huffman table
                while (pos < len) {
                    // do the best match
                    final int[] match = findMatch(258, buffer, pos);

                    // findMatch looks back over earlier positions for up to 258 equal bytes;
                    // deflate codes only matches of 3 or more, so anything shorter goes out as a
                    // literal.
                    if (match[0] >= 3) {
                        // It's worth coding this as a match length
                        int lengthCode = lengthCode(match[0] - 3);
                        // Length codes start at 257; e.g. a match of 11 gives lengthCode(8) = 265,
                        // which carries (265 - 261) / 4 = 1 extra bit holding 8 & 1 = 0. Code 285,
                        // for length 258, computes 6 and so writes no extra bits.
                        writeBits(dataStream, fixedLitCodes[lengthCode], fixedLitLengths[lengthCode]);
                        int extraLengthBits = (lengthCode - 261) / 4;
                        if (extraLengthBits > 0 && extraLengthBits <= 5) {
                            writeBits(dataStream, (match[0] - 3) & (1 << extraLengthBits) - 1, extraLengthBits);
                        }

                        // Distances follow the same scheme: distance 5 gives distanceCode(4) = 4,
                        // with 4 / 2 - 1 = 1 extra bit; codes 0 to 3 compute 0 or -1 and write
                        // none.
                        int distCode = distanceCode(match[1] - 1);
                        writeBits(dataStream, fixedDistCodes[distCode], fixedDistLengths[distCode]);
                        int extraDistanceBits = distCode / 2 - 1;
                        if (extraDistanceBits > 0) {
                            writeBits(dataStream, (match[1] - 1) & (1 << extraDistanceBits) - 1, extraDistanceBits);
                        }

                        // Adler-32 runs over the uncompressed bytes as they are consumed, in
                        // stream order.
                        updateAdler(buffer, pos, match[0]);
                        pos += match[0];
                    } else {
                        // Not worth coding, just set a literal
                        int theOne = buffer[pos] & 0xff;
                        writeBits(dataStream, fixedLitCodes[theOne], fixedLitLengths[theOne]);
                        updateAdler(buffer, pos, 1);
                        pos++;
                    }
                }

                // 3. write the end-of-block code
                writeBits(dataStream, fixedLitCodes[256], fixedLitLengths[256]);

                // 4. after the final block, re-align the bit stream on by a byte boundary
                if ((header & 1) != 0) {
                    flushBits(dataStream);
                }

                len2 += blockSize;
            }
        }

        // 5. write the adler32 data
        final long adler32 = getAdler();

        // zlib stores the Adler-32 big-endian after the final block, outside the bit stream, which
        // flushBits has already byte-aligned.
        dataStream.write((byte) ((adler32 & 0xFF000000) >>> 24 & 0xFF));
        dataStream.write((byte) ((adler32 & 0x00FF0000) >>> 16 & 0xFF));
        dataStream.write((byte) ((adler32 & 0x0000FF00) >>> 8 & 0xFF));
        dataStream.write((byte) ((adler32 & 0x000000FF) & 0xFF));

        // 6. collect the chunk data for the outer PNG structure
        tmpBuf = dataStream.toByteArray();

        // 7. write out the chunk structure
        writeChunk(out, tmpBuf);

        // 8. clean up resources
        dataStream.close();

    }

    private final void writeEnd(final OutputStream out) throws Exception {
        writeChunk(out, new byte[] {'I', 'E', 'N', 'D'});
    }
    
    private final void writePalette(final OutputStream out, final byte[] palette) throws Exception {
        final byte[] tmpBuf = new byte[palette.length + 4];
        
        tmpBuf[0] = 'P';
        tmpBuf[1] = 'L';
        tmpBuf[2] = 'T';
        tmpBuf[3] = 'E';
        
        System.arraycopy(palette, 0, tmpBuf, 4, palette.length);
        
        writeChunk(out, tmpBuf);
    }

    /**
     * Writes any remaining bits as whole bytes, padding the last one with zeros; the negative
     * count this padding leaves is cleared together with the buffer.
     */
    private final void flushBits(final ByteArrayOutputStream out) throws Exception {
        while (bitCount > 0) {
            out.write((byte) bitBuffer);

            bitBuffer >>>= 8;
            bitCount -= 8;
        }
        // drop the padding bits
        if (bitCount < 0) {
            bitCount = 0;
            bitBuffer = 0;
        }

    }

    /**
     * Places bitCount bits of the value above the pending ones and writes out every complete byte,
     * low byte first, so at most 7 bits stay pending; the value must not have bits set beyond
     * bitCount.
     */
    private final void writeBits(final ByteArrayOutputStream out, final int bitBuffer, final int bitCount) throws Exception {
        this.bitBuffer = this.bitBuffer | (bitBuffer << this.bitCount);
        this.bitCount += bitCount;

        while (this.bitCount >= 8) {
            out.write((byte) this.bitBuffer);
            this.bitBuffer >>>= 8;
            this.bitCount -= 8;
        }
    }

    /**
     * Looks up each 4-bit group of the value in one 16-entry string and places the results in
     * swapped group order: bits 0-3 end up in bits 12-15 and bits 12-15 in bits 0-3.
     */
    private static short reverseBits(final int data) {
        return (short) ("\0\10\4\14\2\12\6\16\1\11\5\15\3\13\7\17".charAt(data & 0x0F) << 12
                | "\0\10\4\14\2\12\6\16\1\11\5\15\3\13\7\17".charAt(data >> 4 & 0x0F) << 8
                | "\0\10\4\14\2\12\6\16\1\11\5\15\3\13\7\17".charAt(data >> 8 & 0x0F) << 4
                | "\0\10\4\14\2\12\6\16\1\11\5\15\3\13\7\17".charAt(data >> 12));
    }

    /**
     * Literals 0-143 get 8-bit codes counting from 0x30, 144-255 get 9-bit codes from 0x190,
     * 256-279 get 7-bit codes from 0, and 280-285 get 8-bit codes from 0xC0, each shifted to the
     * top of 16 bits before reverseBits; all 30 distance codes are 5 bits. Symbols 286 and 287 are
     * left out, and lengthCode never returns more than 285.
     */
    private void initFixedTables() {
        if (fixedLitCodes == null || fixedLitLengths == null) {
            fixedLitCodes = new short[288 - 2];
            fixedLitLengths = new byte[288 - 2];

            // Generate bit lengths for huffman table
            int i;
            for (i = 0; i < 144; i++) {
                fixedLitLengths[i] = 8;
                fixedLitCodes[i] = reverseBits((0x30 + i) << 8);
            }
            for (; i < 256; i++) {
                fixedLitLengths[i] = 9;
                fixedLitCodes[i] = reverseBits((0x190 - 144 + i) << 7);
            }
            for (; i < 280; i++) {
                fixedLitLengths[i] = 7;
                fixedLitCodes[i] = reverseBits((i - 256) << 9);
            }
            for (; i < 288 - 2; i++) {
                fixedLitCodes[i] = reverseBits((0xC0 - 280 + i) << 8);
                fixedLitLengths[i] = 8;
            }

        }

        if (fixedDistCodes == null || fixedDistLengths == null) {
            fixedDistCodes = new short[30];
            fixedDistLengths = new byte[30];
            for (int i = 0; i < 30; i++) {
                fixedDistLengths[i] = 5;
                fixedDistCodes[i] = reverseBits(i << 11);
            }
        }
    }

    /**
     * Takes the length minus 3 (0 to 255). Values under 8 map straight to 257-264; each halving
     * above that moves four codes up, and the remaining 4-7 picks the code within the group, e.g.
     * 20 halves twice to 5, giving 257 + 8 + 5 = 270.
     */
    private static int lengthCode(final int len) {
        if (len == 0xff) { // length 258 has its own code
            return 285;
        } else {
            int code = 257;

            int tempLen = len;
            while (tempLen >= 8) {
                code += 4;
                tempLen >>= 1;
            }
            return code + tempLen;
        }
    }

    /**
     * Takes the distance minus 1; each halving from 4 upward adds two codes, e.g. 12 halves twice
     * to 3, giving 4 + 3 = 7.
     */
    private static int distanceCode(final int dist) {
        int val = 0;
        int d = dist;
        while (d >= 4) {
            val += 2;
            d >>= 1;
        }
        return val + d;
    }

    /**
     * Keys on the sum of the next two bytes, so different pairs with equal sums share a list and
     * the byte comparison rejects them. Candidates are tried newest first, a match may run past
     * position and overlap it, and the scan stops early at a full-length match. position is then
     * recorded, and {length, distance} is returned, with length 0 when nothing matched.
     */
    private int[] findMatch(final int maxLen,
            final byte[] data,
            final int position) {
        if (matchTable == null) {
            matchTable = new Hashtable();
        }

        int bestLength = 0;
        int bestMatch = 0;
        int i = position;
        int sum = 0;
        while (i < data.length && i < position + 2) {
            sum += (data[i++] & 0xFF);
        }
        Integer mdata = new Integer(sum);

        if (matchTable.containsKey(mdata)) {

            MatchList list = (MatchList) matchTable.get(mdata);

            i = list.size();
            boolean quit = false;

            while (i >= 0 && !quit) {
                final int m = list.get(i);
                int lenTmp = 0;
                final int distanceTmp = position - m;

                while (m < position) {
                    if (position + lenTmp >= data.length
                            || lenTmp >= maxLen) {
                        break;
                    }
                    if (data[m + lenTmp] != data[position + lenTmp]) {
                        break;
                    } else {
                        lenTmp++;
                    }
                }

                if (lenTmp > bestLength) {
                    bestLength = lenTmp;
                    bestMatch = distanceTmp;
                    if (lenTmp == maxLen) {
                        quit = true;
                    }
                }
                i--;
            }

            list.add(position);
        } else {
            final MatchList list = new MatchList();
            list.add(position);
            matchTable.put(mdata, list);
        }

        final int[] val = {bestLength, bestMatch};
        return val;

    }

    // Adler used in zlib blocks
    private void resetAdler() {
        adler = 1;
    }

    /**
     * Adds bytes in runs of at most 3800 before reducing both sums mod 65521, which keeps s2
     * within int range; s1 in the low 16 bits and s2 in the high 16 bits form the checksum.
     */
    private void updateAdler(final byte[] buf, int offset, int len) {
        int s1 = adler & 0xffff;
        int s2 = (adler >>> 16);

        while (len > 0) {
            int tlen;
            if (len > 3800) {
                tlen = 3800;
            } else {
                tlen = len;
            }
            len -= tlen;
            while (--tlen >= 0) {
                s1 += buf[offset++] & 0xff;
                s2 += s1;
            }
            s1 %= 65521;
            s2 %= 65521;
        }
        adler = (s2 << 16) | s1;
    }

    private long getAdler() {
        return adler & 0xffffffffL;
    }

    /**
     *
     * CRC used in PNG chunks
     *
     */
    private static int[] makeCrcTable() {
        final int[] crcTable = new int[256];
        // Standard reflected CRC-32 table: for each byte value, eight shift steps, applying
        // 0xedb88320 whenever the low bit is 1.
        for (int n = 0; n < 256; n++) {
            int c = n;
            for (int k = 8; --k >= 0;) {
                if ((c & 1) != 0) {
                    c = 0xedb88320 ^ (c >>> 1);
                } else {
                    c = c >>> 1;
                }
            }
            crcTable[n] = c;
        }
        return crcTable;
    }

    private void resetCrc() {
        crc = 0;
    }

    /**
     * Starting from crc = 0, the complement gives CRC-32's all-ones start, and the result is
     * complemented again as the standard requires; the table is built on first use after each
     * reset.
     */
    private void updateCrc(final byte[] buf, final int offset, final int len) {
        int c = ~crc;

        if (crcTable == null) {
            crcTable = makeCrcTable();
        }

        int i = 0;
        int off = offset;

        while (i < len) {
            c = crcTable[(c ^ buf[off]) & 0xff] ^ (c >>> 8);
            i += 1;
            off += 1;
        }
        crc = ~c;
    }

    private long getCrc() {
        return crc & 0xffffffffL;
    }

    /**
     * Growable list of positions; values[0] stays unused because add increments count before
     * storing, so valid indices run from 1 to count and size returns the last one.
     */
    private final static class MatchList {
        private int[] values;
        private int count = 0;

        MatchList() {
            values = new int[75];
        }

        public final void add(final int pos) {
            // Grows by 75 slots once the next index would reach the end of the array.
            if (values.length <= count + 1) {
                final int[] tmp = new int[values.length + 75];
                final int len = values.length;
                for (int i = 0; i < len; i++) {
                    tmp[i] = values[i];
                }
                values = null;
                values = tmp;
                System.gc();
            }

            values[++count] = pos;
        }

        /**
         * Returns -1 only for an index beyond count.
         */
        public final int get(final int index) {
            if (count >= index) {
                return values[index];
            } else {
                return -1;
            }
        }

        public final int size() {
            return count;
        }
    }
}
