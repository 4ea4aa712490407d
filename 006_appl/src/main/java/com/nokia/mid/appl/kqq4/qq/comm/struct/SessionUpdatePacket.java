package com.nokia.mid.appl.kqq4.qq.comm.struct;

/** Fields of a packet of the IM protocol, as PacketEncoder fills them and the IM core reads them. */
public class SessionUpdatePacket extends SessionPacket {
    public int lastActive;
    public int[] memberIds;
    public String name;
    public String preview;
    public int sessionId;
    public byte state;
    public String title;
}
