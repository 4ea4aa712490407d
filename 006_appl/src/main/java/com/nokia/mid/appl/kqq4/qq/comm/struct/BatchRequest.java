package com.nokia.mid.appl.kqq4.qq.comm.struct;

/** Fields of a packet of the IM protocol, as PacketEncoder fills them and the IM core reads them. */
public class BatchRequest extends Packet {
    public short count;
    public long[] ids;
    public String name;
    public short nameLength;
    public byte operation;
    public static int type;
    public int[] uins;
    public long[] values;
}
