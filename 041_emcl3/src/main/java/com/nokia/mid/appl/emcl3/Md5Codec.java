/*
 * Computes MD5 digests incrementally over a 64-byte buffer and a four-word state, and builds
 * HMAC-MD5 from two such passes; both static entry points return 32 lowercase hex characters. An
 * instance is fed by update, which counts input in bits and runs transformBlock for each full
 * 64-byte block. finalDigest then pads, appends the bit length, reads the state out little-endian
 * and resets, so the same instance can start a new hash. The other static methods keep no state: a
 * Base64 encoder, two Base64 decoders (to a String and in place in a byte array), and an in-place
 * quoted-printable decoder that uses parseHex.
 */
package com.nokia.mid.appl.emcl3;

/**
 * MD5 and HMAC-MD5 digests as lowercase hex, plus Base64 and
 * quoted-printable helpers.
 */
public final class Md5Codec {
    /**
     * Sixteen result bytes, filled by padAndFinish and copied out by finalDigest.
     */
    private byte[] digest;
    /**
     * The four chaining words, which every block adds into.
     */
    private int[] state;
    // message length processed so far, in bits
    private long byteCount;
    /**
     * Holds a partial block; its fill position is not stored but derived from byteCount.
     */
    private byte[] buffer;
    /**
     * Scratch space for the sixteen message words, reused for every block.
     */
    private int[] block;

    /**
     * Lowercase digits, so hex output is always lowercase.
     */
    private static final byte[] HEX_CHARS =
        "0123456789abcdef".getBytes();

    public Md5Codec() {
        reset();
    }

    /**
     * Each round helper adds its mixing function of bb, cc and dd, the message word x and the
     * constant tt to aa, rotates the wrapped 32-bit sum left by shift, then adds bb; F takes bits
     * of cc where bb has a 1 and bits of dd elsewhere.
     */
    private int roundF(int aa, int bb, int cc, int dd, int x, int shift, int tt) {
        int temp = aa + ((bb & cc) | (~bb & dd)) + x + tt;
        return (temp << shift | temp >>> (32 - shift)) + bb;
    }

    /**
     * G takes bits of bb where dd has a 1 and bits of cc elsewhere.
     */
    private int roundG(int aa, int bb, int cc, int dd, int x, int shift, int tt) {
        int temp = aa + ((bb & dd) | (cc & ~dd)) + x + tt;
        return (temp << shift | temp >>> (32 - shift)) + bb;
    }

    /**
     * H is the bitwise XOR of the three words.
     */
    private int roundH(int aa, int bb, int cc, int dd, int x, int shift, int tt) {
        int temp = aa + (bb ^ cc ^ dd) + x + tt;
        return (temp << shift | temp >>> (32 - shift)) + bb;
    }

    private int roundI(int aa, int bb, int cc, int dd, int x, int shift, int tt) {
        int temp = aa + (cc ^ (bb | ~dd)) + x + tt;
        return (temp << shift | temp >>> (32 - shift)) + bb;
    }

