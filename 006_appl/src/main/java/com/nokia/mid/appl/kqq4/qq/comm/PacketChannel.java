/*
 * Sends and receives framed packets over one socket, stamping each outgoing packet with a short
 * sequence counter. The send methods build bytes through the encoder and pass them to sendNow, or
 * to sendOrQueue, which holds packets back while a throttle window is open. Both paths end in
 * enqueueOutgoing, which records the packet in sentQueue and queues its bytes. Nothing reaches the
 * socket until pump() is called, and pump() does nothing before start() or after stop(). Incoming
 * bytes arrive through onData and are cut into frames from a ring buffer. dispatchResponse then
 * routes each parsed packet to the session handler, to the callback, or to the listener of the
 * matching sent packet.
 */
package com.nokia.mid.appl.kqq4.qq.comm;

import com.nokia.mid.appl.kqq4.qq.comm.struct.AckPacket;
import com.nokia.mid.appl.kqq4.qq.comm.struct.BatchRequest;
import com.nokia.mid.appl.kqq4.qq.comm.struct.CommandRequest;
import com.nokia.mid.appl.kqq4.qq.comm.struct.Packet;
import com.nokia.mid.appl.kqq4.qq.comm.struct.PacketHeader;
import com.nokia.mid.appl.kqq4.qq.comm.struct.ResponsePacket;
import com.nokia.mid.appl.kqq4.qq.comm.struct.SessionHeader;
import com.nokia.mid.appl.kqq4.qq.util.ByteUtil;
import com.nokia.mid.appl.kqq4.qq.util.SocketConnection;
import com.nokia.mid.appl.kqq4.qq.util.SocketListener;

import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

public final class PacketChannel implements SocketListener {
   public static String address = null;
   /**
    * Static copy of the text last given to sendCommand, whose bytes become that packet's body.
    */
   public static String lastText = null;
   private RingBuffer receiveBuffer = null;
   private SocketConnection socket = null;
   /**
    * Listener of the sent packet matched by the latest dispatchResponse call; it is set inside the
    * sentQueue lock and invoked after the lock is released.
    */
   private PacketListener responseHandler;
   private PacketListener sessionHandler;
   private PacketCallback callback;
   /**
    * Raw packet bytes waiting for flushOutgoing to write them to the socket, oldest first.
    */
   private Vector outgoingQueue = new Vector();
   /**
    * Packets already queued whose reply has not arrived; dispatchResponse removes the matched
    * entry and trims the list to 60.
    */
   public Vector sentQueue = new Vector();
   /**
    * Packets held back by sendOrQueue while the window is open; drainDeferred releases them one at
    * a time, oldest first.
    */
   private Vector deferredQueue = new Vector();
   /**
    * Each sender builds with the current value and increments it afterwards, so after 32767 the
    * short becomes negative.
    */
   private short sequenceNumber = 0;
   /**
    * Four-byte value written into each sendFile packet after the header.
    */
   private long counter = 0L;
   /**
    * sendCommand is the only method here that assigns it; every other sender stamps whatever value
    * the last sendCommand stored.
    */
   public long sessionId;
   /**
    * Pump ticks still to wait: each sendOrQueue call adds 5 and each drainDeferred call removes 1
    * while it is positive.
    */
   private int sendWindow = 0;
   /**
    * Switched on by start() and off by stop(); pump() acts only while it is true.
    */
   private boolean running = false;
   /**
    * Set by disconnect and cleared by connect; volatile, so the latest value is seen by pump and
    * onError on any thread.
    */
   private volatile boolean stopped = false;
   public PacketEncoder encoder = new PacketEncoder();
   // entries are {sequence, target id, sent flag}
   private Vector pendingRequests = new Vector();

   /**
    * Seeds the sequence from the clock. sessionHandler receives the session commands routed in
    * dispatchResponse, and callback receives readiness, errors and its own commands.
    */
   public PacketChannel(PacketListener sessionHandler, PacketCallback callback) {
      this.sequenceNumber = timeSeed();
      this.sessionHandler = sessionHandler;
      this.callback = callback;
   }

   /** The session callback (forced logout, kicks) is handed on again when a login starts. */
   public final void addListener(PacketCallback callback) {
      this.callback = callback;
   }

