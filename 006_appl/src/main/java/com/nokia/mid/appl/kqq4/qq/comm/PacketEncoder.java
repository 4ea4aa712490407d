/*
 * Builds the outgoing request packets of a binary client protocol and parses the replies into
 * typed packet objects. Each builder lays out a body byte by byte with ByteUtil writes and passes
 * it to wrapPacket, which encrypts it under sessionKey and adds the framing that carries a command
 * code. On the way in, parseCommand peeks at a raw packet's command and decryptBody decrypts the
 * part after the header. parsePacket then checks and reads the header and dispatches on the
 * command to a private parser that fills a Packet subclass; any failure gives null. sessionKey is
 * the shared state: setSessionKey installs a copy, a command-73 reply replaces it, and both
 * encryption and decryptBody read it.
 */
package com.nokia.mid.appl.kqq4.qq.comm;

import com.nokia.mid.appl.kqq4.qq.comm.struct.ResponsePacket;
import com.nokia.mid.appl.kqq4.qq.comm.struct.NameListPacket;
import com.nokia.mid.appl.kqq4.qq.comm.struct.ListEntryPacket;
import com.nokia.mid.appl.kqq4.qq.comm.struct.SubPacketC;
import com.nokia.mid.appl.kqq4.qq.comm.struct.SessionHeader;
import com.nokia.mid.appl.kqq4.qq.comm.struct.DetailPacket;
import com.nokia.mid.appl.kqq4.qq.comm.struct.MultiPacket;
import com.nokia.mid.appl.kqq4.qq.comm.struct.AckPacket;
import com.nokia.mid.appl.kqq4.qq.comm.struct.CommandRequest;
import com.nokia.mid.appl.kqq4.qq.comm.struct.CountPacket;
import com.nokia.mid.appl.kqq4.qq.comm.struct.TimePacket;
import com.nokia.mid.appl.kqq4.qq.comm.struct.ExtraPacket;
import com.nokia.mid.appl.kqq4.qq.comm.struct.EmptyPacket;
import com.nokia.mid.appl.kqq4.qq.comm.struct.ValuePacket;
import com.nokia.mid.appl.kqq4.qq.comm.struct.RouteEntryPacket;
import com.nokia.mid.appl.kqq4.qq.comm.struct.ListPacket;
import com.nokia.mid.appl.kqq4.qq.comm.struct.FieldPacket;
import com.nokia.mid.appl.kqq4.qq.comm.struct.ItemPacket;
import com.nokia.mid.appl.kqq4.qq.comm.struct.ResultPacket;
import com.nokia.mid.appl.kqq4.qq.comm.struct.EntryPacket;
import com.nokia.mid.appl.kqq4.qq.comm.struct.HeaderBase;
import com.nokia.mid.appl.kqq4.qq.comm.struct.SubPacketA;
import com.nokia.mid.appl.kqq4.qq.comm.struct.SessionPacket;
import com.nokia.mid.appl.kqq4.qq.comm.struct.AckPacket2;
import com.nokia.mid.appl.kqq4.qq.comm.struct.PairPacket;
import com.nokia.mid.appl.kqq4.qq.comm.struct.StatusPacket;
import com.nokia.mid.appl.kqq4.qq.comm.struct.PacketHeader;
import com.nokia.mid.appl.kqq4.qq.comm.struct.SubPacket;
import com.nokia.mid.appl.kqq4.qq.comm.struct.ReplyPacket;
import com.nokia.mid.appl.kqq4.qq.comm.struct.TreePacket;
import com.nokia.mid.appl.kqq4.qq.comm.struct.DirectoryPacket;
import com.nokia.mid.appl.kqq4.qq.comm.struct.SubPacketB;
import com.nokia.mid.appl.kqq4.qq.comm.struct.RecordPacket;
import com.nokia.mid.appl.kqq4.qq.comm.struct.BatchRequest;
import com.nokia.mid.appl.kqq4.qq.comm.struct.Packet;
import com.nokia.mid.appl.kqq4.qq.comm.util.Codec;
import com.nokia.mid.appl.kqq4.qq.comm.util.Charset;
import com.nokia.mid.appl.kqq4.qq.util.ByteUtil;

/**
 * Every public builder takes the uin and sequence as arguments rather than reading the uin field.
 * One instance can therefore frame packets for any uin once its session key is set.
 */
public final class PacketEncoder {
    /**
     * Written in two places: setSessionKey stores a copy of the given key, and parsePacket
     * overwrites it with the key field of a parsed command-73 reply. While it is null, decryptBody
     * returns null. wrapPacket hands it to Codec.encrypt whenever a request has a body.
     */
    public byte[] sessionKey;
    /**
     * Starts at 0 and changes only through setUin. It is read in one place: parseSearch compares
     * it with the sender of a type-43 message and rejects the message when they match.
     */
    private long uin;

    public PacketEncoder() {
        this.uin = 0;
    }

    /**
     * Affects parsing only; outgoing packets take their uin as a parameter.
     */
    public final void setUin(long uin) {
        this.uin = uin;
    }

    /**
     * Copies the key byte by byte into a fresh array, so later changes to the caller's array do
     * not reach the stored key. A null key throws NullPointerException on key.length.
     */
    public final void setSessionKey(byte[] key) {
        this.sessionKey = new byte[key.length];
        int i = 0;
        while(i < key.length) {
            this.sessionKey[i] = key[i];
            ++i;
        }
    }

    /**
     * Frames the one request this class sends without encryption. The text's bytes, in the
     * platform default encoding from String.getBytes, become the body under command 0x49 (73).
     * parsePacket reads replies to that same command straight from the raw packet instead of from
     * a decrypted body. Null or empty text returns null instead of a packet.
     */
    public static byte[] buildStringPacket(long uin, short sequence, String text) {
        byte[] result = null;
        if(text == null || text.length() <= 0) {
        }
        else {
            // The body is sized from the encoded bytes, so multibyte characters count by their
            // encoded length. For example, "abc" gives a 3-byte body and a declared length of 18.
            byte[] body = new byte[text.getBytes().length];
            ByteUtil.writeBytes(body, 0, text.getBytes(), body.length);
            Packet packet = new Packet();
            // The declared length covers the whole packet: 15 bytes of framing plus the body. As
            // decryptBody's offset 14 and length minus 15 show, the framing is 14 bytes before the
            // body (offsets 0 to 13, read by readHeader from 1) and one byte after it. Version
            // 0x603 and a zero reply-code byte match what wrapPacket writes.
            packet.setHeader(((short)(body.length + 15)), (short)0x603, (short)0x49, sequence, uin, (byte)0);
            packet.setBody(body);
            result = packet.toBytes();
        }

        return result;
    }

    // Encrypts the body with the session key and prefixes the 15-byte header.
    private byte[] wrapPacket(long uin, short sequence, short command, int length, byte[] body) {
        // bodyLength is the encrypted length, not the length argument, because the header must
        // declare the bytes actually sent. The length argument only decides whether anything is
        // encrypted.
        int bodyLength = 0;
        Packet packet = new Packet();
        Codec codec = new Codec();
        // A zero length, a null body or an empty body gives a header-only 15-byte packet;
        // buildStatusRequest and buildAckRequest rely on this. A body passed with a length of zero
        // is dropped even when it is non-empty.
        if(length > 0 && body != null && body.length > 0) {
            byte[] encrypted = codec.encrypt(body, this.sessionKey);
            packet.setBody(encrypted);
            bodyLength = encrypted.length;
        }
        else {
            packet.setBody(null);
        }

        // Only the command, sequence and uin vary between wrapped packets; version 0x603 and the
        // zero reply-code byte are fixed. For example, if a body encrypts to 16 bytes, the
        // declared length is 31.
        packet.setHeader(((short)(15 + bodyLength)), (short)0x603, command, sequence, uin, (byte)0);
        return packet.toBytes();
    }

    /**
     * Body layout: four shorts (client type, client version, login mode, option) at 0 to 7, the
     * 16-byte key at 8, and the name zero-padded to 24 bytes at 24. When idCount is positive, an
     * id block follows: a short block length, a byte 1, a short count and idCount four-byte ids.
     * The array is sized 53 + 4 * idCount (48 fixed bytes plus the 5-byte block header), so with
     * no ids the last five bytes stay zero. Sent as command 80.
     */
    public final byte[] buildListPacket(long uin, short sequence, short clientType, short clientVersion, short loginMode, byte[] key, String name, short option, short idCount, long[] ids) {
        int index = 0;
        // nameLength defaults to 16 and drops only when the encoded name is shorter, so longer
        // names are cut to 16 bytes and the rest of the 24-byte field stays zero. For example, a
        // 20-byte name copies 16 bytes and a 5-byte name copies 5.
        short nameLength = 16;
        byte[] body = new byte[53 + idCount * 4];
        ByteUtil.writeShort(body, 0, clientType);
        int offset = 2;
        ByteUtil.writeShort(body, offset, clientVersion);
        offset += 2;
        ByteUtil.writeShort(body, offset, loginMode);
        offset += 2;
        ByteUtil.writeShort(body, offset, option);
        offset += 2;
        // key must hold at least 16 bytes, since exactly 16 are copied.
        ByteUtil.writeBytes(body, offset, key, 16);
        offset += 16;
        byte[] padded = new byte[24];
        byte[] encoded = Charset.encode(name);
        short length = ((short)encoded.length);
        if(length <= 16) {
            nameLength = length;
        }

        ByteUtil.writeBytes(padded, 0, encoded, nameLength);
        ByteUtil.writeBytes(body, offset, padded, 24);
        offset += 24;
        if(idCount > 0) {
            // The block length counts these two length bytes, the marker byte, the short count and
            // the ids: 5 + 4 * idCount. For example, idCount 2 gives 13 and a 61-byte body.
            ByteUtil.writeShort(body, offset, ((short)(5 + idCount * 4)));
            offset += 2;
            body[offset] = 1;
            int countOffset = offset + 1;
            ByteUtil.writeShort(body, countOffset, idCount);
            offset = countOffset + 2;
            while(true) {
                // A null or empty ids array stops the loop at once, leaving the id slots zero
                // while the count still says idCount. A non-empty ids array must hold at least
                // idCount entries.
                if(index >= idCount || ids == null || ids.length <= 0) {
                    break;
                }

                ByteUtil.writeInt(body, offset, ids[index]);
                offset += 4;
                ++index;
            }
        }

        return this.wrapPacket(uin, sequence, (short)80, body.length, body);
    }

    /**
     * Same first 48 bytes as buildListPacket without the id block, under the same command 80. The
     * four shorts sit at 0 to 7 and the key at 8. The name, cut to at most 16 bytes, sits in a
     * zeroed 24-byte field at 0x18 (24).
     */
    public final byte[] buildInfoPacket(long uin, short sequence, short clientType, short clientVersion, short loginMode, byte[] key, String name, short option) {
        short nameLength = 16;
        byte[] body = new byte[48];
        ByteUtil.writeShort(body, 0, clientType);
        ByteUtil.writeShort(body, 2, clientVersion);
        ByteUtil.writeShort(body, 4, loginMode);
        ByteUtil.writeShort(body, 6, option);
        ByteUtil.writeBytes(body, 8, key, 16);
        byte[] padded = new byte[24];
        byte[] encoded = Charset.encode(name);
        short length = ((short)encoded.length);
        // Names longer than 16 encoded bytes keep the default of 16, so only their first 16 bytes
        // are sent.
        if(length > 16) {
        }
        else {
            nameLength = length;
        }

        ByteUtil.writeBytes(padded, 0, encoded, nameLength);
        ByteUtil.writeBytes(body, 0x18, padded, 24);
        return this.wrapPacket(uin, sequence, (short)80, 48, body);
    }

    /**
     * Body: the constant short 8, the 16-byte key, a short length, and the name encoded by
     * ByteUtil.encodeString, for 20 + name bytes in all. For example, a 6-byte encoded name gives
     * 26 bytes. The command 0x80 is 128, not the decimal 80 used by the two builders above.
     */
    public final byte[] buildNamedPacket(long uin, short sequence, byte[] key, String name) {
        byte[] encoded = ByteUtil.encodeString(name);
        byte[] body = new byte[20 + encoded.length];
        ByteUtil.writeShort(body, 0, (short)8);
        ByteUtil.writeBytes(body, 2, key, 16);
        ByteUtil.writeShort(body, 18, ((short)encoded.length));
        ByteUtil.writeBytes(body, 20, encoded, encoded.length);
        return this.wrapPacket(uin, sequence, (short)0x80, body.length, body);
    }

    /**
     * Header-only request under command 0x51 (81). parsePacket turns a command-81 reply into an
     * EmptyPacket without reading any body.
     */
    public final byte[] buildStatusRequest(long uin, short sequence) {
        return this.wrapPacket(uin, sequence, (short)0x51, 0, null);
    }

    /**
     * Header-only request under command 0x52 (82). parsePacket turns a command-82 reply into a
     * DirectoryPacket without reading its body.
     */
    public final byte[] buildAckRequest(long uin, short sequence) {
        return this.wrapPacket(uin, sequence, (short)0x52, 0, null);
    }

