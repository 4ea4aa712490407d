package com.nokia.mid.appl.kqq4.qq.comm.struct;

/** Fields of a packet of the IM protocol, as PacketEncoder fills them and the IM core reads them. */
public class GroupMessagePacket extends Packet {
    public short contentLength;
    public long groupId;
    public int marked;
    public long sendTime;
    public long senderUin;
    public String text;
}
