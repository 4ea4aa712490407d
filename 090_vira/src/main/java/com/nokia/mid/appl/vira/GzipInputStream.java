/*
 * Wraps a byte array as an input stream that, when the bytes start with a gzip header, inflates
 * the deflate data once at construction and serves the decompressed bytes instead. The constructor
 * runs readGzipHeader and then inflate. inflate reads blocks through readBits, builds canonical
 * Huffman tables with assignCanonicalCodes, buildTables and sortByLength, and writes literals and
 * back-references into a buffer sized from the stored length. Every stream method checks the
 * gzipped flag and forwards either to the decoded stream or to the raw array. The bit-reader state
 * and both code tables are shared across blocks, so blocks must be decoded strictly in order.
 */
package com.nokia.mid.appl.vira;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Vector;

public class GzipInputStream extends ByteArrayInputStream {
    /**
     * Set only when a gzip header was recognised but the size limit or inflation failed; a plain
     * non-gzip array leaves it false.
     */
    private boolean corrupt;
    /**
     * Taken from the last four bytes of the whole array, not from the stream position, and used to
     * size the output buffer before inflation.
     */
    private long uncompressedSize;
    /**
     * Limit on uncompressedSize; zero or negative disables the check.
     */
    private long maxSize = -1;
    /**
     * bitMasks[k] has the low k+1 bits set, e.g. bitMasks[2] is 7, three one bits.
     */
    private static final int[] bitMasks = {1, 3, 7, 15, 31, 63, 127, 255};
    /**
     * The i-th 3-bit length read in a dynamic block header belongs to code-length symbol
     * codeLengthOrder[i].
     */
    private static final int[] codeLengthOrder = {16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1, 15};
    private boolean gzipped = false;
    /**
     * Allocated at uncompressedSize before decoding and replaced by a copy of exactly outPos bytes
     * once the trailer matches.
     */
    private byte[] output;
    private int outPos = 0;
    /**
     * Non-null only after a successful inflate, which is also the only path that leaves gzipped
     * true, so the forwarding methods can use it.
     */
    private ByteArrayInputStream decoded = null;
    private int bitBuffer = 0;
    /**
     * Number of bits of bitBuffer already consumed; -1 means no byte is loaded and 8 means the
     * byte is used up, and both make readBits fetch the next byte.
     */
    private int bitCount = -1;
    /**
     * Rebuilt for each Huffman block; after buildTables both tables are ordered by code length,
     * which decodeSymbol's growing scan needs.
     */
    private Vector litLenCodes = null;
    private Vector distCodes = null;
    /**
     * Shortest nonzero code lengths, used as the number of bits decodeSymbol reads before its
     * first comparison.
     */
    private int minLitLenBits;
    private int minDistBits;
    private int maxLitLenBits;
    private int maxDistBits;

    public GzipInputStream(byte[] dat, long maxSize) {
        super(dat);
        this.corrupt = false;
        this.maxSize = maxSize;
        initialize();
    }

    public boolean isCorrupt() {
        return this.corrupt;
    }

    /**
     * Order matters: the header parse leaves the array position at the first deflate byte, where
     * inflate starts reading. Every failure path rewinds with super.reset, so callers see the raw
     * bytes from the beginning.
     */
    private void initialize() {
        readGzipHeader();
        if (this.gzipped) {
            // A size above the limit is rejected before any output buffer is allocated.
            if ((this.maxSize > 0 && this.uncompressedSize > this.maxSize) || !inflate()) {
                // fall back to the raw bytes
                this.corrupt = true;
                this.gzipped = false;
                super.reset();
                return;
            }
            return;
        }
        // Not gzip: rewind over the header bytes readGzipHeader consumed.
        super.reset();
    }

    /**
     * Each override below uses the decoded stream when inflation succeeded and the raw array
     * otherwise, so mark, reset, skip and available refer to the same view as read.
     */
    public int read() {
        if (this.gzipped) {
            return this.decoded.read();
        }
        return super.read();
    }

    public int read(byte[] data) throws IOException {
        if (this.gzipped) {
            return this.decoded.read(data);
        }
        return super.read(data);
    }

