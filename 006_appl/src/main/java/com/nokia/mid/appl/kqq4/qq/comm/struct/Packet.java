package com.nokia.mid.appl.kqq4.qq.comm.struct;

import com.nokia.mid.appl.kqq4.qq.util.ByteUtil;

/**
 * A frame of the IM socket protocol: marker, u2 length, u2 version, u2 command, u2 sequence,
 * u4 uin, u1 reply code, body, end marker. The reply packets the encoder parses extend it.
 */
public class Packet {
    public short length;
    public short version;
    public short command;
    public short sequence;
    public long uin;
    /** 0 ok, 1 error text follows, 2 redirect; other values per command. */
    public int replyCode;
    public String errorText;
    private byte[] body;

    public void setHeader(short length, short version, short command, short sequence, long uin, byte replyCode) {
        this.length = length;
        this.version = version;
        this.command = command;
        this.sequence = sequence;
        this.uin = uin;
        this.replyCode = replyCode;
    }

    public void setBody(byte[] body) {
        this.body = body;
    }

    public byte[] toBytes() {
        int bodyLength = body == null ? 0 : body.length;
        byte[] frame = new byte[15 + bodyLength];
        frame[0] = 0x02;
        ByteUtil.writeShort(frame, 1, (short) frame.length);
        ByteUtil.writeShort(frame, 3, version);
        ByteUtil.writeShort(frame, 5, command);
        ByteUtil.writeShort(frame, 7, sequence);
        ByteUtil.writeInt(frame, 9, uin);
        frame[13] = (byte) replyCode;
        if (bodyLength > 0) {
            System.arraycopy(body, 0, frame, 14, bodyLength);
        }
        frame[frame.length - 1] = 0x03;
        return frame;
    }
}