    /**
     * Mixes one 64-byte block starting at offset into state; the caller must ensure data holds
     * offset + 64 bytes. Sixteen words are loaded into block, then four rounds of sixteen steps
     * update the copies a to d, each round reading M in its own order.
     */
    private void transformBlock(byte[] data, int offset) {
        int[] M = block;
        int a = state[0];
        int b = state[1];
        int c = state[2];
        int d = state[3];

        int i;
        // load the 64-byte block as sixteen little-endian words
        for (i = 0; i < 16; i++) {
            M[i] = data[i * 4 + offset] & 0xff;
            for (int j = 1; j < 4; j++)
                M[i] += (data[i * 4 + j + offset] & 0xff) << (j * 8);
        }

        // Each step writes a different one of a, d, c, b in turn, so each variable is updated four
        // times per round.
        a = roundF(a, b, c, d, M[0], 7, 0xd76aa478);
        d = roundF(d, a, b, c, M[1], 12, 0xe8c7b756);
        c = roundF(c, d, a, b, M[2], 17, 0x242070db);
        b = roundF(b, c, d, a, M[3], 22, 0xc1bdceee);
        a = roundF(a, b, c, d, M[4], 7, 0xf57c0faf);
        d = roundF(d, a, b, c, M[5], 12, 0x4787c62a);
        c = roundF(c, d, a, b, M[6], 17, 0xa8304613);
        b = roundF(b, c, d, a, M[7], 22, 0xfd469501);
        a = roundF(a, b, c, d, M[8], 7, 0x698098d8);
        d = roundF(d, a, b, c, M[9], 12, 0x8b44f7af);
        c = roundF(c, d, a, b, M[10], 17, 0xffff5bb1);
        b = roundF(b, c, d, a, M[11], 22, 0x895cd7be);
        a = roundF(a, b, c, d, M[12], 7, 0x6b901122);
        d = roundF(d, a, b, c, M[13], 12, 0xfd987193);
        c = roundF(c, d, a, b, M[14], 17, 0xa679438e);
        b = roundF(b, c, d, a, M[15], 22, 0x49b40821);
        a = roundG(a, b, c, d, M[1], 5, 0xf61e2562);
        d = roundG(d, a, b, c, M[6], 9, 0xc040b340);
        c = roundG(c, d, a, b, M[11], 14, 0x265e5a51);
        b = roundG(b, c, d, a, M[0], 20, 0xe9b6c7aa);
        a = roundG(a, b, c, d, M[5], 5, 0xd62f105d);
        d = roundG(d, a, b, c, M[10], 9, 0x02441453);
        c = roundG(c, d, a, b, M[15], 14, 0xd8a1e681);
        b = roundG(b, c, d, a, M[4], 20, 0xe7d3fbc8);
        a = roundG(a, b, c, d, M[9], 5, 0x21e1cde6);
        d = roundG(d, a, b, c, M[14], 9, 0xc33707d6);
        c = roundG(c, d, a, b, M[3], 14, 0xf4d50d87);
        b = roundG(b, c, d, a, M[8], 20, 0x455a14ed);
        a = roundG(a, b, c, d, M[13], 5, 0xa9e3e905);
        d = roundG(d, a, b, c, M[2], 9, 0xfcefa3f8);
        c = roundG(c, d, a, b, M[7], 14, 0x676f02d9);
        b = roundG(b, c, d, a, M[12], 20, 0x8d2a4c8a);
        a = roundH(a, b, c, d, M[5], 4, 0xfffa3942);
        d = roundH(d, a, b, c, M[8], 11, 0x8771f681);
        c = roundH(c, d, a, b, M[11], 16, 0x6d9d6122);
        b = roundH(b, c, d, a, M[14], 23, 0xfde5380c);
        a = roundH(a, b, c, d, M[1], 4, 0xa4beea44);
        d = roundH(d, a, b, c, M[4], 11, 0x4bdecfa9);
        c = roundH(c, d, a, b, M[7], 16, 0xf6bb4b60);
        b = roundH(b, c, d, a, M[10], 23, 0xbebfbc70);
        a = roundH(a, b, c, d, M[13], 4, 0x289b7ec6);
        d = roundH(d, a, b, c, M[0], 11, 0xeaa127fa);
        c = roundH(c, d, a, b, M[3], 16, 0xd4ef3085);
        b = roundH(b, c, d, a, M[6], 23, 0x04881d05);
        a = roundH(a, b, c, d, M[9], 4, 0xd9d4d039);
        d = roundH(d, a, b, c, M[12], 11, 0xe6db99e5);
        c = roundH(c, d, a, b, M[15], 16, 0x1fa27cf8);
        b = roundH(b, c, d, a, M[2], 23, 0xc4ac5665);
        a = roundI(a, b, c, d, M[0], 6, 0xf4292244);
        d = roundI(d, a, b, c, M[7], 10, 0x432aff97);
        c = roundI(c, d, a, b, M[14], 15, 0xab9423a7);
        b = roundI(b, c, d, a, M[5], 21, 0xfc93a039);
        a = roundI(a, b, c, d, M[12], 6, 0x655b59c3);
        d = roundI(d, a, b, c, M[3], 10, 0x8f0ccc92);
        c = roundI(c, d, a, b, M[10], 15, 0xffeff47d);
        b = roundI(b, c, d, a, M[1], 21, 0x85845dd1);
        a = roundI(a, b, c, d, M[8], 6, 0x6fa87e4f);
        d = roundI(d, a, b, c, M[15], 10, 0xfe2ce6e0);
        c = roundI(c, d, a, b, M[6], 15, 0xa3014314);
        b = roundI(b, c, d, a, M[13], 21, 0x4e0811a1);
        a = roundI(a, b, c, d, M[4], 6, 0xf7537e82);
        d = roundI(d, a, b, c, M[11], 10, 0xbd3af235);
        c = roundI(c, d, a, b, M[2], 15, 0x2ad7d2bb);
        b = roundI(b, c, d, a, M[9], 21, 0xeb86d391);
        // Adding rather than assigning chains this block's result into the next block.
        state[0] += a;
        state[1] += b;
        state[2] += c;
        state[3] += d;
    }

