package com.nokia.mid.appl.kqq4.qq.comm.struct;

/** Fields of a packet of the IM protocol, as PacketEncoder fills them and the IM core reads them. */
public class RouteEntryPacket extends Packet {
    public long[] addresses;
    public byte[] connectionTypes;
    public short count;
    public short[] flags;
    public byte[][] keys;
    public String[] names = new String[0];
    public short[] ports;
    public long[] realAddresses;
    public short[] realPorts;
    public byte result;
    public byte[] statuses;
    public long[] uins;
    public short[] versions;
}
