package com.nokia.mid.appl.sensor.util;

/**
 * Builds the payload of the handshake packet: the protocol version and the application id as
 * big-endian ints around two six-byte fields, the local device address and the own folio's name.
 */
public final class PacketFactory {

    public final byte[] createHandshakePacket(int version, String localAddress, String remoteAddress,
            int applicationId) {
        byte[] packet = new byte[20];
        writeInt(packet, 0, version);
        if (localAddress != null) {
            SensorUtils.writeHexBytes(packet, 4, localAddress);
        }
        // The caller's remote part is the own folio's name (BluetoothDataTransfer.remoteAddress is
        // set to it), not a hex address: its first six bytes.
        if (remoteAddress != null) {
            byte[] name = remoteAddress.getBytes();
            System.arraycopy(name, 0, packet, 10, Math.min(6, name.length));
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