    /**
     * Allocates fresh arrays and loads the four initial words, discarding any partial input; the
     * constructor and finalDigest both depend on this.
     */
    public final void reset() {
        state = new int[4];
        block = new int[16];
        buffer = new byte[64];
        digest = new byte[16];
        byteCount = 0L;
        state[0] = 0x67452301;
        state[1] = 0xefcdab89;
        state[2] = 0x98badcfe;
        state[3] = 0x10325476;

        for (int i = 0; i < digest.length; i++)
            digest[i] = 0;
    }

    /**
     * Feeds length bytes of data from offset. byteCount grows by 8 per byte and by 512 per whole
     * block, and the buffer position is recovered as (byteCount >>> 3) & 63.
     */
    private synchronized void update(byte[] data, int offset, int length) {
        int currentLength = offset;
        int remainingLength = length;

        int pos;
        while (remainingLength > 0) {
            // whole blocks are hashed directly when the buffer is empty
            if ((pos = (int)(byteCount >>> 3 & 63L)) == 0 &&
                remainingLength > 64)
            {
                byteCount += 512L;
                transformBlock(data, currentLength);
                remainingLength -= 64;
                currentLength += 64;
            } else {
                // pos was read before this increment, so the byte lands in its own slot; filling
                // slot 63 completes the block, which is hashed at once, and the next pos wraps to
                // 0.
                byteCount += 8;
                buffer[pos] = data[currentLength];

                if (pos >= 64 - 1)
                    transformBlock(buffer, 0);

                currentLength++;
                --remainingLength;
            }
        }
    }

    /**
     * The length bytes are taken before padding is fed in, because padding itself increases
     * byteCount.
     */
    private void padAndFinish() {
        byte[] length = new byte[8];

        for (int i = 0; i < length.length; i++)
            length[i] = (byte)(byteCount >>> i * 8 & 255L);

        // n is the byte count mod 64; padding brings it to 56 so that the 8 length bytes end a
        // block. Example: n=0 gives 56, n=56 gives 64, n=60 gives 60.
        int n = (int)(byteCount >> 3) & 63;
        int nPad = n < 56 ? 56 - n : 64 + 56 - n;
        byte[] padding = new byte[nPad];
        // 0x80 marks the end of the message; the rest of padding stays zero.
        padding[0] = -128;

        update(padding, 0, padding.length);
        update(length, 0, length.length);

        // Each state word is written low byte first.
        for (int i = 0; i < 4; i++)
            for (int j = 0; j < 4; j++)
                digest[i * 4 + j] =
                    (byte) (state[i] >>> j * 8 & 0xff);
    }

