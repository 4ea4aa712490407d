package com.nokia.mid.appl.kqq4.qq.comm.struct;

/** Fields of a packet of the IM protocol, as PacketEncoder fills them and the IM core reads them. */
public class AckPacket2 extends Packet {
    public long endPosition;
    public byte[] groupIndexes;
    public long[] ids;
    public long[] legacyIds;
    public int resultCode;
    public long startPosition;
    public byte[] types;
}
