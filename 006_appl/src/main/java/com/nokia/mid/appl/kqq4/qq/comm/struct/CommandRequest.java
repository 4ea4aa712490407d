package com.nokia.mid.appl.kqq4.qq.comm.struct;

/** Fields of a packet of the IM protocol, as PacketEncoder fills them and the IM core reads them. */
public class CommandRequest extends Packet {
    public String[] addresses;
    public String[] companies;
    public String[] emails;
    public byte flag;
    public byte[] groups;
    public String[] mobiles;
    public String[] names;
    public byte operation;
    public byte option;
    public String[] phones;
    public long targetId;
    public int targetUin;
    public static int type;
    public int[] uins;
}