    /**
     * Returns a copy because reset replaces digest; afterwards the instance is back in its initial
     * state.
     */
    private byte[] finalDigest() {
        padAndFinish();

        byte[] result = new byte[16];
        System.arraycopy(digest, 0, result, 0, 16);

        reset();

        return result;
    }

    /**
     * A key over 64 bytes is first hashed to 16 bytes; shorter keys are zero-padded to 64 because
     * new arrays start at zero. The inner hash covers (key XOR 0x36) then message, and the outer
     * hash covers (key XOR 0x5c) then the 16-byte inner digest.
     */
    public static final String hmacHex(byte[] key, byte[] message) {
        int lk = key.length;

        byte[] digestExt1 = new byte[64];

        byte[] digestExt2 = new byte[64];

        byte[] digestInt;

        Md5Codec md5Codec = new Md5Codec();

        if (lk > 64) {
            md5Codec.update(key, 0, lk);
            key = md5Codec.finalDigest();
            lk = 16;
        }

        System.arraycopy(key, 0, digestExt1, 0, lk);
        System.arraycopy(key, 0, digestExt2, 0, lk);

        // Bytes past lk are zero, so they become 0x36 and 0x5c.
        for (int i = 0; i < 64; i++) {
            digestExt1[i] = (byte)((digestExt1[i] & 0xff) ^ 0x36);
            digestExt2[i] = (byte)((digestExt2[i] & 0xff) ^ 0x5c);
        }

        md5Codec.reset();
        md5Codec.update(digestExt1, 0, 64);
        md5Codec.update(message, 0, message.length);
        digestInt = md5Codec.finalDigest();

        md5Codec.reset();
        md5Codec.update(digestExt2, 0, 64);
        md5Codec.update(digestInt, 0, 16);
        digestInt = md5Codec.finalDigest();

        return (new String(toHexBytes(digestInt)));
    }

    /**
     * One pass over all of data, returned as hex of the 16-byte digest.
     */
    public static final String md5Hex(byte[] data) {
        Md5Codec md5Codec;
        (md5Codec = new Md5Codec()).update(data, 0, data.length);
        byte[] finalDigest = md5Codec.finalDigest();
        return (new String(toHexBytes(finalDigest)));
    }

    /**
     * Reads exactly 16 bytes and yields 32. Each byte is sign-extended to int, but masking after
     * the shift keeps indexes in 0..15: for 0xA5 (-91), -91 >> 4 is -6, & 0x0f gives 10 ('a'), and
     * -91 & 0x0f gives 5.
     */
    private static byte[] toHexBytes(byte[] input) {
        int x;
        byte[] result = new byte[32];

        for (x = 0; x < 16; x++) {
            int curByte = input[x];
            result[x * 2 + 0] =
                HEX_CHARS[curByte >> 4 & 0x0f];
            result[x * 2 + 1] =
                HEX_CHARS[curByte & 0x0f];
        }

        return result;
    }

    /**
     * Encodes the platform default charset bytes of stringIn; any exception, including a null
     * argument, is swallowed and null is returned.
     */
    public static final String base64EncodeString(String stringIn) {
        String stringOut;
        stringOut = null;

        try {
            byte[] bToEncode = stringIn.getBytes();
            int len = bToEncode.length;

            stringOut = base64Encode(bToEncode,len);
        } catch (Exception e) {
        }

        return stringOut;
    }