    public int read(byte[] data, int offset, int length) {
        if (this.gzipped) {
            return this.decoded.read(data, offset, length);
        }
        return super.read(data, offset, length);
    }

    public long skip(long bytes) {
        if (this.gzipped) {
            return this.decoded.skip(bytes);
        }
        return super.skip(bytes);
    }

    public int available() {
        if (this.gzipped) {
            return this.decoded.available();
        }
        return super.available();
    }

    public boolean markSupported() {
        if (this.gzipped) {
            return this.decoded.markSupported();
        }
        return super.markSupported();
    }

    public void mark(int readAheadLimit) {
        if (this.gzipped) {
            this.decoded.mark(readAheadLimit);
        } else {
            super.mark(readAheadLimit);
        }
    }

    public void reset() {
        if (this.gzipped) {
            this.decoded.reset();
        } else {
            super.reset();
        }
    }

    public void close() throws IOException {
        if (this.gzipped) {
            this.decoded.close();
        } else {
            super.close();
        }
    }

    /**
     * Checks for bytes 31 and 139 and method 8, then reads the flag byte, whose bits 2, 4, 8 and
     * 16 announce a header CRC, an extra field, a name and a comment. gzipped becomes true only if
     * every announced part is fully present; any early return leaves it false.
     */
    private void readGzipHeader() {
        boolean namePresent = false;
        boolean commentPresent = false;
        boolean extraPresent = false;
        boolean crcPresent = false;
        // Short-circuit evaluation stops at the first mismatching byte; initialize rewinds
        // afterwards.
        if (super.read() != 31 || super.read() != 139 || super.read() != 8) {
            return;
        }
        int flags = super.read();
        if (flags == -1) {
            return;
        }
        if ((flags & 2) != 0) {
            crcPresent = true;
        }
        if ((flags & 4) != 0) {
            extraPresent = true;
        }
        if ((flags & 8) != 0) {
            namePresent = true;
        }
        if ((flags & 16) != 0) {
            commentPresent = true;
        }
        // the uncompressed size is stored in the last four bytes
        byte[] tail = new byte[4];
        // Four bytes were already read successfully, so the array holds at least four bytes here.
        System.arraycopy(this.buf, this.buf.length - 4, tail, 0, 4);
        // The result is an int, so a stored size of 2^31 or more becomes negative, and inflate
        // rejects it.
        this.uncompressedSize = readLittleEndianInt(tail);
        // Skips the four-byte modification time, the extra-flags byte and the OS byte.
        byte[] skipBuffer = new byte[6];
        int read = super.read(skipBuffer, 0, 6);
        if (read != 6) {
            return;
        }
        if (extraPresent) {
            int extraLength = super.read();
            int extraHigh = super.read();
            if (extraLength > -1 && extraHigh > -1) {
                // The extra length is little-endian, e.g. bytes 10 and 1 give 10 | 256 = 266 bytes
                // to skip.
                extraLength |= extraHigh << 8;
                read = super.read(new byte[extraLength], 0, extraLength);
            }
            if (extraLength < 0 || extraHigh < 0 || read != extraLength) {
                return;
            }
        }
        if (namePresent && !skipNullTerminated()) {
            return;
        }
        if (commentPresent && !skipNullTerminated()) {
            return;
        }
        if (crcPresent && super.read(new byte[4], 0, 4) != 4) {
            return;
        }
        this.gzipped = true;
    }

    /**
     * Assembles four bytes, least significant first, and gives 0 for any other array length; bytes
     * 16, 1, 0, 0 give 16 + 256 = 272.
     */
    private static int readLittleEndianInt(byte[] bytes) {
        int value = 0;
        if (bytes.length == 4) {
            value = 0 + toUnsigned(bytes[0]) + (toUnsigned(bytes[1]) << 8) + (toUnsigned(bytes[2]) << 16) + (toUnsigned(bytes[3]) << 24);
        }
        return value;
    }

    /**
     * Maps the signed range -128..127 to 0..255, e.g. -1 becomes 255.
     */
    private static int toUnsigned(byte signedByte) {
        return signedByte & 255;
    }