    /**
     * Two four-byte values at offsets 0 and 4, sent under command 84, the command parsePacket
     * routes to parseAck2.
     */
    public final byte[] buildTwoLongPacket(long uin, short sequence, long first, long second) {
        byte[] body = new byte[8];
        ByteUtil.writeInt(body, 0, first);
        ByteUtil.writeInt(body, 4, second);
        return this.wrapPacket(uin, sequence, (short)84, 8, body);
    }

    /**
     * Body: a four-byte target, a short data length, then the data, for 6 + data bytes. data must
     * not be null. Command 85, whose replies parsePacket accepts as an EmptyPacket.
     */
    public final byte[] buildLongBytesPacket(long uin, short sequence, long target, byte[] data) {
        int length = data.length;
        byte[] body = new byte[6 + length];
        ByteUtil.writeInt(body, 0, target);
        ByteUtil.writeShort(body, 4, ((short)length));
        ByteUtil.writeBytes(body, 6, data, length);
        return this.wrapPacket(uin, sequence, (short)85, body.length, body);
    }

    /**
     * A single short under command 87.
     */
    public final byte[] buildShortPacket(long uin, short sequence, short value) {
        byte[] body = new byte[2];
        ByteUtil.writeShort(body, 0, value);
        return this.wrapPacket(uin, sequence, (short)87, 2, body);
    }

    /**
     * A short, then a four-byte target, under command 90, the command parsePacket routes to
     * parseAck.
     */
    public final byte[] buildShortLongPacket(long uin, short sequence, short value, long target) {
        byte[] body = new byte[6];
        ByteUtil.writeShort(body, 0, value);
        ByteUtil.writeInt(body, 2, target);
        return this.wrapPacket(uin, sequence, (short)90, 6, body);
    }

    /**
     * Only operations 3 and 1 produce a packet; any other operation returns null. Both go out as
     * command 106, the command parsePacket routes to parseList.
     */
    public final byte[] buildFieldPacket(long uin, short sequence, BatchRequest request) {
        // Operation 3 body: the operation byte, a short count, then count pairs of a four-byte uin
        // and a four-byte value, sized 3 + 8 * count. uins and values must each hold count
        // entries. For example, count 2 gives 19 bytes.
        if(request.operation == 3) {
            byte[] body = new byte[3 + request.count * 8];
            int offset = 0;
            body[0] = request.operation;
            ++offset;
            ByteUtil.writeShort(body, 1, request.count);
            offset += 2;
            for(int i = 0; i < request.count; ++i) {
                ByteUtil.writeInt(body, offset, request.uins[i]);
                offset += 4;
                ByteUtil.writeInt(body, offset, request.values[i]);
                offset += 4;
            }

            return this.wrapPacket(uin, sequence, (short)106, body.length, body);
        }
        else if(request.operation == 1) {
            byte[] encoded = null;
            if(request.name != null) {
                encoded = ByteUtil.encodeString(request.name);
                request.nameLength = ((short)encoded.length);
            }

            byte[] body = new byte[4 + request.nameLength];
            body[0] = 1;
            body[1] = 1;
            ByteUtil.writeShort(body, 2, request.nameLength);
            if(request.name != null) {
                ByteUtil.writeBytes(body, 4, encoded, request.nameLength);
            }

            return this.wrapPacket(uin, sequence, (short)106, body.length, body);
        }

        return null;
    }

    /**
     * Writes three shorts at 0, 2 and 4, six bytes in all, under command 91, the command
     * parsePacket routes to parseListEntry.
     */
    public final byte[] buildFourShortPacket(long uin, short sequence, short first, short second, short third) {
        byte[] body = new byte[6];
        ByteUtil.writeShort(body, 0, first);
        ByteUtil.writeShort(body, 2, second);
        ByteUtil.writeShort(body, 4, third);
        return this.wrapPacket(uin, sequence, (short)91, 6, body);
    }

    /**
     * One four-byte target under command 92; parseCount reads the matching replies.
     */
    public final byte[] buildLongPacket(long uin, short sequence, long target) {
        byte[] body = new byte[4];
        ByteUtil.writeInt(body, 0, target);
        return this.wrapPacket(uin, sequence, (short)92, 4, body);
    }

    /**
     * With a positive type, the body is the target, the type, a short text length and the text (8
     * + text bytes). With a zero or negative type, it is just the target and type (6 bytes) and
     * text is ignored. Null text with a positive type sends a zero length. For example, type 1
     * with text encoding to 4 bytes gives 12 bytes. Command 93.
     */
    public final byte[] buildLongStringPacket(long uin, short sequence, long target, short type, String text) {
        short textLength;
        if(text != null) {
            // The text is encoded here only to measure it and again when it is written, so both
            // encodings must give the same bytes for the size to match.
            textLength = ((short)ByteUtil.encodeString(text).length);
        }
        else {
            textLength = 0;
        }

        short size;
        if(type > 0) {
            size = ((short)(textLength + 8));
        }
        else {
            size = 6;
        }

        byte[] body = new byte[size];
        ByteUtil.writeInt(body, 0, target);
        ByteUtil.writeShort(body, 4, type);
        if(type > 0) {
            ByteUtil.writeShort(body, 6, textLength);
            if(text != null) {
                ByteUtil.writeBytes(body, 8, ByteUtil.encodeString(text), textLength);
            }
        }

        // size doubles as the length argument, so even the 6-byte form is encrypted and sent.
        return this.wrapPacket(uin, sequence, (short)93, size, body);
    }

    /**
     * One four-byte target under command 94.
     */
    public final byte[] buildTwoLongPacketB(long uin, short sequence, long target) {
        byte[] body = new byte[4];
        ByteUtil.writeInt(body, 0, target);
        return this.wrapPacket(uin, sequence, (short)94, 4, body);
    }

    /**
     * Body: a short count, then count records of a type byte and a four-byte id, for 2 + 5 * count
     * bytes. For example, count 3 gives 17 bytes. Command 0x70 (112).
     */
    public final byte[] buildArrayPacket(long uin, short sequence, short count, byte[] types, long[] ids) {
        int index = 0;
        byte[] body = new byte[2 + 5 * count];
        ByteUtil.writeShort(body, 0, count);
        int offset = 2;
        // If either array is null or empty, the count is still written but the records stay zero.
        // Otherwise both arrays must hold count entries. A negative count fails when the array is
        // allocated.
        if(count > 0 && types != null && ids != null && types.length > 0 && ids.length > 0) {
            while(index < count) {
                body[offset] = types[index];
                ++offset;
                ByteUtil.writeInt(body, offset, ids[index]);
                offset += 4;
                ++index;
            }
        }

        return this.wrapPacket(uin, sequence, (short)0x70, body.length, body);
    }

    /**
     * A type byte, then a four-byte target, five bytes in all, under command 113 (0x71), the
     * command parsePacket routes to parseRouteEntries.
     */
    public final byte[] buildByteLongPacket(long uin, short sequence, byte type, long target) {
        byte[] body = new byte[5];
        body[0] = type;
        ByteUtil.writeInt(body, 1, target);
        return this.wrapPacket(uin, sequence, (short)113, 5, body);
    }

    /**
     * Type 1 sends the type and a short value (3 bytes); type 2 sends the type and a four-byte
     * target (5 bytes). Any other type leaves length 0 and body null, so wrapPacket frames a
     * header-only packet. Command 0x72, the command parsePacket routes to parseReply.
     */
    public final byte[] buildTypedPacket(long uin, short sequence, byte type, short value, long target) {
        int length = 0;
        int offset = 0;
        byte[] body = null;
        if(type == 1) {
            length = 3;
            body = new byte[3];
            body[offset] = type;
            ++offset;
            ByteUtil.writeShort(body, 1, value);
        }

        if(type == 2) {
            length = 5;
            body = new byte[5];
            body[offset] = type;
            ++offset;
            ByteUtil.writeInt(body, offset, target);
        }

        return this.wrapPacket(uin, sequence, (short)0x72, length, body);
    }

    /**
     * Body: the four-byte target at 0, bytes first and second at 4 and 5, the short value at 6, a
     * length byte at 8, the encoded text from 9, and the byte last right after it, for 10 + text
     * bytes. Command 0x73, the command parseValue checks.
     */
    public final byte[] buildQuadPacket(long uin, short sequence, long target, byte first, byte second, short value, String text, byte last) {
        byte[] encoded = ByteUtil.encodeString(text);
        // The text length travels in a single signed byte that also sizes the array, so the
        // encoded text must fit in 127 bytes. For example, 12 text bytes give a 22-byte body with
        // last at index 21.
        byte textLength = ((byte)encoded.length);
        byte[] body = new byte[9 + textLength + 1];
        ByteUtil.writeInt(body, 0, target);
        body[4] = first;
        body[5] = second;
        ByteUtil.writeShort(body, 6, value);
        body[8] = textLength;
        ByteUtil.writeBytes(body, 9, encoded, textLength);
        body[9 + textLength] = last;
        return this.wrapPacket(uin, sequence, (short)0x73, body.length, body);
    }

    /**
     * Returns null unless count is positive and both arrays are non-null with exactly count
     * entries. Body: the count byte, then count records of a four-byte id and a short value, for 1
     * + 6 * count bytes. For example, count 2 gives 13 bytes. Command 0x74, the command
     * parsePacket routes to parseMulti.
     */
    public final byte[] buildPairArrayPacket(long uin, short sequence, byte count, long[] ids, short[] values) {
        if(count <= 0) {
            return null;
        }

        if(ids == null) {
            return null;
        }

        if(values == null) {
            return null;
        }

        if(ids.length != count) {
            return null;
        }

        if(values.length != count) {
            return null;
        }

        byte[] body = new byte[1 + count * 6];
        body[0] = count;
        int offset = 1;
        int index = 0;
        while(index < count) {
            ByteUtil.writeInt(body, offset, ids[index]);
            offset += 4;
            ByteUtil.writeShort(body, offset, values[index]);
            offset += 2;
            ++index;
        }

        return this.wrapPacket(uin, sequence, (short)0x74, body.length, body);
    }

    /**
     * The caller's length, not data.length, sizes the body and fills the length field. data must
     * therefore hold at least length bytes, and any extra bytes are not sent. The body is target,
     * short length, then the bytes: 6 + length. Command 0x65 (101).
     */
    public final byte[] buildBytesPacket(long uin, short sequence, long target, short length, byte[] data) {
        byte[] body = new byte[6 + length];
        ByteUtil.writeInt(body, 0, target);
        ByteUtil.writeShort(body, 4, length);
        ByteUtil.writeBytes(body, 6, data, ((int)length));
        return this.wrapPacket(uin, sequence, (short)0x65, body.length, body);
    }

    /**
     * A short value and a zero byte under command 105 (0x69), the command parsePacket routes to
     * parsePairs.
     */
    public final byte[] buildAckPacket(long uin, short sequence, short value) {
        byte[] body = new byte[3];
        ByteUtil.writeShort(body, 0, value);
        body[2] = 0;
        return this.wrapPacket(uin, sequence, (short)105, 3, body);
    }

    /**
     * Body: byte 1, the type, a four-byte target, a zero byte, a short text length and the text,
     * which ends at 9 + length. The array is 21 + length, so 12 zero bytes trail the text; for
     * example, 4 text bytes give a 25-byte body. Null text sends length 0. Command 0x6B (107),
     * shared with buildStructPacket, with replies parsed by parseResult.
     */
    public final byte[] buildTextPacket(long uin, short sequence, byte type, long target, String text) {
        short textLength = 0;
        byte[] encoded = null;
        if(text != null) {
            encoded = ByteUtil.encodeString(text);
            textLength = ((short)encoded.length);
        }

        byte[] body = new byte[21 + textLength];
        body[0] = 1;
        body[1] = type;
        ByteUtil.writeInt(body, 2, target);
        body[6] = 0;
        ByteUtil.writeShort(body, 7, textLength);
        if(text != null) {
            ByteUtil.writeBytes(body, 9, encoded, ((int)textLength));
        }

        return this.wrapPacket(uin, sequence, (short)0x6B, body.length, body);
    }

