package com.nokia.mid.appl.kqq4.qq.comm.struct;

/** Fields of a packet of the IM protocol, as PacketEncoder fills them and the IM core reads them. */
public class TreePacket extends Packet {
    public short[] faces;
    public short[] flags;
    public long[] ids;
    public String[] names;
}