   /**
    * Creates the socket lazily before setting its address, so this works before start().
    */
   public final void setServerAddress(String url) {
      if(this.socket == null) {
         this.socket = new SocketConnection();
      }

      if(url != null && url.startsWith("socket://")) {
         address = url;
      }

      this.socket.setAddress(address);
   }

   public final void start() {
      // The ring buffer is created only when missing; stop() discards it, so a later start() gets
      // a fresh 1024-byte buffer.
      if(this.receiveBuffer == null) {
         this.receiveBuffer = new RingBuffer(1024);
      }

      this.running = true;
      if(this.socket == null) {
         this.socket = new SocketConnection();
      }

      if(!this.socket.isConnected()) {
         this.connect(address);
      }

   }

   /**
    * Clears every queue so nothing from the old session is sent or matched after a restart.
    * disconnect also sets stopped, which keeps onError silent for the socket being closed.
    */
   public final void stop() {
      this.running = false;
      this.outgoingQueue.removeAllElements();
      this.sentQueue.removeAllElements();
      this.pendingRequests.removeAllElements();
      this.deferredQueue.removeAllElements();
      this.disconnect();
      this.receiveBuffer = null;
   }

   /**
    * Must be called repeatedly. Each call moves the send window one tick, releases at most one
    * deferred packet, and, if the socket is connected, writes every queued packet. Exceptions are
    * printed and swallowed, so one failing tick does not end later ones.
    */
   public final void pump() {
      try {
         if(this.running && !this.stopped) {
            this.drainDeferred();
            if(this.socket == null) {
               this.socket = new SocketConnection();
            }

            if(this.socket.isConnected()) {
               this.flushOutgoing();
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Keeps the low 16 bits of the current milliseconds, sign-extends them, shifts right unsigned
    * and truncates again. Example: low bits 1000 give 500; low bits 0xFFFE (-2) give -1, so the
    * seed can be negative.
    */
   private static short timeSeed() {
      Date now = new Date();
      return (short)(((short)((int)now.getTime())) >>> 1);
   }

   /**
    * Null or empty text sends nothing and leaves the sequence unchanged. Unlike the other senders,
    * this one builds with a static encoder method that takes no session id.
    */
   public final void sendMessage(long targetId, String text, PacketListener listener) {
      if(text != null && text.length() > 0) {
         byte[] packet;
         if((packet = PacketEncoder.buildStringPacket(targetId, this.sequenceNumber, text)) == null) {
            return;
         }

         this.sendNow(this.sequenceNumber, packet, listener);
         this.sequenceNumber = (short)(this.sequenceNumber + 1);
      }

   }

   /**
    * Stores sessionId and the text only for non-empty text. A non-empty ids array selects the list
    * packet that carries the ids; otherwise the info packet is built. The encoder's uin is updated
    * only after a successful build has been queued.
    */
   public final void sendCommand(long sessionId, String label, short labelCode, short mode, String text, long[] ids, PacketListener listener) {
      if(text != null && text.length() > 0) {
         this.sessionId = sessionId;
         lastText = text;
         byte[] packet;
         if(ids != null && ids.length != 0) {
            packet = this.encoder.buildListPacket(sessionId, this.sequenceNumber, (short)8, (short)1, mode, lastText.getBytes(), label, labelCode, (short)ids.length, ids);
         } else {
            packet = this.encoder.buildInfoPacket(sessionId, this.sequenceNumber, (short)8, (short)1, mode, lastText.getBytes(), label, labelCode);
         }

         if(packet == null) {
            return;
         }

         this.sendNow(this.sequenceNumber, packet, listener);
         this.sequenceNumber = (short)(this.sequenceNumber + 1);
         this.encoder.setUin(sessionId);
      }

   }

   /**
    * Same pattern as most senders: if the build returns null, nothing is queued and the sequence
    * does not advance.
    */
   public final void sendPing(PacketListener listener) {
      byte[] packet;
      if((packet = this.encoder.buildStatusRequest(this.sessionId, this.sequenceNumber)) == null) {
         return;
      }

      this.sendNow(this.sequenceNumber, packet, listener);
      this.sequenceNumber = (short)(this.sequenceNumber + 1);
   }

   public final void sendAck(PacketListener listener) {
      byte[] packet;
      if((packet = this.encoder.buildAckRequest(this.sessionId, this.sequenceNumber)) == null) {
         return;
      }

      this.sendNow(this.sequenceNumber, packet, listener);
      this.sequenceNumber = (short)(this.sequenceNumber + 1);
   }

   public final void sendLongPair(long first, long second, PacketListener listener) {
      byte[] packet;
      if((packet = this.encoder.buildTwoLongPacket(this.sessionId, this.sequenceNumber, first, second)) == null) {
         return;
      }

      this.sendNow(this.sequenceNumber, packet, listener);
      this.sequenceNumber = (short)(this.sequenceNumber + 1);
   }

   /**
    * Appends a fixed 16-byte trailer to the encoded text before building. buildHeaderPayload
    * produces the same bytes but returns null for empty text.
    */
   public final void sendPayload(long targetId, String text, PacketListener listener) {
      byte[] trailer = new byte[]{(byte)0, (byte)32, (byte)0, (byte)0, (byte)9, (byte)0, (byte)0, (byte)0, (byte)0, (byte)134, (byte)2, (byte)139, (byte)91, (byte)83, (byte)79, (byte)13};
      byte[] encoded = ByteUtil.encodeString(text);
      byte[] payload = new byte[encoded.length + trailer.length];
      System.arraycopy(encoded, 0, payload, 0, encoded.length);
      System.arraycopy(trailer, 0, payload, encoded.length, trailer.length);
      byte[] packet;
      if((packet = this.encoder.buildLongBytesPacket(this.sessionId, this.sequenceNumber, targetId, payload)) == null) {
         return;
      }

      this.sendNow(this.sequenceNumber, packet, listener);
      this.sequenceNumber = (short)(this.sequenceNumber + 1);
   }

   public final void sendShort(short value, PacketListener listener) {
      byte[] packet;
      if((packet = this.encoder.buildShortPacket(this.sessionId, this.sequenceNumber, value)) == null) {
         return;
      }

      this.sendNow(this.sequenceNumber, packet, listener);
      this.sequenceNumber = (short)(this.sequenceNumber + 1);
   }

   /**
    * The request is registered before sendOrQueue because enqueueOutgoing sets its sent flag when
    * it queues the packet. If the packet is deferred, the flag stays -1 until drainDeferred
    * releases it, and a command-90 reply for this target cannot match it until then.
    */
   public final void sendTracked(long targetId, short type, PacketListener listener) {
      byte[] packet;
      if((packet = this.encoder.buildShortLongPacket(this.sessionId, this.sequenceNumber, type, targetId)) == null) {
         return;
      }

      this.pendingRequests.addElement(new long[]{this.sequenceNumber, targetId, -1L});
      this.sendOrQueue(this.sequenceNumber, packet, listener);
      this.sequenceNumber = (short)(this.sequenceNumber + 1);
   }

   /**
    * Goes through the throttle with the current sequence but does not advance it, so the next send
    * is built with the same number.
    */
   public final void sendDirect(short value, PacketListener listener) {
      byte[] packet;
      if((packet = this.encoder.buildAckPacket(this.sessionId, this.sequenceNumber, value)) == null) {
         return;
      }

      this.sendOrQueue(this.sequenceNumber, packet, listener);
   }

   public final void sendTriple(short first, short second, short third, PacketListener listener) {
      byte[] packet;
      if((packet = this.encoder.buildFourShortPacket(this.sessionId, this.sequenceNumber, first, second, third)) == null) {
         return;
      }

      this.sendNow(this.sequenceNumber, packet, listener);
      this.sequenceNumber = (short)(this.sequenceNumber + 1);
   }

   /**
    * Used by sendFile to wrap its already laid-out bytes, together with their length, in a bytes
    * packet addressed to targetId.
    */
   private void sendRaw(long targetId, short length, byte[] data, PacketListener listener) {
      if(data == null) {
         return;
      }

      byte[] packet;
      if((packet = this.encoder.buildBytesPacket(this.sessionId, this.sequenceNumber, targetId, length, data)) == null) {
         return;
      }

      this.sendNow(this.sequenceNumber, packet, listener);
      this.sequenceNumber = (short)(this.sequenceNumber + 1);
   }

   /**
    * Non-null text takes priority over data. Text that encodes to no bytes, or null data when text
    * is null, sends nothing. Example: a 10-byte payload needs PacketHeader.SIZE + 15 bytes. The
    * inner header and the outer packet built by sendRaw share the current sequence, and sendRaw
    * advances it.
    */
   public final void sendFile(long targetId, byte type, String text, byte[] data, PacketListener listener) {
      byte[] payload = null;
      PacketHeader header;
      (header = new PacketHeader()).set(this.sessionId, targetId, (short)11, this.sequenceNumber);
      byte[] packet = null;
      if(text != null) {
         try {
            payload = ByteUtil.encodeString(text);
         } catch (Exception e) {
            e.printStackTrace();
            payload = null;
         }

         if(payload == null || payload.length <= 0) {
            return;
         }

         packet = new byte[PacketHeader.SIZE + 4 + 1 + payload.length];
      } else {
         if(data == null) {
            return;
         }

         payload = data;
         packet = new byte[PacketHeader.SIZE + 4 + 1 + data.length];
      }

      // layout: header, 4-byte counter, type byte, payload
      int offset = 0;
      ByteUtil.putBytes(packet, offset, header.toBytes(), PacketHeader.SIZE);
      offset = 0 + PacketHeader.SIZE;
      ByteUtil.putUint32(packet, offset, this.counter);
      offset += 4;
      packet[offset] = type;
      ++offset;
      ByteUtil.putBytes(packet, offset, payload, payload.length);
      this.sendRaw(targetId, (short)packet.length, packet, listener);
      ++this.counter;
   }

   /**
    * Throttled through sendOrQueue, like sendNamed, sendLongAck and sendLongArrays.
    */
   public final void sendSimple(long targetId, PacketListener listener) {
      byte[] packet;
      if((packet = this.encoder.buildLongPacket(this.sessionId, this.sequenceNumber, targetId)) == null) {
         return;
      }

      this.sendOrQueue(this.sequenceNumber, packet, listener);
      this.sequenceNumber = (short)(this.sequenceNumber + 1);
   }

   public final void sendNamed(long targetId, short type, String name, PacketListener listener) {
      byte[] packet;
      if((packet = this.encoder.buildLongStringPacket(this.sessionId, this.sequenceNumber, targetId, type, name)) == null) {
         return;
      }

      this.sendOrQueue(this.sequenceNumber, packet, listener);
      this.sequenceNumber = (short)(this.sequenceNumber + 1);
   }

   public final void sendLongAck(long targetId, PacketListener listener) {
      byte[] packet;
      if((packet = this.encoder.buildTwoLongPacketB(this.sessionId, this.sequenceNumber, targetId)) == null) {
         return;
      }

      this.sendOrQueue(this.sequenceNumber, packet, listener);
      this.sequenceNumber = (short)(this.sequenceNumber + 1);
   }

   /**
    * The count is cast to a byte, so arrays of 128 to 255 entries give a negative count and are
    * rejected. Example: 200 entries become -56.
    */
   public final void sendArrays(long[] ids, short[] values, PacketListener listener) {
      if(ids != null && values != null) {
         if(ids.length != values.length) {
            return;
         }

         byte count;
         if((count = (byte)ids.length) <= 0) {
            return;
         }

         byte[] packet;
         if((packet = this.encoder.buildPairArrayPacket(this.sessionId, this.sequenceNumber, count, ids, values)) == null) {
            return;
         }

         this.sendNow(this.sequenceNumber, packet, listener);
         this.sequenceNumber = (short)(this.sequenceNumber + 1);
      }

   }

   /**
    * Copies both arrays into a type-3 BatchRequest; null arrays or arrays of different lengths
    * send nothing.
    */
   public final void sendLongArrays(long[] ids, long[] values, PacketListener listener) {
      if(ids != null && values != null && ids.length == values.length) {
         short count = (short)ids.length;
         BatchRequest request;
         (request = new BatchRequest()).type = 3;
         request.count = count;
         request.ids = new long[count];
         request.values = new long[count];

         for(int i = 0; i < count; ++i) {
            request.ids[i] = ids[i];
            request.values[i] = values[i];
         }

         byte[] packet;
         if((packet = this.encoder.buildFieldPacket(this.sessionId, this.sequenceNumber, request)) == null) {
            return;
         }

         this.sendOrQueue(this.sequenceNumber, packet, listener);
         this.sequenceNumber = (short)(this.sequenceNumber + 1);
      }

   }

   /**
    * CommandRequest type 0 carries only the option byte; sendTypedLong uses type 3 with a target
    * id instead.
    */
   public final void sendByte(byte option, PacketListener listener) {
      CommandRequest request;
      (request = new CommandRequest()).type = 0;
      request.option = option;
      byte[] packet;
      if((packet = this.encoder.buildStructPacket(this.sessionId, this.sequenceNumber, request)) == null) {
         return;
      }

      this.sendNow(this.sequenceNumber, packet, listener);
      this.sequenceNumber = (short)(this.sequenceNumber + 1);
   }

   public final void sendTypedLong(long targetId, PacketListener listener) {
      CommandRequest request;
      (request = new CommandRequest()).type = 3;
      request.targetId = targetId;
      byte[] packet;
      if((packet = this.encoder.buildStructPacket(this.sessionId, this.sequenceNumber, request)) == null) {
         return;
      }

      this.sendNow(this.sequenceNumber, packet, listener);
      this.sequenceNumber = (short)(this.sequenceNumber + 1);
   }

   public final void sendByteLongText(byte type, long targetId, String text, PacketListener listener) {
      byte[] packet;
      if((packet = this.encoder.buildTextPacket(this.sessionId, this.sequenceNumber, type, targetId, text)) == null) {
         return;
      }

      this.sendNow(this.sequenceNumber, packet, listener);
      this.sequenceNumber = (short)(this.sequenceNumber + 1);
   }

   public final void sendHeaderLong(byte type, byte subType, long targetId, PacketListener listener) {
      SessionHeader header;
      (header = new SessionHeader()).type = type;
      header.subType = subType;
      header.targetId = targetId;
      byte[] packet;
      if((packet = this.encoder.buildSimplePacket(this.sessionId, this.sequenceNumber, header)) == null) {
         return;
      }

      this.sendNow(this.sequenceNumber, packet, listener);
      this.sequenceNumber = (short)(this.sequenceNumber + 1);
   }

   public final void sendFourBytes(byte first, byte second, byte third, byte fourth, PacketListener listener) {
      byte[] packet;
      if((packet = this.encoder.buildQuadPacketB(this.sessionId, this.sequenceNumber, first, second, third, fourth)) == null) {
         return;
      }

      this.sendNow(this.sequenceNumber, packet, listener);
      this.sequenceNumber = (short)(this.sequenceNumber + 1);
   }

   public final void sendShortBytesLongs(short type, byte[] flags, long[] ids, PacketListener listener) {
      if(flags != null && ids != null && flags.length > 0 && ids.length > 0 && flags.length == ids.length) {
         byte[] packet;
         if((packet = this.encoder.buildArrayPacket(this.sessionId, this.sequenceNumber, type, flags, ids)) == null) {
            return;
         }

         this.sendNow(this.sequenceNumber, packet, listener);
         this.sequenceNumber = (short)(this.sequenceNumber + 1);
      }

   }

   public final void sendByteLong(byte type, long targetId, PacketListener listener) {
      byte[] packet;
      if((packet = this.encoder.buildByteLongPacket(this.sessionId, this.sequenceNumber, type, targetId)) == null) {
         return;
      }

      this.sendNow(this.sequenceNumber, packet, listener);
      this.sequenceNumber = (short)(this.sequenceNumber + 1);
   }

   /**
    * Only types 1 and 2 are accepted; any other type sends nothing.
    */
   public final void sendByteShortLong(byte type, short value, long targetId, PacketListener listener) {
      if(type != 1 && type != 2) {
         return;
      }

      byte[] packet;
      if((packet = this.encoder.buildTypedPacket(this.sessionId, this.sequenceNumber, type, value, targetId)) == null) {
         return;
      }

      this.sendNow(this.sequenceNumber, packet, listener);
      this.sequenceNumber = (short)(this.sequenceNumber + 1);
   }

   /**
    * Null text is rejected before the encoder is called.
    */
   public final void sendComposite(long targetId, byte first, byte second, short value, String text, byte last, PacketListener listener) {
      if(text == null) {
         return;
      }

      byte[] packet;
      if((packet = this.encoder.buildQuadPacket(this.sessionId, this.sequenceNumber, targetId, first, second, value, text, last)) == null) {
         return;
      }

      this.sendNow(this.sequenceNumber, packet, listener);
      this.sequenceNumber = (short)(this.sequenceNumber + 1);
   }

   public final void sendCounted(long targetId, PacketListener listener) {
      byte[] packet;
      if((packet = this.encoder.buildType4Packet(this.sessionId, this.sequenceNumber, targetId)) == null) {
         return;
      }

      this.sendNow(this.sequenceNumber, packet, listener);
      this.sequenceNumber = (short)(this.sequenceNumber + 1);
   }

   public final void sendQuery(long targetId, PacketListener listener) {
      byte[] packet;
      if((packet = this.encoder.buildType11Packet(this.sessionId, this.sequenceNumber, targetId)) == null) {
         return;
      }

      this.sendNow(this.sequenceNumber, packet, listener);
      this.sequenceNumber = (short)(this.sequenceNumber + 1);
   }

   /**
    * A null or empty ids array sends nothing.
    */
   public final void sendLongList(long targetId, long[] ids, PacketListener listener) {
      if(ids != null && ids.length > 0) {
         byte[] packet;
         if((packet = this.encoder.buildLongArrayPacket(this.sessionId, this.sequenceNumber, targetId, ids)) == null) {
            return;
         }

         this.sendNow(this.sequenceNumber, packet, listener);
         this.sequenceNumber = (short)(this.sequenceNumber + 1);
      }

   }

   /**
    * Returns the encoded text followed by the same 16-byte trailer used in sendPayload, or null
    * for null or empty text.
    */
   private static byte[] buildHeaderPayload(String text) {
      if(text != null && text.length() > 0) {
         byte[] trailer = new byte[]{(byte)0, (byte)32, (byte)0, (byte)0, (byte)9, (byte)0, (byte)0, (byte)0, (byte)0, (byte)134, (byte)2, (byte)139, (byte)91, (byte)83, (byte)79, (byte)13};
         byte[] encoded = ByteUtil.encodeString(text);
         byte[] payload = new byte[encoded.length + trailer.length];
         System.arraycopy(encoded, 0, payload, 0, encoded.length);
         System.arraycopy(trailer, 0, payload, encoded.length, trailer.length);
         return payload;
      } else {
         return null;
      }
   }

   public final void sendStringWithHeader(long targetId, String text, PacketListener listener) {
      if(text != null && text.length() > 0) {
         byte[] payload = buildHeaderPayload(text);
         byte[] packet;
         if((packet = this.encoder.buildBlobPacket(this.sessionId, this.sequenceNumber, targetId, payload)) == null) {
            return;
         }

         this.sendNow(this.sequenceNumber, packet, listener);
         this.sequenceNumber = (short)(this.sequenceNumber + 1);
      }

   }

   // throttles sends: each packet opens a window of 5 pump ticks before the next deferred one goes out
   private void sendOrQueue(short sequence, byte[] packet, PacketListener listener) {
      // A positive window defers the packet; otherwise it goes straight to the outgoing queue. The
      // window grows by 5 in both cases. Example: two calls in one tick send the first at once
      // (window 5) and defer the second (window 10). The second leaves on the fifth following
      // pump, when the window falls to 5.
      if(this.sendWindow > 0) {
         synchronized(this.deferredQueue) {
            PendingPacket pending = new PendingPacket(sequence, packet, listener);
            this.deferredQueue.addElement(pending);
         }
      } else {
         this.sendNow(sequence, packet, listener);
      }

      this.sendWindow += 5;
      if(this.sequenceNumber == 65535) {
         this.sequenceNumber = (short)1;
      }

   }

   /**
    * Called once per pump. It lowers a positive window by one, and whenever the window is a
    * multiple of 5, including 0, it moves the oldest deferred packet to the outgoing queue. With
    * the window at 0, each pump releases one deferred packet.
    */
   private void drainDeferred() {
      if(this.sendWindow >= 0) {
         if(this.sendWindow > 0) {
            --this.sendWindow;
         }

         if(this.sendWindow % 5 == 0) {
            synchronized(this.deferredQueue) {
               if(this.deferredQueue.size() == 0) {
                  return;
               } else {
                  this.enqueueOutgoing((PendingPacket)this.deferredQueue.elementAt(0));
                  this.deferredQueue.removeElementAt(0);
               }
            }
         }
      }
   }

   private void sendNow(short sequence, byte[] packet, PacketListener listener) {
      this.enqueueOutgoing(new PendingPacket(sequence, packet, listener));
   }

   /**
    * Records the packet in sentQueue first, then queues its bytes. For packets expecting reply 90,
    * the tracked request with the same sequence is flagged as sent, which lets dispatchResponse
    * match it.
    */
   private void enqueueOutgoing(PendingPacket pending) {
      synchronized(this.sentQueue) {
         this.sentQueue.addElement(pending);
         if(pending.expectedResponse == 90) {
            Enumeration requests = this.pendingRequests.elements();

            while(requests.hasMoreElements()) {
               long[] request;
               if((request = (long[])requests.nextElement())[0] == pending.command) {
                  request[2] = 1L;
                  break;
               }
            }
         }
      }

      synchronized(this.outgoingQueue) {
         this.outgoingQueue.addElement(pending.data);
      }

      // Example: at 32767 a send increments the counter to -32768. The next packet is built with
      // -32768, its enqueue resets the counter to 1, and that send then increments it to 2.
      if(this.sequenceNumber < 0) {
         this.sequenceNumber = (short)1;
      }

   }

   /**
    * Takes one entry at a time under the lock and sends it outside the lock, so senders can keep
    * adding meanwhile; null or empty entries are skipped.
    */
   private void flushOutgoing() {
      while(this.outgoingQueue.size() > 0) {
         byte[] data = null;
         synchronized(this.outgoingQueue) {
            data = (byte[])this.outgoingQueue.elementAt(0);
            this.outgoingQueue.removeElementAt(0);
         }

         if(data != null && data.length != 0) {
            this.socket.send(data);
         }
      }

   }

   /**
    * Commands 86, 88 and 119 go to sessionHandler, 102 and 117 go to callback, and 101 goes to
    * sessionHandler only when its reply code is 2. Every other command is matched against
    * sentQueue. A packet the encoder cannot parse is dropped.
    */
   private void dispatchResponse(byte[] raw, byte[] body) {
      Packet packet;
      if((packet = this.encoder.parsePacket(raw, body)) != null) {
         short command = packet.command;
         short sequence = packet.sequence;
         if(command != 86 && command != 88 && command != 119) {
            if(command != 102 && command != 117) {
               if(command == 101) {
                  ResponsePacket response;
                  if((response = (ResponsePacket)packet).replyCode == 2) {
                     this.sessionHandler.onPacket(packet);
                  }

               } else {
                  int matchedSequence = -1;
                  // A command-90 reply is matched by uin. The first tracked request whose target
                  // id equals ack.uin and whose sent flag is set supplies the sequence, and that
                  // request is removed.
                  if(command == 90) {
                     AckPacket ack = (AckPacket)packet;
                     Enumeration requests = this.pendingRequests.elements();

                     while(requests.hasMoreElements()) {
                        long[] request;
                        if((request = (long[])requests.nextElement())[1] == ack.uin && request[2] > 0L) {
                           matchedSequence = (int)request[0];
                           this.pendingRequests.removeElement(request);
                           break;
                        }
                     }
                  }

                  synchronized(this.sentQueue) {
                     this.responseHandler = null;

                     // The first match wins: the stored sequence equals matchedSequence for
                     // command 90, or it equals the reply's sequence and the expected response
                     // equals the reply's command. With no match, responseHandler stays null and
                     // the reply goes nowhere.
                     for(int i = 0; i < this.sentQueue.size(); ++i) {
                        PendingPacket pending = (PendingPacket)this.sentQueue.elementAt(i);
                        if(command == 90 && matchedSequence == pending.command || pending.command == sequence && command == pending.expectedResponse) {
                           this.responseHandler = pending.callback;
                           this.sentQueue.removeElementAt(i);
                           break;
                        }

                        this.responseHandler = null;
                     }

                     // the oldest unanswered requests beyond 60 are dropped and their listeners told
                     while(this.sentQueue.size() > 60) {
                        PendingPacket oldest = (PendingPacket)this.sentQueue.elementAt(0);
                        short expected = oldest.expectedResponse;
                        this.sentQueue.removeElementAt(0);
                        oldest.callback.onCode(expected);
                     }
                  }

                  // Called after the lock is released, so a listener that sends again does not run
                  // while the lock is held.
                  if(this.responseHandler != null) {
                     this.responseHandler.onPacket(packet);
                  }

               }
            } else {
               this.callback.onPacket(packet);
            }
         } else {
            this.sessionHandler.onPacket(packet);
         }
      }
   }

   /**
    * Frames shorter than 15 bytes are ignored; for commands 73 and 117 no body is decrypted, and
    * parsePacket receives null.
    */
   private void handleIncoming(byte[] frame) {
      if(frame != null && frame.length >= 15) {
         short command = PacketEncoder.parseCommand(frame);
         byte[] body = null;
         if(command != 73 && command != 117) {
            body = this.encoder.decryptBody(frame);
         }

         this.dispatchResponse(frame, body);
      }
   }

   /**
    * Cuts as many complete frames as the buffer holds and leaves a trailing partial frame for the
    * next call; returns null when no frame is complete. Example: with 40 bytes buffered and a
    * length field of 25, one 25-byte frame is taken and the loop continues with 15 bytes. Because
    * the length is a signed short, a field above 32767 reads as negative and falls into the
    * discard case.
    */
   static byte[][] readFrames(RingBuffer buffer) {
      Vector frames = new Vector();

      while(buffer.available >= 3) {
         // frame length is stored at offset 1
         short length = ByteUtil.readShort(buffer.peek(1, 2), 0);
         if(length < 3) {
            // a frame cannot be shorter than its own length field; the stream cannot be resynchronised
            buffer.read(buffer.available);
            break;
         }

         // The length counts the whole frame from its first byte, including the three bytes
         // already peeked.
         if(buffer.available < length) {
            break;
         }

         frames.addElement(buffer.read(length));
      }

      if(frames.size() == 0) {
         return (byte[][])null;
      } else {
         byte[][] result = new byte[frames.size()][];

         for(int i = 0; i < result.length; ++i) {
            result[i] = (byte[])frames.elementAt(i);
         }

         return result;
      }
   }

   private void connect(String url) {
      this.stopped = false;
      if(url != null && url.length() > 0 && url.startsWith("socket://")) {
         if(this.socket == null) {
            this.socket = new SocketConnection();
         }

         if(!this.socket.isConnected()) {
            this.socket.open(url, 0, 0, this);
            this.socket.connect();
         }

      }
   }

   /**
    * stopped is set before closing so onError stays silent; nulling the socket makes the next
    * start or pump create a new one.
    */
   private void disconnect() {
      this.stopped = true;
      if(this.socket != null) {
         this.socket.close();
      }

      this.socket = null;
   }

   /**
    * Data from connections whose id is not 0 is ignored. onReady fires once for each frame of 15
    * bytes or more, before that frame is handled. Exceptions are caught here and never reach the
    * caller.
    */
   public final void onData(byte[] data, int length, SocketConnection connection) {
      try {
         if(connection.id != 0) {
            return;
         }

         this.receiveBuffer.write(data, length);
         byte[][] frames;
         if((frames = readFrames(this.receiveBuffer)) != null) {
            for(int i = 0; i < frames.length; ++i) {
               if(frames[i].length >= 15) {
                  this.callback.onReady();
                  this.handleIncoming(frames[i]);
               }
            }
         }
      } catch (Exception e) {
      }

   }

   /**
    * Errors are forwarded only for connection 0 and only while the channel has not been stopped.
    */
   public final void onError(int code, String message, SocketConnection connection) {
      if(connection.id == 0 && !this.stopped) {
         this.callback.onError(code);
      }

   }

   /**
    * Builds with one less than the counter and then restores it, so the packet reuses the previous
    * sequence and the counter ends unchanged. Example: a counter of 10 builds with 9 and returns
    * to 10.
    */
   public final void sendTypedText(byte type, String text, PacketListener listener) {
      this.sequenceNumber = (short)(this.sequenceNumber - 1);
      byte[] packet;
      if((packet = this.encoder.buildTextPacketB(this.sessionId, this.sequenceNumber, type, text)) == null) {
         this.sequenceNumber = (short)(this.sequenceNumber + 1);
      } else {
         this.sendNow(this.sequenceNumber, packet, listener);
         this.sequenceNumber = (short)(this.sequenceNumber + 1);
      }
   }
}