    /**
     * Operation 0 sends the operation and option bytes; operation 3 sends the operation and a
     * four-byte target; operation 1 sends a record list. Any other operation returns null. All
     * forms use command 107, the command parsePacket routes to parseResult.
     */
    public final byte[] buildStructPacket(long uin, short sequence, CommandRequest request) {
        int offset = 0;
        if(request.operation == 0) {
            byte[] body = new byte[2];
            body[0] = request.operation;
            body[1] = request.option;
            return this.wrapPacket(uin, sequence, (short)107, 2, body);
        }
        else if(request.operation == 3) {
            byte[] body = new byte[5];
            body[0] = request.operation;
            ByteUtil.writeInt(body, 1, request.targetUin);
            return this.wrapPacket(uin, sequence, (short)107, 5, body);
        }
        else if(request.operation != 1) {
            return null;
        }
        else {
            // uins must be non-null, since its length sets the record count. groups and every
            // non-null string array must be at least that long.
            int count = request.uins.length;
            int size = 2;
            // First pass computes the exact body size, starting from 2 for the operation and flag
            // bytes. Each record adds 5 (four-byte uin plus group byte), and each of its six
            // strings adds 2 for the length plus its encoded bytes when present. For example, one
            // record with only a 4-byte name gives 2 + 5 + 12 + 4 = 23.
            if(count > 0) {
                for(int i = 0; i < count; ++i) {
                    size += 5;
                    size += 2;
                    if(request.names != null && request.names[i] != null) {
                        size += ByteUtil.encodeString(request.names[i]).length;
                    }

                    size += 2;
                    if(request.mobiles != null && request.mobiles[i] != null) {
                        size += ByteUtil.encodeString(request.mobiles[i]).length;
                    }

                    size += 2;
                    if(request.phones != null && request.phones[i] != null) {
                        size += ByteUtil.encodeString(request.phones[i]).length;
                    }

                    size += 2;
                    if(request.emails != null && request.emails[i] != null) {
                        size += ByteUtil.encodeString(request.emails[i]).length;
                    }

                    size += 2;
                    if(request.companies != null && request.companies[i] != null) {
                        size += ByteUtil.encodeString(request.companies[i]).length;
                    }

                    size += 2;
                    if(request.addresses != null && request.addresses[i] != null) {
                        size += ByteUtil.encodeString(request.addresses[i]).length;
                    }
                }
            }

            // The second pass writes in the same order and encodes the strings the same way as the
            // first. If the two passes diverged, writes would overrun the array sized above or
            // leave gaps in it.
            byte[] body = new byte[size];
            body[0] = request.operation;
            ++offset;
            body[1] = request.flag;
            ++offset;
            if(count > 0) {
                for(int i = 0; i < count; ++i) {
                    ByteUtil.writeInt(body, offset, request.uins[i]);
                    offset += 4;
                    body[offset] = request.groups[i];
                    ++offset;
                    // A missing array or missing entry is written as a zero length with no bytes,
                    // matching the 2 bytes counted for it in the first pass.
                    if(request.names != null && request.names[i] != null) {
                        int length = ByteUtil.encodeString(request.names[i]).length;
                        ByteUtil.writeShort(body, offset, (short)length);
                        offset += 2;
                        ByteUtil.writeBytes(body, offset, ByteUtil.encodeString(request.names[i]), length);
                        offset += length;
                    }
                    else {
                        ByteUtil.writeShort(body, offset, (short)0);
                        offset += 2;
                    }

                    if(request.mobiles != null && request.mobiles[i] != null) {
                        int length = ByteUtil.encodeString(request.mobiles[i]).length;
                        ByteUtil.writeShort(body, offset, (short)length);
                        offset += 2;
                        ByteUtil.writeBytes(body, offset, ByteUtil.encodeString(request.mobiles[i]), length);
                        offset += length;
                    }
                    else {
                        ByteUtil.writeShort(body, offset, (short)0);
                        offset += 2;
                    }

                    if(request.phones != null && request.phones[i] != null) {
                        int length = ByteUtil.encodeString(request.phones[i]).length;
                        ByteUtil.writeShort(body, offset, (short)length);
                        offset += 2;
                        ByteUtil.writeBytes(body, offset, ByteUtil.encodeString(request.phones[i]), length);
                        offset += length;
                    }
                    else {
                        ByteUtil.writeShort(body, offset, (short)0);
                        offset += 2;
                    }

                    if(request.emails != null && request.emails[i] != null) {
                        int length = ByteUtil.encodeString(request.emails[i]).length;
                        ByteUtil.writeShort(body, offset, (short)length);
                        offset += 2;
                        ByteUtil.writeBytes(body, offset, ByteUtil.encodeString(request.emails[i]), length);
                        offset += length;
                    }
                    else {
                        ByteUtil.writeShort(body, offset, (short)0);
                        offset += 2;
                    }

                    if(request.companies != null && request.companies[i] != null) {
                        int length = ByteUtil.encodeString(request.companies[i]).length;
                        ByteUtil.writeShort(body, offset, (short)length);
                        offset += 2;
                        ByteUtil.writeBytes(body, offset, ByteUtil.encodeString(request.companies[i]), length);
                        offset += length;
                    }
                    else {
                        ByteUtil.writeShort(body, offset, (short)0);
                        offset += 2;
                    }

                    if(request.addresses != null && request.addresses[i] != null) {
                        int length = ByteUtil.encodeString(request.addresses[i]).length;
                        ByteUtil.writeShort(body, offset, (short)length);
                        offset += 2;
                        ByteUtil.writeBytes(body, offset, ByteUtil.encodeString(request.addresses[i]), length);
                        offset += length;
                    }
                    else {
                        ByteUtil.writeShort(body, offset, (short)0);
                        offset += 2;
                    }
                }
            }

            return this.wrapPacket(uin, sequence, (short)107, size, body);
        }
    }

    /**
     * Operation 1 sends the operation, an index byte and a four-byte value (6 bytes); any other
     * operation sends the operation byte alone. Command 108 (0x6C), the command parsePacket routes
     * to parseNameList.
     */
    public final byte[] buildSimplePacket(long uin, short sequence, SessionHeader header) {
        byte[] body;
        int length;
        if(header.operation == 1) {
            length = 6;
            body = new byte[6];
            body[0] = header.operation;
            body[1] = header.index;
            ByteUtil.writeInt(body, 2, header.value);
        }
        else {
            length = 1;
            body = new byte[1];
            body[0] = header.operation;
        }

        return this.wrapPacket(uin, sequence, (short)108, length, body);
    }

    /**
     * Only the first four of the 20 bytes are set; the other 16 go out as zeros. Command 111
     * (0x6F), the command parsePacket routes to parseFields.
     */
    public final byte[] buildQuadPacketB(long uin, short sequence, byte first, byte second, byte third, byte fourth) {
        byte[] body = new byte[20];
        body[0] = first;
        body[1] = second;
        body[2] = third;
        body[3] = fourth;
        return this.wrapPacket(uin, sequence, (short)111, 20, body);
    }

    /**
     * Shared framing for command 109 (0x6D). parseSub reads replies to this command with the
     * subcommand in the first body byte, so the first byte each caller writes selects the
     * sub-request.
     */
    private byte[] buildRawPacket(long uin, short sequence, int length, byte[] body) {
        return this.wrapPacket(uin, sequence, (short)109, length, body);
    }

    /**
     * Subcommand 4 followed by a four-byte target. parseSub parses a subcommand-4 reply into
     * SubPacketA.
     */
    public final byte[] buildType4Packet(long uin, short sequence, long target) {
        byte[] body = new byte[5];
        body[0] = 4;
        ByteUtil.writeInt(body, 1, target);
        return this.buildRawPacket(uin, sequence, 5, body);
    }

    /**
     * Subcommand 11 followed by a four-byte target. parseSub parses a subcommand-11 reply into
     * SubPacketB.
     */
    public final byte[] buildType11Packet(long uin, short sequence, long target) {
        byte[] body = new byte[5];
        body[0] = 11;
        ByteUtil.writeInt(body, 1, target);
        return this.buildRawPacket(uin, sequence, 5, body);
    }

    /**
     * Subcommand 12, the four-byte target, then each id as a four-byte value, for 5 + 4 * n bytes;
     * for example, 3 ids give 17 bytes. A null or empty ids array returns null. parseSub parses a
     * subcommand-12 reply into SubPacketC.
     */
    public final byte[] buildLongArrayPacket(long uin, short sequence, long target, long[] ids) {
        if(ids != null) {
            if(ids.length > 0) {
                int count = ids.length;
                int size = 5 + 4 * count;
                byte[] body = new byte[size];
                body[0] = 12;
                ByteUtil.writeInt(body, 1, target);
                int offset = 5;
                for(int i = 0; i < count; ++i) {
                    ByteUtil.writeInt(body, offset, ids[i]);
                    offset += 4;
                }

                return this.buildRawPacket(uin, sequence, size, body);
            }
        }

        return null;
    }

    /**
     * Subcommand 26 with a nested block: the four-byte target at 1, then at 5 a short inner
     * length. The inner length covers everything from offset 7 to the end: a short 1, two zero
     * bytes, a zero short, a zero four-byte value (10 bytes) and the data. Null or empty data
     * returns null. For example, 5 data bytes give an inner length of 15 and a 22-byte body.
     */
    public final byte[] buildBlobPacket(long uin, short sequence, long target, byte[] data) {
        if(data != null) {
            if(data.length > 0) {
                int innerLength = 10 + data.length;
                byte[] body = new byte[7 + innerLength];
                body[0] = 26;
                ByteUtil.writeInt(body, 1, target);
                ByteUtil.writeShort(body, 5, ((short)innerLength));
                ByteUtil.writeShort(body, 7, (short)1);
                body[9] = 0;
                body[10] = 0;
                ByteUtil.writeShort(body, 11, (short)0);
                ByteUtil.writeInt(body, 13, 0L);
                ByteUtil.writeBytes(body, 17, data, data.length);
                return this.buildRawPacket(uin, sequence, body.length, body);
            }
        }

        return null;
    }

    /**
     * Peeks at a raw packet's command without decrypting, since the header lies outside the
     * encrypted body. Returns -1 for null input, for fewer than 15 bytes, or when the length field
     * at offset 1 differs from the array length. Otherwise returns the short at offset 5.
     */
    public static short parseCommand(byte[] data) {
        short command = -1;
        if(data == null) {
        }
        else {
            int length = data.length;
            if(length < 15) {
            }
            else if(ByteUtil.readShort(data, 1) != length) {
            }
            else {
                command = ByteUtil.readShort(data, 5);
            }
        }

        return command;
    }

    /**
     * Decrypts the bytes between the 14 framing bytes at the front and the single trailing byte.
     * Returns null while no session key is set, or when the packet has no body (15 bytes or
     * fewer). data must not be null once a key exists. The result is what parsePacket takes as its
     * body argument.
     */
    public final byte[] decryptBody(byte[] data) {
        if(this.sessionKey == null) {
        }
        else {
            int length = data.length;
            if(length - 15 > 0) {
                Codec codec = new Codec();
                return codec.decrypt(data, 14, length - 15, this.sessionKey);
            }
        }

        return null;
    }

