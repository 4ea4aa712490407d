package com.nokia.mid.appl.kqq4.qq.comm.struct;

/** Fields of a packet of the IM protocol, as PacketEncoder fills them and the IM core reads them. */
public class ResultPacket extends Packet {
    public String[] addresses;
    public String[] companies;
    public String[] emails;
    public int flag;
    public byte[] groups;
    public String[] mobiles;
    public String[] names;
    public String[] notes;
    public int operation;
    public String[] phones;
    public int result;
    public long[] uins;
}