    /**
     * Consumes bytes up to and including the first zero, and returns false if the array ends
     * before one.
     */
    private boolean skipNullTerminated() {
        int readByte = super.read();
        if (readByte == -1) {
            return false;
        }
        while (readByte != 0) {
            readByte = super.read();
            if (readByte == -1) {
                return false;
            }
        }
        return true;
    }

    // skips the CRC32 and checks the stored size against the inflated length
    private boolean verifyTrailer() {
        byte[] trailer = new byte[4];
        // super.read starts at the next whole byte, so any unused bits left in the last deflate
        // byte are passed over.
        if (super.read(trailer, 0, 4) != 4) {
            return false;
        }
        long uncompressedCount = 0;
        for (int i = 0; i < 4; i++) {
            int byteVal = super.read();
            if (byteVal < 0) {
                return false;
            }
            // Little-endian accumulation: bytes 0, 4, 0, 0 give 4 << 8 = 1024.
            uncompressedCount += (long) byteVal << (8 * i);
        }
        // Compares against outPos, the count of bytes actually produced, not against the buffer
        // length.
        if (uncompressedCount != this.outPos) {
            return false;
        }
        return true;
    }

    /**
     * Loops until a block with the final bit set has been decoded, dispatching on the two-bit
     * type: 0 stored, 1 fixed Huffman, 2 dynamic Huffman, and 3 is rejected. Any false return from
     * a block reader aborts the whole inflation.
     */
    private boolean inflate() {
        if (this.uncompressedSize < 0) {
            return false;
        }
        // The stored size caps the output; block readers return false rather than grow the buffer.
        this.output = new byte[(int) this.uncompressedSize];
        boolean gotFinal = false;
        while (!gotFinal) {
            int allRead = readBits(1);
            if (allRead == -1) {
                return false;
            }
            if (allRead != 0) {
                gotFinal = true;
            }
            int blockType = readBits(2);
            if (blockType == -1) {
                return false;
            }
            switch (blockType) {
                case 0:
                    if (!readStoredBlock()) {
                        return false;
                    }
                    break;
                case 1:
                    if (!readFixedBlock()) {
                        return false;
                    }
                    break;
                case 2:
                    if (!readDynamicBlock()) {
                        return false;
                    }
                    break;
                default:
                    return false;
            }
        }
        if (!verifyTrailer()) {
            return false;
        }
        // The tables are released and output is trimmed, so only the decoded bytes stay
        // referenced.
        this.litLenCodes = null;
        this.distCodes = null;
        byte[] temp = this.output;
        this.output = new byte[this.outPos];
        System.arraycopy(temp, 0, this.output, 0, this.outPos);
        this.decoded = new ByteArrayInputStream(this.output);
        return true;
    }

    // reads numBits bits, least significant bit first
    private int readBits(int numBits) {
        int valOut = 0;
        int stored = 0;
        int mask = 0;
        while (numBits > 0) {
            // A byte is loaded when none is present or the current one is exhausted; end of input
            // returns -1, which every caller treats as failure.
            if ((this.bitCount < 0 || this.bitCount > 7) && !loadBitBuffer()) {
                return -1;
            }
            if (8 - this.bitCount > 0) {
                // Takes the unconsumed high bits of the current byte and places them above the
                // bits already collected. Example: with bitCount 5, bitMasks[2] = 7 keeps the
                // three remaining bits, shifted left by stored.
                valOut |= ((this.bitBuffer >> this.bitCount) & bitMasks[7 - this.bitCount]) << stored;
                if (numBits <= 8 - this.bitCount) {
                    stored += numBits;
                    this.bitCount += numBits;
                    numBits = 0;
                } else {
                    stored += 8 - this.bitCount;
                    numBits -= 8 - this.bitCount;
                    this.bitCount = 8;
                }
            }
        }
        for (int i = 0; i < stored / 8; i++) {
            mask |= 255 << i;
        }
        // For fewer than eight bits the mask keeps exactly the requested low bits, e.g. stored 3
        // gives bitMasks[2] = 7.
        if (stored % 8 > 0) {
            mask |= bitMasks[(stored % 8) - 1] << ((stored / 8) * 8);
        }
        return valOut & mask;
    }

