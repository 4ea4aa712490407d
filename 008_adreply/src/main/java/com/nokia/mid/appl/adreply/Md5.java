/*
 * Computes MD5 digests in plain Java, holding each 32-bit word in a long and casting to int
 * wherever 32-bit wrap-around matters. digest runs reset, then update over the whole input, then
 * finish, which pads the message, appends its bit length and writes the four state words out as 16
 * little-endian bytes. update buffers bytes until a 64-byte block is complete and passes each full
 * block to transform, which runs four 16-step rounds and adds the result into state. md5Hex wraps
 * this for strings and returns 32 uppercase hex characters.
 */
package com.nokia.mid.appl.adreply;

import java.io.UnsupportedEncodingException;

/**
 * MD5 消息摘要计算类
 */
public class Md5 {

    /** 填充数据 */
    static final byte[] PADDING;
    
    static {
        PADDING = new byte[] {
            -128, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0
        };
    }
    
    /**
     * state holds the four chaining words, count the message length in bits as low (count[0]) and
     * high (count[1]) halves, buffer a partial block awaiting transform, digest the 16 output
     * bytes.
     */
    private long[] state;
    private long[] count;
    private byte[] buffer;
    private byte[] digest;

    /**
     * 计算字节数组的 MD5 摘要
     * 
     * @param input 待计算的字节数组
     * @return 16字节的 MD5 摘要
     */
    public byte[] digest(final byte[] input) {
        // The returned array is this instance's digest field, so a later call on the same object
        // overwrites bytes a caller still holds.
        reset();
        update(input, input.length);
        finish();
        return this.digest;
    }

    /**
     * 构造函数
     */
    public Md5() {
        this.state = new long[4];
        this.count = new long[2];
        this.buffer = new byte[64];
        this.digest = new byte[16];
        reset();
    }

    /**
     * 重置 MD5 状态
     */
    private void reset() {
        this.count[0] = 0L;
        this.count[1] = 0L;
        // Standard MD5 initial chaining values; count is zeroed so update starts with an empty
        // buffer.
        this.state[0] = 1732584193L;
        this.state[1] = 4023233417L;
        this.state[2] = 2562383102L;
        this.state[3] = 271733878L;
    }

    /**
     * F 函数
     */
    private long f(final long x, final long y, final long z) {
        // These work on whole longs, so ~ also sets bits above 32; the round methods keep only the
        // low 32 bits through their int casts.
        return (x & y) | (~x & z);
    }

    /**
     * G 函数
     */
    private long g2(final long x, final long y, final long z) {
        return (x & z) | (y & ~z);
    }

    /**
     * H 函数
     */
    private long h(final long x, final long y, final long z) {
        return x ^ y ^ z;
    }

    /**
     * I 函数
     */
    private long i(final long x, final long y, final long z) {
        return y ^ (x | ~z);
    }

    /**
     * FF 变换（按 32 位整数循环左移）
     */
    private long roundFF(final long a, final long b, final long c, final long d, final long x, final long s, final long ac) {
        // The sum is formed in long and cast to int, so the left rotate by s wraps within 32 bits;
        // only the low 32 bits of the result are ever encoded. For example, low bits 0x80000001
        // rotated by 1 give 3.
        final long n = a + (f(b, c, d) + x + ac);
        return ((int)n << (int)s | (int)n >>> (int)(32L - s)) + b;
    }

    /**
     * GG 变换
     */
    private long roundGG(final long a, final long b, final long c, final long d, final long x, final long s, final long ac) {
        final long n = a + (g2(b, c, d) + x + ac);
        return ((int)n << (int)s | (int)n >>> (int)(32L - s)) + b;
    }

    /**
     * HH 变换
     */
    private long roundHH(final long a, final long b, final long c, final long d, final long x, final long s, final long ac) {
        final long n = a + (h(b, c, d) + x + ac);
        return ((int)n << (int)s | (int)n >>> (int)(32L - s)) + b;
    }