    /**
     * data is the raw packet and body its decrypted body, such as decryptBody's result. Checks the
     * length, reads the header into a base Packet, chooses the bytes to parse, and dispatches on
     * the command. An unknown command, a parser returning false, or any exception gives null.
     */
    public final Packet parsePacket(byte[] data, byte[] body) {
        try {
            if(data == null) {
                return null;
            }

            boolean parsed = false;
            int length = data.length;
            if(length < 15) {
                return null;
            }

            // The length field must equal the array length exactly, so a truncated or padded
            // buffer is rejected before any parsing.
            short declaredLength = ByteUtil.readShort(data, 1);
            if(declaredLength != length) {
                return null;
            }

            short command = ByteUtil.readShort(data, 5);
            byte replyCode = data[13];
            Packet packet = new Packet();
            // This base Packet holds the header for the error-text path and is returned as it
            // stands for commands 0x6E and 0x70. Other branches create their own subclass and read
            // the header again into it.
            PacketEncoder.readHeader(packet, data);
            int offset = 0;
            byte[] source;
            int sourceLength;
            // Command 73 is parsed from the raw packet starting at offset 14. Other commands use
            // the decrypted body from offset 0 when both the declared body and the body argument
            // are non-empty.
            if(command != 73) {
                if(declaredLength - 15 <= 0 || body == null || body.length <= 0) {
                    // Without a decrypted body, the raw packet becomes the source from offset 0,
                    // with the declared body length.
                    source = data;
                    sourceLength = packet.length - 15;
                }
                else {
                    source = body;
                    sourceLength = body.length;
                    offset = 0;
                }
            }
            else {
                source = data;
                sourceLength = packet.length - 15;
                offset = 14;
            }

            // Reply code 1 skips the dispatch whatever the command: sourceLength bytes from the
            // source's start offset are decoded into errorText, and the header-only Packet is
            // returned.
            if(replyCode == 1) {
                byte[] message = new byte[sourceLength];
                ByteUtil.readBytes(source, offset, message, sourceLength);
                packet.errorText = ByteUtil.decodeString(message);
                return packet;
            }

            switch(command) {
                case 73: {
                    packet = new SessionPacket();
                    parsed = this.parseSessionPacket(packet, source);
                    // On each command-73 reply that reaches the switch, the parsed packet's key
                    // field replaces the encoder's session key. This includes the redirect branch
                    // of parseSessionPacket, which fills address fields and not key.
                    this.sessionKey = ((SessionPacket)packet).key;
                    break;
                }
                case 80: {
                    packet = new EntryPacket();
                    PacketEncoder.readHeader(packet, data);
                    parsed = PacketEncoder.parseEntry(packet, source);
                    break;
                }
                case 81: {
                    packet = new EmptyPacket();
                    PacketEncoder.readHeader(packet, data);
                    parsed = true;
                    break;
                }
                case 82: {
                    packet = new DirectoryPacket();
                    PacketEncoder.readHeader(packet, data);
                    // Command-82 replies carry no fields to read; parseDirectory returns true
                    // unconditionally.
                    parsed = PacketEncoder.parseDirectory();
                    break;
                }
                case 83: {
                    packet = new TreePacket();
                    PacketEncoder.readHeader(packet, data);
                    parsed = PacketEncoder.parseTree(packet, source);
                    break;
                }
                case 84: {
                    packet = new AckPacket2();
                    PacketEncoder.readHeader(packet, data);
                    parsed = PacketEncoder.parseAck2(packet, source);
                    break;
                }
                case 85: {
                    packet = new EmptyPacket();
                    PacketEncoder.readHeader(packet, data);
                    parsed = true;
                    break;
                }
                case 86: {
                    packet = new DetailPacket();
                    PacketEncoder.readHeader(packet, data);
                    parsed = this.parseSearch(packet, source);
                    break;
                }
                case 87: {
                    packet = new EmptyPacket();
                    PacketEncoder.readHeader(packet, data);
                    parsed = true;
                    break;
                }
                case 88: {
                    packet = new TimePacket();
                    PacketEncoder.readHeader(packet, data);
                    parsed = PacketEncoder.parseTime(packet, source);
                    break;
                }
                case 89: {
                    // Accepted but reported as not parsed.
                    packet = new EmptyPacket();
                    PacketEncoder.readHeader(packet, data);
                    break;
                }
                case 90: {
                    packet = new AckPacket();
                    PacketEncoder.readHeader(packet, data);
                    parsed = PacketEncoder.parseAck(packet, source);
                    break;
                }
                case 91: {
                    packet = new ListEntryPacket();
                    PacketEncoder.readHeader(packet, data);
                    parsed = PacketEncoder.parseListEntry(packet, source);
                    break;
                }
                case 92: {
                    packet = new CountPacket();
                    PacketEncoder.readHeader(packet, data);
                    parsed = PacketEncoder.parseCount(packet, source);
                    break;
                }
                case 93: {
                    packet = new EmptyPacket();
                    PacketEncoder.readHeader(packet, data);
                    parsed = true;
                    break;
                }
                case 94: {
                    packet = new EmptyPacket();
                    PacketEncoder.readHeader(packet, data);
                    parsed = true;
                    break;
                }
                case 95: {
                    // Accepted but reported as not parsed.
                    packet = new EmptyPacket();
                    PacketEncoder.readHeader(packet, data);
                    break;
                }
                case 96: {
                    packet = new ItemPacket();
                    PacketEncoder.readHeader(packet, data);
                    parsed = PacketEncoder.parseItems(packet, source);
                    break;
                }
                case 98: {
                    packet = new EmptyPacket();
                    PacketEncoder.readHeader(packet, data);
                    parsed = true;
                    break;
                }
                case 100: {
                    packet = new StatusPacket();
                    PacketEncoder.readHeader(packet, data);
                    parsed = PacketEncoder.parseStatus(packet, source);
                    break;
                }
                case 0x65: {
                    packet = new ResponsePacket();
                    // For 0x65, the source's short at offset 32 (the field readHeaderFields reads
                    // as messageType) must equal 11. Otherwise the reply is rejected before its
                    // header is read.
                    if(ByteUtil.readShort(source, 32) == 11) {
                        PacketEncoder.readHeader(packet, data);
                        parsed = this.parseFullPacket(packet, source);
                    }
                    else {
                        parsed = false;
                    }

                    break;
                }
                case 102: {
                    packet = new EmptyPacket();
                    PacketEncoder.readHeader(packet, data);
                    parsed = true;
                    break;
                }
                case 0x69: {
                    packet = new PairPacket();
                    PacketEncoder.readHeader(packet, data);
                    parsed = PacketEncoder.parsePairs(packet, source);
                    break;
                }
                case 106: {
                    packet = new ListPacket();
                    PacketEncoder.readHeader(packet, data);
                    parsed = PacketEncoder.parseList(packet, source);
                    break;
                }
                case 0x6B: {
                    packet = new ResultPacket();
                    PacketEncoder.readHeader(packet, data);
                    parsed = PacketEncoder.parseResult(packet, source);
                    break;
                }
                case 0x6C: {
                    packet = new NameListPacket();
                    PacketEncoder.readHeader(packet, data);
                    parsed = PacketEncoder.parseNameList(packet, source);
                    break;
                }
                // 0x6D replies are read into a placeholder SubPacket first, so parseSub can copy
                // its header onto whichever subclass the subcommand selects. A null result from
                // parseSub means rejection.
                case 0x6D: {
                    SubPacket sub = new SubPacket();
                    PacketEncoder.readHeader(sub, data);
                    packet = this.parseSub(sub, source);
                    parsed = packet != null;
                    break;
                }
                // 0x6E, and 0x70 below, are accepted without reading a body and return the base
                // Packet built above.
                case 0x6E: {
                    parsed = true;
                    break;
                }
                case 0x6F: {
                    packet = new FieldPacket();
                    PacketEncoder.readHeader(packet, data);
                    parsed = PacketEncoder.parseFields(packet, source);
                    break;
                }
                case 0x70: {
                    parsed = true;
                    break;
                }
                case 0x71: {
                    packet = new RouteEntryPacket();
                    PacketEncoder.readHeader(packet, data);
                    parsed = PacketEncoder.parseRouteEntries(packet, source);
                    break;
                }
                case 0x72: {
                    packet = new ReplyPacket();
                    PacketEncoder.readHeader(packet, data);
                    parsed = PacketEncoder.parseReply(packet, source);
                    break;
                }
                case 0x73: {
                    packet = new ValuePacket();
                    PacketEncoder.readHeader(packet, data);
                    parsed = PacketEncoder.parseValue(packet, source);
                    break;
                }
                case 0x74: {
                    packet = new MultiPacket();
                    PacketEncoder.readHeader(packet, data);
                    parsed = PacketEncoder.parseMulti(packet, source);
                    break;
                }
                case 0x75: {
                    packet = new RecordPacket();
                    PacketEncoder.readHeader(packet, data);
                    parsed = PacketEncoder.parseRecord(packet, source);
                    break;
                }
                case 0x77: {
                    packet = new ExtraPacket();
                    PacketEncoder.readHeader(packet, data);
                    parsed = PacketEncoder.parseExtra(packet, source);
                    break;
                }
                default: {
                    parsed = false;
                    break;
                }
            }

            // A false parse result turns a successfully read header into null, so callers cannot
            // tell a rejected reply from a malformed one.
            if(!parsed) {
                return null;
            }

            return packet;
        }
        catch(Exception e) {
            return null;
        }
    }

    private static boolean parseExtra(Packet packet, byte[] data) {
        // Reads command 0x77 (119) replies, the command buildTextPacketB sends. Operation 1: a
        // short name length at 1 and the name, then a short data length and the data. Operation 2:
        // a result byte at 1 and, when it is 1, a short data length at 2 with the data at 4. Other
        // operations return false. Out-of-range reads throw to parsePacket's handler, which
        // returns null.
        if(data != null && data.length >= 1) {
            int offset = 0;
            ExtraPacket extra = ((ExtraPacket)packet);
            extra.operation = data[0];
            ++offset;
            boolean result;
            switch(extra.operation) {
                case 1: {
                    extra.nameLength = ByteUtil.readShort(data, 1);
                    offset += 2;
                    if(extra.nameLength > 0) {
                        byte[] name = new byte[extra.nameLength];
                        ByteUtil.readBytes(data, 3, name, extra.nameLength);
                        extra.name = ByteUtil.decodeString(name);
                        // For example, with a 3-byte name the data length is read at offset 6 and
                        // the data starts at 8; with no name, at 3 and 5.
                        offset = 3 + extra.nameLength;
                    }

                    extra.dataLength = ByteUtil.readShort(data, offset);
                    offset += 2;
                    // A negative data length throws on allocation and reaches parsePacket's
                    // handler.
                    extra.data = new byte[extra.dataLength];
                    ByteUtil.readBytes(data, offset, extra.data, extra.dataLength);
                    result = true;
                    break;
                }
                case 2: {
                    extra.result = data[1];
                    if(extra.result != 0 && extra.result == 1) {
                        extra.dataLength = ByteUtil.readShort(data, 2);
                        if(extra.dataLength > 0) {
                            extra.data = new byte[extra.dataLength];
                            ByteUtil.readBytes(data, 4, extra.data, extra.dataLength);
                        }
                    }

                    result = true;
                    break;
                }
                default: {
                    result = false;
                    break;
                }
            }

            return result;
        }

        return false;
    }

    private static boolean parseRecord(Packet packet, byte[] data) {
        // Reads a four-byte id at offset 14 and copies 2 bytes from offset 18 into record.data,
        // which must already exist with room for them. Input shorter than 20 bytes throws to
        // parsePacket's handler, which returns null.
        boolean result = false;
        if(data != null) {
            if(data.length < 1) {
            }
            else {
                RecordPacket record = ((RecordPacket)packet);
                record.id = ByteUtil.readInt(data, 14);
                ByteUtil.copyBytes(record.data, 0, data, 18, 2);
                result = true;
            }
        }

        return result;
    }

    private static boolean parseMulti(Packet packet, byte[] data) {
        // Reads replies to command 0x74, the command buildPairArrayPacket sends. A count byte is
        // followed by count records, each a four-byte uin, an entry-count byte, and entry-count *
        // 4 bytes. For example, count 1 with 2 entries takes 1 + 4 + 1 + 8 = 14 bytes. A zero or
        // negative count leaves every array null and still returns true.
        boolean result = false;
        if(data != null) {
            if(data.length < 1) {
            }
            else {
                MultiPacket multi = ((MultiPacket)packet);
                int offset = 0;
                multi.count = data[offset];
                ++offset;
                if(multi.count > 0) {
                    for(int i = 0; i < multi.count; ++i) {
                        // The three arrays are allocated on the first record, sized by count, and
                        // reused for the rest.
                        if(multi.uins == null) {
                            multi.uins = new long[multi.count];
                        }

                        multi.uins[i] = ByteUtil.readInt(data, offset);
                        offset += 4;
                        if(multi.entryCounts == null) {
                            multi.entryCounts = new byte[multi.count];
                        }

                        // The entry-count byte is signed, so a negative value gives a non-positive
                        // length, and that record gets no entry array and consumes no entry bytes.
                        int entryLength = data[offset] * 4;
                        multi.entryCounts[i] = data[offset];
                        ++offset;
                        if(multi.entries == null) {
                            multi.entries = new byte[multi.count][];
                        }

                        if(entryLength > 0) {
                            if(multi.entries[i] == null) {
                                multi.entries[i] = new byte[entryLength];
                            }

                            for(int j = 0; j < entryLength; ++j) {
                                multi.entries[i][j] = data[offset];
                                ++offset;
                            }
                        }
                    }
                }

                result = true;
            }
        }

        return result;
    }

    private static boolean parseValue(Packet packet, byte[] data) {
        // Accepts any body of at least four bytes without reading it, so the ValuePacket carries
        // only its header.
        boolean result = false;
        if(data != null) {
            if(data.length < 4) {
            }
            else {
                result = true;
            }
        }

        return result;
    }

    private static void copyHeader(Packet from, Packet to) {
        // Copies the six header fields from one packet to another. parseSub uses it to move the
        // header from the placeholder read in parsePacket onto the subclass it creates.
        to.length = from.length;
        to.version = from.version;
        to.command = from.command;
        to.sequence = from.sequence;
        to.uin = from.uin;
        to.replyCode = from.replyCode;
    }

    // Header layout: length at 1, version at 3, command at 5, sequence at 7, uin at 9, reply code at 13.
    private static void readHeader(Packet packet, byte[] data) {
        // Byte 0 is not read. data needs at least 14 bytes, which parsePacket's 15-byte check
        // guarantees. The uin comes from a four-byte read into a long.
        packet.length = ByteUtil.readShort(data, 1);
        packet.version = ByteUtil.readShort(data, 3);
        packet.command = ByteUtil.readShort(data, 5);
        packet.sequence = ByteUtil.readShort(data, 7);
        packet.uin = ByteUtil.readInt(data, 9);
        packet.replyCode = data[13];
    }

    private boolean parseSessionPacket(Packet packet, byte[] data) {
        // Reads the raw packet at absolute offsets. Reply code 0 copies a 16-byte key from offset
        // 14, allocating the key array if it is absent. Reply code 2 reads a four-byte redirect
        // address at 14 and two port bytes at 18. Any other code returns false, and so does an
        // exception, which is printed here rather than rethrown.
        boolean result = false;
        try {
            SessionPacket session = ((SessionPacket)packet);
            PacketEncoder.readHeader(session, data);
            if(session.replyCode == 0) {
                if(session.key == null) {
                    session.key = new byte[16];
                }

                ByteUtil.readBytes(data, 14, session.key, 16);
                result = true;
            }
            else if(session.replyCode == 2) {
                session.redirectIp = ByteUtil.readInt(data, 14);
                session.redirectPort = new byte[2];
                ByteUtil.readBytes(data, 18, session.redirectPort, 2);
                result = true;
            }
        }
        catch(Exception e) {
            e.printStackTrace();
            result = false;
        }

        return result;
    }

