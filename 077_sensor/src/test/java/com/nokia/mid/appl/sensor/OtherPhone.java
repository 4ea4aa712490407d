package com.nokia.mid.appl.sensor;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.bluetooth.DataElement;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

import com.intel.bluetooth.EmulatorTestsHelper;

import com.nokia.mid.appl.sensor.util.PacketFactory;
import com.nokia.mid.appl.sensor.xml.CollectionXmlHandler;

import testkit.Phone;

/**
 * The second phone, played by the test on its own device of BlueCove's emulated stack: it offers
 * the sensor services (L2CAP PTKIT and the serial-port push service whose record carries its
 * folio's files: 0x4444 names, 0x4445 contents in 16-byte pieces, 0x4446 lengths), or searches
 * for them, and asks a phone's L2CAP service for a subscription.
 */
class OtherPhone {

    static final String SERVICE = "F0E0D0C0B0A000908070605040302022";

    /** The phone's push and L2CAP services, as the last search found them. */
    static String pushUrl;
    static String l2capUrl;

    Connection l2cap;
    Connection push;

    /** Runs the call on the other phone's device. */
    @SuppressWarnings("unchecked")
    static <T> T on(Callable<T> call) throws Exception {
        Object[] result = new Object[2];
        Thread t = EmulatorTestsHelper.runNewEmulatorStack(() -> {
            try {
                result[0] = call.call();
            } catch (Throwable e) {
                result[1] = e;
            }
        });
        t.join(Phone.WAIT);
        if (result[1] != null) {
            throw new AssertionError(result[1]);
        }
        return (T) result[0];
    }

    /** Starts the services with the owner's folio (Folio.txt and its image) in the push record. */
    static OtherPhone offering(String owner) throws Exception {
        byte[][] files = { SensorPhone.folioFile(owner),
                Files.readAllBytes(Paths.get("src/main/resources/1.png")),
                Files.readAllBytes(Paths.get("src/main/resources/frame1.png")) };
        String[] names = { "Folio.txt", "image1.png", "frame.png" };
        return on(() -> {
            OtherPhone other = new OtherPhone();
            LocalDevice device = LocalDevice.getLocalDevice();
            device.setDiscoverable(DiscoveryAgent.GIAC);
            other.l2cap = Connector.open("btl2cap://localhost:" + SERVICE + ";name=PTKIT;receiveMTU=628;transmitMTU=628");
            other.push = Connector.open("btspp://localhost:" + SERVICE + ";name=SENSOR_BTPUSH1");
            ServiceRecord record = device.getRecord(other.push);
            DataElement nameList = new DataElement(DataElement.DATSEQ);
            DataElement contents = new DataElement(DataElement.DATSEQ);
            DataElement lengths = new DataElement(DataElement.DATSEQ);
            for (int i = 0; i < names.length; i++) {
                DataElement pieces = new DataElement(DataElement.DATSEQ);
                for (int offset = 0; offset < files[i].length; offset += 16) {
                    byte[] piece = new byte[16];
                    System.arraycopy(files[i], offset, piece, 0, Math.min(16, files[i].length - offset));
                    pieces.addElement(new DataElement(DataElement.U_INT_16, piece));
                }
                nameList.addElement(new DataElement(DataElement.STRING, names[i]));
                contents.addElement(pieces);
                lengths.addElement(new DataElement(DataElement.U_INT_4, files[i].length));
            }
            record.setAttributeValue(0x4444, nameList);
            record.setAttributeValue(0x4445, contents);
            record.setAttributeValue(0x4446, lengths);
            device.updateRecord(record);
            return other;
        });
    }

    /**
     * Searches the phones near as the application does: the sensor services' names (0x0100) and
     * the files their records carry (0x4444), one line a service.
     */
    static String search() throws Exception {
        return on(() -> {
            StringBuilder found = new StringBuilder();
            java.util.List<RemoteDevice> devices = new java.util.ArrayList<>();
            DiscoveryAgent agent = LocalDevice.getLocalDevice().getDiscoveryAgent();
            Object done = new Object();
            DiscoveryListener listener = new DiscoveryListener() {
                public void deviceDiscovered(RemoteDevice d, DeviceClass c) {
                    devices.add(d);
                }
                public void servicesDiscovered(int id, ServiceRecord[] records) {
                    for (ServiceRecord r : records) {
                        found.append(r.getAttributeValue(0x0100).getValue());
                        String url = r.getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
                        pushUrl = url.startsWith("btspp") ? url : pushUrl;
                        l2capUrl = url.startsWith("btl2cap") ? url : l2capUrl;
                        DataElement names = r.getAttributeValue(0x4444);
                        for (java.util.Enumeration<?> e = names == null ? null : (java.util.Enumeration<?>) names.getValue();
                                e != null && e.hasMoreElements();) {
                            found.append(' ').append(((DataElement) e.nextElement()).getValue());
                        }
                        found.append('\n');
                    }
                }
                public void serviceSearchCompleted(int id, int code) {
                    synchronized (done) {
                        done.notify();
                    }
                }
                public void inquiryCompleted(int type) {
                    synchronized (done) {
                        done.notify();
                    }
                }
            };
            synchronized (done) {
                agent.startInquiry(DiscoveryAgent.GIAC, listener);
                done.wait(Phone.WAIT);
                for (RemoteDevice d : devices) {
                    agent.searchServices(new int[] { 0x0100, 0x4444 }, new UUID[] { new UUID(SERVICE, false) }, d, listener);
                    done.wait(Phone.WAIT);
                }
            }
            return found.toString();
        });
    }

