package com.nokia.mid.appl.kqq4.qq.comm.struct;

/** Fields of a packet of the IM protocol, as PacketEncoder fills them and the IM core reads them. */
public class SessionHeader extends Packet {
    public byte index;
    public byte operation;
    public int subType;
    public long targetId;
    public static int type;
    public int value;
}