    /**
     * Encodes the first len bytes, three bytes to four characters, advancing i inside the loop as
     * each byte is used. Example: two bytes give three characters and one '='; one byte gives two
     * characters and '=='.
     */
    public static final String base64Encode(byte[] input, int len) {
        byte[] sixBitsTab =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".getBytes();

        // The buffer is created per call, so the returned string holds only this call's
        // output.
        StringBuffer returnBuffer = new StringBuffer();

        for (int i = 0; i < len; i++) {
            // The masks discard the bits that sign extension brings in for negative bytes.
            int s = input[i] >> 2 & 0x3f;
            returnBuffer.append((char) sixBitsTab[s]);
            int s2 = input[i] << 4 & 0x3f;
            if (++i < len) {
                int sAux = input[i] >> 4 & 0x0f;
                s2 |= sAux;
            }
            returnBuffer.append((char) sixBitsTab[s2]);

            if (i < len) {
                int s3 = input[i] << 2 & 0x3f;
                if (++i < len) {
                    int sAux = input[i] >> 6 & 0x03;
                    s3 |= sAux;
                }
                returnBuffer.append((char) sixBitsTab[s3]);
            } else {
                // Pushing i past len makes the fourth test fail too, which adds the second '='.
                i++;
                returnBuffer.append('=');
            }

            if (i < len) {
                int s4 = input[i] & 0x3f;
                returnBuffer.append((char) sixBitsTab[s4]);
            } else {
                returnBuffer.append('=');
            }
        }
        return returnBuffer.toString();
    }

    /**
     * Decodes each group of four characters to up to three chars, one char per byte value 0..255,
     * with no charset decoding. A '=' (61) in the third or fourth position suppresses that byte;
     * the first two characters are always used, and indexOf gives -1 for characters outside the
     * alphabet.
     */
    public static final String base64DecodeString(String stringIn) {
        byte[] bToDecode = stringIn.getBytes();
        int len = bToDecode.length;

        StringBuffer returnBuffer = new StringBuffer();

        for (int i = 0; i < len; i++) {
            int s = (new String("ABCDEFGHIJKLMNOPQRSTUVWXYZ" +
                "abcdefghijklmnopqrstuvwxyz0123456789+/")).indexOf
                ((char) bToDecode[i++]);
            int s2 = (new String("ABCDEFGHIJKLMNOPQRSTUVWXYZ" +
                "abcdefghijklmnopqrstuvwxyz0123456789+/")).indexOf
                ((char) bToDecode[i]);

            // The top two bits of the second 6-bit value finish the first byte; its low four bits
            // lead the second.
            int sAux = s2 >> 4 & 0x3;
            s = s << 2 | sAux;
            returnBuffer.append((char) s);

            if (++i < len) {
                s = bToDecode[i];
                if (61 != s) {
                    s = (new String("ABCDEFGHIJKLMNOPQRSTUVWXYZ" +
                        "abcdefghijklmnopqrstuvwxyz0123456789+/")).indexOf
                        ((char) s);

                    s2 = s2 << 4 & 0xf0 | (s >> 2 & 0xf);
                    returnBuffer.append((char) s2);
                }
            }

            if (++i < len) {
                s2 = bToDecode[i];
                if (61 != s2) {
                    s2 = (new String("ABCDEFGHIJKLMNOPQRSTUVWXYZ" +
                        "abcdefghijklmnopqrstuvwxyz0123456789+/")).indexOf
                        ((char) s2);

                    // s still holds the third value here, and its low two bits lead the third
                    // byte.
                    s = s << 6 & 0xc0 | s2;
                    returnBuffer.append((char) s);
                }
            }
        }
        return returnBuffer.toString();
    }

