package com.nokia.mid.appl.kqq4.qq.comm.struct;

import com.nokia.mid.appl.kqq4.qq.util.ByteUtil;

/**
 * The 46-byte header of a message between two accounts (command 101 body, relayed to the other
 * side): sender, client type, receiver, owner, file key, message type and sequence, send time,
 * sender face, attributes.
 */
public class PacketHeader extends HeaderBase {
    public static final int SIZE = 46;
    public long fromUin;
    public int clientType;
    public int clientSubType;
    public long toUin;
    public long ownerUin;
    public byte[] fileKey = new byte[16];
    public short messageType;
    public short messageSequence;
    public long sendTime;
    public short senderFace;
    public long attributes;

    public void set(long fromUin, long toUin, short messageType, short messageSequence) {
        this.fromUin = fromUin;
        this.ownerUin = fromUin;
        this.toUin = toUin;
        this.messageType = messageType;
        this.messageSequence = messageSequence;
        this.sendTime = System.currentTimeMillis() / 1000L;
    }

    public byte[] toBytes() {
        byte[] data = new byte[SIZE];
        ByteUtil.writeInt(data, 0, fromUin);
        ByteUtil.writeShort(data, 4, (short) 0x603);
        data[6] = (byte) clientType;
        data[7] = (byte) clientSubType;
        ByteUtil.writeInt(data, 8, toUin);
        ByteUtil.writeInt(data, 12, ownerUin);
        ByteUtil.writeBytes(data, 16, fileKey, 16);
        ByteUtil.writeShort(data, 32, messageType);
        ByteUtil.writeShort(data, 34, messageSequence);
        ByteUtil.writeInt(data, 36, sendTime);
        ByteUtil.writeShort(data, 40, senderFace);
        ByteUtil.writeInt(data, 42, attributes);
        return data;
    }
}