    /**
     * II 变换
     */
    private long roundII(final long a, final long b, final long c, final long d, final long x, final long s, final long ac) {
        final long n = a + (i(b, c, d) + x + ac);
        return ((int)n << (int)s | (int)n >>> (int)(32L - s)) + b;
    }

    /**
     * 更新 MD5 状态
     */
    private void update(final byte[] input, final int length) {
        int count = 0;
        int offset = 0;
        final byte[] block = new byte[64];
        // Bytes already waiting in buffer: bit count / 8, modulo 64.
        offset = (int)(this.count[0] >>> 3) & 63;

        // Adds the new bit count to the low half and carries into the high half if the sum
        // compares below the added amount; length >>> 29 then adds the bits of length * 8 that lie
        // above 32.
        if ((this.count[0] += (long)(length << 3)) < (long)(length << 3)) {
            this.count[1] += 1L;
        }

        this.count[1] += (long)(length >>> 29);
        final int remaining = 64 - offset;

        // Example: with 10 bytes buffered and length 100, remaining is 54, so 54 bytes complete
        // the buffer and it is transformed; a full extra block would need 117 bytes, so the loop
        // stops and the last 46 bytes go to buffer offset 0.
        if (length >= remaining) {
            copyBytes(this.buffer, input, offset, 0, remaining);
            transform(this.buffer);
            for (count = remaining; count + 63 < length; count += 64) {
                copyBytes(block, input, 0, count, 64);
                transform(block);
            }
            offset = 0;
        } else {
            count = 0;
        }

        copyBytes(this.buffer, input, offset, count, length - count);
    }

    /**
     * 完成 MD5 计算
     */
    private void finish() {
        final byte[] bits = new byte[8];
        encodeWords(bits, this.count, 8);
        // The length bytes are captured before padding because update advances count. padLen
        // brings the buffered length to 56 modulo 64, leaving exactly 8 bytes for the length:
        // offset 20 pads 36, offset 60 pads 60 (120 is 56 modulo 64).
        final int offset = (int)(this.count[0] >>> 3) & 63;
        final int padLen = (offset < 56) ? (56 - offset) : (120 - offset);
        update(Md5.PADDING, padLen);
        update(bits, 8);
        encodeWords(this.digest, this.state, 16);
    }

    /**
     * 拷贝字节数组
     */
    private void copyBytes(final byte[] dst, final byte[] src, final int dstOffset, final int srcOffset, final int length) {
        // No bounds adjustment is made, so callers must keep both ranges inside their arrays.
        for (int i = 0; i < length; ++i) {
            dst[dstOffset + i] = src[srcOffset + i];
        }
    }

