package com.nokia.mid.appl.kqq4.qq.comm.struct;

/** Fields of a packet of the IM protocol, as PacketEncoder fills them and the IM core reads them. */
public class ContactListPacket extends Packet {
    public short count;
    public short[] faces;
    public short[] levels;
    public String[] names;
    public short seq;
    public long[] stamps;
    public long[] uins;
}
