/*
 * Implements the client side of SASL DIGEST-MD5 together with the codecs a mail client needs
 * around it: a self-contained MD5 digest with an HMAC-MD5 wrapper, Base64 encoding and decoding,
 * and streaming in-place Base64 and Quoted-Printable decoders. An MD5 instance collects bytes
 * through update, pads and serialises them in finish, and getDigest returns a copy and resets the
 * instance for reuse. parseChallenge fills the static authParams table from a server challenge.
 * createDigestResponse then reads realm, nonce and qop from that table, hashes the account
 * credentials and advances the static nonce counter. The streaming decoders keep their position in
 * static fields, so each new stream must start with resetBase64State or resetQuotedPrintableState.
 */
package com.nokia.mid.appl.emcl4.protocol;

import com.nokia.mid.appl.emcl4.data.MailAccount;

/**
 * Instances hold only MD5 state; everything else is static and shared, so the challenge table, the
 * nonce counter and the decoder states carry over between calls and between callers.
 */
public final class SaslDigestMd5 {

    /**
     * The four 32-bit MD5 chaining values, seeded in reset and added to after every 64-byte block.
     */
    private int[] state;
    /**
     * Scratch space for the sixteen little-endian words of the block being processed, reused for
     * every block.
     */
    private int[] words;
    /**
     * Total message length in bits; bitCount / 8 mod 64 gives the fill position of buffer, and
     * finish appends this value as the length field.
     */
    private long bitCount;
    /**
     * Holds a partial 64-byte block until update fills it.
     */
    private byte[] buffer;
    /**
     * Filled by finish; getDigest hands out a copy of it.
     */
    private byte[] digest;
    /**
     * Lowercase digits for toHex, so all hex output of this class is lowercase.
     */
    private static final byte[] hexDigits = "0123456789abcdef".getBytes();
    /**
     * Shared by encodeBase64 and base64Decode; each clears it on entry and returns its contents as
     * a new String, so one call must finish before the next one starts.
     */
    private static StringBuffer encodeBuffer = new StringBuffer();
    /**
     * Bits carried between the characters of a quartet by decodeBase64, together with
     * base64Previous, so a quartet can span two calls.
     */
    private static int base64Bits;
    private static int base64Previous;
    /**
     * Position of the streaming Base64 decoder: 1 expects the first character of a quartet, 2 the
     * second, 3 the third, 4 the fourth, and 5 steps past the fourth.
     */
    private static int base64State;
    /**
     * Byte last read in state 1; it is written out unchanged when an '=' escape turns out not to
     * be a valid hex pair.
     */
    private static byte qpLastByte;
    /**
     * The character after '=', checked for a soft line break.
     */
    private static byte qpCurrent;
    /**
     * Result of parseHexPair, or -1 for an invalid pair.
     */
    private static int decoded;
    /**
     * Quoted-Printable state: 1 reads a byte, 2 follows an '=', 3 advances past a consumed byte, 5
     * takes the high hex digit, 6 takes the low one, and 4 emits the decoded byte.
     */
    private static int quotedPrintableState;
    /**
     * Scratch pair examined by parseHexPair.
     */
    private static byte[] hexPair = new byte[2];

    /**
     * First hex digit of a pending Quoted-Printable escape.
     */
    private static byte hexHigh = 0;
    /**
     * Second hex digit of a pending Quoted-Printable escape.
     */
    private static byte hexLow = 0;

    /**
     * Well known authentication parameter names, each followed by its value.
     *
     * realm : String
     * nonce : String
     * qop : String
     * stale : String
     * maxbuf : String
     * charset : String
     * algorithm : String
     * cipher-opts : String
     * auth-param : String
     *
     */
    public static String[] authParams = {
        // realm
        "realm", "",
        // nonce
        "nonce", "",
        // qop
        "qop", "",
        // stale
        "stale", "",
        // maxbuf
        "maxbuf", "",
        // charset
        "charset", "",
        // algorithm
        "algorithm", "",
        // cipher-opts
        "cipher-opts", "",
        // auth-param
        "auth-param", ""
    };

    /**
     * Current cnonce-counter.
     */
    private static int nonceCount = 1;

    /**
     * Zero padding for the nonce count.
     */
    private static String noncePadding = "00000000";

    /**
     * reset seeds the chaining values, so a new instance is ready for update at once.
     */
    public SaslDigestMd5() {
        reset();

    }

    /**
     * MD5 round-1 step: a = b + rotl(a + F(b,c,d) + x + t, s), where F takes bits of c where b is
     * set and bits of d elsewhere; the unsigned shift >>> makes the rotation refill with the bits
     * shifted out instead of the sign bit.
     */
    private static int roundF(int a, int b, int c, int d, int x, int s, int t) {
        a += (b & c | ~b & d) + x + t;
        return (a << s | a >>> (32 - s)) + b;
    }

    /**
     * Round-2 step; G takes bits of b where d is set and bits of c elsewhere.
     */
    private static int roundG(int a, int b, int c, int d, int x, int s, int t) {
        a += (b & d | c & ~d) + x + t;
        return (a << s | a >>> (32 - s)) + b;
    }