    /**
     * MD5 核心变换
     */
    private void transform(final byte[] block) {
        // Works on copies of the four words so the block's result can be added back at the end;
        // those sums may exceed 32 bits in the long fields, but encodeWords keeps only the low 32.
        final long a = this.state[0];
        final long b = this.state[1];
        final long c = this.state[2];
        final long d = this.state[3];
        final long[] x = new long[16];

        // 解码为 16 个 32 位字
        decodeWords(x, block, 64);

        // 第一轮变换
        long aa = roundFF(a, b, c, d, x[0], 7L, 3614090360L);
        // Each step rotates the roles of a, b, c and d, feeding the newest value into the next
        // step as its b argument.
        long dd = roundFF(d, aa, b, c, x[1], 12L, 3905402710L);
        long cc = roundFF(c, dd, aa, b, x[2], 17L, 606105819L);
        long bb = roundFF(b, cc, dd, aa, x[3], 22L, 3250441966L);
        aa = roundFF(aa, bb, cc, dd, x[4], 7L, 4118548399L);
        dd = roundFF(dd, aa, bb, cc, x[5], 12L, 1200080426L);
        cc = roundFF(cc, dd, aa, bb, x[6], 17L, 2821735955L);
        bb = roundFF(bb, cc, dd, aa, x[7], 22L, 4249261313L);
        aa = roundFF(aa, bb, cc, dd, x[8], 7L, 1770035416L);
        dd = roundFF(dd, aa, bb, cc, x[9], 12L, 2336552879L);
        cc = roundFF(cc, dd, aa, bb, x[10], 17L, 4294925233L);
        bb = roundFF(bb, cc, dd, aa, x[11], 22L, 2304563134L);
        aa = roundFF(aa, bb, cc, dd, x[12], 7L, 1804603682L);
        dd = roundFF(dd, aa, bb, cc, x[13], 12L, 4254626195L);
        cc = roundFF(cc, dd, aa, bb, x[14], 17L, 2792965006L);
        bb = roundFF(bb, cc, dd, aa, x[15], 22L, 1236535329L);

        // 第二轮变换
        aa = roundGG(aa, bb, cc, dd, x[1], 5L, 4129170786L);
        dd = roundGG(dd, aa, bb, cc, x[6], 9L, 3225465664L);
        cc = roundGG(cc, dd, aa, bb, x[11], 14L, 643717713L);
        bb = roundGG(bb, cc, dd, aa, x[0], 20L, 3921069994L);
        aa = roundGG(aa, bb, cc, dd, x[5], 5L, 3593408605L);
        dd = roundGG(dd, aa, bb, cc, x[10], 9L, 38016083L);
        cc = roundGG(cc, dd, aa, bb, x[15], 14L, 3634488961L);
        bb = roundGG(bb, cc, dd, aa, x[4], 20L, 3889429448L);
        aa = roundGG(aa, bb, cc, dd, x[9], 5L, 568446438L);
        dd = roundGG(dd, aa, bb, cc, x[14], 9L, 3275163606L);
        cc = roundGG(cc, dd, aa, bb, x[3], 14L, 4107603335L);
        bb = roundGG(bb, cc, dd, aa, x[8], 20L, 1163531501L);
        aa = roundGG(aa, bb, cc, dd, x[13], 5L, 2850285829L);
        dd = roundGG(dd, aa, bb, cc, x[2], 9L, 4243563512L);
        cc = roundGG(cc, dd, aa, bb, x[7], 14L, 1735328473L);
        bb = roundGG(bb, cc, dd, aa, x[12], 20L, 2368359562L);

        // 第三轮变换
        aa = roundHH(aa, bb, cc, dd, x[5], 4L, 4294588738L);
        dd = roundHH(dd, aa, bb, cc, x[8], 11L, 2272392833L);
        cc = roundHH(cc, dd, aa, bb, x[11], 16L, 1839030562L);
        bb = roundHH(bb, cc, dd, aa, x[14], 23L, 4259657740L);
        aa = roundHH(aa, bb, cc, dd, x[1], 4L, 2763975236L);
        dd = roundHH(dd, aa, bb, cc, x[4], 11L, 1272893353L);
        cc = roundHH(cc, dd, aa, bb, x[7], 16L, 4139469664L);
        bb = roundHH(bb, cc, dd, aa, x[10], 23L, 3200236656L);
        aa = roundHH(aa, bb, cc, dd, x[13], 4L, 681279174L);
        dd = roundHH(dd, aa, bb, cc, x[0], 11L, 3936430074L);
        cc = roundHH(cc, dd, aa, bb, x[3], 16L, 3572445317L);
        bb = roundHH(bb, cc, dd, aa, x[6], 23L, 76029189L);
        aa = roundHH(aa, bb, cc, dd, x[9], 4L, 3654602809L);
        dd = roundHH(dd, aa, bb, cc, x[12], 11L, 3873151461L);
        cc = roundHH(cc, dd, aa, bb, x[15], 16L, 530742520L);
        bb = roundHH(bb, cc, dd, aa, x[2], 23L, 3299628645L);

        // 第四轮变换
        aa = roundII(aa, bb, cc, dd, x[0], 6L, 4096336452L);
        dd = roundII(dd, aa, bb, cc, x[7], 10L, 1126891415L);
        cc = roundII(cc, dd, aa, bb, x[14], 15L, 2878612391L);
        bb = roundII(bb, cc, dd, aa, x[5], 21L, 4237533241L);
        aa = roundII(aa, bb, cc, dd, x[12], 6L, 1700485571L);
        dd = roundII(dd, aa, bb, cc, x[3], 10L, 2399980690L);
        cc = roundII(cc, dd, aa, bb, x[10], 15L, 4293915773L);
        bb = roundII(bb, cc, dd, aa, x[1], 21L, 2240044497L);
        aa = roundII(aa, bb, cc, dd, x[8], 6L, 1873313359L);
        dd = roundII(dd, aa, bb, cc, x[15], 10L, 4264355552L);
        cc = roundII(cc, dd, aa, bb, x[6], 15L, 2734768916L);
        bb = roundII(bb, cc, dd, aa, x[13], 21L, 1309151649L);
        aa = roundII(aa, bb, cc, dd, x[4], 6L, 4149444226L);
        dd = roundII(dd, aa, bb, cc, x[11], 10L, 3174756917L);
        cc = roundII(cc, dd, aa, bb, x[2], 15L, 718787259L);
        bb = roundII(bb, cc, dd, aa, x[9], 21L, 3951481745L);

        // 更新状态
        this.state[0] += aa;
        this.state[1] += bb;
        this.state[2] += cc;
        this.state[3] += dd;
    }

