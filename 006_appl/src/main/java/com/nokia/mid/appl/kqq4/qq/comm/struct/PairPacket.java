package com.nokia.mid.appl.kqq4.qq.comm.struct;

/** Fields of a packet of the IM protocol, as PacketEncoder fills them and the IM core reads them. */
public class PairPacket extends Packet {
    public long[] addresses;
    public short count;
    public byte[] nickLengths;
    public String[] nicks;
    public short[] ports;
    public short position;
    public byte[] statuses;
    public long[] uins;
    public byte[] versions;
}