    private static boolean parseReply(Packet packet, byte[] data) {
        // Reads replies to command 0x72. Operation 1: a short total at 1, a signed entry-size byte
        // at 3, then records from offset 4, each a four-byte uin and entry-size bytes. Operation
        // 2: the bytes from offset 5 to the end go into data. Other operations, and a negative
        // entry size, return false.
        boolean result = false;
        try {
            ReplyPacket reply = ((ReplyPacket)packet);
            int offset = 0;
            reply.operation = data[0];
            ++offset;
            switch(reply.operation) {
                case 1: {
                    reply.total = ByteUtil.readShort(data, 1);
                    offset += 2;
                    reply.entrySize = data[3];
                    ++offset;
                    if(reply.entrySize < 0) {
                        break;
                    }

                    int position = 4;
                    int count = 0;
                    // Counts records by stepping 4 + entrySize from offset 4 to the end, so the
                    // records must fill the body exactly. For example, entrySize 3 with 18 bytes
                    // gives 2 records. A short last record is still counted; its read then throws,
                    // and the result is false.
                    while(position < data.length) {
                        position += 4;
                        position += reply.entrySize;
                        ++count;
                    }

                    reply.uins = new long[count];
                    reply.entries = new byte[count][reply.entrySize];
                    for(int i = 0; i < count; ++i) {
                        reply.uins[i] = ByteUtil.readInt(data, offset);
                        offset += 4;
                        ByteUtil.readBytes(data, offset, reply.entries[i], reply.entrySize);
                        offset += reply.entrySize;
                    }

                    result = true;
                    break;
                }
                case 2: {
                    // Bytes 1 to 4 are skipped. An existing data array is reused, so it must hold
                    // at least length bytes; a new one is sized to length exactly.
                    int length = data.length - 5;
                    if(reply.data == null) {
                        reply.data = new byte[length];
                    }

                    ByteUtil.readBytes(data, 5, reply.data, length);
                    result = true;
                    break;
                }
                default: {
                    break;
                }
            }
        }
        catch(Exception e) {
            result = false;
            e.printStackTrace();
        }

        return result;
    }

