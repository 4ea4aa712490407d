package com.nokia.mid.appl.kqq4.qq.comm.struct;

/** Fields of a packet of the IM protocol, as PacketEncoder fills them and the IM core reads them. */
public class ListEntryPacket extends Packet {
    public short[] ages;
    public short[] faces;
    public short[] genders;
    public String[] locations;
    public String[] nicks;
    public long[] uins;
}
