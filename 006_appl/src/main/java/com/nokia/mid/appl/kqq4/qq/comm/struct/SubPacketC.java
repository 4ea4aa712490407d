package com.nokia.mid.appl.kqq4.qq.comm.struct;

/** Fields of a packet of the IM protocol, as PacketEncoder fills them and the IM core reads them. */
public class SubPacketC extends SubPacket {
    public byte[] ages;
    public short[] faces;
    public byte[] genders;
    public long groupId;
    public long[] memberFlags;
    public long[] memberIds;
    public short[] nickLengths;
    public String[] nicks;
}