    /**
     * Round-3 step; H is the bitwise parity of b, c and d.
     */
    private static int roundH(int a, int b, int c, int d, int x, int s, int t) {
        a += (b ^ c ^ d) + x + t;
        return (a << s | a >>> (32 - s)) + b;
    }

    private static int roundI(int a, int b, int c, int d, int x, int s, int t) {
        a += (c ^ (b | ~d)) + x + t;
        return (a << s | a >>> (32 - s)) + b;
    }

    /**
     * The MD5 processBlock method.
     *
     * 1. Initialize words
     * 2. 64 rounds
     * 3. Update state
     *
     * @param buf byte[] input values
     * @param offset int offset in buffer
     */
    private void processBlock(byte[] buf, int offset) {

        {
            // a to d work on copies, so state changes only once, by addition, after all 64 steps.
            int[] _states = words;
            int a = state[0], b = state[1], c = state[2], d = state[3];
            // Transform byte[] array to int array
            for (int i = 0; i < 16; i++) {
                // Words are assembled little-endian: bytes 01 02 03 04 at buf[offset] give
                // 0x04030201. The caller must supply at least 64 bytes from offset.
                _states[i] = buf[i * 4 + offset] & 0xff;
                for (int j = 1; j < 4; j++) {
                    _states[i] += (buf[i * 4 + j + offset] & 0xff) << j * 8;
                }
            }

            /* Round 1 constants */
            a = roundF(a, b, c, d, _states[0], 7, 0xd76aa478);
            // Each step shifts the roles of a, b, c and d by one place; round 1 reads the words in
            // order 0 to 15.
            d = roundF(d, a, b, c, _states[1], 12, 0xe8c7b756);
            c = roundF(c, d, a, b, _states[2], 17, 0x242070db);
            b = roundF(b, c, d, a, _states[3], 22, 0xc1bdceee);
            a = roundF(a, b, c, d, _states[4], 7, 0xf57c0faf);
            d = roundF(d, a, b, c, _states[5], 12, 0x4787c62a);
            c = roundF(c, d, a, b, _states[6], 17, 0xa8304613);
            b = roundF(b, c, d, a, _states[7], 22, 0xfd469501);
            a = roundF(a, b, c, d, _states[8], 7, 0x698098d8);
            d = roundF(d, a, b, c, _states[9], 12, 0x8b44f7af);
            c = roundF(c, d, a, b, _states[10], 17, 0xffff5bb1);
            b = roundF(b, c, d, a, _states[11], 22, 0x895cd7be);
            a = roundF(a, b, c, d, _states[12], 7, 0x6b901122);
            d = roundF(d, a, b, c, _states[13], 12, 0xfd987193);
            c = roundF(c, d, a, b, _states[14], 17, 0xa679438e);
            b = roundF(b, c, d, a, _states[15], 22, 0x49b40821);

            /* Round 2 constants */
            a = roundG(a, b, c, d, _states[1], 5, 0xf61e2562);
            // Round 2 reads the words in the order 1, 6, 11, 0, 5, … , stepping by five modulo 16.
            d = roundG(d, a, b, c, _states[6], 9, 0xc040b340);
            c = roundG(c, d, a, b, _states[11], 14, 0x265e5a51);
            b = roundG(b, c, d, a, _states[0], 20, 0xe9b6c7aa);
            a = roundG(a, b, c, d, _states[5], 5, 0xd62f105d);
            d = roundG(d, a, b, c, _states[10], 9, 0x02441453);
            c = roundG(c, d, a, b, _states[15], 14, 0xd8a1e681);
            b = roundG(b, c, d, a, _states[4], 20, 0xe7d3fbc8);
            a = roundG(a, b, c, d, _states[9], 5, 0x21e1cde6);
            d = roundG(d, a, b, c, _states[14], 9, 0xc33707d6);
            c = roundG(c, d, a, b, _states[3], 14, 0xf4d50d87);
            b = roundG(b, c, d, a, _states[8], 20, 0x455a14ed);
            a = roundG(a, b, c, d, _states[13], 5, 0xa9e3e905);
            d = roundG(d, a, b, c, _states[2], 9, 0xfcefa3f8);
            c = roundG(c, d, a, b, _states[7], 14, 0x676f02d9);
            b = roundG(b, c, d, a, _states[12], 20, 0x8d2a4c8a);

            /* Round 3 constants */
            a = roundH(a, b, c, d, _states[5], 4, 0xfffa3942);
            // Round 3 reads the words starting at 5 and stepping by three modulo 16: 5, 8, 11, 14,
            // 1, …
            d = roundH(d, a, b, c, _states[8], 11, 0x8771f681);
            c = roundH(c, d, a, b, _states[11], 16, 0x6d9d6122);
            b = roundH(b, c, d, a, _states[14], 23, 0xfde5380c);
            a = roundH(a, b, c, d, _states[1], 4, 0xa4beea44);
            d = roundH(d, a, b, c, _states[4], 11, 0x4bdecfa9);
            c = roundH(c, d, a, b, _states[7], 16, 0xf6bb4b60);
            b = roundH(b, c, d, a, _states[10], 23, 0xbebfbc70);
            a = roundH(a, b, c, d, _states[13], 4, 0x289b7ec6);
            d = roundH(d, a, b, c, _states[0], 11, 0xeaa127fa);
            c = roundH(c, d, a, b, _states[3], 16, 0xd4ef3085);
            b = roundH(b, c, d, a, _states[6], 23, 0x04881d05);
            a = roundH(a, b, c, d, _states[9], 4, 0xd9d4d039);
            d = roundH(d, a, b, c, _states[12], 11, 0xe6db99e5);
            c = roundH(c, d, a, b, _states[15], 16, 0x1fa27cf8);
            b = roundH(b, c, d, a, _states[2], 23, 0xc4ac5665);

            /* Round 4 constants */
            a = roundI(a, b, c, d, _states[0], 6, 0xf4292244);
            // Round 4 reads the words starting at 0 and stepping by seven modulo 16: 0, 7, 14, 5,
            // 12, …
            d = roundI(d, a, b, c, _states[7], 10, 0x432aff97);
            c = roundI(c, d, a, b, _states[14], 15, 0xab9423a7);
            b = roundI(b, c, d, a, _states[5], 21, 0xfc93a039);
            a = roundI(a, b, c, d, _states[12], 6, 0x655b59c3);
            d = roundI(d, a, b, c, _states[3], 10, 0x8f0ccc92);
            c = roundI(c, d, a, b, _states[10], 15, 0xffeff47d);
            b = roundI(b, c, d, a, _states[1], 21, 0x85845dd1);
            a = roundI(a, b, c, d, _states[8], 6, 0x6fa87e4f);
            d = roundI(d, a, b, c, _states[15], 10, 0xfe2ce6e0);
            c = roundI(c, d, a, b, _states[6], 15, 0xa3014314);
            b = roundI(b, c, d, a, _states[13], 21, 0x4e0811a1);
            a = roundI(a, b, c, d, _states[4], 6, 0xf7537e82);
            d = roundI(d, a, b, c, _states[11], 10, 0xbd3af235);
            c = roundI(c, d, a, b, _states[2], 15, 0x2ad7d2bb);
            b = roundI(b, c, d, a, _states[9], 21, 0xeb86d391);

            // Adding the block result to the previous chaining values, modulo 2^32 through int
            // overflow, links each block to the one before it.
            state[0] += a;
            state[1] += b;
            state[2] += c;
            state[3] += d;
        }
    }

