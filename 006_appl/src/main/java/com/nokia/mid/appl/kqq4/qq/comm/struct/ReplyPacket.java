package com.nokia.mid.appl.kqq4.qq.comm.struct;

/** Fields of a packet of the IM protocol, as PacketEncoder fills them and the IM core reads them. */
public class ReplyPacket extends Packet {
    public byte[] data;
    public byte[][] entries;
    public int entrySize;
    public int operation;
    public short total;
    public long[] uins;
}