    /**
     * On end of input bitBuffer holds -1 and false is returned.
     */
    private boolean loadBitBuffer() {
        this.bitBuffer = super.read();
        this.bitCount = 0;
        if (this.bitBuffer == -1) {
            return false;
        }
        return true;
    }

    /**
     * Reads bitLength bits most significant first, the order Huffman codes are packed, then scans
     * the length-sorted table. Whenever an entry is longer than the bits held, more bits are
     * appended before comparing, so codes are tried from shortest to longest. Example: after
     * reading 1 and 0 the value is 2, which matches a 2-bit code 10. Returns null on end of input
     * or when nothing matches.
     */
    private HuffmanCode decodeSymbol(Vector table, int bitLength) {
        int bitsRead = bitLength;
        int bits = 0;
        for (int i = 1; i <= bitsRead; i++) {
            int bit = readBits(1);
            if (bit == -1) {
                return null;
            }
            bits = (bits << 1) | bit;
        }
        for (int index = 0; index < table.size(); index++) {
            HuffmanCode code = (HuffmanCode) table.elementAt(index);
            if (code.codeLength > bitsRead) {
                for (int len = bitsRead + 1; len <= code.codeLength; len++) {
                    int bit = readBits(1);
                    if (bit == -1) {
                        return null;
                    }
                    bits = (bits << 1) | bit;
                }
                bitsRead = code.codeLength;
            }
            if (code.code == bits) {
                return code;
            }
        }
        return null;
    }

    /**
     * Discards the rest of a partly used byte by marking no byte as loaded, so the next read
     * starts on a fresh byte.
     */
    private void alignToByte() {
        if (this.bitCount >= 8 || this.bitCount < 0) {
            return;
        }
        this.bitCount = -1;
    }

    /**
     * Stored block: a little-endian 16-bit length, its complement, then that many raw bytes copied
     * straight from the array into output.
     */
    private boolean readStoredBlock() {
        int lo = super.read();
        int hi = super.read();
        if (lo < 0 || hi < 0) {
            return false;
        }
        int len = lo | (hi << 8);
        // the one's complement of the length is read but not checked
        int nlo = super.read();
        int nhi = super.read();
        if (nlo < 0 || nhi < 0) {
            return false;
        }
        alignToByte();
        if (len < 0) {
            return true;
        }
        // Rejects a block that would run past the buffer sized from the stored uncompressed
        // length.
        if (len > this.output.length - this.outPos) {
            return false;
        }
        int bytesWritten = 0;
        int bytesLeftToRead = len;
        do {
            // Copies in chunks of at most 512 bytes; a read returning nothing ends the loop, and
            // the length check below then fails.
            int currentRead = super.read(this.output, bytesWritten + this.outPos, bytesLeftToRead > 512 ? 512 : bytesLeftToRead);
            if (currentRead <= 0) {
                break;
            }
            bytesWritten += currentRead;
            bytesLeftToRead -= currentRead;
        } while (bytesLeftToRead > 0);
        if (bytesWritten != len) {
            return false;
        }
        this.outPos += bytesWritten;
        return true;
    }

    /**
     * The fixed tables are rebuilt for every fixed block because a dynamic block may have replaced
     * them.
     */
    private boolean readFixedBlock() {
        initFixedTables();
        buildTables();
        return decodeBlock();
    }

    private boolean readDynamicBlock() {
        if (!readDynamicTables()) {
            return false;
        }
        buildTables();
        return decodeBlock();
    }

    /**
     * Code lengths in symbol order: 0-143 get 8 bits, 144-255 get 9, 256-279 get 7 and 280-287 get
     * 8; all 30 distance symbols get 5.
     */
    private void initFixedTables() {
        int bitLength = 8;
        this.litLenCodes = new Vector(288);
        for (int i = 0; i < 288; i++) {
            if (i == 144) {
                bitLength = 9;
            } else if (i == 256) {
                bitLength = 7;
            } else if (i == 280) {
                bitLength = 8;
            }
            this.litLenCodes.addElement(new HuffmanCode(this, i, bitLength));
        }
        this.distCodes = new Vector(30);
        for (int i = 0; i < 30; i++) {
            this.distCodes.addElement(new HuffmanCode(this, i, 5));
        }
    }