    /**
     * Allocates new arrays instead of clearing the old ones, so a digest handed out earlier is
     * never overwritten; bitCount back at zero makes the next update start a fresh message.
     */
    private void reset() {
        // Init 32 bit states
        state = new int[4];
        // Data storage - 16 words
        words = new int[16];
        // Data storage - 64 bytes
        buffer = new byte[64];
        // 16 byte digest
        digest = new byte[16];
        // bit count
        bitCount = 0L;

        // The standard MD5 initial chaining values; any other seed would give hashes that a server
        // could not match.
        state[0] = 0x67452301;
        state[1] = 0xefcdab89;
        state[2] = 0x98badcfe;
        state[3] = 0x10325476;

        for (int i = 0; i < digest.length; i++) {
            digest[i] = 0;
        }

    }

    /**
     * The MD5 Algorithm steps:
     *
     * 1. Get buffer position
     * 2. Process whole 64 byte blocks directly when the buffer is empty
     * 3. Otherwise copy byte by byte into the buffer
     * 4. Process the buffer once it is full
     *
     *
     * @param inBuffer The byte[] containing input values
     * @param offset The first byte used from the byte array
     * @param len The number of bytes used from the byte array
     *
     */
    private synchronized void update(byte[] inBuffer, int offset, int len) {
        // Example of the direct path: 130 bytes arriving into an empty buffer take two direct
        // blocks (130 to 66 to 2), and the last 2 bytes are buffered. Exactly 64 bytes go through
        // the byte-by-byte path instead, because the test needs more than 64.
        while (len > 0) {
            // pos is the number of bytes already buffered; after 70 bytes, bitCount is 560 and pos
            // is 6.
            int pos = (int) ((bitCount >>> 3) & 63);

            // If there is nothing in frame
            if (pos == 0 && len > 64) {
                // increase bitCount
                bitCount += 512;

                // Process the block straight from the input
                processBlock(inBuffer, offset);

                len -= 64;
                offset += 64;
            } else {
                bitCount += 8;

                buffer[pos] = inBuffer[offset];

                // Byte 63 completes the block. The next byte sees pos 0 again because bitCount has
                // already advanced, so the buffer refills from its start.
                if (pos >= 63) {
                    processBlock(buffer, 0);
                }

                offset++;
                len--;
            }
        }
    }

