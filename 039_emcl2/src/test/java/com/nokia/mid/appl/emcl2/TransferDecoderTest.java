package com.nokia.mid.appl.emcl2;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The codecs the protocols rest on: APOP and CRAM-MD5 digests, Base64, quoted-printable. */
public class TransferDecoderTest {

    @Test
    public void digestsForApopAndCramMd5() {
        byte[] key = new byte[80];
        java.util.Arrays.fill(key, (byte) 0xaa);
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", TransferDecoder.md5Hex(new byte[0]));
        // RFC 1939 (APOP) and RFC 2195 (CRAM-MD5) examples; the key longer than a block is hashed.
        assertEquals("c4c9334bac560ecc979e58001b3e22fb",
                TransferDecoder.md5Hex("<1896.697170952@dbc.mtview.ca.us>tanstaaf".getBytes()));
        assertEquals("b913a602c7eda7a495b4e6e7334d3890", TransferDecoder.hmacMd5("tanstaaftanstaaf".getBytes(),
                "<1896.697170952@postoffice.reston.mci.net>".getBytes()));
        assertEquals("6b1ab7fe4bd7bf8f0b62e6ce61b9d0cd", TransferDecoder.hmacMd5(key,
                "Test Using Larger Than Block-Size Key - Hash Key First".getBytes()));
    }

    @Test
    public void base64AndQuotedPrintableDecodeInPlace() {
        String cram = "dGltIGI5MTNhNjAyYzdlZGE3YTQ5NWI0ZTZlNzMzNGQzODkw";
        assertEquals("tim b913a602c7eda7a495b4e6e7334d3890", TransferDecoder.decodeBase64(cram));
        assertEquals(cram, TransferDecoder.encodeBase64("tim b913a602c7eda7a495b4e6e7334d3890"));
        assertEquals("AHVzZXIAc2VjcmV0AA==", TransferDecoder.encodeBase64("\u0000user\u0000secret\u0000"));

        byte[] b64 = "xxSGVs\r\nbG8=".getBytes();
        int end = TransferDecoder.decodeBase64(b64, 2, b64.length);
        assertEquals("Hello", new String(b64, 2, end - 2));
        byte[] qp = "a=3Db=\r\nc=E4".getBytes();
        end = TransferDecoder.decodeQuotedPrintable(qp, 0, qp.length);
        assertEquals("a=bc\u00e4", new String(qp, 0, end, java.nio.charset.StandardCharsets.ISO_8859_1));
        // "=" before a lone CR drops only the two; an "=" with one byte left is kept as text.
        qp = "a=\rb=4".getBytes();
        end = TransferDecoder.decodeQuotedPrintable(qp, 0, qp.length);
        assertEquals("ab=4", new String(qp, 0, end));
    }
}