    /**
     * Reads three counts of 5, 5 and 4 bits, offset by 257, 1 and 4, builds the code-length code,
     * then decodes litLenCount + distCount lengths with it and splits them between the two tables
     * by index. Example: raw counts 29, 29, 15 give 286 literal/length lengths, 30 distance
     * lengths and 19 code-length entries.
     */
    private boolean readDynamicTables() {
        int codeLen = 0;
        int litLenCount = readBits(5);
        int distCount = readBits(5);
        int lenCount = readBits(4);
        if (litLenCount < 0 || distCount < 0 || lenCount < 0) {
            return false;
        }
        litLenCount += 257;
        distCount++;
        lenCount += 4;
        Vector lengthTable = new Vector(lenCount);
        int lengthBits = readCodeLengths(lengthTable, lenCount);
        // A value of -1 means the input ended while the code-length lengths were being read.
        if (lengthBits < 1) {
            return false;
        }
        Vector lengthCodes = sortByLength(lengthTable, lengthBits);
        this.litLenCodes = new Vector(litLenCount);
        this.distCodes = new Vector(distCount);
        int i = 0;
        while (i < litLenCount + distCount) {
            HuffmanCode h = decodeSymbol(lengthCodes, lengthBits);
            if (h == null) {
                return false;
            }
            // Symbols 0-15 are lengths themselves, and the value is kept as codeLen for a later
            // repeat by 16.
            if (h.symbol < 16) {
                codeLen = h.symbol;
                if (i < litLenCount) {
                    this.litLenCodes.addElement(new HuffmanCode(this, i, codeLen));
                } else {
                    this.distCodes.addElement(new HuffmanCode(this, i - litLenCount, codeLen));
                }
                i++;
                continue;
            }
            // 16 repeats the previous length, 17 and 18 repeat zero
            int extraBits = 0;
            int n = 0;
            if (h.symbol == 16) {
                n = 3;
                extraBits = 2;
            } else if (h.symbol == 17) {
                n = 3;
                extraBits = 3;
                codeLen = 0;
            } else if (h.symbol == 18) {
                n = 11;
                extraBits = 7;
                codeLen = 0;
            } else {
                return false;
            }
            int j = readBits(extraBits);
            if (j < 0) {
                return false;
            }
            // The repeat count is the base plus the extra bits, e.g. 18 with extra value 127
            // writes 11 + 127 = 138 zero lengths. Checking the index for each entry lets a run
            // cross from the literal/length table into the distance table.
            for (int repeat = j + n; repeat > 0; repeat--) {
                if (i < litLenCount) {
                    this.litLenCodes.addElement(new HuffmanCode(this, i, codeLen));
                } else {
                    this.distCodes.addElement(new HuffmanCode(this, i - litLenCount, codeLen));
                }
                i++;
            }
        }
        return true;
    }

    /**
     * Reads numLengths 3-bit lengths in codeLengthOrder order and adds an entry for each nonzero
     * one. The entries are then reordered by symbol, because assignCanonicalCodes numbers codes of
     * equal length in table order. Returns the shortest nonzero length, 16 if none, or -1 on end
     * of input.
     */
    private int readCodeLengths(Vector table, int numLengths) {
        int minBits = 16;
        for (int index = 0; index < numLengths; index++) {
            int len = readBits(3);
            if (len < 0) {
                return -1;
            }
            if (len < minBits && len > 0) {
                minBits = len;
            }
            if (len > 0 && len < codeLengthOrder.length) {
                table.addElement(new HuffmanCode(this, codeLengthOrder[index], len));
            }
        }
        // move entries to the front in ascending symbol order
        int insertAt = 0;
        for (int sym = 0; sym < table.size(); sym++) {
            int n = sym;
            while (n < table.size()) {
                HuffmanCode huffCode = (HuffmanCode) table.elementAt(n);
                if (huffCode.symbol == sym) {
                    table.removeElementAt(n);
                    int index = insertAt;
                    insertAt++;
                    table.insertElementAt(huffCode, index);
                    // Setting n to 65535 ends the inner scan after the first match.
                    n = 65535;
                }
                n++;
            }
        }
        table.trimToSize();
        assignCanonicalCodes(table);
        return minBits;
    }