    private static boolean parseEntry(Packet packet, byte[] data) {
        // Reads replies to command 80. Reply code 0 copies 32 bytes from offset 14 and, when the
        // body has at least 50 bytes, 4 more from offset 46. Reply code 2 reads a four-byte
        // address at 0 and two port bytes at 4. Any other reply code returns true with nothing
        // filled.
        try {
            EntryPacket entry = ((EntryPacket)packet);
            if(entry.replyCode == 0) {
                entry.keyData = new byte[32];
                ByteUtil.readBytes(data, 14, entry.keyData, 32);
                if(50 <= data.length) {
                    entry.extraData = new byte[4];
                    ByteUtil.readBytes(data, 46, entry.extraData, 4);
                }
            }
            else if(entry.replyCode == 2) {
                entry.redirectIp = ByteUtil.readInt(data, 0);
                entry.redirectPort = new byte[2];
                ByteUtil.readBytes(data, 4, entry.redirectPort, 2);
            }

            return true;
        }
        catch(Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private static boolean parseDirectory() {
        return true;
    }

    private static boolean parseTree(Packet packet, byte[] data) {
        // Reads replies to command 83. A non-zero reply code succeeds with nothing filled, and an
        // empty body sets only an empty ids array. Otherwise records starting at offset 2 are read
        // in two passes.
        try {
            int length = data.length;
            TreePacket tree = ((TreePacket)packet);
            if(tree.replyCode != 0) {
                return true;
            }

            if(length != 0) {
                // Counting pass: each record is a four-byte id, a short face, a short name length,
                // the name and a short flag, for 10 + name bytes. For example, one record with a
                // 4-byte name fills a 16-byte body. A negative name length fails the parse.
                int offset = 2;
                int count = 0;
                while(offset < data.length) {
                    offset += 6;
                    short nameLength = ByteUtil.readShort(data, offset);
                    if(nameLength < 0) {
                        return false;
                    }

                    offset += 2;
                    offset += nameLength;
                    offset += 2;
                    ++count;
                }

                tree.ids = new long[count];
                tree.faces = new short[count];
                tree.names = new String[count];
                tree.flags = new short[count];
                // The filling pass walks the body with the same steps as the counting pass, so for
                // input that passed the count, index stays below count.
                offset = 2;
                int index = 0;
                while(offset < data.length) {
                    tree.ids[index] = ByteUtil.readInt(data, offset);
                    offset += 4;
                    tree.faces[index] = ByteUtil.readShort(data, offset);
                    offset += 2;
                    short nameLength = ByteUtil.readShort(data, offset);
                    offset += 2;
                    byte[] name = new byte[nameLength];
                    ByteUtil.readBytes(data, offset, name, nameLength);
                    tree.names[index] = ByteUtil.decodeString(name);
                    offset += nameLength;
                    tree.flags[index] = ByteUtil.readShort(data, offset);
                    offset += 2;
                    ++index;
                }

                return true;
            }

            tree.ids = new long[0];
            return true;
        }
        catch(Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private static boolean parseAck2(Packet packet, byte[] data) {
        // Reads replies to command 84, and only for reply code 0. Version 0x602 or later carries a
        // result byte and, when that byte is 0, start and end positions followed by 6-byte
        // records. Older versions carry a plain list of four-byte ids.
        try {
            AckPacket2 ack = ((AckPacket2)packet);
            if(ack.replyCode == 0) {
                int offset = 0;
                if(ack.version >= 0x602) {
                    ack.resultCode = data[0];
                    ++offset;
                    if(ack.resultCode == 0) {
                        ack.startPosition = ByteUtil.readInt(data, 1);
                        offset += 4;
                        ack.endPosition = ByteUtil.readInt(data, 5);
                        offset += 4;
                        // Records follow a 9-byte prefix, so count is the remaining length divided
                        // by 6; for example, 27 bytes give 3 records. If the division leaves a
                        // remainder, the fill loop goes past the last whole record and throws,
                        // failing the parse.
                        int count = (data.length - 1 - 4 - 4) / 6;
                        ack.ids = new long[count];
                        ack.types = new byte[count];
                        ack.groupIndexes = new byte[count];
                        int index = 0;
                        while(offset < data.length) {
                            ack.ids[index] = ByteUtil.readInt(data, offset);
                            offset += 4;
                            ack.types[index] = data[offset];
                            ++offset;
                            byte flags = data[offset];
                            // Bits 2 to 5 of the flag byte form the group index. For example, 0x2C
                            // shifts to 0x0B and masks to 11.
                            ack.groupIndexes[index] = ((byte)(flags >> 2 & 0xF));
                            ++offset;
                            ++index;
                        }
                    }
                }
                else {
                    // Legacy layout: one four-byte id per 4 bytes, so the count is length / 4.
                    ack.legacyIds = new long[data.length / 4];
                    int index = 0;
                    while(offset < data.length) {
                        ack.legacyIds[index] = ByteUtil.readInt(data, offset);
                        offset += 4;
                        ++index;
                    }
                }
            }

            return true;
        }
        catch(Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    // Scans the content two bytes at a time for marker sequences; rejected content sets the detail's filter result.
    private static boolean classify(byte[] data, DetailPacket detail) {
        // The 100-byte buffer caps the span that can be copied between the two recorded positions.
        // A longer span throws, which is caught and returns false.
        boolean result = false;
        byte[] buffer = new byte[100];
        try {
            int openIndex = -1;
            int closeIndex = 0;
            // Only the first 14 of the 20 pattern bytes are set. The array and the number 14 are
            // passed to ByteUtil.matches.
            byte[] pattern = new byte[20];
            pattern[0] = 0;
            pattern[1] = 71;
            pattern[2] = 125;
            pattern[3] = 62;
            pattern[4] = 32;
            pattern[5] = 32;
            pattern[6] = 0;
            pattern[7] = 86;
            pattern[8] = 0;
            pattern[9] = 66;
            pattern[10] = 109;
            pattern[11] = -37;
            pattern[12] = 100;
            pattern[13] = 122;
            // Inspects odd indexes only, stepping 2 from 1. The lookahead checks two bytes further
            // on, so they also land on odd indexes.
            for(int i = 1; i < data.length; i += 2) {
                // Records the latest positions of two delimiter values. openIndex starts at -1 and
                // closeIndex at 0, so the later test can tell whether both were seen.
                if(123 == data[i]) {
                    openIndex = i;
                }

                if(125 == data[i]) {
                    closeIndex = i;
                }

                // When this two-value sequence appears after both delimiters, the method searches
                // ahead for the marker value and returns true only if it finds one. If the
                // sequence appears before both delimiters were seen, the method returns false at
                // once.
                if(19 == data[i] && i + 2 < data.length && 76 == data[i + 2]) {
                    if(0 != closeIndex && -1 != openIndex) {
                        int markerIndex = -1;
                        // The marker search starts at the current odd index and also steps by 2.
                        for(int j = i; j < data.length; j += 2) {
                            if(21 == data[j]) {
                                markerIndex = j;
                                break;
                            }
                        }

                        if(-1 == markerIndex) {
                            return false;
                        }

                        // Copies closeIndex + 1 - openIndex bytes starting one byte before
                        // openIndex. Bytes taken from the marker region are then placed at even
                        // spacing after the copied span.
                        ByteUtil.copyBytes(buffer, 0, data, openIndex - 1, closeIndex + 1 - openIndex);
                        byte kind = data[markerIndex + 4];
                        // The byte six after the marker, lowered by 17, is placed right after the
                        // span. For example, openIndex 5 and closeIndex 11 give a 7-byte span, so
                        // this byte goes to buffer index 7, and the kind-dependent bytes go to 11,
                        // 13 and 15.
                        buffer[closeIndex + 1 - openIndex] = ((byte)(data[markerIndex + 6] - 65 + 48));
                        buffer[closeIndex + 1 - openIndex + 2] = 46;
                        // The byte four after the marker picks one of three three-byte endings.
                        // Any other kind leaves those buffer bytes zero and still returns true.
                        switch(kind) {
                            case 65: {
                                buffer[closeIndex + 1 - openIndex + 4] = 106;
                                buffer[closeIndex + 1 - openIndex + 6] = 112;
                                buffer[closeIndex + 1 - openIndex + 8] = 103;
                                break;
                            }
                            case 67: {
                                buffer[closeIndex + 1 - openIndex + 4] = 103;
                                buffer[closeIndex + 1 - openIndex + 6] = 105;
                                buffer[closeIndex + 1 - openIndex + 8] = 102;
                                break;
                            }
                            case 68: {
                                buffer[closeIndex + 1 - openIndex + 4] = 98;
                                buffer[closeIndex + 1 - openIndex + 6] = 109;
                                buffer[closeIndex + 1 - openIndex + 8] = 112;
                                break;
                            }
                            default: {
                                break;
                            }
                        }

                        result = true;
                        break;
                    }

                    return false;
                }

                // This sequence sets filterResult 1 and returns false, which lets parseSearch
                // accept the message without text.
                if(21 == data[i] && i + 2 < data.length && 51 == data[i + 2]) {
                    detail.filterResult = 1;
                    result = false;
                    break;
                }

                // A match sets filterResult 3 and returns false, and parseSearch then rejects the
                // message.
                if(ByteUtil.matches(pattern, data, 14)) {
                    detail.filterResult = 3;
                    result = false;
                    break;
                }

                // This value two bytes ahead ends the scan with false and leaves the filter result
                // unchanged.
                if(i + 2 < data.length && 71 == data[i + 2]) {
                    result = false;
                    break;
                }
            }
        }
        catch(Exception e) {
            result = false;
            e.printStackTrace();
        }

        // The decoded string is not stored. Only the boolean reaches parseSearch, where true
        // rejects the message.
        if(result) {
            ByteUtil.decodeString(buffer);
        }

        return result;
    }

    private boolean parseSearch(Packet packet, byte[] data) {
        // Reads replies to command 86, and only for reply code 0. The width of messageType depends
        // on the packet version: a short above 0x601, one byte at 0x601, and absent below that,
        // leaving the field unchanged. A four-byte sender and a short content length follow.
        boolean result = false;
        try {
            DetailPacket detail = ((DetailPacket)packet);
            if(detail.replyCode == 0) {
                int offset = 0;
                if(detail.version > 0x601) {
                    detail.messageType = ByteUtil.readShort(data, 0);
                    offset += 2;
                }
                else if(detail.version == 0x601) {
                    detail.messageType = ((short)data[0]);
                    ++offset;
                }

                detail.senderUin = ByteUtil.readInt(data, offset);
                offset += 4;
                short contentLength = ByteUtil.readShort(data, offset);
                offset += 2;
                boolean parsed;
                switch(detail.messageType) {
                    // For these message types the content is screened by classify, and it is
                    // decoded into text only when classify leaves filterResult at 0.
                    case 1: 
                    case 2: 
                    case 3: 
                    case 4: 
                    case 5: 
                    case 6: 
                    case 7: 
                    case 8: 
                    case 9: 
                    case 10: 
                    case 0x201: {
                        // A sender value of 9999 is rejected before any content is read.
                        if(detail.senderUin == 9999L) {
                            return false;
                        }

                        byte[] content = new byte[contentLength];
                        ByteUtil.readBytes(data, offset, content, contentLength);
                        if(PacketEncoder.classify(content, detail)) {
                            return false;
                        }

                        // filterResult 0 yields the text, 1 accepts the message without text, and
                        // 3 or any other value rejects it.
                        if(detail.filterResult == 0) {
                            detail.text = ByteUtil.decodeString(content);
                            return true;
                        }

                        if(detail.filterResult == 1) {
                            return true;
                        }

                        return false;
                    }
                    // These types are recognised but rejected, since result is still false at this
                    // point.
                    case 11: 
                    case 12: 
                    case 13: 
                    case 14: 
                    case 18: 
                    case 32: 
                    case 33: 
                    case 34: 
                    case 35: 
                    case 36: 
                    case 37: 
                    case 38: 
                    case 39: 
                    case 40: 
                    case 41: 
                    case 42: {
                        return result;
                    }
                    // Layout after the common fields: a four-byte group id, one skipped byte, a
                    // four-byte sender, 4 skipped bytes, a four-byte send time, 4 more skipped
                    // bytes, then a short content length. A message whose sender equals this.uin
                    // is rejected with its text cleared.
                    case 43: {
                        detail.groupMessage.groupId = ByteUtil.readInt(data, offset);
                        offset += 4;
                        ++offset;
                        detail.groupMessage.senderUin = ByteUtil.readInt(data, offset);
                        offset += 4;
                        offset += 4;
                        detail.groupMessage.sendTime = ByteUtil.readInt(data, offset);
                        offset += 4;
                        offset += 4;
                        detail.groupMessage.contentLength = ByteUtil.readShort(data, offset);
                        offset += 2;
                        if(detail.groupMessage.senderUin == this.uin) {
                            detail.groupMessage.text = null;
                            return false;
                        }

                        short messageLength = detail.groupMessage.contentLength;
                        int position = 0;
                        byte[] message = new byte[messageLength];
                        ByteUtil.copyBytes(message, 0, data, offset, messageLength);
                        // The first 10 content bytes are a prefix. The text starts after them and
                        // is trimmed to an even length so it holds whole two-byte units.
                        position += 10;
                        int textLength = messageLength - 10;
                        if(textLength % 2 != 0) {
                            --textLength;
                        }

                        // The text ends at the first 0x20 0x00 pair after the 10-byte prefix.
                        while(position + 1 < detail.groupMessage.contentLength && (message[position] != 32 || message[position + 1] != 0)) {
                            position += 2;
                        }

                        // If the scan reached the end without finding the pair, the even-trimmed
                        // length stands. For example, a content length of 20 with the pair at 16
                        // gives 6 text bytes, and with no pair it gives 10.
                        if(position != detail.groupMessage.contentLength) {
                            textLength = position - 10;
                        }

                        byte[] text = new byte[textLength];
                        ByteUtil.readBytes(message, 10, text, textLength);
                        // Content that contains the marker is flagged and its text left unset.
                        // Other content gets its text decoded and the flag cleared.
                        if(PacketEncoder.hasMarker(message)) {
                            detail.groupMessage.marked = 1;
                        }
                        else {
                            detail.groupMessage.marked = 0;
                            detail.groupMessage.text = ByteUtil.decodeString(text);
                        }

                        parsed = true;
                        break;
                    }
                    // Type 44 and every type not listed fail the parse.
                    case 44: {
                        parsed = false;
                        break;
                    }
                    default: {
                        parsed = false;
                        break;
                    }
                }

                result = parsed;
            }

            return result;
        }
        catch(Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private static boolean hasMarker(byte[] current) {
        // Scans every index, not only odd ones, for one value followed two bytes later by another.
        // Null or empty content has no marker.
        boolean found = false;
        if(current == null) {
        }
        else if(current.length <= 0) {
        }
        else {
            for(int i = 0; i < current.length; ++i) {
                if(21 == current[i] && i + 2 < current.length && 54 == current[i + 2]) {
                    found = true;
                    break;
                }
            }
        }

        return found;
    }

    private static boolean parseTime(Packet packet, byte[] data) {
        // Reads replies to command 88. Reply code 0 reads a four-byte time at 0 and a short status
        // at 4. Other reply codes succeed with the fields left unset.
        try {
            TimePacket time = ((TimePacket)packet);
            if(time.replyCode == 0) {
                time.time = ByteUtil.readInt(data, 0);
                time.status = ByteUtil.readShort(data, 4);
            }

            return true;
        }
        catch(Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private static boolean parseAck(Packet packet, byte[] data) {
        // Reads replies to command 90. A non-zero reply code fails. The short at 0 selects the
        // layout: 1 is a nickname record, 3 a full profile and 2 a compact profile; any other
        // value fails.
        try {
            AckPacket info = ((AckPacket)packet);
            if(info.replyCode != 0) {
                return false;
            }

            info.infoType = ByteUtil.readShort(data, 0);
            if(info.infoType == 1) {
                // Type 1: the uin at 2, the nickname length at 6 and the nickname from 8. For
                // example, a 4-byte nickname ends at offset 12.
                info.uin = ByteUtil.readInt(data, 2);
                info.nickLength = ByteUtil.readShort(data, 6);
                byte[] nick = new byte[info.nickLength];
                ByteUtil.readBytes(data, 8, nick, info.nickLength);
                info.nickname = ByteUtil.decodeString(nick);
                return true;
            }

            if(info.infoType != 2) {
                if(info.infoType != 3) {
                    return false;
                }

                // Type 3 is a chain of fields read strictly in order, most of them a short length
                // followed by that many bytes. Each length decides where the next field starts, so
                // one wrong length shifts every later field. Fields whose decoded text is not
                // assigned still advance the offset and keep their length on the packet.
                info.uin = ByteUtil.readInt(data, 2);
                info.nickLength = ByteUtil.readShort(data, 6);
                byte[] raw = new byte[info.nickLength];
                ByteUtil.readBytes(data, 8, raw, info.nickLength);
                info.nickname = ByteUtil.decodeString(raw);
                int offset = 8 + info.nickLength;
                info.countryLength = ByteUtil.readShort(data, offset);
                offset += 2;
                raw = new byte[info.countryLength];
                ByteUtil.readBytes(data, offset, raw, info.countryLength);
                info.country = ByteUtil.decodeString(raw);
                offset += info.countryLength;
                info.provinceLength = ByteUtil.readShort(data, offset);
                offset += 2;
                raw = new byte[info.provinceLength];
                ByteUtil.readBytes(data, offset, raw, info.provinceLength);
                info.province = ByteUtil.decodeString(raw);
                offset += info.provinceLength;
                info.postcodeLength = ByteUtil.readShort(data, offset);
                offset += 2;
                raw = new byte[info.postcodeLength];
                ByteUtil.readBytes(data, offset, raw, info.postcodeLength);
                ByteUtil.decodeString(raw);
                offset += info.postcodeLength;
                info.addressLength = ByteUtil.readShort(data, offset);
                offset += 2;
                raw = new byte[info.addressLength];
                ByteUtil.readBytes(data, offset, raw, info.addressLength);
                ByteUtil.decodeString(raw);
                offset += info.addressLength;
                info.phoneLength = ByteUtil.readShort(data, offset);
                offset += 2;
                raw = new byte[info.phoneLength];
                ByteUtil.readBytes(data, offset, raw, info.phoneLength);
                ByteUtil.decodeString(raw);
                offset += info.phoneLength;
                // age and gender are bare shorts between the phone and real-name strings.
                info.age = ByteUtil.readShort(data, offset);
                offset += 2;
                info.gender = ByteUtil.readShort(data, offset);
                offset += 2;
                info.realNameLength = ByteUtil.readShort(data, offset);
                offset += 2;
                raw = new byte[info.realNameLength];
                ByteUtil.readBytes(data, offset, raw, info.realNameLength);
                info.realName = ByteUtil.decodeString(raw);
                offset += info.realNameLength;
                info.emailLength = ByteUtil.readShort(data, offset);
                offset += 2;
                raw = new byte[info.emailLength];
                ByteUtil.readBytes(data, offset, raw, info.emailLength);
                ByteUtil.decodeString(raw);
                offset += info.emailLength;
                info.pagerSnLength = ByteUtil.readShort(data, offset);
                offset += 2;
                raw = new byte[info.pagerSnLength];
                ByteUtil.readBytes(data, offset, raw, info.pagerSnLength);
                ByteUtil.decodeString(raw);
                offset += info.pagerSnLength;
                info.pagerNumberLength = ByteUtil.readShort(data, offset);
                offset += 2;
                raw = new byte[info.pagerNumberLength];
                ByteUtil.readBytes(data, offset, raw, info.pagerNumberLength);
                ByteUtil.decodeString(raw);
                offset += info.pagerNumberLength;
                info.pagerProviderLength = ByteUtil.readShort(data, offset);
                offset += 2;
                raw = new byte[info.pagerProviderLength];
                ByteUtil.readBytes(data, offset, raw, info.pagerProviderLength);
                ByteUtil.decodeString(raw);
                offset += info.pagerProviderLength;
                info.pagerStationLength = ByteUtil.readShort(data, offset);
                offset += 2;
                raw = new byte[info.pagerStationLength];
                ByteUtil.readBytes(data, offset, raw, info.pagerStationLength);
                ByteUtil.decodeString(raw);
                offset += info.pagerStationLength;
                info.pagerTypeLength = ByteUtil.readShort(data, offset);
                offset += 2;
                raw = new byte[info.pagerTypeLength];
                ByteUtil.readBytes(data, offset, raw, info.pagerTypeLength);
                ByteUtil.decodeString(raw);
                offset += info.pagerTypeLength;
                info.occupationLength = ByteUtil.readShort(data, offset);
                offset += 2;
                raw = new byte[info.occupationLength];
                ByteUtil.readBytes(data, offset, raw, info.occupationLength);
                ByteUtil.decodeString(raw);
                offset += info.occupationLength;
                info.homepageLength = ByteUtil.readShort(data, offset);
                offset += 2;
                raw = new byte[info.homepageLength];
                ByteUtil.readBytes(data, offset, raw, info.homepageLength);
                ByteUtil.decodeString(raw);
                offset += info.homepageLength;
                info.authLength = ByteUtil.readShort(data, offset);
                offset += 2;
                raw = new byte[info.authLength];
                ByteUtil.readBytes(data, offset, raw, info.authLength);
                ByteUtil.decodeString(raw);
                offset += info.authLength;
                info.remarkLength = ByteUtil.readShort(data, offset);
                offset += 2;
                raw = new byte[info.remarkLength];
                ByteUtil.readBytes(data, offset, raw, info.remarkLength);
                info.remark = ByteUtil.decodeString(raw);
                offset += info.remarkLength;
                // face is a bare short between the remark and mobile strings.
                info.face = ByteUtil.readShort(data, offset);
                offset += 2;
                info.mobileLength = ByteUtil.readShort(data, offset);
                offset += 2;
                raw = new byte[info.mobileLength];
                ByteUtil.readBytes(data, offset, raw, info.mobileLength);
                ByteUtil.decodeString(raw);
                offset += info.mobileLength;
                info.mobileTypeLength = ByteUtil.readShort(data, offset);
                offset += 2;
                raw = new byte[info.mobileTypeLength];
                ByteUtil.readBytes(data, offset, raw, info.mobileTypeLength);
                ByteUtil.decodeString(raw);
                offset += info.mobileTypeLength;
                info.introLength = ByteUtil.readShort(data, offset);
                offset += 2;
                raw = new byte[info.introLength];
                ByteUtil.readBytes(data, offset, raw, info.introLength);
                info.intro = ByteUtil.decodeString(raw);
                offset += info.introLength;
                info.cityLength = ByteUtil.readShort(data, offset);
                offset += 2;
                raw = new byte[info.cityLength];
                ByteUtil.readBytes(data, offset, raw, info.cityLength);
                info.city = ByteUtil.decodeString(raw);
                offset += info.cityLength;
                info.collegeLength = ByteUtil.readShort(data, offset);
                offset += 2;
                raw = new byte[info.collegeLength];
                ByteUtil.readBytes(data, offset, raw, info.collegeLength);
                ByteUtil.decodeString(raw);
                offset += info.collegeLength;
                info.contactLength = ByteUtil.readShort(data, offset);
                offset += 2;
                raw = new byte[info.contactLength];
                ByteUtil.readBytes(data, offset, raw, info.contactLength);
                ByteUtil.decodeString(raw);
                offset += info.contactLength;
                // Three bytes after the contact string are skipped before the signature length.
                ++offset;
                ++offset;
                ++offset;
                info.signatureLength = ByteUtil.readShort(data, offset);
                offset += 2;
                raw = new byte[info.signatureLength];
                ByteUtil.readBytes(data, offset, raw, info.signatureLength);
                info.signature = ByteUtil.decodeString(raw);
                offset += info.signatureLength;
                info.horoscope = data[offset];
                // Values outside 0 to 12 are replaced with 0. bloodType, read below, is stored
                // unchecked.
                if(info.horoscope < 0 || info.horoscope > 12) {
                    info.horoscope = 0;
                }

                ++offset;
                info.zodiac = data[offset];
                if(info.zodiac < 0 || info.zodiac > 12) {
                    info.zodiac = 0;
                }

                ++offset;
                info.bloodType = data[offset];
                return true;
            }

            // Type 2: the uin at 2, face at 6, age at 8, gender at 10, and the nickname length at
            // 12 with the nickname from 14, followed by a province length and the province. For
            // example, a 6-byte nickname puts the province length at 20.
            info.uin = ByteUtil.readInt(data, 2);
            info.face = ByteUtil.readShort(data, 6);
            info.age = ByteUtil.readShort(data, 8);
            info.gender = ByteUtil.readShort(data, 10);
            info.nickLength = ByteUtil.readShort(data, 12);
            byte[] nick = new byte[info.nickLength];
            ByteUtil.readBytes(data, 14, nick, ((int)info.nickLength));
            info.nickname = ByteUtil.decodeString(nick);
            int offset = 14 + info.nickLength;
            info.provinceLength = ByteUtil.readShort(data, offset);
            offset += 2;
            byte[] province = new byte[info.provinceLength];
            ByteUtil.readBytes(data, offset, province, ((int)info.provinceLength));
            info.province = ByteUtil.decodeString(province);
            return true;
        }
        catch(Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private static boolean parseList(Packet packet, byte[] data) {
        // Reads replies to command 106: an operation byte at 0, with byte 1 skipped. Only
        // operation 3 carries records; other operations succeed with nothing filled.
        try {
            ListPacket list = ((ListPacket)packet);
            int offset = 0;
            list.operation = data[0];
            ++offset;
            ++offset;
            int position = 2;
            if(list.operation == 3) {
                int count = 0;
                // Operation 3 skips four more bytes, so records start at 6. Each is a four-byte
                // uin, a four-byte value, a short name length and the name, for 10 + name bytes.
                // For example, two records with 3-byte names fill 6 + 26 = 32 bytes. A negative
                // name length fails the parse.
                position += 4;
                while(position < data.length) {
                    position += 4;
                    position += 4;
                    short nameLength = ByteUtil.readShort(data, position);
                    if(nameLength < 0) {
                        return false;
                    }

                    position += 2;
                    position += nameLength;
                    ++count;
                }

                offset += 4;
                list.uins = new long[count];
                list.values = new long[count];
                list.nameLengths = new short[count];
                list.names = new String[count];
                for(int i = 0; i < count; ++i) {
                    list.uins[i] = ByteUtil.readInt(data, offset);
                    offset += 4;
                    list.values[i] = ByteUtil.readInt(data, offset);
                    offset += 4;
                    list.nameLengths[i] = ByteUtil.readShort(data, offset);
                    offset += 2;
                    // A zero-length name leaves names[i] null with nameLengths[i] at 0.
                    if(list.nameLengths[i] > 0) {
                        byte[] name = new byte[list.nameLengths[i]];
                        ByteUtil.readBytes(data, offset, name, list.nameLengths[i]);
                        list.names[i] = ByteUtil.decodeString(name);
                        offset += list.nameLengths[i];
                    }
                }
            }

            return true;
        }
        catch(Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private static boolean parseListEntry(Packet packet, byte[] data) {
        // Reads replies to command 91, only for reply code 0 and in two passes. Each record is a
        // four-byte uin and three shorts (face, age, gender) in 10 bytes, then a short nickname
        // length, the nickname, a short location length and the location. For example, a 3-byte
        // nickname and a 2-byte location make a 19-byte record.
        try {
            ListEntryPacket entry = ((ListEntryPacket)packet);
            if(entry.replyCode == 0) {
                int offset = 0;
                int count = 0;
                while(offset < data.length) {
                    offset += 10;
                    short nickLength = ByteUtil.readShort(data, offset);
                    // Negative lengths fail the parse before any array is sized.
                    if(nickLength < 0) {
                        return false;
                    }

                    offset += 2;
                    int position = offset + nickLength;
                    short locationLength = ByteUtil.readShort(data, position);
                    if(locationLength < 0) {
                        return false;
                    }

                    position += 2;
                    offset = position + locationLength;
                    ++count;
                }

                entry.uins = new long[count];
                entry.faces = new short[count];
                entry.ages = new short[count];
                entry.genders = new short[count];
                entry.nicks = new String[count];
                entry.locations = new String[count];
                offset = 0;
                int index = 0;
                while(offset < data.length) {
                    entry.uins[index] = ByteUtil.readInt(data, offset);
                    offset += 4;
                    entry.faces[index] = ByteUtil.readShort(data, offset);
                    offset += 2;
                    entry.ages[index] = ByteUtil.readShort(data, offset);
                    offset += 2;
                    entry.genders[index] = ByteUtil.readShort(data, offset);
                    offset += 2;
                    short nickLength = ByteUtil.readShort(data, offset);
                    offset += 2;
                    byte[] nick = new byte[nickLength];
                    ByteUtil.readBytes(data, offset, nick, nickLength);
                    entry.nicks[index] = ByteUtil.decodeString(nick);
                    int position = offset + nickLength;
                    short locationLength = ByteUtil.readShort(data, position);
                    position += 2;
                    byte[] location = new byte[locationLength];
                    ByteUtil.readBytes(data, position, location, locationLength);
                    entry.locations[index] = ByteUtil.decodeString(location);
                    offset = position + locationLength;
                    ++index;
                }
            }

            return true;
        }
        catch(Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private static boolean parseCount(Packet packet, byte[] data) {
        // Reads replies to command 92. Reply code 0 reads only the short at offset 4 into kind,
        // leaving bytes 0 to 3 unread.
        try {
            CountPacket count = ((CountPacket)packet);
            if(count.replyCode == 0) {
                count.kind = ByteUtil.readShort(data, 4);
            }

            return true;
        }
        catch(Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private static boolean parseItems(Packet packet, byte[] data) {
        // Reads replies to command 96 as fixed 36-byte records: a 30-byte name, a four-byte id and
        // a short type. count is length / 36, so a trailing partial record is ignored; for
        // example, 80 bytes give 2 records. Failures return false without printing.
        try {
            ItemPacket items = ((ItemPacket)packet);
            int count = data.length / 36;
            int offset = 0;
            if(count > 0) {
                items.names = new String[count];
                items.ids = new long[count];
                items.types = new short[count];
                for(int i = 0; i < count; ++i) {
                    byte[] name = new byte[30];
                    ByteUtil.readBytes(data, offset, name, 30);
                    items.names[i] = ByteUtil.decodeString(name);
                    offset += 30;
                    items.ids[i] = ByteUtil.readInt(data, offset);
                    offset += 4;
                    items.types[i] = ByteUtil.readShort(data, offset);
                    offset += 2;
                }
            }

            return true;
        }
        catch(Exception e) {
            return false;
        }
    }

    private static boolean parseStatus(Packet packet, byte[] data) {
        // Reads replies to command 100. Reply code 0 copies a 16-byte key from offset 2, then
        // reads the token length from the byte at 18 and the token from 19. Other reply codes
        // succeed with nothing filled.
        boolean result = false;
        try {
            StatusPacket status = ((StatusPacket)packet);
            if(status.replyCode == 0) {
                status.key = new byte[16];
                ByteUtil.readBytes(data, 2, status.key, 16);
                // The mask reads the byte as unsigned, giving 0 to 255. For example, 0xC8 gives
                // 200 rather than -56.
                status.tokenLength = ((short)(data[18] & 0xFF));
                status.token = new byte[status.tokenLength];
                ByteUtil.readBytes(data, 19, status.token, status.tokenLength);
            }

            result = true;
        }
        catch(Exception e) {
            e.printStackTrace();
            result = false;
        }

        return result;
    }

    private static boolean parsePairs(Packet packet, byte[] data) {
        // Reads replies to command 0x69 (105), the command buildAckPacket sends. A short position
        // at 0 and a short count at 2 precede count records. Each record is a four-byte uin, a
        // four-byte address, a short port, a status byte, a version byte, a nickname-length byte
        // and the nickname, for 13 + nickname bytes. A zero count succeeds with the arrays unset.
        boolean result = false;
        try {
            PairPacket pairs = ((PairPacket)packet);
            int offset = 0;
            pairs.position = ByteUtil.readShort(data, offset);
            offset += 2;
            pairs.count = ByteUtil.readShort(data, offset);
            offset += 2;
            if(pairs.count > 0) {
                pairs.uins = new long[pairs.count];
                pairs.addresses = new long[pairs.count];
                pairs.ports = new short[pairs.count];
                pairs.statuses = new byte[pairs.count];
                pairs.versions = new byte[pairs.count];
                pairs.nickLengths = new byte[pairs.count];
                pairs.nicks = new String[pairs.count];
                int index = 0;
                while(index < pairs.count) {
                    pairs.uins[index] = ByteUtil.readInt(data, offset);
                    offset += 4;
                    pairs.addresses[index] = ByteUtil.readInt(data, offset);
                    offset += 4;
                    pairs.ports[index] = ByteUtil.readShort(data, offset);
                    offset += 2;
                    pairs.statuses[index] = data[offset];
                    ++offset;
                    pairs.versions[index] = data[offset];
                    ++offset;
                    // The nickname length is a signed byte, so values above 127 read as negative.
                    // The allocation then throws, failing the parse.
                    pairs.nickLengths[index] = data[offset];
                    ++offset;
                    byte[] nick = new byte[pairs.nickLengths[index]];
                    ByteUtil.readBytes(data, offset, nick, ((int)pairs.nickLengths[index]));
                    pairs.nicks[index] = ByteUtil.decodeString(nick);
                    offset += pairs.nickLengths[index];
                    ++index;
                }
            }

            result = true;
        }
        catch(Exception e) {
            result = false;
        }

        return result;
    }

    private static boolean parseResult(Packet packet, byte[] data) {
        // Reads replies to command 0x6B (107). Operation 1 carries only a result byte at 1, and
        // operations other than 0, 1 and 3 succeed with nothing read. Operation 3 holds a single
        // record from offset 1 when the body has more than one byte. Operation 0 has a flag byte
        // at 1 and records from 2.
        ResultPacket reply = ((ResultPacket)packet);
        try {
            reply.operation = data[0];
            int offset = 1;
            if(reply.operation == 1) {
                reply.result = data[1];
                return true;
            }

            if(reply.operation != 0 && reply.operation != 3) {
                return true;
            }

            int count = 0;
            if(reply.operation == 3) {
                if(data.length <= 1) {
                    return true;
                }

                count = 1;
            }
            else {
                reply.flag = data[1];
                ++offset;
                int position = 2;
                // Counting pass for operation 0: each record is a four-byte uin and a group byte
                // (5 bytes), followed by seven short-length strings. For example, a record with
                // every string empty is 19 bytes. A negative length fails the parse.
                while(position < data.length) {
                    position += 5;
                    for(int field = 0; field < 7; ++field) {
                        short fieldLength = ByteUtil.readShort(data, position);
                        if(fieldLength < 0) {
                            return false;
                        }

                        position = position + 2 + fieldLength;
                    }

                    ++count;
                }
            }

            if(count > 0) {
                reply.uins = new long[count];
                reply.groups = new byte[count];
                reply.names = new String[count];
                reply.mobiles = new String[count];
                reply.phones = new String[count];
                reply.emails = new String[count];
                reply.companies = new String[count];
                reply.addresses = new String[count];
                reply.notes = new String[count];
                for(int i = 0; i < count; ++i) {
                    // Fields are read as name, mobile, phone, email, company, address and note:
                    // seven strings per record, one more than buildStructPacket writes.
                    reply.uins[i] = ByteUtil.readInt(data, offset);
                    offset += 4;
                    reply.groups[i] = data[offset];
                    ++offset;
                    short length = ByteUtil.readShort(data, offset);
                    offset += 2;
                    byte[] text = new byte[length];
                    ByteUtil.readBytes(data, offset, text, length);
                    reply.names[i] = ByteUtil.decodeString(text);
                    offset += length;
                    length = ByteUtil.readShort(data, offset);
                    offset += 2;
                    text = new byte[length];
                    ByteUtil.readBytes(data, offset, text, length);
                    reply.mobiles[i] = ByteUtil.decodeString(text);
                    offset += length;
                    length = ByteUtil.readShort(data, offset);
                    offset += 2;
                    text = new byte[length];
                    ByteUtil.readBytes(data, offset, text, length);
                    reply.phones[i] = ByteUtil.decodeString(text);
                    offset += length;
                    length = ByteUtil.readShort(data, offset);
                    offset += 2;
                    text = new byte[length];
                    ByteUtil.readBytes(data, offset, text, length);
                    reply.emails[i] = ByteUtil.decodeString(text);
                    offset += length;
                    length = ByteUtil.readShort(data, offset);
                    offset += 2;
                    text = new byte[length];
                    ByteUtil.readBytes(data, offset, text, length);
                    reply.companies[i] = ByteUtil.decodeString(text);
                    offset += length;
                    length = ByteUtil.readShort(data, offset);
                    offset += 2;
                    text = new byte[length];
                    ByteUtil.readBytes(data, offset, text, length);
                    reply.addresses[i] = ByteUtil.decodeString(text);
                    offset += length;
                    length = ByteUtil.readShort(data, offset);
                    offset += 2;
                    text = new byte[length];
                    ByteUtil.readBytes(data, offset, text, length);
                    reply.notes[i] = ByteUtil.decodeString(text);
                    offset += length;
                }
            }

            return true;
        }
        catch(Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private static boolean parseNameList(Packet packet, byte[] data) {
        // Reads replies to command 0x6C (108). After 6 skipped bytes come 33-byte records, each an
        // id byte and a 32-byte name. count is (length - 6) / 33, ignoring any remainder; for
        // example, 72 bytes give 2 records.
        try {
            NameListPacket list = ((NameListPacket)packet);
            int offset = 0;
            ++offset;
            ++offset;
            offset += 4;
            int count = (data.length - 1 - 1 - 4) / 33;
            if(count > 0) {
                list.ids = new byte[count];
                list.names = new String[count];
                for(int i = 0; i < count; ++i) {
                    list.ids[i] = data[offset];
                    ++offset;
                    byte[] name = new byte[32];
                    ByteUtil.readBytes(data, offset, name, 32);
                    list.names[i] = ByteUtil.decodeString(name);
                    offset += 32;
                }
            }

            return true;
        }
        catch(Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private static boolean parseFields(Packet packet, byte[] data) {
        // Reads replies to command 0x6F (111). A short count precedes the records. Each record is
        // a four-byte uin, a status byte, a flag byte, a short face, a short nickname length, the
        // nickname and a type byte, for 11 + nickname bytes. For example, a 5-byte nickname makes
        // a 16-byte record.
        boolean result;
        try {
            FieldPacket fields = ((FieldPacket)packet);
            int offset = 0;
            fields.count = ByteUtil.readShort(data, 0);
            offset += 2;
            if(fields.count > 0) {
                fields.uins = new long[fields.count];
                fields.statuses = new byte[fields.count];
                fields.flags = new byte[fields.count];
                fields.faces = new short[fields.count];
                fields.nickLengths = new short[fields.count];
                fields.nicks = new String[fields.count];
                fields.types = new byte[fields.count];
                for(int i = 0; i < fields.count; ++i) {
                    fields.uins[i] = ByteUtil.readInt(data, offset);
                    offset += 4;
                    fields.statuses[i] = data[offset];
                    ++offset;
                    fields.flags[i] = data[offset];
                    ++offset;
                    fields.faces[i] = ByteUtil.readShort(data, offset);
                    offset += 2;
                    short nickLength = ByteUtil.readShort(data, offset);
                    fields.nickLengths[i] = nickLength;
                    offset += 2;
                    // A zero-length nickname leaves nicks[i] null while the type byte is still
                    // read.
                    if(nickLength > 0) {
                        byte[] nick = new byte[nickLength];
                        ByteUtil.readBytes(data, offset, nick, nickLength);
                        fields.nicks[i] = ByteUtil.decodeString(nick);
                    }

                    offset += nickLength;
                    fields.types[i] = data[offset];
                    ++offset;
                }
            }

            result = true;
        }
        catch(Exception e) {
            result = false;
            e.printStackTrace();
        }

        return result;
    }

    private static boolean parseRouteEntries(Packet packet, byte[] data) {
        // Reads replies to command 0x71 (113). A result byte and a short count precede fixed
        // 38-byte records: uin 4, status 1, address 4, port 2, version 2, flags 2, key 16, real
        // address 4, real port 2 and connection type 1 byte. For example, count 2 needs 3 + 76 =
        // 79 bytes.
        boolean result = false;
        try {
            RouteEntryPacket route = ((RouteEntryPacket)packet);
            int offset = 0;
            route.result = data[0];
            ++offset;
            route.count = ByteUtil.readShort(data, 1);
            offset += 2;
            // A zero or negative count leaves result false, so parsePacket returns null for an
            // empty list.
            if(route.count > 0) {
                route.uins = new long[route.count];
                route.statuses = new byte[route.count];
                route.addresses = new long[route.count];
                route.ports = new short[route.count];
                route.versions = new short[route.count];
                route.flags = new short[route.count];
                route.keys = new byte[route.count][16];
                route.realAddresses = new long[route.count];
                route.realPorts = new short[route.count];
                route.connectionTypes = new byte[route.count];
                for(int i = 0; i < route.count; ++i) {
                    route.uins[i] = ByteUtil.readInt(data, offset);
                    offset += 4;
                    route.statuses[i] = data[offset];
                    ++offset;
                    route.addresses[i] = ByteUtil.readInt(data, offset);
                    offset += 4;
                    route.ports[i] = ByteUtil.readShort(data, offset);
                    offset += 2;
                    route.versions[i] = ByteUtil.readShort(data, offset);
                    offset += 2;
                    route.flags[i] = ByteUtil.readShort(data, offset);
                    offset += 2;
                    ByteUtil.readBytes(data, offset, route.keys[i], 16);
                    offset += 16;
                    route.realAddresses[i] = ByteUtil.readInt(data, offset);
                    offset += 4;
                    route.realPorts[i] = ByteUtil.readShort(data, offset);
                    offset += 2;
                    route.connectionTypes[i] = data[offset];
                    ++offset;
                }

                result = true;
            }
        }
        catch(Exception e) {
            result = false;
            e.printStackTrace();
        }

        return result;
    }

    private SubPacket parseSub(Packet header, byte[] data) {
        // Reads the subcommand from byte 0 and its result from byte 1. A non-zero result decodes
        // the message from byte 2 but leaves parsed false, so null is returned. Subcommands 4, 11
        // and 12 get their own subclasses; the other listed subcommands and unknown ones return
        // null.
        boolean parsed = false;
        try {
            SubPacket sub = new SubPacket();
            byte subCommand = data[0];
            byte subResult = data[1];
            if(subResult != 0) {
                int length = data.length - 1 - 1;
                byte[] message = new byte[length];
                ByteUtil.readBytes(data, 2, message, length);
                sub.subMessage = ByteUtil.decodeString(message);
                parsed = false;
            }
            else {
                switch(subCommand) {
                    case 2: 
                    case 3: 
                    case 6: 
                    case 7: 
                    case 8: 
                    case 9: 
                    case 10: 
                    case 13: 
                    case 14: 
                    case 15: 
                    case 16: 
                    case 18: 
                    case 21: 
                    case 23: 
                    case 26: {
                        break;
                    }
                    case 4: {
                        sub = new SubPacketA();
                        parsed = PacketEncoder.parseSubA(sub, data);
                        break;
                    }
                    case 11: {
                        sub = new SubPacketB();
                        parsed = PacketEncoder.parseSubB(sub, data);
                        break;
                    }
                    case 12: {
                        sub = new SubPacketC();
                        parsed = PacketEncoder.parseSubC(sub, data);
                        break;
                    }
                    default: {
                        parsed = false;
                        break;
                    }
                }
            }

            if(!parsed) {
                return null;
            }

            // The header, result and subcommand are set only after a successful parse, on the
            // object that is returned.
            PacketEncoder.copyHeader(header, sub);
            sub.subResult = subResult;
            sub.subCommand = subCommand;
            return sub;
        }
        catch(Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static boolean parseSubA(SubPacket packet, byte[] data) {
        // Reads at fixed offsets: group id at 2, external id at 6, type byte at 10 and creator at
        // 11. Bytes 15 to 23 are skipped, and the name length sits at 24 with the name from 26. A
        // short category, a short-length notice and a short-length intro follow, and then
        // five-byte member records (a four-byte id and a flag byte) run to the end of the body.
        SubPacketA group = ((SubPacketA)packet);
        if(group.subResult == 0) {
            group.groupId = ByteUtil.readInt(data, 2);
            group.externalId = ByteUtil.readInt(data, 6);
            group.groupType = data[10];
            group.creatorId = ByteUtil.readInt(data, 11);
            group.nameLength = ByteUtil.readShort(data, 24);
            byte[] text = new byte[group.nameLength];
            ByteUtil.readBytes(data, 26, text, group.nameLength);
            group.name = ByteUtil.decodeString(text);
            int offset = 26 + group.nameLength;
            group.category = ByteUtil.readShort(data, offset);
            offset += 2;
            group.noticeLength = ByteUtil.readShort(data, offset);
            offset += 2;
            text = new byte[group.noticeLength];
            ByteUtil.readBytes(data, offset, text, group.noticeLength);
            group.notice = ByteUtil.decodeString(text);
            offset += group.noticeLength;
            group.introLength = ByteUtil.readShort(data, offset);
            offset += 2;
            text = new byte[group.introLength];
            ByteUtil.readBytes(data, offset, text, group.introLength);
            group.intro = ByteUtil.decodeString(text);
            offset += group.introLength;
            int count = 0;
            int position = offset;
            // Member records are counted in steps of 5 from the current offset, so a partial last
            // record is counted and its read throws to parsePacket's handler. For example, 12
            // remaining bytes give 3 counted records.
            while(position < data.length) {
                position += 4;
                ++position;
                ++count;
            }

            group.memberIds = new long[count];
            group.memberFlags = new byte[count];
            int index = 0;
            while(offset < data.length) {
                group.memberIds[index] = ByteUtil.readInt(data, offset);
                offset += 4;
                group.memberFlags[index] = data[offset];
                ++offset;
                ++index;
            }
        }

        return true;
    }

    private static boolean parseSubB(SubPacket packet, byte[] data) {
        // Reads the group id at 2 and skips byte 6. Four-byte member ids then run from offset 7 to
        // the end, counted in steps of 4 from 7, rounding up.
        int offset = 2;
        SubPacketB group = ((SubPacketB)packet);
        if(group.subResult == 0) {
            group.groupId = ByteUtil.readInt(data, 2);
            offset += 4;
            ++offset;
            int count = 0;
            int position = 7;
            while(position < data.length) {
                position += 4;
                ++count;
            }

            group.memberIds = new long[count];
            int index = 0;
            while(offset < data.length) {
                group.memberIds[index] = ByteUtil.readInt(data, offset);
                offset += 4;
                ++index;
            }
        }

        return true;
    }

    private static boolean parseSubC(SubPacket packet, byte[] data) {
        // Reads the group id at 2, then records from offset 6. Each record is a four-byte member
        // id, a short face, an age byte, a gender byte, a short nickname length, the nickname and
        // a four-byte flag value, for 14 + nickname bytes. For example, a 5-byte nickname makes a
        // 19-byte record. A negative nickname length fails the parse.
        int offset = 2;
        SubPacketC group = ((SubPacketC)packet);
        if(group.subResult == 0) {
            group.groupId = ByteUtil.readInt(data, 2);
            offset += 4;
            int count = 0;
            int position = 6;
            while(position < data.length) {
                position += 8;
                short nickLength = ByteUtil.readShort(data, position);
                if(nickLength < 0) {
                    return false;
                }

                position += 2;
                position += nickLength;
                position += 4;
                ++count;
            }

            group.memberIds = new long[count];
            group.faces = new short[count];
            group.ages = new byte[count];
            group.genders = new byte[count];
            group.nickLengths = new short[count];
            group.nicks = new String[count];
            group.memberFlags = new long[count];
            for(int i = 0; i < count; ++i) {
                group.memberIds[i] = ByteUtil.readInt(data, offset);
                offset += 4;
                group.faces[i] = ByteUtil.readShort(data, offset);
                offset += 2;
                group.ages[i] = data[offset];
                ++offset;
                group.genders[i] = data[offset];
                ++offset;
                group.nickLengths[i] = ByteUtil.readShort(data, offset);
                offset += 2;
                byte[] nick = new byte[group.nickLengths[i]];
                ByteUtil.readBytes(data, offset, nick, group.nickLengths[i]);
                group.nicks[i] = ByteUtil.decodeString(nick);
                offset += group.nickLengths[i];
                group.memberFlags[i] = ByteUtil.readInt(data, offset);
                offset += 4;
            }
        }

        return true;
    }

    private boolean parseFullPacket(Packet packet, byte[] data) {
        // Reads the 46-byte header, then the message type byte at 50, leaving bytes 46 to 49
        // unread. For any type other than 5, everything from offset 51 to the end is decoded as
        // text. parsePacket calls this only when the short at 32 is 11.
        boolean result;
        try {
            ResponsePacket response = ((ResponsePacket)packet);
            PacketEncoder.readHeaderFields(response, data);
            response.messageType = data[50];
            if(response.messageType != 5) {
                int length = data.length - 51;
                byte[] text = new byte[length];
                ByteUtil.copyBytes(text, 0, data, 51, length);
                response.text = ByteUtil.decodeString(text);
            }

            result = true;
        }
        catch(Exception e) {
            e.printStackTrace();
            result = false;
        }

        return result;
    }

    // Reads the 46-byte message header and returns its length.
    private static int readHeaderFields(HeaderBase header, byte[] data) {
        // The HeaderBase argument must be a PacketHeader, and its fileKey array must already hold
        // 16 bytes. Bytes 4 and 5 are not read.
        PacketHeader fields = ((PacketHeader)header);
        fields.fromUin = ByteUtil.readInt(data, 0);
        fields.clientType = data[6];
        fields.clientSubType = data[7];
        fields.toUin = ByteUtil.readInt(data, 8);
        fields.ownerUin = ByteUtil.readInt(data, 12);
        ByteUtil.copyBytes(fields.fileKey, 0, data, 16, 16);
        fields.messageType = ByteUtil.readShort(data, 32);
        fields.messageSequence = ByteUtil.readShort(data, 34);
        fields.sendTime = ByteUtil.readInt(data, 36);
        fields.senderFace = ByteUtil.readShort(data, 40);
        fields.attributes = ByteUtil.readInt(data, 42);
        return 46;
    }

    /**
     * Body: a type byte, a short text length and the encoded text, for 3 + text bytes; for
     * example, 8 text bytes give 11. Sent under command 119 (0x77), whose replies parseExtra
     * reads.
     */
    public final byte[] buildTextPacketB(long uin, short sequence, byte type, String text) {
        byte[] encoded = ByteUtil.encodeString(text);
        int length = encoded.length;
        byte[] body = new byte[3 + length];
        body[0] = type;
        ByteUtil.writeShort(body, 1, ((short)length));
        ByteUtil.writeBytes(body, 3, encoded, length);
        return this.wrapPacket(uin, sequence, (short)119, body.length, body);
    }
}