    /**
     * 将 long 数组编码为 byte 数组
     */
    private void encodeWords(final byte[] output, final long[] input, final int length) {
        int index = 0;
        // Writes length bytes, four per word, least significant byte first; finish calls it with 8
        // for the two count halves and 16 for the four state words.
        for (int pos = 0; pos < length; pos += 4) {
            output[pos] = (byte)(input[index] & 255L);
            output[pos + 1] = (byte)(input[index] >>> 8 & 255L);
            output[pos + 2] = (byte)(input[index] >>> 16 & 255L);
            output[pos + 3] = (byte)(input[index] >>> 24 & 255L);
            ++index;
        }
    }

    /**
     * 将 byte 数组解码为 long 数组
     */
    private void decodeWords(final long[] output, final byte[] input, final int length) {
        int index = 0;
        for (int pos = 0; pos < length; pos += 4) {
            // Inverse of encodeWords: unsignedByte stops negative bytes from sign-extending, so
            // each word lands in 0 to 2^32-1.
            output[index] = unsignedByte(input[pos])
                | (unsignedByte(input[pos + 1]) << 8)
                | (unsignedByte(input[pos + 2]) << 16)
                | (unsignedByte(input[pos + 3]) << 24);
            ++index;
        }
    }

    /**
     * 将 byte 转为无符号 long
     */
    public static long unsignedByte(final byte b) {
        // For example, byte -1 becomes 255, while 0 to 127 stay unchanged.
        return (b < 0) ? (b & 255L) : b;
    }

    /**
     * 将 byte 转为十六进制字符串
     */
    public static String toHex(final byte b) {
        final char[] hexChars = {
            '0', '1', '2', '3', '4', '5', '6', '7',
            '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
        };
        // b >>> 4 promotes the byte to a sign-extended int, and & 15 keeps only the high nibble,
        // so -1 gives "FF" and 10 gives "0A".
        final char[] result = {
            hexChars[b >>> 4 & 15],
            hexChars[b & 15]
        };
        return new String(result);
    }

    /**
     * 计算字符串的 MD5 摘要并返回十六进制字符串
     */
    public static String md5Hex(final String input) {
        byte[] bytes;
        try {
            // ISO8859_1 maps each char up to U+00FF to one byte; without that encoding the
            // platform default is used, which can give a different digest for non-ASCII text.
            bytes = input.getBytes("ISO8859_1");
        } catch (final UnsupportedEncodingException e) {
            bytes = input.getBytes();
        }
        final byte[] digest = new Md5().digest(bytes);
        String hexResult = "";
        // Each of the 16 bytes becomes two uppercase hex digits, 32 characters in all.
        for (int i = 0; i < 16; ++i) {
            hexResult = hexResult + toHex(digest[i]);
        }
        return hexResult;
    }
}
