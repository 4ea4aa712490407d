package com.nokia.mid.appl.sensor.util;

/**
 * Builds the payload of the handshake packet: the protocol version and the application id as
 * big-endian ints around the two six-byte device addresses (local, then remote).
 */
public final class PacketFactory {

    public final byte[] createHandshakePacket(int version, String localAddress, String remoteAddress,
            int applicationId) {
        byte[] packet = new byte[20];
        writeInt(packet, 0, version);
        if (localAddress != null) {
            SensorUtils.writeHexBytes(packet, 4, localAddress);
        }
        if (remoteAddress != null) {
            SensorUtils.writeHexBytes(packet, 10, remoteAddress);
        }
        writeInt(packet, 16, applicationId);
        return packet;
    }

    private static void writeInt(byte[] dest, int offset, int value) {
        dest[offset] = (byte) (value >> 24);
        dest[offset + 1] = (byte) (value >> 16);
        dest[offset + 2] = (byte) (value >> 8);
        dest[offset + 3] = (byte) value;
    }
}
