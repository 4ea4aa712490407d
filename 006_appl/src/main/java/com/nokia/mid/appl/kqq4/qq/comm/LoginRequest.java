package com.nokia.mid.appl.kqq4.qq.comm;

/** Logs in again on the channel: points it at the server address and (re)connects it. */
public class LoginRequest {
    public void send(String address, String password, String appKey, PacketChannel channel) {
        channel.setServerAddress(address);
        channel.start();
    }
}