    /**
     * Assigns canonical codes to both tables while they are still in symbol order, records the
     * shortest and longest code lengths, and attaches the extra-bit count and base each length or
     * distance symbol needs. Both tables are then re-sorted by length for decodeSymbol.
     */
    private void buildTables() {
        assignCanonicalCodes(this.litLenCodes);
        assignCanonicalCodes(this.distCodes);
        this.minLitLenBits = 16;
        this.maxLitLenBits = -1;
        // Length bases build up from 3: each base is the previous base plus 2^(previous
        // extraBits). Symbols 257-264 get bases 3..10, 265 gets 11 with 1 extra bit, so 266 gets
        // 13.
        int lengthBase = 3;
        for (int i = 0; i < this.litLenCodes.size(); i++) {
            HuffmanCode huffCode = (HuffmanCode) this.litLenCodes.elementAt(i);
            if (huffCode.codeLength > 0 && huffCode.codeLength < this.minLitLenBits) {
                this.minLitLenBits = huffCode.codeLength;
            }
            if (huffCode.codeLength > 0 && huffCode.codeLength > this.maxLitLenBits) {
                this.maxLitLenBits = huffCode.codeLength;
            }
            if (huffCode.symbol > 264 && huffCode.symbol < 269) {
                huffCode.extraBits = 1;
            } else if (huffCode.symbol > 268 && huffCode.symbol < 273) {
                huffCode.extraBits = 2;
            } else if (huffCode.symbol > 272 && huffCode.symbol < 277) {
                huffCode.extraBits = 3;
            } else if (huffCode.symbol > 276 && huffCode.symbol < 281) {
                huffCode.extraBits = 4;
            } else if (huffCode.symbol > 280 && huffCode.symbol < 285) {
                huffCode.extraBits = 5;
            }
            if (huffCode.symbol > 256 && huffCode.symbol < 286) {
                // 285 is fixed at 258 instead of following the running sum.
                if (huffCode.symbol == 285) {
                    huffCode.base = 258;
                } else {
                    huffCode.base = lengthBase;
                    lengthBase += 1 << huffCode.extraBits;
                }
            }
        }
        this.minDistBits = 16;
        this.maxDistBits = -1;
        int distBase = 1;
        for (int i = 0; i < this.distCodes.size(); i++) {
            HuffmanCode huffCode = (HuffmanCode) this.distCodes.elementAt(i);
            if (huffCode.codeLength > 0 && huffCode.codeLength < this.minDistBits) {
                this.minDistBits = huffCode.codeLength;
            }
            if (huffCode.codeLength > 0 && huffCode.codeLength > this.maxDistBits) {
                this.maxDistBits = huffCode.codeLength;
            }
            // Distance symbols 0-3 have no extra bits; from 4 on the count is (symbol - 2) / 2, so
            // 4 and 5 get 1 and 29 gets 13. The bases run 1, 2, 3, 4, 5, 7, 9 and so on.
            if (huffCode.symbol > 3) {
                huffCode.extraBits = (huffCode.symbol - 2) / 2;
            }
            huffCode.base = distBase;
            distBase += 1 << huffCode.extraBits;
        }
        // Entries of length zero are dropped here, so unused symbols are never compared while
        // decoding.
        this.litLenCodes = sortByLength(this.litLenCodes, this.minLitLenBits);
        this.distCodes = sortByLength(this.distCodes, this.minDistBits);
    }

