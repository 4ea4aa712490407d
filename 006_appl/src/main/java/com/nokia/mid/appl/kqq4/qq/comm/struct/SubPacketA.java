package com.nokia.mid.appl.kqq4.qq.comm.struct;

/** Fields of a packet of the IM protocol, as PacketEncoder fills them and the IM core reads them. */
public class SubPacketA extends SubPacket {
    public short category;
    public long creatorId;
    public long externalId;
    public long groupId;
    public int groupType;
    public String intro;
    public short introLength;
    public byte[] memberFlags;
    public long[] memberIds;
    public String name;
    public short nameLength;
    public String notice;
    public short noticeLength;
}
