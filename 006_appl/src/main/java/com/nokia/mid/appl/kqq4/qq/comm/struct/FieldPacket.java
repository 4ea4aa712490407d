package com.nokia.mid.appl.kqq4.qq.comm.struct;

/** Fields of a packet of the IM protocol, as PacketEncoder fills them and the IM core reads them. */
public class FieldPacket extends Packet {
    public short count;
    public short[] faces;
    public byte[] flags;
    public short[] nickLengths;
    public String[] nicks;
    public byte[] statuses;
    public byte[] types;
    public long[] uins;
}