    /**
     * Must run once per message, since padding twice would change the result; getDigest calls it
     * and resets straight afterwards.
     */
    private void finish() {
        byte[] bits = new byte[8];

        /** * convert bitcount into byte array. */
        for (int i = 0; i < 8; i++) {
            // The length is captured before padding, so it counts only message bits; it is stored
            // as eight bytes, low byte first.
            bits[i] = (byte) (bitCount >>> (i * 8) & 0xff);
        }

        int index = (int) (bitCount >> 3 & 0x3f);
        // Padding brings the length to 56 mod 64, so that the 8 length bytes end a block: index 3
        // gives 53 pad bytes, and index 60 gives 60 pad bytes (60 + 60 + 8 = 128).
        int padLen = (index >= 56) ? (64 + 56 - index) : (56 - index);
        byte[] padding = new byte[padLen];
        // The pad is one 0x80 byte followed by zeros, since a new array starts zeroed.
        padding[0] = (byte) 0x80;
        /** * first padding action is fill buffer. */
        update(padding, 0, padding.length);
        /** * second padding action appends the bit count. */
        update(bits, 0, bits.length);

        // convert integer array this.state into byte[] buffer this.digest.
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 4; j++) {
                // Each chaining value is written low byte first, matching the little-endian word
                // order in processBlock.
                digest[i * 4 + j] = (byte) ((state[i] >>> (8 * j)) & 0xff);
            }
        }
    }

    /**
     * Returns a 16-byte copy and resets the instance, so the same instance can hash the next
     * message at once, as createDigestResponse does.
     */
    private byte[] getDigest() {
        finish();
        byte[] clone = new byte[16];
        System.arraycopy(digest, 0, clone, 0, 16);
        reset();
        return clone;
    }

    /**
     * Computes HMAC-MD5 as MD5((K xor opad) + MD5((K xor ipad) + value)) and returns 32 lowercase
     * hex characters. Keys over 64 bytes are first replaced by their 16-byte MD5. Shorter keys are
     * zero-padded to 64 bytes, because new arrays start at zero, so the XOR loop covers all 64
     * bytes. A null key or value throws NullPointerException.
     */
    public static String hmacMd5(byte[] key, byte[] value) {
        int l = key.length;
        if (l > 64) {
            SaslDigestMd5 tmpMd5 = new SaslDigestMd5();
            tmpMd5.update(key, 0, l);
            key = tmpMd5.getDigest();
            l = 16;
        }

        SaslDigestMd5 md5 = new SaslDigestMd5();
        byte[] ipad = new byte[64];
        byte[] opad = new byte[64];
        byte[] tempDigest = null;

        // ************** Update *******************************
        System.arraycopy(key, 0, ipad, 0, l);
        System.arraycopy(key, 0, opad, 0, l);
        for (int i = 0; i < 64; i++) {
            ipad[i] ^= 0x36;
            opad[i] ^= 0x5c;
        }
        // ************** Update *******************************
        md5.reset();
        md5.update(ipad, 0, ipad.length);
        md5.update(value, 0, value.length);
        // The inner digest goes into the outer hash as its 16 raw bytes, not as hex.
        tempDigest = md5.getDigest();
        md5.reset();
        md5.update(opad, 0, opad.length);
        md5.update(tempDigest, 0, tempDigest.length);
        tempDigest = md5.getDigest();
        return new String(toHex(tempDigest));
    }

    /**
     * Hashes the whole array as one message; an empty array gives the MD5 of no input.
     */
    public static String md5Hex(byte[] value) {
        SaslDigestMd5 md5 = new SaslDigestMd5();
        md5.update(value, 0, value.length);
        return new String(toHex(md5.getDigest()));
    }

    /**
     * Reads the first 16 bytes and always emits 32 characters. Each byte is sign-extended into j,
     * but masking after the shift keeps each nibble in 0..15: byte 0xff gives j = -1 and the
     * digits f, f.
     */
    private static byte[] toHex(byte[] value) {
        int j = 0;
        byte[] result = new byte[32];
        for (int i = 0; i < 16; i++) {
            j = value[i];
            result[i * 2 + 0] = hexDigits[(j >> 4) & 15];
            result[i * 2 + 1] = hexDigits[j & 15];
        }
        return result;
    }

    /**
     * Encodes the string's bytes in the platform default charset; any exception, including one
     * from a null str, returns null instead of propagating.
     */
    public static String base64Encode(String str) {
        try {
            byte[] bytes = null;
            bytes = str.getBytes();

            return encodeBase64(bytes, bytes.length);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Handles three input bytes per pass, advancing i inside the body; a missing second or third
     * byte yields '='. Example: 'M','a' (0x4D, 0x61) give the indices 19, 22 and 4 plus one '=',
     * which is "TWE=". The & 63 masks strip the sign bits that >> brings in for negative bytes.
     */
    private static String encodeBase64(byte[] m, int length) {
        encodeBuffer.setLength(0);
        int byte1;
        int byte2;
        int byte3;
        int byte4;
        for (int i = 0; i < length; i++) {
            byte1 = (m[i] >> 2) & 63;
            encodeBuffer.append("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".charAt(byte1));
            byte2 = (m[i] << 4) & 63;
            if (++i < length) {
                byte2 |= (m[i] >> 4) & 15;
            }
            encodeBuffer.append("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".charAt(byte2));

            if (i < length) {
                byte3 = (m[i] << 2) & 63;
                if (++i < length) {
                    byte3 |= (m[i] >> 6) & 3;
                }
                encodeBuffer.append("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".charAt(byte3));
            } else {
                // When the second byte was missing, i is pushed past length so the fourth position
                // also becomes '=', giving two pad characters for one leftover byte.
                ++i;
                encodeBuffer.append('=');
            }
            if (i < length) {
                byte4 = m[i] & 63;
                encodeBuffer.append("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".charAt(byte4));
            } else {
                encodeBuffer.append('=');
            }
        }
        return encodeBuffer.toString();
    }

    /**
     * Decodes four characters per pass into chars whose values are the decoded bytes, using the
     * shared encodeBuffer. An '=' (61) in the third or fourth place produces no output byte.
     * Unlike decodeBase64, this method skips no line breaks.
     */
    public static String base64Decode(String str) {
        byte[] m = str.getBytes();
        int length = m.length;
        encodeBuffer.setLength(0);
        for (int i = 0; i < length; i++) {
            int byte1 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".indexOf(m[i++]);
            int byte2 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".indexOf(m[i]);
            // First byte: the six bits of the first character and the top two bits of the second.
            // Example: "TW" gives 19 and 22, so (19 << 2) | (22 >> 4 & 3) = 77, which is 'M'.
            byte1 = (byte1 << 2) | ((byte2 >> 4) & 3);
            encodeBuffer.append((char) byte1);
            if (++i < length) {
                byte1 = m[i];
                if (61 != byte1) {
                    // Reuses use of byte1
                    byte1 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".indexOf((char) byte1);
                    // Second byte: the low four bits of the second character and the top four of
                    // the third; 'E' (4) after 'W' (22) gives 0x60 | 1 = 0x61, which is 'a'.
                    encodeBuffer.append((char) (((byte2 << 4) & 0xF0) | ((byte1 >> 2) & 0x0F)));
                }
            }
            if (++i < length) {
                byte2 = m[i];
                if (61 != byte2) {
                    // Reuses use of byte2
                    byte2 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".indexOf((char) byte2);
                    // Third byte: the low two bits of the third character and all six bits of the
                    // fourth.
                    encodeBuffer.append((char) (((byte1 << 6) & 0xC0) | byte2));
                }
            }
        }
        return encodeBuffer.toString();
    }

    /**
     * 
     * Resets the Base64 decoding state
     */
    public static void resetBase64State() {
        // Call before each new Base64 stream; state 1 waits for the first character of a quartet.
        base64State = 1;
        base64Bits = 0;
        base64Previous = 0;
    }

    /**
     * Decodes m in place from offset up to the index length, which is an end index, not a count.
     * Output bytes are written from offset onward and never overtake the read position, since four
     * characters give at most three bytes. Returns the index just past the last decoded byte. The
     * position within the quartet lives in static fields, so a quartet split between two calls
     * resumes where it stopped.
     */
    public static int decodeBase64(byte[] m, int offset, int length) {
        int i = offset;
        try {
            // Resume on the last byte read by the previous call
            if (base64State == 3
                    || base64State == 4
                    || base64State == 5) {
                // States 3, 4 and 5 pre-increment i before reading, so the previous call left them
                // pointing at the last byte they consumed; stepping back one place makes that
                // pre-increment land on the first byte of the new data.
                i--;
            }
            while (i < length) {
                switch (base64State) {
                    case 1:
                        // Skip line breaks between encoded lines
                        while (i < length && (m[i] == '\n' || m[i] == '\r')) {
                            // Line breaks are skipped only at the start of a quartet.
                            i++;
                        }
                        if (i < length) {
                            base64Bits = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".indexOf(m[i++]);
                            base64State = 2;
                        }
                        break;
                    case 2:
                        // State 2 reads m[i] without advancing i; state 3 advances first.
                        if (i <= length) {
                            base64Previous = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".indexOf(m[i]);
                            base64Bits = (base64Bits << 2) | ((base64Previous >> 4) & 3);
                            m[offset++] = (byte) base64Bits;
                            base64State = 3;
                        }
                        break;
                    case 3:
                        // An '=' produces no byte but still moves on to the next state, so padding
                        // keeps the quartet aligned.
                        if (++i < length) {
                            base64Bits = m[i];
                            if (61 != base64Bits) {

                                base64Bits = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".indexOf((char) base64Bits);
                                base64Previous = (((base64Previous << 4) & 0xF0) | ((base64Bits >> 2) & 0x0F));

                                m[offset++] = (byte) base64Previous;
                            }
                            base64State = 4;
                        }
                        break;

                    case 4:
                        if (++i < length) {
                            base64Previous = m[i];
                            if (61 != base64Previous) {
                                base64Previous = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".indexOf((char) base64Previous);
                                base64Bits = ((base64Bits << 6) & 0xC0) | base64Previous;

                                m[offset++] = (byte) base64Bits;
                            }
                            base64State = 5;
                        }
                        break;
                    case 5:
                        // Steps past the fourth character, which state 4 read without moving
                        // beyond it.
                        i++;
                        base64State = 1;
                        break;
                }
            }
        } catch (ArrayIndexOutOfBoundsException aioobex) {
            // An out-of-range read ends decoding; the bytes decoded so far are kept, and their end
            // index is returned.
            aioobex.printStackTrace();
        }
        return offset;
    }

    /**
     * 
     * Resets the Quoted-Printable decoding state
     */
    public static void resetQuotedPrintableState() {
        // Call before each new Quoted-Printable stream.
        quotedPrintableState = 1;
        qpLastByte = 0;
        qpCurrent = 0;
    }

    /**
     * Decodes m from offset up to startLength in place and returns the end index of the decoded
     * bytes; output never overtakes the read position, since each three-byte escape yields at most
     * one byte. '=' followed by LF or CRLF is a soft line break and yields nothing. '=' plus two
     * uppercase hex digits yields one byte, and any other '=' sequence is copied as it stands. The
     * state is static, so an escape split between calls completes on the next call.
     */
    public static int decodeQuotedPrintable(byte[] m, int offset, int startLength) {
        int i = offset;
        int returnLength = offset;

        int length = startLength;

        try {
            // Resume from the state left by the previous call.
            if (quotedPrintableState == 3) {
                quotedPrintableState = 1;
            } else if (quotedPrintableState == 2
                    || quotedPrintableState == 6) {
                // States 2 and 6 look ahead through i + 1, so stepping back aims that lookahead at
                // the first new byte.
                i--;
            }
            while (i < length) {
                switch (quotedPrintableState) {
                    case 1:
                        qpLastByte = m[i];
                        if (qpLastByte == '=') {
                            quotedPrintableState = 2;
                        } else {
                            // Plain bytes are copied at once; state 3 then advances i.
                            m[returnLength++] = qpLastByte;
                            quotedPrintableState = 3;
                        }
                        break;
                    case 2:
                        if (i + 1 < length) {
                            qpCurrent = m[++i];
                            // Soft line break: the line end is skipped and nothing is written.
                            if (qpCurrent == '\n') {
                                i++;
                                quotedPrintableState = 1;
                            } else if (qpCurrent == '\r') {
                                ++i;
                                // A bare CR is accepted too; the check steps back when no LF
                                // follows it.
                                if (m[i] != '\n') {
                                    i--;
                                }
                                i++;
                                quotedPrintableState = 1;
                            } else {
                                // Otherwise i now points at the first hex digit.
                                quotedPrintableState = 5;
                            }
                        } else {
                            ++i;
                        }
                        break;
                    case 3:
                        i++;
                        quotedPrintableState = 1;
                        break;
                    case 5:
                        hexLow = -1;
                        hexHigh = -1;
                        // i stays on the high digit; state 6 reads the low one through i + 1.
                        hexHigh = m[i];
                        quotedPrintableState = 6;
                        break;
                    case 6:
                        if (i + 1 < length) {
                            hexLow = m[(i + 1)];

                            quotedPrintableState = 4;
                        } else {
                            ++i;
                        }
                        break;
                    case 4:
                        decoded = parseHexPair(hexHigh, hexLow);

                        // Valid pair, for example "3D" = 3 * 16 + 13 = 61: the byte is written,
                        // and i moves to the low digit so that state 3 steps past it.
                        if (decoded > -1) {
                            m[returnLength++] = (byte) (decoded);
                            i++;
                        } else {                            
                            // Invalid pair: the '=' held in qpLastByte is written, and i steps
                            // back so that after state 3 advances, the high digit is read again as
                            // a plain byte.
                            if(i>0){
                                i--;                         
                            }
                            m[returnLength++] = qpLastByte;
                        }
                        hexLow = -1;
                        hexHigh = -1;
                        quotedPrintableState = 3;
                        break;
                }
            }
        } catch (ArrayIndexOutOfBoundsException aioobex) {
        }
        return returnLength;
    }

    /**
     * Accepts only the digits 0 to 9 and uppercase A to F; any other byte, lowercase hex included,
     * returns -1, which the caller treats as no escape. Example: 'A','0' gives 10 * 16 + 0 = 160.
     */
    private static int parseHexPair(byte hexH, byte hexL) {
        int dec = 0;
        int character = 0;
        hexPair[0] = hexH;
        hexPair[1] = hexL;
        for (int i = 0; i < hexPair.length; i++) {
            if (hexPair[i] >= '0' && hexPair[i] <= '9') {
                character = hexPair[i] - '0';
            } else if (hexPair[i] >= 'A' && hexPair[i] <= 'F') {
                character = hexPair[i] - 'A' + 10;
            } else {
                return -1;
            }
            dec = dec * 16 + character;
        }
        return dec;
    }

    /*
     * Parses digest challenge data into authParams.
     */
    public static void parseChallenge(String value) {
        // Walks authParams two entries at a time, setting each value from the challenge, or to
        // empty when the name is absent, so nothing from an earlier challenge survives.
        for (int i = 0; i < authParams.length; i = i + 2) {

            // Matched as plain text anywhere in value, so the first occurrence of "name=" wins.
            String identifier = authParams[i] + "=";

            int identifierStart = value.indexOf(identifier, 0);
            if (identifierStart > -1) {
                int valueStart = identifierStart + identifier.length();
                // A quoted value ends just after its closing quote, and an unquoted one at the
                // next comma. A missing end gives -1 for a comma, or 0 for a quote (-1 + 1).
                int identiferEnd = value.startsWith("\"", valueStart)
                        ? value.indexOf("\"", valueStart + 1) + 1
                        : value.indexOf(",", valueStart);
                // Both missing-end results fall back to the end of the string.
                if (identiferEnd <= 0) {
                    identiferEnd = value.length();
                }
                authParams[i + 1] = value.substring(valueStart, identiferEnd);
            } else {
                authParams[i + 1] = "";
            }

            // if first character is " it is treated as a string
            // so strip the quotation marks.
            if (authParams[i + 1].length() > 1
                    && authParams[i + 1].charAt(0) == '"') {
                // Example: realm="mail",nonce="abc" first stores "mail" with its quotes, and this
                // step drops the first and last characters to leave mail.
                authParams[i + 1] = authParams[i + 1].substring(1,
                        authParams[i + 1].length() - 1);
            }
        }
    }

    /*
     *
     * Creates digest-uri digest-response string.
     *
     * @param mailAccount account holding the credentials
     * @param serviceType 0 for SMTP, 1 for POP3, 2 for IMAP
     * @return digest-response as string.
     *
     *
     * digest-response = 1#( username | realm | nonce | cnonce |
     * nonce-count | qop | digest-uri | response | maxbuf | charset |
     * cipher | authzid | auth-param )
     * maxbuf = "maxbuf" "=" 1*DIGIT
     * charset = "charset" "=" "utf-8"
     * cipher = "cipher" "=" cipher-value
     * authzid = "authzid" "=" <"> 1*UTF-8 <">
     * nonce-count = "nc" "=" 8LHEX
     */
    public static String createDigestResponse(MailAccount mailAccount, byte serviceType) {
        // Uses the table filled by the last parseChallenge: index 1 holds the realm, 3 the nonce
        // and 5 the qop. An empty or null nonce makes generateCnonce throw
        // IllegalArgumentException. Each call uses up one nonce count.
        SaslDigestMd5 tmpMd5 = new SaslDigestMd5();
        String digestResponse = null;
        StringBuffer digest = new StringBuffer();
        String realm = "";
        // Different hashkeys depending on operation as well as other values.
        StringBuffer hashKey = null;

        // Add username
        digest.append("username=\"").append((serviceType == 0) ? mailAccount.sendAuthName : mailAccount.receiveAuthName).append("\"");

        // Add realm
        if (authParams[1] != null
                && authParams[1].length() > 0) {
            // An empty realm is left out of the response but is still used, as an empty string, in
            // the digest-uri and in the credential hash.
            realm = authParams[1];
            digest.append(",").append("realm=\"").append(realm).append("\"");
        }

        // Nonce value MUST be taken from server's challenge
        digest.append(",").append("nonce=\"").append(authParams[3]).append("\"");

        // Cnonce derived from the nonce
        String testString = generateCnonce(
                authParams[3]);
        // need to append as cnonce
        digest.append(",").append("cnonce=\"").append(testString).append("\"");

        // Nonce count - increment by 1 for each new request
        String nonceCount = SaslDigestMd5.nextNonceCount();
        // Eight hex digits; the same string goes into the response hash below, so the two always
        // match.
        digest.append(",").append("nc=").append(nonceCount);

        // Qop = auth - taken from the challenge
        if (authParams[5] != null
                && authParams[5].length() > 0) {
            // Any qop list containing "auth" is narrowed to auth, and the table entry is
            // overwritten. The response hash below uses auth even when no qop is sent.
            int index = authParams[5].indexOf("auth");
            if (index > -1) {
                authParams[5] = "auth";
                digest.append(",").append("qop=").append(
                        authParams[5]);
            }
        }


        // Protocol part of the digest-uri
        switch (serviceType) {
            // 1 selects pop and 2 imap; any other value, 0 included, selects smtp.
            case 1:
                digestResponse = "pop/";
                break;
            case 2:
                digestResponse = "imap/";
                break;
            default:
                digestResponse = "smtp/";
                break;
        }


        // Example: IMAP with realm mail gives imap/mail.
        digestResponse += realm; // need to append realm name (for protocol server, and not server name)
        digest.append(",").append("digest-uri=\"").append(digestResponse).append("\"");

        // ************** RESPONSE - digestResponse REQUEST *******************************

        hashKey = new StringBuffer().append("AUTHENTICATE").append(":").append(digestResponse);
        /** * compute A2 digest. */
        tmpMd5.reset();
        // A2 is the MD5 hex of "AUTHENTICATE:" followed by the digest-uri.
        tmpMd5.update(hashKey.toString().getBytes(), 0, hashKey.length());
        byte[] bDigest = tmpMd5.getDigest();
        String digMd5a2 = new String(toHex(bDigest));

        // Create the response/
        // Y = [USER]:[REALM]:[PASSWORD]

        hashKey = new StringBuffer();

        // Different credentials for sending and receiving
        if (serviceType == 0) {
            // SMTP (0) uses the send credentials and every other type the receive ones, matching
            // the username chosen above.
            hashKey.append(mailAccount.sendAuthName).append(":").append(realm).append(":").append(mailAccount.sendAuthSecret);
        } else {
            hashKey.append(mailAccount.receiveAuthName).append(":").append(realm).append(":").append(mailAccount.receiveAuthSecret);
        }

        /** * compute Y digest. */
        tmpMd5.reset();
        // hash every encoded byte of the credentials
        byte[] keyBytes = hashKey.toString().getBytes();
        tmpMd5.update(keyBytes, 0, keyBytes.length);

        // The raw 16-byte hash of user:realm:password, used unhexed as the start of A1.
        byte[] bDigest2 = tmpMd5.getDigest();

        // A1 = H(Y) ":" nonce ":" cnonce

        hashKey = new StringBuffer();
        hashKey.append(":").append(authParams[3]).append(":").append(testString);

        // Transform string buffer of previous hash to byte.
        String c = hashKey.toString();
        // A1 bytes: the 16 raw hash bytes followed by ":nonce:cnonce".
        byte[] b = new byte[bDigest2.length + c.length()];
        System.arraycopy(bDigest2, 0, b, 0, bDigest2.length);
        System.arraycopy(c.getBytes(), 0, b, bDigest2.length, c.length());

        // compute A1 digest
        tmpMd5.reset();
        tmpMd5.update(b, 0, b.length);
        // read in digest in getBytes
        bDigest = tmpMd5.getDigest();

        // A1 in lowercase hex, the form used in the final hash.
        String digMd5a1b = new String(toHex(bDigest));
        hashKey = new StringBuffer();
        hashKey.append(digMd5a1b).append(":");
        hashKey.append(authParams[3]).append(":");
        hashKey.append(nonceCount).append(":");
        hashKey.append(testString).append(":");
        hashKey.append("auth").append(":");
        hashKey.append(digMd5a2);
        tmpMd5.reset();
        // response is the MD5 hex of A1:nonce:nc:cnonce:auth:A2.
        tmpMd5.update(hashKey.toString().getBytes(), 0, hashKey.length());
        bDigest = tmpMd5.getDigest();
        digMd5a1b = new String(toHex(bDigest));

        // Written unquoted, unlike the string values above.
        digestResponse = "response" + "=" + digMd5a1b;

        // Collect all attributes and set in digestResponse string
        digest.append(",").append(digestResponse);

        digestResponse = digest.toString();

        return digestResponse;
    }

    /**
     * Restarts the count at 00000001, so the next response sends nc=00000001.
     */
    public static void resetNonceCount() {
        clearNonceCounter();
    }

    /**
     * Builds a cnonce from the hash code of the nonce plus the current time
     * in milliseconds, as Base64 encoded hexadecimal text.
     *
     * @param nonce available from challenge
     * @return the cnonce
     */
    private static String generateCnonce(final String nonce) {
        if (nonce == null || nonce.length() == 0) {
            throw new IllegalArgumentException("nonce == null!");
        }
        // The two halves are not zero-padded, so the hex text varies in length, and a high half of
        // 0 contributes just "0". The value depends on the clock, so it changes between calls made
        // at different times.
        long now = (long) nonce.hashCode() + System.currentTimeMillis();
        String time = Integer.toHexString((int) (now >> 32 & 0x0FFFFFFFF))
                + Integer.toHexString((int) (now & 0x0FFFFFFFF));
        time = base64Encode(time);
        return time;
    }

    /**
     * Clears store nonce counter values.
     */
    private static void clearNonceCounter() {
        SaslDigestMd5.nonceCount = 1;
        SaslDigestMd5.noncePadding = "00000000";
    }

    /**
     * Returns next nonce count (increased by one) as a hexadecimal string
     * padded with zeros to make it eight characters long.
     * <p>
     * {@link #clearNonceCounter()} resets padding status and counter.
     *
     * @return hexadecimal nonce count, eight characters
     */
    private static String nextNonceCount() {
        // Get next number and increase.
        final String nonce = Integer.toHexString(SaslDigestMd5.nonceCount++);
        // Example: count 1 gives "1", beginIndex 7 and "00000001"; count 26 gives "1a" and
        // "0000001a".
        int beginIndex = SaslDigestMd5.noncePadding.length() - nonce.length();
        return SaslDigestMd5.noncePadding.substring(0, beginIndex) + nonce;
    }
}
