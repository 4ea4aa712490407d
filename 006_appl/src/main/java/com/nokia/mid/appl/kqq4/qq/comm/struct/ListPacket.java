package com.nokia.mid.appl.kqq4.qq.comm.struct;

/** Fields of a packet of the IM protocol, as PacketEncoder fills them and the IM core reads them. */
public class ListPacket extends Packet {
    public short[] nameLengths;
    public String[] names;
    public int operation;
    public long[] uins;
    public long[] values;
}