    /**
     * Takes one connection to the push service and returns the packets that came in it (frames of
     * a 28-byte header, the payload's length in bytes 4 and 5, and up to 600 bytes of payload; a
     * shorter payload ends a packet): the message document, then its files.
     */
    List<byte[]> receive() throws Exception {
        return on(() -> {
            List<byte[]> packets = new ArrayList<>();
            ByteArrayOutputStream packet = new ByteArrayOutputStream();
            StreamConnection c = ((StreamConnectionNotifier) push).acceptAndOpen();
            try (DataInputStream in = c.openDataInputStream()) {
                byte[] header = new byte[28];
                while (true) {
                    in.readFully(header);
                    byte[] payload = new byte[(header[4] & 255) << 8 | header[5] & 255];
                    in.readFully(payload);
                    packet.write(payload);
                    if (payload.length < 600) {
                        packets.add(packet.toByteArray());
                        packet.reset();
                    }
                }
            } catch (EOFException end) {
                return packets;
            } finally {
                c.close();
            }
        });
    }

    /** Sends the packets to the phone's push service (found by search()) as the application does. */
    static void send(List<byte[]> packets) throws Exception {
        on(() -> {
            StreamConnection c = (StreamConnection) Connector.open(pushUrl);
            DataOutputStream out = c.openDataOutputStream();
            for (byte[] packet : packets) {
                for (int offset = 0, n = 600; n == 600; offset += n) {
                    n = Math.min(600, packet.length - offset);
                    byte[] header = { 0x11, 1, 0x13, 0x13, (byte) (n >> 8), (byte) n, 0, 1, 0x10, 0x1f, (byte) 0xf9, (byte) 0x83 };
                    out.write(Arrays.copyOf(header, 28));
                    out.write(packet, offset, n);
                }
            }
            out.flush();
            // The phone closes the connection once it has read all.
            c.openInputStream().read();
            c.close();
            return null;
        });
    }

    /** Control (handshake, acknowledgement) and document packet types of the L2CAP service. */
    static final int CONTROL = 270490770, DOCUMENT = 270530947;

    /**
     * Asks the phone's L2CAP service (found by search()) for a subscription as the application's
     * client does (BluetoothDataTransfer.handshake(true), then sendMessage(8)): the handshake, the
     * request document, then its turn; returns the answer document, read once the phone's user
     * has answered.
     */
    static String subscribe(String owner) throws Exception {
        return on(() -> {
            L2CAPConnection c = (L2CAPConnection) Connector.open(l2capUrl);
            byte[] in = new byte[c.getReceiveMTU()];
            String address = LocalDevice.getLocalDevice().getBluetoothAddress();
            StringBuffer request = new StringBuffer();
            CollectionXmlHandler.writeItemEntry(request, address, owner, l2capUrl.substring(10, 22), null);
            c.receive(in); // the phone's handshake
            c.send(frame(CONTROL, 6, new byte[0], 0, 0));
            c.receive(in); // its turn
            sendAll(c, in, CONTROL, 2, new PacketFactory().createHandshakePacket(65537, address, owner, DOCUMENT));
            sendAll(c, in, DOCUMENT, 8, request.toString().getBytes("UTF-8"));
            c.send(frame(CONTROL, 7, new byte[0], 0, 0));
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            for (int n = 600; n == 600;) {
                c.receive(in);
                n = (in[4] & 255) << 8 | in[5] & 255;
                answer.write(in, 28, n);
                c.send(frame(CONTROL, 6, new byte[0], 0, 0));
            }
            c.close();
            return answer.toString("UTF-8");
        });
    }

    /** Sends the data in packets of up to 600 bytes, each acknowledged by the phone. */
    private static void sendAll(L2CAPConnection c, byte[] in, int type, int code, byte[] data) throws Exception {
        for (int offset = 0, n = 600; n == 600; offset += n) {
            n = Math.min(600, data.length - offset);
            c.send(frame(type, code, data, offset, n));
            c.receive(in);
        }
    }

    /** A packet: the 28-byte header (last mark, length, sequence, type, code), then the payload. */
    private static byte[] frame(int type, int code, byte[] data, int offset, int n) {
        java.nio.ByteBuffer packet = java.nio.ByteBuffer.allocate(28 + n);
        packet.put((byte) 0x11).put((byte) (n != 600 ? 1 : 0)).put((byte) 0x13).put((byte) 0x13)
                .putShort((short) n).putShort((short) 1).putInt(type).putInt(code);
        packet.position(28);
        packet.put(data, offset, n);
        return packet.array();
    }
}
