package com.nokia.mid.appl.kqq4.qq.comm.struct;

/** Fields of a packet of the IM protocol, as PacketEncoder fills them and the IM core reads them. */
public class StatusPacket extends Packet {
    public byte[] key;
    public long[] levels;
    public String[] notes;
    public byte[] token;
    public int tokenLength;
    public int type;
    public long[] uins;
}