    // Decodes Base64 in place, skipping CR and LF; returns the end of the decoded bytes.
    public static final int base64DecodeInPlace(byte[] input,
        int offs, int len)
    {
        // len is an end index, not a count. CR and LF are skipped only where a group would begin.
        // Output starts at offs and stays behind the read position, so unread input is never
        // overwritten.
        int i;
        int outPos = offs;
        int s;
        int s2;
        int sAux;

        for (i = offs;i < len;i++) {
            try {
                if (input[i] != 13 && input[i] != 10) {
                    s = (new String("ABCDEFGHIJKLMNOPQRSTUVWXYZ" +
                        "abcdefghijklmnopqrstuvwxyz0123456789+/")).indexOf
                        ((char) input[i++]);
                    s2 = (new String("ABCDEFGHIJKLMNOPQRSTUVWXYZ" +
                        "abcdefghijklmnopqrstuvwxyz0123456789+/")).indexOf
                        ((char) input[i]);

                    sAux = s2 >> 4 & 0x3;
                    s = s << 2 | sAux;
                    input[outPos++] = (byte)s;

                    if (++i < len) {
                        s = input[i];
                        if (61 != s) {
                            s = (new String("ABCDEFGHIJKLMNOPQRSTUVWXYZ" +
                                "abcdefghijklmnopqrstuvwxyz0123456789+/")).indexOf((char) s);

                            s2 = s2 << 4 & 0xf0 | (s >> 2 & 0xf);
                            input[outPos++] = (byte)s2;
                        }
                    }

                    if (++i < len) {
                        s2 = input[i];
                        if (61 != s2) {
                            s2 = (new String("ABCDEFGHIJKLMNOPQRSTUVWXYZ" +
                                "abcdefghijklmnopqrstuvwxyz0123456789+/")).indexOf((char) s2);

                            s = s << 6 & 0xc0 | s2;
                            input[outPos++] = (byte)s;
                        }
                    }
                }
            } catch(ArrayIndexOutOfBoundsException e) {
                // Reached when a group's next character lies past the end of the array; bytes
                // decoded so far are kept.
                break;
            }
        }
        return outPos;
    }

    // Decodes quoted-printable in place; returns the end of the decoded bytes.
    public static final int decodeQuotedPrintable(byte[]msg,
        int offset, int limit)
    {
        // Compacts msg from offset up to limit (exclusive): '=' plus two uppercase hex digits
        // becomes one byte, '=' before LF or CR is dropped as a soft break, and other bytes copy
        // through. dstIndex never passes srcIndex, so no unread byte is overwritten.
        int srcIndex;
        int dstIndex;
        int srci;
        int next;
        int spv;

        for (srcIndex = offset,dstIndex = offset;srcIndex < limit;srcIndex++) {
            srci = msg[srcIndex];

            // A '=' as the last byte before limit is copied literally.
            if ((byte)srci == (byte) '=' && srcIndex < limit - 1) {
                srcIndex++;
                next = msg[srcIndex];
                if ((byte)next == (byte) 0x0a) {
                    // soft line break: the loop step moves past the LF
                } else if ((byte)next == (byte) 0x0d) {
                    // With '=' at k and CR at k+1, these steps leave srcIndex at k+2, and the loop
                    // step moves it to k+3, so the '=', the CR and the byte after the CR are all
                    // dropped.
                    next = msg[srcIndex++];
                    if ((byte)next != (byte) 0x0a) srcIndex--;
                    srcIndex++;
                } else {
                    // Example: '=3D' parses to 61 and writes one '='; srcIndex stays on the second
                    // digit and the loop step passes it.
                    if (srcIndex + 1 < limit && (spv = parseHex(msg, srcIndex, srcIndex + 1)) > -1) {
                        msg[dstIndex++] = (byte)spv;
                        srcIndex++;
                    } else {
                        // Stepping back to the '=' makes the loop resume at the byte after it, so
                        // '=G1' keeps '=' and then copies 'G' and '1'.
                        srcIndex--;
                        msg[dstIndex++] = (byte)srci;
                    }
                }
            } else {
                msg[dstIndex++] = (byte)srci;
            }
        }
        return dstIndex;
    }

    // Parses uppercase hex digits from start to limit inclusive; -1 on any other byte.
    public static final int parseHex(byte[]packageBuf,
        int start, int limit)
    {
        int i;
        int value;
        value = 0;

        // Both bounds are inclusive, so start to start + 1 reads two digits. Example: '3','D' give
        // 3*16 + 13 = 61, while lowercase 'd' returns -1.
        for (i = start; i <= limit; i++) {
            if (packageBuf[i] >= 48 && packageBuf[i] <= 57) {
                value = value * 16;
                value = value + ((int)packageBuf[i]) - 48;
            } else if (packageBuf[i] >= 65 && packageBuf[i] <= 70) {
                value = value * 16;
                value = value + ((int)packageBuf[i]) - 65 + 10;
            }
            else {
                value = -1;
                break;
            }
        }
        return value;
    }
}
