package com.nokia.mid.appl.kqq4.qq.comm.struct;

/** Fields of a packet of the IM protocol, as PacketEncoder fills them and the IM core reads them. */
public class ExtraPacket extends Packet {
    public byte[] data;
    public short dataLength;
    public String name;
    public short nameLength;
    public int operation;
    public int result;
}