    /**
     * Counts the codes of each length, computes the first code of each length, then hands out
     * consecutive codes in table order. Example: lengths 2, 1, 3, 3 give first codes 0, 2 and 6
     * for lengths 1, 2 and 3, so the codes are 10, 0, 110 and 111.
     */
    private void assignCanonicalCodes(Vector table) {
        int[] lengthCounts = new int[17];
        int[] nextCodes = new int[17];
        for (int index = 0; index < table.size(); index++) {
            HuffmanCode huffCode = (HuffmanCode) table.elementAt(index);
            if (huffCode.codeLength > 0) {
                lengthCounts[huffCode.codeLength] = lengthCounts[huffCode.codeLength] + 1;
            }
        }
        int min = 0;
        for (int i = 1; i < 16; i++) {
            min = (min + lengthCounts[i - 1]) << 1;
            nextCodes[i] = min;
        }
        for (int index = 0; index < table.size(); index++) {
            HuffmanCode h = (HuffmanCode) table.elementAt(index);
            int len = h.codeLength;
            if (len != 0) {
                h.code = nextCodes[len];
                nextCodes[len]++;
            }
        }
    }

    // moves the codes into a new vector ordered by length, dropping unused ones
    private Vector sortByLength(Vector table, int bitLength) {
        // Entries are collected from length bitLength upward, so callers pass the shortest nonzero
        // length to move every used code. Entries of one length keep their relative order.
        Vector sorted = new Vector(table.size());
        for (int i = bitLength; i <= 16; i++) {
            for (int index = 0; index < table.size(); index++) {
                HuffmanCode huffCode = (HuffmanCode) table.elementAt(index);
                if (huffCode.codeLength == i) {
                    sorted.addElement(huffCode);
                    // Removing shifts later entries down, so index steps back to examine the entry
                    // that moved into this slot.
                    table.removeElementAt(index);
                    index--;
                } else if (huffCode.codeLength == 0) {
                    table.removeElementAt(index);
                    index--;
                }
            }
        }
        return sorted;
    }

    /**
     * Decodes symbols until end-of-block 256: values below 256 are literal bytes, and higher ones
     * start a back-reference handled by copyMatch.
     */
    private boolean decodeBlock() {
        HuffmanCode huffCode = decodeSymbol(this.litLenCodes, this.minLitLenBits);
        if (huffCode == null) {
            return false;
        }
        while (huffCode.symbol != 256) {
            if (huffCode.symbol < 256) {
                // A literal past the buffer sized from the stored length fails the block.
                if (this.outPos >= this.output.length) {
                    return false;
                }
                this.output[this.outPos++] = (byte) huffCode.symbol;
            } else if (!copyMatch(huffCode)) {
                return false;
            }
            huffCode = decodeSymbol(this.litLenCodes, this.minLitLenBits);
            if (huffCode == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * The length is the symbol's base plus its extra bits, and the distance comes the same way
     * from a decoded distance symbol. Example: 266 (base 13, 1 extra bit) with extra 1 gives
     * length 14, and distance symbol 4 (base 5) with extra 1 gives offset 6.
     */
    private boolean copyMatch(HuffmanCode code) {
        int lengthExtra = 0;
        int distExtra = 0;
        if (code.extraBits > 0) {
            lengthExtra = readBits(code.extraBits);
            if (lengthExtra == -1) {
                return false;
            }
        }
        int length = lengthExtra + code.base;
        HuffmanCode distCode = decodeSymbol(this.distCodes, this.minDistBits);
        if (distCode == null) {
            return false;
        }
        if (distCode.extraBits > 0) {
            distExtra = readBits(distCode.extraBits);
            if (distExtra == -1) {
                return false;
            }
        }
        int offset = distExtra + distCode.base;
        // Rejects a distance reaching before the start of output.
        if (this.outPos - offset < 0) {
            return false;
        }
        if (this.outPos + length > this.output.length) {
            return false;
        }
        int bytesWritten = 0;
        // Copying one byte at a time lets matches overlap their own output: offset 1 with length 5
        // repeats the last byte five times.
        while (bytesWritten < length) {
            this.output[this.outPos] = this.output[this.outPos - offset];
            this.outPos++;
            bytesWritten++;
        }
        return true;
    }
}
